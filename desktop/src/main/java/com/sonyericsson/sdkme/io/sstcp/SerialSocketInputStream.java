package com.sonyericsson.sdkme.io.sstcp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream view of a socket's receive side. EOFException from the socket becomes -1, and after close
 * every read throws.
 */
public class SerialSocketInputStream 
	extends InputStream
{
        private SerialSocketImpl impl;
        private boolean closed;
        
        SerialSocketInputStream(
        		SerialSocketImpl impl
        ) {
        	this.impl = impl;
        	closed = false;
        }
        
    	/**
     	* Reads one byte from the socket.
     	* 
     	* @return the byte read, or <code>-1</code> if the end of the stream
     	*         has been reached.
     	* @throws     IOException  If the stream is closed or an I/O error
     	*             has occurred.
     	*/
        public int read(
        		) throws IOException {
        	if (closed) 
                throw new IOException("Can not read from a closed stream!");
            // EOFException from the socket is returned as -1, as InputStream requires at end of
            // stream.
            try{ return impl.rcvRead(); }
            catch(EOFException ex){ return -1; }
        }
        
        /**
    	* Reads into the whole buffer.
    	*
    	* @return
    	*   The number of bytes read, or -1 if EOF is reached.
    	* 
    	* @throws IOException
    	*   On any I/O error. 
    	*/
    	public int read(byte[] b) throws IOException {
    		return read(b, 0, b.length);
    	}
    		
    	/**
    	* Read the numbers of bytes requested starting at the offset.
    	*
    	* @param b
    	*	Buffer to read into.
    	* @param off
    	*	Offset into the buffer the data should go.
    	* @param len
    	*	The max number of bytes that should be read.
    	*	
    	* @return
    	*	The number of bytes read, or -1 if EOF is reached.
    	*	
    	* @throws IOException
    	*	On any I/O error.
    	 */
    	public int read(byte b[], int off, int len) throws IOException {
    		if (closed) 
                throw new IOException("Can not read from a closed stream!");
            // Same argument checks as InputStream.read; a len of 0 is still passed to rcvRead.
            if (b == null)
                throw new NullPointerException();
            else if ((off < 0) || (len < 0) || ((off + len) > b.length)){
            	throw new IndexOutOfBoundsException(
            		"Offset="+off+" Length="+len);
            }
            
    		try{
    			return impl.rcvRead(b, off, len);
			} catch (EOFException ex){ return -1; }
    	}
    		
    	/**
    	* Returns the number of bytes that can be read from the socket
    	* without blocking, or 0 if the stream is closed.
    	*
    	* @return the number of bytes that can be read without blocking.
    	* @exception IOException  if an I/O error occurs.
    	*/
    	public int available(
			) throws IOException {
        	// A closed stream reports 0 instead of throwing.
        	if (closed) 
                return 0;
        	return impl.rcvAvailable();
    	}
    	
    	/**
    	* Closes the receive side of the socket. Closing an already closed
    	* stream does nothing.
    	* 
    	* @exception IOException  if an I/O error occurs.
    	*/
    	public void close(
			) throws IOException {
    		if (closed) 
                return;
    		// If rcvClose throws, closed stays false and close can be retried. Afterwards the
    		// closed flag stops every call before it reaches the null impl.
    		impl.rcvClose();
        	impl = null;
        	closed = true;
        }
}
