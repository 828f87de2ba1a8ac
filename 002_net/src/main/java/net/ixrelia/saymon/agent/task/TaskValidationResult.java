/*
 * Carries the outcome of a custom validation: ok() gives a passing result with no message, while
 * error(msg) or the public constructor gives a failing one.
 */
package net.ixrelia.saymon.agent.task;

import org.jetbrains.annotations.Nullable;

/**
 * Result of custom agent validation
 */
public class TaskValidationResult {

    private final boolean isOk;

    private final String errMsg;

    private TaskValidationResult() {
        this.isOk = true;
        this.errMsg = null;
    }

    public TaskValidationResult(String errMsg) {
        this.isOk = false;
        this.errMsg = errMsg;
    }

    public static TaskValidationResult ok() {
        return new TaskValidationResult();
    }

    public static TaskValidationResult error(String msg) {
        return new TaskValidationResult(msg);
    }

    public boolean isOk() {
        return isOk;
    }

    /**
     * Null for every result from ok(); failing results return whatever message they were built
     * with.
     */
    @Nullable
    public String getErrorMessage() {
        return errMsg;
    }
}
