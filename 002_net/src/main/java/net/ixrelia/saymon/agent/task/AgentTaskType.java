/*
 * Lists the supported task types and, per type, how to build its payload from a payload DTO and
 * the default period between runs, which ranges from 15 seconds to one minute. Each constant
 * overrides the abstract getSchedulingPeriod and, where its tasks carry settings, payloadFromDto;
 * the rest inherit a version that returns null. Names travel as lower camel case: fromString maps
 * an incoming string to a constant and toString maps back, so the two round-trip.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.CaseFormat;

import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.dto.AgentTaskPayloadDto;
import net.ixrelia.saymon.agent.lang.TimePeriod;

import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.Nullable;

public enum AgentTaskType {

    /**
     * Ignores the DTO and fills the payload from the running JVM, so it accepts a null DTO, as
     * AgentWatchdogTask relies on.
     */
    AGENT_WATCHDOG {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new AgentWatchdogPayload(Runtime.getRuntime(),
                    SystemUtils.JAVA_RUNTIME_NAME,
                    SystemUtils.JAVA_RUNTIME_VERSION);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    /**
     * The HDD payload reads only the fullList flag from the DTO.
     */
    HDD {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new FileSystemPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(30, TimeUnit.SECONDS);
        }
    },
    /**
     * RAM, CPU and NETWORK_STAT keep the default payloadFromDto, so their tasks have a null
     * payload and only a period.
     */
    RAM {
        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    CPU {
        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(30, TimeUnit.SECONDS);
        }
    },
    /**
     * Shortest default period of all types, at 15 seconds.
     */
    NETWORK_STAT {
        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(15, TimeUnit.SECONDS);
        }
    },
    PROCESS_INFO {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new ProcessInfoPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(30, TimeUnit.SECONDS);
        }
    },
    LOCAL_NETWORK_PORT {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new LocalNetworkPortPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(30, TimeUnit.SECONDS);
        }
    },
    REMOTE_NETWORK_PORT {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new RemoteNetworkPortPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(60, TimeUnit.SECONDS);
        }
    },
    PING {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new PingPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    EXEC {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new ExecPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    DATABASE_QUERY {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new DatabaseQueryPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    SNMP_GET {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new SnmpPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    HTTP_REQUEST {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new HttpRequestPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    CONFIG_FILE {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new ConfigurationPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    JMX {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new JmxPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(30, TimeUnit.SECONDS);
        }
    },
    FTP {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new FtpPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    BINARY_PROTOCOL {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new BinaryProtocolPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(1, TimeUnit.MINUTES);
        }
    },
    WMI {
        @Override
        public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
            return new WmiPayload(dto);
        }

        @Override
        public TimePeriod getSchedulingPeriod() {
            return TimePeriod.of(30, TimeUnit.SECONDS);
        }
    };

    /**
     * Default for types that need no settings; a null result makes AgentTask.from store a null
     * payload, which passes validation.
     */
    @Nullable
    public TaskPayload payloadFromDto(AgentTaskPayloadDto dto) {
        return null;
    }

    /**
     * Converts lower camel case to the constant name, e.g. "localNetworkPort" to
     * LOCAL_NETWORK_PORT and "hdd" to HDD. valueOf throws IllegalArgumentException for a name with
     * no matching constant.
     */
    public static AgentTaskType fromString(String s) {
        return AgentTaskType.valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, s));
    }

    public abstract TimePeriod getSchedulingPeriod();

    /**
     * Reverses fromString, e.g. NETWORK_STAT prints as "networkStat", which is also how the type
     * appears in AgentTask.toString.
     */
    @Override
    public String toString() {
        return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, name());
    }
}
