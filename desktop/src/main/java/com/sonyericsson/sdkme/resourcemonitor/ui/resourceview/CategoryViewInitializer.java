package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.resourcemonitor.gui.view.Graph;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.Legend;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;

/**
 * Creates the widgets of a category view on the UI thread.
 */
final class CategoryViewInitializer implements Runnable {

    final CategoryView view;

    private CTabFolder folder;

    private String title;

    CategoryViewInitializer(final CategoryView view, final CTabFolder folder, final String title) {
        this.view = view;
        this.folder = folder;
        this.title = title;
    }

    /**
     * Runs inside syncExec from CategoryView, so the fields set here are visible once that
     * constructor returns.
     */
    @Override
    public final void run() {
        // Create one tab per category.
        view.tabItem = new CTabItem(folder, SWT.NONE);
        view.tabItem.setText(title);
        // Get notified when the tab is disposed.
        view.tabItem.addDisposeListener(new TabDisposeListener(this));


        // The sash is a child of the folder, not of the tab; setControl shows it in this tab.
        view.splitter = new SashForm(folder, SWT.HORIZONTAL);
        view.tabItem.setControl(view.splitter);

        view.graphView = new Graph(view.splitter);
        view.legendView = new Legend(view.splitter);

        /* Give the Graph 80%
         * of the screen real estate, the Legend gets 20%.
         */
        view.splitter.setWeights(new int[]{4, 1});

        // Focus on the newly created tab if nothing else was focused
        // in the TabFolder.
        if (folder.getSelection() == null) {
            folder.setSelection(view.tabItem);
        }
    }
}
