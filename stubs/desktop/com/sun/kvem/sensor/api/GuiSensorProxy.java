package com.sun.kvem.sensor.api;

import javax.swing.JComponent;

/** Stand-in for the emulator toolkit's sensor proxy with controls in the event panel. */
public interface GuiSensorProxy extends SensorProxy {
    JComponent getGuiControls();

    boolean isAvailableWritable();

    void setAvailable(boolean available);
}
