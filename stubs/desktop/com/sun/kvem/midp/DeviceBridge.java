package com.sun.kvem.midp;

/** Stand-in for the emulator toolkit's DeviceBridge; the stand-in VM holds nothing in it to clean. */
public class DeviceBridge {
    public static void cleanBridge() {
    }
}
