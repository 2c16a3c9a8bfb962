/*
 * Serializes sendSegment calls on an ESLIPConnection so segments from different threads go out one
 * at a time; the one-argument constructor passes a null logger.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;

/**
 * <p>Extends ESLIPConnection to provide synchronized transmission of data.
 */
public final class SynchronizedEslipConnection extends ESLIPConnection
{
    /**
     * A private lock object, used only by sendSegment, so code outside this class cannot hold it.
     */
    private Object lock = new Object ();

    public SynchronizedEslipConnection (SerialParameters parms)
    {
        this (parms, null);
    }


    public SynchronizedEslipConnection (SerialParameters parms,
                                        Logger log)
    {
        super (parms, log);
    }


    public final void sendSegment (byte[] data,
                                   int count)
        throws IOException
    {
        synchronized (lock)
        {
            // The whole segment is sent while holding the lock, so another thread's segment cannot
            // interleave with it.
            super.sendSegment (data, count);
        }
    }
}
