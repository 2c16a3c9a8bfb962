package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * DeviceExplorerApplication.java
 * 
 * DeviceExplorer as an application.
 * 
 */
public class DeviceExplorerApplication implements IPlatformRunnable {

    /**
     * Constructor.
     */
    public DeviceExplorerApplication() {
        super();
    }

    public Object run(Object args) {

        WorkbenchConfigurator configurator = new WorkbenchConfigurator();
    
        Display display = PlatformUI.createDisplay();
        
        // Make sure the plugin instance exists before the workbench runs.
        SDKPlugin.getInstance();
        // The display is disposed in finally, even if the workbench throws.
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display,
                    configurator);
            // A restart request from the workbench is passed on as EXIT_RESTART; every other
            // return code becomes EXIT_OK.
            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IPlatformRunnable.EXIT_RESTART;
            } else {
                return IPlatformRunnable.EXIT_OK;
            }
        } finally {
            display.dispose();
        }
    }
}
