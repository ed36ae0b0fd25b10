package com.calralia.office.fields;

import java.util.Map;

import org.json.JSONArray;

/**
 * Implementations take an operations array plus a field map and return the resulting merge
 * operations as a new array.
 */
public interface FieldsHandler {

    /**
     * Parses the fields to object map, while replacing the non-primitive fields with primitive ones
     * and provides the merge fields.
     */
    JSONArray getMergeOperations(JSONArray operations, Map<String, Object> fields) throws Exception;
}
