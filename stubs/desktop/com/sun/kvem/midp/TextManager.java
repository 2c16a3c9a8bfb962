package com.sun.kvem.midp;

/** Stand-in for the emulator toolkit's text input manager, created when the VM opens its window. */
public class TextManager {
    private static TextManager instance;

    public static synchronized TextManager getInstance() {
        if (instance == null) {
            instance = new TextManager();
        }
        return instance;
    }
}
