/*
 * Declares device-state keys and flip values, a private constructor with a synchronized instance
 * getter, and static listener setters; as written, the setters keep nothing.
 */
package com.ixvoza.system;

public class DeviceControl {
    /**
     * BATTERY and FLIP_OPENED share the value 1, so a key and a flip value cannot be told apart by
     * number alone.
     */
    public static final int BATTERY = 1;
    public static final int FIELD_INTENSITY = 2;
    public static final int FLIP_CLOSED = 0;
    public static final int FLIP_OPENED = 1;
    public static final int FLIP_STATE = 7;

    private DeviceControl() {
    }

    /**
     * Synchronized on the class object; returns null as written, so callers must check the result
     * before calling getDeviceState.
     */
    public static synchronized DeviceControl getDefaultDeviceControl() {
        return null;
    }


    public int getDeviceState(int key) {
        return 0;
    }


    public static void setBodyOpenListener(BodyOpenListener listener) {
    }


    public static synchronized void setPhoneStateListener(PhoneStateListener listener) {
    }


    /**
     * Package-private, so only classes in com.ixvoza.system can call it.
     */
    void notifyPhoneStateCallBack(int state) {
    }


    private native void nativeDeviceControlInit();

    private native int getNativeDeviceState(int key);
}
