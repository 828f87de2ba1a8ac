/*
 * Mutable holder for one ping run's statistics, filled through its setters by the Unix and Windows
 * output parsers below and read back through getters. Fields carry ChangeRate and Type annotations
 * from the sensor metadata package. Round-trip times are boxed Doubles, so they stay null when the
 * output had no round-trip line. The integer counters default to zero when nothing sets them.
 */
package net.ixrelia.saymon.agent.os.command;

import com.google.common.base.MoreObjects;

import net.ixrelia.saymon.agent.dto.result.BaseSensorReading;
import net.ixrelia.saymon.agent.sensor.meta.ChangeRate;
import net.ixrelia.saymon.agent.sensor.meta.ResultFieldMetadata;
import net.ixrelia.saymon.agent.sensor.meta.Type;

public class PingCommandResult implements BaseSensorReading {

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int packetsTransmitted;

    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int packetsReceived;

    /**
     * Holds the percentage as ping prints it, e.g. 25.0 for "25% packet loss", not a fraction
     * between 0 and 1.
     */
    @Type(ResultFieldMetadata.Type.PERCENTILE)
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private float packetLossPercentile;

    /**
     * Only the Unix parser sets this, from a "+N errors" term; it compares it with
     * packetsTransmitted to detect runs where every probe failed.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int numberOfErrors;

    /**
     * The Windows parser sets this to -1, while the Unix parser leaves it at 0 unless the output
     * reports duplicates.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int numberOfDuplicates;

    /**
     * In ms.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double roundTripMinimal;

    /**
     * In ms.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double roundTripAverage;

    /**
     * In ms.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.ALWAYS)
    private Double roundTripMaximum;

    /**
     * Neither output parser sets this, since they receive only stdout; it stays 0 unless a caller
     * sets it.
     */
    @ChangeRate(ResultFieldMetadata.ChangeRate.SOMETIMES)
    private int exitCode;

    /**
     * Failure text taken from ping output, such as an unreachable-host message; the parsers set it
     * only on their error branches, otherwise it stays null.
     */
    private String error;


    public int getPacketsTransmitted() {
        return packetsTransmitted;
    }

    public void setPacketsTransmitted(int packetsTransmitted) {
        this.packetsTransmitted = packetsTransmitted;
    }

    public int getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(int packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public Double getRoundTripMinimal() {
        return roundTripMinimal;
    }

    public void setRoundTripMinimal(Double roundTripMinimal) {
        this.roundTripMinimal = roundTripMinimal;
    }

    public Double getRoundTripAverage() {
        return roundTripAverage;
    }

    public void setRoundTripAverage(Double roundTripAverage) {
        this.roundTripAverage = roundTripAverage;
    }

    public Double getRoundTripMaximum() {
        return roundTripMaximum;
    }

    public void setRoundTripMaximum(Double roundTripMaximum) {
        this.roundTripMaximum = roundTripMaximum;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public float getPacketLossPercentile() {
        return packetLossPercentile;
    }

    public void setPacketLossPercentile(float packetLossPercentile) {
        this.packetLossPercentile = packetLossPercentile;
    }

    public int getNumberOfErrors() {
        return numberOfErrors;
    }

    public void setNumberOfErrors(int numberOfErrors) {
        this.numberOfErrors = numberOfErrors;
    }

    public int getNumberOfDuplicates() {
        return numberOfDuplicates;
    }

    public void setNumberOfDuplicates(int numberOfDuplicates) {
        this.numberOfDuplicates = numberOfDuplicates;
    }

    @Override
    public String toString() {
        // Lists every field for logging; absent round-trip values appear as null.
        return MoreObjects.toStringHelper(this)
            .add("packetsTransmitted", packetsTransmitted)
            .add("packetsReceived", packetsReceived)
            .add("packetLossPercentile", packetLossPercentile)
            .add("numberOfErrors", numberOfErrors)
            .add("numberOfDuplicates", numberOfDuplicates)
            .add("roundTripMinimal", roundTripMinimal)
            .add("roundTripAverage", roundTripAverage)
            .add("roundTripMaximum", roundTripMaximum)
            .add("error", error)
            .add("exitCode", exitCode)
            .toString();
    }
}
