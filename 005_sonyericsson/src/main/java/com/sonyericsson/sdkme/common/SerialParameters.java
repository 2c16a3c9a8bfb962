/*
 * Holds the settings for a serial link and the proxy that runs over it, stored as strings and
 * small integer codes. Values usually come from a Properties set, such as the sdkme.properties
 * file that loadFromSdkHome reads. Each key goes through a parse or default helper that logs and
 * falls back when the key is absent or unrecognized. Text settings such as parity, flow control,
 * stop bits and segment size become integer codes, which toString and toSegmentSize turn back into
 * text or sizes.
 */
package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class contains properties needed for opening a serial comm
 * port and does not actually open a UI, proxy, or any other part
 */
public final class SerialParameters implements Cloneable {
    /**
     * Fetched in each constructor; every helper checks it for null before logging, so parsing
     * still works without a logger.
     */
    private Logger logger;
    private String interfaceName;
    private String interfaceAddress;
    private String atCommand;
    private String deviceName;
    private String deviceAddress;
    private int baudRate;
    /**
     * Input flow code from parseFlowControl: 0 none, 1 RTS/CTS, 4 Xon/Xoff.
     */
    private int flowControlIn;
    /**
     * Output flow code: 0 none, 2 RTS/CTS, 8 Xon/Xoff, so the two directions never share a nonzero
     * value.
     */
    private int flowControlOut;
    private int dataBits;
    /**
     * 1 and 2 mean one and two stop bits; 3 stands for 1.5, as set by parseStopBits.
     */
    private int stopBits;
    /**
     * 0 none, 1 odd, 2 even.
     */
    private int parity;
    private int receiveTimeout;
    private int readAtTimeout;
    private int pingTimeout;
    private int pingSstcpTimeout;
    /**
     * Code 1 to 7 for a maximum segment size of 64 to 4096, doubling at each step; toSegmentSize
     * converts it back.
     */
    private int segmentSizeCode;
    private boolean debug;
    private boolean autoStart;
    private boolean cablePullDisabled;

    /** create default SerialParameters */
    public SerialParameters() {
        // Gives interface COM1 at 921600 baud; the other settings are the constants set in the
        // private constructor.
        this("COM1", 921600, null, 0, 0, 8, 1, 0);
    }

    /**
     * Sets fixed defaults; interfaceAddress and deviceAddress are left null here.
     */
    private SerialParameters(String interfaceName, int baudRate, String deviceName, int flowControlIn, int flowControlOut, int dataBits, int stopBits, int parity) {
        logger = Logger.getLogger();
        this.interfaceName = interfaceName;
        this.atCommand = "AT*ESSTCP";
        this.baudRate = baudRate;
        this.deviceName = null;
        this.flowControlIn = 0;
        this.flowControlOut = 0;
        this.dataBits = 8;
        this.stopBits = 1;
        this.parity = 0;
        this.receiveTimeout = 2000;

        this.readAtTimeout = 500;
        // These defaults apply only to the no-argument path; the properties constructor uses its
        // own fallbacks (ping 2000, SSTCP ping 7000).
        this.pingTimeout = 3000;
        this.pingSstcpTimeout = 5000;

        this.segmentSizeCode = 2;//128
        this.debug = false;
        this.autoStart = false;
        this.cablePullDisabled = false;
    }

