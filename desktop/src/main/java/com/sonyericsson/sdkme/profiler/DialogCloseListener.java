package com.sonyericsson.sdkme.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Ends the dialog with no selection: the owner's result is set to null, then the shell is
 * disposed.
 */
final class DialogCloseListener extends SelectionAdapter {
    private Shell shell;
    private FilterDialog owner;

    DialogCloseListener(FilterDialog owner, Shell shell) {
        super();
        this.owner = owner;
        this.shell = shell;
    }

    public final void widgetSelected(SelectionEvent event) {
        this.owner.result = null;

        this.shell.dispose();
    }
}
