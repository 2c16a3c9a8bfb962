/*
 * Loads a class from a jar through a new URLClassLoader, looks up its static main(String[]) by
 * reflection, builds an argument array from the settings given to the constructor, and invokes
 * that main. The command-line main takes six arguments and always uses local mode, with no logger,
 * properties file or device name. startProxy must run before run(), because run() reuses the
 * mainMethod and trimmed args that startProxy sets. The target field is never assigned here, so
 * run() calls main with a null receiver, which reflection accepts for a static method.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public class KdwpProxyLauncher implements Runnable {

    private int kvmPort;
    private String kvmHost;
    private int idePort;
    private int debuggerPort;
    private String debuggerHost;
    private String jarPath; 
    private String mainClassName;
    private String classPathArg;
    private boolean localMode;
    private String verboseLevel;
    private Logger logger;
    private Method mainMethod;
    private Object target;
    private String propertiesPath;
    private String deviceName;
    
    /**
     * Scratch buffer of 20 slots. The most startProxy fills is 15: remote mode gives 3 (-debugger
     * host port), then 3 (-r host port), 4 (properties and device), 2 (-v), 1 (-p) and 2 (-cp).
     */
    private String[] args = new String[20];
    /**
     * Parameter signature String[] used to find main(String[]).
     */
    private Class[] argTypes = new Class[] { args.getClass() };

    /**
     * Number of filled slots in args; startProxy resets it to 0 before filling.
     */
    private int argCount = 0;

    public KdwpProxyLauncher(String jarPath,
                             String mainClassName,
                             String classPathArg,
                             boolean localMode,
                             int idePort,
                             String debuggerHost,
                             int debuggerPort,
                             String kvmHost,
                             int kvmPort,
                             Logger logger, 
                             String propertiesPath,
                             String deviceName) {
        this.jarPath = jarPath;
        this.mainClassName = mainClassName;
        this.classPathArg = classPathArg;
        this.localMode = localMode;
        this.idePort = idePort;
        this.debuggerHost = debuggerHost;
        this.debuggerPort = debuggerPort;
        this.kvmHost = kvmHost;
        this.kvmPort = kvmPort;
        this.logger = logger;
        this.propertiesPath = propertiesPath;
        this.deviceName = deviceName;
        verboseLevel = null;
    }

    public static void main(String[] args) {
        
        // Requires exactly six arguments: jar, main class, classpath, IDE port, KVM host, KVM
        // port.
        if (args.length != 6) {
            System.out.println("Usage: CMD kpd.jar kdp_class class_path IDE_port KVM_host KVM_port");
            return;
        }
        
        try {
        	System.out.println("Launching KdwpProxyLauncher with classpath: "
        			+ args[2]);
        	System.out.println("All parameters: " + Arrays.asList(args));
        	
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, which is
            // caught below and printed.
            KdwpProxyLauncher proxy =
                new KdwpProxyLauncher(args[0], args[1], args[2], true, Integer.valueOf(args[3]), 
                                      null, -1, args[4], Integer.valueOf(args[5]), null,
                                      null, null);
            proxy.startProxy();
        } catch (NumberFormatException nfe) {
        	System.out.println("Exception: " + nfe);
            return;
        }
    }
    
    /**
     * The cast holds for the loader startProxy creates. Closing releases the jar; this is only
     * reached when loading the class or finding main fails.
     */
    private static void closeLoader(ClassLoader loader) {
        try {
            ((URLClassLoader) loader).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void setVerbose(String verboseLevel) {
        this.verboseLevel = verboseLevel;
    }
    
    public final boolean startProxy() {
    	
        System.out.println("Starting proxy");
        
        ClassLoader classLoader = null;
        try {
            // Any failure building the URL or loader is logged when a logger exists, and the
            // method returns false.
            URL[] urls = { new File(jarPath).toURL() };
            classLoader = new URLClassLoader(urls);
        } catch (Exception e) {
            if (logger != null) {
                logger.log("Failed to create JarClassLoader using " + jarPath,
                       3);
            }
            e.printStackTrace();
            return false;
        }
        System.out.println("Classloader created");
        
        Class mainClass = null;
        try {
            mainClass = classLoader.loadClass(mainClassName);
        } catch (ClassNotFoundException cnfe) {
            if (logger != null) {
                logger.log("Could not find class: " + mainClassName + 
                       " inside: " + jarPath, 3);
            }
            cnfe.printStackTrace();
            closeLoader(classLoader);
            return false;
        }
        System.out.println("mainclass created, loaded " +
        		mainClassName + " to " + mainClass);
        
        try {
            mainMethod = mainClass.getMethod("main", argTypes);
        } catch (NoSuchMethodException nsme) {
            if (logger != null) {
                logger.log("Could not locate main() method in class: " +
                       mainClassName, 3);
            }
            nsme.printStackTrace();
            closeLoader(classLoader);
            return false;
        }
        System.out.println("Mainmethod created");
        // Build the command line passed to the debug agent
        this.argCount = 0;
        // Local mode passes "-l idePort"; otherwise "-debugger debuggerHost debuggerPort".
        if(this.localMode) {
            args[this.argCount++] = "-l";
            args[this.argCount++] = String.valueOf(this.idePort);
        } else {
            args[this.argCount++] = "-debugger";
            args[this.argCount++] = this.debuggerHost;
            args[this.argCount++] = String.valueOf(this.debuggerPort);
        }
        
        // Set the kvm host and port, if none was set
        // we use default
        if(kvmHost == null)
        	kvmHost = "127.0.0.1";
        
        args[this.argCount++] = "-r";
        args[this.argCount++] = kvmHost;
        args[this.argCount++] = String.valueOf(kvmPort);


        // Pass the properties file and the device name
        if(this.propertiesPath != null && this.deviceName != null) {
            // These four entries are added only when both the properties path and the device name
            // are non-null.
            args[this.argCount++] = "-properties";
            args[this.argCount++] = this.propertiesPath;
            args[this.argCount++] = "-device";
            args[this.argCount++] = this.deviceName;
        }
        
        // Set the loglevel for the proxylauncher
        if(verboseLevel != null) {
            args[this.argCount++] = "-v";
            args[this.argCount++] = verboseLevel;
        }
        
        // The -p flag is always passed
        args[argCount++] = "-p";
        
        // Check to see if a classpath is to be set
        if(classPathArg != null) {
            args[this.argCount++] = "-cp";
            args[this.argCount++] = this.classPathArg;
        }

        String[] tmpArgs = new String[argCount];
        for( int i = 0; i < this.argCount; i++ ) {
            tmpArgs[i] = args[i];
        }
        this.args = tmpArgs;
        
        // Space-joined copy of the arguments, kept only for the log and console; it ends with a
        // space.
        String commandLine = "";
        for(int i = 0; i < args.length; i++) {
            commandLine += args[i] + " ";
        }
        
        if (logger != null) {
            logger.log("starting kdwp_proxy " + commandLine, 3);
        }
        System.out.println("Starting KDWP debug agent: " + commandLine);
        
        try {
            // main runs on the calling thread, so startProxy returns only after main returns or
            // throws. An exception thrown by main arrives wrapped in InvocationTargetException and
            // is caught as a Throwable.
            mainMethod.invoke(null, new Object[] {args});
        } catch (Throwable t) {
            if (logger != null) {
                logger.log("Failed to invoke main method of class: " +
                       mainClassName, 3);
            }
            t.printStackTrace();
            return false;
        }
        System.out.println("Main method invoked" + mainMethod.getClass());
        return true;
    }
    
    /**
     * Repeats startProxy's invocation for use on a Thread. If startProxy has not succeeded first,
     * mainMethod is null and the resulting exception is caught, logged and printed.
     */
    public final void run() {
        try {
            mainMethod.invoke(target, new Object[] {args});
        } catch (Throwable t) {
            if (logger != null) {
                logger.log("Failed to invoke main method of class: " +
                       mainClassName, 3);
            }
            t.printStackTrace();
        }
    }
    
}
