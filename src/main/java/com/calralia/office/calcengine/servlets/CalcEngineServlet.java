/*
 * JAX-RS resource that exposes a calc engine over JSON HTTP. It can create and destroy documents,
 * execute operations, restore documents from batches of operations, and copy and paste through the
 * clipboard. Internal endpoints set the log level, report liveness, shut down and kill the
 * process. Each engine call goes through one lazily created ICalcEngineClient built from the
 * static MODE field, and each result is wrapped in a CalcEngineHttpEntity. Engine error codes
 * return HTTP 200 with an ERROR entity, while thrown exceptions return HTTP 500 with the exception
 * message as the body. After a shutdown request, a flag guarded by the instance lock makes isalive
 * answer 503 and turns further shutdown requests into no-ops.
 */
package com.calralia.office.calcengine.servlets;

import com.calralia.office.calcengine.client.CalcEngineClientFactory;
import com.calralia.office.calcengine.client.CalcEngineClipBoardEvent;
import com.calralia.office.calcengine.client.CalcEngineDescriptor;
import com.calralia.office.calcengine.client.CalcEngineHandleGenerator;
import com.calralia.office.calcengine.client.CalcEngineHttpEntity;
import com.calralia.office.calcengine.client.ECalcEngineError;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.client.ICalcEngineClient;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;

//============================================================================
@Path("/")
@Consumes(MediaType.APPLICATION_JSON+";charset=UTF-8")
@Produces(MediaType.APPLICATION_JSON+";charset=UTF-8")
public class CalcEngineServlet
{
    //-------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineServlet.class);

    //-------------------------------------------------------------------------
    public static final ECalcEngineMode DEFAULT_MODE = ECalcEngineMode.E_NATIVE;

    //-------------------------------------------------------------------------
    public static ECalcEngineMode MODE = DEFAULT_MODE;

    //-------------------------------------------------------------------------
    @GET
    public Response createDocument() throws Exception
    {
        try
        {
            ICalcEngineClient iImpl = mem_Impl();

            // The handle returned by the engine is turned into JSON and sent as the payload.
            // Clients then use it as the {handle} path segment in every other document request.
            String sHandle    = iImpl.createDocument();
            String sJson      = CalcEngineHandleGenerator.toJSON(sHandle);

            CalcEngineHttpEntity aResponse = CalcEngineHttpEntity.OK(sJson, null);
            return Response.ok(aResponse).build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }

    }

