package com.sun.kvem.environment;

import com.sun.kvem.util.StringArrayUtils;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** Stand-in for the emulator toolkit's debug runner: a Runner whose VM gets the debug flags first. */
public class Debugger {
    private final Runner runner;

    public Debugger(DebuggingOptions options, EmulatorConfiguration configuration, File extFile) {
        this(options, configuration, new String[] {"-descriptor", extFile.getPath()});
    }

    public Debugger(DebuggingOptions options, EmulatorConfiguration configuration, URL appURL)
            throws MalformedURLException {
        this(options, configuration, new String[] {"-descriptor", appURL.toString()});
    }

    private Debugger(DebuggingOptions options, EmulatorConfiguration configuration, String[] args) {
        runner = new Runner(configuration, StringArrayUtils.concatenate(options.arguments(), args));
    }

    public int start() {
        return runner.start();
    }

    public static int start(DebuggingOptions options, EmulatorConfiguration configuration, String[] args) {
        return new Debugger(options, configuration, args).start();
    }
}
