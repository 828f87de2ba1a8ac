/*
 * Holds the settings for one SNMP poll, copied from the DTO: the agent address, the OIDs to read,
 * a v1/v2c community or v3 user credentials, how many OIDs each GET may carry, and whether values
 * become numbers. The OVal annotations record the accepted values, such as ports 1 to 65535 and
 * versions 1, 2c and 3; the class itself checks none of them. Equality and hashing cover every
 * field.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.task.SensorRequest;
import net.sf.oval.constraint.Max;
import net.sf.oval.constraint.MemberOf;
import net.sf.oval.constraint.Min;
import net.sf.oval.constraint.NotBlank;
import net.sf.oval.constraint.NotNull;
import net.sf.oval.constraint.Size;

import org.jetbrains.annotations.Nullable;

public class SnmpRequest implements SensorRequest {

    /**
     * May be null, in which case the sensor polls localhost.
     */
    @NotBlank
    private final String host;

    /**
     * A null port makes the sensor use port 161.
     */
    @Min(1)
    @Max(65535)
    private final Integer port;

    /**
     * Never null, because a missing DTO string becomes an empty list. A trailing dot marks a WALK
     * and two dots mark a GETNEXT.
     */
    @NotNull
    @NotBlank
    @Size(min = 1)
    private final List<String> oidList;

    /**
     * The sensor reads this for any version but 3, and turns null into public.
     */
    private final String community;

    /**
     * Null or an unlisted value makes the sensor fall back to version 1.
     */
    @MemberOf({"1", "2c", "3"})
    private final String snmpVersion;

    /**
     * The v3 user name. When it is null the sensor registers no user and sets no security level.
     */
    private final String securityName;
    private final String authProtocol;
    private final String authPass;
    private final String privProtocol;
    private final String privPass;

    /**
     * The most OIDs per GET PDU. A value of 0 sends all GET OIDs in a single PDU.
     */
    private final int oidListChunkSize;

    /**
     * When false, every value comes back in its string form.
     */
    private final boolean convertResultToNumbers;

    /**
     * Copies the DTO fields as they are, except the OID string, which is split into a list.
     */
    public SnmpRequest(SensorDto.SnmpRequest dto) {
        this.host = dto.host();
        this.port = dto.port();
        this.oidList = Optional.ofNullable(dto.oid())
                .map(SnmpRequest::createOidList)
                .orElse(Collections.emptyList());
        this.oidListChunkSize = dto.snmpMaxGet();
        this.community = dto.community();
        this.snmpVersion = dto.snmpVersion();
        this.securityName = dto.securityName();
        this.authProtocol = dto.authProtocol();
        this.authPass = dto.authPass();
        this.privProtocol = dto.privProtocol();
        this.privPass = dto.privPass();
        this.convertResultToNumbers = dto.convertResultToNumbers();
    }

    /**
     * Splits on single spaces and drops the empty pieces that runs of spaces leave. So
     * "1.3.6.1.2.1.1.3.0  1.3.6.1.2.1.2." gives two entries, and the second keeps its dot.
     */
    private static List<String> createOidList(String spaceSeparatedOidList) {
        return Stream.of(spaceSeparatedOidList.split(" "))
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .collect(Collectors.toList());
    }

    @Nullable
    public String getHost() {
        return host;
    }

    @Nullable
    public Integer getPort() {
        return port;
    }

    @Nullable
    public String getCommunity() {
        return community;
    }

    @Nullable
    public String getSnmpVersion() {
        return snmpVersion;
    }

    @Nullable
    public String getSecurityName() {
        return securityName;
    }

    @Nullable
    public String getAuthProtocol() {
        return authProtocol;
    }

    @Nullable
    public String getAuthPass() {
        return authPass;
    }

    @Nullable
    public String getPrivProtocol() {
        return privProtocol;
    }

    @Nullable
    public String getPrivPass() {
        return privPass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SnmpRequest that = (SnmpRequest) o;
        return oidListChunkSize == that.oidListChunkSize && Objects.equals(host, that.host) && Objects.equals(port, that.port) && Objects.equals(oidList, that.oidList) && Objects.equals(community, that.community) && Objects.equals(snmpVersion, that.snmpVersion) && Objects.equals(securityName, that.securityName) && Objects.equals(authProtocol, that.authProtocol) && Objects.equals(authPass, that.authPass) && Objects.equals(privProtocol, that.privProtocol) && Objects.equals(privPass, that.privPass) && Objects.equals(convertResultToNumbers, that.convertResultToNumbers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, oidList, community, snmpVersion, securityName, authProtocol, authPass, privProtocol, privPass, oidListChunkSize, convertResultToNumbers);
    }

    /**
     * Leaves out community, authPass and privPass; the other fields are printed.
     */
    @Override
    public String toString() {
        return "SnmpRequest{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", oidList=" + oidList +
                ", snmpVersion='" + snmpVersion + '\'' +
                ", securityName='" + securityName + '\'' +
                ", authProtocol='" + authProtocol + '\'' +
                ", privProtocol='" + privProtocol + '\'' +
                ", oidListChunkSize=" + oidListChunkSize +
                ", convertResultToNumbers=" + convertResultToNumbers +
                '}';
    }

    public List<String> getOidList() {
        return oidList;
    }

    public int getOidListChunkSize() {
        return oidListChunkSize;
    }

    public boolean isConvertResultToNumbers() {
        return convertResultToNumbers;
    }

}
