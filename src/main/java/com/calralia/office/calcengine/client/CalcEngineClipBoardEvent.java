/*
 * Carries the five string fields of a clipboard exchange and turns them into JSON in two ways.
 * toJSON and fromJSON form a pair that uses hyphenated keys, which the clipboard uses to copy an
 * event. toJSON4CopyEvent and toJSON4PasteEvent build an engine operation through
 * impl_newOperation, with camelCase keys, and parse the range and copy-operation strings into
 * nested objects.
 */
package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

// =============================================================================
/**
 * Data of one copy or paste hand shake (see ICalcEngineClient.copy and paste).
 * sRangeData names the range: {"sheet":0,"start":[col,row],"end":[col,row]} for copy, the target
 * {"sheet":0,"start":[col,row]} for paste. The engine fills sClipboardHandle (if empty) and
 * sCopyOperationsJSON on copy, and sPasteOperationsJSON on paste.
 */
public class CalcEngineClipBoardEvent {

    //--------------------------------------------------------------------------
    public String sUserSession = null;

    //--------------------------------------------------------------------------
    public String sClipboardHandle = null;

    //--------------------------------------------------------------------------
    public String sRangeData = null;

    //--------------------------------------------------------------------------
    public String sCopyOperationsJSON = null;

    //--------------------------------------------------------------------------
    public String sPasteOperationsJSON = null;

    //--------------------------------------------------------------------------
    @Override
    public String toString() {
        try {
            // If serializing throws, the catch falls back to the plain Object form, so printing an
            // event with bad data does not fail.
            return super.toString() + " : " + toJSON(this);
        } catch (Exception ex) {
            return super.toString();
        }
    }

    //--------------------------------------------------------------------------
    public static String toJSON(CalcEngineClipBoardEvent aEvent) throws Exception {

        final JSONObject aJSON = new JSONObject();
        // With org.json, putting a null value removes the key, so null fields are left out of the
        // output.
        aJSON.put("user-session", aEvent.sUserSession);
        aJSON.put("clipboard-handle", aEvent.sClipboardHandle);
        aJSON.put("range-data", aEvent.sRangeData);
        aJSON.put("copy-operations", aEvent.sCopyOperationsJSON);
        aJSON.put("paste-operations", aEvent.sPasteOperationsJSON);
        return aJSON.toString();
    }

    //--------------------------------------------------------------------------
    public static CalcEngineClipBoardEvent fromJSON(String sJSON) throws Exception {

        final JSONObject aJSON = new JSONObject(sJSON);
        final CalcEngineClipBoardEvent aEvent = new CalcEngineClipBoardEvent();
        // Keys that toJSON left out come back as null through the null default, so null fields
        // survive the round trip.
        aEvent.sUserSession = aJSON.optString("user-session", null);
        aEvent.sClipboardHandle = aJSON.optString("clipboard-handle", null);
        aEvent.sRangeData = aJSON.optString("range-data", null);
        aEvent.sCopyOperationsJSON = aJSON.optString("copy-operations", null);
        aEvent.sPasteOperationsJSON = aJSON.optString("paste-operations", null);
        return aEvent;
    }

    //--------------------------------------------------------------------------
    /**
     * The copy request as one engine operation: {"name":"copy", clipboardHandle, rangeData}.
     */
    public static String toJSON4CopyEvent(CalcEngineClipBoardEvent aEvent) throws Exception {
        // Holds only name, clipboardHandle and rangeData; neither operations field is included.
        return impl_newOperation("copy", aEvent).toString();
    }

    //--------------------------------------------------------------------------
    /**
     * The paste request as one engine operation: {"name":"paste", clipboardHandle, rangeData,
     * copyOperations}.
     */
    public static String toJSON4PasteEvent(CalcEngineClipBoardEvent aEvent) throws Exception {

        final JSONObject aOp = impl_newOperation("paste", aEvent);
        // Null or empty copy operations are omitted; any other value must parse as a JSON object,
        // and a parse error reaches the caller.
        if (!StringUtils.isEmpty(aEvent.sCopyOperationsJSON)) {
            aOp.put("copyOperations", new JSONObject(aEvent.sCopyOperationsJSON));
        }
        return aOp.toString();
    }

    //--------------------------------------------------------------------------
    private static JSONObject impl_newOperation(String sName, CalcEngineClipBoardEvent aEvent) throws Exception {

        final JSONObject aOp = new JSONObject();
        aOp.put("name", sName);
        // A null handle leaves the key out here as well.
        aOp.put("clipboardHandle", aEvent.sClipboardHandle);
        if (!StringUtils.isEmpty(aEvent.sRangeData)) {
            // The range is nested as an object, not kept as a string; for copy, sRangeData
            // {"sheet":0,"start":[0,0],"end":[2,4]} becomes that object under rangeData.
            aOp.put("rangeData", new JSONObject(aEvent.sRangeData));
        }
        return aOp;
    }
}
