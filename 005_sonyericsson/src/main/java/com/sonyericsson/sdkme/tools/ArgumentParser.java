/*
 * Turns the tool's command-line arguments into one CommandSettings object. parseArguments walks
 * the array once and fills flags and values. A -Xrunjdwp argument is handed to parseJdwpOptions,
 * which fills debugAddress and serverMode. After the loop, -Xdebug and -Xrunjdwp must appear
 * together, and validateDebugAddress splits the address into kdwpHost and kdwpPort. Problems are
 * reported through UsagePrinter helpers or tool.readDescriptor, together with the usage text.
 */
package com.sonyericsson.sdkme.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.StringTokenizer;

final class ArgumentParser
{
	ArgumentParser(UEITool uei)
	{
		tool = uei;
	}

	/**
	 * Reads the comma-separated key=value pairs that follow the first colon. For example,
	 * "-Xrunjdwp:transport=dt_socket,address=5000,server=y" gives debugAddress "5000" and
	 * serverMode true. Tokens without '=' are logged and skipped, and keys it does not know are
	 * ignored. It returns the same settings object it was given.
	 */
	final CommandSettings parseJdwpOptions(String s, CommandSettings commandsettings)
	{
		String s1 = s.substring(s.indexOf(':') + 1);
		for(StringTokenizer stringtokenizer = new StringTokenizer(s1, ","); stringtokenizer.hasMoreTokens();)
		{
			String s2 = stringtokenizer.nextToken();
			tool.assistant.log((new StringBuilder()).append("parseXJdwp(): ").append(s2).toString(), 0);
			if(s2.indexOf("=") == -1)
				tool.logMessage((new StringBuilder()).append("skipping invalid jdwp param: ").append(s2).toString(), 3);
			else
			{
				// The split is at the first '=', so "address=host:5000" gives the key "address"
				// and the value "host:5000".
				String s3 = s2.substring(0, s2.indexOf('='));
				String s4 = s2.substring(s2.indexOf('=') + 1);
				tool.logMessage(s3, 1);
				tool.logMessage(s4, 1);
				if(s3.equals("transport"))
				{
					// Only the dt_socket transport is accepted; any other value is reported with
					// the whole option string and the usage text.
					if(!s4.equals("dt_socket"))
					{
						tool.assistant.log((new StringBuilder()).append("invalid debug transport: ").append(s4).toString(), 3);
						tool.logMessage((new StringBuilder()).append("invalid debug transport: ").append(s4).toString(), 3);
						tool.readDescriptor((new StringBuilder()).append("Invalid argument: ").append(s).append("\n").append(tool.assistant.getMessage("uei.usage")).toString(), false);
					}
				} else
				if(s3.equals("address"))
					commandsettings.debugAddress = s4;
				else
				if(s3.equals("server"))
				{
					// The match is exact and case-sensitive, so "Y" or "yes" falls through to the
					// invalid-mode report.
					if(s4.equals("y"))
						commandsettings.serverMode = true;
					else
					if(s4.equals("n"))
						commandsettings.serverMode = false;
					else
					{
						tool.assistant.log((new StringBuilder()).append("invalid server mode: ").append(s4).append("  (must be 'y' or 'n')").toString(), 3);
						tool.logMessage((new StringBuilder()).append("invalid server mode: ").append(s4).append("  (must be 'y' or 'n')").toString(), 3);
						tool.readDescriptor((new StringBuilder()).append("Invalid argument: ").append(s).append("\n").append(tool.assistant.getMessage("uei.usage")).toString(), false);
					}
					// jdwpOption keeps the whole original argument, but it is set only when a
					// server key is present.
					commandsettings.jdwpOption = s;
				} else
				if(s3.equals("suspend"))
					;
			}
		}

		return commandsettings;
	}

