/*
 * Keeps calc engine documents in memory as a concurrent map from handle to the number of
 * operations received. executeOperation, restoreDocument, copy and paste first check that the
 * handle is present and answer E_DOCUMENT_LOST when it is not. Ordinary operations are echoed back
 * wrapped in an operations array. Copy and paste only move clipboard JSON along the event object,
 * and dispose empties the map so that every handle counts as lost afterwards.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.json.JSONArray;
import org.json.JSONObject;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

// =============================================================================
/**
 * A calc engine without native code: it keeps the documents by handle, calculates nothing and
 * answers each operation with the operations it got. It gives the error states on request: the
 * operation {"name":"simulateError","error":"timeout"|"document-lost","delay":ms} waits delay ms
 * and answers that state ("document-lost" also drops the document).
 */
public class CalcEngineErrorSimulator implements ICalcEngineClient {

    //--------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineErrorSimulator.class);

    //--------------------------------------------------------------------------
    public static final String OP_SIMULATE_ERROR = "simulateError";

    //--------------------------------------------------------------------------
    private CalcEngineErrorSimulator() {
    }

    //--------------------------------------------------------------------------
    public static CalcEngineErrorSimulator create() throws Exception {
        return new CalcEngineErrorSimulator();
    }

    //--------------------------------------------------------------------------
    @Override
    public String createDocument() throws Exception {
        final String sHandle = CalcEngineHandleGenerator.newHandle();
        // A new document starts with zero operations; only the map's keys decide whether a handle
        // exists.
        m_lDocs.put(sHandle, 0);
        LOG.info("simulator : created document " + sHandle);
        return sHandle;
    }

    //--------------------------------------------------------------------------
    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        m_lDocs.remove(sDocHandle);
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOp, StringBuffer sRet) throws Exception {

        // The existence check comes before parsing, so an unknown handle gets E_DOCUMENT_LOST even
        // with malformed JSON; otherwise, text that is not a JSON object makes the JSONObject
        // constructor throw.
        if (!m_lDocs.containsKey(sDocHandle)) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }

        final JSONObject aOp = new JSONObject(sOp);
        if (OP_SIMULATE_ERROR.equals(aOp.optString("name", null))) {
            final ECalcEngineError eError = ECalcEngineError.fromString(aOp.optString("error", null));
            // The delay defaults to 0 when absent; a negative value makes Thread.sleep throw
            // IllegalArgumentException.
            Thread.sleep(aOp.optLong("delay", 0));
            if (eError == ECalcEngineError.E_DOCUMENT_LOST) {
                // Only the document-lost state drops the document, so later calls on that handle
                // also answer E_DOCUMENT_LOST; a simulated error is never added to the operation
                // count.
                m_lDocs.remove(sDocHandle);
            }
            LOG.info("simulator : simulated '" + aOp.optString("error", null) + "' for document " + sDocHandle);
            return eError;
        }

        // A batch {"operations":[a,b,c]} is used as it is and adds 3 to the count; a single
        // {"name":"x"} is wrapped into a one-element array, adds 1 and comes back as
        // {"operations":[{"name":"x"}]}.
        final JSONArray lOps = aOp.has("operations") ? aOp.getJSONArray("operations") : new JSONArray().put(aOp);
        m_lDocs.merge(sDocHandle, lOps.length(), Integer::sum);
        sRet.append(new JSONObject().put("operations", lOps).toString());
        return ECalcEngineError.E_NONE;
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperations) throws Exception {

        if (!m_lDocs.containsKey(sDocHandle)) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }
        // The count becomes the number of pages given, not the number of operations inside them;
        // calling with no varargs gives 0, and the page contents are never read.
        m_lDocs.put(sDocHandle, lPagedOperations.length);
        return ECalcEngineError.E_NONE;
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy(String sSourceDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {

        if (!m_lDocs.containsKey(sSourceDocumentHandle)) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }
        if (StringUtils.isEmpty(aEvent.sClipboardHandle)) {
            aEvent.sClipboardHandle = CalcEngineHandleGenerator.newHandle();
        }
        aEvent.sCopyOperationsJSON = CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent);
        return ECalcEngineError.E_NONE;
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste(String sTargetDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {

        if (!m_lDocs.containsKey(sTargetDocumentHandle)) {
            return ECalcEngineError.E_DOCUMENT_LOST;
        }
        // Paste returns exactly what the event's copy JSON holds, so it reproduces a copy only
        // when the same event object went through copy first.
        aEvent.sPasteOperationsJSON = aEvent.sCopyOperationsJSON;
        return ECalcEngineError.E_NONE;
    }

    //--------------------------------------------------------------------------
    @Override
    public String getVersion() throws Exception {
        return "simulator";
    }

    //--------------------------------------------------------------------------
    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception {
        // Logback names the warning level WARN, hence the special case; other levels go through
        // ELogLevel.toJSON, and Level.toLevel turns any name it does not recognise into DEBUG. The
        // cast requires slf4j to be bound to logback.
        final String sLevel = (eLevel == ELogLevel.E_WARNING) ? "WARN" : ELogLevel.toJSON(eLevel);
        ((Logger) org.slf4j.LoggerFactory.getLogger("com.calralia.office.calcengine")).setLevel(Level.toLevel(sLevel));
    }

    //--------------------------------------------------------------------------
    @Override
    public void dispose() throws Exception {
        m_lDocs.clear();
    }

    //--------------------------------------------------------------------------
    /** Document handle to the number of operations it got. */
    private final Map<String, Integer> m_lDocs = new ConcurrentHashMap<>();
}
