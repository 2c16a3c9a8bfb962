package com.sun.kvem.midp;

import com.sun.kvem.DeviceEventManager;

/** Stand-in for the emulator toolkit's event bridge: the event goes on the VM's event queue. */
public class EventBridge {
    public static void injectEvent(int type, int a, int b, int c) {
        DeviceEventManager.getInstance().queueEvent(new int[] {type, a, b, c});
    }
}
