/*
 * Static helpers for a desktop SDK: two properties files under the sdkhome directory are loaded
 * lazily and cached, with typed getters over each. The user settings file can be read and written.
 * The configuration file is only read; if it cannot be loaded, it is rebuilt from a bundled
 * default copy. Other helpers load resource bundles, open the help page in the system browser, and
 * build JMX URLs from configured ports. The two cache fields are shared by all getters, and the
 * clear methods set them to null so the next read reloads from disk.
 */
package com.sonyericsson.sdkme.common;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class Util
{

	/**
	 * Cached settings. Null means not loaded yet or cleared. Once a read has run, it is never
	 * null, even after a failed load.
	 */
	private static Properties mySettings = null;

	/**
	 * Cached configuration filled by readConfig. Null means the next config getter reloads it
	 * through getConfiguration.
	 */
	private static Properties myConfig   = null;

	private Util()
	{
		// prevent instantiation
	};

	public static void clearConfig()
	{
		myConfig = null;
	}

	public static void clearSettings()
	{
		mySettings = null;
	}

	public static String getSdkHome()
	{
		// Java system property sdkhome, e.g. -Dsdkhome=C:\\tmp_java\\OnDeviceDebug, which is also the default
		return System.getProperty("sdkhome", "C:\\tmp_java\\OnDeviceDebug");
	}

	/**
	 * Both locations are rebuilt from the sdkhome property on each call. Properties that are
	 * already cached are not reloaded until cleared or force-read.
	 */
	public static String getConfigLocation()
	{
		return getSdkHome()+"/lib/sdkme.properties";
	}

	public static String getSettingsLocation()
	{
		return getSdkHome()+"/lib/settings.properties";
	}

	private static Properties readSettings()
	{
		return readSettings(false);
	}

	private static Properties readSettings(boolean forceRead)
	{
		if (mySettings != null && !forceRead)
		{
			return mySettings;
		}

		// A fresh object is cached before loading, so a failed load leaves an empty cache. Later
		// getters then return defaults without trying the file again.
		mySettings = new Properties();

		String settingsLocation = null;
		try
		{
			settingsLocation = getSettingsLocation();
			loadFrom(mySettings, settingsLocation);
		}
		catch (IOException e)
		{
			System.err.println("Error loading settings file. settingsLocation="+settingsLocation);
		}
		return mySettings;
	}

	/**
	 * Closes c, if there is one, ignoring an error on close.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static void loadFrom(Properties props, String location) throws IOException
	{
		// FileReader decodes with the platform default charset. This differs from
		// Properties.load(InputStream), which uses ISO-8859-1.
		FileReader reader = new FileReader(location);
		try
		{
			props.load(reader);
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Writes the whole cached set and replaces the file. Any exception is only logged, so
	 * setSetting never reports a failed write.
	 */
	private static void writeSettings()
	{
		try
		{
			FileWriter writer = new FileWriter(getSettingsLocation());
			try
			{
				mySettings.store(writer, "SEMC Java(TM) ME Platform SDK Settings");
			}
			finally
			{
				writer.close();
			}
		}
		catch (Exception e)
		{
			System.err.println("Error writing settings file.");
		}
	}

	public static String getSetting(String key)
	{
		return readSettings().getProperty(key);
	}

	public static String getSetting(String key, String defaultValue)
	{
		return readSettings().getProperty(key, defaultValue);
	}

	public static boolean getBooleanSetting(String key, boolean defaultValue)
	{
		// A missing key falls back to the default's text. Example: " Yes " becomes "yes", which is
		// true. "2" is false even when the default is true.
		String value = getSetting(key, defaultValue ? "true" : "false").trim().toLowerCase();
		return ("1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value));
	}

	public static void setBooleanSetting(String key, boolean value)
	{
		setSetting(key, ""+value);
	}

	public static void setSetting(String key, String value)
	{
		// The forced reread keeps entries written to the file since the cache was filled. If the
		// file is missing, the rewrite holds only this key.
		readSettings(true);
		mySettings.setProperty(key, value);
		writeSettings();
	}

	/**
	 * Reads the file anew on every call without touching myConfig. Only readConfig caches the
	 * result.
	 */
	public static Properties getConfiguration()
	{
		String configFile = Util.getConfigLocation();
		Properties configProperties = new Properties();

		try
		{
			loadFrom(configProperties, configFile);
		}
		catch (FileNotFoundException e)
		{
			readConfigBackup(configFile, configProperties, e);
		}
		catch (IOException e)
		{
			readConfigBackup(configFile, configProperties, e);
		}

		return configProperties;
	}

	private static void readConfigBackup(String configFile,
	        Properties configProperties, Exception exception)
	{
		System.err.println("Util: error reading config file: "+exception.toString());
		System.err.println("Util: no properties file specified");
		System.err.println("Util: copying defaults");

		try
		{
			// An unreadable file is deleted and recreated, and missing parent directories are
			// made, before the bundled defaults are copied in.
			File configFileF = new File(configFile);				
			configFileF.delete();
			configFileF.getParentFile().mkdirs();
			configFileF.createNewFile();
			
			BufferedReader backupFileReader = new BufferedReader(new InputStreamReader(Util.class.getClassLoader().getResourceAsStream("com/sonyericsson/sdkme/resources/DefaultConfig.properties")));
			try
			{

			String line;
			FileWriter defaultFileWriter = new FileWriter(configFile);
			try
			{
			
			while((line = backupFileReader.readLine())!=null)
			{
				// Copies line by line and writes the host's line separator after each line.
				defaultFileWriter.write(line + System.getProperty("line.separator", "\n"));
			}
			
			defaultFileWriter.flush();
			}
			finally
			{
				defaultFileWriter.close();
			}
			}
			finally
			{
				backupFileReader.close();
			}

		}
		catch (IOException e)
		{
			System.err.println("Error reading backup file: " + e.getMessage());
		}

		System.err.println("Trying to read properties again ...");

		try
		{
			// Loads into the same Properties the caller passed. If this also fails, the caller
			// still gets that object, possibly empty.
			loadFrom(configProperties, configFile);
		}
		catch (IOException e)
		{
			System.err.println("can't catch a break: couldn't copy out default props");
		}
	}

	private static Properties readConfig()
	{
		return readConfig(false);
	}

	private static Properties readConfig(boolean forceRead)
	{
		if (myConfig != null && !forceRead)
		{
			return myConfig;
		}

		myConfig = getConfiguration();
		return myConfig;
	}

	public static String getConfigSetting(String key)
	{
		return readConfig().getProperty(key);
	}

	public static String getConfigSetting(String key, String defaultValue)
	{
		return readConfig().getProperty(key, defaultValue);
	}

	public static boolean getBooleanConfigSetting(String key,
	        boolean defaultValue)
	{
		try
		{
			// Boolean.valueOf is true only for "true" in any case. So "yes" or "1" read as false
			// here, unlike in getBooleanSetting.
			return Boolean.valueOf(getConfigSetting(key, Boolean
			        .toString(defaultValue))).booleanValue();
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static int getIntConfigSetting(String key, int defaultInt)
	{
		// A non-numeric value throws NumberFormatException to the caller. Unlike the boolean
		// getter, it does not fall back to the default.
		return Integer.parseInt(getConfigSetting(key, Integer
		        .toString(defaultInt)));
	}

	public static ResourceBundle getInterfaceStrings()
	{
		Locale locale = Locale.getDefault();
		ResourceBundle re = null;
		try
		{
			// If the bundle cannot be found, null is returned and the error is only printed.
			// getImageNames instead lets the exception through.
			re = ResourceBundle.getBundle(
		        "com.sonyericsson.sdkme.resources.InterfaceStrings", locale);
		}
		catch (Exception e)
		{
			System.err.println("Error retrieving resource bundle: "+e);
		}

		return re;
	}

	public static ResourceBundle getImageNames()
	{
		Locale locale = Locale.getDefault();
		return ResourceBundle
		        .getBundle("com.sonyericsson.sdkme.resources.ImageNames", locale);
	}

	public static void showHelp()
	{
		// The docs folder sits beside sdkhome. With the default home, the canonical path is
		// C:\tmp_java\docs\index.html.
		File helpFile = new File(getSdkHome()+"/../docs/index.html");
		if (helpFile.exists())
		{
			String helpURL = null;
			try
			{
				helpURL = helpFile.getCanonicalFile().toURI().toString();
				Desktop.getDesktop().browse(new URI(helpURL));
			}
			catch (IOException e)
			{
				Logger.getLogger().log("Unable to open '"+helpURL+"' using system default browser.", 2);
			}
			catch (URISyntaxException e)
			{
				Logger.getLogger().log("Unable to open '"+helpURL+"' using system default browser.", 2);
			}
		}
		else
		{
			Logger.getLogger().log("Unable to open default help file using system default browser.", 2);
		}
	}

	public final static  String SEMCSDKSERVICE_JMX_URL = "service:jmx:rmi:///jndi/rmi://localhost:%PORT%/semcSdkService";
	
	public final static  String IPPROVIDER_OBJECTNAME  = "com.sonyericsson.sdk.mbean:type=semcSdkService";

	public final static  String CONNECTIONPROXY_JMX_URL = "service:jmx:rmi:///jndi/rmi://localhost:%PORT%/connectionProxy";
	
	public final static  String CONNECTIONPROXY_OBJECTNAME = "com.sonyericsson.sdk.mbean:type=connectionProxy";

	public static String getSemcSdkServiceJMXURL()
	{
		return SEMCSDKSERVICE_JMX_URL.replaceAll("%PORT%", Util.getConfigSetting("semc.sdk.service.jmxport", "9999"));
	}

	public static String getConnectionProxyJMXURL()
	{
		return CONNECTIONPROXY_JMX_URL.replaceAll("%PORT%", Util.getConfigSetting("connection.proxy.jmxport", "8888"));
	}

	/**
	 * Server sockets for the JMX registries and connectors, which have no authentication: a
	 * connection that does not come from an address of this machine is closed at accept.
	 */
	public final static RMIServerSocketFactory LOCAL_JMX_SOCKETS = new RMIServerSocketFactory() {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port) {
				public Socket accept() throws IOException {
					Socket socket = super.accept();
					// getByInetAddress returns null when no interface of this host has the peer's
					// address. Loopback and the host's own addresses pass; any other peer is
					// closed before the caller sees it.
					if (NetworkInterface.getByInetAddress(socket.getInetAddress()) == null) {
						socket.close();
						throw new IOException("JMX connection from " + socket.getInetAddress() + " refused: local only");
					}
					return socket;
				}
			};
		}
	};

}
