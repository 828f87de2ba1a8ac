/*
 * Adapts FunctionX to a void callback that may throw: apply delegates to apply0 and returns null,
 * letting any exception propagate.
 */
package net.ixrelia.saymon.agent.lang;

import org.jetbrains.annotations.Nullable;

public abstract class InClosureX<T> implements FunctionX<T, Void> {

    @Override
    @Nullable
    public Void apply(T input) throws Exception {
        apply0(input);
        return null;
    }

    public abstract void apply0(T input) throws Exception;

}
