/*
 * Help action that calls Util.showHelp; its label is the proxy.helpmenu.name interface string.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;

import org.eclipse.jface.action.Action;

class WorkbenchHelpAction extends Action {

    final WorkbenchConfigurator configurator;

    WorkbenchHelpAction(WorkbenchConfigurator c) {
	configurator = c;
    }

    public void run() {
	Util.showHelp();
    }

    public String getText() {
	return Util.getInterfaceStrings().getString("proxy.helpmenu.name");
    }
}
