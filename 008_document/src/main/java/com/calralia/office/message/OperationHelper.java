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
}
