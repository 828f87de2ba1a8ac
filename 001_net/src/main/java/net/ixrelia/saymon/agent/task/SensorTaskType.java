/*
 * Maps each kind of sensor task to the settings the scheduler needs: how often it runs, which
 * class its readings have and, for kinds that take settings, how a JSON map becomes a
 * SensorRequest. getSchedulingPeriod and readingType are abstract, so every constant body must
 * supply them. payloadFromDto and dtoType return null unless a constant overrides them. In each
 * override, dtoType names the same SensorDto class that payloadFromDto hands to JsonUtils.from,
 * and the two must be changed together. fromString and toString both use the constant's exact
 * name, so a task type survives a round trip through its string form.
 */
package net.ixrelia.saymon.agent.task;

import java.time.Duration;
import java.util.Map;

import net.ixrelia.saymon.agent.dto.JsonMap;
import net.ixrelia.saymon.agent.dto.SensorDto;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.binary.BinaryProtocolRequest;
import net.ixrelia.saymon.agent.sensor.config.ConfigurationFileSensorReading;
import net.ixrelia.saymon.agent.sensor.config.ConfigurationRequest;
import net.ixrelia.saymon.agent.sensor.cpu.CpuSensorReading;
import net.ixrelia.saymon.agent.sensor.database.DatabaseQueryRequest;
import net.ixrelia.saymon.agent.sensor.database.DatabaseQuerySensorReading;
import net.ixrelia.saymon.agent.sensor.exec.ExecLocalRequest;
import net.ixrelia.saymon.agent.sensor.exec.ExecSensorReading;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;
import net.ixrelia.saymon.agent.sensor.exec.SSHRequest;
import net.ixrelia.saymon.agent.sensor.exec.WMIRequest;
import net.ixrelia.saymon.agent.sensor.exec.WinRMRequest;
import net.ixrelia.saymon.agent.sensor.filesystem.FileSystemReadings;
import net.ixrelia.saymon.agent.sensor.filesystem.FileSystemTreeRequest;
import net.ixrelia.saymon.agent.sensor.filesystem.MountedFileSystemRequest;
import net.ixrelia.saymon.agent.sensor.filesystem.MountedFileSystemSensorReading;
import net.ixrelia.saymon.agent.sensor.ftp.FTPRequest;
import net.ixrelia.saymon.agent.sensor.ftp.FTPSensorReading;
import net.ixrelia.saymon.agent.sensor.http.CertificateCheckRequest;
import net.ixrelia.saymon.agent.sensor.http.HttpRequestSensorReading;
import net.ixrelia.saymon.agent.sensor.http.HttpSensorRequest;
import net.ixrelia.saymon.agent.sensor.http.SSLCertificateInfo;
import net.ixrelia.saymon.agent.sensor.jmx.JMXRequest;
import net.ixrelia.saymon.agent.sensor.memory.MemorySensorReading;
import net.ixrelia.saymon.agent.sensor.network.local.port.LocalNetworkPortRequest;
import net.ixrelia.saymon.agent.sensor.network.local.port.LocalPortSensorReading;
import net.ixrelia.saymon.agent.sensor.network.local.stat.InterfaceSensorReading;
import net.ixrelia.saymon.agent.sensor.network.remote.port.RemoteNetworkPortRequest;
import net.ixrelia.saymon.agent.sensor.network.remote.port.RemotePortSensorReading;
import net.ixrelia.saymon.agent.sensor.process.ProcessInfoRequest;
import net.ixrelia.saymon.agent.sensor.process.ProcessInfoSensorReading;
import net.ixrelia.saymon.agent.sensor.prom.PrometheusRequest;
import net.ixrelia.saymon.agent.sensor.snmp.SnmpRequest;
import net.ixrelia.saymon.agent.sensor.watchdog.AgentWatchdogSensorReading;
import net.ixrelia.saymon.agent.util.JsonUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Each constant carries its own class body, so adding a constant means writing at least
 * getSchedulingPeriod and readingType or it will not compile. Renaming a constant changes the
 * string that fromString accepts and toString produces.
 */
public enum SensorTaskType {
    /**
     * Keeps the default payloadFromDto and dtoType, so callers get null for both. This kind is
     * built without a request object or DTO, as are ram, cpu and networkStat.
     */
    agentWatchdog {
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }

