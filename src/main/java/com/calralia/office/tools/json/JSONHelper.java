package com.calralia.office.tools.json;

import org.json.JSONArray;

/**
 * Helpers for JSON values.
 */
public class JSONHelper {

    private JSONHelper() {
    }

    /**
     * Appends the elements of the source array to the target array; a null source adds nothing.
     *
     * @return the target
     */
    public static JSONArray appendArray(JSONArray target, JSONArray source) {
        if (null != source) {
            for (int i = 0; i < source.length(); i++) {
                target.put(source.get(i));
            }
        }
        return target;
    }

    public static boolean isNullOrEmpty(JSONArray array) {
        return (null == array) || (array.length() == 0);
    }
}
