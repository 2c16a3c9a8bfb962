package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Command-line front end. Splits the arguments into flags, a command and its arguments, applies
 * the flags, checks the command and then runs it. Every error path ends the JVM with
 * System.exit(1).
 */
public class Ejava {
	
	// Reference to ToolAssistant obj
	private ToolAssistant assistant = null;
	
	// Reference to CommandRunner obj
	private CommandRunner runner = null;
	
	public static void main(final String[] args){
		new Ejava().execute(args);
	}
	
	/**
	 * The assistant has to exist before the runner, because CommandRunner takes it in its
	 * constructor. The log level stays 0 when the property is missing or does not parse.
	 */
	public Ejava(){
		
		// Runnable that copies the device output stream to stdout; it is
		// never started here
		Runnable r = new Runnable() {
			
			private InputStream stream = null;
			
			// method that's executed by the thread
			public void run() {
				
				stream = runner.openStream();
				
				if(stream != null)
				{
					// start "streaming" to stdout
					try
					{
						InputStreamReader reader = new InputStreamReader(stream);
						for(int c = reader.read(); c != -1; c = reader.read())
							System.out.print((char) c);
						
						assistant.log(assistant.getString("common.stream.closed"),
				                			3);
						System.out.println(assistant.getString("common.stream.closed"));
					}
					catch(IOException ein)
					{
						assistant.log(assistant.getString("common.error.stream.read"),
	                			3);
						
						System.out.println(assistant.getString("common.error.stream.read"));
					}
				}
				else
				{
					assistant.log(assistant.getString("common.status.7"),
                			3);
					
					System.out.println(assistant.getString("common.status.7"));
				}
			}
		};
		
		// Get the name of the logfile
		String logfile = AppUtils.getProperties()
        				   .getProperty("logfile.ejavatool");
	    
	    // Get the loglevel, 0 if it can't be parsed
	    int loglevel = 0;
	    try
	    {
	    	String logstr = 
	    		AppUtils.getProperties().getProperty("ejavatool.loglevel");
	    	loglevel = Logger.parseLevel(logstr, 0);
	    }
	    catch(NumberFormatException nfe)
	    {
	    	
	    }
	    
	    // Create the assistant obj
	    assistant = new ToolAssistant(logfile, loglevel);
	    
	    // Create the runner obj
	    runner = new CommandRunner(assistant);

	}
	
	/**
	 * The main part of the class. The execution of the tool starts here
	 * @param args The paramters the tool was started with
	 */
	public final void execute(String[] args){
		
		// Log all start parameters to the log file
		int argsLen = args.length;
		// All parameters are logged before the usage check, so a run with no arguments still
		// leaves a log entry. showUsage exits, so the code below always sees at least one
		// argument.
		assistant.log("Starting ejava with " + argsLen + " paramters:",
				3);
		for(int i = 0; i < argsLen; i++)
			assistant.log("Param[" + i + "] = " + args[i],
					3);
		
		// If no paramters are set, show usage
		if(args.length <= 0)
			showUsage();
		
		// Will hold the command, the first argument that is not a flag
		String command = null;
		
		// Will hold all the flags
		List flags = new Vector();
		
		// Will hold all the arguments
		List cmdargs = new LinkedList();
		
		// Fill the lists flags and cmdargs
		int firstarg = 1;
		// Flags may appear anywhere. The first argument without a dash is the command and the rest
		// go to cmdargs. For example "-xml install a.jar -noprompt" gives flags [-xml, -noprompt],
		// command "install" and cmdargs [a.jar]. Flags are parsed before the command is checked,
		// so -? and -sdkhome exit even without a valid command.
		for(int i = 0; i < args.length; i++)
			if(args[i].startsWith("-"))
				flags.add(args[i]);
			else if(firstarg == 1)
			{
				// firstarg drops to 0 here, so only the first non-flag argument can become the
				// command.
				command = args[i];
				firstarg = 0;
			}
			else
				cmdargs.add(args[i]);
	
		// Parse the flags
		final Options options = parseFlags(flags);
		
		// Check the command and its arguments, exits on error
		runCommand(command, cmdargs);
		
		// If it was the open command, just spit out what comes in to this newly
		// opened stream
		
		if(command.equalsIgnoreCase("open"))
		{
			// If the -o flag was also set, there is a possbile conflict
			if(options.openFlag == true)
			{
				// When -o was given, parseFlags has already started a background reader on the
				// device stream. Opening a second reader here is refused and the tool exits with
				// 1.
				printAndExit(assistant.getString("ejava.open.and.open.error"));
				return;
			}
			
			// Stream the output in the current thread
			streamOutput((options.openFlag == true ? true : false));
			// On this path openFlag is always false, so streamOutput ran in the current thread and
			// only returned once the device stream ended.
			return;
		}
		else if(command.equalsIgnoreCase("install"))
		{
			// install takes its own route, with a progress monitor and prompt handling, and never
			// reaches runAndPrint.
			runInstall(cmdargs, options);
			return;
		}
		else if(command.equalsIgnoreCase("midlets"))
		{
			// "midlets false" clears the midlets flag used when formatting
			// the response
			if(!cmdargs.isEmpty())
				options.midletsFlag = ((String)cmdargs.get(0))
					.equalsIgnoreCase("false") ? false : true;
		}
		
		// Run all other commands not mentioned above
		runAndPrint(command, cmdargs, options);
		
	}
	
