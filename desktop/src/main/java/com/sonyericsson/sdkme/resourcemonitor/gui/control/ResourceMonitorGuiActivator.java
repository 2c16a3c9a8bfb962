/*
 * Runs the Resource Monitor window on a dedicated UI thread, then builds the top-level resource
 * model, layout model, view and control once the shell exists. start launches the thread, waits on
 * initializationLatch until the shell has been created, and then wires the MVC objects to each
 * other and to the ResourceManager. stop detaches them, disposes the shell, and disposes the
 * display only when this class created it. Shutdown listeners are notified both when the window
 * closes and when stop runs.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.control;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.LayoutModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.ResourceView;
import com.sonyericsson.sdkme.resourcemonitor.service.ResourceManager;
import com.sonyericsson.sdkme.resourcemonitor.util.ConcurrentHashSet;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Sets up the parts in the Resource Monitor GUI and activates/deactivates it
 */
public class ResourceMonitorGuiActivator {

    ResourceManager<Long> resourceManager;

    ResourceModel resourceModel;

    LayoutModel layoutModel;

    ResourceControl resourceControl;

    ResourceView resourceView;

    Thread uiThread;

    Display display;

    Shell shell;

    /**
     * Counted down by the UI thread right after shell is assigned, so start never reads shell
     * before it is set.
     */
    CountDownLatch initializationLatch = new CountDownLatch(1);

    /**
     * Notified from the UI thread and from the thread calling stop, so a single shutdown can reach
     * a listener more than once.
     */
    Set<ShutDownListener> shutDownListeners;

    Logger logger;

    /**
     * Takes one of two paths. Inside a running workbench it borrows the workbench display and only
     * waits for the shell to close; otherwise it creates its own Display and runs the SWT event
     * loop on this thread until the shell is disposed.
     */
    class UiRunnable implements Runnable {

        @Override
        public void run() {
            log(Thread.currentThread() + " started", 0);
            if (PlatformUI.isWorkbenchRunning()) {
                // In the workbench the shell opens on the workbench's display, as GTK allows one
                // Display a process; this thread waits for the shell's end.
                display = PlatformUI.getWorkbench().getDisplay();
                // Counted down by the shell's dispose listener, which is how this thread learns
                // that the window has closed.
                final CountDownLatch closed = new CountDownLatch(1);
                // syncExec creates the shell on the workbench UI thread and returns only after
                // shell is set, so the count-down that follows comes after the shell exists.
                display.syncExec(new Runnable() {
                    public void run() {
                        shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
                        shell.addDisposeListener(e -> closed.countDown());
                    }
                });
                initializationLatch.countDown();
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    logger.log(e, 0);
                }
                notifyShutDown();
                return;
            }
            // On the standalone path this thread owns the display, so SWT requires the shell and
            // every widget call to run here.
            display = new Display();
            shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
            initializationLatch.countDown();

            try {
                // Parse the SWT event queue
                while (!shell.isDisposed()) {
                    // readAndDispatch returns false when no events are pending; sleep then blocks
                    // until one arrives instead of spinning.
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("Exception in " + Thread.currentThread(), 0);
                logger.log(e, 0);
            }
            // stop may already have disposed the display inside its syncExec, so it is disposed
            // here only if still live.
            if (!display.isDisposed()) {
                display.dispose();
            }
            notifyShutDown();
        }

    }

    /**
     * The thread is created but not started, and since a Thread can be started only once, start
     * can be called only once per instance.
     */
    public ResourceMonitorGuiActivator() {
        uiThread = new Thread(new UiRunnable(), "UI Thread");
        shutDownListeners = new ConcurrentHashSet<ShutDownListener>();
    }

    public void setResourceManager(ResourceManager<Long> resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Starts the service
     */
    public void start() {
        log("Starting", 2);
        if (resourceManager == null) {
            throw new IllegalStateException("ResourceManager has not been set");
        }

        // Start the UI thread (the SWT event loop)
        uiThread.start();

        // Create the MVC controllers for the resource monitor
        try {
            // Blocks until the UI thread has created the shell that ResourceView is built on.
            initializationLatch.await();

            // Create the Resource MVC
            resourceModel = new ResourceModel();
            layoutModel = new LayoutModel();
            resourceView = new ResourceView(shell);

            resourceModel.setLogger(logger);
            layoutModel.setLogger(logger);
            resourceView.setLogger(logger);

            resourceView.addModel(layoutModel);
            layoutModel.addModelListener(resourceView);

            resourceControl = new ResourceControl();
            resourceControl.setLogger(logger);
            resourceControl.setResourceManager(resourceManager);

            resourceControl.addModel(resourceModel);
            resourceControl.addView(resourceView);

            resourceView.addViewListener(resourceControl);

            resourceManager.addResourceListener(resourceModel);
            resourceManager.addResourceListener(layoutModel);

            log("Started", 2);
        } catch (InterruptedException e) {
            log("Failed to activate the Resource Monitor GUI", 3);
            logger.log(e, 0);

            // Clean up on problems
            stop();
        }
    }

    /**
     * Stops the service
     */
    public void stop() {
        log("Stopping", 2);
        notifyShutDown();

        // Clean up the Resource MVC
        resourceControl.removeResourceManager();
        if (resourceManager != null) {
            resourceManager.removeResourceListener(layoutModel);
            resourceManager.removeResourceListener(resourceModel);
        }

        // Dispose of the Display and Shell in the UI thread
        if (display != null && !display.isDisposed()) {
            display.syncExec(new Runnable() {

                @Override
                public void run() {
                    shell.dispose();
                    // Only a display whose thread is uiThread, which is one this class created, is
                    // disposed. Example: under the workbench only the shell is disposed, which
                    // fires its dispose listener and lets the UI thread finish.
                    if (display.getThread() == uiThread) {
                        display.dispose();
                    }
                }
            });
        }

        log("Stopped", 2);
    }

    public boolean addShutDownListener(ShutDownListener shutDownListener) {
        return shutDownListeners.add(shutDownListener);
    }

    public boolean removeShutDownListener(ShutDownListener shutDownListener) {
        return shutDownListeners.remove(shutDownListener);
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        log("setLogger()", 0);
    }

    void notifyShutDown() {
        for (ShutDownListener shutDownListener : shutDownListeners) {
            shutDownListener.shutDown();
        }
    }

    private void log(String message, int logLevel) {
        if (logger != null) {
            logger.log("ResourceMonitorGuiActivator: " + message, logLevel);
        }
    }
}
