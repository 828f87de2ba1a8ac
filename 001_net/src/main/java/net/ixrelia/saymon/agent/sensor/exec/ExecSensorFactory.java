/*
 * Builds sensors that run a local program or script and report the exit code, standard output and
 * standard error as an ExecSensorReading. Each sensor first checks the agent's scripting switch.
 * It then takes one of two paths: a PowerShell session when the interpreter names PowerShell, or
 * otherwise a process command line built by ExecuteScriptCommand. The working directory comes from
 * the request, else the LOCAL_SCRIPT_WORKDIR system property, else the environment variable of
 * that name. PowerShellReader sends the session a Set-Location line ahead of the script text so
 * the script runs in that directory.
 */
package net.ixrelia.saymon.agent.sensor.exec;

import com.profesorfalken.jpowershell.PowerShell;
import com.profesorfalken.jpowershell.PowerShellNotAvailableException;
import com.profesorfalken.jpowershell.PowerShellResponse;

import jakarta.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.ixrelia.saymon.agent.config.AgentProperties;
import net.ixrelia.saymon.agent.os.CommandExecutionException;
import net.ixrelia.saymon.agent.os.OSRuntime;
import net.ixrelia.saymon.agent.os.command.BaseCommand;
import net.ixrelia.saymon.agent.os.command.Command;
import net.ixrelia.saymon.agent.sensor.Sensor;
import net.ixrelia.saymon.agent.sensor.SensorException;
import net.ixrelia.saymon.agent.sensor.SensorFactory;
import net.ixrelia.saymon.agent.sensor.meta.ResultMetadata;
import net.ixrelia.saymon.agent.task.SensorTaskType;

