/*
 * Holds the shared string keys used as request parameter names; the private constructor leaves it
 * a constant-only holder.
 */
package com.calralia.office.rt2.rest;

public class RESTParameters {

	public static final String PARAMETER_CHANNELUID = "channel_uid";
	public static final String PARAMETER_LEAVE_DATA = "leaveData";
	public static final String PARAMETER_CLIENTUID = "client_uid";
	public static final String PARAMETER_DOCUID = "doc_uid";

	private RESTParameters() { } // prevent instantiation
}
