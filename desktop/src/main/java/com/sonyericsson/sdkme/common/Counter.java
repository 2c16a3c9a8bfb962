package com.sonyericsson.sdkme.common;

/**
 * Global counter, visible as a public static field.
 */
public class Counter {

    /**
     * Static counter value
     */
    public static int count = 0;
}
