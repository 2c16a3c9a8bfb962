package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * MidiletKeyListener: <br/>
 * - Delete: remove file <br/>
 * - F5: refresh <br/>
 * - F12: open <br/>
 *
 */
class FileExplorerView$11 extends KeyAdapter {

    FileExplorerView$11(FileExplorerView arg1) {

        this.view = arg1;
    }

    public void keyPressed(KeyEvent e) {
        // Keys call run() directly and bypass action enablement. That is why the remove and open
        // actions check the selection themselves.
        if (e.keyCode == SWT.DEL) {
            // 'Delete'
            view.removeFavoriteAction.run();
        } else if (e.keyCode == SWT.F5) {
            // 'F5'
            view.refreshAction.run();
        } else if (e.keyCode == SWT.F12) {
            // OpenExternallyAction
            view.openAction.run();
        }

    }
    final FileExplorerView view;
}
