/*
 * Unix implementation chosen for Linux and HP-UX, differing from its parent only in the name
 * toString returns.
 */
package net.ixrelia.saymon.agent.os;

import org.hyperic.sigar.SigarProxy;

public class LinuxOperatingSystem extends UnixOperatingSystem {

    public LinuxOperatingSystem(SigarProxy sigarProxy) {
        super(sigarProxy);
    }

    @Override
    public String toString() {
        return "LinuxOperatingSystem";
    }
    
}
