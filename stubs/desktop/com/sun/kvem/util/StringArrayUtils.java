package com.sun.kvem.util;

/** Stand-in for the emulator toolkit's string array helper. */
public class StringArrayUtils {
    public static String[] concatenate(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
