package com.sun.kvem.sensor.api;

import com.sun.kvem.sensor.model.Data;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Stand-in for the emulator toolkit's measurement writer type: a measurement as the VM's bytes. */
public interface SensorDataWriter {
    void writeData(ByteArrayOutputStream bytes, SensorProxy sensorProxy, Data data) throws IOException;
}
