/*
 * Forwards each DiscoveryEvent posted on the Guava event bus to the event sink qualified "Kafka",
 * tagged with this agent's id. Spring builds it, registers it with the bus after construction and
 * unregisters it before destruction, so events reach it only between those two points.
 */
package net.ixrelia.saymon.agent.discovery;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.ixrelia.saymon.agent.connection.AgentIdDataSource;
import net.ixrelia.saymon.agent.connection.ConnectionException;
import net.ixrelia.saymon.agent.connection.EventSink;
import net.ixrelia.saymon.agent.dto.event.DiscoveryEventDto;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryHandler {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private EventBus eventBus;

	@Autowired
	@Qualifier("Kafka")
	private EventSink eventSink;

	@Autowired
	private AgentIdDataSource agentIdSource;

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
	public void onDiscoveryEvent(DiscoveryEvent<?> event) {
		DiscoveryEventDto agentEvent = new DiscoveryEventDto(
				agentIdSource.getAgentId().checkedGet(),
				event.toDiscoveryEventPayload()
		);
		try {
			logger.info("<== Sending discovery event: {}", agentEvent);
			eventSink.sendEvent(agentEvent);
		} catch (ConnectionException e) {
			logger.error("Failed to send discovery event: " + ExceptionUtils.getRootCauseMessage(e));
		}
	}
}
