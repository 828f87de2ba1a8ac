/*
 * Supplies the platform-independent parts of OperatingSystem: CPU load read from the JVM's
 * operating system MXBean, host name and local routing address from the network stack, and
 * defaults of false and absent that subclasses override. Subclasses add ping, restart and script
 * creation.
 */
package net.ixrelia.saymon.agent.os;

import com.google.common.base.Optional;
import com.sun.management.OperatingSystemMXBean;

import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static java.lang.management.ManagementFactory.getOperatingSystemMXBean;
import static org.apache.commons.lang3.SystemUtils.OS_NAME;
import static org.springframework.util.ReflectionUtils.findMethod;
import static org.springframework.util.ReflectionUtils.invokeMethod;

/**
 * A base implementation which provides generic cpu load getters using reflection.
 * Returns -1 when the getters are not available.
 */
public abstract class BaseOperatingSystem implements OperatingSystem {

    private final OperatingSystemMXBean operatingSystemMxBean = (OperatingSystemMXBean) getOperatingSystemMXBean();
    
    /**
     * Spring's findMethod yields null when the method does not exist, and the load getters test
     * for that before invoking; each lookup runs once per instance.
     */
    private final Method getSystemCpuLoadMethod = findMethod(OperatingSystemMXBean.class, "getSystemCpuLoad");

    private final Method getProcessCpuLoadMethod = findMethod(OperatingSystemMXBean.class, "getProcessCpuLoad");

    protected BaseOperatingSystem() {

    }

    @Override
    public boolean isUnix() {
        return false;
    }

    @Override
    public boolean isWindows() {
        return false;
    }

    @Override
    public double getSystemCpuLoad() {
        // The MXBean itself reports a negative value while the load is unavailable, so callers can
        // get negatives from either branch.
        if (getSystemCpuLoadMethod != null) {
            return (double) invokeMethod(getSystemCpuLoadMethod, operatingSystemMxBean);
        }
        return -1;
    }

    @Override
    public double getAgentCpuLoad() {
        if (getProcessCpuLoadMethod != null) {
            return (double) invokeMethod(getProcessCpuLoadMethod, operatingSystemMxBean);
        }
        return -1;
    }

    @Override
    public Optional<String> getConsoleCharset() {
        return Optional.absent();
    }

    @Override
    public Optional<String> getPublicIpv4Address() {
        try {
            // Connecting a datagram socket sends no packet; it only makes the OS choose the local
            // interface that routes to the fixed remote target, whose IP is then read back. Any
            // failure, including no route, ends in absent.
            final DatagramSocket socket = new DatagramSocket();
            try {
                socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
                return fromNullable(socket.getLocalAddress().getHostAddress());
            } finally {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        return absent();
    }

    @Override
    public Optional<String> getHostName() {
        // A local name that cannot be resolved yields absent instead of an exception.
        try {
            return Optional.of(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            return Optional.absent();
        }
    }

    @Override
    public String toString() {
        return OS_NAME;
    }
}
