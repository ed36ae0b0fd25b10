package com.calralia.office.hazelcast.doc;

import com.hazelcast.core.IMap;
import com.calralia.exception.OXException;
import com.calralia.office.hazelcast.access.HazelcastAccess;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directory over a Hazelcast map whose keys and values are the portable forms of the directory's keys and values.
 * The map is looked up by name on each call, so the directory works once the host's instance is set in
 * HazelcastAccess. The batch get and remove return the entries found; unknown keys are left out.
 */
abstract class HazelcastDirectory<K, V, PK, PV> {

    private final String mapName;

    protected HazelcastDirectory(String mapName) {
        this.mapName = mapName;
    }

    protected IMap<PK, PV> getMapping() throws OXException {
        return HazelcastAccess.getHazelcastInstance().getMap(mapName);
    }

    protected abstract PK toPortable(K key);

    protected abstract PV toPortableValue(V value);

    protected abstract V fromPortable(PV value);

    public V get(K key) throws OXException {
        return fromPortable(getMapping().get(toPortable(key)));
    }

    public Map<K, V> get(Collection<K> keys) throws OXException {
        final Map<PK, K> portableKeys = portableKeys(keys);
        final Map<K, V> result = new HashMap<>();
        for (Map.Entry<PK, PV> entry : getMapping().getAll(portableKeys.keySet()).entrySet()) {
            result.put(portableKeys.get(entry.getKey()), fromPortable(entry.getValue()));
        }
        return result;
    }

    public V set(K key, V value) throws OXException {
        return fromPortable(getMapping().put(toPortable(key), toPortableValue(value)));
    }

    public void setIfAbsent(K key, V value) throws OXException {
        getMapping().putIfAbsent(toPortable(key), toPortableValue(value));
    }

    public V remove(K key) throws OXException {
        return fromPortable(getMapping().remove(toPortable(key)));
    }

    public Map<K, V> remove(Collection<K> keys) throws OXException {
        final IMap<PK, PV> mapping = getMapping();
        final Map<K, V> result = new HashMap<>();
        for (Map.Entry<PK, K> entry : portableKeys(keys).entrySet()) {
            final PV removed = mapping.remove(entry.getKey());
            if (null != removed) {
                result.put(entry.getValue(), fromPortable(removed));
            }
        }
        return result;
    }

    private Map<PK, K> portableKeys(Collection<K> keys) {
        final Map<PK, K> portableKeys = new HashMap<>();
        for (K key : new LinkedHashSet<>(keys)) {
            portableKeys.put(toPortable(key), key);
        }
        return portableKeys;
    }
}
