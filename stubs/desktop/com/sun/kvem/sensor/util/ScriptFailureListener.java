package com.sun.kvem.sensor.util;

/** Stand-in for the emulator toolkit's listener of a sensor script that failed while playing. */
public interface ScriptFailureListener {
    void failure(Throwable e);
}
