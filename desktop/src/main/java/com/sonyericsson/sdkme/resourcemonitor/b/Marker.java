package com.sonyericsson.sdkme.resourcemonitor.b;

/**
 * Marker interface.
 */
public interface Marker {
}
