package com.calralia.office.tools.service.caching;

import java.util.Collection;
import java.util.Map;

/**
 * Single entry point for distributed maps, atomic longs and locks.
 */
public interface CachingFacade {

    /**
     * Gets the distributed map object with the given {@code name} and initializes it with the given generic types.
     */
    <K, V> DistributedMap<K, V> getDistributedMap(String name, Class<K> keyClass, Class<V> valueClass);

    /**
     * Fetch the {@link DistributedAtomicLong} instance with the given {@code name}.
     */
    DistributedAtomicLong getDistributedAtomicLong(String name);

    /**
     * Prefix variant of getDistributedAtomicLong, returning the matches in a String-keyed map.
     */
    Map<String, DistributedAtomicLong> getDistributedAtomicLongsWithPrefix(String prefix);

    Collection<DistributedLock> getDistributedLockWithPrefix(String prefix);

}
