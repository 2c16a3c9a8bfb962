package com.sonyericsson.sdkme.device;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.Application;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.ProgressListener;
import com.sonyericsson.sdkme.tools.TimeCounter;
import com.sonyericsson.sdkme.tools.ToolAssistant;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the Handset Bundles installed on a device.
 * 
 */
public final class DeviceManager implements Serializable {
	
	private ToolAssistant assistant = null;
	private CommandSender tool = null;
	private DeviceSession session = null;
	/**
	 * Cache of Application objects keyed by path. getEntry fills it, remove prunes it, removeAll
	 * clears it, and deleteAllData walks it.
	 */
	private HashMap entries = null;
	
	/**
	 * Creates the manager for the given session.
	 * @param assistant the commandTool
	 * @param session the session
	 */
	public DeviceManager(ToolAssistant assistant, DeviceSession session) {
		this.assistant = assistant;
		this.session = session;
		this.tool = session.getTool();
		entries = new HashMap();
	}
	
	/**
	 * Checks whether the given files fit into the device storage.
	 * @param files the files to install.
	 * @return a warning message if the storage is nearly full, otherwise null.
	 */
	public String installWithSpaceCheck(List files) throws CommunicationException, CommandException, InstallException {
	    // Copies the caller's list, so adding "install" at the front leaves the caller's list
	    // unchanged. Unlike installWithCallback, this method sends nothing to the device.
	    ArrayList command = new ArrayList(files);
	    command.add(0, "install");
	    String retMsg = null;
	    SimpleNode response = assistant.assembleCommand(command);
	    TimeCounter counter = new TimeCounter();
	    sumArchiveSizes(response, counter);
	  
	    Storage info = session.getStorageInfo();
	    // Worked example with a storage size of 1000: a total of 900 passes silently, since 990 is
	    // not above 1000. A total of 950 returns the warning, since 1045 is above 1000. A total of
	    // 1000 or more throws, because the check is strictly less than. The size is total memory,
	    // not free space.
	    if(counter.getTotal() < info.getTotal()){
	        if(counter.getTotal() * Constants.DEFAULT_STORAGE_MARGIN > info.getTotal()){
	            retMsg = assistant.getResponseString("common.warning.install.storage");
	        }
	    } else {
	        throw new InstallException(assistant.getResponseString("common.error.install.toolarge"));   
	    }	    
	    return retMsg;
        
    }
    
	/**
	 * Returns the device session.
	 * @return the session 
	 */
	public DeviceSession getSession() {
		return session;
	}
	
	/**
	 * Create or retrieve an Application object for
	 * the application with the specified path.
	 * @param path of the application
	 */
	public Application getEntry(String path) {
		// The same Application is returned for the same path until remove or removeAll drops it
		// from the cache.
		Application ent = (Application)entries.get(path);
		if (ent == null) {
			ent = new Application(this, null, path);
			entries.put(path, ent);
		}
		return ent;
	}
	
	/**
	 * Sends the install command with the given parameters to the device.
	 * @param command The install command parameters.
	 * @param listener Not used.
	 * @return Tool.SimpleNode to the install command
	 * @throws CommandException Error for the case that the command could not be executed.
	 */
	public SimpleNode sendInstall(List command, ProgressListener listener) throws CommandException{
			
	    		return tool.send("install", command);
	}
		
			      
	
	/**
	 * Installs the application or JAR file.
	 * @param command The install command with parameters.
	 * @param listener Registered listener to get information on the progress of the installation.
	 * @return a warning message if the storage is nearly full, otherwise null.
	 * @throws CommunicationException Error for the case that some problem occurred in the communication with the device.
	 * @throws CommandException Error for the case that the command could not be executed.
	 * @throws InstallException Error for the case that the files do not fit into the storage.
	 */
	public String installWithCallback(List command, ProgressListener listener)
        throws CommunicationException, CommandException, InstallException {
	    // Inserts "install" at index 0 of the caller's own list, so the caller sees the change,
	    // and calling twice with the same list adds it twice.
	    command.add(0, "install");
        String retMsg = null;	    
        SimpleNode response = assistant.assembleCommand(command);
        TimeCounter counter = new TimeCounter();
        sumArchiveSizes(response, counter);        
        Storage info = session.getStorageInfo();
        if(counter.getTotal() < info.getTotal()){
            if(counter.getTotal() * Constants.DEFAULT_STORAGE_MARGIN > info.getTotal()){
                retMsg = assistant.getResponseString("common.warning.install.storage");
            }
        } else {
            throw new InstallException(assistant.getResponseString("common.error.install.toolarge"));   
        }
        // The install runs only after the space check passes; a set that is too large throws
        // before anything is sent.
        tool.sendAsync(response, listener);
        return retMsg;
	 }
	
	
	/**
	 * Returns a list of the applications installed on the device.
	 * @return List of the applications installed on the device.
	 * @throws CommandException Error for the case that the command could not be executed.
	 */
	public SimpleNode listMidlets(List filters) throws CommandException {
			
	    return tool.send("midlets", filters);
	}
		
	
	/**
	 * Removes all the applications from the device.
     * @return a Tool.Reponse
	 * @throws CommandException Error for the case that the command could not be executed.
	 */
	public SimpleNode removeAll() throws CommandException {
	    ArrayList list = new ArrayList();
	    list.add("*");
	    SimpleNode response = tool.send("remove", list);
	    // The cache is cleared only after the remove command returns, so if sendCommand throws,
	    // the cached entries stay.
	    entries.clear();
	    return response;
	}
	
	/**
	 * Removes the application with the specified appId from the device.
	 * @param item Item to remove.
	 * @throws CommandException Error for the case that the command could not be executed.
	 */
	public SimpleNode remove(List item) throws CommandException {
	    SimpleNode response = tool.send("remove", item);
	    // The first element is used as the cache key, so it must be the same path string that was
	    // given to getEntry.
	    String itemId = (String)item.get(0);
	    entries.remove(itemId);
	    return response;
	}
	
	/**
	 * Removes all the application data from the device.
	 * @throws CommandException Error for the case that the command could not be executed.
	 */
	public SimpleNode deleteAllData() throws CommandException {
	    
	    ArrayList list = new ArrayList();
        list.add("*");
        SimpleNode response = tool.send("rmsdelete", list);
        Collection data = entries.values();
        // The value returned is the rmsdelete response only when no entries are cached. Otherwise
        // it is the result of the last entry's deleteRmsData, in map iteration order.
        for(Iterator iterator = data.iterator();iterator.hasNext();)
        {
            Application item =(Application)iterator.next();
            response = item.deleteRmsData(); 
        }
        return response;
	}

	/**
	 * 
	 * Sums up the archiveSize for a given response.
	 *  
	 * @param response
	 * @param counter
	 */
	private void sumArchiveSizes(SimpleNode response, TimeCounter counter) {
	    // Only children named "jar" or "jad" are counted, and each size attribute must parse as a
	    // long or NumberFormatException escapes. Example: a jar of size 40000 and a jad of size
	    // 500 give a total of 40500.
	    for (Iterator i = response.getChildren(); i.hasNext();) {
            SimpleNode e = (SimpleNode) i.next();
            if (e.getName().equals("jar")) {
                counter.addIncrement(Long.parseLong(e.getAttribute("size")));
            }
            if (e.getName().equals("jad")) {
                counter.addIncrement(Long.parseLong(e.getAttribute("size")));
            }
	    }
	}
	
}
