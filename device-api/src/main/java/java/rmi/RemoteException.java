/*
 * IOException subtype for remote failures: each constructor drops its message and cause, and
 * getMessage always returns null, whatever was passed in.
 */
package java.rmi;

import java.io.IOException;

public class RemoteException extends IOException
{
    /**
     * Public slot for a nested cause; nothing in this class ever assigns it.
     */
    public Throwable detail;
    
    public RemoteException()
    {
    }
    
    public RemoteException(String s)
    {
        super(null);
    }
    
    public RemoteException(String s, Throwable e)
    {
        super(null);
    }
    
    public String getMessage() {
	return null;
    }
    
}
