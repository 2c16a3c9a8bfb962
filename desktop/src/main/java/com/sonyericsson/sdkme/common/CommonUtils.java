package com.sonyericsson.sdkme.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

import com.sonyericsson.sdkme.tools.JadValidator;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Suite;
import com.sonyericsson.sdkme.tools.exception.JadJarException;

/**
 * Common helper functions for parsing proxy responses, jad files and device
 * names.
 */
public final class CommonUtils {
    /** Private constructor not intended to be instantiated. **/
    private CommonUtils() {
    }

    /**
     * Parse text that ends with <dot><number>.
     * 
     * @param s String to parse.
     * @return Parsed number or -1.
     */
    public static int parseTrailingInt(String s) {
        // Keeps only the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
        // string is parsed. For example "device.12" gives 12, and "abc" or "v.1a" give -1.
        s = s.substring(s.lastIndexOf('.') + 1);
        int value = -1;
        try {
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            /* ignore */}
        return value;
    }

    /**
     * Read an integer value from the configuration.
     * 
     * @param key The key for the vague int value
     * @return the value or -1 if not an integer
     */
    public static int getConfigInt(String key) {
        String configValue = Util.getConfiguration().getProperty(key);
        // -1 also marks a missing or invalid value, so a configured value of -1 cannot be told
        // apart from an absent one. A missing key gives null, which Integer.parseInt also rejects
        // with NumberFormatException.
        int convertedFromStringinteger = -1;
        try {
            convertedFromStringinteger = Integer.parseInt(configValue);
        } catch (NumberFormatException e) {
            // Missing or non-numeric value, keep -1
        }
        return convertedFromStringinteger;
    }

    /**
     * Get user friendly display name for device.
     * 
     * @param p Proxy info to resolve device name from.
     * @return Device name to display for user.
     */
    public static String getDisplayName(ProxyInfo p) {
        // Falls back to the proxy's own name when no match pattern applies.
        return resolveDeviceName(p, p.name);
    }

    /**
     * Tries the proxy name against "name." patterns first. Only when that fails and a host is
     * known does it try the host against "platform." patterns. Returns defName when neither
     * matches.
     */
    public static String resolveDeviceName(ProxyInfo p, String defName) {
        String deviceName = findDeviceMatch("name.", p.name);
        if (deviceName == null && p.hasHost()) {
            /* try with platform name instead */
            deviceName = findDeviceMatch("platform.", p.host);
        }

        return (deviceName == null) ? defName : deviceName;
    }

    /**
     * Will scan through device match property file and device list, to find
     * perfect match with nameValue.
     * 
     * @param prefix Prefix to look for
     * @param nameValue value that should be matched with
     * @return device name that matches, else null
     */
    public static String findDeviceMatch(String prefix, String nameValue) {
        // The match file is read again on every call. If it cannot be opened, null is returned at
        // once and the device directories are not searched.
        String fileName = Util.getSdkHome() + "/devices/"
                + "device_match.properties";
        File propfile = new File(fileName);
        Properties deviceMatch = new Properties();
        FileInputStream matchIn = null;
        try {
            matchIn = new FileInputStream(propfile);
            deviceMatch.load(matchIn);
        } catch (IOException ioe) {
            System.err.println("Device match properties file " + fileName
                    + " does not "
                    + " exist...");
            return null;
        } finally {
            Util.closeQuietly(matchIn);
        }

        // The loop reads keys() and elements() in step, so it relies on both walking the table in
        // the same order; the properties must not change while it runs.
        Enumeration regexp = deviceMatch.elements();
        Enumeration devices = deviceMatch.keys();

        // Makes sure the prefix ends in a dot so that "name" and "name." behave the same, and the
        // returned device name has no separator. For example, key "name.K800" with prefix "name"
        // returns "K800".
        if (prefix.charAt(prefix.length() - 1) != '.') {
            prefix += ".";
        }

        while (regexp.hasMoreElements()) {
            // Pattern and value are both lower-cased, so matching ignores case. Pattern.matches
            // must match the whole value, not just part of it.
            String pattern = ((String) regexp.nextElement()).toLowerCase();
            String devName = (String) devices.nextElement();
            if (devName.startsWith(prefix)) {
                if (Pattern.matches(pattern, nameValue.toLowerCase())) {
                    return devName.substring(prefix.length());
                }
            }
        }

        /*
         * Also looks for matching patterns in every phone if not found in
         * device_match.properties
         */
        Properties devProps = loadDeviceProperties();
        // Fallback search: these keys are what followed "<dir>.device_match." in each device file,
        // and they are tested against the same prefix.
        regexp = devProps.elements();
        devices = devProps.keys();

        if (prefix.charAt(prefix.length() - 1) != '.') {
            prefix += ".";
        }

        while (regexp.hasMoreElements()) {
            String pattern = ((String) regexp.nextElement()).toLowerCase();
            String devName = (String) devices.nextElement();
            if (devName.startsWith(prefix)) {
                if (Pattern.matches(pattern, nameValue.toLowerCase())) {
                    return devName.substring(prefix.length());
                }
            }
        }

        return null;
    }

