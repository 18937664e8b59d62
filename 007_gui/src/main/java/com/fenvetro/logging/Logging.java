package com.fenvetro.logging;

import org.apache.log4j.Logger;

/**
 * The log of a class: writes to the log4j category of the class, so that the appenders
 * the application configures (the root FileAppender of the client log) get the messages.
 */
public class Logging {

    private final Logger logger;

    private Logging(Logger logger) {
        this.logger = logger;
    }

    public static Logging getLogging(Class<?> c) {
        return new Logging(Logger.getLogger(c));
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }

    public void warn(String message) {
        logger.warn(message);
    }
}
