/*
 * Emulates the UEI emulator command line against a connected handset. parse turns the arguments
 * into a UEICommand, and execute then loads the chosen device's properties from the SDK devices
 * directory and dispatches one action (query, version, install, run, remove, transient, list,
 * storage names) to the phone through a CommandInterpreter. Every action ends the JVM through
 * exit, so the tail of execute runs only for -Xdescriptor launches. That tail reads the JAD,
 * packages or locates the jar, optionally starts the debug proxy, then installs and runs the
 * MIDlet and waits for it to stop. Parsing also writes the shared descriptorString field, and
 * commandInt must exist before anything is sent.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.BuildInfo;
import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.StringUtil;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XMLParser;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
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
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * UEITool emulates the UEI command line interface.
 *
 * It installs, runs, lists and removes applications on the connected device
 * according to the UEI arguments.
 *
 * The following commands are supported:
 * ueitool [options] <midlet-name>
 * ueitool -Xjam:install=<jadpath> -Xjam:force
 * ueitool -Xjam:run[=<id>]
 * ueitool -Xjam:remove=<id>|all
 * ueitool -Xjam:transient=<jad or jar>
 * ueitool -Xjam:list
 * ueitool -Xjam:storageNames
 * ueitool -version
 * ueitool -Xquery
 * ueitool -?
 *
 * It can also take various arguments to allow the IDE to debug the application:
 * -Xdescriptor:<descriptor>
 * -Xrunjdwp:[<subargs>]
 * -classpath classpath
 * -Xdebug
 * -D...
 *
 */
public class UEITool {

    /**
     * Prefix of the numbered JAD attributes MIDlet-1, MIDlet-2 and so on. The scans in this class
     * build each key as this prefix plus an index and stop at the first missing index, so a gap
     * hides every later entry.
     */
    private static final String MIDLET_PREFIX = "MIDlet-";
    /**
     * Any JAD key starting with this prefix makes isSigned report the descriptor as signed. The
     * numbered scans append a digit directly to MIDLET_PREFIX, so certificate keys never match
     * there.
     */
    private static final String CERT_PREFIX = "MIDlet-Certificate-";

    protected final static String APPLICATION_TITLE="Sony Ericsson UEI Emulator";

    public final static String CLASSPATH_FLAG = "-classpath";
    public final static String VERSION_FLAG = "-version";
    public final static String HELP_FLAG = "-help";
    public final static String QUESTION_MARK_FLAG = "-?";
    public final static String PROPERTY_PREFIX = "-D";
    /**
     * Any argument starting with this prefix is routed to parseXtra, except -Xquery, which parse
     * matches exactly before this prefix test.
     */
    public final static String XTRA_PREFIX = "-X";

    public final static String DEBUG_FLAG = "-Xdebug";
    public final static String QUERY_FLAG = "-Xquery";
    public final static String DEVICE_PREFIX = "-Xdevice";

    /**
     * Takes comma-separated name=value pairs after the colon, using the four names below; see
     * parseXJdwp.
     */
    public final static String JDWP_PREFIX = "-Xrunjdwp";
    public final static String JDWP_TRANSPORT_NAME = "transport";
    public final static String JDWP_ADDRESS_NAME = "address";
    public final static String JDWP_SERVER_NAME = "server";
    public final static String JDWP_SUSPEND_NAME = "suspend";

    public final static String DESCRIPTOR_PREFIX = "-Xdescriptor";

    /**
     * JAM options have the form -Xjam:<command>[=<param>], with the command being one of the names
     * below.
     */
    public final static String JAM_PREFIX = "-Xjam";
    public final static String JAM_COLON = ":";
    public final static String JAM_INSTALL_COMMAND = "install";
    public final static String JAM_FORCE_COMMAND = "force";
    public final static String JAM_RUN_COMMAND = "run";
    public final static String JAM_REMOVE_COMMAND = "remove";
    /**
     * The user-facing "all" for remove is translated to "*" before being sent to the device.
     */
    public final static String JAM_REMOVE_UI_ALL = "all";
    public final static String JAM_REMOVE_PROTOCOL_ALL = "*";
    public final static String JAM_TRANSIENT_COMMAND = "transient";
    public final static String JAM_LIST_COMMAND = "list";
    public final static String JAM_STORAGENAMES_COMMAND = "storageNames";

    /**
     * Key under which getAllDeviceProperties stores the comma-separated device directory names
     * alongside the merged device properties.
     */
    public final static String DEVICE_LIST_PROPERTY = "device.list";

    /**
     * Reported under the uei.arguments key by -Xquery.
     */
    public final static String SUPPORTED_UEI_COMMANDS = "Xquery,Xdebug,Xrunjdwp,Xdevice,Xdescriptor,Xjam";
    public final static String SUPPORTED_UEI_COMMANDS_PROPERTY = "uei.arguments";

    /**
     * Printed in front of every line that printLine shows.
     */
    public final static String PRINT_PREFIX="";

    public static final boolean USE_GUI = true;
    /**
     * Set by main when any argument contains -runtimeexcstacktrace, and read only by
     * printStackTrace.
     */
    private static boolean doPrintStackTrace = false;
    /**
     * Replaced in the constructor by the timeout.tool setting when that setting parses as a long.
     */
    long timeout=Constants.DEFAULT_TOOL_TIMEOUT;

    /**
     * Created in the constructor and used for logging, configuration lookups and formatting phone
     * replies; setAssistant can replace it.
     */
    private ToolAssistant assistant=null;
    /**
     * Null until execute creates it; every method that talks to the phone goes through this
     * interpreter.
     */
    private CommandInterpreter commandInt=null;

    /**
     * The descriptor passed as the argument to the -Xdescriptor flag.
     */
    String descriptorString=null;
    /**
     * Reported by -version when at least one device directory loads.
     */
    String defaultConfig="CLDC-1.1";
    String defaultProfile="MIDP-2.0";

    /**
     * The threshold at or above which an output message should be output.
     */
    int printThreshold=2;

    /**
     * Contains the properties of the device being emulated
     */
    Map deviceProps=null;

    /**
     * Loader thread (for fileload)
     */
    Thread loaderThread;

    /**
     * When false, execute skips querying the handset after an explicit -Xdevice. main keeps the
     * default true, and only create can turn it off.
     */
    private boolean checkConnectedDevice = true;


    /**
     * Reads the log threshold and the tool timeout first, so the assistant exists for every later
     * method.
     */
    private UEITool(){
        Properties config=Util.getConfiguration();
        // Falls back to LOG_MEDIUM (2) when ueitool.loglevel is not given.
        printThreshold=Logger.stringToThresholdLevel(config.getProperty("ueitool.loglevel"),Logger.LOG_MEDIUM);

        //create the tool assistant
        assistant=new ToolAssistant();
        // A missing timeout.tool value also lands in the first catch, because Long.parseLong(null)
        // throws NumberFormatException. In every failure case the default timeout stays in place.
        try {
            timeout = Long.parseLong(assistant.getConfigProperty("timeout.tool"));
        } catch (NumberFormatException e) {
            assistant.log("invalid timeout: " + assistant.getConfigProperty("timeout.tool"),3);
        } catch (Exception e) {
            assistant.log("invalid timeout: " + assistant.getConfigProperty("timeout.tool") +
                                                   " exception:" + e,3);
        }
    }

    /**
     * Builds an instance with the connected-device check switched on or off; the constructor's
     * configuration reads still happen.
     */
    public static UEITool create(boolean checkConnectedDevice) {
        UEITool result = new UEITool();
        result.checkConnectedDevice = checkConnectedDevice;
        return result;
    }

    public static void main(String[] args) {
        // Joining the arguments with commas and searching the result finds the flag even when it
        // is embedded in a longer argument. The flag itself is still parsed later as an unknown
        // parameter, so passing only this flag ends in the invalid-arguments exit.
        if(StringUtil.arrayToDelimited(args, ",").indexOf("-runtimeexcstacktrace") != -1){
            doPrintStackTrace=true;
        }

        // The instance made here always checks the connected device after -Xdevice.
        UEITool ueiTool = new UEITool();

        ueiTool.execute(args);
    }

