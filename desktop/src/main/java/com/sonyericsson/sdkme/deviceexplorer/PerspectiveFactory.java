package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewLayout;

/**
 * Defines the layout for the console, the device explorer and the
 * file explorer views. The editor area is hidden.
 */
public class PerspectiveFactory implements IPerspectiveFactory {
    
    /**
     * The perspective id.
     */
    public final static String ID_PERSPECTIVE = 
        "com.sonyericsson.sdkme.deviceexplorer.PerspectiveFactory";
    
    /**
     * Creates the initial layout of the views for the plugin.
     * None of the views can be closed.
     * 
     * @param layout the layout
     */
    public void createInitialLayout(IPageLayout layout) {
    
        //Hide editor area.
        layout.setEditorAreaVisible(false);
        
        // The editor area is hidden but still exists, so it can anchor the console. Each view used
        // as a reference must be added first: the console before the device explorer, and the
        // device explorer before the file explorer.
        String editorArea = layout.getEditorArea();

        //Console view below the editor area.
        layout.addView("org.eclipse.ui.console.ConsoleView", IPageLayout.BOTTOM, 0.3f, editorArea);
        IViewLayout lay = layout.getViewLayout("org.eclipse.ui.console.ConsoleView");
        // Without the close control the view cannot be closed, so the layout stays as built here.
        lay.setCloseable(false);       
        
        //Device explorer view above the console view.
        layout.addView("com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView", 
                IPageLayout.TOP, 
                0.7f, 
                "org.eclipse.ui.console.ConsoleView");
        
        // Like the console, this view and the file explorer cannot be closed.
        lay = layout.getViewLayout("com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView");
        lay.setCloseable(false);
        
        //File explorer view to the right of the device explorer view.
        layout.addView("com.sonyericsson.sdkme.fileexplorer.FileExplorerView", 
                IPageLayout.RIGHT, 
                0.5f, 
                "com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView");
        
        lay = layout.getViewLayout("com.sonyericsson.sdkme.fileexplorer.FileExplorerView");
        lay.setCloseable(false);
    }
}
