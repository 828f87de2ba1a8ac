/*
 * Keeps a name-to-handler map that the constructor fills with three built-in handlers. addHandler
 * rejects a name already in use with IllegalStateException. lookupHandler reads the same map and
 * returns null for an unknown name.
 */
package net.ixrelia.saymon.agent.backend.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.ixrelia.saymon.agent.dto.JsonMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HandlersRegistryImpl implements HandlersRegistry {
    private final static Logger log = LoggerFactory.getLogger(HandlersRegistryImpl.class);

    private final Map<String, Handler<?>> handlers = new HashMap<>();

    public synchronized void addHandler(String name, Handler<?> handler) {
        if (handlers.containsKey(name)) {
            throw new IllegalStateException("Handler already registered for name=" + name);
        }

        handlers.put(name, handler);
    }

    @Override
    public <R> Handler<R> lookupHandler(String name) {
        // The cast is unchecked, so a mismatched R only fails with ClassCastException where the
        // caller uses the result.
        return (Handler<R>)handlers.get(name);
    }

    public HandlersRegistryImpl() {

        // Throws a RuntimeException when Math.random exceeds 0.5, and otherwise returns the
        // current Date.
        addHandler("error", (JsonMap requestBody) -> {
            if (Math.random() > 0.5) {
                throw new RuntimeException("Unpredictable Error");
            }

            return new Date();
        });

        addHandler("LoggerConfig", (JsonMap requestBody) -> {
            // Both "logger" and "level" are required. A missing field makes orElseThrow throw
            // NoSuchElementException before any level changes.
            String loggerName = requestBody.getStringField("logger").orElseThrow();
            String level = requestBody.getStringField("level").orElseThrow();

            LoggerUtils.updateLoggerContext(loggerName, level);

            return void.class;
        });

        addHandler("RemoteExit", (JsonMap request) -> {
            log.info("Agent will be exit on remote command");
            System.exit(0);
            return void.class;
        });
    }
}
