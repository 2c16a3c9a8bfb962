package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.InstallException;
import com.sonyericsson.sdkme.tools.exception.MissingHandlerException;
import com.sonyericsson.sdkme.tools.exception.UnknownCommandException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Turns a command list into a Response by reflection. For example, ["Midlets", "x"] calls
 * handleMidlets(String). A single shared instance is handed out by getInstance.
 */
public class CommandIntelligence implements Serializable {

	/**
	 * Every handler parameter is looked up as String, one per argument.
	 */
	Class stringClass = "".getClass();

	/**
	 * Names of all declared handle* methods. validate uses them to tell an unknown command from a
	 * known command with the wrong argument count.
	 */
	HashSet handlerNames = new HashSet();

	private static CommandIntelligence instance = null;

	private static Logger outputSink = null;

	private CommandIntelligence(Logger logger) {
		outputSink = logger;
		// Collect the names of all handle* methods
		Method methods[] = this.getClass().getDeclaredMethods();
		for (Iterator i = Arrays.asList(methods).iterator(); i.hasNext();) {
			Method method = (Method) i.next();
			if (method.getName().startsWith("handle")) {
				// Put method names in Hash for lookup later
				handlerNames.add(method.getName());
			}
		}
	}

	/**
	 * The first call creates the instance. Later calls install a logger only if none is set yet,
	 * so an earlier logger is never replaced.
	 */
	public static final CommandIntelligence getInstance(Logger logger) {
		if (instance == null) {
			instance = new CommandIntelligence(logger);
		} else if (outputSink == null && logger != null) {
			outputSink = logger;
		}
		return instance;
	}

	/**
	 * 
	 * @param x --
	 *            the list of arguments, element zero is command name
	 * @return the response built by the command's handler
	 * @throws CommandException
	 *             if the command cannot be processed
	 */
	public final Response execute(List x) throws CommandException {
		// Element zero is the command. An empty list or an empty command string throws here or at
		// charAt(0). For example, "GC" becomes "handleGc".
		String cmd = (String) x.get(0);
		cmd = cmd.toLowerCase();
		// Form method name from 1st element
		StringBuffer sb = new StringBuffer();
		sb.append("handle");
		sb.append(Character.toUpperCase(cmd.charAt(0)));
		sb.append(cmd.substring(1));

		Method m = null;
		Class c = this.getClass();
		// Arity is the list size minus one. ["start","m","c"] resolves handleStart(String,String),
		// and adding a fourth element picks the three-argument overload.
		Class classes[] = new Class[x.size() - 1];

		// Grab method, ensure it takes correct number of args
		try {
			for (int i = 0; i < classes.length; i++) {
				classes[i] = stringClass;
			}
			// Only public methods are found. A wrong argument count surfaces as
			// MissingHandlerException.
			m = c.getMethod(sb.toString(), classes);
		} catch (NoSuchMethodException e) {
			throw new MissingHandlerException(cmd.toString());
		}
		// Collect the arguments that follow the command name
		String[] args = new String[x.size() - 1];
		if (x.size() > 1) {
			int counter = 0;
			Iterator i = x.iterator();
			// Skip method name
			i.next();
			// Grab argument
			while (i.hasNext()) {
				// Arguments go through toString, so elements need not be Strings but must not be
				// null.
				args[counter] = i.next().toString();
				counter++;
			}
		}
		Object response = null;
		// Call down using introspection
		try {
			response = m.invoke(this, args);
		} catch (IllegalAccessException e) {
			throw new CommandException(e.toString());
		} catch (InvocationTargetException e) {
			// A CommandException thrown by a handler, such as InstallException, passes through
			// unchanged. Anything else is wrapped.
			Throwable thrw = e.getTargetException();
			if (thrw instanceof CommandException) {
				throw (CommandException) thrw;
			} else {
				e.printStackTrace();
				throw new CommandException(e.toString() + ": "
						+ thrw.toString());
			}

		}
		return (Response) response;
	}

