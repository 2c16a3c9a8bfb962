package com.sun.kvem.util;

import java.awt.Window;
import javax.swing.UIManager;

/** Stand-in for the emulator toolkit's window helper. */
public class WindowUtils {
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // the default look and feel stays
        }
    }

    /** Puts the window at the top left of the screen. */
    public static void place(Window w) {
        w.setLocation(0, 0);
    }

    /** Puts the window right of the other one. */
    public static void placeNextTo(Window w, Window other) {
        w.setLocation(other.getX() + other.getWidth(), other.getY());
    }
}
