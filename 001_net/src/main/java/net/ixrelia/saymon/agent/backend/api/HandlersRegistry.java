/*
 * Finds a handler by name, with the result type chosen by the caller.
 */
package net.ixrelia.saymon.agent.backend.api;

public interface HandlersRegistry {
    <R> Handler<R> lookupHandler(String name);
}
