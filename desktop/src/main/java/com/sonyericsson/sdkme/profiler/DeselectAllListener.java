/*
 * Handles a selection by passing false to FilterDialog.checkTree for the given tree. It then has
 * the owning dialog refresh its buttons from the tree's new state.
 */
package com.sonyericsson.sdkme.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

final class DeselectAllListener extends SelectionAdapter {
    private Tree tree;
    private FilterDialog owner;

    DeselectAllListener(FilterDialog dialog, Tree tree) {
        super();
        this.owner = dialog;
        this.tree = tree;
    }

    public final void widgetSelected(SelectionEvent event) {
        FilterDialog.checkTree(tree, false);
        owner.enableButtons(tree);
    }
}
