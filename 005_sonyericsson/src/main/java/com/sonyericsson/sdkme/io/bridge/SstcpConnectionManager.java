/*
 * Runs the SSTCP side of the proxy. connect obtains a SerialSocketController for the configured
 * interface, switches the device into SSTCP mode and registers the proxy with the controller. It
 * then starts a BsdConnectionManager and a PcCommandHandler on that controller. createBridges
 * turns port-map entries in the configuration into bridge managers kept in the base-class list;
 * SstcpBridgeManager reads the package-visible sstcpControl when it is constructed. disconnect
 * stops the managers through the base class, then leaves SSTCP mode and shuts down the BSD server.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.PortMap;
import com.sonyericsson.sdkme.io.bsd.BsdConnectionManager;
import com.sonyericsson.sdkme.io.eslip.ESLIPException;
import com.sonyericsson.sdkme.io.eslip.PortInUseException2;
import com.sonyericsson.sdkme.io.pccm.PcCommandHandler;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Started when the gui tells the proxy to connect.
 *
 */
public final class SstcpConnectionManager extends ConnectionManager {
    /**
     * sstcp controller.
     */
    SerialSocketController sstcpControl = null;

    /**
     * bsd connection server.
     */
    private BsdConnectionManager bsdServer;
    
    /**
     * sitUp connection server.
     */
    private PcCommandHandler situpServer;

    
    /**
     * Constructor.
     * @param proxy	the connection proxy
     */
    private SstcpConnectionManager(final SerialProxy proxy) {
        // The constructor is private, so instances come only from create; the base constructor
        // also stores this object as the shared singleton.
        super(proxy);
    }
    
    /**
     * create a serial slip connection.
     * @exception ESLIPException	if port is in use
     */
    @Override
    public void connect() throws ESLIPException{
        getProxy().log("Connecting SSTCP... com port="
        		+ getProxy().getSerialParameters().getInterfaceName(), 2);

        try {
	        // An existing controller is reused; after a non-slip closeAllBridges the field is
	        // kept, so a later connect skips reopening the port.
	        if (sstcpControl == null) {
		        /** Open the serial socket connection with ESLIP. */
	        	getProxy().log("Connecting SSTCP... "
	        			+ "Opening serial socket connection on port: " 
	        			+ getProxy().getSerialParameters().getInterfaceName(), 2);
	        	sstcpControl = SerialSocketController.getInstance(
	        			getProxy().getSerialParameters(),
	        			false,
	        			getProxy().getLogger());
	        }
	
	        getProxy().log("Connecting SSTCP... "
	        		+ "Starting SSTCP mode on port: " 
	        		+ getProxy().getSerialParameters().getInterfaceName(), 2);
	        getProxy().log("Putting the device in SSTCP mode... ", 1);
	        // The device is put into SSTCP mode before the BSD and PC command servers below are
	        // given the controller.
	        this.sstcpControl.startSstcpMode();
	
	        getProxy().log("Putting the device in SSTCP mode...Register this proxy for disconnect callbacks...", 0);
	        this.sstcpControl.setProxy(getProxy());
	
	        getProxy().log("Putting the device in SSTCP mode...Create and start BSD CM server socket...", 0);
	        /** Stat the and start the Berkely Socket (BSD) Connection Manager. */
	        this.bsdServer = new BsdConnectionManager(
	                this.sstcpControl, getProxy().getLogger(), getProxy());
	        this.bsdServer.start();
	       
	        getProxy().log("Putting the device in SSTCP mode...Create and start SITUP CM server socket...", 0);
	        /** Open the PC Connection Manager. */
	        this.situpServer = new PcCommandHandler(
	                this.sstcpControl, getProxy().getLogger(), getProxy());
	        this.situpServer.start();
	
	        getProxy().log("Putting the device in SSTCP mode...BSD CM server socket created and SSTCP mode started. ", 0);
        } catch (PortInUseException2 e) {
            getProxy().log("Connecting SSTCP... error creating SerialSocketController(3)", 3);
            getProxy().log(e.toString(), 3);
            closeAllBridges();
            getProxy().log("Connecting SSTCP... ssControl is null? " + (sstcpControl == null), 0);
            throw e;
        } catch (ESLIPException e) {
            getProxy().log("Connecting SSTCP... error creating SerialSocketController(4)", 3);
            getProxy().log(e.toString(), 3);
            closeAllBridges();
            getProxy().log("Connecting SSTCP... ssControl is null? " + (sstcpControl == null), 0);
            throw e;
        }

        getProxy().log("Connecting SSTCP... Connection established on com port="
        		+ getProxy().getSerialParameters().getInterfaceName(), 2);
    }

    /**
     * stop SSTCP mode and shut down the BSD connection manager.
     */
    @Override
    public void disconnect() {
    	// The base disconnect first stops listening, notifies and closes every bridge manager and
    	// clears the list, before the serial side is taken down.
    	super.disconnect();

        getProxy().log("stopping SSTCP ...", 0);
        // This is this class's own private closeAllBridges, which handles the controller rather
        // than bridges.
        closeAllBridges();
        getProxy().log("stopping SCM ...", 0);
        bsdServer.shutdownBsd();
        getProxy().log("BSD CM server socket closed ", 0);
    }

