/*
 * Entry point of the calc-engine worker process. It sets up logging, parses the command line,
 * chooses native or simulation mode, and runs an embedded Jetty server that hosts
 * CalcEngineServlet through Jersey under /calcengine. main sets the exit codes 0, 1 and 3, and
 * impl_start exits with 2 when help is requested. The mode is handed over through
 * CalcEngineServlet's static MODE field, which must be set before the servlet creates its engine
 * client. A lazily created ContextAwareLogHelp carries the interface and port as context for later
 * log lines.
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.calcengine.client.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.servlets.CalcEngineServlet;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogFramework;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.logging.impl.RequestLogFilter;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

//============================================================================
public class WorkerMain
{
    //-------------------------------------------------------------------------
    private static Log LOG = null;

    //-------------------------------------------------------------------------
    public static final String DEFAULT_INTERFACE = "0.0.0.0";

    //-------------------------------------------------------------------------
    public static void main(String[] lArgs)
    {
        // Logging is configured before anything logs. The bridge is registered before any Jetty
        // Server is built so that Jetty can pick it up. Jetty debug output stays off even when
        // --debug is given.
        LogFactory.establishLogBackStdOutMode();
        LogFactory.setLogFramework(ELogFramework.E_STD);

        JettyToApacheLoggingBridge.register();
        JettyToApacheLoggingBridge.enableDebug(false);

        // LOG is static and only assigned here, so mem_Log must not run before this line or it
        // would wrap a null Log.
        LOG = LogFactory.getJclLog(WorkerMain.class);

        try
        {
            WorkerMain aWorker = new WorkerMain();
            aWorker.impl_start(lArgs);
        }
        catch(BindException exBind)
        {
            // A port already in use or an unusable interface surfaces here when the server starts.
            // It gets its own exit code, 3, separate from the generic failure code 1.
            LOG.error("port already used ... exit(3)", exBind);
            System.exit(3);
        }
        catch(Throwable ex)
        {
            LOG.error("worker finished unexpected ... exit(1)", ex);
            System.exit(1);
        }

        // Reached only after impl_start returns, which happens once aServer.join() returns because
        // the server has stopped.
        LOG.info("worker finished successfully ...");

        System.exit(0);
    }

    //-------------------------------------------------------------------------
    private void impl_start(String[] lArgs) throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();

        WorkerCommandLine aCmdLine = new WorkerCommandLine();
        aCmdLine.parse(lArgs);

        // Help exits with code 2 before any option value is read, so a missing port does not cause
        // an error in this case.
        if (aCmdLine.needsHelp())
        {
            aCmdLine.printHelp();
            System.exit(2);
        }

        String  sInterface   = aCmdLine.getInterface();
        int     nPort        = aCmdLine.getPort();
        boolean bDoSimulation = aCmdLine.isSimulationOn();
        boolean bDebugOn      = aCmdLine.isDebugOn();

        if (StringUtils.isEmpty(sInterface))
            sInterface = DEFAULT_INTERFACE;

        // Stored in the shared helper returned by mem_Log, which impl_startFromCode reuses for its
        // own log lines.
        aLog.enterContext("worker-interface", sInterface);
        aLog.enterContext("worker-port", Integer.toString(nPort));

        // This must happen before the first request: the servlet reads MODE only once, in
        // mem_Impl, when it creates its client.
        if (bDoSimulation)
        {
            LOG.warn (aLog.forLevel(ELogLevel.E_WARNING)
                          .toLog("worker run in simulation mode ... Please verify it was expected !"));
            CalcEngineServlet.MODE = ECalcEngineMode.E_SIMULATOR;
        }
        else
        {
            LOG.info (aLog.forLevel(ELogLevel.E_WARNING)
                          .toLog("worker run in native mode ..."));
            CalcEngineServlet.MODE = ECalcEngineMode.E_NATIVE;
        }

        impl_startFromCode(sInterface, nPort, bDebugOn);
    }

    //-------------------------------------------------------------------------
    private void impl_startFromCode(String sInterface, int nPort, boolean bDebugOn) throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();

        Server                aServer   = new Server(new InetSocketAddress(sInterface, nPort));
        ServletContextHandler aHandler  = new ServletContextHandler();
        CalcEngineServlet     aServlet  = new CalcEngineServlet();
        Application           aApp      = new DefaultResourceConfig();
        // Gives the servlet the port for the "worker-port" context of its log helper. That helper
        // is created lazily on the first request, after this call.
        aServlet.setServerPort(nPort);

        LOG.info (aLog.forLevel(ELogLevel.E_INFO)
                      .toLog("configure marshalling environment ..."));
        // Adding the entity writer and reader classes to the resource config registers them with
        // Jersey, which uses them to marshal the CalcEngineHttpEntity bodies of the servlet's
        // methods.
        Set<Class<?>> lClasses = aApp.getClasses();
        lClasses.add(CalcEngineHttpEntityWriter.class);
        lClasses.add(CalcEngineHttpEntityReader.class);

        LOG.info (aLog.forLevel(ELogLevel.E_INFO)
                      .toLog("worker register servlets ..."));
        // Registered as a singleton, so one CalcEngineServlet instance serves every request and
        // shares its lazy engine client and shutdown flag.
        aApp.getSingletons().add(aServlet);
        ServletContainer aServletContainer = new ServletContainer(aApp);
        // Resulting URLs take the form /calcengine/{handle}/execute; the root GET /calcengine/
        // creates a document.
        aHandler.setContextPath("/calcengine");
        aHandler.addServlet(new ServletHolder(aServletContainer), "/*");

        if (bDebugOn)
        {
            LOG.debug (aLog.forLevel(ELogLevel.E_DEBUG)
                           .toLog("worker register log filter to record request/reponse pairs ..."));
            // The request-recording filter is only added when --debug was given.
            aHandler.addFilter(RequestLogFilter.class, "/*", null);
        }

        aServer.setHandler(aHandler);

        LOG.info (aLog.forLevel(ELogLevel.E_INFO)
                      .toLog("worker starts ..."));
        aServer.start();

        LOG.info (aLog.forLevel(ELogLevel.E_INFO)
                      .toLog("worker started successfully ..."));
        // join blocks the main thread until the server stops. The servlet's shutdown and kill
        // endpoints end the process with System.exit instead, so main's final log line is not
        // reached in those cases.
        aServer.join();
    }

    //-------------------------------------------------------------------------
    private ContextAwareLogHelp mem_Log() throws Exception
    {
        // Not synchronized; in this class it is only called from the main thread.
        if (m_aLog == null)
            m_aLog = new ContextAwareLogHelp(LOG);

        return m_aLog;
    }

    //-------------------------------------------------------------------------
    private ContextAwareLogHelp m_aLog = null;
}
