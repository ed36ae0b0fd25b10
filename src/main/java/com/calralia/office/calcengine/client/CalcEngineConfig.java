package com.calralia.office.calcengine.client;

import com.calralia.config.ConfigurationService;
import com.calralia.office.tools.common.IPUtils;
import com.calralia.server.ServiceLookup;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * basic config helper ...
 */
@SuppressWarnings("javadoc")
public class CalcEngineConfig
{
    //public ---------------------------------------------------------------------------------------
    
    /**
     * used global to identify a calc engine configuration entry
     */
    public static final String PROP_PREFIX = "calcengine";
    
    /**
     * used within a formatted configuration key to be replaced with the config number
     */
    public static final String PROP_PLACEHOLDER = "%%s%%";
    
    /**
     * max. JMS/caldengine server count
     */
    public static final int MAX_SERVER_COUNT = 25;
    
    public static final long DEFAULT_MAX_MEM_MB = 2048L;
    
    
    public static final ECalcEngineMode DEFAULT_MODE = ECalcEngineMode.E_INLINE;

    /**
     * Lazily created shared instance. It caches only the ConfigurationService; every getter reads
     * its property again on each call.
     */
    public static synchronized CalcEngineConfig get() throws Exception
    {
        if (m_gSingleton!=null)
            return m_gSingleton;
        
        m_gSingleton = new CalcEngineConfig();
        return m_gSingleton;
    }

    /**
     * Return the mode configured for this calc engine client.
     */
    public ECalcEngineMode getMode() throws Exception
    {
        // The raw value goes to ECalcEngineMode.fromString with DEFAULT_MODE (E_INLINE) passed as
        // the fallback.
        String       sMode = mem_CfgSrv().getProperty(PROP_MODE);
        return ECalcEngineMode.fromString(sMode, CalcEngineConfig.DEFAULT_MODE);
    }
    
    /**
     * in case a JMS or a HTTP calc engine mode is requested this method returns 
     * the mode for the nearest client or server side implementation.
     * In any other case the returned configured mode is generic enough ...
     */
    public ECalcEngineMode getDetailMode() throws Exception
    {
        // Mirrors the HTTP/JMS split done in CalcEngineClientFactory without creating a client.
        // Modes not handled below, such as E_NATIVE or an already detailed E_HTTP_CLIENT, are
        // returned as configured.
        ECalcEngineMode eMode = getMode();

        if (
            (eMode==ECalcEngineMode.E_INLINE   ) ||
            (eMode==ECalcEngineMode.E_LOCAL    ) ||
            (eMode==ECalcEngineMode.E_SIMULATOR)
           )
            return eMode;

        // Needed only for E_HTTP and E_JMS; since it walks all configured hosts, the local modes
        // above return before it.
        boolean bIsServer = isTHISHostServer();

        if (
            (eMode         ==ECalcEngineMode.E_HTTP) &&
            (bIsServer==true                       )
           )
            return ECalcEngineMode.E_HTTP_SERVER;

        if (
            (eMode         ==ECalcEngineMode.E_HTTP) &&
            (bIsServer==false                      )
           )
            return ECalcEngineMode.E_HTTP_CLIENT;

        if (
            (eMode         ==ECalcEngineMode.E_JMS) &&
            (bIsServer==true                      )
           )
            return ECalcEngineMode.E_JMS_SERVER;

        if (
            (eMode         ==ECalcEngineMode.E_JMS) &&
            (bIsServer==false                     )
           )
            return ECalcEngineMode.E_JMS_CLIENT;

        return eMode;
    }
    
    /**
     * Return if the simulator mode is configured for this cal engine client.
     */
    public boolean isSimulatorOn() throws Exception
    {
        // Any Throwable, including a failed lookup of the configuration service, yields false, as
        // does a missing value. Boolean.parseBoolean accepts only "true", in any letter case.
        try
        {
            String sSimuMode = mem_CfgSrv().getProperty(PROP_SIMULATOR);
            return Boolean.parseBoolean(sSimuMode);
        }
        catch(Throwable ex) {return false;}
    }
    
    /**
     * Return if the performance measurement is turned on for this calc engine client.
     */
    public boolean isPerformanceMeasurementOn() throws Exception
    {
        // Same lenient handling as isSimulatorOn, so a configuration problem disables measurement
        // instead of failing client creation.
        try
        {
            String sMode = mem_CfgSrv().getProperty(PROP_PERFORMANCE_TESTS);
            return Boolean.parseBoolean(sMode);
        }
        catch(Throwable ex) {return false;}
    }

