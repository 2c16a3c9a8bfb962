/*
 * Declares the runnable thread type with priority bounds, lifecycle calls and static scheduling
 * helpers; three public constructors funnel into the (Runnable, String) one. Every body ignores
 * its input: queries return 0, false or null, and run, start, sleep and yield do nothing.
 */
package java.lang;

import com.jbed.runtime.Scheduled;

public class Thread implements Runnable {
    /**
     * Priorities span 1 to 10 with 5 as the normal value; setPriority ignores its argument and
     * getPriority returns 0.
     */
    public static final int MAX_PRIORITY  = 10;
    public static final int MIN_PRIORITY  = 1;
    public static final int NORM_PRIORITY = 5;


    public void run()
    {
    }

    public final void join()
	throws InterruptedException
    {
    }


    public synchronized void start()
    {
    }

    public final boolean isAlive()
    {
	return false;
    }

    public final void setPriority(int newPriority)
    {
    }

    public final int getPriority()
    {
	return 0;
    }

    public final String getName()
    {
	return null;
    }

    public String toString()
    {
	return null;
    }


    public static int activeCount()
    {
	return 0;
    }


    public static Thread currentThread()
    {
	return null;
    }


    public static void sleep(long millis)
	throws InterruptedException
    {
    }

    public static void yield()
    {
    }


    public void interrupt()
    {
    }

    private static void uncaughtException(Thread t, Throwable e)
    {
    }

    public Thread(Runnable target, String name)
    {
    }

    public Thread(String name)
    {
	// Passes null for both target and name, so the given name is dropped; the target and
	// no-argument constructors do the same.
	this(null, null);
    }

    public Thread(Runnable target)
    {
	this(null, null);
    }

    public Thread()
    {
	this(null, null);
    }

    private Thread(Scheduled s)
    {
    }

}
