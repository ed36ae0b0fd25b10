package com.calralia.office.fields;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges field values into a document: each field the document inserts ("insertField" with the field's name as
 * "type") gets an "updateField" with the value as its representation; the values of fields the document does not
 * hold are kept as user fields in the document attributes.
 */
public class MergeFieldsHandler implements FieldsHandler {

    @Override
    public JSONArray getMergeOperations(JSONArray operations, Map<String, Object> fields) throws Exception {
        final JSONArray mergeOperations = new JSONArray();
        final Set<String> merged = new HashSet<>();
        for (int i = 0; (null != operations) && (i < operations.length()); i++) {
            final JSONObject operation = operations.optJSONObject(i);
            if ((null != operation) && "insertField".equals(operation.optString("name")) && fields.containsKey(operation.optString("type"))) {
                final String type = operation.optString("type");
                mergeOperations.put(new JSONObject().put("name", "updateField").put("start", operation.opt("start")).put("type", type)
                    .put("representation", String.valueOf(fields.get(type))));
                merged.add(type);
            }
        }
        final JSONObject userFields = new JSONObject();
        fields.forEach((name, value) -> {
            if (!merged.contains(name)) {
                userFields.put(name, value);
            }
        });
        if (!userFields.isEmpty()) {
            mergeOperations.put(new JSONObject().put("name", "setDocumentAttributes").put("attrs", new JSONObject().put("document", new JSONObject().put("userFields", userFields))));
        }
        return mergeOperations;
    }
}
