/*
 * Base for ping commands; subclasses give the command line and an output parser, and parse adds
 * the process exit code to the parsed result.
 */
package net.ixrelia.saymon.agent.os;

import net.ixrelia.saymon.agent.os.command.BaseCommand;
import net.ixrelia.saymon.agent.os.command.CommandOutputParser;
import net.ixrelia.saymon.agent.os.command.CommandParseException;
import net.ixrelia.saymon.agent.os.command.PingCommandResult;

public abstract class BasePingCommand extends BaseCommand<PingCommandResult> {

    protected BasePingCommand() {

    }

    protected BasePingCommand(String charset) {
        super(charset);
    }

    protected abstract CommandOutputParser<PingCommandResult> parser();

    @Override
    protected PingCommandResult parse(int exitCode, String stdout, String stderr) throws CommandParseException {
        // A parse error is rethrown only for exit code 0; otherwise this empty result is returned,
        // e.g. carrying exit code 1 for an unreachable host.
        PingCommandResult result = new PingCommandResult();
        try {
            result = parser().parse(stdout);
        } catch (CommandParseException e) {
            if (exitCode == 0) throw e;
        }
        result.setExitCode(exitCode);
        return result;
    }
    
}
