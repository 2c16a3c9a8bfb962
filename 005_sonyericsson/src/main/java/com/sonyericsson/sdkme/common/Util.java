/*
 * Reads and writes two property files under the sdkhome directory, which falls back to a fixed
 * Windows path when the property is unset. User settings come from lib/settings.properties; they
 * are cached, and each write reloads them before rewriting the whole file. Configuration comes
 * from lib/sdkme.properties and is cached until resetConfiguration clears it; if that file cannot
 * be read, a copy of a classpath default is written there and loaded. The remaining helpers find
 * resource bundles, open the help page, build JMX URLs from configured ports and supply server
 * sockets that accept only local peers.
 */
package com.sonyericsson.sdkme.common;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class Util {

    /**
     * Settings cache: null until the first loadSettings call, and replaced by a new object on
     * every forced reload.
     */
    private static Properties settingsProperties = null;
    /**
     * Configuration cache filled by getCachedConfiguration; setting it back to null makes the next
     * lookup read the file from disk again.
     */
    private static Properties configProperties = null;

    private Util() {
    }

    /**
     * Takes null so callers can pass a reader or writer whose opening failed; an IOException from
     * close is dropped.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        }
        catch (IOException e) {
            // nothing more to do
        }
    }

    public static void resetConfiguration() {
        Util.configProperties = null;
    }

    public static String getSdkHome() {
        return System.getProperty("sdkhome", "C:\\tmp_java\\OnDeviceDebug");
    }

    private static String getSettingsLocation() {
        return System.getProperty("sdkhome", "C:\\tmp_java\\OnDeviceDebug") + "/lib/settings.properties";
    }

    /**
     * Load the settings from disk as necessary.
     * @param forceReload Actually read the properties file if true, rather than
     *            using the cache.
     * @return The settings properties.
     */
    private static Properties loadSettings(boolean forceReload) {
        // Without forceReload, any earlier result is returned, even an empty one from a failed
        // read.
        if (settingsProperties != null && !forceReload) {
            return settingsProperties;
        }

        // A fresh Properties is assigned before reading, so on a read error callers get an empty
        // set, not the old cache, and lookups yield null or their default.
        settingsProperties = new Properties();
        String settingsLocation = null;
        FileReader reader = null;
        try {
            settingsLocation = getSettingsLocation();
            reader = new FileReader(settingsLocation);
            settingsProperties.load(reader);
        }
        catch (IOException e) {
            // Not much we can do here; the settings stay empty.
            System.err.println("Error loading settings file. settingsLocation=" + settingsLocation);
        }
        finally {
            closeQuietly(reader);
        }
        return settingsProperties;
    }

    public static String getSetting(String key) {
        return loadSettings(false).getProperty(key);
    }

    public static String getSetting(String key, String defaultValue) {
        return loadSettings(false).getProperty(key, defaultValue);
    }

    public static boolean getBooleanSetting(String key, boolean defaultValue) {

        // A missing key falls back to "true" or "false", so the default goes through the same
        // parsing; trimming and lowercasing make " YES " true, while "0" or "maybe" give false.
        String value = getSetting(key, defaultValue ? "true" : "false")
                .trim().toLowerCase();

        if ("1".equals(value) || "true".equals(value) || "yes".equals(value) ||
                "on".equals(value)) {
            return true;
        }
        else {
            return false;
        }
    }

    public static void setBooleanSetting(String key, boolean value) {
        setSetting(key, "" + value);
    }

    public static void setSetting(String key, String value) {
        loadSettings(true); // For the next steps to work, we must have the most recent settings loaded.
        // Because of the reload just before, keys changed on disk since the last read are kept
        // when the whole set is stored again.
        settingsProperties.setProperty(key, value);

        FileWriter writer = null;
        try {
            // FileWriter truncates the file first; if writing fails, the cache holds the new value
            // but the file may not.
            writer = new FileWriter(getSettingsLocation());
            settingsProperties.store(writer,
                    "SEMC Java(TM) ME Platform SDK Settings");
        }
        catch (Exception e) {
            System.err.println("Error writing settings file.");
        }
        finally {
            closeQuietly(writer);
        }
    }

    /**
     * Reads the file anew on every call with no caching; getCachedConfiguration is the cached
     * path.
     */
    public static Properties getConfiguration() {

        String fileName = System.getProperty("sdkhome", "C:\\tmp_java\\OnDeviceDebug") + "/lib/sdkme.properties";
        Properties p = new Properties();
        FileReader reader = null;
        try {
            reader = new FileReader(fileName);
            p.load(reader);

        }
        catch (FileNotFoundException x) {
            restoreDefaultConfig(fileName, p, x);
        }
        catch (IOException x) {
            // The finally block closes the reader again, which closeQuietly tolerates.
            closeQuietly(reader);
            restoreDefaultConfig(fileName, p, x);
        }
        finally {
            closeQuietly(reader);
        }

        return p;
    }

    /**
     * Reports problems on System.err and never throws, so the caller always gets p back, filled
     * with whatever loaded.
     */
    private static void restoreDefaultConfig(String fileName, Properties p, Exception x) {
        System.err.println("Util: error reading config file: " + x.toString());
        System.err.println("Util: no properties file specified");
        System.err.println("Util: copying defaults");
        try {
            File f = new File(fileName);
            // Deleting and recreating leaves an empty file; if the copy below fails, it stays
            // empty or partly written and the reload finds few or no keys.
            f.delete();
            f.createNewFile();

            BufferedReader inStream =
                    new BufferedReader(
                        new InputStreamReader(
                            ClassLoader.getSystemResourceAsStream(
                                "com/sonyericsson/sdkme/resources/DefaultConfig.properties")));
            String line;
            FileWriter w = new FileWriter(fileName);

            // Each line is rewritten with the platform line separator, or "\n" if that property is
            // missing.
            while ((line = inStream.readLine()) != null) {
                w.write(new StringBuilder().append(line).append(
                          System.getProperty("line.separator", "\n")).toString());
            }
            w.flush();
            w.close();
            inStream.close();
        }
        catch (IOException ioe) {
            System.err.println("Error reading backup file: " + ioe.getMessage());
            // ignore for now: possible outcome, load fails again
        }
        System.err.println("Trying to read properties again ...");
        FileReader reader = null;
        try {
            reader = new FileReader(fileName);
            // Loads into the same p the caller passed, so entries read here are what
            // getConfiguration returns.
            p.load(reader);
        }
        catch (IOException iox) {
            System.err.println("can't catch a break: couldn't copy out default props");
            // Not thrown; the caller gets whatever properties were loaded.
        }
        finally {
            closeQuietly(reader);
        }
    }

    /**
     * Loaded lazily once; later calls share the same object until resetConfiguration.
     */
    private static Properties getCachedConfiguration() {
        if (configProperties != null) {
            return configProperties;
        }
        else {
            configProperties = getConfiguration();
            return configProperties;
        }
    }

    public static String getConfigValue(String name) {
        return getCachedConfiguration().getProperty(name);
    }

    public static String getConfigValue(String name, String defaultValue) {
        return getCachedConfiguration().getProperty(name, defaultValue);
    }

    public static boolean getConfigBoolean(String key, boolean defaultValue) {
        try {
            String value = Boolean.toString(defaultValue);
            value = getConfigValue(key, value);
            // Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" read false
            // here, unlike getBooleanSetting.
            return Boolean.valueOf(value);
        }
        catch (Exception x) {
            return true; // can't happen
        }
    }

    public static int getConfigInt(String key, int defaultValue) {
        String value = Integer.toString(defaultValue);
        value = getConfigValue(key, value);
        // A value that is not a decimal int, such as "abc", makes parseInt throw
        // NumberFormatException to the caller.
        return Integer.parseInt(value);
    }

    public static ResourceBundle getInterfaceStrings() {
        Locale locale = Locale.getDefault();

        ResourceBundle resBundle = null;
        try {
            // On any lookup failure this returns null, so callers must check; getImageNames lets
            // the exception pass instead.
            resBundle = ResourceBundle.getBundle("com.sonyericsson.sdkme.resources.InterfaceStrings", locale);
        }
        catch (Exception x) {
            System.err.println("Error retrieving resource bundle: " + x);
        }

        return resBundle;
    }

    public static ResourceBundle getImageNames() {
        Locale locale = Locale.getDefault();
        return ResourceBundle.getBundle("com.sonyericsson.sdkme.resources.ImageNames", locale);
    }

    /**
     * Open the help file using the default system browser.
     */
    public static void openHelpDocs() {
        // The docs folder is looked up as a sibling of the sdkhome directory.
        File helpFile = new File(System.getProperty("sdkhome", "C:\\tmp_java\\OnDeviceDebug") + "/../docs/index.html");
        String url = null;

        if (helpFile.exists()) {
            try {
                // The canonical file is turned into an encoded file URI, so Windows paths with
                // drive letters or spaces work.
                url = helpFile.getCanonicalFile().toURI().toString();
                Desktop.getDesktop().browse(new URI(url));
            }
            catch (IOException e) {
                Logger.getLogger().log("Unable to open '" + url + "' using system default browser.", Logger.LOG_MEDIUM);
            }
            catch (URISyntaxException e) {
                Logger.getLogger().log("Unable to open '" + url + "' using system default browser.", Logger.LOG_MEDIUM);
            }
        }
        else {
            Logger.getLogger().log("Unable to open default help file using system default browser.", Logger.LOG_MEDIUM);
        }
    }

    /**
     * Get the URL needed to talk to the sdk service
     * @return the JMX service URL
     */
    public static String getSdkServiceUrl() {
        return "service:jmx:rmi:///jndi/rmi://localhost:%PORT%/semcSdkService"
                    .replaceAll("%PORT%",
                            Util.getConfigValue("semc.sdk.service.jmxport", "9999"));
    }

    /**
     * Get the URL needed to talk to the connection proxy
     * @return the JMX service URL
     */
    public static String getConnectionProxyUrl() {
        // Same pattern as getSdkServiceUrl; with the default the URL ends
        // localhost:8888/connectionProxy.
        return "service:jmx:rmi:///jndi/rmi://localhost:%PORT%/connectionProxy"
                    .replaceAll("%PORT%",
                            Util.getConfigValue("connection.proxy.jmxport", "8888"));
    }

    /**
     * Server sockets for the JMX registries and connectors, which have no authentication: a
     * connection that does not come from an address of this machine is closed at accept.
     */
    public static final RMIServerSocketFactory LOCAL_JMX_SOCKETS = new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port) {
                public Socket accept() throws IOException {
                    Socket socket = super.accept();
                    // getByInetAddress returns null when no interface of this machine holds the
                    // peer's address; loopback and the host's own addresses match an interface.
                    if (NetworkInterface.getByInetAddress(socket.getInetAddress()) == null) {
                        socket.close();
                        // The socket is closed before throwing, so a refused peer holds no
                        // connection open.
                        throw new IOException("JMX connection from " + socket.getInetAddress() + " refused: local only");
                    }
                    return socket;
                }
            };
        }
    };
}
