// Stand-in for the middleware host's LogFactory: hands out commons-logging loggers.
package com.calralia.log;

public final class LogFactory {

    private LogFactory() {
    }

    public static org.apache.commons.logging.Log getLog(Class<?> clazz) {
        return org.apache.commons.logging.LogFactory.getLog(clazz);
    }
}
