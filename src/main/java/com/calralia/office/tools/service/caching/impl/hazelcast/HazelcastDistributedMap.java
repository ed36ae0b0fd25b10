/*
 * Forwards each DistributedMap and Map call one-to-one to the wrapped Hazelcast IMap and adds no
 * state or checks of its own. Cluster-wide key locks, predicate queries and atomic conditional
 * updates therefore behave exactly as Hazelcast defines them.
 */
package com.calralia.office.tools.service.caching.impl.hazelcast;

import com.calralia.office.tools.service.caching.DistributedMap;
import com.hazelcast.core.IMap;
import com.hazelcast.query.Predicate;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A DistributedMap over a Hazelcast map.
 */
public class HazelcastDistributedMap<K, V> implements DistributedMap<K, V> {

    /**
     * Set once in the constructor; all calls go to this map.
     */
    private final IMap<K, V> map;

    public HazelcastDistributedMap(IMap<K, V> map) {
        this.map = map;
    }

    @Override
    public String getName() {
        return map.getName();
    }

    @Override
    public void lock(K key) {
        // Blocks until this caller holds the cluster-wide lock on the key; Hazelcast locks are
        // reentrant, so each lock needs a matching unlock.
        map.lock(key);
    }

    @Override
    public void unlock(K key) {
        map.unlock(key);
    }

    @Override
    public boolean isLocked(K key) {
        return map.isLocked(key);
    }

    @Override
    public boolean tryLock(K key, long time, TimeUnit unit) throws InterruptedException {
        return map.tryLock(key, time, unit);
    }

    @Override
    public void forceUnlock(K key) {
        // Releases the key's lock whoever holds it, unlike unlock, which is meant for the holder.
        map.forceUnlock(key);
    }

    @Override
    public Map<K, V> getAll(Set<K> keys) {
        return map.getAll(keys);
    }

    @Override
    public Set<Entry<K, V>> entrySet(Predicate<K, V> q) {
        // The predicate is evaluated by Hazelcast over the map's entries in the cluster, and only
        // matching entries are returned.
        return map.entrySet(q);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // Atomic in the cluster: the value already stored is returned and left in place, or null
        // once the new value is stored.
        return map.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        // Removes only while the key still maps to the given value, and reports whether it did.
        return map.remove(key, value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return map.replace(key, oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        return map.replace(key, value);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        // Hazelcast returns these collections as copies, not live views, so changing them does not
        // change the map.
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
