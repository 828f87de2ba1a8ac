/*
 * Serializes use of one shared Sigar instance: callers pass a function that runs while a private
 * lock is held, so calls through one guard never overlap.
 */
package net.ixrelia.saymon.agent.sigar;

import net.ixrelia.saymon.agent.lang.FunctionX;

import org.hyperic.sigar.Sigar;

public class SigarGuard {

    private final Sigar sigar;

    private final Object lock = new Object();

    public SigarGuard(Sigar sigar) {
        this.sigar = sigar;
    }

    public <T> T withLockedSigar(FunctionX<Sigar, T> func) throws Exception {
        synchronized (lock) {
            // The function's result is returned and its exceptions propagate, with the lock
            // released either way.
            return func.apply(sigar);
        }
    }

}
