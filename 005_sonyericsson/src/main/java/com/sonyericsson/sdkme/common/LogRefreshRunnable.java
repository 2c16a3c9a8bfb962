package com.sonyericsson.sdkme.common;

/**
 * Runs the owner's log read.
 * @see Runnable
 */
final class LogRefreshRunnable implements Runnable {

    /**
     * No state but the owner, so the same instance can be run repeatedly.
     */
    private DelayedUpdate owner;

    /**
     * Sole constructor for this Runnable object.
     * @param source The DelayedUpdate responsible for running this Runnable.
     * @see DelayedUpdate
     */
    LogRefreshRunnable(DelayedUpdate source) {
        super();
        this.owner = source;
    }

    /**
     * Calls readLog on the owner.
     * @see Runnable#run
     */
    @Override
    public final void run() {
        // Calls only readLog and does nothing else.
        owner.readLog();
    }

}
