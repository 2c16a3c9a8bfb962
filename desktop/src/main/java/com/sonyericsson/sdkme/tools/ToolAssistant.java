package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.DeviceCommUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.OafErrorMessages;
import com.sonyericsson.sdkme.common.Phone;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.tools.exception.CommandDoesNotExistException;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommandInvalidArgumentsException;
import com.sonyericsson.sdkme.tools.exception.JadJarException;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The ToolAssistant object is a helper class that makes it easier to perform
 * tasks such as:
 * <ul>
 * <li>Checking and assembling commands from command line arguments</li>
 * <li>Making sense of responses from the Device</li>
 * <li>Providing user friendly log messages and command line usage messages.</li>
 * </ul>
 */
public class ToolAssistant implements Serializable {
    /**
     * Used for serialization. Update it every time you change the
     * serializable members of the class.
     */
    private static final long serialVersionUID = 3152366970085760423L;

    /**
     * If an install command takes more than the following time, responses will
     * indicate progress even if progress is the same since the last report.
     * Milliseconds.
     */
    private static final double REPORT_THRESHOLD_TIME = 3000.0;

    /** Used to decide if we log at a high enough priority */
    int logPriority = 0;

    /** The log object we use for logging */
    Logger logger;

    /** Cached configuration properties */
    Properties configProperties = null;

    /** Checks and assembles commands */
    CommandIntelligence ci = null;

    /** Our cache of the strings the user sees on the command line */
    ResourceBundle responseStrings = null;

    /** 
     * Creates a new ToolAssistant with Logger to write to
     * @param logger The logger where to write text.
     */
    public ToolAssistant(Logger logger) {
        this.logger = logger;
        ci = CommandIntelligence.getInstance(logger);
    }

    /** 
     * Creates a new ToolAssistant
     */
    public ToolAssistant() {
        logger = Logger.getLogger();
        ci = CommandIntelligence.getInstance(logger);
    }

    /**
     * Checks whether a command exists and whether it takes the correct number of
     * arguments.
     * @param commandName
     *            the exact name of the command
     * @param args
     *            the arguments of the command. Pass the args the user typed on
     *            the command line for optimum results.
     * @exception CommandException
     *                if the command name does not exist, or the number of args
     *                is wrong
     */
    public void checkCommand(String commandName, List<String> args)
            throws CommandException {
        // Each failure kind becomes a CommandException whose text comes from response-string keys,
        // so what the user sees is set by the strings bundle.
        try {
            ci.checkCommand(commandName, args);
        } catch (CommandDoesNotExistException e) {
            String name = e.getName();
            // The exception may carry no name; the generic no-command text is shown instead.
            if (name == null) {
                name = getResponseString("ejava.nocommand");
            }
            // The status text for code 1 is reused as the prefix, giving "<status 1 text>:
            // <name>".
            throw new CommandException(getResponseString("common.status.1")
                    + ": " + name);
        } catch (CommandInvalidArgumentsException e) {
            int type = e.getType();
            // Type 1 gets the invalid-stream error, then the open command's usage on the next
            // line. Type 2 names the offending file. Every other type shows the usage for the
            // command named in the exception.
            if (type == CommandInvalidArgumentsException.INVALID_STREAM) {
                String error = getResponseString("common.error.stream.invalidstream");
                error = error + "\n";
                error = error + getResponseString("ejava.usage.prefix") + ": ";
                error = error + getResponseString("ejava.usage.open");
                throw new CommandException(error);
            } else if (type == CommandInvalidArgumentsException.INVALID_FILE) {
                String error = getResponseString("common.error.install.invalidfile");
                error = error + ": ";
                error = error + e.getSpecialName();
                throw new CommandException(error);
            } else {
                // Looks up "ejava.usage.<name>", e.g. "ejava.usage.list". getResponseString
                // returns null for a missing key, and that null selects the default usage text.
                String usage = getResponseString("ejava.usage."
                        + e.getName());
                if (usage == null) {
                    usage = getResponseString("ejava.usage.default");
                }
                throw new CommandException(getResponseString("ejava.usage.prefix")
                        + ": " + usage);
            }
        }
    }

