/*
 * Gathers the fixed values the SDK desktop tools share: configuration and resource paths, keys for
 * the properties and settings files, keys into the interface-string and image-name bundles,
 * default numbers for connections, timeouts and logs, command and XML tag words, and numeric
 * result codes. The interface declares no methods, and every field is implicitly public, static
 * and final, so classes read these by name, or without qualification if they implement the
 * interface. Fields set from a literal or from other constants are compile-time constants that the
 * Java compiler copies into each class that uses them, so a changed value only takes effect in
 * classes recompiled against it. Many values come in families or pairs that nothing but their text
 * ties together, so a change to one member usually needs a matching change elsewhere.
 */
package com.sonyericsson.sdkme.common;

/**
 *
 * Constants shared by the SDK tools
 *
 */
public interface Constants {

    /**
     * The three paths start with '/' and name no root, so they are only complete once joined to a
     * base directory. Joined to a directory string d with no trailing separator, this one gives
     * 'd/lib/sdkme.properties'.
     */
    static final String CONFIG_FILE = "/lib/sdkme.properties";
    /**
     * Lies in the same lib folder as the configuration file, so a change to that folder layout has
     * to be made in both constants.
     */
    static final String SETTINGS_FILE = "/lib/settings.properties";
    /**
     * The '..' step climbs one level from whatever base this is appended to. With base 'd/bin' the
     * result is 'd/bin/../docs/index.html', which resolves to 'd/docs/index.html'. Appended to a
     * base that is already the top folder, it points outside it.
     */
    static final String BASE_HELP_FILE = "/../docs/index.html";

    /**
     * A bare folder name with no separators, so a caller has to join it to a parent path itself.
     */
    static final String ODD_FOLDER_NAME = "OnDeviceDebug";

    /**
     * Both bundle base names are dotted, which is the form ResourceBundle.getBundle takes. They
     * name the same package that PATH_RESOURCES spells with slashes, so moving the resources means
     * editing all three constants together.
     */
    static final String INTERFACE_STRINGS_BUNDLE = "com.sonyericsson.sdkme.resources.InterfaceStrings";
    static final String IMAGE_NAMES_BUNDLE = "com.sonyericsson.sdkme.resources.ImageNames";
    /**
     * Has no leading slash and ends with one, so a file name can be appended directly, as the two
     * constants below do, and the result is a class-path resource path rather than one relative to
     * the working directory.
     */
    static final String PATH_RESOURCES = "com/sonyericsson/sdkme/resources/";

    static final String PACKAGE_NAME = "package.name";
    static final String PACKAGE_SUB_TITLE = "package.sub.title";

    /**
     * A concatenation of two constants is itself a compile-time constant. This one is fixed as
     * 'com/sonyericsson/sdkme/resources/BackupConfig.properties' and is inlined like a literal.
     */
    static final String BACKUP_PROPERTIES_FILE = PATH_RESOURCES + "BackupConfig.properties";
    /**
     * Resolves the same way, to 'com/sonyericsson/sdkme/resources/DefaultConfig.properties', in
     * the same folder as the backup file and the two bundles.
     */
    static final String DEFAULT_PROPERTIES_FILE = PATH_RESOURCES + "DefaultConfig.properties";

    /**
     * TCP port numbers run from 0 to 65535. Both default ports lie inside that range and above
     * 1023, outside the well-known port range.
     */
    static final int DEFAULT_TOOL_TCPIP_PORT = 6060;
    static final int DEFAULT_TCPIP_REFERENCE_PORT = 6085;
    /**
     * 1024 is 2 to the power 10. It is an int here, unlike the segment size further down, which is
     * held as text.
     */
    static final int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * No unit is attached to these two intervals. If they are handed to Thread.sleep, which takes
     * milliseconds, 100 gives about ten wake-ups per second and 30 about thirty-three.
     */
    static final int DEFAULT_SLEEP_INTERVAL = 100;
    static final int DEFAULT_INSTALLASYNC_SLEEP_INTERVAL = 30;
    static final int DEFAULT_PROXY_TIMEOUT = 2000;
    /**
     * Zero is a special value for standard Java timeouts such as Socket.setSoTimeout and
     * Object.wait, where it means no limit rather than an immediate timeout. Any caller that
     * passes this value to such a method waits without bound.
     */
    static final int DEFAULT_PROXY_LAUNCHER_TIMEOUT = 0;
    static final int DEFAULT_TOOL_TIMEOUT = 30000;
    /**
     * The general ping time is 2000 and the one for SSTCP is 7000. DEFAULT_PING_TIMEOUT is 10000,
     * five times the general ping time, so if all three share a unit, five general ping periods
     * fit into one timeout.
     */
    static final int DEFAULT_PING_TIME = 2000;
    static final int DEFAULT_PING_TIME_SSTCP = 7000;
    static final int DEFAULT_PING_TIMEOUT = 10000;
    static final int DEFAULT_READ_AT_CMD_TIMEOUT = 500;
    static final int WAIT_AFTER_CONNECTED_REFERENCE_SOCKET = 600;
    /**
     * The bearer-specific ping timeouts are ordered USB 300, Bluetooth 1500 and XP 4000. All three
     * are shorter than the general 10000 timeout above.
     */
    static final int DEFAULT_PING_TIMEOUT_BLUETOOTH = 1500;
    static final int DEFAULT_PING_TIMEOUT_USB = 300;
    static final int DEFAULT_PING_TIMEOUT_XP = 4000;

    static final String PORTS_TO_AUTO_SCAN = "autoscan.ports";
    static final String AUTO_FIND_THROUGH_BOB = "autoscan.bob";
    static final String AUTO_CONNECT_ON_STARTUP = "connect.startup";
    static final String START_IPPROVIDER = "ipprovider.enable";

    /**
     * The serial-port defaults are strings even where they are numeric, such as data bits '8' and
     * stop bits '1', so they can go straight into string-valued properties. Any numeric use needs
     * parsing, for example Integer.parseInt("8") gives 8.
     */
    static final String DEFAULT_COMM_PORT = "COM1";
    /**
     * The int and the string forms of the default baud rate are separate literals. Nothing ties
     * them together, so both have to change together. With the 8 data bits, no parity and 1 stop
     * bit defaults, each byte takes 10 bit times, so 115200 baud carries at most 11520 bytes per
     * second.
     */
    static final int DEFAULT_BAUD_RATE = 115200;
    static final String DEFAULT_BAUD_RATE_STRING = "115200";
    static final String DEFAULT_FLOWCTRL_IN = "None";
    static final String DEFAULT_FLOWCTRL_OUT = "None";
    static final String DEFAULT_PARITY = "None";
    static final String DEFAULT_DATA_BITS = "8";
    static final String DEFAULT_STOP_BITS = "1";
    static final String DEFAULT_AT_COMMAND = "AT*ESSTCP";
    /**
     * Held as the text "256", unlike DEFAULT_BUFFER_SIZE, which is an int. Parsed, it gives 256, a
     * quarter of the 1024 buffer size.
     */
    static final String DEFAULT_SEGMENT_SIZE = "256";
    /**
     * The four log-count defaults and the start-try count all hold 3. They are separate constants,
     * so any one of them can be changed without affecting the others.
     */
    static final int DEFAULT_PROXY_LOGS = 3;
    static final int DEFAULT_EJAVATOOL_LOGS = 3;
    static final int DEFAULT_DEVICEEXPLORER_LOGS = 3;
    static final int DEFAULT_UEITOOL_LOGS = 3;
    static final int DEFAULT_PROXY_START_TRIES = 3;
    /**
     * Used as a multiplier, 1.1 adds ten percent, so 50000 bytes become about 55000. 1.1 has no
     * exact binary double form, so such a product can differ from the decimal answer in its last
     * digits, and a cast to an integer type drops the fraction rather than rounding.
     */
    static final double DEFAULT_STORAGE_MARGIN = 1.1;      //Additional storage margin on install.

    /**
     * These extensions carry no leading dot, unlike JAR_SUFFIX and JAD_SUFFIX further down.
     * Building a file name from them needs a '.' added: 'app' + "." + JAR_EXTENSION gives
     * 'app.jar'.
     */
    static final String JAR_EXTENSION = "jar";
    static final String JAD_EXTENSION = "jad";
    static final String ZIP_EXTENSION = "zip";

    /**
     * The main tool's minimum size is square at 200 by 200. The log viewer's minimum is 100 wide
     * and 50 tall.
     */
    static final int COMPONENT_SPACING = 5;
    static final int GUITOOL_MINIMUM_HEIGHT = 200;
    static final int GUITOOL_MINIMUM_WIDTH = 200;
    static final int LOGVIEWER_MINIMUM_HEIGHT = 50;
    static final int LOGVIEWER_MINIMUM_WIDTH = 100;

    static final String BLUETOOTH = "Bluetooth";
    static final String SONYERICSSON = "Sony Ericsson Device";
    /**
     * String equality is exact, so any difference in case, spacing or the '(r)' mark makes a
     * comparison against this text fail.
     */
    static final String SEMC_USB_WIN2000_INTERFACE_NAME = "MCCI(r) USB Driver Demo (for Networking Device)";

    static final String MOSES_TCPIP = "Moses TCP/IP";
    /**
     * Lower case. String.equals is case-sensitive, so 'COM', the form DEFAULT_COMM_PORT uses,
     * would not equal this value unless it is compared with equalsIgnoreCase.
     */
    static final String COM = "com";

