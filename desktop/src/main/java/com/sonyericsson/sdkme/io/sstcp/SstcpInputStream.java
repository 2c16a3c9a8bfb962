/*
 * Adapts the receive side of an SSTCP session to InputStream and turns the session's EOFException
 * into the -1 that InputStream callers expect. Once closed, the stream drops its session, reads
 * throw IOException and available reports 0.
 */
package com.sonyericsson.sdkme.io.sstcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SstcpInputStream extends InputStream{

    private SerialSocketImpl session;
    private boolean closed;
    
    SstcpInputStream(SerialSocketImpl session) {
        this.session = session;
        closed = false;
    }
    
    public final int read() throws IOException {
        if(closed) throw new IOException("Can not read from a closed stream!");
        try {
            return session.rcvRead();
        }
        catch(java.io.EOFException e) {
            return -1;
        }
    }
    
    public final int read(byte[] b) throws IOException {
        return read(b,0,b.length);
    }
   
    public final int read(byte[] b, int off, int len) throws IOException {
        if(closed) throw new IOException("Can not read from a closed stream!");
        if (b == null) throw new NullPointerException();
        // The bounds are checked before the session is touched, so bad arguments never reach
        // rcvRead.
        if (off < 0 || len < 0 || off + len > b.length) throw new IndexOutOfBoundsException("Offset=" + off + " Length=" + len);
        try {
            return session.rcvRead(b, off, len);
        }
        catch(EOFException e) {
            return -1;
        }
    }

    public final int available() throws IOException {
        if(closed) return 0;
        return session.rcvAvailable();
    }
    
    public final void close() throws IOException {
        // A repeated close returns at once, so rcvClose runs at most once.
        if(closed) return;
        session.rcvClose();
        session = null;
        closed = true;
    }

}
