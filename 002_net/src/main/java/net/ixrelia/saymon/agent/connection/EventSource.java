/*
 * A source of events that starts working when start() is called.
 */
package net.ixrelia.saymon.agent.connection;

public interface EventSource {
    void start();
}