    /**
     * Converts a command line into a <code>SimpleNode</code> command.
     * @param args
     *            command name and command arguments.
     * @return the assembled command, or null for an unknown jad/jar error type
     * @throws CommandException
     */
    public SimpleNode assembleCommand(List<String> args) throws CommandException {
        try {
            return ci.assembleCommand(args);
        } catch (CommandInvalidArgumentsException e) {
            int type = e.getType();
            // The raw arguments and exception are logged at priority 3 before being replaced by
            // user text, so these details survive only in the log.
            log("Exception while trying to assemble a command. args="
                    + args + " type=" + type
                    + " CommandInvalidArgumentsException=" + e, 3);

            // Same mapping as in checkCommand; keep the two in step when adding a type.
            if (type == CommandInvalidArgumentsException.INVALID_STREAM) {
                String error = getResponseString("common.error.stream.invalidstream");
                error = error + "\n";
                error = error + getResponseString("ejava.usage.prefix") + ": ";
                error = error + getResponseString("ejava.usage.open");
                throw new CommandException(error);
            } else if (type == CommandInvalidArgumentsException.INVALID_FILE) {
                String error = getResponseString("common.error.install.invalidfile");
                error = error + ": ";
                error = error + e.getSpecialName();
                throw new CommandException(error);
            } else {
                String usage = getResponseString("ejava.usage."
                        + e.getName());
                if (usage == null) {
                    usage = getResponseString("ejava.usage.default");
                }
                throw new CommandException(getResponseString("ejava.usage.prefix")
                        + ": " + usage);
            }
        } catch (JadJarException e) {
            int type = e.getType();
            log("Exception while trying to assemble a command. args="
                    + args + " type=" + type + " JadJarException=" + e,
                    3);

            // Types 0 to 5 each map to one message. Types 4 and 5 also append the exception's
            // extra info after a colon.
            if (type == JadJarException.NO_NAME_IN_JAD) {
                String error = getResponseString("common.error.jad.noname");
                throw new CommandException(error);
            } else if (type == JadJarException.NO_NAME_IN_JAR) {
                String error = getResponseString("common.error.jar.noname");
                throw new CommandException(error);
            } else if (type == JadJarException.JAD_JAR_MISMATCH) {
                String error = getResponseString("common.error.jad.jarmismatch");
                throw new CommandException(error);
            } else if (type == JadJarException.NO_MANIFEST) {
                String error = getResponseString("common.error.jar.nomanifest");
                throw new CommandException(error);
            } else if (type == JadJarException.INVALID_JAD) {
                String error = getResponseString("common.error.jad.invalid")
                        + ": " + e.getExtraInfo();
                throw new CommandException(error);
            } else if (type == JadJarException.INVALID_JAR) {
                String error = getResponseString("common.error.jar.invalid")
                        + ": " + e.getExtraInfo();
                throw new CommandException(error);
            }
        }

        // Reached only for a JadJarException whose type is outside 0 to 5, so callers must handle
        // null.
        return null;
    }

    /**
     * Logs a string to the log object.
     * <p>
     * Note: this method acts as a wrapper around the log(String,int) method of
     * the log object. It is synchronized so that only one thread logs through
     * this ToolAssistant at any one time.
     * 
     * @param message
     *            the string to log.
     * @param priority
     *            the priority of the message.
     */
    public synchronized void log(String message, int priority) {
        logger.log(message, priority);
    }

    /**
     * Sets the logging priority to the log object. This determines what level
     * of logging you want from this ToolAssistant. Note: to make the logging
     * visible on the "screen" you must also set up the underlying Logger
     * properly. <br>
     * 
     * @param p
     *            the priority for the logger
     * @see #setLogPriority(String)
     */
    public void setLogPriority(int p) {
        // Only the Logger's threshold changes; the logPriority field is left as it is.
        logger.setThreshold(p);
    }