import org.apache.commons.exec.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExecSensorFactory implements SensorFactory<ExecLocalRequest> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AgentProperties config;
    private final OSRuntime osRuntime;

    @Override
    public Sensor createSensor(ExecLocalRequest payload) {
        return new Sensor() {
            @Override
            public Optional<ResultMetadata> getResultMetadata() {
                return Optional.of(ResultMetadata.fromClass(ExecSensorReading.class));
            }

            @Override
            public Object getReadings() throws SensorException {
                // Only inline scripts are blocked when scripting is off. A request with an
                // executable name and no script still runs.
                if (config.scripting() == false && payload.script() != null) {
                    throw new SensorException("Scripting is disabled on this agent.");
                }

                Command<ExecSensorReading> command;
                // A PowerShell interpreter sends even an executableName request down the
                // PowerShell path, where that name is opened and read as a script file.
                if (isPowerShellInterpreter(payload.scriptInterpreter())) {
                    command = new PowerShellCommand(payload);
                } else {
                    command = new ExecuteScriptCommand(payload);
                }

                try {
                    String workDir = lookupWorkDir(payload.workDir());
                    // The request timeout counts seconds, so 30 becomes a 30-second Duration.
                    // Command failures are rewrapped as SensorException.
                    return command.execute(Duration.ofSeconds(payload.timeout()), logger, workDir);
                } catch (CommandExecutionException e) {
                    throw new SensorException(e);
                }
            }
        };
    }

    /**
     * Looks up property 'LOCAL_SCRIPT_WORKDIR' and returns value of looked property.
     * <p>
     * If requested payload has its own working directory, uses it.
     *
     * @param requestedWorkDir working directory of the request.
     * @return working directory
     */
    private @Nullable String lookupWorkDir(@Nullable String requestedWorkDir) {
        // The order is request value, then system property, then environment variable. Null means
        // none is set and is passed on to the command as is.
        if (requestedWorkDir != null) {
            return requestedWorkDir;
        }
        if (System.getProperty("LOCAL_SCRIPT_WORKDIR") != null) {
            return System.getProperty("LOCAL_SCRIPT_WORKDIR");
        }
        if (System.getenv("LOCAL_SCRIPT_WORKDIR") != null) {
            return System.getenv("LOCAL_SCRIPT_WORKDIR");
        }
        return null;
    }

    /**
     * Trims and lowercases, then matches by suffix, so "C:\Program Files\PowerShell\7\PWSH.EXE"
     * and "/usr/bin/pwsh" both match. A null interpreter gives false.
     */
    private boolean isPowerShellInterpreter(String scriptInterpreter) {
        return Optional.ofNullable(scriptInterpreter)
                .map(s -> s.trim().toLowerCase())
                .map(s -> s.endsWith("powershell")
                        || s.endsWith("powershell.exe")
                        || s.endsWith("pwsh")
                        || s.endsWith("pwsh.exe"))
                .orElse(false);
    }

    @Override
    public SensorTaskType getTaskType() {
        return SensorTaskType.exec;
    }

    public ExecSensorFactory(AgentProperties config, OSRuntime osRuntime) {
        this.config = config;
        this.osRuntime = osRuntime;
    }

    /**
     * Builds the process command line for the non-PowerShell path. It passes the OS console
     * charset, or null when the OS reports none, to BaseCommand.
     */
    private class ExecuteScriptCommand extends BaseCommand<ExecSensorReading> {
        private final ExecLocalRequest payload;

        private ExecuteScriptCommand(ExecLocalRequest payload) {
            super(osRuntime.operatingSystem().getConsoleCharset().orElse(null));
            this.payload = payload;
        }

        @Override
        protected CommandLine createCommandLine() throws IOException {
            CommandLine commandLine;
            // An executable name takes precedence: when it is set, the script and
            // scriptInterpreter are not used on this path.
            if (null != payload.executableName()) {
                commandLine = new CommandLine(payload.executableName());
            } else {
                if (null == payload.script()) {
                    throw new IllegalStateException("Neither executable name nor script specified.");
                }
                // On Unix a shebang line in the script wins over scriptInterpreter. Without one,
                // scriptInterpreter, or /bin/bash when it is null, must be an existing executable
                // file.
                if (osRuntime.operatingSystem().isUnix()) {
                    // unix -- prefer shebang in script, otherwise use user defined
                    // or default to /bin/bash
                    Optional<ShebangWithScript> shebangScriptOpt = ShebangWithScript.detectShebangLine(payload.script());
                    if (shebangScriptOpt.isPresent()) {
                        ShebangWithScript shebangWithScript = shebangScriptOpt.get();
                        // The file is written from shebangWithScript.script() and then passed as
                        // the last argument to the shebang's interpreter.
                        File scriptPath = osRuntime.operatingSystem().createScript(shebangWithScript.script());

                        commandLine = createCommandLineWithScriptInterpreter(shebangWithScript, scriptPath);
                    } else {
                        String scriptInterpreter = payload.scriptInterpreter();
                        File scriptPath = osRuntime.operatingSystem().createScript(payload.script());
                        if (null == scriptInterpreter) {
                            scriptInterpreter = "/bin/bash";
                        }

                        commandLine = createCommandLineWithScriptInterpreter(scriptInterpreter, scriptPath);
                    }
                } else {
                    // non-unix -- user defined or default behaviour:
                    //
                    // all DOS/Win/etc script files will be executed by OS
                    // by file extension and associated process
                    String scriptInterpreter = payload.scriptInterpreter();
                    File scriptPath = osRuntime.operatingSystem().createScript(payload.script());
                    // On other systems the interpreter path is not checked for existence. Without
                    // an interpreter, the script file itself becomes the program.
                    if (null != scriptInterpreter) {
                        commandLine = new CommandLine(scriptInterpreter);
                        commandLine.addArgument(scriptPath.getAbsolutePath(), false);
                    } else {
                        // default behaviour
                        commandLine = new CommandLine(scriptPath.getAbsolutePath());
                    }
                }
            }
            // Request arguments always come after the interpreter and script path. They are added
            // with commons-exec quoting turned off.
            for (String argument : payload.arguments()) {
                commandLine.addArgument(argument, false);
            }
            // The environment is set on the command while the line is built, so every path above
            // gets the request's env.
            setEnvironment(payload.env());
            return commandLine;
        }

        @Override
        protected ExecSensorReading parse(int exitCode, String stdout, String stderr) {
            return new ExecSensorReading(exitCode, stdout, stderr);
        }

        /**
         * The shebang is split on whitespace: "/usr/bin/env python3" runs /usr/bin/env with the
         * arguments python3 and the script path; "#! /bin/sh" runs /bin/sh.
         */
        private static CommandLine createCommandLineWithScriptInterpreter(ShebangWithScript shebangWithScript, File scriptPath) {
            String shebang = shebangWithScript.shebang();
            String[] shebangTokens = shebang.trim().split("\\s+");
            CommandLine commandLine = new CommandLine(shebangTokens[0]);
            for (int i = 1; i < shebangTokens.length; i++) {
                commandLine.addArgument(shebangTokens[i], false);
            }

            // The script path always comes last, after any tokens from the shebang.
            commandLine.addArgument(scriptPath.getAbsolutePath(), false);
            return commandLine;
        }

        private static CommandLine createCommandLineWithScriptInterpreter(String scriptInterpreter, File scriptPath) {
            // Existence and executability are checked first, so a bad path fails with a
            // SensorException naming it before any process starts.
            File scriptInterpreterExecutableFile = Paths.get(scriptInterpreter).toFile();

            if (scriptInterpreterExecutableFile.exists() == false) {
                throw new SensorException("Script interpreter NOT found "+scriptInterpreterExecutableFile);
            }
            if (scriptInterpreterExecutableFile.canExecute() == false) {
                throw new SensorException("Script interpreter is NOT executable "+ scriptInterpreterExecutableFile);
            }

            CommandLine commandLine = new CommandLine(scriptInterpreterExecutableFile);

            commandLine.addArgument(scriptPath.getAbsolutePath(), false);
            return commandLine;
        }
    }

    /**
     * Runs the request through a jPowerShell session instead of a process command line. It opens
     * the session with the given interpreter, which may be null, and sets maxWait to the timeout.
     * The script text comes from a PowerShellReader, and the arguments are joined into one
     * parameter string.
     */
    private static class PowerShellCommand implements Command<ExecSensorReading> {
        @Nullable
        private final String scriptInterpreter;
        @Nullable
        private final String executableName;
        @Nullable
        private final String script;
        private final List<String> arguments;

        public PowerShellCommand(ExecLocalRequest payload) {
            // Rejects a request that has neither an executable name nor a script.
            if (payload.executableName() == null && payload.script() == null) {
                throw new IllegalArgumentException("Property 'scriptInterpreter' OR 'script' is a MUST for " + PowerShellCommand.class);
            }
            this.executableName = payload.executableName();
            this.script = payload.script();
            this.scriptInterpreter = payload.scriptInterpreter(); // yes, it could be null
            this.arguments = payload.arguments();
        }

        @Override
        public ExecSensorReading execute(Duration timeout, Logger logger, String workDir) throws CommandExecutionException {
            try {
                // maxWait is given in milliseconds, so a 30-second Duration becomes "30000".
                Map<String, String> config = Map.of(
                        "maxWait", Long.toString(timeout.toMillis())
                );
                // Arguments are joined with single spaces and no quoting into one parameter
                // string.
                String params = String.join(" ", arguments);

                try(PowerShell powerShell =
                            PowerShell.openSession(scriptInterpreter)
                                    .configuration(config)) {
                    try(var psbr = new PowerShellReader(executableName, script, workDir);
                        BufferedReader bufferedReader = new BufferedReader(psbr)) {
                        PowerShellResponse response = powerShell.executeScript(bufferedReader, params);
                        // Timeout is checked first and gives exit code 124 with a message as
                        // stdout. An error gives exit code 1 with the command output as stderr.
                        // Otherwise the result is exit code 0 with the output as stdout.
                        if (response.isTimeout()) {
                            return new ExecSensorReading(124, "Script execution timeout", "");
                        } else if (response.isError()) {
                            return new ExecSensorReading(1, "", response.getCommandOutput());
                        } else {
                            return new ExecSensorReading(0, response.getCommandOutput(), "");
                        }
                    }
                } catch (PowerShellNotAvailableException ex) {
                    // A missing PowerShell and an I/O failure while reading the script both become
                    // CommandExecutionException, which the sensor wraps in SensorException.
                    throw new CommandExecutionException(ex);
                }
            } catch (IOException e) {
                throw new CommandExecutionException(e);
            }
        }
    }

    /**
     * Reader that yields a fixed prefix before the text of a file or inline script. The prefix is
     * a Set-Location command when a working directory is given and empty otherwise.
     */
    private static class PowerShellReader extends Reader{

        private final String prefix;
        private final Reader delegate;
        private int prefixPosition = 0;

        public PowerShellReader(@Nullable String executableName, @Nullable String script, @Nullable String workDir) throws FileNotFoundException {
            var sb = new StringBuilder();
            if (workDir != null) {
                // single quotes are doubled to stay inside the PowerShell literal
                sb.append("Set-Location -Path '").append(workDir.replace("'", "''")).append("' -PassThru | Out-Null;\r\n");
            }
            // The PassThru output is discarded by Out-Null, and the CRLF ends that line before the
            // script text begins.
            prefix = sb.toString();

            // The executable name is opened as a file path and its text is read. It wins over an
            // inline script when both are set.
            if (executableName != null) {
                delegate = new FileReader(executableName);
            } else if (script != null) {
               delegate = new StringReader(script);
            } else {
                throw new IllegalArgumentException("executableName == null && script == null");
            }
        }

        @Override
        public int read(char[] buf, int off, int len) throws IOException {
            // Each call first drains what is left of the prefix into buf, then fills the rest from
            // the delegate. With a 10-char prefix and len 4, the first two calls return 4 prefix
            // chars each. The third copies the last 2 prefix chars plus up to 2 from the delegate.
            // -1 is returned only when this call copied no prefix chars and the delegate is at its
            // end.
            int totalRead = 0;

            // Read from the prefix first, if there is any remaining
            while (prefixPosition < prefix.length() && totalRead < len) {
                buf[off + totalRead] = prefix.charAt(prefixPosition);
                prefixPosition++;
                totalRead++;
            }

            // If we've satisfied the buffer for itself, we are done
            if (totalRead == len)
                return totalRead;

            // Else, continue reading from the wrapped stream
            int delegateRead = delegate.read(buf, off + totalRead, len - totalRead);

            // If the delegate reached EOF, we need to consider if we added
            // any from the prefix
            if (delegateRead == -1) {
                return totalRead == 0 ? -1 : totalRead;
            }

            // Otherwise, update the total read
            totalRead += delegateRead;

            // And return
            return totalRead;
        }

        @Override
        public void close() throws IOException {
            // Only the delegate holds a resource, since the prefix is a plain string.
            delegate.close();
        }

        @Override
        public boolean ready() throws IOException {
            // Ready while prefix chars remain; after that the delegate decides.
            return prefixPosition < prefix.length() || delegate.ready();
        }
    }

}
