/*
 * Holds one network interface's readings in a form ready for JSON: its name, addresses and
 * settings, cumulative and per-period traffic, and error counters. Lombok's @Data supplies the
 * accessors. NON_NULL inclusion drops any null field, so a null boxed txBytes or rxBytes, a
 * missing string or a missing address array leaves the output. The primitive counters are always
 * written, zero included. The derived getters take the first IPv4 entry and fall back to IPv6.
 */
package net.ixrelia.saymon.agent.sensor.network.local.stat;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

import lombok.Data;

import net.ixrelia.saymon.agent.net.NetworkAddressInfo;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InterfaceSensorReading {
    private String name;
    private String type;
    private NetworkAddressInfo[] ip4;
    private NetworkAddressInfo[] ip6;

    private String hwaddr;
    private long flags;
    private long metric;
    private long mtu;
    private String description;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    private Long txBytes;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    private long txBytesPeriod;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    private long outgoingBytesPerSecond;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    private Long rxBytes;
    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    private long rxBytesPeriod;

    @Type(ResultFieldMetadata.Type.BYTE_QUANTITY)
    private long incomingBytesPerSecond;
    private long rxPackets;
    private long rxErrors;
    private long rxDropped;
    private long rxOverruns;
    private long rxFrame;

    private long txPackets;
    private long txErrors;
    private long txDropped;
    private long txOverruns;
    private long txCollisions;
    private long txCarrier;

    private long speed;

    /**
     * Prefers the first IPv4 entry, then the first IPv6 entry, and returns null when both arrays
     * are null or empty.
     */
    public String getAddress() {
        if (ip4 != null && ip4.length > 0) {
            return ip4[0].address();
        } else if (ip6 != null && ip6.length > 0) {
            return ip6[0].address();
        }
        return null;
    }

    /**
     * Private, so Jackson's default public-getter detection does not write it. It appears only in
     * toString and falls back to IPv6 the same way getAddress does.
     */
    private String getNetmask() {
        if (ip4 != null && ip4.length > 0) {
            return ip4[0].netmask();
        } else if (ip6 != null && ip6.length > 0) {
            return ip6[0].netmask();
        }
        return null;
    }

    /**
     * Reads only the IPv4 list and never falls back to IPv6, so an interface with only IPv6
     * addresses gives null here.
     */
    private String getBroadcast() {
        if (ip4 != null && ip4.length > 0) {
            return ip4[0].broadcast();
        }
        return null;
    }

    @Override
    public String toString() {
        // Overrides Lombok's toString so the output includes the derived address, netmask and
        // broadcast. Arrays.deepToString prints the address entries instead of array identity
        // hashes.
        return "InterfaceSensorReading(name=" + getName() + ", type=" + getType() + ", getAddress=" + getAddress()
                + ", ip4=" + Arrays.deepToString(getIp4()) + ", ip6=" + Arrays.deepToString(getIp6()) + ", getNetmask="
                + getNetmask() + ", getBroadcast=" + getBroadcast() + ", hwaddr=" + getHwaddr() + ", flags="
                + getFlags() + ", metric=" + getMetric() + ", mtu=" + getMtu() + ", description=" + getDescription()
                + ", txBytes=" + getTxBytes() + ", txBytesPeriod=" + getTxBytesPeriod() + ", outgoingBytesPerSecond="
                + getOutgoingBytesPerSecond() + ", rxBytes=" + getRxBytes() + ", rxBytesPeriod=" + getRxBytesPeriod()
                + ", incomingBytesPerSecond=" + getIncomingBytesPerSecond() + ", rxPackets=" + getRxPackets()
                + ", rxErrors=" + getRxErrors() + ", rxDropped=" + getRxDropped() + ", rxOverruns=" + getRxOverruns()
                + ", rxFrame=" + getRxFrame() + ", txPackets=" + getTxPackets() + ", txErrors=" + getTxErrors()
                + ", txDropped=" + getTxDropped() + ", txOverruns=" + getTxOverruns() + ", txCollisions="
                + getTxCollisions() + ", txCarrier=" + getTxCarrier() + ", speed=" + getSpeed() + ")";
    }

}
