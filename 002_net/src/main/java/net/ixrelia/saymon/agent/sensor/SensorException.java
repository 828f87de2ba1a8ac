/*
 * Checked exception that sensors throw, either wrapping an underlying cause or carrying only a
 * message.
 */
package net.ixrelia.saymon.agent.sensor;

import org.jetbrains.annotations.NotNull;

public class SensorException extends Exception {

    public SensorException(@NotNull final Throwable cause) {
        super(cause);
    }

    public SensorException(final String msg) {
        super(msg);
    }

}
