package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.io.bsdsocket.BsdPcCM;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionException;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionInUseException;
import com.sonyericsson.sdkme.io.situp.SitupPcCM;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The SSTCPConnectionManager keeps track of the Serial Socket Controller
 * and sets up the SSTCP port mappings.
 */
public class SSTCPConnectionManager extends ConnectionManager {

    private BsdPcCM bsdPcCM;

    private SitupPcCM situpPcCM;

    /**
     * Null until connect succeeds, and set back to null when stopSstcpMode closes the port.
     */
    SerialSocketController ssControl = null;

    /**
     * Base constructor, only called from #getInstance(SerialProxy)
     * @param proxy the owning proxy
     */
    protected SSTCPConnectionManager(SerialProxy proxy) {
        super(proxy);
    }

    /**
     * Connects the SSTCP protocol.
     */
    @Override
    public void connect(boolean retryIfFailed) throws  ESLIPConnectionException {
        getProxy().log("Connecting SSTCP... com port="
                + getProxy().getSerialParameters().getInterfaceName(),
                2);

        try {
            //open connection to controller
            if (ssControl == null) {
                getProxy().log("Connecting SSTCP... Opening serial "
                        + "socket connection on port: "
                        + getProxy().getSerialParameters().getInterfaceName(),
                        2);
                ssControl = SerialSocketController.getSerialSocketController(
                        getProxy().getSerialParameters(), false,
                        super.getProxy().getLogger());
            }

            // start SSTCP communication
            getProxy().log("Connecting SSTCP... Starting SSTCP mode on port: "
                    + getProxy().getSerialParameters().getInterfaceName(),
                    2);
            // This needs ssControl to be non-null, which the block above ensures.
            startSstcpMode();

        } catch (ESLIPConnectionInUseException e) {
            getProxy().log("Connecting SSTCP... error creating "
                    + "SerialSocketController(3)", 3);
            getProxy().log(e.toString(), 3);
            stopSstcpMode();
            getProxy().log("Connecting SSTCP... "
                    + "ssControl is null? " + (ssControl == null),
                    0);

            throw (e);
        } catch (ESLIPConnectionException e) {
            getProxy().log("Connecting SSTCP... error creating SerialSocketController"
                    + "(4)", 3);
            getProxy().log(e.toString(), 3);
            stopSstcpMode();
            getProxy().log("Connecting SSTCP... ssControl is null? "
                    + (ssControl == null), 0);
            // unable to open SSTCP connection over controller
            throw (e);
        }
        getProxy().log("Connecting SSTCP... Connection established on com port="
                + getProxy().getSerialParameters().getInterfaceName(),
                2);
    }

    /**
     * Disconnects, stops SSTCP mode and shuts down the BSD control manager.
     */
    @Override
    public void disconnect() {
        // Runs the base disconnect first, before SSTCP mode and the BSD control manager are
        // stopped.
        super.disconnect();

        getProxy().log("stopping SSTCP ...",
                0);
        stopSstcpMode();
        getProxy().log("stopping SCM ...",
                0);
        if (bsdPcCM != null) {
            bsdPcCM.shutdownBSD();
        }
        getProxy().log("BSD CM server socket closed ",
                0);
    }

    /**
     * Get the singleton instance of the ConnectionManager,
     * creating an SSTCPConnectionManager if none exists yet.
     *
     * @param proxy
     *            the calling SerialProxy.
     * @return the ConnectionManager instance.
     */
    public static ConnectionManager getInstance(SerialProxy proxy) {
        // Later calls return the first instance, and the proxy argument is then ignored.
        if (conMan == null) {
            conMan = new SSTCPConnectionManager(proxy);
        }
        return conMan;

    }

    /**
     * @return the serialSocketController, or null if not connected.
     */
    public SerialSocketController getSerialSocketController() {
        // May be null before connect or after the port is closed. KdwpBridgeManager passes this
        // value straight to SerialServerSocket.
        return ssControl;
    }

