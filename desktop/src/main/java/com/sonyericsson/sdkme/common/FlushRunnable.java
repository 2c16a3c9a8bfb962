package com.sonyericsson.sdkme.common;

/**
 * Flushes the owning DelayedUpdate.
 * @see Runnable
 */
final class FlushRunnable implements Runnable {

    private DelayedUpdate owner;

    /**
     * Sole constructor for this Runnable object.
     * @param source The DelayedUpdate responsible for running this Runnable.
     * @see DelayedUpdate
     */
    FlushRunnable(DelayedUpdate source) {
        super();
        this.owner = source;
    }

    /**
     * Calls flush on the owner.
     * @see Runnable#run
     */
    @Override
    public final void run() {
        owner.flush();
    }

}
