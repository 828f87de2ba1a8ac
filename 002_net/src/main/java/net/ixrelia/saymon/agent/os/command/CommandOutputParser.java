package net.ixrelia.saymon.agent.os.command;

/**
 * For parsing command's STDOUT.
 *
 * @param <T> type of result info
 */
public interface CommandOutputParser<T> {
    /**
     * Throws when stdout lacks the lines the parser relies on.
     */
    T parse(String stdout) throws CommandParseException;
}
