/*
 * Stores the operating system, Sigar proxy and Sigar guard passed in through the SensorFactory
 * setters so that concrete factories can read them through protected getters. Each getter returns
 * null until its setter has run, so the setters must be called before a subclass uses them.
 */
package net.ixrelia.saymon.agent.sensor;

import net.ixrelia.saymon.agent.os.OperatingSystem;
import net.ixrelia.saymon.agent.sigar.SigarGuard;

import org.hyperic.sigar.SigarProxy;

public abstract class BaseSensorFactory<T> implements SensorFactory<T> {

    private OperatingSystem os;
    private SigarProxy sigarProxy;
    private SigarGuard sigarGuard;

    @Override
    public void setOperatingSystem(final OperatingSystem os) {
        this.os = os;
    }

    @Override
    public void setSigarProxy(final SigarProxy sigarProxy) {
        this.sigarProxy = sigarProxy;
    }

    @Override
    public void setSigarGuard(final SigarGuard sigarGuard) {
        this.sigarGuard = sigarGuard;
    }

    protected OperatingSystem getOperatingSystem() {
        return this.os;
    }

    protected SigarProxy getSigarProxy() {
        return this.sigarProxy;
    }

    protected SigarGuard getSigarGuard() {
        return this.sigarGuard;
    }

}
