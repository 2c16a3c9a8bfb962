/*
 * Install action that opens a DEInstallDialog with the SDKPlugin instance; its label is the
 * guitool.command.install.name interface string.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

class WorkbenchInstallAction extends Action {
    final WorkbenchConfigurator configurator;

    WorkbenchInstallAction(WorkbenchConfigurator c) {
	configurator = c;
    }

    public void run() {
	// The dialog's parent is whichever shell is active on the workbench display.
	Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
	DEInstallDialog diag = new DEInstallDialog(shell, SDKPlugin.getInstance());
	diag.open();
    }

    public String getText() {
	return Util.getInterfaceStrings().getString("guitool.command.install.name");
    }
}
