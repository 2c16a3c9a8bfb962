package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.resourcemonitor.ResourceMonitorControllerImpl;
import com.sonyericsson.sdkme.resourcemonitor.api.ResourceMonitorController;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;
import com.sonyericsson.sdkme.tools.symbolmapper.MapFileParser;
import com.sonyericsson.sdkme.tools.symbolmapper.MappedSymbol;
import com.sonyericsson.sdkme.tools.symbolmapper.MapperVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The EJAVA tool reads the command line and sends resulting commands to
 * ToolProxy. If the response from ToolProxy should be printed in XML or
 * text format is determined by parameters from the command line.
 */
public class Ejava {
    // Constant used to report null-string in messages
    private static final String NULL_STRING = "null";
    private static final String JBED_OBJECT_FILE = "jbed_java.r79";

    /**
     * The resource monitor controller
     */
    private ResourceMonitorController resMonController;

    /**
     * Represents command line flags used by the EJava tool.
     */
    class Flags {
        /**
         * processFlags overwrites formatResponses, isInteractive, verbose and openSystemOut.
         * detailed is only cleared by a "false" argument to midlets or instances.
         */
        public boolean formatResponses = true;
        public boolean isInteractive   = true;
        public boolean detailed        = true;
        public boolean verbose         = false;
        public boolean openSystemOut   = false;
        public String mapFile          = null;
    }

    ToolAssistant assistant = null;
    CommandInterpreter commandInt = null;
    private Flags flags;

    /**
     * Main method of ejava.
     * @param args the parameters from command line
     */
    public static void main(String[] args) {
        Ejava tool = new Ejava();
        tool.execute(args);
    }

    /**
     * Constructor. Does basic initialization.
     */
    public Ejava() {
        Util.getConfiguration().getProperty("logfile.ejavatool");
        int logLevel = Logger.LOG_ALL;
        try{
            String level = Util.getConfiguration().getProperty("ejavatool.loglevel");
            logLevel = Logger.stringToThresholdLevel(level, Logger.LOG_ALL);
        } catch(NumberFormatException e) {
            logLevel = Logger.LOG_ALL;
        }
        assistant = new ToolAssistant();
        commandInt = new CommandInterpreter(assistant);
    }

    /**
     *
     * The parameters are read and the resulting command is send to ToolProxy.
     *
     * <p>
     * Processes the flags, checks the command and then runs it.
     * </p>
     *
     * @param args from the command line
     *
     */
    public void execute(String[] args) {

        assistant.log("Starting ejava with "+args.length+" parameters:", 3);
        for(int i=0; i<args.length; i++) {
            assistant.log("Param["+i+"] = "+args[i], 3);
        }

        if(args.length <= 0) {
            printUsageAndExit();
        }

        String command = null;

        List<String> flagList = new ArrayList<String>();
        List<String> argumentList = new LinkedList<String>();

        boolean firstArg = true;

        // Every argument starting with '-' is a flag wherever it appears. The first other argument
        // is the command, and the rest are its arguments in order.
        for(int i=0; i<args.length; i++) {
            if(args[i].startsWith("-")) {
                flagList.add(args[i]);
            } else {
                if(firstArg) {
                    command = args[i];
                    firstArg = false;
                } else {
                    argumentList.add(args[i]);
                }
            }
        }

        // Flags are handled before the command is checked. -?, -sdkhome and unknown flags exit
        // before any validation, and an -o dump thread is already running by then.
        flags = processFlags(flagList);
        checkCommand(command, argumentList);

        if(command.equalsIgnoreCase("open")) {

            // -o has already started a StreamDumper thread in processFlags, so an explicit open on
            // top of it is refused.
            if (flags.openSystemOut) {
                printErrorMessageAndExit(assistant.getResponseString("ejava.open.and.open.error"));
            }
            else
            {
                runOpen(false);
            }
        } else if (command.equalsIgnoreCase("install")) {
                runInstallAsync(argumentList, flags);
        } else if (command.equalsIgnoreCase("monitor")) {
            // With no arguments, monitor starts the local resource monitor; with exactly one it is
            // sent as a normal command. Failures on either path are only logged, and with two or
            // more arguments nothing is run.
            if (argumentList.size() == 0) {
                assistant.log("EJava: new ResourceMonitorControllerImpl()", 2);
                this.resMonController = new ResourceMonitorControllerImpl(commandInt);
                
                try {
                    assistant.log("EJava: startResourceMonitor()", 2);
                    this.resMonController.startResourceMonitor();
                } catch (IOException ioException) {
                    assistant.log("EJava: startResourceMonitor() " + ioException.getMessage(), 2);
                }        
            }
            else if (argumentList.size() == 1)
            {
                assistant.log("EJava: runCommand()", 2);
                try {
                    runCommand(command, argumentList);
                } catch (Exception exception) {
                    assistant.log("EJava: runCommand() " + exception.getMessage(), 2);
                }          
            }
        } else {
             if (command.equalsIgnoreCase("midlets")) {
                if(!argumentList.isEmpty()){
                    // Only a first argument equal to "false", ignoring case, turns off detailed
                    // formatting. The argument is still passed on with the command.
                    flags.detailed = !argumentList.get(0).equalsIgnoreCase("false");
                }
            } else if (command.equalsIgnoreCase("instances")) {
                if(!argumentList.isEmpty()){
                    flags.detailed = !argumentList.get(0).equalsIgnoreCase("false");
                }
            }
             runCommand(command, argumentList);
        }
    }

