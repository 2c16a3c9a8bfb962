package com.sun.kvem.environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Represent a Java properties file. This class wraps a Java Properties
 * object providing load and merging capabilities.
 *
 */
public class PropertiesFile implements Externalizable,
		Cloneable {

    private static final Debug debug = Debug.create(PropertiesFile.class);

    /**
     * Default Encoding.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final char EOL_CHAR = '\n';
    /** * Encapsulate the properties of this file **. */
	private Properties properties = new Properties();

    /** Create an empty properties list. */
    public PropertiesFile() {
        super();
    }

    /**
	 * Loads properties from a file
	 *
	 * @param f
	 * @throws IOException
	 */
	public PropertiesFile(final File f) throws IOException {
		super();
		debug.println(1, "Loading properties {0}", f);
		FileInputStream in = new FileInputStream(f);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Loads properties from a stream and closes it.
	 *
	 * @param stream
	 * @throws IOException
	 */
    public PropertiesFile(InputStream stream) throws IOException {
		super();
		try {
			load(stream);
		} finally {
			stream.close();
		}
	}

    /**
	 * Gets the value of a property
	 *
	 * @param key
	 * @return the value corresponding to the key (null if the key does not
	 *         exist)
	 */
	public String getProperty(final String key) {
		String value = properties.getProperty(key);
		debug.println(4, "Get: {0}: {1}", key, value);
		return value;
	}

    /**
	 * Removes a property
	 *
	 * @param key
	 */
	public void remove(final String key) {
		debug.println(2, "Remove: {0}", key);
		properties.remove(key);
	}

    /**
	 * Sets a property
	 *
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		debug.println(2, "Set: {0}: {1}", key, value);
		// A null value removes the key, since Properties cannot hold null values.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

    /**
     * Merges into the existing entries, overwriting equal keys and keeping all others.
     */
    public void setPropertiesList(Properties prop) {
        Enumeration enums = prop.keys();
        while (enums.hasMoreElements()) {
            Object key = enums.nextElement();
            Object value = prop.get(key);
            properties.put(key, value);
        }
    }

    /**
     * Returns a copy, so changes to it do not affect this file, unlike getProperties().
     */
    public Properties getPropertiesList() {
        Properties prop = new Properties();
        Enumeration enums = properties.keys();
        while (enums.hasMoreElements()) {
            Object key = enums.nextElement();
            Object value = properties.get(key);
            prop.put(key, value);
        }
        return prop;
    }

    /**
	 * Gets the hashtable of properties
	 */
	public Properties getProperties() {
		return properties;
	}

    /**
	 * Gets an enumeration of all properties keys
	 */
	public Enumeration getKeys() {
		return properties.keys();
	}

    public void readExternal(ObjectInput in) throws IOException {
		InputStream stream = new InputStream() {

			public int read() throws IOException {
				return in.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}
		};
		readProperties(properties, stream);
	}

	/**
	 * Internal method for both loading and reading properties
	 *
	 * @param props
	 * @param stream
	 * @throws IOException
	 */
	private static void readProperties(Properties props, InputStream stream)
			throws IOException {
		// Always decoded as UTF-8. There is no backslash escape handling other than line
		// continuation.
		InputStreamReader isr = new InputStreamReader(stream,
				DEFAULT_ENCODING);

		BufferedReader reader = new BufferedReader(isr);
		int nbError = 0;
		try {
            String line = "";
            String pending = ""; // for a previous property not finished with '\'
            String peeked = null; // a line read ahead but not yet processed
            while (line != null) {
				line = (peeked != null) ? peeked : reader.readLine();
				peeked = null;
				if ((line == null) && (pending.length() > 0)) {
					line = ""; // complete a continuation still pending at end of stream
				}
				if (line != null) {
					int index;
					// Remove the blanks left and right.
					line = line.trim();
					// A pending continuation is joined here. For example, "a = x \" followed by
					// "y" becomes "a = x y".
					if (pending.length() > 0) {
						line = pending + " " + line;
						pending = "";
					}
					debug.println(4,"Read: {0}",line);
					// Blank and '#' lines are skipped, but only after any pending continuation has
					// been joined.
					if ((line.length() == 0) || line.startsWith("#")) {
						continue;
					}
					if (line.endsWith("\\")) {
						pending = line.substring(0, line.length() - 1).trim();
					} else {
						// A line of 69 or more characters continues on the next line when that
						// line starts with a space. The peeked line is kept for the next pass,
						// where the loop joins it with a single space.
						if (line.length() >= 69) {
							// A long line may continue on the next line
							// if that one starts with a blank.

							String nextLine = null;
							nextLine = reader.readLine();
							peeked = nextLine;
							if ((nextLine != null) && nextLine.startsWith(" ")) {
								pending = line.trim();
								continue;
							}
						}
						// Calculate the position of the first separator
						if ((line.indexOf(':') == -1)
								|| (line.indexOf('=') == -1)) {
							// There is only one separator or , at least has
							// a higher priority as the other that is not
							// present.
							// So we take the maximum as index of the separator.
							index = Math.max(line.indexOf(':'), line
									.indexOf('='));
						} else {
							// Both are present; we take the first to occur.
							index = Math.min(line.indexOf(':'), line
									.indexOf('='));
						}
						if (index == -1) {
							// There is no separator
                            System.err.println("Error reading property: "
									+ line);
							nbError++;
						} else {
							// Errors are checked only when the next valid line arrives. Lines
							// after five errors still load until a valid line comes, and then the
							// rest of the file is skipped.
							if (nbError >= MAX_ERRORS) {
								System.err
										.println("Too many errors in properties file. Rest of file skipped.");
								break;
							}

							String pKey = "";
							String pValue = "";
							pKey = line.substring(0, index).trim();
							pValue = line.substring(index + 1).trim();
							props.put(pKey, pValue);
							debug.println(3, "Set: {0}: {1}", pKey, pValue);
						}
					}
				}
			}
		} catch (IOException e) {
			debug.exception(1, e);
			throw e;
		} catch (Exception e) {
			// Other errors are logged and swallowed, and properties read so far are kept.
			debug.exception(1, e);
		} finally {
			try {
				if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
				debug.exception(1, e);
			}
		}
	}

	private static final int MAX_ERRORS = 5;

    public void writeExternal(ObjectOutput out) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeProperties(os);
		out.write(os.toByteArray());
	}

    /**
	 * Internal method for both saving and write properties
	 *
	 * @param os
	 */
	private void writeProperties(OutputStream os) throws IOException {
		OutputStreamWriter osr = new OutputStreamWriter(os,
				DEFAULT_ENCODING);
		PrintWriter writer = new PrintWriter(osr);
		try {
			// Keys are sorted so output is deterministic. Every key must be a String, or the cast
			// below fails.
			Object[] entries = properties.keySet().toArray();
			Arrays.sort(entries);
			for (int i = 0; i < entries.length; i++) {
				String key = (String) entries[i];
                String value = properties.getProperty(key);
				// Written as "key: value", which readProperties parses back with ':' as separator.
				writer.print(key + ": " + value + EOL_CHAR);
				debug.println(2, "Save: {0}: {1}", key, value);
			}
			writer.flush();
		} finally {
			writer.close();
		}
	}

    public void save(OutputStream stream) throws IOException {
		writeProperties(stream);
	}

	/**
	 * Saves the file
	 *
	 * @param f
	 * @throws IOException
	 */
	public void saveAs(File f) throws IOException {

		f.delete(); // Before saving we delete any existing file
		FileOutputStream os = new FileOutputStream(f);
		BufferedOutputStream bos = new BufferedOutputStream(os);
		try {
			writeProperties(bos);
			bos.close();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				debug.exception(1, e);
			}
		}
	}

    /**
	 * Load all properties from a stream
	 *
	 * @param stream
	 * @throws IOException
	 */
	public void load(InputStream stream) throws IOException {
		debug.println(1, "Loading properties");
		readProperties(properties, stream);

	}

    public Object clone() {
		try {
			PropertiesFile cloned = (PropertiesFile) super.clone();
			// Gives the clone its own table, so puts and removes on either object do not affect
			// the other.
			cloned.properties = (Properties) this.properties.clone();
			return cloned;
		} catch (CloneNotSupportedException e) {
			// this shouldn't happen, since we are Cloneable
			throw new Error(e.toString());
		}
	}
}
