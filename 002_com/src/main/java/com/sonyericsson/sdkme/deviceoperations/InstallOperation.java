/*
 * Installs MIDlet JAR/JAD pairs on the device, one install command per pair, and shares the
 * progress bar among them. For each pair it builds the parameter list, starts the command with
 * itself as progress listener, and polls lastProgress every 100 ms until the listener reports
 * completion (100 or more) or an error (-1). The setProgress and setResponse callbacks synchronize
 * on this object, and the polling loop takes the same lock. Any error returns from execute, so the
 * remaining pairs are not installed.
 */
package com.sonyericsson.sdkme.deviceoperations;

import com.sonyericsson.sdkme.common.AppUtils;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.proxy.ProxyConnection;
import com.sonyericsson.sdkme.tools.Application;
import com.sonyericsson.sdkme.tools.Response;
import com.sonyericsson.sdkme.tools.exception.CommandException;
import com.sonyericsson.sdkme.tools.exception.CommunicationException;
import com.sonyericsson.sdkme.tools.exception.InstallationException;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.core.runtime.SubProgressMonitor;

public final class InstallOperation extends DeviceOperation  {

	/**
	 * In each row, index 0 is the JAR path and index 1 the JAD path. A null entry is left out of
	 * the parameters.
	 */
	String [][] jarJadPairs;
	
	/**
	 * Last percentage reported for the current pair. A value of -1 marks a communication error,
	 * whether it came from setProgress or from the disconnect check.
	 */
	int lastProgress = 0;
	
	/**
	 * Turns the absolute percentage into an increment: going from 40 to 65 reports 25 units.
	 * Requires execute to have already created subMonitor.
	 */
	public final synchronized void setProgress( int progress ) {
		int delta = 0;
		delta = progress - lastProgress;
		lastProgress = progress;
		subMonitor.worked( delta );
	}
	
	public final void setMessage( String message ) {
		this.subMonitor.setTaskName( message );
	}

	/**
	 * Last response from the install command. A status-type response carries a code; any other
	 * type is taken as the installed MIDlet.
	 */
	Response result = null;
	
	public final synchronized void setResponse( Response response ) {
		result = response;
	}
	
	/**
	 * Sets mode 3 but leaves jarJadPairs unset. The pairs constructor leaves mode at 0, so an
	 * install built that way gets no refresh after execute.
	 */
	public InstallOperation() {
		this.mode = 3;
	}

	
	public InstallOperation( String [][] jarJadPairs ) {
		this.jarJadPairs = jarJadPairs;
	}
	
