/*
 * Runs the proxy's connect sequence on a worker thread. construct() reads settings, marks the
 * proxy CONNECTING, checks the local network interfaces unless static IP is enabled, creates the
 * connection manager, connects its reference socket and finally queries the device name, which
 * decides between CONNECTED and a disconnect. Each failing step shows a message only when
 * proxy.retry is set, leaves the proxy DISCONNECTED (directly or through disconnect) and makes
 * construct return early. The task shares mutable state with the proxy: connManager, startupSafe,
 * the connection state and the static SerialProxy.lastMessage.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.io.bridge.ConnectionManagerFactory2;
import com.sonyericsson.sdkme.io.eslip.ESLIPException;
import com.sonyericsson.sdkme.io.eslip.PortInUseException2;
import com.sonyericsson.sdkme.io.tcpip.ConnectionFailedException;
import com.sonyericsson.sdkme.io.tcpip.InterfaceVerifyException;
import com.sonyericsson.sdkme.io.tcpip.SerialConnection;
import com.sonyericsson.sdkme.io.tcpip.SerialConnectionException;
import com.sonyericsson.sdkme.io.tcpip.SerialConnectionFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class for asynchronous connecting to the device.
 */
final class ConnectTask extends SwingWorker {

    private boolean allowRetry;
    /**
     * Shared proxy whose settings, GUI, logger and connection manager every step below reads or
     * changes.
     */
    private SerialProxy proxy;
    private SerialProxyLink params;

    /**
     * Create a connect task.
     * @param proxy The proxy instance.
     * @param params The connection params.
     * @param allowRetry A boolean allowing retries or not.
     */
    ConnectTask(final SerialProxy proxy, final SerialProxyLink params, final boolean allowRetry) {
        this.proxy = proxy;
        this.params = params;
        this.allowRetry = allowRetry;
    }


    /** This operation is called on the worker thread. */
    @Override
    public final Object construct () {

        // Runs ahead of every step that reads the proxy's serial parameters, so the checks below
        // work on freshly read settings.
        proxy.readConnectionSettings();

        proxy.guiSetDeviceNameEmpty();

        // State goes to CONNECTING before any check; each failure path below moves it on, either
        // with setConnectionState(DISCONNECTED) or through disconnect(false).
        proxy.setConnectionState(ConnectionState.CONNECTING);

        // With static IP enabled the whole local-interface check is skipped, including the
        // interface/port switching done in updateInterfaceAndPort.
        if (!NetworkInterfaceList.isStaticIpEnabled()) {
            if (!checkLocalInterfaces(params)) {
                // construct always returns null; callers learn the outcome only from the proxy's
                // connection state, which the failing check has already set.
                return null;
            }
        }

        // Created after the interface check, which may have called updateTcpInterface or
        // updateComPort. Stored on the proxy because createSerialSocketController connects it and
        // releaseConnManager discards it.
        proxy.connManager = ConnectionManagerFactory2.createManager(proxy);

        proxy.log2("sw.Connecting... Create serial socket controller", 2);
        // On false the failing branch has already reported and set the state, so nothing more is
        // done here.
        if (!createSerialSocketController(params, allowRetry)) {
            return null;
        }
        proxy.log2("sw.Connecting... Get device name", 2);
        // Decides the final state: CONNECTED with a device name, or disconnect(false).
        getDeviceName();
        proxy.log2("sw.Connecting... result.finish()", 2);
        proxy.log2("sw.Connecting... returning ssControl", 2);

        return null;
    }

