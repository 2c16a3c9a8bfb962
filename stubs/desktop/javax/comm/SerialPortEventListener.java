/*
 * Stand-in for javax.comm (not served by Maven Central): receives the events of a serial port.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

    void serialEvent(SerialPortEvent event);
}
