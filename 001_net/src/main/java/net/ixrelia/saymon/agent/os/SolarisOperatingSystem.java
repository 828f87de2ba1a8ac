/*
 * Solaris and SunOS use all Unix behavior unchanged, including its toString.
 */
package net.ixrelia.saymon.agent.os;

public class SolarisOperatingSystem extends UnixOperatingSystem {

}
