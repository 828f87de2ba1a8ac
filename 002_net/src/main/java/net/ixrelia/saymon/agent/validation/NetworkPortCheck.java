/*
 * Accepts a value only when both OVal's minimum and maximum checks pass, with bounds set once in
 * the constructor to 1 and MAX_NETWORK_PORT.
 */
package net.ixrelia.saymon.agent.validation;

import net.sf.oval.Validator;
import net.sf.oval.configuration.annotation.AbstractAnnotationCheck;
import net.sf.oval.constraint.MaxCheck;
import net.sf.oval.constraint.MinCheck;
import net.sf.oval.context.OValContext;
import net.sf.oval.exception.OValException;

public class NetworkPortCheck extends AbstractAnnotationCheck<NetworkPort> {

    public static final int MAX_NETWORK_PORT = 65535;

    private final MinCheck minCheck = new MinCheck();

    private final MaxCheck maxCheck = new MaxCheck();

    public NetworkPortCheck() {
        minCheck.setMin(1.0d);
        maxCheck.setMax(MAX_NETWORK_PORT);
    }

    @Override
    public boolean isSatisfied(Object validatedObject, Object valueToValidate, OValContext context, Validator validator)
            throws OValException {
        // Short-circuits, so the maximum is only checked after the minimum passes; 0 fails the
        // first, 65536 the second, and 8080 passes both.
        return minCheck.isSatisfied(validatedObject, valueToValidate, context, validator)
                && maxCheck.isSatisfied(validatedObject, valueToValidate, context, validator);
    }
}