    /**
     * Return the (milli) seconds used within the JMS and HTTP mode to wait for a request result.
     */
    public int getRequestTimeout() throws Exception
    {
        String sTimeout = mem_CfgSrv().getProperty(PROP_REQUEST_TIMEOUT);
        
        // A missing or empty value throws IllegalArgumentException, and a non-numeric one throws
        // NumberFormatException. Zero passes the check.
        Validate.notEmpty(sTimeout, "Invalid configuration value : "+PROP_REQUEST_TIMEOUT+" is missing or empty.");
        int nTimeout = Integer.parseInt(sTimeout);
        Validate.isTrue(nTimeout>=0, "Invalid configuration value : "+PROP_REQUEST_TIMEOUT+" needs to >= 0.");
        
        return nTimeout;
    }

    /**
     * Return the (milli) seconds used to initialize an OOServer.
     */
    public int getWorkerInitTimeout() throws Exception
    {
        String sTimeout = mem_CfgSrv().getProperty(PROP_WORKER_INIT_TIMEOUT);
        
        Validate.notEmpty(sTimeout, "Invalid configuration value : "+PROP_WORKER_INIT_TIMEOUT+" is missing or empty.");
        int nTimeout = Integer.parseInt(sTimeout);
        Validate.isTrue(nTimeout>=0, "Invalid configuration value : "+PROP_WORKER_INIT_TIMEOUT+" needs to >= 0.");
        
        return nTimeout;
    }

    /**
     * returns the physical file name of the local oo worker bin to be used to start.
     */
    public String getWorkerBin() throws Exception
    {
        // An empty or absent setting falls back to guessing. If the guess also returns null,
        // Validate throws.
        String sJar = mem_CfgSrv().getProperty(PROP_WORKER_BIN);
        if (StringUtils.isEmpty(sJar))
            sJar = impl_guessWorkerJar();
        Validate.notEmpty(sJar, "Invalid configuration value : "+PROP_WORKER_BIN+" is missing or empty.");
        return sJar;
    }

    /**
     * returns the maximum number of KB memory a worker process is allowed to use.
     */
    public long getWorkerMaxMemInKB() throws Exception
    {
        String sMemInMB = mem_CfgSrv().getProperty(PROP_WORKER_MAXMEM);
        long   nMemInMB = 0;
        try
        {
            // Long.parseLong throws NumberFormatException for null as well, so a missing or
            // malformed value uses DEFAULT_MAX_MEM_MB. Example: an absent value gives 2048 MB,
            // which is 2048*1024 = 2097152 KB; "512" gives 524288 KB.
            nMemInMB = Long.parseLong(sMemInMB);
        }
        catch(NumberFormatException ex)
        {
            nMemInMB = CalcEngineConfig.DEFAULT_MAX_MEM_MB;
        }
        long nMemInKB = nMemInMB*1024;
        return nMemInKB;
    }

    public int getWorkerRestartReserveCount() throws Exception
    {
        String sReserveCount = mem_CfgSrv().getProperty(PROP_WORKER_RESTART_RESERVE_COUNT);
        int    nReserveCount = 0;
        try
        {
            // A missing or non-numeric value gives 0 reserve workers.
            nReserveCount = Integer.parseInt(sReserveCount);
        }
        catch(NumberFormatException ex)
        {
            nReserveCount = 0;
        }
        return nReserveCount;
    }

    public int getWorkerRestartTriggerMaxDocCount() throws Exception
    {
        String sMaxDocs = mem_CfgSrv().getProperty(PROP_WORKER_RESTART_TRIGGER_MAXDOC);
        int    nMaxDocs = CalcEngineConfig.INVALID_RESTARTTRIGGER_MAXDOC;
        try
        {
            // A missing or non-numeric value gives INVALID_RESTARTTRIGGER_MAXDOC (-1).
            nMaxDocs = Integer.parseInt(sMaxDocs);
        }
        catch(NumberFormatException ex)
        {
            nMaxDocs = CalcEngineConfig.INVALID_RESTARTTRIGGER_MAXDOC;
        }
        return nMaxDocs;
    }

    /**
     * returns number of configured servers ...
     */
    public int getServerCount() throws Exception
    {
        // Servers must be numbered consecutively from 1. Counting stops at the first empty host
        // key and never exceeds MAX_SERVER_COUNT. Example: with hosts 1, 2 and 4 set, the count is
        // 2 and server 4 is ignored.
        ConfigurationService aCfg   = mem_CfgSrv();
        int      nNr    = 1;
        int      nCount = 0;
        while(nNr<=CalcEngineConfig.MAX_SERVER_COUNT)
        {
            // Turns "calcengine.server.%%s%%.host" into, for example, "calcengine.server.3.host"
            // for nNr 3.
            String sKey  = StringUtils.replace(PROP_SERVER_X_HOST, PROP_PLACEHOLDER, Integer.toString(nNr));
            String sHost = aCfg.getProperty(sKey);
            if (StringUtils.isEmpty(sHost))
                break;
            ++nNr;
            ++nCount;
        }
        return nCount;
    }

    
    /**
     * checks if the current host is configured as JMS/calcengine server too.
     * 
     * @return true if its a configured server addess.
     */
    public boolean isTHISHostServer() throws Exception
    {
        int nServerNr = getServerNumberForTHISHost();
        return (nServerNr!=CalcEngineConfig.INVALID_SERVER_NUMBER);
    }
    
