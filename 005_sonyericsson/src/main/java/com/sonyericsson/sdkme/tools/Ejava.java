/*
 * Runs the ejava command-line tool, which splits its arguments into flags, one command name and
 * parameters. processFlags turns the flags into a ToolOptions object held in the flags field, and
 * runCommand2 has ToolAssistant validate the command. main then sends the command to one of four
 * paths: open (runOpen and StreamDumper copy the emulator output stream to the console), install
 * (runInstall waits on a ProgressTracker), monitor (ResourceMonitorController), or anything else
 * through CommandInterpreter in dispatchCommand. The flags field is read by printMessage,
 * dispatchCommand and runOpen, so it must be assigned before they rely on its values, and most
 * failures end the process with System.exit(1).
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.resourcemonitor.ResourceMonitorController;
import com.sonyericsson.sdkme.tools.errors.CommandException2;
import com.sonyericsson.sdkme.tools.errors.CommandException3;
import com.sonyericsson.sdkme.tools.errors.InstallException2;
import com.sonyericsson.sdkme.tools.symbolmapper.MapFileParser;
import com.sonyericsson.sdkme.tools.symbolmapper.MappedSymbol;
import com.sonyericsson.sdkme.tools.symbolmapper.MapperVisitor;
import com.sonyericsson.sdkme.tools.symbolmapper.SymbolTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Main launcher class.
 */
public class Ejava {
    /* helpers */
    ToolAssistant assistant = null;
    CommandInterpreter commandRunner = null;

    /* local data */
    private ToolOptions flags;
    private ResourceMonitorController resourceMonitor;

    /**
     * A NumberFormatException from reading the ejavatool.loglevel property is swallowed, so
     * construction goes on. The CommandInterpreter is built on the same ToolAssistant that main
     * and the other methods use for logging and messages.
     */
    public Ejava() {
        String logfile = Util.getConfiguration().getProperty(
                "logfile.ejavatool");
        try {
            Logger.stringToThresholdLevel(Util.getConfiguration().getProperty(
                    "ejavatool.loglevel"), 0);
        } catch (NumberFormatException er) {
        }

        assistant = new ToolAssistant();
        commandRunner = new CommandInterpreter(assistant);
    }

