package com.calralia.office.tools.service.logging;

import com.calralia.office.tools.annotation.RegisteredService;

import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Logs messages about one document: the document uid leads the message, and the throwable (often
 * a new one, to show the caller's path) is added when the logger is at trace level.
 */
@Service
@RegisteredService
public class SpecialLogService {

    public void log(Level level, Logger log, String docUid, Throwable throwable, String format, Object... args) {
        final String msg = "[docUid " + docUid + "] " + format;
        final Object[] params = ((throwable != null) && log.isTraceEnabled()) ? append(args, throwable) : args;
        switch (level) {
            case ERROR:
                log.error(msg, params);
                break;
            case WARN:
                log.warn(msg, params);
                break;
            case INFO:
                log.info(msg, params);
                break;
            case DEBUG:
                log.debug(msg, params);
                break;
            default:
                log.trace(msg, params);
                break;
        }
    }

    private static Object[] append(Object[] args, Throwable throwable) {
        final Object[] res = new Object[((args == null) ? 0 : args.length) + 1];
        if (args != null)
            System.arraycopy(args, 0, res, 0, args.length);
        res[res.length - 1] = throwable;
        return res;
    }
}
