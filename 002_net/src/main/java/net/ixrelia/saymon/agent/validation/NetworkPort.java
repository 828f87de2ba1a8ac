/*
 * Marks a field for OVal validation as a network port; NetworkPortCheck performs the range check
 * at runtime and message supplies the failure text.
 */
package net.ixrelia.saymon.agent.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.sf.oval.configuration.annotation.Constraint;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(checkWith = NetworkPortCheck.class)
public @interface NetworkPort {

    String message() default "must be between 1 and 65535 inclusive";
}