    // Properties related to Settings file
    static final String SETTING_SDKHOME = "sdkhome";
    /**
     * Every key from here to SETTING_FAVORITES starts with 'setting.'. SETTING_SDKHOME, just
     * above, is the bare 'sdkhome', so any filter on the 'setting.' prefix passes over it.
     */
    static final String SETTING_KVM_TRACE = "setting.kvm.trace";
    static final String SETTING_KVM_SNTWK = "setting.kvm.serialntwk";
    static final String SETTING_GUITOOL_LOCATION = "setting.guitool.location";
    static final String SETTING_GUITOOL_STARTDIR = "setting.guitool.startdir";
    /**
     * The stored key is an abbreviation rather than the constant's name. Saved settings are found
     * under the string, not the Java name, so the constant can be renamed freely, but changing the
     * text orphans values already written under the old key.
     */
    static final String SETTING_GUITOOL_LAST_JAD_INSTALLED_THROUGH_DIALOG
                                            = "setting.guitool.l-jad-itds";
    static final String SETTING_GUITOOL_LAST_JAR_INSTALLED_THROUGH_DIALOG
                                            = "setting.guitool.l-jar-itds";
    static final String SETTING_GUITOOL_SIZE = "setting.guitool.size";
    static final String SETTING_GUITOOL_LOG_LOCATION = "setting.guitool.log.location";
    static final String SETTING_GUITOOL_LOG_SIZE = "setting.guitool.log.size";
    /**
     * These three constants say serialproxy but their keys say 'connectionproxy'. Lookups go by
     * the key text, so renaming the constants has no effect on files that are already saved.
     */
    static final String SETTING_SERIALPROXY_LOCATION = "setting.connectionproxy.location";
    static final String SETTING_SERIALPROXY_LOG_LOCATION = "setting.connectionproxy.log.location";
    static final String SETTING_SERIALPROXY_LOG_SIZE = "setting.connectionproxy.log.size";
    static final String SETTING_SERIALPROXY_MINIMIZED = "setting.connectionproxy.minimized";
    static final String SETTING_INTERFACE_NAME = "setting.interface.name";
    static final String SETTING_INTERFACE_ADDRESS = "setting.interface.address";
    static final String SETTING_DEVICE_NAME = "setting.device.name";
    static final String SETTING_DEVICE_ADDRESS = "setting.device.address";
    static final String SETTING_BAUD_RATE = "setting.baud.rate";
    static final String SETTING_FAVORITES = "setting.favorites";

    //Serial Port Properties
    static final String COMM_PORT_PROPERTY = "comm";
    /**
     * java.util.Properties keys are flat strings with no hierarchy, so 'baud' and
     * 'baud.selections' are two independent entries. Removing one does not affect the other.
     */
    static final String BAUD_RATE_PROPERTY = "baud";
    static final String BAUD_RATE_SELECTIONS_PROPERTY = "baud.selections";
    static final String FLOWCTRL_IN_PROPERTY = "flowcontrol.in";
    static final String FLOWCTRL_OUT_PROPERTY = "flowcontrol.out";
    static final String PARITY_PROPERTY = "parity";
    static final String DATA_BITS_PROPERTY = "databits";
    static final String STOP_BITS_PROPERTY = "stopbits";
    static final String SEGMENT_SIZE_PROPERTY = "segment.size";

    //AT Command Properties
    static final String AT_COMMAND_PROPERTY = "jdm.start";

    //Disable Cable Pull Events Property
    static final String DISABLE_CABLE_PULL_LISTENER = "connectionproxy.disable_cable_pull_listener";

    //AT Command Timeouts
    static final String PROXY_TIMEOUT_PROPERTY = "timeout.proxy";
    /**
     * 'timeout.proxy', held in PROXY_TIMEOUT_PROPERTY, and PROXY_SUPERVISOR_TIMEOUT's
     * 'timeout.proxy.supervisor' start alike but are separate keys. A prefix scan for
     * 'timeout.proxy' returns both.
     */
    static final String TOOL_TIMEOUT_PROPERTY = "timeout.tool";
    static final String PING_TIMEOUT_BLUETOOTH_PROPERTY = "ping.timeout.bluetooth";
    static final String PING_TIMEOUT_USB_PROPERTY = "ping.timeout.usb";
    static final String INSTANCE_CONTROL_PORT_PROPERTY = "port.instancecontrol";
    static final String READ_AT_CMD_TIMEOUT_PROPERTY = "timeout.readatcmd";

    //Port Mapping Properties
    static final String LOCAL_TO_SSTCP_PORT_PROPERTY_PREFIX = "port.sstcpmap.tcpip.";
    /**
     * Like the SSTCP prefix above, this constant and the three below it end in '.', so a full key
     * is the prefix followed by some suffix x, for example 'port.sstcpmap.sstcp.x'. The sstcpmap
     * and tcpipmap families differ only in their second segment.
     */
    static final String SSTCP_TO_LOCAL_PORT_PROPERTY_PREFIX = "port.sstcpmap.sstcp.";
    static final String SSTCP_KDWP_PORT_PROPERTY_PREFIX = "port.sstcpmap.kdwp.";
    static final String LOCAL_TO_TCPIP_PORT_PROPERTY_PREFIX = "port.tcpipmap.tcpip.";
    static final String TCPIP_KDWP_PORT_PROPERTY_PREFIX = "port.tcpipmap.kdwp.";
    /**
     * Has no trailing dot, so it is a complete key rather than a prefix like the five above.
     */
    static final String TCPIP_REFERENCE_PORT_PROPERTY = "port.tcpip.reference";

    //Tool Port Information
    static final String TOOL_DEFAULT_TCPIP_PORT_PROPERTY = "tool.default.tcpip.port";
    /**
     * A name t placed between this prefix and the suffix below gives the key 'tool.t.tcpip.port'.
     * For t equal to 'default' that is exactly TOOL_DEFAULT_TCPIP_PORT_PROPERTY, so a tool named
     * 'default' and the default key share one entry.
     */
    static final String TOOL_TCPIP_PORT_PROPERTY_PREFIX = "tool.";
    static final String TOOL_TCPIP_PORT_PROPERTY_SUFFIX = ".tcpip.port";
    /**
     * The text 'tool.tcpip.resourcemonitor.port' does not end in '.tcpip.port', so bracketing a
     * name with the prefix and suffix above can never produce this key.
     */
    static final String TOOL_DEFAULT_RESOURCE_MONITOR_SERVER_PORT = "tool.tcpip.resourcemonitor.port";
    static final String PROXY_FORCED_IP = "tool.forced_ip_address";
    static final String ODCL_PORT_PROPERTY = "port.odcl";

    //Resource Monitor
    static final String RESOURCE_MONITOR_BUFFER_SIZE_PROPERTY = "resourcemonitor.buffersize";
    /**
     * Both resource monitor keys share the 'resourcemonitor.' start but are independent entries.
     */
    static final String RESOURCE_MONITOR_SAMPLE_INTERVAL_PROPERTY = "resourcemonitor.sampleinterval";

    //Logs Information
    static final String MAXFILESIZE_LOGS_PROPERTY = "logs.maxfilesize";
    /**
     * The six log-file keys share the 'logfile.' start, followed by a tool name. The trailing
     * comments name the same tool as the key.
     */
    static final String PROXY_LOGFILE_PROPERTY = "logfile.proxy";                             //Proxy LogFile
    static final String EJAVATOOL_LOGFILE_PROPERTY = "logfile.ejavatool";             //eJavaTool LogFile
    static final String DEVICEEXPLORER_LOGFILE_PROPERTY = "logfile.deviceexplorer";               //DeviceExplorer LogFile
    static final String UEITOOL_LOGFILE_PROPERTY = "logfile.ueitool";           //UEITool LogFile
    static final String IPPROVIDER_LOGFILE_PROPERTY = "logfile.ipprovider";             //IPProvider LogFile
    static final String RESOURCEMONITOR_LOGFILE_PROPERTY = "logfile.resourcemonitor";             //ResourceMonitor LogFile

    /**
     * MAXFILESIZE_LOGS_PROPERTY, 'logs.maxfilesize', shares the 'logs.' start with these per-tool
     * keys, so a scan over every 'logs.' key also returns it.
     */
    static final String PROXY_LOGS_PROPERTY = "logs.proxy";
    static final String EJAVATOOL_LOGS_PROPERTY = "logs.ejavatool";
    static final String DEVICEEXPLORER_LOGS_PROPERTY = "logs.deviceexplorer";
    static final String UEITOOL_LOGS_PROPERTY = "logs.ueitool";
    static final String IPPROVIDER_LOGS_PROPERTY = "logs.ipprovider";
    static final String RESOURCEMONITOR_LOGS_PROPERTY = "logs.resourcemonitor";

    //PingTimes, retries and timeouts
    static final String PING_TIME_SSTCP_PROPERTY = "ping.time.sstcp";
    static final String PING_TIME_PROPERTY = "ping.time";
    /**
     * The general ping timeout key reads 'timeout.ping', while the bearer-specific ones above read
     * 'ping.timeout.bluetooth' and 'ping.timeout.usb'. The word order is reversed, so no single
     * prefix covers all three.
     */
    static final String PING_TIMEOUT_PROPERTY = "timeout.ping";
    static final String PROXY_START_TRIES_PROPERTY = "proxy.tries";

    //Tool Communication Information
    static final String PROXY_SUPERVISOR_TIMEOUT = "timeout.proxy.supervisor";
    /**
     * This prefix ends in '.', but the Moses prefix below does not. Appending a suffix x to it
     * gives 'proxy.tcpinterface.mosesx', with no separator between the two parts.
     */
    static final String PROXY_TCPCOMMPORT_PREFIX = "proxy.tcpcommport.";
    static final String PROXY_TCP_INTERFACE_MOSES_PREFIX = "proxy.tcpinterface.moses";
    /**
     * The two '.payload' keys extend the receive and transmit keys with one more segment. As flat
     * Properties keys, each of the four is set and read on its own.
     */
    static final String PROXY_TRACE_RCV_ROPERTY = "proxy.trace.rcv";
    static final String PROXY_TRACE_RCV_PAYLOAD_PROPERTY = "proxy.trace.rcv.payload";
    static final String PROXY_TRACE_XMT_PROPERTY = "proxy.trace.xmt";
    static final String PROXY_TRACE_XMT_PAYLOAD_PROPERTY = "proxy.trace.xmt.payload";
    /**
     * Each per-tool level key has the form '<tool>.loglevel', one for each tool that also has a
     * 'logfile.' key.
     */
    static final String PROXY_LOG_LEVEL_PROPERTY = "proxy.loglevel";
    static final String EJAVATOOL_LOG_LEVEL_PROPERTY = "ejavatool.loglevel";
    static final String DEVICEEXPLORER_LOG_LEVEL_PROPERTY = "deviceexplorer.loglevel";
    static final String UEITOOL_LOG_LEVEL_PROPERTY = "ueitool.loglevel";
    static final String IPPROVIDER_LOG_LEVEL_PROPERTY = "ipprovider.loglevel";
    static final String RESOUREMONITOR_LOG_LEVEL_PROPERTY = "resourcemonitor.loglevel";

