package com.sun.kvem.toolbar;

/** Stand-in for the emulator toolkit's main window: build progress goes to standard output. */
public class MainWindow {
    public static void updateBuildProgress(String message, int percent) {
        System.out.println("[" + percent + "%] " + message);
    }
}
