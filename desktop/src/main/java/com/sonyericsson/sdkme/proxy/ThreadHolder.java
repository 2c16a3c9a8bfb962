/*
 * Holds the worker thread behind synchronized access, so starting and clearing threads see the
 * same reference.
 */
package com.sonyericsson.sdkme.proxy;

final class ThreadHolder {
    private Thread thread;

    ThreadHolder(Thread thread) {
        this.thread = thread;
    }

    final synchronized Thread getThread() {
        return this.thread;
    }

    final synchronized void clearThread() {
        this.thread = null;
    }
}
