/*
 * Listens on a UDP port for SNMP v1 and v2c traps, and for v3 traps when a USM user is configured.
 * Each trap PDU becomes an SnmpTrapNotification tagged with the agent id; the notification is
 * published, and the trap is then counted. start must run first: it reads the agent id, then opens
 * the session if the configuration asks for traps. close stops the session, and reconfigure stops
 * and restarts it with new settings. The Snmp session lives in one field that only the
 * synchronized start and stop methods change, and null means not listening. Start failures are
 * logged, not thrown, which leaves the receiver stopped.
 */
package net.ixrelia.saymon.agent.snmp;

import java.net.InetAddress;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.ixrelia.saymon.agent.backend.AgentIdDataSource;
import net.ixrelia.saymon.agent.backend.MessagePublisher;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.config.SnmpProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * This component listens for incoming SNMP traps,
 * creates a notification with trap data and
 * publishes it.
 */
public class SnmpTrapReceiver implements AutoCloseable, CommandResponder {

    private static final Logger logger = LoggerFactory.getLogger(SnmpTrapReceiver.class);

    /**
     * This field is not final because reconfigure replaces it; start and stop read it under the
     * object lock.
     */
    private SnmpProperties configuration;

    private final AgentIdDataSource agentIdDataSource;

    private final MessagePublisher messagePublisher;

    private String agentId;

    /**
     * A null value means not listening; the field is assigned only after listen() succeeds.
     */
    private Snmp snmp;

    /**
     * Counts only published traps; the watchdog sensor polls it to derive a rate.
     */
    private final AtomicLong trapsReceived = new AtomicLong(0);

    public SnmpTrapReceiver(SnmpProperties configuration, AgentIdDataSource agentIdDataSource, MessagePublisher messagePublisher) {
        this.configuration = Objects.requireNonNull(configuration, "configuration could not be null");
        this.agentIdDataSource = Objects.requireNonNull(agentIdDataSource, "agentIdDataSource could not be null");
        this.messagePublisher = Objects.requireNonNull(messagePublisher, "messagePublisher could not be null");
    }

    public void start() {
        // The agent id is read before the session opens, so traps published from then on carry it.
        this.agentId = agentIdDataSource.agentId();
        startSnmpIfNecessary();
    }

    @Override
    public void close() {
        stopSnmpIfNecessary();
    }

    public synchronized void reconfigure(SnmpProperties newConfiguration) {
        Objects.requireNonNull(newConfiguration, "newConfiguration could not be null");
        // An equal configuration is a no-op, so the port is not closed and rebound needlessly; the
        // nested stop and start calls reacquire the same lock reentrantly.
        if (!newConfiguration.equals(configuration)) {
            logger.info("Reconfigure receiver.");
            configuration = newConfiguration;
            stopSnmpIfNecessary();
            startSnmpIfNecessary();
        }
    }

    public long trapsReceived() {
        return trapsReceived.get();
    }

