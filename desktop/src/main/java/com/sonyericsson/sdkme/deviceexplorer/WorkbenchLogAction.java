/*
 * Action labelled Log... that opens a LogViewerSWT on the shared Logger.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.LogViewerSWT;
import com.sonyericsson.sdkme.common.Logger;

import java.io.FileNotFoundException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class WorkbenchLogAction extends Action {

    final WorkbenchConfigurator configurator;

    WorkbenchLogAction(WorkbenchConfigurator c) {
	configurator = c;
    }

    public void run() {
	LogViewerSWT lv = new LogViewerSWT(Display.getCurrent().getActiveShell());
	try {
	    lv.open(Logger.getLogger());
	} catch (FileNotFoundException fnfe) {
	    // A FileNotFoundException from opening the log becomes an error dialog on the active shell
	    // and does not reach the caller.
	    MessageDialog.openError(Display.getCurrent().getActiveShell(), "Error launching log", "Log file not found!");
	    return;
	}
    }

    public String getText() {
	return "Log...";
    }
}
