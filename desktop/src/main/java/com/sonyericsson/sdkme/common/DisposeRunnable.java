package com.sonyericsson.sdkme.common;

/**
 * Does no real work itself, but passes it off to the dispose method of the
 * owning DelayedUpdate.
 * @see Runnable
 */
final class DisposeRunnable implements Runnable {

    private DelayedUpdate owner;

    /**
     * Sole constructor for this Runnable object.
     * @param source The DelayedUpdate responsible for running this Runnable.
     * @see DelayedUpdate
     */
    DisposeRunnable(DelayedUpdate source) {
        super();
        this.owner = source;
    }

    /**
     * Calls dispose on the owner.
     * @see Runnable#run
     */
    @Override
    public final void run() {
        owner.dispose();
    }

}
