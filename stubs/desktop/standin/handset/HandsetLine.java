/*
 * Part of the handset stand-in: the handset's end of its serial line. The PC reaches the handset
 * through a TCP comm port (proxy.tcpcommport); the handset takes the accepted TCP connection as
 * its serial port and registers it in the javax.comm registry, so that the project's own
 * ESLIPConnection and SerialSocketController can run the handset's side of the link.
 */
package standin.handset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

class HandsetLine extends SerialPort {

    private static final Map<String, HandsetLine> lines = new LinkedHashMap<String, HandsetLine>();
    private static int count = 0;

    private static final CommDriver DRIVER = new CommDriver() {
        public void initialize() {
        }

        public CommPort getCommPort(String portName, int portType) {
            synchronized (lines) {
                return lines.get(portName);
            }
        }

        public String[] getCommPortIds() {
            synchronized (lines) {
                return lines.keySet().toArray(new String[0]);
            }
        }
    };

    private final Socket socket;
    private final InputStream in;

    /** Registers the connection as serial port "handset-line-N" and returns the name. */
    static String register(Socket socket) throws IOException {
        HandsetLine line = new HandsetLine(socket);
        synchronized (lines) {
            line.name = "handset-line-" + (++count);
            lines.put(line.name, line);
        }
        CommPortIdentifier.addPortName(line.name, CommPortIdentifier.PORT_SERIAL, DRIVER);
        return line.name;
    }

    private HandsetLine(Socket socket) throws IOException {
        this.socket = socket;
        final InputStream raw = socket.getInputStream();
        in = new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                int n = read(b, 0, 1);
                return n == 1 ? (b[0] & 0xff) : n;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n;
                try {
                    n = raw.read(b, off, len);
                } catch (SocketTimeoutException e) {
                    return 0;
                }
                if (n == -1) {
                    // The PC hung up: for the handset, the cable is gone.
                    throw new IOException("The line is closed");
                }
                return n;
            }

            public int available() throws IOException {
                return raw.available();
            }
        };
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        try {
            socket.setSoTimeout(ms);
        } catch (SocketException e) {
            throw new UnsupportedCommOperationException(e.toString());
        }
    }

    public void disableReceiveTimeout() {
        try {
            socket.setSoTimeout(0);
        } catch (SocketException e) {
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
        synchronized (lines) {
            lines.remove(name);
        }
        super.close();
    }

    /**
     * The baud rate is fixed at 115200 and setSerialPortParams ignores its arguments, so these
     * getters never report a requested setting, unlike a javax.comm SerialPort, whose getters give
     * the parameters last set.
     */
    public int getBaudRate() {
        return 115200;
    }

    public int getDataBits() {
        return DATABITS_8;
    }

    public int getStopBits() {
        return STOPBITS_1;
    }

    public int getParity() {
        return PARITY_NONE;
    }

    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
    }

    public void setFlowControlMode(int flowcontrol) {
    }

    public int getFlowControlMode() {
        return FLOWCONTROL_NONE;
    }

    public void setDTR(boolean dtr) {
    }

    public void setRTS(boolean rts) {
    }

    public void sendBreak(int millis) {
    }

    public boolean isCTS() {
        return !socket.isClosed();
    }

    public boolean isDSR() {
        return !socket.isClosed();
    }

    public boolean isRI() {
        return false;
    }

    public boolean isCD() {
        return !socket.isClosed();
    }

    /**
     * The listener is dropped and no SerialPortEvent is ever sent, unlike javax.comm, where a
     * registered listener gets the events the notifyOn methods enable and a second registration
     * throws TooManyListenersException.
     */
    public void addEventListener(SerialPortEventListener listener) {
    }

    public void notifyOnCTS(boolean enable) {
    }

    public void notifyOnDSR(boolean enable) {
    }

    public void notifyOnRingIndicator(boolean enable) {
    }

    public void notifyOnCarrierDetect(boolean enable) {
    }
}
