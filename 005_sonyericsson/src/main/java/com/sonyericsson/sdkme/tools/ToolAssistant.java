package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.CommonUtils;
import com.sonyericsson.sdkme.common.ErrorMessages;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.ProxyInfo;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.tools.errors.CommandArgumentsException;
import com.sonyericsson.sdkme.tools.errors.CommandException;
import com.sonyericsson.sdkme.tools.errors.CommandFailedException;
import com.sonyericsson.sdkme.tools.errors.InstallException;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Class with general assistance-type methods.
 */
public class ToolAssistant implements Serializable {

    /**
     * Shared with the CommandIntelligence created in the constructor, so both write to the same
     * log.
     */
    Logger logger;

    /**
     * Filled on the first getConfiguration() call and reused after that.
     */
    private Properties configuration = null;

    /**
     * Command execution bean.
     */
    private CommandIntelligence commandIntelligence = null;

    /** The default resource bundle for the ToolAssistant class */
    private ResourceBundle resourceBundle = null;

    /**
     * Constructor
     */
    public ToolAssistant() {
        logger = Logger.getLogger();
        // The command bean gets this class's logger, so its messages go to the same place as
        // log().
        commandIntelligence = CommandIntelligence.getInstanceWithLogger(logger);
    }

    /**
     * Attempt to run a REPL command.
     * On success, will complete without exception.
     * On failure, will throw a CommandFailedException with a more readable message.
     * @param cmd The command string.
     * @param args The arguments to the command.
     * @throws CommandFailedException The run command failed.
     */
    public final void runCommand(String cmd, List args) throws CommandFailedException {
        // Every failure branch below ends in a throw, so returning normally means checkCommand
        // raised nothing.
        try {
            commandIntelligence.checkCommand(cmd, args);
        } catch (CommandException e) {
            String msg = e.getDetail();
            // A CommandException may carry no detail; the generic no-command text is used instead.
            if (msg == null) {
                msg = getMessage("ejava.nocommand");
            }
            throw new CommandFailedException(getMessage("common.status.1") + ": " + msg);
        } catch (CommandArgumentsException e) {
            /* If type is none, there is some generic issue, use the usage to decode it. */
            int type = e.getType();
            String msg = null;

            /* Decode some known types. */
            if (type == 1) {
                msg = getMessage("common.error.stream.invalidstream") + "\n"
                    + getMessage("ejava.usage.prefix") + ": ";
                msg += getMessage("ejava.usage.open");
                throw new CommandFailedException(msg);
            } else if (type == 2) {
                msg = getMessage("common.error.install.invalidfile") + ": " + (String) null;
                throw new CommandFailedException(msg);
            } else {
                // The usage name picks the key, e.g. usage "open" looks up "ejava.usage.open".
                msg = getMessage("ejava.usage." + e.getUsage());
            }
            // getMessage returns null for a missing key, so an unknown usage falls back to the
            // default usage text.
            if (msg == null) {
                msg = getMessage("ejava.usage.default");
            }
            throw new CommandFailedException(getMessage("ejava.usage.prefix") + ": " + msg);
        }
    }

