/*
 * Adapts Guava's Function to a void callback: apply runs apply0 on the input and always returns
 * null.
 */
package net.ixrelia.saymon.agent.lang;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

public abstract class InClosure<T> implements Function<T, Void> {

    @Override
    @Nullable
    public Void apply(T input) {
        apply0(input);
        return null;
    }

    public abstract void apply0(T input);

}