    /**
     * Collects the device_match entries of every device directory's
     * properties file.
     * 
     * @return the collected match patterns
     */
    private static Properties loadDeviceProperties() {
        // Each device directory D adds the keys of devices/D/D.properties that start with
        // "D.device_match.", with that part removed. For example "D.device_match.name.X" is stored
        // as "name.X". A later directory overwrites an equal key from an earlier one.
        String prop = "device_match.";
        Properties devProps = new Properties();

        File devices = new File(Util.getSdkHome() + "/devices/");

        if (devices.isDirectory()) {
            String[] deviceDirs = devices.list(new SonyEricssonDirFilter());
            for (int i = 0; i < deviceDirs.length; i++) {
                File currDev = new File(new File(devices, deviceDirs[i]),
                        deviceDirs[i]
                        + ".properties");
                if (currDev.exists()) {
                    // A file that cannot be read is reported and skipped, so the other devices are
                    // still collected.
                    try {
                        Properties tmpProp = new Properties();
                        FileInputStream devIn = new FileInputStream(currDev);
                        try {
                            tmpProp.load(devIn);
                        } finally {
                            Util.closeQuietly(devIn);
                        }
                        Enumeration keys = tmpProp.propertyNames();
                        while (keys.hasMoreElements()) {
                            String k = (String) keys.nextElement();
                            String fWithDot = deviceDirs[i] + "." + prop;
                            if (k.startsWith(fWithDot)) {
                                devProps.setProperty(k.substring(fWithDot
                                        .length()), tmpProp.getProperty(k));
                            }
                        }
                    } catch (Exception ex) {
                        System.err.println("Failed to read "
                                + deviceDirs[i] + ".properties "
                                + ex.getMessage());
                    }
                }
            }
        }

        return devProps;
    }

    /**
     * Parses about information from OSE proxy <about> node
     * 
     * @param root <about> node
     * @return a proxyinfo object populated with the information contained in
     *         the node
     */
    public static ProxyInfo parseAboutInfo(XmlNode root) {
        // Returns null unless the root tag is "about" (in any case). Unknown children are ignored,
        // a missing child leaves its field as "", and a repeated child overwrites the earlier one.
        // A child without a name attribute yields null, since getAttribute returns null.
        if (!root.getTag().equalsIgnoreCase("about")) {
            return null;
        }
        String phone = "";
        String config = "";
        String profile = "";
        String javaPlatform = "";
        // Stays 1 when there is no jdm node or its version is not a number. A missing version
        // attribute also lands here, because new Integer(null) throws NumberFormatException.
        int jdmversion = 1;
        Iterator i = root.childIterator();
        while (i.hasNext()) {
            XmlNode child = (XmlNode) i.next();
            if (child.getTag().equalsIgnoreCase("profile")) {
                profile = child.getAttribute("name");
            } else if (child.getTag().equalsIgnoreCase("phone")) {
                phone = child.getAttribute("name");
            } else if (child.getTag().equalsIgnoreCase("config")) {
                config = child.getAttribute("name");
            } else if (child.getTag().equalsIgnoreCase("javaplatform")) {
                javaPlatform = child.getAttribute("name");
            } else if (child.getTag().equalsIgnoreCase("jdm")) {
                String version = child.getAttribute("version");
                try {
                    jdmversion = new Integer(version).intValue();
                } catch (NumberFormatException e) {
                }
            }
        }
        return new ProxyInfo(phone, config, profile, javaPlatform, jdmversion);
    }

    /**
     * Parses the list of current midlets in ODP from OSE proxy <midlets> node
     * 
     * @param root <midlets> node
     * @return the list of Suite objects
     */
    public static List parseMidlets(XmlNode root) {
        // Returns null rather than an empty list when the tag is not "midlets". Each child that is
        // not a "midlet" node adds a null entry, since parseMidlet returns null for it.
        List list = null;
        if (root.getTag().equalsIgnoreCase("midlets")) {
            list = new ArrayList();
            Iterator i = root.childIterator();
            while (i.hasNext()) {
                XmlNode child = (XmlNode) i.next();
                list.add(parseMidlet(child));
            }
        }
        return list;
    }

