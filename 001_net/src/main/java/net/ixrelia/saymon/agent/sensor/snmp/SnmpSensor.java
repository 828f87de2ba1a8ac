/*
 * Polls one SNMP agent over UDP for the OIDs in an SnmpRequest and returns a map, sorted by OID
 * string, from each returned OID to its value. getReadings validates the request, sorts the OIDs
 * by suffix into GET, WALK and GETNEXT groups, and opens a per-call RequestCtx with the transport,
 * target and Snmp session. It then runs the chunked GETs, each walk and at most one GETNEXT on
 * that session, in that order, and closes the session whether they succeed or fail. handleResponse
 * and checkSpecialOids turn agent errors into SensorExceptions, and unpackVariable renders each
 * value as a string or, on request, a number.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.TSM;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * Each instance serves one request. No SNMP state outlives a getReadings call, since the context
 * is created and closed inside it.
 */
class SnmpSensor implements Sensor {

    private static final Logger logger = LoggerFactory.getLogger(SnmpSensor.class);

    private final SnmpRequest payload;

    SnmpSensor(SnmpRequest payload) {
        this.payload = payload;
    }

    // OID suffix selects the operation: none - GET, "." - WALK, ".." - GETNEXT
    static Predicate<String> snmpGetSuffixPredicate = oid -> !oid.endsWith(".");
    /**
     * Matches exactly one trailing dot. The second test keeps GETNEXT OIDs out, so every OID falls
     * into exactly one of the three groups.
     */
    static Predicate<String> snmpWalkSuffixPredicate = oid -> oid.endsWith(".") && !oid.endsWith("..");
    static Predicate<String> snmpGetNextSuffixPredicate = oid -> oid.endsWith("..");

    @Override
    public Map<String, Object> getReadings() throws SensorException {
        // For version 3, an authPass under 8 characters fails here, before any socket is opened.
        // Versions 1 and 2c never use the passphrase.
        Optional.ofNullable(this.payload.getAuthPass())
                .ifPresent(authPass -> {
                    if ("3".equals(this.payload.getSnmpVersion()) && authPass.length() < 8) {
                        throw new SensorException("authPass MUST be at least 8 bytes long (RFC3414 §11.2)");
                    }
                });

        if (payload.getOidList().isEmpty()) {
            throw new SensorException("Empty OIDs");
        }

        // Entries are ordered by OID string, not numerically, so 1.3.6.1.2.1.10 comes before
        // 1.3.6.1.2.1.2. Later operations overwrite earlier values for the same OID.
        var result = new TreeMap<String, Object>();

        var chunkSize = payload.getOidListChunkSize();

        var getOIDs = payload.getOidList().stream()
                .filter(snmpGetSuffixPredicate)
                .toList();

        // One dot is cut off, so "1.3.6.1.2.1.2." walks the subtree under 1.3.6.1.2.1.2.
        var walkOIDs = payload.getOidList().stream()
                .filter(snmpWalkSuffixPredicate)
                .map(s -> s.substring(0, s.length() - 1))
                .toList();

        // Two dots are cut off, so "1.3.6.1.2.1.1.." asks for the OID that follows 1.3.6.1.2.1.1.
        var getNextOIDs = payload.getOidList().stream()
                .filter(snmpGetNextSuffixPredicate)
                .map(s -> s.substring(0, s.length() - 2))
                .toList();

        // Only the first GETNEXT OID is sent; the others are dropped after this warning.
        if (getNextOIDs.size() > 1) {
            logger.warn("GETNEXT use the first OID from requested");
            getNextOIDs = List.of(
                    getNextOIDs.get(0)
            );
        }

        RequestCtx ctx = null;

        try {
            ctx = RequestCtx.create(payload);

            if (!getOIDs.isEmpty()) {
                if (chunkSize == 0) {
                    doSnmpGet(ctx, getOIDs, result);
                } else {
                    // With 5 OIDs and chunkSize 2, three GETs go out carrying 2, 2 and 1 OIDs. A
                    // failing chunk ends the whole call through the outer catch.
                    var chunks = createOIDChunks(getOIDs, chunkSize);
                    for (var chunk : chunks) {
                        doSnmpGet(ctx, chunk, result);
                    }
                }
            }

            if (!walkOIDs.isEmpty()) {
                // Walks run one at a time. A walk that yields no events throws, which skips the
                // remaining walks and the GETNEXT.
                for (var oid : walkOIDs) {
                    doSnmpWalk(ctx, oid, result);
                }
            }

            if (!getNextOIDs.isEmpty()) {
                // Unlike a GET or WALK failure, a GETNEXT failure is only logged, so the values
                // gathered so far are still returned.
                try {
                    doSnmpGetNext(ctx, getNextOIDs, result);
                } catch (Exception e) {
                    handleException(e);
                }
            }

        } catch (Exception e) {
            // Every failure is wrapped again, including a SensorException thrown above, so the
            // original becomes the cause of the new exception.
            throw new SensorException(e);
        } finally {
            if (ctx != null) {
                try {
                    // A close failure is only logged, so it never replaces the result or an
                    // exception that is already being thrown.
                    ctx.snmp().close();
                } catch (IOException e) {
                    handleException(e);
                }
            }
        }

        return result;
    }

