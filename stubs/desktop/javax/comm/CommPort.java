/*
 * Stand-in for javax.comm (not served by Maven Central): an opened port. close() gives the port
 * back to its CommPortIdentifier, so another application can open it.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

    /** The port's name, as the driver sets it. */
    protected String name;

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /** With a receive timeout set, a read that gets nothing in time returns 0. */
    public abstract void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException;

    public abstract void disableReceiveTimeout();

    public void close() {
        CommPortIdentifier.released(this);
    }

    public String toString() {
        return name;
    }
}