    /**
     * Parses a midlet entry from OSE proxy <midlet> node
     * 
     * @param node
     *            <midlet> node
     * @return just one suite object
     */
    public static Suite parseMidlet(XmlNode node) {
        // Returns null for any other tag. Each "entry" child adds one entry. "version" feeds the
        // jar URL, "vendor" the jad URL and "rms" the status, and every repeat of these calls its
        // setter again.
        if (!node.getTag().equalsIgnoreCase("midlet")) {
            return null;
        }
        String name = node.getAttribute("name");
        String id = node.getAttribute("id");
        Suite suite = new Suite(name, id);

        Iterator i = node.childIterator();
        while (i.hasNext()) {
            XmlNode child = (XmlNode) i.next();
            if (child.getTag().equalsIgnoreCase("entry")) {
                String classid = child.getAttribute("id");
                String classname = child.getAttribute("name");
                suite.addEntry(classname, classid);
            } else if (child.getTag().equalsIgnoreCase("version")) {
                String url = child.getAttribute("name");
                suite.setJarUrl(url);
            } else if (child.getTag().equalsIgnoreCase("vendor")) {
                String url = child.getAttribute("name");
                suite.setJadUrl(url);
            } else if (child.getTag().equalsIgnoreCase("rms")) {
                // this the size of the persistent storage
                String diskspace = child.getAttribute("bytes");
                suite.setStatus(diskspace);
            }
        }
        return suite;
    }

    /**
     * Parses a list of midlet instances from OSE proxy <instances> node
     * 
     * @param root <instances> node
     * @return the list of Instance objects
     */
    public static List parseInstances(XmlNode root) {
        if (root == null) {
            // null input returns null
            return null;
        }
        // As in parseMidlets, another tag gives null, and each child that is not an "instance"
        // adds a null entry.
        List list = null;
        if (root.getTag().equalsIgnoreCase("instances")) {
            list = new ArrayList();
            Iterator i = root.childIterator();
            while (i.hasNext()) {
                XmlNode child = (XmlNode) i.next();
                list.add(parseInstance(child));
            }
        }
        return list;
    }

    /**
     * Parses a midlet instance entry from OSE proxy <instance> node
     * 
     * @param node
     *            <instance> node
     * @return just one Instance object
     */
    private static Instance parseInstance(XmlNode node) {
        Instance instance = null;
        // Another tag gives null. The state is set only when the attribute is present. Only
        // "midlet" children become suites; other children are ignored.
        if (node.getTag().equalsIgnoreCase("instance")) {
            String id = node.getAttribute("id");
            String status = node.getAttribute("state");
            instance = new Instance(id);
            if (status != null) {
                instance.setState(status);
            }

            Iterator i = node.childIterator();
            while (i.hasNext()) {
                XmlNode child = (XmlNode) i.next();
                if (child.getTag().equalsIgnoreCase("midlet")) {
                    Suite suite = parseMidlet(child);
                    instance.addSuite(suite);
                }
            }
        }
        return instance;
    }

    /**
     * Utility.
     * 
     * @param base Base url to load from.
     * @param locator Jad/Jar Url to load.
     * @return Inputstream to load contents from.
     */
    public static InputStream openResource(String base, String locator) {
        // Tried in this order: locator as a file path, locator relative to the directory of base,
        // locator as a URL, then locator resolved against base as a URL. The first stream that
        // opens is returned, null if none do, and the caller owns the returned stream.
        InputStream in = null;
        File f = new File(locator);
        try {
            /* First check if locator is a path to the file */
            return new FileInputStream(f);
        } catch (FileNotFoundException ex) {
            /* Not a path, try relative to the base file's directory */
            if (base != null) {
                File baseFile = new File(base).getAbsoluteFile();
                f = new File(baseFile.getParentFile().getAbsolutePath(),
                        locator);
                try {
                    return new FileInputStream(f);
                } catch (FileNotFoundException notBesideBase) {
                    /* Try as URL */
                }
            }
        }

        try {
            // A locator that is not a URL throws MalformedURLException, which is an IOException,
            // so it also reaches the base-relative attempt.
            URL url = new URL(locator);
            in = url.openStream();
            return in;
        } catch (IOException ex) {
            /*
             * Still not found.. try relative to base url
             */
            if (base != null) {
                try {
                    URL url = new URL(base);
                    url = new URL(url, locator);
                    in = url.openStream();
                    return in;
                } catch (IOException notRelativeUrl) {
                    /* give up here, return null */
                }
            }
        }

        return null;
    }

