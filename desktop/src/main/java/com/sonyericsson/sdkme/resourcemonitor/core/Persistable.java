package com.sonyericsson.sdkme.resourcemonitor.core;

import java.io.Serializable;

/**
 * Marker interface for classes that can be persisted.
 */
public interface Persistable extends Serializable {
}
