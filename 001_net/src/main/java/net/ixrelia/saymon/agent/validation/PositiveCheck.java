/*
 * OVal check behind the Positive annotation. It accepts null, numbers and durations above zero,
 * and any other value whose toString parses as a double above zero.
 */
package net.ixrelia.saymon.agent.validation;

import java.math.BigDecimal;
import java.time.Duration;

import net.sf.oval.Validator;
import net.sf.oval.configuration.annotation.AbstractAnnotationCheck;
import net.sf.oval.context.OValContext;
import net.sf.oval.exception.OValException;

/**
 * Validate numbers and duration for positive values.
 */
public class PositiveCheck extends AbstractAnnotationCheck<Positive> {
    private static final BigDecimal ZERO = BigDecimal.valueOf(0);

    @Override
    public boolean isSatisfied(Object validatedObject, Object valueToValidate, OValContext context, Validator validator)
            throws OValException {

        // Null passes, so this check does not demand a value.
        if (valueToValidate == null)
            return true;

        // All Number types
        if (valueToValidate instanceof Number) {

            // floating point types
            if (valueToValidate instanceof Float || valueToValidate instanceof Double) {
                // NaN fails here, because every comparison with NaN is false.
                return ((Number) valueToValidate).doubleValue() > 0;

            } else if (valueToValidate instanceof BigDecimal) {
                // compareTo ignores scale, so 0.00 counts as zero and fails.
                return ((BigDecimal) valueToValidate).compareTo(ZERO) > 0;

            } else {
                // Any fractional part of another Number type is dropped: 0.5 becomes 0 and fails.
                return ((Number) valueToValidate).longValue() > 0;
            }
        }

        if (valueToValidate instanceof Duration) {
            Duration duration = (Duration) valueToValidate;

            // Truncates to whole milliseconds, so a 500 µs duration gives 0 and fails.
            return duration.toMillis() > 0;
        }

        // otherwise try to parse the string representation as a number
        String stringValue = valueToValidate.toString();
        try {
            // For example, "2.5" passes, while "-1" and "abc" fail.
            final double d = Double.parseDouble(stringValue);

            return d > 0;

        } catch (NumberFormatException nan) {
            return false;
        }
    }

}
