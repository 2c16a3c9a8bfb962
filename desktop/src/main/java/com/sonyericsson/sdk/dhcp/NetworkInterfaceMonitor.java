/*
 * Polls the host's network interfaces on a background thread, once per delay (1000 ms unless
 * changed), and keeps a list of those that are up and pass the USB or Bluetooth PAN checks in
 * NetworkInterfaceList. Each poll builds a fresh list of wrappers, first drops and reports known
 * entries missing from it, then adds and reports new ones, matching them with
 * LocalNetworkInterface.equals. Listeners receive interfaceActivated and interfaceDeactivated
 * calls synchronously on the polling thread. startMonitor and stopMonitor drive the loop through
 * the volatile listenForInterfaces flag.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.proxy.NetworkInterfaceList;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells if a SEMC network interface is detected. Notifies the listeners about any changes.
 * 
 */
public class NetworkInterfaceMonitor implements Runnable {

    /**
     * the delay between polling for new interfaces.
     */
	private volatile long delay = 1000;
    /**
     * The thread made in the constructor is not started there; startMonitor replaces it with a new
     * named thread before starting.
     */
    private Thread monitorThread;
    /**
     * a marker to determine if we should keep a monitoring.
     */
    private volatile boolean listenForInterfaces;
    /**
     * Changed only by the polling thread, through handleAnyRemovedInterfaces and
     * handleAnyAddedInterfaces.
     */
    private List<LocalNetworkInterface> knownNetworkInterfaces;
    /**
     * Copy-on-write, so the fire methods iterate a snapshot and a listener added or removed during
     * a notification does not disturb the loop.
     */
    private List<NetworkInterfaceMonitorListener> networkInterfaceMonitorListeners;
    /**
     * Static but assigned in every constructor, so all instances share whichever logger was set
     * last.
     */
    private static Logger logger;

    public NetworkInterfaceMonitor() {
        logger = Logger.getLogger();
        monitorThread = new Thread(this);
        listenForInterfaces = false;
        knownNetworkInterfaces = new ArrayList<LocalNetworkInterface>();
        networkInterfaceMonitorListeners = new CopyOnWriteArrayList<NetworkInterfaceMonitorListener>();
    }

    /**
     * Returns a read-only view, not a copy, so it reflects later additions and removals made by
     * the polling thread.
     */
    public List<LocalNetworkInterface> getKnownNetworkInterfaces() {
        return Collections.unmodifiableList(knownNetworkInterfaces);
    }

    public void run() {
        logger.log("Starting monitoring of local network interfaces...", 3);
        // The flag is read once per pass, so after stopMonitor clears it at most the current poll
        // and sleep still run.
        while (listenForInterfaces) {
            try {
                Enumeration<NetworkInterface> actualNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (actualNetworkInterfaces != null) {
                    List<LocalNetworkInterface> currentNetworkInterfaces = getCurrentNetworkInterfaces(actualNetworkInterfaces);
                    // Removals are handled before additions, so an interface whose hardware
                    // address changed is reported as removed and then added in the same pass.
                    handleAnyRemovedInterfaces(currentNetworkInterfaces);
                    handleAnyAddedInterfaces(currentNetworkInterfaces);
                }
                
            } catch (SocketException e) {
                logger.log("Failed to retrieve NetworkInterfaces for this host: " + e, 3);
            } catch (Throwable e) {
                // Catching Throwable keeps the thread polling after any error, including one
                // thrown by a listener; that cuts the current pass short and the next poll
                // retries.
                logger.log("Unknown error while listening for network interfaces: " + e, 3);
            }
            
            try {
                // A negative delay makes Thread.sleep throw IllegalArgumentException, which is
                // caught and logged, so the loop then polls without pausing.
                Thread.sleep(delay);
            } catch (Throwable e) {
                // An interrupt is only logged; the loop stops only when listenForInterfaces is
                // false.
                logger.log("Interrupted during poll delay for NetworkInterfaceMonitor. " + e, 3);
            }
        }
        logger.log("Monitoring of local network interfaces finnished...", 3);
    }

