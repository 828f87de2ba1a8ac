package net.ixrelia.saymon.agent.os;

import oshi.SystemInfo;

/**
 * Provider for abstraction over specific OS and system information provider.
 */
public record OSRuntime(SystemInfo systemInfo, OperatingSystem operatingSystem) {
}
