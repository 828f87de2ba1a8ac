/*
 * Reports details of running processes that match a query, using an OSHI operating-system handle
 * taken once at construction. getReadings asks the OS for processes filtered by a predicate built
 * from the query, refreshes each one, and maps each refreshed process into a reading. Processes
 * whose refresh fails are dropped, and result metadata is derived from the reading class.
 */
package net.ixrelia.saymon.agent.sensor.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

class ProcessInfoSensor implements Sensor {

    private static final Logger log = LoggerFactory.getLogger(ProcessInfoSensor.class);

    private final String processQuery;
    private final OperatingSystem os;

    ProcessInfoSensor(@NotNull OSRuntime osRuntime, @NotNull String processQuery) {
        // Rejects a null or blank query with an exception before any OS access.
        this.processQuery = Validate.notBlank(processQuery);
        this.os = osRuntime.systemInfo().getOperatingSystem();
    }

    @Override
    public Optional<ResultMetadata> getResultMetadata() {
        return Optional.of(ResultMetadata.fromClass(ProcessInfoSensorReading.class));
    }

    @Override
    public List<ProcessInfoSensorReading> getReadings() throws SensorException {
        ArrayList<ProcessInfoSensorReading> result = new ArrayList<>();
        // A null comparator and a limit of 0 ask OSHI for every matching process, unsorted and
        // unlimited.
        List<OSProcess> processes = os.getProcesses(ProcessPredicate.from(processQuery), null, 0);
        for (OSProcess process : processes) {
            // A false return means the process snapshot could not be refreshed, for instance
            // because it exited after listing, so its data is skipped.
            if (!process.updateAttributes()) {
                // Attributes were not updated
                continue;
            }

            ProcessInfoSensorReading reading = createReading(process);
            result.add(reading);
        }
        return result;
    }

    private ProcessInfoSensorReading createReading(OSProcess p) {
        final ProcessInfoSensorReading reading = new ProcessInfoSensorReading();

        reading.setProcessId(p.getProcessID());
        reading.setParentId(p.getParentProcessID());
        reading.setName(p.getName());
        reading.setUser(p.getUser());
        reading.setUserId(p.getUserID());
        reading.setState(p.getState().name());
        reading.setArguments(p.getArguments());
        reading.setWorkDir(p.getCurrentWorkingDirectory());
        reading.setNice(p.getPriority());
        reading.setStartTime(p.getStartTime());
        reading.setUptime(p.getUpTime());
        reading.setBytesVirtual(p.getVirtualSize());
        reading.setBytesResident(p.getResidentSetSize());
        reading.setOpenFiles(p.getOpenFiles());
        reading.setThreadCount(p.getThreadCount());
        // OSHI gives cumulative load as a fraction; multiplying by 100 yields a percentage, so
        // 0.25 becomes 25.
        reading.setPercentCpu(100 * p.getProcessCpuLoadCumulative());
        reading.setUserCpu(p.getUserTime());
        reading.setSystemCpu(p.getKernelTime());
        // Total CPU time is user plus kernel time, so 120 ms user and 30 ms kernel give 150.
        reading.setTotalCpu(p.getUserTime() + p.getKernelTime());
        return reading;
    }

}
