/*
 * Body of the SwingWorker thread: runs construct(), hands the result to the worker, clears the
 * worker's thread reference, then queues the follow-up task on the Swing event thread.
 */
package com.sonyericsson.sdkme.proxy;

import javax.swing.SwingUtilities;

final class ConstructTask implements Runnable {
    private Runnable task;
    private SwingWorker worker;

    ConstructTask(SwingWorker worker, Runnable task) {
        this.worker = worker;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            Object result = this.worker.construct();
            SwingWorker.forwardResult(this.worker, result);
        } finally {
            this.worker.threadHolder.clearThread();
        }

        SwingUtilities.invokeLater(this.task);
    }
}
