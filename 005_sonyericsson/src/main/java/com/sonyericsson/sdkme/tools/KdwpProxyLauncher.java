/*
 * Loads a jar in its own URLClassLoader, looks up main(String[]) on a named class in it, and calls
 * that method with a proxy command line built from the constructor values. start() must run first
 * because it sets mainMethod and args. run() then calls the same method again with the same
 * arguments, so the proxy can run on another thread. main is a six-argument command-line entry
 * that always uses listen mode.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Class to start up KDWP Proxy in a separate class loader.
 */
public class KdwpProxyLauncher implements Runnable{
	// Make place for 20 args
	private String args[] = new String[20];
	/**
	 * Set only by start(). If run() is called before a successful start(), invoke on null throws,
	 * and the error is caught and logged like any other failure.
	 */
	private Method mainMethod;

	// Input from user
	private String jarPath;
	private String mainClassName;
	private String classPath;
	private boolean listenMode;
	private int listenPort;
	private String debuggerHost;     // host name of debugger - may be null if
	                                 // listenMode is true
	private int debuggerPort;
	private String kvmHost;          // hostname of KVM - may be null in which
	                                 // case 127.0.0.1 is assumed
	private int kvmPort;
	private String verbosity;

    // optional, may be null
	private Logger logger;

    /**
     * This field depends on declaration order: args is already initialised, so args.getClass() is
     * String[].class, and getMethod looks for main(String[]).
     */
    private Class[] argTypes = new Class[] {
            args.getClass()
    };

    private String properties;
    private String deviceName;
	private int argIndex = 0;


    /**
     * verbosity starts as null, so -v is only added after setVerbosity. kvmHost may be null until
     * start() fills in the default.
     */
    public KdwpProxyLauncher(String jarPath, String mainClassName, String classPath, boolean listenMode, int listenPort, String debuggerHost, int debuggerPort, String kvmHost, int kvmPort, Logger logger, String properties, String deviceName) {
        super();
        this.jarPath = jarPath;
        this.mainClassName = mainClassName;
        this.classPath = classPath;
        this.listenMode = listenMode;
        this.listenPort = listenPort;
        this.debuggerHost = debuggerHost;
        this.debuggerPort = debuggerPort;
        this.kvmHost = kvmHost;
        this.kvmPort = kvmPort;
        this.logger = logger;
        this.properties = properties;
        this.deviceName = deviceName;
        this.verbosity = null;
    }

    public static void main(String[] args) {

        // The six arguments are jar, class, class path, listen port, KVM host and KVM port.
        // Debugger host and port are null and -1 because listen mode is always on here.
        if(args.length != 6) {
            System.out.println("Usage: CMD kpd.jar kdp_class class_path IDE_port KVM_host KVM_port");
            return;
        }

        try {
            System.out.println("Launching KdwpProxyLauncher with classpath: " + args[2]);
            System.out.println("All parameters: " + Arrays.toString(args));
            // Args: jar-path main-class-name class-path listen-mode port
            //       debug-host debug-port kvm-host kvm-port
            KdwpProxyLauncher launcher =  new KdwpProxyLauncher(args[0],args[1],args[2],true,Integer.valueOf(args[3]).intValue(),null,-1,args[4],Integer.valueOf(args[5]).intValue(),null,null,null);
            // The boolean result of start() is ignored. A bad port number surfaces as the
            // NumberFormatException caught below.
            launcher.start();
        } catch (NumberFormatException ex) {
            System.out.println("Exception: " + ex);
        }
    }

    /**
     * Sets the verbosity that is passed to the proxy with -v. Takes effect
     * when set before start() is called.
     * @param verbosity the verbosity argument for the proxy
     */
    public final void setVerbosity(String verbosity) {
        this.verbosity = verbosity;
    }

