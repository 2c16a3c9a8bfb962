/*
 * setValue fires a "value" change; getObjectValue truncates int channels toward zero, e.g. 2.7
 * gives 2.
 */
package com.sun.kvem.sensor.model;

import com.sun.kvem.beansbinding.PropertyAdapter;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;

/**
 * Stand-in for the emulator toolkit's sensor channel: name, unit, data type (1 double, 2 int),
 * range and a bound "value" property.
 */
public class Channel {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final String name;
    private final String unit;
    private final int dataType;
    private final MeasurementRange measurementRange;
    private BigDecimal value;

    public Channel(String name, String unit, BigDecimal value, int dataType, MeasurementRange measurementRange) {
        this.name = name;
        this.unit = unit;
        this.value = value;
        this.dataType = dataType;
        this.measurementRange = measurementRange;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public int getDataType() {
        return dataType;
    }

    public MeasurementRange getMeasurementRange() {
        return measurementRange;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        BigDecimal old = this.value;
        this.value = value;
        pcs.firePropertyChange("value", old, value);
    }

    /** The value as the VM gets it: Integer for int channels, Double otherwise. */
    public Object getObjectValue() {
        return dataType == 2 ? (Object) Integer.valueOf(value.intValue()) : (Object) Double.valueOf(value.doubleValue());
    }

    public PropertyAdapter getValueProperty() {
        return new PropertyAdapter(this, "value");
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }
}
