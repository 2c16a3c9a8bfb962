package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the file explorer.
 */
public class FileItemLabelProvider extends LabelProvider {
   
    /**
     * Gets the image to display for a node in the tree.
     */
    public Image getImage(Object element) {
        // Icons are looked up by kind name. If no image is registered under that key, the node
        // shows no icon.
        FileItem item = (FileItem) element;
        String iconKey = item.getImageString();
        Image icon = SDKPlugin.getInstance().getImageRegistry().get(iconKey);
        return icon;
    }
   
    /**
     * Gets the text to show for a tree node in the tree.
     */
    @Override
    public String getText(Object element) {
        String text = super.getText(element);
        if (element instanceof FileItem) {
            boolean exists = ((FileItem)element).exists();
            if (!exists) {
                // Items that are not present are shown in parentheses, for example "app.jar"
                // becomes "(app.jar)".
                text = "(" + text + ")";
            }
        }
        return text;
    }

}
