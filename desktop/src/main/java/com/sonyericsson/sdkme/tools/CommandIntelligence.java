/*
 * Turns a command line, given as a list of strings with the command name first, into a SimpleNode
 * request by reflection. The name is lowercased, its first letter is uppercased and "handle" is
 * put in front, and the handler found is the public method with that name that takes one String
 * for each remaining argument. The constructor records the names of the declared handle methods in
 * handlerSet, so checkCommand can tell an unknown command from a known one given the wrong
 * arguments. With no argument, stop, pause, resume, remove and rmsdelete map to their "…all"
 * handlers. Most handlers only build a named node with attributes, while install reads the JAD and
 * JAR into memory, checks them and embeds their bytes as child nodes.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.tools.exception.CommandDoesNotExistException;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommandInvalidArgumentsException;
import com.sonyericsson.sdkme.tools.exception.JadJarException;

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
 * Create or modify this class if there is a need to add a command 
 * when register a new command check first if 
 * there are other commands that you should group to this command.
 */ 
public class CommandIntelligence implements Serializable {

    private static final long serialVersionUID = 8900832551860189612L;
    
    /**
     * Shared by the constructor's scan and by the method names built in assembleCommand and
     * checkCommand, so changing it changes the name every handler must have.
     */
    public static final String METHOD_PREFIX = "handle";
    
    /**
     * Used to fill the parameter-type arrays passed to getMethod, so only handlers whose
     * parameters are all String can be matched.
     */
    Class<? extends String> stringClass = "".getClass();
    
    /**
     * Holds method names only, not signatures, so overloads such as the two handleMidlets collapse
     * into one entry; it proves that a command exists, not that its argument count fits.
     */
    private Set<String> handlerSet;
    
    /**
     * Created lazily by getInstance and then kept for the life of the class.
     */
    private static CommandIntelligence instance = null;
    /**
     * Static, so it is shared by the single instance; log() skips logging while it is null.
     */
    private static Logger logger = null;

