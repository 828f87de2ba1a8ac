package net.ixrelia.saymon.agent.backend.api;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtils {
    private final static Logger logger = LoggerFactory.getLogger(LoggerUtils.class);

    /**
     * Sets the level on every existing logger whose name starts with loggerName, so "net.ixrelia"
     * also covers all its subpackages. An unrecognized level string falls back to DEBUG in
     * Logback's toLevel.
     */
    static void updateLoggerContext(String loggerName, String requestedLevel) {
        Level level = Level.toLevel(requestedLevel.toUpperCase());

        logger.info("Logger '{}' level={}", loggerName, level.levelStr);
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.getLoggerList().stream()
                .filter(l -> l.getName().startsWith(loggerName))
                .forEach(l -> l.setLevel(level));
    }
}
