package net.ixrelia.saymon.agent.snmp;

import java.net.InetAddress;

import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.springframework.stereotype.Component;

@Component
public class SourceAddressSnmpTrapKeyGenerator implements SnmpTrapKeyGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SourceAddressSnmpTrapKeyGenerator.class);

    /**
     * Trap bindings are looked up by dotted OID string, so this must match the format the binding
     * map uses for its keys.
     */
    private static final String proxyForwardedAddressOid = SnmpConstants.snmpTrapAddress.toDottedString();

    private static final String unknownAddress = IpAddress.ANY_IPADDRESS.getHostAddress();

    /**
     * Returns address of the device which generated
     * the trap for SNMP v1 and
     * tries to obtain a proxy-forwarded address
     * for SNMP v2c/3.
     *
     * @param trapNotification notification to process
     * @return key
     */
    @Override
    public String generateKey(SnmpTrapNotification trapNotification) {
        SnmpTrapNotification.Trap trap = trapNotification.payload();
        InetAddress networkPeerAddress = trap.senderAddress();
        logger.debug("Network peer address {}.", networkPeerAddress);
        // The plain address, as in a forwarded address string, so a device has one key.
        String key = networkPeerAddress.getHostAddress();
        if (trap instanceof SnmpTrapNotification.TrapV1) {
            InetAddress snmpV1agentAddress = ((SnmpTrapNotification.TrapV1) trap).agentAddress();
            logger.debug("SNMPv1 agent address {}.", snmpV1agentAddress);
            if (!IpAddress.ANY_IPADDRESS.equals(snmpV1agentAddress)) {
                key = snmpV1agentAddress.getHostAddress();
            }
        } else { // SNMPv2c/3
            String proxyForwardedAddress = trap.bindings().get(proxyForwardedAddressOid);
            logger.debug("SNMPv2c/SNMPv3 proxy-forwarded address {}.", proxyForwardedAddress);
            if (proxyForwardedAddress != null
                    && !unknownAddress.equals(proxyForwardedAddress)) {
                key = proxyForwardedAddress;
            }
        }
        logger.debug("SNMP trap generated key {}.", key);
        return key;
    }
}
