package com.sonyericsson.sdkme.fileexplorer.file;

import com.sonyericsson.sdkme.common.DeviceCommUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for handling FileItems.
 */
public class FileItem {
	private String name;

	private String path;

	private List<FileItem> children;

	private FileItem parent;

	public static final int ITEM_DRIVE = 0;
	public static final int ITEM_FOLDER = 10;
	public static final int ITEM_FILE = 100;

	/**
	 * An item is ITEM_FILE (100) until setType is called.
	 */
	private int type = ITEM_FILE;

	private boolean isHidden = false;

	// Whether the item was found when last reading from the file system
	private boolean exists = true;

	/**
	 * Constructor for FileItem.
	 */
	public FileItem(FileItem parent, String name) {
		super();
		this.name = name;
		this.children = new ArrayList<FileItem>();
		this.parent = parent;
	}

	/**
	 * Constructor for FileItem.
	 */
	public FileItem(FileItem parent, String name, String path) {
		super();
		this.name = name;
		this.path = path;

		this.children = new ArrayList<FileItem>();
		this.parent = parent;
	}

	/**
	 * Add a child to this FileItem
	 */
	public void addChild(FileItem child) {
		if (child == null) {
			throw new NullPointerException();
		}
		// Children that are equal by equals() are ignored, so adding the same name and path twice
		// keeps a single entry.
		if (!children.contains(child)) {
			children.add(child);
		}
	}

	/**
	 * Used to flatten the tree of FileItems this is the root element of.
	 * @param node The current FileItem root
	 * @param allNodes A list to add all children in the tree
	 */
	private void doFlatten(FileItem node, List<FileItem> allNodes) {
		// Pre-order: the node comes first, then each child subtree. getChildren may read the file
		// system for non-root nodes.
		allNodes.add(node);

		FileItem[] children = node.getChildren();
		for (int i = 0; i < children.length; i++) {
			doFlatten(children[i], allNodes);
		}
	}

	public boolean equals(Object object) {
		if (!(object instanceof FileItem)) {
			return false;
		}
				
		// Shortcut
		if (this == object) {
			return true;
		}

		FileItem other = (FileItem) object;

		// Name must be non-null. Path is compared only when both items have one, so an item
		// without a path equals any item with the same name.
		boolean nameE = name.equals(other.name);
		boolean pathE = true;
		
		if (path != null && other.path != null) {
			pathE = path.equals(other.path);
		}
		
		return nameE && pathE;
	}

	/**
	 * Flattens this tree of FileItems to a list of FileItems
	 */
	public FileItem[] flatten() {
		List<FileItem> result = new ArrayList<FileItem>();
		doFlatten(this, result);
		return result.toArray(new FileItem[result.size()]);
	}

	/**
	 * Returns all children of this item as an array of FileItems
	 */
	public FileItem[] getChildrenx() {
		return children.toArray(new FileItem[children.size()]);
	}

