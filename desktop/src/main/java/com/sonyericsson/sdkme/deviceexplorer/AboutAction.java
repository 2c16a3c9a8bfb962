/*
 * Menu action labelled About that opens an AboutDialog on the active shell.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.AboutDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

final class AboutAction extends Action
{
	AboutAction(WorkbenchConfigurator configurator)
	{}

	public final void run()
	{
		AboutDialog ad = new AboutDialog(Display.getCurrent().getActiveShell());
		// The dialog takes the active shell's bounds, so it covers the same area.
		ad.setBounds(Display.getCurrent().getActiveShell().getBounds());
		ad.open();
	}

	public final String getText()
	{
		return "About";
	}
}
