/*
 * Sends no command; running it only connects, then refreshes according to its mode.
 */
package com.sonyericsson.sdkme.deviceoperations;

public final class IdleOperation extends  DeviceOperation {
	public IdleOperation() {
		this.mode = 1;
	}
	
    public IdleOperation(int mode){
		this.mode = mode;
	}
	
	protected final void execute() { //don't do anything
		return;
	}
}
