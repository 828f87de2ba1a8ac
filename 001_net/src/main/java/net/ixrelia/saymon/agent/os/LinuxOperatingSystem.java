/*
 * Unix behavior reused unchanged for Linux and HP-UX; only toString differs.
 */
package net.ixrelia.saymon.agent.os;

public class LinuxOperatingSystem extends UnixOperatingSystem {

    @Override
    public String toString() {
        return "LinuxOperatingSystem";
    }
}
