/*
 * A drop action delegate that accepts every drop without acting on it; getInstance returns the
 * most recently constructed instance.
 */
package com.sonyericsson.sdkme.deviceexplorer.dnd;

import org.eclipse.ui.part.IDropActionDelegate;

public class SDKPluginDropAdapter implements IDropActionDelegate {
	
	public static final String ID = "com_sonyericsson_file_drop_actions";

	private static SDKPluginDropAdapter instance = new SDKPluginDropAdapter();

	public SDKPluginDropAdapter() {
		instance = this;
	}

	public static SDKPluginDropAdapter getInstance(){ 
		return instance; 
	}

	public boolean run(Object object, Object object2) {
		return true;
	}
}
