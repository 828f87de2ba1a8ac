package net.ixrelia.saymon.agent.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.List;

import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;

import org.junit.jupiter.api.Test;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

class SourceAddressSnmpTrapKeyGeneratorTest {
    private final SourceAddressSnmpTrapKeyGenerator generator = new SourceAddressSnmpTrapKeyGenerator();

    @Test
    void keyIsTheTrapOriginAndTheSenderWhenTheOriginIsUnknown() throws Exception {
        var sender = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
        assertEquals("127.0.0.9", generator.generateKey(v1(sender, "127.0.0.9")));
        assertEquals("127.0.0.1", generator.generateKey(v1(sender, "0.0.0.0")));
        // In a v2c trap the origin is read from a snmpTrapAddress varbind. Without that varbind
        // the sender is used.
        assertEquals("127.0.0.7", generator.generateKey(forwarded(sender, "127.0.0.7")));
        assertEquals("127.0.0.1", generator.generateKey(forwarded(sender, "0.0.0.0")));
        assertEquals("127.0.0.1", generator.generateKey(SnmpTrapNotification.v2c("1", sender, List.of())));
    }

    private static SnmpTrapNotification v1(InetAddress sender, String agentAddress) throws Exception {
        return SnmpTrapNotification.v1("1", sender, InetAddress.getByName(agentAddress), new OID("1.3.6.1.4.1.1"), 6, 1, List.of());
    }

    private static SnmpTrapNotification forwarded(InetAddress sender, String address) {
        return SnmpTrapNotification.v2c("1", sender, List.of(new VariableBinding(SnmpConstants.snmpTrapAddress, new IpAddress(address))));
    }
}
