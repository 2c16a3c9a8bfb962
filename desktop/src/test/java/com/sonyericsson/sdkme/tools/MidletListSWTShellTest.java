/*
 * Drives MidletListSWTShell's dialog on a real Display. choose initializes the dialog, queues a
 * task with asyncExec that acts as the user, and then calls showDialog, whose event loop runs that
 * task and returns the chosen entry point or null. find walks the widget tree to locate the list
 * and buttons by type and data.
 */
package com.sonyericsson.sdkme.tools;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** The entry-point chooser returns what the user picks, and nothing when its window is closed (needs a display: xvfb-run). */
class MidletListSWTShellTest
{
    /** Closes the window with its close button instead of a button of the dialog. */
    private static final int CLOSE = -2;

    /**
     * A pick of 0 or above selects that row and presses "set"; -1 presses "cancel" with nothing
     * selected; CLOSE closes the window.
     */
    private static Midlet.EntryPoint choose(Display display, Midlet.EntryPoint[] values, final int pick)
    {
        MidletListSWTShell.initialize(display, values, "UEI", "Select an Entry Point:");
        // The task is queued before showDialog and runs only once the dialog's loop dispatches
        // events; the dialog is taken to be the first shell.
        display.asyncExec(() -> {
            Shell shell = display.getShells()[0];
            if (pick == CLOSE)
            {
                shell.close();
                return;
            }
            List list = find(shell, List.class, null);
            if (pick >= 0)
            {
                list.select(pick);
            }
            // notifyListeners runs the Selection handlers directly, without a real click.
            find(shell, Button.class, pick >= 0 ? "set" : "cancel").notifyListeners(SWT.Selection, new Event());
        });
        return MidletListSWTShell.showDialog();
    }

    /**
     * Searches depth-first and returns the first match; a null data matches any data.
     */
    private static <T extends Control> T find(Control control, Class<T> type, Object data)
    {
        if (type.isInstance(control) && (data == null || data.equals(control.getData())))
        {
            return type.cast(control);
        }
        if (control instanceof org.eclipse.swt.widgets.Composite)
        {
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren())
            {
                T found = find(child, type, data);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void returnsPickedEntryPointOrNullOnCancel()
    {
        Midlet game = new Midlet("Game", "1");
        Midlet.EntryPoint[] values = {game.addEntryPoint("Main", "1"), game.addEntryPoint("Level", "2")};
        Display display = new Display();
        try
        {
            // Three dialogs in turn on one display. assertSame proves the very object passed in is
            // returned.
            assertSame(values[1], choose(display, values, 1));
            assertNull(choose(display, values, CLOSE));
            assertNull(choose(display, values, -1));
        }
        finally
        {
            display.dispose();
        }
    }
}
