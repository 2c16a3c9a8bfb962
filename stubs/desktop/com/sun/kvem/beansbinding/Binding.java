package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeListener;
import java.util.Objects;

/**
 * Stand-in for the emulator toolkit's property binding: bind copies the source value to the
 * target and keeps it copied; READ_WRITE also copies target changes back to the source.
 */
public class Binding<S, T> {
    public enum UpdateStrategy {
        READ, READ_WRITE
    }

    private final UpdateStrategy strategy;
    private final PropertyAdapter source;
    private final PropertyAdapter target;
    private final PropertyChangeListener toTarget = e -> copy(getSource(), getTarget());
    private final PropertyChangeListener toSource = e -> copy(getTarget(), getSource());

    public Binding(UpdateStrategy strategy, PropertyAdapter source, PropertyAdapter target) {
        this.strategy = strategy;
        this.source = source;
        this.target = target;
    }

    private PropertyAdapter getSource() {
        return source;
    }

    private PropertyAdapter getTarget() {
        return target;
    }

    private static void copy(PropertyAdapter from, PropertyAdapter to) {
        Object value = from.getValue();
        Object old = to.getValue();
        if (value != null && !Objects.equals(value, old)
                && !(value instanceof Number && old instanceof Number
                        && ((Number) value).doubleValue() == ((Number) old).doubleValue())) {
            to.setValue(value);
        }
    }

    public void bind() {
        copy(source, target);
        source.addPropertyChangeListener(toTarget);
        if (strategy == UpdateStrategy.READ_WRITE) {
            target.addPropertyChangeListener(toSource);
        }
    }

    public void unbind() {
        source.removePropertyChangeListener(toTarget);
        if (strategy == UpdateStrategy.READ_WRITE) {
            target.removePropertyChangeListener(toSource);
        }
    }
}
