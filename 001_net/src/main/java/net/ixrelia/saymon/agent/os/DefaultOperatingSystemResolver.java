/*
 * Picks the OperatingSystem implementation for the running JVM from Commons Lang's OS flags,
 * checked in a fixed order, and fails when none matches.
 */
package net.ixrelia.saymon.agent.os;

import org.apache.commons.lang3.SystemUtils;

public class DefaultOperatingSystemResolver implements OperatingSystemResolver {

    @Override
    public OperatingSystem resolve() throws UnknownOperatingSystemException {
        // HP-UX is treated like Linux; the first matching branch wins.
        if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_HP_UX) {
            return new LinuxOperatingSystem();
        } else if (SystemUtils.IS_OS_SOLARIS || SystemUtils.IS_OS_SUN_OS) {
            return new SolarisOperatingSystem();
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            return new MacOsOperatingSystem();
        } else if (SystemUtils.IS_OS_WINDOWS) {
            return new WindowsOperatingSystem();
        } else {
            throw new UnknownOperatingSystemException();
        }
    }
}
