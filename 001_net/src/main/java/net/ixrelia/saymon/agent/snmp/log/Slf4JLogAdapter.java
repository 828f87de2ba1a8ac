package net.ixrelia.saymon.agent.snmp.log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogLevel;

/**
 * SNMP4J log adapter over an SLF4J logger; levels are set in the SLF4J backend, not here.
 */
public class Slf4JLogAdapter implements LogAdapter {
    private final Logger logger;

    public Slf4JLogAdapter(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public void debug(Serializable message) {
        // String.valueOf prints a null message as "null" instead of throwing.
        logger.debug(String.valueOf(message));
    }

    @Override
    public void info(CharSequence message) {
        logger.info(String.valueOf(message));
    }

    @Override
    public void warn(Serializable message) {
        logger.warn(String.valueOf(message));
    }

    @Override
    public void error(Serializable message) {
        logger.error(String.valueOf(message));
    }

    @Override
    public void error(CharSequence message, Throwable throwable) {
        logger.error(String.valueOf(message), throwable);
    }

    @Override
    public void fatal(Object message) {
        // SLF4J has no fatal level, so fatal messages are logged as errors.
        logger.error(String.valueOf(message));
    }

    @Override
    public void fatal(CharSequence message, Throwable throwable) {
        logger.error(String.valueOf(message), throwable);
    }

    @Override
    public void setLogLevel(LogLevel level) {
        // SLF4J has no API to change a level.
    }

    @Override
    public LogLevel getLogLevel() {
        // No level is ever set here, so the reported level is always the effective one from the
        // backend.
        return getEffectiveLogLevel();
    }

    @Override
    public LogLevel getEffectiveLogLevel() {
        // The checks go from most to least verbose, and the first enabled level wins. A logger set
        // to INFO has trace and debug off and info on, so it reports INFO.
        if (logger.isTraceEnabled()) return LogLevel.TRACE;
        if (logger.isDebugEnabled()) return LogLevel.DEBUG;
        if (logger.isInfoEnabled()) return LogLevel.INFO;
        if (logger.isWarnEnabled()) return LogLevel.WARN;
        if (logger.isErrorEnabled()) return LogLevel.ERROR;
        return LogLevel.OFF;
    }

    @Override
    public String getName() {
        return logger.getName();
    }

    @Override
    public Iterator<?> getLogHandler() {
        // No handlers are exposed; the appenders live in the SLF4J backend.
        return Collections.emptyIterator();
    }
}
