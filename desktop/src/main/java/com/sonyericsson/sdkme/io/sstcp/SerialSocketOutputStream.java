/*
 * Each write, flush and close is passed on to the SerialSocketImpl as xmtWrite, xmtFlush and
 * xmtClose. Once the stream is closed, write and flush throw IOException and further close calls
 * return at once.
 */
package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.OutputStream;

public class SerialSocketOutputStream 
	extends OutputStream
{
        private SerialSocketImpl impl;
        private boolean closed;
        
        SerialSocketOutputStream(
        		SerialSocketImpl impl
        ) {
        	this.impl = impl;
        	closed = false;
        }
        
        public void write(
        		int b
        		) throws IOException {
        	if (closed) 
                throw new IOException("Can not write to a closed stream!");
        	impl.xmtWrite(b);
        }

    	public void write(
    			byte[] b
    			) throws IOException {
    		write(b, 0, b.length);
    	}

    	public void write(
    			byte[] b, int off, int len
    			) throws IOException {
    		if (closed) 
	            throw new IOException("Can not write to a closed stream!");
    		// The closed check runs before the null check, so a closed stream throws IOException
    		// even for a null array.
    		if (b == null)
	            throw new NullPointerException();
	        else if ((off < 0) || (len < 0) || (off + len > b.length))
	            throw new IndexOutOfBoundsException();
	        impl.xmtWrite(b, off, len);
    	}

    	public void flush(
			) throws IOException {
    		if (closed) 
	            throw new IOException("Can not flsuh a closed stream!");
	        impl.xmtFlush();
    	}

    	public void close(
			) throws IOException {
    		if (closed) 
                return;
        	// Buffered bytes are flushed before xmtClose, which runs even if flush throws.
        	try {
        		flush();
        	} finally {
        		impl.xmtClose();
        		// Because closed is set in the same finally block, later calls stop at the closed
        		// check and never reach the null impl.
        		impl = null;
        		closed = true;
        	}
        }
}
