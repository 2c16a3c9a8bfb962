/*
 * Print stream over an OutputStream, with print and println overloads for each primitive type,
 * char arrays, String and Object, plus flush, close, checkError and setError. The write, flush and
 * close methods, print of char arrays and String, and every println overload are synchronized on
 * the instance, while print of primitives and Object is not. As written, all bodies are empty and
 * checkError returns false.
 */
package java.io;

public class PrintStream
        extends OutputStream
{
    public PrintStream(OutputStream out) {
    }

    /**
     * Package-private, so only classes in java.io can call it.
     */
    void ensureOpen() throws IOException {
    }

    public synchronized void flush() {
    }

    public synchronized void close() {
    }

    public boolean checkError() {
        return false;
    }

    protected void setError() {
    }

    public synchronized void write(int b) {
    }

    public synchronized void write(byte[] buf, int off, int len) {
    }

    public void print(boolean b) {
    }

    public void print(char c) {
    }

    public void print(int i) {
    }

    public void print(long l) {
    }

    public void print(float f) {
    }

    public void print(double d) {
    }

    public synchronized void print(char[] s) {
    }

    public synchronized void print(String s) {
    }

    public void print(Object obj) {
    }

    public synchronized void println() {
    }

    public synchronized void println(boolean x) {
    }

    public synchronized void println(char x) {
    }

    public synchronized void println(int x) {
    }

    public synchronized void println(long x) {
    }

    public synchronized void println(float x) {
    }

    public synchronized void println(double x) {
    }

    public synchronized void println(char[] x) {
    }

    public synchronized void println(String x) {
    }

    public synchronized void println(Object x) {
    }
}