    /**
     * Sets the logging priority from its name.
     * 
     * @param ps
     *            the priority (a String)
     * @see #setLogPriority(int)
     */
    public void setLogPriority(String ps) {
        logger.setThreshold(ps);
    }

    /**
     * Returns a handle to the underlying <code>Logger</code> object.
     * @return the logger that was passed to the constructor or the default logger
     * object, if the empty constructor was used.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns the configuration properties, loaded once and cached.
     * @return a map of various properties required for using EJava.
     */
    public Properties getConfiguration() {
        // Loaded from Util on first use and reused afterwards. If Util returns null, nothing is
        // cached and the next call loads again.
        if (configProperties != null) {
            return configProperties;
        }

        configProperties = Util.getConfiguration();

        return configProperties;
    }

    /**
     * Returns the property with the given name.
     * 
     * @param name
     *            the name of the property
     * @return the property corresponding to the given name
     */
    public String getConfigProperty(String name) {
        // Returns null when the property is absent, as Properties.getProperty does.
        return getConfiguration().getProperty(name);
    }

    /**
     * Returns a resource bundle of strings usable to describe the result of API
     * commands.
     * @return a resource bundle of strings usable to describe the result of API
     * commands.
     */
    public ResourceBundle getResponseStrings() {
        // Loaded from Util on first use and reused afterwards; a null result is not cached.
        if (responseStrings != null) {
            return responseStrings;
        }

        responseStrings = Util.getInterfaceStrings();

        return responseStrings;
    }

