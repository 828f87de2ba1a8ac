/*
 * Picks the OperatingSystem implementation for the running JVM from the OS flags of commons-lang
 * SystemUtils, which are fixed when that class loads. Unix-like variants receive the Sigar proxy,
 * while Windows receives the agent configuration instead.
 */
package net.ixrelia.saymon.agent.os;

import net.ixrelia.saymon.agent.config.AgentConfiguration;

import org.hyperic.sigar.SigarProxy;

import static org.apache.commons.lang3.SystemUtils.IS_OS_HP_UX;
import static org.apache.commons.lang3.SystemUtils.IS_OS_LINUX;
import static org.apache.commons.lang3.SystemUtils.IS_OS_MAC_OSX;
import static org.apache.commons.lang3.SystemUtils.IS_OS_SOLARIS;
import static org.apache.commons.lang3.SystemUtils.IS_OS_SUN_OS;
import static org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;

public class DefaultOperatingSystemResolver implements OperatingSystemResolver {

    private final AgentConfiguration agentConfiguration;
    private final SigarProxy sigarProxy;

    public DefaultOperatingSystemResolver(AgentConfiguration agentConfiguration, SigarProxy sigarProxy) {
        this.agentConfiguration = agentConfiguration;
        this.sigarProxy = sigarProxy;
    }

    @Override
    public OperatingSystem resolve() throws UnknownOperatingSystemException {
        // Checks run in order and the first match wins; HP-UX is handled by the Linux
        // implementation. Any other OS, such as FreeBSD, throws the unchecked
        // UnknownOperatingSystemException.
        if (IS_OS_LINUX || IS_OS_HP_UX) {
            return new LinuxOperatingSystem(sigarProxy);
        } else if (IS_OS_SOLARIS || IS_OS_SUN_OS) {
            return new SolarisOperatingSystem(sigarProxy);
        } else if (IS_OS_MAC_OSX) {
            return new MacOsOperatingSystem(sigarProxy);
        } else if (IS_OS_WINDOWS) {
            return new WindowsOperatingSystem(agentConfiguration);
        } else {
            throw new UnknownOperatingSystemException();
        }
    }
}
