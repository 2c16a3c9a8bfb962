/*
 * About action that opens an AboutDialogSWT on the active shell.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.AboutDialogSWT;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

class WorkbenchAboutAction extends Action {

    final WorkbenchConfigurator configurator;

    WorkbenchAboutAction(WorkbenchConfigurator c) {
	configurator = c;
    }

    public void run() {
	AboutDialogSWT ad = new AboutDialogSWT(Display.getCurrent().getActiveShell());
	// The dialog is given the active shell's bounds as its parent bounds to place itself against.
	ad.setParentBounds(Display.getCurrent().getActiveShell().getBounds());
	ad.open();
    }

    public String getText() {
	return "About";
    }
}
