/*
 * Loads a class from a jar with a URLClassLoader, looks up its public static main(String[]),
 * builds a proxy argument array from the stored settings and calls main by reflection. The
 * constructor only stores settings, and setVerboseLevel must come before startProxy to have any
 * effect. startProxy resolves mainMethod and leaves the trimmed argument array in kdwpArgs, which
 * run() reuses, so run depends on a successful startProxy. main offers a command-line entry that
 * always uses server mode.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class to invoke the KDWP proxy from a given jar file.
 *
 */
public class KdwpProxyLauncher implements Runnable {

    private String kdwpJarFileName;
    private String kdwpClassName;
    private String kdwpDeviceString;
    private boolean isServerMode;
    private int localPortNumber;
    private String debuggerHost;
    private int debuggerPort;
    private String remoteHostName;
    private int remotePortNumber;
    private String kdwpClassPath;
    private String kdwpProperties;
    private String kdwpVerboseLevel;

    /**
     * Holds up to 20 slots; the largest set startProxy can build is 15 (debugger 3, -r 3,
     * properties and device 4, -v 2, -p 1, -cp 2), so it never overflows. startProxy replaces it
     * with a copy trimmed to the filled length.
     */
    private String[] kdwpArgs = new String[20];
    /**
     * Parameter types for the getMethod lookup, taken from the String[] class so only
     * main(String[]) matches.
     */
    private Class<?>[] MAIN_METHOD_ARGS = {kdwpArgs.getClass()};
    /**
     * Number of filled slots in kdwpArgs; startProxy resets it to zero before filling.
     */
    private int numKdwpArgs = 0;

    /**
     * The objects for the KDWP.
     */
    private Method mainMethod;
    /**
     * Receiver passed to invoke in run; Method.invoke ignores the receiver for a static method
     * such as main.
     */
    private Object kdwpProxyObject;

    private Logger logger;

    /**
     * Constructor for launching the proxy into one of the modes.
     *
     * @param kdwpJarFileName
     * @param kdwpClassName
     * @param kdwpClassPath
     * @param isServerMode
     * @param localIdePortNumber
     * @param debuggerHost
     * @param debuggerPort
     * @param kvmHostName
     * @param kvmPortNumber
     * @param logger
     * @param kdwpProperties
     * @param kdwpDeviceString
     */
    public KdwpProxyLauncher(final String kdwpJarFileName,
            final String kdwpClassName,
            final String kdwpClassPath,
            final boolean isServerMode,
            final int localIdePortNumber,
            final String debuggerHost,
            final int debuggerPort,
            final String kvmHostName,
            final int kvmPortNumber,
            final Logger logger,
            final String kdwpProperties,
            final String kdwpDeviceString) {
        this.kdwpJarFileName = kdwpJarFileName;
        this.kdwpClassName = kdwpClassName;
        this.kdwpClassPath = kdwpClassPath;
        this.isServerMode = isServerMode;
        this.localPortNumber = localIdePortNumber;
        this.debuggerHost = debuggerHost;
        this.debuggerPort = debuggerPort;
        this.remoteHostName = kvmHostName;
        this.remotePortNumber = kvmPortNumber;
        this.logger = logger;
        this.kdwpProperties = kdwpProperties;
        this.kdwpDeviceString = kdwpDeviceString;
        // Left unset so no -v pair is added unless setVerboseLevel is called first.
        this.kdwpVerboseLevel = null;
    }

    public static void main(final String[] args) {
        // Expects exactly six arguments in order: jar, class name, class path, IDE port, KVM host,
        // KVM port.
        if (args.length != 6) {
            System.out.println("Usage: CMD kpd.jar kdp_class class_path IDE_port KVM_host KVM_port");
            return;
        }
        try {
            System.out.println("Launching KdwpProxyLauncher with classpath: " + args[2]);
            System.out.println("All parameters: " + args);
            // Server mode with debugger host null and port -1, which that mode never reads; the
            // logger is null, so failures only reach the stack traces. A non-numeric port makes
            // Integer.valueOf throw NumberFormatException, caught below.
            KdwpProxyLauncher launcher = new KdwpProxyLauncher(
                    args[0],
                    args[1],
                    args[2],
                    true,
                    Integer.valueOf(args[3]),
                    null,
                    -1,
                    args[4],
                    Integer.valueOf(args[5]),
                    null,
                    null,
                    null);

            launcher.startProxy();
        } catch (NumberFormatException e) {
            System.out.println("Exception: " + e);
        }
    }

