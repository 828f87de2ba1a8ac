/*
 * Declares a single no-argument cancel operation with no return value.
 */
package net.ixrelia.saymon.agent.lang;

public interface Cancellable {

    void cancel();

}
