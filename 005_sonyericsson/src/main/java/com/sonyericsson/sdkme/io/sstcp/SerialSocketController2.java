package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.eslip.EslipConnection;
import com.sonyericsson.sdkme.io.eslip.SynchronizedESLIPConnection;
import com.sonyericsson.sdkme.proxy.SerialProxy;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * One controller per serial interface name, shared through getInstance. It owns the ESLIP link,
 * the listener table keyed by local and remote port, the ephemeral port pool, and the receive and
 * ping threads.
 */
public final class SerialSocketController2 {

    /**
     * Only read or changed inside the static synchronized methods.
     */
    private static Map sockets; // <String, SerialSocketController2>

    private static Random random; // The random number generator

    /**
     * Shared by every controller. ping sends its buffer unchanged, so it must not be modified
     * after the static initializer.
     */
    private static DataSegment template; // for sending ping requests

    Logger logger;

    private SerialProxy proxy;

    private int address; // the SSTCP address (buffer size code/protocol)

    private boolean started;

    private CloseSignalHandler controlChannel; // for special SSTCP commands

    private PingThread pingThread; // PING'ing the device
    private long pingFailures; // the number of failed ping's

    boolean pingPending; // a PING is currently running?
    long pingInterval = 2000; // the interval between PING's

    private EslipConnection eslipLink; // the connection to the ESLIP layer

    private int nextEphemeral = 1024; // the next ephemeral port to allocate
    private BitSet usedPorts = new BitSet(1024); // the list of allocated ephemeral ports

    private Hashtable listeners = new Hashtable(); // list of registered segment handlers

    private ReceiveDemuxThread receiver; // the received segment queue manager

    // static initializer
    static {
        // initiate the static fields
        sockets = new HashMap();
        random = new Random();

        template = new DataSegment(16, 1); // header only
        template.reset(); // prepare for transmission
        template.setPsh(true);
        // setup the address
        template.setSrcPort(5);
        // Source and destination port 5 address the control channel, which startSstcpMode
        // registers under the same pair.
        template.setDstPort(5);
        // set the sequence number
        template.setSeqNumber(0);
        template.setAckNumber(0);
        // With no payload, updateLength stores a total length of 16.
        template.updateLength();
        // set the window
        template.setWindow(0);
        // setup the checksum
        template.setChecksum(0);
        // The field is zeroed first so the computed value does not fold in an old checksum.
        template.setChecksum(template.computeChecksum());
    }

    // -------------------------------------------------------------------------
    /**
     * Get the controller for the given interface, creating it if needed.
     * 
     * @param params The serial parameters of the interface.
     * @param autoStart Start SSTCP mode when a new controller is created.
     * @param logger The logger to use.
     * @return The controller of the interface.
     */
    public static synchronized SerialSocketController2 getInstance(
            final SerialParameters params,
            final boolean autoStart,
            final Logger logger) {

        logger.log("Getting serial socket controller...", -1);

        SerialSocketController2 controller;
        String name = params.getInterfaceName();
        controller = (SerialSocketController2) sockets.get(name);
        if (controller != null) {
            return controller;
        }
        // The parameters are cloned so later changes by the caller cannot reach the shared
        // controller. A later call for the same name returns this controller and ignores its
        // autoStart and logger arguments.
        controller = new SerialSocketController2((SerialParameters) params.clone(), autoStart, logger);
        sockets.put(name, controller);
        return controller;
    }

    // -------------------------------------------------------------------------
    /**
     * Remove the controller of the given interface, stop SSTCP mode and close
     * its comm port.
     * 
     * @param name The interface name.
     */
    public static synchronized void closeInstance(
            final String name) {

        SerialSocketController2 controller;
        // Unknown names are ignored. The map entry is removed before the controller is shut down.
        controller = (SerialSocketController2) sockets.remove(name);
        if (controller == null) {
            return;
        }
        controller.stopSstcpMode();
        controller.closeCommPort();
    }

    // -------------------------------------------------------------------------
    /**
     * @return The SSTCP address (segment size code).
     */
    public int getAddress() {
        return address;
    }

    // -------------------------------------------------------------------------
    /**
     * @param proxy The proxy to disconnect when SSTCP mode stops.
     */
    public void setProxy(
            final SerialProxy proxy) {
        this.proxy = proxy;
    }

