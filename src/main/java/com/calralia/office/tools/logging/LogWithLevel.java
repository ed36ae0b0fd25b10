package com.calralia.office.tools.logging;

import org.apache.commons.logging.Log;

/**
 * Writes a message to a log at a level chosen at run time.
 */
public class LogWithLevel {

	private LogWithLevel() { /* no op */ }

	/**
	 * The throwable may be null.
	 */
	public static void log(Log aLog, ELogLevel eLevel, String sMessage, Throwable aThrowable) {
		switch (eLevel) {
			case E_TRACE:
				aLog.trace(sMessage, aThrowable);
				break;
			case E_DEBUG:
				aLog.debug(sMessage, aThrowable);
				break;
			case E_INFO:
				aLog.info(sMessage, aThrowable);
				break;
			case E_WARNING:
				aLog.warn(sMessage, aThrowable);
				break;
			default:
				aLog.error(sMessage, aThrowable);
				break;
		}
	}
}