    /**
     * Returns true when the connect may go on. Returns false after it has warned about an
     * unconfigured interface or reported an InterfaceVerifyException, and in both cases it sets
     * DISCONNECTED.
     */
    private boolean checkLocalInterfaces(final SerialProxyLink connParams) {
        proxy.log2("Getting connection params: update local interface if not available...", 0);
        try {
            // May change the proxy's interface or COM port. It returns null when there are no
            // serial parameters or when the current COM port was found; otherwise it returns the
            // filtered IP interface list.
            ArrayList  interfaceList = updateInterfaceAndPort();

            proxy.log2("Getting connection params: check for unconfigured local interfaces...", 0);

            // Default to no errors
            boolean errorFound = false;

            NetworkInterfaceList.setLogger(proxy.logger);

            // Detection runs only when an interface name is set and is either not a COM port or is
            // exactly "COM1". For example "COM3" skips it and "COM1" goes through it; "COM1" is
            // also the name updateInterfaceAndPort treats as needing an update.
            if (proxy.getSerialParameters() != null && proxy.getSerialParameters().getInterfaceName() != null
                    && (!NetworkInterfaceList.isComPort(proxy.getSerialParameters().getInterfaceName())
                    || proxy.getSerialParameters().getInterfaceName().equals("COM1"))) {

                if (interfaceList == null) {
                    proxy.log2("Detecting unconfigured IP interfaces... Check for unconfigured interfaces. interfaceList==null",
                        1);
                } else {
                    proxy.log2("Detecting unconfigured IP interfaces... Check for unconfigured interfaces. interfaceList.size()="
                        + interfaceList.size(), 1);
                }
                // Gets the list, which may be null. A non-null result is an interface that
                // detectUnconfiguredInterface reports as unconfigured, and it blocks the connect.
                DeviceInfo interfaceInfo =
                    NetworkInterfaceList.detectUnconfiguredInterface(proxy.serialParameters.getInterfaceName(), interfaceList, false);
                if (interfaceInfo != null) {
                    errorFound = true;
                    proxy.log2("Connecting... Detected unconfigured IP interfaces. Interface=" + interfaceInfo.description,
                            3);

                    // The extra text appends the interface's connection name and description to
                    // the message behind the "common.error.proxy.dhcp" key.
                    proxy.showMessage(
                            "common.error.proxy.dhcp",
                            "\n\nNetwork Connection Name:\n" + interfaceInfo.name + "\nDevice Name:\n"
                                    + interfaceInfo.description,
                            "WARNING");
                    proxy.setConnectionState(ConnectionState.DISCONNECTED);
                }
            } else {
                //Proxy connects on com-ports.
                proxy.log2("No detection of unconfigured interfaces will be done as the connect attempt is on a com-port!",
                    2);
            }

            // errorFound is set only in the unconfigured-interface branch, so every COM-port path
            // reaches the success return.
            if (errorFound) {
                return false;
            }
        } catch (InterfaceVerifyException e) {
            proxy.log2("Getting connection params: LocalInterfaceNotOkLocalLinkException opening TCP/IP Socket: "
                + e, 3);
            // Shows the failing interface to the user when retry is set, and always sets
            // DISCONNECTED.
            this.reportLocalInterfaceError(e.getInterfaceName(), e.getInterfaceAddress());
            return false;
        }

        proxy.log2("Getting connection params done.", 0);
        return true;
    }

