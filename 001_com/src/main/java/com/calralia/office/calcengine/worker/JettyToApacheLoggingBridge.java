/*
 * Routes Jetty's internal logging into a commons-logging Log obtained from LogFactory. register()
 * points Jetty's logger-class system property at this class, and newLogger then builds one bridge
 * per requested name, each wrapping its own Log. Whether debug output is written depends on a
 * system property that is read on every call, so enableDebug and isDebugEnabled share that
 * property instead of instance state. Messages with "{}" placeholders are expanded by a private
 * formatter before they reach the wrapped Log.
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.tools.logging.LogFactory;

import org.apache.commons.logging.Log;
import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Logger;

//============================================================================
public class JettyToApacheLoggingBridge extends AbstractLogger
{
    //------------------------------------------------------------------------
    public JettyToApacheLoggingBridge()
    {
        // The no-argument constructor names the bridge after its own class. newLogger overwrites
        // both fields afterwards to make a logger for another name.
        m_sName    = JettyToApacheLoggingBridge.class.getName();
        m_aLogImpl = LogFactory.getJclLog(m_sName);
    }

    //------------------------------------------------------------------------
    public static void register()
    {
        // Jetty reads this property when it sets up its logging, so the call only takes effect if
        // it is made before that happens.
        System.setProperty("org.eclipse.jetty.util.log.class", JettyToApacheLoggingBridge.class.getName());
    }

    //------------------------------------------------------------------------
    public static void enableDebug(boolean bEnabled)
    {
        // Writes the same property that isDebugEnabled reads on every call. The switch therefore
        // applies to all bridge instances at once and can be changed while the process runs.
        System.setProperty("org.eclipse.jetty.util.log.DEBUG", Boolean.toString(bEnabled));
    }

    //------------------------------------------------------------------------
    @Override
    public void debug(Throwable aEx)
    {
        // Returns early when debug is off, so nothing is passed on to the wrapped Log.
        if (!isDebugEnabled())
            return;

        m_aLogImpl.debug(aEx);
    }

    //------------------------------------------------------------------------
    @Override
    public void debug(String sMsg, Object... lArgs)
    {
        // Checked before formatting, so a disabled debug level does no string building.
        if (!isDebugEnabled())
            return;

        m_aLogImpl.debug(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //------------------------------------------------------------------------
    @Override
    public void debug(String sMsg, Throwable aEx)
    {
        if (!isDebugEnabled())
            return;

        m_aLogImpl.debug(sMsg, aEx);
    }

    //------------------------------------------------------------------------
    @Override
    public void info(Throwable aEx)
    {
        m_aLogImpl.info(aEx);
    }

    //------------------------------------------------------------------------
    @Override
    public void info(String sMsg, Object... lArgs)
    {
        m_aLogImpl.info(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //------------------------------------------------------------------------
    @Override
    public void info(String sMsg, Throwable aEx)
    {
        m_aLogImpl.info(sMsg, aEx);
    }

    //------------------------------------------------------------------------
    @Override
    public void warn(Throwable aEx)
    {
        m_aLogImpl.warn(aEx);
    }

    //------------------------------------------------------------------------
    @Override
    public void warn(String sMsg, Object... lArgs)
    {
        m_aLogImpl.warn(impl_formatMsgWithArgs(sMsg, lArgs));
    }

    //------------------------------------------------------------------------
    @Override
    public void warn(String aMsg, Throwable aEx)
    {
        m_aLogImpl.warn(aMsg, aEx);
    }

    //------------------------------------------------------------------------
    @Override
    public String getName()
    {
        return m_sName;
    }

    //------------------------------------------------------------------------
    @Override
    public void ignore(Throwable aEx)
    {
    }

    //------------------------------------------------------------------------
    @Override
    public boolean isDebugEnabled()
    {
        // A missing property defaults to "false". parseBoolean treats any value other than a
        // case-insensitive "true" as false, so "yes" or "1" disables debug.
        String sEnabled = System.getProperty("org.eclipse.jetty.util.log.DEBUG", "false");
        return Boolean.parseBoolean(sEnabled);
    }

    //------------------------------------------------------------------------
    // Has no effect: the debug flag is read on-the-fly from the system property (see isDebugEnabled()).
    @Override
    public void setDebugEnabled(boolean bEnabled)
    {
    }

    //------------------------------------------------------------------------
    @Override
    protected Logger newLogger(String sClass)
    {
        // The constructor has already fetched a Log under the bridge's own class name; it is
        // replaced below by one for sClass.
        JettyToApacheLoggingBridge aBridge = new JettyToApacheLoggingBridge();
        aBridge.m_sName    = sClass;
        aBridge.m_aLogImpl = LogFactory.getJclLog(sClass);
        return aBridge;
    }

    //------------------------------------------------------------------------
    private static String impl_formatMsgWithArgs (String sMsg     ,
                                                  Object... lArgs)
    {
        // Each argument fills the next "{}" found after the previous replacement. Arguments left
        // over when no placeholder remains are appended as " : arg". For example, "a {} b" with
        // the arguments 1 and 2 becomes "a 1 b : 2".
        StringBuffer sString = new StringBuffer(256);

        sString.append(sMsg);

        // An explicitly null varargs array leaves the message unchanged.
        if (lArgs != null)
        {
            int nFrom = 0;
            for (Object aArg : lArgs)
            {
                // A null argument is printed as the text "null".
                String sArg = "null";
                if (aArg != null)
                    sArg = aArg.toString();

                int nPlaceholder = sString.indexOf("{}", nFrom);
                if (nPlaceholder >= 0)
                {
                    sString.replace(nPlaceholder, nPlaceholder + 2, sArg);
                    // The search resumes after the inserted text, so a "{}" inside an argument's
                    // own string is not filled by the next argument. For example, inserting the
                    // argument "{}" at position 0 sets nFrom to 2.
                    nFrom = nPlaceholder + sArg.length();
                }
                else
                {
                    sString.append(" : ");
                    sString.append(sArg);
                }
            }
        }

        return sString.toString();
    }

    //------------------------------------------------------------------------
    private String m_sName = null;

    //------------------------------------------------------------------------
    private Log m_aLogImpl = null;
}
