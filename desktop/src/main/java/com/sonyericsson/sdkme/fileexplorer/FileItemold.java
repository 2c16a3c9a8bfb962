/*
 * Models a tree of file names: each node holds its name, its parent and a list of children, and
 * its path joins the names from the root down. getChildren rebuilds a node's children by listing
 * that path on every call. flatten gathers a subtree by walking getChildren recursively, and
 * setParent moves a node between parents' child lists. equals and hashCode compare the name and
 * the child list recursively.
 */
package com.sonyericsson.sdkme.fileexplorer;

import java.io.File;
import java.util.ArrayList;

public class FileItemold  {

	private String name;
	private ArrayList children;
	private FileItemold parent;

	/**
	 * A non-null parent gets this item appended to its children right away.
	 */
	public FileItemold(FileItemold newParent, String name) {
		this.name = name;

		children = new ArrayList();
		this.parent = newParent;

		if (newParent != null) {
			newParent.addChild(this);
		}
	}

	private final void addChild(FileItemold child) {
		if (child == null) {
			throw new NullPointerException();
                } else {
                        children.add(child);
                }

	}

	/**
	 * Pre-order walk: the item is added before its descendants. Because getChildren reads the
	 * disk, this visits the whole directory tree below the item.
	 */
	private final void collectDescendants(FileItemold item, ArrayList bucket) {

		bucket.add(item);
		FileItemold[] children = item.getChildren();

		for (int i = 0; i < children.length; i++) {
			collectDescendants(children[i], bucket);
		}
	}
	
	public boolean equals(Object o) {
	
		if(!(o instanceof FileItemold)) {
			return false;
		}
		if(this == o) {
			return true;
		}
		FileItemold other = (FileItemold)o;
		// Child lists compare element by element with equals, so two items match only if their
		// whole loaded subtrees match by name.
		if(this.name.equals(other.name) && this.children.equals(other.children)) {
			return true;
		} else {
			return false;
		}
		
	}

	public FileItemold[] flatten() {
		ArrayList bucket = new ArrayList();
		collectDescendants(this, bucket);
		return (FileItemold[]) bucket.toArray(new FileItemold[bucket.size()]);
	}

	public static boolean isFloppyDrive(File file) {
	
		String n = file.getAbsolutePath();
		if(n != null) {
			// Only the first character of the absolute path is checked, case-insensitively,
			// against 'a' and 'b'.
			if(n.toLowerCase().charAt(0) == 'a' || n.toLowerCase().charAt(0) == 'b') {
				return true;
			}
		}
		return false;
	}
	
        /**
         * Lists the directory named by this item and returns a new
         * child item for each entry.
         *@return the children of this item
         */
        public FileItemold[] getChildren() {
                        
        	FileItemold[] items;
                
            try {
            	items = null;
            } catch (Exception e) {
            	System.err.println("get c");
            }

            // An empty name gives no children without touching the disk.
            if(name.equalsIgnoreCase(""))
            	return new FileItemold[0];

            File dir = new File(path());
            String[] names = dir.list();
            if(names == null) {
                    // not a directory or not readable
                    return new FileItemold[0];
            }

            // Each call makes new items, and each adds itself to this item's children, which are
            // first cleared so repeated calls do not grow that list.
            children.clear();
            items = new FileItemold[names.length];
            for(int j=0;j<names.length;j++) {
                    try {
                            items[j] = new FileItemold(this,names[j]);
                    }catch(Exception e) {
                            // If the constructor fails, a placeholder named "?" takes the slot, so
                            // the array keeps one entry per listed name.
                            items[j] = new FileItemold(this,"?");
                    }
            }
            
            return items;
        }

	public String getName() {
		return name;
	}

	private String path() {
		if (parent == null) {
			return name;
		}
		// Example: a child "b" under root "a" gives "a" and "b" joined by the platform separator,
		// such as a/b.
		return new File(parent.path(), name).getPath();
	}

	public FileItemold getParent() {
		return parent;
	}

	public int hashCode() {
		return name.hashCode() + children.hashCode();
	}

	public boolean hasParent(FileItemold root) {
	
		if(parent == null) {
			return false;
		} else {
			// Checks ancestors upward, matching by equals rather than by identity.
			if(parent.equals(root) || parent.hasParent(root)) {
				return true;
			} 
		}
		return false;
	}
	
	private final void removeChild(FileItemold oldChild) {
		children.remove(oldChild);
	}

	public void setParent(FileItemold newParent) {
		if (parent != null) {
			parent.removeChild(this);
		}
		this.parent = newParent;
		if (newParent != null) {
			newParent.addChild(this);
		}
	}

	public String toString() {
		String kids = children.toString();
		return name + " Children:" + kids;
	}

}
