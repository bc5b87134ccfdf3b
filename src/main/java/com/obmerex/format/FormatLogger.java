/*
 * Static log4j helpers that log through the logger named for this class, with or without a
 * throwable, so callers need no logger of their own.
 */
package com.obmerex.format;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FormatLogger {

    public static void log(Level level, String message, Throwable exception) {
        Logger commLogger = Logger.getLogger(FormatLogger.class);
        if (commLogger == null)
            return;

        commLogger.log(level, message, exception);
    }

    public static void log(Level level, String message) {
        Logger commLogger = Logger.getLogger(FormatLogger.class);
        if (commLogger == null)
            return;

        commLogger.log(level, message);
    }

}
