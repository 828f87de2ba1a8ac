/*
 * Turns SNMP traps published on the Guava EventBus into SnmpTrapEventDto objects and sends them
 * through the event sink qualified by name in the constructor. The handler registers with the bus
 * after Spring creates it and unregisters before destruction. Each trap's varbinds become a map of
 * dotted OID strings to values. Version 1 traps also carry enterprise, agent address and trap
 * codes. The key from SnmpTrapKeyGenerator is passed along with each event.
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
  private final SnmpTrapKeyGenerator snmpTrapKeyGenerator;

  @Autowired
  public SnmpTrapHandler(
      AgentIdDataSource agentIdSource,
      SnmpTrapKeyGenerator snmpTrapKeyGenerator,
      EventBus eventBus,
      @Qualifier("Kafka") EventSink eventSink
  ) {
    this.agentIdSource = agentIdSource;
    this.snmpTrapKeyGenerator = snmpTrapKeyGenerator;
    this.eventBus = eventBus;
    this.eventSink = eventSink;
  }

  /**
   * Registering only after injection means no trap reaches the handler before its dependencies are
   * set.
   */
  @PostConstruct
  private void postConstruct() {
    eventBus.register(this);
  }

  @PreDestroy
  private void preDestroy() {
    eventBus.unregister(this);
  }

  /**
   * May be called from several bus threads at once; it only reads the injected fields, so calls
   * share no mutable state.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void handleTrapEvent(SnmpTrapEvent event) {
    CommandResponderEvent crEvent = event.getCommandResponderEvent();
    PDU trapPdu = crEvent.getPDU();

    // Assumes the trap arrived over IP; another Address type makes this cast fail.
    String senderAddress = ((IpAddress)crEvent.getPeerAddress()).getInetAddress().getHostAddress();

    VariableBinding[] bindings = trapPdu.toArray();
    // Stays null when the PDU has no varbinds, so the payload gets null rather than an empty map;
    // a repeated OID keeps its last value.
    Map<String, String> bindingMap = null;
    if (bindings.length > 0) {
      bindingMap = new HashMap<>(bindings.length);
      for (VariableBinding binding : bindings) {
        bindingMap.put(
            stringifyOid(binding.getOid()),
            stringifyVariable(binding.getVariable())
        );
      }
    }

    SnmpTrapEventPayload payload = null;
    // Only version 1 traps carry enterprise, agent address and generic/specific codes; TRAP and
    // INFORM PDUs send just the sender and the varbinds.
    if (trapPdu.getType() == PDU.V1TRAP) {
      PDUv1 v1Pdu = (PDUv1) trapPdu;
      payload = new SnmpTrapEventPayload(
          senderAddress,
          stringifyOid(v1Pdu.getEnterprise()),
          v1Pdu.getAgentAddress().toString(),
          v1Pdu.getGenericTrap(),
          v1Pdu.getSpecificTrap(),
          bindingMap
      );
    } else if (trapPdu.getType() == PDU.TRAP || trapPdu.getType() == PDU.INFORM) {
      payload = new SnmpTrapEventPayload(senderAddress, bindingMap);
    }

    if (payload != null) {
      SnmpTrapEventDto eventDto = new SnmpTrapEventDto(agentIdSource.getAgentId().checkedGet(), payload);
      String trapLogicalKey = snmpTrapKeyGenerator.generateKey(event.getCommandResponderEvent());

      logger.info("<== Sending SNMP event to server: {}", eventDto);
      try {
        // A failed send is logged and not rethrown, so that trap is dropped.
        eventSink.sendEvent(eventDto, trapLogicalKey);
      } catch (ConnectionException ex) {
        logger.error("Failed to send event to the server: {}", ExceptionUtils.getRootCauseMessage(ex));
      }

    } else {
      // Any other PDU type is logged and dropped without sending.
      logger.warn("Ignored SNMP trap of an unknown type: {}", trapPdu);
    }
  }

  /**
   * Prefixes a dot so OIDs read in absolute form, e.g. 1.3.6.1.2.1 becomes ".1.3.6.1.2.1".
   */
  private String stringifyOid(OID oid) { return "." + oid; }

  private String stringifyVariable(Variable variable) {
    if (variable instanceof OID) {
      // OID-valued variables get the same leading dot as the map keys.
      return stringifyOid((OID) variable);
    } else {
      return variable.toString();
    }
  }
}
