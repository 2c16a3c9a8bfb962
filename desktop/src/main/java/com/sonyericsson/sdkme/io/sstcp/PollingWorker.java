package com.sonyericsson.sdkme.io.sstcp;

/**
 * Thread class to handle polling of network events.
 * 
 */
public final class PollingWorker extends Thread {

    private boolean running;

    private SerialSocketImpl source;

    private long delay;

    private long nextDelay;

    /**
     * A wake-up that arrives before the worker starts waiting is kept here, so the next sleep is
     * skipped instead of the wake-up being lost. Guarded by this object's monitor.
     */
    private boolean notified = false;

    /**
     * Create a worker thread.
     * 
     * @param source The object that will be polled for events.
     */
    public PollingWorker(
            final SerialSocketImpl source) {

        super("WorkerThread-" + source);

        this.delay = 500;
        this.nextDelay = 0;

        this.running = true;

        // A daemon thread does not keep the JVM alive.
        this.setDaemon(true);

        this.source = source;
    }

    /**
     * Stop the running worker thread.
     */
    public void shutdown() {
        running = false;
        wakeUp();
    }

    /**
     * Wake up the worker thread immediately.
     */
    public void wakeUp() {
        synchronized (this) {
            // Several wake-ups before the worker runs collapse into one notify.
            if (notified) {
                return;
            } else {
                notified = true;
                this.notify();
            }
        }
    }

    /*
     * Sleep for a given number of milliseconds (between 5 and 500), unless a
     * wake-up is already pending.
     */
    private void sleepFor(
            final long nextDelay) {

        synchronized (this) {
            if (!notified) {
                try {
                    long sleepDelay = nextDelay;
                    if (sleepDelay > 500) {
                        sleepDelay = 500;
                    }
                    // The floor also stops a 0 delay from reaching wait, where 0 would mean
                    // waiting with no timeout. For example, 0 or 3 becomes 5, and 900 becomes 500.
                    if (sleepDelay <= 5) {
                        sleepDelay = 5;
                    }
                    this.wait(sleepDelay);
                } catch (InterruptedException ex) {
                }
            }
            // Cleared after a timeout as well as a notify, so the next wakeUp notifies again.
            notified = false;
        }
    }

    /**
     * The main loop of the worker thread. Wake up at most every half second
     * and ask the socket to check for retransmissions and close timing.
     */
    public void run() {

        while (running) {
            // A nextDelay of 0 means no close is pending. A sooner close time wins: with delay 500
            // and nextDelay 120, the worker sleeps 120 ms.
            if (nextDelay != 0 && nextDelay <= delay) {
                this.sleepFor(nextDelay);
            } else {
                this.sleepFor(delay);
            }

            delay = source.xmtProcessing();
            nextDelay = source.closeProcessing();
        }
    }
}
