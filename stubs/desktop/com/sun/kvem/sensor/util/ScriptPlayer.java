/*
 * Before and after each delay the play thread checks, under the lock, that it is still current, so
 * tryStop mid-delay skips nothing: next advances only after a step plays, and start resumes there.
 * A step error sets state finished and reaches the failure listeners.
 */
package com.sun.kvem.sensor.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the emulator toolkit's sensor script player: plays the steps on a thread, waiting
 * each step's delay first; tryStop pauses (start goes on from there). Its "state" changes are
 * bound-property events.
 */
public class ScriptPlayer {
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<ScriptFailureListener> failureListeners = new CopyOnWriteArrayList<>();
    private final ScriptLoader.Script script;
    private int next;
    private String state = "paused";
    private Thread thread;

    public ScriptPlayer(ScriptLoader.Script script) {
        this.script = script;
    }

    public synchronized void start() {
        if (thread == null && next < script.size()) {
            thread = new Thread(this::play, "Sensor script");
            thread.setDaemon(true);
            setState("playing");
            thread.start();
        }
    }

    public synchronized void tryStop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
            setState("paused");
        }
    }

    private void play() {
        try {
            while (true) {
                int step;
                synchronized (this) {
                    if (thread != Thread.currentThread() || next >= script.size()) {
                        break;
                    }
                    step = next;
                }
                Thread.sleep(script.delay(step));
                synchronized (this) {
                    if (thread != Thread.currentThread()) {
                        break;
                    }
                    script.play(step);
                    next = step + 1;
                }
            }
            synchronized (this) {
                if (thread == Thread.currentThread()) {
                    thread = null;
                    setState("finished");
                }
            }
        } catch (InterruptedException e) {
            // paused by tryStop
        } catch (RuntimeException e) {
            synchronized (this) {
                thread = null;
                setState("finished");
            }
            for (ScriptFailureListener l : failureListeners) {
                l.failure(e);
            }
        }
    }

    private void setState(String newState) {
        String old = state;
        state = newState;
        pcs.firePropertyChange("state", old, newState);
    }

    public synchronized boolean isPlaying() {
        return "playing".equals(state);
    }

    public synchronized boolean isPaused() {
        return "paused".equals(state);
    }

    public synchronized boolean isFinished() {
        return "finished".equals(state);
    }

    public void addFailureListener(ScriptFailureListener l) {
        failureListeners.add(l);
    }

    public void removeFailureListener(ScriptFailureListener l) {
        failureListeners.remove(l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
}
