/*
 * Running integer mean of long samples, with every access guarded by the instance lock.
 */
package net.ixrelia.saymon.agent.lang;

/**
 * Synchronized thread-safe cumulative average value.
 */
public class SynchronizedCumulativeAverage {

    private long sum;

    private int count;

    public synchronized void add(long value) {
        sum += value;
        ++count;
    }

    public synchronized long get() {
        return get0();
    }

    public synchronized long getAndReset() {
        long ret = get0();

        sum = 0;
        count = 0;

        return ret;
    }

    /**
     * Callers must hold the lock; integer division truncates, so samples 3 and 4 give 7/2 = 3, and
     * no samples give 0.
     */
    private long get0() {
        return count > 0 ? sum / count : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }
}
