package com.sonyericsson.sdkme.io.tcpip;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.DisconnectListener;
import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * This implements a reference socket between the PC and mobile device 
 * and can be used to check the status of the TCPIP connection. When the 
 * device can no longer be reached, the disconnect listener is notified.
 *
 */

public class ReferenceSocket extends LocalBearerSocket implements Runnable {
    /**
     * This field hides the inherited soc. connect() copies into it the socket that
     * openSocketToPhone returns, which is the same object the inherited disconnect() closes.
     */
    private Socket soc = null;
    private DisconnectListener disconnectListener = null;    
    private int port;   
    
    public ReferenceSocket(DisconnectListener disconnectListener) {
        this.disconnectListener =  disconnectListener;         
    }
    
    public Socket connect(InterfaceAddress interfaceAddress,
        InetAddress deviceIPAddress, boolean startDaemonThread) {
        
        logger.log("ref.connect: interfaceAddress="+interfaceAddress+" deviceIPAddress="+deviceIPAddress, -1);        
        // The port can be set through the "port.tcpip.reference" setting and defaults to 6085.
        port = Util.getIntConfigSetting("port.tcpip.reference", 6085);
        soc = openSocketToPhone(interfaceAddress, deviceIPAddress, port);
        // Supervision runs only when the connection succeeded, because run() needs a non-null soc.
        if (soc != null && startDaemonThread) {
            Thread t = new Thread(this, "ReferenceSocket");
            t.setDaemon(true);
            t.start();            
        }
        logger.log("ref.connect: Done! interfaceAddress="+interfaceAddress+" deviceIPAddress="+deviceIPAddress, -1);
        return soc;
    }
        
    /**
     * Pings the specified <code>InetAddress</code> every <code>pingInterval</code> 
     * If it returns false, it cannot be reached. 
     */
    @Override
    public void run() {
        // Precondition: connect() has succeeded.
        InetAddress address = soc.getInetAddress();        
        
        InputStream is = null;
        boolean connected = true; // default assume we are        
        int pingInterval = SerialProxy.getInstance().getSerialParameters().getPingInterval() ;
        int timeout = Util.getIntConfigSetting("timeout.ping", 10000);
        
        // ping interval of zero disables ping
        if ( pingInterval == 0 ) return;  
        
        try
        {
            soc.setSoTimeout( timeout );
        }
        catch (SocketException e)
        {
            logger.log("Could not set timeout for reference socket.", 2);   
            logger.log(e.toString(), 2);
        }
        try
        {
            is = soc.getInputStream();
        }
        catch (IOException e)
        {
            logger.log("Could not get input stream for reference socket.", 2);   
            logger.log(e.toString(), 2);
            
            // we cannot supervise if we cannot get the input stream
            logger.log("Disconnect supervision of disconnected device.", 2);
            return;
        }        
        
        while (connected) {           
            // sleep for a while
            try {
                Thread.sleep(pingInterval);
            } catch (InterruptedException e) {
                // Ignore sleep interruptions
            }                
            
            // check InetAddress

           String interfaceDisplayName = SerialProxy.getInstance().getSerialParameters().getInterfaceName();
            
          // isReachable is not used for MOSES interfaces
            try {
                if (!NetworkInterfaceList.isMosesInterface(interfaceDisplayName)) {                    
                    connected = address.isReachable(timeout);
                }                
                // Check if we get timeout when trying to read from the socket.                    

                if (is.read() == -1) {
                    connected = false;
                }
            }
            catch (SocketTimeoutException e) {
                // time out expected
            }
            catch (IOException e) {
                logger.log("Exception on reference socket(" + soc + ") for interface="+interfaceDisplayName+" IOException="+e, 2);
                // Any other I/O error ends supervision and leads to the disconnect notification
                // below.
                break;                     
            }            
        }
        
        // Reached when isReachable reports false or the read reaches end of stream, which ends the
        // loop after that pass, or when the read fails. Each case notifies the listener exactly once.
        logger.log("Reference socket(" + soc + ") not reachable, disconnect. timeout=" + timeout, 3);
        disconnectListener.socketDisconnect();        
    }

    // For debug
    @Override
    public String toString() {
        StringBuffer tmp = new StringBuffer("Socket=");
        tmp.append(soc);
        tmp.append(" port=");
        tmp.append(port);
        tmp.append(" disconnectListener=");
        tmp.append(disconnectListener);
        return tmp.toString();        
    }

}