    /**
     * Checks if the command and its arguments are valid.
     *
     * If invalid, the program will exit.
     *
     * @param command command to run on the handset
     * @param argumentList the arguments of the command
     */
    private void checkCommand(String command, List<String> argumentList) {
        try {
            assistant.checkCommand(command, argumentList);
            assistant.log("valid command: "+command, 2);
        } catch (CommandException e) {
            assistant.log("invalid command: "+command, 2);
            outputMessage(e.getMessage(), false);
            System.exit(1);
        }
    }

    /**
     * Outputs a help message and terminates the application.
     */
    private void printHelpAndExit() {
        outputMessage(assistant.getResponseString("ejava.help") + "\n", false);
        outputMessage(assistant.getResponseString("ejava.validflags") + "\n", false);
        outputMessage(assistant.getResponseString("ejava.validcommands"), false);
        System.exit(0);
    }

    /**
     * Outputs a message to the user and exits with exit code 1.
     */
    private void printInvalidFlagsAndExit() {
        outputMessage(assistant.getResponseString("ejava.invalidflag") + "\n", false);
        outputMessage(assistant.getResponseString("ejava.validflags"), false);
        System.exit(1);
    }

    /**
     * Outputs error message to the user and exits with exit code 1.
     */
    private void printErrorMessageAndExit(String message) {
        System.out.println(message);
        System.out.println();
        System.exit(1);
    }

    /**
     * Looks up the value of sdk.home and outputs it to the user.
     */
    private void printSdkHomeAndExit() {
        String sdkHome = Util.getSdkHome();

        if (sdkHome == null) {
            sdkHome = NULL_STRING;
        } else {
            // find the last occurrence of "OnDeviceDebug" in the sdk.home path
            // and remove all characters to the end of the path
            int idx = sdkHome.lastIndexOf("OnDeviceDebug");
            // Drops the separator before the last "OnDeviceDebug" and everything after it.
            // "/opt/sdk/OnDeviceDebug" gives idx 9 and prints "/opt/sdk". A match at index 0
            // leaves the path unchanged.
            if (idx > 0) { sdkHome = sdkHome.substring(0, idx - 1); };
        }

        System.out.println(sdkHome);
        System.exit(0);
    }

    /**
     * Outputs the usage text and exits with exit code 1.
     */
    private void printUsageAndExit() {
        System.out.println(assistant.getResponseString("ejava.usage"));
        System.exit(1);
    }

