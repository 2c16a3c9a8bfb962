/*
 * Character reader over an InputStream with an optional encoding name, where the named form
 * declares UnsupportedEncodingException. As written, read and skip return 0, ready and
 * markSupported return false, and mark, reset, close and throwIfClosed do nothing.
 */
package java.io;

public class InputStreamReader
        extends Reader
{
    public InputStreamReader(InputStream in) {
    }

    public InputStreamReader(InputStream in, String encoding)
            throws UnsupportedEncodingException {
    }

    public int read() throws IOException {
        return 0;
    }

    public int read(char[] cbuf, int offset, int length) throws IOException {
        return 0;
    }

    public long skip(long n) throws IOException {
        return 0L;
    }

    public boolean ready() throws IOException {
        return false;
    }

    public boolean markSupported() {
        return false;
    }

    public void mark(int readAheadLimit) throws IOException {
    }

    public void reset() throws IOException {
    }

    public void close() throws IOException {
    }

    private final void throwIfClosed()
            throws IOException {
    }
}
