package com.calralia.office.document;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The new empty documents already made, per module (text, spreadsheet, presentation) and user language.
 */
public class EmptyDocumentCache {

    private final Map<String, EmptyDocData> cache = new ConcurrentHashMap<>();

    /**
     * @return the cached document, or null when none was made yet
     */
    public EmptyDocData getDocData(String module, String langCode) {
        return cache.get(module + "/" + langCode);
    }

    public void setDocData(String module, String langCode, EmptyDocData docData) {
        if (null != docData) {
            cache.put(module + "/" + langCode, docData);
        }
    }
}
