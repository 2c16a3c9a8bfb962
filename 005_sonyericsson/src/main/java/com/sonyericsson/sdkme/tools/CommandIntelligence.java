package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.tools.errors.CommandArgumentsException;
import com.sonyericsson.sdkme.tools.errors.CommandException;
import com.sonyericsson.sdkme.tools.errors.CommandException2;
import com.sonyericsson.sdkme.tools.errors.InstallException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * CommandIntelligence creates the XmlNode structure for a command and its
 * parameters. This class is implemented with the Singleton
 * pattern so in order to get an instance one has to use
 * the getInstance method.<br>
 * <br>
 * New commands can be added to this class in order to extend the command set.
 * The naming of the commands is important: all the commands need to be named
 * handle[command name](parameters), where the first character of the command
 * name is upper case and the rest is lower case.
 */
public class CommandIntelligence implements Serializable {

    /**
     * Equivalent to String.class; used as the type of every handler parameter during lookup.
     */
    private Class stringClass = (new String()).getClass();
    
    /** List of method names.*/
    private Set handlerNames = new HashSet();

    private static CommandIntelligence instance = null;
    private static Logger logger = null;

     /**
     * Single Constructor for this class. This is private to fulfill
     * the Singleton pattern definition. To get an instance of this class
     * please use the getInstance method.
     *
     * @param _logger the logger to use, may be null
     */
    private CommandIntelligence(Logger _logger) {
    	// The logger is static and shared by the single instance.
    	logger = _logger;
    	Method[] methods = this.getClass().getDeclaredMethods();
    	for (Method method : methods) {
			// Only methods following the handle[Command] naming are recorded; checkCommand uses
			// this set to tell an unknown command from wrong arguments.
			if (method.getName().startsWith("handle")) {
				handlerNames.add(method.getName());
			}
		}
    }

    /**
     * This method will return a pointer to
     * the instance of this class. Using other method of
     * constructing an instance of this class is not
     * possible.
     *
     * @return a pointer to the single instance
     */
	public static CommandIntelligence getInstance() {
        if (instance == null) {
        	instance = new CommandIntelligence(null);
        }
        return instance;
    }

	public static CommandIntelligence getInstanceWithLogger(Logger _logger) {
        if (instance == null) {
        	instance = new CommandIntelligence(_logger);
        } else if (logger == null && _logger != null) {
        	logger = _logger;
        }
        return instance;
    }
	
    /**
     * execute processes the cmd with argument list and returns
     * a XmlNode. <br>
     * <br>
     * execute method can be loaded with arguments like this:
     * <code>
     * List argumentList = new ArrayList();
     * argumentList.add("mycommand");
     * argumentList.add("arg1");
     * argumentList.add("args2");
     * XmlNode node = CommandIntelligence.getInstance().execute(argumentList);
     * </code>
     *
     * @param arguments - the command to process, the first entry should be a command,
     *                    command parameters should follow.
     *
     * @return a XML Node built by the matching handle method.
     *
     * @throws CommandException2 - is thrown if invalid command or invalid parameters.
     */
    public final XmlNode execute(List arguments) throws CommandException2 {
        String cmd = (String) arguments.get(0);
        cmd = cmd.toLowerCase();

        // Any case is accepted: "STOP" and "stop" both become "handleStop". An empty command
        // string throws StringIndexOutOfBoundsException here, and an empty list already throws at
        // get(0).
        String cmdName = "handle" + Character.toUpperCase(cmd.charAt(0)) + cmd.substring(1);
        Class src = this.getClass();

        //arguments should all be strings.
        Class[] parameters = new Class[arguments.size() - 1];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = this.stringClass;
        }

        Method cmdMethod = null;
        try {
            if ("stop".equals(cmd) || "pause".equals(cmd) || "resume".equals(cmd) || "remove".equals(cmd) || "rmsdelete".equals(cmd)) {
                if (parameters.length == 0) {
                    // With no arguments these five commands map to their "all" variant, e.g.
                    // "stop" becomes handleStopall and "rmsdelete" becomes handleRmsdeleteall.
                    cmdMethod = src.getMethod(cmdName + "all");
                } else {
                    cmdMethod = src.getMethod(cmdName, parameters);
                }
            } else {
                cmdMethod = src.getMethod(cmdName, parameters);
            }
        } catch (NoSuchMethodException e) {
            throw new CommandArgumentsException(cmd);
        }

