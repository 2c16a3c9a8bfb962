/*
 * Help menu action that opens help through Util.showHelp; its label is the proxy.helpmenu.name
 * interface string.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;

import org.eclipse.jface.action.Action;

final class HelpAction extends Action
{
	HelpAction(WorkbenchConfigurator configurator)
	{}
	
	public final void run()
	{
		Util.showHelp();
    }

	public final String getText()
	{
		return Util.getInterfaceStrings().getString("proxy.helpmenu.name");
	}
}
