/*
 * Prepares and launches the device emulator: it merges emulator.properties, the chosen device's
 * properties and optional command-line properties, then runs the emulator main class on a
 * KVMThread through an EmulatorInvoker. It also resolves the device's API, debug API and stub API
 * class paths, expanding each path element against the device's resources with
 * createFullQualifiedClasspath. Shared static state includes the DevicePropertyManager over the
 * devices directory, the command-line properties, the synchronous-mode flag and the source
 * encoding. setCmdLineProperties must run before a thread or class-path lookup to have any effect.
 * getEmulatorThread sets the lime.loader system property before it builds the thread. The start
 * and debug overloads hand the work to Runner and Debugger.
 */
package com.sun.kvem.environment;

import com.sun.kvem.toolbar.ApiSettings;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.PathUtils;
import com.sun.kvem.util.StringArrayUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ProfileEnvironment implements EmulatorEnvironment, Serializable {

    private static final String MIDLET_JAR_PROPERTY = "MIDlet-Jar-URL";
    //
    // Configuration file property constants.
    //
    public static final String KVEM_CLASS_PATH = "kvem.class.path";
    /**
     * Key for the emulator main class; when it is absent, getEmulatorClass uses DEFAULT_KVEM_MAIN.
     */
    public static final String KVEM_MAIN = "kvem.main";
    // System property naming the native wrapper loader.
    private static final String LIME_LOADER = "lime.loader";
    /**
     * Key read by checkExecutableProp, which writes the resolved absolute executable path back
     * under this same key.
     */
    public static final String KVM_EXECUTABLE_PATH = "kvm.executable.path";
    public static final String KVM_EXECUTABLE_PURIFY = "kvm.executable.purify";
    //
    // API Class Path may be set at the device level. If it is not set
    // there, the base path is used instead.
    //
    public static final String API_CLASS_PATH = "api.class.path";
    /**
     * Key that getDebugAPIClassPath tries first, falling back to api.class.path when the device
     * does not define it.
     */
    public static final String API_CLASS_PATH_DEBUG =
            "api.class.path.debug";
    /**
     * Key used only by getStubAPIClassPath, which passes empty fallback key and base path, so a
     * device without it has no stub path entries.
     */
    public static final String STUB_API_CLASS_PATH = "stub.api.class.path";
    /**
     * When a device defines this key, getAPIs uses it and ignores api.class.path and the global
     * API settings.
     */
    public static final String APIS = "apis";

    // Path of the native wrapper, published as the lime.loader system property.
    private static final String KWRAPPER_PATH = ToolkitDirs.BIN + "kwrapper";

    /**
     * Single shared manager over the devices directory; every device property lookup and resource
     * resolution in this class goes through it.
     */
    private static final DevicePropertyManager devices = new DevicePropertyManager(new File(ToolkitDirs.DEVICES));
    static final Debug debug = Debug.create(ProfileEnvironment.class);

    /**
     * Thread that builds the merged emulator properties and runs the emulator; callers read
     * exitValue once the thread has finished.
     */
    static class KVMThread extends Thread {
        /**
         * Reads 0 until run finishes; run stores the invoker's result there, or 1 on any error.
         */
        private int exitValue;
        private String[] argv;
        private ProfileConfiguration profileConfiguration;
        /**
         * Created inside runEmulator, so it stays null until the emulator is launched, and
         * terminate does nothing before then.
         */
        private EmulatorInvoker invoker;
        /**
         * KVMThread constructor comment.
         */
        KVMThread(String[] argv, EmulatorConfiguration configuration) {
            super("KVM Emulator");
            this.argv = argv;
            // The configuration must be a ProfileConfiguration; any other type fails here with a
            // ClassCastException.
            this.profileConfiguration = (ProfileConfiguration) configuration;
            setPriority(Thread.NORM_PRIORITY);
        }
        public int exitValue() {
            return exitValue;
        }
        String getEmulatorClass(Properties emulatorProperties) {
            String emulatorClass = emulatorProperties.getProperty(KVEM_MAIN, DEFAULT_KVEM_MAIN);
            debug.println(1, "Emulator class is {0}", emulatorClass);
            return emulatorClass;
        }
        /**
         * Device elements come first, so their classes take precedence. For example,
         * kvem.class.path "ext.jar" gives [resolved ext.jar, lib/kvem.jar, lib/lime.jar].
         */
        String[] getClassPath(Properties emulatorProperties) {
            // get default classpath
            String kvemClassPath = DEFAULT_KVEM_CLASS_PATH;
            // get emulator classpath from environment file.
            // this may be overridden in the device properties file.
            String devClassPath = emulatorProperties.getProperty(KVEM_CLASS_PATH);
            // parse the classpaths into segments
            String[] defaultClassPathArray =
                    PathUtils.parsePathElements(kvemClassPath);

			      String[] devClassPathArray =
					      PathUtils.parsePathElements(devClassPath);
            // create full pathnames for resource files specified as
            // kvem.class.path elements.
            for (int i = 0; i < devClassPathArray.length; i++) {
                String element = devClassPathArray[i];
                // Each relative element is resolved against the resources of the device whose
                // properties are merged in, giving a full pathname.
                File rsc = DevicePropertyManager.getResourceFile(
										emulatorProperties, element);
                devClassPathArray[i] = rsc.toString();
            }
            // combine device and default emulator classpath.
            return StringArrayUtils.concatenate(devClassPathArray,
                    defaultClassPathArray);
        }
        /**
         * Turns each class path element into a file URL, keeping the same order as getClassPath.
         */
        ClassLoader makeClassLoader(Properties emulatorProperties) throws MalformedURLException {
            String[] classPath = getClassPath(emulatorProperties);
            URL url[] = new URL[classPath.length];
            for (int i = 0; i < classPath.length; i++) {
                url[i] = new File(classPath[i]).toURL();
            }
            debug.println(1, "Emulator class path is {0}", url);
            return new URLClassLoader(url);
        }
        private void runEmulator(Properties emulatorProperties, String[] args) throws Exception {
            String[] classPath = getClassPath(emulatorProperties);
            String mainClassName = getEmulatorClass(emulatorProperties);
            // The JVM system property takes precedence over the merged emulator properties, and
            // only the exact string "true" enables a separate VM.
            boolean otherVM =
                    System.getProperty("kvem.otherVM", emulatorProperties.getProperty("kvem.otherVM", "false")).equals("true");
            debug.println(3, "Running emulator with classpath={0},",
                    classPath);
            debug.println(3, "and mainClass={0} and otherVM={1}",
                    mainClassName, Boolean.valueOf(otherVM));
            debug.println(3, "and arguments={0}", args);
            invoker = new EmulatorInvoker();
            // Blocks until the invoker returns, then keeps its exit value for exitValue().
            exitValue = invoker.runEmulator(classPath, mainClassName, args, emulatorProperties, otherVM);
        }

        /**
         * thunking layer for starting the emulator.
         */
        public void run() {
            try {
                // Merge order matters because putAll overwrites earlier keys: emulator.properties
                // is loaded first, then device and configuration values, then command-line
                // properties, so the last one loaded wins.
                Debug.loadSystemProperties();
                File envPropFile = new File(ToolkitDirs.LIB, "emulator.properties");
                PropertiesFile envProps = new PropertiesFile(envPropFile);
                Properties emulatorProperties = envProps.getPropertiesList();
                emulatorProperties.putAll(getConfigurationProperties(profileConfiguration));
                if (cmdLineProperties != null) {
                    emulatorProperties.putAll(cmdLineProperties.getPropertiesList());
                }
                runEmulator(emulatorProperties, argv);
            } catch (MissingResourceException mre) {
                System.err.println(mre.getMessage() + ": " + mre.getKey());
                exitValue = 1;
            } catch (Throwable t) {
                t.printStackTrace();
                exitValue = 1;
            }
        }
        public void terminate() {
            if (invoker != null) {
                invoker.terminateEmulator();
            }
        }
    }

    /** Return the class that knows how to configure this emulator. */
    public Class getConfigurationClass() {
        return ProfileConfiguration.class;
    }

    /** Create a configuration object for this emulator. */
    public EmulatorConfiguration createConfiguration() {
        debug.println(3, "Creating configuration");
        return new ProfileConfiguration(this);
    }

    /**
     * Guarded by the class lock through its synchronized getter and setter, so threads see the
     * latest value.
     */
    private static boolean synchronousMode = false;
    public static synchronized void setSynchronousMode(boolean enabled) {
        synchronousMode = enabled;
    }
    static synchronized boolean isSynchronousMode() {
        return synchronousMode;
    }

    /**
     * Shows a modal error dialog and ends the whole process with status 1 when the running JVM
     * fails JavaVersionTester.
     */
    private static void verifyVMVersion() {
        if (!JavaVersionTester.test()) {
            JOptionPane.showMessageDialog(
                    null,
                    ToolkitResources.format("WRONG_JDK_VERSION", System.getProperty("java.vm.version")),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Returns the thread without starting it; the caller must call start(). Setting lime.loader
     * first makes the wrapper path visible before any emulator code runs.
     */
    static synchronized Thread getEmulatorThread(EmulatorConfiguration configuration, String[] argv) {
        verifyVMVersion();
        // Tell the native lib class loader to load the wrapper that handles
        // communications with native libs.
        System.getProperties().setProperty(LIME_LOADER, KWRAPPER_PATH);
        return new KVMThread(argv, configuration);
    }

    // -------------------------------------------------------------
    // The detailed API methods.
    // -------------------------------------------------------------

    /**
     * Get the apis for the given device.
     */
    public String getAPIs(String device) {
        String apis = null;
        try {
            debug.println(3, "getAPIs. Getting apis for device {0}.", device);
            Properties properties = devices.getDeviceProperties(device);
			      debug.println(4, "Getting apis for device {0}. "
									+ "Deviceproperties: {1}", device, properties);
	          debug.println(4, "Device: {0}", device);
	          // Three-way choice: an apis property wins; otherwise api.class.path goes through
	          // getAPIClassPath(device); with neither, the global ApiSettings value is returned
	          // unchanged.
	          if (properties.getProperty(APIS) == null) {
		            if (properties.getProperty(API_CLASS_PATH) == null) {
			              apis = ApiSettings.getInstance().getAPIs();
		            } else {
			              apis = getAPIClassPath(device);
		            }
	          } else {
            // Each element of apis is resolved against the device resources, and the results are
            // joined with the platform path separator.
            apis = createFullQualifiedClasspath(
                properties,
                PathUtils.parsePathElements(properties.getProperty(APIS)))
                .toString();
	          }
        } catch (IOException e) {
            // If the device properties cannot be read, the error is logged and null is returned.
            debug.exception(1, e);
        }
        debug.println(4, "Returning the apis for device {0}. Apis: {1}",
                device, apis);
        return apis;
    }

    /**
     * Get the apis for the given device.
     */
    public String getAPIClassPath(String device) {
        debug.println(4, "getAPIClassPathReturning the apis for device {0}", device);
        return getAPIClassPathImpl(device, API_CLASS_PATH);
    }

    public String getAPIClassPath(EmulatorConfiguration configuration) {
        return getAPIClassPathImpl(configuration, API_CLASS_PATH);
    }

    public String getDebugAPIClassPath(EmulatorConfiguration configuration) {
        // Looks up api.class.path.debug, then api.class.path, and uses the project's full class
        // path when the chosen key lists no elements.
        return getAPIClassPathImpl(
                    ((ProfileConfiguration) configuration).getDeviceName(),
                API_CLASS_PATH_DEBUG, API_CLASS_PATH,
                ProjectSettings.getInstance().getFullClasspath());
    }

    protected String getAPIClassPathImpl(EmulatorConfiguration configuration, String key) {
        return getAPIClassPathImpl(((ProfileConfiguration)configuration).getDeviceName(), key);
    }

    protected String getAPIClassPathImpl(String deviceName, String key) {
        debug.println(3, "getAPIClassPathImpl. Getting apis for device {0} and "
                + "custom path property {1}.", deviceName, key);
        // Uses the project API class path from getAPIClassPath() as the base path for an empty
        // device entry.
        return getAPIClassPathImpl(deviceName, key, API_CLASS_PATH, getAPIClassPath());
    }

    /**
     * Resolution order: the custom key if the device defines it, otherwise the default key; if
     * that yields no elements, the base path elements are resolved instead.
     */
    private String getAPIClassPathImpl(String device, String customPath,
                                       String defaultPath, String basePath) {
        try {
            debug.println(3, "getAPIClassPathImpl. Getting apis for device {0}.",
                    device);
            Properties properties = devices.getDeviceProperties(device);
            debug.println(4, "Device: {0}", device);
            debug.println(3, "Custom property: {0}; Default property: {1}",
                    customPath, defaultPath);
            debug.println(3, "Base Path: {0}", basePath);
            String[] defaultAPIClassPath = PathUtils.parsePathElements(basePath);
            String key = customPath;
            if (properties.getProperty(key) == null) {
                key = defaultPath;
            }
            String[] apiClassPathArray =
                    PathUtils.parsePathElements(properties.getProperty(key));
            debug.println(2, "API class path is: {0}", "{");
            StringBuffer path = new StringBuffer();
            // The device's own elements are resolved first; an empty list replaces the result with
            // the resolved base path. For example, no api.class.path and base "a.zip:b.zip" gives
            // both zips resolved against the device.
            path = createFullQualifiedClasspath(properties, apiClassPathArray);
            //Add the default API class path if the current api.class.path is
            //empty.
            if (apiClassPathArray.length == 0) {
                path = createFullQualifiedClasspath(properties, defaultAPIClassPath);
            }
            debug.println(2, "{0}", "}");
            return path.toString();
        } catch (IOException e) {
            debug.exception(1, e);
            debug.println(1, "Cannot open properties for device {0}", device);
            // On a read failure the base path is returned as given, without resolving it against
            // device resources.
            return basePath;
        }
    }

    /**
     * Joins resolved path elements with the platform path separator and drops bare drive letters.
     * Local classes share pathList and properties through the enclosing scope.
     */
    private StringBuffer createFullQualifiedClasspath(
            final Properties properties, final String[] apiClassPathArray) {
        debug.println(4, "createFullQualifiedClasspath. For properties {0}.",
                properties);
        debug.println(4, "createFullQualifiedClasspath. And paths {0}.",
                apiClassPathArray);
        final StringBuffer pathList = new StringBuffer();
        class PathProcessor {
            void add(String f) {
                // Forward slashes in device files are turned into the platform separator before
                // resolution, so one property value works on every OS.
                f = f.replace('/', File.separatorChar);
				        // A two-character element such as "C:" is only a drive letter, so it is
				        // left out of the list.
				        if (f.toString().length() ==  2 && f.toString().charAt(1) == ':') {
                    // this is just a drive letter in windows => skip it
                } else {
                    String fileName = devices.getResourceFile(properties, f).toString();
                    // A separator is added only between entries, so the result has no leading or
                    // trailing separator.
                    if (pathList.length() != 0) {
                        pathList.append(File.pathSeparatorChar);
                    }
                    pathList.append(fileName);
                    debug.println(3, "createFullQualifiedClasspath. File {0}.",
                            fileName);
                }
            }
        }
        class PathArrayProcessor {
            void add(String[] paths) {
                PathProcessor processor = new PathProcessor();
                for (int i = 0; i < paths.length; i++) {
                    processor.add(paths[i]);
                }
            }
        }
        PathArrayProcessor pathArrayProcessor = new PathArrayProcessor();
        pathArrayProcessor.add(apiClassPathArray);
        debug.println(3, "createFullQualifiedClasspath. Returning path list {0}.",
                pathList);
        return pathList;
    }

    public String getAPIClassPath() {
        StringBuffer apis = new StringBuffer();
        try {
            PropertiesFile apiProperties = new PropertiesFile(new File(ToolkitDirs.API + "api.properties"));
            PropertiesFile emulatorProperties = new PropertiesFile(new File(ToolkitDirs.LIB + "emulator.properties"));
            if (cmdLineProperties != null) {
                // Command-line properties overwrite matching keys loaded from emulator.properties.
                emulatorProperties.setPropertiesList(cmdLineProperties.getPropertiesList());
            }
            String apisIgnored = null;
            apisIgnored = emulatorProperties.getProperty("kvem.api.exclude");
            if (apisIgnored == null) {
                apisIgnored = "";
            }
            Properties apiProps = apiProperties.getProperties();
            Enumeration enumeration = apiProps.keys();
            while (enumeration.hasMoreElements()) {
                String apiDirectory = (String) enumeration.nextElement();
                // Exclusion is a substring test on the raw strings. With kvem.api.exclude
                // "wma,mmapi", the key "wma" is skipped, and so is any key that appears inside
                // that text.
                if (apisIgnored.indexOf(apiDirectory) == -1 && DEFAULT_API_CLASS_PATH.indexOf(apiDirectory) == -1) {
                    apis.append(File.pathSeparator);
                    apis.append(ToolkitDirs.API + apiDirectory);
                }
            }
        } catch (IOException e) {
            debug.println(1, "Could not load api.properties file due to: {0}", e);
        }
        if (apis.length() > 0) {
            apis.append(File.pathSeparator);
        }
        apis.append(DEFAULT_API_CLASS_PATH);
				// The value returned is the project settings' API class path.
				StringBuffer classpath = new StringBuffer(ProjectSettings.getInstance().getAPIClasspath());
        debug.println(1, "API classpath is {0}", classpath);
        return classpath.toString();
    }

    public String getStubAPIClassPath(EmulatorConfiguration configuration) {
        return getStubAPIClassPath(((ProfileConfiguration)configuration).getDeviceName());
    }

    public String getStubAPIClassPath(String device) {
        // Empty fallback key and base path mean only an explicit stub.api.class.path contributes
        // entries.
        return getAPIClassPathImpl(device, STUB_API_CLASS_PATH, "", "");
    }

    /**
     * Get the properties for the given device.
     * Falls back to the system properties if the device
     * properties cannot be read.
     */
    public static Properties getDeviceProperties(String device) {
            // Unlike getProperties, this never throws: on a read error it returns the JVM system
            // properties object itself.
            Properties properties;
        try {
            debug.println(4, "getDeviceProperties for device {0}", device);
            properties = devices.getDeviceProperties(device);
        } catch (IOException e) {
            debug.exception(1, e);
            debug.println(1, "Cannot read properties for {0}", device);
            properties = System.getProperties();
        }
            return properties;
    }

    public static DevicePropertyManager getDevicePropertyManager() {
        return devices;
    }

    /**
     * Changes the returned object in place; when device reading failed, that object is the JVM's
     * system properties.
     */
    static Properties getConfigurationProperties(ProfileConfiguration configuration) {
        Properties properties = getDeviceProperties(configuration.getDeviceName());
        checkExecutableProp(properties);
        configuration.setIntoProperties(properties);
        return properties;
    }

    /** Resolve the emulator executable path against the device resources. */
    static void checkExecutableProp(Properties properties) {
        String executable;
        // Falls back to bin/zayit, then resolves the value against the device resources, so
        // relative names become full paths.
        executable = properties.getProperty(KVM_EXECUTABLE_PATH,
														                                DEFAULT_KVM_EXECUTABLE_PATH);
        executable = DevicePropertyManager.getResourceFile(
										properties, executable).toString();
        debug.println(1, "Emulator executable is {0}", executable);
        properties.put(KVM_EXECUTABLE_PATH, executable);
    }

    static String[] getDeviceList() {
	      return devices.getDeviceList();
    }

    //
    // default properties for Zayit (devices)
    //
    private static final String DEFAULT_KVEM_CLASS_PATH = ToolkitDirs.LIB + "kvem.jar"
            + File.pathSeparator + ToolkitDirs.LIB + "lime.jar";
    /**
     * Emulator executable used when a device does not set kvm.executable.path.
     */
    private static final String DEFAULT_KVM_EXECUTABLE_PATH =
            ToolkitDirs.BIN + "zayit";
    private static final String DEFAULT_API_CLASS_PATH =
            ToolkitDirs.API + "midpapi.zip";
    private static final String DEFAULT_STUB_API_CLASS_PATH =
            "";
    /**
     * Main class used when kvem.main is missing from the merged properties.
     */
    private static final String DEFAULT_KVEM_MAIN = "com.sun.kvem.midp.MIDP";

    /**
     * Static, so every instance's getJavaSourceEncoding returns the last value set by
     * setJavaSourceEncoding.
     */
    private static String compilerEncoding = null;

    /** Return the encoding to be used for java source files read from the
     *  project directory. */
    public String getJavaSourceEncoding() {
        return compilerEncoding;
    }

    /**
     * Set the encoding to be used for java source files read from the
     * project directory. A blank encoding is treated as null.
     */
    public static void setJavaSourceEncoding(String encoding) {
        // A value that is all whitespace, such as "  ", is stored as null, so callers only need to
        // test for null.
        if (encoding != null && encoding.trim().length() == 0) {
            encoding = null;
        }
        compilerEncoding = encoding;
    }

    /**
     * Static and shared: KVMThread.run and getAPIClassPath read it, so it affects only lookups
     * that happen after it is set.
     */
    private static PropertiesFile cmdLineProperties = null;
    public void setCmdLineProperties(File f) {
            if (f != null) {
                try {
                    // If loading fails, the previous command-line properties stay in place; a null
                    // file also leaves them unchanged.
                    cmdLineProperties = new PropertiesFile(f);
                } catch (IOException e) {
                  // the file may not exist; it is ignored then.
                }
        }
    }

    /**
     * Debugging port used when no port is configured, exposed through getDefaultDebuggingPort.
     */
    private static final int DEBUGGING_PORT = 2800;

    static int getDefaultDebuggingPort() {
        return DEBUGGING_PORT;
    }

    public static String getDefaultKvemClassPath() {
        return DEFAULT_KVEM_CLASS_PATH;
    }

    /**
     * Returns the property key name kvem.class.path, not a class path value.
     */
    static String getKvemClassPath() {
        return KVEM_CLASS_PATH;
    }

    static String getDefaultKvemMain() {
        return DEFAULT_KVEM_MAIN;
    }

    static String getKvemMain() {
        return KVEM_MAIN;
    }

    static String getMidletJarProperty() {
        return MIDLET_JAR_PROPERTY;
    }

    /**
     * Throws IOException on unreadable device properties, unlike getDeviceProperties, which falls
     * back to system properties.
     */
    public static Properties getProperties(EmulatorConfiguration configuration)
            throws IOException {
        debug.println(4, "getProperties(EmulatorConfiguration) for EmulatorConfiguration");
        String deviceName = ((ProfileConfiguration)configuration).getDeviceName();
        return devices.getDeviceProperties(deviceName);
    }

////////////////////////////////////////////////////////////////
//
// Runners
//
////////////////////////////////////////////////////////////////
    public static void start(EmulatorConfiguration emulatorConfiguration,
	                           File extFile) {
	     // Starts the run for an extension file; any status Runner returns is discarded.
	     new Runner(emulatorConfiguration, extFile).start();
    }

    /* (non-Javadoc)
     * @see com.sun.kvem.environment.EmulatorEnvironment#start(com.sun.kvem.environment.EmulatorConfiguration, java.net.URL)
     */
    public void start(EmulatorConfiguration emulatorConfiguration, URL appURL) {
        startInternal(emulatorConfiguration, appURL);
    }

    /**
     * The additional class path is only logged; startup is the same as the two-argument form.
     */
    public void start(EmulatorConfiguration emulatorConfiguration, URL appURL, String additionalClassPath) {
        debug.println(3, "Additional classpath: {0}", additionalClassPath);
        startInternal(emulatorConfiguration, appURL);
    }

    /**
     * Returns 1 when Runner rejects the URL as malformed, otherwise Runner's own status.
     */
    public int startInternal(EmulatorConfiguration emulatorConfiguration, URL appURL) {
        int exitValue = 1;
        try {
            exitValue = new Runner(emulatorConfiguration, appURL).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return exitValue;
    }

    public void start(EmulatorConfiguration emulatorConfiguration, URL appURL, String additionalClassPath, String backupPath) {
    }

    public static int start(EmulatorConfiguration emulatorConfiguration, String[] args) {
    	  return Runner.start(emulatorConfiguration, args);
    }

/** Launches a thread of execution in the emulator, setting up the
 *  appropriate debugger hooks.  The emulator's execution proceeds immediately. */
    public static void debug(DebuggingOptions options, EmulatorConfiguration emulatorConfiguration,
	                           File extFile) {
        new Debugger(options, emulatorConfiguration, extFile).start();
    }

    /**
     * Builds debug options with debug mode enabled on the given port, then starts the Debugger for
     * the application URL.
     */
    public void debug(int debuggingPort, EmulatorConfiguration configuration, URL appURL, String backupPath) {
    	try {
    		DebuggingOptions options = new DebuggingOptions();
    		options.setDebugMode(true);
    		options.setDebuggingPort(debuggingPort);
    		new Debugger(options, configuration, appURL).start();
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Same option setup as the URL form, but with raw emulator arguments; the Debugger's status is
     * discarded.
     */
    public void debug(int debuggingPort, EmulatorConfiguration emulatorConfiguration, String[] args) {
    	DebuggingOptions options = new DebuggingOptions();
    	options.setDebugMode(true);
    	options.setDebuggingPort(debuggingPort);
    	Debugger.start(options, emulatorConfiguration, args);
    }

/** Launches an application in the emulator in debug mode, waiting for the
 *  emulator to exit before returning its status. */
    public int debug(DebuggingOptions options, EmulatorConfiguration emulatorConfiguration, URL appURL) {
        try {
            // Returns the Debugger's status, or 1 if the application URL is malformed.
            return new Debugger(options, emulatorConfiguration, appURL).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static int debug(DebuggingOptions options, EmulatorConfiguration emulatorConfiguration,
	                          String[] args) {
    	  // Static form that returns the Debugger's status directly to the caller.
    	  return Debugger.start(options, emulatorConfiguration, args);
    }
}
