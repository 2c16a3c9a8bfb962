package com.sonyericsson.sdkme.common;

import org.eclipse.swt.widgets.Display;

/**
 * Thread for SWTImmediateIndicate, do not use directly.
 * 
 * Sleeps for the task's delay and then hands the task's runnable to the
 * SWT display.
 */
final class DelayedTaskThread extends Thread {
    private Display display;
    private DelayedAsyncTask task;

    /**
     * 
     * @param dat the DelayedAsyncTask invoking this
     * @param name the thread name
     * @param display the SWT display
     */
    DelayedTaskThread(final DelayedAsyncTask dat, final String name,
                       final Display display) {
        super(name);
        this.task = dat;
        this.display = display;
    }

    /**
     * Overridden run from Thread
     */
    @Override
    public final void run() {
        try {
            // An interrupt only ends the wait early; the task is still posted afterwards.
            Thread.sleep(task.delay);
        } catch (InterruptedException e) {
        }

        // Queues the runnable for the SWT UI thread, after which this thread ends.
        display.asyncExec(task.runnable);
    }
}
