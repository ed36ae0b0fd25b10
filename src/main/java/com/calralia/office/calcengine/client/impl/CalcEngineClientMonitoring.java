/*
 * Wraps another calc engine client and logs each document call. Each such call notes the start
 * time, forwards to the wrapped client, and in a finally block hands the method name, document
 * handle, result and start time to impl_done, which logs success at info and failure at warn with
 * the elapsed milliseconds. A call that throws is still logged before its exception travels on,
 * because the result variable is only assigned once the wrapped call returns. setLogLevel and
 * dispose are forwarded without timing or logging, and subclasses change what is recorded by
 * overriding impl_done.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;

// =============================================================================
/**
 * Passes every call to the wrapped client and logs it with its result and duration.
 */
public class CalcEngineClientMonitoring implements ICalcEngineClient {

    //--------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientMonitoring.class);

    //--------------------------------------------------------------------------
    protected CalcEngineClientMonitoring(ICalcEngineClient iWrapped) {
        // Every call goes to this client; the constructor is protected so subclasses can reuse the
        // forwarding and override impl_done, while other callers go through create.
        m_iWrapped = iWrapped;
    }

    //--------------------------------------------------------------------------
    public static CalcEngineClientMonitoring create(ICalcEngineClient iWrapped) throws Exception {
        return new CalcEngineClientMonitoring(iWrapped);
    }

    //--------------------------------------------------------------------------
    @Override
    public String createDocument() throws Exception {
        final long nStart = System.currentTimeMillis();
        String sHandle = null;
        try {
            // The assignment inside the return sets sHandle before the finally block runs, so
            // impl_done sees the handle on success and null when the call threw; a wrapped client
            // that returns null is logged as failed too. The handle serves as both doc-handle and
            // result in the log line.
            return sHandle = m_iWrapped.createDocument();
        } finally {
            impl_done("create-document", sHandle, sHandle, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        final long nStart = System.currentTimeMillis();
        Object aResult = null;
        try {
            m_iWrapped.destroyDocument(sDocHandle);
            // destroyDocument returns nothing, so E_NONE is the non-null marker of success; it is
            // set only after the wrapped call returned, and stays null (logged as a failure) when
            // that call threw.
            aResult = ECalcEngineError.E_NONE;
        } finally {
            impl_done("destroy-document", sDocHandle, aResult, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOp, StringBuffer sRet) throws Exception {
        final long nStart = System.currentTimeMillis();
        ECalcEngineError eError = null;
        try {
            // A null error returned by the wrapped client cannot be told apart from a thrown
            // exception and is logged as a failure.
            return eError = m_iWrapped.executeOperation(sDocHandle, sOp, sRet);
        } finally {
            impl_done("execute-operation", sDocHandle, eError, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperations) throws Exception {
        final long nStart = System.currentTimeMillis();
        ECalcEngineError eError = null;
        try {
            return eError = m_iWrapped.restoreDocument(sDocHandle, lPagedOperations);
        } finally {
            impl_done("restore-document", sDocHandle, eError, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy(String sSourceDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        final long nStart = System.currentTimeMillis();
        ECalcEngineError eError = null;
        try {
            return eError = m_iWrapped.copy(sSourceDocumentHandle, aEvent);
        } finally {
            impl_done("copy", sSourceDocumentHandle, eError, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste(String sTargetDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        final long nStart = System.currentTimeMillis();
        ECalcEngineError eError = null;
        try {
            return eError = m_iWrapped.paste(sTargetDocumentHandle, aEvent);
        } finally {
            impl_done("paste", sTargetDocumentHandle, eError, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public String getVersion() throws Exception {
        final long nStart = System.currentTimeMillis();
        String sVersion = null;
        try {
            return sVersion = m_iWrapped.getVersion();
        } finally {
            // getVersion has no document, so its log line reads doc-handle=null.
            impl_done("get-version", null, sVersion, nStart);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception {
        m_iWrapped.setLogLevel(eLevel);
    }

    //--------------------------------------------------------------------------
    @Override
    public void dispose() throws Exception {
        m_iWrapped.dispose();
    }

    //--------------------------------------------------------------------------
    /**
     * Called after each call; aResult is null when the call threw.
     */
    protected void impl_done(String sMethod, String sDocHandle, Object aResult, long nStart) {
        // For example, a call started at 1000 ms that ends at 1042 ms gives nDuration 42 and, with
        // a non-null result, an info line of the form "execute-operation doc-handle=<handle>
        // result=<result's toString> in 42 ms".
        final long nDuration = System.currentTimeMillis() - nStart;
        if (aResult == null) {
            LOG.warn(sMethod + " doc-handle=" + sDocHandle + " failed after " + nDuration + " ms");
        } else {
            LOG.info(sMethod + " doc-handle=" + sDocHandle + " result=" + aResult + " in " + nDuration + " ms");
        }
    }

    //--------------------------------------------------------------------------
    private final ICalcEngineClient m_iWrapped;
}