	/**
	 * Checks a given command, exits if it is not valid
	 * @param command The actual operation
	 * @param cmdargs Additional parameters
	 */
	private final void runCommand(String command, List cmdargs){
		
		// Rejects the command before anything is sent to the device. On failure the message goes
		// to stderr and the log, and the tool exits with 1, so callers only continue with an
		// accepted command.
		try
		{
			assistant.checkCommand(command, cmdargs);
		}
		catch(CommandException ce)
		{
			assistant.log(ce.getMessage(), 3);
			System.err.println(ce.getMessage());
			System.exit(1); 
		}
		
	}
	
	/**
	 * The help flag, -? was set, show the help output
	 */
	private final void showHelp(){
		
		// Help ends the run with exit code 0, so any other flags or command given with -? are
		// ignored.
		assistant.log(assistant.getString("ejava.help") + "\n", 3);
		assistant.log(assistant.getString("ejava.validflags") + "\n", 3);
		assistant.log(assistant.getString("ejava.validcommands"), 3);
		
		System.out.println(assistant.getString("ejava.help"));
        System.out.println();
        System.out.println(assistant.getString("ejava.validflags"));
        System.out.println();
        System.out.println(assistant.getString("ejava.validcommands"));
        System.exit(0);
        
	}
	
	/**
	 * The user input a command-line option that wasn't known
	 *
	 */
	private final void showInvalidFlag(){
		
		// Reached only when unknown flags remain after every known one was removed. Exits with 1.
		assistant.log(assistant.getString("ejava.invalidflag") + "\n", 3);
		assistant.log(assistant.getString("ejava.validflags"), 3);
		
		System.out.println(assistant.getString("ejava.invalidflag"));
        System.out.println();
        System.out.println(assistant.getString("ejava.validflags"));
        System.exit(1); 
	}
	
	/**
	 * Prints the message passed as param and exits with errorcode 1
	 * @param message The message to print
	 */
	private final void printAndExit(String message){
		// Unlike the command errors, this message goes to stdout rather than stderr.
		System.out.println(message);
		System.out.println();
        System.exit(1);
	}
	
	
	/**
	 * The sdkhome flag, -sdkhome was set, show the sdkhome
	 */
	private final void showSdkHome(){
		String sdkhome = AppUtils.getSdkHome();
		if(sdkhome == null) sdkhome = "null";
		else
		{
			// Strip the OnDeviceDebug part from the path, if it exists
			int indexod = sdkhome.lastIndexOf("OnDeviceDebug");
			// Cuts "OnDeviceDebug" and the one separator in front of it, so "C:\SDK\OnDeviceDebug"
			// becomes "C:\SDK". A match at index 0 leaves the path unchanged, and an unset home
			// prints "null". Always exits with 0.
			if(indexod > 0)
				sdkhome = sdkhome.substring(0, indexod - 1);
		}
		
		assistant.log(sdkhome, 3);
		
		System.out.println(sdkhome);
        System.exit(0);
	}

	
	/**
	 * If the user supplied no parameters, show the usage
	 */
	private final void showUsage(){
		// Exits with 1 because a run without parameters counts as an error.
		assistant.log(assistant.getString("ejava.usage"), 3);
		System.out.println(assistant.getString("ejava.usage"));
        System.exit(1);
	}
	
