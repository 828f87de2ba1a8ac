package net.ixrelia.saymon.agent.os;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;
import net.ixrelia.saymon.agent.sensor.exec.PingRequest;

/**
 * An abstraction over specific operating system:
 * <ul>
 * <li>"exec" sensor Ping mode</li>
 * <li>"exec" sensor scripts creation</li>
 * <li>Console encoding</li>
 * </ul>
 */
public interface OperatingSystem {

    /**
     * At most one of isUnix and isWindows is true for the concrete classes; both false is the base
     * default.
     */
    boolean isUnix();

    boolean isWindows();

    /**
     * Charset (like "Cp866") for system console encoding when differ from default charset.
     *
     * @return empty when console encoding equals default JVM charset
     */
    Optional<String> getConsoleCharset();

    /**
     * Returns "ping" command object {@link Command} adding given {@link PingRequest}.
     *
     * @param pingRequest specific ping requirements for command execution
     * @return {@link Command} instance for further execution
     */
    Command<PingCommandResult> pingCommand(PingRequest pingRequest);

    /**
     * Empty when no outbound route exists; the value is the local interface address, not one seen
     * from outside.
     */
    Optional<String> getPublicIpv4Address();

    /**
     * Empty only when every resolution step fails.
     */
    Optional<String> getHostName();

    /**
     * Creates executable script.
     *
     * @param script any script content
     * @return path to created script file
     */
    File createScript(String script) throws IOException;

    /**
     * Script directory path.
     * The agent prepares scripts before they will be executed by "Script" sensor.
     *
     * @return wrapped directory path
     */
    Path getScriptDirectory();
}
