/*
 * Handles the filter dialog's OK button: gathers the method ids left unchecked in the tree, adds
 * id 0, stores the list as the dialog's result and closes the shell.
 */
package com.sonyericsson.sdkme.profiler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

final class OkSelectionListener extends SelectionAdapter {
    private FilterDialog dialog;
    private Tree tree;
    private Shell shell;

    OkSelectionListener(FilterDialog dialog, Tree tree, Shell shell) {
        super();
        this.dialog = dialog;
        this.tree = tree;
        this.shell = shell;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        List list = new ArrayList();
        // Only the top-level items are passed; descending into their children is left to the
        // called method.
        list.addAll(FilterDialog.getUncheckedMethods(tree.getItems()));
        // Method id 0 is always appended to the list
        list.add(0);
        dialog.result = list;
        // Disposing the shell ends the modal loop in open.
        shell.dispose();
    }
};
