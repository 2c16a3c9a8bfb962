/*
 * Stand-in for javax.comm (not served by Maven Central): an opened serial port of this machine,
 * handed on to jSerialComm. Reads with a receive timeout return 0 when nothing came in time.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

class NativeSerialPort extends SerialPort {

    private final com.fazecast.jSerialComm.SerialPort port;
    private int baudRate = 9600;
    private int dataBits = DATABITS_8;
    private int stopBits = STOPBITS_1;
    private int parity = PARITY_NONE;
    private int flowControl = FLOWCONTROL_NONE;
    private SerialPortEventListener listener;
    private int notifyMask = 0;
    private boolean cts, dsr, ri, cd;

    NativeSerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
    }

    public InputStream getInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                byte[] b = new byte[1];
                int n = read(b, 0, 1);
                return n == 1 ? (b[0] & 0xff) : n;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                int n = port.readBytes(b, len, off);
                if (n < 0) {
                    throw new IOException("Read failed on " + name);
                }
                return n;
            }

            public int available() {
                return Math.max(0, port.bytesAvailable());
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    int n = port.writeBytes(b, len, off);
                    if (n < 0) {
                        throw new IOException("Write failed on " + name);
                    }
                    off += n;
                    len -= n;
                }
            }
        };
    }

    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0)) {
            throw new UnsupportedCommOperationException("Receive timeout " + ms);
        }
    }

    public void disableReceiveTimeout() {
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getParity() {
        return parity;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        // Any stop-bit value other than STOPBITS_2 or STOPBITS_1_5 is taken as one stop bit here
        // instead of being refused, whereas javax.comm throws UnsupportedCommOperationException
        // for a wrongly given parameter.
        int stop = stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
                : stopBits == STOPBITS_1_5 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
                : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        // PARITY_NONE/ODD/EVEN have the same values in both libraries.
        if (!port.setComPortParameters(baudRate, dataBits, stop, parity)) {
            throw new UnsupportedCommOperationException("Parameters " + baudRate + "," + dataBits + "," + stopBits + "," + parity);
        }
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
        int flow = 0;
        if ((mode & FLOWCONTROL_RTSCTS_IN) != 0) {
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
        }
        if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0) {
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        }
        if ((mode & FLOWCONTROL_XONXOFF_IN) != 0) {
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        }
        if ((mode & FLOWCONTROL_XONXOFF_OUT) != 0) {
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        }
        if (!port.setFlowControl(flow)) {
            throw new UnsupportedCommOperationException("Flow control " + mode);
        }
        flowControl = mode;
    }

    public int getFlowControlMode() {
        return flowControl;
    }

    public void setDTR(boolean dtr) {
        if (dtr) {
            port.setDTR();
        } else {
            port.clearDTR();
        }
    }

    public void setRTS(boolean rts) {
        if (rts) {
            port.setRTS();
        } else {
            port.clearRTS();
        }
    }

    public void sendBreak(int millis) {
        port.setBreak();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        port.clearBreak();
    }

    public boolean isCTS() {
        return port.getCTS();
    }

    public boolean isDSR() {
        return port.getDSR();
    }

    public boolean isRI() {
        return port.getRI();
    }

    public boolean isCD() {
        return port.getDCD();
    }

    public synchronized void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
        cts = isCTS();
        dsr = isDSR();
        ri = isRI();
        cd = isCD();
        // Only the CTS, DSR, ring-indicator and carrier-detect lines are watched, so unlike
        // javax.comm this port never sends data-available, output-buffer-empty or line-error
        // events such as break or framing errors.
        port.addDataListener(new SerialPortDataListener() {
            public int getListeningEvents() {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CTS
                        | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DSR
                        | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_RING_INDICATOR
                        | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CARRIER_DETECT;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
                linesChanged();
            }
        });
    }

    /** Sends an event for each line that changed and that notification is on for. */
    private synchronized void linesChanged() {
        boolean[] now = {isCTS(), isDSR(), isRI(), isCD()};
        boolean[] old = {cts, dsr, ri, cd};
        int[] types = {SerialPortEvent.CTS, SerialPortEvent.DSR, SerialPortEvent.RI, SerialPortEvent.CD};
        cts = now[0];
        dsr = now[1];
        ri = now[2];
        cd = now[3];
        for (int i = 0; i < types.length; i++) {
            if (now[i] != old[i] && (notifyMask & (1 << i)) != 0 && listener != null) {
                listener.serialEvent(new SerialPortEvent(this, types[i], old[i], now[i]));
            }
        }
    }

    public void notifyOnCTS(boolean enable) {
        notifyOn(0, enable);
    }

    public void notifyOnDSR(boolean enable) {
        notifyOn(1, enable);
    }

    public void notifyOnRingIndicator(boolean enable) {
        notifyOn(2, enable);
    }

    public void notifyOnCarrierDetect(boolean enable) {
        notifyOn(3, enable);
    }

    private synchronized void notifyOn(int bit, boolean enable) {
        notifyMask = enable ? (notifyMask | (1 << bit)) : (notifyMask & ~(1 << bit));
    }

    public void close() {
        port.removeDataListener();
        port.closePort();
        listener = null;
        super.close();
    }
}
