package com.sonyericsson.sdkme.common;

/**
 * Helper runnable for DelayedAsyncTask
 */
final class IndicateRunnable implements Runnable {
    private DelayedAsyncTask task;

    /**
     * Constructor
     * 
     * @param dat the DelayedAsyncTask invoking this
     */
    IndicateRunnable(final DelayedAsyncTask dat) {
        this.task = dat;
    }

    /**
     * Does the actual work for the thread
     */
    @Override
    public final void run() {
        // Runs on the SWT UI thread, where asyncExec placed it.
        task.execute();
    }

}
