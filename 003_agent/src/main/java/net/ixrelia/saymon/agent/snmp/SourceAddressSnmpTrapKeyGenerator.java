/*
 * Derives a string key for an SNMP trap from the address of the device that sent it. It starts
 * from the network peer address and replaces it with an address carried inside the PDU when one is
 * present and not 0.0.0.0. For version 1 traps this is the agent-address field; for TRAP and
 * INFORM PDUs it is the snmpTrapAddress.0 varbind that a forwarding proxy adds.
 */
package net.ixrelia.saymon.agent.snmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;
import org.springframework.stereotype.Component;

@Component
public class SourceAddressSnmpTrapKeyGenerator implements SnmpTrapKeyGenerator {
  private static final Logger logger = LoggerFactory.getLogger(SourceAddressSnmpTrapKeyGenerator.class);

  @Override
  public String generateKey(CommandResponderEvent event) {

    String key = null;

    Address networkPeerAddress = event.getPeerAddress();

    if (logger.isDebugEnabled()) {
      logger.debug("Network source address {}.", networkPeerAddress);
    }

    // Default key is the peer's host address; this cast assumes an IP transport.
    key = ((IpAddress) networkPeerAddress).getInetAddress().getHostAddress();

    // Prefer the address carried inside the PDU when it is set

    PDU pdu = event.getPDU();
    if (pdu != null) {
      // Both the type code and the class are checked before casting to PDUv1.
      if (pdu.getType() == PDU.V1TRAP && pdu instanceof PDUv1) {
        PDUv1 pduv1 = (PDUv1) pdu;
        IpAddress snmpV1agentAddress = pduv1.getAgentAddress();

        if (logger.isDebugEnabled()) {
          logger.debug("SNMPv1 agent address {}.", snmpV1agentAddress);
        }

        // Skip the unset "0.0.0.0" agent address
        if (!IpAddress.ANY_IPADDRESS.equals(snmpV1agentAddress.getInetAddress())) {
          key = snmpV1agentAddress.toString();
        }
      } else if (pdu.getType() == PDU.TRAP || pdu.getType() == PDU.INFORM) {
        // If proxy-forwarded trap - would include [snmpTrapAddress.0]
        Variable snmpV2trapAddress = pdu.getVariable(SnmpConstants.snmpTrapAddress);

        if (logger.isDebugEnabled()) {
          logger.debug("SNMPv2 proxy-forwarded address {}.", snmpV2trapAddress);
        }

        // The varbind may be absent or of another type; only a real, non-wildcard IpAddress
        // replaces the default key.
        if (snmpV2trapAddress instanceof IpAddress
            && !IpAddress.ANY_IPADDRESS.equals(((IpAddress) snmpV2trapAddress).getInetAddress())) {
          key = snmpV2trapAddress.toString();
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("SNMP trap generated key {}.", key);
    }

    // Falls back to the peer host address when there is no PDU or no usable address inside it.
    return key;
  }
}
