package com.sun.kvem.extension;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the emulator toolkit's event multicaster: hands each event on to its listeners. */
public class EventMulticaster {
    private final List<EventMulticaster> listeners = new ArrayList<>();

    public synchronized void addEmulatorListener(EventMulticaster listener) {
        listeners.add(listener);
    }

    public void dispatchEvent(EmulatorEvent event) {
        List<EventMulticaster> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (EventMulticaster l : copy) {
            l.dispatchEvent(event);
        }
    }
}
