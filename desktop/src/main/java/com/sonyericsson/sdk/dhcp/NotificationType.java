package com.sonyericsson.sdk.dhcp;

/**
 * Notification used when a device i available or unavailable.
 *
 */
public enum NotificationType {
    /**
     * Passed to notifyDiscovery: deviceAvailable on finding a local IPv4 address,
     * deviceUnavailable on deactivation.
     */
    deviceAvailable,
    deviceUnavailable
}
