/*
 * Holds an exception's class name, its message and an optional numeric error code. All three are
 * fixed at construction. The class and message have getters, while the error code appears only in
 * toString.
 */
package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

public class SensorError {
    private final String exceptionClass;
    private final String message;
    private final Integer errorCode;

    public SensorError(String exceptionClass, String message, @Nullable Integer errorCode) {
        this.exceptionClass = exceptionClass;
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("exceptionClass", exceptionClass)
                .add("message", message)
                .add("errorCode", errorCode)
                .toString();
    }
}
