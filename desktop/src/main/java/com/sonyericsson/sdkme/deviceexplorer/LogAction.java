/*
 * Help menu action labelled Log... that opens a LogViewer on the shared Logger.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.LogViewer;
import com.sonyericsson.sdkme.common.Logger;

import java.io.FileNotFoundException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

final class LogAction extends Action
{
	LogAction(WorkbenchConfigurator configurator)
	{}

	public final void run()
	{
		LogViewer lv = new LogViewer(Display.getCurrent().getActiveShell());
		try
		{
			lv.open(Logger.getLogger());
		}
		catch (FileNotFoundException fnfe)
		{
			// A FileNotFoundException from opening the log becomes an error dialog on the active
			// shell and does not reach the menu.
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
					"Error launching log", "Log file not found!");
			return;
		}
	}

	public final String getText()
	{
		return "Log...";
	}

}
