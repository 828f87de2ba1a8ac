/*
 * Parses Windows ping output into a PingCommandResult with regexes that accept letters of any
 * alphabet wherever Windows prints words. A matching error line takes precedence and returns only
 * the error text. Otherwise the packet line and round-trip line are read, and output matching
 * neither raises CommandParseException.
 */
package net.ixrelia.saymon.agent.os.command;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class WindowsPingCommandOutputParser implements CommandOutputParser<PingCommandResult> {

    /**
     * Matches e.g. "    Packets: Sent = 4, Received = 3, Lost = 1 (25% loss)", capturing the sent
     * count, received count and loss percentage.
     */
    private final Pattern packetsStatsPattern = Pattern.compile("\\s+\\p{L}+: \\p{L}+ = "
        + "(\\d+), \\p{L}+ = (\\d+), \\p{L}+ = \\d+\\s+\\((\\d+)%\\s+\\p{L}+\\)");

    /**
     * Matches e.g. "    Minimum = 1ms, Maximum = 5ms, Average = 2ms", so the groups are minimum,
     * maximum, average; hence group 3 feeds the average below.
     */
    private final Pattern roundTripStatsPattern = Pattern.compile("\\s+\\p{L}+ = (\\d+)\\s?\\p{L}+, \\p{L}+ = (\\d+)\\s?\\p{L}+, "
        + "\\p{L}+ = (\\d+)\\s?\\p{L}+");

    /**
     * Any colon followed by letters and spaces, a period and CRLF counts as an error, e.g. ":
     * Destination host unreachable.\r\n".
     */
    private final Pattern errorMessagePattern = Pattern.compile(": ([\\s\\p{L}]+)\\.\r\n");

    @Override
    public PingCommandResult parse(String stdout) throws CommandParseException {
        PingCommandResult result = new PingCommandResult();

        Matcher packetsStatsMatcher = packetsStatsPattern.matcher(stdout);
        Matcher errorMessageMatcher = errorMessagePattern.matcher(stdout);

        if (errorMessageMatcher.find()) {
            // Some error (like in case of unreachable host)
            result.setError(errorMessageMatcher.group(1));
            return result;
        }

        if (packetsStatsMatcher.find()) {
            result.setPacketsTransmitted(NumberUtils.toInt(packetsStatsMatcher.group(1)));
            result.setPacketsReceived(NumberUtils.toInt(packetsStatsMatcher.group(2)));

            String lossPercentile = packetsStatsMatcher.group(3);
            if (lossPercentile != null) {
                result.setPacketLossPercentile(Float.parseFloat(lossPercentile));
            }
            
            // The Windows output read here has no duplicate count; -1 distinguishes that from a
            // counted zero.
            result.setNumberOfDuplicates(-1);

            Matcher roundTripStatsMatcher = roundTripStatsPattern.matcher(stdout);
            if (roundTripStatsMatcher.find()) {
                String minRt = roundTripStatsMatcher.group(1);
                if (StringUtils.isNotBlank(minRt)) {
                    result.setRoundTripMinimal(NumberUtils.toDouble(minRt));
                }
                String avgRt = roundTripStatsMatcher.group(3);
                if (StringUtils.isNotBlank(avgRt)) {
                    result.setRoundTripAverage(NumberUtils.toDouble(avgRt));
                }
                String maxRt = roundTripStatsMatcher.group(2);
                if (StringUtils.isNotBlank(maxRt)) {
                    result.setRoundTripMaximum(NumberUtils.toDouble(maxRt));
                }
            }

            return result;
        }

        throw new CommandParseException("Unexpected ping output.");
    }
}
