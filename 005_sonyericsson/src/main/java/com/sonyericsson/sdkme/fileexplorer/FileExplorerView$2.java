package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.Action;

/**
 * Set the file item tree to show only MIDlets
 */
class FileExplorerView$2 extends Action {

    FileExplorerView$2(FileExplorerView arg1, String x0, int x1) {
        super(x0, x1);
        this.view = arg1;
    }

    @Override
    public void run() {
        // Passes its own action so updateFilter can tell which radio item fired and read its
        // checked state.
        view.updateFilter(view.showMidletsAction);
    }
    final FileExplorerView view;
}
