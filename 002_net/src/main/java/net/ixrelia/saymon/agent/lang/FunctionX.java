/*
 * One-argument function whose apply may throw any checked exception.
 */
package net.ixrelia.saymon.agent.lang;

public interface FunctionX<I, O> {

    O apply(I input) throws Exception;

}
