/*
 * Flattens a syslog4j server event, together with the sender's address, into an immutable record.
 * Structured events also fill in the process id, application name, message id and structured data.
 * For any other event those four components are null. key supplies a message key that does not
 * depend on the event.
 */
package net.ixrelia.saymon.agent.syslog;

import java.util.UUID;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.impl.event.structured.StructuredSyslogServerEvent;

public record SyslogEvent(String sender,
                          String host,
                          long timestamp,
                          int facility,
                          int level,
                          String message,
                          String processId,
                          String appName,
                          String messageId,
                          Object structuredData) {

    /**
     * Returns a fresh random UUID on every call, so two calls for the same event give different
     * keys.
     */
    public static String key(SyslogEvent ignore) {
        return UUID.randomUUID().toString();
    }

    public static SyslogEvent of(String senderAddress, SyslogServerEventIF event) {
        if (event instanceof StructuredSyslogServerEvent structuredEvent) {
            // The event's Date becomes epoch milliseconds via getTime; the last four values come
            // from the structured part of the event.
            return new SyslogEvent(
                    senderAddress,
                    event.getHost(),
                    event.getDate().getTime(),
                    event.getFacility(),
                    event.getLevel(),
                    event.getMessage(),
                    structuredEvent.getProcessId(),
                    structuredEvent.getApplicationName(),
                    structuredEvent.getStructuredMessage().getMessageId(),
                    structuredEvent.getStructuredMessage().getStructuredData()
            );
        } else {
            // Plain events have no structured part, so processId, appName, messageId and
            // structuredData are all null.
            return new SyslogEvent(
                    senderAddress,
                    event.getHost(),
                    event.getDate().getTime(),
                    event.getFacility(),
                    event.getLevel(),
                    event.getMessage(),
                    null,
                    null,
                    null,
                    null
            );
        }
    }
}
