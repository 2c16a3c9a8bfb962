/*
 * Implements a javax.comm driver that exposes configured TCP endpoints as serial ports. initialize
 * reads sdkhome/lib/sdkme.properties, keeps each well-formed "proxy.tcpcommport." entry keyed by
 * its title, and registers that title with CommPortIdentifier. getCommPort later looks up a title
 * and opens a TCPCommPort to the stored host and port. It returns null for an unknown name, a
 * non-serial type or a failed connection. getCommPortIds calls initialize again, so every call
 * rebuilds the map and re-registers the names.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.Util;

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

public class TCPCommDriver implements CommDriver {
	
	/**
	 * Null until initialize runs, so getCommPort requires a prior initialize call.
	 */
	private Map<String, TCPCommPortInfo> ports = null;
	
	/**
	 * Registers a serial port for every "proxy.tcpcommport.*" entry of the form "title,host,port".
	 */
	@Override
	public void initialize() {
		ports = new HashMap<String, TCPCommPortInfo>();
		Properties props = getConfiguration();
		Enumeration<?> keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (key.startsWith("proxy.tcpcommport.")) {
				String value = (String) props.get(key);
				List<String> words = split(value, ',');
				// Entries with any other field count are ignored. For example, "Dev, localhost,
				// 5000" yields the title "Dev", the host "localhost" and port 5000.
				if (words.size() == 3) {
					TCPCommPortInfo info = new TCPCommPortInfo();
					info.title = words.get(0);
					info.hostname = words.get(1);
					// A non-numeric port throws NumberFormatException out of initialize and stops
					// processing of the remaining keys.
					info.port = new Integer(words.get(2));
					// A repeated title replaces the earlier entry; which one survives depends on
					// the Properties enumeration order.
					ports.put(info.title, info);
					CommPortIdentifier.addPortName(info.title, CommPortIdentifier.PORT_SERIAL, this);
				}
			}
		}
	}

	@Override
	public CommPort getCommPort(String portName, int portType) {
		TCPCommPort port = null;
		if (ports.containsKey(portName) && portType == CommPortIdentifier.PORT_SERIAL) {
			TCPCommPortInfo info = ports.get(portName);
			try {
				port = new TCPCommPort(info.hostname, info.port);
			} catch (IOException e) {
			}
		}
		return port;
	}

	@Override
	public String[] getCommPortIds() {
		initialize();
		return ports.keySet().toArray(new String[0]);
	}
	
	/**
	 * Splits on the separator and trims each word. "a,,b" gives [a, "", b], while "a,b," gives [a,
	 * b] because the loop ends once pos reaches the end. An empty string gives an empty list.
	 */
	private static List<String> split(String s, int sep) {
		List<String> words = new ArrayList<String>();
		int pos = 0;
		while (pos < s.length()) {
			int end = s.indexOf(sep, pos);
			if (end == -1) {
				words.add(s.substring(pos).trim());
				break;
			}
			words.add(s.substring(pos, end).trim());
			pos = end + 1;
		}
		return words;
	}
	
	
	
	/**
	 * Returns empty Properties when the file cannot be read, for example when sdkhome is unset, so
	 * initialize then registers no ports.
	 */
	protected static Properties getConfiguration(){
		final String keySdkhome				= "sdkhome";
		final String keyPropertiesFilename	= "/lib/sdkme.properties";
		
		Properties props = new Properties();
		
		FileInputStream fis = null;
		try{
			fis = new FileInputStream( System.getProperty(keySdkhome) + keyPropertiesFilename );
			props.load(fis);
			fis.close();
		} catch(Exception e){
		} finally{
			Util.closeQuietly(fis);
		}
		
		return props;
	}

	
	private static class TCPCommPortInfo {
		String title;
		String hostname;
		int port;
	}
}
