package com.sun.kvem.environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the emulator toolkit's part in starting the emulator: creates ProfileEnvironment
 * and a configuration for the device named first, and starts it with the other arguments; the
 * exit code is the emulator's. -Xdescriptor:PATH is handed on as the toolkit hands it,
 * "-descriptor PATH".
 * java -Dtoolkit.home=HOME com.sun.kvem.environment.EmulatorDriver DEVICE [ARGS...]
 */
public class EmulatorDriver {
    public static void main(String[] args) {
        ProfileEnvironment environment = new ProfileEnvironment();
        ProfileConfiguration configuration = (ProfileConfiguration) environment.createConfiguration();
        configuration.setDeviceName(args[0]);
        List<String> argv = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("-Xdescriptor:")) {
                argv.add("-descriptor");
                argv.add(args[i].substring("-Xdescriptor:".length()));
            } else {
                argv.add(args[i]);
            }
        }
        System.exit(ProfileEnvironment.start(configuration, argv.toArray(new String[0])));
    }
}