    /**
     * The cast holds because startProxy only ever passes the URLClassLoader it created.
     */
    private static void closeLoader(ClassLoader loader) {
        try {
            ((URLClassLoader) loader).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setVerboseLevel(final String verboseLevel) {
        kdwpVerboseLevel = verboseLevel;
    }

    public boolean startProxy() {
        System.out.println("Starting proxy");
        ClassLoader classLoader;
        try {
        	// The jar path becomes a file URL; the loader's default parent is the system class
        	// loader, which is asked first when loading classes.
        	URL[] urls = new URL[] {new File(kdwpJarFileName).toURI().toURL()};
        	classLoader = new URLClassLoader(urls);
        } catch (Exception e) {
            if (logger != null) {
                logger.log("Failed to create JarClassLoader using " + kdwpJarFileName, 3);
            }
            e.printStackTrace();
            return false;
        }
        System.out.println("Classloader created");

        Class<?> kdwpMainClass;
        try {
            kdwpMainClass = classLoader.loadClass(kdwpClassName);
        } catch (ClassNotFoundException e) {
            if (logger != null) {
                logger.log("Could not find class: " + kdwpClassName + " inside: " + kdwpJarFileName, 3);
            }
            e.printStackTrace();
            closeLoader(classLoader);
            return false;
        }
        System.out.println("mainclass created, loaded " + kdwpClassName + " to " + kdwpMainClass);
        try {
            // Needs a public main taking a String[]; any other signature fails here.
            mainMethod = kdwpMainClass.getMethod("main", MAIN_METHOD_ARGS);
        } catch (NoSuchMethodException e) {
            if (logger != null) {
                logger.log("Could not locate main() method in class: " + kdwpClassName, 3);
            }
            e.printStackTrace();
            closeLoader(classLoader);
            return false;
        }
        System.out.println("Mainmethod created");

        numKdwpArgs = 0;

        // Set listening (server) or debugger-connect mode for KDWP process
        if (isServerMode) {
            kdwpArgs[numKdwpArgs] = "-l";
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = String.valueOf(localPortNumber);
            numKdwpArgs++;
        } else {
            kdwpArgs[numKdwpArgs] = "-debugger";
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = debuggerHost;
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = String.valueOf(debuggerPort);
            numKdwpArgs++;
        }

        // Set KVM host parameter for KDWP process
        if (remoteHostName == null) {
            // With no KVM host, the loopback address is passed to -r.
            remoteHostName = "127.0.0.1";
        }

        kdwpArgs[numKdwpArgs] = "-r";
        numKdwpArgs++;
        kdwpArgs[numKdwpArgs] = remoteHostName;
        numKdwpArgs++;
        kdwpArgs[numKdwpArgs] = String.valueOf(remotePortNumber);
        numKdwpArgs++;

        // Set the properties and device for the KDWP process
        if (kdwpProperties != null && kdwpDeviceString != null) {
            kdwpArgs[numKdwpArgs] = "-properties";
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = kdwpProperties;
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = "-device";
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = kdwpDeviceString;
            numKdwpArgs++;
        }


        // Add the verbosity if specified.
        if (kdwpVerboseLevel != null) {
            kdwpArgs[numKdwpArgs] = "-v";
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = kdwpVerboseLevel;
            numKdwpArgs++;
        }

        // -p is always appended and takes no value of its own.
        kdwpArgs[numKdwpArgs] = "-p";
        numKdwpArgs++;

        // Set the extended classpath for the KDWP process
        if (kdwpClassPath != null) {
            kdwpArgs[numKdwpArgs] = "-cp";
            numKdwpArgs++;
            kdwpArgs[numKdwpArgs] = kdwpClassPath;
            numKdwpArgs++;
        }

        String[] tmp = new String[numKdwpArgs];
        System.arraycopy(kdwpArgs, 0, tmp, 0, numKdwpArgs);
        kdwpArgs = tmp;

        String args = "";
        for (int i = 0; i < kdwpArgs.length; i++) {
            args += kdwpArgs[i] + " ";
        }


        if (logger != null) {
            logger.log("starting kdwp_proxy " + args, 3);
        }
        System.out.println("Starting KDWP debug agent: " + args);
        try {
            // Wrapping the array in Object[] passes it as the single String[] parameter instead of
            // spreading it as varargs. main runs on the caller's thread, so this returns only
            // after main returns, and any Throwable, including InvocationTargetException, yields
            // false.
            mainMethod.invoke(null, new Object[]{kdwpArgs});
        } catch (Throwable t) {
            if (logger != null) {
                logger.log("Failed to invoke main method of class: " + kdwpClassName, 3);
            }
            t.printStackTrace();
            return false;
        }
        System.out.println("Main method invoked" + mainMethod.getClass());
        return true;
    }

    /**
     * Repeats the invocation with the same arguments; mainMethod stays null until startProxy
     * resolves it, so calling this first fails inside the catch and is only logged.
     */
    public void run() {
        try {
            mainMethod.invoke(kdwpProxyObject, new Object[]{kdwpArgs});
        } catch (Throwable t) {
            if (logger != null) {
                logger.log("Failed to invoke main method of class: " + kdwpClassName, 3);
            }
            t.printStackTrace();
        }
    }
}
