/*
 * Unix-family behavior shared by the Linux and Solaris variants. It builds the ping command line
 * whose output UnixPingCommandOutputParser reads. It writes scripts as executable .sh files into
 * the directory from getScriptDirectory, named by the MD5 of their text so that the same text
 * reuses one file.
 */
package net.ixrelia.saymon.agent.os;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;

import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.CommandOutputParser;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.os.command.UnixPingCommandOutputParser;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.exec.CommandLine;

public class UnixOperatingSystem extends BaseOperatingSystem {

    @Override
    public Command<PingCommandResult> pingCommand(PingRequest pingRequest) {
        // Each call builds a new anonymous command bound to this request, and its line is built
        // from the request's values only when createCommandLine runs.
        return new BasePingCommand() {
            @Override
            protected CommandLine createCommandLine() {
                final CommandLine commandLine = new CommandLine("ping");
                final String srcInterface = pingRequest.getSrcInterface();
                // With no source interface the -I option is left out entirely; the interface name
                // is quoted if needed, the flag never is.
                if (srcInterface != null) {
                    commandLine.addArgument("-I", false);
                    commandLine.addArgument(srcInterface, true);
                }
                // Flag and count form one unquoted argument, e.g. 5 packets gives "-c 5"; the host
                // always comes last.
                commandLine.addArgument("-c " + pingRequest.getPacketsCount(), false);
                commandLine.addArgument(pingRequest.getHost(), true);
                return commandLine;
            }

            @Override
            protected CommandOutputParser<PingCommandResult> parser() {
                return new UnixPingCommandOutputParser();
            }
        };
    }

    @Override
    public File createScript(String script) throws IOException {
        final File scriptDir = getScriptDirectory().toFile();
        // The name comes from the MD5 of the content, so only the same script reuses a file.
        final File scriptFile = new File(scriptDir, "saymon-" + DigestUtils.md5Hex(script) + ".sh");
        // An existing file is returned as it is, without rewriting it or marking it executable
        // again.
        if (scriptFile.exists()) {
            return scriptFile;
        }
        // Written with the permissions Files.write gives, then made executable for its owner.
        Files.write(scriptFile.toPath(), Collections.singleton(script), Charset.defaultCharset());
        scriptFile.setExecutable(true);
        return scriptFile;
    }

    @Override
    public boolean isUnix() {
        return true;
    }

    @Override
    public String toString() {
        return "UnixOperatingSystem";
    }
}
