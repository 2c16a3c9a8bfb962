/*
 * Sends each segment while holding a private lock, so calls to sendSegment from different threads
 * run one at a time and their segments are not interleaved.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;

/**
 * Synchronized ESLIP Connection.
 * Synchronizes outgoing segment transfers.
 */
public final class SynchronizedESLIPConnection extends ESLIPConnection
{
    /**
     * The lock is private, so only sendSegment in this class can hold it.
     */
    private Object lock = new Object();

    public SynchronizedESLIPConnection(SerialParameters param_, Logger logger_)
    {
        super(param_, logger_);
    }

    @Override
    public final void sendSegment(byte[] segment, int length_) throws IOException
    {
        synchronized (lock)
        {
            super.sendSegment(segment, length_);
        }
    }
}