    public static void main(String[] cmdLine) {
        Ejava controller = new Ejava();
        controller.assistant.log("Starting ejava with " + cmdLine.length
                + " parameters:", 3);
        for (int i = 0; i < cmdLine.length; i++) {
            controller.assistant.log("Param[" + i + "] = " + cmdLine[i],
                    3);
        }

        // With no arguments, the usage text is printed and the process exits with status 1 before
        // anything else runs.
        if (cmdLine.length <= 0) {
            System.out.println(controller.assistant
                    .getMessage("ejava.usage"));
            System.exit(1);
        }

        /* divide the command line into flags and parameters */
        String command = null;
        List parameters = new LinkedList();
        List flags = new ArrayList();
        boolean scanningFlags = true;
        // Any argument starting with "-" counts as a flag, wherever it appears. The first other
        // argument is the command, and the rest are parameters in order. Example: "-xml install
        // a.jad -noprompt" gives flags [-xml, -noprompt], command install and parameters [a.jad].
        for (int i = 0; i < cmdLine.length; i++) {
            if (cmdLine[i].startsWith("-")) {
                /* it's a flag */
                flags.add(cmdLine[i]);
            } else if (scanningFlags) {
                /* it's the command name */
                command = cmdLine[i];
                scanningFlags = false;
            } else {
                parameters.add(cmdLine[i]);
            }
        }

        /*
         * 1. interpret the EJAVA flags 2. validate the command
         */
        controller.flags = controller.processFlags(flags);
        // Flags are handled before the command is checked, so -?, -sdkhome and unknown flags end
        // the process even for a bad command. An invalid command then exits with status 1 here.
        controller.runCommand2(command, parameters);

        // execute "open"
        if (command.equalsIgnoreCase("open")) {
            // With -o, processFlags has already set quiet and started open on a background thread.
            // Asking for open again therefore prints an error and exits with status 1; without -o,
            // open runs in this thread.
            if (controller.flags.quiet) {
                String msg = controller.assistant
                        .getMessage("ejava.open.and.open.error");
                System.out.println(msg);
                System.out.println();
                System.exit(1);
                return;
            }
            controller.runOpen(false);
            return;
        }
        // execute "install"
        if (command.equalsIgnoreCase("install")) {
            controller.runInstall(parameters, controller.flags);
            return;
        }

        // start the resource monitor
        if (command.equalsIgnoreCase("monitor") && parameters.size() == 0) {
            // monitor with no parameters starts the resource monitor, and an IOException is only
            // logged. With exactly one parameter it goes through dispatchCommand, and with two or
            // more nothing further happens.
            controller.assistant.log("EJava: new ResourceMonitorControllerImpl()", 2);
            controller.resourceMonitor = new ResourceMonitorController();
            try {
                controller.assistant.log("EJava: startResourceMonitor()", 2);
                controller.resourceMonitor.startResourceMonitor2();
            } catch (IOException er) {
                controller.assistant.log("EJava: startResourceMonitor() " + er.getMessage(), 2);
            }
        } else {
            if (command.equalsIgnoreCase("monitor") && parameters.size() == 1) {
                controller.assistant.log("EJava: runCommand()", 2);
                try {
                    controller.dispatchCommand(command, parameters);
                } catch (Exception er) {
                    controller.assistant.log("EJava: runCommand() " + er.getMessage(), 2);
                }
            } else if (!command.equalsIgnoreCase("monitor")) {
                /*check for the checkSignature flag*/
                if(command.equalsIgnoreCase("midlets")) {
                    // For midlets and instances, a first parameter equal to "false" in any case
                    // turns checkSignature off and any other value turns it on. With no parameter,
                    // the ToolOptions default is kept, and the parameter is still passed on to
                    // dispatchCommand.
                    if(!parameters.isEmpty()) {
                        String checkSignature = (String)parameters.get(0);
                        controller.flags.checkSignature = !checkSignature.equalsIgnoreCase("false");
                    }
                } else if(command.equalsIgnoreCase("instances")) {
                    if(!parameters.isEmpty()) {
                        String checkSignature = (String)parameters.get(0);
                        controller.flags.checkSignature = !checkSignature.equalsIgnoreCase("false");
                    }
                }

                controller.dispatchCommand(command, parameters);
            }
        }
    }

    /**
     * Validates the command name through ToolAssistant only; the command is not executed here. A
     * CommandException2 prints its message and exits with status 1.
     */
    private void runCommand2(String command, List parameters) {
        try {
            assistant.runCommand(command, parameters);
            assistant.log("valid command: " + command, 2);
        } catch (CommandException2 er) {
            assistant.log("invalid command: " + command, 2);
            printMessage(er.getMessage(), false);
            System.exit(1);
        }
    }

