/*
 * Holds one set of serial-link and proxy settings as plain fields, and converts between the text
 * found in a properties file and the integer codes kept in those fields. Values arrive either
 * through the positional constructor, which also fills hard-coded proxy defaults, or through the
 * Properties constructor, which passes each raw property through a string setter. Those setters
 * call the private string-to-code helpers, which log and substitute a default when a value is
 * missing or unrecognised. The code-to-string helpers run the other way for toString and the
 * string getters. getDefaultSerialParameters builds an instance from the properties file found
 * under the sdkhome system property.
 */
package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

//----------------------------------------------------------
/**
 * Plain old data that stores serial port settings.
 * <P>
 * Object can be initialized with property file.
 * 
 */
public class SerialParameters
    implements Cloneable
{
    //----------------------------------------------------------
    // Constants
    //----------------------------------------------------------
     
    /** Maximum segment size: 64 bytes */
    public static final int MAX_SIZE_FIRST = 1;

    /** Maximum segment size: 64 bytes */
    public static final int MAX_SIZE_64 = 1;

    /** Maximum segment size: 128 bytes */
    public static final int MAX_SIZE_128 = 2;

    /** Maximum segment size: 256 bytes */
    public static final int MAX_SIZE_256 = 3;

    /** Maximum segment size: 512 bytes */
    public static final int MAX_SIZE_512 = 4;

    /** Maximum segment size: 1024 bytes */
    public static final int MAX_SIZE_1024 = 5;

    /** Maximum segment size: 2048 bytes */
    public static final int MAX_SIZE_2048 = 6;

    /** Maximum segment size: 4096 bytes */
    public static final int MAX_SIZE_4096 = 7;

    /** Maximum segment size */
    public static final int MAX_SIZE_LAST = 7;

    /** SSTCP connector used by SSTCP control protocol */
    public static final int SSTCP_CONTROL_CHANNEL = 0x05;

    //----------------------------------------------------------
    // Member data
    //----------------------------------------------------------

    /** String COM1 .. COM... */
    private String interfaceName;

    /** Network interface address */
    private String interfaceAddress;

    /** Device name */
    private String deviceName;

    /** Device address - Needed for bluetooth proxy */
    private String deviceAddress;

    /** Integer */
    private int baudRate;

    /** Flow control in: 0 = None, 1 = RTS/CTS, 4 = Xon/Xoff */
    private int flowControlIn;

    /** Flow control out: 0 = None, 2 = RTS/CTS, 8 = Xon/Xoff */
    private int flowControlOut;

    /** Integer representing databits: 5, 6, 7 or 8 */
    private int databits;

    /** Integer representing stop bits: 1, 2 or 3 (1.5 stop bits) */
    private int stopbits;

    /** Parity: 0 = None, 1 = Odd, 2 = Even */
    private int parity;

    /** Response AT Command string */
    private String atCommand;

    /** Receive timeout in millisec */
    private int receiveTimeout;

    /** Read AT command timeout in millisec */
    private int readAtCmdTimeout;

    /** Ping interval in millisec */
    private int pingInterval;

    /** Ping interval in millisec for SSTCP*/
    private int pingIntervalSSTCP;

    /** Maximum SSTCP packet size */
    private int maximumSegmentSize;

    /** If true, debug messages are printed */
    private boolean debug;

    /** If true, enable auto start */
    private boolean autoStart;


    /** If true, cable pull events are not picked up.*/
    private boolean disableCablePullListener;

    //----------------------------------------------------------
    // Private data
    //----------------------------------------------------------
    /** Logger */
    private Logger logger = Logger.getLogger();

    //----------------------------------------------------------
    // Public methods
    //----------------------------------------------------------
    /** Constructor. */
    public SerialParameters()
    {
        // Chains to the full constructor: COM1 at 921600 baud, no device name, no flow control in
        // either direction, 8 data bits, 1 stop bit and parity code 0 (None).
        this("COM1", 921600, null, 0, 0, 8, 1, 0);
    }

    /** Constructor. */
    public SerialParameters(
            String name,
            int baud,
            String deviceName,
            int flowIn,
            int flowOut,
            int dataBits,
            int stopBits,
            int parity)
    {
        // Serial settings
        this.interfaceName = name;
        // The start command is fixed here and is not taken from the arguments; only setATCommand
        // replaces it.
        this.atCommand = "AT*ESSTCP";
        this.baudRate = baud;
        this.deviceName = deviceName;
        this.flowControlIn = flowIn;
        this.flowControlOut = flowOut;
        this.databits = dataBits;
        this.stopbits = stopBits;
        this.parity = parity;

        // Proxy settings
        this.receiveTimeout = 2000;
        // All timing values are milliseconds: 2000 ms receive timeout, 500 ms for reading the AT
        // reply, 3000 ms ping interval and 5000 ms SSTCP ping interval.
        this.readAtCmdTimeout = 500;
        this.pingInterval = 3000;
        this.pingIntervalSSTCP = 5000;
        // Stores the size code 2, not a byte count; maxSegSizeToInt turns code 2 back into 128
        // bytes.
        this.maximumSegmentSize = MAX_SIZE_128;

        // Interface and device addresses are not assigned by this constructor and so stay null.
        this.debug = false;
        this.autoStart = false;
        this.disableCablePullListener = false;
    }

    /**
     * Builds the settings from a Properties object, one key per field. A missing key reaches its
     * setter as null, which logs and picks the default that setter names. Field initializers run
     * before this body, so the logger is already set when the setters use it. Only deviceName,
     * debug and autoStart are fixed here rather than read.
     */
    public SerialParameters(Properties config)
    {
        this.setInterfaceName(config.getProperty("comm"));
        this.setInterfaceAddress(config.getProperty("setting.interface.address"));
        // Example: baud="115200 " parses to 115200 after trimming, while baud="fast" is logged at
        // level 3 and also gives 115200.
        this.setBaudRate(config.getProperty("baud"));
        this.setDeviceName(null);
        // Both address setters store the text as read, so a missing key leaves the field null and
        // writes no log entry.
        this.setDeviceAddress(config.getProperty("setting.device.address"));
        this.setFlowControlIn(config.getProperty("flowcontrol.in"));
        this.setFlowControlOut(config.getProperty("flowcontrol.out"));
        this.setParity(config.getProperty("parity"));
        this.setDatabits(config.getProperty("databits"));
        this.setStopbits(config.getProperty("stopbits"));
        // When the jdm.start key is absent the command falls back to AT*ESSTCP.
        this.setATCommand(config.getProperty("jdm.start"));
        this.setReceiveTimeout(config.getProperty("timeout.proxy"));
        this.setReadAtCmdTimeout(config.getProperty("timeout.readatcmd"));
        this.setPingInterval(config.getProperty("ping.time"));
        // Defaults here differ from the positional constructor: a missing ping.time gives 2000 ms
        // and a missing ping.time.sstcp gives 7000 ms.
        this.setPingIntervalSSTCP(config.getProperty("ping.time.sstcp"));
        // The property holds a byte count such as 512, which is turned into its size code (4); a
        // missing or unlisted value gives code 3 (256 bytes).
        this.setMaximumSegmentSize(config.getProperty("segment.size"));
        // A missing key leaves the cable pull listener enabled.
        this.setDisableCablePullListener(config.getProperty("connectionproxy.disable_cable_pull_listener"));

        // Non-configurable
        this.debug = false;
        this.autoStart = false;
    }

    /**
     * Reads the properties file at <sdkhome>/lib/sdkme.properties, where sdkhome comes from the
     * system property of that name, with a fixed fallback path. Any IOException, including a
     * missing file, is swallowed, so the result is then built from an empty Properties and every
     * field takes its setter's default.
     */
    public static SerialParameters getDefaultSerialParameters()
    {
        Properties properties = System.getProperties();
        String sdkhome = properties.getProperty("sdkhome", "C:\\tmp_java");
        String configFile = sdkhome + "/lib/sdkme.properties";

        Properties settings = new Properties();
        FileInputStream in = null;
        try
        {
            in = new FileInputStream(new File(configFile));
            settings.load(in);
        }
        catch (IOException ignored) { }
        finally
        {
            // The stream is null when opening failed, so only an opened stream is closed; a
            // failure while closing is ignored as well.
            if (in != null)
            {
                try { in.close(); } catch (IOException ignored) { }
            }
        }

        return new SerialParameters(settings);
    }

    /**
     * Makes a copy of this object.
     */
    public Object clone()
    {
        // Builds the copy through the no-argument constructor instead of Object.clone, then
        // overwrites every field, so the copy gets its own logger from Logger.getLogger(). Strings
        // are immutable, so the shared references keep the copy independent of later setter calls
        // on the original. A newly added field needs a line here, or the copy keeps the
        // constructor default.
        SerialParameters c = new SerialParameters();
        c.interfaceName = this.interfaceName;
        c.interfaceAddress = this.interfaceAddress;
        c.baudRate = this.baudRate;
        c.deviceName = this.deviceName;
        c.deviceAddress = this.deviceAddress;
        c.flowControlIn = this.flowControlIn;
        c.flowControlOut = this.flowControlOut;
        c.parity = this.parity;
        c.databits = this.databits;
        c.stopbits = this.stopbits;
        c.atCommand = this.atCommand;
        c.receiveTimeout = this.receiveTimeout;
        c.readAtCmdTimeout = this.readAtCmdTimeout;
        c.pingInterval = this.pingInterval;
        c.pingIntervalSSTCP = this.pingIntervalSSTCP;
        c.maximumSegmentSize = this.maximumSegmentSize;
        c.debug = this.debug;
        c.autoStart = this.autoStart;
        c.disableCablePullListener = this.disableCablePullListener;
        return c;
    }

    public String toString()
    {
        // Codes are rendered through the private helpers, which show unknown codes as their
        // defaults. cablePull prints the inverse of disableCablePullListener, so true means the
        // listener is active.
        return "SerialParameters" +
                " interface name=" + this.interfaceName +
                " interface address=" + this.interfaceAddress +
                " atCmd=" + this.atCommand +
                " baud=" + this.baudRate +
                " device name=" + this.deviceName +
                " device address=" + this.deviceAddress +
                " flowIn=" + flowToString(this.flowControlIn) +
                " flowOut=" + flowToString(this.flowControlOut) +
                " data=" + databitsToString(this.databits) +
                " stop=" + stopbitsToString(this.stopbits) +
                " parity=" + parityToString(this.parity) +
                " cablePull=" + !this.disableCablePullListener +
                " rcvTO=" + this.receiveTimeout +
                " pingTO=" + this.pingInterval +
                " pingSSTCPTO=" + this.pingIntervalSSTCP +
                " readAtTO=" + this.readAtCmdTimeout +
                " maxSegSz=" + maxSegSizeToString(this.maximumSegmentSize) +
                " debug=" + this.debug +
                " autoStart=" + this.autoStart;
    }

    //----------------------------------------------------------
    // Mutators and accessors
    //----------------------------------------------------------
    
    /** Returns the string representation of com port: COM1 ... */
    public String getInterfaceName()
    {
        return this.interfaceName;
    }

    /** Sets the string representation of com port: COM1 ... */
    public void setInterfaceName(String name)
    {
        // A null name is logged at level 2 and gives COM1; any non-null text, even empty, is kept
        // as is.
        this.interfaceName = propertyToString(
            name, "COM1", "Using default com port: ");
    }

    /** Returns the string representation of network address. */
    public String getInterfaceAddress()
    {
        return this.interfaceAddress;
    }

    /** Sets the string representation of network address. */
    public void setInterfaceAddress(String networkAddr)
    {
        this.interfaceAddress = networkAddr;
    }

    /** Returns the integer representation of baud rate. */
    public int getBaudRate()
    {
        return this.baudRate;
    }

    /** Returns the String representation of baud rate. */
    public String getBaudRateString()
    {
        return Integer.toString(this.baudRate);
    }

    /** Sets baudRate. */
    public void setBaudRate(int baudRate)
    {
        this.baudRate = baudRate;
    }

    /** Sets baudrate as String.  */
    public void setBaudRate(String baud)
    {
        // Null or unparsable text yields 115200, not the 921600 that the no-argument constructor
        // passes.
        this.baudRate =
            propertyToInt(baud, 115200, "Using default baud rate: ");
    }

    /**
     * Returns the device name.
     */
    public String getDeviceName()
    {
        return this.deviceName;
    }

    public void setDeviceName(String str)
    {
        this.deviceName = str;
    }


    /** Device address - Needed for bluetooth proxy */
    public String getDeviceAddress()
    {
        return this.deviceAddress;
    }

    /** Device address - Needed for bluetooth proxy */
    public void setDeviceAddress(String str)
    {
        this.deviceAddress = str;
    }

    /** Return flow control in. */
    public int getFlowControlIn()
    {
        return this.flowControlIn;
    }
    
    /** Return flow control in. */
    public String getFlowControlInString()
    {
        // Both inbound codes (1 and 4) and outbound codes (2 and 8) decode to their names, so one
        // helper serves both directions.
        return flowToString(this.flowControlIn);
    }

    /** Sets flow control in. */
    public void setFlowControlIn(int flowControlIn)
    {
        this.flowControlIn = flowControlIn;
    }

    /** Sets flow control in. */
    public void setFlowControlIn(String flowControlIn)
    {
        // The true flag selects the inbound codes: RTS/CTS maps to 1 and Xon/Xoff maps to 4.
        this.flowControlIn = stringToFlow(
            flowControlIn, "None", true);
    }

    /** Return flow control out. */
    public int getFlowControlOut()
    {
        return this.flowControlOut;
    }

    /** Return flow control out. */
    public String getFlowControlOutString()
    {
        return flowToString(this.flowControlOut);
    }

    /** Sets flow control out. */
    public void setFlowControlOut(int flowControlOut)
    {
        this.flowControlOut = flowControlOut;
    }

    /** Sets flow control. */
    public void setFlowControlOut(String flowControlOut)
    {
        // The false flag selects the outbound codes: RTS/CTS maps to 2 and Xon/Xoff maps to 8.
        this.flowControlOut = stringToFlow(
            flowControlOut, "None", false);
    }

    /** Returns the number of data bits. */
    public int getDatabits()
    {
        return this.databits;
    }

    /** Returns the number of data bits. */
    public String getDatabitsString()
    {
        // Any value outside 5 to 8 is reported as 8, which is the same fallback the string setter
        // uses.
        switch (this.databits) {
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            default:
                return "8";
        }
    }


    /** Sets the number of data bits. */
    public void setDatabits(int databits)
    {
        this.databits = databits;
    }

    /** Sets the number of data bits. */
    public void setDatabits(String databits)
    {
        this.databits = stringToDatabits(databits, "8");
    }

    /** Returns the number of stop bits. */
    public int getStopbits()
    {
        return this.stopbits;
    }

    /** Returns the number of stop bits as String. */
    public String getStopbitsString()
    {
        // Code 3 stands for one and a half stop bits; unknown codes are reported as 1.
        switch (this.stopbits) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "1.5";
            default:
                return "1";
        }
    }

    /** Sets the number of stop bits. */
    public void setStopbits(int stopbits)
    {
        this.stopbits = stopbits;
    }

    /** Sets the number of stop bits. */
    public void setStopbits(String stopbits)
    {
        // Only the exact texts 1, 1.5 and 2 are recognised, and 1.5 is stored as code 3.
        this.stopbits = stringToStopbits(stopbits, "1");
    }

    /** Returns the parity as integer: None, Odd, Even. */
    public int getParity()
    {
        return this.parity;
    }

    /** Returns the parity as String: None, Odd, Even. */
    public String getParityString()
    {
        // Unknown codes show as None, which is the same fallback stringToParity uses.
        switch (this.parity) {
            case 0:
                return "None";
            case 1:
                return "Odd";
            case 2:
                return "Even";
            default:
                return "None";
        }
    }

    /** Sets parity: None, Odd, Even. */
    public void setParity(int parity)
    {
        this.parity = parity;
    }

    /** Sets parity: None, Odd, Even. */
    public void setParity(String parity)
    {
        this.parity = stringToParity(parity, "None");
    }

    /** Returns the AT command. */
    public String getATCommand()
    {
        return this.atCommand;
    }

    /** Stream Start command. */
    public void setATCommand(String cmd)
    {
        // A null command is logged and replaced by AT*ESSTCP, the value the positional constructor
        // also sets.
        this.atCommand = propertyToString(cmd, "AT*ESSTCP",
                                          "Using default AT command: ");
    }

    /**
     * Receive timeout in millisec.
     * 
     * @return Receive timeout.
     */
    public int getReceiveTimeout()
    {
        return this.receiveTimeout;
    }

    /** Receive timeout in millisec. */
    public void setReceiveTimeout(int timeout)
    {
        this.receiveTimeout = timeout;
    }

    /** Receive timeout in millisec. */
    public void setReceiveTimeout(String timeout)
    {
        // Null or unparsable text yields 2000 ms, the same value the positional constructor sets.
        this.receiveTimeout =
            propertyToInt(timeout, 2000, "Using default proxy timeout: ");
    }

    /**
     * Read AT Command timeout in millisec.
     * 
     * @return Read AT Command timeout.
     */
    public int getReadAtCmdTimeout()
    {
        return this.readAtCmdTimeout;
    }

    /** Read AT Command timeout in millisec. */
    public void setReadAtCmdTimeout(int timeout)
    {
        this.readAtCmdTimeout = timeout;
    }

    /** Read AT Command timeout in millisec. */
    public void setReadAtCmdTimeout(String timeout)
    {
        // Null or unparsable text yields 500 ms, the same value the positional constructor sets.
        this.readAtCmdTimeout =
            propertyToInt(timeout, 500, "Using default read AT timeout: ");
    }

    /**
     * Ping interval in millisec.
     *
     * @return Ping interval.
     */
    public int getPingInterval()
    {
        return this.pingInterval;
    }

    /** Ping interval in millisec. */
    public void setPingInterval(String timeout)
    {
        // Missing or unparsable text gives 2000 ms here, while the positional constructor starts
        // at 3000 ms; this field has no int setter.
        this.pingInterval =
            propertyToInt(timeout, 2000, "Using default ping timeout: ");
    }

    /**
     * SSTCP ping interval in millisec.
     *
     * @return SSTCP ping interval.
     */
    public int getPingIntervalSSTCP()
    {
        return this.pingIntervalSSTCP;
    }

    /** SSTCP ping interval in millisec. */
    public void setPingIntervalSSTCP(int timeout)
    {
        this.pingIntervalSSTCP = timeout;
    }

    /** SSTCP ping interval in millisec. */
    public void setPingIntervalSSTCP(String timeout)
    {
        // Missing or unparsable text gives 7000 ms here, while the positional constructor starts
        // at 5000 ms.
        this.pingIntervalSSTCP =
            propertyToInt(timeout, 7000, "Using default SSTCP ping timeout: ");
    }

    /** Get maximum SSTCP packet size. */
    public int getMaximumSegmentSize()
    {
        return this.maximumSegmentSize;
    }

    /** Set maximum SSTCP packet size. */
    public void setMaximumSegmentSize(int size)
    {
        // Accepts only codes 1 to 7. A byte count such as 256 is rejected with
        // IllegalArgumentException and must first go through intToMaxSegSize, which turns 256 into
        // code 3.
        if (size < MAX_SIZE_FIRST || size > MAX_SIZE_LAST) {
            throw new IllegalArgumentException("size = " + size +
                    " out of range (" + MAX_SIZE_FIRST + " ... " +
                    MAX_SIZE_LAST + ")");
        }
        this.maximumSegmentSize = size;
    }

    /** Set maximum SSTCP packet size. */
    public void setMaximumSegmentSize(String size)
    {
        // Unlike the int overload, this never throws: unknown text is logged and mapped to code 3
        // (256 bytes).
        this.maximumSegmentSize =
            stringToMaxSegSize(size, "256");
    }

    public boolean isDisableCablePullListener()
    {
        return disableCablePullListener;
    }

    public void setDisableCablePullListener(boolean disableCablePullListener)
    {
        this.disableCablePullListener = disableCablePullListener;
    }

    public void setDisableCablePullListener(String disable)
    {
        // Boolean.valueOf returns true only for the text true in any letter case, and false for
        // null or any other text.
        this.disableCablePullListener = Boolean.valueOf(disable).booleanValue();
    }

    //----------------------------------------------------------
    // Private methods
    //----------------------------------------------------------
    private int propertyToInt(String s, int defaultVal, String msg)
    {
        // Null means the key was absent and is logged at level 2, while unparsable text is logged
        // at level 3; both paths return the default.
        if (s == null) {
            // Each helper checks the logger for null before use; the field is assigned from
            // Logger.getLogger() during field initialization.
            if (this.logger != null) {
                this.logger.log(msg + "\"" + defaultVal + "\"", 2);
            }
            return defaultVal;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 500 " gives 500, but "500ms" fails to
            // parse and falls back to the default.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e) {
            if (this.logger != null) {
                this.logger.log(msg + "\"" + defaultVal + "\"", 3);
            }
            return defaultVal;
        }
    }

    private String propertyToString(
            String s, String defaultVal, String msg)
    {
        // Only null triggers the default; an empty string is returned unchanged.
        if (s == null) {
            if (this.logger != null) {
                this.logger.log(msg + "\"" + defaultVal + "\"", 2);
            }
            return defaultVal;
        }
        return s;
    }

    private int stringToFlow(String s, String defaultValue, boolean in)
    {
        // A null setting is replaced by the default text and then decoded by the matching below,
        // so the default has to be one of the recognised names.
        if (s == null) {
            s = defaultValue;
            if (this.logger != null) {
                this.logger.log(
                   "Unspecified flow control setting, using: \"" + s + "\"",
                   2);
            }
        }
        
        // Names match ignoring case, so "xon/xoff" works, and the same name gives a different code
        // for each direction.
        if (s.equalsIgnoreCase("None")) {
            return 0;
        }
        else if (s.equalsIgnoreCase("Xon/Xoff")) {
            if (in) {
                return 4;
            }
            else {
                return 8;
            }
        }
        else if (s.equalsIgnoreCase("RTS/CTS")) {
            if (in) {
                return 1;
            }
            else {
                return 2;
            }
        }
        else {
            // Unrecognised text falls back to 0 (None) in both directions.
            if (this.logger != null) {
                this.logger.log(
                   "Unrecognized flow control setting: \"" + s +
                   "\", using: \"None\"",
                   2);
            }
            return 0;
        }
    }

    /**
     * Package-visible rather than private; it maps the codes of both directions back to their
     * shared name, and unknown codes to None.
     */
    String flowToString(int n)
    {
        switch (n) {
            case 0:
                return "None";
            case 8:
                return "Xon/Xoff";
            case 4:
                return "Xon/Xoff";
            case 1:
                return "RTS/CTS";
            case 2:
                return "RTS/CTS";
            default:
                return "None";
        }
    }

    private int stringToParity(String s, String defaultValue)
    {
        if (s==null) {
            s = defaultValue;
            if (this.logger != null) {
                this.logger.log(
                    "Unspecified parity setting, using: \"" + s + "\"",
                    2);
            }
        }

        // Matching ignores case; Odd is code 1 and Even is code 2, the same codes that
        // parityToString and getParityString decode.
        if (s.equalsIgnoreCase("None")) {
            return 0;
        }
        else if (s.equalsIgnoreCase("Even")) {
            return 2;
        }
        else if (s.equalsIgnoreCase("Odd")) {
            return 1;
        }
        else {
            if (this.logger != null) {
                this.logger.log(
                    "Unrecognized parity setting: \"" + s + "\", using: \"None\"",
                    2);
            }
            return 0;
        }
    }

    private String parityToString(int n)
    {
        switch (n) {
            case 0:
                return "None";
            case 1:
                return "Odd";
            case 2:
                return "Even";
            default:
                return "None";
        }
    }

    private int stringToDatabits(String s, String defaultValue)
    {
        if (s==null) {
            s = defaultValue;
            if (this.logger != null) {
                this.logger.log(
                    "Unspecified data bits, using: \"" + s + "\"",
                    2);
            }
        }

        // Matching is exact and case-sensitive with no trimming, so " 8" is unrecognised and
        // logged, though it still yields 8.
        if (s.equals("5")) {
            return 5;
        }
        else if (s.equals("6")) {
            return 6;
        }
        else if (s.equals("7")) {
            return 7;
        }
        // This plain if still acts as the last branch of the chain, because each earlier branch
        // returns.
        if (s.equals("8")) {
            return 8;
        }
        else {
            if (this.logger != null) {
                this.logger.log(
                    "Unrecognized data bits setting: \"" + s + "\", using: \"8\"",
                    2);
            }
            return 8;
        }
    }

    private String databitsToString(int n)
    {
        switch(n) {
            case 5:
                return "5";
            case 6:
                return "6";
            case 7:
                return "7";
            case 8:
                return "8";
            default:
                return "8";
        }
    }

    private int stringToStopbits(String s, String defaultValue)
    {
        if (s==null) {
            s = defaultValue;
            if (this.logger != null) {
                this.logger.log(
                    "Unspecified stop bits, using: \"" + s + "\"",
                    2);
            }
        }

        if (s.equals("1")) {
            return 1;
        }
        else if (s.equals("1.5")) {
            return 3;
        }
        else if (s.equals("2")) {
            return 2;
        }
        else {
            if (this.logger != null) {
                this.logger.log(
                    "Unrecognized stop bits setting: \"" + s + "\", using: \"1\"",
                    2);
            }
            return 1;
        }
    }

    private String stopbitsToString(int n)
    {
        switch(n) {
            case 1:
                return "1";
            case 2:
                return "2";
            case 3:
                return "1.5";
            default:
                return "1";
        }
    }

    /**
     * Maps byte-count text to its size code; each doubling of the byte count adds one to the code,
     * so 64 is code 1 and 4096 is code 7.
     */
    private int stringToMaxSegSize(String s, String defaultValue)
    {
        if (s==null) {
            s = defaultValue;
            if (this.logger != null) {
                this.logger.log(
                    "Unspecified MAX segment size, using: \"" + s + "\"",
                    2);
            }
        }

        // Only these seven exact texts are accepted; any other text, such as 100, falls back to
        // code 3 (256 bytes) with a log entry.
        if (s.equals("64")) {
            return MAX_SIZE_64;
        }
        else if (s.equals("128")) {
            return MAX_SIZE_128;
        }
        else if (s.equals("256")) {
            return MAX_SIZE_256;
        }
        else if (s.equals("512")) {
            return MAX_SIZE_512;
        }
        else if (s.equals("1024")) {
            return MAX_SIZE_1024;
        }
        else if (s.equals("2048")) {
            return MAX_SIZE_2048;
        }
        else if (s.equals("4096")) {
            return MAX_SIZE_4096;
        }
        else {
            if (this.logger != null) {
                this.logger.log(
                    "Unrecognized MAX segment size setting: \"" + s + "\", using: \"256\"",
                    2);
            }
            return MAX_SIZE_256;
        }
    }

    private String maxSegSizeToString(int n)
    {
        // Unknown codes print as 256, which is the same fallback stringToMaxSegSize uses.
        switch(n) {
            case MAX_SIZE_64:
                return "64";
            case MAX_SIZE_128:
                return "128";
            case MAX_SIZE_256:
                return "256";
            case MAX_SIZE_512:
                return "512";
            case MAX_SIZE_1024:
                return "1024";
            case MAX_SIZE_2048:
                return "2048";
            case MAX_SIZE_4096:
                return "4096";
            default:
                return "256";
        }
    }

    /** Returns maximum segment size */
    public static int maxSegSizeToInt(int n)
    {
        // Inverse of intToMaxSegSize: the byte count equals 64 shifted left by the code minus one,
        // so code 5 gives 64 << 4 = 1024. Codes outside 1 to 7 give 0.
        switch (n) {
            case MAX_SIZE_64:
                return 64;
            case MAX_SIZE_128:
                return 128;
            case MAX_SIZE_256:
                return 256;
            case MAX_SIZE_512:
                return 512;
            case MAX_SIZE_1024:
                return 1024;
            case MAX_SIZE_2048:
                return 2048;
            case MAX_SIZE_4096:
                return 4096;
            default:
                return 0; // Error
        }
    }

    /** Converts integer segment size to code defining the maximum */
    public static int intToMaxSegSize(int size)
    {
        // Only exact powers of two from 64 to 4096 are mapped, and any other size gives 0.
        // setMaximumSegmentSize(int) then rejects that 0, so 1000 yields 0 and then an
        // IllegalArgumentException.
        switch (size) {
            case 64:
                return MAX_SIZE_64;
            case 128:
                return MAX_SIZE_128;
            case 256:
                return MAX_SIZE_256;
            case 512:
                return MAX_SIZE_512;
            case 1024:
                return MAX_SIZE_1024;
            case 2048:
                return MAX_SIZE_2048;
            case 4096:
                return MAX_SIZE_4096;
            default:
                return 0; // Error
        }
    }
}
