/*
 * Parses UEI-style command-line arguments and drives a connected handset through a
 * CommandInterpreter session to install, run, remove or list MIDlet suites, or to print device
 * query and version information. main creates the tool, and runCommand turns the arguments into a
 * UEICommand with ParameterParser before dispatching on its command name. The install, run,
 * remove, transient, list, storageNames and -Xquery branches all end by calling exit. When a
 * -Xdescriptor command reaches the end of runCommand, it reads the JAD and works out the jar and
 * jad locations, packaging the classpath if needed. It can then start a KDWP debug proxy, install
 * the suite and start a chosen entry point. The state shared between steps is descriptorString
 * (set while parsing), deviceProperties (loaded from the device's properties file) and session
 * (created before any command is sent).
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.BuildInfo;
import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.ProxyInfo;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.tools.errors.CommandException;
import com.sonyericsson.sdkme.tools.errors.InstallException;
import com.sonyericsson.sdkme.tools.errors.ResponseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Command line tool implementing the UEI interface for running MIDlets
 * on a connected phone.
 *
 * This class handles the user interactions and different phases of
 * the uei tool.
 */
public class UEITool {

    /**
     * Supplies logging, configuration properties, response formatting and install waiting; the
     * same instance is handed to CommandInterpreter, ClassPackager and FileLoader, so they all log
     * through it.
     */
    ToolAssistant assistant = null;

    /**
     * Created at the start of runCommand; sendCommand, sendInstallCommand, connectDevice and
     * runMidletAndWait all go through it, so none of them may be called before runCommand has set
     * it.
     */
    private CommandInterpreter session = null;

    /**
     * This field holds the executable descriptor string if given.
     */
    String descriptorString = null;

    /**
     * This field holds the default cldc that used if the uei tool cant tell the phones
     * configuration
     */
    String defaultConfig = "CLDC-1.1";

    /**
     * This field holds the default midp version used if the uei tool cant tell the
     * phones profile
     */
    String defaultProfile = "MIDP-2.0";

    /**
     * logMessage prints to standard output only when a message's level is at least this value; the
     * constructor replaces the default 2 with the configured "ueitool.loglevel" value.
     */
    private int logThreshold = 2;

    /**
     * This property file will be populated by the information gathered from the device
     * configuration files.
     */
    private Map deviceProperties = null;

    /**
     * Started in getJarAndJad when a classpath is packaged; the tool keeps the reference but never
     * joins the thread, so it runs alongside the install and start commands.
     */
    private Thread fileLoaderThread;

    /**
     * Never changed in the shown code; when -Xdevice is given, it makes runCommand query the
     * handset and compare its reported name with the device's configured phone name.
     */
    private boolean autoConnect = true;

    /**
     * The timeout is only checked by trying to parse it: the parsed value is thrown away, and a
     * bad or missing value is just logged at level 3, so construction always goes on.
     */
    private UEITool() {
        logThreshold = Logger.stringToThresholdLevel(Util.getConfiguration().getProperty("ueitool.loglevel"), 2);
        assistant = new ToolAssistant();
        try {
            Long.parseLong(assistant.getProperty("timeout.tool"));
        } catch (NumberFormatException e) {
            assistant.log("invalid timeout: " + assistant.getProperty("timeout.tool"), 3);
        } catch (Exception e) {
            assistant.log("invalid timeout: " + assistant.getProperty("timeout.tool") +
                    " exception:" + e, 3);
        }
    }