    /**
     * Processes the flags.
     * @param flagList the flag list to process
     */
    private Flags processFlags(List<String> flagList){
        assistant.log("Processing of EJAVA flags start", 1);

        Flags flags = new Flags();

        // Help is checked first and exits with 0, so all other flags, valid or not, are ignored
        // when -? is present.
        if(flagList.contains("-?")) {
            while(flagList.remove("-?"));
            printHelpAndExit();
        }

        flags.verbose = flagList.contains("-verbose");
        if(flags.verbose) {
            while(flagList.remove("-verbose"));
            assistant.setLogPriority(Logger.LOG_DEBUG);
        } else {
            assistant.setLogPriority(Util.getConfiguration().getProperty("ejavatool.loglevel"));
        }

        // Not removed from the list, because printSdkHomeAndExit never returns.
        if(flagList.contains("-sdkhome")) {
            printSdkHomeAndExit(); // also exits
        }

        // Enable XML result format
        if (flagList.contains("-xml")) {
            flags.formatResponses = false; // change to XML mode
            while(flagList.remove("-xml")); // remove all occurrences of -xml
        } else {
            flags.formatResponses = true; // change to formatted mode
        }

        if(flagList.contains("-noprompt")) {
            flags.isInteractive = false;
            while(flagList.remove("-noprompt"));
        } else {
            flags.isInteractive = true;
        }
        
        for(int i = 0; i < flagList.size(); i++) {
            String flag = flagList.get(i);
            // A flag beginning with -m= is read as -m=path, and those three characters are
            // skipped. -m="a b.map" yields a b.map once the surrounding quotes are stripped.
            if (flag.startsWith("-m=")) {
                // check if path is quoted
                String mapFilePath = flag.substring("-m=".length());
                if(mapFilePath != null && mapFilePath.length() > 2) {
                    if(mapFilePath.startsWith("\"") && mapFilePath.endsWith("\"")) {
                        mapFilePath = mapFilePath.substring(1, mapFilePath.length()-1);
                    }
                }
                File mapFile = new File(mapFilePath);
                if(mapFile.exists()) {
                    flags.mapFile = mapFilePath;
                } else {
                    // A missing file only prints a message. The flag is still consumed below, so
                    // it does not cause an invalid-flag exit.
                    outputMessage(assistant.getResponseString("ejava.mapfile.not.found"), false);
                }
                flagList.remove(i); // remove this -m flag
                // Step back so the element shifted into position i is not skipped.
                i--;
            }
        }

        // flag for opener to dump stream to System.out
        if(flagList.contains("-o")) {
            while(flagList.remove("-o"));
            flags.openSystemOut = true;
            // This runs after -m, so this.flags is assigned here for runOpen to see the map file.
            this.flags = flags;
            runOpen(true);  // runs the open command in a separate thread
        }

        // Each recognised flag has been removed, every occurrence of it, so anything left is
        // unknown. Exiting here also ends an -o thread started above.
        if(flagList.size() > 0) {
            printInvalidFlagsAndExit();
        }

        assistant.log("Processing of EJAVA flags finnished", 1);

        return flags;
    }

   /**
     * Used for each command that requires no special treatment. Runs the
     * command and outputs the response.
     *
     * @param command the command to be run on the handset
     * @param argumentList the arguments of the command
     */
    private void runCommand(String command, List<String> argumentList)  {
        SimpleNode responseNode = null;
        try {
            responseNode = commandInt.runCommand(command, argumentList);
        } catch (CommandException e) {
            // Every failure ends the process with exit code 1. A CommunicationException message
            // goes to both stdout and stderr.
            outputErrorMessage(e.getMessage());
            System.exit(1);
        } catch (CommunicationException e) {
            outputErrorMessage(e.getMessage());
            System.err.println(e.getMessage());
            System.exit(1);
        }

        if (flags.formatResponses) {
            outputMessage(assistant.formatResponse(responseNode, flags.detailed), false);
        } else {
            // Short pause before printing the XML response.
            try {
                Thread.sleep(500);
            } catch (InterruptedException inteE) {
                // Do nothing, let life continue
            }
            outputMessage("<?xml version=\"1.0\"?>", false);
            outputMessage(responseNode.toString(), false);
        }
    }

