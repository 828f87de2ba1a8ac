/*
 * Supplies Unix-specific agent operations on top of BaseOperatingSystem: building a ping command,
 * restarting by exiting the process, and reading the agent's CPU load. The ping command is an
 * anonymous BasePingCommand that builds its command line from the PingPayload and hands the output
 * to a Unix ping parser. CPU load tries the inherited measurement first and falls back to the
 * Sigar proxy given at construction.
 */
package net.ixrelia.saymon.agent.os;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.CommandOutputParser;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.os.command.UnixPingCommandOutputParser;
import net.ixrelia.saymon.agent.task.PingPayload;

import org.apache.commons.exec.CommandLine;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;

public class UnixOperationSystem extends BaseOperatingSystem {
    private final SigarProxy sigarProxy;

    public UnixOperationSystem(SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
    }

    @Override
    public Command<PingCommandResult> pingCommand(final PingPayload pingPayload) {
        return new BasePingCommand() {
            @Override
            protected CommandLine createCommandLine() {
                CommandLine commandLine = new CommandLine("ping");
                String srcInterface = pingPayload.getSrcInterface();
                if (srcInterface != null) {
                    // The -I option and the interface name are added only when the payload names a
                    // source interface.
                    commandLine.addArgument("-I", false);
                    commandLine.addArgument(srcInterface, true);
                }
                // Flag and count form one unquoted argument, so a packet count of 4 yields "-c 4".
                commandLine.addArgument("-c " + pingPayload.getPacketsCount(), false);
                commandLine.addArgument(pingPayload.getHost(), true);
                return commandLine;
            }

            @Override
            protected CommandOutputParser<PingCommandResult> parser() {
                return new UnixPingCommandOutputParser();
            }
        };
    }

    @Override
    public void selfRestart() {
        // Restart is done only by exiting the JVM with the update exit status code.
        System.exit(Constants.Update.EXIT_STATUS_CODE);
    }

    @Override
    public boolean isUnix() {
        return true;
    }

    @Override
    public double getAgentCpuLoad() {
        double agentCpuLoad = super.getAgentCpuLoad();
        // A negative base value is treated as unavailable, and Sigar's CPU percent for this
        // process's own pid is returned instead. If Sigar throws, the negative value is returned
        // unchanged.
        if (agentCpuLoad < 0) {
            try {
                return sigarProxy.getProcCpu(sigarProxy.getPid()).getPercent();
            } catch (SigarException ignored) {
            }
        }
        return agentCpuLoad;
    }

    @Override
    public String toString() {
        return "UnixOperationSystem";
    }
}
