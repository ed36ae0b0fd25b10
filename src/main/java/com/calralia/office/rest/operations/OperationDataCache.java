package com.calralia.office.rest.operations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A short-term cache of loaded documents' operations, by context, file id and version. An entry not asked for during
 * {@link #TIMEOUT_MS} is dropped; when the cache is full, the entry asked for longest ago makes room.
 */
public class OperationDataCache {

    static final long TIMEOUT_MS = 5 * 60 * 1000;

    static final int MAX_ENTRIES = 64;

    private static final OperationDataCache INSTANCE = new OperationDataCache();

    private final Map<String, OperationData> entries = new ConcurrentHashMap<>();

    private OperationDataCache() {
    }

    public static OperationDataCache getInstance() {
        return INSTANCE;
    }

    public static String getKeyFromProps(String fileId, String version, int contextId) {
        return contextId + "/" + fileId + "/" + version;
    }

    /**
     * @return the entry, or null when there is none or it timed out
     */
    public OperationData get(String fileId, String version, int contextId) {
        removeTimedOut();
        final OperationData data = entries.get(getKeyFromProps(fileId, version, contextId));
        if (null != data) {
            data.touch();
        }
        return data;
    }

    public synchronized void put(String key, OperationData data) {
        removeTimedOut();
        if (!entries.containsKey(key) && (entries.size() >= MAX_ENTRIES)) {
            entries.values().stream().min((a, b) -> Long.compare(a.getLastAccess(), b.getLastAccess()))
                .ifPresent(oldest -> entries.remove(oldest.getKey()));
        }
        entries.put(key, data);
    }

    public boolean hasEntryAndTouch(String fileId, String version, int contextId) {
        return null != get(fileId, version, contextId);
    }

    private void removeTimedOut() {
        final long now = System.currentTimeMillis();
        entries.values().removeIf(data -> (now - data.getLastAccess()) > TIMEOUT_MS);
    }
}
