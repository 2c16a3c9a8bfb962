package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.tcpip.LocalBearerSocket;

import java.net.Socket;

/**
 * Create the Connection bridges between the port - connection on the PC
 * the i/o with the device.
 *
 */
public final class SocketToInterfaceBridge extends SocketBridge {

	/**
	 * connection to the device.
	 */
	LocalBearerSocket deviceSocket = null;

	
    /**
     * create a bridge.
     * @param s Socket
     * @param bufferSize buffer size
     * @param hostToUse the createor
     */
    public SocketToInterfaceBridge(final Socket s, final int bufferSize, final BridgeHost hostToUse) {
        super(s, bufferSize, hostToUse);
        
        log("Create SocketToNetworkInterfaceBridge.", 2);

        log("initializing bridge", 0);
        
        log("bridge succesfully opened", 0);
    }

    /**
     * close streams on both ends.
     */
    @Override
    public void closeStreams() {
        // Makes closing idempotent. cleanedUp is set only after the whole close has finished.
        if (cleanedUp) {
            log("already cleaned up", 0);
            return;
        }
         
        log("SocketToNetworkInterfaceBridge closing", 2);
        super.closeStreams();
        
        // deviceSocket stays null until the manager assigns it while opening the bridge, so a
        // bridge closed earlier has no device connection to close.
        if (deviceSocket != null) {
            log("closing device socket", 2);
        	deviceSocket.disconnect();
        }   
        log("Socket to network interface bridge closed, sent " 
                        + bytesSent + " bytes, received " 
                        + bytesReceived + " bytes", 2);

        cleanedUp = true;
     }

}
