package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Adds nothing to ViewerSorter, so elements keep its default label ordering.
 */
final class TreeViewerSorter extends ViewerSorter {

    /**
     * Creates the sorter; the view is not used.
     * @param deviceExplorerview view
     */
    TreeViewerSorter(DeviceExplorerView deviceExplorerview) { };
}
