package com.calralia.office.tools.service.caching;

import com.hazelcast.query.Predicate;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * {@link DistributedMap}
 *
 * @param <K> The type of the key
 * @param <V> The type of the value
 */
public interface DistributedMap<K, V> extends ConcurrentMap<K, V>, DistributedObject {

    /**
     * Locks provided key when it is called first time and increases lock-count on each consecutive call. Number of calls must match to
     * number of {@link #unlock(Object)} calls to release the lock.
     *
     * @param key The key to lock
     */
    void lock(K key);

    /**
     * Releases the lock held for provided key when number for {@link #unlock(Object)} calls matches to number of formerly issued
     * {@link #lock(Object)} calls.
     *
     * @param key The key to lock
     */
    void unlock(K key);

    /**
     * Checks if the provided key is locked by any node or current node.
     *
     * @param key The key to lock
     * @return <code>true</code> if the provided key is locked by any node or current node; otherwise <code>false</code>
     */
    boolean isLocked(K key);

    /**
     * Tries to acquire a lock within the specified timeout for provided key when it is called first time and increases lock-count on each
     * consecutive call. Number of calls must match to number of {@link #unlock(Object)} calls to release the lock.
     *
     * @param key The key to lock
     * @param time The time to wait for a lock
     * @param unit The time unit
     * @return <code>true</code> if lock is acquired; otherwise <code>false</code>
     * @throws InterruptedException If interrupted while waiting
     */
    boolean tryLock(K key, long time, TimeUnit unit) throws InterruptedException;

    /**
     * Forces any thread to release the lock for provided key.
     *
     * @param key The key to lock
     */
    void forceUnlock(K key);

    /**
     * Gets all entries of the map whose keys are contained in <code>keys</code>.
     *
     * @param keys The keys
     * @return A possibly empty {@link Map} instance holding the entries of the map whose keys are contained in <code>keys</code>
     */
    Map<K, V> getAll(Set<K> keys);

    /**
     * Queries the distributed map with a predicate and returns all the entries in the entry set satisfying the predicate.
     *
     * @param q The predicate for querying
     * @return All the entries in the entry set satisfying the predicate
     */
    Set<Entry<K, V>> entrySet(Predicate<K, V> q);
}
