/*
 * Policy passed when creating a consumer: registration uses READ, the event listener IGNORE.
 */
package net.ixrelia.saymon.agent.connection;

public enum MessageConsumerUnreadPolicy {
    READ,
    IGNORE
}