        String[] args = new String[arguments.size() - 1];
        if (arguments.size() > 1) {
            int i = 0;
            Iterator argsIt = arguments.iterator();
            argsIt.next(); //disregard the first entry it is the name
            while (argsIt.hasNext()) {
                // Arguments after the command must be Strings; any other element throws
                // ClassCastException.
                args[i] = (String) argsIt.next();
                i++;
            }
        }
        XmlNode result = null;
        try {
            // The cast to Object[] spreads the strings over the handler's parameters instead of
            // passing the array as one argument.
            result = (XmlNode) cmdMethod.invoke(this, (Object[]) args);
        } catch (IllegalAccessException ex) {
            throw new CommandException2(ex.toString());
        } catch (InvocationTargetException ex) {
        	logMessage("Failed to invoke method. " + ex, 3);            
            // Reflection wraps whatever the handler threw, so it is unwrapped here to keep its own
            // type and details for the caller.
            Throwable toThrow = ex.getTargetException();
            if (toThrow instanceof CommandException2) {
                throw (CommandException2)toThrow;
            } else if (toThrow instanceof InstallException) {
				logMessage("Failed to invoke method. Extra:" + ((InstallException)toThrow).getExtra() + " type:" + ((InstallException)toThrow).getType() + " Exception:" + toThrow, 3);                
				throw (CommandException2)toThrow;
            } else {
            	ex.printStackTrace();
                throw new CommandException2(ex.toString() + ": " + toThrow.toString());
            }
        }

