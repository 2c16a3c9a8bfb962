/*
 * Command-line client that asks a running service, reached over JMX at the URL from
 * Util.getSemcSdkServiceJMXURL(), to run one no-argument operation on its service MBean. The
 * single argument picks startService, stopService or shutdown; any other argument, or any other
 * argument count, prints the usage text. The connector is closed in the finally block whether or
 * not the call succeeded.
 */
package com.sonyericsson.sdk.dhcp;

import com.sonyericsson.sdkme.common.Util;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Class used as a java console application to ask a running instance of the <code>IpProvider</code> to
 * stop listening for DHCP requests, or to listen for them. It can also be used to shut down the whole <code>IpProvider</code>
 * process. 
 * 
 */
public class IpProviderController {

	/**
	 * Exactly one argument is accepted; with none or two, printHelp runs and no connection is
	 * attempted.
	 */
	public static void main(String[] args) {
		if (args.length==1) {
			// Starts as null so the finally block can tell whether a connector was ever created.
			JMXConnector jmxConnector = null;
			try {				
				JMXServiceURL serviceURL = new JMXServiceURL(Util.getSemcSdkServiceJMXURL());
				// Passing a null environment map uses the connector defaults; nothing is sent
				// until connect() is called on the next line.
				jmxConnector = JMXConnectorFactory.newJMXConnector(serviceURL, null);
				jmxConnector.connect();
				MBeanServerConnection mbeanServerConnection = jmxConnector.getMBeanServerConnection();
				ObjectName sdkServiceJMXName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
				if ("-startIpProvider".equals(args[0])) {
					mbeanServerConnection.invoke(sdkServiceJMXName, "startService", null, null);
				} else if ("-stopIpProvider".equals(args[0])) {
					mbeanServerConnection.invoke(sdkServiceJMXName, "stopService", null, null);					
				} else if ("-shutdownIpProvider".equals(args[0])) {
					mbeanServerConnection.invoke(sdkServiceJMXName, "shutdown", null, null);					
				} else {
					// An unknown argument is only found after connecting, so the usage is printed
					// and the connector is still closed in finally.
					printHelp();
				}
			} catch (IOException e) {
				// Each failure is printed and main returns normally, so a caller cannot tell
				// success from failure by exit status.
				e.printStackTrace();
			} catch (MalformedObjectNameException e) {
				e.printStackTrace();
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			} catch (ReflectionException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			} finally {
				if (jmxConnector != null) {
					try {
						jmxConnector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			printHelp();
		}
	}
	
	/**
	 * Prints the help-/usage information.
	 */
	public static void printHelp() {
        System.out.println("Usage: ipProviderController <command>");
        System.out.println("");
        System.out.println("\tCommands:");
        System.out.println("\t -startIpProvider\tInstruct the IpProvider to start listening for DHCP requests.");
        System.out.println("\t -stopIpProvider\tInstruct the IpProvider to stop listening for DHCP requests.");
        System.out.println("\t -shutdownIpProvider\tShuts down the IpProvider process.");
	}
	
}