	/**
	 * Used to validate a command before sending to the device
	 * 
	 * @param command --
	 *            the command name to be checked
	 * @param x --
	 *            list of args to be checked
	 * @throws CommandException
	 *             when validation fails
	 */
	public final void validate(String command, List x) throws CommandException {
		// Reject a missing command
		if (command == null) {
			throw new UnknownCommandException(null);
		}
		command = command.toLowerCase();
		// Form method name from 1st element
		StringBuffer sb = new StringBuffer();
		sb.append("handle");
		sb.append(Character.toUpperCase(command.charAt(0)));
		sb.append(command.substring(1));
		// Unlike execute, x holds only the arguments, so the arity is x.size(). A name in
		// handlerNames can still fail at getMethod if no overload matches that count.
		String methodName = sb.toString();
		// Within our set of valid method names?
		if (handlerNames.contains(methodName)) {
			// Valid method, ensure it has appropriate args
			try {
				Class c = this.getClass();
				Class classes[] = new Class[x.size()];
				for (int i = 0; i < classes.length; i++) {
					classes[i] = stringClass;
				}
				c.getMethod(methodName, classes);
			} catch (NoSuchMethodException e) {
				throw new MissingHandlerException(command.toString());
			}

		} else {
			throw new UnknownCommandException(command);
		}

	}

	public Response handleProxy(String port) {
		Response response = new Response("proxy");
		response.setAttribute("port", port);
		return response;
	}

	public Response handleAbout() {
		return new Response("about");
	}

	public Response handleMemory() {
		return new Response("memory");
	}

	public Response handleStorage() {
		return new Response("storage");
	}

	public Response handleMidlets() {
		return new Response("midlets");
	}

	public Response handleMidlets(String details) {
		Response response = new Response("midlets");
		response.setAttribute("details", details);
		return response;
	}

	public Response handleDetails(String midletName) {
		Response response = new Response("details");
		response.setAttribute("midlet", midletName);
		return response;
	}

	public Response handleGc() {
		return new Response("gc");
	}

	// EXTENSIONS FOR JAD AND JAR

	public Response handleInstall(String filename) throws CommandException {

		// The file is treated as a JAD when it parses as properties. Its MIDlet-Jar-URL then names
		// the JAR. Otherwise the file itself is treated as the JAR.
		InputStream inStream = AppUtils.openStream(filename);
		Properties props = null;
		boolean hasJad = false;
		try {
			props = AppUtils.loadProperties(inStream);
			hasJad = true;
		} catch (Exception e) {
			hasJad = false;
		}
		closeQuietly(inStream);
		if (hasJad) {
			// we have a JAD file
			return handleInstall(filename, props.getProperty("MIDlet-Jar-URL"));
		} else {
			// we have a JAR file (or something very similar)
			return handleInstall(null, filename);
		}
	}