    private List<LocalNetworkInterface> getCurrentNetworkInterfaces(Enumeration<NetworkInterface> networkInterfaceEnumeration) {
        List<LocalNetworkInterface> currentNetworkInterfaces = new ArrayList<LocalNetworkInterface>();

        // find valid semc network interfaces
        while (networkInterfaceEnumeration.hasMoreElements()) {
            NetworkInterface networkInterface =  networkInterfaceEnumeration.nextElement();
            try {
                if (!networkInterface.isUp()) {
                    continue;
                }
            } catch (SocketException e) {
                logger.log("Failed to check if local networkinterface is up while monitoring local active network interfaces. " + e, 3);
                continue;
            }

            // If reading the address fails it stays null; the interface is still wrapped and can
            // still be kept.
            byte[] hardwareAddress = null;
            try {
				hardwareAddress = networkInterface.getHardwareAddress();
			} catch (SocketException ex) {
				logger.log("Failed to get hardware address from networkinterface, while getting current networkinterface. " + ex, 3);
			}
            LocalNetworkInterface localNetworkInterface = new LocalNetworkInterface(networkInterface, null, hardwareAddress);
            
            // Only Sony Ericsson USB interfaces and Bluetooth PAN interfaces are kept.
            if (NetworkInterfaceList.isSonyEricssonUSBInterface(localNetworkInterface.getDisplayName())) {
            	localNetworkInterface.setNetworkInterfaceType(NetworkInterfaceType.USB);
            } else if (NetworkInterfaceList.isBluetoothPANInterface(networkInterface)) {
            	localNetworkInterface.setNetworkInterfaceType(NetworkInterfaceType.BLUETOOTH);
            } else {
            	continue;
            }
            currentNetworkInterfaces.add(localNetworkInterface);
        }
        
        return currentNetworkInterfaces;
	}

	private void handleAnyAddedInterfaces(List<LocalNetworkInterface> currentNetworkInterfaces) throws SocketException {
        if (currentNetworkInterfaces == null) {
            return;
        }
        for (LocalNetworkInterface currentNetworkInterface : currentNetworkInterfaces) {
            if (NetworkInterfaceList.isSonyEricssonUSBInterface(currentNetworkInterface.getDisplayName()) || NetworkInterfaceList.isBluetoothPANInterface(currentNetworkInterface.getNetworkInterface())) {
                // if SemcNic isn't know, notify listeners about it
                if (knownNetworkInterfaces != null && !knownNetworkInterfaces.contains(currentNetworkInterface)) {
                	byte[] bytes = currentNetworkInterface.getHardwareAddress();
                	logger.log("knownNetworkInterfaces:" + knownNetworkInterfaces.size() + " adding interface:" + currentNetworkInterface.getDisplayName() + " (hwadr=" + ((bytes==null)?"null":bytesToPaddedHexString(bytes, "")) + ").", 2);
                    // The entry is recorded before listeners are told, so if one of them throws,
                    // the interface is not reported again on later polls.
                    knownNetworkInterfaces.add(currentNetworkInterface);
                    fireNetworkInterfaceAdded(currentNetworkInterface);
                }
            }
        }
    }

    private void handleAnyRemovedInterfaces(List<LocalNetworkInterface> currentNetworkInterfaces) throws SocketException {
    	Iterator<LocalNetworkInterface> iterator = knownNetworkInterfaces.iterator();
        while (iterator.hasNext()) {
        	LocalNetworkInterface knownNetworkInterface = iterator.next();
        	if (!currentNetworkInterfaces.contains(knownNetworkInterface)) {
        		logger.log("knownNetworkInterfaces:" + knownNetworkInterfaces.size() + " removing interface:" + knownNetworkInterface.getDisplayName() + " (hwadr=" + bytesToPaddedHexString(knownNetworkInterface.getHardwareAddress(), "") + ").", 2);
				// Removing through the iterator avoids ConcurrentModificationException on the list
				// being walked.
				iterator.remove();
				fireNetworkInterfaceRemoved(knownNetworkInterface);
        	}
        }
    }
    
	public long getDelay() {
		return delay;
	}

