/*
 * Decides whether a field value is strictly greater than zero, choosing the comparison by runtime
 * type: floating point, BigDecimal, other numbers as long, TimePeriod by its value, and anything
 * else by parsing its string form.
 */
package net.ixrelia.saymon.agent.validation;

import java.math.BigDecimal;

import net.ixrelia.saymon.agent.lang.TimePeriod;
import net.sf.oval.Validator;
import net.sf.oval.configuration.annotation.AbstractAnnotationCheck;
import net.sf.oval.context.OValContext;
import net.sf.oval.exception.OValException;

/**
 * Implementation of Positive validation
 */
public class PositiveCheck extends AbstractAnnotationCheck<Positive> {

    private static final BigDecimal ZERO = BigDecimal.valueOf(0);

    @Override
    public boolean isSatisfied(Object validatedObject, Object valueToValidate,
                               OValContext context, Validator validator) throws OValException {
        // A null value counts as satisfied.
        if (valueToValidate == null) {
            return true;
        }
        if (valueToValidate instanceof Number) {
            if (valueToValidate instanceof Float || valueToValidate instanceof Double) {
                // NaN compares false, so it fails.
                return ((Number) valueToValidate).doubleValue() > 0.;
            } else if (valueToValidate instanceof BigDecimal) {
                // compareTo ignores scale, so 0.00 fails and 0.01 passes.
                return ((BigDecimal)valueToValidate).compareTo(ZERO) > 0;
            } else {
                //all other number types are integers
                return ((Number)valueToValidate).longValue() > 0L;
            }
        } else if (valueToValidate instanceof TimePeriod) {
            return ((TimePeriod)valueToValidate).getValue() > 0L;
        } else {
            String stringValue = valueToValidate.toString();
            try {
                // For example "12.5" passes, while "-3" or "abc" fail; a parse error counts as not
                // positive.
                return Double.parseDouble(stringValue) > 0;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
    }
}
