package com.sun.kvem.environment;

import java.util.Properties;

/** Stand-in for the emulator toolkit's emulator entry type: run returns the exit code. */
public interface Emulator {
    int run(Properties properties, String[] argv);
}