    /*
     * Sets the internal flags of this controller, based on the command line
     * options. Known flags are: -? (help), -verbose, -sdkhome (print the SDK
     * home and exit), -xml (print the raw xml response), -noprompt,
     * -m=[map filename] (map file used by open for the address/symbol
     * translation) and -o (run open in the background).
     */
    private ToolOptions processFlags(List flags) {
        // Each recognised flag is removed from the list, and the while(remove) loops drop repeats
        // too. Anything still in the list at the end is unknown and ends the process.
        assistant.log("Processing of EJAVA flags start", 1);

        /*
         * 1: Init the default value
         */

        ToolOptions settings = new ToolOptions(this);

        /* 2: Interpret the flags */
        if (flags.contains("-?")) {
            while (flags.remove("-?"));

            // -? prints help, valid flags and valid commands, then exits with status 0 before any
            // other flag is looked at.
            printMessage(assistant.getMessage("ejava.help") + "\n",
                    false);
            printMessage(assistant.getMessage("ejava.validflags")
                    + "\n", false);
            printMessage(assistant.getMessage("ejava.validcommands"),
                    false);
            System.exit(0);
        }

        // -verbose sets dryRun, which lowers the logger threshold to -1 and lets printMessage show
        // open-mode messages. Without it, the threshold comes from the ejavatool.loglevel
        // property.
        settings.dryRun = flags.contains("-verbose");
        if (settings.dryRun) {
            while (flags.remove("-verbose"))
                ;
            assistant.logger.setThreshold(-1);
        } else {
            assistant.logger.setThresholdByName(Util.getConfiguration().getProperty("ejavatool.loglevel"));
        }

        // -sdkhome is never removed from the list because it prints the SDK home and exits with
        // status 0 at once. A null home prints the text null.
        if (flags.contains("-sdkhome")) {
            String sdkhome = Util.getSdkHome();
            if (sdkhome == null) {
                sdkhome = "null";
            } else {
                // if we run inside OnDeviceDebug we want the real sdkhome, so
                // cut out the OnDeviceDebug path
                int ondd;
                // Example: for C:\SDK\OnDeviceDebug, lastIndexOf gives 7 and substring(0, 6)
                // yields C:\SDK, so the separator before OnDeviceDebug is dropped as well. A path
                // that starts with OnDeviceDebug (index 0) is kept whole.
                if ((ondd = sdkhome.lastIndexOf("OnDeviceDebug")) > 0) {
                    sdkhome = sdkhome.substring(0, ondd - 1);
                }
            }
            System.out.println(sdkhome);
            System.exit(0);
        }

        // -xml clears trace, so dispatchCommand and runInstall print the raw XML instead of the
        // formatted text.
        if (flags.contains("-xml")) {
            settings.trace = false;
            while (flags.remove("-xml"));
        } else {
            settings.trace = true;
        }

        // -noprompt clears verbose, which is passed to waitForInstall and stops runInstall from
        // printing the response.
        if (flags.contains("-noprompt")) {
            settings.verbose = false;
            while (flags.remove("-noprompt"));
        } else {
            settings.verbose = true;
        }

        /*
         * open commands-specific flags.
         */
        for (int i = 0; i < flags.size(); i++) {
            String flag = (String)flags.get(i);
            // Quotes around the -m= value are stripped only when it is longer than two characters.
            // Example: -m="a.map" gives a.map, while a bare pair of quotes is left as it is.
            if (flag.startsWith("-m=")) {
                String findFile = flag.substring("-m=".length());
                if (findFile != null && findFile.length() > 2
                        && findFile.startsWith("\"") && findFile.endsWith("\"")) {
                    findFile = findFile.substring(1, findFile.length() - 1);
                }

                // Only a path that exists is stored in label, the field runOpen reads. A missing
                // file prints a message, but the flag is still consumed, so it does not count as
                // invalid.
                File f = new File(findFile);
                if (f.exists()) {
                    settings.label = findFile;
                } else {
                    printMessage(assistant
                            .getMessage("ejava.mapfile.not.found"),
                            false);
                }
                // Removing at i shifts the later elements down, so i is stepped back to check the
                // element that moved into this slot.
                flags.remove(i);
                i--;
            }
        }

        // -o sets quiet and starts open on its own thread while flags are still being processed.
        // At that point the flags field is not yet assigned, so runOpen sees it as null.
        if (flags.contains("-o")) {
            while (flags.remove("-o"));

            settings.quiet = true;

            // run open in a background thread
            runOpen(true);
        }

        // make sure there aren't any remaining flags
        if (flags.size() > 0) {
            printMessage(assistant.getMessage("ejava.invalidflag")
                    + "\n", false);
            printMessage(assistant.getMessage("ejava.validflags"),
                    false);
            System.exit(1);
        }

        assistant.log("Processing of EJAVA flags finnished", 1);
        return settings;
    }

    /**
     * Prints the message, unless it is an open-mode message and verbose
     * output is off.
     */
    private void printMessage(String message, boolean openMode) {
        // Messages with openMode false are always printed. Because of the short-circuit, flags is
        // only read for open-mode messages, which lets processFlags print before the flags field
        // is set.
        if (!openMode || flags.dryRun) {
            System.out.println(message);
        }
    }

