package com.calralia.office.message;

import com.calralia.office.tools.json.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for objects that carry operations in their "operations" array.
 */
public class OperationHelper {

    private OperationHelper() {
    }

    /**
     * Appends the operations of the source to those of the target; the target gets an array when it has none.
     */
    public static void appendJSON(JSONObject target, JSONObject source) {
        if ((null != target) && (null != source)) {
            JSONArray targetOps = target.optJSONArray("operations");
            if (null == targetOps) {
                targetOps = new JSONArray();
                target.put("operations", targetOps);
            }
            JSONHelper.appendArray(targetOps, source.optJSONArray("operations"));
        }
    }

    /**
     * The osn that follows the operations: the osn plus opl of the last operation that has an osn, with one for each
     * operation after it; the count of operations when none has an osn.
     */
    public static int getFollowUpOSN(JSONObject operationsObject) {
        final JSONArray operations = (null == operationsObject) ? null : operationsObject.optJSONArray("operations");
        if (null == operations) {
            return 0;
        }
        for (int i = operations.length() - 1; i >= 0; i--) {
            final JSONObject operation = operations.optJSONObject(i);
            if ((null != operation) && operation.has("osn")) {
                return operation.getInt("osn") + operation.optInt("opl", 1) + (operations.length() - 1 - i);
            }
        }
        return operations.length();
    }
}