    //KDWP Verbose trace information
    static final String KDWP_VERBOSE_LEVEL = "kdwp.agent.verbose";

    //Auto Detect Disconnection information
    static final String AUTODETECT_DISCONNECTIONS_PROPERTY = "autodetect.disconnections";

    // Statuses
    static final String STATUS_PREFIX = "common.status.";
    /**
     * These status codes are the decimal text of ERROR_PROXY_NOT_CONNECTED (6),
     * ERROR_PROXY_NO_NEW_CONNECTION (7), ERROR_PROXY_COMMUNICATION (60) and
     * ERROR_MALFORMED_RESPONCE (61): String.valueOf(60) equals "60". Appended to STATUS_PREFIX,
     * "60" gives 'common.status.60'. Only the matching text links the two forms, so both sides
     * have to change together.
     */
    static final String PROXY_NOT_CONNECTED_CODE = "6";
    static final String PROXY_COULD_NOT_CONNECT_CODE = "7";
    static final String PROXY_COMMUNICATION_ERROR_CODE = "60";
    static final String MALFORMED_PHONE_RESPONSE_CODE = "61";

    // About interface strings
    static final String ABOUT_PHONE = "common.about.phone";
    static final String ABOUT_PROFILE = "common.about.profile";
    static final String ABOUT_CONFIG = "common.about.config";
    static final String ABOUT_JAVA_PLATFORM = "common.about.java.platform";
    static final String ABOUT_SDK_PROTOCOL_VERSION = "common.about.sdk.protocol.version";

    // Memory information
    static final String MEMORY_TOTAL = "common.memory.total";
    static final String MEMORY_FREE = "common.memory.free";
    static final String MEMORY_NAME = "common.memory.name";

    // Gc information
    static final String GC_PREVIOUS_TOTAL = "common.gc.previous_total";
    static final String GC_CURRENT_TOTAL = "common.gc.current_total";
    static final String GC_PREVIOUS_FREE = "common.gc.previous_free";
    static final String GC_CURRENT_FREE = "common.gc.current_free";
    static final String GC_NAME = "common.gc.name";

    // Storage information
    static final String STORAGE_TOTAL = "common.storage.total";
    static final String STORAGE_FREE = "common.storage.free";
    static final String STORAGE_NAME = "common.storage.name";

    // Threads information
    static final String THREADS_NAME = "common.threads.name";
    static final String THREADS_STATE = "common.threads.state";

    // Midlets information
    static final String MIDLET_NAME = "common.midlet.name";
    static final String MIDLET_ID = "common.midlet.id";
    static final String MIDLET_ENTRY_POINT = "common.midlet.entry";
    static final String MIDLET_ENTRY_POINTS = "common.midlet.entrypoints";
    static final String MIDLET_VERSION = "common.midlet.version";
    static final String MIDLET_VENDOR = "common.midlet.vendor";
    static final String MIDLET_RMS = "common.midlet.rms";
    /**
     * INSTANCE_ID and INSTANCE_STATE begin with 'common.instance.', not 'common.midlet.', even
     * though they sit among the MIDlet keys.
     */
    static final String INSTANCE_ID = "common.instance.id";
    static final String INSTANCE_STATE = "common.instance.state";
    /**
     * The value is STATUS_PREFIX followed by 'unknown', so this key belongs to the same
     * 'common.status.' family as the numeric status codes.
     */
    static final String STATUS_UNKNOWN = "common.status.unknown";

    //Errors
    static final String DEFAULT_ERROR = "common.error.general.default";
    /**
     * Most keys here follow 'common.error.<area>.<case>'. STREAM_CLOSED is 'common.stream.closed'
     * and has no 'error' segment, so a filter on 'common.error.' does not include it.
     */
    static final String ERROR_INVALID_STREAM = "common.error.stream.invalidstream";
    static final String ERROR_INVALID_FILE = "common.error.install.invalidfile";
    static final String ERROR_MISSING_FILE = "common.error.install.missingfile";
    static final String STREAM_CLOSED = "common.stream.closed";
    static final String ERROR_STREAM_READ = "common.error.stream.read";
    static final String ERROR_STREAM_WRITE = "common.error.stream.write";
    static final String ERROR_NO_NAME_IN_JAD = "common.error.jad.noname";
    static final String ERROR_JAD_JAR_MISMATCH = "common.error.jad.jarmismatch";
    static final String ERROR_NO_NAME_IN_JAR = "common.error.jar.noname";
    static final String ERROR_NO_MANIFEST = "common.error.jar.nomanifest";
    static final String ERROR_INVALID_JAD = "common.error.jad.invalid";
    static final String ERROR_INVALID_JAR = "common.error.jar.invalid";
    static final String ERROR_NO_LOG = "common.error.general.nolog";
    static final String ERROR_LOG_NOT_OPENED = "common.error.general.lognotopened";

    //Common Install Errors
    static final String COMMON_ERROR_INSTALL_TOO_LARGE = "common.error.install.toolarge";
    /**
     * The storage key sits under 'common.warning.', next to the 'common.error.install.toolarge'
     * key above it.
     */
    static final String COMMON_WARNING_INSTALL_STORAGE = "common.warning.install.storage";


    // Proxy Window Interface Strings
    static final String PROXY_WINDOW_NAME = "proxy.window.name";
    /**
     * Both proxy window keys begin with 'proxy.' and have no 'common.' segment, unlike the shared
     * status and error keys above.
     */
    static final String PROXY_ERROR_NAME = "proxy.error.name";

    //Proxy Error Messages
    static final String PROXY_MESSAGE_WARNING = "proxy.message.warning";
    /**
     * The five message kinds differ only in their last segment and match, word for word, the
     * MESSAGE_TYPE_* values near the end of the interface, where those values are in upper case.
     */
    static final String PROXY_MESSAGE_INFORMATION = "proxy.message.information";
    static final String PROXY_MESSAGE_ERROR = "proxy.message.error";
    static final String PROXY_MESSAGE_QUESTION = "proxy.message.question";
    static final String PROXY_MESSAGE_WORKING = "proxy.message.working";
    static final String PROXY_LOGVIEWER_NAME = "proxy.logviewer.name";
    static final String PROXY_DEFAULT_ERROR = "proxy.error.message.default";

    //Connection error Messages
    static final String PROXY_ERROR_CONNECT_SCAN = "proxy.error.connect.scan";

    //Proxy Errors
    static final String PROXY_ERROR_NO_CONFIG = "common.error.proxy.noconfig";
    /**
     * Most proxy error keys live under 'common.error.proxy.'. The local-link and no-device keys
     * below use 'proxy.error.', like PROXY_ERROR_CONNECT_SCAN, so the two groups fall into
     * different key families.
     */
    static final String PROXY_ERROR_NOT_CONNECTED_UNKNOWN = "common.error.proxy.notconnected.unknown";
    static final String PROXY_ERROR_NOT_CONNECTED_COM = "common.error.proxy.notconnected.com";
    static final String PROXY_ERROR_NOT_CONNECTED_COM_DEFAULT = "common.error.proxy.notconnected.com.default";
    static final String PROXY_ERROR_NOT_CONNECTED_USB = "common.error.proxy.notconnected.usb";
    static final String PROXY_ERROR_NOT_CONNECTED_USB_IPPROVIDER = "common.error.proxy.notconnected.usb.ipprovider";
    static final String PROXY_ERROR_NOT_CONNECTED_BT = "common.error.proxy.notconnected.bt";
    static final String PROXY_ERROR_NOT_CONNECTED_MOSES = "common.error.proxy.notconnected.moses";
    /**
     * This constant's initializer continues on the next line, but the value is still a single
     * literal and a compile-time constant.
     */
    static final String PROXY_ERROR_LOCAL_INTERFACE_NOT_OK_LOCAL_LINK  =
            "proxy.error.local.interface.not.ok.local.link";
    static final String PROXY_ERROR_NO_DEVICE_FOUND = "proxy.error.no.device.found";
    static final String PROXY_ERROR_NO_DHCP = "common.error.proxy.dhcp";
    static final String PROXY_ERROR_NO_IP = "common.error.proxy.ip";
    static final String PROXY_ERROR_PORT_IN_USE = "common.error.proxy.portinuse";
    static final String PROXY_ERROR_JDM_NOT_STOPPED = "common.error.proxy.jdmnotstopped";
    static final String PROXY_ERROR_SERIAL_DISCONNECT = "common.error.proxy.serialdisconnect";
    static final String PROXY_ERROR_NO_TCP_SOCKET = "common.error.proxy.notcpsocket";
    static final String PROXY_ERROR_NO_SSTCP_SOCKET = "common.error.proxy.nosstcpsocket";
    static final String PROXY_ERROR_NO_INSTANCE_CONTROL = "common.error.proxy.noinstancecontrol";
    static final String PROXY_ERROR_INSTANCE_VIOLATION = "common.error.proxy.instanceviolation";
    static final String PROXY_ERROR_NO_PORT_MAPPINGS = "common.error.proxy.noportmappings";
    /**
     * The not-connected keys form a family, 'common.error.proxy.notconnected.' followed by a
     * bearer or case, with the COM and USB entries extended by one more segment.
     */
    static final String PROXY_ERROR_NOT_CONNECTED_DEVICE_UNKONWN = "common.error.proxy.notconnected.device.unknown";

