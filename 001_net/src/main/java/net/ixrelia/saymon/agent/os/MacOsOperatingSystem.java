/*
 * Inherits all behaviour from UnixOperatingSystem, overriding only toString to report its name.
 */
package net.ixrelia.saymon.agent.os;

public class MacOsOperatingSystem extends UnixOperatingSystem {

    @Override
    public String toString() {
        return "MacOsOperatingSystem";
    }
}
