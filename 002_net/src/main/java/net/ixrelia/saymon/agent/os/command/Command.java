/*
 * Runs a command within the given time limit, logging to the supplied logger, and returns its
 * parsed result.
 */
package net.ixrelia.saymon.agent.os.command;

import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.ixrelia.saymon.agent.os.CommandExecutionException;

import org.slf4j.Logger;

public interface Command<R> {
    R execute(TimePeriod timeout, Logger logger) throws CommandExecutionException;
}
