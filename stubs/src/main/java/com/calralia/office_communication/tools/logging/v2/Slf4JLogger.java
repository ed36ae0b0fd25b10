// Stands in for the SLF4J logger of the maker's communication library.
package com.calralia.office_communication.tools.logging.v2;

import org.slf4j.LoggerFactory;

public class Slf4JLogger implements Logger {

    private final org.slf4j.Logger m_aLog;

    private Slf4JLogger(org.slf4j.Logger aLog) {
        m_aLog = aLog;
    }

    public static Slf4JLogger create(Class<?> aClass) {
        return new Slf4JLogger(LoggerFactory.getLogger(aClass));
    }

    @Override
    public LogContext inCategory(String... lCategories) {
        return new LogContext(m_aLog, lCategories);
    }
}