    /**
     * Used by install command.
     * Sends an async command as set by CommandInterpreter.runInstallAsync.
     * After the async send, call assistant.handleInstallCommand
     * to get the result of the install and send it to stdout.
     *
     * @param argumentList The arguments of the command
     * @param flags the processed command line flags
     */
    private void runInstallAsync(List<String> argumentList, Flags flags) {
        assistant.log("Starting running the 'install' command asynchronously", 1);
        SimpleNode responseNode = null;
        String message = null;
        GenericCommandListener listener = new GenericCommandListener();
        try {
            // Any of the three exceptions ends the process with exit code 1 before
            // handleInstallCommand is reached.
            message = commandInt.runInstallAsync(argumentList, listener);
        } catch (CommandException e) {
            outputErrorMessage(e.getMessage());
            System.exit(1);
        } catch (InstallException e) {
            outputErrorMessage(e.getMessage());
            System.exit(1);
        } catch (CommunicationException e) {
            outputErrorMessage(e.getMessage());
            System.exit(1);
        }

        if (message != null) {
            outputMessage(message, false);
        }

        // With -noprompt, handleInstallCommand still runs, but its result is not printed.
        responseNode = assistant.handleInstallCommand(listener, flags.isInteractive);

        if(flags.isInteractive) {
            if (flags.formatResponses) {
                outputMessage(assistant.formatResponse(responseNode, flags.detailed), false);
            } else {
                outputMessage(responseNode.toString(), false);
            }
        }

        assistant.log("Finnished running the 'install' command asynchronously", 1);
    }

    /**
     * Runs the StreamDumper, optionally in a separate thread, and prints all output to the System.out.
     */
    private void runOpen(boolean asThread) {
        assistant.log("Starts running the 'Open' command.", 1);
        MapperVisitor mapFile = null;
    
        // this.flags is assigned before this is called for -o from processFlags, so on that path
        // the map file is loaded too.
        if (flags != null && flags.mapFile != null) {
            // Passed to MapperVisitor as the accepted file names; it is the same string as
            // JBED_OBJECT_FILE.
            String[] validFilenames = { "jbed_java.r79" };
            InputStream mapFileIs = null;
            try {
                outputMessage(assistant.getResponseString("ejava.mapfile.loading"), false);
                mapFileIs = new FileInputStream(flags.mapFile);
                MapFileParser mfp = new MapFileParser(mapFileIs);
                mapFile = new MapperVisitor(validFilenames);
                mfp.accept(mapFile);
                
                outputMessage(assistant.getResponseString("ejava.mapfile.loaded"), false);
            } catch (Throwable ignore) {
                outputMessage(assistant.getResponseString("ejava.mapfile.load.fail"), false);
            } finally {
                if (mapFileIs != null) {
                    try {
                        mapFileIs.close();
                    } catch (IOException ignore) {}
                }
            }
        }
        StreamDumper streamDumper = new StreamDumper(mapFile);

        // As a thread, the call returns at once and the dump runs alongside the rest of execute.
        // Otherwise it blocks until the stream ends.
        if(asThread) {
            Thread openThread = new Thread(streamDumper, "StreamDumper");
            openThread.start();
        } else {
            streamDumper.run();
        }
        assistant.log("Finnished running the 'Open' command.", 1);
    }

    /**
     * Dumps data from an inputstream to System.out. Stops when the
     * inputstream is closed.
     */
    class StreamDumper implements Runnable {
        InputStream responseStream = null;
        MapperVisitor mapFile;

        public StreamDumper(MapperVisitor mapFile) {
            this.mapFile = mapFile;
        }

        public void stop() {
            try {
                System.out.println(); // Ensure prompt after 'openCommand'
                if(responseStream != null) {
                    responseStream.close();
                }
            } catch (Exception e) { }
        }

