package net.ixrelia.saymon.agent.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sf.oval.configuration.annotation.Constraint;

/**
 * Validation rule for positive numbers. Supports Number and TimePeriod field types
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(checkWith = PositiveCheck.class)
public @interface Positive {

    // Null passes, and types other than Number and TimePeriod are judged by their text.
    String message() default "must be positive";
}
