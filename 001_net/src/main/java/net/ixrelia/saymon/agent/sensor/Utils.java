/*
 * Static helpers; fixCyclicCounter turns raw readings of a counter that wraps at the unsigned
 * 32-bit maximum into a running total.
 */
package net.ixrelia.saymon.agent.sensor;

import java.util.Optional;

public final class Utils {
    private static final long MAX_UNSIGNED_INT = 4_294_967_295L;

    public record Counter(long prev, long total) {}

    private Utils() {

    }

    /**
     * A null previous counter starts prev and total at 0, and a negative reading adds its absolute
     * value. A reading below prev counts as one wrap: prev 4294967290 then 5 adds 4294967295 -
     * 4294967290 + 5 + 1 = 11.
     */
    public static Counter fixCyclicCounter(Counter prevCounter, long currentValue) {
        final var prevValue = Optional.ofNullable(prevCounter).map(Counter::prev).orElse(0L);
        long totalValue = Optional.ofNullable(prevCounter).map(Counter::total).orElse(0L);

        if (currentValue < 0) {
            totalValue = totalValue + Math.abs(currentValue);
        } else if (currentValue < prevValue) {
            totalValue = totalValue + (MAX_UNSIGNED_INT - prevValue + currentValue + 1);
        } else {
            totalValue = totalValue + (currentValue - prevValue);
        }

        return new Counter(currentValue, totalValue);
    }
}
