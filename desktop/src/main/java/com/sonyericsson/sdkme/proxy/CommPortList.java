package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Logger;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.comm.CommPortIdentifier;

/**
 * Contains a list of currently installed comm drivers
 */
public class CommPortList {
    
    /* Set with the available ports as String elements. */
    private static TreeSet<String> availablePorts = new TreeSet<String>(NetworkInterfaceList.DEFAULT_COMPARATOR);
    
    /**
     * -1 means never refreshed, so the first refreshAvailablePorts() call always runs.
     */
    private static long lastTimePortsRefresh = -1;
    
    /* Logger */
    private static Logger logger;    
    
    /* How often should the ports be refreshed (if asked) */
    private static final long PORTS_REFRESH_INTERVAL = 500;
    
    /**
     * Returns a new array built from the shared set, sorted by
     * NetworkInterfaceList.DEFAULT_COMPARATOR.
     */
    public static String[] getAvailablePorts(boolean refresh) throws IOException {
        log("Getting available ports...refresh=" + refresh + " No of. availablePorts=" + availablePorts.size(), -1);
        return getAvailablePortsCollection(refresh).toArray(new String[0]);
    }

    /**
     * Read from a new TCPCommDriver on every call, without the refresh throttle.
     */
    public static String[] getAvailableMosesPorts() throws IOException {
        TCPCommDriver driver = new TCPCommDriver();
        return driver.getCommPortIds();
    }
    
    /**
     * Returns the a list of currently installed ports.
     * The list is stored in a treeset that will not contain any duplicates.
     * @param refresh If true, refreshes the current available ports
     * @return A list of available ports, as Strings.
     * @throws IOException If an error occur when trying to refresh the drivers.
     */
    private static Collection<String> getAvailablePortsCollection(boolean refresh) throws IOException {
        if (refresh) {
            refreshAvailablePorts();
        }
        
        // Returns the shared set itself, not a copy; public callers receive an array copy instead.
        return availablePorts;
    }

    /**
     * Forces the list of available ports to be refreshed
     * @throws IOException If an error occur when trying to refresh the drivers
     */
	public static void refreshAvailablePorts() throws IOException {
		// Throttled: a call within PORTS_REFRESH_INTERVAL, 500 ms, of the last refresh keeps the
		// current set.
		if (lastTimePortsRefresh == -1
				|| (System.currentTimeMillis() - lastTimePortsRefresh) >= PORTS_REFRESH_INTERVAL) {

			log("Refreshing available ports...", 1);

			// Clear contents for each new search
			availablePorts.clear();
			
			// Search for available ports
			lastTimePortsRefresh = System.currentTimeMillis();
			// The timestamp is taken before enumerating, so the interval counts from the start of
			// this search.
			Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
			while (ports.hasMoreElements()) {
				CommPortIdentifier portId = (CommPortIdentifier) ports.nextElement();
				// Only serial ports are kept; other port types are skipped.
				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					availablePorts.add(portId.getName());
				}
			}
		} else {
			log("Refreshing available ports... Nothing refreshed as it was recently done!", 1);
		}
	}

    public static String getLocalHostIpForInterface(String interfaceName)
            throws UnknownHostException, SocketException {
        // Check if the interface is an IR interface or if it starts
        // with 'COM' in its given name string, in that case, we can assume it IS a com port
        String lowerName = interfaceName.toLowerCase();
        
        // Names are compared lower-cased, so COM3 and Infrared Device both map to the loopback
        // address.
        if (lowerName.startsWith("com") || lowerName.equalsIgnoreCase("infrared device")) {
            return getLoopbackAddress();
        } else if (lowerName.startsWith("moses") && !NetworkInterfaceList.isMosesInterface(interfaceName)) {
            // A Moses name that is not a Moses network interface is treated
            // as a comm port of TCPCommPort.
            return getLoopbackAddress();
        }

        // Null means the name is neither a comm port nor a Moses port; InterfaceList then asks
        // NetworkInterfaceList.
        return null;
    }

    /**
     * 
     * @return the loopback ip adres
     * @throws SocketException
     */
    private static String getLoopbackAddress() throws SocketException {
		// Returns null when no loopback interface is found or it has no addresses.
		String result = null;
        Enumeration<NetworkInterface> nifEnum = null;
        NetworkInterface nif = null;
        boolean found = false;

        // Try to get the local network interfaces from the computer
        nifEnum = java.net.NetworkInterface.getNetworkInterfaces();

        // Look for the loopback interface
        while(nifEnum.hasMoreElements() && !found) {

            nif = nifEnum.nextElement();

            // The loop stops with nif still pointing at the first loopback interface.
            found = nif.isLoopback();

        }

        // We got the loopback interface, return the last of its addresses
        if(found) {

            List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();

            Iterator<InterfaceAddress> iter = interfaceAddressList.iterator();
            // Each address overwrites the one before, so the last in the interface's list is
            // returned; whether that is IPv4 or IPv6 depends on that order.
            while ( iter.hasNext() ) {
            	InterfaceAddress adr = iter.next();
                result = adr.getAddress().getHostAddress();
            }
        }

        return result;
	}

    /**
     * Checks if the current port is still in the available ports list.
     * 
     * @param currentPortName
     *
     * @return boolean <code>True</code> if the port exist otherwise <code>False</code>
     */
    public static boolean portExists(String currentPortName) {

        String[] ports = null;
        
        boolean portFound = false;

        // The refresh is throttled, so calls within 500 ms reuse the last list. A failed refresh
        // is logged and reported as not found.
        try {

            // Retrieve all available com ports
            ports = CommPortList.getAvailablePorts(true);

        } catch (IOException e) {
            log("Port exists: Couldn't get available ports. Exception="
                            + e.getMessage(), 3);
        }
        
        // Loop through all retrieved ports, if the portName matches,
        // select it and break
        for (int i = 0; ports != null && i < ports.length; i++) {
            if (ports[i].equals(currentPortName)) {
                portFound = true;
                break;
            }
        }
        
        return portFound;
    }
    
    /**
     * Checks if the current port is in the given ports list.
     * 
     * @param currentPortName
     * @param ports
     *
     * @return boolean <code>True</code> if the port exist otherwise <code>False</code>
     */
    public static boolean portExists(String currentPortName, String[] ports) {

        boolean portFound = false;
        
        // Loop through all retrieved ports, if the portName matches,
        // select it and break
        for (int i = 0; ports != null && i < ports.length; i++) {
            if (ports[i].equals(currentPortName)) {
                portFound = true;
                break;
            }
        }
        
        return portFound;
    }
    
    
    // logging
    
    /**
     * Logs the specified information if a logger is installed,
     * otherwise prints to system.err
     * @param message the information to log
     * @param logLevel the level of the log 
     */    
    private static void log(String message, int logLevel) {
        // Without a logger every message, including level -1 ones, goes to System.err.
        if (logger == null) {
            System.err.println("CommPortList: logger = null. (message=" + message + ")");
        } else {
            logger.log(message, logLevel);
        }
    }

    /**
     * Attaches the specified logger to this class.
     */
    public static void setLogger(Logger logger) {
        CommPortList.logger = logger;
    }  

}
