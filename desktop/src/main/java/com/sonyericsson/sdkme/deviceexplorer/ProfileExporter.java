/*
 * Runnable that asks the user where to save the profiling data for one MIDlet entry point, then
 * writes it through the given Profiler. It does nothing once the display is disposed. The
 * suggested file is the entry point's name plus .prf in the platform's default directory. A
 * cancelled dialog saves nothing, and an IOException while saving is shown in an error dialog and
 * logged.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import com.sonyericsson.sdkme.profiler.Profiler;
import com.sonyericsson.sdkme.tools.Midlet;

final class ProfileExporter implements Runnable {
    private DeviceExplorerView view;
    private Display display;
    private Midlet.EntryPoint entryPoint;
    private Profiler profiler;

    ProfileExporter(DeviceExplorerView p_view, Display p_display, Midlet.EntryPoint midlet, Profiler p_profiler) {
        view = p_view;
        display = p_display;
        entryPoint = midlet;
        profiler = p_profiler;
    }

    public final void run() {
        if (!display.isDisposed()) {
            Shell shell = display.getActiveShell();
            // With no active shell, a temporary shell is made and forced to the front so the save
            // dialog has a parent and can be seen; ownShell records that this run must dispose it.
            boolean ownShell = shell == null;
            if (shell == null) {
                shell = new Shell(display);
                shell.forceFocus();
                shell.forceActive();
            }

            FileDialog dlg = new FileDialog(shell, SWT.SAVE);
            dlg.setFilterNames(new String[] {
                    "Profiling files (*.prf)",
                    "All Files (*.*)" });
            dlg.setFilterExtensions(new String[] {
                    "*.prf",
                    "*.*" });
            // Picking an existing file makes the dialog ask before overwriting it.
            dlg.setOverwrite(true);
            // For an entry point named Game, the suggested file is Game.prf.
            dlg.setFileName(entryPoint.getName() + ".prf");
            // to set default dir
            dlg.setFilterPath(FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath());
            String fileName = dlg.open();
            // Only a shell made here is disposed, and only once the dialog has closed.
            if (ownShell) {
                shell.dispose();
            }
            if (fileName != null) {
                File outFile = new File(fileName);
                try {
                    profiler.saveDataToFile(outFile);
                } catch (IOException ie) {
                    // The error dialog shows the midlet.profile image from the plugin's registry;
                    // that image is disposed after the modal dialog closes.
                    Image img = view.pluginMain.getImageRegistry().getDescriptor("midlet.profile").createImage();
                    MessageDialog confirmDialog = new MessageDialog(display.getActiveShell(), view.pluginMain
                            .getResourceString("devExp.devExpView.profile.errorTitle"), img, view.pluginMain
                            .getResourceString("devExp.devExpView.profile.errorMessage"), MessageDialog.ERROR,
                            new String[] { IDialogConstants.OK_LABEL },
                            0);
                    confirmDialog.open();
                    img.dispose();
                    // The failure is logged at level 3 and the exception message at level 1.
                    view.log("Failed to store profiling data", 3);
                    view.log(ie.getMessage(), 1);
                    return;
                }

            }
        }
    };
}
