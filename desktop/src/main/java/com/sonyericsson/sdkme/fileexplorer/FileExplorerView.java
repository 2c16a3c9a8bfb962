package com.sonyericsson.sdkme.fileexplorer;

import com.sonyericsson.sdkme.fileexplorer.dnd.FileDragListener;
import com.sonyericsson.sdkme.fileexplorer.dnd.FileViewerDropAdapter;
import com.sonyericsson.sdkme.fileexplorer.file.FileItem;
import com.sonyericsson.sdkme.fileexplorer.filter.ViewFilter;
import com.sonyericsson.sdkme.fileexplorer.filter.ViewFilterMidlet;
import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * This class displays a file explorer to the user allowing access
 * and preview of files and directories from the local file system.
 */
public class FileExplorerView extends ViewPart {
    /**
     * Shared plugin instance. The constructor registers this view with it, so plugin code can
     * reach the view.
     */
    SDKPlugin plugin;
    public final static String ID_VIEW = "com.sonyericsson.sdkme.fileexplorer.FileExplorerView";
    /** The tree with files and folders */
    TreeViewer treeViewer;
    /** The root of the tree */
    private FileItem rootItem = new FileItem(null, "");
    /** The content provider for the tree */
    private static FileItemContentProvider contentProvider;
    /** Localization strings */
    private java.util.ResourceBundle resourceStrings = null;
    /** Action for showing all files and folders a.k.a. don't show only midlets */
    Action showAllAction;
    /** Action for showing only files and folders containing java archives */
    Action showMidletsAction;
    /** Action for deploying midlets */
    Action installAction;
    /** Action for adding files and folders to include in tree */
    private Action addFavoriteAction;
    /** Action for removing files and folders from tree */
    Action removeFavoriteAction;
    /** Action for refreshing all files and folders in tree */
    Action refreshAction;
    /** Action for opening the folder of an item with an external tool */
    Action openAction;
    /** Filter used for showing only midlets */
    private ViewerFilter midletFilter;
    /** If true, favorites can be added to and removed from the view */
    boolean showFavorites = true;
    /** Name of the view when only showing favorites*/
    private String favoritesPartName = "Acme MIDlet Favorites";
    /** For changing roots, and mantaining favorite files and folders. */
    private FileItemRootProvider rootProvider = new FavoritesRootProvider(Favorites.getDefaultInstance(), 12);

    /**
     * Default constructor. Retrieves the localization data as well.
     */
    public FileExplorerView() {
        // Runs before createPartControl, which reads every label from resourceStrings.
        // getResourceStrings returns null until this has run.
        plugin = SDKPlugin.getInstance();
        plugin.setFileExplorerView(this);
        resourceStrings = plugin.getStrings();
    }
   
    /**
     * Force a refresh of all roots in the tree.
     * Calls rootProvider.updateRoots(rootItem) to get new roots.
     */
    public void refreshFavorites() {
        // Roots are rebuilt into the same rootItem that is the viewer's input, so a plain refresh
        // picks them up without a new setInput. Passing false updates the structure but not the
        // labels of existing items.
        rootProvider.updateRoots(rootItem);
        treeViewer.refresh(false);
    }

