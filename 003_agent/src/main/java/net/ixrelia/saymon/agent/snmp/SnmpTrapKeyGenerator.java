/*
 * Contract for deriving a string key from a received SNMP trap.
 */
package net.ixrelia.saymon.agent.snmp;

import org.snmp4j.CommandResponderEvent;

public interface SnmpTrapKeyGenerator {
  String generateKey(CommandResponderEvent event);
}