    /**
     * parse parameters from properties
     * <p>
     * PORT PARAMETERS
     * <br>interface name is 'comm'
     * <p>
     * PROXY PARAMETERS
     * <br>atCommand is 'jdm.start'
     * <br>receiveTimeout is 'timeout.proxy', default 2000ms
     * <br>pingTimeout is 'ping.time', default 2000ms
     * <br>pingSstcpTimeout is 'ping.time.sstcp', default 7000ms
     * <p>
     * SERIAL SETTINGS
     * <br>baudRate is 'baud', default 115200 bits/sec
     * <br>flowControlIn is 'flowcontrol.in', default None
     * <br>flowControlOut is 'flowcontrol.out', default None
     * <br>dataBits is 'databits', default 8
     * <br>stopBits is 'stopbits', default 1
     * <br>parity is 'parity', default None
     * <br>device address is 'setting.device.address'
     * <br>interface address is 'setting.interface.address'
     * @param properties contains parameters
     */
    public SerialParameters(Properties properties) {
        logger = Logger.getLogger();

        // A missing 'comm' key gives COM1 through stringOrDefault.
        setInterfaceName(properties.getProperty("comm"));
        // No default: a missing key leaves the address null.
        interfaceAddress = properties.getProperty("setting.interface.address");

        parseBaudRate(properties.getProperty("baud"));
        // The device name is never read from properties; it can only be set later with
        // setDeviceName.
        deviceName = null;
        deviceAddress = properties.getProperty("setting.device.address");

        parseFlowControlIn(properties.getProperty("flowcontrol.in"));
        parseFlowControlOut(properties.getProperty("flowcontrol.out"));

        parseParity(properties.getProperty("parity"));
        parseDataBits(properties.getProperty("databits"));
        parseStopBits(properties.getProperty("stopbits"));
        parseAtCommand(properties.getProperty("jdm.start"));

        // parseIntOrDefault trims the text, so " 2500 " gives 2500, while "abc" falls back to 2000
        // and logs at level 3 instead of 2.
        receiveTimeout = parseIntOrDefault(properties.getProperty("timeout.proxy"), 2000, "Using default proxy timeout: ");

        // Read from the 'timeout.readatcmd' key, with a fallback of 500.
        readAtTimeout = parseIntOrDefault(properties.getProperty("timeout.readatcmd"), 500, "Using default read AT timeout: ");

        pingTimeout = parseIntOrDefault(properties.getProperty("ping.time"), 2000, "Using default ping timeout: ");
        pingSstcpTimeout = parseIntOrDefault(properties.getProperty("ping.time.sstcp"), 7000, "Using default SSTCP ping timeout: ");

        String maxSegmentSize = properties.getProperty("segment.size");
        // A missing key is handled as if "256" had been given, so it ends as code 3.
        if (maxSegmentSize == null) {
            maxSegmentSize = "256";
            if( logger != null )
                logger.log("Unspecified MAX segment size, using: \"256\"", 2);
        }
        int sizecode = 3;//256
        // Matching is exact, so "1024" gives 5, but " 512" with a space or "300" falls to the else
        // branch and becomes code 3.
        if (maxSegmentSize.equals("64")) {
            sizecode = 1;
        } else if (maxSegmentSize.equals("128")) {
            sizecode = 2;
        } else if (maxSegmentSize.equals("256")) {
            sizecode = 3;
        } else if (maxSegmentSize.equals("512")) {
            sizecode = 4;
        } else if (maxSegmentSize.equals("1024")) {
            sizecode = 5;
        } else if (maxSegmentSize.equals("2048")) {
            sizecode = 6;
        } else if (maxSegmentSize.equals("4096")) {
            sizecode = 7;
        } else {
            if( logger != null )
                logger.log("Unrecognized MAX segment size setting: \"" + maxSegmentSize + "\", using: \"256\"", 2);
            sizecode = 3;//256
        }
        segmentSizeCode = sizecode;

        // Boolean.valueOf is true only for "true", ignoring case; a missing key or other text
        // gives false, so the cable pull listener stays enabled.
        cablePullDisabled = Boolean.valueOf(properties.getProperty("connectionproxy.disable_cable_pull_listener"));

        // Neither flag is read from properties.
        debug = false;
        autoStart = false;
    }

