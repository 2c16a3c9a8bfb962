/*
 * Runnable that does nothing when run; it only holds the worker it was given.
 */
package com.sonyericsson.sdkme.proxy;

final class NoOpRunnable implements Runnable {
    private SwingWorker worker;

    NoOpRunnable(SwingWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
    }
}
