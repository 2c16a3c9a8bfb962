package com.sonyericsson.sdkme.common;

import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.JadFileValuesChecker;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.exception.JadJarException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Static helpers for device name matching, parsing the about, midlets and instances blocks,
 * locating streams and reading and writing jad files; not instantiable.
 */
public class DeviceCommUtils {

    private static final boolean DEBUG_RESOLVE_STREAM = false;

    private DeviceCommUtils() {
    }

    /**
     * Parse the name parameter and return a "fromport" value (last part of
     * name). if no value was found or non convertable -1 is returned.
     * 
     * @param name full name, including the property base, host name, and
     *            from-port
     * @return int with from port or -1 if none/not found/invalid
     */
    public static int parseFromPort(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is parsed; "base.host.5000" gives
        // 5000.
        String fromPortS = name.substring(name.lastIndexOf('.') + 1);
        int fromPort = -1;
        try {
            fromPort = Integer.parseInt(fromPortS);
        } catch (NumberFormatException e) {
        }
        return fromPort;
    }

    /**
     * Parse the name parameter, get the configuration from there and return a
     * "toport" value. If no value was found or non convertable -1 is returned.
     * 
     * @param name full name, including the property base, host name, and
     *            from-port
     * @return int with to port or -1 if none/not found/invalid
     */
    public static int parseToPort(String name) {
        // A missing property gives null, which parseInt rejects with NumberFormatException, so -1
        // is returned.
        String value = Util.getConfiguration().getProperty(name);
        int toPort = -1;
        try {
            toPort = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return toPort;
    }

    /**
     * Read the device match file, matching type "name" or "platform" against a
     * mask file, returning best matching device name, or the passed name if not
     * found.
     * 
     * @param phone phone instance
     * @param defaultValue the name to return if no match is found
     * @return device name (like GC83v10) if a match is found or the passed name
     *         if not
     */
    public static String matchDeviceName(Phone phone, String defaultValue) {
        String result = null;
        // When a Java platform is given, the phone name is used as is; the platform lookup below
        // runs only if that name is null.
        if (phone.isJavaPlatformSpecified()) {
            result = phone.getName();
        } else {
            result = matchName("name.", phone.getName());
        }
        if (result == null && phone.isJavaPlatformSpecified()) {
            result = matchName("platform.", phone.getJavaPlatform());
        }
        return result == null ? defaultValue : result;

    }

    /**
     * Function which matches given phone against device list, returning the
     * matching platform name or null upon not found.
     * 
     * @param phone phone instance to match
     * @param defaultValue value of Java platform name to return if none is
     *            found
     * @return matching platform name
     */
    public static String matchJavaPlatform(Phone phone, String defaultValue) {
        String result = null;
        if (phone.isJavaPlatformSpecified()) {
            result = matchName("platform.", phone.getJavaPlatform());
        }
        return result == null ? defaultValue : result;
    }

    /**
     * Matches platform or name against device data files and returns the
     * corresponding device name to run on
     * 
     * @param phone phone instance
     * @return the matched device name, or the phone name if none matched
     */
    public static String matchDevice(Phone phone) {
        return matchDevice(phone, phone.getName());
    }

    /**
     * Matches platform or name against the device mask file. If no match is
     * found the defaultValue is returned. Returns the corresponding device name
     * to run on
     * 
     * @param phone phone instance
     * @param defaultValue the name to return if no match is found
     * @return os name to simulate on or default
     */
    public static String matchDevice(Phone phone, String defaultValue) {
        // The phone name is tried first; the platform is consulted only when the name has no match
        // and a platform is given.
        String result = matchName("name.", phone.getName());
        if (result == null && phone.isJavaPlatformSpecified()) {
            result = matchName("platform.", phone.getJavaPlatform());
        }
        return result == null ? defaultValue : result;
    }

    /**
     * Get's an "unambiguous" device name for given matched name.
     * 
     * @return formatted name or null
     */
    public static String getFullDeviceName(String matchedName) {
        return matchedName == null ? null : "SonyEricsson_" + matchedName;
    }

    /**
     * Reads the given name and attempts to match it with a very specific name
     * e.g. Java Platform name or JRE
     * 
     * @param keyPrefix prefix of key, e.g. platform. or uaprof
     * @param nameToMatch the property to resolve, e.g.
     *            SonyEricsson_SDK_PlatformType1_CLDC__MIDP__MMAPI_Emulator
     * @return the found name or null
     */
    public static String matchName(String keyPrefix, String nameToMatch) {
        // The match file is read on every call; if it cannot be read, null is returned and the
        // per-device files are not consulted.
        String matchPropsFileName = Util.getSdkHome() + "/devices/" + "device_match.properties";
        File wildcardPropsFile = new File(matchPropsFileName);
        Properties matchProps = new Properties();

        try {
            FileInputStream matchIn = new FileInputStream(wildcardPropsFile);
            try {
                matchProps.load(matchIn);
            } finally {
                matchIn.close();
            }
        } catch (IOException e) {
            System.err.println("Device match properties file " + matchPropsFileName + " does not  exist...");
            return null;
        }

        // Keys and values are enumerated together so each value is paired with its key; Properties
        // is a hash table, so when several patterns match, which one wins does not follow the file
        // order.
        Enumeration<?> matchEnum = matchProps.elements();
        Enumeration<?> matchEnumKeys = matchProps.keys();
        // A missing trailing dot is added, so "platform" and "platform." behave alike; an empty
        // prefix throws StringIndexOutOfBoundsException.
        if (keyPrefix.charAt(keyPrefix.length() - 1) != '.') {
            keyPrefix += ".";
        }

        while (matchEnum.hasMoreElements()) {
            String val = (String)matchEnum.nextElement();
            String key = (String)matchEnumKeys.nextElement();
            // Values are regular expressions matched against the whole name after lowercasing
            // both, and the key without its prefix is returned: key "name.K800" with value
            // "k800.*" turns "K800i" into "K800".
            if (key.startsWith(keyPrefix) && Pattern.matches(val.toLowerCase(), nameToMatch.toLowerCase())) {
                return key.substring(keyPrefix.length());
            }
        }

        // The per-device match entries are searched only when the global match file had no match.
        Properties devProps = getDeviceMatchProperties();
        matchEnum = devProps.elements();
        matchEnumKeys = devProps.keys();
        if (keyPrefix.charAt(keyPrefix.length() - 1) != '.') {
            keyPrefix += ".";
        }

        while (matchEnum.hasMoreElements()) {
            String val = (String)matchEnum.nextElement();
            String key = (String)matchEnumKeys.nextElement();
            if (key.startsWith(keyPrefix) && Pattern.matches(val.toLowerCase(), nameToMatch.toLowerCase())) {
                return key.substring(keyPrefix.length());
            }
        }
        return null;
    }

    /**
     * Returns a properties batch of device specific match values
     * 
     * @return properties with the device match values of all devices
     */
    private static Properties getDeviceMatchProperties() {
        // Collects entries from devices/<dir>/<dir>.properties for every directory starting with
        // SonyEricsson_.
        String[] devices = null;
        String propString = "device_match.";
        Properties deviceProps = new Properties();
        File devicesDir = new File(Util.getSdkHome() + "/devices/");
        if (devicesDir.isDirectory()) {
            // this filter accepts the entries of the devices directory
            // whose names begin with SonyEricsson_.

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.startsWith("SonyEricsson_") && dir.isDirectory());
                }
            };

