/*
 * Caches values behind soft references in a HashMap, so the garbage collector may reclaim values
 * under memory pressure while their keys stay. A reclaimed value reads back as null, the same as a
 * missing key, and size counts entries whose values may already be gone.
 */
package com.calralia.office.tools.common.cache;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SoftReferenceCache<K, V> {
	
	/**
	 * Entries whose values have been collected stay in the map until their key is overwritten.
	 */
	private HashMap<K, SoftReference<V>> hashMap;

	// - Implementation --------------------------------------------------------
	
	public SoftReferenceCache() {
		hashMap = new HashMap<K, SoftReference<V>>();
		} // SoftReferenceCache()
	
	// - API -------------------------------------------------------------------

	public int size() {
		return hashMap.size();
		} // size()
	
	public void setCacheEntry(K key, V value) {
		// A null value is wrapped too, so storing null leaves an entry that reads back as null.
		SoftReference<V> softRef = new SoftReference<V>(value); 
		hashMap.put(key, softRef);
		} // setCacheEntry()
	
	public V getCacheEntry(K key) {

		SoftReference<V> softRef = hashMap.get(key);
		if (null == softRef) {
			return null;
			}
		
		return softRef.get();
		
		} // getCacheEntry()
	
	} // class SoftReferenceCache
