/*
 * Builds the ICalcEngineClient that matches a calc engine mode and logs each instance it creates.
 * get() reads the configured mode into a fresh descriptor and hands it to getDirect, which
 * dispatches to one builder per mode. The HTTP and JMS builders rewrite the descriptor's mode to a
 * server or client variant, depending on whether this host matches a configured server, and then
 * re-enter getDirect. The remaining builders create a base client and wrap it in clipboard,
 * monitoring and optional performance-measurement decorators, with the measurement wrapper
 * outermost when it is present.
 */
package com.calralia.office.calcengine.client;

import com.calralia.office.calcengine.client.impl.CalcEngineClientBound2ClipBoard;
import com.calralia.office.calcengine.client.impl.CalcEngineClientHTTP;
import com.calralia.office.calcengine.client.impl.CalcEngineClientJMS;
import com.calralia.office.calcengine.client.impl.CalcEngineClientLocal;
import com.calralia.office.calcengine.client.impl.CalcEngineClientMonitoring;
import com.calralia.office.calcengine.client.impl.CalcEngineClientNative;
import com.calralia.office.calcengine.client.impl.CalcEngineClientPerformanceMeasurement;
import com.calralia.office.calcengine.client.impl.CalcEngineErrorSimulator;
import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;

/**
 * central point to create CalcEngineClient instances ...
 */
@SuppressWarnings("javadoc")
public class CalcEngineClientFactory
{
    //static --------------------------------------------------------------------------------------
    private static final Log LOG = LogFactory.getJclLog(CalcEngineClientFactory.class);

    //public --------------------------------------------------------------------------------------
    
    public String m_sConfiguredServerURI = null;

    /**
     * Lazily creates the single factory; synchronized so concurrent first calls cannot build two
     * instances.
     */
    public static synchronized CalcEngineClientFactory getFactory() throws Exception
    {
        if (m_gSingleton==null)
            m_gSingleton = new CalcEngineClientFactory();

        return m_gSingleton;
    }
    
    /**
     * Each call builds a new client, so clients are not shared between callers.
     */
    public ICalcEngineClient get() throws Exception
    {
        CalcEngineConfig aConfig = CalcEngineConfig.get();
            
        CalcEngineDescriptor aDesc = new CalcEngineDescriptor();
        aDesc.m_eMode = aConfig.getMode();
        
        // A null mode matches no branch in getDirect and ends in its final
        // UnsupportedOperationException.
        return getDirect(aDesc);
    }
    
    /**
     * Static, so callers may pass their own descriptor without the singleton. The descriptor can
     * be modified: the HTTP and JMS paths overwrite m_eMode, so after an E_HTTP call the caller's
     * descriptor holds E_HTTP_SERVER or E_HTTP_CLIENT.
     */
    public static ICalcEngineClient getDirect(CalcEngineDescriptor aDesc) throws Exception
    {
        ICalcEngineClient iClient = null;
        
        if (aDesc.m_eMode==ECalcEngineMode.E_NATIVE)
            iClient = impl_getImplNATIVE(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_INLINE)
            iClient = impl_getImplINLINE(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_LOCAL)
            iClient = impl_getImplLOCAL(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP)
            iClient = impl_getImplHTTP(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP_CLIENT)
            iClient = impl_getImplHTTPCLIENT(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP_CLIENT_SIMPLE)
            iClient = impl_getImplHTTPCLIENTSIMPLE(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_HTTP_SERVER)
            iClient = impl_getImplHTTPSERVER(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_JMS)
            iClient = impl_getImplJMS(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_JMS_CLIENT)
            iClient = impl_getImplJMSCLIENT(aDesc);
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_JMS_SERVER)
            throw new UnsupportedOperationException("JMS server can be created so easy ... look for our cal engine JMS worker registration !");
        else
        if (aDesc.m_eMode==ECalcEngineMode.E_SIMULATOR)
            iClient = impl_getImplSIMULATOR(aDesc);
        else
            throw new UnsupportedOperationException("no support for '"+aDesc.m_eMode+"' implemented yet.");
        
