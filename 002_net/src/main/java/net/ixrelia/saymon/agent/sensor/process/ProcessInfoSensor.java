/*
 * Collects per-process state, memory, CPU and uptime data for every process matching a SIGAR
 * query, with one reading per process. The lookup of process ids and the per-process reads run as
 * two separate calls, each under the SigarGuard lock. A process found by the first call can exit
 * before the second call reads it. When that happens, the second call throws a SigarException and
 * the whole lookup is repeated, up to MAX_ATTEMPTS times, after which a SensorException is thrown.
 * Any other failure, including one during the lookup itself, is wrapped in a SensorException right
 * away.
 */
package net.ixrelia.saymon.agent.sensor.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.dto.result.ProcessInfoSensorReading;
import net.ixrelia.saymon.agent.lang.FunctionX;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sigar.SigarGuard;

import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.ProcTime;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessInfoSensor implements Sensor {

  /**
   * This caps the retries caused by SigarException while reading process details; after 100 such
   * failures the sensor gives up.
   */
  private static final int MAX_ATTEMPTS = 100;

  private static final Logger logger = LoggerFactory.getLogger(ProcessInfoSensor.class);

  /**
   * A SIGAR process query; the constructor rejects null or blank values.
   */
  private final String processQuery;

  private final SigarGuard sigarGuard;

  ProcessInfoSensor(@NotNull SigarGuard sigarGuard, @NotNull String processQuery) {
    // Validate.notNull throws NullPointerException, and notBlank throws NullPointerException for
    // null or IllegalArgumentException for blank input.
    this.sigarGuard = Validate.notNull(sigarGuard);
    this.processQuery = Validate.notBlank(processQuery);
  }

  @Override
  public @NotNull List<BaseSensorReading> getReadings() throws SensorException {
    // processes may vanish between lookup and reading, so retry a limited number of times
    int attempt = 0;
    while (attempt < MAX_ATTEMPTS) {
      // The query runs again on each attempt, so a retry works from the current process list
      // rather than from pids that may already be gone.
      long[] pids;
      try {
        pids = sigarGuard.withLockedSigar(new FunctionX<Sigar, long[]>() {
          @Override
          public long[] apply(Sigar sigar) throws SigarException {
            ProcessFinder processFinder = new ProcessFinder(sigar);
            return processFinder.find(processQuery);
          }
        });
      } catch (Exception e) {
        throw new SensorException(e);
      }
      // A null result from the finder is reported as no processes.
      if (pids == null) {
        return Collections.emptyList();
      }
      try {
        return sigarGuard.withLockedSigar(new FunctionX<Sigar, List<BaseSensorReading>>() {
          @Override
          public List<BaseSensorReading> apply(Sigar sigar) throws SigarException {
            List<BaseSensorReading> sensorReadings = new ArrayList<>(pids.length);
            for (long pid : pids) {
              ProcessInfoSensorReading processInfo = new ProcessInfoSensorReading();
              // The reading is added before it is filled, so a pid whose state lookup returns null
              // still yields a reading with default field values.
              sensorReadings.add(processInfo);
              ProcState processState = sigar.getProcState(pid);
              if (processState != null) {
                logger.trace("Gathered process state information {}", processState);
                processInfo.setProcessId(pid);
                processInfo.setName(processState.getName());
                processInfo.setNice(processState.getNice());
                processInfo.setParentId(processState.getPpid());
                processInfo.setState(processState.getState());
                processInfo.setTty(processState.getTty());
                // Arguments are read only when state information was available.
                processInfo.setArguments(sigar.getProcArgs(pid));
              }
              ProcMem processMemory = sigar.getProcMem(pid);
              if (processMemory != null) {
                logger.trace("Gathered process memory information {}", processMemory);
                processInfo.setBytesVirtual(processMemory.getSize());
                processInfo.setBytesResident(processMemory.getResident());
                processInfo.setBytesShared(processMemory.getShare());
              }
              ProcCpu processCpu = sigar.getProcCpu(pid);
              if (processCpu != null) {
                logger.trace("Gathered process CPU information {}", processCpu);
                processInfo.setLastTime(processCpu.getLastTime());
                processInfo.setStartTime(processCpu.getStartTime());
                processInfo.setUserCpu(processCpu.getUser());
                processInfo.setSystemCpu(processCpu.getSys());
                processInfo.setTotalCpu(processCpu.getTotal());
                // The value is scaled by 100, so 0.25 is stored as 25.0.
                processInfo.setPercentCpu(processCpu.getPercent() * 100.0);
              }
              ProcTime processTime = sigar.getProcTime(pid);
              if (processTime != null) {
                // Uptime is the current time minus the start time in milliseconds; a process
                // started 60000 ms ago gets 60000.
                processInfo.setUptime(new Date().getTime() - processTime.getStartTime());
              }
            }
            logger.trace("Process information gathered {}", sensorReadings);
            return sensorReadings;
          }
        });
      } catch (SigarException ignored) {
        logger.warn("Process was killed before reading information, retrying...");
        attempt++;
      } catch (Exception e) {
        throw new SensorException(e);
      }
    }
    // Reached only after MAX_ATTEMPTS consecutive SigarException failures while reading process
    // details.
    throw new SensorException("Failed to get information on volatile process.");
  }


}
