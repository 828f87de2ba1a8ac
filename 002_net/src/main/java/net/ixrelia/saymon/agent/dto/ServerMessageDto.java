/*
 * Holds a message type with a string-keyed body. The one-argument constructor supplies an empty
 * body, and getBody returns a read-only view over the stored map.
 */
package net.ixrelia.saymon.agent.dto;

import java.util.Collections;
import java.util.Map;

public class ServerMessageDto {

    private final String type;
    private final Map<String, String> body;

    public ServerMessageDto(String type, Map<String, String> body) {
        this.type = type;
        this.body = body;
    }

    public ServerMessageDto(String type) {
        this.type = type;
        this.body = Collections.emptyMap();
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getBody() {
        return Collections.unmodifiableMap(body);
    }

}
