package com.sun.kvem.beans;

import java.beans.PropertyChangeEvent;

/** Stand-in for the emulator toolkit's event: a change of element INDEX, carrying the element's own event. */
public class IndexedEmbeddedPropertyChangeEvent extends PropertyChangeEvent {
    private final int index;
    private final PropertyChangeEvent embeddedEvent;

    public IndexedEmbeddedPropertyChangeEvent(Object source, String propertyName, int index,
            PropertyChangeEvent embeddedEvent) {
        super(source, propertyName, null, null);
        this.index = index;
        this.embeddedEvent = embeddedEvent;
    }

    public int getIndex() {
        return index;
    }

    public PropertyChangeEvent getEmbeddedEvent() {
        return embeddedEvent;
    }
}
