/*
 * Describes a received SNMP trap. Both constructors set the sender address and bindings, while
 * only the v1 constructor fills the enterprise OID, agent address and trap codes. Only the
 * bindings have a getter; the other fields are seen through toString.
 */
package net.ixrelia.saymon.agent.dto.event;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SnmpTrapEventPayload {

    private final String senderAddress;
    private String enterpriseOid;
    private String agentAddress;
    /**
     * Boxed so the v2c/v3 constructor can leave both trap codes null instead of zero, and toString
     * then shows null.
     */
    private Integer genericTrap;
    private Integer specificTrap;

    private final Map<String, String> bindings;

    /**
     * Constructor for SNMP v1 traps
     */
    public SnmpTrapEventPayload(String senderAddress, String enterpriseOid, String agentAddress, int genericTrap, int specificTrap, @Nullable Map<String, String> bindings) {
        this.senderAddress = senderAddress;
        this.enterpriseOid = enterpriseOid;
        this.agentAddress = agentAddress;
        this.genericTrap = genericTrap;
        this.specificTrap = specificTrap;
        // Stored without copying, so later changes to the caller's map show through getBindings.
        this.bindings = bindings;
    }

    /**
     * Constructor for SNMP v2c and v3 traps
     */
    public SnmpTrapEventPayload(String senderAddress, @Nullable Map<String, String> bindings) {
        this.senderAddress = senderAddress;
        this.bindings = bindings;
    }




    @Nullable
    public Map<String, String> getBindings() {
        return bindings!=null ? Collections.unmodifiableMap(bindings) : null;
    }



    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("senderAddress", senderAddress)
                .add("enterpriseOid", enterpriseOid)
                .add("agentAddress", agentAddress)
                .add("genericTrap", genericTrap)
                .add("specificTrap", specificTrap)
                .add("bindings", bindings)
                .toString();
    }
}
