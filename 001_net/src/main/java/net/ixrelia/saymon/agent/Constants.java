/*
 * Constants shared across the agent, grouped by area: the result trim size, sensor defaults, SNMP
 * defaults, process error codes and key names for structured log entries.
 */
package net.ixrelia.saymon.agent;

import java.time.Duration;

public interface Constants {
    int RESULT_TRIM_SIZE = 1000;

    interface Sensor {
        int DATABASE_QUERY_LOGIN_TIMEOUT = 5; //second
        int PING_DEFAULT_PACKETS_COUNT = 4;
        Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes; the long literal keeps the product in long
         * arithmetic.
         */
        long FILE_CONTENT_BYTE_LIMIT = 50L * 1024 * 1024;
    }

    interface Snmp {
        String DEFAULT_COMMUNITY = "public";
        int DEFAULT_PORT = 161;
        long GET_TIMEOUT = 3_000;
    }

    /**
     * Each code carries its own numeric value, read through getValue; KILLED maps to 5.
     */
    enum SaymonErrorCodes {
        KILLED(5),
        ;

        private final int value;

        SaymonErrorCodes(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Key names passed to addKeyValue on SLF4J log events, as AgentDaemon does with AGENT_ID.
     */
    interface StructuredLogging {
        String REGISTRATION_ID = "registration.id";
        String AGENT_ID = "agent.id";
        String KAFKA_TOPIC = "kafka.topic";
        String TASK = "task";
        String TRACE_ID = "trace.id";
        String READINGS = "readings";
        String BUFFER_CAPACITY = "buffer.capacity";
        String SNMP = "snmp";
    }

}