        if (result != null) {
            return result;
        }
        return null;
    }

    /**
     * Checks that a handle method exists for the command and its arguments.
     * @param cmd
     * @param cmdArgs
     * @throws CommandException
     * @throws CommandArgumentsException
     */
    public final void checkCommand(String cmd, List cmdArgs) throws CommandException, CommandArgumentsException {
        if (cmd == null) {
            throw new CommandException(null);
        }
        cmd = cmd.toLowerCase();
        String cmdName = "handle" + Character.toUpperCase(cmd.charAt(0)) + cmd.substring(1);
        // The name set holds each overloaded name once, so it only tells whether a command exists;
        // a wrong number of arguments is caught by the lookup below and reported as
        // CommandArgumentsException rather than CommandException.
        if (!handlerNames.contains(cmdName)) {
			throw new CommandException(cmd);
        }
        Class src = this.getClass();

        //arguments should all be strings.
        Class[] parameters = new Class[cmdArgs.size()];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = this.stringClass;
        }

        Method cmdMethod = null;
        try {
            if ("stop".equals(cmd) || "pause".equals(cmd) || "resume".equals(cmd) || "remove".equals(cmd) || "rmsdelete".equals(cmd)) {
                // An explicit "*" is refused, so the wildcard is reached only through the
                // argument-free "all" handlers. With no arguments the "all" variant is looked
                // up, as in execute.
                if (cmdArgs.contains("*")) {
                	throw new CommandArgumentsException(cmd);
                } else if (parameters.length == 0) {
                    cmdMethod = src.getMethod(cmdName + "all");
                } else {
                    cmdMethod = src.getMethod(cmdName, parameters);
                }
            } else {
                cmdMethod = src.getMethod(cmdName, parameters);
            }
        } catch (NoSuchMethodException e) {
            throw new CommandArgumentsException(cmd);
        }
    }

    /**
     * java <-> jxme proxy.
     *
     * @param port port number
     *
     * @return xml-reply
     */
    public XmlNode handleProxy(String port) {
        XmlNode node = new XmlNode("proxy");
        node.setAttribute("port", port);
        return node;
    }


    /**
     * Vm information.
     *
     * @return xml-reply
     */
    public XmlNode handleAbout() {
        return new XmlNode("about");
    }

    /**
     * Memory information.
     *
     * @return xml-reply
     */
    public XmlNode handleMemory() {
        return new XmlNode("memory");
    }

    /**
     * Storage information.
     *
     * @return xml-reply
     */
    public XmlNode handleStorage() {
        return new XmlNode("storage");
    }

    /**
     * List of installed midlet suites.
     *
     * @return xml-reply
     */
    public XmlNode handleMidlets() {
        return new XmlNode("midlets");
    }

    /**
     * List of installed midlet suites.
     * 
     * @param details level of details
     *
     * @return xml-reply
     */
    public XmlNode handleMidlets(String details) {
        XmlNode node = new XmlNode("midlets");
        node.setAttribute("details", details);
        return node;
    }

    /**
     * List of installed midlets.
     *
     * @param midlet midlet's id
     *
     * @return xml-reply
     */
    public XmlNode handleDetails(String midlet) {
        XmlNode node = new XmlNode("details");
        node.setAttribute("midlet", midlet);
        return node;
	}

    /**
     * List of running midlets.
     *
     * @return xml-reply
     */
    public XmlNode handleInstances() {
        return new XmlNode("instances");
    }

    /**
     * List of running midlets.
     * 
     * @param details level of details
     *
     * @return xml-reply
     */
    public XmlNode handleInstances(String details) {
        XmlNode node = new XmlNode("instances");
        node.setAttribute("details", details);
        return node;
	}

    /**
     * Run garbage collector.
     *
     * @return xml-reply
     */
    public XmlNode handleGc() {
        return new XmlNode("gc");
    }
    
	/**
	 * Install from a single file. If the file can be read as a jad, the jar
	 * named in its MIDlet-Jar-URL is installed with it, otherwise the file is
	 * installed as a jar.
	 *
	 * @param fileName jad or jar file
	 *
	 * @return xml-reply
	 */
	public XmlNode handleInstall(String fileName) {
    	logMessage("Handle install. name=" + fileName, 1);
    	InputStream in = CommonUtils.openResource(null, fileName);
		Properties jadProperties = null;
		boolean gotProperties;
    	if (in == null) {
            logMessage("Failed to get inputstream from (" + fileName + "). " +
                    "A filename should be entered with fully qualified path.", 3);
            gotProperties = false;
    	} else {
    		try {
    			// Reading a jar as a jad throws, so any failure here means the file is treated as
    			// a jar and installed without a jad.
    			jadProperties = CommonUtils.readJad(in, logger);
    			gotProperties = true;
    		} catch (Exception e) {
    			//we get also here if we try open jar archive. so need to ignore.
    			gotProperties = false;
    		}
    		try {
    			in.close();
    		} catch (IOException e) {}
    	}
		if (gotProperties) {
			// The jar location is taken from the jad's MIDlet-Jar-URL entry.
			return handleInstall(fileName, jadProperties.getProperty("MIDlet-Jar-URL"));
		}
		return handleInstall(null, fileName);
    }

    /**
     * Install given midlet.
     *
     * @param jad URL of jad
     * @param jar URL of jar
     *
     * @return xml-reply
     */
    public XmlNode handleInstall(String jad, String jar) {
        try {
    	logMessage("Install handler: jad=" + jad + " jar=" + jar, 1);
    	String jarName = jar;
    	String jadName = jad;
    	
    	//Make sure to have the correct file extensions in place.
    	if ((jadName != null) && (!(new JadFormat()).matchesExtension(jadName))) {
    		InstallException ie = new InstallException(4);
            ie.setExtra(jadName);
            
    		logMessage("The jad file doesn't have a correct file ending. " +
    		"jadFileName=" + jadName, 3);

    		throw ie;
    	}
    	
    	if (jarName != null) {
	    	if (!(new ArchiveExtensions()).matchesExtension(jarName)) {
		    	InstallException ie = new InstallException(5);
	            ie.setExtra(jarName);

	            logMessage("The jar file doesn't have a correct file ending. " +
		    			"jarFileName=" + jarName, 3);
	    		
	            throw ie;
	    	}    		
    	}

        XmlNode node = new XmlNode("install");
        String midletName = null;
        InputStream is = null;
        
        if (jad != null) {
        	is = CommonUtils.openResource(null, jad);
	        try {
				// Parsed only to check that the jad is readable; the stream is consumed, so the
				// name lookup and the byte copy below each open the file again.
				CommonUtils.readJad(is, logger);
		        is.close();
			} catch (Exception e) {
				try {
					if (is != null) is.close();
				} catch (IOException ioe) {}
				logMessage("Exception while handling install. Failed to read jad file. Exception=" + e,
	                	3);
				InstallException ie = new InstallException(4);
	            ie.setExtra(jad);
	    		throw ie;
			}

	        // Any line starting with "MIDlet-Name" counts, and the last such line wins.
	        String tmpStr = readPropertyValue(jad, "MIDlet-Name");
	
	        if (tmpStr == null) {
				logMessage("Install handler: No midlet name given.(MIDlet-Name).",
						3);
				throw new InstallException(0);
	        }
	
	        midletName = tmpStr;
	
	        XmlNode jadxml = new XmlNode("jad");
	
	        is = CommonUtils.openResource(null, jad);
	
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        try {
	        	int c = is.read();
	        	while (c != -1) {
	        		baos.write((byte)c);
	        		c = is.read();
	        	}
	        	is.close();
	        } catch (IOException ioe) {
				logMessage("Install handler: Failed to read jad into memory. jad=" + jad, 3);
	            throw new CommandException2(ioe.toString());
	        }
	
	        byte[] jadbytes = baos.toByteArray();
	        // Same rule as for the jar: a 1234-byte jad gives size="1234".
	        jadxml.setAttribute("size", Integer.toString(jadbytes.length));
	        jadxml.appendContent(jadbytes);
	
	        node.addChild(jadxml);
        
        }
        
        is = CommonUtils.openResource(jad, jar);
        // The check ignores case, so "game.JAR" and "game.Zip" pass.
        if (!CommonUtils.getExtension(jar).equalsIgnoreCase("jar") &&
        		!CommonUtils.getExtension(jar).equalsIgnoreCase("zip")) {
        	InstallException ie = new InstallException(5);
        	ie.setExtra(jar + " (invalid file extension: " + CommonUtils.getExtension(jar) + ")");
        	logMessage("Install handler: incoming jar has invalid file extension. jar=" + jar, 3);
        	throw ie;
        }
        JarInputStream jis = null;
        try {
        	jis = new JarInputStream(is);
        } catch (Exception e) {
        	logMessage("Install handler: Failed to create a jar input stream. jad=" + 
        			jad + " jar=" + jar, 3);
        	InstallException ie = new InstallException(5);
        	ie.setExtra("Error installing: " + jar + ". Message: " + e);
    		throw ie;
        }
        // JarInputStream consumes the stream while reading the manifest, which is why the jar is
        // closed and opened again before its raw bytes are copied.
        Manifest mf = jis.getManifest();

        if (mf == null) {
        	// Without a manifest the jad name is kept; failing that the jar's file name is used,
        	// e.g. "/tmp/apps/game.jar" gives "game.jar".
        	if (midletName == null) {
        		if (jar != null) {
        			midletName = new File(jar).getName();
        			logMessage("Install handler: No manifest was found. Midlet name was taken from jar file " +
        					"name=" + midletName, 3);
        		} else {
        			midletName = "MIDlet Name"; //Default...
        			logMessage("Install handler: No manifest was found. Midlet name was set to " +
        					midletName, 3);
        		}
        	}
        }
        else {
            Attributes atts = mf.getMainAttributes();

            String midletNameJar = atts.getValue("MIDlet-Name");

            // A manifest without MIDlet-Name fails the install even when the jad supplied a name.
            if (midletNameJar == null) {
				logMessage("Install handler: No midlet name in manifest was found." +
                			" Manifest=" + mf, 3);

				throw new InstallException(1);
            }
            logMessage("Install handler: jad midlet name: " + midletName, 0);
            logMessage("Install handler: jar midlet name: " + midletNameJar, 0);
            midletNameJar = midletNameJar.trim();

            // The jad name wins; a differing manifest name is only logged.
            if (midletName != null) {
                if (!midletName.equals(midletNameJar)) {
                    logMessage("Install handler: Possible mismatch between midlet name in jad " +
                            "and the jar name.", 3);
                }
            } else {
                midletName = midletNameJar;
            }
        }
        
        XmlNode jarxml = new XmlNode("jar");

        try {
        	is.close();
        } catch (IOException e) {}

		is = CommonUtils.openResource(jad, jar);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
        	int c = is.read();
        	while (c != -1) {	
	        		baos.write((byte)c);
	        		c = is.read();
        	}
        	is.close();
        } catch (IOException ioe) {
			logMessage("Install handler: Failed to read jar into memory." +
            				"jad=" + jad + " jar=" + jar, 3);
            throw new CommandException2(ioe.toString());
        }
        
		byte[] jarbytes = baos.toByteArray();
        // The size is the byte count of the copied content, e.g. a 2048-byte jar gives
        // size="2048".
        jarxml.setAttribute("size", Integer.toString(jarbytes.length));
        jarxml.appendContent(jarbytes);

        node.addChild(jarxml);
        node.setAttribute("name", midletName);

        logMessage("Install handler: Returning XMLnode=" + node, 0);
        return node;
        } catch (Throwable undeclared) {
            // The body can raise checked InstallException and CommandException2 though none is
            // declared; rethrow passes them on unchanged, and execute receives them as the target
            // of an InvocationTargetException.
            throw rethrow(undeclared);
        }
    }

    /**
     * Open midlet provisioning dialog.
     *
     * @return xml-reply
     */
    public XmlNode handleOpen() {
        return new XmlNode("open");
    }

    /**
     * Remove all midlet suites.
     *
     * @return xml-reply
     */
    public XmlNode handleRemoveall() {
        XmlNode node = new XmlNode("remove");
        // "*" stands for all midlets; this handler is the only source of it, since checkCommand
        // refuses "*" as an argument.
        node.setAttribute("midlet", "*");
        return node;
    }

    /**
     * Remove midlet suite.
     *
     * @param midlet midlet's id
     *
     * @return xml-reply
     */
    public XmlNode handleRemove(String midlet) {
        XmlNode node = new XmlNode("remove");
        node.setAttribute("midlet", midlet);
        return node;
	}
  
	public XmlNode handleRmsdeleteall() {
		XmlNode node = new XmlNode("rmsdelete");
		node.setAttribute("midlet", "*");
		return node;
	}
	public XmlNode handleRmsdelete(String midlet) {
		XmlNode node = new XmlNode("rmsdelete");
		node.setAttribute("midlet", midlet);
		return node;
	}

    /**
     * Start given midlet.
     *
     * @param midlet midlet's id
     * @param entry entry number
     *
     * @return xml-reply
     */
    public XmlNode handleStart(String midlet, String entry) {
        return handleStart(midlet, entry, null);
    }

    /**
     * Start given midlet.
     *
     * @param midlet midlet's id
     * @param entry entry number
     * @param flags optional flag characters, upper and lower case allowed:
     * <PRE>
     * p or P - profile (the node tag becomes "profile")
     * d or D - debug
     * o or O - odcl
     * t or T - trace
     * s or S - sntwk
     * r or R - remove
     * </PRE>
     *
     * @return xml-reply
     */
    public XmlNode handleStart(String midlet, String entry, String flags) {
        XmlNode node = new XmlNode("start");
        node.setAttribute("midlet", midlet);
        node.setAttribute("entry", entry);

        // Flags may appear in any order and case, and unknown characters are ignored; "pd" gives
        // tag "profile" with both profile and debug set to "true".
        if (flags != null) {
            if (flags.indexOf('p') != -1 || flags.indexOf('P') != -1) {
                node.setTag("profile");
                node.setAttribute("profile", "true");
            }
            if (flags.indexOf('d') != -1 || flags.indexOf('D') != -1) {
                node.setAttribute("debug", "true");
            }
            if (flags.indexOf('o') != -1 || flags.indexOf('O') != -1) {
                node.setAttribute("odcl", "true");
            }
            if (flags.indexOf('t') != -1 || flags.indexOf('T') != -1) {
                node.setAttribute("trace", "true");
            }
            if (flags.indexOf('s') != -1 || flags.indexOf('S') != -1) {
                node.setAttribute("sntwk", "true");
            }
            if (flags.indexOf('r') != -1 || flags.indexOf('R') != -1) {
                node.setAttribute("remove", "true");
            }
        }
        return node;
    }
    
    
    /**
     * Start TCK.
     *
     * @param url TCK url
     *
     * @return xml-reply
     */
	public XmlNode handleStarttck(String url) {
		XmlNode node = new XmlNode("starttck");
		node.setAttribute("url", url);
		return node;
	}
	/**
     * Start OLD TCK.
     *
     * @param url TCK url
     *
     * @return xml-reply
     */
	public XmlNode handleStartoldtck(String url) {
		XmlNode node = new XmlNode("startoldtck");
		node.setAttribute("url", url);
		return node;
	}

	/*
	 * Remote control commands
	 */

	public XmlNode handleBearer(String type) {
		XmlNode node = new XmlNode("bearer");
		node.setAttribute("type", type);
		return node;
	}

	public XmlNode handleMonitor() {
		return new XmlNode("monitor");
	}
	public XmlNode handleMonitor(String address) {
		XmlNode node = new XmlNode("monitor");
		node.setAttribute("address", address);
		return node;
	}

	
    /**
     * Stop all midlets.
     *
     * @return xml-reply
     */
    public XmlNode handleStopall() {
        return new XmlNode("stop");
    }

    /**
     * Stop given midlet.
     *
     * @param instance instance port number
     *
     * @return xml-reply
     */
    public XmlNode handleStop(String instance) {
        XmlNode node = new XmlNode("stop");
        node.setAttribute("instance", instance);
        return node;
	}

    /**
     * Start given midlet with profiling.
     *
     * @param midlet midlet's id
     * @param entry entry number
     * @param profiler not used
     *
     * @return xml-reply
     */
    public XmlNode handleProfile(String midlet, String entry, String profiler) {
        // The third argument is ignored; it only gives this command its three-argument form.
        return handleStart(midlet, entry, "p");
    }

    /**
     * Pause all midlets.
     *
     * @return xml-reply
     */
    public XmlNode handlePauseall() {
        return new XmlNode("pause");
    }

    /**
     * Pause given midlet.
     *
     * @param instance instance port number
     *
     * @return xml-reply
     */
    public XmlNode handlePause(String instance) {
        XmlNode node = new XmlNode("pause");
        node.setAttribute("instance", instance);
        return node;
	}

    /**
     * Resume all midlets.
     *
     * @return xml-reply
     */
    public XmlNode handleResumeall() {
        return new XmlNode("resume");
    }

    /**
     * Resume given midlet.
     *
     * @param midlet instance port number
     *
     * @return xml-reply
     */
    public XmlNode handleResume(String midlet) {
        XmlNode node = new XmlNode("resume");
        node.setAttribute("instance", midlet);
        return node;
	}


    /**
     * Read property. If the property occurs more than once, the last value is used.
     *
     * @param file jad or jam file
     * @param property property name
     *
     * @return property value or null
     */
    private String readPropertyValue(String file, String property) {
        String value = null;
        BufferedReader dis = null;
        try {
            dis = new BufferedReader(new InputStreamReader(CommonUtils.openResource(null, file), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logMessage("Encoding error " + e.toString() + " using " + "UTF-8", 2);
            // Falls back to the platform's default charset.
            dis = new BufferedReader(new InputStreamReader(CommonUtils.openResource(null, file)));
        }
        try {
            String tmpStr;
            while ((tmpStr = dis.readLine()) != null) {
                // A prefix match: any line beginning with the property name matches, and the last
                // match overwrites earlier ones. The value is everything after the first colon,
                // trimmed, so "MIDlet-Name: Game " gives "Game".
                if (tmpStr.startsWith(property)) {
                    int fp = tmpStr.indexOf(':');
                    if (fp > 0) {
                        value = tmpStr.substring(fp + 1).trim();
                    }
                }
            }
            return value;
        } catch (IOException e2) {
            logMessage("getValueFromFile caused " + e2, 3);
            return null;
        } finally {
            try {
                dis.close();
            } catch (IOException e3) {}
        }
    }

     /**
      * log String at the given level to logger
      * @param text - the string that should be logged.
      * @param level - the log level
      */
    private static void logMessage(String text, int level) {
        // Logging is skipped while no logger has been set.
        if (logger != null) {
            logger.log(text, level);
        }
    }

    /** Rethrows the given throwable without the need to declare it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so a checked exception leaves here without being
        // declared. The method never returns normally; its RuntimeException return type only lets
        // callers write "throw rethrow(x)".
        throw (T) thrown;
    }
    
}
