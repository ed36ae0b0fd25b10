package com.calralia.office.tools.common.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties that a save records for debugging (who saved, why, how many operations).
 */
public class SaveDebugProperties {

    private final Map<String, Object> properties = new HashMap<>();

    public SaveDebugProperties() {
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