    // Proxy Status Pane interface strings
    static final String PROXY_STATUS_NAME = "proxy.statuspane.name";
    /**
     * CONNECTING and CONNECTING_NO_DOTS are separate keys whose texts differ only in the final
     * segment.
     */
    static final String PROXY_STATUS_PHONE = "proxy.statuspane.phone";
    static final String PROXY_STATUS_INTERFACE = "proxy.statuspane.interface";
    static final String PROXY_STATUS_DISCONNECTED = "proxy.statuspane.disconnected";
    static final String PROXY_STATUS_BYTES_SENT = "proxy.statuspane.bytessent";
    static final String PROXY_STATUS_BYTES_RECEIVED = "proxy.statuspane.bytesreceived";
    static final String PROXY_STATUS_CONNECTED_TO = "proxy.statuspane.connectedto";
    static final String PROXY_STATUS_CONNECTED = "proxy.statuspane.connected";
    static final String PROXY_STATUS_AT = "proxy.statuspane.at";
    static final String PROXY_STATUS_STARTING = "proxy.statuspane.starting";
    static final String PROXY_STATUS_QUERYING = "proxy.statuspane.querying";
    static final String PROXY_STATUS_SCANNING = "proxy.statuspane.scanning";
    static final String PROXY_STATUS_CONNECTING = "proxy.statuspane.connecting";
    static final String PROXY_STATUS_CONNECTING_NO_DOTS = "proxy.statuspane.connecting.no.dots";
    static final String PROXY_STATUS_CONNECTING_TO = "proxy.statuspane.connectingto";
    static final String PROXY_STATUS_DISCONNECTING = "proxy.statuspane.disconnecting";

    // Proxy Menus
    static final String PROXY_FILEMENU_NAME = "proxy.filemenu.name";
    /**
     * Menu entries come in NAME and MNEMONIC pairs whose keys differ only in the last segment.
     * Adding a menu entry means adding both constants and both keys.
     */
    static final String PROXY_FILEMENU_MNEMONIC = "proxy.filemenu.mnemonic";
    static final String PROXY_FILEMENU_CONNECT_NAME = "proxy.filemenu.connect.name";
    static final String PROXY_FILEMENU_CONNECT_MNEMONIC = "proxy.filemenu.connect.mnemonic";
    static final String PROXY_FILEMENU_DISCONNECT_NAME = "proxy.filemenu.disconnect.name";
    static final String PROXY_FILEMENU_DISCONNECT_MNEMONIC = "proxy.filemenu.disconnect.mnemonic";
    static final String PROXY_FILEMENU_EXIT_NAME = "proxy.filemenu.exit.name";
    static final String PROXY_FILEMENU_EXIT_MNEMONIC = "proxy.filemenu.exit.mnemonic";
    static final String PROXY_FILEMENU_SETTINGS_NAME = "proxy.filemenu.settings.name";
    static final String PROXY_FILEMENU_SETTINGS_MNEMONIC = "proxy.filemenu.settings.mnemonic";
    static final String PROXY_VIEWMENU_NAME = "proxy.viewmenu.name";
    static final String PROXY_VIEWMENU_MNEMONIC = "proxy.viewmenu.mnemonic";
    static final String PROXY_VIEWMENU_LOG_NAME = "proxy.viewmenu.log.name";
    static final String PROXY_VIEWMENU_LOG_MNEMONIC = "proxy.viewmenu.log.mnemonic";
    static final String PROXY_HELPMENU_NAME = "proxy.helpmenu.name";
    static final String PROXY_HELPMENU_MNEMONIC = "proxy.helpmenu.mnemonic";
    static final String PROXY_HELPMENU_HELP_NAME = "proxy.helpmenu.help.name";
    static final String PROXY_HELPMENU_HELP_MNEMONIC = "proxy.helpmenu.help.mnemonic";
    static final String PROXY_HELPMENU_ABOUT_NAME = "proxy.helpmenu.about.name";
    static final String PROXY_HELPMENU_ABOUT_MNEMONIC = "proxy.helpmenu.about.mnemonic";

    // Proxy Debug menu
    static final String PROXY_DEBUGMENU_NAME = "proxy.debugmenu.name";
    /**
     * The debug menu keys follow the same name and mnemonic pairing as the other proxy menus.
     */
    static final String PROXY_DEBUGMENU_MNEMONIC = "proxy.debugmenu.mnemonic";
    static final String PROXY_DEBUGMENU_DUMP_NAME = "proxy.debugmenu.dump.name";
    static final String PROXY_DEBUGMENU_DUMP_MNEMONIC = "proxy.debugmenu.dump.mnemonic";

    // Proxy buttons
    static final String PROXY_BUTTONS_DISCONNECT_NAME = "proxy.buttons.disconnect.name";
    /**
     * Each proxy button has three keys, for name, mnemonic and tooltip, that differ only in their
     * last segment.
     */
    static final String PROXY_BUTTONS_DISCONNECT_MNEMONIC = "proxy.buttons.disconnect.mnemonic";
    static final String PROXY_BUTTONS_DISCONNECT_TOOLTIP = "proxy.buttons.disconnect.tooltip";
    static final String PROXY_BUTTONS_CONNECT_NAME = "proxy.buttons.connect.name";
    static final String PROXY_BUTTONS_CONNECT_MNEMONIC = "proxy.buttons.connect.mnemonic";
    static final String PROXY_BUTTONS_CONNECT_TOOLTIP = "proxy.buttons.connect.tooltip";

    // Proxy settings interface strings
    static final String SETTINGS_WINDOW_NAME = "settings.window.name";
    /**
     * Each settings button has a key for its label and a '.tip' key for its tooltip. The tab keys
     * name the serial and TCP/IP tabs.
     */
    static final String SETTINGS_SERIAL_PORT_NAME = "settings.serial.port.name";
    static final String SETTINGS_SERIAL_DEVICE_NAME = "settings.serial.device.name";
    static final String SETTINGS_SERIAL_DEVICE_TOOLTIP = "settings.serial.device.tip";
    static final String SETTINGS_SERIAL_DEVICE_FETCHING = "settings.serial.device.fetching";
    static final String SETTINGS_SERIAL_BAUD_RATE = "settings.serial.baud.rate";
    static final String SETTINGS_OK = "settings.ok";
    static final String SETTINGS_OK_TOOL_TIP = "settings.ok.tip";
    static final String SETTINGS_CANCEL = "settings.cancel";
    static final String SETTINGS_CANCEL_TOOL_TIP = "settings.cancel.tip";
    static final String SETTINGS_SAVE = "settings.save";
    static final String SETTINGS_SAVE_TOOL_TIP = "settings.save.tip";
    static final String SETTINGS_TAB_SERIAL = "settings.tab.serial";
    static final String SETTINGS_TAB_TCPIP = "settings.tab.tcpip";

    // devExp interface strings
    static final String DEVEXP_NAME = "devExp.name";
    /**
     * The devExp keys use mixed case ('devExp', 'entrypointsId'). ResourceBundle and Properties
     * keys are case-sensitive, so 'devexp.name' would not find 'devExp.name'.
     */
    static final String DEVEXP_PROPERTIES_NAME = "devExp.properties.name";
    static final String DEVEXP_PROPERTIES_TOOLTIP = "devExp.properties.tooltip";
    static final String DEVEXP_PROPERTIES_WINDOW_NAME = "devExp.properties.windowname";
    static final String DEVEXP_PROPERTIES_VERSION = "devExp.properties.version";
    static final String DEVEXP_PROPERTIES_VENDOR = "devExp.properties.vendor";
    static final String DEVEXP_PROPERTIES_RMS = "devExp.properties.rms";
    static final String DEVEXP_PROPERTIES_ENTRYPOINTS = "devExp.properties.entrypoints";
    static final String DEVEXP_PROPERTIES_ENTRYPOINTSID = "devExp.properties.entrypointsId";

