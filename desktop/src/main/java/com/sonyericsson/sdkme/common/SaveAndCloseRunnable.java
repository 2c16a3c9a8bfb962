package com.sonyericsson.sdkme.common;

/**
 * Flushes the owning DelayedUpdate.
 * @see Runnable
 */
final class SaveAndCloseRunnable implements Runnable {

    private DelayedUpdate owner;

    /**
     * Sole constructor for this Runnable object.
     * @param source The DelayedUpdate responsible for running this Runnable.
     * @see DelayedUpdate
     */
    SaveAndCloseRunnable(DelayedUpdate source) {
        super();
        this.owner = source;
    }

    /**
     * Calls flush on the owner.
     * @see Runnable#run
     */
    @Override
    public final void run() {
        // Only flush is called. Nothing is closed here.
        owner.flush();
    }

}
