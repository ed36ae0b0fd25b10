package com.calralia.office.tools.common.log;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Traces method calls: the object, the method name and its arguments, at debug level.
 */
public class LogMethodCallHelper {

    private LogMethodCallHelper() {
    }

    public static void logMethodCall(Logger log, Object self, String method, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug("{}.{}({})", (self == null) ? "null" : self.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self)), method,
                (args == null) ? "" : Arrays.deepToString(args));
        }
    }
}