	public Response handleInstall(String jadPath, String jarPath)
			throws CommandException {
		// Check that the file names are accepted
		checkFiles(jadPath, jarPath);

		String midletName = null;

		Response response = new Response("install");

		// The JAD is opened three times: once to check it parses, once for MIDlet-Name, and once
		// for its raw bytes.
		if (jadPath != null) {
			
			InputStream inStream = AppUtils.openStream(jadPath);

			try {
				AppUtils.loadProperties(inStream);
				inStream.close();
			} catch (Exception e) {
				// the jad is not a readable property file
				closeQuietly(inStream);
				InstallException ie = new InstallException(4);
				ie.setDetail(jadPath);
				throw ie;
			}
			
			midletName = readFileProperty(jadPath, "MIDlet-Name");

			if (midletName == null) {
				throw new InstallException(0);
			}

			Response jad = new Response("jad");

			InputStream in = AppUtils.openStream(jadPath);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();

			// The size attribute is the byte count; a 1234-byte JAD gives "1234".
			int bytes = 0;
			try {
				bytes = in.read();
				while (bytes != -1) {
					buf.write((byte) bytes);
					bytes = in.read();
				}
				in.close();
			} catch (IOException e) {
				// Shouldn't fail reading from file
				throw new CommandException(e.toString());
			}

			byte jadFile[] = buf.toByteArray();

			jad.setAttribute("size", Integer.toString(jadFile.length));
			jad.setData(jadFile);
			response.addChild(jad);
		}

		// Open the jar
		InputStream in = AppUtils.openJarStream(jadPath, jarPath);

		// This check is in addition to the filter in checkFiles. Only a "jar" or "zip" extension,
		// in any case, is accepted.
		if (!AppUtils.getExtension(jarPath).equalsIgnoreCase("jar")
				&& !AppUtils.getExtension(jarPath).equalsIgnoreCase("zip")) {
			InstallException ie = new InstallException(5);
			ie.setDetail(jarPath + " (invalid file extension: "
					+ AppUtils.getExtension(jarPath) + ")");
			closeQuietly(in);
			throw ie;
		}

		JarInputStream jarStream;
		try {
			jarStream = new JarInputStream(in);
		} catch (Exception e) {
			InstallException ie = new InstallException(5);
			ie.setDetail("Error installing: " + jarPath + ". Message: " + e);
			closeQuietly(in);
			throw ie;
		}
		// Without a manifest, the name comes from the JAD, then the JAR file name, then a fixed
		// placeholder. With a manifest, MIDlet-Name is required. A differing JAD name is only
		// logged, and the JAD name is kept.
		Manifest manifest = jarStream.getManifest();

		if (null == manifest) {
			if (midletName == null) {
				// either use file name or give up and present ugly name to
				// user
				if (jarPath != null) {
					midletName = new File(jarPath).getName();
				} else {
					midletName = "MIDlet Name";
				}
			}
		} else {
			// compare the jar's midlet name with the jad's
			Attributes attributes = manifest.getMainAttributes();
			String jarMIDletName = attributes.getValue("MIDlet-Name");
			if (jarMIDletName == null) {
				closeQuietly(in);
				throw new InstallException(1);
			}
			this.logMessage("jad midlet name: " + midletName, 0);
			this.logMessage("jar midlet name: " + jarMIDletName, 0);
			// Trimming happens after logging, so the log shows the untrimmed value.
			jarMIDletName = jarMIDletName.trim();
			if (midletName != null) {
				if (!midletName.equals(jarMIDletName)) {
					this
							.logMessage(
									"Possible mismatch between midlet name in jad and the jar name.",
									3);
				}
			} else {
				midletName = jarMIDletName;
			}
		}

		Response jar = new Response("jar");

		// close the stream and reopen the jar to read its bytes
		try {
			in.close();
		} catch (IOException ioex) {
			// ignored
		}
		in = AppUtils.openJarStream(jadPath, jarPath);
		// Get bytes of url jar and place in Response

		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		int bytes = 0;
		try {
			bytes = in.read();
			while (bytes != -1) {
				buf.write((byte) bytes);
				bytes = in.read();
			}
			in.close();
		} catch (IOException e) {
			// Shouldn't fail reading from file
			throw new CommandException(e.toString());
		}

		byte jarFile[] = buf.toByteArray();

		jar.setAttribute("size", Integer.toString(jarFile.length));
		jar.setData(jarFile);

		response.addChild(jar);
		response.setAttribute("name", midletName);

		return response;
	}

	public Response handleOpen() throws CommandException {
		return new Response("open");
	}

	public Response handleRemove(String middlet) {
		Response response = new Response("remove");
		response.setAttribute("midlet", middlet);
		return response;
	}

	public Response handleRmsdelete(String midletName) {
		Response response = new Response("rmsdelete");
		response.setAttribute("midlet", midletName);
		return response;
	}

	public Response handleStart(String midlet, String ctx) {
		return handleStart(midlet, ctx, null);
	}

