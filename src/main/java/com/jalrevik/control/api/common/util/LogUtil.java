/*
 * Each public method fixes one level for the OSGi service and a matching one for
 * java.util.logging, then funnels into the private log method, which picks the backend on every
 * call from the service argument. The only state is the shared fallback logger, created once when
 * the class loads.
 */
package com.jalrevik.control.api.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.log.LogService;

/**
 * Logs to the OSGi log service given, or, where none is given (null), to the java.util.logging logger
 * com.jalrevik.control.
 */
@SuppressWarnings("deprecation")
public class LogUtil {

    private static final Logger LOGGER = Logger.getLogger("com.jalrevik.control");

    private LogUtil() {
    }

    public static void logDebug(LogService log, String message) {
        // Debug maps to FINE, which is below the INFO level that java.util.logging's default
        // configuration prints.
        log(log, LogService.LOG_DEBUG, Level.FINE, message, null);
    }

    public static void logInfo(LogService log, String message) {
        log(log, LogService.LOG_INFO, Level.INFO, message, null);
    }

    public static void logWarn(LogService log, String message) {
        log(log, LogService.LOG_WARNING, Level.WARNING, message, null);
    }

    public static void logWarn(LogService log, String message, Throwable throwable) {
        log(log, LogService.LOG_WARNING, Level.WARNING, message, throwable);
    }

    public static void logError(LogService log, String message) {
        log(log, LogService.LOG_ERROR, Level.SEVERE, message, null);
    }

    public static void logError(LogService log, String message, Throwable throwable) {
        log(log, LogService.LOG_ERROR, Level.SEVERE, message, throwable);
    }

    /**
     * Level pairs used by the callers: debug to FINE, info to INFO, warning to WARNING, error to
     * SEVERE; the throwable is passed on as given, null for the variants without one.
     */
    private static void log(LogService log, int level, Level fallbackLevel, String message, Throwable throwable) {
        if (log != null) {
            log.log(level, message, throwable);
        } else {
            LOGGER.log(fallbackLevel, message, throwable);
        }
    }
}
