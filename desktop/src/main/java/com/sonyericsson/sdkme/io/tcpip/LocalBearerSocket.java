package com.sonyericsson.sdkme.io.tcpip;

import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * This class handles the socket for the local bearer.
 *
 */
public class LocalBearerSocket {
	/**
	 * Port 0 lets the operating system choose a free local port.
	 */
	private final static int PORTSYSTEMSELECTED = 0;
    Logger logger;
    
    // reference to socket
    private Socket soc = null;
    
    /**
     * Constructor. Calls the getLogger() method to get a reference to the 
     * logger.
     */
    public LocalBearerSocket() {
        logger = Logger.getLogger();
        soc = new Socket();
        try {
        	// Linger on with a zero timeout makes close() reset the connection at once and discard
        	// any unsent data, rather than waiting.
        	soc.setSoLinger(true, 0);
        } catch (SocketException e) {
        	logger.log("Failed to set linger value", 2);
        }
    }
    
    /**
     * Binds the local bearer socket to a specific local network interface
     * and the interfaces local address.
     * @return true if successful, otherwise false.
     */
    private boolean bind(InterfaceAddress interfaceAddress) { 
        boolean resultOK = false;
        InetAddress address = interfaceAddress.getAddress();
        InetSocketAddress socAddress = new InetSocketAddress(address, PORTSYSTEMSELECTED);
        
        try {
            logger.log("Binding: Binding socket '" + soc + "' to local address: " + socAddress, 2);
            soc.bind(socAddress);
            resultOK = true;
        } catch (IOException e) {
        	logger.log("Could not bind socket'" + soc + "' to local address: " + socAddress.toString(), 3);
        	logger.log(e.toString(), 3);
        }
        logger.log("Binding: Finnished binding the local bearer socket'" + soc + "' to the local network interface '" + interfaceAddress + "'.", 0);
        return resultOK;
    }
    
    /**
     * Does nothing after a failed openSocketToPhone, because that failure sets soc to null.
     */
    public void disconnect() {
        if (soc != null) {
            try {
                logger.log("Closing local bearer socket '" + soc + "'.", 2);
                soc.close();
                logger.log("Reference socket '" + soc.toString() + "' closed.", 2);
            } catch (IOException e) {
                logger.log("Error closing local bearer socket("+soc+"). IOException=" + e, 3);
            }
        }
    }
    
    /**
     * Returns reference to the logger.
     * @return Logger
     */
    public Logger getLogger() {
        return logger;
    }
    
    /**
     * Returns reference to socket.
     * @return Socket
     */
    public Socket getSoc() {
        return soc;
    }
    
    /**
     * Opens the socket connection between the pc and the mobile. 
     * We bind to the specified local network interface and then connect to 
     * the specified remote InetAddress
     * 
     * @param interfaceAddress local InterfaceAddress to use
     * @param deviceIPAddress
     * @param port the port to open the socket on.
     * @return socket reference, or null on failure
     */
    public Socket openSocketToPhone(InterfaceAddress interfaceAddress,
    		InetAddress deviceIPAddress, int port) {
    	logger.log("Open socket to device: " +
        		"Opening a socket connection between pc and device. " +
        		"Local pc interface="+interfaceAddress+
        		" remote deviceIPAddress="+deviceIPAddress+" port="+port, 1);
        boolean resultOK = true;
        SocketAddress deviceSocketAddress;
        
        deviceSocketAddress = new InetSocketAddress(deviceIPAddress, port);
        logger.log("Open socket to device: Device socket address = " + deviceSocketAddress.toString(), 0);
               
        logger.log("Open socket to device: Bind to the local pc interface: " + interfaceAddress, 2);
        resultOK = bind(interfaceAddress);
        
        if (resultOK) {
            try {
                logger.log("Open socket to device: Connecting to device socket '" + deviceSocketAddress + "' from local pc interface '" + interfaceAddress + "' on local bearer '" + soc + "'.", 2);
                // timeout of zero means no connect timeout
                soc.connect(deviceSocketAddress, 0);
            } catch (IOException e) {
            	logger.log("Open socket to device: " +
            			"Could not connect to device(socket="+deviceSocketAddress+") from local pc interface ("+interfaceAddress+") on local bearer(socket="+soc+"). " +
            			"IOException="+e, 3);
                resultOK = false;
            }
        }
        
        if (resultOK) {
        	logger.log("Open socket to device: Socket connection to device established. Socket="+soc, 2);
            return soc;
        } else {
        	logger.log("Open socket to device: Failed! Socket="+soc, 3);
            disconnect();
            soc = null;
            return null;
        }
    }
}
