/*
 * Declares output-mode constants and setters for carrier, data, pulse and repeat settings; every
 * setter body is empty, so calls keep no state.
 */
package com.ixvoza.io;

public class RemoteControlData {
    public static final int OUTPUT_MANCHESTER = 2;
    public static final int OUTPUT_PPM_HIGH_LOW = 1;
    public static final int OUTPUT_PPM_LOW_HIGH = 0;

    public void setCarrier(int frequency, int duty) {
    }


    public void setData(int bits, byte[] data) {
    }


    public void setLogicalPulse(int type, int high0, int low0, int high1, int low1) {
    }


    public void setPulse(int type, int high, int low) {
    }


    public void setRepeat(int count, int interval) {
    }
}
