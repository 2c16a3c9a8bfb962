package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Adapter for file explorer keyboard listener. Enable deleting, refreshing and opening of files.
 * 
 * 
 */
final class FileExplorerKeyListener extends KeyAdapter {

    /**
     * File explorer view used as parent.
     */
    private FileExplorerView view;

    /**
     * Create a new adapter for the parent view.
     * 
     * @param view parent view.
     */
    FileExplorerKeyListener(FileExplorerView view) {
        this.view = view;
    }

    /**
     * Run the corresponding action on key press of the selected file(s).
     * 
     * @param event key event which identifies the keyboard key being used.
     */
    public final void keyPressed(KeyEvent event) {
        // Delete removes favorites, F5 refreshes and F12 opens; other keys are ignored. Delete on
        // an entry that is not a favorite returns before any prompt.
        if (event.keyCode == SWT.DEL) {
            view.removeFavoriteAction.run();
        } else if (event.keyCode == SWT.F5) {
            view.refreshAction.run();
        } else if (event.keyCode == SWT.F12) {
            view.openAction.run();
        }
    }
}
