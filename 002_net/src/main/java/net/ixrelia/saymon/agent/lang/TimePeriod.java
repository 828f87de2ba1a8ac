/*
 * Immutable pairing of an amount with a TimeUnit, built only through the of factory, converting to
 * other units through TimeUnit and compared as a value object.
 */
package net.ixrelia.saymon.agent.lang;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

public class TimePeriod {

    private final long value;

    private final TimeUnit timeUnit;

    private TimePeriod(long value, TimeUnit timeUnit) {
        this.value = value;
        this.timeUnit = timeUnit;
    }

    public static TimePeriod of(long value, TimeUnit timeUnit) {
        return new TimePeriod(value, timeUnit);
    }

    public long getValue() {
        return value;
    }

    public long toMilliseconds() {
        return timeUnit.toMillis(value);
    }

    public long toSeconds() {
        return timeUnit.toSeconds(value);
    }

    /**
     * Converts into the given unit via TimeUnit.convert, which truncates and saturates at the long
     * range; for example 90 SECONDS asked for in MINUTES yields 1.
     */
    public long toUnit(TimeUnit timeUnit) {
        return timeUnit.convert(this.value, this.timeUnit);
    }

    /**
     * Equal only when both amount and unit match, so 60 SECONDS and 1 MINUTES are not equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TimePeriod that = (TimePeriod) o;

        if (value != that.value) {
            return false;
        }
        if (timeUnit != that.timeUnit) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (value ^ (value >>> 32));
        result = 31 * result + timeUnit.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return value + " " + timeUnit;
    }
}