    // devExp device view interface strings
    static final String DEVEXP_DEVEXPVIEWER_NOTCONNECTED = "devExp.devExpView.notConnected";
    /**
     * Each device-view action has a '.name' and a '.tooltip' key. Bulk actions add 'All' to the
     * middle segment, as in 'stop' and 'stopAll'.
     */
    static final String DEVEXP_DEVEXPVIEWER_VENDOR = "devExp.devExpView.vendor";
    static final String DEVEXP_DEVEXPVIEWER_STOPNAME = "devExp.devExpView.stop.name";
    static final String DEVEXP_DEVEXPVIEWER_STOPTOOLTIP = "devExp.devExpView.stop.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_STOPALLNAME = "devExp.devExpView.stopAll.name";
    static final String DEVEXP_DEVEXPVIEWER_STOPALLTOOLTIP = "devExp.devExpView.stopAll.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_STARTNAME = "devExp.devExpView.start.name";
    static final String DEVEXP_DEVEXPVIEWER_STARTTOOLTIP = "devExp.devExpView.start.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_PROFILE_NAME = "devExp.devExpView.profile.name";
    static final String DEVEXP_DEVEXPVIEWER_PROFILE_TOOLTIP = "devExp.devExpView.profile.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_PROFILE_ERROR_TITLE = "devExp.devExpView.profile.errorTitle";
    static final String DEVEXP_DEVEXPVIEWER_PROFILE_ERROR_MESSAGE = "devExp.devExpView.profile.errorMessage";
    static final String DEVEXP_DEVEXPVIEWER_PAUSENAME = "devExp.devExpView.pause.name";
    static final String DEVEXP_DEVEXPVIEWER_PAUSETOOLTIP = "devExp.devExpView.pause.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_PAUSEALLNAME = "devExp.devExpView.pauseAll.name";
    static final String DEVEXP_DEVEXPVIEWER_PAUSEALLTOOLTIP = "devExp.devExpView.pauseAll.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_RESUMENAME = "devExp.devExpView.resume.name";
    static final String DEVEXP_DEVEXPVIEWER_RESUMETOOLTIP = "devExp.devExpView.resume.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_RESUMEALLNAME = "devExp.devExpView.resumeAll.name";
    static final String DEVEXP_DEVEXPVIEWER_RESUMEALLTOOLTIP = "devExp.devExpView.resumeAll.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_DELETENAME = "devExp.devExpView.delete.name";
    static final String DEVEXP_DEVEXPVIEWER_DELETETOOLTIP = "devExp.devExpView.delete.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_DELETEALLNAME = "devExp.devExpView.deleteAll.name";
    static final String DEVEXP_DEVEXPVIEWER_DELETEALLTOOLTIP = "devExp.devExpView.deleteAll.tooltip";
    /**
     * The middle segment here is 'RMSdelete', with capitals. It differs in case from the
     * 'rmsdelete' command tag further down, and the two are not interchangeable.
     */
    static final String DEVEXP_DEVEXPVIEWER_RMSDELETENAME = "devExp.devExpView.RMSdelete.name";
    static final String DEVEXP_DEVEXPVIEWER_RMSDELETETOOLTIP = "devExp.devExpView.RMSdelete.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_REFRESHNAME = "devExp.devExpView.refresh.name";
    static final String DEVEXP_DEVEXPVIEWER_REFRESHTOOLTIP = "devExp.devExpView.refresh.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_MEMORYNAME = "devExp.devExpView.memory.name";
    static final String DEVEXP_DEVEXPVIEWER_MEMORYTOOLTIP = "devExp.devExpView.memory.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_GCNAME = "devExp.devExpView.gc.name";
    static final String DEVEXP_DEVEXPVIEWER_GCTOOLTIP = "devExp.devExpView.gc.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_STORAGEINFOTOOLTIP = "devExp.devExpView.storageInfo.tooltip";
    static final String DEVEXP_DEVEXPVIEWER_STORAGEINFONAME = "devExp.devExpView.storageInfo.name";
    /**
     * The confirmation box keys come in pairs, a bare key and a 'Message' key, for delete and for
     * deleteAll.
     */
    static final String DEVEXP_DEVEXPVIEWER_CONFIRMATIONBOX_DELETE = "devExp.devExpView.confirmationbox.delete";
    static final String DEVEXP_DEVEXPVIEWER_CONFIRMATIONBOX_DELETEMESSAGE = "devExp.devExpView.confirmationbox.deleteMessage";
    static final String DEVEXP_DEVEXPVIEWER_CONFIRMATIONBOX_DELETEALL = "devExp.devExpView.confirmationbox.deleteAll";
    static final String DEVEXP_DEVEXPVIEWER_CONFIRMATIONBOX_DELETEALLMESSAGE = "devExp.devExpView.confirmationbox.deleteAllMessage";

    // devExp FileExp view strings
    static final String DEVEXP_FILEEXPVIEWER_MENU_ALL = "devExp.fileExpView.menu.all";
    /**
     * MENU_ALL and MENU_ONLYMIDLETS are two choices under the MENU_SHOW key's 'menu.' segment.
     * Their keys differ only in the last segment.
     */
    static final String DEVEXP_FILEEXPVIEWER_MENU_ONLYMIDLETS = "devExp.fileExpView.menu.onlyMIDlets";
    static final String DEVEXP_FILEEXPVIEWER_MENU_SHOW = "devExp.fileExpView.menu.show";
    static final String DEVEXP_FILEEXPVIEWER_ADDNAME = "devExp.fileExpView.add.name";
    static final String DEVEXP_FILEEXPVIEWER_ADDTOOLTIP = "devExp.fileExpView.add.tooltip";
    static final String DEVEXP_FILEEXPVIEWER_REMOVENAME = "devExp.fileExpView.remove.name";
    static final String DEVEXP_FILEEXPVIEWER_REMOVETOOLTIP = "devExp.fileExpView.remove.tooltip";
    static final String DEVEXP_FILEEXPVIEWER_INSTALLNAME = "devExp.fileExpView.install.name";
    static final String DEVEXP_FILEEXPVIEWER_INSTALLTOOLTIP = "devExp.fileExpView.install.tooltip";
    static final String DEVEXP_FILEEXPVIEWER_REFRESHNAME = "devExp.fileExpView.refresh.name";
    static final String DEVEXP_FILEEXPVIEWER_REFRESHTOOLTIP = "devExp.fileExpView.refresh.tooltip";
    static final String DEVEXP_FILEEXPVIEWER_OPENNAME = "devExp.fileExpView.open.name";

    // devExp FileExp view messages
    static final String DEVEXP_FILEEXPVIEWER_MESSAGEBOX_ADD = "devExp.fileExpView.messagebox.add";
    /**
     * The remove confirmation follows the same bare-key and 'Message' pairing as the device view's
     * delete confirmations.
     */
    static final String DEVEXP_FILEEXPVIEWER_CONFIRMATIONBOX_REMOVE = "devExp.fileExpView.confirmationbox.remove";
    static final String DEVEXP_FILEEXPVIEWER_CONFIRMATIONBOX_REMOVEMESSAGE = "devExp.fileExpView.confirmationbox.removeMessage";

    // devExp Profiling view Interface Strings
    static final String DEVEXP_PROFILING_FILTERDIALOGUE_CANCEL = "devExp.profiling.filterdialogue.cancel";
    /**
     * The filter dialogue keys share the 'devExp.profiling.filterdialogue.' start, followed by one
     * word per control or the title.
     */
    static final String DEVEXP_PROFILING_FILTERDIALOGUE_DESELECTALL = "devExp.profiling.filterdialogue.deselectall";
    static final String DEVEXP_PROFILING_FILTERDIALOGUE_OK = "devExp.profiling.filterdialogue.ok";
    static final String DEVEXP_PROFILING_FILTERDIALOGUE_SELECTALL = "devExp.profiling.filterdialogue.selectall";
    static final String DEVEXP_PROFILING_FILTERDIALOGUE_TITLE = "devExp.profiling.filterdialogue.title";

    // GUI Tool interface strings
    static final String GUITOOL_WINDOW_NAME = "guitool.window.name";
    /**
     * The tree labels use 'guitool.tree.', but the constant names say NOT_CONNECTED_STRING and
     * CLICK_FOR_OPTIONS_STRING. Lookups go by the key text.
     */
    static final String GUITOOL_LOGVIEWER_NAME = "guitool.logviewer.name";
    static final String GUITOOL_NOT_CONNECTED_STRING = "guitool.tree.notconnected";
    static final String GUITOOL_CLICK_FOR_OPTIONS_STRING = "guitool.tree.midletoptions";
    static final String GUITOOL_ERROR_NAME = "guitool.error.name";
    // Message that is printed to STDERR in case of error
    static final String GUITOOL_ERROR_SEE_LOG = "guitool.error.see_log";

    /**
     * Start, stop, pause and resume have name, mnemonic and tooltip keys. Install, remove,
     * rmsdelete and properties have only name and mnemonic keys.
     */
    static final String GUITOOL_COMMAND_START_NAME = "guitool.command.start.name";
    static final String GUITOOL_COMMAND_START_MNEMONIC = "guitool.command.start.mnemonic";
    static final String GUITOOL_COMMAND_START_TOOLTIP = "guitool.command.start.tooltip";
    static final String GUITOOL_COMMAND_STOP_NAME = "guitool.command.stop.name";
    static final String GUITOOL_COMMAND_STOP_MNEMONIC = "guitool.command.stop.mnemonic";
    static final String GUITOOL_COMMAND_STOP_TOOLTIP = "guitool.command.stop.tooltip";
    static final String GUITOOL_COMMAND_PAUSE_NAME = "guitool.command.pause.name";
    static final String GUITOOL_COMMAND_PAUSE_MNEMONIC = "guitool.command.pause.mnemonic";
    static final String GUITOOL_COMMAND_PAUSE_TOOLTIP = "guitool.command.pause.tooltip";
    static final String GUITOOL_COMMAND_RESUME_NAME = "guitool.command.resume.name";
    static final String GUITOOL_COMMAND_RESUME_MNEMONIC = "guitool.command.resume.mnemonic";
    static final String GUITOOL_COMMAND_RESUME_TOOLTIP = "guitool.command.resume.tooltip";
    static final String GUITOOL_COMMAND_INSTALL_NAME = "guitool.command.install.name";
    static final String GUITOOL_COMMAND_INSTALL_MNEMONIC = "guitool.command.install.mnemonic";
    static final String GUITOOL_COMMAND_REMOVE_NAME = "guitool.command.remove.name";
    static final String GUITOOL_COMMAND_REMOVE_MNEMONIC = "guitool.command.remove.mnemonic";
    static final String GUITOOL_COMMAND_RMSDELETE_NAME = "guitool.command.rmsdelete.name";
    static final String GUITOOL_COMMAND_RMSDELETE_MNEMONIC = "guitool.command.rmsdelete.mnemonic";
    static final String GUITOOL_COMMAND_PROPERTIES_NAME = "guitool.command.properties.name";
    static final String GUITOOL_COMMAND_PROPERTIES_MNEMONIC = "guitool.command.properties.mnemonic";
    /**
     * The properties window keys sit under 'guitool.properties.', apart from the
     * 'guitool.command.' family above them.
     */
    static final String GUITOOL_PROPERTIES_WINDOW_NAME = "guitool.properties.windowname";
    static final String GUITOOL_PROPERTIES_RMS = "guitool.properties.rms";
    static final String GUITOOL_PROPERTIES_BYTES = "guitool.properties.bytes";

    static final String GUITOOL_COMMAND_EXIT_NAME = "guitool.command.exit.name";
    static final String GUITOOL_COMMAND_EXIT_MNEMONIC = "guitool.command.exit.mnemonic";