    /**
     * Runs the command through CommandInterpreter, passing null as the third argument. Either
     * exception type exits with status 1, and a CommandException3 is also written to stderr.
     */
    private void dispatchCommand(String command, List parameters) {
        /* we have a command! execute it */
        XmlNode output = null;
        try {
            output = commandRunner.runCommand(command, parameters, null);
        } catch (CommandException2 er) {
            printMessage(er.getMessage(), false);
            System.exit(1);
        } catch (CommandException3 er) {
            printMessage(er.getMessage(), false);
            System.err.println(er.getMessage());
            System.exit(1);
        }

        /* by default, do not serialize the response xml */
        if (flags.trace) {
            /*
             * print the formatted response
             */
            printMessage(assistant.formatResponseByType(output, flags.checkSignature), false);
            return;
        }

        /*
         * give the std err & out streams some time to catch up before the
         * raw response is printed.
         */
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        // The raw response is preceded by an XML declaration and printed through
        // output.toString().
        printMessage("<?xml version=\"1.0\"?>", false);
        printMessage(output.toString(), false);
    }

    /**
     * The flags parameter is the same ToolOptions object that main stored in the field.
     * runScriptWithListener may return a message to show before waiting, and each of its three
     * exception types exits with status 1.
     */
    private void runInstall(List parameters, ToolOptions flags) {
        assistant.log("Starting running the 'install' command asynchronously",
                1);

        /* start the install process */
        ProgressTracker la = new ProgressTracker();
        String openMessage = null;
        try {
            openMessage = commandRunner.runScriptWithListener(parameters, la);
        } catch (CommandException2 er) {
            printMessage(er.getMessage(), false);
            System.exit(1);
        } catch (InstallException2 er) {
            printMessage(er.getMessage(), false);
            System.exit(1);
        } catch (CommandException3 er) {
            printMessage(er.getMessage(), false);
            System.exit(1);
        }

        if (openMessage != null) {
            printMessage(openMessage, false);
        }

        /* now wait for its completion */
        XmlNode response = assistant.waitForInstall(la, flags.verbose);

        // waitForInstall blocks on the ProgressTracker until the install reports back. The
        // response is printed only when verbose is on, formatted or raw depending on trace.
        if (flags.verbose) {
            if (flags.trace) {
                printMessage(assistant.formatResponseByType(response, flags.checkSignature), false);
            } else {
                printMessage(response.toString(), false);
            }
        }

        assistant.log("Finnished running the 'install' command asynchronously",
                1);
    }

