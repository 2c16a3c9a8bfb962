package com.sonyericsson.sdkme.common;

import org.eclipse.swt.widgets.Display;

/**
 * This is the object that gets instantiated by the DelayedUpdate.  The
 * constructor has package scope.
 */
final class DelayedExecThread extends Thread {
    private Display display;
    private DelayedUpdate owner;

    /**
     * All-inclusive constructor for this object.
     * @param source The DelayedUpdate which instantiated this thread.
     * @param name The name for this thread.
     * @param d The display on which the DelayedUpdate is running.
     */
    DelayedExecThread(DelayedUpdate source, String name, Display d) {
        super(name);
        this.owner = source;
        this.display = d;
    }

    /**
     * Overrides Thread's run method.  It waits for the owner's delay,
     * hands the owner's runnable to this.display.asyncExec, and dies.
     */
    @Override
    public final void run() {
        try {
            // delayLevel is read in milliseconds when the thread runs. An interrupt only shortens
            // the wait. The update is still queued with asyncExec, and the thread ends without
            // waiting for it.
            Thread.sleep(owner.delayLevel);
        } catch (InterruptedException e) {
            // run the update anyway
        }

        // Let the UI thread do the work.
        this.display.asyncExec(owner.asyncBody);

    } // run
}