    /** create SerialParameters from '&lt;sdkhome&gt;/lib/sdkme.properties' */
    public static SerialParameters loadFromSdkHome() {
        // Falls back to a fixed directory when the sdkhome system property is unset.
        String sdkhome = System.getProperties().getProperty("sdkhome", "C:\\tmp_java");
        String propertiesString = sdkhome + "/lib/sdkme.properties";
        Properties loaded = new Properties();
        InputStream is = null;
        // A missing or unreadable file leaves the Properties empty or partly filled, so the
        // affected settings take their defaults and no exception reaches the caller.
        try {
            is = new FileInputStream(new File(propertiesString));
            loaded.load(is);
        } catch (IOException e) {
            //we'll be fine
        } finally {
            // Closing happens in finally so the stream is released even when load throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //we'll be fine
                }
            }
        }
        return new SerialParameters(loaded);
    }

    /** copy of all settings except the interface and device addresses */
    @Override
    public final Object clone() {
        // Starts from the no-argument constructor, which fetches a logger of its own, then
        // overwrites each copied field.
        SerialParameters copy = new SerialParameters();
        copy.interfaceName = interfaceName;
        copy.baudRate = baudRate;
        copy.deviceName = deviceName;
        copy.flowControlIn = flowControlIn;
        copy.flowControlOut = flowControlOut;
        copy.parity = parity;
        copy.dataBits = dataBits;
        copy.stopBits = stopBits;
        copy.atCommand = atCommand;
        copy.receiveTimeout = receiveTimeout;
        copy.readAtTimeout = readAtTimeout;
        copy.pingTimeout = pingTimeout;
        copy.pingSstcpTimeout = pingSstcpTimeout;
        copy.segmentSizeCode = segmentSizeCode;
        copy.debug = debug;
        copy.autoStart = autoStart;
        copy.cablePullDisabled = cablePullDisabled;
        return copy;
    }

    @Override
    public final String toString() {
        // Maps codes back to the text the parse methods accept, so stopBits 3 prints "1.5". Codes
        // outside the known sets print as defaults, so an unknown segment code shows "256".
        // cablePull prints the inverse of cablePullDisabled.
        return "SerialParameters" + " interface name=" + interfaceName
                + " interface address=" + interfaceAddress
                + " atCmd=" + atCommand
                + " baud=" + baudRate
                + " device name=" + deviceName
                + " device address=" + deviceAddress
                + " flowIn=" + flowControlName(flowControlIn) + " flowOut=" + flowControlName(flowControlOut)
                + " data=" + (dataBits == 5 ? "5" : dataBits == 6 ? "6" : dataBits == 7 ? "7" : dataBits == 8 ? "8" : "8")
                + " stop=" + (stopBits == 1 ? "1" : stopBits == 3 ? "1.5" : stopBits == 2 ? "2" : "1")
                + " parity=" + (parity == 0 ? "None" : parity == 1 ? "Odd" : parity == 2 ? "Even" : "None")
                + " cablePull=" + !cablePullDisabled
                + " rcvTO=" + receiveTimeout
                + " pingTO=" + pingTimeout
                + " pingSSTCPTO=" + pingSstcpTimeout
                + " readAtTO=" + readAtTimeout
                + " maxSegSz=" + (segmentSizeCode == 1 ? "64" : segmentSizeCode == 2 ? "128" : segmentSizeCode == 3 ? "256" : segmentSizeCode == 4 ? "512" : segmentSizeCode == 5 ? "1024" : segmentSizeCode == 6 ? "2048" : segmentSizeCode == 7 ? "4096" : "256")
                + " debug=" + debug
                + " autoStart=" + autoStart;
    }

    public final String getInterfaceName() {
        return interfaceName;
    }

    public final void setInterfaceName(String interfaceName) {
        // Only null is replaced by COM1; an empty string is stored as is.
        this.interfaceName = stringOrDefault(interfaceName, "COM1", "Using default com port: ");
    }

    public final void setInterfaceAddress(String interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    public final int getBaudRate() {
        return baudRate;
    }

    public final void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public final void parseBaudRate(String baudString) {
        // For example, "9600" gives 9600 and null gives 115200; unparseable text also gives
        // 115200.
        baudRate = parseIntOrDefault(baudString, 115200, "Using default baud rate: ");
    }

    public final String getDeviceName() {
        return deviceName;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public final String getDeviceAddress() {
        return deviceAddress;
    }

    public final void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public final int getFlowControlIn() {
        return flowControlIn;
    }

    public final void parseFlowControlIn(String flowIn) {
        // Passing true selects the input codes 1 and 4.
        flowControlIn = parseFlowControl(flowIn, "None", true);
    }

    public final int getFlowControlOut() {
        return flowControlOut;
    }

    public final void parseFlowControlOut(String flowOut) {
        // Passing false selects the output codes 2 and 8.
        flowControlOut = parseFlowControl(flowOut, "None", false);
    }

    public final int getDataBits() {
        return dataBits;
    }

    public final void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public final void parseDataBits(String dataBitsString) {
        String setting = "8";
        // Null is handled as "8", with a log entry.
        if (dataBitsString == null) {
            if( logger != null )
                logger.log("Unspecified data bits, using: \"" + setting + "\"", 2);
            dataBitsString = setting;
        }
        // Exact match, so "8 " with a trailing space is unrecognized and still gives 8, with a log
        // entry.
        if (dataBitsString.equals("5")) {
            dataBits = 5;
        } else if (dataBitsString.equals("6")) {
            dataBits = 6;
        } else if (dataBitsString.equals("7")) {
            dataBits = 7;
        } else if (dataBitsString.equals("8")) {
            dataBits = 8;
        } else {
            dataBits = 8;
            if( logger != null )
                logger.log("Unrecognized data bits setting: \"" + dataBitsString + "\", using: \"8\"", 2);
        }
    }

    public final int getStopBits() {
        return stopBits;
    }

    public final void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public final void parseStopBits(String stopBitsString) {
        String setting = "1";
        if (stopBitsString == null) {
            if( logger != null )
                logger.log("Unspecified stop bits, using: \"" + setting + "\"", 2);
            stopBitsString = setting;
        }
        // Exact text match; "1.5" maps to 3 to keep it apart from the whole values 1 and 2.
        if (stopBitsString.equals("1")) {
            stopBits = 1;
        } else if (stopBitsString.equals("1.5")) {
            stopBits = 3;
        } else if (stopBitsString.equals("2")) {
            stopBits = 2;
        } else {
            stopBits = 1;
            if( logger != null )
                logger.log("Unrecognized stop bits setting: \"" + stopBitsString + "\", using: \"1\"", 2);
        }
    }

    public final int getParity() {
        return parity;
    }

    public final void setParity(int parity) {
        this.parity = parity;
    }

    public final void parseParity(String parityString) {
        String setting = "None";
        if (parityString == null) {
            if( logger != null )
                logger.log("Unspecified parity setting, using: \"" + setting + "\"", 2);
            parityString = setting;
        }
        // Case-insensitive, so "even" gives 2 and "ODD" gives 1.
        if (parityString.equalsIgnoreCase("None")) {
            parity = 0;
        } else if (parityString.equalsIgnoreCase("Even")) {
            parity = 2;
        } else if (parityString.equalsIgnoreCase("Odd")) {
            parity = 1;
        } else {
            parity = 0;
            if( logger != null )
                logger.log("Unrecognized parity setting: \"" + parityString + "\", using: \"None\"", 2);
        }
    }

    public final String getAtCommand() {
        return atCommand;
    }

    public final void parseAtCommand(String atCmd) {
        // Only null is replaced; any other text, empty included, becomes the AT command.
        atCommand = stringOrDefault(atCmd, "AT*ESSTCP", "Using default AT command: ");
    }

    public final int getReceiveTimeout() {
        return receiveTimeout;
    }

    public final int getReadAtTimeout() {
        return readAtTimeout;
    }

    public final int getPingTimeout() {
        return pingTimeout;
    }

    public final int getPingSstcpTimeout() {
        return pingSstcpTimeout;
    }

    public final void setPingSstcpTimeout(int v) {
        pingSstcpTimeout = v;
    }

    public final int getSegmentSizeCode() {
        return segmentSizeCode;
    }

    public final boolean isCablePullDisabled() {
        return cablePullDisabled;
    }

    /**
     * Null gives the default and logs at level 2; text that fails Integer.parseInt after trimming
     * gives the default and logs at level 3. A negative or zero number is returned as parsed.
     */
    private int parseIntOrDefault(String s, int defaultValue, String warningMessage) {
        int value;
        if (s == null) {
            value = defaultValue;
            if( logger != null )
                logger.log(warningMessage + "\"" + defaultValue + "\"", 2);
        } else {
            try {
                value = Integer.parseInt(s.trim());
            } catch (NumberFormatException ex) {
                value = defaultValue;
                if( logger != null )
                    logger.log(warningMessage + "\"" + defaultValue + "\"", 3);
            }
        }
        return value;
    }

    /**
     * Only null is replaced by the default; the warning carries the default in quotes.
     */
    private String stringOrDefault(String s, String defaultString, String warningMessage) {
        if (s == null) {
            if( logger != null )
                logger.log(warningMessage + "\"" + defaultString + "\"", 2);
            return defaultString;
        }
        return s;
    }

    /**
     * The in flag selects the direction's code; null is handled as defaultFlow, and unknown text
     * such as "hardware" gives 0.
     */
    private int parseFlowControl(String flowString, String defaultFlow, boolean in) {
        if (flowString == null) {
            flowString = defaultFlow;
            if( logger != null )
                logger.log("Unspecified flow control setting, using: \"" + defaultFlow + "\"", 2);
        }
        if (flowString.equalsIgnoreCase("None")) {
            return 0;
        } else if (flowString.equalsIgnoreCase("Xon/Xoff")) {
            return in? 4: 8;
        } else if (flowString.equalsIgnoreCase("RTS/CTS")) {
            return in? 1: 2;
        } else {
            if( logger != null )
                logger.log("Unrecognized flow control setting: \"" + flowString + "\", using: \"None\"", 2);
            return 0;
        }
    }

    /**
     * Both direction codes of a method map to the same name, so toString shows the method but not
     * the direction.
     */
    private static String flowControlName(int flow) {
        switch (flow) {
            case 1: return "RTS/CTS";
            case 2: return "RTS/CTS";
            case 4: return "Xon/Xoff";
            case 8: return "Xon/Xoff";
            default: return "None";
        }
    }

    /**
     * Inverse of the table in the properties constructor, so code 4 gives 512; an unknown code
     * returns 0, not the 256 that toString prints.
     */
    public static int toSegmentSize(int segmentSizeCode) {
        switch (segmentSizeCode) {
            case 1: return 64;
            case 2: return 128;
            case 3: return 256;
            case 4: return 512;
            case 5: return 1024;
            case 6: return 2048;
            case 7: return 4096;
            default: return 0;
        }
    }
}
