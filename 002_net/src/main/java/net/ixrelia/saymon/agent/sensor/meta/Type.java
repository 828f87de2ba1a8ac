/*
 * Runtime field annotation naming the ResultFieldMetadata type that ResultMetadata.fromClass
 * records for the field.
 */
package net.ixrelia.saymon.agent.sensor.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Type {

    /**
     * @return type for field
     */
    ResultFieldMetadata.Type value();
}
