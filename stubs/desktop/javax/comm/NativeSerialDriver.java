/*
 * Stand-in for javax.comm (not served by Maven Central): the driver of this machine's serial
 * ports, handed on to jSerialComm (com.fazecast:jSerialComm), which carries the natives.
 */
package javax.comm;

import java.util.ArrayList;
import java.util.List;

class NativeSerialDriver implements CommDriver {

    public void initialize() {
        getCommPortIds();
    }

    public CommPort getCommPort(String portName, int portType) {
        if (portType != CommPortIdentifier.PORT_SERIAL) {
            return null;
        }
        com.fazecast.jSerialComm.SerialPort port;
        try {
            port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
        } catch (RuntimeException e) {
            return null;
        }
        if (!port.openPort()) {
            return null;
        }
        return new NativeSerialPort(portName, port);
    }

    public String[] getCommPortIds() {
        List<String> names = new ArrayList<String>();
        com.fazecast.jSerialComm.SerialPort[] found;
        try {
            found = com.fazecast.jSerialComm.SerialPort.getCommPorts();
        } catch (RuntimeException | LinkageError e) {
            // No natives for this machine: no serial ports of its own.
            return new String[0];
        }
        for (com.fazecast.jSerialComm.SerialPort p : found) {
            names.add(p.getSystemPortName());
            CommPortIdentifier.addPortName(p.getSystemPortName(), CommPortIdentifier.PORT_SERIAL, this);
        }
        return names.toArray(new String[0]);
    }
}