    // -------------------------------------------------------------------------
    /**
     * @param params
     * @param autoStart
     * @param logger
     */
    private SerialSocketController2(
            final SerialParameters params,
            final boolean autoStart,
            final Logger logger) {

        // save the logger
        this.logger = logger;

        // get the address of the device object
        address = params.getMaximumSegmentSize();

        logger.log("SSC constructor...", -1);

        // open the serial connection
        logger.log("SSC constructor... Open the Serial Connection", -1);
        eslipLink = new SynchronizedESLIPConnection(params, logger);

        logger.log("SSC constructor... Open comm port", -1);
        // The port is opened even when SSTCP mode is not started yet. startSstcpMode opens it
        // again.
        openCommPort();

        if (autoStart) {
            logger.log("SSC constructor... Starts SSTCP mode", -1);
            startSstcpMode();
        }

        // return to the caller
        return;
    }

    // -------------------------------------------------------------------------
    /**
     * Open the comm port and switch the link into SSTCP mode, then start the
     * receive thread, the control channel listener and the ping thread. Does
     * nothing if already started.
     * 
     */
    public void startSstcpMode() {

        if (started) {
            return;
        }
        logger.log("SSC Starting SSTCP mode...", 0);

        logger.log("SSC Starting SSTCP mode... Opening comm port...", 0);
        openCommPort();

        logger.log("SSC Starting SSTCP mode... Starting SSTCP mode(eslip)...", 0);
        eslipLink.startSstcpMode(eslipLink.getParams().getATCommand());

        // start the receive de-multiplexor thread
        logger.log("SSC Starting SSTCP mode... Start the De-Mutiplexer Thread...", 0);
        // The receive thread runs before ping starts, because ping succeeds only if pingPending is
        // cleared while it waits.
        receiver = new ReceiveDemuxThread(this, logger);
        receiver.start();

        // create a control channel listener
        logger.log("SSC Starting SSTCP mode... Create a Control Channel Listener...", 0);
        controlChannel = new CloseSignalHandler(this);
        // Registered for local port 5 and remote port 5, the pair the ping template is addressed
        // to.
        addListener(controlChannel, 5, 5);

        // set ping interval
        logger.log("SSC Starting SSTCP mode... Setting ping intervall...", 0);

        pingInterval = eslipLink.getParams().getPingIntervalSSTCP();

        // An interval of 0 disables pinging. Any other value below 200 ms is raised to 200, so 50
        // becomes 200.
        if (pingInterval < 200 && pingInterval != 0) {
            pingInterval = 200;
        }

        if (started) {
            startPing();
        }

        logger.log("SSC Starting SSTCP mode... Starting a Status Checker...", 0);
        // startPing stops any earlier ping thread first, so only one runs.
        startPing();

        started = true;
        return;
    }

