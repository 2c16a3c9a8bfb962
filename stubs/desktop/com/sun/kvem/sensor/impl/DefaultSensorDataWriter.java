/*
 * Each object gets a fresh ObjectOutputStream, thus its own stream header.
 */
package com.sun.kvem.sensor.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/** Stand-in for the emulator toolkit's default measurement writer: other values as serialized objects. */
public class DefaultSensorDataWriter extends AbstractSensorDataWriter {
    private static final DefaultSensorDataWriter instance = new DefaultSensorDataWriter();

    public static DefaultSensorDataWriter getInstance() {
        return instance;
    }

    @Override
    protected void writeObjectData(ByteArrayOutputStream baos, Object object) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(object);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
