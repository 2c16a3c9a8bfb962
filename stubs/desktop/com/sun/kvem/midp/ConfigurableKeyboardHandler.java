package com.sun.kvem.midp;

/** Stand-in for the emulator toolkit's configurable keyboard handler; the stand-in keeps no state to clean. */
public class ConfigurableKeyboardHandler {
    public static void clean() {
    }
}
