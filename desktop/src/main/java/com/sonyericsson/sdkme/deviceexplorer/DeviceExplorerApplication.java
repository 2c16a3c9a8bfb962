/*
 * Starts the device explorer as an Eclipse application. It creates the display, makes sure the
 * plugin singleton exists, then runs the workbench with WorkbenchConfigurator until it exits. A
 * restart return code is mapped to EXIT_RESTART and every other code to EXIT_OK. The display is
 * disposed in a finally block, even if the workbench throws.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * DeviceExplorerApplication.java
 * 
 * DeviceExplorer as an application.
 * 
 */
public class DeviceExplorerApplication implements IApplication {

    /**
     * Constructor.
     */
    public DeviceExplorerApplication() {
        super();
    }

    public Object start(IApplicationContext context) {

        WorkbenchConfigurator configurator = new WorkbenchConfigurator();
    
        Display display = PlatformUI.createDisplay();
        
        // Make sure the plugin instance exists before the workbench runs.
        SDKPlugin.getInstance();
        try {
            int returnCode = PlatformUI.createAndRunWorkbench(display,
                    configurator);
            // Passing EXIT_RESTART back asks the launcher to start the application again.
            if (returnCode == PlatformUI.RETURN_RESTART) {
                return IApplication.EXIT_RESTART;
            } else {
                return IApplication.EXIT_OK;
            }
        } finally {
            // Runs on both normal and exceptional exit.
            display.dispose();
        }
    }

    /**
     * Does nothing, so the workbench is not closed from here.
     */
    public void stop() {
    }
}
