/*
 * Turns trap events from the event bus into SnmpTrapEventDto messages and sends them through the
 * event sink qualified "Kafka". SnmpTrapReceiver posts a SnmpTrapEvent for each trap or inform.
 * This handler is subscribed between postConstruct and preDestroy. Because of
 * AllowConcurrentEvents, several threads may run handleTrapEvent at once. Each call builds its own
 * map and payload and writes no fields.
 */
package net.ixrelia.saymon.agent.snmp;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.connection.AgentIdDataSource;
import net.ixrelia.saymon.agent.connection.ConnectionException;
import net.ixrelia.saymon.agent.connection.EventSink;
import net.ixrelia.saymon.agent.dto.event.SnmpTrapEventDto;
import net.ixrelia.saymon.agent.dto.event.SnmpTrapEventPayload;
import net.ixrelia.saymon.agent.event.SnmpTrapEvent;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SnmpTrapHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final AgentIdDataSource agentIdSource;
    private final EventBus eventBus;

    private final EventSink eventSink;

    @Autowired
    public SnmpTrapHandler(AgentIdDataSource agentIdSource, EventBus eventBus, @Qualifier("Kafka") EventSink eventSink) {
        this.agentIdSource = agentIdSource;
        this.eventBus = eventBus;
        this.eventSink = eventSink;
    }

    @PostConstruct
    private void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    private void preDestroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    @AllowConcurrentEvents
    public void handleTrapEvent(SnmpTrapEvent event) {
        CommandResponderEvent crEvent = event.getCommandResponderEvent();
        PDU trapPdu = crEvent.getPDU();

        // The receiver listens on UDP, and an SNMP4J UdpAddress is an IpAddress, so this cast
        // holds for the events it posts.
        String senderAddress = ((IpAddress) crEvent.getPeerAddress()).getInetAddress().getHostAddress();

        VariableBinding[] bindings = trapPdu.toArray();
        // Stays null when the PDU has no variable bindings, so the payload then carries null
        // rather than an empty map.
        Map<String, String> bindingMap = null;
        if (bindings.length > 0) {
            bindingMap = new HashMap<>(bindings.length);

            for (VariableBinding binding: bindings) {
                // A repeated OID keeps only the value of its last binding. Keys get a leading dot,
                // so 1.3.6.1.2.1.1.3.0 is stored as ".1.3.6.1.2.1.1.3.0".
                bindingMap.put(stringifyOid(binding.getOid()), stringifyVariable(binding.getVariable()));
            }
        }

        SnmpTrapEventPayload payload = null;

        // Only v1 traps carry an enterprise OID, agent address, and generic and specific trap
        // numbers. v2c TRAP and INFORM payloads hold just the sender and the bindings. Any other
        // type leaves payload null and is only logged.
        if (trapPdu.getType() == PDU.V1TRAP) {
            PDUv1 v1Pdu = (PDUv1) trapPdu;

            payload = new SnmpTrapEventPayload(senderAddress, stringifyOid(v1Pdu.getEnterprise()),
                    v1Pdu.getAgentAddress().toString(), v1Pdu.getGenericTrap(), v1Pdu.getSpecificTrap(), bindingMap);
        } else if (trapPdu.getType() == PDU.TRAP || trapPdu.getType() == PDU.INFORM) {
            payload = new SnmpTrapEventPayload(senderAddress, bindingMap);
        }

        if (payload != null) {
            SnmpTrapEventDto eventDto = new SnmpTrapEventDto(agentIdSource.getAgentId().checkedGet(),
                    payload);
            logger.info("<== Sending SNMP event to server: {}", eventDto);
            try {
                eventSink.sendEvent(eventDto);
            } catch (ConnectionException e) {
                logger.error("Failed to send event to the server: {}",
                        ExceptionUtils.getRootCauseMessage(e));
            }
        } else {
            logger.warn("Ignored SNMP trap of an unknown type: {}", trapPdu);
        }
    }

    private String stringifyOid(OID oid) {
        // SNMP4J prints an OID in dotted form without a leading dot, so one is prepended to give
        // the absolute form.
        return "." + oid;
    }

    private String stringifyVariable(Variable var) {
        // OID values get the same leading dot as the keys, so an OID can be matched whether it
        // appears as a key or as a value. Other variables use their own toString.
        if (var instanceof OID) {
            return stringifyOid((OID) var);
        }
        return var.toString();
    }

}
