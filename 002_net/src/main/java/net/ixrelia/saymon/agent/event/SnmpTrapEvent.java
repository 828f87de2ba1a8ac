/*
 * Wraps one SNMP4J CommandResponderEvent, fixed at construction and returned unchanged by the
 * getter.
 */
package net.ixrelia.saymon.agent.event;

import org.snmp4j.CommandResponderEvent;

public class SnmpTrapEvent {
    private final CommandResponderEvent crEvent;

    public SnmpTrapEvent(CommandResponderEvent crEvent) {
        this.crEvent = crEvent;
    }

    public CommandResponderEvent getCommandResponderEvent() {
        return crEvent;
    }
}
