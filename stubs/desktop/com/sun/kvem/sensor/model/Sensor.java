package com.sun.kvem.sensor.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Stand-in for the emulator toolkit's sensor: a name, channels, a connection type and an
 * availability that is writable unless the sensor is embedded (connection type 1). Channel
 * changes are passed on to its listeners.
 */
public class Sensor {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final String name;
    private final Channel[] channels;
    private int connectionType;
    private boolean available = true;

    public Sensor(String name, Channel[] channels) {
        this.name = name;
        this.channels = channels;
        for (int i = 0; i < channels.length; i++) {
            channels[i].addPropertyChangeListener(pcs::firePropertyChange);
        }
    }

    public String getName() {
        return name;
    }

    public Channel[] getChannels() {
        return channels.clone();
    }

    public Channel getChannels(int index) {
        return channels[index];
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isAvailableWritable() {
        return connectionType != 1;
    }

    public void setAvailable(boolean available) {
        boolean old = this.available;
        this.available = available;
        pcs.firePropertyChange("available", old, available);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }
}
