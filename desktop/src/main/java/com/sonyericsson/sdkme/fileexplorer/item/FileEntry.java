package com.sonyericsson.sdkme.fileexplorer.item;

import com.sonyericsson.sdkme.common.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements support for files in the File Explorer tree.
 * Defines hierarchy, filename, path and parent status for the
 * subdirectories.
 * 
 */
public final class FileEntry {

    /**
     * Indication on wether the file still exists or not.
     */
    private boolean present;

    /**
     * Children elements to the file (subdirectories).
     */
    private List children;

    /**
     * Parent element to the file (superdir).
     */
    private FileEntry parent;

    /**
     * Name of the spicified file.
     */
    private String name;

    /**
     * Kind of file, for example jar jad folder.
     */
    private int kind;

    /**
     * Path to the file.
     */
    private String path;

    /**
     * Indication on wheter the file in question is
     * hidden or not.
     */
    private boolean hidden;

    /**
     * Creates a new file entry with null parent.
     * 
     * @param parent parent to use (null).
     * @param name name of the file to be added.
     */
    public FileEntry(FileEntry parent, String name) {
        // The parent argument is ignored and parent stays null, so listChildren treats this entry
        // as a root. A root lists only children added through addChild. path is left null.
        present = true;
        // 100 marks a plain file; getKindName reports it as "midlet" until listChildren or setKind
        // changes it.
        kind = 100;
        this.hidden = false;
        this.name = name;
        this.children = new ArrayList();
        this.parent = null;
    }

    /**
     * Creates a new file entry with parent parent.
     * 
     * @param parent parent to use.
     * @param name name of the file to be added.
     * @param path path to the file to be added.
     */
    public FileEntry(FileEntry parent, String name, String path) {
        // Entries built here have a parent, so listChildren reads their children from the path on
        // disk.
        present = true;
        kind = 100;
        this.hidden = false;
        this.name = name;
        this.path = path;
        this.children = new ArrayList();
        this.parent = parent;
    }

    /**
     * Adds a child to the file entry.
     * The child will be added to the parent (superdir).
     * 
     * @param child subfolder to be added to entry.
     */
    public final void addChild(FileEntry child) {
        // Duplicates are judged by equals, so adding an entry with the same name, and the same
        // path when both have one, does nothing.
        if (!this.children.contains(child)) {
            this.children.add(child);
        }
    }