    /**
     * Query the device name from the device and update the connection
     * state depending on the result.
     */
    private void getDeviceName() {
        NetworkInterfaceList.setLogger(proxy.logger);

        proxy.log2("getDeviceName: (using about command).", 2);
        // Reset to "" so the loop runs at least once. Afterwards "" means no answer, null means an
        // answer the code treats as unrecognized, and any other text is the device name.
        SerialProxy.lastMessage = "";
        int numberOfTries=0;
        // At most 5 queries. It stops at the first non-empty reply (null included). An empty reply
        // is followed by a 300 ms pause, so five empty replies cost about 5 x 300 = 1500 ms of
        // sleeping.
        while( "".equals(SerialProxy.lastMessage) && numberOfTries<5 ){
            numberOfTries++;
            SerialProxy.lastMessage = proxy.queryDeviceName();
            if( "".equals(SerialProxy.lastMessage) ){
                proxy.log2("getDeviceName: Try to get device name failed. No. of attempts="+numberOfTries, 2);
                // An interrupt restores the thread's interrupt flag and ends the loop. lastMessage
                // is still "", so the failure path below runs.
                try { Thread.sleep(300);} catch (java.lang.InterruptedException e){ Thread.currentThread().interrupt(); break; }
            }
        }

        /*
         * If the name queried from the phone is not known by sdkme then use
         * the default.device setting.
         */
        if( SerialProxy.lastMessage == null ){
            // A null reply is replaced by the "default.device" setting, so the connect still
            // succeeds under that name. The warning is shown only when retry is set.
            proxy.log2("getDeviceName: Device is not recognized, using "+Util.getConfigValue("default.device"), 3);
            SerialProxy.lastMessage = Util.getConfigValue("default.device");
            if (proxy.retry) {
                proxy.showMessage("common.error.proxy.notconnected.device.unknown", "WARNING");
            }
        }

        // Only an empty string, meaning no reply after all tries, reaches the failure path. A null
        // reply has already been replaced by the default.
        if ("".equals(SerialProxy.lastMessage)) {
            //We were was not able to get a device name from the device.
            if (proxy.getSerialParameters() != null) {
                proxy.log2("getDeviceName: Connection Proxy NOT connected to device through interface "+proxy.getSerialParameters().getInterfaceName(), 3);
            } else {
                proxy.log2("getDeviceName: Connection Proxy NOT connected to device.", 3);
            }

            //Display an error if it cannot connect through the currently configured interface.
            if (proxy.retry) {
                // The message is picked by interface kind, checked in the order COM port, USB,
                // Bluetooth, Moses. A name matching none of these shows no message, unlike the
                // fallback in the ConnectionFailedException branch.
                if (proxy.getSerialParameters() == null || proxy.getSerialParameters().getInterfaceName() == null) {
                    //No interface has been set.
                    proxy.showMessage("common.error.proxy.notconnected.unknown", "WARNING");
                } else {
                    String connInterfaceName = proxy.getSerialParameters().getInterfaceName();

                    if (NetworkInterfaceList.isComPort(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.com", "WARNING");
                    } else if (NetworkInterfaceList.isSonyEricssonUSBInterface(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.usb", "WARNING");
                    } else if (NetworkInterfaceList.isBluetoothInterface(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.bt", "WARNING");
                    } else if (NetworkInterfaceList.isMosesInterface(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.moses", "WARNING");
                    }
                }
            }

            //No phone-name was returned, disconnect and return.
            proxy.log2("getDeviceName: Failed to get device name.", 3);
            // Disconnecting here also undoes the reference-socket connect made earlier by
            // createSerialSocketController.
            proxy.disconnect(false);
        } else {
            // Success path: updates the GUI name, sets CONNECTED and stores the name as
            // "setting.device.name" for later use.
            proxy.guiSetPhoneName();
            proxy.setConnectionState(ConnectionState.CONNECTED);
            Util.setSetting("setting.device.name", SerialProxy.lastMessage);
            proxy.log2("getDeviceName: Connection Proxy connected to device '"+SerialProxy.lastMessage+"' through interface "+proxy.getSerialParameters().getInterfaceName(), 3);
        }
    }


    /**
     * Connects the reference socket of the connection manager and checks
     * that port mappings are configured.
     *
     * @param connParams The parameter object needed for Connection Proxy infrastructure (for sdkme).
     * @param allowRetry True if allow retrying. False otherwise.
     * @return True if no problem was found. False otherwise.
     */
    private boolean createSerialSocketController(final SerialProxyLink connParams, final boolean allowRetry) {
        // Connects proxy.connManager, which construct must have created first. Returns true only
        // when the connect succeeds and at least one port mapping exists. Each exception type gets
        // its own message, then either releases the manager or disconnects.
        try {
            NetworkInterfaceList.setLogger(proxy.logger);

            proxy.log2("createSerialSocketController: Connecting reference socket...", 2);

            // Any of the exceptions caught below can come from here.
            proxy.connManager.connect();
            proxy.log2("createSerialSocketController: Reference socket connected", 2);
            //This is a success.
            proxy.startupSafe = true;

            //If no port mappings exist, warn the user and disconnect.
            if (proxy.connManager.getPortMappingCount() == 0) {
                // Zero mappings counts as a failure even though the socket is connected.
                // startupSafe has already been set to true and stays true.
                proxy.log2("createSerialSocketController: No port mappings in configuration file: .../lib/sdkme.properties", 3);
                proxy.log2("createSerialSocketController: Add port mappings using the format: port.sstcpmap.tcpip.XXX: YYY", 3);
                //Show warning message
                if (proxy.retry) {
                    proxy.showMessage("common.error.proxy.noportmappings", "WARNING");
                }

                //Disconnect
                proxy.disconnect(false);
                //Exit
                return false;
            }


        } catch (PortInUseException2 e) {
            // Logs the holder and the port name taken from the exception.
            proxy.log2("createSerialSocketController: ESLIPConnectionInUseException opening ESLIP connection: " + e.toString(), 3);
            proxy.log2("createSerialSocketController: Connection failed because the port is in use by ("+e.getHolder()+") portname="+e.getPortName(), 3);
            if (proxy.retry) {
                // Goes to the GUI directly, with the holder and port name, for example "holder
                // (port)", as the detail text.
                proxy.gui.showMessage("common.error.proxy.portinuse", e.getHolder()+" ("+e.getPortName()+")", "WARNING");
            }

            // Unlike the IOException branch, this one sets the state itself and then drops the
            // manager with releaseConnManager rather than calling disconnect.
            proxy.setConnectionState(ConnectionState.DISCONNECTED);

            //Release the used members
            // FIXME: Really necessary?
            proxy.log2("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();

            return false;

        } catch (ESLIPException e) {

            proxy.log2("createSerialSocketController: ESLIPConnectionException opening ESLIP connection: " + e.toString(), 3);
            if (proxy.retry) {
                // The name is compared ignoring case. For example "com1" gets the
                // INFORMATION-level default message, and any other name gets the WARNING message
                // for COM ports.
                if ("COM1".equalsIgnoreCase(proxy.serialParameters.getInterfaceName())) {
                    proxy.showMessage("common.error.proxy.notconnected.com.default", "INFORMATION");
                } else {
                    proxy.showMessage("common.error.proxy.notconnected.com", "WARNING");
                }
            }

            proxy.setConnectionState(ConnectionState.DISCONNECTED);

            //Release the used members
            // FIXME: Really necessary?
            proxy.log2("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();

            return false;
        } catch (java.io.IOException e) {
            proxy.log2("createSerialSocketController: IOException opening TCP/IP Socket: " + e.toString(), 3);
            if (proxy.retry) {
                // The exception text is shown under the port-in-use message key.
                proxy.showMessage("common.error.proxy.portinuse", e.getMessage(), "WARNING");
            }

            // This branch uses disconnect(false) instead of setting DISCONNECTED and calling
            // releaseConnManager.
            proxy.disconnect(false);

            return false;
        } catch (ConnectionFailedException e) {
            proxy.log2("createSerialSocketController: TCPIPConnectionException opening TCP/IP Socket: "
            + e.toString(), 3);
            if (proxy.retry) {

                // serialParameters is read through the field here, not through
                // getSerialParameters() as in getDeviceName.
                if (proxy.serialParameters == null || proxy.serialParameters.getInterfaceName() == null) {
                    //No interface has been set.
                    proxy.showMessage("common.error.proxy.notconnected.unknown", "WARNING");
                } else {
                    String connInterfaceName = proxy.serialParameters.getInterfaceName();

                    // The check order is USB, Bluetooth, Moses, COM port, and any other name gets
                    // the "unknown" message, so every name set on the proxy produces some message
                    // when retry is set.
                    if (NetworkInterfaceList.isSonyEricssonUSBInterface(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.usb", "WARNING");
                    } else if (NetworkInterfaceList.isBluetoothInterface(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.bt", "WARNING");
                    } else if (NetworkInterfaceList.isMosesInterface(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.moses", "WARNING");
                    } else if (NetworkInterfaceList.isComPort(connInterfaceName)) {
                        proxy.showMessage("common.error.proxy.notconnected.com", "WARNING");
                    } else {
                        proxy.showMessage("common.error.proxy.notconnected.unknown", "WARNING");
                    }
                }
            }

            proxy.setConnectionState(ConnectionState.DISCONNECTED);

            //Release the used members
            // FIXME: Really necessary?
            proxy.log2("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();

            return false;
        } catch (InterfaceVerifyException e) {
            proxy.log2("createSerialSocketController: LocalInterfaceNotOkLocalLinkException opening TCP/IP Socket: " + e.toString(), 3);
            // reportLocalInterfaceError already sets DISCONNECTED, so this branch only releases
            // the manager afterwards.
            this.reportLocalInterfaceError(e.getInterfaceName(), e.getInterfaceAddress());

            //Release the used members
            // FIXME: Really necessary?
            proxy.log2("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();

            return false;
        } catch (SerialConnectionException e) {

            proxy.log2("createSerialSocketController: RemoteDeviceNotFoundException opening TCP/IP Socket: " + e, 3);
            if (proxy.retry) {
                // Only this branch uses the "proxy.error.no.device.found" key.
                proxy.showMessage("proxy.error.no.device.found", "WARNING");
            }

            proxy.setConnectionState(ConnectionState.DISCONNECTED);

            //Release the used members
            // FIXME: Really necessary?
            proxy.log2("createSerialSocketController: Releasing connection manager...", 2);
            proxy.releaseConnManager();

            return false;
        }

        // Reached only after a connect with at least one port mapping.
        proxy.log2("createSerialSocketController: Reference socket connected", 2);
        return true;
    }

    /**
     * Shows a message only when retry is set, with the interface name and host name added when a
     * name is given. The state is set to DISCONNECTED in every case.
     */
    private void reportLocalInterfaceError(final String interfaceName, final InterfaceAddress address) {
        if (proxy.retry) {
            if (interfaceName == null || interfaceName.isEmpty()) {
                proxy.showMessage("proxy.error.local.interface.not.ok.local.link", "WARNING");
            } else {
                String message = "\n\ninterfaceName=" + interfaceName
                    + "\naddress=" + address.getAddress().getHostName();
                proxy.showMessage("proxy.error.local.interface.not.ok.local.link",
                                  message, "WARNING");
            }
        }

        proxy.setConnectionState(ConnectionState.DISCONNECTED);
    }


    /**
     * Update the connection parameters for local interface and port
     * if the current interface is not available.
     *
     * @return The list of found interfaces. May be null
     */
    private ArrayList  updateInterfaceAndPort() {
        // Two cases. A null or "COM1" interface always triggers a search: first an IP interface,
        // then a COM port. Any other name is kept if it is still present, and otherwise the same
        // search runs.
        NetworkInterfaceList.setLogger(proxy.logger);

        if (proxy.getSerialParameters() == null) {
            proxy.log2("Connecting... Failed to get parameters.", 3);
            return null;
        }

        boolean update = false;
        String[] portNames = null;
        ArrayList interfaceList = null;

        String currentInterfaceName = proxy.getSerialParameters().getInterfaceName();
        proxy.log2("Connecting... Updating interface/port if current not available... currentInterfaceName ="
                + currentInterfaceName, 0);

        // A null name and "COM1" are both handled as if no usable interface were chosen.
        if (currentInterfaceName == null || currentInterfaceName.equals("COM1")) {
            proxy.log2("Connecting... Update needed! Getting ip interfaces...", 0);
            interfaceList = getIpInterfaces();
            // Reads interfaceList before any null check.
            proxy.log2("Connecting... Ip interfaces gotten. No.=" + interfaceList.size(), 0);
            // A false result means no IP interface was taken, so the search moves on to COM ports.
            update = proxy.updateTcpInterface(interfaceList);

            if (!update) {
                proxy.log2("Connecting... No interface found. Trying to find a better com-port... current interface="
                    + proxy.serialParameters.getInterfaceName(), 0);
                try {
                    CommPortList.setLogger(proxy.logger);
                    // If listing fails, portNames stays null and is still passed to updateComPort
                    // below.
                    portNames = CommPortList.getAvailablePorts(true);
                } catch (java.io.IOException e) {
                    proxy.log2("Getting updated port... Could not get available ports. Exception="
                    + e.getMessage(), 2);
                }
                update = proxy.updateComPort(portNames, true);
            }

        } else {
            // Stays true unless the current COM port or IP interface is found, and true leads to
            // the full re-search.
            boolean searchFailed = true;
            if (NetworkInterfaceList.isComPort(currentInterfaceName)) {
                try {
                    CommPortList.setLogger(proxy.logger);
                    portNames = CommPortList.getAvailablePorts(true);
                } catch (java.io.IOException e) {
                    proxy.log2("Getting updated port... Could not get available ports. Exception="
                    + e.getMessage(), 2);
                }
                // For example, a current "COM3" counts as found only if it is among the ports
                // listed just above.
                if (CommPortList.containsPort(currentInterfaceName, portNames)) {
                    searchFailed = false;
                }
            } else {
                proxy.log2("Connecting... Updating interface/port if current not available... Getting IP-interfaces", 0);
                interfaceList = getIpInterfaces();
                if (interfaceList != null) {
                    proxy.log2("Connecting... Updating interface/port if current not available... No. of IP-interfaces="
                    + interfaceList.size(), 0);
                    for (Object item : interfaceList) {
                        DeviceInfo deviceInfo = (DeviceInfo) item;
                        // An interface counts as present only when its description equals the
                        // configured name exactly, with case.
                        if (deviceInfo.description.equals(currentInterfaceName)) {
                            searchFailed = false;
                            break;
                        }
                    }
                }
            }

            if (!searchFailed) {
                proxy.log2("Connecting... Updating interface/port if current not available... Interface/port found matching current interface="
                    + currentInterfaceName, 0);
                // When the current interface is present, only the GUI is refreshed and the
                // parameters stay as they are.
                proxy.guiSetInterfaceName();

            } else {
                proxy.log2("Connecting... Updating interface/port if current not available... No interface/port found matching current interface="
                    + currentInterfaceName, 1);
                // Fetched again even if the list was read just above, so the returned list is this
                // latest, filtered one.
                interfaceList = getIpInterfaces();
                update = proxy.updateTcpInterface(interfaceList);

                if (!update) {
                    proxy.log2("Connecting... No interface found. Trying to find a better com-port... current interface="
                        + proxy.serialParameters.getInterfaceName(), 0);
                    try {
                        portNames = CommPortList.getAvailablePorts(true);
                    } catch (java.io.IOException e) {
                        proxy.log2("Getting updated port... Could not get available ports. Exception="
                        + e.getMessage(), 2);
                    }
                    // Return value not kept; in this branch the method's result is the list,
                    // whatever the port update did.
                    proxy.updateComPort(portNames, true);
                }
            }
        }

        // Null when there were no parameters or the current COM port was found. Otherwise it is
        // the last filtered IP list, which may be empty.
        return interfaceList;
    }

    /**
     * Get a list of available interfaces and also filter it to
     * ensure the interfaces are running.
     *
     * @return A list with network interface information.
     */
    private ArrayList  getIpInterfaces() {
        // The list is filtered in place, and the same list object is returned.
        ArrayList  infList = NetworkInterfaceList.getIpInterfaces(false);
        proxy.log2("Getting Local IP interfaces.... No. of interfaces=" + infList.size(), 0);
        // Removes unreachable Moses and Bluetooth entries, which can make infList smaller than
        // logged just above.
        filterInterfaces(infList);
        proxy.log2("Getting Local IP interfaces.... After filtering no. of interfaces=" + infList.size(), 0);
        proxy.log2("Getting Local IP interfaces... Returning (" + infList.size() + ") IP interfaces ...", 0);
        return infList;


    }

    /**
     * Method for filtering a list of found network interfaces to keep
     * only available network interfaces.
     *
     * @param interfaceList The unfiltered list of available interfaces.
     */
    private void filterInterfaces(final ArrayList  interfaceList) {
        // The raw list is read as DeviceInfo entries. Removal goes through the iterator so the
        // list can shrink safely during the loop.
        Iterator<DeviceInfo> it = interfaceList.iterator();
        DeviceInfo deviceInfo = null;

        //Remove Moses and Bluetooth interfaces that are not available.
        while(it.hasNext()) {
            deviceInfo = it.next();
            proxy.log2("Filter interfaces... Checking interface=" + deviceInfo.description, 0);

            // Interfaces that are neither Moses nor Bluetooth are kept without any check.
            if (NetworkInterfaceList.isMosesInterface(deviceInfo.description)) {
                // The address string is only logged; the reachability test itself always targets
                // InetAddress.getLocalHost().
                if (!isMosesRunning(deviceInfo.description, "127.0.0.1")) {
                    proxy.log2("Filter interfaces... Removing non running Moses interface="
                    + deviceInfo.description, 2);
                    it.remove();
                }
            } else if (NetworkInterfaceList.isBluetoothInterface(deviceInfo.description)) {
                if (!isBluetoothConnected(deviceInfo)) {
                    proxy.log2("Filter interfaces... Removing non connected bluetooth interface="
                    + deviceInfo.description, 2);
                    it.remove();
                }
            }
        }
    }

    /**
     * Checks if Moses is running by trying to connect from the
     * interface to the local host.
     *
     * @param interfaceName The interface with the valid IP address.
     * @param inetAddressString The IP address (only logged).
     * @return TRUE if we find that it is OK and FALSE otherwise.
     */
    private boolean isMosesRunning(final String interfaceName, final String inetAddressString) {
        proxy.log2("isMosesRunning:... interfaceName=" + interfaceName + " inetAddressString=" + inetAddressString, 1);
        // Looks up the named interface's address, which is used as the local side of the test
        // connection.
        InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceName);

        proxy.log2("isMosesRunning: Getting deviceIPAddress... interfaceAddress=" + interfaceAddress, 0);

        InetAddress deviceIPAddress = null;
        try {
            // If the local host cannot be resolved, the interface counts as not running and is
            // filtered out.
            deviceIPAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            proxy.log2("isMosesRunning: Failed to get/verify Moses ip address. UnknownHostException=" + e, 3);
            return false;
        }

        // True only if a socket could be opened from the interface to the local host.
        return isConnectionPossible(interfaceAddress, deviceIPAddress);
    }

    /**
     * Verify that is possible to connect from the local interface to
     * the device with ip address deviceIPAddress.
     *
     * @param interfaceAddress The interface with the valid IP address.
     * @param deviceIPAddress The device IP address to connect to.
     * @return true if it is possible to connect to the deviceIPAddress.
     */
    private boolean isConnectionPossible(
            final InterfaceAddress interfaceAddress,
            final InetAddress deviceIPAddress) {
        proxy.log2("isConnectionPossible: Starting... interfaceAddress=" + interfaceAddress + " deviceIPAddress=" + deviceIPAddress, 0);
        // Each check gets a fresh SerialConnection, built from the static SerialProxy.instance
        // rather than the proxy field.
        SerialConnection refSocket = SerialConnectionFactory.create(SerialProxy.instance);

        proxy.log2("isConnectionPossible: Trying to connect... Connecting local interface(" + interfaceAddress + ") to deviceIPAddress="
                + deviceIPAddress + " ref.socket=" + refSocket, 0);
        // A null socket means the connection attempt failed, so the interface counts as
        // unreachable.
        Socket soc = refSocket.connect(interfaceAddress, deviceIPAddress, false);

        if (null == soc) {
            proxy.log2("isConnectionPossible: No. refSocket=" + refSocket + " Closing reference socket!", 0);
            //Disconnect/close the reference socket.
            disconnectRefSocket(refSocket);
            return false;
        } else {
            proxy.log2("isConnectionPossible: Yes. refSocket" + refSocket + " Socket=" + soc, 0);
            proxy.log2("isConnectionPossible: Tries to close socket... soc=" + soc, 0);
            try {
                // A failure to close is only logged; the check still returns true because the
                // connect worked.
                soc.close();
            } catch (IOException e) {
                proxy.log2("isConnectionPossible: Failed to close socket=" + soc + " IOException=" + (e), 3);
            }
        }

        //Disconnect/close the reference socket.
        disconnectRefSocket(refSocket);

        // The reference connection has been disconnected on both the success and the failure path
        // before returning.
        return true;
    }

    /**
     * Logic for disconnecting the reference socket abstracted into this method.
     *
     * @param refSocket The reference socket to disconnect.
     */
    private void disconnectRefSocket(final SerialConnection refSocket) {
        // Null is ignored, so callers may pass whatever SerialConnectionFactory.create returned.
        if (refSocket != null) {
            // FIXME: This is not a socket.
            proxy.log2("disconnectRefSocket: disconnecting reference socket...", 0);
            ((SerialConnection) refSocket).disconnect();
        }
    }

    /**
     * Check that the bluetooth connection has an IP address and that it is on the network.
     *
     * @param interfaceInfo The bluetooth interface to check.
     * @return True if a device ip address is set and could be resolved.
     */
    private boolean isBluetoothConnected(final DeviceInfo interfaceInfo) {
        proxy.log2("isBluetoothConnected:... ipInterface=" + interfaceInfo, 1);
        // The interface address is only logged. The decision rests on the device IP reported for
        // this interface.
        InterfaceAddress interfaceAddress = NetworkInterfaceList.getInterfaceAddress(interfaceInfo.description);
        String deviceIp = NetworkInterfaceList.getDeviceIp(interfaceInfo.description);
        proxy.log2("isBluetoothConnected... ipInterface=" + interfaceInfo + " with interfaceAddress=" + interfaceAddress + " has deviceIP="
                + deviceIp, 0);
        if (deviceIp != null && !deviceIp.equals("0.0.0.0")) {
            //Verify that the device address can be resolved
            proxy.log2("isBluetoothConnected... Trying to verify device ip=" + deviceIp, 0);
            InetAddress deviceIPAddress = null;
            try {
                // For a dotted IPv4 string this only parses the text; a host name would be looked
                // up through name resolution. Either failure makes the interface count as not
                // connected.
                deviceIPAddress = InetAddress.getByName(deviceIp);
            } catch (UnknownHostException e) {
                proxy.log2("isBluetoothConnected: Failed to get/verify bluetooth ip address. UnknownHostException=" + e, 3);
                return false;
            }

            proxy.log2("isBluetoothConnected... Verified! device ip=" + deviceIPAddress, 0);
        } else {
            //No device connected to the bluetooth-interface
            proxy.log2("isBluetoothConnected... Bluetooth-interface not connected! ipInterface="
            + interfaceInfo, 0);
            return false;
        }

        return true;
    }

}