        @Override
        public Class<?> readingType() {
            return AgentWatchdogSensorReading.class;
        }
    },
    /**
     * Takes a request DTO, unlike the other built-in host metrics ram, cpu and networkStat, which
     * take no settings.
     */
    hdd {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            // Builds a SensorDto.MountedFileSystemRequest from the map with JsonUtils.from and
            // wraps it in the request type. Every overriding constant below follows this same
            // two-step pattern with its own pair of classes.
            return new MountedFileSystemRequest(JsonUtils.from(dto, SensorDto.MountedFileSystemRequest.class));
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.MountedFileSystemRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return MountedFileSystemSensorReading.class;
        }
    },
    /**
     * Has no DTO, so payloadFromDto and dtoType return null for it.
     */
    ram {
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }

        @Override
        public Class<?> readingType() {
            return MemorySensorReading.class;
        }
    },
    cpu {
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }

        @Override
        public Class<?> readingType() {
            return CpuSensorReading.class;
        }
    },
    /**
     * At fifteen seconds, this has the shortest period of all the constants. Every other kind uses
     * thirty seconds or one minute.
     */
    networkStat {
        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(15);
        }

        @Override
        public Class<?> readingType() {
            return InterfaceSensorReading.class;
        }
    },
    /**
     * From here down, every constant overrides both payloadFromDto and dtoType. Members may be
     * declared in any order inside a constant body, as here, where getSchedulingPeriod comes last.
     */
    processInfo {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new ProcessInfoRequest(JsonUtils.from(dto, SensorDto.ProcessInfoRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.ProcessInfoRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return ProcessInfoSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    localNetworkPort {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new LocalNetworkPortRequest(JsonUtils.from(dto, SensorDto.LocalNetworkPortRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.LocalNetworkPortRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return LocalPortSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    remoteNetworkPort {

        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new RemoteNetworkPortRequest(JsonUtils.from(dto, SensorDto.RemoteNetworkPortRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.RemoteNetworkPortRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return RemotePortSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }

    },
    ping {

        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new PingRequest(JsonUtils.from(dto, SensorDto.PingRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.PingRequest.class;
        }

        @Override
        public Class<?> readingType() {
            // The reading class comes from the os.command package rather than from a sensor
            // package, and it is the class that callers of readingType will see for ping.
            return PingCommandResult.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    exec {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            // The map is read as a SensorDto.ExecLocalRequest. winrm and ssh report the same
            // reading class but parse their own DTO types.
            return new ExecLocalRequest(JsonUtils.from(dto, SensorDto.ExecLocalRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.ExecLocalRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return ExecSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    databaseQuery {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new DatabaseQueryRequest(JsonUtils.from(dto, SensorDto.DatabaseQueryRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.DatabaseQueryRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return DatabaseQuerySensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    snmpGet {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new SnmpRequest(JsonUtils.from(dto, SensorDto.SnmpRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.SnmpRequest.class;
        }

        @Override
        public Class<?> readingType() {
            // Returns the raw Map class, so callers get no key or value types for this reading.
            // jmx and binaryProtocol do the same.
            return Map.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    httpRequest {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new HttpSensorRequest(JsonUtils.from(dto, SensorDto.HttpSensorRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.HttpSensorRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return HttpRequestSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    configFile {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new ConfigurationRequest(JsonUtils.from(dto, SensorDto.ConfigurationRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.ConfigurationRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return ConfigurationFileSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    jmx {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new JMXRequest(JsonUtils.from(dto, SensorDto.JMXRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.JMXRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return Map.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            // Runs every thirty seconds, more often than most remote kinds, which use one minute.
            return Duration.ofSeconds(30);
        }
    },
    ftp {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new FTPRequest(JsonUtils.from(dto, SensorDto.FTPRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.FTPRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return FTPSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    binaryProtocol {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new BinaryProtocolRequest(JsonUtils.from(dto, SensorDto.BinaryProtocolRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.BinaryProtocolRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return Map.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    wmi {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new WMIRequest(JsonUtils.from(dto, SensorDto.WMIRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.WMIRequest.class;
        }

        @Override
        public Class<?> readingType() {
            // Object.class puts no constraint on the reading's type. prometheus returns the same.
            return Object.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofSeconds(30);
        }
    },
    winrm {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new WinRMRequest(JsonUtils.from(dto, SensorDto.WinRMRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.WinRMRequest.class;
        }

        @Override
        public Class<?> readingType() {
            // Shares ExecSensorReading with exec and ssh, so code that handles readings by class
            // treats all three alike even though their requests differ.
            return ExecSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    ssh {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new SSHRequest(JsonUtils.from(dto, SensorDto.SSHRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.SSHRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return ExecSensorReading.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    fileSystemTree {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new FileSystemTreeRequest(JsonUtils.from(dto, SensorDto.FileSystemTreeRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.FileSystemTreeRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return FileSystemReadings.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    sslCheck {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            // The request class comes from the http package, and readingType pairs it with
            // SSLCertificateInfo rather than with an HTTP reading.
            return new CertificateCheckRequest(JsonUtils.from(dto, SensorDto.CertificateCheckRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.CertificateCheckRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return SSLCertificateInfo.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    },
    prometheus {
        @Override
        public SensorRequest payloadFromDto(JsonMap dto) {
            return new PrometheusRequest(JsonUtils.from(dto, SensorDto.PrometheusRequest.class));
        }

        @Override
        public @Nullable Class<?> dtoType() {
            return SensorDto.PrometheusRequest.class;
        }

        @Override
        public Class<?> readingType() {
            return Object.class;
        }

        @Override
        public Duration getSchedulingPeriod() {
            return Duration.ofMinutes(1);
        }
    };


    /**
     * Default for kinds that take no settings: it returns null whatever map is passed, including
     * null. Callers must check for null before using the result. Overrides pass the map straight
     * to JsonUtils.from, so how they handle a null or malformed map depends on that call.
     */
    @Nullable
    public SensorRequest payloadFromDto(JsonMap dto) {
        return null;
    }

    /**
     * Delegates to the enum's built-in valueOf, which matches only an exact, case-sensitive
     * constant name. For example, "snmpGet" resolves, while "snmpget" throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static SensorTaskType fromString(String s) {
        return valueOf(s);
    }

    /**
     * Each constant returns a fixed Duration of fifteen seconds, thirty seconds or one minute. A
     * new constant must choose one, since there is no default.
     */
    public abstract Duration getSchedulingPeriod();

    /**
     * Null here means no DTO class applies, matching the null default of payloadFromDto. A
     * constant that overrides one of the two should override the other with the matching SensorDto
     * class.
     */
    public @Nullable
    Class<?> dtoType() {
        return null;
    }

    /**
     * Every constant must name a class. Some return general ones (Map.class or Object.class)
     * instead of a reading type from a sensor package.
     */
    public abstract Class<?> readingType();

    /**
     * Returns the declared constant name, which is exactly what fromString expects. For example,
     * hdd prints as "hdd" and fromString("hdd") gives back the same constant. Placing this
     * override in the enum body applies it to every constant's anonymous subclass.
     */
    @Override
    public String toString() {
        return name();
    }

}
