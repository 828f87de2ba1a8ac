/*
 * Listens for SNMP v1 and v2c messages on a UDP port taken from configuration. Traps and informs
 * are posted to the event bus as SnmpTrapEvent for SnmpTrapHandler. The listener starts in
 * postConstruct when configuration enables it. A ConfigurationChangeEvent carrying
 * agent.snmpTrapEnabled can later start or stop it. The started flag records which state it is in.
 * start wires transport, thread pool, dispatcher and Snmp together with this object as the command
 * responder, and stop closes them.
 */
package net.ixrelia.saymon.agent.snmp;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.connection.AgentConfigurationException;
import net.ixrelia.saymon.agent.event.ConfigurationChangeEvent;
import net.ixrelia.saymon.agent.event.SnmpTrapEvent;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnmpTrapReceiver implements CommandResponder {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * These PDU types are forwarded to the event bus; an inform is forwarded and answered, and
     * everything else is answered or ignored in processPdu.
     */
    private final Set<Integer> trapPduTypes = ImmutableSet.<Integer>builder().
            add(PDU.TRAP).
            add(PDU.V1TRAP).
            build();


    private final AgentConfiguration config;
    private final EventBus eventBus;

    private AbstractTransportMapping transport;
    private ThreadPool threadPool;
    private Snmp snmp;

    /**
     * Volatile because it is written in start and stop but read from event-bus threads and through
     * isStarted.
     */
    private volatile boolean started;

    @Autowired
    public SnmpTrapReceiver(AgentConfiguration config, EventBus eventBus) {
        this.config = config;
        this.eventBus = eventBus;
    }

    @PostConstruct
    private void postConstruct() throws SnmpException, AgentConfigurationException {
        if (config.isSnmpTrapEnabled()) {
            start();
        }
        eventBus.register(this);
    }

    @PreDestroy
    private void preDestroy() throws SnmpException, AgentConfigurationException {
        if (config.isSnmpTrapEnabled()) {
            stop();
        }
        eventBus.unregister(this);
    }

    @Subscribe
    public void onConfigurationChange(ConfigurationChangeEvent req) throws SnmpException, AgentConfigurationException {
        // Without this option the listener is left as it is, since the change concerns other
        // settings.
        Optional<String> trapEnabledOpt = req.getOption("agent.snmpTrapEnabled");
        if (!trapEnabledOpt.isPresent()) {
            return;
        }

        // parseBoolean treats any text other than a case-insensitive "true" as false, so a value
        // like "yes" stops a running listener.
        boolean newValue = Boolean.parseBoolean(trapEnabledOpt.get());
        // Only a change of state acts: enabling an already started listener does not restart it,
        // and disabling a stopped one does nothing.
        if (newValue && !started) {
            logger.info("Starting SNMP trap listener by configuration change request...");
            start();
        } else if (!newValue && started) {
            logger.info("Stopping SNMP trap listener by configuration change request...");
            stop();
        }

    }

    public void start() throws SnmpException, AgentConfigurationException {
        try {
            // The listen port comes from configuration. An IOException here or below triggers the
            // cleanup in the catch.
            transport = new DefaultUdpTransportMapping(new UdpAddress(config.getSnmpTrapListenPort()));
            threadPool = ThreadPool.create("snmp-trap-receiver-", config.getSnmpTrapReceiverThreadPoolSize());
            // Incoming messages are handed to pool threads, so processPdu can run on several
            // threads at once, up to the configured pool size.
            MessageDispatcher mtDispatcher = new MultiThreadedMessageDispatcher(threadPool, new MessageDispatcherImpl());
            // Only the v1 and v2c processing models are registered; no v3 model is added.
            mtDispatcher.addMessageProcessingModel(new MPv1());
            mtDispatcher.addMessageProcessingModel(new MPv2c());

            SecurityProtocols.getInstance().addDefaultProtocols();
            SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());

            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString(Constants.Snmp.DEFAULT_COMMUNITY));

            snmp = new Snmp(mtDispatcher, transport);
            // The responder is registered before listen, so no message arrives before a handler
            // exists.
            snmp.addCommandResponder(this);
            transport.listen();

            // Set only after listen succeeds, so a failed start leaves the flag false.
            started = true;

            logger.info("SNMP trap receiver listening on {}", transport.getListenAddress());
        } catch (IOException e) {
            // Releases the thread pool and transport this attempt made.
            stop();
            throw new SnmpException(e);
        }
    }

    public void stop() throws SnmpException {
        // Each resource is checked for null, so stop also works after a start that failed partway.
        // The pool is stopped before the transport and Snmp are closed.
        if (threadPool != null) {
            threadPool.stop();
        }

        try {
            if (transport != null) {
                transport.close();
            }

            if (snmp != null) {
                snmp.close();
            }

            logger.info("SNMP trap receiver stopped.");
        } catch (IOException e) {
            throw new SnmpException(e);
        } finally {
            // Cleared even when closing throws, so a later enable request will try start again.
            started = false;
        }
    }

    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU pdu = event.getPDU();
        // A message without a PDU is dropped silently.
        if (pdu == null) {
            return;
        }

        int pduType = pdu.getType();
        if (trapPduTypes.contains(pduType)) {
            logger.info("<-- Received SNMP trap: {}", pdu);
            eventBus.post(new SnmpTrapEvent(event));
        } else if (pduType != PDU.REPORT && pduType != PDU.RESPONSE) {
            logger.info("<-- Received SNMP message: {}", pdu);
            if (pduType == PDU.INFORM) {
                eventBus.post(new SnmpTrapEvent(event));
            }
            // The received PDU is reused as the reply, keeping its request id and bindings, with
            // error fields zeroed and its type changed to RESPONSE.
            pdu.setErrorIndex(0);
            pdu.setErrorStatus(0);
            pdu.setType(PDU.RESPONSE);

            StatusInformation statusInformation = new StatusInformation();
            StateReference ref = event.getStateReference();
            try {
                logger.info("--> Sending SNMP trap response: {}", pdu);
                // The reply goes back through the dispatcher, processing model, security settings
                // and state reference of the incoming message, within its maximum response size. A
                // send failure is only logged.
                event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                        event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), pdu,
                        event.getMaxSizeResponsePDU(), ref, statusInformation);
            } catch (MessageException ex) {
                logger.error("Error while sending SNMP trap response: {}",
                        ExceptionUtils.getRootCauseMessage(ex));
            }
        } else {
            logger.warn("Ignoring SNMP message: {}", pdu);
        }

    }

    /**
     * Reports the volatile flag as last set by start or stop.
     */
    public boolean isStarted() {
        return started;
    }

}