    /**
     * Set up port mappings.
     *
     * Read each port mapping property in the configuration
     * and start a bridge manager for that mapping.
     *
     * @return the number of port mappings set up
     * @throws IOException
     *             if an TCP/IP-SSTCP bridge throws an I/O error
     */
    @Override
    public int setupPortMapping() throws IOException {
        // iterate over all port map properties and create a bridge for each
        getProxy().log("SerialProxy: Enumerating Config Properties", 0);
        // Property enumeration order is not the file order, so the order in which mappings are
        // created is unspecified.
        Enumeration<?> en = getConfigProperties().propertyNames();
        int managersBefore = getBridgeManagers().size();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            getProxy().log("checking prop: " + name, 2);
            if (name.startsWith("port.sstcpmap.tcpip.")) { // type: tcpip

                openTcpipPortMapping(name);
            } else if (name.startsWith("port.sstcpmap.sstcp.")) { // type:
                // sstcp

                openSstcpPortMapping(name);
            } else if (name.startsWith("port.sstcpmap.kdwp.")) {// type:
                // kdwp

                openKdwpPortMapping(name);

            }
        }
        // Each mapping whose ports parse registers one bridge manager.
        return getBridgeManagers().size() - managersBefore;

    }

    /**
     * Set up the KDWP tool-to-KVM bridge manager.
     *
     * @param name
     *            the configuration property
     */
    private void openKdwpPortMapping(String name) {

        getProxy().log("port map match: " + name, 1);

        int fromPort = DeviceCommUtils.parseFromPort(name);
        int toPort = DeviceCommUtils.parseToPort(name);

        // A value of -1 from either parse skips the mapping; only the match itself has been
        // logged.
        if (fromPort != -1 && toPort != -1) {
            getProxy().log(
                    "Connection Proxy: " + "Creating KDWP Bridge from = "
                            + fromPort + " to = " + toPort,
                    3);

            // the special port mapper for KDWP tool<->KVM connections.
            KdwpBridgeManager kdwpBM = new KdwpBridgeManager(fromPort, toPort,
                    getProxy(), this);
            getBridgeManagers().add(kdwpBM);
        }

    }

    /**
     * Set up a SSTCP port mapping.
     *
     * @param name
     *            the configuration property
     * @throws IOException
     *             if an error occurs opening the SSTCP-TCP/IP bridge
     */
    private void openSstcpPortMapping(String name) throws IOException {

        getProxy().log("port map match: " + name, 1);

        int fromPort = DeviceCommUtils.parseFromPort(name);
        int toPort = DeviceCommUtils.parseToPort(name);

        if (fromPort != -1 && toPort != -1) {
            getProxy().log(
                    "Connection Proxy: " + "Creating SSTCP Bridge from = "
                            + fromPort + " to = " + toPort,
                    2);

            SerialToSocketBridgeManager tcpBM = new SerialToSocketBridgeManager(
                    fromPort, toPort, getProxy(), this);
            getBridgeManagers().add(tcpBM);
        }

    }

    /**
     * Set up a TCP/IP port mapping.
     *
     * @param name
     *            the configuration property
     * @throws IOException
     *             if an error occurs reading from the TCPIP-TCP/IP bridge
     */
    private void openTcpipPortMapping(String name) throws IOException {

        getProxy().log("port map match: " + name, 1);

        int fromPort = DeviceCommUtils.parseFromPort(name);
        int toPort = DeviceCommUtils.parseToPort(name);

        if (fromPort != -1 && toPort != -1) {
            getProxy().log(
                    "Connection Proxy: " + "Creating TCP/IP Bridge from = "
                            + fromPort + " to = " + toPort,
                    3);

            SocketToSerialBridgeManager tcpBM = new SocketToSerialBridgeManager(
                    fromPort, toPort, getProxy());
            // init runs before the manager is registered; an IOException from it propagates out of
            // setupPortMapping.
            tcpBM.init();
            getBridgeManagers().add(tcpBM);
        }

    }

    /**
     * Starts SSTCP mode and the BSD and SITUP control managers.
     *
     * @throws ESLIPConnectionException
     *             if starting SSTCP mode fails
     */
    private void startSstcpMode() throws ESLIPConnectionException {
        // put the device into sstcp mode
        getProxy().log("Putting the device in SSTCP mode... ",
                1);

        ssControl.startSstcpMode();
        getProxy().log("Putting the device in SSTCP mode..."
                + "Register this proxy for disconnect callbacks...",
                0);

        // in this case, proxy will get disconnect callback
        ssControl.setDisconnectListener(getProxy());

        getProxy().log("Putting the device in SSTCP mode..."
                + "Create and start BSD CM server socket...",
                0);

        // create and start to get the control manager server socket
        bsdPcCM = new BsdPcCM(ssControl, getProxy().getLogger(), getProxy());
        bsdPcCM.start();

        getProxy().log("Putting the device in SSTCP mode..."
                + "Create and start SITUP CM server socket...",
                0);

        // create and start to get the control manager server socket
        situpPcCM = new SitupPcCM(ssControl, getProxy().getLogger(), getProxy());
        situpPcCM.start();

        getProxy().log("Putting the device in SSTCP mode..."
                + "BSD CM server socket created and SSTCP mode "
                + "started. ", 0);
    }

    /**
     * Stops SSTCP mode; closes the serial socket controller
     * unless non-slip data is to be shown.
     */
    synchronized private void stopSstcpMode() {
        getProxy().log("Stopping sstcp mode...",
                3);

        if (ssControl != null) {
            // With non-slip data shown, the controller and COM port stay open and only SSTCP mode
            // stops. Otherwise the port is closed, and the next connect creates a new controller.
            if (getProxy().isShowNonSlipData() == true) {
                getProxy()
                        .log(
                                "Stopping sstcp mode... "
                                        + "Stop SSTCP mode, but leave the COM Port"
                                        + " open and continue to read non-slip "
                                        + "data stream.",
                                0);
                ssControl.stopSstcpMode();
            } else {
                getProxy().log("Stopping sstcp mode... "
                        + "Close the COM port and stop SSTCP MODE.",
                        0);

                SerialSocketController.closeAndRemoveController(getProxy()
                        .getSerialParameters().getInterfaceName());
                ssControl = null;
            }
        }

    }
}