    /**
     * Utility.
     * 
     * @param in Inputstream to parse as jad.
     * @param logger Logger used to write messages.
     * @return Properties object and a valid jad
     * @throws JadJarException If jad not valid
     * @throws IOException If the stream could not be read.
     */
    public static Properties readJad(InputStream in, Logger logger)
        throws JadJarException, IOException {
        return readJadProperties(in, false, logger);
    }

    /**
     * Utility.
     * 
     * @param in Inputstream to parse as jad.
     * @param logger Logger used to write messages.
     * @return Properties object and a valid jad
     * @throws JadJarException If jad not valid
     * @throws IOException If the stream could not be read.
     */
    public static Properties readJadDebug(InputStream in, Logger logger)
        throws JadJarException, IOException {
        return readJadProperties(in, true, logger);
    }

    /**
     * Utility.
     * 
     * @param in Inputstream to parse as jad.
     * @param isDebug Additional jad checks used when running in debug mode.
     * @param logger Logger used to write messages.
     * @return Properties object and a valid jad
     * @throws JadJarException If jad not valid
     * @throws IOException If the stream could not be read.
     */
    private static Properties readJadProperties(
            final InputStream in,
            final boolean isDebug,
            final Logger logger)
            throws JadJarException, IOException {
        // Each non-empty line is split at its first colon, and key and value are trimmed. So
        // "MIDlet-Name: Game" gives "MIDlet-Name" and "Game", and a URL value keeps its own
        // colons. A repeated key overwrites the earlier value. A non-empty line without a colon
        // aborts the read.
        String line = null;
        logger.log("Reading jad. debugMode=" + isDebug, 1);
        Properties props = new Properties();
        try {
            // A decoder from newDecoder() reports malformed input instead of replacing it, so
            // bytes that are not valid UTF-8 make readLine throw an IOException.
            Charset charset = Charset.forName("UTF-8");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, charset
                    .newDecoder()));

            line = reader.readLine();
            String key = null;
            String value = null;
            while (line != null) {
                if (line.length() != 0) {
                    if (line.indexOf(":") == -1) {
                        logger.log("Reading jad. "
                                + "The jad file has a line which has no "
                                + "separator(:) for key and value. \nline="
                                + line, 3);
                        throw new IOException("While reading the jad file a "
                                + "line which has no separator(:) for key and"
                                + " value was found. \nline=" + line);
                    }
                    key = line.substring(0, line.indexOf(":"));
                    value = line.substring(line.indexOf(":") + 1);

                    /*
                     * remove whitespaces from all key and value.
                     */
                    props.setProperty(key.trim(), value.trim());
                }
                line = reader.readLine();
            }
        } catch (IOException ex) {
            // On a read or format error the stream is closed before rethrowing. After a successful
            // read it is left open for the caller.
            in.close();
            throw ex;
        }
        // Validation runs only after the whole file has been read; a rejected jad is reported as
        // JadJarException with code INVALID_JAD.
        JadValidator jadValidator = new JadValidator(props, isDebug, logger);
        if (!jadValidator.isValid()) {
            logger.log("Reading jad. An error were discovered while checking "
                    + "jad values.", 3);
            throw new JadJarException(JadJarException.INVALID_JAD);
        }
        return props;
    }

    /**
     * Utility.
     * 
     * @param props Properties to write.
     * @param file File to write into.
     * @throws FileNotFoundException If unable to open file.
     */
    public static void writeProperties(Properties props, File file)
        throws FileNotFoundException {
        // Writes "key: value" lines, the form readJadProperties reads back, in the order of the
        // key set rather than insertion order. PrintStream does not throw on write errors, so only
        // failure to open the file is reported.
        PrintStream ps = new PrintStream(new FileOutputStream(file));

        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String value = props.getProperty(key);

            ps.print(key);
            ps.print(": ");
            ps.print(value);
            ps.println();
        }
        ps.close();
    }

    /**
     * Get file extension.
     * 
     * @param file File to look at.
     * @return Extension without separator dot.
     */
    public static String getFileExtension(File file) {
        // Only the name part is used, so dots in directory names are ignored. A leading dot
        // (".hidden") or trailing dot ("a.") gives "", and "App.JAR" gives "jar".
        String ext = "";
        String s = file.getName();
        int i = s.lastIndexOf('.');

        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Get File extension.
     * @param name name to look at.
     * @return extension without separator dot.
     */
    public static String getExtension(final String name) {
        // Same rules as getFileExtension, but on the whole string, so a dot in a directory part
        // counts: "dir.d/file" gives "d/file".
        String ext = "";
        int i = name.lastIndexOf('.');
        if (i > 0 && i < name.length() - 1) {
            ext = name.substring(i + 1).toLowerCase();
        }
        return ext;
    }
}