	/**
	 * options is a set of flag letters in any case and any order. For example, "dT" sets debug and
	 * trace. Other letters are ignored.
	 */
	public Response handleStart(String midlet, String ctx, String options) {
		Response response = new Response("start");
		response.setAttribute("midlet", midlet);
		response.setAttribute("entry", ctx);
		if (options != null) {
			if (options.indexOf('d') != -1 || options.indexOf('D') != -1) {
				response.setAttribute("debug", "true");
			}
			if (options.indexOf('o') != -1 || options.indexOf('O') != -1) {
				response.setAttribute("odcl", "true");
			}
			if (options.indexOf('t') != -1 || options.indexOf('T') != -1) {
				response.setAttribute("trace", "true");
			}
			if (options.indexOf('s') != -1 || options.indexOf('S') != -1) {
				response.setAttribute("sntwk", "true");
			}
			if (options.indexOf('r') != -1 || options.indexOf('R') != -1) {
				response.setAttribute("remove", "true");
			}
		}
		return response;
	}

	public Response handleStarttck(String ctx) {
		Response response = new Response("starttck");
		response.setAttribute("url", ctx);
		return response;
	}

	public Response handleBearer(String type) {
		Response response = new Response("bearer");
		response.setAttribute("type", type);
		return response;
	}

	public Response handleStop() {
		return new Response("stop");
	}

	public Response handlePause() {
		return new Response("pause");
	}

	public Response handleResume() {
		return new Response("resume");
	}

	/**
	 * Checks that the given jad and jar names are accepted by the jad and
	 * jar/zip filters.
	 * 
	 * @param jadurl --
	 *            JAD file
	 * @param jarurl --
	 *            JAR file
	 * @throws CommandException
	 *             --
	 *             CommandException when a file name is not accepted
	 */
	private final void checkFiles(String jadurl, String jarurl)
			throws CommandException {
		// Check the jad
		if (jadurl != null) {
			// The exception is prepared up front but thrown only if the filter rejects the name.
			JadFilter jadfilter = new JadFilter();
			InstallException ie = new InstallException(4);
			ie.setDetail(jadurl);
			if (!jadfilter.accepts(jadurl)) {
				throw ie;
			}
		}

		JarZipFilter jarfilter = new JarZipFilter();

		// Check the jar
		if ((jarurl != null) && !jarfilter.accepts(jarurl)) {
			InstallException ie = new InstallException(5);
			ie.setDetail(jarurl);
			throw ie;
		}
	}

	/**
	 * Returns the trimmed text after the first colon on the last line that starts with
	 * propertyName. For example, "MIDlet-Name: Game " gives "Game". Returns null if no line
	 * matches or on a read error.
	 */
	private final String readFileProperty(String path, String propertyName) {
		String returnValue = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(AppUtils.openStream(path),
					"UTF-8"));
		} catch (UnsupportedEncodingException encodingEx) {
			this.logMessage("Encoding error " + encodingEx.toString()
					+ " using " + "UTF-8", 2);
			// fall back to the platform default encoding
			reader = new BufferedReader(new InputStreamReader(AppUtils
					.openStream(path)));
		}

		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(propertyName)) {
					int index = line.indexOf(':');
					if (index > 0) {
						returnValue = line.substring(index + 1).trim();
					}
				}
			}
		} catch (IOException ioEx) {
			this.logMessage("getValueFromFile caused " + ioEx, 3);
			return null;
		} finally {
			try {
				reader.close();
			} catch (IOException closeEx) {
				// ignored
			}
		}
		return returnValue;

	}

	private static void closeQuietly(InputStream stream) {
		try {
			stream.close();
		} catch (Exception closeEx) {
			// ignored
		}
	}

	/**
	 * Messages are dropped when no logger has been set.
	 */
	private final void logMessage(String msg, int logLevel) {
		if (outputSink != null) {
			outputSink.log(msg, logLevel);
		}
	}
}
