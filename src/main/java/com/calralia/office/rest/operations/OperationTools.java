package com.calralia.office.rest.operations;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for operation arrays.
 */
public class OperationTools {

    private OperationTools() {
    }

    /**
     * Stamps the document's operation state number on its last operation, so the client knows the state the
     * operations lead to; an unknown number (below 0) stamps nothing.
     */
    public static void setOperationStateNumberToOperations(int osn, JSONObject operationsObject) {
        final JSONArray operations = (null == operationsObject) ? null : operationsObject.optJSONArray("operations");
        if ((osn >= 0) && (null != operations) && (operations.length() > 0)) {
            final JSONObject last = operations.optJSONObject(operations.length() - 1);
            if (null != last) {
                last.put("osn", osn);
            }
        }
    }
}
