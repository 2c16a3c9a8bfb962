/*
 * Base class for commands sent to the handset. run connects through the serial proxy, calls the
 * subclass's execute, and then may reload the device view according to mode. A static running
 * flag, tested and set under the class lock, lets only one operation of any subclass proceed at a
 * time; a second call logs and returns at once. The first run starts a single static hang monitor
 * on the proxy connection. Subclasses supply execute and set mode, and may override the
 * ProgressListener callbacks, which are empty here.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.proxy.HangingProxyMonitor;
import com.sonyericsson.sdkme.proxy.ProxyConnection;
import com.sonyericsson.sdkme.tools.ProgressListener;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.DeviceConnector;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * A device operation is a command that accesses the device.
 * It is run in the background once the IRunnableWithProgress-interfaces run()
 * method is invoked.
 */
public abstract class DeviceOperation implements IRunnableWithProgress,
		ProgressListener {
	/**
	 * Shared by every subclass. It is cleared on each exit from run, and the finally block clears
	 * it as well.
	 */
	static boolean running = false;

	/**
	 * Valid only after run has stored the monitor; before that progressMonitor is null.
	 */
	final public boolean isCancelled() {
		return progressMonitor.isCanceled();
	}
	
	/* Set when the connection to the device could not be made */
	private boolean failed = false;
	/**
	 * True only when the connection step threw an IOException. An operation skipped because
	 * another was running is not marked failed.
	 */
	final public boolean isFailed() {
		return failed;
	}
	final protected void markFailed() {
		failed = true;
	}

	private static HangingProxyMonitor hangMonitor = null;
	
	/**
	 * Used when timeout.tool is missing or cannot be parsed. A parsed value below minTimeout is
	 * raised to minTimeout.
	 */
	private static int defaultTimeout = 8000; // timeout in ms
	private static int minTimeout = 2000; // timeout in ms

	/*
	 * Refresh after the command:
	 * 0: no refresh
	 * 1: reload the phone name and the midlet list
	 * 2: reload the midlet list
	 * other: only refresh the viewer
	 */
	int mode = 0;
	protected IProgressMonitor progressMonitor;
	protected SDKPlugin plugin;

	protected SubProgressMonitor subMonitor;

	/**
	 * Empty ProgressListener callbacks. InstallOperation overrides them to follow the progress of
	 * its command.
	 */
	public void setProgress(int progress) {
	}

	public void setMessage(String message) {
	}
	
	String phoneName;
	
	abstract protected void execute();

	public void setResponse( Response response ) {
	}

	public DeviceOperation() {
		plugin = SDKPlugin.getInstance();
	}
	
	/**
	 * Final, so subclasses change behaviour only through execute and mode.
	 */
	final public void run(IProgressMonitor progressMonitor)
			throws InvocationTargetException, InterruptedException {
		
		this.progressMonitor = progressMonitor;
		
		// The check and the set happen under one lock, so two threads cannot both pass. The caller
		// that loses gets a plain return with no error and no failed mark.
		synchronized( DeviceOperation.class ) {
		  if( running ) {
		    plugin.log( "Device operation not started (already in progress).", 3 );
		    return;
		  }
		  running = true;
		}
		
		try {
			//connect the proxy
			ProxyConnection conn = ProxyConnection.current();
	        int timeout = defaultTimeout;
	        
	        try {
	            // Examples: "1500" becomes 2000 with a log entry, "9000" is kept, and "abc" throws
	            // into the catch, so 8000 stays.
	            timeout = Integer.parseInt( AppUtils.getString( "timeout.tool", "" + defaultTimeout ));
	            // too small to be reasonable? raise to the minimum.
	            
	            if( timeout < minTimeout ) {
	            	timeout = minTimeout;
	            	plugin.log( "timeout.tool set too low, reset to " + minTimeout , 1 );
	            }
	        } catch (Exception e) {
	            	//timeout remains set to default
	        }
			
	        /** start the hang monitor if it's not running yet **/
	        if( hangMonitor==null ) {
	            // Created only on the first run, with that run's connection and timeout. Later
	            // runs reuse it even if the timeout setting has changed.
	            hangMonitor = new HangingProxyMonitor( conn, timeout );
	            hangMonitor.addObserver(new Observer() {
	               public void update( Observable o, Object arg ) {
	                   plugin.log( "Connection proxy hung, closing it.", 3 );
                       plugin.showMessage("Device Explorer detected a hanging connection proxy and closed it.\nRestart by refreshing device information.");
	               } 
	            });
	            hangMonitor.start();
                plugin.log( "Attached hanging proxy monitor; will shutdown if connection proxy hangs.", 3 );
	        }
	        
			try {
				DeviceConnector.connect();
				// The first value is a third of the timeout, so 9000 gives setTimeouts(3000,
				// 9000).
				conn.setTimeouts( timeout / 3, timeout );
			} catch( IOException ex ) {
				plugin.log( "Exception when running command: " + this.toString(), 3 );
				plugin.log( ex.toString(), 3 );
				plugin.showError( "Could not connect to serial proxy/handset." );
				// Connection failure skips both execute and the refresh.
				running = false;
				markFailed();
				return;
			}
	        
			execute(); //do the command
			
			// A cancelled operation also skips the refresh.
			if ( progressMonitor.isCanceled() ) {
				running = false;
				return;
			}
			
			if (mode != 0) {
				progressMonitor.beginTask("Refreshing...", 2);
	
				if (progressMonitor.isCanceled()) {
					return;
				}
	
				progressMonitor
						.beginTask("Reloading device information...", 3);
		
				// Only mode 1 fetches the phone name. In mode 2 the field keeps its current value,
				// which is null on a new instance, and that value is passed to setDeviceNameName.
				if (mode == 1) {
					phoneName = plugin.getPhoneName(progressMonitor);
				}
		
				if (mode == 1 || mode == 2) {
					progressMonitor.worked(1);
					Response content = plugin.queryMidletsInfo(progressMonitor);
					progressMonitor.worked(2);
					
					if (content != null) {
						// A response of type "midlets" is parsed into the new tree content. Any
						// other type is read as a status reply: its code and info go to the status
						// line, and the list is cleared.
						if ( content.getType().equalsIgnoreCase("midlets" ) ) {
							/* List containing all the applications in the device */
							List newMidlets = AppUtils.parseMidlets(content);
			
							progressMonitor.subTask("Updating tree...");
							progressMonitor.worked(3);
						
							if( plugin.getDeviceExplorerView() != null ) {
								plugin.getDeviceExplorerView().setDeviceNameName( phoneName );
								plugin.getDeviceExplorerView().setContentData( newMidlets );
							}
						} else {
							String status = content.get("code");
							String info = content.get("info"); 
							if( status == null )
								status = "";
							if( info == null )
								info= "";
							plugin.setStatusFromCode( "refresh", status, info );
							if( plugin.getDeviceExplorerView() != null )
								plugin.getDeviceExplorerView().clearList();
						}
					}
				}
			
				// Every nonzero mode, including 3 as used by several subclasses, ends with a
				// viewer refresh.
				if( plugin.getDeviceExplorerView()!=null ) {
					plugin.getDeviceExplorerView().viewerRefresh();
				}
			    progressMonitor.done();
			    
			}

			running = false;
			return;
		} finally {
			// Clears the flag on every path, including exceptions thrown by execute or the
			// refresh.
			running = false;
		}
	}
	
	/**
	 * Used in log messages to name the operation class.
	 */
	final public String toString() {
		return this.getClass().getName();
	}
}
