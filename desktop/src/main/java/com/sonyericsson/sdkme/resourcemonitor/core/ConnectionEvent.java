/*
 * Lists the two states a connection can be in, established or lost.
 */
package com.sonyericsson.sdkme.resourcemonitor.core;

public enum ConnectionEvent {
    CONNECTION_ESTABLISHED, CONNECTION_LOST;
}
