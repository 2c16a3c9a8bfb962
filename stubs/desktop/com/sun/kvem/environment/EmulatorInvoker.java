package com.sun.kvem.environment;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Stand-in for the emulator toolkit's emulator launcher: loads the main class from the class path
 * (this JVM's classes first) and calls its run. It always runs in this JVM.
 */
public class EmulatorInvoker {
    private Thread runner;

    public int runEmulator(String[] classPath, String mainClassName, String[] args,
            Properties properties, boolean otherVM) throws Exception {
        URL[] urls = new URL[classPath.length];
        for (int i = 0; i < classPath.length; i++) {
            urls[i] = new File(classPath[i]).toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, EmulatorInvoker.class.getClassLoader());
        Emulator emulator = (Emulator) Class.forName(mainClassName, true, loader)
                .getDeclaredConstructor().newInstance();
        runner = Thread.currentThread();
        return emulator.run(properties, args);
    }

    public void terminateEmulator() {
        if (runner != null) {
            runner.interrupt();
        }
    }
}