    //Gui Tool Menus
    static final String GUITOOL_FILEMENU_NAME = "guitool.filemenu.name";
    static final String GUITOOL_FILEMENU_MNEMONIC = "guitool.filemenu.mnemonic";
    /**
     * In the key text the start options menu sits inside the file menu
     * ('guitool.filemenu.startoptions.'), even though the constant names drop FILEMENU.
     */
    static final String GUITOOL_STARTOPTIONSMENU_NAME = "guitool.filemenu.startoptions.name";
    static final String GUITOOL_STARTOPTIONSMENU_MNEMONIC = "guitool.filemenu.startoptions.mnemonic";
    static final String GUITOOL_FILEMENU_KVMTRACE_NAME = "guitool.filemenu.kvmtrace.name";
    static final String GUITOOL_FILEMENU_KVMTRACE_MNEMONIC = "guitool.filemenu.kvmtrace.mnemonic";
    static final String GUITOOL_FILEMENU_SNTWK_NAME = "guitool.filemenu.sntwk.name";
    static final String GUITOOL_FILEMENU_SNTWK_MNEMONIC = "guitool.filemenu.sntwk.mnemonic";
    /**
     * ISENABLED and ISDISABLED are separate keys under the file menu, with no mnemonic partner.
     */
    static final String GUITOOL_FILEMENU_ISENABLED = "guitool.filemenu.isenabled";
    static final String GUITOOL_FILEMENU_ISDISABLED = "guitool.filemenu.isdisabled";

    /**
     * The view, command and help menus follow the same name and mnemonic pairing, with entries
     * nested one segment below their menu's key.
     */
    static final String GUITOOL_VIEWMENU_NAME = "guitool.viewmenu.name";
    static final String GUITOOL_VIEWMENU_MNEMONIC = "guitool.viewmenu.mnemonic";
    static final String GUITOOL_VIEWMENU_REFRESH_NAME = "guitool.viewmenu.refresh.name";
    static final String GUITOOL_VIEWMENU_REFRESH_MNEMONIC = "guitool.viewmenu.refresh.mnemonic";
    static final String GUITOOL_VIEWMENU_CLEAR_NAME = "guitool.viewmenu.clear.name";
    static final String GUITOOL_VIEWMENU_CLEAR_MNEMONIC = "guitool.viewmenu.clear.mnemonic";
    static final String GUITOOL_VIEWMENU_LOG_NAME = "guitool.viewmenu.log.name";
    static final String GUITOOL_VIEWMENU_LOG_MNEMONIC = "guitool.viewmenu.log.mnemonic";
    static final String GUITOOL_COMMANDMENU_NAME = "guitool.commandmenu.name";
    static final String GUITOOL_COMMANDMENU_MNEMONIC = "guitool.commandmenu.mnemonic";
    static final String GUITOOL_COMMANDMENU_MEMORY_NAME = "guitool.commandmenu.memory.name";
    static final String GUITOOL_COMMANDMENU_MEMORY_MNEMONIC = "guitool.commandmenu.memory.mnemonic";
    static final String GUITOOL_COMMANDMENU_STORAGE_NAME = "guitool.commandmenu.storage.name";
    static final String GUITOOL_COMMANDMENU_STORAGE_MNEMONIC = "guitool.commandmenu.storage.mnemonic";
    static final String GUITOOL_COMMANDMENU_GC_NAME = "guitool.commandmenu.gc.name";
    static final String GUITOOL_COMMANDMENU_GC_MNEMONIC = "guitool.commandmenu.gc.mnemonic";
    static final String GUITOOL_HELPMENU_NAME = "guitool.helpmenu.name";
    static final String GUITOOL_HELPMENU_MNEMONIC = "guitool.helpmenu.mnemonic";
    static final String GUITOOL_HELPMENU_HELP_NAME = "guitool.helpmenu.help.name";
    static final String GUITOOL_HELPMENU_HELP_MNEMONIC = "guitool.helpmenu.help.mnemonic";
    static final String GUITOOL_HELPMENU_ABOUT_NAME = "guitool.helpmenu.about.name";
    static final String GUITOOL_HELPMENU_ABOUT_MNEMONIC = "guitool.helpmenu.about.mnemonic";

    // GUI Tool status strings
    static final String GUITOOL_STATUS_RUNNING = "guitool.status.message.running";
    /**
     * The four status keys share 'guitool.status.message.' and differ only in their last word.
     */
    static final String GUITOOL_STATUS_NOTRUNNING = "guitool.status.message.notrunning";
    static final String GUITOOL_STATUS_QUERYING_MIDLETS = "guitool.status.message.queryingmidlets";
    static final String GUITOOL_STATUS_QUERYING_PHONE = "guitool.status.message.queryingphone";

    // GUI Tool view panel strings
    static final String GUITOOL_VIEWPANEL_NAME = "guitool.viewpanel.name";
    static final String GUITOOL_VIEWPANEL_STDOUT = "guitool.viewpanel.stdout";
    static final String GUITOOL_VIEWPANEL_STDERR = "guitool.viewpanel.stderr";
    /**
     * These label keys read 'guitool.buttons.labels.', not 'guitool.viewpanel.', although they are
     * declared beside the view panel keys.
     */
    static final String GUITOOL_LABELS_UNKNOWN_PHONE = "guitool.buttons.labels.unknownphone";
    static final String GUITOOL_LABELS_UNKNOWN_CONFIG = "guitool.buttons.labels.unknownconfig";
    static final String GUITOOL_LABELS_UNKNOWN_PROFILE = "guitool.buttons.labels.unknownprofile";
    static final String GUITOOL_LABELS_RUNNING = "guitool.buttons.labels.running";
    static final String GUITOOL_LABELS_NOT_RUNNING = "guitool.buttons.labels.notrunning";

    //GUI Tool Install strings
    static final String GUITOOL_INSTALL_NAME = "guitool.install.name";
    /**
     * Install dialog keys share 'guitool.install.' and are one word each after it.
     */
    static final String GUITOOL_INSTALL_JAR_LABEL = "guitool.install.jarlabel";
    static final String GUITOOL_INSTALL_JAD_LABEL = "guitool.install.jadlabel";
    static final String GUITOOL_INSTALL_CHOOSE = "guitool.install.choose";
    static final String GUITOOL_INSTALL_INSTALL = "guitool.install.install";
    static final String GUITOOL_INSTALL_CANCEL = "guitool.install.cancel";
    static final String GUITOOL_INSTALL_INSTALLING = "guitool.install.installing";
    static final String GUITOOL_INSTALL_FINISHING = "guitool.install.finishing";
    static final String GUITOOL_INSTALL_DONE = "guitool.install.done";
    static final String GUITOOL_INSTALL_OK = "guitool.install.ok";
    static final String GUITOOL_INSTALL_ERROR = "guitool.install.error";

    // Log viewer interface strings
    static final String LOGVIEWER_NAME = "logviewer.name";
    /**
     * The error name and file-not-found keys sit under 'logviewer.error.'. The stderr constant's
     * key ends in 'filenotfound'.
     */
    static final String LOGVIEWER_ERROR_NAME = "logviewer.error.name";
    static final String LOGVIEWER_ERROR_STDERR = "logviewer.error.filenotfound";

    /**
     * Three separate keys numbered 1 to 3. Each one is looked up on its own.
     */
    static final String LOGVIEWER_TRUNCATED_1 = "logviewer.truncated.1";
    static final String LOGVIEWER_TRUNCATED_2 = "logviewer.truncated.2";
    static final String LOGVIEWER_TRUNCATED_3 = "logviewer.truncated.3";

    // About interface strings
    static final String ABOUT_NAME = "about.name";
    /**
     * About dialog keys share 'about.' and differ in their last segment.
     */
    static final String ABOUT_INFO_RESOURCE = "about.inforesource";
    static final String ABOUT_TEXT_FILE = "about.textfile";
    static final String ABOUT_VERSION_NAME = "about.versionname";
    static final String ABOUT_DATE_NAME = "about.datename";
    static final String ABOUT_OK = "about.ok";

    // Properties of the operating system
    static final String OS_NAME_PROPERTY = "os.name";
    /**
     * 'os.name' is the standard Java system property. System.getProperty("os.name") returns
     * strings such as "Windows XP" or "Windows 2000", which these two constants match by equality.
     */
    static final String OS_WINDOWS_XP = "Windows XP";
    static final String OS_WINDOWS_2000 = "Windows 2000";
    static final String FILE_SCHEME = "file://";
    //This is required to load help in the default browser on windows environments only
    static final String WINDOWS = "Windows";
    /**
     * rundll32 runs url.dll's FileProtocolHandler, which opens its argument with the handler
     * registered for it. Passed as one string to Runtime.exec(String), the command line is split
     * at whitespace, so an appended path that contains spaces arrives as several arguments.
     */
    static final String WINDOWS_COMMAND = "rundll32 url.dll,FileProtocolHandler";

    // Image names for various components, such as buttons, menu items, etc.
    static final String WINDOW_CORNER_ICON = "window.cornericon";

    /**
     * The tree image keys share 'midlets.' and the status-pane images below use plain words, so
     * the image keys follow no single naming scheme.
     */
    static final String NOT_CONNECTED_ICON = "midlets.notconnectedicon";
    static final String PHONE_ICON = "midlets.phoneicon";

    static final String MIDLET_ICON = "midlets.midleticon";
    static final String ENTRY_POINT_ICON = "midlets.entrypointicon";
    static final String ENTRY_RUNNING_ICON = "midlets.runningicon";

    static final String BANNER_IMAGE = "bannerimage";
    static final String COMPUTER_IMAGE = "computerimage";
    static final String PHONE_IMAGE = "phoneimage";

    static final String ARROW_IMAGE_DISCONNECTED = "arrowimage.disconnected";
    static final String ARROW_IMAGE_CONNECTED = "arrowimage.connected";
    static final String ARROW_IMAGE_ACTIVE = "arrowimage.active";
    static final String ABOUT_IMAGE = "about.icon";

