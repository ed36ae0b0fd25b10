/*
 * Talks to one calc engine worker over HTTP through a Jersey client whose config carries the
 * CalcEngineHttpEntity reader and writer. A GET of <server>/ creates a document and a DELETE of
 * <server>/<handle> destroys it. Document operations POST to <server>/<handle>/<route>, and
 * setloglevel, isalive and shutdown POST to <server>/internal/<route>. Answers that go through
 * impl_answer turn any status but 200 into an exception. Posts made through impl_post that hit a
 * socket timeout are logged and give a null entity, which the public methods report as E_TIMEOUT;
 * other transport failures propagate.
 */
package com.calralia.office.calcengine.client.impl;

import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineConfig;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineHttpEntity;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.SocketTimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

// =============================================================================
/**
 * Client of one calc engine worker over HTTP (the routes of CalcEngineServlet). A request that
 * gets no answer within the request timeout gives E_TIMEOUT.
 */
public class CalcEngineClientHTTP implements ICalcEngineClient {

    //--------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientHTTP.class);

    //--------------------------------------------------------------------------
    private static final String JSON = MediaType.APPLICATION_JSON + ";charset=UTF-8";

    //--------------------------------------------------------------------------
    private CalcEngineClientHTTP() {
    }

    //--------------------------------------------------------------------------
    /**
     * A client of one of the configured servers (calcengine.server.N.host/port); the servers are
     * taken in turn by the clients created.
     */
    public static synchronized CalcEngineClientHTTP create() throws Exception {

        final CalcEngineConfig aConfig = CalcEngineConfig.get();
        final int nServerCount = aConfig.getServerCount();
        // With zero configured servers the modulo below would divide by zero, so this fails early
        // with a readable message.
        if (nServerCount < 1) {
            throw new IllegalArgumentException("Invalid configuration value : no " + CalcEngineConfig.PROP_SERVER_X_HOST + " configured.");
        }
        // Round robin over servers numbered from 1: with 3 servers, counter values 0, 1, 2 and 3
        // give servers 1, 2, 3 and 1. The counter is static and this method is static
        // synchronized, so concurrent creates get distinct turns.
        final int nServer = (m_gNextServer++ % nServerCount) + 1;
        // Each configured server is reached over plain HTTP under the /calcengine path.
        final String sURI = "http://" + aConfig.getServerHost(nServer) + ":" + aConfig.getServerPort(nServer) + "/calcengine";
        // The configured request timeout is used as both the connect and the read timeout.
        return create(sURI, aConfig.getRequestTimeout());
    }

    //--------------------------------------------------------------------------
    public static CalcEngineClientHTTP create(String sServerURI, int nTimeout) {

        final ClientConfig aConfig = new DefaultClientConfig();
        // Registering both providers is what lets posts with a CalcEngineHttpEntity body and
        // getEntity(CalcEngineHttpEntity.class) map to and from JSON.
        aConfig.getClasses().add(CalcEngineHttpEntityReader.class);
        aConfig.getClasses().add(CalcEngineHttpEntityWriter.class);

        final CalcEngineClientHTTP aInst = new CalcEngineClientHTTP();
        aInst.m_sServerURI = sServerURI;
        aInst.m_aClient = Client.create(aConfig);
        // Jersey takes these in milliseconds. A request that runs past them fails with a
        // ClientHandlerException whose cause is a SocketTimeoutException, which impl_post turns
        // into null.
        aInst.m_aClient.setConnectTimeout(nTimeout);
        aInst.m_aClient.setReadTimeout(nTimeout);
        return aInst;
    }

    //--------------------------------------------------------------------------
    public void describeEnvironment(CalcEngineDescriptor aDesc) {
        // Only the server URI is filled in; the mode field is left to the caller.
        aDesc.m_sServerURI = m_sServerURI;
    }

    //--------------------------------------------------------------------------
    @Override
    public String createDocument() throws Exception {
        // A GET of the server root creates the document, and the handle comes back inside the
        // entity's JSON payload as {"handle": ...}. This request does not go through impl_post, so
        // a timeout here throws instead of giving E_TIMEOUT.
        final CalcEngineHttpEntity aResult = impl_answer(m_aClient.resource(m_sServerURI + "/").get(ClientResponse.class));
        return CalcEngineHandleGenerator.fromJSON(aResult.getJSONPayload());
    }