    /**
     * Does nothing when traps are disabled or a session already exists, so repeated calls cannot
     * open a second listener.
     */
    private synchronized void startSnmpIfNecessary() {
        if (configuration.receiveTraps() && snmp == null) {
            try {
                MessageDispatcher messageDispatcher = new MessageDispatcherImpl();

                // v1 and v2c processing is registered unconditionally; v3 is added below only if a
                // user name is set.
                messageDispatcher.addMessageProcessingModel(new MPv1());
                messageDispatcher.addMessageProcessingModel(new MPv2c());

                // SNMPv1 and SNMPv2c do not support the notion of user,
                // USM is configured for SNMPv3 only.

                Optional<String> usmUserProperty = configuration.usmUser();
                if (usmUserProperty.isPresent()) { // TODO: review this logic

                    // TODO: configure authentication protocol (MD5, SHA)?

                    SecurityProtocols securityProtocols = SecurityProtocols.getInstance();
                    // Only MD5 authentication and AES-128 privacy are registered here, matching
                    // the protocols used for the users below, in the process-wide registry.
                    securityProtocols.addAuthenticationProtocol(new AuthMD5());
                    securityProtocols.addPrivacyProtocol(new PrivAES128());

                    byte[] localEngineID = MPv3.createLocalEngineID();
                    USM usm = new USM(securityProtocols, new OctetString(localEngineID), 0);
                    usm.setEngineDiscoveryEnabled(true);

                    // noAuthNoPriv
                    UsmUser user = new UsmUser(new OctetString(usmUserProperty.get()), null, null, null, null);
                    // Security levels are built in order, and each is added only when the password
                    // for the previous level is present.
                    usm.addUser(user);

                    Optional<String> usmAuthenticationPasswordProperty = configuration.usmAuthenticationPassword();
                    if (usmAuthenticationPasswordProperty.isPresent()) {
                        // authNoPriv
                        user = new UsmUser(
                                new OctetString(usmUserProperty.get()),
                                AuthMD5.ID,
                                new OctetString(usmAuthenticationPasswordProperty.get()),
                                null,
                                null);
                        usm.addUser(user);

                        Optional<String> usmPrivacyPasswordProperty = configuration.usmPrivacyPassword();
                        if (usmPrivacyPasswordProperty.isPresent()) {
                            // authPriv
                            user = new UsmUser(
                                    new OctetString(usmUserProperty.get()),
                                    AuthMD5.ID,
                                    new OctetString(usmAuthenticationPasswordProperty.get()),
                                    PrivAES128.ID,
                                    new OctetString(usmPrivacyPasswordProperty.get()));
                            usm.addUser(user);
                        } else {
                            logger.warn("SNMPv3 USM privacy (encryption) password is not configured. Receiver will support noAuthNoPriv and authNoPriv security modes only.");
                        }
                    } else {
                        logger.warn("SNMPv3 USM authentication password is not configured. Receiver will support noAuthNoPriv security mode only.");
                    }

                    // The receiver's MPv3 has security models of its own, which no other SNMP
                    // session in the process changes.
                    SecurityModels securityModels = SecurityModels.getCollection(new SecurityModel[]{usm});

                    // MPv3 gets the same engine id as the USM, so both agree on this receiver's
                    // identity.
                    MPv3 mpv3 = new MPv3(localEngineID, null, securityProtocols, securityModels, CounterSupport.getInstance());
                    messageDispatcher.addMessageProcessingModel(mpv3);
                } else {
                    logger.warn("SNMPv3 user is not configured. Trap receiver will not support SNMP v3 traps.");
                }

                // The transport binds all local addresses on the configured port.
                TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping(
                        new UdpAddress(IpAddress.ANY_IPADDRESS, configuration.listenPort()));

                Snmp snmp = new Snmp(messageDispatcher, transport);
                // The responder is registered before listen(), so no incoming message is
                // dispatched without it.
                snmp.addCommandResponder(this);
                snmp.listen();

                // Must not set this.snmp before it's fully prepared.
                this.snmp = snmp;

                // getListenAddress shows the address actually bound.
                logger.info("SNMP trap receiver is listening on {}.", transport.getListenAddress());
            } catch (Exception ex) {
                // Any failure leaves snmp null; a later reconfigure with a different configuration
                // tries again.
                logger.warn("Can't start receiver.", ex);
            }
        }
    }

    private synchronized void stopSnmpIfNecessary() {
        // finally clears the field even if close fails, so the next start builds a fresh session.
        if (snmp != null) {
            try {
                snmp.removeCommandResponder(this);
                snmp.close();
                logger.info("SNMP trap receiver stopped.");
            } catch (Exception ex) {
                logger.warn("Can't stop receiver.", ex);
            } finally {
                snmp = null;
            }
        }
    }

    //
    // CommandResponder implementation.
    //

    @Override
    public void processPdu(CommandResponderEvent trapEvent) {
        PDU pdu = trapEvent.getPDU();
        // Events without a PDU are ignored.
        if (pdu == null) {
            return;
        }
        try {
            // snmp4j's UDP addresses are IpAddress subclasses; a failed cast here is caught below
            // and logged.
            InetAddress senderAddress = ((IpAddress) trapEvent.getPeerAddress()).getInetAddress();
            SnmpTrapNotification trapNotification;
            // V1TRAP carries the originating agent address, enterprise OID and generic/specific
            // codes in a PDUv1. v2c and v3 traps share the TRAP type and carry only variable
            // bindings. Every other type, including INFORM, is ignored with no response.
            if (pdu.getType() == PDU.V1TRAP) {
                logger.atDebug().addKeyValue("snmp", trapEvent).log("Received SNMP v1 trap." );
                PDUv1 pduv1 = (PDUv1) pdu;
                trapNotification = SnmpTrapNotification.v1(
                        agentId,
                        senderAddress,
                        pduv1.getAgentAddress().getInetAddress(),
                        pduv1.getEnterprise(),
                        pduv1.getGenericTrap(),
                        pduv1.getSpecificTrap(),
                        pduv1.getVariableBindings());
            } else if (pdu.getType() == PDU.TRAP) {
                logger.atDebug().addKeyValue("snmp", trapEvent).log("Received SNMP v2c/v3 trap." );
                trapNotification = SnmpTrapNotification.v2c(agentId, senderAddress, pdu.getVariableBindings());
            } else {
                logger.atDebug().addKeyValue("snmp", trapEvent).log("Ignore non-trap SNMP message." );
                trapNotification = null;
            }

            // The counter is incremented only after publish returns, so a trap whose publish
            // throws is never counted.
            if (trapNotification != null) {
                messagePublisher.publish(trapNotification);
                trapsReceived.incrementAndGet();
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so snmp4j keeps dispatching later messages.
            logger.atWarn().addKeyValue("snmp", trapEvent).log("Failed to publish trap notification.", ex);
        }
    }
}
