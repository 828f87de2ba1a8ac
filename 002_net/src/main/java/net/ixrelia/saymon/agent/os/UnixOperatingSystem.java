/*
 * Unix implementation: builds ping command lines with Unix flags, restarts by exiting the JVM with
 * the update exit status, and writes scripts as owner-only executable files named by a hash of
 * their content. The Sigar proxy is used only as the fallback source of the agent's CPU load.
 */
package net.ixrelia.saymon.agent.os;

import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.EnumSet;

import net.ixrelia.saymon.agent.Constants;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.CommandOutputParser;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.os.command.UnixPingCommandOutputParser;
import net.ixrelia.saymon.agent.task.PingPayload;

import org.apache.commons.exec.CommandLine;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;

import static com.google.common.collect.Sets.immutableEnumSet;
import static com.google.common.hash.Hashing.md5;
import static com.google.common.io.Files.write;
import static java.nio.charset.Charset.defaultCharset;
import static java.nio.file.Files.setPosixFilePermissions;
import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;

public class UnixOperatingSystem extends BaseOperatingSystem {

    private final SigarProxy sigarProxy;

    public UnixOperatingSystem(SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
    }

    @Override
    public Command<PingCommandResult> pingCommand(final PingPayload pingPayload) {
        return new BasePingCommand() {

            @Override
            protected CommandLine createCommandLine() {
                // Produces e.g. "ping -I eth0 -c 4 host"; "-c" and the count form one unquoted
                // argument, while commons-exec quotes the interface and host when they contain
                // spaces.
                final CommandLine commandLine = new CommandLine("ping");
                final String srcInterface = pingPayload.getSrcInterface();
                if (srcInterface != null) {
                    commandLine.addArgument("-I", false);
                    commandLine.addArgument(srcInterface, true);
                }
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
         // Exiting with this status is the whole restart action here; nothing is launched by this
         // code.
         System.exit(Constants.Update.EXIT_STATUS_CODE);
    }

    @Override
    public File createScript(String text) throws IOException {
        // The MD5 of the text names the file, e.g. saymon-<32 hex digits>.sh, so identical text
        // maps to the same file across calls. The directory comes from SAYMON_AGENT_SCRIPT_DIR,
        // else the JVM temp directory.
        HashCode scriptHash = md5().hashString(text, defaultCharset());
        String scriptDirEnv = System.getenv("SAYMON_AGENT_SCRIPT_DIR");
        File scriptDir = new File(scriptDirEnv != null ? scriptDirEnv : System.getProperty("java.io.tmpdir"));
        File scriptFile = new File(scriptDir, "saymon-"+scriptHash+".sh");
        // Reuse needs an existing executable regular file, not a symlink, owned by the current
        // user and holding exactly the text's bytes; anything else is recreated.
        if (scriptFile.exists() && scriptFile.canExecute() && hasOwnContent(scriptFile.toPath(), text)) {
            return scriptFile;
        } else {
            Path scriptPath = scriptFile.toPath();
            Files.deleteIfExists(scriptPath);
            // Created with owner read and write so the text can be written, then switched to read
            // and execute, leaving no write permission. createFile throws if the file reappears
            // after the delete.
            Files.createFile(scriptPath, PosixFilePermissions.asFileAttribute(EnumSet.of(OWNER_READ, OWNER_WRITE)));
            write(text, scriptFile, defaultCharset());
            setPosixFilePermissions(scriptFile.toPath(), immutableEnumSet(OWNER_READ, OWNER_EXECUTE));
            return scriptFile;
        }
    }

    private static boolean hasOwnContent(Path path, String text) {
        try {
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            // The owner is compared with the principal looked up from user.name; any I/O error,
            // such as an unknown name, counts as a mismatch.
            UserPrincipal currentUser = path.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
            if (!currentUser.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS))) {
                return false;
            }
            return Arrays.equals(Files.readAllBytes(path), text.getBytes(defaultCharset()));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isUnix() {
        return true;
    }

    @Override
    public double getAgentCpuLoad() {
        double agentCpuLoad = super.getAgentCpuLoad();
        // A negative value from the MXBean path, e.g. -1 when the method is missing, triggers
        // Sigar's reading for this PID; if Sigar fails, the negative value is returned.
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
        return "UnixOperatingSystem";
    }
    
}
