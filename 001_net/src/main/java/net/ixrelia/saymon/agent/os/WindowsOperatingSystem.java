/*
 * Windows behavior. The console charset is chosen once from the JVM's default locale, and it is
 * both reported by getConsoleCharset and passed to the ping command so that its output is decoded
 * with it. Ping uses the -S and -n options with WindowsPingCommandOutputParser, and scripts are
 * written as .cmd files named by the MD5 of their content.
 */
package net.ixrelia.saymon.agent.os;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.CommandOutputParser;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.os.command.WindowsPingCommandOutputParser;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.exec.CommandLine;

public class WindowsOperatingSystem extends BaseOperatingSystem {

    private final String language;

    private final String consoleCharset;

    /**
     * The locale is read only here, so later changes to the default locale do not affect this
     * instance; a Russian locale selects Cp866 and any other language leaves the charset null.
     */
    public WindowsOperatingSystem() {
        language = Locale.getDefault().getLanguage();
        if ("ru".equals(language)) {
            consoleCharset = "Cp866";
        } else {
            consoleCharset = null;
        }
    }

    @Override
    public boolean isWindows() {
        return true;
    }

    /**
     * Null maps to empty, meaning the default JVM charset applies.
     */
    @Override
    public Optional<String> getConsoleCharset() {
        return Optional.ofNullable(consoleCharset);
    }

    @Override
    public Command<PingCommandResult> pingCommand(PingRequest pingRequest) {
        return new BasePingCommand(consoleCharset) {
            @Override
            protected CommandLine createCommandLine() {
                final CommandLine commandLine = new CommandLine("ping");
                final String srcInterface = pingRequest.getSrcInterface();
                // The -S option and its quoted interface are added only when an interface is
                // given; e.g. count 4 and host h with no interface give ping -n 4 h.
                if (srcInterface != null) {
                    commandLine.addArgument("-S", false)
                            .addArgument(srcInterface, true);
                }
                return commandLine
                        .addArgument("-n", false)
                        .addArgument(String.valueOf(pingRequest.getPacketsCount()), false)
                        .addArgument(pingRequest.getHost(), true);
            }

            @Override
            protected CommandOutputParser<PingCommandResult> parser() {
                return new WindowsPingCommandOutputParser();
            }
        };
    }

    @Override
    public File createScript(String script) throws IOException {
        final File scriptDir = getScriptDirectory().toFile();
        // Same MD5-based reuse as on Unix, with a .cmd extension.
        final File scriptFile = new File(scriptDir, "saymon-" + DigestUtils.md5Hex(script) + ".cmd");
        // A reused file is returned untouched; unlike on Unix, no executable flag is set after
        // writing.
        if (scriptFile.exists()) {
            return scriptFile;
        }
        Files.write(scriptFile.toPath(), Collections.singleton(script), Charset.defaultCharset());
        return scriptFile;
    }

    @Override
    public String toString() {
        return "WindowsOperatingSystem{" +
                "language='" + language + '\'' +
                ", consoleCharset='" + consoleCharset + '\'' +
                '}';
    }
}
