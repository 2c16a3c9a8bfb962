package com.sun.kvem;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Stand-in for the emulator toolkit's event queue from the device window to the native VM. */
public class DeviceEventManager {
    private static final DeviceEventManager instance = new DeviceEventManager();
    private final LinkedBlockingQueue<int[]> queue = new LinkedBlockingQueue<>();

    public static DeviceEventManager getInstance() {
        return instance;
    }

    public void queueEvent(int[] event) {
        queue.add(event.clone());
    }

    /** The next event, or null after the timeout (the VM's side). */
    public int[] takeEvent(long millis) {
        try {
            return queue.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    void clear() {
        queue.clear();
    }
}
