/*
 * Runs one controller per serial interface name, multiplexing logical SSTCP ports over a single
 * ESLIP connection. The factory builds a controller, opens the comm port and usually switches the
 * link into SSTCP mode. Entering that mode starts a demultiplexer thread, registers a
 * control-channel listener on port pair 5/5 and starts a keep-alive ping thread. The demux routes
 * each received segment through receiveDataSegment to listeners held in a table keyed by packed
 * local/remote ports. Three failed pings in a row, a cable-pull event or closeAndRemoveController
 * all stop SSTCP mode, which closes the registered sockets and clears the table.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.DisconnectListener;
import com.sonyericsson.sdkme.io.eslip.CablePullListener;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnection;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionException;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnectionXmtSync;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

/**
 * Manages the SSTCP sockets multiplexed over one ESLIP serial connection.
 * There is one controller per serial port name.
 */
public class SerialSocketController
	implements CablePullListener
{
	//---------------------------------------------------------------------------
	// constants
	//
	static final int FIRST_EPHEMERAL = 1024;
	static final int NUM_EPHEMERALS = 1024;
	/**
	 * Inclusive upper bound: 1024 + 1024 - 1 = 2047, so ephemeral ports run from 1024 to 2047.
	 */
	static final int LAST_EPHEMERAL = FIRST_EPHEMERAL  + NUM_EPHEMERALS - 1;
	private static Random random = new Random();

	//---------------------------------------------------------------------------
	// statics
	//
	private static Map<String, SerialSocketController> controllers =
		new HashMap<String, SerialSocketController>();
	/**
	 * One prebuilt ping segment shared by every controller: PSH set, ports 5 to 5, sequence,
	 * acknowledge and window all 0.
	 */
	private static SSTCPDataSegment PingDataSeg = null;
	static {
		PingDataSeg = new SSTCPDataSegment(16, 1);
		PingDataSeg.reset();
		PingDataSeg.setPSH(true); // mark this as a ping data segment
		PingDataSeg.setSourcePort(5);
		PingDataSeg.setDestinationPort(5);
		PingDataSeg.setSequenceNumber(0);
		PingDataSeg.setAcknowledgeNumber(0);
		PingDataSeg.setTotalLength();
		PingDataSeg.setWindow(0);
		// The checksum field is zeroed before calculating so the old value does not feed into the
		// new one; the demux verifies received segments the same way.
		PingDataSeg.setCheckSum(0);
		PingDataSeg.setCheckSum(PingDataSeg.calculateCheckSum());
	}

	//---------------------------------------------------------------------------
	// data members
	//
	private ESLIPConnection eslip = null;  // our ESLIP connection to the phone
	private int maximumSegmentSize;
	/**
	 * Rotating start point for the next ephemeral search, kept between 1024 and 2047.
	 */
	private int nextEphemeral = FIRST_EPHEMERAL;
	/**
	 * Indexed by the port number itself rather than an offset, so bits 1024 to 2047 are used and
	 * the set grows past its initial size.
	 */
	BitSet portTracker = new BitSet(NUM_EPHEMERALS); // start with them all off
	/**
	 * Key is (localPort << 16) | (remotePort & 0xFFFF); remote port 0 acts as a wildcard entry.
	 * Example: local 1025, remote 80 gives 67174400 + 80 = 67174480.
	 */
	Hashtable<Integer, RcvSegmentListener> sockets =
		new Hashtable<Integer, RcvSegmentListener>();
	SerialSocketRcvDeMux demux;
	private boolean sstcpMode = false;
	ControlChannelListener ctrlListener;
	/**
	 * Set by ping() and cleared by ControlChannelListener on the demux thread, both while holding
	 * the ctrlListener monitor.
	 */
	private boolean waitingForPingResponse = false;
	private long pingInterval = 2000;  // default to sending PING every 2 sec
	/**
	 * Running total across all pings, never reset; it is only reported by dumpDebugInfo.
	 */
	private long pingFailureCount = 0;

	DisconnectListener myDisconnectListener = null;
	StatusChecker checker = null;
	private Logger logger;

	//---------------------------------------------------------------------------
	// factory - one controller per port name
	//
	public static SerialSocketController getSerialSocketController(
			SerialParameters parameters
	) throws ESLIPConnectionException {
		return getSerialSocketController(parameters, true, Logger.getLogger());
	}
	/**
	 * Static synchronization ensures concurrent callers for one port name share a single
	 * controller. An existing controller is returned as is, ignoring startSSTCP and logger. A new
	 * one is stored only after its constructor succeeds, so a failure leaves no entry.
	 */
	public static synchronized SerialSocketController getSerialSocketController(
			SerialParameters parameters, boolean startSSTCP, Logger logger
	) throws ESLIPConnectionException {
		logger.log("Getting serial socket controller...", -1);
		String portName = parameters.getInterfaceName();
		SerialSocketController ctrl = controllers.get(portName);
		if(ctrl != null){
			return ctrl;
		}
		SerialParameters parms = (SerialParameters)parameters.clone();
		ctrl = new SerialSocketController(parms, startSSTCP, logger);
		controllers.put(portName, ctrl);
		return ctrl;
	}

	/**
	 * The entry is removed first, so the next factory call builds a fresh controller. The extra
	 * stopSstcpMode inside closeCommPort then returns at once because the mode is already off.
	 */
	public static synchronized void closeAndRemoveController(
			String portName
	) {
		SerialSocketController ctrl = controllers.remove(portName);
		if(ctrl == null) return;
		ctrl.stopSstcpMode();
		ctrl.closeCommPort();
	}

	//---------------------------------------------------------------------------
	// simple interface methods
	//
	public int getMaximumSegmentSize() {
		return maximumSegmentSize;
	}
	public void setDisconnectListener(
			DisconnectListener listener
	) {
		myDisconnectListener = listener;
	}
	public void setPingInterval(
			long interval
	) {
		pingInterval = interval;
		// Intervals under 200 ms are raised to 200 (for example 50 becomes 200); 0 is kept and
		// means no pinging.
		if((pingInterval < 200) && (pingInterval != 0))
			// no faster than every 200 ms.
			pingInterval = 200;
		// During startSstcpMode the flag is still false, so the checker is started later by that
		// method instead of here.
		if(sstcpMode)
			startStatusChecker();
	}
	public long getPingInterval() {
		return pingInterval;
	}

	public InputStream openNonSlipDataStream(
	) throws IOException {
		return eslip.openNonSlipDataStream();
	}

	public void closeNonSlipDataStream(
	) {
		eslip.closeNonSlipDataStream();
	}

	//---------------------------------------------------------------------------
	// constructor - a private one, controllers are created through
	// getSerialSocketController
	//
	private SerialSocketController(
			SerialParameters parms, boolean startSSTCP, Logger logger
	) throws ESLIPConnectionException {
		this.logger = logger;
		maximumSegmentSize = parms.getMaximumSegmentSize();
		logger.log("SSC constructor...", -1);

		logger.log("SSC constructor... " +
			"Open the Serial Connection",
			-1);
		eslip = new ESLIPConnectionXmtSync(parms, logger);

		logger.log("SSC constructor... Open comm port",
			-1);
		this.openCommPort();

		if(startSSTCP){
			logger.log("SSC constructor... " +
				"Starts SSTCP mode",
				-1);
			try{
				startSstcpMode();
			} catch (ESLIPConnectionException e){
				// The port is closed before rethrowing so a failed start leaves nothing open; the
				// factory then registers no controller.
				eslip.closeCommPort();
				throw e;
			}
		}
	}

	public void startSstcpMode(
	) throws ESLIPConnectionException {
		// sstcpMode becomes true only after every step below succeeds, so a failure part-way
		// leaves it false.
		if(sstcpMode)
			return;
		logger.log("SSC Starting SSTCP mode...", 0);

		logger.log("SSC Starting SSTCP mode... " +
			"Opening comm port...",
			0);
		openCommPort();

		logger.log("SSC Starting SSTCP mode... " +
			"Starting SSTCP mode(eslip)...",
			0);
		// switch the ESLIP connection into SSTCP mode
		eslip.startSstcpMode(eslip.getParameters().getATCommand());

		logger.log("SSC Starting SSTCP mode... " +
			"Start the De-Mutiplexer Thread...",
			0);
		// start the de-multiplexer thread
		demux = new SerialSocketRcvDeMux(this, logger);
		demux.start();

		logger.log("SSC Starting SSTCP mode... " +
			"Create a Control Channel Listener...",
			0);
		// create our control channel listener
		ctrlListener = new ControlChannelListener();
		// Ports 5/5 match the ping segment's ports, so the phone's ping reply is dispatched to
		// ctrlListener.
		addPortListener(ctrlListener, 5, 5);

		logger.log("SSC Starting SSTCP mode... " +
			"Setting ping intervall...",
			0);
		setPingInterval(eslip.getParameters().getPingIntervalSSTCP());

		logger.log("SSC Starting SSTCP mode... " +
			"Starting a Status Checker...",
			0);

		// Now start the ping/pong keep-alive watch-dog
		startStatusChecker();

		// mark us as being in SSTCP mode
		sstcpMode = true;
	}

	/**
	 * Synchronized because it can run on the checker thread, the demux thread, the cable-pull
	 * callback or a caller. Order: warn the disconnect listener and give it 500 ms, stop pinging,
	 * stop the demux, close sockets, then leave SSTCP mode on the ESLIP link.
	 */
	public synchronized void stopSstcpMode(
	) {
		if(!sstcpMode)
			return;
		// is there a listener?
		if(myDisconnectListener != null){
			myDisconnectListener.socketDisconnect();
			try{Thread.sleep(500);}
			catch(InterruptedException ex){}
		}

		// stop the ping task
		stopStatusChecker();

		// stop the de-mux
		demux.kill();
		// kill() only clears a flag; the demux thread notices it after its current receive
		// returns, and this zero-length sleep does not wait for that.
		try{Thread.sleep(0);}catch(InterruptedException ignore){}

		// close all sockets
		Enumeration<RcvSegmentListener> e = sockets.elements();
		while(e.hasMoreElements()){
			RcvSegmentListener elem = e.nextElement();
			log("Closing: " + elem);
			// Only socket and server-socket entries get closed; other listeners, such as the
			// control channel, are simply dropped by clear().
			if(elem instanceof SerialSocketImpl){
				try{
					((SerialSocketImpl)elem).serialSocket.close();
				}catch(IOException ex){}
			}
			else if(elem instanceof SerialServerSocket){
				try{
					((SerialServerSocket)elem).close();
				}catch(IOException ex){}
			}
		}
		sockets.clear();

		// stop the SSTCP in the eslip connection
		eslip.stopSstcpMode();

		sstcpMode = false;
	}

	public void openCommPort(
	) throws ESLIPConnectionException {
		if(logger != null)
			logger.log("SSC opening CommPort", 1);
		eslip.openCommPort();

		// The controller registers itself for cable-pull events unless the parameters disable
		// that.
		if(!eslip.getParameters().isDisableCablePullListener()) {
			if(logger != null)
				logger.log("SSC setCablePullListener", -1);
			eslip.setCablePullListener(this);
		}
	}

	public void closeCommPort(
	){
		// Stopping SSTCP first closes every socket before the underlying port goes away.
		log("SSC.closeCommPort - calling stopSstcpMode");
		stopSstcpMode();
		log("SSC.closeCommPort - returned from stopSstcpMode");
		log("SSC.closeCommPort - calling closeCommPort");
		eslip.closeCommPort();
		log("SSC.closeCommPort - returned from stopSstcpMode");
	}

	//---------------------------------------------------------------------------
	// helper method
	//
	private void log(String s){
		if(logger != null)
			logger.log(s, 1);
	}

	private void stopStatusChecker(){
		if(checker != null){
			checker.kill();
			checker = null;
			try{Thread.sleep(100);}
			catch(InterruptedException ex){}
		}
	}
	/**
	 * Stopping any existing checker first keeps at most one checker per controller; an interval of
	 * 0 leaves none running.
	 */
	private void startStatusChecker(){
		stopStatusChecker();
		if(pingInterval > 0){
			checker = new StatusChecker(this);
			checker.start();
		}
	}

	//---------------------------------------------------------------------------
	// package scope methods
	//
	ESLIPConnection getESLIPConnection(){
		return eslip;
	}
	SerialParameters getParmeters(){
		return eslip.getParameters();
	}
	/**
	 * Returns the segment buffer the demux receives into next; with no listener the same buffer
	 * comes back and is overwritten.
	 */
	SSTCPDataSegment receiveDataSegment(
			SSTCPDataSegment rcv, int localPort, int remotePort
	) {
		RcvSegmentListener listener =
			getRcvSocketByPort(localPort, remotePort);
		if(listener == null){
			logger.log("SerialSocketController.receiveDataSegment() dropped segment. NO LISTENER! localPort = "+localPort+" remotePort = "+remotePort, 0);
			return rcv;
		}
		else{
			return listener.receiveDataSegment(rcv);
		}
	}
	RcvSegmentListener getRcvSocketByPort(
			int localPort, int remotePort
	){
		// Tries the exact local/remote pair first, then the wildcard with remote 0. Example:
		// destination 1025 and source 80 try key 67174480, then 67174400.
		int port = (localPort << 16) | (remotePort & 0xFFFF);
		RcvSegmentListener tmp = sockets.get(new Integer(port));
		if(tmp == null){
			// try localPort alone
			port = (localPort << 16);
			tmp = sockets.get(new Integer(port));
		}
		return tmp;
	}
	RcvSegmentListener addPortListener(
			RcvSegmentListener s, int localPort
	){
		return addPortListener(s, localPort, 0);
	}
	RcvSegmentListener addPortListener(
			RcvSegmentListener s, int localPort, int remotePort
	){
		int port = (localPort << 16) | (remotePort & 0xFFFF);
		// returns the listener previously registered on this port, if any
		return sockets.put(port, s);
	}
	RcvSegmentListener removePortListener(
			int localPort
	){
		return removePortListener(localPort, 0);
	}
	RcvSegmentListener removePortListener(
			int localPort, int remotePort
	){
		int port = (localPort << 16) | (remotePort & 0xFFFF);
		return sockets.remove(new Integer(port));
	}
	boolean isPortListener(
			int localPort
	){
		return isPortListener(localPort, 0);
	}
	boolean isPortListener(
			int localPort, int remotePort
	){
		int port = (localPort << 16) | (remotePort & 0xFFFF);
		return sockets.get(new Integer(port)) != null;
	}

	//---------------------------------------------------------------------------
	//
	static int getRandomSeqNum(
	){
		// Masked to 16 bits, giving a value from 0 to 65535.
		return random.nextInt()&0xFFFF;
	}

	int getEphemeralPort(
	) throws IOException {
		// Scans from nextEphemeral, wrapping from 2047 back to 1024. Returning to the start means
		// all 1024 ports are taken. Example: 1024 and 1025 in use, next 1024: returns 1026 and
		// leaves next at 1027.
		int start = nextEphemeral;
		while(portTracker.get(nextEphemeral)){
			nextEphemeral ++;
			if(nextEphemeral > LAST_EPHEMERAL)
				nextEphemeral = FIRST_EPHEMERAL;
			if(nextEphemeral == start)
				throw new IOException(
						"Exhausted all available ephemeral numbers!");
		}
		// ok, we found one, mark it as used and return it
		portTracker.set(nextEphemeral);
		int num = nextEphemeral;
		nextEphemeral ++;
		if(nextEphemeral > LAST_EPHEMERAL)
			nextEphemeral = FIRST_EPHEMERAL;
		return num;
	}
	void putEphemeralPort(
			int num
	){
		// Numbers outside 1024..2047 are ignored, so fixed ports can be passed without touching
		// the tracker.
		if((num >= FIRST_EPHEMERAL) && (num <= LAST_EPHEMERAL)){
			portTracker.clear(num);
		}
	}

	//---------------------------------------------------------------------------
	// cable pulled event
	//
	public void cablePulledEvent(){
		if(logger != null)
			logger.log("SerialSocketController: Cable Pulled, " +
				"shutting down ...", 3);
		stopSstcpMode();
	}

	//---------------------------------------------------------------------------
	// ping/pong logic - a simple sub-class
	//
	class ControlChannelListener extends RcvSegmentListener {
		SSTCPDataSegment receiveDataSegment(
				SSTCPDataSegment seg
		) {
			// ACK together with PSH marks a ping reply; notify() wakes ping(), which waits on this
			// same object.
			if(seg.isACK() && seg.isPSH()){
				synchronized (this) {
					waitingForPingResponse = false;
					this.notify();
				}
			}
			return seg;
		}
	}
	//---------------------------------------------------------------------------
	// Status Checker - ping/pong logic
	//
	class StatusChecker extends Thread {
		SerialSocketController ctrl;
		boolean keepRunning = true;
		int sequentialFailureCount = 0;
		StatusChecker(SerialSocketController ctrl){
			this.ctrl = ctrl;
			this.setDaemon(true);
		}
		public void kill(){
			keepRunning = false;
			this.interrupt();
		}
		@Override
		public void run(){
			while(keepRunning){
				// an interval of 0 means no pinging
				if(pingInterval == 0)
					return;
				try{
					// After a failure the retry comes sooner, at a quarter interval. With 2000 ms:
					// 2000 + 1000 timeout, then two rounds of 500 + 1000, about 5.5 s until
					// shutdown.
					if(sequentialFailureCount == 0){
						Thread.sleep(pingInterval);
					}
					else{
						Thread.sleep(pingInterval/4);
					}
				} catch (InterruptedException e){}
				// if they interrupted us
				if(!keepRunning)
					return;
				boolean pingSuccess = ping();
				if(!pingSuccess){
					sequentialFailureCount ++;
					logger.log("PING Failed, count = "+sequentialFailureCount,
						2);
				}
				else{
					sequentialFailureCount = 0;
				}
				// Three consecutive failures end SSTCP mode; any success resets the count to 0.
				if(sequentialFailureCount >= 3){
					if(logger != null)
						logger.log("PING Failed, shutting down ...",
							0);

					// if they interrupted us while we were sending the ping
					if(!keepRunning)
						return;
					// This runs on the checker thread itself; stopSstcpMode kills this checker
					// before the thread returns.
					stopSstcpMode();
					return;
				}
			} // end of while loop
		}
	}
	/**
	* Send a ping to the phone, and see if we get a reply.
	* There is a fixed time out of 1000 milliseconds.
	* @return true if success, false if not.
	*/
	public boolean ping(
	){
		// Holding the monitor from setting the flag until wait() means the reply cannot clear the
		// flag before waiting starts; wait() releases it. A send error or no reply within 1000 ms
		// returns false, and so does an interrupted wait without a reply.
		synchronized (ctrlListener){
			waitingForPingResponse = true;
			// send a ping
			try{
				sendPingSegment();
			} catch (IOException e){
				pingFailureCount ++;
				return false;
			}
			try{ctrlListener.wait(1000);}
			catch (InterruptedException e){}
			if(waitingForPingResponse){
				// failed
				pingFailureCount ++;
				return false;
			}
			// successful
			return true;
		}
	}

	public void dumpDebugInfo(Logger logger){

		logger.log("SerialSocketController", 0);
		// dump the primitives
		logger.log("  maxSegSize=" + maximumSegmentSize +
			" nextEphemeral=" + nextEphemeral +
			" sstcpMode=" + sstcpMode,
			0);
		logger.log("  pingInterval=" + pingInterval +
			" waitingForPingResponse=" + waitingForPingResponse +
			" pingFailureCount=" + pingFailureCount,
			0);
		logger.log("", 0);

		// dump the eslip controller connection
		if(eslip != null){
			eslip.dumpDebugInfo(logger);
		}else{
			logger.log("ESLIP = null", 0);
		}
		logger.log("", 0);

		// dump the demux thread
		if(demux != null){
			demux.dumpDebugInfo(logger);
		}else{
			logger.log("SerialSocketRcvDeMux = null", 0);
		}
		logger.log("", 0);

		logger.log("Active Connections:", 0);
		Enumeration<RcvSegmentListener> e = sockets.elements();
		while(e.hasMoreElements()){
			RcvSegmentListener elem = e.nextElement();
			logger.log("elem = " + elem.getClass().getName(), 0);
			if(elem instanceof SerialSocketImpl){
				logger.log("", 0);
				((SerialSocketImpl)elem).dumpDebugInfo(logger);
			}
			else if(elem instanceof SerialServerSocket){
				logger.log("", 0);
				((SerialServerSocket)elem).dumpDebugInfo(logger);
			}
		}
	}

	//---------------------------------------------------------------------------
	// send ping
	//
	private void sendPingSegment() throws IOException {
		// Sends the shared static segment bytes, the same for every controller.
		eslip.sendSegment(PingDataSeg.getData(), PingDataSeg.getTotalLength());
	}
}
