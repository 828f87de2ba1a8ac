package net.ixrelia.saymon.agent.sensor.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Must be kept at runtime because ResultMetadata reads it through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ChangeRate {

    /**
     * @return change rate for field value between measurements
     */
    ResultFieldMetadata.ChangeRate value();
}
