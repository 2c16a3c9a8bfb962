package com.sonyericsson.sdkme.common;

import org.eclipse.swt.widgets.Display;

/**
 * A helper class for controlling a SWT graphical indicator so that it does not flicker.
 */

public abstract class SWTImmediateIndicator {

    /**
     * Create a class that is used to update an SWT indicator or widget
     */
    public SWTImmediateIndicator(int updateDelayMS) {
        this.updateDelayMS = updateDelayMS;
        hasPendingRequest = false;
    }

    /**
     * Create a class that is used to update a SWT indicator or widget
     * @param parameter object passed to the changeCallback method.
     */
    public SWTImmediateIndicator(Object parameter, int updateDelayMS) {
        this.parameter = parameter;
        this.updateDelayMS = updateDelayMS;
        hasPendingRequest = false;
    }

    /**
     * Call this when state information changes
     * @param display a Display object
     */
    public void change(Display display, Object parameter) {
        asyncExecChange(display, parameter);
    }

    /** The display parameter used when performing asynchronous execution */
    protected Display display = null;
    /** The parameter passed to the changeCallback method */
    private Object parameter = null;
    /** When this is true the indicator has been requested to change, but the change has not
     * yet been displayed on the screen. */
    private boolean hasPendingRequest;
    /** Update GUI max this often */
    private int updateDelayMS = 0;

    /**
     * A callback method overridden by users to update the GUI when state information changes
     */
    public abstract void changeCallback(Object parameter);

    /**
     * Call this when state information changes
     * @param display a Display object
     */
    private synchronized void asyncExecChange(Display display, Object parameter) {
        this.display = display;
        this.parameter = parameter;
        // Bursts are coalesced: while a request is pending, later calls only replace the stored
        // display and parameter, so the callback runs once and sees the latest parameter.
        if (!hasPendingRequest) {
            hasPendingRequest = true;
            // With a positive delay a helper thread sleeps first, so the GUI is refreshed at most
            // about once per updateDelayMS. An interrupt just ends the wait early.
            if (updateDelayMS > 0) {
                final Display displayForThread = display;
                Thread thread = new Thread("SWTImmediateIndicate delayed asyncExec") {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(updateDelayMS);
                        } catch (InterruptedException e) {
                        }
                        displayForThread.asyncExec(changeRunnable);
                    }
                };
                thread.start();
            }
            else {
                // A zero or negative delay queues the update on the UI thread at once.
                display.asyncExec(changeRunnable);
            }
        }
    }

    /** A Runnable object used to change the state */
    private Runnable changeRunnable = new Runnable() {
        public void run() {
            changeGUI();
        }
    };

    /** Update the GUI through changeCallback unless the display is disposed */
    private synchronized void changeGUI() {
        // If the display is disposed the request stays pending, so later change() calls schedule
        // nothing further.
        if (display.isDisposed()) {
            return;
        }
        changeCallback(parameter);
        display = null;
        hasPendingRequest = false;
    }
}