    /**
     * getDeclaredMethods returns the methods declared in this class only, private ones included,
     * and each name starting with the prefix is kept.
     */
    private CommandIntelligence(Logger l) {
        this.handlerSet = new HashSet<String>();
        logger = l;
        Method[] methods = this.getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().startsWith(METHOD_PREFIX)) {
                this.handlerSet.add(m.getName());
            }
        }
    }
    
    /**
     * The first call creates the instance with no logger; later calls return the same object.
     */
    public static CommandIntelligence getInstance() {
        if (instance == null) {
            instance = new CommandIntelligence(null);
        }
        return instance;
    }

    /**
     * The first call creates the instance with l; a later call sets the logger only if none is set
     * yet, and never replaces one already present.
     */
    public static CommandIntelligence getInstance(Logger l) {
        if (instance == null) {
            instance = new CommandIntelligence(l);
        } else if (logger == null && l != null) {
            logger = l;
        }
        return instance;
    }
    
    /**
     * args.get(0) is the command name and the other elements are passed in order as String
     * arguments, so args must hold at least the name; e.g. ["start", "3", "1", "p"] invokes
     * handleStart(String, String, String).
     */
    public SimpleNode assembleCommand(List<String> args)
            throws CommandException {

        // Command handlers are named by convention:
        // the prefix "handle", plus the command name, with its first letter
        // in uppercase - eg, midlets = "handle" + "M" + "idlets" = "handleMidlets"
     
        String commandName = args.get(0);
        // Lowercasing first makes lookup case-insensitive: "MIDLETS" and "midlets" both become
        // handleMidlets.
        commandName = commandName.toLowerCase();
        char upperCaseStart = Character.toUpperCase(commandName.charAt(0));
        String methodName = METHOD_PREFIX + upperCaseStart + commandName.substring(1);
        Class<? extends CommandIntelligence> thisClass = this.getClass();
        // One String type for each argument after the name; e.g. ["details", "5"] gives one slot
        // and selects handleDetails(String).
        Class<?>[] argsPlaceholder = new Class[args.size() - 1];
        for (int i = 0; i < argsPlaceholder.length; i++) {
            argsPlaceholder[i] = stringClass;
        }
        Method handlerMethod;
        try {
        	// Special rules for commands with one optional parameter
        	// First check if command is listed and there are zero arguments given, we use that handler
        	if (("stop".equals(commandName)
        			|| "pause".equals(commandName)
        			|| "resume".equals(commandName)
			        || "remove".equals(commandName)
			        || "rmsdelete".equals(commandName))
			    && argsPlaceholder.length == 0) {
        		// With no arguments, one of these five names resolves to its "all" handler, e.g.
        		// "stop" becomes handleStopall, rather than failing the zero-argument lookup.
        		handlerMethod = thisClass.getMethod(methodName + "all");
        	} else { // use normal command
				// getMethod finds only public methods, which every handler is; a name that exists
				// but has a different argument count throws NoSuchMethodException and is reported
				// as invalid arguments, not as an unknown command.
				handlerMethod = thisClass.getMethod(methodName, argsPlaceholder);
        	}
        } catch (NoSuchMethodException e) {
            throw new CommandInvalidArgumentsException(commandName);
        }
        // Copies every element after the name; a list with only the name gives an empty array,
        // which fits a handler with no parameters.
        String[] realArgs = new String[args.size() - 1];
        if (args.size() > 1) {
            int j = 0;
            Iterator<String> it = args.iterator();
            it.next();
            while (it.hasNext()) {
                realArgs[j] = it.next();
                j++;
            }
        }
        Object result = null;
        try {
            // Casting to Object[] makes invoke spread the elements as separate arguments instead
            // of passing the array as a single argument.
            result = handlerMethod.invoke(this, (Object[]) realArgs);
        } catch (IllegalAccessException e) {
            throw new CommandException(e.toString());
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside a handler arrive wrapped, so the cause is unwrapped and a
            // CommandException from a handler reaches the caller unchanged.
            logger.log("Failed to invoke method. " + e, 3);
            Throwable t = e.getTargetException();
            if (t instanceof CommandException) {
                throw (CommandException) t;
            } else if (t instanceof JadJarException) {
                logger.log("Failed to invoke method. Extra:"
                        + ((JadJarException)t).getExtraInfo() 
                        + " type:"
                        + ((JadJarException)t).getType()
                        + " Exception:" + t
                        , 3);
                throw (CommandException) t;
            } else {
                // Any other cause is turned into a CommandException carrying the text of both the
                // wrapper and the cause.
                e.printStackTrace();
                throw new CommandException(e.toString() + ": " + t.toString());
            }
        }
        
        // Every handler returns SimpleNode, so the cast holds for any method this lookup can
        // select.
        return (SimpleNode) result;        
    }

    /**
     * Checks that a handler named "handle" plus the command exists
     * taking args.size() String arguments.
     * Throws an exception (CommandException based) if no match is found
     */
    public void checkCommand(String commandName, List<String> args) 
    throws CommandException {
        
        // A null name is reported as a command that does not exist.
        if (commandName == null) {
            throw new CommandDoesNotExistException(commandName);
        }
        commandName = commandName.toLowerCase();
        char upperCaseStart = Character.toUpperCase(commandName.charAt(0));
        String methodName = METHOD_PREFIX + upperCaseStart + commandName.substring(1);
        
        // The name test comes first, so an unknown command gives CommandDoesNotExistException and
        // a known command with the wrong argument count gives CommandInvalidArgumentsException.
        if (!handlerSet.contains(methodName)) {
            throw new CommandDoesNotExistException(commandName);
        } else {
    	    Class<? extends CommandIntelligence> thisClass = this.getClass();
        	// Unlike assembleCommand, args here excludes the command name, so the slot count is
        	// args.size() itself; e.g. ("stop", []) checks handleStopall, ("stop", ["7"]) checks
        	// handleStop(String) and ("stop", ["*"]) is rejected.
        	Class<?>[] argsPlaceholder = new Class[args.size()];
        	for (int i = 0; i < argsPlaceholder.length; i++) {
            	argsPlaceholder[i] = stringClass;
        	}
        	// Special rules for commands with one optional parameter:
	        // a listed command given the '*' param is rejected
        	boolean optionalParameter = "stop".equals(commandName)
	                || "pause".equals(commandName)
    	            || "resume".equals(commandName)
        	        || "remove".equals(commandName)
            	    || "rmsdelete".equals(commandName);
   	        if (optionalParameter && args.contains("*")) {
   	            // For these commands "*" is refused as an explicit argument. With no argument
   	            // they are checked against their "all" handler, as assembleCommand maps them.
   	            throw new CommandInvalidArgumentsException(commandName);
           	} else {
	   	        try {
	   	            if (optionalParameter && args.isEmpty()) {
	   	                thisClass.getMethod(methodName + "all");
	   	            } else {
	   	                thisClass.getMethod(methodName, argsPlaceholder);
	   	            }
            	} catch (NoSuchMethodException e) {
                	throw new CommandInvalidArgumentsException(commandName);
            	}
        	}
        }
    }
    
    /**
     * The port string is stored as given, with no parsing or range check.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleProxy(String port) {
        SimpleNode sn = new SimpleNode("proxy");
        sn.addAttribute("port", port);
        return sn;
    }    
    
    @SuppressWarnings("unused")
    public SimpleNode handleAbout() {
        return new SimpleNode("about");
    }

    @SuppressWarnings("unused")
    public SimpleNode handleMemory() {
        return new SimpleNode("memory");
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleStorage() {
        return new SimpleNode("storage");
    }
    
    /**
     * Chosen for "midlets" with no argument; the overload below takes one argument and records it
     * as the details attribute.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleMidlets() {
        return new SimpleNode("midlets");
    }

    @SuppressWarnings("unused")
    public SimpleNode handleMidlets(String includeDetails) {
        SimpleNode sn = new SimpleNode("midlets");
        sn.addAttribute("details", includeDetails);
        return sn;
    }
    
    /**
     * The id goes into the midlet attribute unchanged.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleDetails(String id) {
        SimpleNode sn = new SimpleNode("details");
        sn.addAttribute("midlet", id);
        return sn;
    }
    
    /**
     * As with midlets, the argument count picks this overload or the one below, which adds a
     * details attribute.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleInstances() {
        return new SimpleNode("instances");
    }
 
    @SuppressWarnings("unused")
    public SimpleNode handleInstances(String includeDetails) {
        SimpleNode sn = new SimpleNode("instances");
        sn.addAttribute("details", includeDetails);
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleGc() {
        return new SimpleNode("gc");
    }
    
    /**
     * The single argument may name a JAD or a JAR. If its stream opens and parses as a JAD, the
     * JAD's MIDlet-Jar-URL names the JAR and the two-argument form runs with both. If the stream
     * can't be opened or doesn't parse, the name is treated as a JAR with no JAD.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleInstall(String name) throws CommandException {
        
        logger.log("Handle install. name=" + name, 1);

        InputStream is = DeviceCommUtils.resolveStream(name);
        Properties jadProperties = null;
        boolean isJad;
        if (is == null) {
            logger.log("Failed to get inputstream from (" + name +"). A filename should be entered with fully qualified path.", 
                    3);
            isJad = false;
        } else {
            try {
                jadProperties = DeviceCommUtils.readJadIntoProperties(is, logger);
                isJad = true;
            } catch (Exception e){
                isJad = false;
            }
            // Closed after the parse whether or not it succeeded; the two-argument form opens its
            // own streams.
            Util.closeQuietly(is);
        }
        if (isJad) {
            String jarURLString = jadProperties.getProperty("MIDlet-Jar-URL");
            return handleInstall(name, jarURLString);            
        } else {
            return handleInstall(null, name);
        }
    }

    
    /**
     * Steps run in order: file endings, JAD parse, MIDlet-Name from the JAD, JAD bytes, JAR
     * extension, manifest, name match, JAR bytes. The result is an "install" node holding an
     * optional "jad" child, a "jar" child and a "name" attribute, and each child's "size"
     * attribute is the byte count of its data.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleInstall(String jad, String jar) throws CommandException {
        
        logger.log("Install handler: jad="+jad + " jar="+jar, 1);
               
        // Validate the file name endings before reading anything
        checkTheFileEndings(jad, jar);
        
        SimpleNode simpleXMLNode = new SimpleNode("install");
        
        // Stays null if no jad is given
        String midletName = null;
        if (jad != null) {
            // The JAD is opened three times, to parse it, in getValueFromFile and to copy its
            // bytes, because each read uses up its stream.
            InputStream jadIS = DeviceCommUtils.resolveStream(jad); 
            // Just to notice if there is a problem reading the JAD
            try{
                // This parse only validates the file, and its result is discarded. Failure gives
                // JadJarException.INVALID_JAD, the same code as a bad JAD file ending.
                DeviceCommUtils.readJadIntoProperties(jadIS, logger);
                jadIS.close();
            } catch (Exception e){
                Util.closeQuietly(jadIS);
                logger.log("Exception while handling install. Failed to read jad file. Exception="+e, 
                        3);
                JadJarException ex = new JadJarException(JadJarException.INVALID_JAD);
                ex.setExtraInfo(jad);
                throw ex;
            }
        
            // A JAD without a "MIDlet-Name:" line aborts the install with
            // JadJarException.NO_NAME_IN_JAD.
            midletName = getValueFromFile(jad, "MIDlet-Name");
            // getValueFromFile returns null both when the line is missing and on a read error, so
            // either case ends here.
            if (midletName == null) {
                logger.log("Install handler: No midlet name given.(MIDlet-Name).", 
                        3);
                throw new JadJarException(JadJarException.NO_NAME_IN_JAD);
            }
            
            SimpleNode jadNode = new SimpleNode("jad");
            // try to read the jad into memory. 
            jadIS = DeviceCommUtils.resolveStream(jad);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                int b;
                // Copies one byte at a time until read returns -1; e.g. a 1234-byte JAD gives size
                // "1234".
                for (b = jadIS.read(); b != -1; b = jadIS.read()) {
                    os.write((byte)b);
                }
                jadIS.close();
            } catch (IOException e) {
                logger.log("Install handler: Failed to read jad into memory. jad="+jad, 3);
                throw new CommandException(e.toString());
            }
            byte[] jadData = os.toByteArray();
            jadNode.addAttribute("size", Integer.toString(jadData.length));
            jadNode.addData(jadData);
            simpleXMLNode.addChild(jadNode);
        }
        
        // Time for the jar
        // We will need two jar io streams, one for the manifest read and the second one to push the data
        //  over the wire. Midlet name is set from the jad.
        InputStream tjarIS = DeviceCommUtils.resolveStream(jad, jar);
        // The file extension checking
        if (!DeviceCommUtils.getFileExtension(jar).equalsIgnoreCase("jar") &&
                !DeviceCommUtils.getFileExtension(jar).equalsIgnoreCase("zip")) {
            // The extension is compared ignoring case and may be "jar" or "zip", so "app.ZIP"
            // passes while "app.jad" gives INVALID_JAR.
            JadJarException ex = new JadJarException(JadJarException.INVALID_JAR);
            ex.setExtraInfo(jar +" (invalid file extension: " +DeviceCommUtils.getFileExtension(jar)+")");
            logger.log("Install handler: incoming jar has invalid file extension. jar="+jar, 3);
            Util.closeQuietly(tjarIS);
            throw ex;
        }
        JarInputStream jarIS;
        try {
            // JarInputStream looks for the manifest while it is built; a stream that can't be read
            // as a JAR fails here and is reported as INVALID_JAR.
            jarIS = new JarInputStream(tjarIS);
        } catch(Exception e) {
            logger.log("Install handler: Failed to create a jar input stream. jad="+jad+" jar="+jar, 3);
            JadJarException ex = new JadJarException(JadJarException.INVALID_JAR);
            ex.setExtraInfo("Error installing: " + jar +". Message: "+e);
            Util.closeQuietly(tjarIS);
            throw ex;
        }
        Manifest manifest = jarIS.getManifest();
        if (manifest == null) {
            // Without a manifest the JAD name is kept. With no JAD the file name of the jar path
            // is used, e.g. "/apps/game.jar" gives "game.jar", and with no path at all a fixed
            // placeholder name is used.
            if (midletName == null) {
                if (jar != null) {
                    midletName = (new File(jar)).getName();
                    logger.log("Install handler: No manifest was found. Midlet name was taken from jar file name="+midletName, 
                            3);
                } else {
                    midletName = "MIDlet Name";
                    logger.log("Install handler: No manifest was found. Midlet name was set to "+midletName, 
                            3);
                }
            }
        } else {
            Attributes attr = manifest.getMainAttributes();
            String jarMidletName = attr.getValue("MIDlet-Name");
            // A manifest lacking MIDlet-Name is an error, JadJarException.NO_NAME_IN_JAR, even when
            // the JAD already supplied a name.
            if (jarMidletName == null) {
                logger.log("Install handler: No midlet name in manifest was found. Manifest="+manifest, 3);
                Util.closeQuietly(tjarIS);
                throw new JadJarException(JadJarException.NO_NAME_IN_JAR);
            }
            log("Install handler: jad midlet name: "+midletName, 0);
            log("Install handler: jar midlet name: "+jarMidletName, 0);
            // compare
            jarMidletName = jarMidletName.trim();
            if (midletName != null) {
                if (!midletName.equals(jarMidletName)) {
                    log("Install handler: Possible mismatch between midlet name in jad and the jar name.", 3);
                }
            } else {
                midletName = jarMidletName;
            }
        }
        //Jar is read and it's legal! Jad and Jar node can be added
        
        SimpleNode jarNode = new SimpleNode("jar");
        
        // Let's read the jar into the byte[] array, one byte at a time..
        try {
            // The manifest pass has used up part of the stream, so it is closed and the JAR is
            // opened again to copy it whole from the first byte.
            tjarIS.close();
        } catch (IOException e) {
            // done.
        }
        tjarIS = DeviceCommUtils.resolveStream(jad, jar);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {

            int b;
           
            // Reads the whole JAR one byte at a time; jarData.length becomes the size attribute.
            for (b = tjarIS.read(); b != -1; b = tjarIS.read()) {
                os.write((byte)b);
            }
            tjarIS.close();
        } catch (IOException e) {
            log("Install handler: Failed to read jar into memory."+"jad="+jad+" jar="+jar, 3);
            throw new CommandException(e.toString());
        }
        
        byte[] jarData = os.toByteArray();
        jarNode.addAttribute("size", Integer.toString(jarData.length));
        jarNode.addData(jarData);
        simpleXMLNode.addChild(jarNode);
        // By this point midletName is set on every path that didn't throw: from the JAD, from the
        // manifest, from the file name or from the placeholder.
        simpleXMLNode.addAttribute("name", midletName);
        log("Install handler: Returning XMLnode="+simpleXMLNode, 0);
        return simpleXMLNode;
    }

    @SuppressWarnings("unused")
    public SimpleNode handleOpen() throws CommandException {
        return new SimpleNode("open");
    }
    
    /**
     * "*" in the midlet attribute stands for every midlet; checkCommand refuses "*" given as an
     * explicit argument, so this handler is the only way to build that node.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleRemoveall() {
        SimpleNode sn = new SimpleNode("remove");
        sn.addAttribute("midlet", "*");
        return sn;
    }

    /**
     * Chosen when remove has one argument; the id is stored as given.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleRemove(String id) {
        SimpleNode sn = new SimpleNode("remove");
        sn.addAttribute("midlet", id);
        return sn;
    }
    
    /**
     * Built the same way as handleRemoveall, but as an rmsdelete node.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleRmsdeleteall() {
        SimpleNode sn = new SimpleNode("rmsdelete");
        sn.addAttribute("midlet", "*");
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleRmsdelete(String id) {
        SimpleNode sn = new SimpleNode("rmsdelete");
        sn.addAttribute("midlet", id);
        return sn;
    }
    
    /**
     * Two-argument start: no flags, so no profile, debug or other attributes are added.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleStart(String id, String entry) {
        return handleStart(id, entry, null);
    }
    
    /**
     * Each flag letter is tested on its own, ignoring case and order, and unknown letters are
     * ignored; e.g. "pD" renames the node to "profile" and sets both profile and debug to "true".
     */
    @SuppressWarnings("unused")
    public SimpleNode handleStart(String id, String entry, String flags) {
        SimpleNode sn = new SimpleNode("start");
        sn.addAttribute("midlet", id);
        sn.addAttribute("entry", entry);
        if (flags != null) {
            // The rename happens in place, so the midlet and entry attributes stay on the profile
            // node.
            if (flags.indexOf('p') != -1 || flags.indexOf('P') != -1) {
                // this command will profile. profile node is added
                sn.setName("profile");
                sn.addAttribute("profile", "true");                
            }
            if (flags.indexOf('d') != -1 || flags.indexOf('D') != -1) {
                //debug node is added to start
                sn.addAttribute("debug", "true");
            }
            if (flags.indexOf('o') != -1 || flags.indexOf('O') != -1) {
                // on device command logging
                sn.addAttribute("odcl", "true");
            }
            if (flags.indexOf('t') != -1 || flags.indexOf('T') != -1) {
                // trace
                sn.addAttribute("trace", "true");
            }
            if (flags.indexOf('s') != -1 || flags.indexOf('S') != -1) {
                // network log
                sn.addAttribute("sntwk", "true");
            }
            if (flags.indexOf('r') != -1 || flags.indexOf('R') != -1) {
                // remove
                sn.addAttribute("remove", "true");
            }
        }
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleStarttck(String url) {
        SimpleNode sn = new SimpleNode("starttck");
        sn.addAttribute("url", url);
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleStartoldtck(String url) {
        SimpleNode sn = new SimpleNode("startoldtck");
        sn.addAttribute("url", url);
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleBearer(String bearer) {
        SimpleNode sn = new SimpleNode("bearer");
        sn.addAttribute("type", bearer);
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleMonitor() {
        return new SimpleNode("monitor");
    }

    @SuppressWarnings("unused")
    public SimpleNode handleMonitor(String address) {
        SimpleNode sn = new SimpleNode("monitor");
        sn.addAttribute("address", address);
        return sn;
    }
    
    /**
     * Unlike handleStop, the node carries no instance attribute.
     */
    @SuppressWarnings("unused")
    public SimpleNode handleStopall() {
        return new SimpleNode("stop");
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleStop(String id) {
        SimpleNode sn = new SimpleNode("stop");
        sn.addAttribute("instance", id);
        return sn;
    }

    /**
     * Profile midletId entryPointId
     * Fake command, will produce a start command
     * with the p flag
     * @param midletId midlet ID
     * @param entryPointId entry point ID
     * @param ignored not used
     * @return simple xml node
     */
    @SuppressWarnings("unused")
    public SimpleNode handleProfile(String midletId, String entryPointId, String ignored) {
        // The third argument only makes profile take three arguments; e.g. "profile 3 1 x" gives
        // the same node as "start 3 1 p".
        return handleStart(midletId, entryPointId, "p");
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handlePauseall() {
        return new SimpleNode("pause");
    }

    @SuppressWarnings("unused")
    public SimpleNode handlePause(String id) {
        SimpleNode sn = new SimpleNode("pause");
        sn.addAttribute("instance", id);
        return sn;
    }
    
    @SuppressWarnings("unused")
    public SimpleNode handleResumeall() {
        return new SimpleNode("resume");
    }

    @SuppressWarnings("unused")
    public SimpleNode handleResume(String id) {
        SimpleNode sn = new SimpleNode("resume");
        sn.addAttribute("instance", id);
        return sn;
    }
    
    /**
     * Null names are skipped, so a JAR-only install passes. The codes INVALID_JAD and INVALID_JAR
     * match those thrown in handleInstall.
     */
    private void checkTheFileEndings(String jadFileName, String jarFileName) throws CommandException {
        // The JAD is checked before the JAR, so when both names are bad the reported error is
        // INVALID_JAD.
        if (jadFileName != null) {
            JadFileNameEndingChecker checker = new JadFileNameEndingChecker();
            if (!checker.isValid(jadFileName)) {
                JadJarException exceptionToThrow = new JadJarException(JadJarException.INVALID_JAD);
                exceptionToThrow.setExtraInfo(jadFileName);
                logger.log("The jad file doesn't have a correct file ending. jadFileName=" +jadFileName, 3);
                throw exceptionToThrow;
            }
        }
        if (jarFileName != null) {
            JarFileNameEndingChecker checker = new JarFileNameEndingChecker();
            if (!checker.isValid(jarFileName)) {            
                JadJarException exceptionToThrow = new JadJarException(JadJarException.INVALID_JAR);
                exceptionToThrow.setExtraInfo(jarFileName);
                logger.log("The jar file doesn't have a correct file ending. jarFileName=" +jarFileName, 3);
                throw exceptionToThrow;
            }
        }
    }
    
    /**
     * This method returns the value for a property in a file
     * @param fileName file of interest
     * @param propertyName property to be find
     * @return String value of the property
     */
    @SuppressWarnings("deprecation")
    private String getValueFromFile(String fileName, String propertyName) {
        // Reads the file line by line as UTF-8. Each line that starts with propertyName and has
        // ':' after its first character sets retValue to the trimmed text after the first colon,
        // so the last matching line wins; e.g. "MIDlet-Name: Game " gives "Game". Any line that
        // merely begins with the name also matches. Returns null when nothing matches or reading
        // fails.
        BufferedReader r;
        String retValue = null;
        String encoding = "UTF-8";
        char delim = ':';
        try {
        	r = new BufferedReader(new InputStreamReader(DeviceCommUtils.resolveStream(fileName), "UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            log("Encoding error " + ue.toString()
                                + " using " + "UTF-8", 2);
            r = new BufferedReader(new InputStreamReader(DeviceCommUtils.resolveStream(fileName)));            
        }
        try {
	        for (;;) {
	            String s = r.readLine();
	            if (s == null) {
	                break;
	            }
	            if (s.startsWith(propertyName)) {
	                int pos = s.indexOf(delim);
	                if (pos > 0) {
	                    retValue = s.substring(pos + 1).trim();
	                }
	            }
	        }
        } catch (IOException ie) {
            log("getValueFromFile caused "+ie,3);
            return null;
        } finally {
            // The reader is closed whether the loop ends normally or through an IOException.
            Util.closeQuietly(r);
        }
	return retValue;
    }
    
    /**
     * Lets methods log while the static logger is still unset, which is the case after
     * getInstance() with no argument.
     */
    private void log(String msg, int priority) {
        if (logger != null) {
            logger.log(msg, priority);
        }
    }

}
