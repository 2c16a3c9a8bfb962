package com.sun.kvem.beansbinding.adapters;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import javax.swing.JSlider;

/** Stand-in for the emulator toolkit's slider adapter: the slider's value as a bound bean property. */
public class JSliderAdapter {
    private final JSlider slider;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private int value;

    public JSliderAdapter(JSlider slider, String property) {
        this.slider = slider;
        this.value = slider.getValue();
        slider.addChangeListener(e -> {
            int old = value;
            value = slider.getValue();
            pcs.firePropertyChange(property, old, value);
        });
    }

    public int getValue() {
        return slider.getValue();
    }

    public void setValue(int v) {
        slider.setValue(v);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(name, l);
    }
}
