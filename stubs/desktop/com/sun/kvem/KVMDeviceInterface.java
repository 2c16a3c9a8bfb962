package com.sun.kvem;

/** Stand-in for the emulator toolkit's window callbacks of the native VM. */
public interface KVMDeviceInterface {
    void initializeWindowSystem();

    void finalizeWindowSystem();
}
