/*
 * A NoSuchElementException naming a missing required property. For example, of("host") supplies
 * one with the message "Required property: host".
 */
package net.ixrelia.saymon.agent.task;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

public class RequiredPropertyException extends NoSuchElementException {
    public RequiredPropertyException(String propertyName) {
        super("Required property: " + propertyName);
    }

    public static Supplier<NoSuchElementException> of(String propertyName) {
        return () -> new RequiredPropertyException(propertyName);
    }
}