    /**
     * With debug enabled, the stack trace is logged at error level; otherwise only the message is
     * logged, at warn.
     */
    private static void handleException(Exception e) {
        if (logger.isDebugEnabled()) {
            logger.error(e.getMessage(), e);
        } else {
            logger.warn(e.getMessage());
        }
    }

    /**
     * Sends all given OIDs in one GET PDU built for the context's version, then merges the
     * returned bindings into result.
     */
    private void doSnmpGet(RequestCtx ctx, List<String> oidList, Map<String, Object> result) throws Exception {
        var pdu = DefaultPDUFactory.createPDU(ctx.version());
        for (String oid : oidList) {
            pdu.add(new VariableBinding(
                    new OID(oid)
            ));
        }

        logger.debug("SNMP GET (oidList={})", oidList);
        // Blocks until a reply arrives or the target's timeout and retries run out. handleResponse
        // then checks the event layer by layer.
        ResponseEvent<UdpAddress> response = ctx.snmp().get(pdu, ctx.target());
        result.putAll(
                handleResponse(response)
        );
    }

    /**
     * Follows the same flow as doSnmpGet, but the agent answers with the binding that follows each
     * OID in its tree, and that following OID becomes the key.
     */
    private void doSnmpGetNext(RequestCtx ctx, List<String> oidList, Map<String, Object> result) throws Exception {
        var pdu = DefaultPDUFactory.createPDU(ctx.version());
        for (String oid : oidList) {
            pdu.add(new VariableBinding(
                    new OID(oid)
            ));
        }

        logger.debug("SNMP GETNEXT (oidList={})", oidList);
        ResponseEvent<UdpAddress> response = ctx.snmp().getNext(pdu, ctx.target());
        result.putAll(
                handleResponse(response)
        );
    }

    private static final DefaultPDUFactory defaultPDUFactory = new DefaultPDUFactory();

    /**
     * Walks the subtree under oid with TreeUtils and puts every returned binding into result.
     * Failed events are logged and skipped, but a walk with no events at all throws.
     */
    private void doSnmpWalk(RequestCtx ctx, String oid, Map<String, Object> result) {
        var treeUtils = new TreeUtils(ctx.snmp(), defaultPDUFactory);
        List<TreeEvent> events = treeUtils.walk(ctx.target(), new OID[]{new OID(oid)});

        if (events == null || events.isEmpty()) {
            throw new SensorException("Tree events is empty");
        }

        // Null events and null bindings are passed over, so one gap does not lose the bindings of
        // other events.
        for (TreeEvent event : events) {
            if (event == null) {
                continue;
            }
            if (event.isError()) {
                logger.error("Error: table OID ["
                        + oid + "] " + event.getErrorMessage());
                continue;
            }

            VariableBinding[] varBindings = event.getVariableBindings();
            if (varBindings == null) {
                continue;
            }
            for (VariableBinding varBinding : varBindings) {
                if (varBinding == null) {
                    continue;
                }

                // Keys are the full returned OIDs, so walking 1.3.6.1.2.1.2.2 yields keys such as
                // 1.3.6.1.2.1.2.2.1.2.1.
                result.put(varBinding.getOid().toString(), unpackVariable(varBinding.getVariable()));
            }
        }
    }