    /**
     * Returns false, after logging and printing the stack trace, if the class loader, the class or
     * main() cannot be obtained, or if the call throws. The call is synchronous, so this returns
     * only when the proxy's main returns.
     */
    public final boolean start(){
        System.out.println("Starting proxy");

        ClassLoader cl;
        // Create ClassLoader
        try {
            URL [] urlArray = new URL[1];
            urlArray[0] = (new File(jarPath)).toURI().toURL();
            cl = new URLClassLoader(urlArray);
        } catch (Exception ex) {
            if(  logger != null ){
                logger.log("Failed to create JarClassLoader using " + jarPath, 3);
            }
            ex.printStackTrace();
            return false;
        }

        System.out.println("Classloader created");

        Class mainClass;
        // Create Main-class in proxy-jar
        try {
            mainClass = cl.loadClass(mainClassName);
        } catch (ClassNotFoundException ex) {
            if(  logger != null ){
                logger.log("Could not find class: " + mainClassName + " inside: " +
                        jarPath, 3);
            }
            ex.printStackTrace();
            return false;
        }

        System.out.println("mainclass created, loaded " + mainClassName + " to " + mainClass);

        // Create main-method of class
        try {
            mainMethod = mainClass.getMethod("main", argTypes);
        } catch (NoSuchMethodException ex) {
            if(  logger != null ){
                logger.log("Could not locate main() method in class: " +
                        mainClassName, 3);
            }
            ex.printStackTrace();
            return false;
        }

        System.out.println("Mainmethod created");

        // The most arguments ever written is 17 (3 for debugger, 3 for -r, 4 for properties, 2 for
        // -v, 1 for -p and 2 for -cp), which fits the 20 slots.
        argIndex = 0;
        // Collect parameters
        if(listenMode) {
            args[argIndex++] = "-l";
            args[argIndex++] = String.valueOf(listenPort);
        } else {
                args[argIndex++] = "-debugger";
                args[argIndex++] = debuggerHost;
                args[argIndex++] = String.valueOf( debuggerPort );
            }
        if(kvmHost==null) {
            kvmHost = "127.0.0.1";
        }
        args[argIndex++] = "-r";
        args[argIndex++] = kvmHost;
        args[argIndex++] = String.valueOf(kvmPort);

        // Properties and device are added only as a pair, so if either is null both are left out.
        if(properties!=null && deviceName!=null) {
            // Append properties if specified
            args[argIndex++] = "-properties";
            args[argIndex++] = properties;
            args[argIndex++] = "-device";
            args[argIndex++] = deviceName;
        }

        if(verbosity!=null) {
            args[argIndex++] = "-v";
            args[argIndex++] = verbosity;
        }

        args[argIndex++] = "-p";
        if(classPath != null) {
            args[argIndex++] = "-cp";
            args[argIndex++] = classPath;
        }

        // Resize array
        String [] argsTmp = new String[argIndex];
        // The arguments are trimmed to argIndex so main receives no trailing nulls. args now
        // points to the trimmed array, which run() reuses.
        System.arraycopy(args, 0, argsTmp, 0, argIndex);
        args = argsTmp;

        // Log command line.
        String commandLine = "";
        for(int i=0;i<args.length;i++) {
            commandLine += args[i] + " ";
        }
        if(  logger != null ){
                logger.log("starting kdwp_proxy " + commandLine , 3);
        }
        System.out.println("Starting KDWP debug agent: " + commandLine);

        try {
             // The receiver is null because main is static. args is wrapped in an Object[] so it
             // arrives as one String[] parameter rather than being spread as separate arguments.
             mainMethod.invoke(null, new Object[] {
                     args
             });
        } catch (Throwable t) {
            if(  logger != null ){
                logger.log("Failed to invoke main method of class: " + mainClassName, 3);
            }
            t.printStackTrace();
            return false;
        }

        System.out.println("Main method invoked" + mainMethod.getClass() );
        return true;
    }

    /**
     * Repeats the invocation from start() with the args and mainMethod that start() prepared. A
     * failure is logged and printed but not reported to the caller.
     */
    public void run() {
        try {
            mainMethod.invoke(null, new Object[] {
                    args
            });
       } catch (Throwable t) {
           if(  logger != null ){
               logger.log("Failed to invoke main method of class: " + mainClassName, 3);
           }
           t.printStackTrace();
           return;
       }
    }
}
