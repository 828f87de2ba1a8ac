package net.ixrelia.saymon.agent.os;

import net.ixrelia.saymon.agent.lang.FunctionX;

import org.hyperic.sigar.Sigar;

/**
 * Guard to ensure exclusive access to the underlying Sigar instance.
 */
public class SigarGuard {

	private final Sigar sigar;
	private final Object lock = new Object();

	public SigarGuard(Sigar sigar) {
		this.sigar = sigar;
	}

	/**
	 * All Sigar calls made through this guard are serialized on one lock; func must not keep the
	 * Sigar instance to use after it returns.
	 */
	public <T> T withLockedSigar(FunctionX<Sigar, T> func) throws Exception {
		synchronized (lock) {
			return func.apply(sigar);
		}
	}
}
