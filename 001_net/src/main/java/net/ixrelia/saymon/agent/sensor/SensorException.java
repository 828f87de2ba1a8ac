/*
 * Unchecked exception raised by sensors, wrapping either an underlying cause or a message.
 */
package net.ixrelia.saymon.agent.sensor;

import org.jetbrains.annotations.NotNull;

public class SensorException extends RuntimeException {

    public SensorException(@NotNull final Throwable cause) {
        super(cause);
    }

    public SensorException(String msg) {
        super(msg);
    }
}
