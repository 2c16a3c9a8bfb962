/*
 * Stand-in for javax.comm (not served by Maven Central): thrown when a port is owned by another
 * application, or its driver can't open it.
 */
package javax.comm;

public class PortInUseException extends Exception {

    /** The application that owns the port. */
    public String currentOwner;

    PortInUseException(String currentOwner) {
        super("Port currently owned by " + currentOwner);
        this.currentOwner = currentOwner;
    }
}
