package com.sonyericsson.sdkme.proxy;

/**
 * Thread to ensure timely straightforward shutdown of the Proxy.
 */
final class ShutdownTask implements Runnable {

    private SerialProxy proxy;

    /**
     * Create the shutdown task.
     * @param proxy The proxy instance to shut down.
     */
    ShutdownTask(final SerialProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Run the task.
     */
    @Override
    public final void run () {
        // Sleeps for 750ms and then call System.exit(0)
        Thread.yield();
        try {
            // The 750 ms delay gives other threads a chance to finish before the JVM is ended.
            Thread.sleep(750);
        } catch (InterruptedException ignore) {
        }
        proxy.log("Rude termination of proxy", 2);

        // Runs even if the sleep is interrupted, and ends the JVM with status 0 whatever other
        // threads are still running.
        System.exit(0);
    }
}