	/**
	 * Parses a list of command-line options that all belong to the same command
	 * @param flags List of command-line options
	 * @return The options class
	 */
	private final Options parseFlags(List flags){
		
		// Each known flag is removed with a loop, so repeats such as "-xml -xml" are accepted.
		// Whatever is left afterwards counts as invalid. -? is tested first, so help wins over
		// every other flag.
		Options options = new Options();
		
		/* HELP */
		if(flags.contains("-?"))
		{
			while(flags.remove("-?"));
			showHelp();
		}

		/* VERBOSE */
		if(flags.contains("-verbose"))
		{
			// -verbose overrides the level from the property file.
			assistant.setLogLevel(-1);
			while(flags.remove("-verbose"));
		}
		else
		{
			// If no verbose flag was set, use ejavatool.loglevel setting of
			// property file
			assistant.setLogLevelProperty(
					AppUtils.getProperties().getProperty("ejavatool.loglevel"));
		}

		/* SDK_HOME */
		if(flags.contains("-sdkhome"))
			showSdkHome();
		
		/* XML OUTPUT */
		// -xml selects the raw XML output
		if(flags.contains("-xml"))
		{
			// xml false selects raw XML in runAndPrint and runInstall. The default true selects
			// formatted text.
			options.xml = false;
			while(flags.remove("-xml"));
		}
		else
			options.xml = true;
		
		/* OK Prompt */
		if(flags.contains("-noprompt"))
		{
			options.prompt = false;
			while(flags.remove("-noprompt"));
		}
		else
			options.prompt = true;
		
		/* open flag */
		if(flags.contains("-o"))
		{
			while(flags.remove("-o"));
			// openFlag is set before the thread starts, so execute can refuse "open" afterwards.
			// The thread starts before the command is even checked, and a later System.exit ends
			// it.
			options.openFlag = true;
			// Stream the device output in a background thread
			streamOutput(true);
		}
		
		
		// Only print error to stdout/assistant if there are flags left
		if(flags.size() > 0)
			showInvalidFlag();

		// Only reached when every flag was recognised.
		return options;
		
	}
	
