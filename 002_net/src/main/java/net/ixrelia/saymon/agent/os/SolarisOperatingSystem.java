/*
 * Unix implementation chosen for Solaris and SunOS, with no behaviour of its own.
 */
package net.ixrelia.saymon.agent.os;

import org.hyperic.sigar.SigarProxy;

public class SolarisOperatingSystem extends UnixOperatingSystem {

    public SolarisOperatingSystem(SigarProxy sigarProxy) {
        super(sigarProxy);
    }
    
}
