package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.file.FileItem;

/**
 * Manage the root elements of the FileExplorerView tree.
 */
public interface FileItemRootProvider  {
    /**
     * Called whenever a new list of roots is requested.
     *
     * In the implementation, the rootItem should be updated with correct root
     * elements.
     *
     * @param rootItem The rootItem to be updated.
     */
    public void updateRoots(FileItem rootItem);
}
