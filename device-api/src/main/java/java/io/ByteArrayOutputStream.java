/*
 * In-memory output stream whose buf and count fields are protected for subclasses; the no-argument
 * constructor delegates with size 0, and as written every body is empty or returns null or 0.
 */
package java.io;

public class ByteArrayOutputStream
        extends OutputStream
{
    protected byte[] buf;
    protected int count;

    public ByteArrayOutputStream() {
        this(0);
    }

    public ByteArrayOutputStream(int size) {
    }

    public synchronized void write(int b) {
    }

    public synchronized void write(byte[] b, int off, int len) {
    }

    public synchronized void reset() {
    }

    public synchronized byte[] toByteArray() {
        return null;
    }

    public int size() {
        return 0;
    }

    public String toString() {
        return null;
    }

    public void close() throws IOException {
    }
}
