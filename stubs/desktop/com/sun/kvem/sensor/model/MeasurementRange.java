/*
 * Doubles become BigDecimal via their string form, e.g. 0.1 stays 0.1.
 */
package com.sun.kvem.sensor.model;

import java.math.BigDecimal;

/** Stand-in for the emulator toolkit's sensor channel range: smallest, largest, resolution. */
public class MeasurementRange {
    private final BigDecimal smallest;
    private final BigDecimal largest;
    private final BigDecimal resolution;

    public MeasurementRange(double smallest, double largest, double resolution) {
        this.smallest = BigDecimal.valueOf(smallest);
        this.largest = BigDecimal.valueOf(largest);
        this.resolution = BigDecimal.valueOf(resolution);
    }

    public BigDecimal getSmallest() {
        return smallest;
    }

    public BigDecimal getLargest() {
        return largest;
    }

    public BigDecimal getResolution() {
        return resolution;
    }
}