    /**
     * Drives the whole run: parse and validate, print settings, resolve the device, then dispatch
     * on commandName. When several command-setting arguments are given, the last one wins, because
     * each overwrites commandName during parsing.
     */
    private void execute(String[] args) {

        //Check args
        for(int i=0;i<args.length;i++){
            // Argument echo uses priority 1, so it reaches the console only when ueitool.loglevel
            // lowers the threshold to 1 or below.
            assistant.log("args"+i+": "+args[i],1);
            printLine("args"+i+": "+args[i],1);
        }

        // Built before any device access, since getConnectedPhone, sendCommand and the run methods
        // all go through this interpreter.
        commandInt=new CommandInterpreter(assistant);
        // Returns only a command with a non-null commandName; invalid input exits inside
        // checkArguments.
        UEICommand ueiCommand = checkArguments(args);
        new MessagePrinter().printSettings(ueiCommand);

        // parse stores the flag text -Xquery itself as commandName, unlike the JAM commands, which
        // store their bare name.
        if(ueiCommand.commandName.equals("-Xquery")){
            new MessagePrinter().printQueryInfoAndExit(ueiCommand);
        }

        //Check that the stated device is supported
        deviceProps = null;
        // An explicit device must have a readable <device>.properties file with kdpclasspath and
        // bootclasspath entries. Otherwise getDeviceProperties throws and the run ends here.
        if (ueiCommand.xDevice != null) {
            try{
                deviceProps=getDeviceProperties(ueiCommand.xDevice);
            }
            catch(IOException e){
                errorAndExit("device \""+ueiCommand.xDevice+"\" is not supported!",USE_GUI);
            }
            // Only confirms that a handset answers; a name mismatch is logged but does not stop
            // the run.
            if (checkConnectedDevice) {
                checkConnectedDevice(ueiCommand);
            }
        } else {
            //The device was not specified, read it from the phone

            Phone p = getConnectedPhone();
            if (p == null) {
                errorAndExit("UEI excute: Could not connect to the device.", USE_GUI);
            }

            //Lookup matching device
            String recognizedDeviceName=DeviceCommUtils.matchDevice(p,null);
            //Prepend SonyEricsson_ to names that don't already start with SonyEricsson
            if (recognizedDeviceName != null) {
                // The device directory name is the matched name, with this prefix added when missing.
                ueiCommand.xDevice = recognizedDeviceName.startsWith("SonyEricsson")
                        ? recognizedDeviceName : "SonyEricsson_"+recognizedDeviceName;
                // When the phone is not recognised, xDevice and deviceProps stay null. Commands
                // that need device properties, such as debugging through startKDWPProxy, then fail
                // with their own error.
                try{
                    deviceProps=getDeviceProperties(ueiCommand.xDevice);
                }catch(IOException e){
                    errorAndExit("device \""+ueiCommand.xDevice+"\" is not supported!",USE_GUI);
                }
            }
        }

        // Each branch below ends in a method that calls exit, so the code after this chain runs
        // only when commandName is -Xdescriptor.
        if (ueiCommand.commandName.equals("install")) {

            // A plain install also requires -Xjam:force; without it the run ends with an error.
            if(!ueiCommand.forceCmd){
                new MessagePrinter().installWithoutForceError();
            }

            // The -Xjam:install parameter is sent to the phone as written, once the force check
            // has passed.
            installAndExit(ueiCommand.installApp);

        } else if(ueiCommand.commandName.equals("run")){
            assistant.log("Running MIDlet: " + ueiCommand.runApp, 0);

            Midlet.EntryPoint entryPoint = null;
            try {
                // A run id of the form <midletId>-<entryId> is used directly. Anything else is
                // looked up in the phone's MIDlet list, which throws when the reply cannot be
                // parsed.
                entryPoint = handleRun(ueiCommand.runApp);
            } catch (CommunicationException e) {
                assistant.log(e.getMessage(), 3);
                printLine(e.getMessage(), 3);
                exit(-1);
            }

            // Null when the phone reports no entry points at all.
            if (entryPoint == null) {
                assistant.log("No midlet entry point.", 3);
                exit(-1);
            } else {
                // For the dash form these ids are exactly the numbers from the argument; otherwise
                // they come from the phone's MIDlet list.
                String midletId = entryPoint.getEnclosingMidlet().getId();
                String entryId = entryPoint.getId();


                assistant.log("Running MIDlet ... midlet name=" + entryPoint.getEnclosingMidlet().getName() + " midlet id=" + midletId + " entryPoint id=" + entryId, 0);
                runMidletWaitOnOutputAndExit(ueiCommand, midletId, entryId);
            }
            //Never here

        } else if(ueiCommand.commandName.equals("remove")){

            // Removal takes only a numeric MIDlet id or "*", as enforced by parseXJam.
            printLine("Removing midlet: "+ueiCommand.removeApp,2);
            removeMidletAndExit(ueiCommand.removeApp);

        }else if(ueiCommand.commandName.equals("transient")){

            transientAndExit(ueiCommand);

        }else if(ueiCommand.commandName.equals("list")){

            listAndExit();

        } else if (ueiCommand.commandName.equals("storageNames")) {

            storageNamesAndExit();

        }

        //Read the jad properties
        Properties jadProps = loadJadProps(descriptorString, ueiCommand.kdwp);

        //Read jar and jad
        StringBuffer tempJar=new StringBuffer("");
        // The three buffers act as output parameters for getJarAndJad, after the JAD attributes
        // have been read just above (through the debugging reader for -Xdebug runs). They receive
        // the jar location to install, the jad location and, separately, the local jar path added
        // to the debugger class path. They stay empty when getJarAndJad finds nothing to use, for
        // example a signed JAD that fails its checks.
        StringBuffer midletJarFileName=new StringBuffer("");
        StringBuffer tempJad=new StringBuffer("");
        // Must run after loadJadProps, because both of its branches read the JAD attributes. It
        // must also run before startKDWPProxy, which needs the local jar path.
        getJarAndJad(ueiCommand, descriptorString, jadProps, tempJar, tempJad, midletJarFileName);

        // A removal given together with a transient launch, for example an -Xjam:remove argument
        // alongside -Xdescriptor, removes that MIDlet and exits without installing.
        if(ueiCommand.transientCmd && ueiCommand.removeApp != null){
            assistant.log("Removing midlet:"+ueiCommand.removeApp,2);
            printLine("Removing midlet: "+ueiCommand.removeApp,2);
            removeMidletAndExit(ueiCommand.removeApp);
        }

        // The proxy starts only for -Xdebug runs with a parsed debug port. In server mode a host
        // must also be known, which parseAddressOption always sets when it succeeds.
        if(ueiCommand.kdwp && ueiCommand.kdwpPort != -1 &&
            (ueiCommand.kdwpIsServerMode == false || ueiCommand.kdwpHost != null )){

            assistant.log("Starting KDWP Proxy ...",2);

            startKDWPProxy(ueiCommand, midletJarFileName.toString());
        }

        assistant.log("Install and return ... jad="+tempJad.toString()
                            + " jar=" + tempJar.toString(),2);

        // Returns null when the phone answers the install with a status node.
        Midlet midlet=installAndReturn(tempJad.toString(),tempJar.toString());

        if(midlet == null){
            // errorAndExit does not return, so the else branch only ever sees a parsed MIDlet.
            errorAndExit("install failed, exiting", false);
        } else {
            assistant.log("Installed midlet. name="+midlet.getName()+" id="+midlet.getId(), 2);
            // Defaults to the first entry point; the loop below may replace it.
            Midlet.EntryPoint entryPointToUse = midlet.entryPoints().next(); // Choose first entry point by default

            // There is no break, so when several entry points match, the last one wins. Example:
            // MIDlet-1 "Game, /g.png, com.x.Game" with a final argument com.x.Game maps entry
            // "Game" to class com.x.Game, so that entry point is used.
            Iterator<Midlet.EntryPoint> entryPointIterator = midlet.entryPoints();
            while (entryPointIterator.hasNext()) {
                Midlet.EntryPoint entryPoint = entryPointIterator.next();
                assistant.log("Installed midlet entrypoint. name="+entryPoint.getName()+" id="+entryPoint.getId(), 2);

                //Try to find the entry point that has a classname that matches user given classname:
                String className = getEntryClassNameFromJad(jadProps, entryPoint.getName());
                if (className != null && hasClassname(ueiCommand, className)) {
                    entryPointToUse = entryPoint;
                }
            }

            assistant.log("MIDlet installed, now starting ... midlet name="+midlet + " midlet id=" + midlet.getId() + " entryPoint id=" + entryPointToUse.getId(), 0);
            runMidletWaitOnOutputAndExit(ueiCommand, midlet.getId(), entryPointToUse.getId());
        }
    }

    //Returns the classname for a MIDlet-<n> entry given the id as entry name
    private String getEntryClassNameFromJad(Properties jadProps, String searchEntryName) {

        // The MIDlet-<n> value has the form name, icon, class, so after splitting on commas the
        // class is the last field and the name the third from last. Example: "Game, /g.png,
        // com.x.Game" gives name "Game" and class " com.x.Game"; hasClassname trims the class,
        // while the name is compared exactly with the device's entry name.
        assistant.log("Getting entry classname. searchEntryName="+searchEntryName + " jadProps=" + jadProps, 0);

        for (int i = 1; jadProps.containsKey(MIDLET_PREFIX + i); i++) {
            String[] midletDescription = jadProps.getProperty(MIDLET_PREFIX + i).split(",");
            // An entry with fewer than three fields ends the whole search with null, even if a
            // later MIDlet-<n> would match.
            if (midletDescription == null || midletDescription.length < 3) {
                return null;
            }
            String entryClassname = midletDescription[midletDescription.length - 1];
            String entryname = midletDescription[midletDescription.length - 3];

            assistant.log("Getting entry classname. (i="+i+")  searchEntryName=" + searchEntryName +
                    " jad classname=" + entryClassname+"  jad entry name=" + entryname, 0);

            if (entryname.equals(searchEntryName)) {
                assistant.log("Getting entry classname. Returning classname=" + entryClassname, 0);
                return entryClassname;
            }
        }
        return null;
    }

    /**
     * Sends "about". A status reply is the phone's error form and is printed, giving null; any
     * other reply is parsed into a Phone.
     */
    private Phone getConnectedPhone(){
        Phone returnThisPhone = null;
        List<String> command = new Vector<String>();
        command.add("about");
        SimpleNode resp = sendCommand(command);
        if(resp.getName().equals("status")){
            assistant.log(assistant.formatStatus(resp), 3);
            printLine(assistant.formatStatus(resp), 3);
        } else {
            returnThisPhone = DeviceCommUtils.parsePhone(resp);
        }
        return returnThisPhone;
    }


    /**
     * Fills the buffers in one of three ways. With a class path and a signed JAD, the given jar
     * and jad are used unchanged. With a class path and no signature, a ClassPackager builds a jar
     * and jad and a FileLoader thread serves the class path. With only a descriptor, the jar comes
     * from the JAD's MIDlet-Jar-URL resolved against the jad file.
     */
    private void getJarAndJad(UEICommand ueiCommand, String descriptorString, Properties jadProps, StringBuffer jarName, StringBuffer jadName, StringBuffer midletJarFileName){
        assistant.log("getJarAndJad: classpath="+ueiCommand.classpathArg+ " descriptor="+descriptorString + " jadProps=" + jadProps, 0);

        // Setting transientCmd here makes runMidletWaitOnOutputAndExit add the "r" start flag,
        // together with "o" for the class path.
        if(ueiCommand.classpathArg!=null){
            //UEITool should fetch a Jar+Jad
            ueiCommand.transientCmd=true;

            // The final argument should name the MIDlet class. If it is the class path value
            // itself, for example "-classpath app.jar" as the last two arguments, no class was
            // given.
            if(ueiCommand.finalArg.equals(ueiCommand.classpathArg)){
                errorAndExit("error: no class or descriptor specified", false);
            }

            // Reads <device>.odcl from the device properties, accepting true/yes and false/no in
            // any case; an absent key or any other value means true.
            boolean odcl = getBooleanProperty(deviceProps,ueiCommand.xDevice+".odcl", true);
            if(isSigned(jadProps)){
                //Signed apps use the given jar and jad as they are
                if(isSingleJar(ueiCommand.classpathArg) && containsMidlet(jadProps, ueiCommand)){
                    assistant.log("Is signed. classpathArg="+ueiCommand.classpathArg+ " jad=" +descriptorString, 0);
                    // An existing local path is kept as written. Otherwise the argument is treated
                    // as a URL and its file part made absolute, so file:/tmp/app.jar becomes
                    // /tmp/app.jar.
                    jarName.append(getFileNameURLconversion(ueiCommand.classpathArg));
                    jadName.append(getFileNameURLconversion(descriptorString));
                    assistant.log("Is signed and will use jad="+jadName+ " and jar=" + jarName, 0);
                    System.out.println("Is signed and will use " + jadName + " and " + jarName);
                }else{
                    assistant.log("Signed midlets are only allowed" +
                            " if classpath is an existing jar and if the given midlet" +
                            " class is specified in the jad", 3);
                    System.out.println("Signed midlets are only allowed" +
                            " if classpath is an existing jar and if the given midlet" +
                            " class is specified in the jad");
                }
            }else{
                try {
                    ClassPackager cp;
                    // With JAD attributes the packager takes them as the descriptor; without them
                    // it works from the final argument alone.
                    if(jadProps != null){
                        //Use the jad properties
                        assistant.log("Creating classpackager (from jad): "+jadProps, 3);
                        System.out.println("Creating classpackager (from jad): "+jadProps);
                        cp=new ClassPackager(assistant, ueiCommand.classpathArg, jadProps, odcl);
                    }else{
                        //No jad given, use the final argument
                        assistant.log("Creating classpackager (from jad+uei): "+ueiCommand.finalArg, 3);
                        System.out.println("Creating classpackager (from jad+uei): "+ueiCommand.finalArg);
                        cp=new ClassPackager(assistant, ueiCommand.classpathArg, ueiCommand.finalArg, odcl);
                    }
                    // The packaged jar path doubles as the local jar for the debugger class path.
                    jarName.append(cp.getJarFile().getAbsolutePath());
                    midletJarFileName.append(jarName);
                    jadName.append(cp.getJadFile().getAbsolutePath());


                    assistant.log("Creating fileloader. classpath:"+ueiCommand.classpathArg,0);
                    printLine("Creating fileloader. classpath:"+ueiCommand.classpathArg,0);
                    FileLoader fl=new FileLoader(assistant, ueiCommand.classpathArg);

                    // The loader runs on its own thread while installation and launch continue.
                    // The field keeps the thread reference, and nothing here waits for the thread.
                    loaderThread=new Thread(fl,"File loader thread");
                    loaderThread.start();
                    printLine("FileLoader Created ("+ueiCommand.classpathArg+") ...", 2);
                    assistant.log("FileLoader Created ("+ueiCommand.classpathArg+") ...", 0);

                } catch (IOException e) {
                    // A packaging failure is only reported; execution continues with whatever the
                    // buffers hold.
                    assistant.log("Exception while creating classpackager and fileloader. Exception:"+e.toString(),3);
                    printLine("Exception while creating classpackager and fileloader. Exception:"+e.toString(),3);
                }
            }
        }else if(descriptorString != null){
            //Read Jar and Jad
            jadName.append(descriptorString);
            File jadF=new File(jadName.toString());
            // The local jar is taken relative to the jad's directory, so a MIDlet-Jar-URL of
            // app.jar next to /p/app.jad gives /p/app.jar.
            File tJarF=new File(jadF.getParent(),jadProps.getProperty("MIDlet-Jar-URL"));
            midletJarFileName.append(tJarF.getAbsolutePath());
            try {
                URL jadU;
                jadU = jadF.toURI().toURL();
                // Resolving against the jad's file URL keeps an absolute MIDlet-Jar-URL as it is
                // and makes a relative one relative to the jad, for example file:/p/app.jar.
                URL jarU=new URL(jadU,jadProps.getProperty("MIDlet-Jar-URL"));
                jarName.append(jarU.toString());
            } catch (MalformedURLException e) {
                assistant.log("couldn't get URL from descriptor: "+jadF,3);
                printLine("couldn't get URL from descriptor: "+jadF,2);
            }
        }
    }

