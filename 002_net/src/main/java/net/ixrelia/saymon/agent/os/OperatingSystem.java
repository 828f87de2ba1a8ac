/*
 * Contract for platform-specific agent services: CPU load, console charset, ping commands,
 * restarting the agent, network identity and writing script files, with the implementation chosen
 * by an OperatingSystemResolver.
 */
package net.ixrelia.saymon.agent.os;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;

import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.task.PingPayload;

public interface OperatingSystem {

    boolean isUnix();

    boolean isWindows();

    double getSystemCpuLoad();

    double getAgentCpuLoad();

    Optional<String> getConsoleCharset();

    Command<PingCommandResult> pingCommand(PingPayload payload);

    void selfRestart();

    Optional<String> getPublicIpv4Address();

    Optional<String> getHostName();

    File createScript(String text) throws IOException;
}
