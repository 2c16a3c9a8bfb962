/*
 * Polls the host's network interfaces on a background thread and tells registered listeners when
 * interfaces of the two handled kinds (USB by a display-name check, Bluetooth PAN by a
 * NetworkInterfaceList check) appear or disappear. Each pass of run builds the current active set
 * with findActiveInterfaces. It removes and reports known interfaces missing from that set, adds
 * and reports new ones through updateKnownInterfaces, then sleeps for delay milliseconds.
 * startMonitor and stopMonitor drive the running flag and the thread the loop reads. Listener
 * callbacks run on the monitor thread, one after another, in registration order.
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

public class NetworkInterfaceMonitor implements Runnable {
    /**
     * Static but assigned by each constructor call; the static findActiveInterfaces uses it, so an
     * instance must exist before that method runs.
     */
    private static Logger logger;

    /**
     * Interfaces reported as activated and not yet deactivated. Copy-on-write, so the monitor
     * thread can change it while other threads iterate it or read it through
     * getKnownNetworkInterfaces.
     */
    private List knownNetworkInterfaces;

    private List listeners;

    private Thread thread;

    /**
     * Loop condition of run; volatile so a change made by startMonitor or stopMonitor on another
     * thread is seen by the monitor thread.
     */
    private volatile boolean running;

    /**
     * Milliseconds slept between polls; volatile because setDelay may be called while the loop
     * runs, and the new value applies from the next sleep.
     */
    private volatile long delay = 1000;

    public NetworkInterfaceMonitor() {
        logger = Logger.getLogger();
        thread = new Thread(this);
        this.running = false;
        knownNetworkInterfaces = new CopyOnWriteArrayList<LocalNetworkInterface>();
        listeners = new CopyOnWriteArrayList<NetworkInterfaceMonitorListener>();
    }

    @SuppressWarnings("unchecked")
    public List getKnownNetworkInterfaces() {
        // A read-only view over the live list, not a snapshot: later additions and removals by the
        // monitor thread show through it.
        return Collections.unmodifiableList(knownNetworkInterfaces);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        List activeInterfaces;
        Enumeration networkInterfaces;

        logger.log("Starting monitoring of local network interfaces...", 3);
        while (running) {
            try {
                networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces != null) {
                    activeInterfaces = findActiveInterfaces(networkInterfaces);
                    // An interface whose name, display name or hardware address changes fails the
                    // equality test, so it is reported as a deactivation of the old instance
                    // followed by an activation of the new one.
                    for (Iterator i = knownNetworkInterfaces.iterator(); i.hasNext();) {
                        LocalNetworkInterface netInterface = (LocalNetworkInterface) i.next();
                        if (!activeInterfaces.contains(netInterface)) {
                            logger.log(
                                    "knownNetworkInterfaces:"
                                            + knownNetworkInterfaces.size()
                                            + " removing interface:"
                                            + netInterface.getDisplayName()
                                            + " (hwadr="
                                            + bytesToPaddedHexString(
                                                    netInterface.getHardwareAddress(),
                                                    "")
                                            +
                                            ").", 2);
                            // The iterator walks a snapshot, so removing from the list avoids a
                            // ConcurrentModificationException while the list is being walked.
                            knownNetworkInterfaces.remove(netInterface);
                            notifyDeactivated(netInterface);
                        }
                    }
                    updateKnownInterfaces(activeInterfaces);
                }
            } catch (SocketException e) {
                logger.log("Failed to retrieve NetworkInterfaces for this host: " + e,
                        3);
            } catch (Throwable t) {
                logger.log("Unknown error while listening for network interfaces: " + t,
                        3);
            }

            try {
                Thread.sleep(delay);
            } catch (Throwable t) {
                logger.log("Interrupted during poll delay for NetworkInterfaceMonitor. "
                        + t,
                        3);
            }
        }
        logger.log("Monitoring of local network interfaces finnished...", 3);
    }

    @SuppressWarnings("unchecked")
    private static List findActiveInterfaces(Enumeration networkInterfaces) {
        List activeInterfaces = new ArrayList();
        NetworkInterface networkInterface;

        while (networkInterfaces.hasMoreElements()) {
            networkInterface = (NetworkInterface) networkInterfaces.nextElement();
            try {
                if (!networkInterface.isUp()) {
                    continue;
                }
            } catch (SocketException e) {
                logger.log(
                        "Failed to check if local networkinterface is up while monitoring local active network interfaces. "
                                + e,
                        3);
                continue;
            }

            byte[] hardwareAddress = null;
            try {
                hardwareAddress = networkInterface.getHardwareAddress();
            } catch (SocketException e) {
                logger.log(
                        "Failed to get hardware address from networkinterface, while getting current networkinterface. "
                                + e,
                        3);
            }

            // Type starts as null and is set just below, before the object is added, because it
            // depends on checks of the display name and the platform interface.
            LocalNetworkInterface localInterface = new LocalNetworkInterface(networkInterface,
                    null,
                    hardwareAddress);

            if (NetworkInterfaceList.isSonyEricssonUSBInterface(localInterface.getDisplayName())) {
                localInterface.setNetworkInterfaceType(NetworkInterfaceType.USB);
            } else if (NetworkInterfaceList.isBluetoothPanUp(networkInterface)) {
                localInterface.setNetworkInterfaceType(NetworkInterfaceType.BLUETOOTH);
            } else {
                continue;
            }

            activeInterfaces.add(localInterface);
        }
        return activeInterfaces;
    }

    /**
     * Update the list of known network interfaces and fire events about newly
     * activated network interfaces while they are detected
     *
     * @param currentInterfaces
     *            current active interfaces
     */
    private void updateKnownInterfaces(List currentInterfaces) {
        if (currentInterfaces == null) {
            return;
        }

        for (Iterator i = currentInterfaces.iterator(); i.hasNext();) {
            LocalNetworkInterface netInterface = (LocalNetworkInterface) i.next();

            if (NetworkInterfaceList.isSonyEricssonUSBInterface(netInterface.getDisplayName())
                    || NetworkInterfaceList.isBluetoothPanUp(netInterface.getNetworkInterface())) {
                if ((knownNetworkInterfaces != null)
                        && !knownNetworkInterfaces.contains(netInterface)) {
                    byte[] hwAddr = netInterface.getHardwareAddress();
                    logger.log(
                            "knownNetworkInterfaces:"
                                    + knownNetworkInterfaces.size()
                                    + " adding interface:"
                                    + netInterface.getDisplayName()
                                    + " (hwadr="
                                    + (hwAddr == null ? "null" : bytesToPaddedHexString(hwAddr, ""))
                                    +
                                    ").", 2);
                    knownNetworkInterfaces.add(netInterface);
                    notifyActivated(netInterface);
                }
            }
        }
    }

    /**
     * Returns the poll-delay of this NetworkInterfaceMonitor in milliseconds.
     *
     * @return the poll-delay of this NetworkInterfaceMonitor
     */
    public long getDelay() {
        return delay;
    }

    /**
     * Sets the poll-delay of this NetworkInterfaceMonitor in milliseconds.
     *
     * @param delay
     *            the poll-delay of this NetworkInterfaceMonitor
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Listeners run on the monitor thread, so one that blocks delays the next poll. An exception
     * from one skips the remaining listeners for this event and is caught by run, after the
     * interface was already added to or removed from the known list.
     */
    private void notifyActivated(LocalNetworkInterface networkInterface) {
        logger.log("NetworkInterface activated: " + networkInterface.getDisplayName(),
                0);
        NetworkInterfaceMonitorListener listener;
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            listener = (NetworkInterfaceMonitorListener) i.next();
            listener.interfaceActivated(networkInterface);
        }
    }

    private void notifyDeactivated(LocalNetworkInterface networkInterface) {
        logger.log("NetworkInterface deactivated: " + networkInterface.getDisplayName(),
                0);
        NetworkInterfaceMonitorListener listener;
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            listener = (NetworkInterfaceMonitorListener) i.next();
            listener.interfaceDeactivated(networkInterface);
        }
    }

    public void startMonitor() {
        // Starts only when not already running and no live thread exists; a second call while
        // running does nothing.
        if (!running && (thread == null || !thread.isAlive())) {
            logger.log("Starting NetworkInterfaceMonitor for SEMC interfaces.",
                    0);
            running = true;

            try {
                if ((thread != null) && thread.isAlive()) {
                    thread.join();
                    thread = null;
                }
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            // A new Thread is needed each time because a finished thread cannot be started again.
            thread = new Thread(this);
            thread.setName("NetworkInterfaceMonitor Thread");
            thread.start();
        }
    }

    public void stopMonitor() {
        logger.log("Stopping NetworkInterfaceMonitor for SEMC interfaces.",
                0);
        // After clearing the flag it sleeps three seconds and then joins, so the call blocks until
        // the loop ends, which can take the rest of the current delay plus any poll in progress.
        // If interrupted, the thread field stays set.
        if (running && thread.isAlive()) {
            try {
                running = false;
                Thread.sleep(3000);
                thread.join();
                thread = null;
            } catch (InterruptedException ex) {
                logger.log("Error when stopping the NetworkInterfaceMonitor: " + ex.getMessage(),
                        0);
            }
        }
    }

    /**
     * Duplicate registrations are ignored, so each listener gets each event once.
     */
    public void addNetworkInterfaceMonitorListener(NetworkInterfaceMonitorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeNetworkInterfaceMonitorListener(NetworkInterfaceMonitorListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * True when address starts with every byte of Constants.SIGNATURE_BYTES; null or shorter input
     * gives false, and bytes past the signature are not checked.
     */
    public static boolean isSemcInterface(byte[] address) {
        if ((address == null) || (address.length < Constants.SIGNATURE_BYTES.length)) {
            return false;
        }

        for (int i = 0; i < Constants.SIGNATURE_BYTES.length; i++) {
            if (address[i] != Constants.SIGNATURE_BYTES[i]) {
                return false;
            }
        }

        return true;
    }

    public static String bytesToPaddedHexString(byte[] bytes, String sep) {
        if (bytes == null) {
            return "null";
        }

        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, since (byte) 0xFF alone would give ffffffff.
            // Single digits are padded, so {0x0A, (byte) 0xFF} with separator ':' gives 0A:FF
            // after upper-casing.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
            if (i < (bytes.length - 1)) {
                hexString.append(sep);
            }
        }
        return hexString.toString().toUpperCase();
    }

}
