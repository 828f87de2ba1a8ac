package net.ixrelia.saymon.agent.dto.result;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

/**
 * Contains <a href="http://en.wikipedia.org/wiki/Load_%28computing%29#Unix-style_load_calculation">Unix CPU average load</a>
 * metrics.
 */
public class CpuAverageLoadSensorReading implements BaseSensorReading {

    /**
     * The boxed Doubles allow null, meaning the system cannot provide this average. A primitive
     * double would turn that into 0.0.
     */
    private Double oneMinuteAverageLoad;
    private Double fiveMinutesAverageLoad;
    private Double fifteenMinutesAverageLoad;

    /**
     * Gets one minute average load.
     *
     * @return null if system does not support the obtaining of this metric, otherwise - returns non-null value of the metric
     */
    @Nullable
    public Double getOneMinuteAverageLoad() {
        return oneMinuteAverageLoad;
    }

    public void setOneMinuteAverageLoad(@Nullable Double oneMinuteAverageLoad) {
        this.oneMinuteAverageLoad = oneMinuteAverageLoad;
    }

    /**
     * Gets five minutes average load.
     *
     * @return null if system does not support the obtaining of this metric, otherwise - returns non-null value of the metric
     */
    @Nullable
    public Double getFiveMinutesAverageLoad() {
        return fiveMinutesAverageLoad;
    }

    public void setFiveMinutesAverageLoad(@Nullable Double fiveMinutesAverageLoad) {
        this.fiveMinutesAverageLoad = fiveMinutesAverageLoad;
    }

    /**
     * Gets fifteen minutes average load.
     *
     * @return null if system does not support the obtaining of this metric, otherwise - returns non-null value of the metric
     */
    @Nullable
    public Double getFifteenMinutesAverageLoad() {
        return fifteenMinutesAverageLoad;
    }

    public void setFifteenMinutesAverageLoad(@Nullable Double fifteenMinutesAverageLoad) {
        this.fifteenMinutesAverageLoad = fifteenMinutesAverageLoad;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("oneMinuteAverageLoad", oneMinuteAverageLoad)
                .add("fiveMinutesAverageLoad", fiveMinutesAverageLoad)
                .add("fifteenMinutesAverageLoad", fifteenMinutesAverageLoad)
                .toString();
    }
}
