/*
 * Prints help, version and query output and reports argument errors for the tool. Each static
 * method takes a UsagePrinter that wraps the UEITool and uses the tool's logging, message lookup,
 * properties and exit. Error reports build a message and pass it to tool.readDescriptor with
 * false. ArgumentParser calls these methods when it meets informational or bad arguments.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.EmulatorInfo;
import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

final class UsagePrinter
{
	UsagePrinter(UEITool uei)
	{
		tool = uei;
	}

	/**
	 * Writes the text to the log at level 3 and to standard output.
	 */
	final void print(String s)
	{
		tool.assistant.log(s, 3);
		System.out.println(s);
	}

	/**
	 * Logs every parsed setting at level 1, with an empty line before and after.
	 */
	static void printSettings(UsagePrinter printer, CommandSettings commandsettings)
	{
		printer.tool.logMessage("", 1);
		printer.tool.logMessage("Settings: ", 1);
		printer.tool.logMessage((new StringBuilder()).append("kdwp: ").append(commandsettings.kdwp).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("kdwpPort: ").append(commandsettings.kdwpPort).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("classpath arg: ").append(commandsettings.classpathArg).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("finalArg: ").append(commandsettings.finalArg).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("force: ").append(commandsettings.force).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("run: ").append(commandsettings.run).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("install: ").append(commandsettings.install).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("transient: ").append(commandsettings.transientMode).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("remove: ").append(commandsettings.remove).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("device: ").append(commandsettings.device).toString(), 1);
		printer.tool.logMessage((new StringBuilder()).append("descriptor: ").append(printer.tool.descriptor).toString(), 1);
		printer.tool.logMessage("", 1);
	}

	/**
	 * With a device set, it prints that device's properties, and the finally block calls exit(0)
	 * whether the lookup worked or threw IOException. Without a device, it prints the tool-wide
	 * properties.
	 */
	static void printQuery(UsagePrinter printer, CommandSettings commandsettings)
	{
		if(commandsettings.device != null)
		{
			try
			{
				Map map = printer.tool.getDeviceProperties(commandsettings.device);
				for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
				{
					Map.Entry entry = (Map.Entry)iterator.next();
					printer.tool.assistant.log((new StringBuilder()).append(entry.getKey()).append(": ").append(entry.getValue()).toString(), 3);
					System.out.print(entry.getKey());
					System.out.print(": ");
					System.out.println(entry.getValue());
				}
			}
			catch(IOException ioexception)
			{
				printer.tool.assistant.log((new StringBuilder()).append("device \"").append(commandsettings.device).append("\" is not supported").toString(), 3);
				printer.tool.logMessage((new StringBuilder()).append("device \"").append(commandsettings.device).append("\" is not supported").toString(), 3);
			}
			finally
			{
				printer.tool.exit(0);
			}
		}
		Map map1 = printer.tool.getProperties();
		// device.list is taken out of the returned map so it prints once in the header and not
		// again in the property loop.
		String s = (String)map1.remove("device.list");
		System.out.println("# List of supported devices: ");
		System.out.println((new StringBuilder()).append("device.list: ").append(s).toString());
		System.out.println("# Supported UEI commands: ");
		System.out.println("uei.arguments: Xquery,Xdebug,Xrunjdwp,Xdevice,Xdescriptor,Xjam");
		System.out.println("# Properties for devices: ");
		for(Iterator iterator1 = map1.entrySet().iterator(); iterator1.hasNext();)
		{
			Map.Entry entry1 = (Map.Entry)iterator1.next();
			System.out.print(entry1.getKey());
			System.out.print(": ");
			System.out.println(entry1.getValue());
		}

		printer.tool.exit(0);
	}

	static void installWithoutForceError(UsagePrinter printer)
	{
		printer.tool.logMessage("InstallWithoutForceError", 3);
		printer.tool.readDescriptor("\"install\" must be accompanied by \"force\"", false);
	}

	/**
	 * Joins the arguments with a space after each one. For example, {"-a","b"} gives "invalid
	 * arguments: -a b , try ..."; an empty array gets the "no arguments" text instead.
	 */
	static void invalidArguments(UsagePrinter printer, String[] args)
	{
		String s = "";
		String s1;
		if(args.length <= 0)
		{
			s1 = "no arguments, try \"-help\" for more info";
		} else
		{
			for(int i = 0; i < args.length; i++)
				s = (new StringBuilder()).append(s).append(args[i]).append(" ").toString();

			s1 = (new StringBuilder()).append(s).append(", try \"-help\" for more info").toString();
		}
		String s2 = (new StringBuilder()).append("invalid arguments: ").append(s1).toString();
		printer.tool.readDescriptor(s2, false);
	}

	static void invalidArgument(UsagePrinter printer, String s)
	{
		printer.tool.readDescriptor((new StringBuilder()).append("Invalid argument: ").append(s).append("\n").append(printer.tool.assistant.getMessage("uei.usage")).toString(), false);
	}

	static void debugParamsError(UsagePrinter printer)
	{
		printer.tool.readDescriptor("\"-Xdebug\" must be be accompanied by \"-Xrunjdwp\" and vice versa.", false);
	}

	/**
	 * Only logs the argument and does not call readDescriptor, unlike the other error helpers.
	 */
	static void unsupportedArgument(UsagePrinter printer, String s)
	{
		printer.tool.assistant.log((new StringBuilder()).append("argument\"").append(s).append("\" not supported").toString(), 3);
		printer.tool.logMessage((new StringBuilder()).append("argument\"").append(s).append("\" not supported").toString(), 3);
	}

	static void invalidApplication(UsagePrinter printer, String s)
	{
		printer.tool.readDescriptor((new StringBuilder()).append("Invalid application: ").append(s).append("\n").append(printer.tool.assistant.getMessage("uei.usage")).toString(), false);
	}

	static void printHelp(UsagePrinter printer)
	{
		printer.print(printer.tool.assistant.getMessage("uei.help"));
		printer.print("");
		printer.print(printer.tool.assistant.getMessage("uei.validargs"));
		printer.tool.exit(0);
	}

	/**
	 * An empty device list prints fixed CLDC-1.0 and Midp-1.0 lines and calls exit(0). Otherwise
	 * only the first device is shown, so "a,b" prints "a".
	 */
	static void printVersion(UsagePrinter printer)
	{
		printer.print(Util.getResources().getString("uei.version.name"));
		Map map = printer.tool.getProperties();
		String s = (String)map.get("device.list");
		if(s.length() == 0)
		{
			printer.print("Configuration: CLDC-1.0");
			printer.print("Profile: Midp-1.0");
			printer.print("Devices: None");
			printer.print((new StringBuilder()).append("BuildInfo: ").append(EmulatorInfo.getInstance().getVersion()).toString());
			printer.tool.exit(0);
		}
		int i;
		// The cut happens only when the comma is past index 0, so a list starting with a comma
		// prints whole.
		if((i = s.indexOf(',')) > 0)
			s = s.substring(0, i);
		printer.print((new StringBuilder()).append("Configuration: ").append(printer.tool.configuration).toString());
		printer.print((new StringBuilder()).append("Profile: ").append(printer.tool.profile).toString());
		printer.print((new StringBuilder()).append("Devices: ").append(s).toString());
		printer.print((new StringBuilder()).append("Version of emulator.exe: ").append(EmulatorInfo.getInstance().getVersion()).toString());
		printer.tool.exit(0);
	}

	UEITool tool;
}
