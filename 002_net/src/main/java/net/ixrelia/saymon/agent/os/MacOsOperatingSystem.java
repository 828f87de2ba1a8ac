package net.ixrelia.saymon.agent.os;

import org.hyperic.sigar.SigarProxy;

/**
 * Shares all ping, restart and CPU behaviour with the Unix base class.
 */
public class MacOsOperatingSystem extends UnixOperationSystem {

    public MacOsOperatingSystem(SigarProxy sigarProxy) {
        super(sigarProxy);
    }

    @Override
    public String toString() {
        return "MacOsOperatingSystem";
    }
}
