/*
 * Declares a string-to-string cache with a method that issues new identifiers alongside the item
 * setter and getter.
 */
package com.calralia.office.tools.common.cache;

public interface ICache {

	// - API -------------------------------------------------------------------
	
	public String newID() throws Exception;
	
	public void setCacheItem(String sKey, String sValue) throws Exception;
	
	public String getCacheItem(String sKey) throws Exception;

	} // interface ICache
