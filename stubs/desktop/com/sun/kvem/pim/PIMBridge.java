package com.sun.kvem.pim;

/** Stand-in for the emulator toolkit's PIM bridge: keeps the storage root of the run. */
public class PIMBridge {
    private static String storageRoot;

    public static void setStorageRoot(String root) {
        storageRoot = root;
    }
}
