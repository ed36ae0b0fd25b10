package com.calralia.office.tools.logging;

import org.apache.commons.lang.StringUtils;

/**
 * Log levels of the office code. The JSON form is the lower case name without prefix:
 * "trace", "debug", "info", "warning", "error".
 */
public enum ELogLevel {

	E_TRACE("trace"),
	E_DEBUG("debug"),
	E_INFO("info"),
	E_WARNING("warning"),
	E_ERROR("error");

	private ELogLevel(String sJSON) {
		m_sJSON = sJSON;
	}

	/**
	 * Matching ignores case and surrounding blanks. A null or unknown value gives eDefault.
	 */
	public static ELogLevel fromJSON(String sJSON, ELogLevel eDefault) {
		for (ELogLevel eLevel : values()) {
			if (StringUtils.equalsIgnoreCase(StringUtils.trim(sJSON), eLevel.m_sJSON))
				return eLevel;
		}
		return eDefault;
	}

	public static String toJSON(ELogLevel eLevel) {
		return eLevel.m_sJSON;
	}

	private final String m_sJSON;
}
