package com.calralia.office.fields;

import java.util.Map;

/**
 * The returned map has the same type that FieldsHandler.getMergeOperations expects as its fields
 * argument.
 */
public interface FieldsParser {

    /**
     * Parses the fields to object map, while replacing the non-primitive fields with primitive ones.
     */
    public Map<String, Object> getFields() throws Exception;
}
