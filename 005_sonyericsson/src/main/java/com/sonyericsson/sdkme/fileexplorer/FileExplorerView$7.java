package com.sonyericsson.sdkme.fileexplorer;

import java.io.File;

import org.eclipse.jface.action.Action;

/**
 * Open the folder of the selected item with the system's default program.
 */
class FileExplorerView$7 extends Action {

    FileExplorerView$7(FileExplorerView arg1, String x0) {
        super(x0);
        this.view = arg1;
    }

    @Override
    public void run() {
        // Needed because F12 calls run() directly, even with nothing selected.
        if (view.getSelection() == null) {
            return;
        }
        File fullPath = new File(view.getSelection().getPath());

        // Always open the folder
        File file = fullPath.isDirectory() ? fullPath : fullPath
            .getParentFile();

        // Opens the folder with the program the operating system associates with it.
        org.eclipse.swt.program.Program.launch(file.getAbsolutePath());
    }
    final FileExplorerView view;
}
