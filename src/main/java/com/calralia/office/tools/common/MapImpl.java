/*
 * Implements IMap over a lazily created HashMap, guarding the public accessors with the instance's
 * monitor. Each accessor reaches the map through mem_Map, which creates it on first use, so an
 * instance never touched holds no map and toString prints only the identity text. Values are cast
 * to the caller's type unchecked, and the defaulting get substitutes its default whenever an entry
 * is absent or holds null.
 */
package com.calralia.office.tools.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class MapImpl implements IMap, Serializable {
		
	/**
	 * Null until the first access through mem_Map.
	 */
	private Map<String, Object> m_lMap = null;
	
	// ------------------------------------------------------------------------
	
	public MapImpl() throws Exception {
		} // MapImpl()
	
	public synchronized void clear() throws Exception {

		Map<String, Object> lMap = mem_Map();
		lMap.clear();

		} // clear()
	
	// - API -------------------------------------------------------------------
	
	@Override
	public synchronized <T extends Serializable> void set(String sElement, T aValue) throws Exception {

		Validate.notEmpty(sElement, "Invalid argument for 'element'.");
		
		Map<String, Object> lMap = mem_Map();
		// Null values are stored as given; the defaulting get treats them like a missing entry.
		lMap.put(sElement, aValue);

		} // set()

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T extends Serializable> T get(String sElement) throws Exception {
		Validate.notEmpty(sElement, "Invalid argument for 'element'.");
		
		Map<String, Object> lMap = mem_Map();
		// Unchecked cast: a stored value of another type fails only at the caller's assignment.
		return (T) lMap.get(sElement);

		} // get()

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T extends Serializable> T get(String sElement, T aDefault) throws Exception {
		Validate.notEmpty(sElement, "Invalid argument for 'element'.");
		
		Map<String, Object> lMap = mem_Map();
		T aValue = (T) lMap.get(sElement);
		// For example, after set("a", null), get("a", 5) returns 5.
		if (aValue == null) {
			aValue = aDefault;
			}
		
		return aValue;

		} // get()

	// -------------------------------------------------------------------------

	@Override
	public synchronized String toString() {
		
		StringBuffer sString = new StringBuffer(256);
		
		// Object's text is the class name, '@' and the hash in hex; the map contents follow, e.g.
		// {a=1}.
		sString.append(super.toString());
		
		if (m_lMap == null) {
			return sString.toString();
			}
		
		sString.append(m_lMap);
		
		return sString.toString();
		} // toString()

	// -------------------------------------------------------------------------
	
	protected Map<String, Object> mem_Map() throws Exception {
		if (m_lMap == null) {
			m_lMap = new HashMap<String, Object>();
			}
		return m_lMap;
		} // mem_Map()

	// -------------------------------------------------------------------------
	
	} // class MapImpl
