package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppEntry;
import com.sonyericsson.sdkme.common.Phone;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The panel showing the device tree. Handles everything related to the JTree.
 */
public final class DeviceTreePanel extends JPanel {

    /** The explorer that owns this panel */
    DeviceExplorer explorer = null;
    
    /** Holds the root node object */
    DefaultMutableTreeNode rootNode = null;

    /** Tree model object of the JTree */
    DefaultTreeModel treeModel = null;
    
    /** The tree object itself */
    JTree tree = null;
    
    /** The popup menu displayed with a right-click in tree */
    JPopupMenu popupMenu = null;
    
    /**
     * Creates a tree element.
     * @param helper The DeviceExplorer that owns this panel
     */
	public DeviceTreePanel(DeviceExplorer helper) 
	throws ExpandVetoException{
		
        // explorer must be set before the root node is created, because the root text comes from
        // explorer.getString.
        this.explorer = helper;

        this.setLayout(new BorderLayout());

        // Create tree structure, initial a "not connected" message

        // Create the root object of the tree
        rootNode = new DefaultMutableTreeNode(
                explorer.getString("guitool.tree.notconnected"));

        // Create a new tree model object with the root node
        treeModel = new DefaultTreeModel(rootNode);

        // create the tree
        tree = new JTree(treeModel);
        // With single selection, getLastSelectedPathComponent names the only selected node.
        tree.getSelectionModel().
        	setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Listen for any changes to the selection
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                onSelectionChanged(event);
            }
        });
        
        // Expanding and collapsing are always allowed
        tree.addTreeWillExpandListener(new TreeWillExpandListener(){

			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
			public void treeWillCollapse(TreeExpansionEvent event) {
			}
			
        });
        

        // Create a renderer to display device information nicely
        tree.setShowsRootHandles(true);
        // A client property read by the Metal look and feel to draw angled connecting lines.
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.setCellRenderer(new DeviceTreeCellRenderer(explorer));

        // Create tool tips for the nodes where it is needed
        ToolTipManager.sharedInstance().registerComponent(tree);
        
        // Create the popup menu
        // The pop-up menu is used when right clicking on a node in the tree
        popupMenu = new JPopupMenu();
        
        // The menu items are built from the explorer's shared actions, so their enabled state
        // follows the explorer.
        popupMenu.add(explorer.getConnectAction());
        popupMenu.add(explorer.getDisconnectAction());
        popupMenu.add(explorer.getRefreshAction());
        popupMenu.add(explorer.getDeviceInfoAction());
        popupMenu.addSeparator();
        popupMenu.add(explorer.getInstallAction());
        popupMenu.add(explorer.getStartAction());
        popupMenu.add(explorer.getDeleteAction());
        
        tree.addMouseListener(new MouseAdapter(){
        	
        	// The popup trigger comes with the press on some platforms (X11), with the release on
        	// others (Windows).
        	public void mousePressed(MouseEvent e){
        		if(e.isPopupTrigger())
        			showPopup(e);
        	}

        	public void mouseReleased(MouseEvent e){
        		// If the mouse event was a popup trigger, show the menu
        		if(e.isPopupTrigger())
        			showPopup(e);
        	}
        });
        
        // Add everything
        this.add(new JScrollPane(tree), BorderLayout.CENTER);
	}
	
	/**
	 * Enabled or disables the whole JTree depending on @param state
	 * @param state True if the tree should be enabled
	 */
	public final void setTreeEnabled(boolean state){
		tree.setEnabled(state);
	}
	
	
	/**
	 * When a popup trigger mouse event has been called
	 * @param e The event object
	 */
	private final void showPopup(MouseEvent e){
		
		// Selecting the node under the pointer first makes the popup actions apply to that node. A
		// click on empty space keeps the current selection.
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path != null)
        	tree.setSelectionPath(path);
		
		// Show the popup menu
        popupMenu.show((JComponent)e.getSource(), e.getX(), e.getY());
	}

	/**
	 * Sets the device-info node.
	 * @param data The device-info object
	 */
	public final void setRootInfo(Phone data){
		// Changing the user object sends no model event. The new text shows after the next
		// treeModel.reload, which setCategories performs.
		rootNode.setUserObject(data);
	}
	
	/**
	 * Sets the new category nodes and categories (applications,entries).
	 * @param categories The arrayList of categories
	 */
	public final void setCategories(List categories){

		// Remove all previous categories
		rootNode.removeAllChildren();

		// Start adding each category with it's children
		for(Iterator iter = categories.iterator(); iter.hasNext();){
			
			// The list must hold Application objects, and their entries AppEntry objects, or the
			// casts fail.
			Application category = (Application)iter.next();
			
			// Create a category node
			DefaultMutableTreeNode categoryNode = 
				new DefaultMutableTreeNode(category);

			// Add all midlet under this category node
			for(Iterator midletIter = category.entryIterator();
					midletIter.hasNext();){
				
				AppEntry midlet = (AppEntry)midletIter.next();
				
				DefaultMutableTreeNode midletNode = 
					new DefaultMutableTreeNode(midlet);
				
				categoryNode.add(midletNode);
			}
			
			// Add the category node to the tree
			rootNode.add(categoryNode);
		}
		
		// reload announces the rebuilt structure to the JTree and collapses any expanded nodes.
		treeModel.reload();
	}
	
	/**
	 * Called then the selection in the JTree has changed.
	 * @param e The event object
	 */
	private final void onSelectionChanged(TreeSelectionEvent e){
		
		// The explorer is told the category and midlet for every kind of node, and updateControls
		// runs on every path.
		Application selectedCategory = null;
		AppEntry selectedMidlet = null;
		DefaultMutableTreeNode selectedObject = null;
		
		// Get the selected node
		selectedObject = (DefaultMutableTreeNode)
			tree.getLastSelectedPathComponent();

		/* Case 1: Nothing selected, clear the selected midlet */
		if(selectedObject == null){
			
			explorer.setSelectedCategory(null);
			explorer.setSelectedMidlet(null);
			explorer.updateControls();
			return;
		}
		
		Object obj = selectedObject.getUserObject();
		
		/* Case 2: A category node was selected */
		if(obj instanceof Application){
			selectedCategory = (Application)obj;
			
			explorer.setSelectedCategory(selectedCategory);

			// If it only contains one midlet, immidiately display the form
			// for that specific midlet, otherwise display the form for the
			// category
			if(selectedCategory.getEntryCount() == 1)
			{
				Iterator midlets = selectedCategory.entryIterator();
			
				// An entry count of 1 guarantees this next call returns an element.
				selectedMidlet = (AppEntry)midlets.next();
				explorer.setSelectedMidlet(selectedMidlet);
			}
			else explorer.setSelectedMidlet(null);
			
		}
		/* Case 3: A midlet node was selected */
		else if (obj instanceof AppEntry){
			selectedMidlet = (AppEntry)obj;
			
			explorer.setSelectedMidlet(selectedMidlet);
			// A midlet selection also sets its owning category, so the two stay consistent.
			explorer.setSelectedCategory(selectedMidlet.getApplication());
			
		}
		// Any other node, such as the root node
		else{
			// The root node holds the Phone or the "not connected" string, so nothing is
			// selected.
			explorer.setSelectedCategory(null);
			explorer.setSelectedMidlet(null);
		}
		explorer.updateControls();
	}
	

}
