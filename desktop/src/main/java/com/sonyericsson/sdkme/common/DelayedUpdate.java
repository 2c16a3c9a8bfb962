/*
 * Coalesces repeated update requests for an SWT Display. scheduleUpdate records the time and value
 * of each request, and only when the value changes and nothing is queued does it queue work,
 * either on a DelayedExecThread when delayLevel is above zero or directly with asyncExec. flush
 * calls onUpdate and starts at most one daemon thread per cycle. awaitExpiry waits for a quiet
 * period of delayMillis, then resets the state and queues expiryTask. dispose calls onIdle and
 * clears the display. The shared fields are guarded by this object's monitor, which awaitExpiry
 * also takes.
 */
package com.sonyericsson.sdkme.common;

import java.util.Date;

import org.eclipse.swt.widgets.Display;

public abstract class DelayedUpdate {
    Display display = null;
    long delayMillis;
    Date lastRequest = null;
    Object pendingValue = null;
    /**
     * queued is true while a flush is pending; threadStarted is true while a waiting thread runs.
     */
    boolean queued = false, threadStarted = false;
    int delayLevel = 0;
    private Runnable threadBody = new AwaitExpiryRunnable(this);
    Runnable asyncBody = new FlushRunnable(this);
    Runnable expiryTask = new DisposeRunnable(this);

    public DelayedUpdate(long delayMillis, int delayLevel){
        this.delayMillis = delayMillis;
        this.delayLevel = delayLevel;
    }

    public abstract void onUpdate(Object value);

    public abstract void onIdle();

    public final void schedule(Display display) {
        scheduleUpdate(display, null);
    }

    public final void scheduleWith(Display display, Object value) {
        scheduleUpdate(display, value);
    }

    private synchronized void scheduleUpdate(Display display, Object value) {
        this.display = display;
        // A request counts as a change if it is the first since reset or its value differs by
        // equals, with null distinct from any value. So 'A' then 'A' queues once, while 'A' then
        // 'B' replaces pendingValue.
        if ((lastRequest == null) || (pendingValue == null && value != null) || (pendingValue != null && value == null)
                || (pendingValue != null && value != null && !pendingValue.equals(value))) {
            lastRequest = new Date();
            pendingValue = value;
            // An already queued flush will read the newest pendingValue, so a second one is not
            // queued.
            if (!queued) {
                queued = true;
                if (delayLevel > 0) {
                    new DelayedExecThread(this, "SWTTemporaryIndicator delayed asyncExec", display).start();
                } else {
                    display.asyncExec(asyncBody);
                }
            }
        } else {
            // Same value: only the time is refreshed, which pushes back the quiet period.
            lastRequest = new Date();
        }
    }

    final synchronized void flush() {
        if(display.isDisposed()) return;
        queued = false;
        onUpdate(pendingValue);
        if (!threadStarted) {
            threadStarted = true;
            Thread t = new Thread(threadBody);
            t.setDaemon(true);
            t.start();
        }
    }

    final synchronized void dispose() {
        // Skipped while a flush is queued, so onIdle never runs ahead of a pending update.
        if (!display.isDisposed() && !queued) {
            onIdle();
            display = null;
        }
    }

    /** waits until no request came for delayMillis, then resets state and queues the expiry task */
    static void awaitExpiry(DelayedUpdate update) {
        while (true) {
            synchronized (update) {
                // lastRequest is refreshed by every request, so calls arriving less than
                // delayMillis apart keep this loop running.
                if (!update.queued && new Date().getTime() - update.lastRequest.getTime() >= update.delayMillis) {
                    update.threadStarted = false;
                    update.lastRequest = null;
                    update.pendingValue = null;
                    if (!update.display.isDisposed()) {
                        update.display.asyncExec(update.expiryTask);
                    }
                    return;
                }
            }
            try {
                Thread.sleep(update.delayMillis);
            } catch (Exception ignored) {
            }
        }
    }
}
