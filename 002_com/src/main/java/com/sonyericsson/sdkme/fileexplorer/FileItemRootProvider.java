package com.sonyericsson.sdkme.fileexplorer;

/**
 * Callback handed a new root FileItem for the file explorer.
 */
public interface FileItemRootProvider {

	/**
	 * Update the file explorer roots
	 * @param fileRoot the new file root.
	 */
	public void updateRoots(FileItem fileRoot);
}
