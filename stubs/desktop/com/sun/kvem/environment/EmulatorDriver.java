package com.sun.kvem.environment;

import java.util.Arrays;

/**
 * Stand-in for the emulator toolkit's part in starting the emulator: creates ProfileEnvironment
 * and a configuration for the device named first, and starts it with the other arguments; the
 * exit code is the emulator's.
 * java -Dtoolkit.home=HOME com.sun.kvem.environment.EmulatorDriver DEVICE [ARGS...]
 */
public class EmulatorDriver {
    public static void main(String[] args) {
        ProfileEnvironment environment = new ProfileEnvironment();
        ProfileConfiguration configuration = (ProfileConfiguration) environment.createConfiguration();
        configuration.setDeviceName(args[0]);
        System.exit(ProfileEnvironment.start(configuration, Arrays.copyOfRange(args, 1, args.length)));
    }
}
