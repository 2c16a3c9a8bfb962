/*
 * Keeps filter-tree check marks consistent: a toggled checkbox's state is pushed down to its
 * children and up its ancestor path through FilterDialog's static helpers, then the dialog's
 * buttons are refreshed.
 */
package com.sonyericsson.sdkme.profiler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

final class TreeCheckListener
        implements Listener {
    private FilterDialog dialog;
    private Tree tree;

    TreeCheckListener(FilterDialog dialog, Tree tree) {
        this.dialog = dialog;
        this.tree = tree;
    }

    public void handleEvent(Event event) {
        // Only react to checks
        if (event.detail == SWT.CHECK) {
            TreeItem item = (TreeItem) event.item;
            boolean checked = item.getChecked();
            // Cascade check state to children
            FilterDialog.checkItems(item, checked);
            // Check state of parents
            FilterDialog.checkPath(item.getParentItem(), checked, false);
            // Runs after both cascades, so the buttons reflect the final check state of every
            // item.
            dialog.enableButtons(tree);
        }
    }
}
