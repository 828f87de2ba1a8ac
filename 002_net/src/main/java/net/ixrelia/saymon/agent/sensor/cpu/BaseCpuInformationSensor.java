/*
 * Common CPU sensor built on a SigarProxy. getReadings fills one CpuInformationSensorReading with
 * average load, physical CPU details and percentage usage, in that order. Average load is left to
 * a subclass for each operating system, while the other two parts come straight from Sigar here.
 * Either of those two parts may be null when Sigar supplies no data, and a SigarException in any
 * part becomes a SensorException that aborts the whole reading.
 */
package net.ixrelia.saymon.agent.sensor.cpu;

import net.ixrelia.saymon.agent.dto.result.CpuAverageLoadSensorReading;
import net.ixrelia.saymon.agent.dto.result.CpuInformationSensorReading;
import net.ixrelia.saymon.agent.dto.result.CpuPercentageUsageSensorReading;
import net.ixrelia.saymon.agent.dto.result.PhysicalCpuInformationSensorReading;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;

import org.apache.commons.lang3.Validate;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseCpuInformationSensor implements Sensor {
    private static final Logger logger = LoggerFactory.getLogger(BaseCpuInformationSensor.class);
    private final SigarProxy sigarProxy;

    protected BaseCpuInformationSensor(final SigarProxy sigarProxy) {
        // A null proxy is rejected at construction, so the methods below call it without checks.
        this.sigarProxy = Validate.notNull(sigarProxy, "sigarProxy could not be null");
    }

    @Override
    public CpuInformationSensorReading getReadings() throws SensorException {
        final CpuInformationSensorReading sensorReading = new CpuInformationSensorReading();

        logger.trace("Gather average CPU load information.");
        // This is called first, and the Windows subclass adds one load sample to its rolling
        // averages on each call.
        sensorReading.setAverageCpuLoad(this.getAverageLoadInformation());

        logger.trace("Gather physical CPU information.");
        sensorReading.setCpuInformation(this.getPhysicalInformation());

        logger.trace("Gather CPU percentage usage information.");
        sensorReading.setPercentageUsage(this.getPercentageUsageInformation());

        logger.trace("CPU information gathered {}", sensorReading);

        return sensorReading;
    }

    /**
     * Gives subclasses the same proxy instance that this class uses.
     */
    protected SigarProxy getSigarProxy() {
        return sigarProxy;
    }

    protected abstract CpuAverageLoadSensorReading getAverageLoadInformation() throws SensorException;

    @Nullable
    private PhysicalCpuInformationSensorReading getPhysicalInformation() throws SensorException {
        try {
            // Only the first entry is read, so every field, including total cores and sockets,
            // comes from that entry.
            final CpuInfo[] cpuInfo = getSigarProxy().getCpuInfoList();
            if (cpuInfo == null || cpuInfo.length <= 0) {
                return null;
            }
            final PhysicalCpuInformationSensorReading physicalCpu = new PhysicalCpuInformationSensorReading();
            physicalCpu.setVendor(cpuInfo[0].getVendor());
            physicalCpu.setModel(cpuInfo[0].getModel());
            physicalCpu.setMhz(cpuInfo[0].getMhz());
            physicalCpu.setCacheSize(cpuInfo[0].getCacheSize());
            physicalCpu.setTotalCores(cpuInfo[0].getTotalCores());
            physicalCpu.setTotalSockets(cpuInfo[0].getTotalSockets());
            physicalCpu.setCoresPerSocket(cpuInfo[0].getCoresPerSocket());
            return physicalCpu;
        } catch (final SigarException ex) {
            throw new SensorException(ex);
        }
    }

    @Nullable
    private CpuPercentageUsageSensorReading getPercentageUsageInformation() throws SensorException {
        try {
            final CpuPerc cpuPerc = getSigarProxy().getCpuPerc();
            if (cpuPerc == null) {
                return null;
            }

            final CpuPercentageUsageSensorReading percentageUsage = new CpuPercentageUsageSensorReading();
            // A NaN user share drops the whole usage part, not just that field; the other shares
            // are not checked.
            if (Double.isNaN(cpuPerc.getUser())) {
                return null;
            }
            // CpuPerc gives shares as fractions, so each is scaled to a percentage; for example,
            // 0.25 becomes 25.0.
            percentageUsage.setUser(cpuPerc.getUser() * 100);
            percentageUsage.setSystem(cpuPerc.getSys() * 100);
            percentageUsage.setNice(cpuPerc.getNice() * 100);
            percentageUsage.setIdle(cpuPerc.getIdle() * 100);
            percentageUsage.setWait(cpuPerc.getWait() * 100);
            percentageUsage.setIrq(cpuPerc.getIrq() * 100);
            percentageUsage.setSoftIrq(cpuPerc.getSoftIrq() * 100);
            percentageUsage.setStolen(cpuPerc.getStolen() * 100);
            percentageUsage.setCombined(cpuPerc.getCombined() * 100);
            return percentageUsage;
        } catch (final SigarException ex) {
            throw new SensorException(ex);
        }
    }
}
