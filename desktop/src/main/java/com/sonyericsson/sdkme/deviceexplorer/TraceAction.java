/*
 * File menu check action that flips the boolean setting setting.kvm.trace, false when unset, and
 * then reports in an information dialog whether tracing is now enabled or disabled.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

final class TraceAction extends Action
{
    TraceAction(WorkbenchConfigurator configurator)
    {}

    public final void run()
    {
        // The value is written first and read back, so the dialog shows the stored state; from
        // false, a run stores true and shows the enabled message.
        Util.setBooleanSetting("setting.kvm.trace", !Util.getBooleanSetting("setting.kvm.trace", false));
        boolean enabled = Util.getBooleanSetting("setting.kvm.trace", false);
        if (enabled)
        {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(),
                    getText() + " " + Util.getInterfaceStrings().getString("guitool.filemenu.isenabled"));
        }
        else
        {
            // The message is the label followed by the isdisabled string.
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getText(),
                    getText() + " " + Util.getInterfaceStrings().getString("guitool.filemenu.isdisabled"));
        }
    }

    public final String getText()
    {
        return Util.getInterfaceStrings().getString("guitool.filemenu.kvmtrace.name");
    }
}
