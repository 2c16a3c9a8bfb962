package com.sonyericsson.sdkme.common;

/**
 * Runs the owner's wait for its requests to expire.
 * @see Runnable
 */
final class AwaitExpiryRunnable implements Runnable {

    /**
     * No state but the owner, so the same instance can be run repeatedly.
     */
    private DelayedUpdate owner;

    /**
     * Sole constructor for this Runnable object.
     * @param source The DelayedUpdate responsible for running this Runnable.
     * @see DelayedUpdate
     */
    AwaitExpiryRunnable(DelayedUpdate source) {
        super();
        this.owner = source;
    }

    /**
     * Waits for the owner's requests to expire.
     * @see Runnable#run
     */
    @Override
    public final void run() {
        DelayedUpdate.awaitExpiry(owner);
    }

}
