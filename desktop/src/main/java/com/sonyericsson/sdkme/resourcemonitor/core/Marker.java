package com.sonyericsson.sdkme.resourcemonitor.core;

/**
 * Marker interface.
 */
public interface Marker {
}