    /**
     * Per-call bundle of the resolved version, the UDP transport, the target and the session.
     * getReadings closes only snmp(), and closing an SNMP4J session also closes the transports it
     * was built on.
     */
    private record RequestCtx(
            int version,
            TransportMapping<? extends UdpAddress> transport,
            AbstractTarget<UdpAddress> target,
            Snmp snmp
    ) {
        private static RequestCtx create(SnmpRequest payload) throws IOException {
            // Null or unknown version strings mean SNMPv1. createTarget resolves the version the
            // same way, so the target and the PDUs agree.
            var version = MoreObjects.firstNonNull(
                    parseSnmpVersion(payload.getSnmpVersion()),
                    SnmpConstants.version1
            );
            TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
            Snmp snmp = new Snmp(transport);
            try {
                AbstractTarget<UdpAddress> target = createTarget(snmp, payload);
                target.setVersion(version);
                String address = String.format("%s/%d",
                        MoreObjects.firstNonNull(payload.getHost(), "localhost"),
                        MoreObjects.firstNonNull(payload.getPort(), 161)
                );
                target.setAddress(new UdpAddress(address));
                // One try plus two retries at 3000 ms each let a single request wait about 9
                // seconds before it gives up.
                target.setRetries(2);
                target.setTimeout(3000);
                transport.listen();
                return new RequestCtx(version, transport, target, snmp);
            } catch (IOException | RuntimeException e) {
                // The transport's socket is already bound: no context is returned to close it.
                snmp.close();
                throw e;
            }
        }

        /**
         * Builds a UserTarget with a session-private USM for version 3, and a CommunityTarget with
         * the community defaulting to public for every other version.
         */
        private static AbstractTarget<UdpAddress> createTarget(Snmp snmp, SnmpRequest payload) {
            var snmpVersion = MoreObjects.firstNonNull(
                    parseSnmpVersion(payload.getSnmpVersion()),
                    SnmpConstants.version1
            );
            if (snmpVersion == SnmpConstants.version3) {
                final UserTarget<UdpAddress> target = new UserTarget<>();
                // The session's MPv3 gets security models of its own, so the user added below
                // stays in this session.
                var localEngineId = new OctetString(MPv3.createLocalEngineID());
                var usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
                ((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).setSecurityModels(
                        SecurityModels.getCollection(new SecurityModel[]{usm, new TSM(localEngineId, false)}));

                String securityNameString = payload.getSecurityName();
                // Without a security name, the v3 target is returned bare: no security level, no
                // name and no registered user.
                if (securityNameString == null) {
                    return target;
                }
                var securityName = new OctetString(securityNameString);

                var authProtocol = parseAuthProtocol(payload.getAuthProtocol());
                var privProtocol = parsePrivProtocol(payload.getPrivProtocol());
                var securityLevel = getSecurityLevel(authProtocol, privProtocol);

                target.setSecurityLevel(securityLevel);
                target.setSecurityName(securityName);

                // A missing passphrase stays null in the UsmUser rather than becoming an empty
                // string.
                var authPassphrase = Optional.ofNullable(payload.getAuthPass())
                        .map(OctetString::new)
                        .orElse(null);
                var privPassphrase = Optional.ofNullable(payload.getPrivPass())
                        .map(OctetString::new)
                        .orElse(null);

                UsmUser usmUser = new UsmUser(
                        securityName,
                        authProtocol,
                        authPassphrase,
                        privProtocol,
                        privPassphrase
                );

                snmp.getUSM().addUser(securityName, usmUser);

                return target;
            }

            CommunityTarget<UdpAddress> target = new CommunityTarget<>();
            target.setCommunity(new OctetString(
                    MoreObjects.firstNonNull(payload.getCommunity(), "public")
            ));
            return target;
        }
    }

    /**
     * Turns one GET or GETNEXT event into an OID-to-value map. It throws at the first failing
     * layer: no event, a transport error, no response PDU, a nonzero error status, and then a
     * report OID in the first binding.
     */
    private Map<String, Object> handleResponse(ResponseEvent<UdpAddress> response) throws SensorException {
        if (response == null) {
            throw new SensorException("SNMP Agent timeout");
        }

        if (response.getError() != null) {
            throw new SensorException(response.getError().getMessage());
        }

        var resp = response.getResponse();
        logger.debug("SNMP GET response (payload={}, response={})", payload, resp);
        if (resp == null) {
            throw new SensorException("Response PDU is null");
        }

        var errorStatus = resp.getErrorStatus();
        // The message carries the agent's status text, the numeric code and the index of the
        // binding it blames.
        if (errorStatus != 0) {
            throw new SensorException(
                    resp.getErrorStatusText()
                            + " (code: "
                            + errorStatus
                            + ", index: "
                            + resp.getErrorIndex() + ")");
        }

        // A report PDU that passes the status check above is still caught here by its OID.
        checkSpecialOids(resp);

        var result = new HashMap<String, Object>();
        for (VariableBinding varBinding : resp.getVariableBindings()) {
            result.put(varBinding.getOid().toString(), unpackVariable(varBinding.getVariable()));
        }

        return result;
    }

    /**
     * Cuts the list into consecutive chunks of chunkSize, with the last one possibly shorter, so 7
     * OIDs with size 3 give chunks of 3, 3 and 1.
     */
    private static List<List<String>> createOIDChunks(List<String> sourceList, int chunkSize) {
        List<List<String>> result = new ArrayList<>();
        var iter = sourceList.iterator();
        var chunk = new ArrayList<String>();

        while (iter.hasNext()) {
            chunk.add(iter.next());
            if (chunk.size() == chunkSize) {
                // A copy is stored because chunk is cleared and refilled for the next group.
                result.add(new ArrayList<>(chunk));
                chunk.clear();
            }
        }

        if (!chunk.isEmpty()) {
            // The last partial chunk is never cleared, so it is added without a copy.
            result.add(chunk);
        }

        return result;
    }

    /**
     * With conversion off, every value is its toString. With it on, Integer32 gives an Integer,
     * and UnsignedInteger32 and its subclasses such as Counter32, Gauge32 and TimeTicks give a
     * Long. Counter64 gives a long, and anything else, such as an OctetString, stays a string.
     */
    private Object unpackVariable(Variable variable) {
        if (!payload.isConvertResultToNumbers()) {
            return variable.toString();
        }

        if (variable instanceof Integer32 integer32) {
            return integer32.toInt();
        }
        if (variable instanceof UnsignedInteger32 unsignedInteger32) {
            // toLong keeps the unsigned range, so 4294967295 stays positive instead of wrapping to
            // -1.
            return unsignedInteger32.toLong();
        }
        if (variable instanceof Counter64 counter64) {
            return counter64.toLong();
        }
        return variable.toString();
    }

    /**
     * Requires an exact, case-sensitive match. "v2c" or "2" give null, and callers then fall back
     * to version 1.
     */
    @Nullable
    private static Integer parseSnmpVersion(@Nullable String versionString) {
        if ("1".equals(versionString)) {
            return SnmpConstants.version1;
        } else if ("2c".equals(versionString)) {
            return SnmpConstants.version2c;
        } else if ("3".equals(versionString)) {
            return SnmpConstants.version3;
        } else {
            return null;
        }
    }

    /**
     * The match is case-insensitive, so "SHA256" maps to HMAC192SHA256. An unknown name gives
     * null, the same as no name, and the security level then counts it as no auth.
     */
    @Nullable
    private static OID parseAuthProtocol(@Nullable String parseAuthString) {
        parseAuthString = (parseAuthString != null) ? parseAuthString.toLowerCase() : null;

        if (null == parseAuthString) {
            return null;
        } else if (parseAuthString.equals("md5")) {
            return AuthMD5.ID;
        } else if (parseAuthString.equals("sha")) {
            return AuthSHA.ID;
        } else if (parseAuthString.equals("sha224")) {
            return AuthHMAC128SHA224.ID;
        } else if (parseAuthString.equals("sha256")) {
            return AuthHMAC192SHA256.ID;
        } else if (parseAuthString.equals("sha384")) {
            return AuthHMAC256SHA384.ID;
        } else if (parseAuthString.equals("sha512")) {
            return AuthHMAC384SHA512.ID;
        } else {
            return null;
        }
    }

    /**
     * Also case-insensitive, with "aes" as an alias of AES-128. An unknown name gives null, which
     * is read as no privacy.
     */
    @Nullable
    private static OID parsePrivProtocol(@Nullable String parsePrivString) {
        parsePrivString = (parsePrivString != null) ? parsePrivString.toLowerCase() : null;

        if (null == parsePrivString) {
            return null;
        } else if (parsePrivString.equals("des")) {
            return PrivDES.ID;
        } else if (parsePrivString.equals("3des")) {
            return Priv3DES.ID;
        } else if (parsePrivString.equals("aes128") || parsePrivString.equals("aes")) {
            return PrivAES128.ID;
        } else if (parsePrivString.equals("aes192")) {
            return PrivAES192.ID;
        } else if (parsePrivString.equals("aes256")) {
            return PrivAES256.ID;
        } else {
            return null;
        }
    }

    /**
     * Any privacy protocol yields authPriv, even when no auth protocol parsed. Otherwise an auth
     * protocol alone yields authNoPriv, and neither yields noAuthNoPriv.
     */
    private static int getSecurityLevel(@Nullable OID authProtocol, @Nullable OID privProtocol) {
        if (authProtocol == null && privProtocol == null) {
            return SecurityLevel.NOAUTH_NOPRIV;
        } else if (privProtocol == null) {
            return SecurityLevel.AUTH_NOPRIV;
        } else {
            return SecurityLevel.AUTH_PRIV;
        }
    }

    /**
     * Looks only at the first binding, where a security report carries its counter OID, and throws
     * a readable reason for each known counter.
     */
    private static void checkSpecialOids(PDU resp) throws SensorException {
        VariableBinding vb = resp.get(0);

        OID oid = vb.getOid();
        if (SnmpConstants.usmStatsUnsupportedSecLevels.equals(oid)) {
            throw new SensorException("Unsupported Security Level.");
        }

        if (SnmpConstants.usmStatsNotInTimeWindows.equals(oid)) {
            throw new SensorException("Message not within time window.");
        }

        if (SnmpConstants.usmStatsUnknownUserNames.equals(oid)) {
            throw new SensorException("Unknown user name.");
        }

        if (SnmpConstants.usmStatsUnknownEngineIDs.equals(oid)) {
            throw new SensorException("Unknown engine id.");
        }

        if (SnmpConstants.usmStatsWrongDigests.equals(oid)) {
            throw new SensorException("Wrong digest.");
        }

        if (SnmpConstants.usmStatsDecryptionErrors.equals(oid)) {
            throw new SensorException("Decryption error.");
        }

        if (SnmpConstants.snmpUnknownSecurityModels.equals(oid)) {
            throw new SensorException("Unknown security model.");
        }

        if (SnmpConstants.snmpInvalidMsgs.equals(oid)) {
            throw new SensorException("Invalid message.");
        }

        if (SnmpConstants.snmpUnknownPDUHandlers.equals(oid)) {
            throw new SensorException("Unknown PDU handler.");
        }

        if (SnmpConstants.snmpUnavailableContexts.equals(oid)) {
            throw new SensorException("Unavailable context.");
        }

        if (SnmpConstants.snmpUnknownContexts.equals(oid)) {
            throw new SensorException("Unknown context.");
        }
    }

}
