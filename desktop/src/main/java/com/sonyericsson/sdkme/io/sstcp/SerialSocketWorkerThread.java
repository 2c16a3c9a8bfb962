package com.sonyericsson.sdkme.io.sstcp;

//---------------------------------------------------------------------------
//
public class SerialSocketWorkerThread
	extends Thread
{
    //-------------------------------
    // state variables
    //
	private boolean keepRunning = true;
	private SerialSocketImpl impl;
	private static final long MAX_WAIT_TIME = 500;

	//-------------------------------
	// constants
	//
	static final long NO_DELAY_SUGGESTION = 0; // =do not schedule
	static final long MINIMUM_DELAY = 5;

	//-------------------------------------------------------------------------
	// constructor
	//
	public SerialSocketWorkerThread(
			SerialSocketImpl impl
	){
		super("WorkerThread-"+impl);
		this.setDaemon(true);
		this.impl = impl;
	}

	public void kill(
	){
		// The kick wakes the thread so it sees keepRunning false. It still makes one last
		// xmtProcessing and closeProcessing pass first.
		keepRunning = false;
		this.kick();
	}

	//---------------------------------------------------------------------------
	// called to give us some work
	//
	private boolean kicked = false;
	public void kick(
	){
		synchronized (this) {
            if(!kicked){
                // only if they give us work to do
                kicked = true; // will be sticky
                notify();
            }
		}
	}

	//---------------------------------------------------------------------------
	// WAIT TILL WE HAVE WORK!
	//
	private void waitForWork(
			long waitTime
	){
        synchronized (this) {
            // if they have already given us work, we will not wait
            if(!kicked){
            	try{
            		// note that no matter how long we wait, we only wait this long at most
            		// this helps prevent a possible race condition of them kicking
            		// us just before we would long wait
            		if(waitTime > MAX_WAIT_TIME) waitTime = MAX_WAIT_TIME;
            		// Each wait lasts 5 to 500 ms; e.g. 0 becomes 5 and 2000 becomes 500.
            		if(waitTime <= MINIMUM_DELAY) waitTime = MINIMUM_DELAY;
            		wait(waitTime);
            	}
                catch(InterruptedException ex){}
            }
            kicked = false; // restore the sticky state
        }
	}

	//---------------------------------------------------------------------------
	//
	private long xmtDelaySuggestion = MAX_WAIT_TIME;
	private long closeDelaySuggestion = NO_DELAY_SUGGESTION;
	public void run(
	){
		while(keepRunning){
			// Waits for the sooner of the close and transmit suggestions; a close suggestion of 0
			// means none.
			if((closeDelaySuggestion != NO_DELAY_SUGGESTION)
					&& (closeDelaySuggestion <= xmtDelaySuggestion)){
				waitForWork(closeDelaySuggestion);
			}
			else
				waitForWork(xmtDelaySuggestion);
			// do the callback to perform the work
			xmtDelaySuggestion = impl.xmtProcessing();
			closeDelaySuggestion = impl.closeProcessing();
		} // end of while-loop
	}
}
