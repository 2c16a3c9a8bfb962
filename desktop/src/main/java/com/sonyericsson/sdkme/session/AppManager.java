package com.sonyericsson.sdkme.session;

import com.sonyericsson.sdkme.device.Storage;
import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.ByteCounter;
import com.sonyericsson.sdkme.tools.CommandListener;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Suite;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A class for managing MIDlets and MIDlet suites. This class is used to install
 * MIDlet suites, remove MIDlet suites, query for MIDlets and running instances.
 */
public final class AppManager implements java.io.Serializable {
	private ToolAssistant assistant = null;
	private CommandSender connection = null;
	private ProxySession session = null;

	/**
	 * The suites created so far, by identifier.
	 */
	private Map handles = null;
	/**
	 * The MIDlet instances created so far, by identifier.
	 */
	private Map tasks = null;

	/**
	 * Creates a manager for midlets and midlet suites on the given session.
	 */
	public AppManager(ToolAssistant assistant, ProxySession session)
	{
		this.assistant = assistant;
		this.session = session;
		this.connection = session.getConnection();
		this.handles = new HashMap();
		this.tasks = new HashMap();
	}

	/**
	 * Checks that there is enough storage for the midlets to install.
	 *
	 * @return A warning when the storage is nearly full, else <code>null</code>.
	 */
	public final String installWithCheck(List midlets) throws CommandException, CommunicationException, InstallException
	{
		// The caller's list is copied, so inserting "install" leaves it unchanged.
		List args = new ArrayList(midlets);
		args.add(0, "install");
		// The jar and jad children of this response carry the sizes checked below.
		SimpleNode result = assistant.assembleCommand(args);

		ByteCounter counter = new ByteCounter();
		measureSize(result, counter);

		Storage info = session.getStorage();
		// A size equal to or above free space is rejected. With 1000 bytes free, 900 passes
		// without a warning (990 ≤ 1000), and 950 passes with a warning (1045 > 1000).
		if (counter.getLastValue() >= info.getFree()) {
			throw new InstallException(assistant.getResponseString("common.error.install.toolarge"));
			}

		String warning = null;
		// Warn when less than 10% of the size would be left over
		double totalRequired = (double)counter.getLastValue() * Constants.DEFAULT_STORAGE_MARGIN;
		if (totalRequired > info.getFree()) {
				warning = assistant.getResponseString("common.warning.install.storage");
			}
		return warning;
	}

	public final ProxySession getSession()
	{
		return session;
	}

	/**
	 * Install a midlet and notify listener of the progress
	 */
	public final String installWithListener(List midlets, CommandListener listener) throws CommandException, CommunicationException, InstallException
	{
		// Unlike installWithCheck, this inserts "install" into the caller's own list, so that list
		// must be modifiable and is changed.
		midlets.add(0, "install");
		SimpleNode response = assistant.assembleCommand(midlets);

		ByteCounter counter = new ByteCounter();
		measureSize(response, counter);

		Storage info = session.getStorage();

		if (counter.getLastValue() >= info.getFree()) {
			throw new InstallException(assistant.getResponseString("common.error.install.toolarge"));
			}

		String warning = null;
		// Warn when less than 10% of the size would be left over
		double totalRequired = (double)counter.getLastValue() * Constants.DEFAULT_STORAGE_MARGIN;
		if (totalRequired > info.getFree()) {
				warning = assistant.getResponseString("common.warning.install.storage");
			}
		// The asynchronous install is sent only after the size checks pass. A too-large install
		// throws before anything is sent.
		connection.sendAsync(response, listener);
		return warning;
	}

	/**
	 * Gets a suite by identifier of the suite to get.
	 *
	 * @param id The identifier of the suite to get.
	 * @return The suite with the specified identifier, created if there was
	 *         none yet.
	 */
	public final Suite getHandle(String id)
	{
		// Suites are created lazily and cached, so the same id always yields the same Suite object
		// until the cache entry is removed.
		Suite handle = (Suite)handles.get(id);
		if (handle == null) {
			handle = new Suite(session.getConnection(), null, id);
			handles.put(id, handle);
		}
		return handle;
	}

	/**
	 * Gets an activity task by identifier of the task to get.
	 *
	 * @param id The identifier of the task.
	 * @return The activity task with the specified identifier.
	 */
	public final Instance getTask(String id)
	{
		// Instances are cached per id in the same way as suites.
		Instance task = (Instance)tasks.get(id);
		if (task == null) {
			task = new Instance(id);
			task.setCommandSender(connection);
			tasks.put(id, task);
		}
		return task;
	}

