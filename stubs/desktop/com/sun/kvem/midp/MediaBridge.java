package com.sun.kvem.midp;

/** Stand-in for the emulator toolkit's MediaBridge; the stand-in VM holds nothing in it to clean. */
public class MediaBridge {
    public static void cleanBridge() {
    }
}
