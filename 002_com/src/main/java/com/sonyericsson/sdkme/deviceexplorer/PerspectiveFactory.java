/*
 * Builds the device explorer's page layout by hiding the editor area and chaining three views,
 * each placed relative to the previous one, with none of them closeable. The order of the addView
 * calls matters because each placement references the view added just before it. The numeric
 * relationship arguments are IPageLayout's position constants.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewLayout;

/**
 * PerspectiveFactory.java
 * 
 * Implements the PerspectiveFactory.
 * 
 */
public class PerspectiveFactory implements IPerspectiveFactory{
    
    /**
     * Perspective identification id.
     */
    public static final String ID_PERSPECTIVE = "com.sonyericsson.sdkme.deviceexplorer.PerspectiveFactory";

    /**
     * Creates the layout of the views for the perspective.
     * 
     * @param layout the PageLayout for the perspective.
     */
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        // 4 is IPageLayout.BOTTOM, so the console sits below the hidden editor area, which still
        // serves as the anchor.
        layout.addView("org.eclipse.ui.console.ConsoleView", 4, 0.3f, layout.getEditorArea());
        IViewLayout lay = layout.getViewLayout("org.eclipse.ui.console.ConsoleView");
        lay.setCloseable(false);
        // 3 is IPageLayout.TOP, so the device explorer goes above the console. This call needs the
        // console to be in the layout already.
        layout.addView("com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView", 3, 0.7f, "org.eclipse.ui.console.ConsoleView");
        lay = layout.getViewLayout("com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView");
        lay.setCloseable(false);
        // 2 is IPageLayout.RIGHT, so the file explorer shares the device explorer's space side by
        // side at a 0.5 split.
        layout.addView("com.sonyericsson.sdkme.fileexplorer.FileExplorerView", 2, 0.5f, "com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView");
        lay = layout.getViewLayout("com.sonyericsson.sdkme.fileexplorer.FileExplorerView");
        lay.setCloseable(false);
    }
}
