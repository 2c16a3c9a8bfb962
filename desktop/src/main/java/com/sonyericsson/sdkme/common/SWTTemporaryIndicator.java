package com.sonyericsson.sdkme.common;

import java.util.Date;

import org.eclipse.swt.widgets.Display;

/**
 * A helper class for controlling a SWT graphical indicator so that it does not flicker.
 */

public abstract class SWTTemporaryIndicator {
    /**
     * Create a class that is used to update an SWT indicator or widget
     * @param delayInMilliseconds minimum display period before auto-hiding the indicator
     */
    public SWTTemporaryIndicator(long delayInMilliseconds, int updateDelayMS) {
        this.delayInMilliseconds = delayInMilliseconds;
        this.updateDelayMS = updateDelayMS;
    }

    /**
     * The display parameter used when performing asynchronous execution
     */
    protected Display display = null;

    /**
     * How long to wait before automatically removing the indicator, even though
     * enable() was recently called
     */
    private long delayInMilliseconds;
    /**
     * The last time enable() was called
     */
    private Date lastEventDate = null;
    /**
     * The parameter passed to the turnOnCallback method
     */
    private Object parameter = null;
    /**
     * When this is true we are in the process of requesting the indicator to be
     * turned on, but it has not yet been displayed on the screen
     */
    private boolean hasPendingTurnOn = false;
    /**
     * When this is true we requested a sleeping thread to wake up
     * and check if is time to turn of the indicator.
     */
    private boolean hasPendingTurnOff = false;
    /** Update GUI max this often */
    private int updateDelayMS = 0;

    /**
     * A callback method overridden by users to update the GUI when a state change is made
     * @param parameter The parameter passed into enable(), may be null
     */
    public abstract void turnOnCallback(Object parameter);

    /**
     * A callback method overridden by users to update the GUI when the indicator is turned off
     */
    public abstract void turnOffCallback();

    /**
     * A Runnable object used in a separate thread to turn off the indicator after a given period
     */
    private Runnable turnOffLaterRunnable = new Runnable() {
        public void run() {
            asyncExecTurnOff();
        }
    };

    /**
     * Runs in a separate thread to turn off the indicator after a given period
     */
    private void asyncExecTurnOff() {
        // Polls until no turn-on is pending and at least delayInMilliseconds has passed since the
        // last enable(). Each retry sleeps the full delay, so the indicator can stay up to about
        // twice the delay. Example: with a 1000 ms delay and another enable() at 600 ms, the check
        // at 1000 sees 400 ms and fails, and the indicator goes off at 2000.
        while (true) {
            synchronized (this) {
                // Check if enough time has passed since calling asyncExecTurnOn()
                // and no turn on is pending
                if (!hasPendingTurnOn
                        && new Date().getTime() - lastEventDate.getTime() >= delayInMilliseconds) {
                    // State is reset inside the lock before the hide is queued, so the next
                    // enable() starts a new cycle with a fresh turn-on and a new off-timer. If the
                    // display is disposed, the hide is dropped.
                    hasPendingTurnOff = false;
                    lastEventDate = null;
                    parameter = null;
                    if (!display.isDisposed()) {
                        display.asyncExec(turnOffRunnable);
                    }
                    return;
                }
            }
            // Sleeps outside the lock so enable() can update the timestamp meanwhile.
            try {
                // Wait for elapsed time before trying again
                Thread.sleep(delayInMilliseconds);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A Runnable object
     */
    private Runnable turnOnRunnable = new Runnable() {
        public void run() {
            turnOn();
        }
    };
    /**
     * Enable/show the indicator
     * @param display a Display object
     */
    public void enable(Display display) {
        asyncExecTurnOn(display, null);
    }
    /**
     * Enable/show the indicator, the parameter is stored internally and passed
     * to turnOnCallback()
     * @param display a Display object
     */
    public void enable(Display display, Object parameter) {
        asyncExecTurnOn(display, parameter);
    }
    /**
     * Enable/show the indicator, the parameter is stored internally and passed
     * to turnOnCallback()
     * @param display a Display object
     */
    private synchronized void asyncExecTurnOn(Display display, Object parameter) {
        this.display = display;

        // Check if it is enough to just update the parameter
        // used in the turnOnCallback() method.
        if (lastEventDate == null ||
                (this.parameter == null && parameter != null) ||
                (this.parameter != null && parameter == null) ||
                (this.parameter != null && parameter != null &&
                    !this.parameter.equals(parameter))) {
            // Requires update of GUI
            lastEventDate = new Date();
            this.parameter = parameter;
        } else {
            // Just update the last time an event happened
            lastEventDate = new Date();
            return;
        }

        // At most one turn-on is queued at a time. A positive updateDelayMS delays it on a helper
        // thread; otherwise it is queued at once.
        if (!hasPendingTurnOn) {
            hasPendingTurnOn = true;
            if (updateDelayMS > 0) {
                final Display displayForThread = display;
                Thread thread = new Thread("SWTTemporaryIndicator delayed asyncExec") {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(updateDelayMS);
                        } catch (InterruptedException e) {
                        }
                        displayForThread.asyncExec(turnOnRunnable);
                    }
                };
                thread.start();
            }
            else {
                display.asyncExec(turnOnRunnable);
            }
        }
    }

    /**
     * Show the GUI element
     */
    private synchronized void turnOn() {
        if (display.isDisposed()) {
            return;
        }

        // Do the GUI update
        hasPendingTurnOn = false;
        turnOnCallback(parameter);

        if (!hasPendingTurnOff) {
            hasPendingTurnOff = true;
            Thread thread = new Thread(turnOffLaterRunnable);
            // Daemon, so a waiting off-timer never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * A Runnable object used to hide the GUI element
     */
    private Runnable turnOffRunnable = new Runnable() {
        public void run() {
            turnOff();
        }
    };

    /**
     * Disable/hide the indicator
     */
    private synchronized void turnOff() {
        // Skipped while a new turn-on is queued, so a hide that lost the race with enable() does
        // not blank an indicator about to reappear. That turnOn then starts a fresh off-timer.
        if (display.isDisposed() || hasPendingTurnOn) {
            return;
        }

        // Do the GUI update
        turnOffCallback();
        display = null;
    }
}