    /**
     * Runs open either on a new thread (quiet true, from -o) or in the calling thread, which then
     * blocks until the stream is done. An optional map file is loaded first so that addresses in
     * the output can be turned into symbols.
     */
    private void runOpen(boolean quiet) {
        assistant.log("Starts running the 'Open' command.",
                1);

        /*
         * 1. Load the map file if provided
         */

        SymbolTable mapFile = null;

        // The null check covers the call made from processFlags, which happens before the flags
        // field is assigned. In that case no map file is loaded.
        if (flags!=null && flags.label != null) {
            String[] pindex = new String[] {"jbed_java.r79"};
            InputStream in = null;
            try {
                printMessage(assistant
                        .getMessage("ejava.mapfile.loading"), false);
                in = new FileInputStream(flags.label);
                MapFileParser mapFileStream = new MapFileParser(in);

                // The table is built before parsing. A failure before this line leaves mapFile
                // null, while a failure inside parseInto leaves the table as far as it was filled.
                mapFile = new SymbolTable(pindex);

                /* put the mapped addresses into the symbol table */
                mapFileStream.parseInto(mapFile);

                printMessage(assistant
                        .getMessage("ejava.mapfile.loaded"), false);
            } catch (Throwable t) {
                // Any Throwable during loading is reduced to a message, so open still goes ahead,
                // with or without a table.
                printMessage(assistant
                        .getMessage("ejava.mapfile.load.fail"),
                        false);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException eignore) {
                    }
                }
            }
        }

        // The StreamPrinter receives this controller and the map table, which may be null. With
        // quiet set it runs on a thread named StreamDumper; otherwise run() executes here.
        StreamPrinter la = new StreamPrinter(this, mapFile);

        /*
         * -o mode runs asynchronously, otherwise in this thread
         */
        if (quiet) {
            Thread t = new Thread(la, "StreamDumper");
            t.start();
        } else {
            la.run();
        }
        assistant.log("Finnished running the 'Open' command.",
                1);
    }

    class Flags {
        // a flag that selects whether to print formatted responses
        public boolean formatResponses = true;
        // ignore user responses and just print
        public boolean isInteractive = true;
        // messaging, verbosity
        public boolean detailed = true;
        public boolean verbose = false;
        // special requirements
        public boolean openSystemOut = false;
        public String mapFile = null;
    }

    /**
     * Copies the stream returned by CommandInterpreter.runOpenCommand to System.out, either
     * unchanged or with map-file symbols added after addresses. responseStream is kept in a field
     * so that stop() can close it.
     */
    class StreamDumper implements Runnable
    {
        // the result input stream
        InputStream responseStream = null;
        MapperVisitor mapFile;

        public StreamDumper(MapperVisitor map) {
            mapFile = map;
        }

        public void stop()
        {
            try {
                // a new-line at the end
                System.out.println();

                // close the connection once we're disconnected
                if (responseStream != null) {
                    responseStream.close();
                }

            } catch (Exception e) {
            }
        }

        /**
         * A null stream prints the common.status.7 text instead of copying. After a full copy the
         * stream-closed text is printed, and an IOException prints the read-error text.
         */
        public void run()
        {
            InputStreamReader source = null;
            responseStream = commandRunner.runOpenCommand();
            if (responseStream != null) {
                try {
                    source = new InputStreamReader(responseStream);

                    if (mapFile == null) {
                        simpleOutRedirect(source);
                    } else {
                        parsingOutRedirect(source, mapFile);
                    }

                    printMessage(assistant.getResponseString(
                            "common.stream.closed"), false);
                } catch (IOException e) {
                    printMessage(assistant.getResponseString(
                            "common.error.stream.read"), false);
                }
            } else {
                printMessage(assistant.getResponseString(
                        "common.status.7"), false);
            }
        }

        /**
         * A simple redirect of the InputStream to the emulator console
         * */
        void simpleOutRedirect(InputStreamReader source) throws IOException {
            int ch;
            while ((ch = source.read()) != -1) {
                System.out.print((char)ch);
            }
        }

        /**
         * Copies the output from the emulator to the console. Addresses of
         * the form 0x followed by eight hex digits that the map file knows
         * are followed by [=symbol+0xoffset].
         *
         * @param source
         * @param mapFile
         */
        void parsingOutRedirect(InputStreamReader source, MapperVisitor mapFile)
                throws IOException {
            // position counts the characters held in buffer: 1 after a leading '0', 2 after the
            // 'x', and 10 once eight hex digits follow. Reaching 10 triggers the lookup and resets
            // position to 0.
            int position = 0;
            int ch;
            char[] buffer = new char[10];

            while ((ch = source.read()) != -1) {
                // The character is lower-cased only for the tests. The buffer keeps the original
                // character, except for the leading zero.
                char c = Character.toLowerCase((char)ch);

                /* make sure this is a symbol */
                if (position == 0 && c == '0') {
                    buffer[position++] = '0';
                    continue;
                }
                if (position == 1 && c == 'x') {
                    buffer[position++] = (char)ch;
                    continue;
                }
                if (position >= 2 && position <= 9) {
                    if ( Character.isDigit(c) || (c >= 'a' && c <= 'f') ) {
                        buffer[position++] = (char)ch;

                        if (position >= 10) {
                            String str = new String(buffer);
                            // The eight digits are parsed as a long and then narrowed to int.
                            // Example: 0xFFFF0000 becomes -65536 before it is passed to
                            // mapAddress.
                            int address = (int) Long.parseLong(str.substring(2), 16);
                            MappedSymbol symbol = mapFile.mapAddress(address);
                            if (symbol!=null) {
                                int delta = symbol.getOffset(address);
                                // A positive offset is appended in upper-case hex; zero or less
                                // adds nothing. Example: an offset of 26 prints 0x0040101A
                                // [=sym+0x1A].
                                String sdelta = (delta <= 0) ? "" : "+0x" + Integer.toHexString(delta).toUpperCase();
                                System.out.print(str + " [=" + symbol.getSymbol() + sdelta + "]");
                            } else {
                                System.out.print(str);
                            }
                            position = 0;
                        }
                        continue;
                    }
                }

                /* not an address: flush what was buffered */
                if (position > 0) {
                    System.out.print(new String(buffer, 0, position));
                    position = 0;
                }
                System.out.print((char)ch);
            }
        }
    }
}
