/*
 * Callback taking two typed arguments and returning nothing.
 */
package net.ixrelia.saymon.agent.lang;

public interface InClosure2<T1, T2> {

    void apply(T1 v1, T2 v2);

}