    /**
     * Attempt to run a REPL command with the passed in args.
     * <P>
     * On success, will complete without exception
     * and return the XmlNode which may be null.
     * <P>
     * On failure, will throw a CommandFailedException with a more readable message.
     * @param args The command and arguments to run.
     * @throws CommandFailedException The run command failed.
     */
    public final XmlNode runCommandWithArgs(List args) throws CommandFailedException {
        try {
            // A successful command may return null.
            return commandIntelligence.execute(args);
        } catch (CommandArgumentsException e) {
            /* If type is none, there is some generic issue, use the usage to decode it. */
            int type = e.getType();
            String msg = null;
            // The raw exception is logged before it is turned into a localized message, so the
            // original type and args stay in the log.
            log("Exception while trying to assemble a command. args=" + args + " type="
                + type + " CommandInvalidArgumentsException=" + e, 3);

            /* Decode some known types. */
            if (type == 1) {
                msg = getMessage("common.error.stream.invalidstream") + "\n"
                    + getMessage("ejava.usage.prefix") + ": ";
                msg += getMessage("ejava.usage.open");
                throw new CommandFailedException(msg);
            } else if (type == 2) {
                msg = getMessage("common.error.install.invalidfile") + ": " + (String) null;
                throw new CommandFailedException(msg);
            } else {
                msg = getMessage("ejava.usage." + e.getUsage());
            }
            if (msg == null) {
                msg = getMessage("ejava.usage.default");
            }
            throw new CommandFailedException(getMessage("ejava.usage.prefix") + ": " + msg);
        } catch (InstallException e) {
            /* If JadJarException type is none,
             * there is some generic issue, use the usage to decode it.
             */
            int type = e.getReason();
            // Reasons 0 to 5 map to fixed message keys, and only 4 and 5 append the exception
            // detail. Any other reason is swallowed and the method returns null, the same value a
            // successful command with no response gives.
            log("Exception while trying to assemble a command. args=" + args + " type="
                + type + " JadJarException=" + e, 3);
            String msg = null;

            /* Decode some known types. */
            if (type == 0) {
                msg = getMessage("common.error.jad.noname");
                throw new CommandFailedException(msg);
            } else if (type == 1) {
                msg = getMessage("common.error.jar.noname");
                throw new CommandFailedException(msg);
            } else if (type == 2) {
                msg = getMessage("common.error.jad.jarmismatch");
                throw new CommandFailedException(msg);
            } else if (type == 3) {
                msg = getMessage("common.error.jar.nomanifest");
                throw new CommandFailedException(msg);
            } else if (type == 4) {
                msg = getMessage("common.error.jad.invalid") + ": " + e.getDetail();
                throw new CommandFailedException(msg);
            } else if (type == 5) {
                msg = getMessage("common.error.jar.invalid") + ": " + e.getDetail();
                throw new CommandFailedException(msg);
            } else {
                // unknown reasons give no response
                return null;
            }
        }
    }

