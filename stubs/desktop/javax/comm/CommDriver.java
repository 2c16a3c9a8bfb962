/*
 * Stand-in for javax.comm (the Java Communications API is not served by Maven Central): only the
 * members that the project calls. A driver registers its ports with CommPortIdentifier.addPortName
 * and hands out the opened port.
 */
package javax.comm;

public interface CommDriver {

    /** Registers the driver's ports with CommPortIdentifier.addPortName. */
    void initialize();

    /** Opens the named port, or returns null when it can't. */
    CommPort getCommPort(String portName, int portType);

    /** Lists the names of the ports that the driver has now; the registry asks it on each listing. */
    String[] getCommPortIds();
}
