/*
 * Wraps one calc-engine reply as an error state, an optional JSON payload string and an optional
 * clipboard event, and converts it to and from a flat JSON object. The private constructor means
 * instances come only from the EMPTY, OK and ERROR factories or from fromJSON. toJSON always
 * writes the error state, writes the payload only when it is non-empty, and writes the clipboard
 * event as a JSON string produced by CalcEngineClipBoardEvent.toJSON. fromJSON reads only the keys
 * that are present and non-null, and strips one surrounding quote from the payload and event
 * strings before storing or parsing them.
 */
package com.calralia.office.calcengine.client;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CalcEngineHttpEntity {

    // =========================================================================
    public static final String JSONKEY_ERROR_STATE = "error-state";

    //--------------------------------------------------------------------------
    public static final String JSONKEY_JSON_PAYLOAD = "json-payload";

    //--------------------------------------------------------------------------
    public static final String JSONKEY_CLIPBOARDEVENT = "clipboard-event";

    // =========================================================================
    private CalcEngineHttpEntity() {
    }
    /**
     * Leaves all three fields null, so toJSON on this instance throws from
     * ECalcEngineError.toString and toString falls back to the identity text.
     */
    public static CalcEngineHttpEntity EMPTY() throws Exception {

        return new CalcEngineHttpEntity();
    }

    public static CalcEngineHttpEntity OK(String sPayload, CalcEngineClipBoardEvent aClipboardEvent) throws Exception {

        final CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
        // A successful reply always carries E_NONE, whatever the payload or event holds.
        aEntity.m_eError = ECalcEngineError.E_NONE;
        aEntity.m_sJSONPayload = sPayload;
        aEntity.m_aClipboardEvent = aClipboardEvent;
        return aEntity;
    }

    public static CalcEngineHttpEntity ERROR(ECalcEngineError eError) throws Exception {

        final CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();
        // Payload and event stay null, so toJSON emits only the error-state key.
        aEntity.m_eError = eError;
        return aEntity;
    }

    // =========================================================================
    public ECalcEngineError getError() throws Exception {
        return m_eError;
    }

    //--------------------------------------------------------------------------
    public String getJSONPayload() throws Exception {
        return m_sJSONPayload;
    }

    //--------------------------------------------------------------------------
    public CalcEngineClipBoardEvent getClipboardEvent() throws Exception {
        return m_aClipboardEvent;
    }

    //--------------------------------------------------------------------------
    @Override
    public String toString() {
        try {
            final StringBuffer sString = new StringBuffer(256);
            sString.append(super.toString());
            sString.append(" : ");
            sString.append(toJSON(this));
            return sString.toString();
        } catch (Exception ex) {
            // Reached when serialization throws, for example on a null error state, so logging an
            // entity never fails.
            return super.toString();
        }
    }

    //--------------------------------------------------------------------------
    public static String toJSON(CalcEngineHttpEntity aEntity) throws Exception {

        final JSONObject aJson = new JSONObject();
        // The error state is written even when it is the only key; a null error makes
        // ECalcEngineError.toString throw.
        aJson.put(JSONKEY_ERROR_STATE, ECalcEngineError.toString(aEntity.m_eError));

        // isEmpty treats null and "" alike, so an empty payload is omitted and comes back as null
        // after fromJSON.
        if (!StringUtils.isEmpty(aEntity.m_sJSONPayload)) {
            aJson.put(JSONKEY_JSON_PAYLOAD, aEntity.m_sJSONPayload);
        }

        if (aEntity.m_aClipboardEvent != null) {
            // The event is stored as a string value rather than a nested object, which is why
            // fromJSON casts it to String and parses it separately.
            final String sEventJson = CalcEngineClipBoardEvent.toJSON(aEntity.m_aClipboardEvent);
            aJson.put(JSONKEY_CLIPBOARDEVENT, sEventJson);
        }

        return aJson.toString();
    }

    //---------------------------------------------------------------------------
    public static CalcEngineHttpEntity fromJSON(String sJSON) throws Exception {

        final JSONObject aJSON = new JSONObject(sJSON);
        final CalcEngineHttpEntity aEntity = new CalcEngineHttpEntity();

        // A missing key leaves the error null; an unrecognised text makes fromString throw
        // UnsupportedOperationException.
        if (aJSON.hasAndNotNull(JSONKEY_ERROR_STATE)) {
            aEntity.m_eError = ECalcEngineError.fromString(aJSON.getString(JSONKEY_ERROR_STATE));
        }

        if (aJSON.hasAndNotNull(JSONKEY_JSON_PAYLOAD)) {
            // The value must be a JSON string for this cast to succeed.
            aEntity.m_sJSONPayload = impl_trimPureJSONString((String)aJSON.get(JSONKEY_JSON_PAYLOAD));
        }

        if (aJSON.hasAndNotNull(JSONKEY_CLIPBOARDEVENT)) {
            String sEventJson = (String)aJSON.get(JSONKEY_CLIPBOARDEVENT);
            sEventJson = impl_trimPureJSONString(sEventJson);
            aEntity.m_aClipboardEvent = CalcEngineClipBoardEvent.fromJSON(sEventJson);
        }

        return aEntity;
    }

    // Strips one leading and one trailing double quote, if present.
    private static String impl_trimPureJSONString(String sIn) {
        String sOut = sIn;
        // The ignore-case variants make no difference for a quote character; for a lone quote the
        // result is "", and a null input stays null.
        sOut = StringUtils.removeStartIgnoreCase(sOut, "\"");
        sOut = StringUtils.removeEndIgnoreCase(sOut, "\"");
        return sOut;
    }

    // =========================================================================
    private ECalcEngineError m_eError = null;

    //--------------------------------------------------------------------------
    // Can either be the result of an operation or a reconstructed document.
    private String m_sJSONPayload = null;

    //--------------------------------------------------------------------------
    private CalcEngineClipBoardEvent m_aClipboardEvent = null;
}
