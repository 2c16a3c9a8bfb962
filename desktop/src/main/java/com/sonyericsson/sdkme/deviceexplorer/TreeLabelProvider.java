/*
 * Labels each device-explorer node with its toString text and picks its icon from the plugin's
 * image registry by key.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

final class TreeLabelProvider extends LabelProvider {
    private DeviceExplorerView view;

    /**
     * constructor.
     * 
     * @param aView
     *            the DeviceExplorerView.
     */
    TreeLabelProvider(final DeviceExplorerView aView) {
        this.view = aView;
    }

    public final String getText(final Object obj) {
        return obj.toString();
    }

    public final Image getImage(final Object obj) {
        // Entry-point leaves keep this default key.
        String imageKey = "midlet.entrypoint";
        if (obj instanceof DeviceExplorerView.TreeParent) {
            // Suite nodes use a key derived from their MIDlet state.
            imageKey = ((DeviceExplorerView.TreeObject) obj)
                    .getMidletStateImage();
        }
        // A TreeRoot is also a TreeParent, so this later check overrides the state key with the
        // phone icon.
        if (obj instanceof DeviceExplorerView.TreeRoot) {
            imageKey = "phone";
        }
        // An ImageRegistry returns null for an unknown key, which leaves the node without an icon.
        return this.view.pluginMain.getImageRegistry().get(imageKey);
    }
}