    // -------------------------------------------------------------------------
    /**
     * Stop the ping and receive threads, close all open sockets, unregister
     * all listeners and leave SSTCP mode.
     * 
     */
    public synchronized void stopSstcpMode() {

        if (!started) {
            return;
        }

        // The proxy is disconnected first and given half a second before threads and sockets are
        // torn down.
        if (proxy != null) {
            proxy.socketDisconnect();
            // wait a little after disconnecting the proxy
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        // stop the "poke"/"ping" thread
        stopPing();

        // stop the receive thread
        receiver.shutdown();

        try {
            // shutdown on the receiver only clears its flag, so the receiver may still be inside a
            // read when the sockets below are closed.
            Thread.sleep(0);
        } catch (InterruptedException e) {
        }

        // close all open connections
        Enumeration enumeration = listeners.elements();
        // Client sockets are closed through their owner, server sockets directly. Close errors are
        // ignored so every listener is visited. Other handlers, such as the control channel, are
        // only dropped by the clear below.
        while (enumeration.hasMoreElements()) {
            SegmentHandler handler = (SegmentHandler) enumeration.nextElement();

            logTrace("Closing: " + handler);
            if (handler instanceof SerialSocket) {
                try {
                    ((SerialSocket) handler).owner.close();
                } catch (IOException ioe) {
                }

            } else if (handler instanceof SerialServerSocket) {
                try {
                    ((SerialServerSocket) handler).close();
                } catch (IOException ioe) {
                }
            }
        }
        listeners.clear();

        // restore "normal mode
        eslipLink.stopSstcpMode2();

        // mark the controller as "not started"...
        started = false;

        // return to the caller
        return;
    }

    // -------------------------------------------------------------------------
    /**
     * Open the serial port and, unless disabled, register this controller for
     * cable pull notifications.
     * 
     */
    private void openCommPort() {
        if (logger != null) {
            logger.log("SSC opening CommPort", 1);
        }
        eslipLink.openCommPort();

        // Cable pull notifications arrive at onCablePulled, which stops SSTCP mode.
        if (!eslipLink.getParams().isDisableCablePullListener()) {
            if (logger != null) {
                logger.log("SSC setCablePullListener", -1);
            }
            eslipLink.setCablePullListener(this);
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Stop SSTCP mode and close the opened port
     * 
     */
    public void closeCommPort() {
        logTrace("SSC.closeCommPort - calling stopSstcpMode");
        // SSTCP mode is left before the port closes. stopSstcpMode returns at once if the mode was
        // never started.
        stopSstcpMode();
        logTrace("SSC.closeCommPort - returned from stopSstcpMode");
        logTrace("SSC.closeCommPort - calling closeCommPort");
        eslipLink.closeCommPort();
        logTrace("SSC.closeCommPort - returned from stopSstcpMode");
    }

    // -------------------------------------------------------------------------
    /**
     * Used to log messages from the SSC.
     * 
     * @param message
     *            The message to log.
     */
    private void logTrace(
            final String message) {

        if (logger != null) {
            logger.log(message, 1);
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Stop a previously started PingThread
     * 
     */
    private void stopPing() {

        // stop the "poke"/"ping" thread
        if (pingThread != null) {

            // running is cleared before the interrupt, so the thread sees the flag right after its
            // sleep is cut short. The 100 ms pause gives it time to finish.
            pingThread.running = false;
            pingThread.interrupt();
            pingThread = null;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return;
    }

    // -------------------------------------------------------------------------
    /**
     * Start (or restart) a thread that sends PING's at regular intervalls.
     * Interval = 0 implies that the thread will not be spawned at all...
     * 
     */
    private void startPing() {

        // make sure no other thread is active.
        stopPing();

        // check if we want to start the thread...
        if (pingInterval > 0) {
            // With an interval of 0 or less, no thread is created.
            pingThread = new PingThread(this, this);
            pingThread.start();
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Get the ESLIP layer used by this controller.
     * 
     * @return The ESLIP layer.
     */
    EslipConnection getEslipLink() {
        return eslipLink;
    }

    // -------------------------------------------------------------------------
    /**
     * @return The serial parameters of the ESLIP layer.
     */
    final SerialParameters getCommConfig() {
        return eslipLink.getParams();
    }

    // -------------------------------------------------------------------------
    /**
     * This method is called by the receiver thread when a valid segment has
     * been received and needs to be dispatched to the appropriate listener.
     * Valid listeners has been registered by calling the addListener and so on
     * routines.
     * 
     * @param segment
     *            The received segment to dispatch.
     * @param srcPort
     *            The local port, i.e. the destination port of the segment.
     * @param dstPort
     *            The remote port, i.e. the source port of the segment.
     * @return The segment to use for the next receive.
     */
    final DataSegment receiveDataSegment(
            final DataSegment segment,
            final int srcPort,
            final int dstPort) {

        // locate listener for packet
        SegmentHandler handler = (SegmentHandler) listeners.get(new Integer((srcPort << 16) | (dstPort & 0x0000FFFF)));
        // The exact local and remote pair is tried first. After that comes the any-remote entry
        // that addListener(listener, localPort) stores with remote port 0.
        if (handler == null) {
            handler = (SegmentHandler) listeners.get(new Integer(srcPort << 16));
        }

        // abort if we can't find the intended recipient
        if (handler != null) {
            return handler.handleSegment(segment);
        } else {
            logger.log("SerialSocketController.receiveDataSegment() dropped segment. NO LISTENER! localPort = " + srcPort + " remotePort = " + dstPort, 0);
            // Unclaimed segments are handed back so the receiver reuses the same buffer.
            return segment;
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Register a listener that receives any message sent to the given local
     * port from any remote port.
     * 
     * @param listener
     *            The object that should receive the incoming messages.
     * @param localPort
     *            The port number to listen on.
     * 
     * @return The previously registered listener
     */
    final SegmentHandler addListener(
            final SegmentHandler listener,
            final int localPort) {
        return addListener(listener, localPort, 0);
    }

    // -------------------------------------------------------------------------
    /**
     * Register a listener that receives any message sent to the given local
     * port from the given remote port.
     * 
     * @param listener
     *            The object that should receive the incoming messages.
     * @param localPort
     *            The local port number to listen on.
     * @param remotePort
     *            The remote port number to listen on.
     * @return The previously registered listener
     */
    final SegmentHandler addListener(
            final SegmentHandler listener,
            final int localPort,
            final int remotePort) {
        // The key holds the local port in the upper 16 bits and the low 16 bits of the remote port
        // below. For example, local 1024 and remote 5 give 0x04000005. Registering the same pair
        // again replaces the old listener and returns it.
        return (SegmentHandler) listeners.put(new Integer((localPort << 16) | (remotePort & 0x0000FFFF)), listener);
    }

    // -------------------------------------------------------------------------
    /**
     * Removes any listener that has been registered for the given local port
     * number.
     * 
     * @param localPort
     *            The port number to stop listeing for.
     * @return The previously registered listener
     */
    final SegmentHandler removeListener(
            final int localPort) {
        return removeListener(localPort, 0);
    }

    // -------------------------------------------------------------------------
    /**
     * Removes any listener that has been registered for the given local port
     * number and remote port number.
     * 
     * @param localPort
     *            The port number to stop listeing for.
     * @param remotePort
     *            The remote port number to stop listeing for.
     * @return The previously registered listener
     */
    final SegmentHandler removeListener(
            final int localPort,
            final int remotePort) {
        return (SegmentHandler) listeners.remove(new Integer((localPort << 16) | (remotePort & 0x0000FFFF)));
    }

    // -------------------------------------------------------------------------
    /**
     * Check if there is a listener for the given local port number.
     * 
     * @param port
     *            The port to check.
     * @return true If there is a listener waiting for messages on the port.
     */
    final boolean hasListener(
            final int port) {
        return hasListener(port, 0);
    }

    // -------------------------------------------------------------------------
    /**
     * Check if there is a listener for the given local port number and remote
     * port number.
     * 
     * @param localPort
     *            The port to check.
     * @param remotePort
     *            The remote port number to check.
     * @return true If there is a listener waiting for messages on the port.
     */
    final boolean hasListener(
            final int localPort,
            final int remotePort) {
        return (listeners.get(new Integer((localPort << 16) | (remotePort & 0x0000FFFF))) != null);
    }

    // -------------------------------------------------------------------------
    /**
     * Create a random number to use as initial sequence number.
     * 
     * @return The new random number
     */
    static int randomNumber() {
        // Only the low 16 bits are kept, giving 0 to 65535, the range of the 16 bit sequence
        // field.
        return random.nextInt() & 0x0000FFFF;
    }

    // -------------------------------------------------------------------------
    /**
     * Allocate an ephemeral port number.
     * 
     * @return The new port number.
     * @throws IOException
     *             No more ephemeral numbers are available.
     */
    final int allocatePort() throws IOException {
        // Round-robin over 1024 to 2047, starting just after the last port handed out.
        int startNumber = nextEphemeral;
        while (usedPorts.get(nextEphemeral)) {
            nextEphemeral++;
            if (nextEphemeral > 2047) {
                nextEphemeral = 1024;
            }
            // Returning to the starting port after a full lap means all 1024 ports are in use.
            if (nextEphemeral == startNumber) {
                throw new IOException("Exhausted all available ephemeral numbers!");
            }
        }
        usedPorts.set(nextEphemeral);
        int port = nextEphemeral;
        // The cursor moves past the returned port, and 2047 wraps to 1024.
        nextEphemeral++;
        if (nextEphemeral > 2047) {
            nextEphemeral = 1024;
        }
        return port;
    }

    // -------------------------------------------------------------------------
    /**
     * Release a previously allocated ephemeral port number. Does nothing if the
     * port number is out of the required range.
     * 
     * @param port
     *            The port to release.
     */
    final void releasePort(
            final int port) {

        // Ports outside the pool are never marked in usedPorts, so releasing them changes nothing.
        if (port < 1024 || port > 2047) {
            return;
        }
        usedPorts.clear(port);
    }

    // -------------------------------------------------------------------------
    /**
     * Called when the cable has been pulled; stops SSTCP mode.
     */
    public void onCablePulled() {
        if (logger != null) {
            logger.log("SerialSocketController: Cable Pulled, shutting down ...", 3);
        }
        stopSstcpMode();
    }

    // -------------------------------------------------------------------------
    /**
     * Sends a ping request to the SSTCP target.
     * 
     * @return true if the answer arrived within a second.
     */
    public boolean ping() {
        synchronized (controlChannel) {
            pingPending = true;
        }
        try {
            // A send failure counts as a failed ping, with no wait.
            eslipLink.sendSegment(template.getBuffer(), template.getTotalLength());
        } catch (IOException ioe) {
            synchronized (controlChannel) {
                pingPending = false;
            }
            pingFailures++;
            return false;
        }

        synchronized (controlChannel) {
            // ping waits on the controlChannel monitor, so code that clears pingPending must hold
            // that monitor to notify. If the flag is still set after 1000 ms or an interrupt, the
            // ping has failed.
            try {
                if (pingPending) {
                    controlChannel.wait(1000);
                }
            } catch (InterruptedException ie) {
            }
            if (pingPending) {
                pingFailures++;
                return false;
            }
            return true;
        }
    }
}
