/*
 * Acts as a JMS client that sends spreadsheet calculation requests and waits for each answer. Each
 * public operation builds a CalcEngineMessageBean holding a method, a document handle and, where
 * needed, a JSON body. It passes that bean to the inherited requestSynchronous and turns the
 * returned error code into a result or an exception. create configures an instance with the
 * request queue and the configured timeout, start and stop wrap the inherited lifecycle with log
 * entries, and dispose delegates to stop. Every operation opens its own LogContext through
 * impl_newLogContext4Method and logs start, request, response and end, and the text returned by an
 * error-level log call becomes the thrown exception's message.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office_communication.jms.core.plain.EErrorCode;
import com.calralia.office_communication.jms.core.plain.JMSClientBase;
import com.calralia.office_communication.office.jms.messages.CalcEngineMessageBean;
import com.calralia.office_communication.office.jms.messages.ECalcEngineMethod;
import com.calralia.office_communication.office.jms.messages.ECalcEngineResult;
import com.calralia.office_communication.tools.logging.ELogLevel;
import com.calralia.office_communication.tools.logging.v2.LogContext;
import com.calralia.office_communication.tools.logging.v2.LogVars;
import com.calralia.office_communication.tools.logging.v2.Logger;
import com.calralia.office_communication.tools.logging.v2.Slf4JLogger;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Declares no fields of its own besides the shared static logger, so per-call state lives in
 * locals and each call builds its own log context; any connection state belongs to JMSClientBase.
 */
public class CalcEngineClientJMS extends JMSClientBase implements ICalcEngineClient
{
    /**
     * Shared by every instance; impl_newLogContext derives each log context from it under the
     * Spreadsheet/Client category.
     */
    private static final Logger LOG = Slf4JLogger.create(CalcEngineClientJMS.class);

    /**
     * Private, so instances come only from create, which sets the request queue and timeout before
     * handing the object out.
     */
    private CalcEngineClientJMS() throws Exception
    {
        super();
    }

    /**
     * @param sOutQueue  the fully qualified request queue name
     * @throws Exception
     */
    public synchronized static CalcEngineClientJMS create(final String sOutQueue) throws Exception
    {
        // The timeout is read from CalcEngineConfig on each create call; create sets queue and
        // timeout but does not call start.
        final CalcEngineConfig aConfig = CalcEngineConfig.get();
        final int nTimeout = aConfig.getRequestTimeout();
        final CalcEngineClientJMS aInst = new CalcEngineClientJMS();
        aInst.setFullQualifiedRequestQueue(sOutQueue);
        aInst.setTimeout(nTimeout);
        return aInst;
    }

    @Override
    public void start() throws Exception
    {
        final LogContext aLog = impl_newLogContext("start client");
        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("initiate start").
             log();

        // The initiate entry is logged before super.start runs, and the response queue name is
        // read only afterwards, for the started entry.
        super.start();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("started").
             withVars(new LogVars()
                        {
                            @Override
                            public void defineVars(Map<String, Object> lVars) throws Exception
                            {
                                lVars.put("response-queue", getResponseQueueName());
                            }
                        }).
             log();
    }

    @Override
    public void stop() throws Exception
    {
        final LogContext aLog = impl_newLogContext("stop client");
        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("initiate stop").
             withVars(new LogVars()
                        {
                            @Override
                            public void defineVars(Map<String, Object> lVars) throws Exception
                            {
                                lVars.put("response-queue", getResponseQueueName());
                            }
                        }).
             log();

        // The response queue name is logged in the initiate-stop entry, before super.stop runs.
        super.stop();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("stopped").
             log();
    }

    @Override
    public String createDocument() throws Exception
    {
        final LogContext aLog         = impl_newLogContext4Method(ECalcEngineMethod.E_CREATE_DOCUMENT);
        String           sError       = null;

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("Start").
             log();

        // The handle is generated on the client side and sent to the engine inside the request; it
        // reaches the caller only when the engine answers E_OK, so a failed creation hands back no
        // handle.
        final String sDocHandle = CalcEngineHandleGenerator.newHandle();

        final CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_CREATE_DOCUMENT);
        aRequest.setDocHandle(sDocHandle);

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("start request").
             withVars(new LogVars()
                        {
                            @Override
                            public void defineVars(Map<String, Object> lVars) throws Exception
                            {
                                lVars.put("Doc-Handle", sDocHandle);
                            }
                        }).
             log();