	/**
	 * Runs a command by calling runner and prints the response
	 * @param command
	 * @param cmdargs
	 * @param options
	 */
	private final void runAndPrint(String command, List cmdargs,
			Options options){
		// Both exception types exit, so the code below only runs after runner.runCommand has
		// returned.
		Response resp = null;
		try
		{
			resp = runner.runCommand(command, cmdargs);
		}
		catch(CommandException ce)
		{
			assistant.log(ce.getMessage(), 3);
			System.err.println(ce.getMessage());
			System.exit(1); 
		}
		catch(CommunicationException ce)
		{
			assistant.log(ce.getMessage(), 3);
			System.err.println(ce.getMessage());
			System.exit(1); 
		}
		
		
		// Formatted text is printed, and the "midlets" command argument decides the midlets flag
		// passed in.
		if(options.xml)
		{
			// Format the response as text
			String xmloutput = assistant.formatResponse(resp,
					((Boolean)options.midletsFlag).booleanValue());
			assistant.log(xmloutput, 3);
			System.out.println(xmloutput);
			return;
		}
		
		// Will print the raw XML response
		
		try
		{
			// Waits half a second before printing the raw response. An interrupt only shortens the
			// wait.
			Thread.sleep(500);
		}
		catch(InterruptedException ie)
		{
			// Just proceed
		}
		
		// The XML declaration is printed and logged as a separate line ahead of the response body.
		assistant.log("<?xml version=\"1.0\"?>", 3);
		System.out.println("<?xml version=\"1.0\"?>");
		assistant.log(resp.toString(),
				3);
		System.out.println(resp);
	}
	

	
	/**
	 * Runs the install command and prints the response.
	 * @param cmdargs
	 * @param options
	 */
	private final void runInstall(List cmdargs, Options options){
		

		// Failures from install exit with 1. On success an optional info message is printed before
		// the response is fetched.
		String infomsg = null;
		ProgressMonitor pm = new ProgressMonitor();
		Response resp = null;
		
		
		// Run the install
		try
		{
			infomsg = runner.install(cmdargs, pm);
		}
		catch(CommandException ce)
		{
			assistant.log(ce.getMessage(), 3);
			System.err.println(ce.getMessage());
			System.exit(1);
		}
		catch(InstallationException ie)
		{
			assistant.log(ie.getMessage(), 3);
			System.err.println(ie.getMessage());
			System.exit(1);
		}
		catch(CommunicationException ce)
		{
			assistant.log(ce.getMessage(), 3);
			System.err.println(ce.getMessage());
			System.exit(1);
		}
		
		// Print the info message, if any
		if(infomsg != null)
		{
			assistant.log(infomsg, 3);
			System.out.println(infomsg);
		}
		
		// Retrieve the response
		resp = assistant.getInstallResponse(pm, options.prompt);
		
		// With -noprompt the response is still fetched, but nothing is printed.
		if(options.prompt)
		{
			if(options.xml)
			{
				String xmloutput = assistant.formatResponse(resp,
						((Boolean)options.midletsFlag).booleanValue());
				
				assistant.log(xmloutput, 3);
				System.out.println(xmloutput);
			}
			else
			{
				assistant.log(resp.toString(),
						3);
				System.out.println("<?xml version=\"1.0\"?>");
				System.out.println(resp);
			}
		}
	}
	
	
	/**
	 * Copies the stream opened by the runner to stdout
	 * @param newstream If true, the copying is done in a new thread, else in
	 * the current one
	 */
	private final void streamOutput(boolean newstream){
		
		// Create a thread to which we'll pass the inputstream to
		Runnable r = new Runnable() {
			
			private InputStream stream = null;
			
			// method that's executed by the thread
			public void run() {
				
				stream = runner.openStream();
				
				if(stream != null)
				{
					// start "streaming" to stdout
					try
					{
						// The reader decodes with the platform default charset, and each character
						// is printed as soon as it arrives.
						InputStreamReader reader = new InputStreamReader(stream);
						// The loop ends only when the device closes the stream and read returns
						// -1.
						for(int c = reader.read(); c != -1; c = reader.read())
							System.out.print((char) c);
						
						assistant.log(assistant.getString("common.stream.closed"),
				                			3);
						System.out.println(assistant.getString("common.stream.closed"));
					}
					catch(IOException ein)
					{
						assistant.log(assistant.getString("common.error.stream.read"),
	                			3);
						
						System.out.println(assistant.getString("common.error.stream.read"));
					}
				}
				else
				{
					// openStream returned null, so only a status message is printed.
					assistant.log(assistant.getString("common.status.7"),
                			3);
					
					System.out.println(assistant.getString("common.status.7"));
				}
			}
		};
		
		// Run in a new thread
		if(newstream == true)
		{
			// Start the thread
			Thread t = new Thread(r);
			// The new thread is not a daemon here, so it keeps the JVM running until the stream
			// ends or System.exit is called.
			t.start();
		}
		else // Run in the current thread
		{
			// Blocks the caller until the device stream ends.
			r.run();
		}
	}
	/**
	 * Holds the state of all supported flags
	 */
	private final static class Options {
		/**
		 * Defaults apply when a flag is absent. xml and prompt are always set explicitly by
		 * parseFlags.
		 */
		public boolean xml = true;
		public boolean prompt = true;
		public boolean midletsFlag = true;
		public boolean openFlag = false;
	}
}
