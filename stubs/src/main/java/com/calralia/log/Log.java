// Stand-in for the middleware host's Log helper: hands out commons-logging loggers.
package com.calralia.log;

import org.apache.commons.logging.LogFactory;

public final class Log {

    private Log() {
    }

    public static org.apache.commons.logging.Log loggerFor(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }
}
