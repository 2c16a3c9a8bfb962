package com.sun.kvem.extension;

/** Stand-in for the emulator toolkit's extension manager: the multicaster its modules listen on. */
public class DefaultExtensionManager {
    private final EventMulticaster multicaster = new EventMulticaster();

    public EventMulticaster getEventMulticaster() {
        return multicaster;
    }
}