    /**
     * Resets the favorites to their defaults and shows them.
     */
    static void resetFavorites(FileExplorerView view) {
        Favorites.getDefaultInstance().resetFavorites();
        view.refreshFavorites();
    }
   
    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
    }

    /**
     * @return the resourceStrings
     */
    public java.util.ResourceBundle getResourceStrings() {
        return resourceStrings;
    }

    /**
     * This is a callback that will allow us to create the
     * tree viewer and initialize it.
     *
     * @param parent parent composite
     */
    public void createPartControl(Composite parent) {
        // The tree fills a FormLayout composite. The attachments below pin all four edges at 0%
        // and 100%, so the tree takes the whole view.
        Composite layout = new Composite(parent, SWT.NONE);
        layout.setLayout(new FormLayout());
       
        // SWT.MULTI allows several selected items. removeFavoriteRoot and runExternalCommand act
        // on all of them, while getSelection returns only the first.
        treeViewer = new TreeViewer(layout, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
       
        FormData treeData = new FormData();
        treeData.top = new FormAttachment(0,0);
        treeData.left = new FormAttachment(0,0);
        treeData.right = new FormAttachment(100,0);
        treeData.bottom = new FormAttachment(100,0);
        treeViewer.getControl().setLayoutData(treeData);

        contentProvider = new FileItemContentProvider();
        treeViewer.setContentProvider(contentProvider);
        treeViewer.setLabelProvider(new FileItemLabelProvider());

        // Roots must be filled before setInput, because the viewer asks the content provider for
        // the root's children as soon as the input is set.
        rootProvider.updateRoots(rootItem);
        treeViewer.setInput(rootItem);
        treeViewer.setSorter(new ViewSorter());

        // Create the filter for only showing midlets
        midletFilter = new ViewFilterMidlet();
       
        // Show only midlets as default
        ViewFilter filter = new ViewFilter();
        // The view starts with the MIDlet filter on. This matches showMidletsAction checked,
        // showAllAction unchecked, and the content provider's default showAll of false, so change
        // all of them together.
        treeViewer.addFilter(midletFilter);
       
        // Create the actions
        showAllAction = new SetSecondViewAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.menu.all"),
                Action.AS_RADIO_BUTTON);
        showAllAction.setChecked(false);

        showMidletsAction = new SetFirstViewAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.menu.onlyMIDlets"),
                Action.AS_RADIO_BUTTON);
        showMidletsAction.setChecked(true);

        addFavoriteAction = new AddFavoriteAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.add.name"));
        addFavoriteAction.setToolTipText(
                getResourceStrings().getString("devExp.fileExpView.add.tooltip"));
        addFavoriteAction.setImageDescriptor(
                SDKPlugin.getInstance().getImageRegistry().getDescriptor("add-fav.icon"));
        addFavoriteAction.setEnabled(true);
       
        removeFavoriteAction = new RemoveFavoriteAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.remove.name"));

        removeFavoriteAction.setToolTipText(
                getResourceStrings().getString("devExp.fileExpView.remove.tooltip"));
        removeFavoriteAction.setImageDescriptor(
                SDKPlugin.getInstance().getImageRegistry().getDescriptor("remove-fav.icon"));
        removeFavoriteAction.setEnabled(false);
       
        installAction = new DeployMidletAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.install.name"));
        installAction.setToolTipText(
                getResourceStrings().getString("devExp.fileExpView.install.tooltip"));
        installAction.setImageDescriptor(
                SDKPlugin.getInstance().getImageRegistry().getDescriptor("midlet.deploy"));
        installAction.setEnabled(false);
       
        refreshAction = new RefreshFavoritesAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.refresh.name"));
        refreshAction.setToolTipText(
                getResourceStrings().getString("devExp.fileExpView.refresh.tooltip"));
        refreshAction.setImageDescriptor(
                SDKPlugin.getInstance().getImageRegistry().getDescriptor("refresh"));
        // Routes the workbench Refresh command to refreshAction while this view is active.
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);
       
        openAction = new OpenExternallyAction(
                this,
                getResourceStrings().getString("devExp.fileExpView.open.name"));
        openAction.setImageDescriptor(
                SDKPlugin.getInstance().getImageRegistry().getDescriptor("folder"));
       
        IActionBars bars = getViewSite().getActionBars();
        IMenuManager menuManager = bars.getMenuManager();
        // The view menu is emptied before each showing and refilled by the listener. The fillMenu
        // call below gives it contents before it is first shown.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new FileExplorerMenuListener(this));

        fillMenu(menuManager);
       
        IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
        // Favorite buttons appear only when showFavorites is set, and canRemove checks the same
        // flag.
        if (showFavorites) {
            toolbar.add(addFavoriteAction);
            toolbar.add(removeFavoriteAction);
            toolbar.add(new Separator());
        }
        toolbar.add(installAction);
        toolbar.add(new Separator());
        toolbar.add(refreshAction);
        installAction.setEnabled(false);

        // Add buttons to control view when single selecting an item.
        treeViewer.addSelectionChangedListener(new SelectionEnablementListener(this));

        // Double click on directories shall expand the item.
        treeViewer.addDoubleClickListener(new ExpandOnDoubleClickListener(this));

        // Double click on a MIDlet shall install it.
        treeViewer.addDoubleClickListener(new DoubleClickOpenListener(this));

        // Handle key presses on the tree
        Tree tree = treeViewer.getTree();
        tree.addKeyListener(new FileExplorerKeyListener(this));
       
        // Create menu for popup
        MenuManager popUpMenuManager = new MenuManager("#PopupMenu");
        // Emptied and rebuilt on every showing, so the popup lists only the actions that apply to
        // the current selection.
        popUpMenuManager.setRemoveAllWhenShown(true);
        popUpMenuManager.addMenuListener(new PopupMenuListener(this));
        Menu menu = popUpMenuManager.createContextMenu(treeViewer.getControl());
        treeViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other workbench contributions add items to it.
        getSite().registerContextMenu(popUpMenuManager, treeViewer);
       
        setTitleImage(SDKPlugin.getInstance().getImageRegistry().get("folder"));
        setPartName(favoritesPartName);
       
        treeViewer.refresh();
       
        // Drag and drop support
        Transfer[] types = new Transfer[] { FileTransfer.getInstance()};
        // Works for dragging one or more files to another location
        treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT,
                types, new FileDragListener(treeViewer));
        // Works for dragging files here ond drop them
        treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT,
                types, new FileViewerDropAdapter(treeViewer));
    }
   
    /**
     * Make instance of FileItem for the current selection.
     *
     * @return null if selection is not an instance of a FileItem
     */
    public FileItem getSelection() {
        // An empty selection yields null. In a multi-selection only the first element is returned.
        IStructuredSelection selection =
            (IStructuredSelection) treeViewer.getSelection();
        return (FileItem) selection.getFirstElement();
    }

    /**
     * Depending on which action is triggered, add or remove the returned
     * viewerfilters to the Tree.
     *
     * Currently, only midlets are filtered out.
     */
    protected final void updateFilter(Action action) {
        // Hide non-interesting files with the filter
        if (action == showAllAction) {
            // An unchecked showAllAction means the MIDlet-only view. The viewer filter and the
            // content provider flag are switched together because hasChildren reads that flag.
            if (!action.isChecked()) {
                treeViewer.addFilter(midletFilter);
                contentProvider.setMIDletFilter();
            } else {
                treeViewer.removeFilter(midletFilter);
                contentProvider.removeMIDletFilter();
            }
        } else if (action == showMidletsAction) {
            if (action.isChecked()) {
                treeViewer.addFilter(midletFilter);
                contentProvider.setMIDletFilter();
            } else {
                treeViewer.removeFilter(midletFilter);
                contentProvider.removeMIDletFilter();
            }
        }
        // Refresh after the flag change so that expand markers are recomputed with the new filter
        // state.
        refreshFavorites();
    }

    /**
     * Builds the "show" submenu. This is used both from menuAboutToShow())
     * and at startup to initialize the menu.
     *
     * @param menu
     */
    protected final void fillMenu(IMenuManager menu) {
        // Create menuitem "show" with menuitems "all/midlets"
        MenuManager showMenu = new MenuManager(getResourceStrings().getString("devExp.fileExpView.menu.show"));
        // Adds a new submenu on every call. Callers rely on the manager having been emptied first,
        // or the submenu would appear twice.
        menu.add(showMenu);
        showMenu.add(showAllAction);
        showMenu.add(showMidletsAction);
    }

    /**
     * Cleanup when the fileexplorer tree is removed.
     */
    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        treeViewer.getControl().setFocus();
    }
   
    /**
     * @return always null.
     */
    public static FileExplorerView getInstance() {
        return null;
    }
   
    /**
     * @return the contentProvider
     */
    public FileItemContentProvider getContentProvider() {
        return contentProvider;
    }

    /**
     * @return true if the selected item is a favorite that may be removed
     */
    boolean canRemove() {
        // Looks only at the first selected item, although removeFavoriteRoot then removes every
        // selected path.
        return showFavorites && getSelection() != null
            && Favorites.getDefaultInstance().existsFavorite(getSelection().getPath());
    }

    /**
     * Removes all selected items from the favorites.
     */
    void removeFavoriteRoot() {
        IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
        // Every selected item is removed, not only the first. For example, three selected
        // favorites give a three-element path array.
        FileItem[] items = (FileItem[]) selection.toList().toArray(new FileItem[0]);
        String[] favorites = new String[selection.size()];
        for (int i = 0; i < items.length; i++) {
            favorites[i] = items[i].getPath();
        }
        SDKPlugin.getInstance().removeFavorites(favorites);
    }

    /**
     * Deploys all selected files.
     */
    void runExternalCommand() {
        IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
        FileItem[] items = (FileItem[]) selection.toList().toArray(new FileItem[selection.size()]);
        String[] files = new String[selection.size()];
        for (int i = 0; i < items.length; i++) {
            files[i] = items[i].getPath();
        }
        IPath[] paths = new IPath[files.length];
        for (int i = 0; i < files.length; i++) {
            // An item with a null path leaves a null entry at its index, so paths keeps the length
            // and order of the selection.
            if (files[i] != null) {
                SDKPlugin.getInstance().log("Selected file " + i + ": " + files[i], 3);
                paths[i] = new Path(files[i]);
            }
        }
        plugin.log("Install Action called with files: " + Arrays.toString(paths), 3);
        // Deploys every selected item whatever its kind. Only the enablement and double-click
        // checks look at isMidlet.
        plugin.deployTask(paths);
    }

    /**
     * Adds the commands that apply to the current selection to the popup menu.
     */
    void createMenuGroup(IMenuManager manager, boolean removable, boolean installable, boolean exists) {
        if (removable) {
            manager.add(removeFavoriteAction);
        }
        if (installable) {
            manager.add(installAction);
        }
        // The separator appears only after Remove or Install, so a menu offering only Open has no
        // separator above it.
        if (removable || installable) {
            manager.add(new Separator());
        }
        if (exists) {
            manager.add(openAction);
        }
    }
}
