package com.calralia.office.filter.api;

import java.util.HashMap;

/**
 * The properties handed to a filter and back: settings for the import or export (user language, page size, sheet
 * name, ...) and what the filter reports (unique document identifier, active sheet, sheet count).
 */
public class DocumentProperties extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String optString(String key, String defaultValue) {
        final Object value = get(key);
        return (null == value) ? defaultValue : value.toString();
    }
}