	/**
	 * Takes effect at the next sleep of the polling loop.
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}	
    
    private void fireNetworkInterfaceAdded(LocalNetworkInterface localNetworkInterface) {
        logger.log("NetworkInterface activated: " + localNetworkInterface.getDisplayName(), 0);
        for (NetworkInterfaceMonitorListener networkInterfaceMonitorListener : networkInterfaceMonitorListeners) {
            networkInterfaceMonitorListener.interfaceActivated(localNetworkInterface);
        }
    }

    private void fireNetworkInterfaceRemoved(LocalNetworkInterface localNetworkInterface) {
        logger.log("NetworkInterface deactivated: " + localNetworkInterface.getDisplayName(), 0);
        for (NetworkInterfaceMonitorListener networkInterfaceMonitorListener : networkInterfaceMonitorListeners) {
            networkInterfaceMonitorListener.interfaceDeactivated(localNetworkInterface);
        }
    }

    public void startMonitor() {
        // Starts only when the flag is false and no live thread exists, so repeated calls while
        // running do nothing.
        if (!listenForInterfaces && (monitorThread == null || !monitorThread.isAlive())) {
            logger.log("Starting NetworkInterfaceMonitor for SEMC interfaces.", 0);
            // Set before the thread starts so run enters its loop on the first check.
            listenForInterfaces = true;
            try {
            	if (monitorThread != null && monitorThread.isAlive()) {
            		monitorThread.join();
            		monitorThread = null;
            	}
            } catch (InterruptedException e) {
            	throw new RuntimeException(e);
            }

            monitorThread = new Thread(this);
        	monitorThread.setName("NetworkInterfaceMonitor Thread");
            monitorThread.start();
        }
    }

    public void stopMonitor() {
        logger.log("Stopping NetworkInterfaceMonitor for SEMC interfaces.", 0);
        // When not running, this only logs.
        if (listenForInterfaces && monitorThread.isAlive()) {
            try {
                listenForInterfaces = false;
                // Wait 3 seconds before joining the thread, let the threads active work finish smoothly.
                Thread.sleep(3000);
                monitorThread.join();
                monitorThread = null;
            } catch (InterruptedException e) {
                logger.log("Error when stopping the NetworkInterfaceMonitor: " + e.getMessage(), 0);
            }
        }
    }

    public void addNetworkInterfaceMonitorListener(NetworkInterfaceMonitorListener networkInterfaceMonitorListener) {
        // The contains check keeps each listener from being registered twice, so it is notified
        // once per event.
        if (!networkInterfaceMonitorListeners.contains(networkInterfaceMonitorListener)) {
            networkInterfaceMonitorListeners.add(networkInterfaceMonitorListener);
        }
    }

    public void removeNetworkInterfaceMonitorListener(NetworkInterfaceMonitorListener networkInterfaceMonitorListener) {
        if (networkInterfaceMonitorListeners.contains(networkInterfaceMonitorListener)) {
            networkInterfaceMonitorListeners.remove(networkInterfaceMonitorListener);
        }
    }
    
    /**
     * True only when the address begins with every byte of Constants.MAC_SONYERICSSON; null or
     * shorter addresses give false, and any bytes after that prefix are ignored.
     */
    public static boolean isSemcInterface(byte[] hardwareAddress) {
    	if (hardwareAddress == null || hardwareAddress.length < Constants.MAC_SONYERICSSON.length)
    		return false;
    	
    	for (int i=0; i<Constants.MAC_SONYERICSSON.length; i++) {
    		if (hardwareAddress[i] != Constants.MAC_SONYERICSSON[i])
    			return false;
    	}
    	return true;
    }

    /**
     * Helper method converting bytes to an upper case hex string, two digits per byte.
     * @param hardwareAddress The bytes to convert.
     * @param separator Placed between the bytes.
     * @return The hex string, or "null" if no bytes are given.
     */
    public static String bytesToPaddedHexString(byte[] hardwareAddress, String separator) {
    	if (hardwareAddress == null) {
    		return "null";
    	}
    	StringBuilder result = new StringBuilder();
    	for (int i=0; i<hardwareAddress.length; i++) {     
    		// Masking with 0xFF turns a negative byte into 128 to 255, e.g. (byte)-1 becomes "ff"
    		// instead of "ffffffff".
    		String hex = Integer.toHexString(hardwareAddress[i] & 0xFF);
    		// Pads single digits, e.g. 0x0A gives "a", then "0a".
    		if (hex.length() == 1)
    			hex = "0" + hex;
    		result.append(hex);
    		// The separator goes only between bytes, so an empty array gives "".
    		if (i<hardwareAddress.length-1) {
    			result.append(separator);
    		}
    	}

    	// Uppercasing applies to the whole string, separator included; for {0x0A, (byte)0xFF} with
    	// ":" the result is "0A:FF".
    	return result.toString().toUpperCase();
    }    
}
