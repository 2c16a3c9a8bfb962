package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Second item choice in drop down list to make the file explorer display all jads.
 * 
 */
final class SetSecondViewAction extends Action {

    /**
     * The parent view.
     */
    private FileExplorerView view;

    /**
     * Creates this action for the provided view.
     * 
     * @param view the view to be used.
     * @param name the text string to appear on the action.
     * @param style the style passed by the JFace framework.
     */
    SetSecondViewAction(FileExplorerView view, String name, int style) {
        // The style argument is ignored; the action is always a radio button, as
        // SetFirstViewAction is.
        super(name, IAction.AS_RADIO_BUTTON);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Sets the visualization to the full file view.
     */
    public final void run() {
        // updateFilter is given the view's all-files action, not this action itself.
        view.updateFilter(view.showAllAction);
    }
}
