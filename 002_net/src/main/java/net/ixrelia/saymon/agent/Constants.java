/*
 * Holds shared constants, grouped into nested interfaces for sensors, updates and SNMP, plus an
 * error-code enum. Several names are JVM system property keys that other classes read, not the
 * values themselves.
 */
package net.ixrelia.saymon.agent;

import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.lang.TimePeriod;

/**
 * Holds all constants for the agent.
 */
public interface Constants {

    /**
     * AgentDaemon.start reads this JVM property to find where to write the process ID.
     */
    String PID_FILE_JVM_PROPERTY = "SAYMON_AGENT_PID_FILE";
    /**
     * AgentConfiguration.getWorkingDirectory reads this property and falls back to user.dir when
     * it is unset.
     */
    String WORKING_DIRECTORY_JVM_PROPERTY = "SAYMON_AGENT_WORKING_DIRECTORY";
    int RESULT_TRIM_SIZE = 1000;

    interface Sensor {

        int DATABASE_QUERY_LOGIN_TIMEOUT = 5;
        int PING_DEFAULT_PACKETS_COUNT = 4;
        TimePeriod PING_DEFAULT_TIMEOUT = TimePeriod.of(30L, TimeUnit.SECONDS);
        TimePeriod CLI_DEFAULT_WATCHDOG_TIMEOUT = TimePeriod.of(30L, TimeUnit.SECONDS);
        TimePeriod DEFAULT_HTTP_REQUEST_TIMEOUT = TimePeriod.of(30L, TimeUnit.SECONDS);
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes.
         */
        long FILE_CONTENT_BYTE_LIMIT = 50L * 1024L * 1024L;
        TimePeriod DEFAULT_BINARY_PROTOCOL_TIMEOUT = TimePeriod.of(30L, TimeUnit.SECONDS);

    }

    enum SaymonErrorCodes {
        KILLED(5);

        private final int value;

        SaymonErrorCodes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    interface Update {

        /**
         * AgentConfiguration.getTmpUpdateDirectory reads this property and appends saymon-agent to
         * it.
         */
        String TMP_UPDATE_DIRECTORY_JVM_PROPERTY = "SAYMON_AGENT_TMP_UPDATE_DIRECTORY";
        int CONNECTION_TIMEOUT = 5;
        int READ_TIMEOUT = 10;
        int EXIT_STATUS_CODE = 111;

    }

    interface Snmp {

        String DEFAULT_COMMUNITY = "public";
        int DEFAULT_PORT = 161;
        long GET_TIMEOUT = 3000L;

    }
}
