/*
 * Runs an external process through Commons Exec and turns its exit code and captured output into a
 * result. Subclasses supply the command line, the accepted exit codes and the parser. execute
 * wires these together with a watchdog and a working directory check. It also merges the agent's
 * environment with the set one and decodes output with the configured charset.
 */
package net.ixrelia.saymon.agent.os.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public abstract class BaseCommand<R> implements Command<R> {

    /**
     * Charset name for decoding output; null means the JVM default.
     */
    private final String charset;

    /**
     * Extra variables for the child process; values already in the agent's own environment take
     * precedence over these.
     */
    private Map<String, String> environment = new HashMap<>();

    protected BaseCommand() {
        this(null);
    }

    protected BaseCommand(String charset) {
        this.charset = charset;
    }

    @Override
    public R execute(final Duration timeout,
                     final Logger logger,
                     @Nullable String workDir) throws CommandExecutionException {
        final Executor executor = new DefaultExecutor();
        // With the default null, no exit code counts as failure, so every code reaches parse. With
        // a list, any other code makes execute throw ExecuteException, which is wrapped as
        // CommandExecutionException.
        executor.setExitValues(expectedExitCodes());

        if (workDir != null) {
            final File workDirFile = new File(workDir);
            // A missing working directory fails with IllegalStateException before any process
            // starts.
            if (!workDirFile.exists()) {
                throw new IllegalStateException(workDir + " IS NOT exists");
            }
            executor.setWorkingDirectory(workDirFile);
        }

        // The same timeout caps the run time, since the watchdog kills the process, and also caps
        // how long stream pumping may go on after exit.
        final ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout.toMillis());
        executor.setWatchdog(watchdog);
        try (ByteArrayOutputStream stdoutStream = new ByteArrayOutputStream();
             ByteArrayOutputStream stderrStream = new ByteArrayOutputStream()) {
            final PumpStreamHandler streamHandler = new PumpStreamHandler(stdoutStream, stderrStream);
            streamHandler.setStopTimeout(timeout.toMillis());
            executor.setStreamHandler(streamHandler);

            final CommandLine commandLine = createCommandLine();
            logger.debug("Executing command {}", commandLine);

            final Map<String, String> commonEnv = concatEnvironmentsMaps(System.getenv(), this.environment);
            final int exitCode = executor.execute(commandLine, commonEnv);

            // Output is decoded only after the process ends, so the whole output is held in memory
            // until then.
            final Charset currentCharset = Optional.ofNullable(charset)
                    .map(Charset::forName)
                    .orElse(Charset.defaultCharset());
            final String stdout = stdoutStream.toString(currentCharset);
            final String stderr = stderrStream.toString(currentCharset);

            logger.debug("STDOUT {}", stdout);
            logger.debug("STDERR {}", stderr);

            return parse(exitCode, stdout, stderr);
        } catch (CommandParseException ex) {
            throw new CommandExecutionException(ex);
        } catch (IOException ex) {
            throw new CommandExecutionException(ex);
        }
    }

    @Nullable
    protected int[] expectedExitCodes() {
        return null;
    }

    /**
     * Combines two maps into one by adding every entry and preferring first occurred values.
     *
     * @param systemEnv    all entries that have more priority to persist
     * @param requestedEnv requested only when key absent in systemEnv map
     * @return combined map
     */
    private static Map<String, String> concatEnvironmentsMaps(Map<String, String> systemEnv,
                                                         Map<String, String> requestedEnv) {
        // On a duplicate key the first value, from systemEnv, is kept; e.g. PATH=/usr/bin in the
        // system plus requested PATH=/opt and FOO=1 give PATH=/usr/bin and FOO=1.
        return Stream.concat(systemEnv.entrySet().stream(), requestedEnv.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (first, second) -> first));
    }

    protected abstract CommandLine createCommandLine() throws IOException;

    protected abstract R parse(int exitCode, String stdout, String stderr)
            throws CommandParseException;

    /**
     * Replaces the whole map and keeps it by reference; each later execute reads it.
     */
    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }
}