    /**
     * Synchronized so that concurrent callers on one instance log one at a time.
     */
    public final synchronized void log(String message, int level) {
        logger.log(message, level);
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Properties getConfiguration() {
        if (configuration != null) {
            return configuration;
        }
        // Loaded once; later calls return the same cached Properties object.
        configuration = Util.getConfiguration();
        return configuration;
    }

    public final String getConfigProperty(String propname) {
        return getConfiguration().getProperty(propname);
    }

    public final String getMessage(String key) {
        try {
            // The bundle is fetched on the first lookup and kept for later calls.
            return (resourceBundle != null ? resourceBundle
                            : (resourceBundle = Util.getInterfaceStrings()))
                    .getString(key);
        } catch (MissingResourceException e) {
            // A missing key gives null instead of an exception, and callers test for null to pick
            // a fallback key.
            return null;
        }
    }

    /**
     * Format an about response for output. Localize as necessary.
     */
    public String formatAbout(XmlNode node) {
        // Each field goes on its own line ending in "\n", with its label taken from the message
        // bundle.
        StringBuffer sb = new StringBuffer();
        ProxyInfo info = CommonUtils.parseAboutInfo(node);

        sb.append(getMessage("common.about.phone"));
        sb.append(": ");
        sb.append(info.getName());
        sb.append("\n");
        sb.append(getMessage("common.about.profile"));
        sb.append(": ");
        sb.append(info.getDescription());
        sb.append("\n");
        sb.append(getMessage("common.about.config"));
        sb.append(": ");
        sb.append(info.getPath());
        sb.append("\n");

        // The platform line appears only when a host is present. The other four lines are always
        // written.
        if (info.hasHost()) {
            sb.append(getMessage("common.about.java.platform"));
            sb.append(": ");
            sb.append(info.getHost());
            sb.append("\n");
        }
        sb.append(getMessage("common.about.sdk.protocol.version"));
        sb.append(": ");
        sb.append(info.getLevel());
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Format a memory response for output.
     * @param node -- the XmlNode returned by the memory command.
     * @return the memory information formatted for the console.
     */
    public String formatMemory(XmlNode node) {
        int total = 0;
        int free = 0;
        // Tags are matched without regard to case. A value stays 0 if its child is absent, and a
        // repeated tag overwrites the earlier value.
        Iterator children = node.childIterator();
        while (children.hasNext()) {
            XmlNode cnode = (XmlNode) children.next();
            if (cnode.getTag().equalsIgnoreCase("free")) {
                // parseInt throws NumberFormatException for a non-numeric value or one outside the
                // int range.
                free = Integer.parseInt(cnode.getAttribute("bytes"));

            } else if (cnode.getTag().equalsIgnoreCase("total")) {
                total = Integer.parseInt(cnode.getAttribute("bytes"));
            }
        }
        return formatMemoryValues(total, free);
    }

    /**
     * Format given memory values for output. Localize as necessary.
     * @param total total memory in bytes.
     * @param free free memory in bytes.
     * @return string with formatted information.
     */
    public final String formatMemoryValues(int total, int free) {
        // Plain byte counts without grouping, e.g. total 1048576 and free 524288 give "<total>:
        // 1048576\n<free>: 524288\n".
        StringBuffer sb = new StringBuffer();
        sb.append(getMessage("common.memory.total"));
        sb.append(": ");
        sb.append(total);
        sb.append("\n");
        sb.append(getMessage("common.memory.free"));
        sb.append(": ");
        sb.append(free);
        sb.append("\n");
        return sb.toString();
     }

    /**
     * Local common function to format a Suite
     * @param midlet the Suite to be formatted
     * @param verbose true if detailed display desired
     * @param asPartOfSuite true to indent the entry lines with a tab
     * @return string with suite details.
     */
    private String formatMidlet(Suite midlet,
                                boolean verbose, boolean asPartOfSuite) {
        // asPartOfSuite only changes the indentation of the entry lines in verbose mode; terse
        // output ignores it.
        StringBuffer sb = new StringBuffer();
        if (verbose) {
            // --- do detailed display
            sb.append(getMessage("common.midlet.name"));
            sb.append(": ");
            sb.append(midlet.getName());
            sb.append(" (");
            sb.append(getMessage("common.midlet.id"));
            sb.append(": ");
            sb.append(midlet.getVendor());
            sb.append(")\n");

            sb.append(getMessage("common.midlet.version"));
            sb.append(": ");
            sb.append(midlet.getJarUrl());
            sb.append("\n");

            sb.append(getMessage("common.midlet.vendor"));
            sb.append(": ");
            sb.append(midlet.getJadUrl());
            sb.append("\n");

            sb.append(getMessage("common.midlet.rms"));
            sb.append(": ");
            sb.append(midlet.getStatus());

            // Each entry line is preceded by "\n", so the result never ends in a newline and
            // callers add their own separator.
            for (Iterator i = midlet.entryIterator(); i.hasNext();) {
                sb.append("\n");
                MidletEntry e = (MidletEntry) i.next();
                if (asPartOfSuite) {
                    sb.append("\t");
                }
                sb.append(getMessage("common.midlet.entry"));
                sb.append(": ");
                sb.append(e.key);
                sb.append(" - ");
                sb.append(e.name);
            }
        } else {
            // --- do terse display
            sb.append(midlet.getName());
            sb.append(" (");
            sb.append(getMessage("common.midlet.id"));
            sb.append(": ");
            sb.append(midlet.getVendor());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Format midlets response for output. Localize as necessary.
     * @param node The response XmlNode with the midlet list.
     * @return string with  formatted for console output.
     */
    public String formatMidlets(XmlNode node) {
        return formatMidletList(node, false);
    }

    /**
     * Format a list of Suite information from the given XmlNode.
     * @param node -- the XmlNode representing the list of midlet info
     * @param verbose true if detailed info desired, false if brief info
     * @return the list information formatted for the console
     */
    private String formatMidletList(XmlNode node, boolean verbose) {
        StringBuffer sb = new StringBuffer();
        List suites = CommonUtils.parseMidlets(node);
        // An empty list returns only the empty-list message, with no trailing newline.
        if (suites.size() < 1) {
            return getMessage("ejava.midlets.empty");
        }
        for (Iterator i = suites.iterator(); i.hasNext();) {
            Suite midlet = (Suite) i.next();

            // --- leave ready for the next midlet
            sb.append(formatMidlet(midlet, verbose, true));
            // Verbose blocks span several lines, so a blank line separates suites; terse ones take
            // one line each.
            if (verbose) {
                sb.append("\n\n");
            } else {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Format response for output. Localize as necessary.
     * @param node -- the response XmlNode
     * @return string with formatted REPL response
     */
    public String formatResponse(XmlNode node) {
        return formatResponseByType(node, false);
    }

    /**
     * Format a response tag based on the REPL tag content and localization.
     * Unknown tags, will return the XML as a string.
     * @param node -- the REPL xml node (e.g. response to run a command)
     * @param verbose true if more detail is desired
     * @return the formatted response for the console
     */
    public final String formatResponseByType(XmlNode node, boolean verbose) {
        String rc = null;
        // Lower-cased for the log message; the comparisons below ignore case anyway.
        String ll = node.getTag().toLowerCase();
        if ("midlet".equalsIgnoreCase(ll)) {
            // A single midlet is formatted with its entries indented, the same as inside a list.
            rc = formatMidlet(CommonUtils.parseMidlet(node), verbose, true);
        } else if ("midlets".equalsIgnoreCase(ll)) {
            rc = formatMidletList(node, verbose);
        } else if ("instances".equalsIgnoreCase(ll)) {
            rc  = formatInstanceList(node, verbose);
        } else if ("about".equalsIgnoreCase(ll)) {
            rc = formatAbout(node);
        } else if ("memory".equalsIgnoreCase(ll)) {
            rc = formatMemory(node);
        } else if ("status".equalsIgnoreCase(ll)) {
            rc = formatStatus(node);
        } else if ("storage".equalsIgnoreCase(ll)) {
            rc = formatStorage(node);
        } else if ("threads".equalsIgnoreCase(ll)) {
            rc = formatThreads(node);
        } else {
            // Unknown tags are logged at level 3 and returned as raw XML, so every response still
            // gives some output.
            log("No " + (verbose ? "[detailed] " : "") + "formatter found for response \""
                    + ll + "\"", 3);
            log("Raw response is:", 3);
            log(node.toString(), 3);
            rc = node.toString();
        }
        return rc;
    }

    /**
     * Format a list of instances.
     * @param node the XmlNode with the instance list to be formatted
     * @param verbose flag indicating if detailed view desired
     * @return string with the instance list information represented 
     */
    private String formatInstanceList(XmlNode node, boolean verbose) {
        String rc = null;
        StringBuffer sb = new StringBuffer();
        List midlets = CommonUtils.parseInstances(node);
        // No instances gives only the empty-instances message.
        if (midlets.size() < 1) {
            return getMessage("ejava.instances.empty");
        }
        for (Iterator i = midlets.iterator(); i.hasNext();) {
            // --- prepare as individual midlet info
            MidletInstance midlet = (MidletInstance) i.next();
            sb.append(formatMidlet(midlet, verbose));
            // Every instance, including the last, is followed by a blank line.
            sb.append("\n\n");
        }
        rc = sb.toString();
        return rc;
    }


    /**
     * Format a single midlet from the given MidletInstance.
     * @param midlet -- the MidletInstance to be formatted
     * @param verbose true if detailed info desired, false if brief info
     * @return the string with midlet information formatted for the console
     */
    private String formatMidlet(MidletInstance midlet, boolean verbose) {
        StringBuffer sb = new StringBuffer();

        // --- output optional lines if info exists
        String instance = midlet.getId();
        String state = midlet.getState();
        // The parent suite is printed first, with unindented entries, when one is present.
        Suite parent = midlet.getSuite();
        // --- if we got unknown, make it running
        if ((state != null) && state.equals("unknown")) {
            state = "running";
        }

        // reformat and output the parent suite if it exists
        if (parent != null) {
            sb.append(formatMidlet(parent, verbose, false));
            sb.append("\n");
        }

        // --- do detailed display
        sb.append(getMessage("common.instance.id"));
        sb.append(": ");
        sb.append(instance);

        // The state line appears only in verbose mode, and only when the state is known.
        if (verbose && (state != null)) {
            sb.append("\n");
            sb.append(getMessage("common.instance.state"));
            sb.append(": ");
            sb.append(state);
        }
        return sb.toString();
    }

    /**
     * Format a status reply based on REPL status tag and
     * any localized error message.
     * @param node the XmlNode to be formatted for console output
     * @return the formatted console string
     */
    public String formatStatus(XmlNode node) {
        StringBuffer sb = new StringBuffer();

        String instance = node.getAttribute("instance");
        // The instance line is skipped when the attribute is missing or empty.
        if ((instance != null) && (instance.length() > 0)) {
            sb.append(getMessage("common.instance.id"));
            sb.append(": ");
            sb.append(instance);
            sb.append("\n");
        }

        String code = node.getAttribute("code");
        // The status code picks the key, e.g. code "1" looks up "common.status.1". A code with no
        // key falls back to the unknown-status text.
        String status = getMessage("common.status." + code);
        if (status == null) {
            sb.append(getMessage("common.status.unknown"));
        } else {
            sb.append(status);
        }

        // --- check if there is an error info
        String info = node.getAttribute("info");
        // The info is appended only if the decorated text is non-null and non-empty.
        if (((info = ErrorMessages.decorateErrorMessage(info)) != null)
                && (!info.isEmpty())) {
            sb.append(" -  ");
            sb.append(info);
        }

        return sb.toString();
    }

    /**
     * Format given storage information.
     * @param node the XmlNode of storage information
     * @return string with formatted console output
     */
    public String formatStorage(XmlNode node) {
        StringBuffer sb = new StringBuffer();
        Iterator children = node.childIterator();
        while (children.hasNext()) {
            XmlNode cnode = (XmlNode) children.next();
            if (cnode.getTag().equalsIgnoreCase("free")) {
                sb.append(getMessage("common.storage.free"));
                sb.append(": ");
                // The value is appended as text without parsing, unlike formatMemory, so a
                // non-numeric value cannot throw here.
                sb.append(cnode.getAttribute("bytes"));
                sb.append("\n");
            } else if (cnode.getTag().equalsIgnoreCase("total")) {
                sb.append(getMessage("common.storage.total"));
                sb.append(": ");
                sb.append(cnode.getAttribute("bytes"));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Format threads response for output. Localize as necessary.
     * @param node -- the response xmlnode
     * @return String with formatted thread info.
     */
    public String formatThreads(XmlNode node) {
        StringBuffer sb = new StringBuffer();
        sb.append(getMessage("common.threads.name"));
        sb.append(":\n");
        Iterator children = node.childIterator();
        while (children.hasNext()) {
            XmlNode cnode = (XmlNode) children.next();
            // Only thread children are listed; any other tags are skipped.
            if (cnode.getTag().equalsIgnoreCase("thread")) {
                sb.append(cnode.getAttribute("name"));
                sb.append(", ");
                sb.append(getMessage("common.threads.state"));
                sb.append(": ");
                sb.append(cnode.getAttribute("state"));
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Sit here until a JAD/JAR install has completed or failed, optionally printing
     * percent done as we loop.
     */
    public final XmlNode waitForInstall(ProgressTracker progressTracker, boolean verbose) {
        // Becomes false when the tracker reports -1 or the wait is interrupted; the loop stops
        // then even without a result.
        boolean result = true;
        if (verbose) {
            // Printed once; the progress value then keeps rewriting the next line.
            System.out.println(getMessage("ejava.install.percentdone") + ": ");
        }

        double progres = 0.0;
        long ptime = System.currentTimeMillis();
        double percent = 0.0;
        NumberFormat format = NumberFormat.getPercentInstance();

        // --- loop until server tells us it's done, or loss of connection
        while ((progressTracker.getResult() == null) && result) {
            double tmpnum = progressTracker.getProgress();
            if (tmpnum == -1) {
                result = false;
            } else if (tmpnum < 100) {
                if (verbose) { 
                    long ctime = System.currentTimeMillis();
                    // --- print on progress, or at least every 3 seconds
                    if ((tmpnum > percent) || ((ctime - ptime) > 3000)) {
                        // "\r" returns to the start of the line so each value replaces the last.
                        System.out.print("\r");
                        // Progress runs from 0 to 100 and the percent format expects a fraction,
                        // e.g. 42 becomes 0.42, shown as "42%".
                        System.out.print(format.format(tmpnum / 100));
                        percent = tmpnum;
                        ptime = ctime;
                     }
                }
            } else {
                // At 100 or above the finishing text is shown on every poll until a result
                // arrives.
                if (verbose) {
                    System.out.print("\r");
                    System.out.print(getMessage("ejava.install.finishing"));
                }
            }
            try {
                // The tracker is polled every 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log("Interrupted waiting for install progress.", 3);
                if (verbose) {
                    System.err.println("interrupted waiting for install progress");
                }
                result = false;
            }
        }

        // --- finish message
        String msg = null;
        if (result) {
            msg = getMessage("ejava.install.done");
        } else {
            msg = getMessage("Sorry.");
        }
        log(msg, 3);
        if (verbose) {
            System.out.println(msg);
            System.out.println();
        }

        // May be null when the loop ended on -1 or an interrupt.
        return progressTracker.getResult();
    }

}
