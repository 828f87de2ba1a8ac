/*
 * Unix CPU sensor whose average load comes straight from Sigar's load average, which already
 * covers one, five and fifteen minutes.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import net.ixrelia.saymon.agent.dto.result.CpuAverageLoadSensorReading;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.NotNull;

class UnixCpuInformationSensor extends BaseCpuInformationSensor {

    UnixCpuInformationSensor(@NotNull final SigarProxy sigarProxy) {
        super(sigarProxy);
    }

    @Override
    protected @NotNull
    CpuAverageLoadSensorReading getAverageLoadInformation() throws SensorException {
        final CpuAverageLoadSensorReading averageCpuLoad = new CpuAverageLoadSensorReading();
        try {
            // The array is read by position: index 0 is one minute, 1 is five minutes and 2 is
            // fifteen minutes.
            final double[] averageValues = getSigarProxy().getLoadAverage();
            averageCpuLoad.setOneMinuteAverageLoad(averageValues[0]);
            averageCpuLoad.setFiveMinutesAverageLoad(averageValues[1]);
            averageCpuLoad.setFifteenMinutesAverageLoad(averageValues[2]);
            return averageCpuLoad;
        } catch (final SigarException ex) {
            throw new SensorException(ex);
        }
    }
}
