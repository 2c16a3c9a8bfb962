/*
 * Sensor proxy that serves channel values from an in-memory Sensor and offers a panel for setting
 * them by hand. The Sensor is either built from the configuration for one sensor index or supplied
 * directly. Its property changes are fired again with the proxy as source, and a
 * SensorControllersPanel is bound to it once at construction. measureData reads a channel's
 * current value at call time and wraps it with fixed uncertainty and validity, and data is
 * serialized by the writer from DefaultSensorDataWriter.getInstance.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.SensorConfig;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.model.Channel;
import com.sun.kvem.sensor.model.Data;
import com.sun.kvem.sensor.model.MeasurementRange;
import com.sun.kvem.sensor.model.Sensor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;

import javax.swing.JComponent;

/**
 * This sensor implementation has two goals:
 * <ol>
 *     <li>mock all methods from the sensor API with in-memory data</li>
 *     <li>implement a basic GUI to set the channel values manually</li>
 * </ol>
 */
public class DefaultGuiSensorProxy implements GuiSensorProxy {
    
    private final Sensor sensor;
    private final SensorControllersPanel guiControls;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Each sensor event is issued again with this proxy as source, keeping its name, values and
     * propagation id, so listeners registered on the proxy see the proxy rather than the inner
     * Sensor.
     */
    private final PropertyChangeListener propertyChangeForwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            PropertyChangeEvent newEvt = new PropertyChangeEvent(DefaultGuiSensorProxy.this,
                    evt.getPropertyName(),
                    evt.getOldValue(),
                    evt.getNewValue());
            newEvt.setPropagationId(evt.getPropagationId());
            pcs.firePropertyChange(newEvt);
        }
    };

    public DefaultGuiSensorProxy(int sensorIndex, SensorConfig config) {
        this(buildSensor(sensorIndex, config));
    }

    /**
     * Create a sensor proxy that is backed by the given sensor
     * instance.
     */
    DefaultGuiSensorProxy(Sensor sensor) {
        // Rejecting null here lets every delegating method below use sensor without a check.
        if (sensor == null) {
            throw new NullPointerException();
        }
        this.sensor = sensor;
        
        this.sensor.addPropertyChangeListener(propertyChangeForwarder);
        
        // GUI controls are built per sensor instance from its channel layout.
        guiControls = new SensorControllersPanel();
        guiControls.bind(this.sensor);
    }

    @Override
    public String getName() {
        return sensor.getName();
    }

    @Override
    public SensorDataWriter getSensorDataWriter() {
        return DefaultSensorDataWriter.getInstance();
    }

    /**
     * In-memory data needs no setup or teardown, so init and finish always report success.
     */
    @Override
    public boolean init() {
        return true;
    }

    @Override
    public boolean finish() {
        return true;
    }
    
    /**
     * A negative index or a timeout below 1 throws IllegalArgumentException, and an index past the
     * last channel returns null; with 3 channels, index 3 yields null. Otherwise the channel's
     * value is returned at once with uncertainty 0.05 and marked valid, and the timeout is only
     * range-checked.
     */
    public Data measureData(int index, int timeout) {
        if (timeout < 1 || index < 0) {
            throw new IllegalArgumentException();
        }

        if (index >= sensor.getChannels().length) {
            return null;
        }

        return new Data(sensor.getChannels(index).getObjectValue(),
                /* uncertainty */ 0.05f,
                /* valid */ true
        );
    }

    @Override
    public int getChannelsCount() {
        return sensor.getChannels().length;
    }

    @Override
    public boolean isAvailable() {
        return sensor.isAvailable();
    }

    @Override
    public void setAvailable(boolean available) {
        // A request made while availability is not writable is ignored without error.
        if (isAvailableWritable()) {
            sensor.setAvailable(available);
        }
    }

    @Override
    public boolean isAvailableWritable() {
        return sensor.isAvailableWritable();
    }

    @Override
    public JComponent getGuiControls() {
        return guiControls;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * Each channel must have at most one range and data type 1 or 2, or IllegalArgumentException
     * is thrown. Range 0 supplies the smallest value, largest value and resolution, and the
     * configured initial value becomes a BigDecimal. A config with zero channels yields a sensor
     * with no channels.
     */
    private static Sensor buildSensor(int sensorIndex, SensorConfig config) {
        Channel[] channels = new Channel[config.getChannelsCount(sensorIndex)];
        
        for (int j = 0; j < channels.length; j++) {
            if (config.getChannelRangeCount(sensorIndex, j) > 1) {
                throw new IllegalArgumentException("DefaultGuiSensorProxy supports only one range per channel");
            }
            
            int channelDataType = config.getChannelDataType(sensorIndex, j);
            
            // Data type 1 = double, 2 = int
            if (channelDataType != 1 && channelDataType != 2) {
                throw new IllegalArgumentException("DefaultGuiSensorProxy supports only channels of TYPE_DOUBLE and TYPE_INT");
            }
            
            MeasurementRange measurementRange = new MeasurementRange(
                    config.getRangeSmallest(sensorIndex, j, 0),
                    config.getRangeLargest(sensorIndex, j, 0),
                    config.getRangeResolution(sensorIndex, j, 0));
            
            BigDecimal initialValue = new BigDecimal(config.getChannelInitialValue(sensorIndex, j));

            channels[j] = new Channel(
                    config.getChannelName(sensorIndex, j),
                    config.getChannelUnit(sensorIndex, j),
                    initialValue,
                    channelDataType,
                    measurementRange);
        }

        // The display name joins quantity and model: quantity temperature and model T1 give
        // "temperature (model=T1)".
        String name = config.getSensorQuantity(sensorIndex) + " (model=" + config.getSensorModel(sensorIndex) + ")";

        Sensor sensor = new Sensor(name, channels);
        sensor.setConnectionType(config.getSensorConnectionType(sensorIndex));

        return sensor;
    }    
}