        // Blocks in the inherited requestSynchronous; the cast expects a CalcEngineMessageBean and
        // throws ClassCastException for any other response type.
        final CalcEngineMessageBean aResponse = (CalcEngineMessageBean) super.requestSynchronous (aRequest);
        final EErrorCode eResult = aResponse.getErrorCode ();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("got response").
             withVars(new LogVars()
                        {
                            @Override
                            public void defineVars(Map<String, Object> lVars) throws Exception
                            {
                                lVars.put("Doc-Handle" , sDocHandle);
                                lVars.put("Error-Code" , eResult   );
                            }
                        }).
             log();

        // Every non-OK code, timeout included, ends in an exception here; the exception's message
        // is the string returned by the error-level log call.
        if (eResult != EErrorCode.E_OK)
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("End").
                          log();

            throw new Exception(sError);
        }

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("End").
             log();

        return sDocHandle;
    }

    @Override
    public void destroyDocument(final String sDocHandle) throws Exception
    {
        final LogContext aLog         = impl_newLogContext4Method(ECalcEngineMethod.E_DESTROY_DOCUMENT);
        String           sError       = null;

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("Start").
             log();

        final CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_DESTROY_DOCUMENT);
        aRequest.setDocHandle(sDocHandle);

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("start request").
             withVars(new LogVars()
                        {
                            @Override
                            public void defineVars(Map<String, Object> lVars) throws Exception
                            {
                                lVars.put("Doc-Handle", sDocHandle);
                            }
                        }).
             log();

        // Same request and response pattern as createDocument, but the handle comes from the
        // caller and nothing is returned on success.
        final CalcEngineMessageBean aResponse = (CalcEngineMessageBean) super.requestSynchronous (aRequest);
        final EErrorCode eResult = aResponse.getErrorCode ();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("got response").
             withVars(new LogVars()
                        {
                            @Override
                            public void defineVars(Map<String, Object> lVars) throws Exception
                            {
                                lVars.put("Doc-Handle" , sDocHandle);
                                lVars.put("Error-Code" , eResult   );
                            }
                        }).
             log();

        // Unlike executeOperation, copy and paste, a timeout or unknown-handle answer is not
        // mapped to an ECalcEngineError here; it throws like any other failure.
        if (eResult != EErrorCode.E_OK)
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("End").
                          log();

            throw new Exception(sError);
        }

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("End").
             log();
    }

    @Override
    public ECalcEngineError executeOperation(final String sDocHandle, final String sOperationJSON, final StringBuffer sResultJSON) throws Exception
    {
        // The handle is set once on the context, so each entry logged by this method carries it
        // without repeating it.
        final LogContext aLog         = impl_newLogContext4Method(ECalcEngineMethod.E_EXECUTE_OPERATION).setVar("Doc-Handle", sDocHandle);
        String           sError       = null;

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("Start").
             log();

        final CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aRequest.setDocHandle(sDocHandle);
        aRequest.setBody(sOperationJSON);

        // The operation JSON is set as Content only after the chain switches from info to trace
        // level.
        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("start request").
             forLevel(ELogLevel.E_TRACE).
             setVar("Content", sOperationJSON).
             log();

        // The response's error code drives all of the branching below; its body is read only after
        // the code has been checked.
        final CalcEngineMessageBean aResponse = (CalcEngineMessageBean) super.requestSynchronous (aRequest);
        final EErrorCode eResult = aResponse.getErrorCode();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("got response").
             setVar("Error-Code", eResult).
             log();

        // Codes are tested in order: E_CUSTOM first, then E_TIMEOUT, then any other non-OK code.
        // For E_CUSTOM the body holds an ECalcEngineResult rather than JSON; only E_UNKNOWN_HANDLE
        // is mapped, to E_DOCUMENT_LOST, and any other detail value throws
        // UnsupportedOperationException naming that value.
        if (eResult == EErrorCode.E_CUSTOM)
        {
            final ECalcEngineResult eDetailedResult = (ECalcEngineResult) aResponse.getBody();
            if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE)
            {
                aLog.forLevel(ELogLevel.E_WARNING).
                     withMessage("End").
                     setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST).
                     log();

                return ECalcEngineError.E_DOCUMENT_LOST;
            }

            throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
        }

        // A timeout is returned as E_TIMEOUT instead of being thrown, so the caller receives it as
        // a result value.
        if (eResult == EErrorCode.E_TIMEOUT)
        {
            aLog.forLevel(ELogLevel.E_WARNING).
                 withMessage("End").
                 setVar("Error-Code", ECalcEngineError.E_TIMEOUT).
                 log();

            return ECalcEngineError.E_TIMEOUT;
        }

        if (eResult != EErrorCode.E_OK)
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("End").
                          log();

            throw new Exception(sError);
        }

        // On E_OK the body is cast to String; a null or empty body still counts as a failure and
        // throws, so E_NONE is returned only together with non-empty JSON.
        final String sResult = (String) aResponse.getBody();
        if (StringUtils.isEmpty(sResult))
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("no JSON result End").
                          log();

            throw new Exception(sError);
        }

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("End").
             forLevel(ELogLevel.E_DEBUG).
             setVar("Content", sResult).
             log();

        // The result is appended, so any text already in the caller's buffer stays in front of it;
        // for example a buffer holding "x" ends up as "x" followed by the result JSON.
        sResultJSON.append(sResult);

        return ECalcEngineError.E_NONE;
    }

    @Override
    public ECalcEngineError restoreDocument(final String sDocHandle, final String... lPagedOperationJSONs) throws Exception
    {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public ECalcEngineError copy(final String sDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception
    {
        // The log context is labelled copy, while the request below carries E_EXECUTE_OPERATION as
        // its method and the copy JSON as its body.
        final LogContext aLog         = impl_newLogContext4Method(ECalcEngineMethod.E_COPY).setVar("Doc-Handle", sDocHandle);
        String           sError       = null;

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("Start").
             log();

        // CalcEngineClipBoardEvent turns the event into the JSON that travels as the request body.
        final String sCopyJSON = CalcEngineClipBoardEvent.toJSON4CopyEvent(aEvent);

        final CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aRequest.setDocHandle(sDocHandle);
        aRequest.setBody(sCopyJSON);

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("start request").
             forLevel(ELogLevel.E_TRACE).
             setVar("Content", sCopyJSON).
             log();

        final CalcEngineMessageBean aResponse = (CalcEngineMessageBean) super.requestSynchronous (aRequest);
        final EErrorCode eResult = aResponse.getErrorCode();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("got response").
             setVar("Error-Code", eResult).
             log();

        // Error mapping matches executeOperation: an unknown handle becomes E_DOCUMENT_LOST, a
        // timeout becomes E_TIMEOUT, and other failures or an empty body throw.
        if (eResult == EErrorCode.E_CUSTOM)
        {
            final ECalcEngineResult eDetailedResult = (ECalcEngineResult) aResponse.getBody();
            if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE)
            {
                aLog.forLevel(ELogLevel.E_WARNING).
                     withMessage("End").
                     setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST).
                     log();

                return ECalcEngineError.E_DOCUMENT_LOST;
            }

            throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
        }

        if (eResult == EErrorCode.E_TIMEOUT)
        {
            aLog.forLevel(ELogLevel.E_WARNING).
                 withMessage("End").
                 setVar("Error-Code", ECalcEngineError.E_TIMEOUT).
                 log();

            return ECalcEngineError.E_TIMEOUT;
        }

        if (eResult != EErrorCode.E_OK)
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("End").
                          log();

            throw new Exception(sError);
        }

        final String sResult = (String) aResponse.getBody ();
        if (StringUtils.isEmpty(sResult))
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("no JSON result End").
                          log();

            throw new Exception(sError);
        }

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("End").
             forLevel(ELogLevel.E_DEBUG).
             setVar("Content", sResult).
             log();

        // The result is written into the event passed in, replacing sCopyOperationsJSON, instead
        // of being returned; paths that return early or throw leave the event untouched.
        aEvent.sCopyOperationsJSON = sResult;

        return ECalcEngineError.E_NONE;
    }

    @Override
    public ECalcEngineError paste(final String sDocHandle, final CalcEngineClipBoardEvent aEvent) throws Exception
    {
        final LogContext aLog         = impl_newLogContext4Method(ECalcEngineMethod.E_PASTE).setVar("Doc-Handle", sDocHandle);
        String           sError       = null;

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("Start").
             log();

        // Same flow as copy, with the paste-event JSON as the body and the result written to
        // sPasteOperationsJSON.
        final String sPasteJSON = CalcEngineClipBoardEvent.toJSON4PasteEvent(aEvent);

        final CalcEngineMessageBean aRequest = new CalcEngineMessageBean();
        aRequest.setMethod(ECalcEngineMethod.E_EXECUTE_OPERATION);
        aRequest.setDocHandle(sDocHandle);
        aRequest.setBody(sPasteJSON);

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("start request").
             forLevel(ELogLevel.E_TRACE).
             setVar("Content", sPasteJSON).
             log();

        // The request is sent with E_EXECUTE_OPERATION as its method, as in copy; only the log
        // label says paste.
        CalcEngineMessageBean aResponse = (CalcEngineMessageBean) super.requestSynchronous (aRequest);
        final EErrorCode eResult = aResponse.getErrorCode();

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("got response").
             setVar("Error-Code", eResult).
             log();

        if (eResult == EErrorCode.E_CUSTOM)
        {
            final ECalcEngineResult eDetailedResult = (ECalcEngineResult) aResponse.getBody();
            if (eDetailedResult == ECalcEngineResult.E_UNKNOWN_HANDLE)
            {
                aLog.forLevel(ELogLevel.E_WARNING).
                     withMessage("End").
                     setVar("Error-Code", ECalcEngineError.E_DOCUMENT_LOST).
                     log();

                return ECalcEngineError.E_DOCUMENT_LOST;
            }

            throw new UnsupportedOperationException("No support for custom error '"+eDetailedResult+"'.");
        }

        if (eResult == EErrorCode.E_TIMEOUT)
        {
            aLog.forLevel(ELogLevel.E_WARNING).
                 withMessage("End").
                 setVar("Error-Code", ECalcEngineError.E_TIMEOUT).
                 log();

            return ECalcEngineError.E_TIMEOUT;
        }

        if (eResult != EErrorCode.E_OK)
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("End").
                          log();

            throw new Exception(sError);
        }

        final String sResult = (String) aResponse.getBody();
        if (StringUtils.isEmpty(sResult))
        {
            sError = aLog.forLevel(ELogLevel.E_ERROR).
                          withMessage("no JSON result End").
                          log();

            throw new Exception(sError);
        }

        aLog.forLevel(ELogLevel.E_INFO).
             withMessage("End").
             forLevel(ELogLevel.E_DEBUG).
             setVar("Content", sResult).
             log();

        // Written only after every check above has passed, so on E_DOCUMENT_LOST, E_TIMEOUT or an
        // exception the event keeps its previous value.
        aEvent.sPasteOperationsJSON = sResult;

        return ECalcEngineError.E_NONE;
    }

    @Override
    public String getVersion() throws Exception
    {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void setLogLevel(final com.calralia.office.tools.logging.ELogLevel eLevel) throws Exception
    {
        // Do nothing here.
    }

    @Override
    public void dispose() throws Exception
    {
        // Disposing is the same as stopping, including its log entries; no further cleanup happens
        // here.
        stop();
    }

    /**
     * Every context gets the Spreadsheet/Client category and this instance's identity string under
     * This, so entries from different client instances can be told apart. A null or empty message
     * is not set, and the context stays without one.
     */
    private LogContext impl_newLogContext(final String sMessage) throws Exception
    {
        final LogContext aLogContext = LOG.inCategory(new String[]{"Spreadsheet", "Client"}).
                                           setVar("This", ObjectUtils.identityToString(this));

        if (! StringUtils.isEmpty(sMessage))
            aLogContext.withMessage(sMessage);

        return aLogContext;
    }

    /**
     * Maps the method to a log label, for example E_PASTE gives "paste". Only the five methods
     * handled by this class are listed, and any other value throws UnsupportedOperationException
     * before anything is logged.
     */
    private LogContext impl_newLogContext4Method(final ECalcEngineMethod eMethod) throws Exception
    {
        String sMessage = null;
        if (eMethod == ECalcEngineMethod.E_CREATE_DOCUMENT)
            sMessage = "create-document";
        else if (eMethod == ECalcEngineMethod.E_DESTROY_DOCUMENT)
            sMessage = "destroy-document";
        else if (eMethod == ECalcEngineMethod.E_EXECUTE_OPERATION)
            sMessage = "execute-operation";
        else if (eMethod == ECalcEngineMethod.E_COPY)
            sMessage = "copy";
        else if (eMethod == ECalcEngineMethod.E_PASTE)
            sMessage = "paste";
        else
            throw new UnsupportedOperationException("No support for '" + eMethod + "'.");

        // The enum value is stored under Method next to the readable label, so entries can be
        // filtered by either one.
        return impl_newLogContext(sMessage).
                   setVar("Method", eMethod);
    }
}