    /**
     * provides the number of the configured server matching this host,
     * or INVALID_SERVER_NUMBER if none matches.
     */
    public int getServerNumberForTHISHost() throws Exception
    {
        // With no configured servers this host cannot be a server, so INVALID_SERVER_NUMBER is
        // returned without resolving any host.
        int nServerCount = getServerCount();
        if (nServerCount<1)
            return CalcEngineConfig.INVALID_SERVER_NUMBER;
        
        int nNr = 1;
        while(nNr<=nServerCount)
        {
            // The first matching entry wins. getServerHost cannot fail its check here because
            // getServerCount only counted non-empty hosts.
            String sHost = getServerHost(nNr);
            String sIP   = IPUtils.detectIP(sHost);
            if (IPUtils.isMyIP(sIP))
                return nNr;
            
            ++nNr;
        }
        
        return CalcEngineConfig.INVALID_SERVER_NUMBER;
    }

    /**
     * provides server part of an url or ip as string.
     */
    public String getServerHost(int nNr) throws Exception
    {
        // nNr is not range-checked here; a number without a configured host throws
        // IllegalArgumentException.
        String sKey  = StringUtils.replace(PROP_SERVER_X_HOST, PROP_PLACEHOLDER, Integer.toString(nNr));
        String sHost = mem_CfgSrv().getProperty(sKey);
        Validate.notEmpty(sHost, "Invalid configuration value : "+sKey+" is missing or empty.");
        return sHost;
    }
    
    /**
     * provides the port part as int/
     */
    public int getServerPort(int nNr) throws Exception
    {
        String sKey   = StringUtils.replace(PROP_SERVER_X_PORT, PROP_PLACEHOLDER, Integer.toString(nNr));
        String sPort  = mem_CfgSrv().getProperty(sKey);
        Validate.notEmpty(sPort, "Invalid configuration value : "+sKey+" is missing or empty.");
        int    nPort  = Integer.parseInt(sPort);
        // Zero and negative ports throw IllegalArgumentException.
        Validate.isTrue(nPort>0, "Invalid configuration value : "+sKey+" needs to > 0.");
        return nPort;
    }

    /**
     * port range used to bind a local uno interface ...
     */
    public int getWorkerPortRangeMin() throws Exception
    {
        String sPort  = mem_CfgSrv().getProperty(PROP_WORKER_PORT_RANGE_MIN);
        Validate.notEmpty(sPort, "Invalid configuration value : "+PROP_WORKER_PORT_RANGE_MIN+" is missing or empty.");
        int    nPort  = Integer.parseInt(sPort);
        Validate.isTrue(nPort>0, "Invalid configuration value : "+PROP_WORKER_PORT_RANGE_MIN+" needs to > 0.");
        return nPort;
    }
    
    /**
     * port range used to bind a local uno interface ...
     */
    public int getWorkerPortRangeMax() throws Exception
    {
        String sPort  = mem_CfgSrv().getProperty(PROP_WORKER_PORT_RANGE_MAX);
        Validate.notEmpty(sPort, "Invalid configuration value : "+PROP_WORKER_PORT_RANGE_MAX+" is missing or empty.");
        int    nPort  = Integer.parseInt(sPort);
        Validate.isTrue(nPort>0, "Invalid configuration value : "+PROP_WORKER_PORT_RANGE_MAX+" needs to > 0.");
        return nPort;
    }
    
    //private --------------------------------------------------------------------------------------

    /**
     * selects the worker jar if it's not configured ...
     *
     * 1. take from fixed /opt/open-xchange/sbin location
     * 2. try to detect the script/jar created for eclipse debugging
     */
    private static String impl_guessWorkerJar() throws Exception
    {
        File aCheck = null;
        
        // 1.) take from fixed /opt/open-xchange/sbin location
        aCheck = new File("/opt/open-xchange/sbin/calcengineworker");
        // The fixed installed path is preferred over the debugging setup.
        if (aCheck.isFile())
            return aCheck.getAbsolutePath();

        // 2.) try to detect the script/jar created for eclipse debugging
        String sTempDir      = System.getProperty("java.io.tmpdir");
        File   aTempDir      = new File(sTempDir);
        File   aEclipseWorkerEnv = new File(aTempDir, "com_calralia_office_calcengine_worker.properties");
        // Without this properties file in java.io.tmpdir there is no guess, and the null makes
        // getWorkerBin fail its validation.
        if (!aEclipseWorkerEnv.isFile())
            return null;
        InputStream aStream = FileUtils.openInputStream(aEclipseWorkerEnv);
        try
        {
            Properties aPropFile = new Properties();
            aPropFile.load(aStream);
            String     sJar      = aPropFile.getProperty("worker.jar", "");
            aCheck = new File(sJar);
            if (!aCheck.isFile())
                return null;
            return aCheck.getAbsolutePath();
        }
        finally
        {
            // Closes the stream on every path, including the early return when the jar file does
            // not exist.
            IOUtils.closeQuietly(aStream);
        }
    }
    
