/*
 * Chooses the OperatingSystem for the current host or throws UnknownOperatingSystemException.
 */
package net.ixrelia.saymon.agent.os;

public interface OperatingSystemResolver {

    OperatingSystem resolve() throws UnknownOperatingSystemException;
}
