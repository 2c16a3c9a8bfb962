package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

/**
 * Sets the view to the first viewed jads display (with drop down list).
 * Extends Action.
 */
final class SetFirstViewAction extends Action {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Creates this action for the provided view.
     * 
     * @param view the view to be used.
     * @param name the text string to appear on the action.
     * @param style the style passed by the JFace framework.
     */
    SetFirstViewAction(FileExplorerView view, String name, int style) {
        // The style argument is ignored; the action is always created as a radio button, the same
        // as SetSecondViewAction.
        super(name, IAction.AS_RADIO_BUTTON);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Sets the visualization to the list of jad view.
     */
    public final void run() {
        // updateFilter is given the view's midlet action, not this action.
        view.updateFilter(view.showMidletsAction);
    }
}
