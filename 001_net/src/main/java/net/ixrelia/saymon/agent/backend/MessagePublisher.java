/*
 * Defines the outbound side of the agent's link to the server, with one publish overload per
 * message type: task results, SNMP traps, syslog events, discovery notices, registration messages,
 * the two poll types and service responses. The overload is chosen by the argument's static type.
 * Each call returns a Future for the send, and close() comes from AutoCloseable.
 */
package net.ixrelia.saymon.agent.backend;

import java.util.concurrent.Future;

import net.ixrelia.saymon.agent.api.ServiceResponse;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationAcknowledgement;
import net.ixrelia.saymon.agent.backend.message.AgentRegistrationRequest;
import net.ixrelia.saymon.agent.backend.message.NetworkDiscoveryNotification;
import net.ixrelia.saymon.agent.backend.message.Poll;
import net.ixrelia.saymon.agent.backend.message.SensorTaskResult;
import net.ixrelia.saymon.agent.backend.message.SnmpTrapNotification;
import net.ixrelia.saymon.agent.syslog.SyslogEvent;

public interface MessagePublisher extends AutoCloseable {
    Future<?> publish(SensorTaskResult taskResult);
    Future<?> publish(SnmpTrapNotification notification);
    Future<?> publish(SyslogEvent event);
    Future<?> publish(NetworkDiscoveryNotification notification);
    Future<?> publish(AgentRegistrationRequest registrationRequest);
    Future<?> publish(AgentRegistrationAcknowledgement registrationAck);
    Future<?> publish(Poll.ApplicationUpdate applicationUpdate);
    Future<?> publish(Poll.AgentTasks agentTasks);
    Future<?> publish(ServiceResponse serviceResponse);
}
