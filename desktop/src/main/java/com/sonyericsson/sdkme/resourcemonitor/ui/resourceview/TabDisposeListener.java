/*
 * Ties a category view's lifetime to its tab: once registered on the tab, the dispose callback
 * reaches through the initializer's view field and disposes that view.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Disposes the category view when its tab is disposed.
 */
final class TabDisposeListener implements DisposeListener {

    private CategoryViewInitializer initializer;

    TabDisposeListener(final CategoryViewInitializer initializer) {
        this.initializer = initializer;
    }

    public final void widgetDisposed(final DisposeEvent e) {
        initializer.view.dispose();
    }
}
