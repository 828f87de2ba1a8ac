/*
 * Runs an SSH request against a remote host and returns its exit status, standard output and
 * standard error as one reading. Each reading opens its own sshj client, loads known hosts,
 * connects and logs in by password or key. For a script, it uploads the text to a random path
 * under /tmp. prepareShellScript then builds one bash here-document that changes directory,
 * exports the environment, optionally goes through sudo, and runs the executable or uploaded
 * script with quoted arguments. Any exception along the way is rethrown as a SensorException.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.task.Authentication;
import net.ixrelia.saymon.agent.task.SensorTaskType;
import net.schmizz.sshj.Config;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.xfer.InMemorySourceFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SSHSensorFactory implements SensorFactory<SSHRequest> {

    private static final Logger log = LoggerFactory.getLogger(SSHSensorFactory.class);

    @Override
    public Sensor createSensor(SSHRequest request) {
        // Nothing connects until a reading is requested.
        return () -> getReadings(request);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.ssh;
    }

    private ExecSensorReading getReadings(@Nonnull SSHRequest request) throws SensorException {
        log.debug("Execute SSH Script {}", request);
        try (SSHClient ssh = new SSHClient(sshClientConfig())) {

            try {
                // An IOException while loading known hosts is only logged, so the connection is
                // still attempted.
                ssh.loadKnownHosts();
            } catch (IOException e) {
                log.warn(e.getMessage());
            }

            if (request.allowUnknownHosts()) {
                ssh.addHostKeyVerifier(new PromiscuousVerifier());
            }

            if (request.timeout() > 0) {
                // The timeout is in seconds but sshj takes milliseconds, so 30 becomes 30000. Zero
                // or less leaves sshj's default.
                ssh.setTimeout(1000 * (int) request.timeout());
            }

            // A port of zero or less connects on sshj's default port.
            if (request.port() > 0) {
                ssh.connect(request.host(), request.port());
            } else {
                ssh.connect(request.host());
            }

            // Only BASIC and SSH_KEYS log in here; any other type, such as an empty
            // Authentication, makes no authentication call.
            if (request.auth().getType() == Authentication.Type.BASIC) {
                log.debug("Use password auth.");
                ssh.authPassword(request.auth().getUsername(), request.auth().getSecret());
            } else if (request.auth().getType() == Authentication.Type.SSH_KEYS) {
                String privateKeyLocation = request.auth().getSecret();
                if (privateKeyLocation == null) {
                    throw new IllegalArgumentException("Private key location is NULL");
                }
                // Secret text that begins with a PEM-style header is loaded as the key itself.
                // Anything else is treated as a path to a key file on the agent's machine.
                if (privateKeyLocation.startsWith("-----BEGIN")) {
                    log.debug("Use SSH key auth.");
                    KeyProvider kp = ssh.loadKeys(privateKeyLocation, null, null);
                    ssh.authPublickey(request.auth().getUsername(), kp);
                } else {
                    log.debug("Use SSH key file auth.");
                    // A leading ~ is expanded before the file is checked, and the same expansion
                    // is repeated for the login call.
                    File privateKeyFile = Paths.get(preparePrivateKeyLocation(privateKeyLocation)).toFile();
                    if (!privateKeyFile.isFile() || !privateKeyFile.canRead()) {
                        throw new SensorException("Error on read key file");
                    }
                    ssh.authPublickey(request.auth().getUsername(), preparePrivateKeyLocation(privateKeyLocation));
                }
            }

            Session session = ssh.startSession();

            Charset remoteCharset = session.getRemoteCharset();

            if (request.script() != null && request.executableName() != null) {
                throw new IllegalStateException("Executable name and script specified.");
            }

            final var executableName = request.executableName();
            String scriptRemotePath = null;

            Optional<ShebangWithScript> shebangWithScriptOpt = Optional.ofNullable(request.script())
                .flatMap(ShebangWithScript::detectShebangLine);

            // An explicit scriptInterpreter wins. Otherwise the text after #! on the script's
            // first line is used, so "#!/usr/bin/python3" gives "/usr/bin/python3".
            final var scriptInterpreter = Optional.ofNullable(request.scriptInterpreter())
                .orElseGet(() -> shebangWithScriptOpt
                    .map(ShebangWithScript::shebang)
                    .orElse(null));

            Optional<String> scriptOpt = Optional.ofNullable(request.script())
                .or(() -> shebangWithScriptOpt.map(ShebangWithScript::script));

            // With no executable, a script must exist; it is uploaded as a file and run from its
            // remote path rather than sent inline.
            if (executableName == null) {
                if (scriptOpt.isEmpty()) {
                    throw new IllegalArgumentException("executableName == null && script == null");
                }

                String script = scriptOpt.get();
                // a name no one can foresee and a file only its owner reads; the sudo user must read it too
                scriptRemotePath = String.format("/tmp/saymon-agent-remote-%s", UUID.randomUUID());
                ssh.newSCPFileTransfer().upload(createInMemorySourceFile(script, request.sudoAuth().requireAuthorization() ? 0644 : 0600), scriptRemotePath);
            }

            final var sshScript = prepareShellScript(request, scriptInterpreter, scriptRemotePath, request.sudoAuth());
            // the script carries the sudo password when sudo is used, so it is not logged then
            log.debug("SSH script: {}\n{}", scriptRemotePath,
                request.sudoAuth().requireAuthorization() ? "<hidden>" : sshScript);

            Session.Command cmd = session.exec(sshScript);

            // Waits up to the timeout in seconds, or without limit when the timeout is zero or
            // less.
            if (request.timeout() > 0) {
                cmd.join(request.timeout(), TimeUnit.SECONDS);
            } else {
                cmd.join();
            }

            // Both streams are read in full after the wait and decoded with the remote charset
            // taken from the session.
            final var out = new String(cmd.getInputStream().readAllBytes(), remoteCharset);
            final var err = new String(cmd.getErrorStream().readAllBytes(), remoteCharset);

            session.close();

            return new ExecSensorReading(cmd.getExitStatus(), out, err);

        } catch (Exception e) {
            throw new SensorException(e);
        }
    }

    /**
     * Builds the text sent to session.exec: a bash here-document whose quoted 'EOF' delimiter
     * stops the login shell from expanding anything inside it. For executable ls with arguments -l
     * and "a b", and no work dir, env or sudo, the lines are bash <<'EOF', then ls '-l' 'a b',
     * then EOF.
     */
    private String prepareShellScript(ExecRequest execRequest, String scriptInterpreter, String scriptRemotePath, Authentication sudoAuth) {
        StringBuilder sb = new StringBuilder();
        sb.append("bash <<'EOF'").append('\n');

        if (execRequest instanceof WorkDirAware) {
            var workDirAware = (WorkDirAware) execRequest;
            // The directory comes from the request or, failing that, from SSH_SCRIPT_WORKDIR; null
            // means no cd line.
            String workDir = lookupWorkDir(workDirAware.workDir());
            if (workDir != null) {
                // a leading ~/ stays unquoted, so that the remote shell still expands it
                sb.append("cd ").append(workDir.startsWith("~/") ? "~/" + prepareArg(workDir.substring(2)) : prepareArg(workDir)).append('\n');
            }
        }
        execRequest.env().forEach((k, v) -> {
            // Each variable is quoted as a whole, so key A with value x y gives export 'A=x y'.
            sb.append("export ").append(prepareArg(k + '=' + v)).append('\n');
        });
        // sudo -S reads the password from standard input, so the password is echoed into a pipe
        // ahead of the command that follows on the same line.
        if (sudoAuth.requireAuthorization()) {
            // single quotes inside the quoted values are closed, escaped and reopened
            sb.append("echo '").append(String.valueOf(sudoAuth.getSecret()).replace("'", "'\\''"))
                .append("' | sudo -S -u '").append(String.valueOf(sudoAuth.getUsername()).replace("'", "'\\''")).append("' ");
        }
        if (scriptRemotePath != null) { // script case
            // The script is passed to the interpreter as a file argument, with bash used when no
            // interpreter is known.
            if (scriptInterpreter != null) {
                sb.append(scriptInterpreter).append(' ');
            } else {
                sb.append("bash ");
            }
            sb.append(scriptRemotePath).append(' ');
        } else if (execRequest.executableName() != null) { // executable case
            sb.append(execRequest.executableName()).append(' ');
        }
        final var preparedArgs = execRequest.arguments().stream()
            .map(SSHSensorFactory::prepareArg)
            .toList();
        sb.append(String.join(" ", preparedArgs));
        if (scriptRemotePath != null) { // the uploaded script is removed, the exit status stays the script's
            sb.append("; rc=$?; rm -f ").append(scriptRemotePath).append("; exit $rc");
        }
        sb.append('\n').append("EOF").append('\n');
        return sb.toString();
    }

    /**
     * Quotes one word for bash. Without a single quote, it is wrapped in single quotes so nothing
     * inside is expanded. Otherwise ANSI-C $'...' quoting is used, with backslashes doubled first
     * and quotes escaped, so it's becomes $'it\'s'.
     */
    private static String prepareArg(String s) {
        if (!s.contains("'")) {
            return "'".concat(s).concat("'");
        }
        return "$'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Nullable
    private String lookupWorkDir(@Nullable String requestedWorkDir) {
        if (requestedWorkDir != null) {
            return requestedWorkDir;
        }
        if (System.getProperty("SSH_SCRIPT_WORKDIR") != null) {
            return System.getProperty("SSH_SCRIPT_WORKDIR");
        }
        if (System.getenv("SSH_SCRIPT_WORKDIR") != null) {
            return System.getenv("SSH_SCRIPT_WORKDIR");
        }
        return null;
    }

    /**
     * Serves the script bytes from memory for the SCP upload. getBytes uses the platform default
     * charset, and the given permissions set the uploaded file's mode.
     */
    private static InMemorySourceFile createInMemorySourceFile(String scriptSource, int permissions) {
        var ba = scriptSource.getBytes();
        return new InMemorySourceFile() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public long getLength() {
                return ba.length;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(ba);
            }

            @Override
            public int getPermissions() {
                return permissions;
            }
        };
    }

    /**
     * Only a tilde in the first position is replaced, so ~/.ssh/id_rsa becomes the user.home value
     * followed by /.ssh/id_rsa.
     */
    private static String preparePrivateKeyLocation(String privateKeyLocation) {

        if (privateKeyLocation.indexOf("~") == 0) {
            privateKeyLocation = System.getProperty("user.home").concat(privateKeyLocation.substring(1));
        }

        return privateKeyLocation;
    }

    /**
     * Appends -SaymonAgent to the version string that sshj reports for this client.
     */
    private static Config sshClientConfig() {
        return new DefaultConfig() {
            @Override
            public String getVersion() {
                String s = super.getVersion();
                return s.concat("-SaymonAgent");
            }
        };
    }
}
