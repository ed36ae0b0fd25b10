/*
 * Hands out loggers to the rest of the program. Static methods fetch a lazily created single
 * instance and ask it for either a Commons Logging Log built through the SLF4J bridge or an SLF4J
 * Logger, both keyed by class name. establishLogBackStdOutMode separately rebuilds the Logback
 * context from a console configuration on the classpath. Every public static method is
 * synchronized on the class, so singleton creation and reconfiguration never interleave.
 */
package com.calralia.office.tools.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SLF4JLogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

	private LogFactory() { /* no op */ }

	public static final ELogFramework DEFAULT_LOG_FRAMEWORK = ELogFramework.E_OX;

	public static synchronized void establishLogBackStdOutMode() {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Log4JLogger");
		LoggerContext aLogBackContext = null;
		try {
			aLogBackContext = (LoggerContext)LoggerFactory.getILoggerFactory();
		    JoranConfigurator aConfigurator = new JoranConfigurator();
		    aConfigurator.setContext(aLogBackContext);
		    // Resetting drops the existing appenders and loggers before the console file is read,
		    // so the resulting setup comes from that file alone.
		    aLogBackContext.reset();
		    URL aXMLConfigRes = LogFactory.class.getResource("/com/calralia/office/tools/logging/res/logback-console.xml");
		    aConfigurator.doConfigure(aXMLConfigRes);
		} catch (Exception ex) {
		}	
		// Any exception above is dropped, including a failed cast when SLF4J is not backed by
		// Logback; the context is non-null only if that cast succeeded, and then Logback's status
		// is printed if configuring produced errors or warnings.
		if (null != aLogBackContext) {
			StatusPrinter.printInCaseOfErrorsOrWarnings(aLogBackContext);
		}
	}

	public static synchronized void setLogFramework(ELogFramework eNewLogType) {
		try {
			LogFactory aFactory = impl_getSingleton();
			if (aFactory.m_eFramework != eNewLogType)
				return;
		}
		catch(Throwable ex)	{}
	}

	public static synchronized Log getJclLog(Class<?> aClass) {
		LogFactory aFactory = impl_getSingleton();
		return aFactory.impl_getJclLog(aClass.getName());
	} // getJclLog()

	public static synchronized Log getJclLog(String sClass) {
		LogFactory aFactory = impl_getSingleton();
		return aFactory.impl_getJclLog(sClass);
	} // getJclLog()

	public static synchronized Logger getSlfLog(Class<?> aClass) {
		LogFactory aFactory = impl_getSingleton();
		return aFactory.impl_getSlfLog(aClass.getName());
	} // getSlfLog()

	public static synchronized Logger getSlfLog(String sClass) {
		LogFactory aFactory = impl_getSingleton();
		return aFactory.impl_getSlfLog(sClass);
	} // getSlfLog()

	/**
	 * Lazy creation relies on the class lock, which is the same lock every public method takes.
	 */
	private static synchronized LogFactory impl_getSingleton() {
		if (null == m_gSingleton)
			m_gSingleton = new LogFactory();
		return m_gSingleton;
	} // impl_getSingleton()

	private Log impl_getJclLog(String sClass) {
		return SLF4JLogFactory.getLog(sClass);
	} // impl_getJclLog()

	private Logger impl_getSlfLog(String sClass) {
		return org.slf4j.LoggerFactory.getLogger(sClass);
	} // impl_getSlfLog()

	private static LogFactory m_gSingleton = null;

	private ELogFramework m_eFramework = DEFAULT_LOG_FRAMEWORK;
}
