/*
 * Proxy for a sensor index that cannot be used. It reports itself unavailable with no channels,
 * init and finish return false, listener registration does nothing, and data access is not
 * expected.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.SensorConfig;
import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.model.Data;

import java.beans.PropertyChangeListener;

public class InvalidSensorProxy implements SensorProxy {

    private final String sensorProxyName;
    
    public InvalidSensorProxy(int sensorIndex, SensorConfig config) {
        // Only the index is kept, for the name; the configuration is not read.
        sensorProxyName = "Invalid sensor proxy ("+sensorIndex+")";
    }

    @Override
    public String getName() {
        return sensorProxyName;
    }

    @Override
    public boolean init() {
        return false;
    }

    @Override
    public boolean finish() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public Data measureData(int channelIndex, int timeoutMsecs) {
        // No call is expected because the proxy reports zero channels; with assertions disabled it
        // returns null.
        assert false;
        return null;
    }

    @Override
    public SensorDataWriter getSensorDataWriter() {
        assert false;
        return null;
    }

    @Override
    public int getChannelsCount() {
        return 0;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        
    }
}
