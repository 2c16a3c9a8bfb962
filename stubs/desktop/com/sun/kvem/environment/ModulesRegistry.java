package com.sun.kvem.environment;

/** Stand-in for the emulator toolkit's module registry; the stand-in runs no module threads. */
public class ModulesRegistry {
    public static void waitForExit() {
    }
}
