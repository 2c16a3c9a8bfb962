package com.sonyericsson.sdkme.profiler;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.tools.MidletEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Provides profiling capabilities towards a MIDlet. The recommended way of using it is like this:
 * <code>
 * MidletProfiler profiler = new MidletProfiler(midletEntry);<br/>
 * Map methods = profiler.startProfiling();<br/>
 * FilterDialog filterDialog = new FilterDialog(this.getShell());<br/>
 * List excludedMethods = filterDialog.open(methods);<br/>
 * profiler.startCollecting(excludedMethods);<br/>
 * [...]<br/>
 * profiler.stopProfiling();<br/>
 * </code>
 * 
 * @noextend This class is not intended to be subclassed by clients.
 */
public final class MidletProfiler {
    volatile boolean profiling;

    private ProfilerConnection connection;
    private Thread worker;
    private MidletEntry context;

    /**
     * Creates a new instance of MidletProfiler.
     */
    public MidletProfiler(MidletEntry context) {
        this.context = context;
    }

    /**
     * Starts the profiler.
     * 
     * @return a map of integers and their corresponding method names.
     * @throws IOException
     *             if there is an error communicating with the MIDlet.
     */
    @SuppressWarnings("unchecked")
    public Map startProfiling() throws IOException {
        // Set before connecting. If connect() throws, saveReport still refuses until
        // stopProfiling() is called.
        profiling = true;

        connection = new ProfilerConnection();
        // A null logger turns off all ProfilerConnection logging.
        connection.setLogger(null);
        return connection.connect();
    }

    /**
     * Starts the data collection. This is done in a separate thread.
     * 
     * @param methods
     *            a list containing Integers representing the methods to be excluded.
     */
    public void startCollecting(List methods) {
        // Exclusions must reach the device before the worker starts reading events from the same
        // connection.
        connection.sendExclusions(methods);
        EventLoop eventLoop = new EventLoop(this, connection);
        this.worker = new Thread(eventLoop);
        this.worker.start();
        log("Midlet " + context.getName() + " started in profiling mode", 2);
    }

    /**
     * Stops the profiling. The profiler can't be restarted with the same object.
     */
    public void stopProfiling() {
        profiling = false;
        // Closing the socket makes a read blocked in the worker throw. interrupt() alone does not
        // unblock socket reads.
        connection.disconnect();
        if (worker != null) {
            worker.interrupt();
            if (worker != Thread.currentThread()) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Saves the accumulated profiling data to a file in tab separated text format.
     * 
     * @param file
     *            the file data should be written to.
     * @throws IOException
     *             if an error occurs while writing to the file.
     */
    public void saveReport(File file) throws IOException {
        // The tree is written only after collection stops, so the worker is no longer changing it.
        if (profiling) {
            throw new IllegalStateException("Profiler has not been stopped");
        }
        connection.writeReport(file);
    }

    private Logger logger;

    /**
     * Attaches the specified logger to this profiler.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Logs the specified information if a logger is installed.
     */
    void log(String message, int logLevel) {
        if (logger != null) {
            logger.log(message, logLevel);
        }
    }

    /**
     * Logs the specified exception if a logger is installed.
     */
    void log(Throwable throwable, int logLevel) {
        if (logger != null) {
            logger.log(throwable, logLevel);
        }
    }
}
