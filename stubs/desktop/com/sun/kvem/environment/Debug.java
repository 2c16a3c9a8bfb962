package com.sun.kvem.environment;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Stand-in for the emulator toolkit's debug printer (the toolkit is a host program that can't be
 * had). Messages whose level is at most -Dkvem.debug (default 0) go to System.err.
 */
public class Debug {
    private static int level = Integer.getInteger("kvem.debug", 0).intValue();
    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug create(Class c) {
        return new Debug(c.getName());
    }

    /** Re-reads the level from the system properties. */
    public static void loadSystemProperties() {
        level = Integer.getInteger("kvem.debug", 0).intValue();
    }

    public boolean level(int l) {
        return l <= level;
    }

    public void println(int l, String pattern) {
        print(l, pattern, new Object[0]);
    }

    public void println(int l, String pattern, Object a) {
        print(l, pattern, new Object[] {a});
    }

    public void println(int l, String pattern, Object a, Object b) {
        print(l, pattern, new Object[] {a, b});
    }

    public void println(int l, String pattern, Object a, Object b, Object c) {
        print(l, pattern, new Object[] {a, b, c});
    }

    private void print(int l, String pattern, Object[] args) {
        if (level(l)) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof Object[]) {
                    args[i] = Arrays.deepToString((Object[]) args[i]);
                }
            }
            System.err.println(name + ": " + MessageFormat.format(pattern, args));
        }
    }

    public void exception(int l, Throwable t) {
        if (level(l)) {
            t.printStackTrace();
        }
    }

    public static void warning(String s) {
        System.err.println("Warning: " + s);
    }
}