	/**
	 * Called from DeviceOperation when running the operation
	 */
	protected final void execute() {
		String status = "";
		String info = "";
		
		progressMonitor.beginTask( "Installing... ", 100 );
		
		//iterate over the jarJadPairs array...
		for( int i=0; i<jarJadPairs.length; i++ ) { //install midlet1

			// Each pair's progress counts from zero, so the first delta is not distorted by the
			// previous pair.
			lastProgress = 0; //reset progress for every file
			status = "";
			info = "";
			// Each pair gets an equal integer share of the 100 main units: with 3 pairs each gets
			// 33, so 99 are used. An empty array skips the loop, so no division happens.
			subMonitor = new SubProgressMonitor( progressMonitor, 100 / jarJadPairs.length, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK );

			String message = "Installing midlet " + (i+1) + " of " + jarJadPairs.length + ".";
			
			plugin.log( "Installing JAR: " + jarJadPairs[ i ][ 0 ], 3 );
			plugin.log( "Installing JAD: " + jarJadPairs[ i ][ 1 ], 3 );
			
			setMessage( message );
			subMonitor.beginTask( message, 100 );

			final String commandName = "install";
			Vector<String> parameters = new Vector<String>();
			if (jarJadPairs[ i ][ 0 ] != null)
				parameters.add( jarJadPairs[ i ][ 0 ] );
			if (jarJadPairs[ i ][ 1 ] != null) {
				parameters.add( jarJadPairs[ i ][ 1 ] );
			}
			
			/*******************************************************************************
			 * DO INSTALLATION A LIST OF SELECTED FILE PAIRS
			 */

			final DeviceOperation opListener = this;
			boolean communicationError = false;
			
			// A formatting failure ends the whole operation before anything is sent.
			try {
				plugin.getAssistant().formatCommand(
						commandName, parameters );
			} catch ( CommandException ex ) {
				plugin.log( "error formatting install command", 3 );
				plugin.log( ex.toString(), 3 );

					
				ex.printStackTrace();
				plugin.getResponseString("common.error.general.default");
				plugin.showMessage( ex.getMessage() );
				
				running = false;
				return;
			}
			
			try {
				String formatted_command = plugin.getCommandInterpreter().describeCommand( parameters );
				if( formatted_command != null ) {
					subMonitor.subTask( "\n" + formatted_command );
				}
	            // Passes this operation as listener, so the command reports back through
	            // setProgress, setMessage and setResponse.
	            plugin.getCommandInterpreter().runCommandWithProgress( parameters, this );

	        	// Wait for install to finish
	    		int lastReportedProgress = 0; //stores what we last told the user
	    		ProxyConnection proxy = ProxyConnection.current();
	        	// Leaves the loop only on 100 or more, or on -1. There is no cancellation check.
	        	while( true ) {
	        		// Same lock as the synchronized callbacks, so lastProgress is read
	        		// consistently.
	        		synchronized(opListener) {
	        			if( lastProgress == -1 ) { 
	        				communicationError = true;
	        				break;
	        			}
	        			if( lastProgress >= 100 )
	        				break;
	            		if( lastProgress != lastReportedProgress ) { //if progress has changed
	            			plugin.setStatusString( "" + lastProgress ); //update staus string
	            			lastReportedProgress = lastProgress;
	            		}
	            		
	            		// check if we are disconnected from the proxy
	            		try {
	            			// A disconnected proxy, or any failure to read its state, becomes a
	            			// CommunicationException that the outer handler reports.
	            			if( "DISCONNECTED".equals(proxy.getState()) ) {
	            				lastProgress = -1;
	            				throw new CommunicationException();
	            			}
	            		} catch( Exception e ) {
	            			throw new CommunicationException();
	            		}
	        		}
	        		
	        		//sleep, and if interrupted, complain
	            	try {
	            		// An interrupted sleep is only logged, and polling continues.
	            		Thread.sleep( 100 ); //wait 0.1 sec
	            	} catch ( InterruptedException ex ) {
	            		SDKPlugin.getInstance().getAssistant().log( "interrupted waiting for install progress", 3 );
					}
	        	} //cancellation is not supported

	        	if( communicationError ) {
	    			plugin.log( "communication error", 3 );
	    			plugin.showMessage( "Communication error" );
	    			running = false;
	    			return;
	        	}
				
				if (result != null) {
					if ("status".equals(result.getType())) {
						status = result.get("code");
						info = result.get("info");
					} else {
					// Assume that the return is a Midlet. 
					Application app = AppUtils.createApplication(result);
					ArrayList<Application> midlets = new ArrayList<Application>();
					midlets.add( app );
	                // Assumes the device explorer view exists; the new MIDlet is added to the tree
	                // without a full reload.
	                plugin.getDeviceExplorerView().addContentData( midlets );
					}
				}
			} catch( CommunicationException ex ) {
				plugin.log( "communication error", 3 );
				plugin.log( ex.toString(), 3 );

					
				ex.printStackTrace();
				plugin.showError( plugin.getAssistant().getString(
						"guitool.error.see_log" ) );
				
				running = false;
				return;
			} catch( CommandException ex ) {
					plugin.log( "error formatting install command", 3 );
					plugin.log( ex.toString(), 3 );

					ex.printStackTrace();
					plugin.showError( plugin.getAssistant().getString(
							"guitool.error.see_log" ) );
					running = false;
					return;
			} catch( InstallationException ex ) {
				plugin.log( "error during installation", 3 );
				plugin.log( ex.toString(), 3 );

								
				ex.printStackTrace();
				plugin.showError( plugin.getAssistant().getString(
						"guitool.error.see_log" ) );
				
				running = false;
				return;				
			}
			
			// If no status-type response arrived, status still holds the literal assigned at the
			// top of the iteration, and success is reported. Otherwise the code and info go to
			// setStatusFromCode.
			if( status != "" ) {
        		//if unsuccessful
        		plugin.setStatusFromCode(
        				commandName,
        	    		status,
        	    		info );
        	} else {
        		plugin.log( "Installation OK!", 3 );
        		plugin.setStatusString( "Installation OK!" );
        	}
		} //loop continues
		
		return;
	}
}