    /**
     * Get one of the strings returned by getResponseStrings()
     * 
     * @param name
     *            the name of the string to get
     * @return the true string from the map, or null if the string was not found
     */
    public String getResponseString(String name) {
        // A missing key yields null rather than an exception. A caller that appends the result to
        // a StringBuffer then prints the text "null". Only the usage and status lookups test for
        // null.
        try {
            return getResponseStrings().getString(name);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Produces user friendly output describing the response of an about command.
     * @param n the response to the about command
     * @return a user friendly string describing the response of an about
     * command.
     */
    public String formatAbout(SimpleNode n) {
        StringBuffer sb = new StringBuffer();
        Phone p = DeviceCommUtils.parsePhone(n);

        // Phone, profile and config lines always appear in this order, each ending with a newline.
        // The platform line appears only when the phone reports one. The protocol version line
        // always comes last.
        sb.append(getResponseString("common.about.phone"));
        sb.append(": ");
        sb.append(p.getName());
        sb.append("\n");
        sb.append(getResponseString("common.about.profile"));
        sb.append(": ");
        sb.append(p.getProfile());
        sb.append("\n");
        sb.append(getResponseString("common.about.config"));
        sb.append(": ");
        sb.append(p.getConfig());
        sb.append("\n");
        if (p.isJavaPlatformSpecified()) {
            sb.append(getResponseString("common.about.java.platform"));
            sb.append(": ");
            sb.append(p.getJavaPlatform());
            sb.append("\n");
        }
        sb.append(getResponseString("common.about.sdk.protocol.version"));
        sb.append(": ");
        sb.append(p.getSdkProtocolVersion());
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Produces user friendly output describing the response of memory command.
     * @param n the response of an memory command
     * @return a user friendly string describing the response of an memory
     * command.
     */
    public String formatMemory(SimpleNode n) {
        int totalMemory = 0;
        int freeMemory = 0;

        Iterator<SimpleNode> it = n.getChildren();
        while (it.hasNext()) {
            SimpleNode child = it.next();
            // Names match case-insensitively and other children are ignored. A missing child
            // leaves its value at 0, and a repeated one keeps the last value. parseInt throws
            // NumberFormatException if bytes is absent, non-numeric or above 2147483647, e.g.
            // 3000000000 for a 3 GB total.
            if (child.getName().equalsIgnoreCase("free")) {
                freeMemory = Integer.parseInt(child.getAttribute("bytes"));
            } else if (child.getName().equalsIgnoreCase("total")) {
                totalMemory = Integer.parseInt(child.getAttribute("bytes"));
            }
        }
        
        return formatMemory(totalMemory, freeMemory);
    }
    
    /**
     * Formats amount of free and total memory for user friendly output.
     * @param totalMemory Total amount of reported memory
     * @param freeMemory Free amount of reported memory
     * @return String with memory formatted for output
     */
    public String formatMemory(int totalMemory, int freeMemory) {
        StringBuffer sb = new StringBuffer();

        sb.append(getResponseString("common.memory.total"));
        sb.append(": ");
        sb.append(totalMemory);
        sb.append("\n");
        sb.append(getResponseString("common.memory.free"));
        sb.append(": ");
        sb.append(freeMemory);
        sb.append("\n");

        return sb.toString();
    }
    
    /**
     * Creates a user friendly string from the reported memory information.
     * @param previousTotal Previous amount of total reported memory
     * @param currentTotal Current amount of total reported memory
     * @param previousFree Previous amount of free reported memory
     * @param currentFree Current amount of free reported memory
     * @return String with gc memory information formatted for output
     */
    public String formatGc(int previousTotal, int currentTotal, int previousFree, int currentFree) {
        // Values are printed as given, in the parameter order, with no difference computed.
        StringBuffer sb = new StringBuffer();

        sb.append(getResponseString("common.gc.name"));
        sb.append("\n");
        sb.append(getResponseString("common.gc.previous_total"));
        sb.append(": ");
        sb.append(previousTotal);
        sb.append("\n");
        sb.append(getResponseString("common.gc.current_total"));
        sb.append(": ");
        sb.append(currentTotal);
        sb.append("\n");
        sb.append(getResponseString("common.gc.previous_free"));
        sb.append(": ");
        sb.append(previousFree);
        sb.append("\n");
        sb.append(getResponseString("common.gc.current_free"));
        sb.append(": ");
        sb.append(currentFree);
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Method to sort out and present the information from a Midlet in an
     * easy-to-print manner.
     * 
     * @param midlet
     *            - the midlet to print
     * @param details
     *            - if true incorperate full details. If false incorperate short
     *            details
     * @param indentEntries Whether to indent entries
     * 
     * @return - a printable version of the details.
     */
    public String formatMidlet(Midlet midlet, boolean details, boolean indentEntries) {
        StringBuffer sb = new StringBuffer();

        // The detailed form ends without a newline. Each entry point begins with one, so a midlet
        // with no entry points ends right after the RMS value. Callers add their own separators.
        if (details) {
            sb.append(getResponseString("common.midlet.name"));
            sb.append(": ");
            sb.append(midlet.getName());
            sb.append(" (");
            sb.append(getResponseString("common.midlet.id"));
            sb.append(": ");
            sb.append(midlet.getId());
            sb.append(")\n");
            sb.append(getResponseString("common.midlet.version"));
            sb.append(": ");
            sb.append(midlet.getVersion());
            sb.append("\n");
            sb.append(getResponseString("common.midlet.vendor"));
            sb.append(": ");
            sb.append(midlet.getVendor());
            sb.append("\n");
            sb.append(getResponseString("common.midlet.rms"));
            sb.append(": ");
            sb.append(midlet.getRMSBytes());

            Iterator<Midlet.EntryPoint> innerIt = midlet.entryPoints();
            while (innerIt.hasNext()) {
                sb.append("\n");
                Midlet.EntryPoint ep = innerIt.next();
                // The tab only affects entry-point lines, so they nest under the midlet's own
                // lines.
                if (indentEntries) {
                    sb.append("\t");
                }
                sb.append(getResponseString("common.midlet.entry"));
                sb.append(": ");
                sb.append(ep.getId());
                sb.append(" - ");
                sb.append(ep.getName());
            }
        } else {
            sb.append(midlet.getName());
            sb.append(" (");
            sb.append(getResponseString("common.midlet.id"));
            sb.append(": ");
            sb.append(midlet.getId());
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Method to extract relevant information from the midlet portion of a
     * response for the user.
     * 
     * @param n
     *            The response to format to user friendly.
     * @param detailed
     *            If true then include all information. If false short list.
     * @param indentEntries Whether to indent entries
     * @return A string suitable to display to the user.
     */
    public String formatMidlet(SimpleNode n, boolean detailed, boolean indentEntries) {
        Midlet midlet = DeviceCommUtils.parseMidlet(n);
        return formatMidlet(midlet, detailed, indentEntries);
    }

    /**
     * Method to format a list of midlets from a reply.
     * 
     * @param n
     *            - the reply to parse. The reply should be in the form of a
     *            SimpleNode hierarchy with the most upper level node matching
     *            "<code>midlets</code>"
     * 
     * @return - the formatted list of midlets.
     * 
     */
    public String formatMidlets(SimpleNode n) {
        return formatMidlets(n, false);
    }

    /**
     * Method to format a list of midlets from a reply.
     * 
     * @param n
     *            - the reply to parse. The reply should be in the form of a
     *            SimpleNode hierarchy with the most upper level node matching
     *            "<code>midlets</code>"
     * 
     * @return Formatted midlets or a "no midlets installed" message
     * 
     */
    public String formatMidlets(SimpleNode n, boolean details) {
        StringBuffer sb = new StringBuffer();
        List<Midlet> midlets = DeviceCommUtils.parseMidlets(n);

        // An empty list returns the empty-list text alone, with no trailing newline.
        if (midlets.size() < 1) {
            return getResponseString("ejava.midlets.empty");
        }

        Iterator<Midlet> it = midlets.iterator();
        while (it.hasNext()) {
            Midlet m = it.next();
            // Entry points are always indented in this list.
            sb.append(formatMidlet(m, details, true));
            // Detailed blocks are separated by a blank line, short ones by a single newline. The
            // text always ends with the separator.
            sb.append(details ? "\n\n" : "\n");
        }

        return sb.toString();
    }

    /**
     * Method to format an instance for the user.
     * 
     * @param instance
     *            - the instance to format
     * @param details
     *            - if true format details. If false format short details
     * @return - the formatted instance
     */
    public String formatInstance(Instance instance, boolean details) {
        StringBuffer sb = new StringBuffer();
        String id = instance.getId();
        String state = instance.getState();
        Midlet midlet = instance.getMidlet();

        // an unknown state is shown as running
        if (state != null && state.equals("unknown")) {
            state = "running";
        }

        // Without a midlet, only the instance id is printed. Here the midlet's entry points are
        // not indented, unlike in formatMidlets.
        if (midlet != null) {
            sb.append(formatMidlet(midlet, details, false));
            sb.append("\n");
        }
        sb.append(getResponseString("common.instance.id"));
        sb.append(": ");
        sb.append(id);

        // State is shown only in detailed mode and only when present. Both forms end on the last
        // value with no newline.
        if (details) {
            if (state != null) {
                sb.append("\n");
                sb.append(getResponseString("common.instance.state"));
                sb.append(": ");
                sb.append(state);
            }
        }

        return sb.toString();
    }

    /**
     * Method to parse an instance from a response for the user.
     * 
     * @param n
     *            - the response to format. The response should be in the form
     *            of a SimpleNode hierarchy with the most upper level node
     *            matching "<code>instance</code>"
     * @param details
     *            - if true parse details. If false parse short details
     * @return - a formatted string to show to the user.
     */
    public String formatInstance(SimpleNode n, boolean details) {
        Instance instance = DeviceCommUtils.parseInstance(n);
        return formatInstance(instance, details);
    }

    /**
     * Method to format a list of instances for user viewing.
     * 
     * @param n
     *            - the response to format. The response should be in the form
     *            of a SimpleNode hierarchy with the most upper level node
     *            matching "<code>instances</code>"
     * @param details
     *            - if true parse details. If false parse short
     * 
     * @return a formatted list of instances.
     */
    public String formatInstances(SimpleNode n, boolean details) {
        StringBuffer sb = new StringBuffer();
        List<Instance> instances = DeviceCommUtils.parseInstances(n);

        // An empty list returns the empty-list text alone.
        if (instances.size() < 1) {
            return getResponseString("ejava.instances.empty");
        }

        Iterator<Instance> it = instances.iterator();
        while (it.hasNext()) {
            Instance instance = it.next();
            sb.append(formatInstance(instance, details));
            // In both modes, every instance is followed by a blank line.
            sb.append("\n\n");
        }

        return sb.toString();
    }

    /**
     * Short form of formatResponse(SimpleNode, boolean).
     */
    public String formatResponse(SimpleNode rn) {
        return formatResponse(rn, false);
    }

    /**
     * Picks a formatter by the response node's name, ignoring case. The details flag reaches only
     * the midlet, midlets and instances formatters. Unknown names are logged at priority 3
     * together with the raw node, and the node's own toString() is returned.
     */
    public String formatResponse(SimpleNode rn, boolean details) {
        String output = null;
        String name = rn.getName();

        // Lowercasing only changes the name written to the log; every comparison below already
        // ignores case.
        name = name.toLowerCase();

        if ("midlet".equalsIgnoreCase(name)) {
            output = formatMidlet(rn, details, true);
        } else if ("midlets".equalsIgnoreCase(name)) {
            output = formatMidlets(rn, details);
        } else if ("instances".equalsIgnoreCase(name)) {
            output = formatInstances(rn, details);
        } else if ("about".equalsIgnoreCase(name)) {
            output = formatAbout(rn);
        } else if ("memory".equalsIgnoreCase(name)) {
            output = formatMemory(rn);
        } else if ("status".equalsIgnoreCase(name)) {
            output = formatStatus(rn);
        } else if ("storage".equalsIgnoreCase(name)) {
            output = formatStorage(rn);
        } else if ("threads".equalsIgnoreCase(name)) {
            output = formatThreads(rn);
        } else {
            log(
                    "No " + (details ? "[detailed] " : "") + "formatter found for response \"" + name + "\"",
                    3);
            log("Raw response is:", 3);
            log(rn.toString(), 3);
            output = rn.toString();
        }

        return output;
    }

    /**
     * Builds an optional instance line, then the text for the status code, then optional extra
     * info after " -  ".
     */
    public String formatStatus(SimpleNode n) {
        StringBuffer message = new StringBuffer();

        String instance = n.getAttribute("instance");
        if (instance != null && instance.length() > 0) {
            message.append(getResponseString("common.instance.id"));
            message.append(": ");
            message.append(instance);
            message.append("\n");
        }

        String code = n.getAttribute("code");
        // For example, code "1" looks up "common.status.1". An absent code attribute gives the key
        // "common.status.null", which takes the unknown fallback unless such a key exists.
        String responseString = getResponseString("common.status." + code);
        if (responseString == null) {
            // cannot format this error code, fall back
            message.append(getResponseString("common.status.unknown"));
        } else {
            message.append(responseString);
        }

        String info = n.getAttribute("info");
        // The info text is passed through OafErrorMessages before the empty check, so only the
        // returned value decides whether the separator is added.
        info = OafErrorMessages.appendErrorMessage(info);
        if (info != null && info.length() > 0) {
            message.append(" -  ");
            message.append(info);
        }

        return message.toString();
    }

    /**
     * Prints the byte counts as the raw attribute strings, in child order, without parsing them.
     * Unlike formatMemory, no numeric check or size limit applies. A missing attribute prints as
     * "null".
     */
    public String formatStorage(SimpleNode n) {
        StringBuffer sb = new StringBuffer();

        Iterator<SimpleNode> it = n.getChildren();
        while (it.hasNext()) {
            SimpleNode child = it.next();
            if (child.getName().equalsIgnoreCase("free")) {
                sb.append(getResponseString("common.storage.free"));
                sb.append(": ");
                sb.append(child.getAttribute("bytes"));
                sb.append("\n");
            } else if (child.getName().equalsIgnoreCase("total")) {
                sb.append(getResponseString("common.storage.total"));
                sb.append(": ");
                sb.append(child.getAttribute("bytes"));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Prints a header, then one name and state pair per child named thread, matched
     * case-insensitively; other children are skipped.
     */
    public String formatThreads(SimpleNode n) {
        StringBuffer sb = new StringBuffer();

        sb.append(getResponseString("common.threads.name"));
        sb.append(":\n");

        Iterator<SimpleNode> it = n.getChildren();
        while (it.hasNext()) {
            SimpleNode child = it.next();
            if (child.getName().equalsIgnoreCase("thread")) {
                sb.append(child.getAttribute("name"));
                sb.append(", ");
                sb.append(getResponseString("common.threads.state"));
                sb.append(": ");
                sb.append(child.getAttribute("state"));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Polls the listener every 100 ms until it holds a result, reports failure, or the thread is
     * interrupted. In interactive mode, progress is redrawn in place on standard output. The final
     * message is always logged at priority 3.
     */
    public SimpleNode handleInstallCommand(GenericCommandListener listener,
            boolean isInteractive) {
        boolean installStatus = true;

        if (isInteractive) {
            System.out.println(getResponseString("ejava.install.percentdone")
                    + ": ");
        }

        // Progress runs from 0 to 100. Values of 100 or more take the finishing branch.
        double p = 0;
        double lastPercentDone = 0;

        // Starting the clock here means the first forced redraw comes 3 s after the call, even if
        // no progress was reported.
        long lastTime = System.currentTimeMillis();
        long currentTime = 0;

        NumberFormat nf = NumberFormat.getPercentInstance();

        while (listener.getResult() == null && installStatus) {
            p = listener.getPercentDone();

            // -1 signals that the install failed
            if (p == -1.0) {
                installStatus = false;
            } else if (p < 100d) {
                if (isInteractive) {
                    currentTime = System.currentTimeMillis();
                    // Redraw when progress rose, or after more than 3000 ms without a redraw, so a
                    // stalled install still shows it is alive. With the 100 ms sleep, that is
                    // about every 30 polls.
                    if (p > lastPercentDone
                            || (currentTime - lastTime > REPORT_THRESHOLD_TIME)) {
                        // The carriage return goes back to the start of the line, so each value
                        // overwrites the previous one.
                        System.out.print("\r");
                        // The percent formatter expects a fraction: 42.0 becomes 0.42, printed as
                        // 42% in an English locale.
                        System.out.print(nf.format(p / 100));
                        lastPercentDone = p;
                        lastTime = currentTime;
                    }
                }
            } else {
                // p is 100% completed

                if (isInteractive) {
                    System.out.print("\r");
                    System.out.print(getResponseString("ejava.install.finishing"));
                }
            }

            try {
                // Sleeping between polls keeps the loop from spinning.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log("Interrupted waiting for install progress.", 3);
                if (isInteractive) {
                    System.err.println("interrupted waiting for install progress");
                }
                // An interrupt is treated as a failed install and ends the loop.
                installStatus = false;
            }
        }

        String result = null;
        if (installStatus) {
            result = getResponseString("ejava.install.done");
        } else {
            result = getResponseString("Sorry.");
        }
        log(result, 3);
        if (isInteractive) {
            System.out.println(result);
            System.out.println();
        }

        // Read again here because a result may have arrived after the last check. It is null if
        // none did.
        return listener.getResult();
    }
}
