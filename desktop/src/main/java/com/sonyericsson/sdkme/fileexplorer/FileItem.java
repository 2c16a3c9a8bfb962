package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.common.DeviceCommUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The FileItem class can be displayed by a TreeViewer
 * 
 */
public class FileItem
{  
  private String name;
  private ArrayList children;
  private FileItem parent;
  private String path;
  private boolean present = true; 
  private int type=ITEM_FILE;
  private boolean hidden=false;
  
  /**
   * Type constants. getImageString shows DRIVE and FOLDER as "folder" and anything else as
   * "midlet".
   */
  public final static int ITEM_DRIVE=0;
  public final static int ITEM_FOLDER=10;
  public final static int ITEM_FILE=100;
  
  /**
   * Constructs a new FileItem instance with a given 'name' which has a
   * certain 'parent'.
   * 
   * @param parent
   *          The parent of the element
   * @param name
   *          The name of the element
   */
  public FileItem(FileItem parent, String name)
  {
    this.name = name;
    this.children = new ArrayList();
    this.parent = parent;

    // Constructing with a parent appends the new item to that parent's children.
    if (parent != null)
    {
      parent.addChild(this);
    }
  }

  /**
   * Constructs a new FileItem instance with a given 'name' which has a
   * certain 'parent'.
   * 
   * @param parent
   *          The parent of the element
   * @param name
   *          The name of the element
   * @param path
   *          The path to the element
   */
  public FileItem(FileItem parent, String name, String path)
  {
    this.name = name;
    this.path = path;
    this.children = new ArrayList();
    this.parent = parent;

    if (parent != null)
    {
      parent.addChild(this);
    }
  }
  private final void addChild(FileItem file)
  {
    if (file == null) throw new NullPointerException();
    children.add(file);
  }
  /**
   * Pre-order: each element comes before its descendants. It goes through getChildren, so below
   * the root it reads the file system.
   */
  private final void collectDescendants(FileItem element, ArrayList receiver)
  {
    receiver.add(element);
    FileItem[] kids = element.getChildren();
    for (int i = 0; i < kids.length; i++)
      collectDescendants(kids[i], receiver);
  }
  /**
   * Compares two FileItem instances. Two instances are equal when their
   * name is equal and their children are equal instances.
   */
  public boolean equals(Object obj)
  {
    // Only the name and the child list are compared, not the path or type. Items with the same
    // name and equal children are equal at different paths.
    if (!(obj instanceof FileItem)) return false;
    if (this == obj) return true;
    FileItem other = (FileItem) obj;
    if (!name.equals(other.name)) return false;
    if (children.equals(other.children)) return true;
    return false;
  }
  /**
   * Returns a flattened array containing all the FileItem instances from the 
   * model hierarchy which has this FileItem instance's top node as top-node.
   * The array will have one node if the node has no children.  
   * @return the flattened array of FileItems.
   */
  public FileItem[] flatten()
  {
    ArrayList output = new ArrayList();
    collectDescendants(this, output);
    return (FileItem[]) output.toArray(new FileItem[output.size()]);
  }
  
  /**
   * Returns the children of this node
   */
  public FileItem[] getChildrenx()
    {
    return (FileItem[]) children.toArray(new FileItem[children.size()]);
    }
  

