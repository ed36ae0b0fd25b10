/*
 * Holds four string key constants and has no other members or behaviour.
 */
package com.calralia.office.rest;

public class RTActionParameters {

	public final static String KEY_SESSION = "session";
	public final static String KEY_RTDATA = "rtdata";
	public final static String KEY_RTID = "rtid";
	public final static String KEY_OFFICE = "office";
}
