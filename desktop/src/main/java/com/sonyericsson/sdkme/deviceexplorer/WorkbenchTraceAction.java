/*
 * Check action that flips the boolean setting setting.kvm.trace, false when unset, and then
 * reports the new state in an information dialog.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

class WorkbenchTraceAction extends Action {
    final WorkbenchConfigurator configurator;

    WorkbenchTraceAction(WorkbenchConfigurator c) {
	configurator = c;
    }

    public void run() {
	// The flipped value is written and then read back, so the dialog shows what was stored; from
	// true, one run stores false and shows the disabled message.
	Util.setBooleanSetting("setting.kvm.trace", !Util.getBooleanSetting("setting.kvm.trace", false));
	boolean enabled = Util.getBooleanSetting("setting.kvm.trace", false);
	if (enabled) {
	    // The message is the label followed by the isenabled string.
	    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(), getText() + " "
		    + Util.getInterfaceStrings().getString("guitool.filemenu.isenabled"));
	} else {
	    MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(), getText() + " "
		    + Util.getInterfaceStrings().getString("guitool.filemenu.isdisabled"));
	}
    }

    public String getText() {
	return Util.getInterfaceStrings().getString("guitool.filemenu.kvmtrace.name");
    }
}
