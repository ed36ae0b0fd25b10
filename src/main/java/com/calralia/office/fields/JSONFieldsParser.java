package com.calralia.office.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads fields from a JSON object: nested objects are flattened to "outer.inner" names, arrays become their text, and
 * the primitive values stay as they are.
 */
public class JSONFieldsParser implements FieldsParser {

    private final JSONObject source;

    public JSONFieldsParser(JSONObject source) {
        this.source = source;
    }

    @Override
    public Map<String, Object> getFields() throws Exception {
        final Map<String, Object> fields = new LinkedHashMap<>();
        add(fields, "", source);
        return fields;
    }

    private static void add(Map<String, Object> fields, String prefix, JSONObject object) {
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof JSONObject) {
                add(fields, prefix + key + ".", (JSONObject) value);
            } else if ((value instanceof JSONArray) || JSONObject.NULL.equals(value)) {
                fields.put(prefix + key, JSONObject.NULL.equals(value) ? "" : value.toString());
            } else {
                fields.put(prefix + key, value);
            }
        }
    }
}
