package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.Action;

/**
 * Deploy the selected files to the connected device.
 */
class DeployMidletAction extends Action {

    DeployMidletAction(FileExplorerView arg1, String x0) {
        super(x0);
        this.view = arg1;
    }

    @Override
    public void run() {
        // Deploys every selected item, not only the first, whatever its kind.
        view.runExternalCommand();
    }
    final FileExplorerView view;
}
