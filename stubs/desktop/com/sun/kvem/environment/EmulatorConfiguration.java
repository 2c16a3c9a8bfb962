package com.sun.kvem.environment;

/** Stand-in for the emulator toolkit's emulator configuration type. */
public interface EmulatorConfiguration {
}
