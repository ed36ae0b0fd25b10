/*
 * Adapts the injected Hazelcast instance to the CachingFacade interfaces. Maps are wrapped in
 * HazelcastDistributedMap, atomic longs in an anonymous delegate, and locks in a read-only view of
 * name and lock count. Both prefix lookups scan every distributed object the instance knows and
 * keep those of the wanted kind whose name starts with the prefix.
 */
package com.calralia.office.tools.service.caching.impl.hazelcast;

import com.calralia.office.tools.annotation.RegisteredService;
import com.calralia.office.tools.service.caching.CachingFacade;
import com.calralia.office.tools.service.caching.DistributedAtomicLong;
import com.calralia.office.tools.service.caching.DistributedLock;
import com.calralia.office.tools.service.caching.DistributedMap;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.ILock;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The distributed maps, counters and locks of the host's Hazelcast instance.
 */
@Service
@RegisteredService(registeredClass = CachingFacade.class)
public class HazelcastCachingFacade implements CachingFacade {

    /**
     * Injected by Spring; each method dereferences it on every call, so none works before
     * injection.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;

    @Override
    public <K, V> DistributedMap<K, V> getDistributedMap(String name, Class<K> keyClass, Class<V> valueClass) {
        // Each call makes a new wrapper over the proxy from getMap, which in Hazelcast refers to
        // the same cluster map for the same name.
        return new HazelcastDistributedMap<K, V>(hazelcastInstance.<K, V> getMap(name));
    }

    @Override
    public DistributedAtomicLong getDistributedAtomicLong(String name) {
        return atomicLong(hazelcastInstance.getAtomicLong(name));
    }

    @Override
    public Map<String, DistributedAtomicLong> getDistributedAtomicLongsWithPrefix(String prefix) {
        final Map<String, DistributedAtomicLong> atomicLongs = new HashMap<>();
        // An empty prefix matches every name, since any string starts with the empty string;
        // objects that are not atomic longs are skipped.
        hazelcastInstance.getDistributedObjects().stream()
            .filter(o -> (o instanceof IAtomicLong) && o.getName().startsWith(prefix))
            .forEach(o -> atomicLongs.put(o.getName(), atomicLong((IAtomicLong) o)));
        return atomicLongs;
    }

    @Override
    public Collection<DistributedLock> getDistributedLockWithPrefix(String prefix) {
        // Returns a fresh list of views; each view resolves its values through the underlying lock
        // on every call.
        return hazelcastInstance.getDistributedObjects().stream()
            .filter(o -> (o instanceof ILock) && o.getName().startsWith(prefix))
            .map(o -> new DistributedLock() {
                @Override
                public String getName() {
                    return o.getName();
                }

                @Override
                public long getLockCount() {
                    // Read live from the cluster on each call, not captured when the view was
                    // built.
                    return ((ILock) o).getLockCount();
                }
            }).collect(Collectors.toList());
    }

    private static DistributedAtomicLong atomicLong(IAtomicLong atomicLong) {
        // A thin delegate that holds no state of its own; every operation acts on the cluster-wide
        // counter.
        return new DistributedAtomicLong() {
            @Override
            public String getName() {
                return atomicLong.getName();
            }

            @Override
            public long incrementAndGet() {
                return atomicLong.incrementAndGet();
            }

            @Override
            public long decrementAndGet() {
                return atomicLong.decrementAndGet();
            }

            @Override
            public long get() {
                return atomicLong.get();
            }

            @Override
            public void set(long newValue) {
                atomicLong.set(newValue);
            }

            @Override
            public void destroy() {
                // Destroys the counter in the cluster, so every holder of this name loses its
                // value.
                atomicLong.destroy();
            }
        };
    }
}
