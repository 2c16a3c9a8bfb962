/*
 * Character writer over an OutputStream with an optional encoding name, where the named form
 * declares UnsupportedEncodingException; every write, flush, close and throwIfClosed body is empty
 * as written.
 */
package java.io;

public class OutputStreamWriter
        extends Writer
{
    public OutputStreamWriter(OutputStream out) {
    }

    public OutputStreamWriter(OutputStream out, String encoding)
            throws UnsupportedEncodingException {
    }

    public void write(int c) throws IOException {
    }

    public void write(char[] cbuf, int offset, int length) throws IOException {
    }

    public void write(String str, int offset, int length) throws IOException {
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }

    private void throwIfClosed()
            throws IOException {
    }
}
