/*
 * Turns a Sigar PTQL-style query string into a filter over OSHI processes. The filter matches the
 * name exactly and an argument by substring, both ignoring case. from() checks that the query
 * holds at least one recognised token and hands it to fromSigarQuery, which splits on commas and
 * keeps the last value seen for the name and for the argument. test() then requires both
 * conditions, and each one passes when its value is null.
 */
package net.ixrelia.saymon.agent.sensor.process;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang3.NotImplementedException;

import oshi.software.os.OSProcess;

public class ProcessPredicate implements Predicate<OSProcess> {
    private static final String SIGAR_ARGS_TOKEN = "Args.*.ct=";
    private static final String SIGAR_EXE_TOKEN = "Exe.Name.ew=";
    private static final String SIGAR_STATE_TOKEN = "State.Name.eq=";

    private final String processName;
    private final String argument;

    /**
     * A query with none of the three tokens throws NotImplementedException. For example,
     * "Exe.Name.ew=java,Args.*.ct=server" is accepted by the first check.
     */
    public static Predicate<OSProcess> from(@Nonnull String processQuery) {
        if (processQuery.contains(SIGAR_ARGS_TOKEN))
            return fromSigarQuery(processQuery);

        if (processQuery.contains(SIGAR_EXE_TOKEN))
            return fromSigarQuery(processQuery);

        if (processQuery.contains(SIGAR_STATE_TOKEN))
            return fromSigarQuery(processQuery);

        throw new NotImplementedException("Process query implemented only for libsigar PTQL");
    }

    private static ProcessPredicate fromSigarQuery(@Nonnull String processQuery) {
        String processName = null;
        String argument = null;

        // A value containing a comma is cut at that comma. Tokens of any other kind, such as
        // "Pid.Pid.eq=5", are ignored without error.
        String[] tokens = processQuery.split(",");
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].trim();

            // replace strips every occurrence of the token, not only the leading one. A later Args
            // token overwrites an earlier one.
            if (token.startsWith(SIGAR_ARGS_TOKEN))
                argument = token.replace(SIGAR_ARGS_TOKEN, "");

            if (token.startsWith(SIGAR_EXE_TOKEN))
                processName = token.replace(SIGAR_EXE_TOKEN, "");

            // In Sigar's PTQL State.Name is the process name (ProcState.Name), not its run state,
            // so it sets processName too; whichever of Exe or State comes last wins.
            if (token.startsWith(SIGAR_STATE_TOKEN))
                processName = token.replace(SIGAR_STATE_TOKEN, "");
        }

        return new ProcessPredicate(processName, argument);
    }

    @Override
    public boolean test(OSProcess osProcess) {
        return testEqualsProcessName(osProcess) && testContainsArgument(osProcess);
    }

    private boolean testEqualsProcessName(OSProcess osProcess) {
        // This is full equality ignoring case: "java" matches "Java" but not "myjava".
        return processName == null || Objects.equals(processName.toLowerCase(), osProcess.getName().toLowerCase());
    }

    private boolean testContainsArgument(OSProcess osProcess) {
        if (argument == null)
            return true;

        // Passes if any single argument contains the wanted text ignoring case, so "server"
        // matches "-Dmode=Server". A process with no arguments fails here.
        for (String arg : osProcess.getArguments()) {
            if (arg.toLowerCase().contains(argument.toLowerCase()))
                return true;
        }

        return false;
    }

    /**
     * Either value may be null to skip that check. With both null, every process matches.
     */
    public ProcessPredicate(String processName, String argument) {
        this.processName = processName;
        this.argument = argument;
    }
}