        // For E_HTTP and E_JMS this runs twice, once in the recursive call and once here, both
        // logging the same instance.
        LOG.info("created calc engine client instance => ["+iClient+"]");
        return iClient;
    }

    //private -------------------------------------------------------------------------------------
    
    private CalcEngineClientFactory() throws Exception
    {
    }
    
    private static ICalcEngineClient impl_getImplNATIVE(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : NATIVE ...");
        return CalcEngineClientNative.create();
    }

    // wraps the native client into the local decorations (clipboard, monitoring, optional measurement)
    private static ICalcEngineClient impl_getImplINLINE(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : INLINE ...");
        // Decorators are nested from inside out: native, then clipboard, then monitoring, so a
        // call on the returned client passes monitoring first and reaches the native client last.
        CalcEngineClientNative aClient = CalcEngineClientNative.create();
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aClient);
        CalcEngineClientMonitoring aMonitoringWrapper     = CalcEngineClientMonitoring.create(aClipBoardWrapper);
        
        // isPerformanceMeasurementOn returns false when the lookup throws, so a broken
        // configuration yields the monitoring wrapper rather than an error.
        if (CalcEngineConfig.get().isPerformanceMeasurementOn()) {
            return CalcEngineClientPerformanceMeasurement.create(aMonitoringWrapper);}
        
        return aMonitoringWrapper;
    }
    
    private static ICalcEngineClient impl_getImplLOCAL(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : LOCAL ..."); 
        CalcEngineClientLocal aClient = CalcEngineClientLocal.create();
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aClient);
        CalcEngineClientMonitoring aMonitoringWrapper     = CalcEngineClientMonitoring.create(aClipBoardWrapper);

        // describeEnvironment is given the descriptor only after both wrappers exist; the wrappers
        // hold the same aClient, so it is that object which receives it.
        aClient.describeEnvironment(aDesc);
        
        if (CalcEngineConfig.get().isPerformanceMeasurementOn()) {
            return CalcEngineClientPerformanceMeasurement.create(aMonitoringWrapper);}
        
        return aMonitoringWrapper;
    }
    
    private static ICalcEngineClient impl_getImplHTTP(CalcEngineDescriptor aDesc) throws Exception
    {
        CalcEngineConfig aConfig = CalcEngineConfig.get();
        
        int nTHISServerID = aConfig.getServerNumberForTHISHost();
        // Server numbers start at 1 and INVALID_SERVER_NUMBER is 0, so any match counts. Example:
        // if calcengine.server.1.host and calcengine.server.2.host are set and the second resolves
        // to an IP of this host, nTHISServerID is 2 and the server branch is taken.
        boolean bServerMode = (nTHISServerID!=CalcEngineConfig.INVALID_SERVER_NUMBER);
        if (bServerMode)
        {
            aDesc.m_eMode = ECalcEngineMode.E_HTTP_SERVER;
            // Re-enters getDirect with the detailed mode; the recursion ends because E_HTTP_SERVER
            // does not route back here.
            return getDirect(aDesc);
        }

        aDesc.m_eMode = ECalcEngineMode.E_HTTP_CLIENT;
        return getDirect(aDesc);
    }
    
    /**
     * Unlike the inline, local and JMS-client builders, this one adds no monitoring wrapper:
     * measurement, if on, wraps the clipboard wrapper directly.
     */
    private static ICalcEngineClient impl_getImplHTTPCLIENT(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : HTTP-CLIENT ..."); 
        CalcEngineClientHTTP aHTTPClient = CalcEngineClientHTTP.create();
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aHTTPClient);
        
        aHTTPClient.describeEnvironment(aDesc);
        
        if (CalcEngineConfig.get().isPerformanceMeasurementOn()) {
            return CalcEngineClientPerformanceMeasurement.create(aClipBoardWrapper);}
        
        return aClipBoardWrapper;          
    }
    
    /**
     * Returns the bare HTTP client with no decorators, for callers that request
     * E_HTTP_CLIENT_SIMPLE through getDirect.
     */
    private static ICalcEngineClient impl_getImplHTTPCLIENTSIMPLE(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : HTTP-CLIENT-SIMPLE ..."); 
        CalcEngineClientHTTP aClient = CalcEngineClientHTTP.create();
        
        aClient.describeEnvironment(aDesc);
        
        return aClient;
    }
    
    /**
     * On a server host, HTTP mode serves requests with an undecorated local client, not with the
     * wrapped one built for E_LOCAL.
     */
    private static ICalcEngineClient impl_getImplHTTPSERVER(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : HTTP-SERVER ..."); 
        CalcEngineClientLocal aClient = CalcEngineClientLocal.create();
        
        aClient.describeEnvironment(aDesc);
        
        return aClient;
    }
    
    private static ICalcEngineClient impl_getImplSIMULATOR(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : SIMULATOR ...");
        // No logging of the descriptor is needed here; the simulator ignores aDesc entirely.
        return CalcEngineErrorSimulator.create();
    }
    
    private static ICalcEngineClient impl_getImplJMS(CalcEngineDescriptor aDesc) throws Exception
    {
        CalcEngineConfig aConfig = CalcEngineConfig.get();
        
        int nTHISServerID = aConfig.getServerNumberForTHISHost();
        boolean bServerMode = (nTHISServerID!=CalcEngineConfig.INVALID_SERVER_NUMBER);
        if (bServerMode)
        {
            aDesc.m_eMode = ECalcEngineMode.E_JMS_SERVER;
            // On a configured server host this recursion always ends in the
            // UnsupportedOperationException thrown for E_JMS_SERVER in getDirect.
            return getDirect(aDesc);
        }

        aDesc.m_eMode = ECalcEngineMode.E_JMS_CLIENT;
        return getDirect(aDesc);
    }

    private static ICalcEngineClient impl_getImplJMSCLIENT(CalcEngineDescriptor aDesc) throws Exception
    {
        LOG.info("create calc engine client : JMS-CLIENT ..."); 
        // Fully qualified because the simple name CalcEngineConfig resolves to the class in this
        // package; this is a different configuration item that supplies the request queue.
        com.calralia.office_communication.configuration.configitems.CalcEngineConfig aCEConfig;
        aCEConfig             = com.calralia.office_communication.configuration.configitems.CalcEngineConfig.access();
        CalcEngineClientJMS  aJMSClient       = CalcEngineClientJMS.create(aCEConfig.getInQueue());
        CalcEngineClientBound2ClipBoard aClipBoardWrapper = CalcEngineClientBound2ClipBoard.create(aJMSClient);
        CalcEngineClientMonitoring aMonitoringWrapper     = CalcEngineClientMonitoring.create(aClipBoardWrapper);
        // start() is called on the inner JMS client only after both wrappers are built, and before
        // the measurement check, so the returned client is already started in either case.
        aJMSClient.start();
        if (CalcEngineConfig.get().isPerformanceMeasurementOn()) {
            return CalcEngineClientPerformanceMeasurement.create(aMonitoringWrapper);}
        
        return aMonitoringWrapper;
    }

    //member ---------------------------------------------------------------------------------------
    private static CalcEngineClientFactory m_gSingleton = null;
}