    /**
     * Returns null for null input and for a non-existing name that is not a valid URL.
     */
    private String getFileNameURLconversion(String fileName) {
        if (fileName == null) {
            return null;
        }
        
        File file = new File(fileName);
        String newFileName = null;
        if (file.exists()) {
            newFileName = fileName;
        } else {
            try {
                URL url = new URL(fileName);
                file = new File(url.getFile());
            } catch (MalformedURLException e) {
                Logger.getLogger().log("Getting file name URL conversion. MalformedURLException:" + e, 3);
                return null;
            }
            newFileName = file.getAbsolutePath();
        }
        return newFileName;
    }

     /**
      * Scans MIDlet-1, MIDlet-2 and so on, handing the untrimmed last field (the class) to
      * hasClassname, which trims it. The first match ends the scan with true.
      */
     static boolean containsMidlet(Properties jadProps, UEICommand ueiCommand) {
        Logger.getLogger().log("Checking if jad contains midlet. jadProps="+jadProps, 0);
        for (int i = 1; jadProps.containsKey(MIDLET_PREFIX + i); i++) {
            Logger.getLogger().log("Checking if jad contains midlet. (i="+i+").", 0);
            String[] midletDescription = jadProps.getProperty(MIDLET_PREFIX+i).split(",");
            String classname = midletDescription[midletDescription.length - 1];
            Logger.getLogger().log("Checking if jad contains midlet. (i="+i+") classname="+classname, 0);
            if (hasClassname(ueiCommand, classname)) {
                Logger.getLogger().log("jad contains midlet! classname="+classname, 0);
                return true;
            }
        }
        Logger.getLogger().log("jad contains NO midlet!", 0);
        return false;
    }

    /**
     * Compares the trimmed JAD class name with four candidates: the final argument, the
     * second-to-last argument, and the part of each after its last dot. Example: a final argument
     * com.x.Game matches the class "com.x.Game" directly, and the class "Game" through its simple
     * name.
     */
    private static boolean hasClassname(UEICommand ueiCommand, String classname) {
        Logger.getLogger().log("hasClassname: ueiCommand="+ueiCommand+ " classname="+classname, 0);

        String [] args = ueiCommand.args;
        // With a single argument the second-to-last candidate is the empty string, which only
        // matches a blank class name.
        String secondToLastArg = (args.length < 2) ? "" : args[args.length - 2];

        Logger.getLogger().log("hasClassname: secondToLastArg="+secondToLastArg+" lastArg="+args[args.length - 1], 0);

        int pos=0;
        String secondToLastArgSub;
        // For "com.x.Game" the part after the last dot is "Game"; a name without dots is used
        // whole.
        pos=secondToLastArg.lastIndexOf(".");
        if(pos!=-1){
            secondToLastArgSub=secondToLastArg.substring(pos+1);
        }else{
            secondToLastArgSub = secondToLastArg;
        }

        Logger.getLogger().log("hasClassname: finalArg=" + ueiCommand.finalArg, 0);

        String finalArgSub;
        pos=ueiCommand.finalArg.lastIndexOf(".");
        if(pos!=-1){
            finalArgSub=ueiCommand.finalArg.substring(pos+1);
        }else{
            finalArgSub=ueiCommand.finalArg;
        }

        Logger.getLogger().log("hasClassname (" + classname + "): finalArg="+ueiCommand.finalArg+
                " finalArgSub="+finalArgSub+" secondToLastArg="+secondToLastArg+
                " secondToLastArgSub="+secondToLastArgSub, 0);

        return ueiCommand.finalArg.equals(classname.trim()) ||
                finalArgSub.equals(classname.trim()) ||
                secondToLastArg.equals(classname.trim()) ||
                secondToLastArgSub.equals(classname.trim());
    }

