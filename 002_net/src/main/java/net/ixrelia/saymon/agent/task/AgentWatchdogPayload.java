/*
 * Carries the JVM runtime handle plus runtime name and version for the watchdog task, with no
 * fields taken from the task DTO. It defines no equals or hashCode, so two instances compare equal
 * only when they are the same object.
 */
package net.ixrelia.saymon.agent.task;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

public class AgentWatchdogPayload implements TaskPayload {

    private final Runtime runtime;

    private final String runtimeName;

    private final String runtimeVersion;

    /**
     * Fails fast: a null argument throws NullPointerException and a blank name or version throws
     * IllegalArgumentException.
     */
    public AgentWatchdogPayload(@NotNull Runtime runtime, @NotNull String runtimeName, @NotNull String runtimeVersion) {
        this.runtime = Validate.notNull(runtime);
        this.runtimeName = Validate.notBlank(runtimeName);
        this.runtimeVersion = Validate.notBlank(runtimeVersion);
    }

    public Runtime getRuntime() {
        return runtime;
    }

    public String getRuntimeName() {
        return runtimeName;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("runtime", runtime)
                .add("runtimeName", runtimeName)
                .add("runtimeVersion", runtimeVersion)
                .toString();
    }
}