	final int validateDebugAddress(CommandSettings commandsettings)
	{
		if(commandsettings.debugAddress == null)
		{
			System.err.println("Debugging address not specified");
			return 1;
		}
		String s = null;
		int i;
		if((i = commandsettings.debugAddress.indexOf(":")) != -1)
		{
			String s1 = commandsettings.debugAddress.substring(0, i);
			s = commandsettings.debugAddress.substring(i + 1);
			// Only in server mode must the host resolve to one of the addresses of the local host
			// name; client mode stores any host without a lookup.
			if(commandsettings.serverMode)
				try
				{
					InetAddress hostaddress = InetAddress.getByName(s1);
					InetAddress inetaddress;
					if(!Arrays.asList(InetAddress.getAllByName((inetaddress = InetAddress.getLocalHost()).getHostName())).contains(hostaddress))
					{
						System.err.println("You can only specify the local host for debugging in server mode");
						return 1;
					}
				}
				catch(UnknownHostException unknownhostexception)
				{
					System.err.println("Cannot resolve host name: ");
					System.err.println(unknownhostexception);
					return 1;
				}
			commandsettings.kdwpHost = s1;
		} else
		{
			s = commandsettings.debugAddress;
			commandsettings.kdwpHost = "127.0.0.1";
		}
		try
		{
			// A non-numeric value and a number outside 1..65535 both end in the same catch. For
			// example, "abc" and "70000" both print the range message and return 1.
			commandsettings.kdwpPort = Integer.parseInt(s);
			if(commandsettings.kdwpPort < 1 || commandsettings.kdwpPort > 65535)
				throw new NumberFormatException();
		}
		catch(NumberFormatException numberformatexception)
		{
			String s2 = (new StringBuilder()).append("Debugging port value ").append(s).append(" is out of range. ").append("It should be an integer between 1024 and 65535.").toString();
			System.err.println(s2);
			return 1;
		}
		catch(IllegalArgumentException illegalargumentexception)
		{
			System.err.println(illegalargumentexception.getMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * Takes the parser explicitly and builds a fresh CommandSettings that keeps the raw array.
	 * Each argument is matched in order, and arguments that are not options are only counted in
	 * extraArgCount. After the loop it cross-checks the debug flags and, if no classpath was
	 * given, derives one from the descriptor.
	 */
	static CommandSettings parseArguments(ArgumentParser parser, String[] args)
	{
		CommandSettings commandsettings = new CommandSettings(parser.tool);
		commandsettings.arguments = args;
		for(int i = 0; i < args.length; i++)
		{
			String s = args[i];
			parser.tool.assistant.log((new StringBuilder()).append("parse Argument: ").append(s).toString(), 3);
			// finalArg is recorded before matching, so an option in the last position also becomes
			// finalArg.
			if(i == args.length - 1)
				commandsettings.finalArg = s;
			if(s.equals("-help"))
				UsagePrinter.printHelp(new UsagePrinter(parser.tool));
			else
			if(s.equals("-?"))
				UsagePrinter.printHelp(new UsagePrinter(parser.tool));
			else
			if(s.equals("-version"))
				UsagePrinter.printVersion(new UsagePrinter(parser.tool));
			else
			if(s.equals("-Xquery"))
				commandsettings.command = s;
			else
			if(s.equals("-classpath"))
			{
				// -classpath consumes the following argument as its value and advances the loop
				// index past it.
				i++;
				if(i > args.length - 1)
					UsagePrinter.invalidArguments(new UsagePrinter(parser.tool), args);
				commandsettings.classpathArg = args[i];
				parser.tool.assistant.log((new StringBuilder()).append("ueiCommand.classpathArg (through -classpath) ").append(commandsettings.classpathArg).toString(), 0);
			} else
			if(s.startsWith("-X"))
			{
				if(s.equals("-Xdebug"))
				{
					// -Xdebug also turns on transient mode; the check after the loop requires
					// -Xrunjdwp as well.
					commandsettings.kdwp = true;
					commandsettings.transientMode = true;
				} else
				if(s.startsWith("-Xjam"))
				{
					// -Xjam:<action>[=<value>]
					int j = s.indexOf(":");
					// For example, "-Xjam:install=app.jad" gives the action "install" and the
					// value "app.jad", while "-Xjam:force" gives the action "force" and a null
					// value.
					int k = s.indexOf("=");
					String s1 = s.substring(j + 1);
					String s2 = null;
					if(k != -1)
					{
						s2 = s1.substring(s1.indexOf("=") + 1);
						s1 = s1.substring(0, s1.indexOf("="));
					}
					parser.tool.logMessage((new StringBuilder()).append(s1).append(" = ").append(s2).toString(), 1);
					if("install".equals(s1))
					{
						if(s2 != null)
							commandsettings.install = s2;
						else
							UsagePrinter.invalidArgument(new UsagePrinter(parser.tool), s);
						commandsettings.command = s1;
					} else
					if("force".equals(s1))
						commandsettings.force = s2 == null || Boolean.valueOf(s2);
					else
					if("run".equals(s1))
					{
						// A run action without a value stores an empty string instead of null.
						if(s2 != null)
							commandsettings.run = s2;
						else
							commandsettings.run = "";
						commandsettings.command = s1;
					} else
					if("remove".equals(s1))
					{
						if(s2 != null)
						{
							// "remove=all" is stored as "*". Any other value must be all digits:
							// "remove=12" is kept, while "remove=a1" is reported as an invalid
							// application.
							if(!s2.equals("all"))
							{
								// only numeric application ids can be removed one by one
								for(int l = 0; l < s2.length(); l++)
									if(s2.charAt(l) < '0' || s2.charAt(l) > '9')
										UsagePrinter.invalidApplication(new UsagePrinter(parser.tool), s2);

								commandsettings.remove = s2;
							} else
							{
								commandsettings.remove = "*";
							}
						} else
						{
							UsagePrinter.invalidArgument(new UsagePrinter(parser.tool), s);
						}
						commandsettings.command = s1;
					} else
					if("transient".equals(s1))
					{
						if(s2 != null)
						{
							// The value must satisfy isApplicationId or isApplicationPath. The
							// same value then becomes both install and remove, and force is set to
							// true.
							if(!parser.tool.isApplicationId(s2) && !parser.tool.isApplicationPath(s2))
								UsagePrinter.invalidApplication(new UsagePrinter(parser.tool), s2);
						} else
						{
							UsagePrinter.invalidApplication(new UsagePrinter(parser.tool), "");
						}
						commandsettings.install = s2;
						commandsettings.remove = s2;
						commandsettings.force = true;
						commandsettings.transientMode = true;
						commandsettings.command = s1;
					} else
					if("list".equals(s1))
						commandsettings.command = "list";
					else
					if("storageNames".equals(s1))
						commandsettings.command = "storageNames";
				} else
				if(s.startsWith("-Xdescriptor"))
				{
					// The descriptor is stored on the tool, not in the settings; it is the text
					// after the first colon.
					parser.tool.descriptor = s.substring(s.indexOf(":") + 1);
					commandsettings.command = "-Xdescriptor";
				} else
				if(s.startsWith("-Xrunjdwp"))
				{
					commandsettings.runJdwp = true;
					commandsettings = parser.parseJdwpOptions(s, commandsettings);
				} else
				if(s.startsWith("-Xdevice"))
					commandsettings.device = s.substring(s.indexOf(":") + 1);
				else
					UsagePrinter.unsupportedArgument(new UsagePrinter(parser.tool), s);
			} else
			if(s.startsWith("-D"))
				UsagePrinter.unsupportedArgument(new UsagePrinter(parser.tool), s);
			else
				commandsettings.extraArgCount++;
		}

		// Debug mode needs -Xrunjdwp and an address, and the address must pass
		// validateDebugAddress, which also fills kdwpHost and kdwpPort.
		if(commandsettings.kdwp)
		{
			if(!commandsettings.runJdwp)
			{
				parser.tool.assistant.log("Missing -Xrunjdwp parameter", 3);
				UsagePrinter.debugParamsError(new UsagePrinter(parser.tool));
			}
			if(commandsettings.debugAddress == null)
			{
				parser.tool.assistant.log("Missing debug address", 3);
				UsagePrinter.invalidArguments(new UsagePrinter(parser.tool), args);
			} else
			if(parser.validateDebugAddress(commandsettings) != 0)
			{
				parser.tool.assistant.log((new StringBuilder()).append("invalid debug address: ").append(commandsettings.debugAddress).toString(), 3);
				UsagePrinter.invalidArguments(new UsagePrinter(parser.tool), args);
			}
		}
		if(commandsettings.runJdwp && !commandsettings.kdwp)
		{
			parser.tool.assistant.log("Missing -Xdebug parameter", 3);
			UsagePrinter.debugParamsError(new UsagePrinter(parser.tool));
		}
		// without -classpath the jar next to the descriptor is used
		if(commandsettings.classpathArg == null && parser.tool.descriptor != null)
		{
			// Only a trailing "jad" in the path is replaced, so "app.jad" becomes "app.jar".
			commandsettings.classpathArg = parser.tool.descriptor.replaceAll("jad$", "jar");
			parser.tool.assistant.log((new StringBuilder()).append("ueiCommand.classpathArg (through descriptorString) ").append(commandsettings.classpathArg).toString(), 0);
		}
		return commandsettings;
	}

	/**
	 * The shared UEITool supplies logging, message lookup, validation helpers and the descriptor
	 * path.
	 */
	UEITool tool;
}