            devices = devicesDir.list(filter);
            for (int i = 0; i < devices.length; i++) {
                File settingsFile = new File(new File(devicesDir, devices[i]), devices[i] + ".properties");
                if (settingsFile.exists()) {
                    try {
                        Properties props = new Properties();
                        FileInputStream settingsIn = new FileInputStream(settingsFile);
                        try {
                            props.load(settingsIn);
                        } finally {
                            settingsIn.close();
                        }
                        Enumeration<?> e = props.propertyNames();
                        while (e.hasMoreElements()) {
                            String key = (String)e.nextElement();
                            // A key "<dir>.device_match.name.X" is stored as "name.X"; if two
                            // devices give the same stripped key, the one read later overwrites
                            // the other.
                            String prefix = devices[i] + "." + propString;
                            if (key.startsWith(prefix)) {
                                deviceProps.setProperty(key.substring(prefix.length()), props.getProperty(key));
                            }
                        }
                    } catch (Exception err) {
                        System.err.println("Failed to read " + devices[i] + ".properties " + err.getMessage());
                    }
                }
            }
        }
        return deviceProps;

    }

    /**
     * Parses about block and returns the phone,config and active profile
     * 
     * @param n about node
     * @return return a phone instance, or null if about block corrupt
     */
    public static Phone parsePhone(SimpleNode n) {
        // Returns null for any node other than "about"; missing children leave their fields as
        // empty strings and the protocol version as 1. When a child name repeats, the last one
        // wins.
        if (!n.getName().equalsIgnoreCase("about")) {
            return null;
        }

        String phoneName = "";
        String configName = "";
        String profileName = "";
        String javaPlatformName = "";
        int sdkProtocolVersion = 1;

        Iterator<SimpleNode> it = n.getChildren();
        while (it.hasNext()) {
            SimpleNode child = it.next();

            if (child.getName().equalsIgnoreCase("profile")) {
                profileName = child.getAttribute("name");
            } else if (child.getName().equalsIgnoreCase("phone")) {
                phoneName = child.getAttribute("name");
            } else if (child.getName().equalsIgnoreCase("config")) {
                configName = child.getAttribute("name");
            } else if (child.getName().equalsIgnoreCase("javaplatform")) {
                javaPlatformName = child.getAttribute("name");
            } else if (child.getName().equalsIgnoreCase("jdm")) {
                String sdkProtocolVersionString = child.getAttribute("version");
                try {
                    sdkProtocolVersion = new Integer(sdkProtocolVersionString).intValue();
                } catch (NumberFormatException e) {
                    // The attribute "version" may be missing or not an
                    // integer; the default version 1 is then kept.
                }
            }
        }

        return new Phone(phoneName, configName, profileName, javaPlatformName, sdkProtocolVersion);

    }

    /**
     * Parses a midlets block and returns a list of midlet objects
     * 
     * @param n midlets node
     * @return a list containing zero or more midlet objects, or null if corrupt
     *         midlet block
     */
    public static List<Midlet> parseMidlets(SimpleNode n) {
        // Returns null when the node is not "midlets"; a child that is not a midlet node adds a
        // null entry, because parseMidlet returns null for it.
        List<Midlet> midlets = null;
        if (n.getName().equalsIgnoreCase("midlets")) {
            midlets = new ArrayList<Midlet>();
            Iterator<SimpleNode> it = n.getChildren();
            while (it.hasNext()) {
                SimpleNode child = it.next();
                Midlet m = parseMidlet(child);
                midlets.add(m);
            }
        }
        return midlets;
    }

    /**
     * Parses a midlet node
     * 
     * @param n midlet node
     * @return a single instance of midlet
     */
    public static Midlet parseMidlet(SimpleNode n) {
        // Returns null unless the node is named "midlet"; children with other names are ignored.
        if (!n.getName().equalsIgnoreCase("midlet")) {
            return null;
        }

        String midletName = n.getAttribute("name");
        String midletId = n.getAttribute("id");
        Midlet m = new Midlet(midletName, midletId);

        Iterator<SimpleNode> it = n.getChildren();
        while (it.hasNext()) {
            SimpleNode innerChild = it.next();

            if (innerChild.getName().equalsIgnoreCase("entry")) {
                String entryId = innerChild.getAttribute("id");
                String entryName = innerChild.getAttribute("name");
                m.addEntryPoint(entryName, entryId);
            } else if (innerChild.getName().equalsIgnoreCase("version")) {
                String version = innerChild.getAttribute("name");
                m.setVersion(version);
            } else if (innerChild.getName().equalsIgnoreCase("vendor")) {
                String vendor = innerChild.getAttribute("name");
                m.setVendor(vendor);
            } else if (innerChild.getName().equalsIgnoreCase("rms")) {
                String rmsUsed = innerChild.getAttribute("bytes");
                m.setRMSBytes(rmsUsed);
            }
        }

        return m;
    }

    /**
     * Parses an instances node and returns a list of instances
     * 
     * @param n instances node
     * @return a list of instances in the node, or null if corrupt instances
     *         block
     */
    public static List<Instance> parseInstances(SimpleNode n) {
        // Returns null for a null node or one not named "instances"; children other than
        // "instance" add null entries.
        if (n == null) {
            return null;
        }

        List<Instance> instances = null;
        if (n.getName().equalsIgnoreCase("instances")) {
            instances = new ArrayList<Instance>();
            Iterator<SimpleNode> it = n.getChildren();
            while (it.hasNext()) {
                SimpleNode child = it.next();
                instances.add(parseInstance(child));
            }
        }

        return instances;
    }

    /**
     * Parse a single instance block
     * 
     * @param n instance node
     * @return instance class parsed from the node
     */
    public static Instance parseInstance(SimpleNode n) {
        Instance instance = null;
        if (n.getName().equalsIgnoreCase("instance")) {
            String instanceId = n.getAttribute("id");
            String instanceState = n.getAttribute("state");
            instance = new Instance(instanceId);
            // The state is set only when the attribute is present.
            if (instanceState != null) {
                instance.setState(instanceState);
            }
            Iterator<SimpleNode> it = n.getChildren();
            while (it.hasNext()) {
                SimpleNode child = it.next();
                if (child.getName().equalsIgnoreCase("midlet")) {
                    Midlet midlet = parseMidlet(child);
                    instance.setMidlet(midlet);
                }
            }
        }
        return instance;
    }

    /**
     * Tries, in order: a file path, a file next to base, a URL, then a URL relative to base.
     * Returns null when all fail; the caller must close the stream it gets.
     */
    public static InputStream resolveStream(String name) {
        return resolveStream(null, name);
    }

    public static InputStream resolveStream(String base, String name) {
        // ---------------------------------------------------
        // Step 1, try for filesystem
        // ---------------------------------------------------
        File f = new File(name);
        InputStream is;
        try {
            is = new FileInputStream(f);
            return is;
        } catch (FileNotFoundException e) {
            // ---------------------------------------------------
            // Step 2, try for filesystem relative base
            // ---------------------------------------------------
            if (base != null) {
                // base is taken as a file and name is resolved in its directory: base
                // "/proj/app.jad" with name "app.jar" opens "/proj/app.jar".
                File baseFile = new File(base).getAbsoluteFile();
                f = new File(baseFile.getParentFile().getAbsolutePath(), name);
                try {
                    is = new FileInputStream(f);
                    return is;
                } catch (FileNotFoundException notBesideBase) {
                    // do nothing
                }
            }
            // --------------------------------------------------
            // Step 3, try for URL
            // --------------------------------------------------
            try {
                // A name that is not a URL throws MalformedURLException, which is an IOException,
                // so it falls through to the next step.
                URL url = new URL(name);
                is = url.openStream();
                return is;
            } catch (IOException notUrl) {
                // --------------------------------------------------
                // Step 4, try for URL, relative base
                // --------------------------------------------------
                if (base != null) {
                    try {
                        URL baseUrl = new URL(base);
                        // name is resolved against base as a relative link: base ".../dir/app.jad"
                        // and name "app.jar" give ".../dir/app.jar".
                        URL url = new URL(baseUrl, name);
                        is = url.openStream();
                        return is;
                    } catch (IOException notRelativeUrl) {
                    }
                }
                // do nothing
            }
        }

        // -----------------------------------------------
        // Nothing succeded, give up
        // -----------------------------------------------
        return null;
    }

    
    /**
     * Read from InputStream and convert data into Properties.
     * 
     * @param is InputStream containing properties data.
     * @param logger Logger for logging messages.
     * @return Properties
     * @throws JadJarException
     * @throws IOException
     */
    public static Properties readJadIntoProperties(InputStream is, Logger logger) throws JadJarException, IOException {
        return readJadIntoProperties(is, false, logger);
    }

    /**
     * Read from InputStream and convert data into Properties.
     * 
     * @param is InputStream containing properties data.
     * @param logger Logger for logging messages.
     * @return Properties
     * @throws JadJarException
     * @throws IOException
     */
    public static Properties readJadIntoPropertiesForDebugging(InputStream is, Logger logger) throws JadJarException, IOException {
        return readJadIntoProperties(is, true, logger);
    }

    /**
     * Read from InputStream and convert data into Properties.
     * 
     * @param is InputStream containing properties data.
     * @param debugMode used for turning on/off the alternative jad rule checker.
     * @param logger Logger for logging messages.
     * @return Properties
     * @throws JadJarException
     * @throws IOException
     */
    private static Properties readJadIntoProperties(InputStream is, boolean debugMode, Logger logger) throws JadJarException, IOException {
        logger.log("Reading jad. debugMode=" + debugMode, 1);
        Properties p = new Properties();
        // Only the first colon splits a line, so "Key: a:b" gives name "Key" and value "a:b".
        final String JAD_KEY_VALUE_SEPARATOR = ":";

        try {
            // Convert input to UTF-8, which is used in jad files
            Charset charset = Charset.forName("UTF-8");
            // A decoder reports malformed input instead of replacing it, so bytes that are not
            // valid UTF-8 raise an IOException.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, charset.newDecoder()));
            String line = br.readLine();
            String name;
            String value;

            while (line != null) {
                // Since this is a properties file the first colon is the
                // separator for name and value.
                if (line.length() != 0) {
                    if (line.indexOf(JAD_KEY_VALUE_SEPARATOR) == -1) {
                        logger.log("Reading jad. The jad file has a line which has no separator(:) for key and value. \nline=" + line, 3);
                        throw new IOException("While reading the jad file a line which has no separator(:) for key and value was found. \nline=" + line);
                    }
                    name = line.substring(0, line.indexOf(JAD_KEY_VALUE_SEPARATOR));
                    value = line.substring(line.indexOf(JAD_KEY_VALUE_SEPARATOR) + 1);
                    name = name.trim();
                    value = value.trim();
                    // When a key repeats, its last value wins.
                    p.setProperty(name, value);
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            // The stream is closed only on a read error; on success it is left open for the
            // caller.
            is.close();
            throw e;
        }

        // Values are checked only after the whole file has been parsed.
        if (!new JadFileValuesChecker(p, debugMode, logger).check()) {
            logger.log("Reading jad. An error were discovered while checking jad values.", 3);
            throw new JadJarException(JadJarException.INVALID_JAD);
        }

        return p;
    }

    /**
     * Write properties to the specified filename.
     * 
     * @param p Properties to write
     * @param filename name of the file to write to
     */
    public static void writeJadFromProperties(Properties p, String filename) throws IOException {
        writeJadFromProperties(p, new File(filename));
    }

    /**
     * Write properties to the specified file.
     * 
     * @param p Properties to write.
     * @param f File to write to.
     */
    public static void writeJadFromProperties(Properties p, File f) throws IOException {
        // Writes one "name: value" line per entry in hash order, not the original line order;
        // reading it back with readJadIntoProperties gives the same pairs because names and values
        // are trimmed.
        PrintStream ps = new PrintStream(new FileOutputStream(f), false, "UTF-8");
        for (Iterator<?> it = p.keySet().iterator(); it.hasNext();) {
            String name = (String)it.next();
            String value = p.getProperty(name);
            ps.print(name);
            ps.print(": ");
            ps.print(value);
            ps.println();
        }
        ps.close();
    }
    
    /**
     * Takes a file and returns the file extension, lowercase,
     * without dot
     * 
     * @param f
     *            the file
     * @return the extension
     */
    public static String getFileExtension(File f) {
        String ext = "";
        String s = f.getName();
        int i = s.lastIndexOf('.');
        // A leading dot or a trailing dot gives no extension: ".project" and "a." give "",
        // "Game.JAR" gives "jar".
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Takes a filepath and returns the file extension,
     * lowercase, without dot
     * 
     * @param s filepath in string
     * @return the extension
     */
    public static String getFileExtension(String s) {
        // The whole string is searched for the last dot, not just the file name part.
        String ext = "";
        int i = s.lastIndexOf('.');
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

}
