/*
 * Performs one SNMP GET for the single OID in an SnmpPayload and returns the response bindings as
 * a map from dotted OID string to value string. getReadings opens a UDP transport and session,
 * then builds either a v3 user-based target with a scoped PDU or a community target with a plain
 * PDU. It sends the request and rejects the answer on a null event, a null PDU, a non-zero error
 * status or a report OID found by checkSpecialOids. The parse helpers turn payload strings into
 * snmp4j constants, and getSecurityLevel derives the v3 level from which protocols resolved.
 * Session and transport are closed in finally blocks, and IO and number-format failures are
 * rethrown as SensorException.
 */
package net.ixrelia.saymon.agent.sensor.snmp;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.task.SnmpPayload;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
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
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Holds one payload per instance; each getReadings call creates and closes its own transport and
 * session, so no network state is kept between calls.
 */
class SnmpGetSensor implements Sensor {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SnmpPayload payload;

    SnmpGetSensor(final SnmpPayload payload) {
        this.payload = payload;
    }

    @Override
    public Map<String, Object> getReadings() throws SensorException {
        // Declared outside the try so the outer finally can close it even when listening or later
        // setup fails.
        TransportMapping transport = null;

        try {
            transport = new DefaultUdpTransportMapping();
            // The transport must be listening before the request is sent, or responses arriving on
            // its local UDP port are not received.
            transport.listen();
            Snmp snmp = new Snmp(transport);
            AbstractTarget target;
            PDU pdu;

            // Missing or unrecognised version strings parse to null and fall back to version 1, so
            // "2" or null takes the community branch below.
            Integer snmpVersion = MoreObjects.firstNonNull(parseSnmpVersion(payload.getSnmpVersion()), SnmpConstants.version1);

            if (snmpVersion == SnmpConstants.version3) {
                target = new UserTarget();

                // The session's MPv3 gets security models of its own, so a concurrent v3 call
                // cannot replace this call's USM and its user.
                OctetString localEngineId = new OctetString(MPv3.createLocalEngineID());
                // The USM is created with this session's own local engine ID and an engine boots
                // value of 0.
                USM usm = new USM(SecurityProtocols.getInstance(), localEngineId, 0);
                SecurityModels securityModels = SecurityModels.getCollection(new SecurityModel[]{usm});
                ((MPv3) snmp.getMessageProcessingModel(MPv3.ID)).setSecurityModels(securityModels);

                String securityNameString = payload.getSecurityName();
                OctetString securityName = null;
                // Without a security name no user is added and the target keeps its default
                // security name and level.
                if (securityNameString != null) {
                    securityName = new OctetString(securityNameString);

                    OID authProtocol = parseAuthProtocol(payload.getAuthProtocol());
                    OID privProtocol = parsePrivProtocol(payload.getPrivProtocol());
                    // A null auth and null priv give NOAUTH_NOPRIV, auth "sha" with null priv
                    // gives AUTH_NOPRIV, and any resolved priv protocol gives AUTH_PRIV.
                    int securityLevel = getSecurityLevel(authProtocol, privProtocol);

                    target.setSecurityLevel(securityLevel);
                    target.setSecurityName(securityName);

                    String authPassphraseString = payload.getAuthPass();
                    OctetString authPassphrase;
                    authPassphrase = authPassphraseString == null ? null : new OctetString(authPassphraseString);

                    String privPassphraseString = payload.getPrivPass();
                    OctetString privPassphrase;
                    privPassphrase = privPassphraseString == null ? null : new OctetString(privPassphraseString);

                    // The user is keyed by the same security name set on the target, which is how
                    // the session finds the credentials for this request.
                    snmp.getUSM().addUser(securityName,
                            new UsmUser(securityName,
                                    authProtocol,
                                    authPassphrase,
                                    privProtocol,
                                    privPassphrase));

                    securityModels.addSecurityModel(new TSM(localEngineId, false));
                }

                pdu = new ScopedPDU();
            } else {
                CommunityTarget communityTarget = new CommunityTarget();
                // The payload community is used when present, otherwise the default constant.
                communityTarget.setCommunity(new OctetString(MoreObjects.firstNonNull(payload.getCommunity(), Constants.Snmp.DEFAULT_COMMUNITY)));
                pdu = new PDU();

                target = communityTarget;
            }

            // Applied after the branch so both target kinds get the version, with the same
            // version-1 fallback as above.
            target.setVersion(MoreObjects.firstNonNull(parseSnmpVersion(payload.getSnmpVersion()), SnmpConstants.version1));
            UdpAddress targetAddress = new UdpAddress(
                    MoreObjects.firstNonNull(payload.getHost(), "localhost")
                            + '/' + MoreObjects.firstNonNull(payload.getPort(), Constants.Snmp.DEFAULT_PORT));
            target.setAddress(targetAddress);
            // With two retries an unresponsive agent is sent up to three requests before the call
            // gives up.
            target.setRetries(2);
            target.setTimeout(Constants.Snmp.GET_TIMEOUT);

            // Exactly one binding is requested, so the response normally carries one binding as
            // well.
            pdu.add(new VariableBinding(new OID(payload.getOid())));
            pdu.setType(PDU.GET);
            pdu.setRequestID(new Integer32(1));

            try {
                logger.info("SNMP GET (payload={})", payload);
                // Synchronous call: it blocks until a response arrives or every retry has timed
                // out.
                ResponseEvent response = snmp.get(pdu, target);

                if (response == null) {
                    throw new SensorException("SNMP Agent timeout");
                }

                PDU resp = response.getResponse();

                logger.info("SNMP GET response (payload={}, response={})", payload, resp);

                // snmp4j reports a timeout as an event whose response PDU is null.
                if (resp == null) {
                    throw new SensorException("Response PDU is null");
                }

                int errorStatus = resp.getErrorStatus();

                // The message combines the status text with its code and the index of the failing
                // binding, in the form "<text> (code: 2, index: 1)".
                if (errorStatus != PDU.noError) {
                    throw new SensorException(resp.getErrorStatusText()
                            + " (code: " + errorStatus
                            + ", index: " + resp.getErrorIndex() + ')');
                }

                // A v3 agent can answer with a report whose error status is noError, so it passes
                // the check above; its first binding then names the failing counter, and that case
                // is caught here.
                checkSpecialOids(resp);

                Map<String, Object> resultMap = new HashMap<>();

                // Values are stored as their string form, so the map holds only strings whatever
                // the SNMP type.
                for (Object aVariableBinding : resp.getVariableBindings()) {
                    VariableBinding varBinding = (VariableBinding)aVariableBinding;
                    resultMap.put(varBinding.getOid().toString(), varBinding.getVariable().toString());
                }

                return resultMap;
            } finally {
                // The session is closed here, before the outer finally closes the transport.
                snmp.close();
            }
        } catch (IOException ioe) {
            throw new SensorException(ioe);
        } catch (NumberFormatException nfe) {
            // A NumberFormatException from setup or the request is wrapped like IO failures, so
            // callers only see SensorException.
            throw new SensorException(nfe);
        } finally {
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ioe) {
                    // A close failure is only logged so it cannot replace the result or the
                    // exception already propagating.
                    logger.error("Failed to close SNMP transport: {}", ExceptionUtils.getRootCauseMessage(ioe));
                }
            }
        }
    }

    /**
     * Matching is exact and case-sensitive: only "1", "2c" and "3" are recognised, so "v3" or "2"
     * give null.
     */
    private @Nullable Integer parseSnmpVersion(@Nullable String versionString) {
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
     * @param parseAuthString Auth protocol name; "md5" or "sha".
     * @return {@link AuthMD5#ID} if "md5", {@link AuthSHA#ID} if "sha", else null.
     */
    private @Nullable OID parseAuthProtocol(@Nullable String parseAuthString) {
        if (parseAuthString == null) {
            return null;
        } else if (parseAuthString.equals("md5")) {
            return AuthMD5.ID;
        } else if (parseAuthString.equals("sha")) {
            return AuthSHA.ID;
        } else {
            return null;
        }
    }

    /**
     * "aes" is accepted as an alias for "aes128"; matching is case-sensitive and any other value
     * gives null, which makes the user have no privacy protocol.
     */
    private @Nullable OID parsePrivProtocol(@Nullable String parsePrivString) {
        if (parsePrivString == null) {
            return null;
        } else if (parsePrivString.equals("des")) {
            return PrivDES.ID;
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

    private int getSecurityLevel(@Nullable OID authProtocol, @Nullable OID privProtocol) {
        if (authProtocol == null && privProtocol == null) {
            return SecurityLevel.NOAUTH_NOPRIV;
        } else if (privProtocol == null) {
            return SecurityLevel.AUTH_NOPRIV;
        } else {
            return SecurityLevel.AUTH_PRIV;
        }
    }

    private void checkSpecialOids (PDU resp) throws SensorException {
        // Only the first binding is inspected, because that is where a report carries the counter
        // OID; a normal response whose first OID matches none of these passes through.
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