    /**
     * Returns true if the classPath corresponds to a single jar
     * file. This includes jar files located locally, and http URLs.
     *
     * @param classpathArg String containing the classpath
     * @return true if there is only one jar
     */
    static boolean isSingleJar(String classpathArg) {
        // Only the first token decides: more than one token, or a name not ending in .jar, returns
        // false at once. An empty class path has no tokens and also returns false.
        StringTokenizer st = new StringTokenizer(classpathArg, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String fileName = st.nextToken();

            Logger.getLogger().log("isSingleJar: fileName="+fileName, 0);
            if (st.hasMoreTokens()) {
                //More than one token
                Logger.getLogger().log("isSingleJar: false! Several path separators.", 0);
                return false;
            } else if (!fileName.endsWith(".jar")) {
                Logger.getLogger().log("isSingleJar: false! Doesn't end with jar.", 0);
                return false;
            }
            try {
                // Parsing as a URL separates three cases. http and https names are accepted on
                // form alone, and file URLs must point to an existing regular file. Names that are
                // not URLs fall to the catch and are accepted when they exist on disk.
                URL fileURL = new URL(fileName);
                if(fileURL.getProtocol().startsWith("http")){
                    Logger.getLogger().log("isSingleJar: Got a real http URL. Downloading to temporary file...", 0);
                    // openConnection only creates the URLConnection object and transfers no data,
                    // so an http URL ending in .jar counts as a single jar without being fetched.
                    fileURL.openConnection();
                    return true;
                }

                //Does the referenced file really exist?
                if(fileURL.getProtocol().startsWith("file")){
                    Logger.getLogger().log("isSingleJar: URL which is a file. fileURL=" + fileURL, 0);
                    String tmpFileStr = fileURL.getFile();
                    if(tmpFileStr==null || tmpFileStr.isEmpty()){
                        Logger.getLogger().log("isSingleJar: False! File URL null or empty!", 0);
                        return false;
                    }else{
                        File tmpFile = new File(tmpFileStr);
                        if(tmpFile.exists() && tmpFile.isFile()){
                            Logger.getLogger().log("isSingleJar: True! file url", 0);
                            return true;
                        }else{
                            Logger.getLogger().log("isSingleJar: False! file URL doesnt exists!", 0);
                            return false;
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // A name that is not a URL is accepted only when it exists as a local file.
                // createFile returns null here because its own URL fallback fails the same way.
                File localFile = createFile(fileName);
                if(localFile != null){
                    Logger.getLogger().log("isSingleJar: True! plain file!", 0);
                    return true;
                }else{
                    Logger.getLogger().log("isSingleJar: False! plain file!", 0);
                    return false;
                }
            } catch (IOException e) {
                Logger.getLogger().log(e, 0);
                return false;
            }
        }
        // Reached for an empty class path, and for a single .jar URL whose protocol is neither
        // http nor file, such as ftp.
        return false;
    }

    /**
     * Returns the name as a File when it exists locally. Otherwise it returns the file part of the
     * name read as a URL, without checking that this file exists, and null when the name is
     * neither.
     */
    private static File createFile(String fileName) {
        //Check if you have a local file reference
        File file = new File(fileName);
        if(!file.exists()){
            //Try the url
            try {
                URL url = new URL(fileName);
                file = new File(url.getFile());
            } catch (MalformedURLException e) {
                Logger.getLogger().log("Creating file. MalformedURLException:" + e, 1);
                return null;
            }
        }
        return file;
    }

    /**
     * Checks whether the jad contains a certificate entry.
     *
     * @param jadProps The Jad attributes as a Properties object
     * @return true if any key starts with MIDlet-Certificate-
     */
    static boolean isSigned(Properties jadProps) {
        // Keys are converted with string concatenation, so non-string keys are compared by their
        // toString form.
        Iterator keys = jadProps.keySet().iterator();
        while (keys.hasNext()) {
            Object next = keys.next();
            if ((next+"").startsWith(CERT_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires an answering handset, then compares the device's <device>.phonename property,
     * ignoring case, with the name DeviceCommUtils matches from the phone. A mismatch is only
     * logged, and the connected phone is returned either way.
     */
    private Phone checkConnectedDevice(UEICommand ueiCommand) {
        Phone p = getConnectedPhone();
        if (p == null) {
            errorAndExit("Could not connect to the device.", USE_GUI);
        }

        //Lookup matching device
        String specifiedDeviceName=(String) deviceProps.get(ueiCommand.xDevice+".phonename");
        String recognizedDeviceName=DeviceCommUtils.matchDevice(p,null);
        if (!(recognizedDeviceName != null && specifiedDeviceName.equalsIgnoreCase(recognizedDeviceName))) {
            //Device not recognized
            assistant.log("Connecting... Device is not recognized, using "+Util.getConfigSetting("default.device"),3);
            recognizedDeviceName=Util.getConfigSetting("default.device");
        }

        return p;
    }

    /**
     * Exits with the invalid-arguments message when there are no arguments, when no argument set a
     * command, or when every argument was unrecognised. Example: a lone "Foo" sets no command and
     * exits.
     */
    private UEICommand checkArguments(String[] args) {
        ParameterParser paramParser = new ParameterParser();

        if(args.length <= 0){
            new MessagePrinter().invalidArgumentsExit(args);
        }

        UEICommand ueiCommand = paramParser.parse(args);
        
        if(ueiCommand.commandName==null ||
           args.length == ueiCommand.numberOfUnknownParams){
            new MessagePrinter().invalidArgumentsExit(args);
        }

        return ueiCommand;
    }

    /**
     * Gives "<midletId>-<entryId>" only when the installed bundle has exactly one entry point, for
     * example "12-3". For several entry points or none it gives the empty string, which handleRun
     * resolves against the phone's full MIDlet list.
     */
    private String getAnEntryPointAsString(Midlet transientMidlet) {
        String entryPoint="";

        if(transientMidlet.numberOfEntryPoints()>1){
            //Several entry points, none is chosen
            entryPoint="";
        }else{
            if(transientMidlet.numberOfEntryPoints()==1){
                //A single entry point
                Midlet.EntryPoint ep=transientMidlet.getFirstEntryPoint();
                if(ep!=null){
                    entryPoint=transientMidlet.getId()+"-"+ep.id;
                }else{
                    entryPoint="";
                }
            }else{
                //Bundles containing nothing!
                entryPoint="";
            }
        }

        return entryPoint;
    }

    /**
     * Suffix tests are case sensitive, so "APP.JAD" counts as neither a jad nor a jar here.
     */
    private boolean isJad(String fileName){
        if(fileName.endsWith(".jad")){
            return true;
        }
        return false;
    }

    private boolean isJar(String fileName){
        if(fileName.endsWith(".jar")){
            return true;
        }
        return false;
    }

    /**
     * Returns null when no descriptor was given, and any read or parse error ends the run. Debug
     * runs read the JAD through readJadIntoPropertiesForDebugging, other runs through
     * readJadIntoProperties.
     */
    private Properties loadJadProps(String descriptorString, boolean debugMode) {
        Properties jadProps=null;
        if(descriptorString != null){
            try{
                assistant.log("-Xdescriptor: "+descriptorString, 3);
                InputStream is = DeviceCommUtils.resolveStream(descriptorString);
                printLine("-Xdescriptor: "+descriptorString, 2);
                if (debugMode) {
                    jadProps = DeviceCommUtils.readJadIntoPropertiesForDebugging(is, assistant.logger);
                } else {
                    jadProps = DeviceCommUtils.readJadIntoProperties(is, assistant.logger);
                }

                // Printed at priority 2, so the attribute dump shows at the default threshold.
                printLine("JAD properties: "+jadProps.toString(), 2);
                assistant.log("JAD properties: "+jadProps.toString(), 2);
            }catch (Exception e) {
                errorAndExit("missing or invalid JAD: " + descriptorString + "\n"+e.toString(), false);
            }
        }
        return jadProps;
    }

    /**
     * Assembles the debugger class path: the device's debugclasspath (or bootclasspath when that
     * is absent), then the local MIDlet jar, then each class path element. It then finds the KDWP
     * port in the configuration, optionally pauses, and starts the proxy through
     * KdwpProxyLauncher.
     */
    private void startKDWPProxy(UEICommand ueiCommand, String midletJarFileName) {
        if (deviceProps == null){
            errorAndExit("Cannot debug without specifying a device.  Use the Xdevice: parameter", false);
        }

        assistant.log("Calling KVMDebugProxy ...", 0);
        printLine("Calling KVMDebugProxy ...", 2);
        String cPath=(String)deviceProps.get(ueiCommand.xDevice+".debugclasspath");
        if(cPath==null){
            cPath=(String)deviceProps.get(ueiCommand.xDevice+".bootclasspath");
        }

        String kdwpClassPath=null;
        if(cPath!=null){
            // Device properties list paths with commas; this gives the platform form, for example
            // "a.zip,b.zip" becomes "a.zip:b.zip" on Unix.
            kdwpClassPath=cPath.replaceAll(",",File.pathSeparator);
        }

        if (midletJarFileName != null) {
            //Add a midlet jar to the classpath
            kdwpClassPath = kdwpClassPath + File.pathSeparator + midletJarFileName;
        }

        if(ueiCommand.classpathArg!=null){
            assistant.log("startKDWPProxy: kdwpClassPath="+kdwpClassPath, 0);
            assistant.log("startKDWPProxy: ueiCommand.classpathArg="+ueiCommand.classpathArg, 0);
            kdwpClassPath=addToPath(ueiCommand.classpathArg,kdwpClassPath);
        }

        // Stays -1 when no configuration key starts with port.sstcpmap.kdwp. With several such
        // keys, the value from the key enumerated last is kept, and Properties enumeration order
        // is not defined.
        int kdwpTcpipPort = -1;

        // Look for the "from" port in configuration keys like port.sstcpmap.kdwp.<from>
        final String kdwpProxyFragment = "port.sstcpmap.kdwp.";

        Properties conf = assistant.getConfiguration();
        Enumeration<?> en = conf.propertyNames();
        while (en.hasMoreElements()) {
            String name = (String) en.nextElement();
            if (name.startsWith(kdwpProxyFragment)) {
                // Keys have the form port.sstcpmap.kdwp.<from>. When parseFromPort cannot read the
                // <from> part it returns -1, which is logged and stored like any other result.
                kdwpTcpipPort = DeviceCommUtils.parseFromPort(name);
                if (kdwpTcpipPort == -1) {
                    assistant.log("invalid kdwp \"from\" port number in: " + name,
                            3);
                }
                else {
                    assistant.log("kdwp \"from\" port: " + kdwpTcpipPort, 2);
                }
            }
        }

        // UEITOOL_PAUSE is a number of seconds. When positive, the proxy is pointed 1000 ports
        // above the configured one and the tool waits that long before starting it.
        int pauseSeconds=0;
        String pauseSecondsStr = conf.getProperty("UEITOOL_PAUSE");
        if (pauseSecondsStr != null)
            pauseSeconds=Integer.parseInt(pauseSecondsStr);

        // server=n is accepted only when the device declares <device>.kdp.supports.clientmode
        // true. xjdwpServerFlag is non-null only when a server= pair was given, so the default
        // server mode is never rejected here.
        if(ueiCommand.xjdwpServerFlag != null &&
           !ueiCommand.kdwpIsServerMode &&
           !getBooleanProperty(deviceProps, ueiCommand.xDevice + ".kdp.supports.clientmode", false)){
            assistant.log("invalid server mode: n (not supported by " +
                    ueiCommand.xDevice+")", 3);
            printLine("invalid server mode: n (not supported by " +
                    ueiCommand.xDevice+")", 3);
            new MessagePrinter().invalidArgumentExit(ueiCommand.xjdwpServerFlag);
        }

        // Devices that support properties get their properties file path and device name passed to
        // the proxy; other devices get null for both.
        boolean supportsProperties = getBooleanProperty(deviceProps, ueiCommand.xDevice+".kdp.supports.properties", false);
        assistant.log("KdwpProxyLauncher - kdwpClassPath: "+kdwpClassPath
                + " kdwpIsServerMode:" + ueiCommand.kdwpIsServerMode
                + " kdwpPort(localIdePortNum):" + ueiCommand.kdwpPort
                + " kdwpHost" + ueiCommand.kdwpHost
                + " kdwpPort(debuggerPort):" + ueiCommand.kdwpPort,1);
        printLine("KdwpProxyLauncher - kdwpClassPath: "+kdwpClassPath, 1);
        // The same parsed port is passed both as the IDE port and as the debugger port. Example: a
        // configured from-port of 2800 with UEITOOL_PAUSE 5 makes the proxy use 3800, and the
        // message below asks for an interceptor from 3800 to 2800.
        KdwpProxyLauncher kdwpLauncher =
            new KdwpProxyLauncher((String) deviceProps.get(ueiCommand.xDevice + ".kdpclasspath"),
                                  (String) deviceProps.get(ueiCommand.xDevice + ".kdpclass"),
                                  kdwpClassPath,
                                  ueiCommand.kdwpIsServerMode,
                                  ueiCommand.kdwpPort,          // local IDE port number
                                  ueiCommand.kdwpHost,          // local IDE host name
                                  ueiCommand.kdwpPort,          // debugger port number
                                  "127.0.0.1",                  // the kdwp runs locally
                                  kdwpTcpipPort + ((pauseSeconds > 0) ? 1000 : 0),
                                  assistant.getLogger(),
                                  (supportsProperties) ? getDevicePropsFileName(ueiCommand.xDevice) : null,
                                  (supportsProperties) ? ueiCommand.xDevice : null);

        // The configured verbose level is passed to the launcher unchanged; without the setting
        // the launcher keeps its own level.
        String verboseLevel=assistant.getConfiguration().getProperty("kdwp.agent.verbose");
        if (verboseLevel!=null) {
            kdwpLauncher.setVerboseLevel(verboseLevel);
        }

        // An interrupted sleep is ignored, and the proxy then starts at once.
        if (pauseSeconds > 0)
        {
            System.out.println("yo: connect interceptor "+(kdwpTcpipPort+1000)+"->"+kdwpTcpipPort+" in "+pauseSeconds+" seconds, waiting...");
            try
            {
                Thread.sleep(pauseSeconds * 1000);
            }
            catch (InterruptedException e)
            {
            }
            System.out.println("yo: resuming.");
        }

        kdwpLauncher.startProxy();
        assistant.log("kdwpLauncher started proxy",2);
    }

    /**
     * Appends each element of pathToAdd in canonical form; a name that does not exist locally is
     * read as a URL and its file part used. When that fails, the element is logged and appended as
     * the text null. Example: an existing "lib/a.jar" is added as its canonical absolute path
     * after a path separator.
     */
    private String addToPath(String pathToAdd, String kdwpClassPath) {
        // The given path may include one or more archives, separated by
        // File.pathSeparator; each is appended in canonical form
        StringTokenizer st=new StringTokenizer(pathToAdd,File.pathSeparator);
        while(st.hasMoreTokens()){
            String pathElement=st.nextToken();
            String pathElementToAdd = null;
            File file=new File(pathElement);
            try{
                if(file.exists()){
                    pathElementToAdd = file.getCanonicalPath();
                }else{
                    file = new File(new URL(pathElement).getFile());
                    pathElementToAdd = file.getCanonicalPath();
                }
            } catch (MalformedURLException e) {
                assistant.log("kdwpLauncher addToPath: pathElement="+pathElement + " pathElementToAdd="+pathElementToAdd+ " Exception:"+e, 3);
            } catch (IOException e) {
                assistant.log("kdwpLauncher addToPath: pathElement="+pathElement + " pathElementToAdd="+pathElementToAdd+ " Exception:"+e, 3);
            }

            kdwpClassPath=kdwpClassPath + File.pathSeparator + pathElementToAdd;

        }
        assistant.log("kdwpLauncher addToPath: returning kdwpClassPath="+kdwpClassPath,2);
        return kdwpClassPath;
    }

    //Takes the midlet arguments and returns the entry point to start
    private Midlet.EntryPoint handleRun(String param) throws CommunicationException {
        // A parameter containing a dash is split at the first dash into MIDlet and entry ids:
        // "12-3" gives MIDlet 12 and entry 3, with a placeholder MIDlet built without asking the
        // phone. Otherwise entries are matched by MIDlet id or by entry name ignoring case.
        // Exactly one match is returned, several give the first match, none gives the first entry
        // on the phone, and an empty list gives null.
        if (!param.equals("") && param.indexOf("-") != -1) {
            String mId = param.substring(0, param.indexOf("-"));
            String eId = param.substring(param.indexOf("-") + 1);

            printLine(mId, 1);
            printLine(eId, 1);

            Midlet m = new Midlet("midlet", mId);
            return m.addEntryPoint("entry", eId);
        } else {
                List<Midlet.EntryPoint> entryPointList = readAllMidletsFromPhone();
                ArrayList<Midlet.EntryPoint> applicableEntries = new ArrayList<Midlet.EntryPoint>();

                for (Midlet.EntryPoint entryPoint : entryPointList) {
                    Midlet midlet = entryPoint.getEnclosingMidlet();

                    if (midlet.getId().equals(param) || entryPoint.getName().equalsIgnoreCase(param)) {
                        applicableEntries.add(entryPoint);
                    }
                }
                if (applicableEntries.size() == 1) {
                    return applicableEntries.get(0);
                }
                if (applicableEntries.size() > 0) entryPointList = applicableEntries;

                try {
                    return entryPointList.get(0);
                } catch (Exception e) {
                    return null;
                }
        }
    }

    /**
     * Sends "midlets" and flattens every MIDlet's entry points into one list, in the order the
     * reply gives them. An unparsable reply becomes a CommunicationException carrying the
     * formatted response.
     */
    private List<Midlet.EntryPoint> readAllMidletsFromPhone() throws CommunicationException {
        List<String> c = new Vector<String>();
        c.add("midlets");
        SimpleNode response = sendCommand(c);
        List<Midlet> midlets = DeviceCommUtils.parseMidlets(response);
        if (midlets == null) {
            throw new CommunicationException(assistant.formatResponse(response));
        }
        printLine(midlets.toString(), 1);
        List<Midlet.EntryPoint> entryPointList = new ArrayList<Midlet.EntryPoint>();

        for (Midlet midlet : midlets) {
            Iterator<Midlet.EntryPoint> jt = midlet.entryPoints();
            while(jt.hasNext()) {
                Midlet.EntryPoint entryPoint = jt.next();
                entryPointList.add(entryPoint);
            }
        }
        return entryPointList;
    }

    /**
     * Never returns: exit ends the JVM with the failure code -1, as the other error paths do. The
     * gui argument is not used.
     */
    private void errorAndExit(String message, boolean gui){
        assistant.log("errorAndExit("+message+")", 3);
        printLine(message, 3);
        exit(-1);
    }

    /**
     * Check all the properties of all the available devices
     * and return their total union in a map.
     *
     * @return A Map (String=>String) with all the properties of all the devices
     */
    public Map<String, String> getAllDeviceProperties() {
        int numDevices = 0;
        // Each subdirectory of <sdk>/devices is treated as a device whose name is the directory
        // name.
        File devicesDir = new File(Util.getSdkHome() + "/devices/");

        //Iterate over all directories and check all the devices
        File [] deviceDirs = devicesDir.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    return f.isDirectory();}
            });

        String deviceList="";
        // The map is sorted by key, so -Xquery prints the merged properties in alphabetical order.
        Map<String, String> allDeviceProperties = new TreeMap<String, String>();
        for (File deviceDir : deviceDirs) {
            String name = deviceDir.getName();

            try {
                // Device property keys are prefixed with the device name, so the merge keeps each
                // device's entries; a key defined by two devices keeps the value read last. A
                // device whose properties fail to load is skipped and left out of the list.
                Map deviceProps = getDeviceProperties(name);
                allDeviceProperties.putAll(deviceProps);
                deviceList += name + ", ";
                numDevices++;
            } catch (IOException e) {
                assistant.log("Skipping device directory: "+name,3);
                assistant.log("IOException: "+e,3);
                printLine("Skipping device directory: "+name,3);
                printLine("IOException: "+e,3);
            }
        }
        // Drops the trailing separator, so "A, B, " becomes "A, B". With no loadable device the
        // list stays empty.
        if (deviceList.endsWith(", ")) {
            deviceList = deviceList.substring(0, deviceList.lastIndexOf(", "));
        }
        allDeviceProperties.put(DEVICE_LIST_PROPERTY, deviceList);
        return allDeviceProperties;
    }

    /**
     * Gives the same path that getDeviceProperties reads: <sdk>/devices/<name>/<name>.properties.
     */
    private String getDevicePropsFileName(String name) {
        File devicesDir = new File(Util.getSdkHome() + "/devices/");
        File deviceDir = new File(devicesDir, name);
        File devicePropsFile = new File(deviceDir, name + ".properties");
        return devicePropsFile.toString();
    }

    /**
     * Case-insensitive: "Yes" or "TRUE" give true and "no" gives false. Any other text, a missing
     * key or a null map gives defaultValue.
     */
    private boolean getBooleanProperty(Map map, String key, boolean defaultValue) {
        boolean answer = defaultValue;
        if (map != null && map.containsKey(key)) {
            String stringValue = (String) map.get(key);
            if (stringValue != null) {
                stringValue = stringValue.toLowerCase();
                if (stringValue.equals("true") || stringValue.equals("yes")) {
                    answer = true;
                } else if (stringValue.equals("false") || stringValue.equals("no")) {
                    answer = false;
                }
            }
        }
        return answer;
    }

    /**
     * Loads <sdk>/devices/<name>/<name>.properties and requires <name>.kdpclasspath and
     * <name>.bootclasspath; either one missing throws IOException. The path properties that are
     * present (kdp, boot, debug, stub and jidl classpaths, and apis) are rewritten as absolute
     * forward-slash lists relative to the device directory. All other keys are returned as read.
     */
    private Map getDeviceProperties(String name) throws IOException {
        File devicesDir = new File(Util.getSdkHome()+"/devices/");
        File deviceDir = new File(devicesDir,name);
        File devicePropsFile = new File (deviceDir, name+".properties");
        Properties deviceProps = new Properties();
        // The stream is closed in the finally block even when load fails, and that failure
        // propagates as IOException.
        FileInputStream devicePropsStream = new FileInputStream(devicePropsFile);
        try {
            deviceProps.load(devicePropsStream);
        } finally {
            devicePropsStream.close();
        }
        String kdpPathProperty=deviceProps.getProperty(name+".kdpclasspath");
        String bootPathProperty=deviceProps.getProperty(name+".bootclasspath");
        String jidlPathProperty=deviceProps.getProperty(name+".jidlclasspath");
        String debugPathProperty=deviceProps.getProperty(name+".debugclasspath");
        String stubPathProperty=deviceProps.getProperty(name+".stub.classpath");
        String apisProperty=deviceProps.getProperty(name+".apis");

        // The mandatory keys are checked before any conversion, so a failing device has nothing
        // rewritten.
        if(kdpPathProperty==null){
            assistant.log("getDeviceProperties: kdpPathProperty == null: " + name + " devicesDir:" + devicesDir
                    + " deviceDir:" + deviceDir, 3);
            printLine("getDeviceProperties: kdpPathProperty == null: " + name + " devicesDir:" + devicesDir
                    + " deviceDir:" + deviceDir, 3);
            throw new IOException("Missing required property: "+name+".kdpclasspath");
        }
        if(bootPathProperty==null){
            assistant.log("getDeviceProperties: bootPathProperty == null: " + name + " devicesDir:" + devicesDir
                    + " deviceDir:" + deviceDir, 3);
            printLine("getDeviceProperties: bootPathProperty == null: " + name + " devicesDir:" + devicesDir
                    + " deviceDir:" + deviceDir, 3);
            throw new IOException("Missing required property: "+name+".bootclasspath");
        }
        if(stubPathProperty!=null){
            String stubPath = convertPathToAbsolute(stubPathProperty,deviceDir);
            deviceProps.setProperty(name+".stub.classpath",stubPath);
        }
        if(debugPathProperty!=null){
            String debugPath = convertPathToAbsolute(debugPathProperty,deviceDir);
            deviceProps.setProperty(name+".debugclasspath",debugPath);
        }
        if(apisProperty!=null){
            deviceProps.setProperty(name+".apis", convertPathToAbsolute(apisProperty,deviceDir));
        }
        if(jidlPathProperty!=null){
            String jidlPath = convertPathToAbsolute(jidlPathProperty,deviceDir);
            deviceProps.setProperty(name+".jidlclasspath",jidlPath);
        }
        String kdpPath = convertPathToAbsolute(kdpPathProperty,deviceDir);
        String bootPath = convertPathToAbsolute(bootPathProperty,deviceDir);
        deviceProps.setProperty(name+".kdpclasspath", kdpPath);
        deviceProps.setProperty(name+".bootclasspath", bootPath);

        return deviceProps;
    }

    /**
     * Converts each comma-separated entry and rejoins them with commas, using forward slashes.
     * Example: with device directory /sdk/devices/D, "lib/a.zip,../b.zip" becomes
     * "/sdk/devices/D/lib/a.zip,/sdk/devices/b.zip". Empty entries between commas are dropped by
     * the tokenizer.
     */
    private String convertPathToAbsolute(String path, File parent) {
        StringBuffer apath=new StringBuffer();
        StringTokenizer st=new StringTokenizer(path,",");
        while(st.hasMoreTokens()){
            String t=st.nextToken();
            String p=convertRelativePathToAbsolute(t,parent);
            // Backslashes from Windows absolute paths become forward slashes, so C:\sdk\lib is
            // stored as C:/sdk/lib.
            apath.append(p.replace('\\', '/'));
            if(st.hasMoreTokens()){
                apath.append(',');
            }
        }
        return apath.toString();
    }

    /**
     * Check if the path is absolute (windows or Unix-style)
     * @param path the path to check
     * @return true if the path is absolute
     */
    private boolean isPathAbsolute(String path) {
        // "c:\sdk" and "C:/sdk" count as absolute, but "C:sdk" does not, since the third character
        // must be a slash.
        boolean isWindowsAbsolutePath = (path.length() >= 3 &&
                Character.isLetter(path.charAt(0)) &&
                path.charAt(1) == ':' &&
                (path.charAt(2) == '/' || path.charAt(2) == '\\'));
        // Backslash-leading UNC-style names such as \\server\share also count as absolute.
        boolean isRootOrNetworkPath = (path.length() >= 1 &&
                (path.charAt(0) == '/' || path.charAt(0) == '\\'));
        return isWindowsAbsolutePath || isRootOrNetworkPath;
    }

    /**
     * Walks the path element by element, splitting on both kinds of slash. Relative paths start at
     * parent, "." is skipped and ".." moves to the parent directory. For an absolute path the
     * first element starts the walk, so "/opt/lib" starts at "/opt" and "C:\sdk\lib" starts at
     * "C:".
     */
    private String convertRelativePathToAbsolute(String path, File parent){
        File currentFile = isPathAbsolute(path) ? null : parent;
        StringTokenizer tokenizer = new StringTokenizer(path, "\\/");
        while (tokenizer.hasMoreTokens()) {
            String nextDirectory = tokenizer.nextToken();
            if (currentFile == null) {
                // A Unix root path keeps its leading slash.
                currentFile = new File(path.charAt(0) == '/' ? "/" + nextDirectory : nextDirectory);
            } else if (".".equals(nextDirectory)) {
                // stay in the current directory
            } else if ("..".equals(nextDirectory)) {
                currentFile = currentFile.getParentFile();
            } else {
                currentFile = new File(currentFile, nextDirectory);
            }
        }
        return currentFile.getAbsolutePath();
    }

    /**
     * Prints every installed MIDlet suite in a fixed text form and exits with 0, or exits with -1
     * when the reply cannot be parsed as a MIDlet list. Size and Installed From are fixed text,
     * not device data.
     */
    private void listAndExit(){
        List<String> c = new Vector<String>();
        c.add("midlets");

        SimpleNode response = sendCommand(c);

        assistant.log(assistant.formatResponse(response), 3);
        TreeMap<Integer, String> sortedMidlets = new TreeMap<Integer, String>();
        List<Midlet> midlets = DeviceCommUtils.parseMidlets(response);
        if (midlets == null) {
            printLine(assistant.formatResponse(response), 3);
            exit(-1);
        }
        for (Midlet midlet : midlets) {
            StringBuffer midletDescription = new StringBuffer();
            midletDescription.append("[").append(midlet.getId()).append("]");
            midletDescription.append("\n  Name: ").append(midlet.getName());
            midletDescription.append("\n  Vendor: ").append(midlet.getVendor());
            midletDescription.append("\n  Version: ").append(midlet.getVersion());
            midletDescription.append("\n  Storage Name: ").append(midlet.getId());
            midletDescription.append("\n  Size: 0");
            midletDescription.append("\n  Installed From: localhost");
            midletDescription.append("\n  MIDlets: \n");
            Iterator entryPoints = midlet.entryPoints();
            while (entryPoints.hasNext()) {
                Midlet.EntryPoint entryPoint = (Midlet.EntryPoint) entryPoints.next();
                midletDescription.append("    ").append(entryPoint.getName()).append("\n");
            }
            // Keys are numeric, so ids 9 and 10 print in that order rather than in string order. A
            // repeated id keeps the description built last.
            sortedMidlets.put(Integer.valueOf(midlet.getId()), midletDescription.toString());
        }
        for (Integer integer : sortedMidlets.keySet()) {
            // Each description already ends with a newline, so print is used instead of println.
            System.out.print(sortedMidlets.get(integer));
        }
        exit(0);
    }

    /**
     * The same reply is formatted twice, once for the log and once for standard output; the exit
     * code is 0 in every case.
     */
    private void storageNamesAndExit(){
        List<String> c = new Vector<String> ();
        c.add("midlets");

        SimpleNode response = sendCommand(c);

        assistant.log(formatStorageNames(response), 3);

        System.out.println(formatStorageNames(response));
        exit(0);
    }

    /**
     * Sends one install argument and prints the formatted response; the exit code is 0 whatever
     * the response says.
     */
    private void installAndExit(String app){
        printLine("InstallAndExit app="+app, 3);

        List<String> c = new Vector<String>();
        c.add(app);

        //Send install command
        SimpleNode response=sendInstallCommand(c);

        assistant.log(assistant.formatResponse(response), 3);
        System.out.println(assistant.formatResponse(response));
        exit(0);
    }
    /**
     * The jad goes before the jar in the argument list, and either is left out when null. A status
     * reply means the install failed and gives null; any other reply is parsed as the installed
     * MIDlet.
     */
    private Midlet installAndReturn(String jad, String jar){
        assistant.log("installAndReturn: jad="+jad+ " jar="+jar, 1);
        printLine("installAndReturn: jad="+jad, 1);
        printLine(jar, 1);
        List<String> commandList = new Vector<String>();
        if(jad != null){
            commandList.add(jad);
        }
        if(jar != null){
            commandList.add(jar);
        }

        //Send install command
        SimpleNode response=sendInstallCommand(commandList);

        Midlet m=null;
        //Test if our response is an error
        if(response.getName().equals("status")){
            assistant.log("Respones after install(status): "+assistant.formatStatus(response), 3);
            printLine(assistant.formatStatus(response), 3);
        }else{
            assistant.log("Respones after install: "+assistant.formatStatus(response), 3);
            m=DeviceCommUtils.parseMidlet(response);
        }
        return m;
    }

    private SimpleNode parseResult(InputStream is) {
        //Parse the xml received from the phone
        SimpleNode node=null;
        try{
            XMLReader xr = new XMLParser();
            SimpleNodeHandler ch = new SimpleNodeHandler();
            xr.setContentHandler(ch);
            xr.parse(new InputSource(new InputStreamReader(is)));
            node = ch.getNode();
        }catch (SAXException e) {
            assistant.log("UEITool: Couldn't parse response from phone", 3);
            assistant.log(e.toString(),3);
            printLine("UEITool: Couldn't parse response from phone", 3);
            printLine(e.toString(),3);
        } catch (IOException e) {
            errorAndExit("Couldn't read from proxy socket while trying to parse response from device.  " + e.toString(), USE_GUI);
        }
        return node;
    }

    /**
     * Opens the output channel and starts the printing thread before sending start, so handset
     * output from the very beginning is echoed. After the start reply it hands over to
     * superviseStopAndExit, which waits on the same kept socket.
     */
    private void runMidletWaitOnOutputAndExit(UEICommand ueiCommand, String midletId, String entryId){
        InputStream outIS = commandInt.runOpenCommand();

        //Start a print out thread
        Thread t = new Thread(new OutPrinter(outIS),"Outprinter: printing stddut from handset");
        t.start();

        //Construct the start command
        List<String> commandList = new Vector<String> ();

        commandList.add(midletId);
        commandList.add(entryId);
        // Start flags are "d" for -Xdebug, "r" for transient runs and "o" when a class path is
        // set. Example: -Xdebug with -classpath gives "dro", because -Xdebug also sets
        // transientCmd; a plain -Xjam:run gives the empty string.
        String startFlags = "";
        if (ueiCommand.kdwp) {
            startFlags += "d";
        }
        if (ueiCommand.transientCmd) {
            startFlags += "r";
        }
        // "o" flag when launched with a classpath argument
        if (ueiCommand.classpathArg != null) {
            startFlags += "o";
        }
        commandList.add(startFlags);

        String command = "start";
        assistant.log("runMidletAndWaitOnOutput, sending command to device: ",2);
        assistant.log("runMidletAndWaitOnOutput: Command: "+command,2);
        for (String commandArg : commandList) {
            assistant.log("runMidletAndWaitOnOutput: Command args: " + commandArg, 2);
        }

        //Runs the command and keeps the socket open
        SimpleNode node=null;
        try {
            // The socket stays open so that superviseStopAndExit can read the later stop notice
            // from it.
            node = commandInt.runCommandKeepSocket(command, commandList);
        } catch (IOException e) {
            assistant.log("runMidletAndWaitOnOutput: Failed to run command and keeping socket.", 3);
            errorAndExit(e.toString(), USE_GUI);
        } catch (CommandException e) {
            assistant.log("runMidletAndWaitOnOutput: Failed to run command and keeping socket: Exception"+ e.getMessage(), 3);
            assistant.log(commandList.toString(),3);
            printLine(e.getMessage(), 3);
            printLine(commandList.toString(),3);
            exit(-1);
        }

        // A non-null reply is printed through formatStatus at priority 3 whether or not it reports
        // success. A null reply closes the socket and exits with -1.
        if(node != null){
            assistant.log(assistant.formatStatus(node), 3);
            printLine(assistant.formatStatus(node), 3);
        }else{
            assistant.log("Error parsing response from phone", 3);
            printLine("Error parsing response from phone", 3);
            commandInt.closeSocket();
            exit(-1);
        }

        assistant.log("runMidletAndWaitOnOutput, supervising stop and exit...",2);

        superviseStopAndExit(ueiCommand);
    }
    private void removeMidletAndExit(String app){
        List<String> c = new Vector<String> ();
        c.add("remove");
        // Only the MIDlet id is sent, so "12-3" removes MIDlet 12, and "*" passes through
        // unchanged as the remove-all form.
        String midletId = app.indexOf("-") == -1 ? app : app.substring(0, app.indexOf("-"));
        c.add(midletId);

        //Send remove command for the midlet id
        SimpleNode n=sendCommand(c);

        assistant.log(assistant.formatStatus(n), 3);
        printLine(assistant.formatStatus(n), 3);
        exit(0);
    }

    /**
     * Prints only when the priority reaches the threshold. With the default threshold of 2,
     * priority-1 detail is hidden while priority 2 and 3 messages show.
     */
    private void printLine(String line, int priority){
        if(priority>=printThreshold){
            System.out.print(PRINT_PREFIX);
            System.out.println(line);
        }
    }

    /**
     * Removes the first element as the command name, so the caller's list is changed and keeps
     * only the arguments. Example: ["remove", "12"] sends remove with [12]. Any command or
     * communication failure exits with -1, so a return always carries the interpreter's reply.
     */
    private SimpleNode sendCommand(List<String> commandList){
        String command = commandList.remove(0);
        //Send the command to the command interpreter
        SimpleNode responseNode=null;
        try {
            responseNode=commandInt.runCommand(command, commandList);
        } catch (CommandException e) {
            assistant.log(e.getMessage(),3);
            assistant.log(commandList.toString(),3);
            printLine(e.getMessage(), 3);
            printLine(commandList.toString(),3);
            exit(-1);
        } catch (CommunicationException e) {
            assistant.log(e.getMessage(),3);
            assistant.log(commandList.toString(),3);
            printLine(e.getMessage(), 3);
            printLine(commandList.toString(),3);
            exit(-1);
        }
        return responseNode;
    }

    private SimpleNode sendInstallCommand(List<String> argumentList) {
        String message = null;

        // The install runs asynchronously and reports through this listener;
        // assistant.handleInstallCommand turns the listener's result into the response node.
        GenericCommandListener listener = new GenericCommandListener();

        //Send the command to the command interpreter
        try {
            message = commandInt.runInstallAsync(argumentList, listener);
        } catch (CommandException e) {
            assistant.log(e.getMessage(),3);
            assistant.log(argumentList.toString(),3);
            printLine(e.getMessage(), 3);
            printLine(argumentList.toString(),3);
            exit(-1);
        } catch (InstallException e) {
            assistant.log(e.getMessage(),3);
            assistant.log(argumentList.toString(),3);
            printLine(e.getMessage(), 3);
            printLine(argumentList.toString(),3);
            exit(-1);
        } catch (CommunicationException e) {
            assistant.log(e.getMessage(),3);
            assistant.log(argumentList.toString(),3);
            printLine(e.getMessage(), 3);
            printLine(argumentList.toString(),3);
            exit(-1);
        }

        // A non-null message from runInstallAsync is echoed to standard output as well as to the
        // log.
        if (message != null) {
            assistant.log(message, 3);
            System.out.println(message);
        }

        return assistant.handleInstallCommand(listener, true);
    }

    private void superviseStopAndExit(UEICommand ueiCommand) {
        SimpleNode node = null;

        // The watchdog is used only for non-debug runs, and it is stopped only on the "stop"
        // reply.
        if(!ueiCommand.kdwp){
            UeiWatchDog.launchWatchDogUEI();
        }

        //Read a status check if the midlet has exited
        assistant.log("Waiting for KVM to stop ...run kdwp?="+ueiCommand.kdwp, 2);

        try {
            // Reads exactly one reply on the socket kept by runCommandKeepSocket. "stop" and
            // "status" end with 0, anything else with -1, and the socket is closed on every path.
            node=commandInt.receive();
        } catch (SAXException e) {
            assistant.log("Couldn't parse response from phone, while supervising stop and exit.", 3);
            assistant.log(e.toString(),3);
            printLine("Couldn't parse response from phone, while supervising stop and exit.", 3);
            printLine(e.toString(),3);
            commandInt.closeSocket();
            exit(-1);
        } catch (IOException e) {
            assistant.log("Error reading (again) from cmd socket", 3);
            printLine("Error reading (again) from cmd socket", 3);
            commandInt.closeSocket();
            exit(-1);
        }

        if(node.getName().equals("stop")){
            if(!ueiCommand.kdwp){
                UeiWatchDog.stopWatchDogUEI();
            }
            commandInt.closeSocket();
            exit(0);
        }else if(node.getName().equals("status")){
            assistant.log(assistant.formatStatus(node), 3);
            printLine(assistant.formatStatus(node), 3);
            commandInt.closeSocket();
            exit(0);
        }else{
            assistant.log("Error: unknown response from handset: "+node.getName(), 3);
            printLine("Error: unknown response from handset: "+node.getName(), 3);
            commandInt.closeSocket();
            exit(-1);
        }
    }

    /**
     * Installs the -Xjam:transient file and then runs it the same way as -Xjam:run; like the other
     * actions it never returns. The file goes in as a jad or as a jar depending on its suffix, and
     * parseXJam has already required one of the two.
     */
    private void transientAndExit(UEICommand ueiCommand) {
        Midlet transientMidlet=null;

        //Install the midlet either from jar or jad
        transientMidlet=installAndReturn(isJad(ueiCommand.installApp)?ueiCommand.installApp:null,
                isJar(ueiCommand.installApp)?ueiCommand.installApp:null);

        if(transientMidlet == null){
            assistant.log("Install failed", 3);
            exit(-1);
        }

        //And now run the midlet
        ueiCommand.runApp = getAnEntryPointAsString(transientMidlet);

        // runApp holds "<midletId>-<entryId>" for a single entry point, which handleRun uses
        // directly. Otherwise it is empty, and the first entry listed on the phone is run.
        assistant.log("Running MIDlet: " + ueiCommand.runApp, 1);

        Midlet.EntryPoint ep = null;
        try {
            ep = handleRun(ueiCommand.runApp);
        } catch (CommunicationException e) {
            assistant.log(e.getMessage(), 3);
            printLine(e.getMessage(), 3);
            exit(-1);
        }

        if (ep == null) {
            assistant.log("No midlet entry point selected", 3);
            exit(-1);
        } else {
            String midletId = ep.getEnclosingMidlet().getId();
            String entryId = ep.getId();
            assistant.log("Running transient MIDlet ... midlet name="+ep.getEnclosingMidlet().getName() + " midlet id=" + midletId + " entryPoint id=" + entryId, 0);
            runMidletWaitOnOutputAndExit(ueiCommand, midletId, entryId);
        }
    }

    /**
     * A status reply is returned in formatted form. Otherwise there is one line per entry point,
     * for example "Game-Play: 12-3", where the part after the colon is the id form that -Xjam:run
     * accepts.
     */
    private String formatStorageNames(SimpleNode n){
        if(n.getName().equals("status")){
            return assistant.formatStatus(n);
        }

        StringBuffer sb=new StringBuffer();

        List<Midlet> midlets=DeviceCommUtils.parseMidlets(n);
        for (Midlet midlet : midlets) {
            Iterator<Midlet.EntryPoint> innerIt = midlet.entryPoints();
            while(innerIt.hasNext()) {
                Midlet.EntryPoint ep = innerIt.next();
                sb.append(midlet.getName()).append("-").append(ep.getName());
                sb.append(": ").append(midlet.getId()).append("-").append(ep.getId());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Holds the parsed command line. commandName is overwritten by each command-setting argument,
     * finalArg is the last argument, kdwp comes from -Xdebug and runjdwp from -Xrunjdwp. address
     * is the raw jdwp address, and kdwpPort stays -1 until parseAddressOption succeeds.
     */
    private class UEICommand {
        public String[] args;
        String commandName = null;
        String classpathArg = null;
        String xDevice = null;
        String finalArg = null;
        boolean forceCmd = false;
        String installApp = null;
        boolean kdwp = false;
        boolean runjdwp = false;
        String address = null;
        int kdwpPort = -1;
        String kdwpHost = null;
        boolean kdwpIsServerMode = true; // This is the default mode
        String xjdwpServerFlag = null;
        int numberOfUnknownParams = 0;
        String removeApp = null;
        String runApp = null;
        boolean transientCmd = false;
    }

    /**
     * Copies the handset's output stream to standard output until the end of the stream, then
     * closes the reader and the stream.
     */
    private class OutPrinter implements Runnable{
        InputStream is;

        public OutPrinter(InputStream inputStream) {
            is=inputStream;
        }

        public void run() {
            CharBuffer charBuffer = CharBuffer.allocate(128);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            try {
                // Each read fills the buffer; flip limits it to the characters read, they are
                // printed, and clear makes the whole 128-character buffer writable again.
                while(bufferedReader.read(charBuffer)!=-1){
                    charBuffer.flip();
                    System.out.print(charBuffer.subSequence(0, charBuffer.limit()));
                    charBuffer.clear();
                }

            } catch (IOException e) {
                // A read error ends the copying with a message, and the closes below still run.
                System.out.println("UEI OutPrinter: Error reading from handset out stream. IOException="+e);
            } finally {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }

                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Besides building the UEICommand, parsing writes the outer descriptorString field when
     * -Xdescriptor is seen.
     */
    private class ParameterParser {

        /**
         * -Xdebug and -Xrunjdwp must appear together, and a debug run needs an address that
         * parseAddressOption accepts; each failure exits.
         */
        private void checkDebugArgs(String[] args, UEICommand ueiCommand) {
            //If -Xdebug is used, -Xrunjdwp must be used
            if (ueiCommand.kdwp){
                if(ueiCommand.runjdwp==false){
                    //-Xrunjdwp is missing!
                    assistant.log("Missing -Xrunjdwp parameter", 3);
                    new MessagePrinter().debugOrJdwpMissingErrorAndExit();
                }

                if(ueiCommand.address == null){
                    assistant.log("Missing debug address", 3);
                    new MessagePrinter().invalidArgumentsExit(args);
                }else{
                    if (parseAddressOption(ueiCommand) != 0) {
                        assistant.log("invalid debug address: " + ueiCommand.address, 3);
                        new MessagePrinter().invalidArgumentsExit(args);
                    }
                }
            }

            //If -Xrunjdwp is used, -Xdebug must be used
            if(ueiCommand.runjdwp && !ueiCommand.kdwp){
                //Missing -Xdebug
                assistant.log("Missing -Xdebug parameter", 3);
                new MessagePrinter().debugOrJdwpMissingErrorAndExit();
            }
        }

        /**
         * -D properties are reported as unsupported but do not stop the run.
         */
        private void parseProperty(String flag) {
            new MessagePrinter().unsupportedArgument(flag);
        }
        private UEICommand parseXtra(String flag, UEICommand ueiCommand) {
            // -Xdebug must match exactly, while the other -X arguments are matched by prefix in
            // this order. Anything unmatched is reported as unsupported without exiting.
            if (flag.equals(DEBUG_FLAG)) {
                ueiCommand.kdwp = true;
                ueiCommand.transientCmd = true;
            } else if (flag.startsWith(JAM_PREFIX)) {
                ueiCommand = parseXJam(flag, ueiCommand);
            } else if (flag.startsWith(DESCRIPTOR_PREFIX)) {
                // Everything after the first colon is kept, so "-Xdescriptor:C:/p/app.jad" gives
                // "C:/p/app.jad".
                descriptorString = flag.substring(flag.indexOf(":") + 1);
                // Storing the prefix as commandName is what makes execute skip every dispatch
                // branch and take the launch path.
                ueiCommand.commandName = DESCRIPTOR_PREFIX;
            } else if (flag.startsWith(JDWP_PREFIX)) {
                // -Xrunjdwp:
                ueiCommand.runjdwp = true;
                ueiCommand = parseXJdwp(flag, ueiCommand);
            }else if (flag.startsWith(DEVICE_PREFIX)) {
                // "-Xdevice:D1" gives "D1", which is the name of the directory under <sdk>/devices
                // and the prefix of that device's property keys.
                ueiCommand.xDevice = flag.substring(flag.indexOf(":") + 1);
            }else{
                new MessagePrinter().unsupportedArgument(flag);
            }
            return ueiCommand;
        }

        private UEICommand parseXJam(String flag, UEICommand ueiCommand) {

            int colonIdx = flag.indexOf(":");
            int equalsIdx = flag.indexOf("=");

            String command = flag.substring(colonIdx + 1);
            String param = null;
            if(equalsIdx != -1){
                //we have an =param
                param=command.substring(command.indexOf("=") + 1);
                command=command.substring(0, command.indexOf("="));
            }
            printLine(command+" = "+param, 1);

            if (JAM_INSTALL_COMMAND.equals(command)) {

                if (param != null) {
                    ueiCommand.installApp = param;
                } else {
                    new MessagePrinter().invalidArgumentExit(flag);
                }

                ueiCommand.commandName = command;
            } else if (JAM_FORCE_COMMAND.equals(command)) {
                // A bare force means true. "=true" in any case means true, and any other value
                // means false.
                ueiCommand.forceCmd = param == null || Boolean.valueOf(param).booleanValue();
            } else if (JAM_RUN_COMMAND.equals(command)) {
                if (param != null) {
                    ueiCommand.runApp = param;
                } else {
                    // A run without "=" stores the empty string, which handleRun resolves to the
                    // first entry point on the phone unless an id or name happens to match it.
                    ueiCommand.runApp = "";
                }

                ueiCommand.commandName = command;
            } else if (JAM_REMOVE_COMMAND.equals(command)) {
                if (param != null) {
                    if (param.equals(JAM_REMOVE_UI_ALL)) {
                        ueiCommand.removeApp = JAM_REMOVE_PROTOCOL_ALL;
                    } else {
                        // Every character must be a digit, so "12" is accepted while "12-3" or
                        // "abc" ends the run.
                        for (int i=0; i<param.length(); i++) {
                            if ( !(param.charAt(i) >= '0' && param.charAt(i) <= '9') ) {
                                new MessagePrinter().invalidApplicationExit(param);
                            }
                        }
                        ueiCommand.removeApp = param;
                    }
                } else {
                    new MessagePrinter().invalidArgumentExit(flag);
                }

                ueiCommand.commandName = command;
            } else if (JAM_TRANSIENT_COMMAND.equals(command)) {
                if (param != null) {
                    if (isJad(param) || isJar(param)) {
                        //param ok
                    } else {
                        new MessagePrinter().invalidApplicationExit(param);
                    }
                }else{
                    new MessagePrinter().invalidApplicationExit("");
                }
                // A transient launch both installs and names the same file for removal, and always
                // counts as forced.
                ueiCommand.installApp = param;
                ueiCommand.removeApp = param;
                ueiCommand.forceCmd = true;
                ueiCommand.transientCmd = true;

                ueiCommand.commandName = command;
            } else if (JAM_LIST_COMMAND.equals(command)) {
                ueiCommand.commandName = JAM_LIST_COMMAND;
            } else if (JAM_STORAGENAMES_COMMAND.equals(command)) {
                ueiCommand.commandName = JAM_STORAGENAMES_COMMAND;
            }
            return ueiCommand;
        }

        private UEICommand parseXJdwp(String flag, UEICommand ueiCommand) {
            // Example: "-Xrunjdwp:transport=dt_socket,address=8000,server=y" gives address "8000"
            // in server mode. Pairs without "=" are skipped with a message, suspend and unknown
            // names are ignored, and any transport other than dt_socket exits.
            String params = flag.substring(flag.indexOf(':') + 1);
            StringTokenizer st = new StringTokenizer(params, ",");
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                assistant.log("parseXJdwp(): "+pair,0);
                if (pair.indexOf("=") == -1) {
                    printLine("skipping invalid jdwp param: " + pair, 3);
                    continue;
                }

                String name = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);

                printLine(name, 1);
                printLine(value, 1);

                if (name.equals(JDWP_TRANSPORT_NAME)) {
                    if (!value.equals("dt_socket")) {
                        assistant.log("invalid debug transport: " + value, 3);
                        printLine("invalid debug transport: " + value, 3);
                        new MessagePrinter().invalidArgumentExit(flag);
                    }
                } else if (name.equals(JDWP_ADDRESS_NAME)) {
                    ueiCommand.address = value;
                } else if (name.equals(JDWP_SERVER_NAME)) {
                    if (value.equals("y")) {
                        ueiCommand.kdwpIsServerMode = true;
                    }
                    else if (value.equals("n")) {
                        ueiCommand.kdwpIsServerMode = false;
                    }
                    else {
                        assistant.log("invalid server mode: " + value +
                                "  (must be 'y' or 'n')", 3);
                        printLine("invalid server mode: " + value +
                                "  (must be 'y' or 'n')", 3);
                        new MessagePrinter().invalidArgumentExit(flag);
                    }

                    // The whole flag is stored, so the client-mode error in startKDWPProxy shows
                    // the complete -Xrunjdwp argument.
                    ueiCommand.xjdwpServerFlag = flag;
                } else if (name.equals(JDWP_SUSPEND_NAME)) {
                    //Ignored
                }
            }
            return ueiCommand;
        }

        /**
         * True when the name resolves to a loopback address or to one of the addresses of the
         * machine's own host name. Throws when a name cannot be resolved.
         */
        private boolean isLocalHost(String hostname) throws UnknownHostException {
            InetAddress hostAddress = InetAddress.getByName(hostname);
            if (hostAddress.isLoopbackAddress()) {
                return true;
            }

            // Check if this is an address the localhost is known by
            InetAddress localHost = InetAddress.getLocalHost();
            // Collects every address bound to the local host name, so an external interface
            // address of this machine also counts as local.
            InetAddress[] localAddresses = InetAddress.getAllByName(
                                                       localHost.getHostName());
            return Arrays.asList(localAddresses).contains(hostAddress);
        }

        /**
         * Parses the ueiCommand.address as a port or hostname[:port] specification,
         * and sets the ueiCommand.kdwpHost and ueiCommand.kdwpPort accordingly
         *
         * @return 0 if success, 1 if failure
         */
        private int parseAddressOption(UEICommand ueiCommand) {
            // Splits at the first colon: "host:8000" sets the host and port, and in server mode
            // the host must resolve to this machine. A plain "8000" sets host 127.0.0.1. Ports
            // from 1 to 65535 are accepted, so "0" or "x" prints the range message and returns 1.
            if (ueiCommand.address == null) {
                System.err.println("Debugging address not specified");
                return 1;
            }

            // debugger running on ueiCommand.address
            int i = ueiCommand.address.indexOf(":");
            String portString;
            if (i != -1) {
                // address ueiCommand.address contains a hostname followed by a portname
                String hostname = ueiCommand.address.substring(0, i);
                portString = ueiCommand.address.substring(i + 1);

                if (ueiCommand.kdwpIsServerMode) {
                    try {
                        if (!isLocalHost(hostname)) {
                            System.err.println("You can only specify the local host for debugging in server mode");
                            return 1;
                        }
                    }
                    catch (UnknownHostException e) {
                        System.err.println("Cannot resolve host name: ");
                        System.err.println(e);
                        return 1;
                    }
                }

                ueiCommand.kdwpHost = hostname;
            }
            else {
                // address ueiCommand.address contains a portname
                portString = ueiCommand.address;
                ueiCommand.kdwpHost = "127.0.0.1";
            }

            try {
                ueiCommand.kdwpPort = Integer.parseInt(portString);
                if (ueiCommand.kdwpPort < 1 || ueiCommand.kdwpPort > 65535)
                    throw new NumberFormatException();
                return 0;
            }
            catch (NumberFormatException e) {
                String message = "Debugging port value "+portString +
                                 " is out of range. " +
                                 "It should be an integer between 1024 and 65535.";
                System.err.println(message);
                return 1;
            }
            catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
                return 1;
            }
        }

        /**
         * Reads arguments left to right. Help, -? and version exit as soon as they are met, even
         * with other arguments after them.
         */
        private UEICommand parse(String[] args) {
            UEICommand ueiCommand = new UEICommand();
            ueiCommand.args = args;
            for (int i = 0; i < args.length; i++) {
                String s = args[i];

                assistant.log("parse Argument: " + s, 3);

                // finalArg is always the last argument, whatever it is, and is later treated as
                // the MIDlet class name.
                if(i == args.length-1){
                    ueiCommand.finalArg = s;
                }

                if (s.equals(HELP_FLAG)) {
                    new MessagePrinter().printHelpAndExit();
                } else if(s.equals(QUESTION_MARK_FLAG)){
                    new MessagePrinter().printHelpAndExit();
                } else if (s.equals(VERSION_FLAG)) {
                    new MessagePrinter().printVersionAndExit();
                } else if(s.equals(QUERY_FLAG)){
                    ueiCommand.commandName = QUERY_FLAG;
                }else if (s.equals(CLASSPATH_FLAG)) {
                    // A trailing -classpath with no value exits. Otherwise the next argument is
                    // consumed as the class path and skipped by the loop.
                    if (++i > args.length - 1) {
                        new MessagePrinter().invalidArgumentsExit(args);
                    }
                    ueiCommand.classpathArg = args[i];
                    assistant.log("ueiCommand.classpathArg (through -classpath) "+ ueiCommand.classpathArg, 0);
                } else if (s.startsWith(XTRA_PREFIX)) {
                    ueiCommand = parseXtra(s, ueiCommand);
                } else if (s.startsWith(PROPERTY_PREFIX)) {
                    parseProperty(s);
                } else {
                    // Unrecognised arguments, typically the MIDlet class name, are only counted;
                    // checkArguments rejects the command when every argument falls here.
                    ueiCommand.numberOfUnknownParams++;
                }
            }

            //Check debug and jdwp arguments
            checkDebugArgs(args, ueiCommand);

            // Without -classpath the jar is guessed from the descriptor by replacing a trailing
            // "jad" with "jar", e.g. "jads/app.jad" becomes "jads/app.jar".
            if(ueiCommand.classpathArg == null && descriptorString != null){
                ueiCommand.classpathArg = descriptorString.replaceAll("jad$", "jar");
                assistant.log("ueiCommand.classpathArg (through descriptorString) "+ ueiCommand.classpathArg, 0);
            }

            return ueiCommand;
        }
    }

    /**
     * System.exit does not return, so no statement after a call to exit in this class runs.
     */
    private void exit(int exitCode){
        assistant.log("Exiting with exit code: "+exitCode,3);
        System.exit(exitCode);
    }

    /**
     * Every method except printSettings, printAndLogResult and unsupportedArgument ends the JVM
     * through exit or errorAndExit.
     */
    private class MessagePrinter {
        private void debugOrJdwpMissingErrorAndExit(){
            errorAndExit("\"-Xdebug\" must be be accompanied by \"-Xrunjdwp\" and vice versa.", false);
        }

        /**
         * Printed at priority 1, so the settings show only with a lowered log level.
         */
        private void printSettings(UEICommand ueiCommand){
            printLine("", 1);
            printLine("Settings: ", 1);
            printLine("kdwp: " + ueiCommand.kdwp, 1);
            printLine("kdwpPort: " + ueiCommand.kdwpPort, 1);
            printLine("classpath arg: " + ueiCommand.classpathArg, 1);
            printLine("finalArg: " + ueiCommand.finalArg, 1);
            printLine("force: " + ueiCommand.forceCmd, 1);
            printLine("run: " + ueiCommand.runApp, 1);
            printLine("install: " + ueiCommand.installApp, 1);
            printLine("transient: " + ueiCommand.transientCmd, 1);
            printLine("remove: " + ueiCommand.removeApp, 1);
            printLine("device: " + ueiCommand.xDevice, 1);
            printLine("descriptor: " + descriptorString, 1);
            printLine("", 1);
        }

        private void printQueryInfoAndExit(UEICommand ueiCommand){
            // With a device, only its own properties are printed, and the finally block exits with
            // 0 even when the device is not supported. Without one, the device list, the supported
            // commands and the merged properties of all devices are printed, sorted by key.
            if (ueiCommand.xDevice != null) {

                try{
                    Map props = getDeviceProperties(ueiCommand.xDevice);
                    Map.Entry me;
                    for(Iterator entryIt=props.entrySet().iterator();entryIt.hasNext();){
                        me=(Map.Entry)entryIt.next();
                        assistant.log(me.getKey()+": "+me.getValue(), 3);
                        System.out.print(me.getKey());
                        System.out.print(": ");
                        System.out.println(me.getValue());
                    }
                } catch(IOException e){
                    assistant.log("device \""+ueiCommand.xDevice+"\" is not supported", 3);
                    printLine("device \""+ueiCommand.xDevice+"\" is not supported",3);
                } finally {
                    exit(0);
                }

            }

            // Dump the list of supported devices
            // Dump the properties of all the supported devices
            Map<String, String> allDeviceProperties = getAllDeviceProperties();
            // The device list is removed from the merged map so it is printed once under its own
            // heading and not again among the properties.
            String devList = allDeviceProperties.remove(DEVICE_LIST_PROPERTY);
            System.out.println("# List of supported devices: ");
            System.out.println(DEVICE_LIST_PROPERTY + ": " + devList);
            System.out.println("# Supported UEI commands: ");
            System.out.println(SUPPORTED_UEI_COMMANDS_PROPERTY + ": " + SUPPORTED_UEI_COMMANDS);
            System.out.println("# Properties for devices: ");
            Map.Entry me;
            for(Iterator entryIt=allDeviceProperties.entrySet().iterator();entryIt.hasNext();){
                me=(Map.Entry)entryIt.next();
                System.out.print(me.getKey());
                System.out.print(": ");
                System.out.println(me.getValue());
            }
            exit(0);
        }

        private void printVersionAndExit(){
            String defaultDev = "";
            printAndLogResult(Util.getInterfaceStrings().getString("uei.version.name"));
            Map<String, String> devProps = getAllDeviceProperties();
            String devList=devProps.get(DEVICE_LIST_PROPERTY);
            // With no loadable device, fixed fallback values are printed instead of the configured
            // defaults.
            if (devList.length() == 0) {
                printAndLogResult("Configuration: CLDC-1.0");
                printAndLogResult("Profile: Midp-1.0");
                printAndLogResult("Devices: None");
                printAndLogResult("BuildInfo: "+BuildInfo.getInstance().VERSION());
                exit(0);
            }
            // The first listed device is reported, so for "A, B" that is "A". The list follows the
            // order in which listFiles returned the device directories.
            int index = devList.indexOf(',');
            if (index > 0) {
                defaultDev = devList.substring(0, index);
            } else {
                defaultDev = devList;
            }
            printAndLogResult("Configuration: "+defaultConfig);
            printAndLogResult("Profile: "+defaultProfile);
            printAndLogResult("Devices: "+defaultDev);
            printAndLogResult("Version of emulator.exe: "+BuildInfo.getInstance().VERSION());
            exit(0);
        }

        private void printHelpAndExit(){
            // Help text comes from the uei.help and uei.validargs response strings, printed and
            // logged.
            printAndLogResult(assistant.getResponseString("uei.help"));
            printAndLogResult("");
            printAndLogResult(assistant.getResponseString("uei.validargs"));
            exit(0);
        }

        private void printAndLogResult(String message) {
            assistant.log(message, 3);
            System.out.println(message);
        }

        private void installWithoutForceError(){
            printLine("InstallWithoutForceError",3);
            errorAndExit("\"install\" must be accompanied by \"force\"", false);
        }

        private void invalidArgumentExit(String arg){
            errorAndExit("Invalid argument: " + arg + "\n" + assistant.getResponseString("uei.usage"), false);
        }

        private void invalidApplicationExit(String arg){
            errorAndExit("Invalid application: " + arg + "\n" + assistant.getResponseString("uei.usage"), false);
        }

        private void unsupportedArgument(String arg){
            assistant.log("argument\"" + arg + "\" not supported", 3);
            printLine("argument\"" + arg + "\" not supported", 3);
            //Dont exit on this error
        }

        /**
         * Example: arguments ["foo", "bar"] give the message invalid arguments: foo bar , try
         * "-help" for more info.
         */
        private void invalidArgumentsExit(String[] args){
            String argsString = "";

            if (args.length <= 0) {
                argsString = "no arguments, try \"" + HELP_FLAG + "\" for more info";
            } else {
                for (String arg : args) {
                    argsString += arg + " ";
                }
                argsString += ", try \"" + HELP_FLAG + "\" for more info";
            }
            String msg = "invalid arguments: " + argsString;
            errorAndExit(msg, false);
        }
    }

    private static void printStackTrace(Exception e){
        if(doPrintStackTrace){
            e.printStackTrace();
        }
    }

    public ToolAssistant getAssistant() {
        return assistant;
    }

    /**
     * commandInt is built from whichever assistant is set when execute runs.
     */
    public void setAssistant(ToolAssistant assistant) {
        this.assistant = assistant;
    }




}
