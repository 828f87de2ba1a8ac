/*
 * Parses Unix ping output into a PingCommandResult. It finds the "--- host ping statistics ---"
 * header, splits the following line on commas, and hands each term to a setter closure chosen by
 * its suffix. It then reads min, avg and max from the first slash-separated group of four numbers
 * after that line. When the transmitted count equals the error count, the first "From ...
 * icmp_seq=N reason" message becomes the error; without such a message the output is rejected.
 */
package net.ixrelia.saymon.agent.os.command;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixrelia.saymon.agent.lang.InClosure2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UnixPingCommandOutputParser implements CommandOutputParser<PingCommandResult> {

    private static final Pattern COMMA = Pattern.compile(",");

    private final Pattern bottomLinePattern = Pattern.compile("--- .+ ping statistics ---\n");

    /**
     * Matches text like "0.041/0.052/0.070/0.011 " from an "rtt min/avg/max/mdev" line; only the
     * first three groups are read.
     */
    private final Pattern roundTripStatsPattern = Pattern.compile("([\\d|\\.]+)/([\\d|\\.]+)/([\\d|\\.]+)/([\\d|\\.]+)\\s");

    /**
     * Captures the words after the sequence number, e.g. "Destination Host Unreachable" from "From
     * gw icmp_seq=1 Destination Host Unreachable".
     */
    private final Pattern errorMessagePattern = Pattern.compile("From .+ icmp_seq=\\d+ ([\\w|\\s]+)\n");

    /**
     * Order matters because matching stops at the first suffix that fits. For " 3 packets
     * transmitted", the bare "transmitted" would leave " 3 packets", and parseInt would throw
     * NumberFormatException; so the longer suffixes come first.
     */
    private final List<Pair<String, InClosure2<String, PingCommandResult>>> statTermDefinitions = Arrays.asList(
        Pair.of("packets transmitted", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                result.setPacketsTransmitted(Integer.parseInt(value.trim()));
            }
        }),
        Pair.of("packets received", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                result.setPacketsReceived(Integer.parseInt(value.trim()));
            }
        }),
        Pair.of("transmitted", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                result.setPacketsTransmitted(Integer.parseInt(value.trim()));
            }
        }),
        Pair.of("received", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                result.setPacketsReceived(Integer.parseInt(value.trim()));
            }
        }),
        Pair.of("errors", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                String trimmed = value.trim();
                // Strips a leading plus sign, so " +2 errors" yields "2".
                if (trimmed.startsWith("+")) {
                    trimmed = trimmed.substring(1);
                }
                result.setNumberOfErrors(Integer.parseInt(trimmed));
            }
        }),
        Pair.of("duplicates", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                String trimmed = value.trim();
                if (trimmed.startsWith("+")) {
                    trimmed = trimmed.substring(1);
                }
                result.setNumberOfDuplicates(Integer.parseInt(trimmed));
            }
        }),
        Pair.of("packet loss", new InClosure2<String, PingCommandResult>() {
            @Override
            public void apply(String value, PingCommandResult result) {
                // For " 25% packet loss" the text before '%' is " 25", which Float.parseFloat
                // accepts despite the leading space, giving 25.0. A term without '%' makes
                // substring throw StringIndexOutOfBoundsException.
                result.setPacketLossPercentile(Float.parseFloat(value.substring(0, value.indexOf('%'))));
            }
        })
    );

    @Override
    public PingCommandResult parse(String stdout) throws CommandParseException {
        PingCommandResult result = new PingCommandResult();

        Matcher bottomLineMatcher = bottomLinePattern.matcher(stdout);
        if (bottomLineMatcher.find()) {
            int startIndex = bottomLineMatcher.end();
            // This is -1 when the statistics line ends the output without a trailing newline; the
            // substring then runs to the end of the text.
            int endIndex = stdout.indexOf('\n', startIndex);
            String statsLine = stdout.substring(startIndex, endIndex >= 0 ? endIndex : stdout.length());
            String[] terms = COMMA.split(statsLine);
            for (String term: terms) {
                for (Pair<String, InClosure2<String, PingCommandResult>> termDef: statTermDefinitions) {
                    // Terms keep their leading space. For " 1 received" the suffix is cut off and
                    // " 1 " goes to the closure, which trims it. Terms that match no suffix, such
                    // as " time 2003ms", are ignored.
                    if (term.endsWith(termDef.getLeft())) {
                        String value = term.substring(0, term.length() - termDef.getLeft().length());
                        termDef.getRight().apply(value, result);
                        break;
                    }
                }
            }

            // If endIndex was -1, this is 0 and the round-trip search covers the whole output;
            // otherwise it starts just after the statistics line.
            int rttStartIndex = endIndex + 1;
            if (rttStartIndex < stdout.length()) {
                Matcher roundTripStatsMatcher = roundTripStatsPattern.matcher(stdout);
                if (roundTripStatsMatcher.find(rttStartIndex)) {
                    if (StringUtils.isNotBlank(roundTripStatsMatcher.group(1))) {
                        result.setRoundTripMinimal(NumberUtils.toDouble(roundTripStatsMatcher.group(1)));
                    }
                    if (StringUtils.isNotBlank(roundTripStatsMatcher.group(2))) {
                        result.setRoundTripAverage(NumberUtils.toDouble(roundTripStatsMatcher.group(2)));
                    }
                    if (StringUtils.isNotBlank(roundTripStatsMatcher.group(3))) {
                        result.setRoundTripMaximum(NumberUtils.toDouble(roundTripStatsMatcher.group(3)));
                    }
                }
            }
        }

        // For "3 packets transmitted, 0 received, +3 errors" this gives 3 == 3. It also holds when
        // no header was found, because both counters are then 0; such output yields either an
        // error message or a CommandParseException.
        if (result.getPacketsTransmitted() == result.getNumberOfErrors()) {
            // Something wrong with remote host (like "Host unreachable")
            Matcher pingErrorMatcher = errorMessagePattern.matcher(stdout);
            if (pingErrorMatcher.find()) {
                result.setError(pingErrorMatcher.group(1));
                return result;
            }

            throw new CommandParseException("Unexpected ping output.");
        }

        return result;
    }
}
