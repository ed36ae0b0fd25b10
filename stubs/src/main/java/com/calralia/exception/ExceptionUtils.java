// Stand-in for the middleware host's ExceptionUtils: rethrows only fatal errors, everything else is left to the caller.
package com.calralia.exception;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static void handleThrowable(Throwable t) {
        if (t instanceof ThreadDeath) {
            throw (ThreadDeath) t;
        }
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
    }
}