    private CalcEngineConfig() throws Exception
    {
        ;
    }
    
    private ConfigurationService mem_CfgSrv() throws Exception
    {
        // The lookup result is kept only when non-null, so a lookup that returned null is retried
        // on the next call.
        if (m_aCfgSrv!=null)
            return m_aCfgSrv;
        
        CalcEngineContext aCEContext = CalcEngineContext.get();
        ServiceLookup     aSmgr      = aCEContext.accessServiceLookup();
        m_aCfgSrv            = aSmgr.getService(ConfigurationService.class);
        
        return m_aCfgSrv;
    }

    //member ---------------------------------------------------------------------------------------
    private static CalcEngineConfig     m_gSingleton = null; 
    
    private ConfigurationService m_aCfgSrv = null;
    
    //properties ----------------------------------------------------------------------------------- 
    /**
     * Property for {@link #getRequestTimeout()}
     * to return the (milli) seconds used within the JMS and HTTP mode to wait for a request result.
     */
    public static final String PROP_REQUEST_TIMEOUT = PROP_PREFIX+".request.timeout";
    
    /**
     * Property for {@link #getMode()}
     * to return/set configured mode as enum value really used to create the related ICalcEngineInstance.
     * In case this property isn't available the default mode will be used.
     */
    public static final String PROP_MODE = PROP_PREFIX+".mode";
    
    /**
     * Property for {@link #isSimulatorOn()}
     * to return if a special mode of the calc engine client is requested ...
     * Default is false.
     */
    public static final String PROP_SIMULATOR = PROP_PREFIX+".simulator";

    /**
     * Property for {@link #isPerformanceMeasurementOn()}
     * to return if the calcengine performance measurement is activated.
     * Default is false.
     */
    public static final String PROP_PERFORMANCE_TESTS = PROP_PREFIX+".performance-tests";

    /**
     * Property for {@link #getServerCount()}
     * to return the number of configured servers ...
     */
    public static final String PROP_SERVER_X_HOST = PROP_PREFIX+".server."+PROP_PLACEHOLDER+".host";
    
    /**
     * Property for {@link #getServerPort(int)}
     * to return the port number of servers ...
     */
    public static final String PROP_SERVER_X_PORT = PROP_PREFIX+".server."+PROP_PLACEHOLDER+".port";
    
    /**
     * Property for {@link #getWorkerBin()}
     * to resolve the worker jar ...
     */
    public static final String PROP_WORKER_BIN = PROP_PREFIX+".worker.bin";

    /**
     * Property for {@link #getWorkerInitTimeout()}
     * the number of (milli)-seconds used to initialize/create an OOserver instance.
     */
    public static final String PROP_WORKER_INIT_TIMEOUT = PROP_PREFIX+".worker.init.timeout";
    
    /**
     * Property for {@link #getWorkerPortRangeMin()} and {@link #getWorkerPortRangeMax()}
     * the port range to be used to bind a local port to CalcEngineWorker server.
     */
    public static final String PROP_WORKER_PORT_RANGE_MIN = PROP_PREFIX+".worker.port_range.min";
    public static final String PROP_WORKER_PORT_RANGE_MAX = PROP_PREFIX+".worker.port_range.max";

    /**
     * Property for {@link #getWorkerMaxMemInKB()}
     * the maximum memory in MB a worker process is allowed to use.
     * Default is DEFAULT_MAX_MEM_MB.
     */
    public static final String PROP_WORKER_MAXMEM = PROP_PREFIX+".worker.memory.max-mb";

    /**
     * Property for {@link #getWorkerRestartReserveCount()}
     * the number of reserve workers.
     * Default will be "set to 0".
     */
    public static final String PROP_WORKER_RESTART_RESERVE_COUNT = PROP_PREFIX+".worker.restart.reserve-count";

    /**
     * Returned when the restart trigger setting is missing or malformed.
     */
    public static final int INVALID_RESTARTTRIGGER_MAXDOC = -1;

    public static final String PROP_WORKER_RESTART_TRIGGER_MAXDOC = PROP_PREFIX+".worker.restart.trigger.max-doc-count";

    /**
     * Server numbering starts at 1, so 0 can never name a configured server.
     */
    public static final int INVALID_SERVER_NUMBER = 0;
}
