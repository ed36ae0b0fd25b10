/*
 * Makes document handles as random UUID strings and wraps them in, or reads them from, a one-key
 * JSON object of the form {"handle": ...}.
 */
package com.calralia.office.calcengine.client;

import java.util.UUID;

import org.json.JSONObject;

// =============================================================================
/**
 * Document handles and their JSON form, as the worker answers a create request.
 */
public class CalcEngineHandleGenerator {

    //--------------------------------------------------------------------------
    public static final String JSONKEY_HANDLE = "handle";

    //--------------------------------------------------------------------------
    private CalcEngineHandleGenerator() {
    }

    //--------------------------------------------------------------------------
    public static String newHandle() {
        // A random (type 4) UUID in its 36-character text form, so handles need no shared counter.
        return UUID.randomUUID().toString();
    }

    //--------------------------------------------------------------------------
    public static String toJSON(String sHandle) throws Exception {
        return new JSONObject().put(JSONKEY_HANDLE, sHandle).toString();
    }

    //--------------------------------------------------------------------------
    public static String fromJSON(String sJSON) throws Exception {
        // getString throws when the key is missing, so an answer without a handle fails instead of
        // giving null.
        return new JSONObject(sJSON).getString(JSONKEY_HANDLE);
    }
}
