package com.calralia.office.tools.logging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;

/**
 * Formats log messages with the context entered before (key=value pairs such as a document
 * handle). The context stays for every later message of this helper; entering a key again
 * replaces its value. The level chosen by forLevel() goes with the next message.
 */
public class ContextAwareLogHelp {

	public ContextAwareLogHelp(Log aLog) throws Exception {
		Validate.notNull(aLog, "Invalid argument 'log'.");
		m_aLog = aLog;
	}

	public synchronized ContextAwareLogHelp enterContext(String sKey, String sValue) {
		m_lContext.put(sKey, sValue);
		return this;
	}

	public synchronized ContextAwareLogHelp forLevel(ELogLevel eLevel) {
		m_eLevel = eLevel;
		return this;
	}

	/**
	 * The message with the level and the context, e.g. "execute [info] {doc-handle=4711}".
	 */
	public synchronized String toLog(String sMessage) {
		return sMessage + " [" + ELogLevel.toJSON(m_eLevel) + "] " + m_lContext;
	}

	@Override
	public String toString() {
		return m_aLog + " " + m_lContext;
	}

	private final Log m_aLog;

	private final Map<String, String> m_lContext = new LinkedHashMap<>();

	private ELogLevel m_eLevel = ELogLevel.E_INFO;
}