        public void run() {
            responseStream = commandInt.runOpenCommand();
            if (responseStream != null) {
                try {
                    InputStreamReader isr = new InputStreamReader(responseStream);
                    if (mapFile == null) {
                        simpleOutRedirect(isr);
                    } else {
                        parsingOutRedirect(isr, mapFile);
                    }
                    outputMessage(assistant.getResponseString("common.stream.closed"), false);
                } catch (IOException e) {
                    outputMessage(assistant.getResponseString("common.error.stream.read"), false);
                }
            } else {
                outputMessage(assistant.getResponseString("common.status.7"), false);
            }
        }

        void simpleOutRedirect(InputStreamReader isr) throws IOException {
            int c;
            while ((c = isr.read()) != -1) {
                System.out.print((char)c);
            }
        }

        void parsingOutRedirect(InputStreamReader isr, MapperVisitor mapFile) throws IOException {
            int c;
            // state counts the buffered characters of a possible address. A full match is "0x"
            // plus exactly eight hex digits, ten characters.
            int state = 0;
            char symbolBuffer[] = new char[10];
            while ((c = isr.read()) != -1) {
                char lc = Character.toLowerCase((char)c);
                if (state == 0) { // no match yet
                    // Only '0' starts a match. Every other character passes straight through in
                    // its original case.
                    if (lc == '0') {
                        symbolBuffer[state] = '0';
                        state++;
                    } else {
                        System.out.print((char)c);
                    }
                } else if (state == 1) {
                    // 'x' is compared in lower case, so 0X also matches. The buffer keeps the
                    // original character.
                    if (lc == 'x') {
                        symbolBuffer[state] = (char)c;
                        state++;
                    } else {
                        // On a mismatch, the buffered text and the current character are printed
                        // unchanged, and that character never starts a new match. In "00x1..." the
                        // second 0 is printed as plain text.
                        System.out.print(new String(symbolBuffer, 0, state));
                        state = 0;
                        System.out.print((char)c);
                    }
                } else if (state >= 2 && state <= 9) { // matches "0x"
                    if (Character.isDigit(lc) || (lc >= 'a' && lc <= 'f')) { // match
                        symbolBuffer[state] = (char)c;
                        state++;
                    } else {
                        System.out.print(new String(symbolBuffer, 0, state));
                        state = 0;
                        System.out.print((char)c);
                    }
                    // This is reached right after the eighth hex digit. In 0x123456789, 0x12345678
                    // is mapped and the trailing 9 is printed as ordinary text.
                    if (state >= 10) {
                        // there's enough chars to parse
                        String bufStr = new String(symbolBuffer);
                        // skip 0x; parse as long so addresses with the high bit set fit
                        int addr = (int) Long.parseLong(bufStr.substring(2), 16);
                        // addr can be negative: 0x80000000 becomes -2147483648 after the cast.
                        MappedSymbol mappedSymbol = mapFile.mapAddress(addr);
                        if (mappedSymbol != null) {
                             int offset = mappedSymbol.getOffset(addr);
                             // An offset of zero or less prints only the symbol, as [=name]. An
                             // offset of 28 prints [=name+0x1C].
                             String offsetStr = (offset <= 0) ?
                                                 "" : "+0x" + Integer.toHexString(offset).toUpperCase();
                             System.out.print(bufStr + " [=" + mappedSymbol.getSymbol() + offsetStr + "]");
                        } else {
                            System.out.print(bufStr);
                        }
                        state = 0;
                    }
                } else { // state > 0
                    System.out.print(new String(symbolBuffer, 0, state));
                    state = 0;
                    System.out.print((char)c);
                }
            }
        }
    }

    /**
     * Outputs a message from EJAVA. The message will only be printed if
     * verbose is set, or highVerbosity is false.
     *
     *@param message the message to output
     *@param highVerbosity specifies if this is a low priority message or not
     */
    void outputMessage(String message, boolean highVerbosity) {
        // When highVerbosity is false, flags is never read, so such calls work before this.flags
        // is assigned, as they do from processFlags.
        if(!highVerbosity || flags.verbose) {
            System.out.println(message);
        }
    }

    /**
     * Outputs an error message. Error messages are always output,
     * regardless if verbose mode is set or not.
     *
     *@param message the error message to output
     */
    private void outputErrorMessage(String message){
        outputMessage(message, false);
    }
}
