package com.sun.kvem.beansbinding;

/** Stand-in for the emulator toolkit's typed bean property handle (the binding's target). */
public class PropertyWrapper<T> extends PropertyAdapter {
    public PropertyWrapper(Object bean, String name) {
        super(bean, name);
    }
}
