package com.sonyericsson.sdkme.fileexplorer;

import org.eclipse.jface.action.Action;

/**
 * Resets the favorite elements in the file explorer to default.
 * 
 * 
 */
final class ResetFavoritesAction extends Action {

    /**
     * The current file explorer.
     */
    private FileExplorerView view;

    /**
     * Creates this action for the provided view.
     * 
     * @param view the view to be used.
     * @param name the text string to appear on the action.
     */
    ResetFavoritesAction(FileExplorerView view, String name) {
        super(name);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Resets the favorite elements in the file explorer.
     */
    public final void run() {
        // Unlike RemoveFavoriteAction, this asks for no confirmation and needs no selection. The
        // work is left to the view's static helper.
        FileExplorerView.resetFavorites(this.view);
    }
}
