/*
 * Joins a tool-side socket to a device-side serial socket. Two BridgeLane threads each copy bytes
 * in one direction and report traffic, events and log lines to a BridgeManager. Any failed read or
 * write, any end of stream, or any exit from a lane thread calls freeSelf. freeSelf asks the
 * manager to close the bridge, and does so only once. cleanUp stops both lanes and closes the tool
 * streams, and finalize calls cleanUp. The connection fields start as null and are set outside
 * this class.
 */
package com.sonyericsson.sdkme.io.bridge;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class Bridge {

    /**
     * Must be set before any lane runs or any count or log call is made, because every such method
     * dereferences it without a check.
     */
    BridgeManager manager = null;

    Socket toolSocket = null;
    InputStream isFromTool = null;
    OutputStream osToTool = null;

    SerialSocket phoneSocket = null;
    InputStream isFromPhone = null;
    OutputStream osToPhone = null;

    BridgeLane laneFromToolToPhone = null;
    BridgeLane laneFromPhoneToTool = null;
    /**
     * These names are also used as thread names. run compares against them so that only the
     * device-to-tool lane sends an error message to the tool when a read fails.
     */
    static final String BRIDGE_LANE_NAME_TOOL_TO_PHONE = "tool->device";
    static final String BRIDGE_LANE_NAME_PHONE_TO_TOOL = "device->tool";

    /**
     * Totals for this bridge. Each increment is also passed on to the manager's totals, under the
     * bridge's lock.
     */
    int bytesSent = 0;
    int bytesReceived = 0;

    /**
     * Default buffer size in bytes. Each lane gets its own size through its constructor.
     */
    int bufferSize = 1024;

    boolean cleanedUp = false;

	/**
	 * Guards freeSelf so that closeBridge runs only once, even when both lanes and their finally
	 * blocks all call it.
	 */
	boolean freed = false;
	
    /**
     * Frees this Bridge once by asking the manager to close it.
     */
    private void freeSelf() {
    	// Both lane threads can get here at the same time. The lock makes the check and the
    	// setting of freed one step, and closeBridge runs while the lock is held.
    	synchronized (this) {
    		if (!freed) {
    			manager.closeBridge(this);
    			freed = true;
			}
		}
    }

    /**
     * Lanes are stopped only by clearing their running flag, so a lane blocked in read keeps
     * waiting until that read returns or throws. Only the tool-side streams are closed here; the
     * phone-side streams are not.
     */
    public void cleanUp() {
        if (laneFromToolToPhone != null) {
            log("stopping lane out to device", 0);
            laneFromToolToPhone.setRunning(false);
        }
        if (laneFromPhoneToTool != null) {
            log("stopping lane in to pc", 0);
            laneFromPhoneToTool.setRunning(false);
        }
        if (isFromTool != null) {
            try {
                log("closing stream from tool", 0);
                isFromTool.close();
            } catch (IOException e) {
                log("error closing stream from tool", 3);
                log(e.toString(), 3);
            }
        }
        if (osToTool != null) {
            try {
                log("closing stream to tool", 0);
                osToTool.close();
            } catch (IOException e) {
                log("error closing stream to tool", 3);
                log(e.toString(), 3);
            }
        }
    }

    /**
     * Synchronized so that concurrent callers do not lose updates to the int total.
     */
    public synchronized void incrementBytesSent(int bytes) {
        bytesSent += bytes;
        manager.incrementBytesSent(bytes);
    }

    public synchronized void incrementBytesReceived(int bytes) {
        bytesReceived += bytes;
        manager.incrementBytesReceived(bytes);
    }

    public void eventSending() {
        manager.eventSending();
    }

    public void eventReceiving() {
        manager.eventReceiving();
    }

    public void log(String message, int priority) {
        // Prefixes the bridge's hash code so that log lines from several bridges can be told
        // apart.
        manager.log("[br:" + this.hashCode() + "] " + message, priority);
    }

    public boolean acceptsLog(int priority) {
        return manager.acceptsLog(priority);
    }
    
    /**
     * This thread just reads from an inputstream and shoves whatever it reads
     * into an outputstream
     * 
     */
    class BridgeLane implements Runnable {
        
    	/**
    	 * InputStream to read from
    	 */
        InputStream in = null;
        
        /**
         * OutputStream to write to
         */
        OutputStream out = null;
        
        /**
         * Buffer to use
         */
        byte[] buffer = null;
        
        /**
         * The amount of unhandled data in buffer
         */
        int bufferLength = 0;
        
        /**
         * The maximum idletime for this lane
         */
        int sleepInterval = 100;
        
        /**
         * The name of this lane
         */
        String name = "";
        
        /**
         * Is this lane running?
         */
        volatile boolean running = false;

        Runnable guiModifier = null;

        /**
         * Gets the byte count after each write, before any flush.
         */
        LaneTracker tracker = null;
        
        /**
         * 
         * @param in
         *            The InputStream to read from
         * @param out
         *            The OutputStream to write to
         * @param name
         *            String to identify lane internally
         * @param bufferSize
         *            Size of the buffer to use for this lane
         * @param tracker
         *            Tracker that is told about written traffic
         */
        public BridgeLane(InputStream in, OutputStream out, String name,
                int bufferSize, LaneTracker tracker) {
            this.in = in;
            this.out = out;
            this.name = name;
            this.buffer = new byte[bufferSize];
            this.tracker = tracker;
            laneLog("Constructing bridge lane. in=" + in + " out=" + out
                    + " name=" + name, 0);
            // The lane starts its own daemon thread from inside the constructor, so every field
            // must be assigned before this point. Daemon status means the thread does not keep the
            // JVM running.
            Thread t = new Thread(this, name);
            t.setDaemon(true);
            // Set before start so the loop's first check sees true.
            running = true;
            t.start();
        }

        /**
         * Clearing this flag ends the loop only after the current read or write has returned.
         */
        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Runnable#run()
         */
        public void run() {
            try {
                // The accepted log levels are read once per lane. Later changes to what the
                // manager accepts do not affect a lane that is already running.
                boolean acceptsLogsHigh = acceptsLog(1);
                boolean acceptsLogsLow = acceptsLog(3);
                while (running) {
                    int bytesRead = 0;
                    try {
                        // The free space left after any bytes not yet written. Because
                        // bufferLength goes back to 0 after each good write, this is normally the
                        // whole buffer, for example 1024 of 1024 bytes.
                        int bytesToRead = buffer.length - bufferLength;
                        if (bytesToRead > 0) {
                            if (acceptsLogsHigh) {
                                laneLog(" calling read ...(bytesToRead="
                                        + bytesToRead + ")", 1);
                            }
                            // Blocks until data arrives and returns -1 at end of stream. The -1
                            // case is handled only after the write step.
                            bytesRead = in.read(buffer, bufferLength,
                                    bytesToRead);
                            if (bytesRead > 0) {
                                bufferLength += bytesRead;
                            }
                            if (acceptsLogsHigh) {
                                laneLog("read " + bytesRead + " bytes",
                                        1);
                                if (bytesRead > 0) {
                                    laneLog("read: "
                                            + new String(buffer, 0, bufferLength),
                                            1);
                                }
                            }
                        }
                    } catch (IOException e) {
                        if (acceptsLogsLow) {
                            laneLog("couldn't read, assuming closed",
                                    2);
                            laneLog(e.toString(), 2);
                        }
                        // Only a failed read on the device side is reported to the tool, as code
                        // "6" over osToTool.
                        if (name.equals(BRIDGE_LANE_NAME_PHONE_TO_TOOL)) {
                            manager.sendErrorMessage(osToTool, "6", "IOException reading from device Socket");
                        }    
                        Bridge.this.freeSelf();
                        // continue goes back to the running check instead of leaving the loop, so
                        // the lane ends only once something clears running.
                        continue;
                    } catch (java.lang.Throwable t) {
                        if (acceptsLogsLow) {
                            laneLog("Throwable while reading: " + t, 3);
                        }
                        Bridge.this.freeSelf();
                        continue;
                    }
                    try {
                        if (bufferLength > 0) {
                            if (acceptsLogsHigh) {
                                laneLog(" calling write ...", 1);
                            }
                            out.write(buffer, 0, bufferLength);
                            tracker.registerTraffic(bufferLength);
                            
                            // Flush when nothing more is waiting or the buffer was full
                            if (in.available() == 0 || bufferLength == buffer.length) {
                                out.flush();
                            }
                            if (acceptsLogsHigh) {
                                // Logs the bytesRead of this pass only. This can be less than
                                // bufferLength when bytes were kept from a write that failed
                                // earlier.
                                laneLog("wrote " + bytesRead + " bytes", 1);
                                if (bytesRead > 0) {
                                    String s = new String(buffer, 0, bufferLength);
                                    laneLog("wrote: " + s, 1);
                                }
                            }
                            // Reset only after a successful write. If the write throws, the bytes
                            // stay in the buffer and the next read appends after them.
                            bufferLength = 0;
                        }
                    } catch (IOException e) {
                        if (acceptsLogsLow) {
                            laneLog("couldn't write", 2);
                            laneLog(e.toString(), 2);
                        }
                        Bridge.this.freeSelf();
                        continue;
                    }

                    // A read of -1 is checked after the write step, so any bytes still in the
                    // buffer are written first.
                    if (bytesRead < 0) {
                        if (acceptsLogsHigh) {
                            laneLog(bytesRead + " bytes read, shutting down", 1);
                        }
                        Bridge.this.freeSelf();
                    }
                }
            } finally {
                // Runs however the loop ends, including a normal stop. The freed flag makes
                // repeated calls harmless.
                Bridge.this.freeSelf();
            }
        }

        private void laneLog(String message, int priority) {
            log("[" + name + "] " + message, priority);
        }
    }

    /**
     * Runs cleanUp when the bridge is garbage collected, which can happen late or not at all.
     */
    public void finalize() throws Throwable {
        cleanUp();
        super.finalize();
    }
}
