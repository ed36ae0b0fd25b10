/*
 * Defines the worker's command-line options on top of CommandLineBase and offers typed getters for
 * them. The constructor registers five options with their help texts. The verifyInt override
 * rejects ports that are not positive. Each getter reads its value by the option's short name, so
 * the long names are only seen by the parser.
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.tools.commandline.CommandLineBase;

import org.apache.commons.lang.Validate;

//============================================================================
public class WorkerCommandLine extends CommandLineBase
{
    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_PORT      = "p";
    /**
     * The getters below look options up only by the short constants; the long names are registered
     * with the parser but never queried here.
     */
    public static final String OPT_LONG_PORT       = "port";

    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_INTERFACE = "i";
    public static final String OPT_LONG_INTERFACE  = "interface";

    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_SIMULATE  = "s";
    public static final String OPT_LONG_SIMULATE   = "simulate";

    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_DEBUG     = "d";
    public static final String OPT_LONG_DEBUG      = "debug";

    //-------------------------------------------------------------------------
    public static final String OPT_SHORT_MEMORY    = "m";
    public static final String OPT_LONG_MEMORY     = "memory";

    //-------------------------------------------------------------------------
    public WorkerCommandLine() throws Exception
    {
        super("calc-engine-worker");

        // Port is the only option registered with both flags set to true.
        addOption (OPT_SHORT_PORT, OPT_LONG_PORT                            ,
                                                true,  true,
                   "port used for incoming connections."                    );
        addOption (OPT_SHORT_INTERFACE, OPT_LONG_INTERFACE                  ,
                                                true,  false,
                   "network interface used for incoming connections."       +
                       "Default is 0.0.0.0 for local and remote connections."  );
        addOption (OPT_SHORT_SIMULATE, OPT_LONG_SIMULATE                    ,
                                                false, false,
                   "enable special simulation mode."                        +
                       "In those mode no C++ code is called!"                  +
                       "All operation will be simulated."                      +
                       "Not thought for real production mode."                 );
        addOption (OPT_SHORT_DEBUG, OPT_LONG_DEBUG                          ,
                                                false, false,
                   "enable special debug mode."                             +
                       "In those mode debug information will logged. E.g. " +
                       "Http request/response pairs will be printed out in it's details." );
        addOption (OPT_SHORT_MEMORY, OPT_LONG_MEMORY                        ,
                                                true,  false ,
                   "define memory for this process."                        +
                       "It's not supported within the JAR ..."                 );
    };

    //-------------------------------------------------------------------------
    @Override
    protected void verifyInt() throws Exception
    {
        // getPort fails first with a NumberFormatException if the value is missing or not numeric.
        // Validate.isTrue then throws an IllegalArgumentException with this message for zero or
        // negative values, for example "-p 0".
        int nPort = getPort();
        Validate.isTrue(nPort > 0, "Port has to be > 0.");
    }

    //-------------------------------------------------------------------------
    public int getPort()  throws Exception
    {
        // Integer.parseInt does not trim, so a value such as " 8080" with a leading space is
        // rejected.
        String sPort = getOptionValue(OPT_SHORT_PORT);
        return Integer.parseInt(sPort);
    }

    //-------------------------------------------------------------------------
    public String getInterface()  throws Exception
    {
        // WorkerMain replaces a null or empty result with its default interface.
        return getOptionValue(OPT_SHORT_INTERFACE);
    }

    //-------------------------------------------------------------------------
    public boolean isSimulationOn()  throws Exception
    {
        // Presence-only flag: the result is true when the option is given, and no value is read.
        return hasOption(OPT_SHORT_SIMULATE);
    }

    //-------------------------------------------------------------------------
    public boolean isDebugOn()  throws Exception
    {
        // The only caller seen is WorkerMain, which uses this flag to add the request log filter.
        return hasOption(OPT_SHORT_DEBUG);
    }
}
