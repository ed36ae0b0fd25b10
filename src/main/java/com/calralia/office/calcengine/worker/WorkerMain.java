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
/**
 *	currently full command-line based.
 */
public class WorkerMain
{
    //========================================================================
    private static Log LOG = null;

    //========================================================================
    public static final String DEFAULT_INTERFACE = "0.0.0.0";

    //========================================================================
    public static void main (String[] lArgs)
    {
        // a) the context aware log helper is not created here - see impl_start()

        // b) enforce usage of the inner JCL log writing to std out
        LogFactory.establishLogBackStdOutMode();
        LogFactory.setLogFramework(ELogFramework.E_STD);

        // c) Jetty must use our inner JCL log too.
        //    Jetty picks its Logger impl from a system property,
        //    so register our bridge there.
        //    see JettyToApacheLoggingBridge
        JettyToApacheLoggingBridge.register();
        // Jetty's own debug output stays off even with the debug option. That option only adds the
        // request log filter in impl_startFromCode().
        JettyToApacheLoggingBridge.enableDebug(false);

        // d) create the log after the log framework was configured
        LOG = LogFactory.getJclLog(WorkerMain.class);

        // Exit codes: 0 when the server stops normally, 1 for any other failure, 2 after printing
        // help, 3 when the port is already bound.
        try
        {
            WorkerMain aWorker = new WorkerMain();
            aWorker.impl_start(lArgs);
        }
        catch (BindException exBind)
        {
            // This handler sits before the Throwable one, since BindException would otherwise be
            // caught there and give exit 1.
            LOG.error("port already used ... exit(3)", exBind);
            System.exit(3);
        }
        catch (java.lang.Throwable ex)
        {
            LOG.error("worker finished unexpected ... exit(1)", ex);
            System.exit(1);
        }
        // Reached only after join() in impl_startFromCode() returns, that is, once the server has
        // stopped.
        LOG.info("worker finished successfully ...");
        System.exit(0);
    }

    //========================================================================
    /**
     *	initialize service and block till it would be down.
     */
    private void impl_start(String[] lArgs) throws Exception
    {
        // at this point we have to activate full log helper functionality
        ContextAwareLogHelp aLog = mem_Log();

        WorkerCommandLine aCmdLine = new WorkerCommandLine();
        aCmdLine.parse(lArgs);
        if (aCmdLine.needsHelp())
        {
            aCmdLine.printHelp();
            // Exits before the port is read, so a help request without a port does not fail on
            // parsing.
            System.exit(2);
        }

        String sInterface = aCmdLine.getInterface();
        int    nPort      = aCmdLine.getPort();
        boolean bDoSimulation = aCmdLine.isSimulationOn();
        boolean bDebugOn      = aCmdLine.isDebugOn();

        if (StringUtils.isEmpty(sInterface))
            sInterface = DEFAULT_INTERFACE;

        // These context values go with every later message formatted through aLog.
        aLog.enterContext("worker-interface", sInterface);
        aLog.enterContext("worker-port"     , Integer.toString(nPort));

        if (bDoSimulation)
        {
            LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).toLog("worker run in simulation mode ... Please verify it was expected !"));
            // MODE is static and is set before the servlet is created and the server starts, so
            // every request sees the same mode.
            CalcEngineServlet.MODE = ECalcEngineMode.E_SIMULATOR;
        }
        else
        {
            LOG.info(aLog.forLevel(ELogLevel.E_WARNING).toLog("worker run in native mode ..."));
            CalcEngineServlet.MODE = ECalcEngineMode.E_NATIVE;
        }

        impl_startFromCode(sInterface, nPort, bDebugOn);
    }

    //========================================================================
    private void impl_startFromCode(String sInterface, int nPort, boolean bDebugOn) throws Exception
    {
        ContextAwareLogHelp aLog = mem_Log();

        // 1) setup Jetty server
        Server aServer = new Server(new InetSocketAddress(sInterface, nPort));
        ServletContextHandler aHandler = new ServletContextHandler();

        // 2) create servlet
        CalcEngineServlet aServlet    = new CalcEngineServlet();
        Application       aApp        = new DefaultResourceConfig();

        aServlet.setServerPort(nPort);

        // register special marshaller/unmarshaller for
        // HTTP entity bodies
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("configure marshalling environment ..."));
        // Providers added to this set must be in place before the ServletContainer below is built
        // from aApp.
        Set<Class<?>> lClasses = aApp.getClasses();
        lClasses.add(CalcEngineHttpEntityWriter.class);
        lClasses.add(CalcEngineHttpEntityReader.class);

        // 3) register servlet
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("worker register servlets ..."));
        // The instance is registered as a singleton, so requests are served by this object with
        // its port already set.
        aApp.getSingletons().add(aServlet);
        ServletContainer aServletContainer = new ServletContainer(aApp);

        // 4) Setup Jetty to inject these servlet container
        aHandler.setContextPath("/calcengine");
        // Together with the context path, all requests under /calcengine/ reach the Jersey
        // container.
        aHandler.addServlet(new ServletHolder(aServletContainer), "/*");

        // 5) if user wants it set up request/response log filter too
        if (bDebugOn)
        {
            LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("worker register log filter to record request/reponse pairs ..."));
            // The request/response filter is added only in debug mode.
            aHandler.addFilter(RequestLogFilter.class, "/*", null);
        }

        // 6) Finally set the Jetty structure into the server and start it
        aServer.setHandler(aHandler);
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("worker starts ..."));
        aServer.start();
        LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("worker started successfully ..."));
        // Blocks until the server stops, which keeps main() from reaching its exit.
        aServer.join();
    }

    //========================================================================
    private ContextAwareLogHelp mem_Log() throws Exception
    {
        // Created on first use. LOG has to be assigned first, which main() does before
        // impl_start().
        if (m_aLog == null)
            m_aLog = new ContextAwareLogHelp(LOG);
        return m_aLog;
    }

    //========================================================================
    private ContextAwareLogHelp m_aLog = null;
}
