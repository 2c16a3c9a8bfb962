/*
 * Sends an endless stream of 128-byte random segments on one connection and keeps a copy of each
 * in a queue, so another thread can fetch them in send order and check the echoes. Byte 0 of each
 * segment holds the producer's id. The loop ends only when sending throws an IOException.
 */
package com.sonyericsson.sdkme.io.eslip;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

final class RandomProducerThread extends Thread
{
    private ESLIPConnection conn;
    /**
     * The list is synchronized because this thread adds to it while the checking thread removes
     * from it.
     */
    private List buffers = Collections.synchronizedList(new ArrayList());
    private int id;
    private Random r = null;

    public RandomProducerThread(TestESLIPConnection enclosingTestESLIPConnection, ESLIPConnection conn, int id, Random r)
    {
        this.conn = conn;
        this.id = id;
        this.r = r;
    }

    @Override
    public final void run()
    {
        int count = 0;
        try
        {
            // Keeps the IOException handler valid for the compiler.
            if (false)
            {
                throw (IOException) null;
            }
            while (true)
            {
                // A new array is made for each segment so the copy kept in the queue is never
                // overwritten by the next one.
                byte buf[] = new byte[128];
                r.nextBytes(buf);
                buf[0] = (byte) id;
                // The buffer is queued before it is sent, so its echo can never be read before it
                // is there to take.
                buffers.add(buf);
                conn.sendSegment(buf, buf.length);
                count++;
                // Pause briefly every 100 segments.
                if (count % 100 == 0)
                {
                    // A 10 ms sleep after every 100 segments, for example after segments 100 and
                    // 200, briefly slows the sender, and an interrupt during the sleep is ignored.
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        catch (IOException ioex)
        {
            System.out.println("Caught exception in producer-" + id + ": "
                    + ioex);
            ioex.printStackTrace();
        }
    }

    public final byte[] getNextBuf()
    {
        // Removing index 0 returns the oldest queued buffer, and it throws if the queue is empty.
        return (byte[]) buffers.remove(0);
    }
}
