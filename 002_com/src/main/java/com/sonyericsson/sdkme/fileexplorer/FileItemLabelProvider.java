/*
 * Supplies icons and labels for FileItem nodes in a JFace viewer. Icons come from the plugin's
 * image registry, keyed by each item's image string. Labels come from the element's string form
 * and are bracketed when the item does not exist.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class FileItemLabelProvider extends LabelProvider {

	public Image getImage(Object element) {
		
		// Ensure the plugin is loaded
		SDKPlugin.getInstance();
						
		// Any element that is not a FileItem fails this cast with a ClassCastException.
		FileItem item = (FileItem) element;		
		String imageString = item.getImageString();

		return SDKPlugin.getInstance().getImageRegistry().get(imageString);  
   }
	
	/*Visualize folders and files that do not exist in this way: (foo)*/  
    public String getText(Object element) {  
            String label = super.getText(element); 
            boolean exists = false;
                        
            if ( element instanceof FileItem ){
                    exists = ((FileItem)element).exists();
                    if( ! exists ){  
                            label="("+label+")";  
                    }  
            }
            return label;  
    }
}
