package com.sonyericsson.sdkme.common;

import org.eclipse.swt.widgets.Display;

/**
 * "SWT indicate" - schedules a task on the SWT display thread, optionally
 * after a delay. While a task is pending, further schedule calls only update
 * the display and argument used when it runs.
 * 
 * Subclasses implement handle(Object), where the object can be used for
 * transportation.
 */
public abstract class DelayedAsyncTask {

    /**
     * Package-visible so DelayedTaskThread can read the delay and the runnable.
     */
    int delay;
    Runnable runnable;
    private Display display = null;
    private Object argument = null;

    private boolean scheduled;

    /**
     * Constructor, start with this and invoke the object later when you need the
     * thread to be executed by the SWT event handler.
     * 
     * @param delayedMillis the number of millis before the task is executed.
     */
    public DelayedAsyncTask(final int delayedMillis) {
        super();
        // One runnable per task, reused for every schedule.
        runnable = new IndicateRunnable(this);
        argument = null;
        this.delay = delayedMillis;
        scheduled = false;
    }

    /**
     * Issue the SWT indicate, if task is not already issued within the wait
     * time.
     * @param disp The SWT display.
     * @param obj Argument passed on to handle.
     */
    public final void schedule(final Display disp, final Object obj) {
        runAsync(disp, obj);
    }

    /**
     * Implemented by subclasses, runs on the SWT display thread.
     * 
     * @param obj the incoming argument, POSSIBLY null
     */
    public abstract void handle(Object obj);

    /**
     * Do the async.
     * 
     * @param disp Display to execute in.
     * @param obj Argument to supply the implementation of handle.
     */
    private synchronized void runAsync(final Display disp, final Object obj) {
        // Display and argument are replaced even while a run is pending, so only the latest
        // argument reaches handle and earlier ones are dropped.
        display = disp;
        argument = obj;

        // scheduled stays true until execute finishes, so further calls before then start no extra
        // thread or post. A delay of 0 or less posts at once.
        if (!scheduled) {
            scheduled = true;

            if (delay > 0) {
                DelayedTaskThread dt = new DelayedTaskThread(this,
                        "SWTImmediateIndicate delayed asyncExec", disp);
                dt.start();
            } else {
                disp.asyncExec(runnable);
            }

        } // if
        /* otherwise no action is needed since we are already scheduled */
    }

    /**
     * Helper method for executing the object from inside the synch block above,
     * even when executed from the asyncExec() method in the SWT.
     */
    final synchronized void execute() {

        // Holds the same lock as runAsync, so schedule calls from other threads wait while handle
        // runs. On a disposed display it returns with scheduled still true, so later schedule
        // calls do nothing.
        if (display.isDisposed()) {
            return;
        }
        /* Then the immediate execution */
        handle(argument);

        /* Cleanup */
        display = null;

        /* Allow the task to be scheduled again */
        scheduled = false;
    }
}
