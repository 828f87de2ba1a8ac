/*
 * Checked exception signalling that command output could not be turned into a result.
 */
package net.ixrelia.saymon.agent.os.command;

public class CommandParseException extends Exception {

    public CommandParseException(String msg) {
        super(msg);
    }
}
