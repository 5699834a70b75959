// Stand-in for the Ignition 8.1 SDK, not its code: only the members the module calls.
package com.inductiveautomation.ignition.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerEx {
    private final Logger logger;

    private LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void info(String message) { logger.info(message); }
    public void warn(String message) { logger.warn(message); }
    public void warn(String message, Throwable t) { logger.warn(message, t); }
    public void error(String message, Throwable t) { logger.error(message, t); }

    public static class Builder {
        public LoggerEx build(String name) {
            return new LoggerEx(LoggerFactory.getLogger(name));
        }
    }
}
