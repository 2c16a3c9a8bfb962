/*
 * Eclipse view that shows the local file system as a tree of FileItem nodes under a parentless
 * root item whose children come from a root provider, with a MIDlet filter plus favorite, install
 * and refresh actions. createPartControl builds the viewer, sets its input, then installs the
 * filter, actions, menu, toolbar and listeners in that order, and finally adds file drag and drop.
 * Selection changes decide which actions are enabled, and a double-click both toggles expansion
 * and, for jar or jad items, starts an install. The constructor registers each new view with the
 * plugin and in a static field, so getInstance returns the most recently created view.
 */
package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.favorites.Favorites;
import com.sonyericsson.sdkme.fileexplorer.dnd.FileDragListener;
import com.sonyericsson.sdkme.fileexplorer.dnd.FileViewerDropAdapter;
import com.sonyericsson.sdkme.fileexplorer.filter.ViewFilter;
import com.sonyericsson.sdkme.fileexplorer.filter.ViewFilterMidlet;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class FileExplorerView extends ViewPart
{

  private SDKPlugin plugin;
  public static final String ID_VIEW = "com.sonyericsson.sdkme.fileexplorer.FileExplorerView";
  
  // Viewer and root of model
  private TreeViewer treeViewer;
  /**
   * Input of the tree; the root provider attaches items to it as children, and
   * FileItem.getChildren returns that stored list only for this parentless node, reading the file
   * system for every other node.
   */
  FileItem rootItem = new FileItem(null, "");
  /**
   * Set by the constructor; null until a view has been created.
   */
  private static FileExplorerView instance;

  // Content provider
  private static FileItemContentProvider contentProvider;

  // Actions
  private Action showAllAction;
  private Action showMidletsAction;
  private Action installAction;
  private Action addFavoriteAction;
  private Action removeFavoriteAction;
  private Action refreshAction;
  
  // Filters
  private ViewerFilter midletFilter;
  
  // Set property so that favorite folders can be added and removed in the view.
  private boolean favoritesEnabled = false;
  
  // Provider for what roots to display in the view.
  private FileItemRootProvider rootProvider = new DefaultFileItemRootProvider();
  
  /**
   * Creates a new FileExplorerView
   */
  public FileExplorerView()
  {
    // The view is registered before any control exists, so treeViewer stays null until
    // createPartControl runs.
    plugin = SDKPlugin.getInstance();
    plugin.setFileExplorerView(this);
    instance = this;
  }
  
  /**
   * Re-runs the root provider on the same root item and refreshes labels as well as structure; it
   * needs createPartControl to have run first because treeViewer is null before that.
   */
  public void refreshFavorites()
  {
    rootProvider.updateRoots(rootItem);
    treeViewer.refresh(true);
  }

  /**
   * Loads this view's file items.
   */
  private final FileItem loadRoot(IMemento memento)
  {
    // The memento argument is not read; the roots come only from the provider, which mutates
    // rootItem, so this must run before the viewer uses its input.
    rootProvider.updateRoots(rootItem);
    return rootItem;
    }
  
  public void init(IViewSite site, IMemento memento) throws PartInitException
  {
    super.init(site, memento);
  }
  
  /**
   * Saves the view state
   */
  public void saveState(IMemento memento)
  {
    super.saveState(memento);
    // Each selected item is written by toString, which gives its name, followed by a comma; for
    // example items a.jar and b.jad give "a.jar,b.jad," and an empty selection stores an empty
    // string.
    IStructuredSelection ss = (IStructuredSelection) treeViewer.getSelection();
    StringBuffer sb = new StringBuffer();
    Iterator i = ss.iterator();
    while (i.hasNext())
    {
      Object currString = i.next();
      sb.append(currString);
      sb.append(',');
    }

    memento.putString("FileExplorer.SELECTION", sb.toString());
    plugin.getAssistant().log("saveState:"+sb.toString(), 0);
  }
  
  /**
   * @see IWorkbenchPart2#createPartControl
   */
  public void createPartControl(Composite parent)
  {
    // The adapter for the viewer
    treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    // The provider is kept in a static field, so getContentProvider on any instance returns the
    // one from the most recently created control.
    contentProvider = new FileItemContentProvider();
    treeViewer.setContentProvider(contentProvider);
    treeViewer.setLabelProvider(new FileItemLabelProvider());

    // Set input (flow: the method below has side-effect and must come first)
    treeViewer.setInput(loadRoot(null));
    treeViewer.setSorter(new ViewSorter());
    
    // Setup and add the filters
    createFilters();
    // The MIDlet filter is active from the start, matching showMidletsAction starting checked and
    // showAllAction unchecked.
    treeViewer.addFilter(midletFilter);
    
    // Setup up actions for the view - then create menu
    createActions();
    // Menu and toolbar must come after createActions because they add the action objects built
    // there.
    createMenu();
    createToolBar();

    // Add listeners
    addSelectionListener();
    // addExpandListener and addOpenListener both register double-click listeners, so one
    // double-click on a jar or jad item both toggles its expansion and installs it.
    addExpandListener();
    addOpenListener();
    addKeyListener2();
    this.setTitleImage(SDKPlugin.getInstance().getImageRegistry().get("folder"));
    
    treeViewer.refresh();
    
    /*
     * Added DnD support, both drag and drop
     */
    Transfer[] transfers = new Transfer[] {FileTransfer.getInstance() };

    // Drag and drop accept the same set of operations and the single FileTransfer type.
    treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT,
        transfers, new FileDragListener(treeViewer));
    FileViewerDropAdapter fdd = new FileViewerDropAdapter(treeViewer);
    treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT, transfers, fdd);
  }

  /**
   * Creates the filters
   */
  protected final void createFilters()
  {
    // Kept in a field so onFilterToggled can add and remove this same instance.
    midletFilter = new ViewFilterMidlet();
    new ViewFilter();
  }

  /**
   * Create all actions
   * 
   */
  protected final void createActions()
  {
    // Show All Action
    showAllAction = new Action("All", Action.AS_CHECK_BOX)
    {
      public final void run()
      {
        onFilterToggled(showAllAction);
      }
    };
    // The two check-box actions never update each other's checked state; each run only adds or
    // removes the shared filter in onFilterToggled.
    showAllAction.setChecked(false);
    
    // Show only MIDlets Action
    showMidletsAction = new Action("Only MIDlets", Action.AS_CHECK_BOX)
    {
      public final void run()
      {
        onFilterToggled(showMidletsAction);
      }
    };
    showMidletsAction.setChecked(true);
    
    addFavoriteAction = new Action("Add")
    {
      public final void run()
      {
        SDKPlugin plugin = SDKPlugin.getInstance();
        Display display = plugin.getWorkbench().getDisplay();
        Shell shell = display.getActiveShell();
        DirectoryDialog dialog = 
          new DirectoryDialog(shell, SWT.NONE);
        dialog.setMessage("Choose folder to add to favorites.");
        String selected = dialog.open();
        // A cancelled dialog returns null, and in that case nothing is added.
        if (selected == null) return;
        SDKPlugin.getInstance().addFavorites(new String[] {selected});
      }
    };
    addFavoriteAction.setToolTipText("Add folder as favorite");
    addFavoriteAction.setImageDescriptor(SDKPlugin.getInstance().getImageRegistry().getDescriptor("add-fav.icon"));
    addFavoriteAction.setEnabled(true);
    
    removeFavoriteAction = new Action("Remove")
    {
      public final void run()
      {
        // This guard also covers the Delete key path, which calls run directly: with favorites
        // disabled or no favorite as the first selected item, nothing happens.
        if (!isFavoriteSelected()) return;
        
        SDKPlugin plugin = SDKPlugin.getInstance();
        
        Display display = plugin.getWorkbench().getDisplay();
        Shell shell = display.getActiveShell();
        MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
        box.setText("Remove favorite");
        box.setMessage("This will remove the selected favorite(s).");
        int res = box.open();
        // Only the OK button removes favorites; Cancel or closing the box leaves them in place.
        if (res == SWT.OK)
          removeSelectedFavorites();
      }
    };
    removeFavoriteAction.setToolTipText("Remove selected favorites");
    removeFavoriteAction.setImageDescriptor(SDKPlugin.getInstance().getImageRegistry().getDescriptor("remove-fav.icon"));
    // Starts disabled; the selection listener enables it when a favorite is selected.
    removeFavoriteAction.setEnabled(false);
    
    // Install Action
    installAction = new Action("Install")
    {
      public final void run()
      {
    	  installSelected();
      }
    };
    installAction.setToolTipText("Install selected MIDlet on device");
    installAction.setImageDescriptor(SDKPlugin.getInstance().getImageRegistry().getDescriptor("midlet.deploy"));
    // Stays disabled until the selection listener finds a jar or jad item first in the selection.
    installAction.setEnabled(false);
    
    refreshAction = new Action("Refresh")
    {
      public final void run()
      {
        refreshView();
      }
    };
    refreshAction.setToolTipText("Refresh view");
    refreshAction.setImageDescriptor(SDKPlugin.getInstance().getImageRegistry().getDescriptor("refresh"));

    // Registers refreshAction as the handler for the workbench's global Refresh action while this
    // view is active.
    getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
  }
  
  // Register listener that toggles the Install action on/off
  private final void addSelectionListener()
  {
    // Disabled until a MIDlet is selected
    installAction.setEnabled(false);
    
    treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
    {
      public final void selectionChanged(SelectionChangedEvent event)
      {
        // Only the first selected element is checked, so a multi-selection that starts with a jar
        // or jad enables Install even if later items are not MIDlets.
        if ((getSelection() != null) && getSelection().isMidlet())
        {
          installAction.setEnabled(true);
        } else
        {
          installAction.setEnabled(false);
        }
        removeFavoriteAction.setEnabled(isFavoriteSelected());
      }
    });
  }

  // Expand item when double-clicked
  private final void addExpandListener()
  {
    treeViewer.addDoubleClickListener(new IDoubleClickListener()
    {
      public final void doubleClick(DoubleClickEvent event)
      {
        if (getSelection() == null) return;
        // Flips the first selected item's expanded state; for example a collapsed folder becomes
        // expanded and an expanded one collapses.
        boolean expanded = treeViewer.getExpandedState(getSelection());
        treeViewer.setExpandedState(getSelection(), !expanded);
      }
    });
  }
  // Install the selected MIDlet when double-clicked
  private final void addOpenListener()
  {
    treeViewer.addDoubleClickListener(new IDoubleClickListener()
    {
      public final void doubleClick(DoubleClickEvent event)
      {
        // Need to check if anything is actually selected
        FileItem item = getSelection();
        // Empty selections and items without a jar or jad extension are skipped before the install
        // runs.
        if (item == null || !item.isMidlet()) return;
        
            // installAction.run installs every selected item, not just the first one checked
            // above.
            installAction.run();
      }
    });
  }
  
  private final void addKeyListener2()
  {
    Tree tree = treeViewer.getTree();
    tree.addKeyListener(new KeyAdapter()
    {
      public final void keyPressed(KeyEvent e)
      {
        if (e.keyCode == SWT.DEL)
        {
          // Goes through removeFavoriteAction.run so the same favorite check and confirmation box
          // apply to the Delete key.
          removeFavoriteAction.run();
        }
      }
    });
  }

  // Accessor for selection

  public FileItem getSelection()
  {
    IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
    // Returns the first selected element, or null when nothing is selected; the cast relies on
    // every tree element being a FileItem.
    FileItem s = (FileItem) selection.getFirstElement();
    return s;
  }

  // Filter toggling helper
  protected final void onFilterToggled(Action action)
  {
    // Checking "All" removes the MIDlet filter and unchecking adds it; "Only MIDlets" works the
    // other way round.
    if (action == showAllAction)
    {
      if (action.isChecked())
      {
        // Don't show only MIDlets
        treeViewer.removeFilter(midletFilter);
      } else
      {
        // Show only MIDlets
        treeViewer.addFilter(midletFilter);
      }
    } else if (action == showMidletsAction)
    {
      if (action.isChecked())
      {
        treeViewer.addFilter(midletFilter);
      } else
      {
        // Don't show only MIDlets
        treeViewer.removeFilter(midletFilter);
      }
    }
  }

  // Sets up the menu of this view
  protected final void createMenu()
  {
    IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
    // The menu is emptied before each showing and refilled by the listener, so the Show submenu is
    // rebuilt each time instead of piling up.
    menuManager.setRemoveAllWhenShown(true);
    menuManager.addMenuListener(new IMenuListener()
    {
      public final void menuAboutToShow(IMenuManager mgr)
      {
        fillMenu(mgr);
      }
    });
    // Filling once now gives the menu its items before it is first shown; later showings rely on
    // the listener.
    fillMenu(menuManager);
  }

  protected final void fillMenu(IMenuManager menuManager)
  {
    MenuManager showMenu = new MenuManager("Show");
    menuManager.add(showMenu);
    showMenu.add(showAllAction);
    showMenu.add(showMidletsAction);
  }

  protected final void createToolBar()
  {
    IToolBarManager toolBarMgr = getViewSite().getActionBars().getToolBarManager();
    // favoritesEnabled starts false and is not changed in this class, so by default the toolbar
    // holds only Install and Refresh.
    if (favoritesEnabled)
    {
      toolBarMgr.add(addFavoriteAction);
      toolBarMgr.add(removeFavoriteAction);
      toolBarMgr.add(new Separator());
    }
    toolBarMgr.add(installAction);
    toolBarMgr.add(new Separator());
    toolBarMgr.add(refreshAction);
  }
  
  private final void refreshView()
  {
    // Avoids refreshing once the tree widget has been disposed.
    if (treeViewer.getTree().isDisposed()) return;
    treeViewer.refresh();
  }
  
  private final boolean isFavoriteSelected()
  {
    // With favorites disabled nothing counts as a favorite, so the Remove action stays disabled
    // and does nothing.
    if (!favoritesEnabled) return false;
    else if (getSelection() != null && Favorites.getInstance().contains(getSelection().getPath()))
      return true;
    
    return false;
  }
  
  private final void removeSelectedFavorites()
  {
    IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
    // The path of every selected item is passed on, not only the first; the array has one slot per
    // selected element.
    FileItem[] items = (FileItem[]) selection.toList().toArray(new FileItem[0]);
    String[] paths = new String[selection.size()];
    for (int i = 0; i < items.length; i++)
    {
      paths[i] = items[i].getPath();
    }
    SDKPlugin.getInstance().removeFavorites(paths);
  }
  
  private final void installSelected()
  {
	    // Collects each selected item's path, wraps it in an Eclipse Path and hands the array to
	    // the plugin's deploy task.
	    IStructuredSelection json = (IStructuredSelection) treeViewer.getSelection();
	    @SuppressWarnings("rawtypes")
		List asList = json.toList();
	    FileItem[] objArr = (FileItem[]) asList.toArray(new FileItem[json.size()]);
	    String[] pFiles = new String[json.size()];
	    for (int i = 0; i < objArr.length; i++)
	    {
	      pFiles[i] = objArr[i].getPath();
	    }
	    IPath[] files = new IPath[pFiles.length];
	    for (int i = 0; i < pFiles.length; i++)
	    {
	      // A null path fails this instanceof test, so files[i] stays null for an item without a
	      // path.
	      if (pFiles[i] instanceof String)
	      {
	        SDKPlugin.getInstance().log("Selected file " + i + ": " + pFiles[i], 3);
	        files[i] = new Path(pFiles[i]);
	      }
	    }
	    plugin.log("Install Action called with files: " + files, 3);
	    
      // The whole selection is deployed in one call, in selection order.
      plugin.deployTask(files);
  }
  
  /**
   * Dispose method
   */
  public void dispose()
  {
    super.dispose();
  }

  /**
   * @see IWorkbenchPart2#setFocus
   */
  public void setFocus()
  {	  treeViewer.getControl().setFocus();
  }
  
  public static FileExplorerView getInstance()
  {
    return instance;
  }

  public FileItemContentProvider getContentProvider() {
    return contentProvider;
  }
}
