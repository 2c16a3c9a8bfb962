package com.sonyericsson.sdkme.proxy;

import javax.comm.SerialPort;

/**
 * Guesses what is attached to a serial port from the port's class
 * and its CTS, DSR, RI and CD signals.
 */
public final class SerialPortDetector
{
    private PortNameFilter[] portTypes = null;
    
    /**
     * Filters are tried in array order and the first class-name match wins, so order matters.
     */
    private static SerialPortDetector DEFAULT = new SerialPortDetector(new PortNameFilter[] {
            new PortNameFilter("Win32SerialPort",
                    new SignalMatcher[] {
                        new SignalMatcher("DCU-11", new int[] {1, 3, 5, 3}),
                        new SignalMatcher("Serial", new int[] {1, 3, 4, 4}),
                        new SignalMatcher("BOB(*)", new int[] {1, 3, 4, 4}),
                        new SignalMatcher("BT D-Link", new int[] {1, 1, 4, 1}),
                        new SignalMatcher("DSS SyncStation", new int[] {1, 4, 4, 4}),
                        new SignalMatcher("Moses (loopback)", new int[] {4, 4, 4, 1})
                    }),
            new PortNameFilter("InfraredSerialPort",
                    new SignalMatcher[] {
                        new SignalMatcher("IRDA", new int[] {2, 2, 2, 2})
                    }),
            new PortNameFilter("TCPCommPort",
                    new SignalMatcher[] {
                        new SignalMatcher("IRDA", new int[] {1, 1, 4, 1})
                    })
    });
    
    private SerialPortDetector(PortNameFilter[] portTypes)
    {
        this.portTypes = portTypes;
    }
    
    /**
     * Gets the signal state for the specified serial port
     * 
     * @param port The port to get the signal state from
     * @return A SignalState object describing the signal state of the port
     */
    public static SignalState identify(SerialPort port)
    {
        // identify always uses the DEFAULT table. A null port throws NullPointerException at
        // getClass().
        SerialPort serialPort = port;
        SerialPortDetector self = DEFAULT;
        String name = serialPort.getClass().getName();
        
        // First find the type of the specified class
        PortNameFilter filter = null;
        for (int i = 0; i < self.portTypes.length; i++)
        {
            if (self.portTypes[i].matchesName(name))
            {
                filter = self.portTypes[i];
                break;
            }
        }
        
        // The signals are read once, in CTS, DSR, RI, CD order, and every lookup below uses this
        // same snapshot.
        boolean[] signals = {
                serialPort.isCTS(),
                serialPort.isDSR(),
                serialPort.isRI(),
                serialPort.isCD()
        };
        
        SignalState state = null;
        
        // An unmatched class gets an "unknown:" name and null for all three name lists; callers
        // must handle the nulls.
        if (filter == null)
        {
            state = new SignalState("unknown:" + name, signals, null, null, null);
        }
        else
        {
            state = new SignalState(name, signals, filter.findPortNames(signals, 1),
                    filter.findPortNames(signals, 2),
                    filter.findPortNames(signals, 3));
        }
        
        return state;
    }
}
