/*
 * Static light and vibration controls, each synchronized on the class so that calls are
 * serialized; the bodies are empty and the private constructor blocks instantiation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Displayable;

public class DeviceControl {
    private DeviceControl() {
    }

    public static synchronized void setLights(int num, int level) {
    }


    public static synchronized void flashLights(long duration) {
    }


    public static synchronized void startVibra(int frequency, long duration) {
    }


    public static synchronized void stopVibra() {
    }


    private static native void toggleBacklight(Displayable displayable, boolean on);
}