    /**
     * Singleton creator.
     * @param proxy SerialProxy
     * @return instance of the ConnectionManger
     */
    public static ConnectionManager create(final SerialProxy proxy) {
        // Returns whatever ConnectionManager is already in the shared static field, which can be a
        // different subclass; ConnectionManager.reset clears it.
        if (instance == null) {
            instance = new SstcpConnectionManager(proxy);
        }
        return instance;
    }

    /**
     * create appropriate bridges.
     * @return count of bridges we created
     * @exception IOException if a bridge can't create serial streams
     *            or can't connect a socket
     */
    @Override
    public int createBridges() throws IOException {
        int numberOfBridges = 0;

        getProxy().log("SerialProxy: Enumerating Config Properties", 0);
        // Properties gives no defined enumeration order, so the managers are created in no
        // particular order.
        Enumeration propertyNames = getConfiguration().propertyNames();

        while (propertyNames.hasMoreElements()) {
            String propName = (String) propertyNames.nextElement();
            getProxy().log("checking prop: " + propName, 2);
            // The prefix picks the bridge kind: tcpip gives a SocketToSerialBridgeManager that
            // needs an explicit open, sstcp gives an SstcpBridgeManager that starts listening in
            // its constructor, and kdwp gives a KdwpBridgeManager. Other names are ignored.
            if (propName.startsWith("port.sstcpmap.tcpip.")) {
                getProxy().log("port map match: " + propName, 1);
                /** Get the source and destination ports. */
                int srcPort = PortMap.getSourcePort(propName);
                int dstPort = PortMap.getDestinationPort(propName);
                /** create the Socket Bridge. */
                if (srcPort != -1 && dstPort != -1) {
                    getProxy().log("Connection Proxy: Creating TCP/IP Bridge from = " 
                                  + srcPort + " to = " + dstPort, 3);
                	// An IOException from any constructor here ends the whole loop, and managers
                	// already added stay in the list.
                	SocketToSerialBridgeManager bridge = new SocketToSerialBridgeManager(
                            srcPort, dstPort, getProxy());
                	bridge.open();
                	
                    getBridgeManagers().add(bridge);
                }
                // This counts every matching name, even when a port was -1 and no manager was
                // made; for example, two tcpip entries, one with an invalid source port, return 2
                // but add only one manager.
                numberOfBridges++;
            } else if (propName.startsWith("port.sstcpmap.sstcp.")) {
                getProxy().log("port map match: " + propName, 1);
                /** Get the source and destination ports. */
                int srcPort = PortMap.getSourcePort(propName);
                int dstPort = PortMap.getDestinationPort(propName);
                /** Create the Serial Bridge. */
                if (srcPort != -1 && dstPort != -1) {
                    getProxy().log("Connection Proxy: Creating SSTCP Bridge from = " 
                            + srcPort + " to = " + dstPort, 2);
                    SstcpBridgeManager bridge = new SstcpBridgeManager(srcPort, dstPort, getProxy(), this);
                    getBridgeManagers().add(bridge);
                }
                numberOfBridges++;
            } else if (propName.startsWith("port.sstcpmap.kdwp.")) {
                getProxy().log("port map match: " + propName, 1);
                /** Get the source and destination ports. */
                int srcPort = PortMap.getSourcePort(propName);
                int dstPort = PortMap.getDestinationPort(propName);
                /** create the Socket Bridge. */
                if (srcPort != -1 && dstPort != -1) {
                    getProxy().log("Connection Proxy: Creating KDWP Bridge from = " 
                                  + srcPort + " to = " + dstPort, 3);
                    KdwpBridgeManager bridge = new KdwpBridgeManager(
                                                srcPort, dstPort, getProxy(), this);
                    getBridgeManagers().add(bridge);
                }
                numberOfBridges++;
            }
        }

        return numberOfBridges;
    }
    
    /**
     * Tears down the serial side rather than bridges. In slip mode the field is cleared after
     * closing, so the next connect creates a new controller. In non-slip mode the controller is
     * kept.
     */
    private synchronized void closeAllBridges() {
        getProxy().log("Stopping sstcp mode...", 3);
        if (this.sstcpControl != null) {
            if (!getProxy().isNonSlip()) {
                getProxy().log("Stopping sstcp mode... Close the COM port and stop SSTCP MODE.", 0);
            	/** Stop SSTCP mode and close the COM port. */
            	SerialSocketController.closeInstance(getProxy().getSerialParameters().getInterfaceName());
            	this.sstcpControl = null;
            } else {
            	getProxy().log("Stopping sstcp mode... Stop SSTCP mode, but leave the COM Port open and continue to read non-slip data stream.", 0);
            	/** Stop SSTCP mode but leave the COM port open. */
            	this.sstcpControl.stopSstcpMode();
            }
        }
    }
}
