/*
 * Serializes one sensor Data sample into a byte buffer. The layout is a one-byte type code, the
 * value count, then for each value its validity flag, its float uncertainty and the value itself.
 * Doubles and ints are written inline; any other object goes to the subclass's writeObjectData,
 * which appends to the same buffer.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.model.Data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for SensorDataWriter.
 */
public abstract class AbstractSensorDataWriter implements SensorDataWriter {
    /**
     * The type comes from values[0] alone, so the array must be non-empty and every element must
     * share that element's class, or the cast fails. Two doubles give 1 + 4 + 2 × (1 + 4 + 8) = 31
     * bytes.
     */
    public final void writeData(ByteArrayOutputStream bytes, SensorProxy sensorProxy, Data data) throws IOException {
        if (data == null) {
            throw new IOException("Data is null");
        }
        
        Object[] values = data.getValues();
        final int javaType;
        
        // Type code written ahead of the values: 1 = double, 2 = int, 4 = object
        if (values[0] instanceof Double) {
            javaType = 1;
        } else if (values[0] instanceof Integer) {
            javaType = 2;
        } else {
            javaType = 4;
        }
        
        DataOutputStream output = new DataOutputStream(bytes);
        
        output.writeByte(javaType);
        output.writeInt(values.length);
        
        for (int i = 0; i < values.length; i++) {
            output.writeBoolean(data.isValid(i));
            output.writeFloat(data.getUncertainty(i));
            if (javaType == 1) {
                output.writeDouble(((Double) values[i]).doubleValue());
            } else if (javaType == 2) {
                output.writeInt(((Integer) values[i]).intValue());
            } else {
                // Flushing before the subclass writes keeps the earlier fields ahead of its bytes,
                // since writeObjectData writes to bytes directly rather than through output.
                output.flush();
                writeObjectData(bytes, values[i]);
            }
        }
    }
    
    protected abstract void writeObjectData(ByteArrayOutputStream baos, Object object);
}
