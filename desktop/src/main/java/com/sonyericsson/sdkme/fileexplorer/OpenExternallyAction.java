package com.sonyericsson.sdkme.fileexplorer;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;

/**
 * Opens the folder of the selected file in an external program.
 * 
 * 
 */
final class OpenExternallyAction extends Action {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Creates this action for the provided view.
     * 
     * @param view the view to be used.
     * @param name the text string to appear on the action.
     */
    OpenExternallyAction(FileExplorerView view, String name) {
        super(name);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Opens the selected folder, or the folder containing the selected file,
     * in an external program.
     */
    public final void run() {
        if (this.view.getSelection() == null) {
            return;
        }
        // A directory opens itself and a file opens its containing folder.
        File file = new File(view.getSelection().getPath());
        if (file.isDirectory()) {
            Program.launch(file.getAbsolutePath());
        } else {
            // Anything that is not an existing directory takes this branch, including a path that
            // no longer exists on disk.
            Program.launch(file.getParentFile().getAbsolutePath());
        }
    }
}
