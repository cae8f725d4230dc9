/*
 * Static wrappers over one java.util.logging Logger named "com.lanteza.gocoder.sdk". The tag forms
 * prefix "tag: ", and the Throwable forms attach the exception to the record. Under the default
 * INFO level, the FINE and FINEST messages are dropped unless the logger's level is lowered, as
 * StreamingTest does with Level.FINE.
 */
package com.lanteza.gocoder.sdk.api.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's log, over java.util.logging: debug at FINE, verbose at FINEST, error at SEVERE.
 */
public class WOWZLog {

    private static final Logger LOGGER = Logger.getLogger("com.lanteza.gocoder.sdk");

    public static void debug(String msg) {
        LOGGER.fine(msg);
    }

    public static void debug(String tag, String msg) {
        LOGGER.fine(tag + ": " + msg);
    }

    public static void verbose(String tag, String msg) {
        LOGGER.finest(tag + ": " + msg);
    }

    public static void error(String msg) {
        LOGGER.severe(msg);
    }

    public static void error(String tag, String msg) {
        LOGGER.severe(tag + ": " + msg);
    }

    public static void error(String msg, Throwable t) {
        LOGGER.log(Level.SEVERE, msg, t);
    }

    public static void error(String tag, String msg, Throwable t) {
        LOGGER.log(Level.SEVERE, tag + ": " + msg, t);
    }
}
