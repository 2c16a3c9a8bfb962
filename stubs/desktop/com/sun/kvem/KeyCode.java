package com.sun.kvem;

import java.awt.event.KeyEvent;

/** Stand-in for the emulator toolkit's key code parser: "VK_UP" names or numbers. */
public class KeyCode {
    public static int decode(String code) {
        code = code.trim();
        if (code.startsWith("VK_")) {
            try {
                return KeyEvent.class.getField(code).getInt(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unknown key " + code);
            }
        }
        return Integer.decode(code).intValue();
    }
}
