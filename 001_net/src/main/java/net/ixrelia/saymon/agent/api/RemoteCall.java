/*
 * Marks a public method as a remote call under the given name; runtime retention lets
 * ServiceRegistryImpl find it by reflection.
 */
package net.ixrelia.saymon.agent.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemoteCall {
    String value();
}