	/**
	 * Removes all MIDlet suites.
	 *
	 * @return The command response.
	 * @throws CommandException If an error prevented the suites from being
	 * removed.
	 */
	public final SimpleNode removeAll() throws CommandException
	{
		ArrayList args = new ArrayList();
		args.add("*");

		SimpleNode res = connection.send("remove", args, null);
		// The cache is cleared only after send returns. If send throws, the cached suites remain.
		handles.clear();

		return res;
	}

	/**
	 * Installs the specified MIDlet suite.
	 *
	 * @param midlets The arguments to the install command.
	 * @return The command response object.
	 * @throws CommandException If an error occurred during installation.
	 */
	public final SimpleNode install(List midlets) throws CommandException
	{
		return connection.send("install", midlets, null);
	}

	/**
	 * Lists the MIDlets.
	 *
	 * @param args The array of arguments to the List command.
	 * @return The command response object.
	 * @throws CommandException If an error occurred getting
	 *         information about the MIDlets.
	 */
	public final SimpleNode listMidlets(List args) throws CommandException
	{
		return connection.send("midlets", args, null);		
	}

	/**
	 * Gets the currently running MIDlet instances.
	 *
	 * @param args The array of arguments to the Instances command.
	 * @return The command response object.
	 * @throws CommandException If an error occurred getting the MIDlet
	 * instances.
	 */
	public final SimpleNode listInstances(List args) throws CommandException
	{
		return connection.send("instances", args, null);		
	}

	/**
	 * Deletes all persistent data of all MIDlets.
	 *
	 * @return The command response.
	 * @throws CommandException If the RMS could not be removed.
	 */
	public final SimpleNode deleteAllRms() throws CommandException
	{
		ArrayList args = new ArrayList();
		args.add("*");

		SimpleNode res = connection.send("rmsdelete", args, null);
		// res ends as the last cached suite's deleteRms result, or as the rmsdelete reply when no
		// suites are cached.
		for (Iterator it = handles.values().iterator(); it.hasNext();) {
			Suite ms = (Suite)it.next();
			res = ms.deleteRms();
		}
		return res;
	}

	/**
	 * Each jar or jad child adds its size to a running total that is passed to the counter.
	 * A missing or non-numeric size attribute throws NumberFormatException.
	 */
	private static void measureSize(SimpleNode response, ByteCounter counter)
	{
		Iterator it = response.getChildren();
		long total = 0;
		while (it.hasNext()) {
			SimpleNode node = (SimpleNode)it.next();
			if (node.getName().equals("jar")) {
				total += Long.parseLong(node.getAttribute("size"));
				counter.setValue(total);
			}
			if (node.getName().equals("jad")) {
				total += Long.parseLong(node.getAttribute("size"));
				counter.setValue(total);
			}
		}
	}

	/**
	 * Stops all current MIDlet instances.
	 *
	 * @return The command response.
	 * @throws CommandException If an error occurred during the stop.
	 */
	public final SimpleNode stopAll() throws CommandException
	{
		ArrayList args = new ArrayList();
		SimpleNode res = connection.send("stop", args, null);
		// Clearing the cache means later getTask calls create new Instance objects. Pause
		// and resume clear it the same way.
		tasks.clear();
		return res;
	}

	/**
	 * Stops the specified MIDlet instances.
	 *
	 * @param args The arguments to the stop command.
	 * @return The command response.
	 */
	public final SimpleNode stopTask(List args) throws CommandException
	{
		SimpleNode res = connection.send("stop", args, null);
		// The first argument is taken as the instance id. An empty list throws
		// IndexOutOfBoundsException after the command has already been sent.
		String id = (String)args.get(0);
		tasks.remove(id);
		return res;
	}

	/**
	 * Pauses all current MIDlet instances.
	 *
	 * @return The command response.
	 * @throws CommandException If an error occurred during the pause.
	 */
	public final SimpleNode pauseAll() throws CommandException
	{
		ArrayList args = new ArrayList();
		SimpleNode res = connection.send("pause", args, null);
		tasks.clear();
		return res;
	}

	/**
	 * Resume all current MIDlet instances.
	 *
	 * @return The command response.
	 * @throws CommandException If an error occurred during the resume.
	 */
	public final SimpleNode resumeAll() throws CommandException
	{
		ArrayList args = new ArrayList();
		SimpleNode res = connection.send("resume", args, null);
		tasks.clear();
		return res;
	}

	public final SimpleNode removeApp(List args) throws CommandException
	{
		SimpleNode res = connection.send("remove", args, null);
		// The first argument is the suite id dropped from the cache. An empty list throws after
		// the remove command has been sent.
		String id = (String)args.get(0);
		handles.remove(id);
		return res;
	}
}