    /**
     * These keys end in '.icon', while the proxy application keys below begin with 'icon.'. No one
     * prefix or suffix covers every icon key.
     */
    static final String ICON_ADD_FAVORITE = "add-fav.icon";
    static final String ICON_REMOVE_FAVORITE = "remove-fav.icon";
    static final String ICON_SETTINGS = "settings.icon";
    static final String ICON_LOG = "log.icon";
    static final String ICON_EXIT = "exit.icon";
    static final String ICON_CONNECT = "connect.icon";
    static final String ICON_DISCONNECT = "disconnect.icon";
    static final String ICON_HELP = "help.icon";

    //Connection Proxy Application Icon
    static final String ICON_PROXY_WINDOW = "icon.proxy.window";
    static final String ICON_PROXY_APP_16 = "icon.conenctionproxy.16";
    static final String ICON_PROXY_APP_32 = "icon.conenctionproxy.32";

    //Connection Proxy System Tray Icon
    static final String ICON_PROXY_TRAY_CONNECTED = "proxy.tray.connected";
    /**
     * The four tray keys share 'proxy.tray.' and differ only in the last segment.
     */
    static final String ICON_PROXY_TRAY_ACTIVE = "proxy.tray.active";
    static final String ICON_PROXY_TRAY_CTP = "proxy.tray.ctp";
    static final String ICON_PROXY_TRAY_PTC = "proxy.tray.ptc";

    /**
     * These three values equal ARROW_IMAGE_DISCONNECTED, ARROW_IMAGE_CONNECTED and
     * ARROW_IMAGE_ACTIVE character for character, so either name resolves to the same image key.
     * Changing one constant without its twin makes them point to different keys.
     */
    static final String ICON_ARROW_DISABLED = "arrowimage.disconnected";
    static final String ICON_ARROW_ENABLED = "arrowimage.connected";
    static final String ICON_ARROW_ACTIVE = "arrowimage.active";

    static final String IMAGE_SEMC_LOGO_A = "logo.semc.a";
    static final String IMAGE_SEMC_LOGO_B = "logo.semc.b";

    // Icons used for Midlets and phone in the tree view
    static final String ICON_MIDLET = "midlet";
    /**
     * The tree icon keys are bare words, with a '.active', '.paused' or action segment added after
     * 'midlet'.
     */
    static final String ICON_MIDLET_ACTIVE = "midlet.active";
    static final String ICON_MIDLET_ACTIVE_PAUSED = "midlet.active.paused";
    static final String ICON_MIDLET_ENTRYPOINT = "midlet.entrypoint";
    static final String ICON_MIDLET_DELETE = "midlet.delete";
    static final String ICON_MIDLET_START = "midlet.start";
    static final String ICON_MIDLET_STOP = "midlet.stop";
    static final String ICON_MIDLET_PROFILE = "midlet.profile";
    static final String ICON_MIDLET_PAUSE = "midlet.pause";
    static final String ICON_MIDLET_RESUME = "midlet.resume";
    static final String ICON_MIDLET_DEPLOY = "midlet.deploy";
    static final String ICON_PHONE_REFRESH = "phone.refresh";
    static final String ICON_PHONE = "phone";
    static final String ICON_FOLDER = "folder";
    static final String ICON_REFRESH = "refresh";
    static final String ICON_MEMORY = "memory";
    static final String ICON_PHONESTORAGE = "phonestorage";
    static final String ICON_GARBAGE = "garbage";
    static final String ICON_RESOURCE_MONITOR = "resourcemonitor";

    //EJavaTool usage string strings
    static final String EJAVA_USAGE_PROPERTY_PREFIX = "ejava.usage.";
    /**
     * EJAVA_USAGE_PROPERTY_PREFIX is 'ejava.usage.' with a trailing dot, so 'ejava.usage.' +
     * "open" is exactly EJAVA_USAGE_OPEN, and the prefix, default and open keys all fall in the
     * family it starts. EJAVA_USAGE is the same text without the dot, a separate key outside that
     * family.
     */
    static final String EJAVA_USAGE_PREFIX = "ejava.usage.prefix";
    static final String EJAVA_USAGE_DEFAULT = "ejava.usage.default";
    static final String EJAVA_USAGE_OPEN = "ejava.usage.open";
    static final String EJAVA_USAGE = "ejava.usage";

    static final String EJAVA_HELP = "ejava.help";
    /**
     * The valid-flags and valid-commands keys are separate, so the text for flags and for commands
     * is looked up independently.
     */
    static final String EJAVA_VALIDFLAGS = "ejava.validflags";
    static final String EJAVA_VALIDCOMMANDS = "ejava.validcommands";
    static final String EJAVA_OPEN_AND_OPEN_ERROR = "ejava.open.and.open.error";
    static final String EJAVA_TIMEOUT = "ejava.timeout";
    static final String EJAVA_INVALIDFLAG = "ejava.invalidflag";
    static final String EJAVA_NOCOMMAND = "ejava.nocommand";
    /**
     * The three install keys share 'ejava.install.'. The mapfile keys share 'ejava.mapfile.' and
     * cover a not-found case and three load stages.
     */
    static final String EJAVA_INSTALL_PERCENT_DONE = "ejava.install.percentdone";
    static final String EJAVA_INSTALL_FINISHING = "ejava.install.finishing";
    static final String EJAVA_INSTALL_DONE = "ejava.install.done";
    static final String EJAVA_MIDLETS_EMPTY = "ejava.midlets.empty";
    static final String EJAVA_INSTANCES_EMPTY = "ejava.instances.empty";
    static final String EJAVA_MAPFILE_NOT_FOUND = "ejava.mapfile.not.found";
    static final String EJAVA_MAPFILE_LOADING = "ejava.mapfile.loading";
    static final String EJAVA_MAPFILE_LOADED = "ejava.mapfile.loaded";
    static final String EJAVA_MAPFILE_LOAD_FAIL = "ejava.mapfile.load.fail";

    //UEI Version
    static final String UEI_VERSION_NAME = "uei.version.name";

    //UEI Device Interface implementation folder and properties
    static final String UEI_DEVICES_DIRECTORY = "/devices/";
    /**
     * A device file path built as base + UEI_DEVICES_DIRECTORY + name + UEI_PROPERTIES_SUFFIX
     * reads 'd/devices/name.properties', because the directory constant has a slash at each end.
     * The match file name already ends in '.properties', so it needs no suffix added.
     */
    static final String UEI_PROPERTIES_SUFFIX = ".properties";
    static final String UEI_DEVICE_MATCH_PROPERTIES = "device_match.properties";

    //UEI Device key names for matching the end configuration.
    static final String DEVICE_MATCH_KEY_NAME = "name.";
    /**
     * Both device match key prefixes end in '.', so a full key is the prefix followed by a suffix
     * x, for example 'platform.x'.
     */
    static final String DEVICE_MATCH_KEY_PLATFORM = "platform.";

    //UEITool usage string strings
    static final String UEI_USAGE_PROPERTY_PREFIX = "uei.usage.";
    /**
     * Follows the same pattern as the ejava usage keys: 'uei.usage.' + "open" equals
     * UEI_USAGE_OPEN, and UEI_USAGE is the prefix without its dot.
     */
    static final String UEI_USAGE_PREFIX = "uei.usage.prefix";
    static final String UEI_USAGE_DEFAULT = "uei.usage.default";
    static final String UEI_USAGE_OPEN = "uei.usage.open";
    static final String UEI_USAGE = "uei.usage";

    static final String UEI_HELP = "uei.help";
    /**
     * The uei keys cover help, valid arguments, timeout and invalid flag text, one key each.
     */
    static final String UEI_VALIDARGS = "uei.validargs";
    static final String UEI_TIMEOUT = "uei.timeout";
    static final String UEI_INVALIDFLAG = "uei.invalidflag";

    //EJavaTool info output strings
    static final String NAME_ATTRIBUTE = "name";
    /**
     * Several tag and attribute words here share their text with constants further down, such as
     * 'midlet', 'instance' and 'entry'. Code that compares with String.equals cannot tell which
     * constant a matching value came from.
     */
    static final String ID_ATTRIBUTE = "id";
    static final String BYTES_ATTRIBUTE = "bytes";
    static final String INSTANCE_ATTRIBUTE = "instance";
    static final String MIDLET_ATTRIBUTE = "midlet";
    static final String ENTRY_ATTRIBUTE = "entry";
    static final String STATE_ATTRIBUTE = "state";
    static final String STATUS_TAG = "status";
    static final String CODE_ATTRIBUTE = "code";
    static final String INFO_ATTRIBUTE = "info";
    static final String OPEN_TAG = "open";
    static final String STREAM_ATTRIBUTE = "stream";
    /**
     * OUT_STREAM_NAME and ERR_STREAM_NAME are the two words listed here for STREAM_ATTRIBUTE.
     */
    static final String OUT_STREAM_NAME = "out";
    static final String ERR_STREAM_NAME = "err";
    static final String MEMORY_TAG = "memory";
    static final String TOTAL_TAG = "total";
    static final String FREE_TAG = "free";
    static final String STORAGE_TAG = "storage";
    static final String THREADS_TAG = "threads";
    static final String THREAD_TAG = "thread";

    //EJavaTool preliminary commands.
    static final String EJAVA_HELP_FLAG = "-?";
    /**
     * Every flag here starts with '-'. Matching with String.equals is exact and case-sensitive, so
     * '-O' does not equal OPEN_STREAM_AT_ONCE_FLAG's '-o'.
     */
    static final String VERBOSE_FLAG = "-verbose";
    static final String SDKHOME_FLAG = "-sdkhome";
    static final String XML_FLAG = "-xml";
    /**
     * Both NO_DETAILS values are the text 'false', the same as Boolean.toString(false), and
     * Boolean.parseBoolean on either gives false.
     */
    static final String NO_DETAILS_MIDLET = "false";
    static final String NO_DETAILS_INSTANCE = "false";
    static final String NOPROMPT_FLAG = "-noprompt";
    static final String OPEN_STREAM_AT_ONCE_FLAG = "-o";
    static final String MAP_FILE_FLAG = "-m";

