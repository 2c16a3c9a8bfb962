package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.Action;

/**
 * Deploy the selected files to the connected device.
 */
class DeployMidletAction extends Action {

    DeployMidletAction(FileExplorerView view, String name) {
        super(name);
        this.view = view;
    }

    @Override
    public void run() {
        // Deploys every selected item, not only the first, whatever its kind.
        view.runExternalCommand();
    }
    final FileExplorerView view;
}
