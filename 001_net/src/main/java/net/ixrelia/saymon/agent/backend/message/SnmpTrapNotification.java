/*
 * Wraps an SNMP trap received by the agent into a message tagged with the agent id, serialized by
 * Jackson through the annotated accessors. The v1 factory builds a TrapV1, which adds the agent
 * address, the enterprise OID and the generic and specific trap numbers to the base Trap; the v2c
 * factory builds a plain Trap. Both kinds flatten the variable bindings at construction into a map
 * from dotted OID string to the variable's string form, so the SNMP4J binding objects are not
 * kept.
 */
package net.ixrelia.saymon.agent.backend.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapNotification {

    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapNotification.class);

    private final String agentId;

    private final Trap payload;

    /**
     * Private so that instances come only from v1 or v2c; both the agent id and the payload are
     * required.
     */
    private SnmpTrapNotification(@JsonProperty String agentId,
                                 @JsonProperty Trap payload) {
        this.agentId = Objects.requireNonNull(agentId, "agentId could not be null");
        this.payload = Objects.requireNonNull(payload, "payload could not be null");
    }

    /**
     * The payload is declared as Trap, but Jackson serializes the runtime TrapV1, so the JSON also
     * gets the v1-specific fields.
     */
    public static SnmpTrapNotification v1(String agentId,
                                          InetAddress senderAddress,
                                          InetAddress agentAddress,
                                          OID enterpriseOid,
                                          int genericTrap,
                                          int specificTrap,
                                          Collection<? extends VariableBinding> bindings) {

        final var trap = new TrapV1(senderAddress, agentAddress, enterpriseOid, genericTrap, specificTrap, bindings);
        return new SnmpTrapNotification(agentId, trap);
    }

    /**
     * A v2c trap carries only the sender address and the bindings, with no enterprise OID or trap
     * numbers.
     */
    public static SnmpTrapNotification v2c(String agentId,
                                           InetAddress senderAddress,
                                           Collection<? extends VariableBinding> bindings) {

        final var trap = new Trap(senderAddress, bindings);
        return new SnmpTrapNotification(agentId, trap);
    }

    @JsonProperty
    public String agentId() {
        return agentId;
    }

    @JsonProperty
    public Trap payload() {
        return payload;
    }

    @Override
    public String toString() {
        return "SnmpTrapNotification{" +
                "agentId='" + agentId + '\'' +
                ", payload=" + payload +
                '}';
    }

    /**
     * The fields are protected so that TrapV1's toString can print them alongside its own.
     */
    public static class Trap {

        protected final InetAddress senderAddress;

        protected final Map<String, String> bindings;

        private Trap(InetAddress senderAddress, Collection<? extends VariableBinding> bindings) {
            this.senderAddress = Objects.requireNonNull(senderAddress, "senderAddress could not be null");
            // Collectors.toMap rejects null values with NullPointerException, so a binding whose
            // variable renders to null makes the constructor throw instead of producing the
            // notification. A repeated OID keeps its first value.
            this.bindings = Objects.requireNonNull(bindings, "bindings could not be null").stream()
                    .collect(Collectors.toMap(
                            binding -> binding.getOid().toDottedString(),
                            binding -> binding.getVariable().toString(),
                            (variableValue1, variableValue2) -> {
                                // Runs once for each colliding pair, so three bindings with the
                                // same OID log twice and keep the first value.
                                logger.info("PDU has conflicting variable bindings with same OID. " +
                                        "Duplicate bindings will be dropped. " +
                                        "But most likely this trap is malformed.");
                                return variableValue1;
                            }
                    ));
        }

        @JsonProperty
        public InetAddress senderAddress() {
            return senderAddress;
        }

        @JsonProperty
        public Map<String, String> bindings() {
            return bindings;
        }

        @Override
        public String toString() {
            return "Trap{" +
                    "senderAddress=" + senderAddress +
                    ", bindings=" + bindings +
                    '}';
        }
    }

    /**
     * Adds the fields that only SNMPv1 trap PDUs carry, with the enterprise OID stored as a dotted
     * string.
     */
    @SuppressWarnings({"ClassCanBeRecord", "unused"})
    public static class TrapV1 extends Trap {

        private final InetAddress agentAddress;

        private final String enterpriseOid;

        private final int genericTrap;

        private final int specificTrap;

        private TrapV1(InetAddress senderAddress,
                       InetAddress agentAddress,
                       OID enterpriseOid,
                       int genericTrap,
                       int specificTrap,
                       Collection<? extends VariableBinding> bindings) {
            // The base constructor runs first, so a null sender address or null bindings fail
            // before the v1 fields are checked.
            super(senderAddress, bindings);
            this.agentAddress = Objects.requireNonNull(agentAddress, "agentAddress could not be null");
            this.enterpriseOid = Objects.requireNonNull(enterpriseOid, "enterpriseOid could not be null").toDottedString();
            // The generic and specific trap numbers are stored as given, with no range check.
            this.genericTrap = genericTrap;
            this.specificTrap = specificTrap;
        }

        @JsonProperty
        public InetAddress agentAddress() {
            return agentAddress;
        }

        @JsonProperty
        public String enterpriseOid() {
            return enterpriseOid;
        }

        @JsonProperty
        public int genericTrap() {
            return genericTrap;
        }

        @JsonProperty
        public int specificTrap() {
            return specificTrap;
        }

        // Prints the v1 fields first, then the inherited sender address and bindings.
        @Override
        public String toString() {
            return "TrapV1{" +
                    "agentAddress=" + agentAddress +
                    ", enterpriseOid='" + enterpriseOid + '\'' +
                    ", genericTrap=" + genericTrap +
                    ", specificTrap=" + specificTrap +
                    ", senderAddress=" + senderAddress +
                    ", bindings=" + bindings +
                    '}';
        }
    }

}
