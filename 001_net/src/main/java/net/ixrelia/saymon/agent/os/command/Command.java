package net.ixrelia.saymon.agent.os.command;

import java.time.Duration;

import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Implementations build a command line, run it, and turn its exit code and output into a result of
 * type R.
 */
public interface Command<R> {

    /**
     * Executes this command: all out and error output will be recorded, the parsed result returned.
     *
     * @param timeout is used for both system-io quiet pause ("stream start delay timeout") and process execution time limit.
     * @throws CommandExecutionException thrown when the process fails to run or its output cannot be parsed
     */
    R execute(Duration timeout, Logger logger, @Nullable String workDir)
            throws CommandExecutionException;
}