    //-------------------------------------------------------------------------
    @DELETE
    @Path("{handle}")
    public Response destroyDocument(@PathParam("handle") String sHandle) throws Exception
    {
        try
        {
            ContextAwareLogHelp aLog = mem_Log();

            // enterContext is called on the helper shared by all requests, so the handle is
            // recorded as context before the message is logged.
            LOG.info (aLog.enterContext("doc-handle", sHandle)
                          .forLevel(ELogLevel.E_INFO)
                          .toLog("destroy document"));

            ICalcEngineClient iImpl = mem_Impl();
            iImpl.destroyDocument(sHandle);

            CalcEngineHttpEntity aResponse;
            aResponse = CalcEngineHttpEntity.OK(null, null);
            return Response.ok(aResponse).build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("{handle}/execute")
    public Response executeOperation(@PathParam("handle") String sHandle,
                                        String          sOpJSON      ) throws Exception
    {
        try
        {
            ContextAwareLogHelp aLog = mem_Log();

            LOG.info (aLog.enterContext("doc-handle", sHandle)
                          .forLevel(ELogLevel.E_INFO)
                          .toLog("execute operation"));

            ICalcEngineClient iImpl = mem_Impl();

            StringBuffer     sResult = new StringBuffer(256);
            // The engine writes its result into sResult, which is only read when it reports
            // E_NONE.
            ECalcEngineError eError  = iImpl.executeOperation(sHandle,
                                                              sOpJSON,
                                                              sResult);

            CalcEngineHttpEntity aResponse = null;
            if (eError == ECalcEngineError.E_NONE)
            {
                String sOpResult = sResult.toString();
                aResponse = CalcEngineHttpEntity.OK(sOpResult, null);
            }
            else
                aResponse = CalcEngineHttpEntity.ERROR(eError);

            // An engine error still returns HTTP 200; the error code travels inside the entity.
            return Response.ok(aResponse).build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("{handle}/restore")
    public Response restoreDocument(@PathParam("handle") String sHandle      ,
                                                           String sMultiOpsJSON) throws Exception
    {
        try
        {
            ContextAwareLogHelp aLog = mem_Log();

            LOG.info (aLog.enterContext("doc-handle", sHandle)
                          .forLevel(ELogLevel.E_INFO)
                          .toLog("restore document"));

            ICalcEngineClient iImpl = mem_Impl();

            // The JSON batch is passed to the engine as the raw request body, without parsing it
            // here.
            ECalcEngineError eError  = iImpl.restoreDocument(
                sHandle,
                sMultiOpsJSON);

            CalcEngineHttpEntity aResponse = null;
            if (eError == ECalcEngineError.E_NONE)
                aResponse = CalcEngineHttpEntity.OK(null, null);
            else
                aResponse = CalcEngineHttpEntity.ERROR(eError);

            return Response.ok(aResponse).build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("{handle}/copy")
    public Response copy(@PathParam("handle") String            sHandle,
                                              CalcEngineHttpEntity aEntity) throws Exception
    {
        try
        {
            ContextAwareLogHelp aLog = mem_Log();

            LOG.info (aLog.enterContext("doc-handle", sHandle)
                          .forLevel(ELogLevel.E_INFO)
                          .toLog("copy"));

            ICalcEngineClient iImpl = mem_Impl();

            // A request without a body leaves aEntity null. The resulting NullPointerException is
            // caught below and answered with HTTP 500.
            CalcEngineClipBoardEvent aEvent = aEntity.getClipboardEvent();

            ECalcEngineError eError  = iImpl.copy(sHandle, aEvent);

            CalcEngineHttpEntity aResponse = null;
            if (eError == ECalcEngineError.E_NONE)
                aResponse = CalcEngineHttpEntity.OK(null, aEvent);
            else
                aResponse = CalcEngineHttpEntity.ERROR(eError);

            return Response.ok(aResponse).build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("{handle}/paste")
    public Response paste(@PathParam("handle") String            sHandle,
                                               CalcEngineHttpEntity aEntity) throws Exception
    {
        try
        {
            ContextAwareLogHelp aLog = mem_Log();

            LOG.info (aLog.enterContext("doc-handle", sHandle)
                          .forLevel(ELogLevel.E_INFO)
                          .toLog("paste"));

            ICalcEngineClient iImpl = mem_Impl();

            // Handled like copy: the client event goes to the engine, and the same object is
            // returned on success.
            CalcEngineClipBoardEvent aEvent = aEntity.getClipboardEvent();

            ECalcEngineError eError  = iImpl.paste(sHandle, aEvent);

            CalcEngineHttpEntity aResponse = null;
            if (eError == ECalcEngineError.E_NONE)
                aResponse = CalcEngineHttpEntity.OK(null, aEvent);
            else
                aResponse = CalcEngineHttpEntity.ERROR(eError);

            return Response.ok(aResponse).build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("internal/setloglevel")
    public Response setLogLevel(CalcEngineHttpEntity aEntity) throws Exception
    {
        try
        {
            // The engine client is created here even if it did not exist yet, because the level is
            // set on it.
            ICalcEngineClient iImpl = mem_Impl();

            String    sLogLevel = aEntity.getJSONPayload();
            // fromJSON is given null as its default, so an unrecognized level makes the request
            // fail with 400 instead of falling back to some level.
            ELogLevel eLogLevel = ELogLevel.fromJSON(sLogLevel, null);
            if (eLogLevel == null)
                return Response.status(Response.Status.BAD_REQUEST).build();

            iImpl.setLogLevel(eLogLevel);

            // A successful call returns a plain 200 without an entity.
            return Response.ok().build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("internal/isalive")
    public Response isAlive() throws Exception
    {
        // mem_Log is called outside the try block, so a failure there is not turned into a 500
        // response here.
        ContextAwareLogHelp aLog = mem_Log();

        try
        {
            LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG)
                          .toLog("got is-alive request ..."));

            // Uses the same instance lock as shutdown, so this request never reads a half-updated
            // flag.
            synchronized(this)
            {
                if (m_bInShutdown)
                {
                    LOG.debug (aLog.forLevel(ELogLevel.E_DEBUG)
                                   .toLog("... is 'not alive' - is in shutdown mode already !"));
                    return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
                }
            }

            LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG)
                          .toLog("... is alive"));

            return Response.ok().build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("internal/shutdown")
    public Response shutdown() throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();

        try
        {
            LOG.info(aLog.forLevel(ELogLevel.E_INFO)
                         .toLog("got shutdown request ..."));

            // Checking and setting the flag under the lock lets only one of several concurrent
            // shutdown requests start the exit thread. The other requests still get 200 and do
            // nothing.
            synchronized(this)
            {
                if (m_bInShutdown)
                {
                    LOG.warn (aLog.forLevel(ELogLevel.E_WARNING)
                                  .toLog("... already in shutdown. New shutdown request will be ignored silently."));
                    return Response.ok().build();
                }

                m_bInShutdown = true;
            }

            LOG.info(aLog.forLevel(ELogLevel.E_INFO)
                         .toLog("... start shutdown asynchronous"));

            // The exit runs on a separate thread so that this request's 200 response can be
            // returned before the process ends.
            new Thread()
            {
                @Override
                    public void run()
                    {
                        try
                        {
                            final int TIME = 250;
                            LOG.info(aLog.forLevel(ELogLevel.E_INFO)
                                         .toLog("... shutdown in " + TIME + " ms"));
                            // Inside the anonymous Thread, `this` is the thread object and not the
                            // servlet, so the wait does not hold the servlet's lock. It simply
                            // pauses for about 250 ms unless the thread is notified.
                            synchronized(this)
                            {
                                this.wait(TIME);
                            }
                            LOG.info(aLog.forLevel(ELogLevel.E_INFO)
                                         .toLog("... shutdown finished (exit now) !"));
                            System.exit(0);
                        }
                        catch(Throwable ex)
                        {}
                    }
            }.start();
            return Response.ok().build();
        }
        catch(Throwable ex)
        {
            LOG.error(ex.getMessage(), ex);
            return Response.serverError().entity(ex.getMessage()).build();
        }
    }

    //-------------------------------------------------------------------------
    @POST
    @Path("internal/kill")
    public void kill() throws Exception
    {
        // Exits at once from the request thread, skipping the shutdown flag and the delay. On
        // systems that keep only the low 8 bits of the exit status, the parent sees 666 as 154.
        System.exit(666);
    }

    //-------------------------------------------------------------------------
    public synchronized void setServerPort(int nPort) throws Exception
    {
        // Must be called before the first mem_Log call, because the port is copied into the log
        // context only once. WorkerMain calls it right after creating the instance.
        m_nServerPort = nPort;
    }

    //-------------------------------------------------------------------------
    private synchronized ICalcEngineClient mem_Impl() throws Exception
    {
        // The client is built once, on first use, with the value MODE has at that moment; changing
        // MODE later does not affect this instance.
        if (m_iImpl == null)
        {
            CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
            aDesc.m_eMode = MODE;
            m_iImpl = CalcEngineClientFactory.getDirect(aDesc);
        }

        return m_iImpl;
    }

    //-------------------------------------------------------------------------
    private synchronized ContextAwareLogHelp mem_Log() throws Exception
    {
        if (m_aLog == null)
        {
            m_aLog = new ContextAwareLogHelp(LOG);
            // If setServerPort has not been called yet, the context records port 0 for the
            // lifetime of this helper.
            m_aLog.enterContext("worker-port", Integer.toString(m_nServerPort));
        }

        return m_aLog;
    }

    //-------------------------------------------------------------------------
    private ICalcEngineClient m_iImpl = null;

    //-------------------------------------------------------------------------
    @Context
    private ServletContext m_aContext = null;

    //-------------------------------------------------------------------------
    private int m_nServerPort = 0;

    //-------------------------------------------------------------------------
    private boolean m_bInShutdown = false;

    //-------------------------------------------------------------------------
    private ContextAwareLogHelp m_aLog = null;
}