    /**
     * Joins the arguments with commas (for example "-Xquery,-Xdevice:X") before creating the tool
     * and handing the unchanged array to runCommand.
     */
    public static void main(String[] args) {
        String argString = "";
        if (args == null) {
            argString = null;
        } else {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < args.length; i++) {
                sb.append("" + args[i]);
                if (i < args.length - 1) {
                    sb.append(",");
                }
            }
            argString = sb.toString();
        }
        argString.indexOf("-runtimeexcstacktrace");
        UEITool ueiTool = new UEITool();
        ueiTool.runCommand(args);
    }

    /**
     * Each argument is logged first, then the session is created so that connectDevice and the
     * command helpers can talk to the handset. Arguments are parsed and validated next, and
     * finally the single command named in the request is dispatched.
     */
    private void runCommand(String[] args) {
        for (int i = 0; i < args.length; i++) {
            assistant.log("args" + i + ": " + args[i], 1);
            logMessage("args" + i + ": " + args[i], 1);
        }

        session = new CommandInterpreter(assistant);

        ParameterParser parser = new ParameterParser();
        UEICommand request;

        // invalidArgumentsExit ends the process through errorAndExit, so parse never sees an empty
        // array.
        if (args.length <= 0) {
            MessagePrinter mp = new MessagePrinter();
            mp.invalidArgumentsExit(args);
        }
        request = parser.parse(args);

        // Rejects input with no recognised command, or where every argument was unknown; for
        // example "foo bar" gives numberOfUnknownParams 2, which equals args.length 2.
        if (request.commandName == null || args.length == request.numberOfUnknownParams) {
            MessagePrinter mp = new MessagePrinter();
            mp.invalidArgumentsExit(args);
        }

        MessagePrinter mp = new MessagePrinter();
        mp.printSettings(request);

        // -Xquery only reads device properties files and exits, so it works before any device
        // command has been sent.
        if (request.commandName.equals("-Xquery")) {
            mp = new MessagePrinter();
            mp.printQueryInfoAndExit(request);
        }

        deviceProperties = null;
        // With -Xdevice, the device's properties must load; a missing file or a missing required
        // classpath key raises IOException, which ends the process as an unsupported device.
        if (request.xDevice != null) {
            try {
                deviceProperties = getDeviceProperties(request.xDevice);
            } catch (IOException ioe) {
                errorAndExit("device \"" + request.xDevice + "\" is not supported!");
            }
            if (autoConnect) {
                String deviceName = request.xDevice;
                // connectDevice returns null when the handset answers "about" with a status node
                // instead of device info.
                ProxyInfo proxyinfo = connectDevice();
                if (proxyinfo == null) {
                    errorAndExit("Could not connect to the device.");
                }
                // Compares the configured phone name with the name the handset reports; a mismatch
                // only produces a log line, and the -Xdevice properties are still used afterwards.
                String phoneNameProp = (String)deviceProperties.get(deviceName + ".phonename");
                String phoneName = CommonUtils.resolveDeviceName(proxyinfo, null);

                if (phoneName == null ||
                        !phoneNameProp.equalsIgnoreCase(phoneName)) {
                    assistant.log("Connecting... Device is not recognized, using " + Util.getConfigValue("default.device"),
                            3);
                    Util.getConfigValue("default.device");
                }
            }
        } else {
            // Without -Xdevice, the device is inferred from the handset. A reported name without
            // the fixed vendor prefix gets that prefix plus an underscore put in front of it and
            // then selects the properties file. A name that already has the prefix, or no name at
            // all, leaves xDevice and deviceProperties null.
            ProxyInfo proxyinfo = connectDevice();
            if (proxyinfo == null) {
                errorAndExit("UEI excute: Could not connect to the device.");
            }
            String phoneName = CommonUtils.resolveDeviceName(proxyinfo, null);
            if (phoneName != null) {
                if (!phoneName.startsWith("SonyEricsson")) {
                    request.xDevice = "SonyEricsson_" + phoneName;
                    try {
                        deviceProperties = getDeviceProperties(request.xDevice);
                    } catch (IOException ioe) {
                        errorAndExit("device \"" + request.xDevice + "\" is not supported!");
                    }
                }
            }
        }

        // Check for install command
        if (request.commandName.equals("install")) {
            // A plain install is refused unless -Xjam:force was given; installAndExit sends the
            // install and ends the process.
            if (!request.forceCmd) {
                mp = new MessagePrinter();
                mp.installWithoutForceError();
            }
            installAndExit(request.installApp);

            // Check for run command
        } else if (request.commandName.equals("run")) {
            // findMidlet turns runApp into a suite and entry pair, either by splitting "suite-key"
            // text or by searching the device's list.
            assistant.log("Running MIDlet: " + request.runApp, 0);
            MidletEntry me = null;
            try {
                me = findMidlet(request.runApp);
            } catch (ResponseException ce) {
                assistant.log(ce.getMessage(), 3);
                logMessage(ce.getMessage(), 3);
                exit(-1);
            }
            if (me == null) {
                assistant.log("No midlet entry point.", 3);
                exit(-1);
            } else {
                // The suite's getVendor value is what gets sent as the suite identifier in the
                // start command, together with the entry key.
                String midletId = me.owner.getVendor();
                String entryId = me.key;
                assistant.log(
                        "Running MIDlet ... midlet name=" + me.owner.getName() + " midlet id=" + midletId + " entryPoint id=" +
                                entryId, 0);
                runMidletAndWait(request, midletId, entryId);
            }

            // Check for remove command
        } else if (request.commandName.equals("remove")) {
            // removeMidlet sends the remove command and then always exits with code 0.
            logMessage("Removing midlet: " + request.removeApp, 2);
            removeMidlet(request.removeApp);

            // Check for transient application
        } else if (request.commandName.equals("transient")) {
            // parseXJam has already required the value to end in ".jad" or ".jar", so exactly one
            // of the two arguments is non-null.
            Suite s = installAndReturn((request.installApp.endsWith(".jad") ? request.installApp : null),
                    (request.installApp.endsWith(".jar") ? request.installApp : null));
            if (s == null) {
                assistant.log("Install failed", 3);
                exit(-1);
            }
            String runApp = "";
            // A suite with exactly one entry builds the "suite-key" text, for example "12-1",
            // which findMidlet splits without asking the device. Zero or several entries leave
            // runApp empty, and findMidlet then falls back to the first entry in the device's full
            // list.
            if (s.getEntryCount() > 1) {
                runApp = "";
            } else if (s.getEntryCount() == 1) {
                MidletEntry me = s.getFirstEntry();
                if (me != null) {
                    runApp = s.getVendor() + "-" + me.key;
                } else {
                    runApp = "";
                }

            }
            request.runApp = runApp;

            assistant.log("Running MIDlet: " + request.runApp, 1);

            MidletEntry me = null;
            try {
                me = findMidlet(request.runApp);
            } catch (ResponseException ce) {
                assistant.log(ce.getMessage(), 3);
                logMessage(ce.getMessage(), 3);
                exit(-1);
            }
            if (me == null) {
                assistant.log("No midlet entry point selected", 3);
                exit(-1);
            }
            String midletId = me.owner.getVendor();
            String entryId = me.key;
            assistant.log("Running transient MIDlet ... midlet name=" + me.owner.getName() + " midlet id=" + midletId +
                    " entryPoint id=" + entryId, 0);

            runMidletAndWait(request, midletId, entryId);

            // List command
        } else if (request.commandName.equals("list")) {
            // listMidlets prints the suites and exits, so control never continues past this
            // branch.
            listMidlets();
        } else if (request.commandName.equals("storageNames")) {
            // The "midlets" command list is changed by sendCommand, which removes the first
            // element as the command name.
            Vector commands = new Vector();
            commands.add("midlets");
            XmlNode response = sendCommand(commands);
            assistant.log(formatMidletList(response), 3);
            System.out.println(formatMidletList(response));
            exit(0);
        }

        // Only a -Xdescriptor command gets this far, because each earlier command branch ends in
        // exit. The descriptor stays null when no -Xdescriptor was given.
        Properties descriptor = readDescriptor(descriptorString, request.kdwp);

        // These three buffers are filled by getJarAndJad. They hold the jar location to install
        // from, the local jar path added to the debug classpath, and the jad path.
        StringBuffer finalJarURL = new StringBuffer("");
        StringBuffer finalJarFile = new StringBuffer("");
        StringBuffer finalJadFile = new StringBuffer("");

        getJarAndJad(request, finalJarURL, descriptorString, descriptor, finalJadFile, finalJarFile);
        Suite midletSuite;

        if (request.transientCmd && request.removeApp != null) {
            assistant.log("Removing midlet:" + request.removeApp, 2);
            logMessage("Removing midlet: " + request.removeApp, 2);
            removeMidlet(request.removeApp);
        }
        // The proxy starts only for -Xdebug with a parsed port. parseAddressOption always sets
        // kdwpHost when it succeeds, so in practice the last condition holds whenever the port was
        // parsed.
        if (request.kdwp && request.kdwpPort != -1 && (!request.kdwpIsServerMode || request.kdwpHost != null)) {
            assistant.log("Starting KDWP Proxy ...", 2);
            startKdwpProxy(request, finalJarFile.toString());
        }

        // Now try to install the midlet
        assistant.log("Install and return ... jad=" + finalJadFile.toString() + " jar=" + finalJarURL.toString(),
                2);

        // Empty buffers turn into empty strings rather than null, so installAndReturn always
        // passes two parameters on this path.
        midletSuite = installAndReturn(finalJadFile.toString(), finalJarURL.toString());
        if (midletSuite == null) {
            errorAndExit("install failed, exiting");
        } else {
            assistant.log(
                    "Installed midlet. name=" + midletSuite.getName() + " id=" + midletSuite.getVendor(), 2);

            // The default entry comes from a second, separate iterator, so the loop below still
            // walks every entry, including the first. Any entry whose JAD class name matches the
            // command line replaces the choice, which means the last matching entry wins. For
            // example, with entries A and B both matching, B is started.
            Iterator itEntryPoints = midletSuite.entryIterator();
            MidletEntry chosen = null;
            // Set the first entry point as default entry.
            for (chosen = (MidletEntry)midletSuite.entryIterator().next(); itEntryPoints.hasNext();) {
                MidletEntry me = (MidletEntry)itEntryPoints.next();
                assistant.log("Installed midlet entrypoint. name=" + me.name + " id=" + me.key, 2);
                // Only set the entry point to match the midlet class name if it exists in the command arguments.
                String entryClassname = descriptor == null ? null : findEntryClassname(descriptor, me.name);
                // hasClassname compares the class against the last two command-line arguments, in
                // both full and simple-name form.
                if (entryClassname != null) {
                    if (hasClassname(request, entryClassname)) {
                        chosen = me;
                    }
                }
            }

            // chosen is dereferenced here, so the suite must have at least one entry;
            // entryIterator().next() above already needs this.
            assistant.log(
                    "MIDlet installed, now starting ... midlet name=" + midletSuite + " midlet id=" + midletSuite.getVendor() +
                            " entryPoint id=" + chosen.key, 0);
            runMidletAndWait(request, midletSuite.getVendor(), chosen.key);
        }
    }

    /**
     * Scans MIDlet-1, MIDlet-2 and so on until an index is missing. Each value is split on commas,
     * and the first of the last three fields is taken as the entry name and the last field as the
     * class. For example, "Game, /i.png, com.x.Game" gives entry "Game" and class " com.x.Game"
     * with its leading space, which hasClassname trims away.
     */
    private String findEntryClassname(Properties jadproperties, String owner_name) {
        assistant.log("Getting entry classname. searchEntryName=" + owner_name + " jadProps=" + jadproperties, 0);
        String name = "MIDlet-";
        String[] line;
        int i = 1;
        while (jadproperties.containsKey(name + i)) {
            line = jadproperties.getProperty(name + i).split(",");
            if (line != null && line.length >= 3) {
                String classname = line[line.length - 1];
                String entryname = line[line.length - 3];
                assistant.log(
                        "Getting entry classname. (i=" + i + ")  searchEntryName=" + owner_name + " jad classname=" +
                                classname + "  jad entry name=" + entryname, 0);
                if (entryname.equals(owner_name)) {
                    assistant.log("Getting entry classname. Returning classname=" + classname, 0);
                    return classname;
                }
            } else {
                // A line with fewer than three fields ends the whole scan, so later MIDlet-n keys
                // are not examined.
                break;
            }
            i++;
        }
        return null;
    }

    /**
     * The debug classpath is built in this order: the device's debugclasspath (or its
     * bootclasspath when there is none), then the installed jar, then the -classpath entries. The
     * rest of the proxy settings come from configuration and device properties.
     */
    private void startKdwpProxy(UEICommand cmd, String finalJarFile) {
        if (deviceProperties == null) {
            errorAndExit("Cannot debug without specifying a device.  Use the Xdevice: parameter");
        }

        assistant.log("Calling KVMDebugProxy ...", 0);
        logMessage("Calling KVMDebugProxy ...", 2);
        String bootClasspath = null;
        String deviceName = cmd.xDevice;
        bootClasspath = (String)deviceProperties.get(deviceName + ".debugclasspath");
        if (bootClasspath == null) {
            bootClasspath = (String)deviceProperties.get(deviceName + ".bootclasspath");
        }
        String kdwpClassPath = null;
        if (bootClasspath != null) {
            // Device classpaths are comma separated; for example, "a.jar,b.jar" becomes
            // "a.jar:b.jar" on Unix-like systems and "a.jar;b.jar" on Windows.
            kdwpClassPath = bootClasspath.replaceAll(",", File.pathSeparator);
        }
        if (finalJarFile != null) {
            kdwpClassPath = kdwpClassPath + File.pathSeparator + finalJarFile;
        }
        if (cmd.classpathArg != null) {
            assistant.log("startKDWPProxy: kdwpClassPath=" + kdwpClassPath, 0);
            assistant.log("startKDWPProxy: ueiCommand.classpathArg=" + cmd.classpathArg, 0);
            kdwpClassPath = addToPath(cmd.classpathArg, kdwpClassPath);
        }
        // parse the config file for the debug from value
        int from_port_number = -1;
        // Every configuration key starting with "port.sstcpmap.kdwp." is parsed for a trailing
        // integer, and the last one enumerated wins. Properties enumeration order is not defined,
        // so more than one such key gives an unpredictable port.
        Properties props = assistant.getConfiguration();
        Enumeration propNames = props.propertyNames();
        while (propNames.hasMoreElements()) {
            String propName = (String)propNames.nextElement();
            if (propName.startsWith("port.sstcpmap.kdwp.")) {
                from_port_number = CommonUtils.parseTrailingInt(propName);
                if (from_port_number == -1) {
                    assistant.log("invalid kdwp \"from\" port number in: " + propName, 3);
                } else {
                    assistant.log("kdwp \"from\" port: " + from_port_number, 2);
                }
            }
        }

        // Optional pause in seconds before the proxy is started.
        int pauseSeconds = 0;
        // A non-numeric UEITOOL_PAUSE makes Integer.parseInt throw NumberFormatException, which is
        // not caught here.
        String pauseProperty = props.getProperty("UEITOOL_PAUSE");
        if (pauseProperty != null) {
            pauseSeconds = Integer.parseInt(pauseProperty);
        }

        // server=n (client mode) is accepted only when the device declares kdp.supports.clientmode
        // as true or yes; otherwise invalidArgumentExit ends the process.
        if (cmd.xjdwpServerFlag != null && !cmd.kdwpIsServerMode
                && !getBooleanProperty(deviceProperties, deviceName + ".kdp.supports.clientmode", false)) {
            assistant.log("invalid server mode: n (not supported by " + deviceName + ")", 3);
            logMessage("invalid server mode: n (not supported by " + deviceName + ")", 3);
            new MessagePrinter().invalidArgumentExit(cmd.xjdwpServerFlag);
        }

        // When the device supports it, the proxy also receives the path <sdk
        // home>/devices/<device>/<device>.properties and the device name; otherwise both are null.
        boolean supportsPropertyFileOption =
                getBooleanProperty(deviceProperties, cmd.xDevice + ".kdp.supports.properties", false);

        assistant.log("KdwpProxyLauncher - kdwpClassPath: " + kdwpClassPath + " kdwpIsServerMode:"
                + cmd.kdwpIsServerMode + " kdwpPort(localIdePortNum):" + cmd.kdwpPort + " kdwpHost" + cmd.kdwpHost
                + " kdwpPort(debuggerPort):" + cmd.kdwpPort, 1);
        logMessage("KdwpProxyLauncher - kdwpClassPath: " + kdwpClassPath, 1);

        String KdpClasspath = (String)deviceProperties.get(deviceName + ".kdpclasspath");
        String KdpClass = (String)deviceProperties.get(deviceName + ".kdpclass");

        String propertFileStr = null;
        if (supportsPropertyFileOption == true) {
            String deviceStr = cmd.xDevice;
            File deviceFolder = new File(Util.getSdkHome() + "/devices/");
            File deviceFile = new File(deviceFolder, deviceStr);
            File propertyFile = new File(deviceFile, deviceStr + ".properties");
            propertFileStr = propertyFile.toString();
        }

        // cmd.kdwpPort is passed both as the local IDE port and as the debugger port. When a pause
        // is set, the device-side port is moved up by 1000. For example, a from-port of 5000 with
        // a 10-second pause gives the proxy 6000, and the console asks for an interceptor from
        // 6000 to 5000.
        KdwpProxyLauncher kdwpLauncher =
                new KdwpProxyLauncher(KdpClasspath, KdpClass, kdwpClassPath, cmd.kdwpIsServerMode, cmd.kdwpPort,
                        cmd.kdwpHost, cmd.kdwpPort, "127.0.0.1", from_port_number + (pauseSeconds > 0 ? 1000 : 0),
                        assistant.logger, propertFileStr, (supportsPropertyFileOption == true) ? cmd.xDevice : null);

        String kdwpVerboseLevel;
        if ((kdwpVerboseLevel = assistant.getConfiguration().getProperty("kdwp.agent.verbose")) != null) {
            kdwpLauncher.setVerbosity(kdwpVerboseLevel);
        }

        // The sleep lasts pauseSeconds × 1000 ms; an interruption cuts the wait short without any
        // message.
        if (pauseSeconds > 0) {
            System.out.println(
                    "yo: connect interceptor " + (from_port_number + 1000) + "->" + from_port_number + " in " + pauseSeconds +
                            " seconds, waiting...");
            try {
                Thread.sleep(pauseSeconds * 1000);
            } catch (InterruptedException e) {
            }
            System.out.println("yo: resuming.");
        }

        kdwpLauncher.start();
        assistant.log("kdwpLauncher started proxy", 2);
    }

    /**
     * Each element of pathToAdd is appended in order after basePath, joined with the platform path
     * separator. An existing file contributes its canonical path; anything else is read as a URL,
     * and the canonical form of its file part is used. For example, "file:/w/lib.jar" becomes
     * "/w/lib.jar". Failures are logged and the loop goes on with the next element.
     */
    private String addToPath(String pathToAdd, String basePath) {
        String retPath = basePath;
        StringTokenizer st = new StringTokenizer(pathToAdd, File.pathSeparator);

        while (st.hasMoreTokens()) {
            String curClassPath = st.nextToken();
            String newPathElement = null;
            File file = new File(curClassPath);
            try {
                if (file.exists()) {
                    newPathElement = file.getCanonicalPath();
                } else {
                    URL url = new URL(curClassPath);
                    File f = new File(url.getFile());
                    newPathElement = f.getCanonicalPath();
                }
            } catch (MalformedURLException mfue) {
                assistant.log("kdwpLauncher addToPath: pathElement=" + curClassPath + " pathElementToAdd=" + newPathElement +
                        " Exception:" + mfue, 3);
            } catch (IOException ioe) {
                assistant.log("kdwpLauncher addToPath: pathElement=" + curClassPath + " pathElementToAdd=" + newPathElement +
                        " Exception:" + ioe, 3);
            }
            retPath = retPath + File.pathSeparator + newPathElement;
        }
        assistant.log("kdwpLauncher addToPath: returning kdwpClassPath=" + retPath, 2);
        return retPath;
    }

    /**
     * Text that contains a '-' is split at the first '-' into suite and key, for example "12-3"
     * into "12" and "3", and a local Suite is built without asking the device. Text that is empty
     * or has no '-' queries the device's midlet list and flattens all entries. An entry matches
     * when its suite's getVendor value equals the text, or when its name equals the text ignoring
     * case.
     */
    private MidletEntry findMidlet(String appName) throws ResponseException {
        if (appName.equals("") || appName.indexOf("-") == -1) {
            XmlNode response;
            List midlets;
            List lme;
            Vector commands = new Vector();
            commands.add("midlets");
            response = sendCommand(commands);
            // Parse midlet list
            midlets = CommonUtils.parseMidlets(response);
            // parseMidlets returning null means the response was not a midlet list, and the
            // formatted response becomes the exception message.
            if (midlets == null) {
                throw new ResponseException(assistant.formatResponse(response));
            }
            logMessage(midlets.toString(), 1);
            // Flatten to midlet entry list
            lme = new ArrayList();
            for (Iterator its = midlets.iterator(); its.hasNext(); ) {
                Suite s = (Suite)its.next();
                for (Iterator ite = s.entryIterator(); ite.hasNext(); ) {
                    MidletEntry next = (MidletEntry)ite.next();
                    lme.add(next);
                }
            }
            ArrayList entries = new ArrayList();
            for (Iterator ite = lme.iterator(); ite.hasNext(); ) {
                MidletEntry me = (MidletEntry)ite.next();
                if (me.owner.getVendor().equals(appName)) {
                    entries.add(me);
                } else if (me.name.equalsIgnoreCase(appName)) {
                    entries.add(me);
                }
            }
            // Set first as default in case user does not choose
            if (entries.size() == 1) {
                return (MidletEntry)entries.get(0);
            } else if (entries.size() > 0) {
                lme = entries;
            }
            // An empty device list makes get(0) throw IndexOutOfBoundsException, which is turned
            // into a null return here.
            try {
                return (MidletEntry)lme.get(0);
            } catch (java.lang.Exception e) {
                return null;
            }
        } else {
            String suiteName;
            String entry_key;
            suiteName = appName.substring(0, appName.indexOf("-"));
            entry_key = appName.substring(appName.indexOf("-") + 1);
            logMessage(suiteName, 1);
            logMessage(entry_key, 1);
            Suite s = new Suite("midlet", suiteName);
            MidletEntry me = s.addEntry("entry", entry_key);
            return me;
        }
    }

    // Exits with an error message
    final void errorAndExit(String err) {
        // Logs through both channels and then calls exit, which ends the JVM through System.exit,
        // so callers never continue after this call.
        assistant.log("errorAndExit(" + err + ")", 3);
        logMessage(err, 3);
        exit(-1);
    }

    /**
     * Returns a map that contains the properties of all devices and the property
     * "device.list", a comma separated list of all available devices.
     */
    public final Map getAllDeviceProperties() {
        // Only subdirectories are considered, by way of DirectoryFilter, and each directory name
        // is used as a device name. All devices' properties go into one sorted map, where a later
        // device overwrites equal keys. Devices whose properties fail to load are logged and left
        // out of device.list.
        File devicesFolder = new File(Util.getSdkHome() + "/devices/");
        File[] deviceDirs = devicesFolder.listFiles(new DirectoryFilter());
        String allDevices = "";
        Map allDeviceProperties = new TreeMap();

        for (File deviceDir : deviceDirs) {
            String deviceName = deviceDir.getName();
            try {
                Map p = getDeviceProperties(deviceName);
                allDeviceProperties.putAll(p);
                allDevices += deviceName + ", ";
            } catch (IOException e) {
                assistant.log("Skipping device directory: " + deviceName, 3);
                assistant.log("IOException: " + e, 3);
                logMessage("Skipping device directory: " + deviceName, 3);
                logMessage("IOException: " + e, 3);
            }
        }
        // Removes the trailing separator, so "A, B, " becomes "A, B"; with no devices the list
        // stays the empty string.
        if (allDevices.endsWith(", ")) {
            allDevices = allDevices.substring(0, allDevices.lastIndexOf(", "));
        }
        allDeviceProperties.put("device.list", allDevices);
        return allDeviceProperties;
    }

    /**
     * Matches case-insensitively: "true" and "yes" give true, "false" and "no" give false. Any
     * other value, a missing key or a null map gives the default; for example, "Yes" gives true
     * and "1" gives the default.
     */
    private static boolean getBooleanProperty(Map deviceProperties, String key, boolean defaultValue) {
        boolean bool = defaultValue;
        if (deviceProperties != null && deviceProperties.containsKey(key)) {
            String prop = (String)deviceProperties.get(key);
            if (prop != null) {
                prop = prop.toLowerCase();
                if (prop.equals("true") || prop.equals("yes")) {
                    bool = true;
                } else if (prop.equals("false") || prop.equals("no")) {
                    bool = false;
                }
            }
        }
        return bool;
    }

    /**
     * Loads <sdk home>/devices/<name>/<name>.properties, whose keys are prefixed with the device
     * name. A missing file throws from FileInputStream, and a missing kdpclasspath or
     * bootclasspath throws IOException. Callers treat either case as an unsupported device.
     */
    final Map getDeviceProperties(String deviceName) throws IOException {
        File devicesFolder = new File(Util.getSdkHome() + "/devices/");
        File deviceFolder = new File(devicesFolder, deviceName);
        File propertyFile = new File(deviceFolder, deviceName + ".properties");

        Properties deviceProperties = new Properties();
        deviceProperties.load(new FileInputStream(propertyFile));


        String kdpPathProperty = deviceProperties.getProperty(deviceName + ".kdpclasspath");
        String bootPathProperty = deviceProperties.getProperty(deviceName + ".bootclasspath");
        String jidlPathProperty = deviceProperties.getProperty(deviceName + ".jidlclasspath");
        String debugPathProperty = deviceProperties.getProperty(deviceName + ".debugclasspath");

        String stubClasspathProperty = deviceProperties.getProperty(deviceName + ".stub.classpath");
        String apisProperty = deviceProperties.getProperty(deviceName + ".apis");


        if (kdpPathProperty == null) {
            assistant.log("getDeviceProperties: kdpPathProperty == null: " + deviceName + " devicesDir:" + devicesFolder +
                    " deviceDir:" + deviceFolder, 3);
            logMessage("getDeviceProperties: kdpPathProperty == null: " + deviceName + " devicesDir:" + devicesFolder +
                    " deviceDir:" + deviceFolder, 3);
            throw new IOException("Missing required property: " + deviceName + ".kdpclasspath");
        }
        if (bootPathProperty == null) {
            assistant.log("getDeviceProperties: bootPathProperty == null: " + deviceName + " devicesDir:" + devicesFolder +
                    " deviceDir:" + deviceFolder, 3);
            logMessage("getDeviceProperties: bootPathProperty == null: " + deviceName + " devicesDir:" + devicesFolder +
                    " deviceDir:" + deviceFolder, 3);
            throw new IOException("Missing required property: " + deviceName + ".bootclasspath");
        }

        // Each optional classpath-like property that is present is rewritten in the returned
        // Properties to absolute forward-slash paths; the file on disk is not changed.
        if (stubClasspathProperty != null) {
            String converted = resolveClasspath(stubClasspathProperty, deviceFolder);
            deviceProperties.setProperty(deviceName + ".stub.classpath", converted);
        }

        if (debugPathProperty != null) {
            String converted = resolveClasspath(debugPathProperty, deviceFolder);
            deviceProperties.setProperty(deviceName + ".debugclasspath", converted);
        }

        if (apisProperty != null) {
            String converted = resolveClasspath(apisProperty, deviceFolder);
            deviceProperties.setProperty(deviceName + ".apis", converted);
        }

        if (jidlPathProperty != null) {
            String converted = resolveClasspath(jidlPathProperty, deviceFolder);
            deviceProperties.setProperty(deviceName + ".jidlclasspath", converted);
        }

        // The two required classpaths are resolved last, after the null checks above have shown
        // that they exist.
        String kdpPathRe = resolveClasspath(kdpPathProperty, deviceFolder);
        String bootPathRe = resolveClasspath(bootPathProperty, deviceFolder);

        deviceProperties.setProperty(deviceName + ".kdpclasspath", kdpPathRe);
        deviceProperties.setProperty(deviceName + ".bootclasspath", bootPathRe);

        return deviceProperties;
    }

    /**
     * Splits a comma-separated list, resolves each entry with resolvePath and turns backslashes
     * into forward slashes. For example, "lib\a.jar,../b.jar" with device folder /sdk/devices/D
     * gives "/sdk/devices/D/lib/a.jar,/sdk/devices/b.jar". StringTokenizer skips empty entries, so
     * ",," adds nothing.
     */
    private String resolveClasspath(String classpath, File deviceFolder) {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(classpath, ",");

        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            sb.append(resolvePath(path, deviceFolder).replace('\\', '/'));
            if (st.hasMoreTokens()) {
                sb.append(',');
            }
        }

        return sb.toString();
    }

    /**
     * A path counts as absolute when it starts with a drive letter, a colon and a slash (as in
     * "C:/x"), or with '/' or '\'. A relative path starts from the device folder.
     */
    private String resolvePath(String path, File deviceFolder) {
        boolean hadLeadingDriveLetter = false;
        boolean hadLeadingFileSeparator = false;
        File f = null;

        if (path.length() >= 3) {
            hadLeadingDriveLetter = Character.isLetter(path.charAt(0)) && (path.charAt(1) == ':') &&
                    (((path.charAt(2) == '/') || (path.charAt(2) == '\\')));
        }

        if (path.length() >= 1) {
            hadLeadingFileSeparator = ((path.charAt(0) == '/') || (path.charAt(0) == '\\'));
        }

        if (hadLeadingDriveLetter || hadLeadingFileSeparator) {
            // path is absolute
            f = null;
        } else {
            // path is relative
            f = deviceFolder;
        }

        // Both slash styles are used as delimiters, so Windows and Unix style paths in properties
        // files resolve the same way. Repeated separators produce no empty tokens, "." is skipped,
        // and ".." moves up one folder.
        StringTokenizer st = new StringTokenizer(path, "\\/");
        while (st.hasMoreTokens()) {
            String pathToken = st.nextToken();
            if (f == null) {
                f = new File(pathToken);
            } else if (".".equals(pathToken)) {
                // don't do anything
            } else if ("..".equals(pathToken)) {
                f = f.getParentFile();
            } else {
                f = new File(f, pathToken);
            }
        }
        return f.getAbsolutePath();
    }


    /**
     * Sends "midlets", builds a text block for each suite and prints the blocks. The blocks are
     * keyed by Integer.valueOf(getVendor()), so suites are ordered numerically (2 before 10), and
     * two suites with the same number keep only the later one. A non-numeric value throws
     * NumberFormatException.
     */
    private void listMidlets() {
        Vector commands = new Vector();
        commands.add("midlets");
        XmlNode response = sendCommand(commands);
        assistant.log(assistant.formatResponse(response), 3);
        // Parse midlet list
        List midlets = CommonUtils.parseMidlets(response);
        TreeMap sortedSuites = new TreeMap();
        for (Iterator it = midlets.iterator(); it.hasNext(); ) {
            Suite s = (Suite)it.next();
            StringBuffer suiteInfo = new StringBuffer();
            suiteInfo.append("[").append(s.getVendor()).append("]");
            suiteInfo.append("\n  Name: ").append(s.getName());
            suiteInfo.append("\n  Vendor: ").append(s.getJarUrl());
            suiteInfo.append("\n  Version: ").append(s.getJadUrl());
            suiteInfo.append("\n  Storage Name: ").append(s.getVendor());
            suiteInfo.append("\n  Size: 0");
            suiteInfo.append("\n  Installed From: localhost");
            suiteInfo.append("\n  MIDlets: \n");
            Iterator entryNode = s.entryIterator();
            while (entryNode.hasNext()) {
                MidletEntry me = (MidletEntry)entryNode.next();
                suiteInfo.append("    ").append(me.name).append("\n");
            }
            sortedSuites.put(Integer.valueOf(s.getVendor()), suiteInfo.toString());
        }

        Set suiteSet = sortedSuites.keySet();
        for (Iterator i = suiteSet.iterator(); i.hasNext(); ) {
            Integer key = (Integer)i.next();
            System.out.print((String)sortedSuites.get(key));
        }

        exit(0);
    }

    /**
     * Null jad or jar arguments are left out of the install parameters. A "status" response means
     * the install did not yield a suite, so null is returned; any other response is parsed into
     * the installed Suite.
     */
    private Suite installAndReturn(String finalJadFile, String finalJarURL) {
        assistant.log("installAndReturn: jad=" + finalJadFile + " jar=" + finalJarURL, 1);
        logMessage("installAndReturn: jad=" + finalJadFile, 1);
        logMessage(finalJarURL, 1);
        Vector parameters = new Vector();
        if (finalJadFile != null) {
            parameters.add(finalJadFile);
        }
        if (finalJarURL != null) {
            parameters.add(finalJarURL);
        }

        XmlNode response = sendInstallCommand(parameters);
        Suite midletSuite = null;
        if (response.getTag().equals("status")) {
            assistant.log("Respones after install(status): " + assistant.formatStatus(response), 3);
            logMessage(assistant.formatStatus(response), 3);
        } else {
            assistant.log("Respones after install: " + assistant.formatStatus(response), 3);
            midletSuite = CommonUtils.parseMidlet(response);
        }
        return midletSuite;
    }

    /**
     * Starts a thread that copies the handset's output stream to standard output before sending
     * "start", so no early output is missed. The third parameter is built from flags: 'd' for
     * debugging, 'r' for transient and 'o' when a classpath was given. For example, -Xdebug
     * together with -classpath gives "dro", because both set transientCmd.
     */
    private void runMidletAndWait(UEICommand cmd, String suiteName, String appKey) {
        InputStream is = session.getInputStream();
        Thread ouputThread = new Thread(new OutPrinter(is),
                "Outprinter: printing stddut from handset");
        ouputThread.start();

        List params = new Vector();

        params.add(suiteName);
        params.add(appKey);
        String arg = "";
        if (cmd.kdwp) {
            arg += "d";
        }
        if (cmd.transientCmd) {
            arg += "r";
        }
        if (cmd.classpathArg != null) {
            arg += "o";
        }

        params.add(arg);
        assistant.log("runMidletAndWaitOnOutput, sending command to device: ", 2);
        assistant.log("runMidletAndWaitOnOutput: Command: start", 2);
        Iterator it = params.iterator();
        while (it.hasNext()) {
            assistant.log("runMidletAndWaitOnOutput: Command args: " + it.next(), 2);
        }
        XmlNode response = null;
        try {
            // The first response only acknowledges the start command; a second response read
            // further below signals that the MIDlet has finished.
            response = session.runHandsetCommand("start", params);
        } catch (IOException e) {
            assistant.log("runMidletAndWaitOnOutput: Failed to run command and keeping socket.", 3);
            errorAndExit(e.toString());
        } catch (CommandException ce2) {
            assistant.log("runMidletAndWaitOnOutput: Failed to run command and keeping socket: Exception" + ce2.getMessage(),
                    3);
            assistant.log(params.toString(), 3);
            logMessage(ce2.getMessage(), 3);
            logMessage(params.toString(), 3);
            exit(-1);
        }

        if (response != null) {
            assistant.log(assistant.formatStatus(response), 3);
            logMessage(assistant.formatStatus(response), 3);
        } else {
            assistant.log("Error parsing response from phone", 3);
            logMessage("Error parsing response from phone", 3);
            session.close();
            exit(-1);
        }

        assistant.log("runMidletAndWaitOnOutput, supervising stop and exit...", 2);

        response = null;

        // The watchdog runs only when not debugging, because a debug session can stay paused for a
        // long time; it is stopped again when a "stop" response arrives.
        if (!cmd.kdwp) {
            UeiWatchDog.launchWatchDog();
        }

        assistant.log("Waiting for KVM to stop ...run kdwp?=" + cmd.kdwp, 2);

        try {
            // Blocks until the handset sends the next XML node. A "stop" or "status" node exits
            // with code 0, and any other tag exits with -1.
            response = session.getResponse();
        } catch (SAXException e) {
            assistant.log("Couldn't parse response from phone, while supervising stop and exit.", 3);
            assistant.log(e.toString(), 3);
            logMessage("Couldn't parse response from phone, while supervising stop and exit.", 3);
            logMessage(e.toString(), 3);
            session.close();
            exit(-1);
        } catch (IOException ioe) {
            assistant.log("Error reading (again) from cmd socket", 3);
            logMessage("Error reading (again) from cmd socket", 3);
            session.close();
            exit(-1);
        }

        if (response.getTag().equals("stop")) {
            if (!cmd.kdwp) {
                UeiWatchDog.stopWatchDog();
            }
            session.close();
            exit(0);
        } else if (response.getTag().equals("status")) {
            assistant.log(assistant.formatStatus(response), 3);
            logMessage(assistant.formatStatus(response), 3);
            session.close();
            exit(0);
        } else {
            assistant.log("Error: unknown response from handset: " + response.getTag(), 3);
            logMessage("Error: unknown response from handset: " + response.getTag(), 3);
            session.close();
            exit(-1);
        }
    }

    /**
     * "12-3" sends "12", and a value without '-', such as "*" for all suites, is sent unchanged.
     * The process exits with code 0 whatever status the device returns.
     */
    private void removeMidlet(String appId) {
        Vector commands = new Vector();
        commands.add("remove");
        // Only the part before '-' (the suite id) is sent
        String mID;
        if (appId.indexOf("-") == -1) {
            mID = appId;
        } else {
            mID = appId.substring(0, appId.indexOf("-"));
        }
        commands.add(mID);
        XmlNode response = sendCommand(commands);
        assistant.log(assistant.formatStatus(response), 3);
        logMessage(assistant.formatStatus(response), 3);
        exit(0);
    }

    private void installAndExit(String app) {
        // Prepare command
        logMessage("InstallAndExit app=" + app, 3);
        // The application path is the only install parameter. The formatted response is printed,
        // and the exit code is 0 even when the device answers with a status.
        Vector commands = new Vector();
        commands.add(app);

        XmlNode response = sendInstallCommand(commands);
        assistant.log(assistant.formatResponse(response), 3);
        System.out.println(assistant.formatResponse(response));
        exit(0);

    }

    /**
     * Three cases are handled. With a classpath and a signed descriptor, an existing jar and jad
     * are used as they are. With a classpath otherwise, ClassPackager builds a jar and jad, and a
     * FileLoader thread is started. With only a descriptor, the jar is resolved from
     * MIDlet-Jar-URL relative to the jad. The results are written into the caller's buffers.
     */
    private void getJarAndJad(
            UEICommand uei, StringBuffer finalJarURL, String descFileString, Properties descriptor, StringBuffer finalJadFile,
            StringBuffer finalJarFile) {
        assistant.log("getJarAndJad: classpath=" + uei.classpathArg + " descriptor=" + descFileString +
                " jadProps=" + descriptor, 0);
        if (uei.classpathArg != null) {

            // Classpath runs count as transient, which adds the 'r' flag in runMidletAndWait.
            uei.transientCmd = true;
            // When the last argument is the classpath value itself, as in "-classpath app.jar", no
            // class or descriptor follows, and the run is refused.
            if (uei.finalArg.equals(uei.classpathArg)) {
                errorAndExit("error: no class or descriptor specified");
            }
            ClassPackager packager = null;
            // The device's ".odcl" flag defaults to true when the property is missing or has no
            // recognised value, and is passed on to ClassPackager.
            boolean usebootClasspath = getBooleanProperty(deviceProperties, uei.xDevice + ".odcl", true);

            if (descriptor != null && hasCertificates(descriptor)) {
                // Signed midlets are installed from the given jar and jad as they are.
                if (isSingleJar(uei.classpathArg) && jadContainsMidlet(descriptor, uei)) {
                    // Signed suites need a single jar in the classpath and a MIDlet-n class
                    // matching the command line; otherwise only a message is printed, the buffers
                    // stay empty and the install still goes ahead with empty strings.
                    assistant.log("Is signed. classpathArg=" + uei.classpathArg + " jad=" + descFileString, 0);
                    finalJarURL.append(resolveFilePath(uei.classpathArg));
                    finalJadFile.append(resolveFilePath(descFileString));
                    assistant.log("Is signed and will use jad=" + finalJadFile.toString() + " and jar=" + finalJarURL.toString(),
                            0);
                    System.out.println(
                            "Is signed and will use " + finalJadFile.toString() + " and " + finalJarURL.toString());
                } else {
                    assistant.log("Signed midlets are only allowed if classpath is an existing jar and if the given midlet class is specified in the jad", 3);
                    System.out.println("Signed midlets are only allowed if classpath is an existing jar and if the given midlet class is specified in the jad");
                }
            } else {
                try {
                    if (descriptor != null) {
                        assistant.log("Creating classpackager (from jad): " + descriptor, 3);
                        System.out.println("Creating classpackager (from jad): " + descriptor);

                        packager = new ClassPackager(assistant, uei.classpathArg, descriptor, usebootClasspath);
                    } else {
                        assistant.log("Creating classpackager (from jad+uei): " + uei.finalArg, 3);
                        System.out.println("Creating classpackager (from jad+uei): " + uei.finalArg);

                        packager = new ClassPackager(assistant, uei.classpathArg, uei.finalArg, usebootClasspath);
                    }
                    // The local jar path and the install location get the same absolute path for a
                    // packaged jar.
                    finalJarURL.append(packager.jarFile.getAbsolutePath());
                    finalJarFile.append(finalJarURL);
                    finalJadFile.append(packager.jadFile.getAbsolutePath());
                    assistant.log("Creating fileloader. classpath:" + uei.classpathArg, 0);
                    logMessage("Creating fileloader. classpath:" + uei.classpathArg, 0);
                    // The FileLoader gets the original classpath and runs on its own thread while
                    // the suite is installed and started.
                    FileLoader fileLoader = new FileLoader(assistant, uei.classpathArg);
                    fileLoaderThread = new Thread(fileLoader, "File loader thread");
                    fileLoaderThread.start();
                    logMessage("FileLoader Created (" + uei.classpathArg + ") ...", 2);
                    assistant.log("FileLoader Created (" + uei.classpathArg + ") ...", 0);
                } catch (IOException e) {
                    assistant.log("Exception while creating classpackager and fileloader. Exception:" + e.toString(),
                            3);
                    logMessage("Exception while creating classpackager and fileloader. Exception:" + e.toString(), 3);
                }
            }
        } else if (descFileString != null) {
            // A relative MIDlet-Jar-URL is resolved against the jad's folder: with /w/app.jad and
            // "app.jar", the file is /w/app.jar and the URL is file:/w/app.jar. An absolute URL in
            // the property is kept as it is by new URL(base, spec).
            finalJadFile.append(descFileString);
            File f = new File(finalJadFile.toString());
            finalJarFile.append(new File(f.getParent(), descriptor.getProperty("MIDlet-Jar-URL")).getAbsolutePath());
            try {
                URL baseURL = f.toURI().toURL();
                finalJarURL.append(new URL(baseURL, descriptor.getProperty("MIDlet-Jar-URL")).toString());
            } catch (MalformedURLException mue) {
                assistant.log("couldn't get URL from descriptor: " + f, 3);
                logMessage("couldn't get URL from descriptor: " + f, 2);
            }
        }
    }

    /**
     * An existing file path is returned unchanged. Otherwise the name is read as a URL, and the
     * absolute path of its file part is returned, so "file:/w/a.jar" gives "/w/a.jar". A string
     * that is not a URL gives null.
     */
    private static String resolveFilePath(String filename) {
        if (filename == null) {
            return null;
        }

        String retval = null;
        File f = new File(filename);
        if (f.exists()) {
            retval = filename;

        } else {
            f = null;

            try {
                URL url = new URL(filename);
                f = new File(url.getFile());
            } catch (MalformedURLException IOE) {
                Logger.getLogger().log("Getting file name URL conversion. MalformedURLException:" + IOE, 3);
                return null;
            }

            retval = f.getAbsolutePath();
        }
        return retval;
    }

    /**
     * Takes the last comma field of each MIDlet-n value as a class name and returns true as soon
     * as hasClassname matches one of them; the scan stops at the first missing index.
     */
    private static boolean jadContainsMidlet(Properties jadprops, UEICommand uei) {
        String name = "MIDlet-";
        int i = 1;
        Logger.getLogger().log("Checking if jad contains midlet. jadProps=" + jadprops, 0);
        while (jadprops.containsKey(name + i)) {
            Logger.getLogger().log("Checking if jad contains midlet. (i=" + i + ").", 0);
            String[] line = jadprops.getProperty(name + i).split(",");
            String className = line[line.length - 1];
            Logger.getLogger().log("Checking if jad contains midlet. (i=" + i + ") classname=" + className, 0);
            if (hasClassname(uei, className)) {
                Logger.getLogger().log("jad contains midlet! classname=" + className, 0);
                return true;
            }
            i++;
        }
        Logger.getLogger().log("jad contains NO midlet!", 0);
        return false;
    }


    /**
     * Compares the trimmed class name with the last argument, the last argument's text after its
     * final dot, the second-to-last argument and that argument's text after its final dot. For
     * example, "com.x.Game" as the last argument matches "Game". A last argument "app.jar" gives
     * the suffix "jar".
     */
    private static boolean hasClassname(UEICommand uei, String className) {
        Logger.getLogger().log("hasClassname: ueiCommand=" + uei + " classname=" + className, 0);

        String[] args = uei.args;
        String secondToLastArg = "";
        if (args.length < 2) {
            secondToLastArg = "";
        } else {
            secondToLastArg = args[args.length - 2];
        }
        Logger.getLogger().log("hasClassname: secondToLastArg=" + secondToLastArg + " lastArg=" + args[args.length - 1],
                0);
        int indexOfLastDot = secondToLastArg.lastIndexOf(".");
        String secondToLastArgSub;
        if (indexOfLastDot != -1) {
            secondToLastArgSub = secondToLastArg.substring(indexOfLastDot + 1);
        } else {
            secondToLastArgSub = secondToLastArg;
        }
        Logger.getLogger().log("hasClassname: finalArg=" + uei.finalArg, 0);
        indexOfLastDot = uei.finalArg.lastIndexOf(".");
        String finalArgSub;
        if (indexOfLastDot != -1) {
            finalArgSub = uei.finalArg.substring(indexOfLastDot + 1);
        } else {
            finalArgSub = uei.finalArg;
        }
        Logger.getLogger()
                .log("hasClassname (" + className + "): finalArg=" + uei.finalArg + " finalArgSub=" + finalArgSub +
                        " secondToLastArg=" + secondToLastArg + " secondToLastArgSub=" + secondToLastArgSub, 0);
        if (uei.finalArg.equals(className.trim()) || finalArgSub.equals(className.trim()) ||
                secondToLastArg.equals(className.trim()) || secondToLastArgSub.equals(className.trim())) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * True only when the classpath has exactly one element and it ends in ".jar". An http or https
     * URL is accepted after openConnection, which does not throw for it. A file URL must name an
     * existing regular file, and a plain path must exist on disk. Any other URL protocol falls
     * through to false.
     */
    private static boolean isSingleJar(String classpathArg) {
        StringTokenizer st = new StringTokenizer(classpathArg, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String fileName = st.nextToken();
            Logger.getLogger().log("isSingleJar: fileName=" + fileName, 0);
            if (st.hasMoreTokens()) {
                Logger.getLogger().log("isSingleJar: false! Several path separators.", 0);
                return false;
            }
            if (!fileName.endsWith(".jar")) {
                Logger.getLogger().log("isSingleJar: false! Doesn't end with jar.", 0);
                return false;
            } else {
                try {
                    URL url = new URL(fileName);
                    if (url.getProtocol().startsWith("http")) {
                        Logger.getLogger()
                                .log("isSingleJar: Got a real http URL. Downloading to temporary file...", 0);
                        url.openConnection();
                        return true;
                    } else if (url.getProtocol().startsWith("file")) {
                        //file URL.
                        Logger.getLogger().log("isSingleJar: URL which is a file. fileURL=" + url, 0);
                        String path = url.getFile();
                        if (path != null && !path.isEmpty()) {
                            File f = new File(path);
                            if (f.exists() && f.isFile()) {
                                Logger.getLogger().log("isSingleJar: True! file url", 0);
                                return true;
                            } else {
                                Logger.getLogger().log("isSingleJar: False! file URL doesnt exists!", 0);
                                return false;
                            }
                        } else {
                            Logger.getLogger().log("isSingleJar: False! File URL null or empty!", 0);
                            return false;
                        }
                    }
                } catch (MalformedURLException e) {
                    //File path?
                    File f = fileFor(fileName);
                    // fileFor returns null here, because a string that fails as a URL and is not
                    // an existing file yields null there.
                    if (f != null) {
                        Logger.getLogger().log("isSingleJar: True! plain file!", 0);
                        return true;
                    } else {
                        Logger.getLogger().log("isSingleJar: False! plain file!", 0);
                        return false;
                    }
                } catch (IOException ioe) {
                    Logger.getLogger().log(ioe, 0);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the File for an existing path, or else the file part of the name read as a URL; a
     * name that is neither gives null. A URL's file part is returned even when that file does not
     * exist.
     */
    private static File fileFor(String filename) {
        File f = new File(filename);
        if (!f.exists()) {
            try {
                URL url = new URL(filename);
                f = new File(url.getFile());
            } catch (MalformedURLException IOE) {
                Logger.getLogger().log("Creating file. MalformedURLException:" + IOE, 1);
                return null;
            }
        }
        return f;
    }


    /**
     * Any key starting with "MIDlet-Certificate-" marks the descriptor as signed, which sends
     * getJarAndJad into the path that uses the jar and jad as they are.
     */
    private static boolean hasCertificates(Properties jadprops) {
        Set keySet = jadprops.keySet();
        Iterator it = keySet.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            String key = o + ""; //Cast to String
            if (key.startsWith("MIDlet-Certificate-")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null filename gives null, meaning there is no descriptor. In debug mode the JAD is read
     * with readJadDebug instead of readJad. Any exception while opening or reading ends the
     * process.
     */
    private Properties readDescriptor(String filename, boolean kdwpMode) {
        Properties result = null;
        if (filename != null) {
            try {
                assistant.log("-Xdescriptor: " + filename, 3);
                InputStream is = null;
                is = CommonUtils.openResource(null, filename);
                logMessage("-Xdescriptor: " + filename, 2);
                if (kdwpMode) {
                    result = CommonUtils.readJadDebug(is, assistant.logger);
                } else {
                    result = CommonUtils.readJad(is, assistant.logger);
                }
                logMessage("JAD properties: " + result.toString(), 2);
                assistant.log("JAD properties: " + result.toString(), 2);
            } catch (Exception e) {
                errorAndExit("missing or invalid JAD: " + filename + "\n" + e.toString());
            }
        }
        return result;
    }

    /**
     * Holds the parsed request. A kdwpPort of -1 means no debug port was parsed, kdwpIsServerMode
     * defaults to server, and numberOfUnknownParams counts arguments that no option rule
     * recognised. finalArg is always the last argument, even when it is an option.
     */
    private class UEICommand {
        public String[] args;
        String commandName = null;
        String classpathArg = null; // -classpath
        String xDevice = null; //Allow specifying device through -Xdevice:
        String finalArg = null;
        boolean forceCmd = false;
        String installApp = null;
        boolean kdwp = false;
        boolean runjdwp = false;
        String address = null;
        int kdwpPort = -1;
        String kdwpHost = null;
        boolean kdwpIsServerMode = true;
        String xjdwpServerFlag = null;
        int numberOfUnknownParams = 0;
        String removeApp = null;
        String runApp = null;
        boolean transientCmd = false;
    }

    /**
     * Copies the handset's output to standard output until end of stream, then closes both the
     * reader and the stream, ignoring errors while closing.
     */
    private class OutPrinter implements Runnable {
        InputStream is;

        public OutPrinter(InputStream stream) {
            is = stream;
        }

        @Override
        public void run() {
            // Each read fills up to 128 chars. flip sets the limit to the number of chars read so
            // that exactly those are printed, and clear makes the buffer ready for the next read.
            CharBuffer charBuffer = CharBuffer.allocate(128);
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));

            try {

                while (bufferReader.read(charBuffer) != -1) {
                    charBuffer.flip();
                    System.out.print(charBuffer.subSequence(0, charBuffer.limit()));
                    charBuffer.clear();
                }
            } catch (IOException ie) {
                System.out.println("UEI OutPrinter: Error reading from handset out stream. IOException=" + ie);
            } finally {
                try {
                    bufferReader.close();
                } catch (IOException ioe) {
                    //Failed to close:
                }
                try {
                    is.close();
                } catch (IOException ioe) {
                    //Failed to close:
                }
            }
        }
    }

    /**
     * Turns the argument array into a UEICommand. Some errors end the process through
     * MessagePrinter, and -Xdescriptor writes descriptorString in the enclosing tool as a side
     * effect.
     */
    private class ParameterParser {

        /**
         * -Xdebug and -Xrunjdwp must come together. With -Xdebug, an address must be present and
         * must parse, and a failure at either point ends the process.
         */
        private void checkDebugArgs(String[] args, UEICommand r) {
            // Debug without jdwp
            if (r.kdwp) {

                if (!r.runjdwp) {
                    assistant.log("Missing -Xrunjdwp parameter", 3);
                    new MessagePrinter().debugOrJdwpMissingErrorAndExit();
                }

                if (r.address == null) {
                    assistant.log("Missing debug address", 3);
                    new MessagePrinter().invalidArgumentsExit(args);
                } else if (parseAddressOption(r) != 0) {
                    // the string did not parse correct
                    assistant.log("invalid debug address: " + r.address, 3);
                    new MessagePrinter().invalidArgumentsExit(args);
                }
            }

            // JDWP without xDebug
            if (r.runjdwp && !r.kdwp) {
                assistant.log("Missing -Xdebug parameter", 3);
                new MessagePrinter().debugOrJdwpMissingErrorAndExit();
            }
        }

        private void parseProperty(String arg) {
            new MessagePrinter().unsupportedArgument(arg);
        }

        /**
         * -Xdebug also marks the run as transient. For -Xdescriptor and -Xdevice the value after
         * the first ':' is taken; with no ':', indexOf gives -1 and the whole argument is kept, so
         * "-Xdevice:P1" gives "P1" while "-Xdevice" gives "-Xdevice".
         */
        private UEICommand parseXtra(String argString, UEICommand retval) {
            if (argString.equals("-Xdebug")) {
                retval.kdwp = true;
                retval.transientCmd = true;

            } else if (argString.startsWith("-Xjam")) { //Jam specific parameters.
                return parseXJam(argString, retval);
            } else if (argString.startsWith("-Xdescriptor")) {
                // -Xdescriptor:
                descriptorString = argString.substring(argString.indexOf(":") + 1);
                retval.commandName = "-Xdescriptor";
            } else if (argString.startsWith("-Xrunjdwp")) {
                retval.runjdwp = true;
                return parseXJdwp(argString, retval);
            } else if (argString.startsWith("-Xdevice")) {
                retval.xDevice = argString.substring(argString.indexOf(":") + 1);
            } else {
                new MessagePrinter().unsupportedArgument(argString);
            }
            return retval;
        }

        /**
         * The command is the text between the first ':' and the first '=', and the value is
         * everything after that '=', so "-Xjam:install=a.jad" gives "install" and "a.jad". Without
         * '=' the value is null; "-Xjam:force", for example, then turns force on.
         */
        private UEICommand parseXJam(String argString, UEICommand retval) {
            // -Xjam:comand=value
            int kolIdX = argString.indexOf(":");
            int equalIdx = argString.indexOf("=");
            String divided = argString.substring(kolIdX + 1);
            String command = divided;
            String value = null;
            if (equalIdx != -1) {
                value = divided.substring(divided.indexOf("=") + 1);
                command = divided.substring(0, divided.indexOf("="));
            }
            logMessage(command + " = " + value, 1);

            if ("install".equals(command)) {
                if (value != null) {
                    retval.installApp = value;
                } else { //Error when install is not assigned a value.
                    new MessagePrinter().invalidArgumentExit(argString);
                }
                retval.commandName = command;
            } else if ("force".equals(command)) {
                // A missing value enables force; otherwise Boolean.valueOf applies, so only "true"
                // in any letter case enables it.
                retval.forceCmd = value == null || Boolean.valueOf(value);
            } else if ("run".equals(command)) {
                if (value != null) {
                    retval.runApp = value;
                } else {
                    retval.runApp = "";
                }
                retval.commandName = command;
            } else if ("remove".equals(command)) {

                if (value != null) {
                    // "all" becomes the wildcard "*". Any other value must be made only of digits:
                    // "12" passes, "12a" ends the process, and an empty value passes the loop as
                    // "".
                    if (value.equals("all"))
                        retval.removeApp = "*";
                    else {
                        for (int i = 0; i < value.length(); i++) {
                            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                                new MessagePrinter().invalidApplicationExit(value);
                            }
                        }
                        retval.removeApp = value;
                    }
                } else { //Invalid argument.
                    new MessagePrinter().invalidArgumentExit(argString);
                }
                retval.commandName = command;

            } else if ("transient".equals(command)) {
                // The file must end in ".jad" or ".jar" (case-sensitive). The same path is stored
                // for install and removal, and force is turned on so the install needs no separate
                // force option.
                if (value != null) {
                    if (!isJadFile(value) && !isJarFile(value)) {
                        new MessagePrinter().invalidApplicationExit(value); //Invalid 'application'.
                    }
                } else {
                    //Invalid application error handling.
                    new MessagePrinter().invalidApplicationExit("");
                }
                retval.installApp = value;
                retval.removeApp = value;
                retval.forceCmd = true;
                retval.transientCmd = true;
                retval.commandName = command;
            } else if ("list".equals(command)) {
                retval.commandName = "list";
            } else if ("storageNames".equals(command)) {
                retval.commandName = "storageNames";
            }
            return retval;
        }

        /**
         * Reads comma-separated attr=value pairs; for example,
         * "-Xrunjdwp:transport=dt_socket,server=y,address=8000" gives address "8000" and server
         * mode. Pairs without '=' and unknown attributes are skipped. Any transport other than
         * dt_socket, or a server value other than y or n, ends the process.
         */
        private UEICommand parseXJdwp(String argString, UEICommand retval) {

            int idx = argString.indexOf(':');
            String xjdwp = argString.substring(idx + 1);
            StringTokenizer st = new StringTokenizer(xjdwp, ",");
            while (st.hasMoreTokens()) {
                String tokVal = st.nextToken();

                assistant.log("parseXJdwp(): " + tokVal, 0);

                int equalIdx = tokVal.indexOf("=");
                if (equalIdx == -1) {
                    // Skip values without '='.
                    logMessage("skipping invalid jdwp param: " + tokVal, 3);
                    continue;
                } else {
                    String attr = tokVal.substring(0, tokVal.indexOf('='));
                    String val = tokVal.substring(tokVal.indexOf('=') + 1);
                    logMessage(attr, 1);
                    logMessage(val, 1);
                    if (attr.equals("transport")) {
                        if (!val.equals("dt_socket")) {
                            assistant.log("invalid debug transport: " + val, 3);
                            logMessage("invalid debug transport: " + val, 3);
                            new MessagePrinter().invalidArgumentExit(argString);
                        }
                    } else if (attr.equals("address")) {
                        retval.address = val;
                    } else if (attr.equals("server")) {
                        if (val.equals("y")) {
                            retval.kdwpIsServerMode = true; // server true
                        } else if (val.equals("n")) {
                            retval.kdwpIsServerMode = false; // server false
                        } else {
                            assistant.log("invalid server mode: " + val + "  (must be 'y' or 'n')", 3);
                            logMessage("invalid server mode: " + val + "  (must be 'y' or 'n')", 3);
                            new MessagePrinter().invalidArgumentExit(argString);
                        }
                        // The whole argument is kept so that startKdwpProxy can quote it if the
                        // device does not support client mode.
                        retval.xjdwpServerFlag = argString;
                    } else if (attr.equals("suspend")) {
                        // suspend is accepted but ignored
                    }
                }
            }
            return retval;
        }

        /**
         * Resolves the host and checks whether it is among all addresses registered for the local
         * machine's own host name; a name that cannot be resolved throws UnknownHostException.
         */
        private boolean isLocalHost(String hostName) throws UnknownHostException {
            InetAddress address = InetAddress.getByName(hostName);

            InetAddress localHost = InetAddress.getLocalHost();

            InetAddress[] localAddresses = InetAddress.getAllByName(localHost.getHostName());

            return Arrays.asList(localAddresses).contains(address);
        }

        private int parseAddressOption(UEICommand retval) {

            int colonIndex;
            String host = null;
            String portString;

            if (retval.address == null) {
                System.err.println("Debugging address not specified");
                return 1;
            }

            colonIndex = retval.address.indexOf(":");

            if (colonIndex != -1) {

                host = retval.address.substring(0, colonIndex);
                portString = retval.address.substring(colonIndex + 1);

                // If we are a server, check that we are the local host.
                if (retval.kdwpIsServerMode == true) {
                    try {
                        if (!isLocalHost(host)) {
                            System.err.println("You can only specify the local host for debugging in server mode");
                            return 1;
                        }

                    } catch (UnknownHostException ukhe) {
                        System.err.println("Cannot resolve host name: ");
                        System.err.println(ukhe);
                        return 1;
                    }
                }
                retval.kdwpHost = host;
            } else {
                portString = retval.address;
                retval.kdwpHost = "127.0.0.1";
            }

            try {
                retval.kdwpPort = Integer.parseInt(portString);
                if (retval.kdwpPort < 1 || retval.kdwpPort > 65535)
                    throw new NumberFormatException();
                return 0;
            } catch (NumberFormatException nfe) {
                String errorMessage = "Debugging port value " + portString + " is out of range. " +
                        "It should be an integer between 1024 and 65535.";
                System.err.println(errorMessage);
                return 1;
            } catch (IllegalArgumentException iae) {
                System.err.println(iae.getMessage());
                return 1;
            }
        }


        /**
         * Each argument is examined once in order, and -classpath takes the next argument as its
         * value; a missing value ends the process. After the loop the debug options are checked
         * together. When no classpath was given but a descriptor was, a trailing "jad" is swapped
         * for "jar", so "dir/app.jad" becomes "dir/app.jar".
         */
        private UEICommand parse(String[] sepArgs) {
            UEICommand r = new UEICommand();
            r.args = sepArgs;

            for (int i = 0; i < sepArgs.length; ++i) {
                String arg = sepArgs[i];
                assistant.log("parse Argument: " + arg, 3);
                if (i == sepArgs.length - 1) {
                    r.finalArg = arg;
                }

                // Print an overall help text and exit.
                if (arg.equals("-help")) {
                    new MessagePrinter().printHelpAndExit();
                } else if (arg.equals("-?")) {
                    new MessagePrinter().printHelpAndExit();
                } else if (arg.equals("-version")) {
                    new MessagePrinter().printVersionAndExit();
                } else if (arg.equals("-Xquery")) {
                    r.commandName = arg;
                } else if (arg.equals("-classpath")) {
                    // -classpath
                    i++;
                    if (i > sepArgs.length - 1) {
                        new MessagePrinter().invalidArgumentsExit(sepArgs);
                    }

                    r.classpathArg = sepArgs[i];
                    assistant.log("ueiCommand.classpathArg (through -classpath) " + r.classpathArg, 0);
                }

                // -X extra arguments
                else if (arg.startsWith("-X")) {
                    r = parseXtra(arg, r);
                }

                // -D properties
                else if (arg.startsWith("-D")) {
                    parseProperty(arg);
                } else {
                    r.numberOfUnknownParams++;
                }
            }
            // extra error checking
            checkDebugArgs(sepArgs, r);
            if (r.classpathArg == null && descriptorString != null) {
                // transform from jad to jar
                r.classpathArg = descriptorString.replaceAll("jad$", "jar");
                assistant.log("ueiCommand.classpathArg (through descriptorString) " + r.classpathArg, 0);
            }
            return r;
        }
    }

    /**
     * Every method except printSettings, printAndLogResult and unsupportedArgument ends the
     * process, through exit or errorAndExit.
     */
    private class MessagePrinter {

        private void debugOrJdwpMissingErrorAndExit() {
            errorAndExit("\"-Xdebug\" must be be accompanied by \"-Xrunjdwp\" and vice versa.");
        }

        private void printSettings(UEICommand uei) {
            logMessage("", 1);
            logMessage("Settings: ", 1);
            logMessage("kdwp: " + uei.kdwp, 1);
            logMessage("kdwpPort: " + uei.kdwpPort, 1);
            logMessage("classpath arg: " + uei.classpathArg, 1);
            logMessage("finalArg: " + uei.finalArg, 1);
            logMessage("force: " + uei.forceCmd, 1);
            logMessage("run: " + uei.runApp, 1);
            logMessage("install: " + uei.installApp, 1);
            logMessage("transient: " + uei.transientCmd, 1);
            logMessage("remove: " + uei.removeApp, 1);
            logMessage("device: " + uei.xDevice, 1);
            logMessage("descriptor: " + descriptorString, 1);
            logMessage("", 1);

        }

        /**
         * With a device, only that device's properties are printed, and the finally block exits
         * with code 0 whether or not they loaded. Without a device, the combined map for all
         * devices is printed in sorted key order, after the device list and the supported
         * arguments.
         */
        private void printQueryInfoAndExit(UEICommand uei) {

            if (uei.xDevice != null) {
                try {
                    Map props = getDeviceProperties(uei.xDevice);
                    Iterator it = props.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry me = (Map.Entry)it.next();
                        assistant.log(me.getKey() + ": " + me.getValue(), 3);
                        System.out.print(me.getKey());
                        System.out.print(": ");
                        System.out.println(me.getValue());
                    }
                } catch (IOException ioe) {
                    assistant.log("device \"" + uei.xDevice + "\" is not supported", 3);
                    logMessage("device \"" + uei.xDevice + "\" is not supported", 3);
                } finally {
                    exit(0);
                }
            }

            // If a device is not given list supported devices
            Map dProps = getAllDeviceProperties();

            String deviceList = (String)dProps.remove("device.list");
            System.out.println("# List of supported devices: ");
            System.out.println("device.list: " + deviceList);
            System.out.println("# Supported UEI commands: ");
            System.out.println("uei.arguments: Xquery,Xdebug,Xrunjdwp,Xdevice,Xdescriptor,Xjam");
            System.out.println("# Properties for devices: ");

            Iterator it = dProps.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry me = (Map.Entry)it.next();
                System.out.print(me.getKey());
                System.out.print(": ");
                System.out.println(me.getValue());
            }
            exit(0);
        }

        /**
         * The first listed device is the text before the first comma, so "A, B" gives "A". With no
         * devices, fixed CLDC-1.0 and MIDP-1.0 lines are printed instead of the defaults.
         */
        private void printVersionAndExit() {
            printAndLogResult(Util.getInterfaceStrings().getString("uei.version.name"));

            Map allDeviceProps = getAllDeviceProperties();
            String deviceList = (String)allDeviceProps.get("device.list");
            if (deviceList.length() == 0) {
                printAndLogResult("Configuration: CLDC-1.0");
                printAndLogResult("Profile: Midp-1.0");
                printAndLogResult("Devices: None");
                printAndLogResult("BuildInfo: " + BuildInfo.getInstance().VERSION());
                exit(0);
            }

            String deviceId;
            int firstDelim = deviceList.indexOf(',');
            if (firstDelim > 0) {
                deviceId = deviceList.substring(0, firstDelim);
            } else {
                deviceId = deviceList;
            }

            printAndLogResult("Configuration: " + defaultConfig);
            printAndLogResult("Profile: " + defaultProfile);
            printAndLogResult("Devices: " + deviceId);
            printAndLogResult("Version of emulator.exe: " + BuildInfo.getInstance().VERSION());

            exit(0);
        }

        private void printHelpAndExit() {
            printAndLogResult(assistant.getResponseString("uei.help"));
            printAndLogResult("");
            printAndLogResult(assistant.getResponseString("uei.validargs"));
            exit(0);
        }

        private void printAndLogResult(String s) {
            assistant.log(s, 3);
            System.out.println(s);
        }

        private void installWithoutForceError() {
            logMessage("InstallWithoutForceError", 3);
            errorAndExit("\"install\" must be accompanied by \"force\"");
        }

        private void invalidArgumentExit(String argString) {
            String usage = assistant.getResponseString("uei.usage");
            errorAndExit("Invalid argument: " + argString + "\n" + usage);
        }

        private void invalidApplicationExit(String optionBin) {
            String usage = assistant.getResponseString("uei.usage");
            errorAndExit("Invalid application: " + optionBin + "\n" + usage);
        }

        private void unsupportedArgument(String argString) {
            assistant.log("argument\"" + argString + "\" not supported", 3);
            logMessage("argument\"" + argString + "\" not supported", 3);
        }

        /**
         * Joins the arguments with trailing spaces, so ["a","b"] gives "invalid arguments: a b ,
         * try \"-help\" for more info".
         */
        private void invalidArgumentsExit(String[] argStrings) {
            String argString = "";
            if (argStrings.length <= 0) {
                argString = "no arguments, try \"-help\" for more info";
            } else {
                for (int i = 0; i < argStrings.length; i++) {
                    argString = argString + argStrings[i] + " ";
                }

                argString = argString + ", try \"-help\" for more info";
            }
            String msg = "invalid arguments: " + argString;

            errorAndExit(msg);
        }

    }

    /**
     * Logs the code before System.exit, so the log file records every exit the tool makes on
     * purpose.
     */
    private void exit(int exitcode) {
        assistant.log("Exiting with exit code: " + exitcode, 3);
        System.exit(exitcode);
    }

    /**
     * Messages below the threshold are dropped; for example, with the default threshold 2, level-1
     * argument dumps are not printed.
     */
    private void logMessage(String msg, int level) {
        if (level >= logThreshold) {
            System.out.print("");
            System.out.println(msg);
        }
    }


    /**
     * The first list element is removed and sent as the command name, which changes the caller's
     * list: ["remove","12"] sends "remove" with ["12"]. Command or response errors end the process
     * with -1.
     */
    private XmlNode sendCommand(List params) {
        String cmd = (String)params.remove(0);
        XmlNode response = null;
        try {
            response = session.runCommand(cmd, params, null);
        } catch (CommandException ce) {
            assistant.log(ce.getMessage(), 3);
            assistant.log(params.toString(), 3);
            logMessage(ce.getMessage(), 3);
            logMessage(params.toString(), 3);
            exit(-1);
        } catch (ResponseException ce) {
            assistant.log(ce.getMessage(), 3);
            assistant.log(params.toString(), 3);
            logMessage(ce.getMessage(), 3);
            logMessage(params.toString(), 3);
            exit(-1);
        }

        return response;
    }

    /**
     * The script is run with a ProgressTracker listener, and any raw XML returned is printed.
     * waitForInstall then blocks on that tracker and supplies the response the caller parses.
     */
    private XmlNode sendInstallCommand(List params) {
        String response_xml = null;
        XmlNode response = null;
        ProgressTracker p = new ProgressTracker();
        try {
            response_xml = session.runScriptWithListener(params, p);
        } catch (CommandException ce) {
            assistant.log(ce.getMessage(), 3);
            assistant.log(params.toString(), 3);
            logMessage(ce.getMessage(), 3);
            logMessage(params.toString(), 3);
            exit(-1);
        } catch (InstallException f) {
            assistant.log(f.getMessage(), 3);
            assistant.log(params.toString(), 3);
            logMessage(f.getMessage(), 3);
            logMessage(params.toString(), 3);
            exit(-1);
        } catch (ResponseException ce) {
            assistant.log(ce.getMessage(), 3);
            assistant.log(params.toString(), 3);
            logMessage(ce.getMessage(), 3);
            logMessage(params.toString(), 3);
            exit(-1);
        }

        if (response_xml != null) {
            assistant.log(response_xml, 3);
            System.out.println(response_xml);
        }

        response = assistant.waitForInstall(p, true);

        return response;
    }

    /**
     * A status response is returned formatted as it is. Otherwise each entry gives a line such as
     * "Game-Play: 12-1", whose right side is the "suite-key" form that findMidlet splits.
     */
    private String formatMidletList(XmlNode response) {
        if (response.getTag().equals("status")) {
            return assistant.formatStatus(response);
        }

        StringBuffer sb = new StringBuffer();
        for (Iterator itMidlets = CommonUtils.parseMidlets(response).iterator(); itMidlets.hasNext(); ) {
            Suite s = (Suite)itMidlets.next();
            for (Iterator itEntries = s.entryIterator(); itEntries.hasNext(); ) {
                MidletEntry m = (MidletEntry)itEntries.next();
                sb.append(s.getName());
                sb.append("-");
                sb.append(m.name);
                sb.append(": ");
                sb.append(s.getVendor());
                sb.append("-");
                sb.append(m.key);
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Sends the "about" command and returns the parsed device info,
     * or null if the device answered with a status.
     */
    private ProxyInfo connectDevice() {

        // sendCommand ends the process on command errors, so a null return here only means the
        // device answered with a status.
        ProxyInfo retval = null;
        Vector commands = new Vector();
        commands.add("about");
        XmlNode response = sendCommand(commands);
        if (response.getTag().equals("status")) {
            assistant.log(assistant.formatStatus(response), 3);
            logMessage(assistant.formatStatus(response), 3);
        } else {
            retval = CommonUtils.parseAboutInfo(response);
        }

        return retval;
    }

    /**
     * The check is case-sensitive, so "APP.JAD" is rejected as a transient application.
     */
    private boolean isJadFile(String fileName) {
        return fileName.endsWith(".jad");
    }

    private boolean isJarFile(String fileName) {
        return fileName.endsWith(".jar");
    }
}
