package net.ixrelia.saymon.agent.snmp;

import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;

/**
 * Computes a key for the incoming
 * snmp-trap notification.
 */
public interface SnmpTrapKeyGenerator {

    /**
     * Makes a key from the notification.
     * @param trapNotification notification to process
     * @return key
     */
    String generateKey(SnmpTrapNotification trapNotification);
}
