package com.sun.kvem.environment;

/** Stand-in for the emulator toolkit's JVM check: the running JVM must be 1.4 or later. */
public class JavaVersionTester {
    public static boolean test() {
        String v = System.getProperty("java.specification.version", "0");
        String[] parts = v.split("\\.");
        int major = Integer.parseInt(parts[0]);
        return major > 1 || (parts.length > 1 && Integer.parseInt(parts[1]) >= 4);
    }
}
