/*
 * Plugs SNMP4J logging into SLF4J: whichever logger SNMP4J asks for, by class, by name or as root,
 * comes back as a new Slf4JLogAdapter around the matching SLF4J logger.
 */
package net.ixrelia.saymon.agent.snmp.log;

import java.util.Collections;
import java.util.Iterator;

import org.slf4j.LoggerFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;

public class Slf4JLogFactory extends LogFactory {
    @Override
    public LogAdapter getRootLogger() {
        return new Slf4JLogAdapter(LoggerFactory.getLogger("ROOT"));
    }

    @Override
    protected LogAdapter createLogger(Class aClass) {
        return new Slf4JLogAdapter(LoggerFactory.getLogger(aClass));
    }

    @Override
    protected LogAdapter createLogger(String s) {
        return new Slf4JLogAdapter(LoggerFactory.getLogger(s));
    }

    @Override
    public Iterator<LogAdapter> loggers() {
        // Adapters are created on demand and not cached, so there is nothing to enumerate here.
        return Collections.emptyIterator();
    }
}
