package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.eslip.EslipException;
import com.sonyericsson.sdkme.io.eslip.EslipConnection;
import com.sonyericsson.sdkme.io.eslip.Stoppable;
import com.sonyericsson.sdkme.io.eslip.SynchronizedEslipConnection;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public final class SerialSocketController implements Stoppable {

    private static Random random = new Random();
    private static Hashtable controllers = new Hashtable();
    private static SSTCPDataSegment settings = null;

    static {
		settings = new SSTCPDataSegment(16, 1);
        settings.reset();
        settings.setPshFlag(true);
        settings.setSrcPort(5);
        settings.setDstPort(5);
        settings.setSeq(0);
        settings.setAck(0);
        settings.setLength();
        settings.setWindow(0);
        settings.setChecksum(0);
        settings.setChecksum(settings.computeChecksum());
    }
        
    private EslipConnection eslipPort = null;
    private int portId;
    private int nextEphemeralPort = 1024;
    BitSet usedPorts = new BitSet(1024);
    Hashtable listeners = new Hashtable();
    SstcpWorker worker;
    private boolean started = false;
    SstcpDataListener ackListener;
    private boolean pingReplied = false;
    private long pingInterval = 2000;
    private long pingFailures = 0;
    SstcpListener listener = null;
    PingThread pingThread = null;
    private Logger logger;

    /**
     * Returns the controller for the serial port named by the parameters.
     * Subsequent calls for the same port return the same SerialSocketController object.
     * 
     * @param sp
     *            - The serial parameters of the port to open; a copy is kept.
     * @param start
     *            - Whether to start the controller when it is created.
     * @param log
     *            - The logger to use.
     * @return The new or previously opened SerialSocketController object.
     */
    public static final synchronized SerialSocketController open(SerialParameters sp, boolean start, Logger log) throws EslipException {
        String portName = sp.getPortName();

        SerialSocketController controller = (SerialSocketController) controllers.get(portName);

        if (controller != null) {
            return controller;
        }
        
        SerialParameters nsp = (SerialParameters)sp.clone();
        controller = new SerialSocketController(nsp, start, log);
        controllers.put(portName, controller);
        return controller;
    }

    /**
     * Removes the controller for the named port, stops it and closes its serial port.
     * 
     */
    public static final synchronized void close(String portName) {
        SerialSocketController controller = (SerialSocketController) controllers.remove(portName);
        if (controller == null) return;
        controller.stop();
        controller.closeCommPort();
    }

    public final int getPortId() {
        return portId;
    }

    /**
     * SstcpLayer Constructor for a single Eslip connection
     */
    private SerialSocketController(SerialParameters sp, boolean autoStart, Logger log) throws EslipException {
        logger = log;
        portId = sp.getPortId();
        eslipPort = new SynchronizedEslipConnection(sp, log);
        try {
		initEslip();
        if (autoStart) {
        	start();
        }
        }
        catch (EslipException e) {
            eslipPort.closeCommPort();
            throw e;
        }
    }

    /**
     * Starts the worker, the ping listener and the ping thread.
     *  
     */
    public final void start() throws EslipException {
        if (started) return;

        initEslip();

        // Force a Sync with the other end.
        eslipPort.sync(eslipPort.getParameters().getSyncTimeout());

        worker = new SstcpWorker(this, logger);
        worker.start();

        ackListener = new SstcpDataListener() {
            private final SerialSocketController owner;

            {
                owner = SerialSocketController.this;
            }

            final SSTCPDataSegment receive(SSTCPDataSegment seg) {
                if (seg.isAckFlag() && seg.isPshFlag()) {
                    synchronized (this) {
                        SerialSocketController.setPingReplied(owner, false);
                        notify();
                    }
                }
                return seg;
            }

        };
        putListener(ackListener, 5, 5);

        // Set the SerialPing interval
        setPingInterval((long) eslipPort.getParameters().getPingInterval());
        startPingThread();

        started = true;
    }

    /**
     * Notifies the listener, stops the ping thread and the worker, closes all
     * registered sessions and server sockets and stops the ESLIP mode.
     *  
     */
    public final synchronized void stop() {
        if (!started) return;

        if (listener != null) {
            listener.notifyShutdown(this);
            try { Thread.sleep(500); } catch(InterruptedException e) { }
        }

        // Shutdown the PingThread (if running)
        stopPingThread();

        worker.stopRunning();
        try { Thread.sleep(0); } catch(InterruptedException e) { }    // Give it a chance to run ...

        Enumeration iter = listeners.elements();
        while (iter.hasMoreElements()) {
            SstcpDataListener l = (SstcpDataListener) iter.nextElement();
            this.log("Closing: " + l);
            if (l instanceof SstcpSession) {
                try {
                    ((SstcpSession)l).connection.close();
                } 
                catch (IOException ex) { }
            } 
            else if (l instanceof SstcpServerSocket) {
                try {
                    ((SstcpServerSocket)l).close();
                } 
                catch (IOException ex) { }
            }
        }

        listeners.clear();
        
        eslipPort.stopEslipMode();
        started = false;
    }

    public final void setListener(SstcpListener listener) {
        this.listener = listener;
    }

    /**
     * Set the ping interval.
     * If it is set to 0 there will be no automatic pinging; other values below 200 are raised to 200.
     * If the controller has been started, the ping thread is restarted with the new interval.
     * The ping interval is taken from the eslip port parameters when the controller starts, and can then be reset with this call.
     * 
     * @param interval - the time between pings in milliseconds
     */
    public final void setPingInterval(long interval) {
        pingInterval = interval;
        if (pingInterval < 200 && pingInterval != 0) {
            pingInterval = 200;
        }
        if (started) {
            startPingThread();
        }
    }

    /**
     * Initialize the ESLIP connection and Sstcp Communications
     * 
     *  
     */
    public final void initEslip() throws EslipException {
        eslipPort.startEslipMode();

        if (!eslipPort.getParameters().isCableCheckDisabled()) {
            eslipPort.setStoppable(this);
        }
    }

    /**
     * Stops all SSTCP-related activity, including any connected sockets, it
     * also closes the Serial Port.
     */
    public final void closeCommPort() {
        log("SSC.closeCommPort - calling stopSstcpMode");
        stop();
        log("SSC.closeCommPort - returned from stopSstcpMode");

        log("SSC.closeCommPort - calling closeCommPort");
        eslipPort.closeCommPort();
        log("SSC.closeCommPort - returned from stopSstcpMode");
    }    
   
    private final void log(String message) {
        if(logger != null) logger.log(message, 1);
    }
    
    private final void stopPingThread() {
        if (pingThread != null) {
            pingThread.stopRunning();
            pingThread = null;
            try { Thread.sleep(100); } catch(InterruptedException e) { }
        }
    }    
    
    /**
     * Starts the PingThread using the current pingInterval.
     */
    private final void startPingThread() {
        stopPingThread();
        if (pingInterval > 0) {
            pingThread = new PingThread();
            pingThread.start();
        }
    }

    /**
     * 
     * PingThread-Send a ping message periodically and verifies the peer is active.
     * 
     */
    private class PingThread extends Thread {
        boolean running;
        int failureCount;
        private final SerialSocketController owner;

        PingThread() {
            owner = SerialSocketController.this;
            running = true;
            failureCount = 0;
            setDaemon(true);
        }

        public final void stopRunning() {
            running = false;
            interrupt();
        }

        public final void run() {
            while (running) {
                if (SerialSocketController.getPingInterval(owner) == 0) {
                    break;
                }
                try {
                    if (failureCount == 0) Thread.sleep(SerialSocketController.getPingInterval(owner)); 
                    else Thread.sleep(SerialSocketController.getPingInterval(owner) / 4);
                } 
                catch (InterruptedException e) { }
                if (!running) break;

                if (!owner.isPeerAlive()) {
                    failureCount++;
                    if (SerialSocketController.getLogger(owner) != null) {
                        SerialSocketController.getLogger(owner).log("PING Failed, count = " + failureCount, 2);
                    }
                } 
                else {
                    failureCount = 0;
                }
                if (failureCount >= 3) {
                    if (SerialSocketController.getLogger(owner) != null) {
                        SerialSocketController.getLogger(owner).log("PING Failed, shutting down ...", 0);
                    }
                    if (!running) break;
                    owner.stop();
                    break;
                }
            }
        }

    }
   
    /**
     * Returns the EslipConnection instance for this controller
     */
    final EslipConnection getEslipPort() {
        return eslipPort;
    }

    final SerialParameters getPortParams() {
        return eslipPort.getParameters();
    }

    final SSTCPDataSegment receiveSegment(SSTCPDataSegment seg, int destPort, int srcPort) {
        SstcpDataListener l = findListener(destPort, srcPort);
        if (l == null) {
            if (logger != null) logger.log("SerialSocketController.receiveDataSegment() dropped segment. NO LISTENER! " 
                    + "localPort = " + destPort + " remotePort = " + srcPort, 0);
            return seg;
        }
        return l.receive(seg);
    }

    final SstcpDataListener findListener(int destPort, int srcPort) {
        // First search for the specific listener ...
        SstcpDataListener l = (SstcpDataListener) listeners.get(new Integer(destPort << 16 | srcPort & 0xffff));

        if (l == null) {
            // No specific listener found, so now look for the wild card listener (i.e., no srcPort)
            l = (SstcpDataListener) listeners.get(new Integer(destPort << 16));
        }

        return l;
    }

    final SstcpDataListener registerListener(SstcpDataListener listener, int port) {
        return putListener(listener, port, 0);
    }
   
    final SstcpDataListener putListener(SstcpDataListener listener, int destPort, int srcPort) {
        return (SstcpDataListener) listeners.put(new Integer(destPort << 16 | srcPort & 0xffff),
                listener);
    }

    final SstcpDataListener removeListener(int port) {
        return removeListenerAt(port, 0);
    }

    final SstcpDataListener removeListenerAt(int destPort, int srcPort) {
        return (SstcpDataListener) listeners.remove(new Integer(destPort << 16 | srcPort & 0xffff));

    }
   
    final boolean isListening(int port) {
        return isListeningAt(port, 0);
    }

    final boolean isListeningAt(int destPort, int srcPort) {
        if (listeners.get(new Integer(destPort << 16 | srcPort & 0xffff)) != null) return true;
        else return false;
    }

    static final int randomPort() {
        return random.nextInt() & 0xffff;
    }

    final int allocatePort() throws IOException {
        int loop = nextEphemeralPort;

        while (usedPorts.get(nextEphemeralPort)) {
            nextEphemeralPort++;
            if (nextEphemeralPort > 2047) nextEphemeralPort = 1024;

            if (nextEphemeralPort == loop) {
                throw new IOException("Exhausted all available ephemeral numbers!");
            }
        }

        usedPorts.set(nextEphemeralPort);
        int x = nextEphemeralPort;

        nextEphemeralPort++;
        if (nextEphemeralPort > 2047) nextEphemeralPort = 1024;

        return x;
    }
   
    final void releasePort(int port) {
        if (port < 1024 || port > 2047) return;
        usedPorts.clear(port);
    }

    public final void shutdown() {
        if (logger != null) {
            logger.log("SerialSocketController: Cable Pulled, shutting down ...", 3);
        }        
        stop();
    }

    public final boolean isPeerAlive() {
        synchronized (ackListener) {
            pingReplied = true;
            try {
                sendPing();
            } 
            catch (IOException e) {
                pingFailures++;
                return false;
            }
            try { ackListener.wait(1000); } catch(InterruptedException e) { }
            if (pingReplied) {
                pingFailures++;
                return false;
            }
        }
        return true;
    }
   
    /**
     * Sends the ping segment; a reply with the ACK and PSH flags set on port 5
     * is picked up by the ack listener.
     */
    private final void sendPing() throws IOException {
        eslipPort.send(settings.getBuffer(), settings.getLength());
    }

    static final boolean setPingReplied(SerialSocketController x, boolean y) {
        x.pingReplied = y;
        return y;
    }

    static final long getPingInterval(SerialSocketController x)  {
        return x.pingInterval;
    }    

    static final Logger getLogger(SerialSocketController x)  {
        return x.logger;
    }    
}