    //EJavaTool commands.
    static final String ABOUT_TAG = "about";
    /**
     * DETAILS_TAG and DETAILS_ATTRIBUTE hold the same word, so one value serves as both an element
     * name and an attribute name.
     */
    static final String DETAILS_TAG = "details";
    static final String MIDLETS_TAG = "midlets";
    static final String DETAILS_ATTRIBUTE = "details";

    //EJavaTool midlets commands.
    static final String MIDLET_TAG = "midlet";

    /**
     * The MIDlet detail tags are single lower-case words, matching the last segments of the
     * 'common.midlet.' interface keys above.
     */
    static final String VERSION_TAG = "version";
    static final String VENDOR_TAG = "vendor";
    static final String RMS_TAG = "rms";
    static final String ENTRY_TAG = "entry";
    static final String INSTANCES_TAG = "instances";

    //EJavaTool instances commands.
    static final String INSTANCE_TAG = "instance";

    //EJavaTool about and errors commands.
    static final String BEARER_TAG = "bearer";
    /**
     * The bearer attribute's value is 'type', not 'bearer', so output and parsing code use the
     * word 'type' for it.
     */
    static final String BEARER_ATTRIBUTE = "type";
    static final String PROXY_TAG = "proxy";
    static final String PORT_ATTRIBUTE = "port";

    //EJavaTool
    static final String INSTALL_TAG = "install";
    /**
     * JAD_TAG and JAR_TAG hold the same text as JAD_EXTENSION and JAR_EXTENSION, with no dot.
     */
    static final String JAD_TAG = "jad";
    static final String JAR_TAG = "jar";
    static final String SIZE_ATTRIBUTE = "size";

    //Manifest and Jar constants
    static final String MIDLET_NAME_PROPERTY = "MIDlet-Name";
    /**
     * These are MIDP attribute names from JAD files and JAR manifests. Through
     * java.util.jar.Attributes they match without regard to case, but in a plain Properties map
     * read from a JAD they are case-sensitive.
     */
    static final String MIDLET_VERSION_PROPERTY = "MIDlet-Version";
    static final String MIDLET_VENDOR_PROPERTY = "MIDlet-Vendor";
    static final String MIDLET_JARURL_PROPERTY = "MIDlet-Jar-URL";
    static final String MIDLET_JARSIZE_PROPERTY = "MIDlet-Jar-Size";
    /**
     * 'MIDlet-1' names only the first entry point. MIDP numbers further MIDlets 'MIDlet-2',
     * 'MIDlet-3' and so on, and no constant here names those.
     */
    static final String MIDLET_ENTRYPOINT_PROPERTY = "MIDlet-1";
    static final String MICROEDITION_PROFILE_PROPERTY = "MicroEdition-Profile";
    static final String MICROEDITION_CONFIGURATION_PROPERTY = "MicroEdition-Configuration";
    /**
     * DEFAULT_MIDLET_VERSION takes the three-part major.minor.micro form that MIDlet-Version
     * values use. The profile and configuration defaults use the 'MIDP-1.0' and 'CLDC-1.0'
     * name-dash-version form.
     */
    static final String DEFAULT_MIDLET_NAME = "SEMCUEIdefault";
    static final String DEFAULT_MIDLET_VERSION = "9.9.9";
    static final String DEFAULT_MIDLET_VENDOR = "Temporary IDE MIDlet";
    static final String DEFAULT_MICROEDITION_PROFILE = "MIDP-1.0";
    static final String DEFAULT_MICROEDITION_CONFIGURATION = "CLDC-1.0";
    /**
     * Matches java.util.jar.JarFile.MANIFEST_NAME. Entry names inside a JAR use '/' on every
     * platform and are looked up case-sensitively.
     */
    static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";
    /**
     * If passed to File.createTempFile, the prefix must be at least three characters long or an
     * IllegalArgumentException is thrown. 'temp' has four. The suffixes keep their leading dot, so
     * 'temp' + digits + JAR_SUFFIX ends in '.jar'.
     */
    static final String TEMP_JAR_PREFIX = "temp";
    static final String JAR_SUFFIX = ".jar";
    static final String JAD_SUFFIX = ".jad";

    //EJavaTool install commands
    static final String REMOVE_TAG = "remove";
    static final String REMOVEALL_TAG = "removeall";
    /**
     * '*' stands beside REMOVE_TAG and REMOVEALL_TAG as a word of its own. String.equals treats it
     * as a literal character, not a pattern.
     */
    static final String ALL_TAG = "*";
    static final String RMSDELETE_TAG = "rmsdelete";
    static final String RMSDELETEALL_TAG = "rmsdeleteall";
    static final String START_TAG = "start";
    /**
     * PROFILE_ATTRIBUTE and PROFILE_TAG both hold 'profile', and REMOVE_ATTRIBUTE and REMOVE_TAG
     * both hold 'remove'. Each pair's two constants are equal strings.
     */
    static final String PROFILE_ATTRIBUTE = "profile";
    static final String DEBUG_ATTRIBUTE = "debug";
    static final String ODCL_ATTRIBUTE = "odcl";
    static final String TRACE_ATTRIBUTE = "trace";
    static final String SNTWK_ATTRIBUTE = "sntwk";
    static final String REMOVE_ATTRIBUTE = "remove";
    static final String PROFILE_TAG = "profile";
    static final String STARTTCK_TAG = "starttck";
    static final String STARTOLDTCK_TAG = "startoldtck";
    static final String URL_ATTRIBUTE = "url";
    /**
     * Each action has a single form and an 'all' form with that word appended, as in 'stop' and
     * 'stopall' or 'pause' and 'pauseall'.
     */
    static final String STOP_TAG = "stop";
    static final String STOPALL_TAG = "stopall";
    static final String GC_TAG = "gc";
    static final String PAUSE_TAG = "pause";
    static final String PAUSEALL_TAG = "pauseall";
    static final String RESUME_TAG = "resume";
    static final String RESUMEALL_TAG = "resumeall";
    static final String GET_FILE_TAG = "getFile";
    static final String MONITOR_TAG = "monitor";
    static final String ADDRESS_ATTRIBUTE = "address";

    /**
     * The three MIDlet states are distinct ints in increasing order 0, 1 and 2, so a switch over
     * them needs one case each.
     */
    static final int MIDLET_STOPPED = 0;
    static final int MIDLET_PAUSED = 1;
    static final int MIDLET_RUNNING = 2;

    //UEI Command Handler
    static final String UEI_HANDLER = "ueitool.handler";

    //UEITool error codes
    static final int COMMAND_SUCCESSFUL = 0;
    /**
     * Zero alone means success. All the error values are distinct, so each code maps back to one
     * constant. No constant holds 8, and none lies between 21 and 59. Codes 6, 7, 60 and 61 have
     * string twins in the status codes near the top.
     */
    static final int ERROR_UNSUPPORTED_COMMAND = 1;
    static final int ERROR_MALFORMED_COMMAND = 2;
    static final int ERROR_INVALID_ID1 = 3;
    static final int ERROR_INVALID_ID2 = 4;
    static final int ERROR_NO_MIDLETS_RUNNING = 5;
    static final int ERROR_PROXY_NOT_CONNECTED = 6;
    static final int ERROR_PROXY_NO_NEW_CONNECTION = 7;
    static final int ERROR_REMOVE_FAILED = 9;
    static final int ERROR_INSUFFICIENT_STORAGE = 10;
    static final int ERROR_NO_SUPPORT = 11;
    static final int ERROR_PROPERTIES_MISMATCH = 12;
    static final int ERROR_INSTALL_FAILED = 13;
    static final int ERROR_MAXIMUM_MIDLETS_RUNNING = 14;
    static final int ERROR_NO_MIDLETS_PAUSED  = 15;
    static final int ERROR_MIDLET_EXISTS = 16;
    static final int ERROR_INVALID_ARGUMENT = 17;
    static final int ERROR_MAXIMUM_DEBUG_SESSIONS = 18;
    static final int ERROR_OPERATION_NOT_PERMITTED = 19;
    static final int ERROR_INVALID_INSTANCE_ID = 20;
    static final int ERROR_PROXY_COMMUNICATION = 60;
    static final int ERROR_MALFORMED_RESPONCE = 61;

    //Proxy Supervisor Pop-up Message Types
    static final String MESSAGE_TYPE_ERROR = "ERROR";
    /**
     * The message type words are upper case. String.equals is case-sensitive, so 'Error' does not
     * match MESSAGE_TYPE_ERROR.
     */
    static final String MESSAGE_TYPE_INFORMATION = "INFORMATION";
    static final String MESSAGE_TYPE_QUESTION = "QUESTION";
    static final String MESSAGE_TYPE_WARNING = "WARNING";
    static final String MESSAGE_TYPE_WORKING = "WORKING";

    //DHCP
    static final int DHCP_SERVER_PORT = 67;
    /**
     * final fixes only the array reference. The three elements can still be written by any code,
     * and every user of the interface would see the change. An array is not a compile-time
     * constant, so this field is not inlined. Comparing with == tests identity, while
     * java.util.Arrays.equals compares contents. The (byte) cast is needed for any literal above
     * 0x7F, because byte holds -128 to 127.
     */
    static final byte [] MAC_SONYERICSSON = new byte[]{0x02, (byte) 0x80, 0x37};
    /**
     * The two message words differ only by the 'un' prefix, so a startsWith or contains test on
     * 'device' or 'Available' would not tell them apart, while String.equals does.
     */
    static final String DEVICE_AVAILABLE_MSG = "deviceAvailable";
    static final String DEVICE_UNAVAILABLE_MSG = "deviceUnavailable";
}
