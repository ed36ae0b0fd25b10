package com.calralia.office.tools.logging;

/**
 * The logging frameworks LogFactory can write to: the middleware's (E_OX) or standard out (E_STD).
 */
public enum ELogFramework {
	E_OX,
	E_STD
}
