/*
 * Holds one value; validity and uncertainty ignore the index.
 */
package com.sun.kvem.sensor.model;

/** Stand-in for the emulator toolkit's measurement: values with their validity and uncertainty. */
public class Data {
    private final Object[] values;
    private final float uncertainty;
    private final boolean valid;

    public Data(Object value, float uncertainty, boolean valid) {
        this.values = new Object[] {value};
        this.uncertainty = uncertainty;
        this.valid = valid;
    }

    public Object[] getValues() {
        return values.clone();
    }

    public boolean isValid(int index) {
        return valid;
    }

    public float getUncertainty(int index) {
        return uncertainty;
    }
}
