package com.sun.kvem.environment;

import java.net.URL;

/** Stand-in for the emulator toolkit's emulator environment type (the members it calls). */
public interface EmulatorEnvironment {
    EmulatorConfiguration createConfiguration();

    void start(EmulatorConfiguration configuration, URL appURL);
}
