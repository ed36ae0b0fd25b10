/*
 * Holds one cached document load. OperationDataCache reads lastAccess to drop entries idle past
 * its timeout and to evict the least recently used entry when full, and it calls touch on each
 * successful get.
 */
package com.calralia.office.rest.operations;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A cache entry: the operations of one document version and the hash of the file they were made from.
 */
public class OperationData implements OperationDataAccess {

    private final String key;
    private final String hash;
    private final String htmlDoc;
    private final JSONObject preview;
    private final JSONArray operations;
    /**
     * Volatile because touch and the cache's eviction scan may run on different threads. It starts
     * at creation, so an entry never read ages from when it was built.
     */
    private volatile long lastAccess = System.currentTimeMillis();

    public OperationData(String key, String hash, String htmlDoc, JSONObject preview, JSONArray operations) {
        this.key = key;
        this.hash = hash;
        this.htmlDoc = htmlDoc;
        this.preview = preview;
        this.operations = operations;
    }

    public String getKey() {
        return key;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public JSONArray getOperations() {
        return operations;
    }

    @Override
    public JSONObject getPreviewData() {
        return preview;
    }

    @Override
    public String getHtmlDoc() {
        return htmlDoc;
    }

    long getLastAccess() {
        return lastAccess;
    }

    void touch() {
        lastAccess = System.currentTimeMillis();
    }
}
