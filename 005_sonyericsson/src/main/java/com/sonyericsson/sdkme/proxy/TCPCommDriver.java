/*
 * Reads sdkme.properties from the lib folder under the sdkhome system property and registers each
 * proxy.tcpcommport.* entry as a javax.comm serial port handled by this driver. An entry's value
 * has the form name, host, port. initialize stores each entry in portMap, and getCommPort later
 * looks it up to open a TCPCommPort to that host and port. initialize must run before getCommPort,
 * which otherwise finds portMap null.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * Comm driver that registers TCP backed serial ports configured in
 * sdkme.properties.
 *
 */
public class TCPCommDriver implements CommDriver {
    private static class TCPCommPortInfo {
        String title;

        String hostname;

        int port;
    }

    private Map portMap = null;

    /** {@inheritDoc} */
    public void initialize() {
        portMap = new HashMap();

        Properties properties = loadSettingsProperties();

        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (key.startsWith("proxy.tcpcommport.")) {
                String portSpec = (String)properties.get(key);
                // Only entries with exactly three fields are registered. For example, "TCP1,
                // localhost, 5000" maps the name TCP1 to port 5000 on localhost, and a later entry
                // with the same name replaces the earlier one in portMap.
                List argv = splitCommaList(portSpec, ',');
                if (argv.size() == 3) {
                    TcpPortSettings settings = new TcpPortSettings();
                    settings.portName = (String)argv.get(0);
                    settings.hostname = (String)argv.get(1);
                    // A port field that is not an integer throws NumberFormatException out of
                    // initialize.
                    settings.port = new Integer((String)argv.get(2));
                    portMap.put(settings.portName, settings);
                    CommPortIdentifier.addPortName(settings.portName,
                        CommPortIdentifier.PORT_SERIAL, this);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public CommPort getCommPort(String name, int portType) {
        TCPCommPort result = null;

        // Returns null for an unknown name, for a non-serial port type, or when opening the TCP
        // connection throws IOException.
        if (portMap.containsKey(name) && portType == CommPortIdentifier.PORT_SERIAL) {
            TcpPortSettings settings = (TcpPortSettings)portMap.get(name);
            try {
                result = new TCPCommPort(settings.hostname, settings.port);
            } catch (IOException e) {
                // Failure to open TCP port - just return null.
            }
        }
        return result;
    }

    /**
     * Splits on commas and trims each piece. A trailing comma adds no empty field, so "a,b,"
     * yields two fields, and an empty string yields none.
     */
    private static List splitCommaList(String text, int delimiter) {
        List argv = new ArrayList();
        int start = 0;
        while (start < text.length()) {
            int coma = text.indexOf(',', start);
            if (coma == -1) {
                argv.add(text.substring(start).trim());
                break;
            }
            argv.add(text.substring(start, coma).trim());
            start = coma + 1;
        }
        return argv;
    }

    /**
     * A missing or unreadable file leaves the Properties empty, so initialize then registers no
     * ports.
     */
    private static Properties loadSettingsProperties() {
        Properties properties = new Properties();
        FileInputStream io = null;
        try {
            io = new FileInputStream(System
                    .getProperty("sdkhome")
                    + "/lib/sdkme.properties");
            properties.load(io);
            io.close();
        } catch (Exception e) {
            // Ignore, the Properties object is already initialized
        } finally {
            if (io != null) {
                try {
                    io.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return properties;
    }
}
