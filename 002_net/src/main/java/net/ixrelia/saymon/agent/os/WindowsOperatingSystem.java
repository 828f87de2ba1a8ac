/*
 * Windows implementation: reads the system language through Sigar's LocaleInfo to choose a console
 * charset, which is passed to ping commands and exposed by getConsoleCharset. Ping uses Windows
 * flags and parser, restart launches the agent executable from the configured working directory,
 * and scripts are written as .cmd files named by a hash of their content.
 */
package net.ixrelia.saymon.agent.os;

import com.google.common.base.Optional;
import com.google.common.hash.HashCode;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;

import net.ixrelia.saymon.agent.config.AgentConfiguration;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.CommandOutputParser;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.os.command.WindowsPingCommandOutputParser;
import net.ixrelia.saymon.agent.task.PingPayload;

import org.apache.commons.exec.CommandLine;
import org.hyperic.sigar.win32.LocaleInfo;
import org.slf4j.Logger;

import static com.google.common.base.Optional.fromNullable;
import static com.google.common.hash.Hashing.md5;
import static org.slf4j.LoggerFactory.getLogger;

public class WindowsOperatingSystem extends BaseOperatingSystem {

    private final Logger logger = getLogger(getClass());

    private final String workingDirectory;

    private final String language;
    private final String consoleCharset;

    public WindowsOperatingSystem(AgentConfiguration configuration) {
        LocaleInfo winLocaleInfo = new LocaleInfo();
        language = winLocaleInfo.getEnglishLanguageName();
        // Only the Russian language gets a charset, Cp866; for any other language the field is
        // null and getConsoleCharset returns absent.
        if ("Russian".equals(language)) {
            consoleCharset = "Cp866";
        } else {
            consoleCharset = null;
        }
        this.workingDirectory = configuration.getWorkingDirectory();
    }

    @Override
    public boolean isWindows() {
        return true;
    }

    @Override
    public Optional<String> getConsoleCharset() {
        return fromNullable(consoleCharset);
    }

    @Override
    public Command<PingCommandResult> pingCommand(final PingPayload pingPayload) {
        return new BasePingCommand(consoleCharset) {
            @Override
            protected CommandLine createCommandLine() {
                final CommandLine commandLine = new CommandLine("ping");
                final String srcInterface = pingPayload.getSrcInterface();
                if (srcInterface != null) {
                    // Yields e.g. "ping -S src -n 4 host"; the count is a separate argument after
                    // -n, unlike the Unix form, and the interface and host are quoted when needed.
                    commandLine.addArgument("-S", false).addArgument(srcInterface, true);
                }
                return commandLine
                        .addArgument("-n", false).addArgument(String.valueOf(pingPayload.getPacketsCount()), false)
                        .addArgument(pingPayload.getHost(), true);
            }

            @Override
            protected CommandOutputParser<PingCommandResult> parser() {
                return new WindowsPingCommandOutputParser();
            }
        };
    }

    @Override
    public void selfRestart() {
        try {
            // Starts saymon-agent.exe from the working directory with the argument "restart!" and
            // returns without waiting; only a launch failure logs and exits the JVM with status 1.
            Runtime.getRuntime().exec(new String[]{workingDirectory+"\\saymon-agent.exe", "restart!"});
        } catch (IOException e) {
            logger.error("Failed to restart agent", e);
            System.exit(1);
        }
    }

    @Override
    public File createScript(String text) throws IOException {
        // Same hash-based naming and directory choice as the Unix version, with a .cmd suffix.
        HashCode scriptHash = md5().hashString(text, Charset.defaultCharset());
        String scriptDirEnv = System.getenv("SAYMON_AGENT_SCRIPT_DIR");
        File scriptDir = new File(scriptDirEnv != null ? scriptDirEnv : System.getProperty("java.io.tmpdir"));
        File scriptFile = new File(scriptDir, "saymon-"+scriptHash+".cmd");
        // Reuse needs only a regular, non-symlink file with the exact bytes; unlike Unix,
        // ownership and permissions are not checked and none are set when writing.
        if (scriptFile.exists() && hasContent(scriptFile.toPath(), text)) {
            return scriptFile;
        } else {
            Path scriptPath = scriptFile.toPath();
            // Deleting first means a stale or altered file at that name is replaced; createFile
            // throws if the file appears again before it runs.
            java.nio.file.Files.deleteIfExists(scriptPath);
            java.nio.file.Files.createFile(scriptPath);
            Files.write(text, scriptFile, Charset.defaultCharset());
            return scriptFile;
        }
    }

    private static boolean hasContent(Path path, String text) {
        try {
            if (!java.nio.file.Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            // Any I/O error while checking counts as different content, which makes createScript
            // rewrite the file.
            return Arrays.equals(java.nio.file.Files.readAllBytes(path), text.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            return false;
        }
    }


    @Override
    public String toString() {
        return "WindowsOperatingSystem{" +
                "workingDirectory='" + workingDirectory + '\'' +
                ", language='" + language + '\'' +
                ", consoleCharset='" + consoleCharset + '\'' +
                '}';
    }
}