	/**
	 * Returns all children, reads from file system if neccesary
	 */
	public FileItem[] getChildren() {
		// A root item (no parent) returns only children added explicitly and never reads from
		// disk.
		if (getParent() == null) {
			return children.toArray(new FileItem[children.size()]);
		}
		// An item with an empty name never has children.
		if (name.equalsIgnoreCase("")) {
			return new FileItem[0];
		}

		File item = new File(path);

		// Mark every known child as missing. The listing below marks the ones still on disk as
		// existing again.
		for (int i = 0; i < children.size(); i++) {
			FileItem fi = children.get(i);
			fi.exists = false;
		}

		// listFiles returns null when the path is not a readable directory. In that case an empty
		// array is returned and nothing is pruned.
		File[] readChildren = item.listFiles();

		if (readChildren != null) {
		    FileItem[] items = new FileItem[readChildren.length];

			for (int i = 0; i < readChildren.length; i++) {
				String name = null;
				String path = null;
				// Defaults to ITEM_FILE (100). Directories become ITEM_FOLDER (10).
				int type = ITEM_FILE;
				boolean hidden = false;
				try {
					name = readChildren[i].getName();
					path = readChildren[i].getAbsolutePath();
					if (readChildren[i].isDirectory()) {
						type = ITEM_FOLDER;
					}
					if (readChildren[i].isFile()) {
						type = ITEM_FILE;
					}
					if (readChildren[i].isHidden()) {
						hidden = true;
					}
				} catch (Exception e) {
					// Could fail in getAbsolutePath
					name = "?";
				}
				FileItem cChild = new FileItem(this, name, path);
				// Known entries are kept, along with their own child lists, and only marked
				// existing. New entries start with exists set to true.
				if (!children.contains(cChild)) {
					this.addChild(cChild);
				} else {
					cChild = children.get(children.indexOf(cChild));
					cChild.exists = true;
				}
				cChild.setType(type);
				cChild.setHidden(hidden);
				items[i] = cChild;
			}

			// Stale entries are pruned only when the disk listing is shorter than the current
			// child list.
			if (items.length < children.size()) {
				FileItem[] oldChildren = children
						.toArray(new FileItem[children.size()]);
				// Removal walks over a copied array, so changing the list does not disturb the
				// loop.
				for (int i = oldChildren.length - 1; i >= 0; i--) {
					if (!oldChildren[i].exists()) {
						children.remove(oldChildren[i]);
					}
				}
			}

			return children
					.toArray(new FileItem[children.size()]);
		} else {
			return new FileItem[0];
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the exists.
	 * 
	 * @return boolean
	 */
	public boolean exists() {
		return exists;
	}

	public FileItem getParent() {
		return parent;
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Returns true if other is equal to any of the parent
	 */
	public boolean hasParent(FileItem other) {

		if (parent == null) {
			return false;
		}
		// Walks up the ancestors to the root, comparing each with equals().
		return parent.equals(other) || parent.hasParent(other);
	}

	/**
	 * Returns true if this FileItem has any children
	 */
	public boolean hasChildren() {
		if (children.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Removes a child to this FileItem
	 */
	public void removeChild(FileItem other) {
		children.remove(other);
	}

	public void setParent(FileItem newParent) {
		// We need to remove it from the other parent if any
		if (parent != null) {
			parent.removeChild(this);
		}

		parent = newParent;
		if (parent != null) {
			parent.addChild(this);
		}
	}

	/**
	 * toString implementation of FileItem. Returns the name of this FileItem
	 * 
	 * @return Name of item.
	 */
	public String toString() {
		return name;
	}

	public String getImageString() {
		// Drives and folders share the "folder" image. Any unknown type falls back to "midlet".
		switch (type) {
		case ITEM_DRIVE:
			return "folder";
		case ITEM_FOLDER:
			return "folder";
		case ITEM_FILE:
			return "midlet";
		}
		;
		return "midlet";
	}

	/**
	 * Returns true if this file item is a midlet, jar or jad.
	 */
	public boolean isMidlet() {
		// The extension match ignores case, so "GAME.JAR" counts.
		if (DeviceCommUtils.getFileExtension(this.name).equalsIgnoreCase("jar") || DeviceCommUtils.getFileExtension(this.name).equalsIgnoreCase("jad")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the path.
	 * 
	 * @return String
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the full path.
	 * 
	 * @param path
	 *            The path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	/**
	 * Returns the isHidden.
	 * 
	 * @return boolean
	 */
	public boolean isHidden() {
		return isHidden;
	}

	public void removeAllChildren() {
		children.clear();
	}

	/**
	 * Sets the isHidden.
	 * 
	 * @param isHidden
	 *            The isHidden to set
	 */
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	/**
	 * Always returns null.
	 * 
	 * @return value object
	 */
	public Object getEditableValue() {
		return null;
	}
}
