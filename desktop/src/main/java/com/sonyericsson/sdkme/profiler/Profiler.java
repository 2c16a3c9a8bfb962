package com.sonyericsson.sdkme.profiler;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.tools.Midlet;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

/**
 * Profiler for a midlet entry point.
 * <p>
 * Sets up the profiling connection through an {@link EventParser}, parses the
 * incoming events on a separate thread and can save the gathered method tree
 * to a file once stopped.
 */

public class Profiler {

    /**
     * Only the entry point is stored here; no connection is opened until start().
     */
    private Midlet.EntryPoint entryPoint;
    private Thread eventListenerThread;
    public EventParser parser;
    
    /**
     * Set by start() and cleared by stop(). The parsing thread loops while it is true, and
     * saveDataToFile() refuses to run while it is true.
     */
    private volatile boolean isParsing;
    
    public Profiler(Midlet.EntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }
    
    /**
     * Starts the profiler and opens up the profiling connection.
     * 
     * @return the methods reported by the connection, keyed by method id
     */
    public Map<Integer, String> start() throws IOException {
        
        isParsing = true;
        parser = new EventParser();
        // The parser gets the logger attached at this moment, so setLogger() must come before
        // start() for parser messages to be logged.
        parser.setLogger(logger);
        return parser.setUpProfilingConnection();
    }
    
    /**
     * Sends the methods to exclude and starts parsing events on a separate thread.
     */
    public void sendExclusionList(List<Integer> methodIds) {
    	// start() must have run first, since the parser is created there. The exclusion list is
    	// sent before the parsing thread starts.
    	parser.sendExclusionList(methodIds);
        eventListenerThread = new Thread(new ParseExecutor(parser));
        eventListenerThread.start();
        log("Midlet " + entryPoint.getName() + " started in profiling mode", 2);
    }
    
    /**
     * Stops the profiler, closes the connection and interrupts the parsing thread.
     */
    public void stop() {
        // Cleared first so the parsing loop leaves at its next check of the flag.
        isParsing = false;
        parser.closeConnection();
        // Null when stop() is called without sendExclusionList(), because no thread was started
        // then.
        if(eventListenerThread != null) {
            eventListenerThread.interrupt();
            if(eventListenerThread != Thread.currentThread()) {
                try {
                    eventListenerThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    
    /**
     * Writes the method tree gathered before stop() was issued to the given file.
     * 
     * @param file the file to write to
     * @throws IllegalStateException if the profiler has not been stopped
     */
    public void saveDataToFile(File file) throws IOException, IllegalStateException{
    	if(isParsing) {
    		throw new IllegalStateException("Profiler has not been stopped");
    	}
        parser.printMethodTreeToFile(file);
    }
    
    private class ParseExecutor implements Runnable {
    	EventParser eventParser;
    	
    	public ParseExecutor(EventParser eventParser) {
    		this.eventParser = eventParser;
    	}
    	
        @Override
        public void run() {
           
            log("Recieving Events", 3);
            
            // A read that times out is logged and parsing goes on. Any other IOException means the
            // connection is gone, so the loop ends as it does on stop().
            while (isParsing) {
                try {
                    eventParser.parseNextEvent();
                } catch (SocketTimeoutException timeout) {
                    log(timeout, 3);
                } catch (IOException ioException) {
                    log(ioException, 3);
                    break;
                }
            }
            
            log("Stopped parsing", 3);
        }
        
    };
    
    // logging
    private Logger logger;
    
    /**
     * Attaches the specified logger to this profiler.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    } 
    
    /**
     * Logs the specified information if a logger is installed.
     * @param message the information to log
     * @param logLevel the level of the log 
     */    
    private void log(String message, int logLevel) {
        if (logger != null) {
            logger.log(message, logLevel);
        } 
    }
    
    /**
     * Logs the specified exception if a logger is installed.
     * @param throwable the exception to log
     * @param logLevel the level of the log 
     */
    private void log(Throwable throwable, int logLevel) {
        if (logger != null) {
            logger.log(throwable, logLevel);
        } 
    }    
    
}
