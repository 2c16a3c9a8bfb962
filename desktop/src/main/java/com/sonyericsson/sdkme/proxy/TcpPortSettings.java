package com.sonyericsson.sdkme.proxy;

/**
 * Settings for a TCP communication port. Free form port data structure.
 */
final class TcpPortSettings {
    String portName;

    String hostname;

    /**
     * Filled from the third comma-separated field of a proxy.tcpcommport entry.
     */
    int port;
}
