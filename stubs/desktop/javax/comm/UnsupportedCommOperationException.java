/*
 * Stand-in for javax.comm (not served by Maven Central): thrown when a port can't do what is asked.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException() {
    }

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
