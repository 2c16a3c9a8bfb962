package com.sonyericsson.sdkme.io.tcpip;

import com.sonyericsson.sdkme.io.DisconnectListener;

/**
 * Hands out the sockets of a TCP/IP connection to the device: a new one each call.
 */
public class TcpipResourceFactory {

    /**
     * @param disconnectListener told when the reference socket to the device is lost
     */
    public static ReferenceSocket getReferenceSocket(DisconnectListener disconnectListener) {
        return new ReferenceSocket(disconnectListener);
    }

    public static LocalBearerSocket getLocalBearerSocket() {
        return new LocalBearerSocket();
    }
}
