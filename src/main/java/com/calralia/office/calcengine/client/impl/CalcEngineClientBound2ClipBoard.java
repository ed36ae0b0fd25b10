/*
 * Decorates another ICalcEngineClient: every call is passed through unchanged except copy and
 * paste, which also go through a per-user CalcEngineClipBoard. After the wrapped client reports a
 * successful copy, the event it filled is stored in that user's clipboard under the event's
 * clipboard handle. Paste looks up that entry by user session and clipboard handle and copies its
 * sCopyOperationsJSON into the incoming event before forwarding it. Both methods clear
 * sCopyOperationsJSON on the caller's event before returning. create must supply the wrapped
 * client; after dispose the wrapped reference is null.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoard;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;

// =============================================================================
public class CalcEngineClientBound2ClipBoard implements ICalcEngineClient {

    /**
     * One logger shared by all instances; each copy or paste builds its own context helper around
     * it.
     */
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientBound2ClipBoard.class);

    // =========================================================================
    private CalcEngineClientBound2ClipBoard() {
    }
    /**
     * The only way to build an instance, since the constructor is private; iWrapped must be
     * non-null because every forwarding method dereferences it.
     */
    public static synchronized CalcEngineClientBound2ClipBoard create(ICalcEngineClient iWrapped) throws Exception {

        final CalcEngineClientBound2ClipBoard aInst = new CalcEngineClientBound2ClipBoard();
        aInst.m_iWrapped = iWrapped;
        return aInst;
    }

    // =========================================================================
    @Override
    public String createDocument() throws Exception {
        return m_iWrapped.createDocument();
    }

    //--------------------------------------------------------------------------
    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        m_iWrapped.destroyDocument(sDocHandle);
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOperationJSON, StringBuffer sResultJSON) throws Exception {
        return m_iWrapped.executeOperation(sDocHandle, sOperationJSON, sResultJSON);
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperationJSONs) throws Exception {
        return m_iWrapped.restoreDocument(sDocHandle, lPagedOperationJSONs);
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy(String sSourceDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {

        // Contexts accumulate on this helper: doc-handle first, then user-session and
        // clipboard-handle, so later log lines carry all of them.
        final ContextAwareLogHelp aLog = new ContextAwareLogHelp(LOG);
        aLog.enterContext("doc-handle", sSourceDocHandle);
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("copy request"));
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("copy event data:'" + aEvent + "'"));

        // The wrapped client is expected to fill aEvent with the clipboard handle and copy
        // operations that are cached below.
        final ECalcEngineError eError = m_iWrapped.copy(sSourceDocHandle, aEvent);
        if (eError == ECalcEngineError.E_NONE) {
            // Caching happens only on E_NONE; on any other result nothing is stored and the error
            // is just logged and returned.
            LOG.info(aLog.enterContext("user-session", aEvent.sUserSession).forLevel(ELogLevel.E_INFO).toLog("access user clipboard"));
            // The clipboard is keyed by user session, so a later paste must present the same
            // sUserSession to find this entry.
            final CalcEngineClipBoard aUserClipBoard = CalcEngineClipBoard.forUser(aEvent.sUserSession);

            LOG.debug(aLog.enterContext("clipboard-handle", aEvent.sClipboardHandle).forLevel(ELogLevel.E_DEBUG).toLog("cache data:'" + aEvent + "'"));
            aUserClipBoard.setData(aEvent.sClipboardHandle, aEvent);
        } else {
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("error:" + eError));
        }

        // Cleared on both the success and error paths, after caching.
        aEvent.sCopyOperationsJSON = null;
        return eError;
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste(String sTargetDocHandle, CalcEngineClipBoardEvent aEvent) throws Exception {

        final ContextAwareLogHelp aLog = new ContextAwareLogHelp(LOG);
        aLog.enterContext("doc-handle", sTargetDocHandle);
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("paste request"));
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("paste event data:'" + aEvent + "'"));

        // Paste relies on an earlier successful copy through this wrapper for the same user
        // session and clipboard handle.
        LOG.info(aLog.enterContext("user-session", aEvent.sUserSession).enterContext("clipboard-handle", aEvent.sClipboardHandle).forLevel(ELogLevel.E_INFO).toLog("access user clipboard"));
        final CalcEngineClipBoard aUserClipBoard = CalcEngineClipBoard.forUser(aEvent.sUserSession);
        final CalcEngineClipBoardEvent aCachedCopyEvent = aUserClipBoard.getData(aEvent.sClipboardHandle);
        // Only the cached operations are taken over; every other field of the incoming event is
        // forwarded as the caller passed it.
        aEvent.sCopyOperationsJSON = aCachedCopyEvent.sCopyOperationsJSON;
        LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("got cached data:" + aEvent.sCopyOperationsJSON));

        final ECalcEngineError eError = m_iWrapped.paste(sTargetDocHandle, aEvent);
        // A failed paste is logged and returned as a status, not thrown.
        if (eError != ECalcEngineError.E_NONE) {
            LOG.error(aLog.forLevel(ELogLevel.E_ERROR).toLog("error:" + eError));
        }

        // Cleared whatever the result, so the cached operations are not returned to the caller
        // inside its event.
        aEvent.sCopyOperationsJSON = null;
        return eError;
    }

    //--------------------------------------------------------------------------
    @Override
    public String getVersion() throws Exception {
        return m_iWrapped.getVersion();
    }

    //---------------------------------------------------------------------------
    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception {
        m_iWrapped.setLogLevel(eLevel);
    }

    //---------------------------------------------------------------------------
    @Override
    public void dispose() throws Exception {

        // The null check makes a second dispose call harmless, because the reference is cleared
        // after the first.
        if (m_iWrapped != null) {
            m_iWrapped.dispose();
        }

        m_iWrapped = null;
    }

    // =========================================================================
    private ICalcEngineClient m_iWrapped = null;
}
