/*
 * Runs construct() on a "Proxy Construct" thread made in the constructor; start() launches it only
 * while ThreadHolder still holds it, and ConstructTask clears that reference once construct()
 * ends.
 */
package com.sonyericsson.sdkme.proxy;

public abstract class SwingWorker {
    ThreadHolder threadHolder;

    private synchronized void deliverResult(Object obj) {
    }

    public abstract Object construct();

    public SwingWorker() {
        NoOpRunnable finisher = new NoOpRunnable(this);
        ConstructTask task = new ConstructTask(this, finisher);
        Thread thread = new Thread(task, "Proxy Construct");
        this.threadHolder = new ThreadHolder(thread);
    }

    public final void start() {
        Thread thread;
        if ((thread = this.threadHolder.getThread()) != null) {
            thread.start();
        }
    }

    static void forwardResult(SwingWorker worker, Object obj) {
        worker.deliverResult(obj);
    }
}