    /**
     * Checks equality of two directories.
     * If their name and path is the same then the directories will
     * be the same.
     * 
     * @param object the object to compare.
     * @return If the object are equal return true, otherwise false.
     */
    public final boolean equals(Object object) {
        if (!(object instanceof FileEntry)) {
            return false;
        } else if (this == object) {
            return true;
        }
        FileEntry other = (FileEntry) object;
        // The names must match. Paths are compared only when both are non-null, so an entry
        // without a path equals any entry of the same name.
        boolean isEqual = this.name.equals(other.name);
        if (this.path != null && other.path != null) {
            isEqual = isEqual && this.path.equals(other.path);
        }
        if (isEqual) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds children to the directory entry.
     * Sets whether a file is present or not during the operation, 
     * when the directory is refreshed.
     * 
     * @return an array of children appended so far to the root. 
     */
    public final FileEntry[] listChildren() {
        // A root never reads the disk; it returns the children it holds, unchanged.
        if (parent == null) {
            return (FileEntry[]) this.children.toArray(new FileEntry[this.children.size()]);
        } else if (name.equalsIgnoreCase("")) {
            return new FileEntry[0];
        }
        File file = new File(path);
        // Mark phase: every known child starts as absent. It is set back to present only if the
        // listing below finds an equal entry.
        for (int i = 0; i < this.children.size(); i++) {
            ((FileEntry) this.children.get(i)).present = false;
        }
        // listFiles returns null when the path is not a readable directory, for example a plain
        // file. The else branch then returns an empty array, and the children stay marked absent
        // but are not removed.
        File[] files = file.listFiles();
        if (files != null) {
            FileEntry[] newChildren = new FileEntry[files.length];
            for (int i = 0; i < files.length; i++) {
                String filename;
                String actualpath = null;
                // Kind defaults to 100 (a file); a directory gets 10. getKindName maps 10 to
                // "folder" and 100 to "midlet".
                int kind = 100;
                boolean hidden = false;
                try {
                    filename = files[i].getName();
                    actualpath = files[i].getAbsolutePath();
                    if (files[i].isDirectory()) {
                        kind = 10;
                    }
                    if (files[i].isFile()) {
                        kind = 100;
                    }
                    if (files[i].isHidden()) {
                        hidden = true;
                    }
                } catch (Exception efs) {
                    // If querying the file throws, the entry is named "?" and keeps any path
                    // already read.
                    filename = "?";
                }
                FileEntry newFileEntry = new FileEntry(this, filename, actualpath);
                if (!this.children.contains(newFileEntry)) {
                    addChild(newFileEntry);
                } else {
                    // A known child is kept as the same object and only marked present. The
                    // freshly built equal entry is not stored.
                    FileEntry old = (FileEntry) this.children
                            .get(this.children.indexOf(newFileEntry));
                    old.present = true;
                }
                // kind and hidden go to the new entry. The children list holds that object only
                // when it was just added.
                newFileEntry.kind = kind;
                newFileEntry.hidden = hidden;
                newChildren[i] = newFileEntry;
            }
            // Sweep phase: absent children are removed only when the listing found fewer files
            // than the children held. Example: with 5 known children and 3 files, all already
            // known, the 2 not found are removed.
            if (newChildren.length < this.children.size()) {
                FileEntry[] oldChildren = (FileEntry[]) this.children.toArray(
                        new FileEntry[this.children.size()]);
                // This walks a copy, back to front, so removing from the list does not disturb the
                // loop.
                for (int i = oldChildren.length - 1; i >= 0; i--) {
                    if (!oldChildren[i].present) {
                        this.children.remove(oldChildren[i]);
                    }
                }
            }
            // Returns the stored children, not newChildren, so callers get the kept objects with
            // their present flags.
            return (FileEntry[]) this.children.toArray(new FileEntry[this.children.size()]);
        } else {
            return new FileEntry[0];
        }
    }

    /**
     * Checks wheter a file entity is present or not.
     * 
     * @return returns true if present, otherwise false.
     */
    public final boolean isPresent() {
        return this.present;
    }

    /**
     * Returns parent of the file.
     * 
     * @return parent to the file.
     */
    public final FileEntry getParent() {
        return this.parent;
    }

    /**
     * Return unique hashcode for the file.
     * A very simple hash 
     * 
     * @return hashcode for the file.
     */
    public final int hashCode() {
        return name.hashCode();
    }

    /**
     * Removes a child from the parent element.
     * 
     * @param child the child to be removed.
     */
    public final void removeChild(FileEntry child) {
        this.children.remove(child);
    }

    /**
     * Get string representation of the file entry.
     * Returns the filename.
     * 
     * @return filename of the file.
     */
    public final String toString() {
        return name;
    }

    /**
     * Returns the corresponding file type.
     * For example jar, jad or folder.
     * 
     * @return type of the file.
     */
    public final String getKindName() {
        String fileType = null;
        // Kinds 0 and 10 give "folder"; 100 and any other value give "midlet", so the result is
        // never null.
        switch (this.kind) {
        case 0:
            fileType = "folder";
            break;
        case 10:
            fileType = "folder";
            break;
        case 100:
            fileType = "midlet";
            break;
        default:
            fileType = "midlet";
        }
        return fileType;
    }

    /**
     * Checks if the archive is a valid java archive with name extension.
     * For example if the filename is n95.jar or n95.jad (java archive 
     * extensions) then indicate that the file is valid.
     * 
     * @return true if extension is correct otherwise false.
     */
    public final boolean isJavaArchive() {
        // The comparison ignores case, and only the name is checked, not the kind.
        if (CommonUtils.getExtension(name).equalsIgnoreCase("jar")
                || CommonUtils.getExtension(name).equalsIgnoreCase("jad")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the file pathname.
     * For example C:/Documents and settings/sdkme/my documents/n95.jar.
     * 
     * @return path to file.
     */
    public final String getPath() {
        return this.path;
    }

    /**
     * Returns the file kind.
     * 
     * @return file kind.
     */
    public final int getKind() {
        return kind;
    }

    /**
     * Sets the kind of file (jar jad and so on).
     * 
     * @param kind the kind of file to be used.
     */
    public final void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * Sets the file as present or not in the explorer.
     * 
     * @param present true or false.
     */
    public final void setPresent(boolean present) {
        // The next listChildren call on the parent overwrites this flag.
        this.present = present;
    }

    /**
     * Returns wether the element in question is hidden or not.
     * 
     * @return wether file is hidden or not.
     */
    public final boolean isHidden() {
        return this.hidden;
    }
}
