/*
 * Checks that SensorProxyServer loads the two sensors configured under api/internal.config and
 * encodes measurements as bytes, read back with DataInputStream in the VM's order.
 */
package com.sun.kvem.sensor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.kvem.KvemHome;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class SensorProxyServerTest {

    /** Sensors from api/internal.config; measureData answers type, count, then valid, uncertainty, value. */
    @Test
    void measuresTheConfiguredSensorsInTheVmByteLayout() throws IOException {
        KvemHome.get();
        assertEquals(2, SensorProxyServer.getInstance().getSensorProxy().length);
        assertTrue(SensorProxyServer.initSensor(0));
        assertEquals(3, SensorProxyServer.getInstance().getSensorProxy(0).getChannelsCount());

        DataInputStream z = new DataInputStream(new ByteArrayInputStream(SensorProxyServer.measureData(0, 2, 1)));
        // The leading type byte sets the width of each value: type 1 carries a double (9.8) and
        // type 2 an int (21).
        assertEquals(1, z.readByte());
        assertEquals(1, z.readInt());
        assertTrue(z.readBoolean());
        assertEquals(0.05f, z.readFloat());
        assertEquals(9.8, z.readDouble());

        DataInputStream t = new DataInputStream(new ByteArrayInputStream(SensorProxyServer.measureData(1, 0, 1)));
        assertEquals(2, t.readByte());
        assertEquals(1, t.readInt());
        // Skips the valid flag and the uncertainty to reach the int value.
        t.readBoolean();
        t.readFloat();
        assertEquals(21, t.readInt());

        ((GuiSensorProxy) SensorProxyServer.getInstance().getSensorProxy(1)).setAvailable(false);
        // An unavailable sensor gives an empty array, not a record.
        assertEquals(0, SensorProxyServer.measureData(1, 0, 1).length);
    }
}
