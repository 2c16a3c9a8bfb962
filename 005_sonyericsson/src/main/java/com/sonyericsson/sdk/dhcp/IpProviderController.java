/*
 * Command-line client that sends one control command to a running service over JMX. main connects
 * to the URL from Util.getSdkServiceUrl() and invokes, on the MBean
 * com.sonyericsson.sdk.mbean:type=semcSdkService, the no-argument operation matching its single
 * flag; anything else prints usage.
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

public class IpProviderController {

    public static void main(String[] args) {
        // Exactly one argument is accepted; zero or several go straight to printHelp without
        // opening a connection.
        if (args.length == 1) {

            JMXConnector jmxConnector = null;
            try {
                jmxConnector = JMXConnectorFactory.newJMXConnector(new JMXServiceURL(Util.getSdkServiceUrl()), null);
                jmxConnector.connect();
                MBeanServerConnection beanServerConnection = jmxConnector.getMBeanServerConnection();
                ObjectName mbeanName = new ObjectName("com.sonyericsson.sdk.mbean:type=semcSdkService");
                // The connection is opened before the flag is checked, so an unknown flag still
                // needs a reachable service before help is printed. The two nulls mean no
                // parameters and no signature.
                if ("-startIpProvider".equals(args[0])) {
                    beanServerConnection.invoke(mbeanName, "startIpProvider", null, null);
                } else if ("-stopIpProvider".equals(args[0])) {
                    beanServerConnection.invoke(mbeanName, "stopIpProvider", null, null);

                } else if ("-shutdownIpProvider".equals(args[0])) {
                    beanServerConnection.invoke(mbeanName, "shutdownIpProvider", null, null);
                } else {
                    printHelp();
                }
            } catch (IOException e) {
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
                // Null when the connector could not be created, so only a created connector is
                // closed.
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
     * The flags listed must match the strings compared in main.
     */
    public static void printHelp() {
        System.out.println("Usage: ipProviderController <command>");
        System.out.println("");
        System.out.println("\tCommands:");
        System.out
                .println("\t -startIpProvider\tInstruct the IpProvider to start listening for DHCP requests.");
        System.out.println("\t -stopIpProvider\tInstruct the IpProvider to stop listening for DHCP requests.");
        System.out.println("\t -shutdownIpProvider\tShuts down the IpProvider process.");
    }
}