  /**
   * Returns the children of this node; except for the root, they are
   * read from the file system.
   */
   public FileItem[] getChildren()
  {
     // A parentless item is the root, whose drives were attached by the root provider rather than
     // listed from disk.
     if(getParent()==null){
      return (FileItem[]) children.toArray(new FileItem[children.size()]);
     }
       
     File[] fileList=null;
     try{
      FileItem item=null;
     }catch(Exception e){
        System.err.println("get children exception");
     }
      
     // An item with an empty name has no children.
     if(this.name.equalsIgnoreCase("")){
       return new FileItem[0];
       }

      File file=new File(this.path);
      // listFiles returns null when the path is not a readable directory. That case gives an empty
      // array below.
      fileList=file.listFiles();
      if(fileList!=null){
        FileItem[] myChildren= new FileItem[fileList.length];
        children.clear();
        for(int i = 0 ; i<fileList.length; i++){
            String filename = null;
             int  filetype=ITEM_FILE;
             String filepath = null;
             boolean filehidden=false;
             boolean fileexists=true;
             FileItem item=null;
             try{
               filename=fileList[i].getName();
               filepath = fileList[i].getAbsolutePath();

             // A directory becomes ITEM_FOLDER. Anything else stays ITEM_FILE.
             if(fileList[i].isDirectory())
               filetype = ITEM_FOLDER;
             if(fileList[i].isFile())
              filetype = ITEM_FILE;
             if(fileList[i].isHidden())
              filehidden = true;
             
             fileexists=fileList[i].exists();
              
             }catch(Exception e){
               // If reading a file throws, the child is still created, named "?", with any path
               // read before the failure.
               filename="?";
             }
                 item=new FileItem(this,filename,filepath);
                 item.setType(filetype);
                 item.setHidden(filehidden);
                 item.setExists(fileexists);
                 myChildren[i]=item;
         }
       return myChildren;       
      }
      return new FileItem[0];
  }
  
  /**
   * Returns the name of this FileItem
   */
  public String getName()
  {
    return name;
  }
  /**
   * Returns whether this FileItem exists.
   */

  public boolean exists()
  {
    return present;
  }

  /**
   * Return the parent for this FileItem, if any.
   */
  public FileItem getParent()
  {
    return parent;
  }
  /**
   * Calculates a hashcode for this FileItem. The hashcode will be based on the hashcode of its name and of its children.
   */
  public int hashCode()
  {
    // Uses the same fields as equals, the name and the children, so equal items have equal hash
    // codes.
    int result = 0;
    result += name.hashCode();
    result += children.hashCode();
    return result;
  }
  /**
   * Check if one of the ancestors of this FileItem is equal to the given FileItem.
   * @return true if the parameter is equal to the parent of this FileItem or one of its ancestors. 
   */
  public boolean hasParent(FileItem parent)
  {
    if (this.parent == null) return false;
    // Ancestors are matched with equals, not identity.
    if (this.parent.equals(parent) || this.parent.hasParent(parent)) return true;
    return false;
  }
  /**
   * Return true if this FileItem has one or more children.
   */
  public boolean hasChildren()
  {
    // Counts only the children stored so far. For non-root items, these are what earlier
    // getChildren calls added.
    if(this.children.size()>0)
      return true;
    else
    	return false;
  }
  private final void removeChild(FileItem file)
  {
    children.remove(file);
  }
  /**
   * Sets the parent of this FileItem.
   */
  public void setParent(FileItem parent)
  {
    //Oops, I'm not your child anymore...
    if (this.parent != null) this.parent.removeChild(this);
    // The item is detached from the old parent before joining the new one. A null parent leaves it
    // detached.
    this.parent = parent;
    if (parent != null) {parent.addChild(this);}
  }
  /**
   * Gets the name of the FileItem.
   */
  public String toString()
  {
    return name;
  }
  public String getImageString()
  {
    switch(type){
      case ITEM_DRIVE:
        return "folder";
      case ITEM_FOLDER:
        return "folder";
      
      case ITEM_FILE:
        return "midlet";
      
    default:
      return "midlet";
    }
  }
  
  /**
   * Is this FileItem a midlet? Jar/jad extensions...
   * 
   * @return true if it is a Midlet
   */
  public boolean isMidlet()
  {

    // The extension test ignores case. "app.JAR" and "app.jad" count as MIDlets; "app.zip" does
    // not.
    if (DeviceCommUtils.getFileExtension(getName()).equalsIgnoreCase("jar")
        || DeviceCommUtils.getFileExtension(getName()).equalsIgnoreCase("jad"))
    {
      return true;
    }
    return false;
  }
  public String getPath()
  {
    return path;
  }
  public void setPath(String path)
  { 
    this.path=path;
  }
  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type=type;
  }

  public void setExists(boolean val)
  {
    this.present=val;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public void removeAllChildren()
  {
    children.clear();
  }

  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }

  /**
   * Editable value of this item.
   * @return always <code>null</code>.
   */
  public Object getEditableValue()
  {
    return null;
  }
}
