// Stands in for the log context of the maker's communication library: level, message and
// variables collected by chained calls; log() writes one line and returns it. Variables set with
// setVar stay for later lines; those of withVars are for the next line only.
package com.calralia.office_communication.tools.logging.v2;

import com.calralia.office_communication.tools.logging.ELogLevel;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogContext {

    LogContext(org.slf4j.Logger aLog, String[] lCategories) {
        m_aLog = aLog;
        m_sCategory = "[" + String.join("/", lCategories) + "] ";
    }

    public LogContext forLevel(ELogLevel eLevel) {
        m_eLevel = eLevel;
        return this;
    }

    public LogContext withMessage(String sMessage) {
        m_sMessage = sMessage;
        return this;
    }

    public LogContext withVars(LogVars aVars) {
        m_aVars = aVars;
        return this;
    }

    public LogContext setVar(String sName, Object aValue) {
        m_lVars.put(sName, aValue);
        return this;
    }

    public String log() throws Exception {
        final Map<String, Object> lVars = new LinkedHashMap<>(m_lVars);
        if (m_aVars != null) {
            m_aVars.defineVars(lVars);
            m_aVars = null;
        }
        final String sLine = m_sCategory + m_sMessage + " " + lVars;
        switch (m_eLevel) {
            case E_TRACE: m_aLog.trace(sLine); break;
            case E_DEBUG: m_aLog.debug(sLine); break;
            case E_INFO: m_aLog.info(sLine); break;
            case E_WARNING: m_aLog.warn(sLine); break;
            default: m_aLog.error(sLine); break;
        }
        return sLine;
    }

    private final org.slf4j.Logger m_aLog;

    private final String m_sCategory;

    private final Map<String, Object> m_lVars = new LinkedHashMap<>();

    private ELogLevel m_eLevel = ELogLevel.E_INFO;

    private String m_sMessage = "";

    private LogVars m_aVars = null;
}
