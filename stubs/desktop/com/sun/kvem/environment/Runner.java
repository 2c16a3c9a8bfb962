package com.sun.kvem.environment;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the emulator toolkit's runner: starts ProfileEnvironment's emulator thread with
 * the arguments and waits for its exit value.
 */
public class Runner {
    private final EmulatorConfiguration configuration;
    private final String[] args;

    public Runner(EmulatorConfiguration configuration, File extFile) {
        this(configuration, new String[] {"-descriptor", extFile.getPath()});
    }

    public Runner(EmulatorConfiguration configuration, URL appURL) throws MalformedURLException {
        this(configuration, new String[] {"-descriptor", appURL.toString()});
    }

    Runner(EmulatorConfiguration configuration, String[] args) {
        this.configuration = configuration;
        this.args = args;
    }

    public int start() {
        return start(configuration, args);
    }

    public static int start(EmulatorConfiguration configuration, String[] args) {
        ProfileEnvironment.KVMThread thread =
                (ProfileEnvironment.KVMThread) ProfileEnvironment.getEmulatorThread(configuration, args);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            thread.terminate();
            return 1;
        }
        return thread.exitValue();
    }
}