    //--------------------------------------------------------------------------
    @Override
    public void destroyDocument(String sDocHandle) throws Exception {
        // The answer is only checked for status 200, and its entity is dropped.
        impl_answer(impl_resource(sDocHandle).delete(ClientResponse.class));
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError executeOperation(String sDocHandle, String sOp, StringBuffer sRet) throws Exception {
        final CalcEngineHttpEntity aResult = impl_post(impl_resource(sDocHandle).path("execute"), sOp);
        // null means impl_post saw a connect or read timeout.
        if (aResult == null) {
            return ECalcEngineError.E_TIMEOUT;
        }
        if (aResult.getError() == ECalcEngineError.E_NONE) {
            // Only a successful answer fills sRet. defaultString maps a null payload to an empty
            // string, so nothing is appended rather than the text null.
            sRet.append(StringUtils.defaultString(aResult.getJSONPayload()));
        }
        return aResult.getError();
    }

    //--------------------------------------------------------------------------
    /**
     * The worker takes the restore operations as one body: more pages are sent as one JSON array.
     */
    @Override
    public ECalcEngineError restoreDocument(String sDocHandle, String... lPagedOperations) throws Exception {
        // A single page is sent as it is. More pages are joined into one array, e.g. pages [a] and
        // [b] become the body [[a],[b]]. An empty varargs array gives the body [].
        final String sOps = (lPagedOperations.length == 1) ? lPagedOperations[0] : "[" + StringUtils.join(lPagedOperations, ",") + "]";
        final CalcEngineHttpEntity aResult = impl_post(impl_resource(sDocHandle).path("restore"), sOps);
        return (aResult == null) ? ECalcEngineError.E_TIMEOUT : aResult.getError();
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError copy(String sSourceDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        return impl_clipboard(sSourceDocumentHandle, "copy", aEvent);
    }

    //--------------------------------------------------------------------------
    @Override
    public ECalcEngineError paste(String sTargetDocumentHandle, CalcEngineClipBoardEvent aEvent) throws Exception {
        return impl_clipboard(sTargetDocumentHandle, "paste", aEvent);
    }

    //--------------------------------------------------------------------------
    /**
     * The worker has no route for it.
     */
    @Override
    public String getVersion() throws Exception {
        throw new UnsupportedOperationException("not implemented yet");
    }

    //--------------------------------------------------------------------------
    @Override
    public void setLogLevel(ELogLevel eLevel) throws Exception {
        // The level travels as the payload of an OK entity with no clipboard event. This post
        // skips impl_answer, so the status is checked here, and a timeout throws rather than
        // giving null.
        final ClientResponse aResponse = impl_internal("setloglevel", CalcEngineHttpEntity.OK(ELogLevel.toJSON(eLevel), null));
        if (aResponse.getStatus() != Response.Status.OK.getStatusCode()) {
            throw new Exception("setloglevel '" + eLevel + "' refused by " + m_sServerURI + " : " + aResponse.getStatus());
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void dispose() throws Exception {
        // Releases the Jersey client; the instance cannot make requests afterwards.
        m_aClient.destroy();
    }

    //--------------------------------------------------------------------------
    /**
     * True if the worker answers its is-alive request with 200.
     */
    public boolean isAlive() {
        try {
            // Any status but 200 means not alive. A transport failure, such as a worker not yet
            // listening or a timeout, is caught and also means not alive. CalcEngineClientLocal
            // polls this while a worker starts.
            return impl_internal("isalive", null).getStatus() == Response.Status.OK.getStatusCode();
        } catch (ClientHandlerException ex) {
            return false;
        }
    }

    //--------------------------------------------------------------------------
    public void shutdown() throws Exception {
        // The answer status is ignored, so a refused shutdown looks the same as an accepted one.
        impl_internal("shutdown", null);
    }

    //--------------------------------------------------------------------------
    private WebResource impl_resource(String sDocHandle) {
        // Document routes hang below the handle, e.g. <server>/<handle>/execute.
        return m_aClient.resource(m_sServerURI).path(sDocHandle);
    }

    //--------------------------------------------------------------------------
    private ClientResponse impl_internal(String sRoute, Object aBody) {
        final WebResource.Builder aRequest = m_aClient.resource(m_sServerURI).path("internal").path(sRoute).type(JSON);
        // Without a body, post is called with no entity at all, so nothing is serialised.
        return (aBody == null) ? aRequest.post(ClientResponse.class) : aRequest.post(ClientResponse.class, aBody);
    }

    //--------------------------------------------------------------------------
    private ECalcEngineError impl_clipboard(String sDocHandle, String sRoute, CalcEngineClipBoardEvent aEvent) throws Exception {

        // The caller's event travels as the clipboard part of an OK entity with no payload.
        final CalcEngineHttpEntity aResult = impl_post(impl_resource(sDocHandle).path(sRoute), CalcEngineHttpEntity.OK(null, aEvent));
        if (aResult == null) {
            return ECalcEngineError.E_TIMEOUT;
        }
        final CalcEngineClipBoardEvent aAnswer = aResult.getClipboardEvent();
        // The worker's event is copied field by field into the caller's object, which is how the
        // caller receives the clipboard handle and the copy or paste operations. With no event in
        // the answer, the caller's event stays as it was sent.
        if (aAnswer != null) {
            aEvent.sClipboardHandle = aAnswer.sClipboardHandle;
            aEvent.sCopyOperationsJSON = aAnswer.sCopyOperationsJSON;
            aEvent.sPasteOperationsJSON = aAnswer.sPasteOperationsJSON;
        }
        return aResult.getError();
    }

    //--------------------------------------------------------------------------
    /**
     * Gives null if the worker did not answer within the request timeout.
     */
    private CalcEngineHttpEntity impl_post(WebResource aResource, Object aBody) throws Exception {
        try {
            return impl_answer(aResource.type(JSON).post(ClientResponse.class, aBody));
        } catch (ClientHandlerException ex) {
            // Only a connect or read timeout counts as no answer. A refused connection or any
            // other transport failure is rethrown unchanged.
            if (ex.getCause() instanceof SocketTimeoutException) {
                LOG.warn("no answer from " + aResource.getURI() + " : " + ex.getCause().getMessage());
                return null;
            }
            throw ex;
        }
    }

    //--------------------------------------------------------------------------
    private CalcEngineHttpEntity impl_answer(ClientResponse aResponse) throws Exception {
        // Any status but 200 throws, with the worker's body text as detail. This covers every
        // request that passes through here, including create and destroy.
        if (aResponse.getStatus() != Response.Status.OK.getStatusCode()) {
            throw new Exception("calc engine worker " + m_sServerURI + " answered " + aResponse.getStatus() + " : " + aResponse.getEntity(String.class));
        }
        return aResponse.getEntity(CalcEngineHttpEntity.class);
    }

    //--------------------------------------------------------------------------
    private static int m_gNextServer = 0;

    //--------------------------------------------------------------------------
    private String m_sServerURI = null;

    //--------------------------------------------------------------------------
    private Client m_aClient = null;
}
