package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.util.Properties;

//---------------------------------------------------------------------------
// De-Multiplexer - Single Thread that demultiplexes and dispatches all the
// received serial data segments.
//
class SerialSocketRcvDeMux
	extends Thread
{
	private SerialSocketController ctrl;
	private String debugString; // for helping with debugging
	private Logger logger;

	//--------------------------------
	// debugging injecting errors stuff
	//
	private static final boolean DEBUG_INJECT_ERRORS = false;
	private static int debugDropCounter = 0;

	//-------------------------------
	// state variables
	//
	private volatile boolean running = true;

	//-------------------------------
	// counters and status stuff
	//
	private long numDroppedSegments = 0;
	private long timeOutCounter = 0;
	private long severeErrorCounter = 0;

	//-------------------------------
	// trace options
	//
	private boolean traceRcvSegment = false;
	private boolean traceRcvSegmentPayload = false;

	//-------------------------------
	// construction
	//
	SerialSocketRcvDeMux(SerialSocketController ctrl, Logger logger){
		this.setDaemon(true);
		this.ctrl = ctrl;
		this.logger = logger;
		this.debugString = "SerialSocketRcvDeMux(" +
			ctrl.getESLIPConnection().getPortName() + ")";
		this.setName(debugString);
		Properties p = Util.getConfiguration();
		// Trace flags are read from the configuration once, at construction.
		traceRcvSegment =
			Boolean.valueOf(p.getProperty("proxy.trace.rcv", "false"));
		traceRcvSegmentPayload =
			Boolean.valueOf(p.getProperty("proxy.trace.rcv.payload","false"));
	}

	public String toString(
	){
		return debugString;
	}

	/**
	 * Only clears the flag without interrupting; the loop ends after the current receiveSegment
	 * returns.
	 */
	public void kill(
	){
		running = false;
	}

	//---------------------------------------------------------------------------
	// Process incoming data segments from the eslip connection.
	// The listener a segment is dispatched to returns the segment
	// to receive into next.
	//
	@Override
	public void run(
	){
		int localPort;
		int remotePort;
		int len;
		int origCheckSum;
		int calcCheckSum;
		// One buffer is allocated here; afterwards the demux receives into whatever segment the
		// listener returns.
		int maxSegSize = ctrl.getMaximumSegmentSize();
		SSTCPDataSegment rcv = new SSTCPDataSegment(
			SerialParameters.maxSegSizeToInt(maxSegSize),
			maxSegSize);
		while(running){
			try{
				// Note: Length can be zero if the receive failed
				len = ctrl.getESLIPConnection().receiveSegment(rcv.getData());
				// A length of 0 or less counts as a timeout and the receive is retried.
				if(len <= 0){
					// timeout, or protocol error
					// try again
					timeOutCounter ++;
					continue;
				}
			} catch(IOException e){
				// fatal error
				ctrl.stopSstcpMode();
				numDroppedSegments ++;
				severeErrorCounter ++;
				reportError(e);
				return;
			}
			if(traceRcvSegment){
				rcv.printSegment("RCV", System.out, traceRcvSegmentPayload);
			}
			// Check protocol field
			if(rcv.getProtocol() != 1){
				// Drop the segment
				numDroppedSegments ++;
				reportError();
				continue; //throw away this segment
			}
			// Check length
			if(rcv.getTotalLength() != len){
				// Drop the segment
				numDroppedSegments ++;
				reportError();
				// throw away this segment
				continue;
			}
			// verify the checkSum
			origCheckSum = rcv.getCheckSum();
			rcv.setCheckSum(0);
			rcv.setNumPayloadBytes();
			calcCheckSum = rcv.calculateCheckSum();
			rcv.setCheckSum(origCheckSum);
			if(origCheckSum != calcCheckSum){
				// Drop the segment
				numDroppedSegments ++;
				reportError();
				continue; // throw away the segment
			}
			// Dispatch the segment to the rcv channel
			localPort = rcv.getDestinationPort();
			remotePort = rcv.getSourcePort();
			// The segment handed off now belongs to the listener; the demux must receive into the
			// returned one.
			rcv = ctrl.receiveDataSegment(rcv, localPort, remotePort);
		} // end of while loop
	}

	//---------------------------------------------------------------------------
	// error reporting
	//
	private void reportError(
	){ reportError(null); }
	private void reportError(
			Exception e
	){
		if(e != null){
			e.printStackTrace();
			logger.log("Exception: " + e, 0);
		}
		logger.log("SerialSocketRcvDeMux numDroppedSegments = " +
			numDroppedSegments, 0);
	}

	//---------------------------------------------------------------------------
	// debugging
	//
	public void dumpDebugInfo(Logger logger){

		// dump the primitives
		logger.log(debugString, 0);
		logger.log("  numDroppedSegments=" + numDroppedSegments +
			" timeOutCounter=" + timeOutCounter +
			" severeErrorCounter=" + severeErrorCounter,
			0);
		logger.log(   "  running=" + running +
			" DEBUG_INJECT_ERRORS=" + DEBUG_INJECT_ERRORS +
			" debugDropCounter=" + debugDropCounter,
			0);
	}
} // end of SerialSocketRcvDeMux
