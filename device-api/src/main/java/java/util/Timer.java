/*
 * Task scheduler API whose schedule, scheduleAtFixedRate, sched and cancel methods all have empty
 * bodies. No TimerTask passed in is run, retained or cancelled by this code, whether it is timed
 * by delay or by Date.
 */
package java.util;

public class Timer {

    public void schedule(TimerTask task, long delay) {
    }

    public void schedule(TimerTask task, Date time) {

    }

    public void schedule(TimerTask task, long delay, long period) {
    }

    public void schedule(TimerTask task, Date firstTime, long period) {

    }

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {

    }

    public void scheduleAtFixedRate(TimerTask task, Date firstTime, long period) {

    }

    private void sched(TimerTask task, long time, long period) {

    }

    public void cancel() {

    }
}
