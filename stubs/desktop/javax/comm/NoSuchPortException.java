/*
 * Stand-in for javax.comm (not served by Maven Central): thrown when no port has the name asked for.
 */
package javax.comm;

public class NoSuchPortException extends Exception {

    public NoSuchPortException() {
    }

    public NoSuchPortException(String message) {
        super(message);
    }
}
