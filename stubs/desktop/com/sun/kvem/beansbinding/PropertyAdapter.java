package com.sun.kvem.beansbinding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * Stand-in for the emulator toolkit's bean property handle: reads and writes the property NAME of
 * a bean (numbers converted to the property's type) and listens to its changes through the bean's
 * addPropertyChangeListener(String, PropertyChangeListener).
 */
public class PropertyAdapter {
    private final Object bean;
    private final String name;
    private final PropertyDescriptor descriptor;

    public PropertyAdapter(Object bean, String name) {
        this.bean = bean;
        this.name = name;
        try {
            descriptor = new PropertyDescriptor(name, bean.getClass(),
                    "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                    "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        } catch (java.beans.IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object getValue() {
        try {
            return descriptor.getReadMethod().invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setValue(Object value) {
        Class<?> type = descriptor.getPropertyType();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) {
                value = Integer.valueOf(n.intValue());
            } else if (type == BigDecimal.class && !(value instanceof BigDecimal)) {
                value = new BigDecimal(n.toString());
            }
        }
        try {
            descriptor.getWriteMethod().invoke(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        listener("addPropertyChangeListener", l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        listener("removePropertyChangeListener", l);
    }

    private void listener(String method, PropertyChangeListener l) {
        try {
            Method m = bean.getClass().getMethod(method, String.class, PropertyChangeListener.class);
            m.invoke(bean, name, l);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
