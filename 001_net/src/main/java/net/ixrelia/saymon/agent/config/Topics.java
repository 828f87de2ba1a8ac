/*
 * Resolves the message topic names the agent uses and lets configuration entries under the
 * agent.topics. prefix override the built-in defaults. Each accessor passes a short key to
 * lookupTopic, which adds the prefix, reads the record's map, falls back to the default and trims
 * the result. Nothing is cached, so every accessor call performs a fresh map lookup.
 */
package net.ixrelia.saymon.agent.config;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record Topics(Map<String, String> props) {

    private static final Logger log = LoggerFactory.getLogger(Topics.class);

    /**
     * Full keys are formed by appending the short key, so "sensor-reading" becomes
     * "agent.topics.sensor-reading".
     */
    public static final String PREFIX = "agent.topics.";

    private static final String sensorReadingTopic = "AGENT_STAT";
    private static final String sensorStatOperatorsTopic = "AGENT_STAT_OPS";
    private static final String sensorReadingMetadataTopic = "AGENT_STAT_META";

    private static final String snmpTrapNotificationTopic = "SNMP_TRAP";
    private static final String syslogEventTopic = "SYSLOG_EVENT";
    private static final String networkDiscoveryNotificationTopic = "DISCOVERED_RESOURCE";

    private static final String agentRegistrationTopic = "AGENT_REGISTRATION";
    private static final String pollApplicationUpdateTopic = "AGENT_GET_UPDATES";
    private static final String pollAgentTasksTopic = "AGENT_GET_TASKS";
    private static final String apiResponseTopic = "AGENT_EVENTS";

    public String sensorReadingTopic() {
        return lookupTopic("sensor-reading", sensorReadingTopic);
    }

    public String sensorStatOperatorsTopic() {
        return lookupTopic("stat-operators", sensorStatOperatorsTopic);
    }

    public String sensorReadingMetadataTopic() {
        return lookupTopic("sensor-reading-metadata", sensorReadingMetadataTopic);
    }

    public String snmpTrapNotificationTopic() {
        return lookupTopic("snmp-trap-notification", snmpTrapNotificationTopic);
    }

    public String syslogEventTopic() {
        return lookupTopic("syslog-event", syslogEventTopic);
    }

    public String networkDiscoveryNotificationTopic() {
        return lookupTopic("network-discovery-notification", networkDiscoveryNotificationTopic);
    }

    public String agentRegistrationTopic() {
        return lookupTopic("agent-registration", agentRegistrationTopic);
    }

    public String pollApplicationUpdateTopic() {
        return lookupTopic("poll-application-update", pollApplicationUpdateTopic);
    }

    public String pollAgentTasksTopic() {
        return lookupTopic("poll-agent-tasks", pollAgentTasksTopic);
    }

    public String apiResponseTopic() {
        return lookupTopic("api-response", apiResponseTopic);
    }


    /**
     * With props {"agent.topics.syslog-event": " LOGS "}, syslogEventTopic() returns "LOGS", and
     * with no entry it returns "SYSLOG_EVENT". Only a missing key or a null value triggers the
     * default, so a blank entry yields "". A null props map throws NullPointerException on the
     * first lookup.
     */
    private String lookupTopic(String key, String defaultValue) {
        var lookupName =
        PREFIX
                .concat(key);
        // Logged at debug level on every accessor call, not once per topic.
        log.debug("Lookup topic name:{}", lookupName);
        return Optional.ofNullable(props.get(lookupName))
                .orElse(defaultValue)
                .trim();
    }

}
