package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.DriveTypeChecker;
import com.sonyericsson.sdkme.fileexplorer.file.FileItem;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.io.File;

/**
 * Default root provider, which attaches the drives of the file system
 * (except A: and B:) to the root item of a FileExplorerView.
 */
public class DefaultFileItemRootProvider implements FileItemRootProvider {

	/**
	 * Update the root folders of the roots item.
	 * 
	 * @param rootItem - Item where all roots must be attached.
	 */
	public void updateRoots(FileItem rootItem) {
		File[] roots;
		FileItem[] fileitems;


		roots = File.listRoots();
		fileitems = new FileItem[roots.length];
		for (int i = 0; i < roots.length; i++) {
			FileItem f = null;
			try {
				String rootPath = roots[i].getAbsolutePath();
				// The drive name is the first character of the root path plus ':'. For example,
				// "C:\" gives "C:".
				String rootName = rootPath.charAt(0) + ":";
				// Only roots for which DriveTypeChecker.GetDriveType returns 2, 3 or 4 are attached, and A:
				// and B: are skipped.
				if(DriveTypeChecker.GetDriveType(rootName.charAt(0)) == DriveTypeChecker.DRIVE_FIXED || DriveTypeChecker.GetDriveType(rootName.charAt(0)) == DriveTypeChecker.DRIVE_REMOTE || DriveTypeChecker.GetDriveType(rootName.charAt(0)) == DriveTypeChecker.DRIVE_REMOVABLE)
					if(!"A:".equals(rootName) && !"B:".equals(rootName)){
						// The FileItem constructor attaches the drive to rootItem.
						f = new FileItem(rootItem, rootName, rootPath);
						f.setType(FileItem.ITEM_DRIVE); // set the type to drive
						fileitems[i] = f;
					}
			} catch (Exception e) {
				// A failure on one root is logged, and the loop goes on with the next root.
				SDKPlugin.getInstance().getAssistant().log("FileItem got exception: "+e , 0);
			}
		}
	}

}
