package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

/**
 * Contains physical CPU information. <b>Information is valid over system uptime of target machine.</b>
 */
public class PhysicalCpuInformationSensorReading implements BaseSensorReading {


    /**
     * CPU Vendor
     */
    private String vendor;

    /**
     * CPU Model
     */
    private String model;

    /**
     * CPU clock speed
     */
    private int mhz;

    /**
     * CPU cache size
     */
    private long cacheSize;

    /**
     * Total number of CPU cores
     */
    private int totalCores;

    /**
     * Total number of CPU sockets
     */
    private int totalSockets;

    /**
     * Cores per socket
     */
    private int coresPerSocket;


    /**
     * Plain setters with no validation. Fields that are never set keep the defaults: null or 0.
     */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMhz(int mhz) {
        this.mhz = mhz;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setTotalCores(int totalCores) {
        this.totalCores = totalCores;
    }

    public void setTotalSockets(int totalSockets) {
        this.totalSockets = totalSockets;
    }

    public void setCoresPerSocket(int coresPerSocket) {
        this.coresPerSocket = coresPerSocket;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("vendor", vendor)
                .add("model", model)
                .add("mhz", mhz)
                .add("cacheSize", cacheSize)
                .add("totalCores", totalCores)
                .add("totalSockets", totalSockets)
                .add("coresPerSocket", coresPerSocket)
                .toString();
    }
}
