package com.sun.kvem.extension;

import java.util.EventObject;

/** Stand-in for the emulator toolkit's emulator state event (type numbers as MIDP sends them). */
public class EmulatorEvent extends EventObject {
    private final int type;

    public EmulatorEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
