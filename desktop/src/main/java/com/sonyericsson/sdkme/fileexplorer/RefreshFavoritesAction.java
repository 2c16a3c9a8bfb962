package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import org.eclipse.jface.action.Action;

/**
 * Refreshes the favorite files in the file explorer.
 * 
 * 
 */
final class RefreshFavoritesAction extends Action {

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
    RefreshFavoritesAction(FileExplorerView view, String name) {
        super(name);
        this.view = view;
    }

    /**
     * Performs an action when clicked.
     * Refreshes the file explorer view.
     */
    public final void run() {
        // The log line is written only after refreshFavorites returns. If that call throws,
        // nothing is logged.
        this.view.refreshFavorites();
        SDKPlugin.getInstance().log("Refreshed favorites", 3);
    }
}
