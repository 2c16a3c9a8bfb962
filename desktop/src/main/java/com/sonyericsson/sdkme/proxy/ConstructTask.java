package com.sonyericsson.sdkme.proxy;

import javax.swing.SwingUtilities;

final class ConstructTask implements Runnable {
    private Runnable task;
    private SwingWorker proxy;

    ConstructTask(SwingWorker proxy, Runnable task) {
        this.proxy = proxy;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            // The result goes to deliverResult, which keeps nothing.
            Object result = this.proxy.construct();
            SwingWorker.access$2500(this.proxy, result);
        } finally {
            // The thread reference is cleared even if construct() throws, so start() never tries
            // to start it again.
            this.proxy.threadHolder.clearThread();
        }

        // The finishing task is posted to the Swing event thread only when construct() returns
        // normally. An exception skips it.
        SwingUtilities.invokeLater(this.task);
    }
}
