/*
 * Base for workbench window action delegates that post timed messages on the status line. init
 * stores the window, and it must come before showMessage, since the display and active page are
 * both reached through it. showMessage picks the status line of the active editor, or else of the
 * active view, climbs to the topmost manager and shows the text as an error with a beep or as a
 * plain message. It then records that manager, increments the token and schedules a
 * MessageTimeoutTask seven seconds later; that task clears the message only if the token has not
 * changed. clearStatusMessage and selectionChanged clear the recorded manager.
 */
package com.sonyericsson.sdkme.plugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

abstract class SDKStatusLine implements IWorkbenchWindowActionDelegate {

    /**
     * Null until init; getDisplay and getActivePage dereference it.
     */
    private IWorkbenchWindow window = null;

    /**
     * Incremented once per shown message; starting at -1 makes the first message token 0.
     */
    private long messageToken = -1;

    /**
     * Manager that currently shows a message from this object, or null when there is nothing to
     * clear.
     */
    private IStatusLineManager statusLine = null;

    protected SDKStatusLine() {
        // Do nothing
    }

    public void dispose() {
        // Do nothing
    }

    public void init(final IWorkbenchWindow w) {

        // A null window only prints a warning and is still stored.
        if (w == null) {
            System.err.println(">>>>>>>>>>>>>>>>> window is null ==");
        }

        this.window = w;
    }

    protected final void showMessage(final String text, final boolean isError,
            final String token) {

        // The previous message is cleared first, because the manager chosen now may differ from
        // the one that shows it.
        clearStatusMessage();

        IStatusLineManager statusLineManager = null;

        /*
         * Locate the status line of the active editor or view
         */
        IWorkbenchPage activePage = getActivePage();
        IEditorPart activeEditor = null;

        if (activePage != null) {
            activeEditor = activePage.getActiveEditor();
        }

        IEditorSite editorSite = null;
        if (activeEditor != null) {
            editorSite = activeEditor.getEditorSite();
        }

        // The editor's status line is preferred; a view's is used only when there is no active
        // editor site.
        if (editorSite != null) {
            statusLineManager = editorSite.getActionBars().getStatusLineManager();
        } else {
            IViewPart activeViewPart = null;
            activePage = getActivePage();

            if (activePage != null) {
                IWorkbenchPart activePart = activePage.getActivePart();
                if (activePart instanceof IViewPart) {
                    activeViewPart = (IViewPart)activePart;
                }
            }

            IViewSite vSite = null;

            if (activeViewPart != null) {
                vSite = activeViewPart.getViewSite();
            }

            if (vSite != null) {
                statusLineManager = vSite.getActionBars().getStatusLineManager();
            }
        }

        IStatusLineManager currentStatusLine = statusLineManager;
        // With no active editor or view, nothing is shown, the token stays the same and no timer
        // is scheduled.
        if (currentStatusLine == null) {
            return;
        }

        /* Walk up to the topmost status line manager */
        IContributionManager parent;
        // Example: a SubStatusLineManager whose parent is another status line manager is replaced
        // by that parent, repeating until a manager is not a sub-manager or its parent is not a
        // status line manager.
        while ((currentStatusLine instanceof SubStatusLineManager)
                && ((parent = ((SubStatusLineManager)currentStatusLine).getParent()) instanceof IStatusLineManager)) {

            currentStatusLine = (IStatusLineManager)parent;
        }

        if (isError) {

            Image errorIcon = SDKPlugin.getInstance().getImageRegistry().get("phone");

            // Error and plain messages exclude each other, so the other kind is cleared first.
            currentStatusLine.setMessage(null);

            currentStatusLine.setErrorMessage(errorIcon, text);

            getDisplay().beep();

        } else {
            Image icon = SDKPlugin.getInstance().getImageRegistry().get("phone");

            currentStatusLine.setErrorMessage(null);

            currentStatusLine.setMessage(icon, text);
        }

        statusLine = currentStatusLine;
        // Example: after three messages the token is 2, so the timer from the first message (token
        // 0) finds 0 != 2 and leaves the newer message in place.
        messageToken++;
        long currentToken = messageToken;

        // Seconds, multiplied by 1000 because timerExec takes milliseconds.
        int delay = 7;
        Display disp = getDisplay();
        disp.timerExec(delay * 1000, new MessageTimeoutTask(this, currentToken));
    }

    protected final void clearStatusMessage() {
        IStatusLineManager currentStatusLine = statusLine;
        if (currentStatusLine == null) {
            return;
        }

        // Set to null before clearing, so a second call returns at once.
        statusLine = null;

        currentStatusLine.setErrorMessage(null);
        currentStatusLine.setMessage(null);
    }

    private Display getDisplay() {
        return window.getShell().getDisplay();
    }

    private IWorkbenchPage getActivePage() {
        return window.getActivePage();
    }

    /**
     * Compared by MessageTimeoutTask against the token it was created with.
     */
    public final long getMessageToken() {
        return messageToken;
    }

    public void selectionChanged(final IAction action, final ISelection selection) {
        /*
         * Clear status message when changing selection
         */
        clearStatusMessage();
    }

}
