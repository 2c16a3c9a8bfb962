/*
 * Runnable that rebuilds the view's tree data, then refreshes the viewer, keeps its selection and
 * expands it to two levels.
 */
package com.sonyericsson.sdkme.deviceexplorer;

final class DeviceTreeRefresher implements Runnable {

    private DeviceExplorerView view;

    DeviceTreeRefresher(DeviceExplorerView p_view) {
	view = p_view;
    }

    public final void run() {
	view.contentProvider.buildTreeData();
	// The viewer steps are skipped when it has no tree.
	if (view.viewer.getTree() != null)
	{
	    view.viewer.refresh();
	    view.viewer.setSelection(view.viewer.getSelection());
	    view.viewer.expandToLevel(2);
	}
    }
}
