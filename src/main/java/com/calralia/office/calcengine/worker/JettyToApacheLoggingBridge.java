/*
 * Bridges Jetty's logging onto the shared JCL log so that Jetty output goes through the same log
 * framework as the rest of the worker. register() and enableDebug() set the system properties
 * Jetty reads to choose its Logger class and debug state, so they must run before Jetty sets up
 * its logging. Jetty builds the root instance through the public constructor, and newLogger()
 * builds named children, each with its own JCL log. Debug output is gated on that system property
 * at every call, while info and warn always go through, and message arguments are merged into the
 * text by impl_formatMsgWithArgs().
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;
import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Logger;

//============================================================================
/**
 *	Jetty Logger implementation which forwards all Jetty log output
 *	to our inner JCL log.
 */
public class JettyToApacheLoggingBridge extends AbstractLogger
{
    //========================================================================
    /**
     * return the root logging instance, which Jetty creates through this constructor.
     */
    public JettyToApacheLoggingBridge()
    {
        // The root instance takes this class's own name, so its JCL log is the one for the bridge
        // class.
        m_sName    = JettyToApacheLoggingBridge.class.getName();
        m_aLogImpl = LogFactory.getJclLog(m_sName);
    }

    //========================================================================
    public static void register()
    {
        // Jetty chooses its Logger implementation from this property, so it only has an effect if
        // set before Jetty first logs.
        System.setProperty("org.eclipse.jetty.util.log.class", JettyToApacheLoggingBridge.class.getName());
    }

    //========================================================================
    public static void enableDebug(boolean bEnabled)
    {
        System.setProperty("org.eclipse.jetty.util.log.DEBUG", Boolean.toString(bEnabled));
    }

    //========================================================================
    @Override
    public void debug (Throwable aEx)
    {
        // The gate reads the system property on every call, so enableDebug() takes effect at once
        // for the root and all child instances.
        if ( ! isDebugEnabled())
            return;
        m_aLogImpl.debug(aEx);
    }

    //========================================================================
    @Override
    public void debug (String sMsg, Object... lArgs)
    {
        if ( ! isDebugEnabled())
            return;
        m_aLogImpl.debug(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //========================================================================
    @Override
    public void debug (String sMsg, Throwable aEx)
    {
        if ( ! isDebugEnabled())
            return;
        m_aLogImpl.debug(sMsg, aEx);
    }

    //========================================================================
    @Override
    public void info (Throwable aEx)
    {
        // Unlike debug, info and warn are never gated here; any filtering is left to the JCL log
        // level.
        m_aLogImpl.info(aEx);
    }

    //========================================================================
    @Override
    public void info (String sMsg, Object... lArgs)
    {
        m_aLogImpl.info(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //========================================================================
    @Override
    public void info (String sMsg, Throwable aEx)
    {
        m_aLogImpl.info(sMsg, aEx);
    }

    //========================================================================
    @Override
    public void warn(Throwable aEx)
    {
        m_aLogImpl.warn(aEx);
    }

    //========================================================================
    @Override
    public void warn(String sMsg, Object... lArgs)
    {
        m_aLogImpl.warn(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //========================================================================
    @Override
    public void warn (String aMsg, Throwable aEx)
    {
        m_aLogImpl.warn(aMsg, aEx);
    }

    //========================================================================
    @Override
    public String getName()
    {
        return m_sName;
    }

    //========================================================================
    @Override
    public void ignore (Throwable aIgnore)
    {
        // ignored exceptions are not logged
    }

    //========================================================================
    @Override
    public boolean isDebugEnabled()
    {
        // When the property is unset this defaults to false; parseBoolean also gives false for any
        // value other than "true", ignoring case.
        String sEnabled = System.getProperty("org.eclipse.jetty.util.log.DEBUG", "false");
        return Boolean.parseBoolean(sEnabled);
    }

    //========================================================================
    @Override
    public void setDebugEnabled (boolean bEnabled)
    {
        // debug state is taken from the system property only - see enableDebug()
    }

    //========================================================================
    @Override
    protected Logger newLogger(String sClass)
    {
        // The constructor first sets the root name and log, which are then replaced by the
        // requested class name and its own JCL log.
        JettyToApacheLoggingBridge aBridge = new JettyToApacheLoggingBridge();
        // Instances built here get the name and JCL log of their class.
        aBridge.m_sName    = sClass;
        aBridge.m_aLogImpl = LogFactory.getJclLog(sClass);
        return aBridge;
    }

    //========================================================================
    private static String impl_formatMsgWithArgs(String sMsg, Object... lArgs)
    {
        // Each argument replaces the next "{}" placeholder; arguments left without one are
        // appended. For example, "bound {}" with (8080, null) gives "bound 8080 : null".
        StringBuffer sString = new StringBuffer(256);
        sString.append(sMsg);
        // With no argument array the message comes back unchanged, with any "{}" left in place.
        if (lArgs == null)
            return sString.toString();
        int nFrom = 0;
        for (Object aArg : lArgs)
        {
            String sArg = "null";
            if (aArg != null)
                sArg = aArg.toString();
            int nPlaceholder = sString.indexOf("{}", nFrom);
            if (nPlaceholder >= 0)
            {
                sString.replace(nPlaceholder, nPlaceholder + 2, sArg);
                // The search resumes after the inserted text, so a "{}" inside an argument is not
                // filled again: "a {} b {}" with ("{}", 5) gives "a {} b 5".
                nFrom = nPlaceholder + sArg.length();
            }
            else
                sString.append(" : ").append(sArg);
        }
        return sString.toString();
    }

    //========================================================================
    private String m_sName = null;

    //========================================================================
    private Log    m_aLogImpl = null;
}
