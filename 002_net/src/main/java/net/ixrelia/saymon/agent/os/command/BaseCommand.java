/*
 * Runs an external command under a time limit and captures its standard output and error as text.
 * It logs both and passes them, with the exit code, to the subclass parser. Subclasses supply the
 * command line and the parser, and may narrow the accepted exit codes. Failures to run the command
 * and failures to parse its output both surface as CommandExecutionException.
 */
package net.ixrelia.saymon.agent.os.command;

import java.io.IOException;

import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public abstract class BaseCommand<R> implements Command<R> {

    /**
     * Name of the charset used to decode the captured bytes; null makes both streams decode with
     * the platform default.
     */
    private final String charset;

    protected BaseCommand() {
        charset = null;
    }

    protected BaseCommand(String charset) {
        this.charset = charset;
    }

    @Override
    public R execute(TimePeriod timeout, Logger logger) throws CommandExecutionException {
        final Executor executor = new DefaultExecutor();
        // An exit code outside this set makes the executor throw ExecuteException, an IOException,
        // which the outer catch wraps in CommandExecutionException.
        executor.setExitValues(expectedExitCodes());
        // The watchdog destroys the process once the timeout elapses; the same period also bounds
        // how long the stream handler waits for the output pumps to stop.
        final ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout.toMilliseconds());
        executor.setWatchdog(watchdog);

        try (ByteArrayOutputStream stdoutStream = new ByteArrayOutputStream()) {
            try (ByteArrayOutputStream stderrStream = new ByteArrayOutputStream()) {
                final CommandStreamHandler streamHandler = new CommandStreamHandler(stdoutStream, stderrStream);
                streamHandler.setStopTimeout(timeout.toMilliseconds());
                executor.setStreamHandler(streamHandler);

                final CommandLine commandLine = createCommandLine();
                logger.info("Executing command {}", commandLine);

                // Blocks until the process exits or the watchdog kills it, so the buffers are
                // complete before they are decoded below.
                final int exitCode = executor.execute(commandLine);
                final String stdout;
                final String stderr;
                if (charset != null) {
                    stdout = stdoutStream.toString(charset);
                    stderr = stderrStream.toString(charset);
                } else {
                    stdout = stdoutStream.toString();
                    stderr = stderrStream.toString();
                }

                logger.info("STDOUT {}", stdout);
                logger.info("STDERR {}", stderr);

                // A CommandParseException from the subclass is caught by the inner try and
                // rethrown as CommandExecutionException, the only checked exception callers see.
                return parse(exitCode, stdout, stderr);
            } catch (CommandParseException ex) {
                throw new CommandExecutionException(ex);
            }
        } catch (IOException ex) {
            throw new CommandExecutionException(ex);
        }
    }

    /**
     * Returns allowed exit values or {@code null} if any exit value is allowed.
     */
    @Nullable
    protected int[] expectedExitCodes() {
        return null;
    }

    protected abstract CommandLine createCommandLine() throws IOException;

    protected abstract R parse(int exitCode, String stdout, String stderr) throws CommandParseException;
}
