/*
 * Shows the connected device and its installed MIDlets as a tree in an Eclipse view, and turns
 * menu, toolbar, key and double-click input into calls on the SDKPlugin object. The installed
 * MIDlets live in midletsList and their states in midletStateList, keyed by MIDlet ID.
 * setContentData, addMidlet and removeMidlet keep these two in step, and
 * ViewContentProvider.buildTreeData turns them into a device node with one TreeParent per MIDlet
 * suite and one TreeObject per entry point. viewerRefresh rebuilds that tree on the UI thread,
 * while the selection listener and fillContextMenu read the selected node's state to decide which
 * actions are shown or enabled. createPartControl has to run before the action and refresh
 * methods, because it creates the viewer, the content provider and the actions they use.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import com.sonyericsson.sdkme.common.Constants;
import com.sonyericsson.sdkme.deviceexplorer.dnd.SDKViewDropAdapter;
import com.sonyericsson.sdkme.plugin.SDKPlugin;
import com.sonyericsson.sdkme.profiler.Profiler;
import com.sonyericsson.sdkme.tools.Instance;
import com.sonyericsson.sdkme.tools.Midlet;
import com.sonyericsson.sdkme.tools.ToolAssistant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view showing the connected device and the MIDlets installed on it, with actions
 * to start, profile, stop, pause, resume and delete them.
 */

public class DeviceExplorerView extends ViewPart implements Constants {

    /**
     * The ID of the view as specified by the extension.
     */
    public static final String ID_VIEW = "com.sonyericsson.sdkme.deviceexplorer.DeviceExplorerView";

    /**
     * Single-selection tree created in createPartControl and null before then; callViewerRefresh
     * checks for that null.
     */
    protected TreeViewer viewer;
    /**
     * Created in makeActions. The stop, pause, resume and delete objects are also the toolbar
     * buttons, and the *AllActionEnabled helpers relabel them with the "all" texts, so their
     * labels depend on the last selection handled.
     */
    Action runAction;
    Action profileAction;
    Action refreshAction;
    Action stopAction;
    Action pauseAction;
    Action deleteAction;
    Action resumeAction;
    private Action gcAction;
    private Action memoryAction;
    private Action storageAction;
    private Action rmsDeleteAction;
    private Action propertiesAction;
    private Action monitorAction;

    private Action stopAllAction;
    private Action pauseAllAction;
    private Action resumeAllAction;
    Action deleteAllAction;

    /**
     * Points to the same object as runAction after makeActions, so double-click obeys run's
     * enabled state.
     */
    Action doubleClickAction;
    /**
     * Taken from the plugin in the constructor; log forwards every message to it.
     */
    ToolAssistant assistant;

    /**
     * Contains currently installed MIDlets. Synchronized with midletStateList.
     */
    public List<Midlet> midletsList = new ArrayList<Midlet>();
    /**
     * key is MIDlet ID, value 0=installed, 1=paused, 2=running
     */
    public Hashtable<String, Integer> midletStateList;

    /**
     * Starts false and changes only through setMultitasking; it chooses between the per-state menu
     * and enable scheme and the flat one.
     */
    private boolean multitasking = false;

    // content provider
    ViewContentProvider contentProvider;

    // phone name: i.e. 'K800i'
    String deviceName;

    ResourceBundle strings = null;
    ResourceBundle imageNames = null;

    String runningMidletId = null;
    int MIDletState = 0;

    /**
     * Set by each constructor call, so getDefault returns the most recently constructed view, or
     * null if none was built yet.
     */
    private static DeviceExplorerView instance;

    /**
     * Fetched from SDKPlugin.getInstance in the constructor.
     */
    SDKPlugin pluginMain;
    /**
     * Copied from the viewer selection by updateSelectedMIDlet, which the MIDlet actions call
     * before handing off to the plugin; getSelectedMidlet and getSelectedEntryPoint expose these
     * two fields.
     */
    Midlet selectedMIDlet;
    private Midlet.EntryPoint selectedEntryPoint;
    /**
     * Stored by createPartControl so saveProfileFileDialog can reach its Display.
     */
    public Composite parent;

    public static DeviceExplorerView getDefault() {

        return instance;
    }

    /**
     * Leaf node for one entry point; TreeParent and TreeRoot extend it. buildTreeData fills
     * midlet, entryPoint and entryPointId directly, and the stillExists flag is used when the
     * device node's children are reconciled.
     */
    public class TreeObject implements IAdaptable {

        protected String name;
        private TreeParent parent;
        protected String entryPointId;
        protected Midlet midlet;
        /**
         * Holds one of the MIDLET_* state constants, written only by setMidletState; it starts at
         * 0 until set.
         */
        protected int midletstate; // not active
        protected Midlet.EntryPoint entryPoint;
        protected String imageKey;
        /**
         * Cleared by resetAllChildren and set back by buildTreeData for each MIDlet that is still
         * listed; removeNonExistingChild drops nodes that stay false.
         */
        protected boolean stillExists = true;

        public TreeObject(String name) {

            this.name = name;
            imageKey = "midlet.entrypoint";
        }

        /**
         * Sets only the ID, leaving name and imageKey unset.
         */
        public TreeObject(String name, String id) {

            entryPointId = id;
        }

        public String getName() {

            return name;
        }

        public String getEntryPointId() {

            return entryPointId;
        }

        public void setParent(TreeParent parent) {

            this.parent = parent;
        }

        public TreeParent getParentObj() {

            return parent;
        }

        public String toString() {

            return getName();
        }

        /**
         * Offers no adapters for any key.
         */
        public Object getAdapter(Class key) {

            return null;
        }

        public String getImageKey() {

            return imageKey;
        }

        /**
         * @return if the midlet is running.
         */
        public boolean isActive() {

            // True for both paused and running, since only the stopped state counts as inactive.
            return midletstate != MIDLET_STOPPED ? true : false;
        }

        /**
         * Gets the midletstate.
         * 
         * @return The image name for this midlet (midlet, midlet.active.paused, midlet.active).
         */
        public String getMidletStateImage() {

            // Returns an image-registry key; any state other than paused or running keeps the
            // plain "midlet" key.
            String s = "midlet";
            switch (midletstate) {
                case MIDLET_STOPPED:
                    break;
                case MIDLET_PAUSED:
                    s = "midlet.active.paused";
                    break;
                case MIDLET_RUNNING:
                    s = "midlet.active";
                    break;
                default:
                    break;
            }
            return s;

        }

        /**
         * Sets the MIDlet state.
         * 
         * @param status 0=installed, 1=paused, 2=running
         */
        public void setMidletState(int status) {

            midletstate = status;
        }

        public boolean isMidletSuite() {

            return false;
        }
    }

    /**
     * MIDlet-suite node, and the base of the device node; it owns a mutable child list.
     */
    public class TreeParent extends TreeObject {

        ArrayList<TreeObject> children;

        public TreeParent(String name) {

            super(name);
            imageKey = "midlet";
            children = new ArrayList<TreeObject>();
        }

        public TreeParent(String name, String id) {

            super(name, id);

            children = new ArrayList<TreeObject>();
        }

        public void addChild(TreeObject child) {

            // The back pointer set here is what ViewContentProvider.getParent returns, so it must
            // be set whenever a child is added.
            children.add(child);
            child.setParent(this);
        }

        public void removeChild(TreeObject child) {

            // Clearing the parent makes a detached node report no parent to the content provider.
            children.remove(child);
            child.setParent(null);
        }

        public TreeObject[] getChildren() {

            // Returns a new array, so callers may iterate it while children are added or removed.
            return children.toArray(new TreeObject[children.size()]);
        }

        public boolean hasChildren() {

            return children.size() > 0;
        }

        /**
         * Looks up a child with the same name and MIDlet ID as the given one.
         * 
         * @param newChild Possible child.
         * @return null if the child does not already exists in the tree.
         */
        public TreeParent getAlreadyExistingChild(TreeParent newChild) {

            // Matches on both node name and MIDlet ID, so both this node's children and newChild
            // need a non-null midlet; buildTreeData sets one on every suite node.
            TreeObject[] theChildren = getChildren();
            TreeParent existingChild = null;

            // Go through all children and see if one of them already exists.
            for (int i = 0; existingChild == null && i < theChildren.length; i++) {
                if (newChild.name.equals(theChildren[i].name) &&
                        newChild.midlet.getId().equals(theChildren[i].midlet.getId())) {
                    // The cast holds because this method is only called on the device node, whose
                    // children are all TreeParent suite nodes.
                    existingChild = (TreeParent)theChildren[i];
                }

            }

            return existingChild;
        }

        public boolean isMidletSuite() {

            return true;
        }

        /**
         * Marks all children of this parent as no longer existing, so they get removed unless
         * they are marked as existing again.
         */
        public void resetAllChildren() {

            // Marks every child as stale; buildTreeData then sets stillExists back to true for
            // each MIDlet it finds again.
            for (int i = 0; i < children.size(); i++) {
                children.get(i).stillExists = false;
            }

        }

        /**
         * Removes the last child that is marked as non existing. Should be called several times.
         */
        public void removeNonExistingChild() {

            // Scans from the end and removes a single node per call; with children [A true, B
            // false, C false] the first call removes C and the second removes B.
            for (int i = children.size() - 1; i >= 0; i--) {
                if (!children.get(i).stillExists) {
                    children.remove(i);
                    break;
                }

            }

        }
    }

    /**
     * Device node. isMidletSuite returns false, which keeps delete from being offered or enabled
     * while it is selected.
     */
    public class TreeRoot extends TreeParent {

        public TreeRoot(String name) {

            super(name);
            imageKey = "phone";
        }

        public boolean isMidletSuite() {

            return false;
        }
    }

    /**
     * Serves the tree to the viewer. Each buildTreeBase call replaces the model with a hidden
     * treeRoot that holds a single device node, and buildTreeData hangs the suite and entry-point
     * nodes under it.
     */
    class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

        /**
         * Hidden top node whose only child is the device node; getElements returns its children,
         * so the viewer's first visible level is the device.
         */
        private TreeRoot treeRoot;
        /**
         * Set by buildTreeData; buildTreeBase uses a local variable of the same name and returns
         * it.
         */
        private TreeParent phoneRoot;

        @Override
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {

        }

        @Override
        public void dispose() {

        }

        @Override
        public Object[] getElements(Object parent) {

            // Until plugin startup finishes, a placeholder tree is built each time. getParent of
            // the new device node is the fresh treeRoot, whose children are that one "not
            // connected" node.
            if (!pluginMain.startupFinished) {

                // Just to build up "not connected" data
                disableActions();
                return getChildren(getParent(buildTreeBase(getResourceStrings().getString(
                        "devExp.devExpView.notConnected"))));
            }
            // The view site is the viewer input set in createPartControl, so this branch answers
            // the request for top-level elements.
            if (parent.equals(getViewSite())) {
                // The first top-level request with no model disables the actions and asks the
                // plugin to refresh the device. The placeholder built here makes treeRoot
                // non-null, so later requests skip this branch.
                if (treeRoot == null) {
                    disableActions();
                    pluginMain.refreshDevice(false);
                    return getChildren(getParent(buildTreeBase(getResourceStrings().getString(
                            "devExp.devExpView.notConnected"))));
                }
                return getChildren(treeRoot);
            }
            // Requests for any other parent go straight to getChildren.
            return getChildren(parent);
        }

        @Override
        public Object getParent(Object child) {

            if (child instanceof TreeObject) {
                return ((TreeObject)child).getParentObj();
            }
            return null;
        }

        @Override
        public Object[] getChildren(Object parent) {

            if (parent instanceof TreeParent) {
                return ((TreeParent)parent).getChildren();
            }
            return new Object[0];
        }

        @Override
        public boolean hasChildren(Object parent) {

            if (parent instanceof TreeParent) {
                return ((TreeParent)parent).hasChildren();
            }
            return false;
        }

        public void callViewerRefresh() {

            // Posted with asyncExec, so this can be called from any thread. It only redraws the
            // current model, whereas viewerRefresh rebuilds the model first.
            Display.getDefault().asyncExec(new Runnable() {

                @Override
                public void run() {

                    if (viewer != null) {
                        viewer.refresh();
                    }

                }
            });
        }

        /**
         * Replaces the whole model. The device node gets a synthetic Midlet with ID "0", the
         * device name and the bundle's vendor text, so a selected device node still has a midlet
         * with a name and an ID.
         */
        private TreeParent buildTreeBase(String label) {

            treeRoot = null;
            TreeParent phoneRoot = new TreeRoot(label);
            Midlet deviceMidlet = new Midlet();
            deviceMidlet.setName(deviceName);
            deviceMidlet.setId("0");
            deviceMidlet.setVendor(getResourceStrings().getString("devExp.devExpView.vendor"));
            deviceMidlet.setVersion("");
            phoneRoot.midlet = deviceMidlet;
            treeRoot = new TreeRoot("");
            treeRoot.addChild(phoneRoot);

            return phoneRoot;
        }

        /**
         * Rebuilds the model from midletsList and midletStateList; viewerRefresh calls it on the
         * UI thread before refreshing the viewer.
         */
        void buildTreeData() {

            phoneRoot = buildTreeBase(deviceName);

            // An empty or null list is treated as a lost connection: the plugin is told, the
            // device node is emptied and renamed to the not-connected text, and all actions except
            // refresh are disabled.
            if (midletsList == null || midletsList.size() == 0) {
                log("buildTreeData midletsList==null || midletsList.size()==0. Device is not connected or something.",
                        1);
                pluginMain.setDeviceConnected(false);
                phoneRoot.children.clear();
                viewer.setSelection(null);
                phoneRoot.name = getResourceStrings().getString("devExp.devExpView.notConnected");
                disableActions();
            } else {
                // phoneRoot was created by buildTreeBase just above, so it has no children yet
                // when it is reset here.
                phoneRoot.resetAllChildren();
                // Each MIDlet becomes a suite node with one leaf per entry point. The suite node's
                // own entryPoint is the first entry point, so selecting a suite behaves like
                // selecting that entry point.
                for (Iterator<Midlet> it = midletsList.iterator(); it.hasNext();) {
                    Midlet m = it.next();
                    TreeParent p = new TreeParent(m.getName());
                    p.midlet = m;
                    p.entryPoint = m.getFirstEntryPoint();
                    for (Iterator<Midlet.EntryPoint> eps = m.entryPoints(); eps.hasNext();) {
                        Midlet.EntryPoint ep = eps.next();
                        TreeObject cp = new TreeObject(ep.getName());
                        // Set midlet and entrypointId for it
                        cp.entryPointId = ep.getId();
                        cp.entryPoint = ep;
                        cp.midlet = m;
                        p.addChild(cp);
                    }

                    // Because phoneRoot is new on every call, a match here can only be an earlier
                    // entry of this same pass with the same name and ID; that node is then reused
                    // instead of adding a second one.
                    TreeParent existingChild = phoneRoot.getAlreadyExistingChild(p);
                    if (existingChild == null) {
                        phoneRoot.addChild(p);
                    } else {
                        p = existingChild;
                    }

                    p.stillExists = true;

                    Integer n;

                    // An ID missing from midletStateList yields null, and unboxing that null in
                    // setMidletState raises NullPointerException; the catch maps that case to
                    // state 0, and the log line is then skipped.
                    try {

                        n = midletStateList.get(m.getId());
                        p.setMidletState(n);
                        log("buildTreeData midlet name=" + m.getName() + " status=" + n, 1);
                    } catch (NullPointerException npe) {
                        p.setMidletState(0);
                    }

                    // Remove the removed instances from the parent node.
                    if (phoneRoot.children.size() > midletsList.size()) {
                        phoneRoot.removeNonExistingChild();
                    }

                }

                // Reached only with a non-empty list, so the plugin is told the device is
                // connected.
                pluginMain.setDeviceConnected(true);
            } // end else [midletList !=null]

        } // end buildTreeData()

    }

    /**
     * The text is the node name via toString. Leaves use the entry-point image, suites their state
     * image, and the device the phone image.
     */
    class ViewLabelProvider extends LabelProvider {

        public String getText(Object obj) {

            return obj.toString();
        }

        public Image getImage(Object obj) {
            String imageKey = "midlet.entrypoint";
            if (obj instanceof TreeParent) {
                imageKey = ((TreeObject)obj).getMidletStateImage();
            }

            // Checked after the TreeParent test because TreeRoot is also a TreeParent; this later
            // assignment replaces the state image with "phone".
            if (obj instanceof TreeRoot) {
                imageKey = "phone";
            }
            return pluginMain.getImageRegistry().get(imageKey);
        }

    }

    /**
     * Adds nothing to ViewerSorter, so siblings are ordered by their label text.
     */
    class NameSorter extends ViewerSorter {
    }

    /**
     * @return true if any MIDlets with state.
     */
    public boolean anyMidletsWithState(int[] state) {

        // Every MIDlet in midletsList needs an entry in midletStateList, because the looked-up
        // value is unboxed directly. With states {A:0, B:1} and state {2, 1}, B matches 1 and the
        // result is true; an empty list gives false.
        for (Iterator<Midlet> it = midletsList.iterator(); it.hasNext();) {
            Midlet m = it.next();

            for (int i = 0; i < state.length; i++) {
                if (midletStateList.get(m.getId()).intValue() == state[i]) {

                    return true;
                }
            } // end for i

        }
        return false;
    }

    public boolean anyMidletsWithState(int state) {

        // Wraps the single state in a one-element array for the array overload.
        int[] s = {
            state
        };
        return anyMidletsWithState(s);

    }

    /**
     * @param operation Which operation will be performed. Possible operations are: start, profile,
     *            stop, pause, resume.
     * @return ArrayList whose first element is the target state, followed by the states it is
     *         reached from.
     */
    public ArrayList<Integer> getToAndFromMidletStates(String operation) {

        // Matching ignores case and uses literal states. "stop" gives [0, 2, 1]: target 0,
        // reachable from 2 or 1. An unknown operation returns an empty list.
        ArrayList<Integer> l = new ArrayList<Integer>();
        if (operation.equalsIgnoreCase("start")) {
            l.add(Integer.valueOf(2));
            l.add(Integer.valueOf(0));
        } else if (operation.equalsIgnoreCase("profile")) {
            l.add(Integer.valueOf(2));
            l.add(Integer.valueOf(0));
        } else if (operation.equalsIgnoreCase("stop")) {
            l.add(Integer.valueOf(0));
            l.add(Integer.valueOf(2));
            l.add(Integer.valueOf(1));
        } else if (operation.equalsIgnoreCase("pause")) {
            l.add(Integer.valueOf(1));
            l.add(Integer.valueOf(2));
        } else if (operation.equalsIgnoreCase("resume")) {
            l.add(Integer.valueOf(2));
            l.add(Integer.valueOf(1));
        }

        return l;
    }

    /**
     * @return selectedEntryPoint.
     */
    public Midlet.EntryPoint getSelectedEntryPoint() {

        return selectedEntryPoint;
    }

    public TreeObject getSelection() {

        // Returns the first selected node, or null when the selection is empty; the cast relies on
        // the tree viewer's selection being structured.
        ISelection selection = viewer.getSelection();

        return (TreeObject)((IStructuredSelection)selection).getFirstElement();
    }

    public Midlet getSelectedMidlet() {

        return selectedMIDlet;
    }

    public ResourceBundle getResourceStrings() {

        return strings;
    }

    /**
     * Updates the selected MIDlet.
     */
    void updateSelectedMIDlet() {

        // An empty selection clears both fields. The device node yields its synthetic midlet and a
        // null entry point, and a suite node yields its first entry point.
        ISelection selection = viewer.getSelection();
        if (!(selection.isEmpty())) {
            TreeObject obj = (TreeObject)((IStructuredSelection)selection).getFirstElement();
            selectedMIDlet = obj.midlet;
            selectedEntryPoint = obj.entryPoint;

        } else {
            selectedMIDlet = null;
            selectedEntryPoint = null;
        }
    }

    public void log(String msg, int priority) {

        assistant.log(msg, priority);
    }

    /**
     * Clears the midletsList and midletStateList.
     */
    public void clearList() {

        // Either collection may be null, for example before setContentData has replaced the map.
        if (midletsList != null) midletsList.clear();
        if (midletStateList != null) midletStateList.clear();
    }

    public void setRunningMidlet(String m) {

        // Adds the ID even when it is not in midletsList, unlike setMidletState, and ignores a
        // null ID.
        if (m == null) return;
        midletStateList.put(m, MIDLET_RUNNING);
    }

    /**
     * @param mId MIDlet ID.
     * @param state New state.
     */
    public void setMidletState(String mId, int state) {

        // IDs not already in the map are ignored, so this method never adds an entry that
        // midletsList lacks.
        if (midletStateList.containsKey(mId)) {
            midletStateList.put(mId, state);
        }
    }

    /**
     * Sets state of all MIDlets with the given state to the new state.
     * 
     * @param from The state in which the MIDlet must currently be.
     * @param to The new state.
     */
    public void setAllMidletsWithStateTo(int from, int to) {

        // Changes every MIDlet whose state equals from; with from=2 and to=1, all running MIDlets
        // become paused. Each listed MIDlet needs a map entry because the value is unboxed.
        for (Midlet m : midletsList) {
            String midletId = m.getId();
            if (midletStateList.get(midletId).intValue() == from) {
                midletStateList.put(midletId, Integer.valueOf(to));
            }
        }

    }

    /**
     * @return the MIDlet State of the selected MIDlet.
     */
    public int getMidletState() {

        // Needs a selected MIDlet whose ID has a state entry, since the lookup result is unboxed
        // to int.
        return midletStateList.get(getSelectedMidlet().getId());
    }

    public void showError(String errorName) {

        showError(errorName, null);
    }

    public void showError(String errorName, String info) {

        // Shows the name and info on two lines in the view's information dialog.
        showMessage(errorName + "\n" + info);
    }

    // ####################################################################################################
    // ######################### DEVICE EXPLORER ##########################################################
    // ####################################################################################################

    /**
     * The constructor.
     */
    public DeviceExplorerView() {

        // The view registers itself with the plugin before any widget exists, so the plugin can
        // hold it before createPartControl runs.
        instance = this;
        pluginMain = SDKPlugin.getInstance();
        pluginMain.setDeviceExploreView(instance);

        assistant = pluginMain.getAssistant();
        strings = pluginMain.getStrings();
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(Composite parent) {

        // Order matters here. The providers must be set before setInput, and makeActions must run
        // before the hooks and the toolbar that add the actions. setInput comes last because it
        // triggers getElements, which may call disableActions on the actions.
        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);

        this.parent = parent;
        contentProvider = new ViewContentProvider();
        viewer.setContentProvider(contentProvider);

        viewer.setLabelProvider(new ViewLabelProvider());
        viewer.setSorter(new NameSorter());
        makeActions();
        hookContextMenu();
        hookDoubleClickAction();
        hookSelectionListener();
        hookKeyboardActions();
        contributeToActionBars();
        // Files dropped on the tree with any of these operations are passed to SDKViewDropAdapter.
        int ops = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT;
        Transfer[] transfers = new Transfer[] {
            FileTransfer.getInstance()
        };
        SDKViewDropAdapter dropAdapter = new SDKViewDropAdapter(viewer);
        viewer.addDropSupport(ops, transfers, dropAdapter);

        // The view site becomes the input; getElements recognises it and answers with treeRoot's
        // children.
        viewer.setInput(getViewSite());
    }

    private void hookContextMenu() {

        // Because all items are removed each time the menu opens, fillContextMenu rebuilds it from
        // the current selection and states. Registering it with the site lets other plug-ins add
        // items at the "additions" separator.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {

            public void menuAboutToShow(IMenuManager menuManager) {

                log("MenuManagers IMenuListener Starts", 0);
                fillContextMenu(menuManager);
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, viewer);
    }

    private void contributeToActionBars() {

        // Only the local toolbar is filled; the view adds nothing to the view menu or status line.
        IActionBars bars = getViewSite().getActionBars();
        fillLocalToolBar(bars.getToolBarManager());
    }

    void fillContextMenu(IMenuManager menuMgr) {

        // The literals 2 and 1 are the running and paused states, as in midletStateList's
        // description.
        int[] state = {
            2, 1
        }; // Running, paused

        // Without multitasking, stop, pause and resume always lead the menu, with their
        // single-MIDlet texts restored because the *AllActionEnabled helpers may have swapped
        // them.
        if (!supportsMultitasking()) {

            menuMgr.add(stopAction);
            stopAction.setToolTipText(getResourceStrings().getString(
                    "devExp.devExpView.stop.tooltip"));
            stopAction.setText(getResourceStrings().getString("devExp.devExpView.stop.name"));

            menuMgr.add(pauseAction);
            pauseAction.setToolTipText(getResourceStrings().getString(
                    "devExp.devExpView.pause.tooltip"));
            pauseAction.setText(getResourceStrings().getString("devExp.devExpView.pause.name"));

            menuMgr.add(resumeAction);
            resumeAction.setToolTipText(getResourceStrings().getString(
                    "devExp.devExpView.resume.tooltip"));
            resumeAction.setText(getResourceStrings().getString("devExp.devExpView.resume.name"));

        }

        // True for suite and entry-point nodes, whose entryPoint is set, and false for the device
        // node, whose entryPoint stays null.
        if (getSelection() != null && getSelection().entryPoint != null) {

            // Selected an entry point

            Integer midletState = midletStateList.get(getSelectedMidlet().getId());
            // The lookup uses selectedMIDlet, which the selection listener refreshed when this
            // node was selected; an ID with no state adds only the separator, RMS delete and
            // properties items.
            if (midletState != null) {
                // MIDlet state is known

                // ####################################################################################################
                // ##################### ctx menu : selected midlet is selected
                // ##################################

                if (!supportsMultitasking()) {
                    // Without multitasking, run and profile are listed whatever the state, and
                    // delete only for a suite node.
                    menuMgr.add(runAction);
                    menuMgr.add(profileAction);
                    if (getSelection().isMidletSuite()) menuMgr.add(deleteAction);
                } else {
                    // With multitasking, the items follow the state: stopped offers run, profile
                    // and delete, paused offers stop and resume, running offers stop and pause.
                    switch (midletState.intValue()) {
                        case MIDLET_STOPPED: // installed/not running
                            menuMgr.add(runAction);
                            menuMgr.add(profileAction);
                            if (getSelection().isMidletSuite()) menuMgr.add(deleteAction);
                            break;

                        case MIDLET_PAUSED:
                            // selected is actually paused
                            menuMgr.add(stopAction);
                            stopAction.setToolTipText(getResourceStrings().getString(
                                    "devExp.devExpView.stop.tooltip"));
                            menuMgr.add(resumeAction);
                            resumeAction.setToolTipText(getResourceStrings().getString(
                                    "devExp.devExpView.resume.tooltip"));
                            break;

                        case MIDLET_RUNNING:
                            // selected is actually running
                            menuMgr.add(stopAction);
                            stopAction.setToolTipText(getResourceStrings().getString(
                                    "devExp.devExpView.stop.tooltip"));
                            menuMgr.add(pauseAction);
                            pauseAction.setToolTipText(getResourceStrings().getString(
                                    "devExp.devExpView.pause.tooltip"));
                            break;
                    }
                }

            }

            // RMS delete and properties appear for every suite or entry-point selection.
            menuMgr.add(new Separator());
            menuMgr.add(rmsDeleteAction);
            menuMgr.add(propertiesAction);
        } else {

            // No entry point selected

            if (supportsMultitasking()) {

                // With nothing selected, or the device selected, and at least one MIDlet active,
                // stop all is listed, and pause all or resume all only when some MIDlet is running
                // or paused respectively.
                if (anyMidletsWithState(state)) {
                    menuMgr.add(stopAllAction);
                    if (anyMidletsWithState(2)) menuMgr.add(pauseAllAction);
                    if (anyMidletsWithState(1)) menuMgr.add(resumeAllAction);
                } else {
                    menuMgr.add(deleteAllAction);
                    // Delete all is enabled only when there is something to delete; this helper
                    // also relabels the toolbar delete button.
                    if (!midletsList.isEmpty()) deleteAllActionEnabled(true);
                    else deleteAllActionEnabled(false);

                }

            } else {
                // Don't display delete all action if any running state exists in
                // list
                if (!anyMidletsWithState(state)) {
                    // Without multitasking, delete all is listed only while no MIDlet is running
                    // or paused.
                    menuMgr.add(deleteAllAction);
                    // Enable deleteAllAction only if there is something to delete
                    if (!midletsList.isEmpty()) deleteAllActionEnabled(true);
                    else deleteAllActionEnabled(false);
                }
            }

            // Device-level actions follow the separator whenever no suite or entry point is
            // selected.
            menuMgr.add(new Separator());
            menuMgr.add(refreshAction);
            menuMgr.add(gcAction);
            menuMgr.add(memoryAction);
            menuMgr.add(storageAction);
            menuMgr.add(monitorAction);
        }
        // Other plug-ins can contribute their actions here
        menuMgr.add(new Separator("additions"));

    }

    private void fillLocalToolBar(IToolBarManager toolBarMgr) {

        // The toolbar is fixed at creation; only the enabled state and the texts of these shared
        // action objects change later.
        toolBarMgr.add(runAction);
        toolBarMgr.add(profileAction);
        toolBarMgr.add(stopAction);
        toolBarMgr.add(pauseAction);
        toolBarMgr.add(resumeAction);
        toolBarMgr.add(deleteAction);

        toolBarMgr.add(new Separator());
        toolBarMgr.add(refreshAction);
        toolBarMgr.add(new Separator());
        toolBarMgr.add(memoryAction);
        toolBarMgr.add(storageAction);
        toolBarMgr.add(gcAction);
        toolBarMgr.add(monitorAction);
    }

    /**
     * Every action except refresh starts disabled, and the selection listener, enableActions and
     * the *Enabled helpers turn them on later. Texts come from the resource bundle, apart from the
     * resource monitor.
     */
    private void makeActions() {

        // RUN
        runAction = new Action() {

            public void run() {

                // Only a non-empty selection is run; updateSelectedMIDlet refreshes selectedMIDlet
                // and selectedEntryPoint before the plugin is called.
                ISelection selection = viewer.getSelection();
                if (!(selection.isEmpty())) {
                    updateSelectedMIDlet();
                    pluginMain.execRun();
                } else {
                    log("runAction.run(). selection.isEmpty()=" + selection.isEmpty() +
                            ". This shouldn't happend.", 2);
                }
            }
        };
        runAction.setText(getResourceStrings().getString("devExp.devExpView.start.name"));
        runAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.start.tooltip"));
        runAction.setImageDescriptor(pluginMain.getImageRegistry()
                .getDescriptor("midlet.start"));
        runAction.setEnabled(false);

        // PROFILE
        profileAction = new Action() {

            public void run() {

                // Same guard as run; the profile action is additionally enabled only while no
                // profiling session is pending.
                ISelection selection = viewer.getSelection();
                if (!(selection.isEmpty())) {
                    updateSelectedMIDlet();
                    pluginMain.execProfile();
                } else {
                    log("profileAction.run(). selection.isEmpty()=" + selection.isEmpty() +
                            ". This shouldn't happend.", 2);
                }
            }
        };
        profileAction.setText(getResourceStrings().getString("devExp.devExpView.profile.name"));
        profileAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.profile.tooltip"));
        profileAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "midlet.profile"));
        profileAction.setEnabled(false);

        // STOP
        stopAction = new Action() {

            public void run() {

                updateSelectedMIDlet();

                // After the stop, each entry point still being profiled gets its own save dialog.
                // The profiler is fetched now, so the queued dialog keeps it after the set is
                // cleared.
                pluginMain.execStop();
                Set<Midlet.EntryPoint> entryPoints = pluginMain.getProfilingEntryPoints();
                for (Midlet.EntryPoint entryPoint : entryPoints) {
                    Profiler profiler = pluginMain.getProfiler(entryPoint);
                    saveProfileFileDialog(profiler, entryPoint);
                }
                // Remove the profilers from the queue
                pluginMain.getProfilingEntryPoints().clear();
                viewerRefresh();
            }
        };
        stopAction.setText(getResourceStrings().getString("devExp.devExpView.stop.name"));
        stopAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.stop.tooltip"));
        stopAction
                .setImageDescriptor(pluginMain.getImageRegistry().getDescriptor("midlet.stop"));
        stopAction.setEnabled(false);

        // PAUSE
        pauseAction = new Action() {

            public void run() {

                // Pause and resume only refresh the selection fields and defer to the plugin; they
                // do not refresh the tree themselves.
                updateSelectedMIDlet();
                pluginMain.execPause();

            }
        };
        pauseAction.setText(getResourceStrings().getString("devExp.devExpView.pause.name"));
        pauseAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.pause.tooltip"));
        pauseAction.setImageDescriptor(pluginMain.getImageRegistry()
                .getDescriptor("midlet.pause"));
        pauseAction.setEnabled(false);

        // RESUME
        resumeAction = new Action() {

            public void run() {

                updateSelectedMIDlet();
                pluginMain.execResume();
            }
        };
        resumeAction.setText(getResourceStrings().getString("devExp.devExpView.resume.name"));
        resumeAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.resume.tooltip"));
        resumeAction.setImageDescriptor(pluginMain.getImageRegistry()
                .getDescriptor("midlet.resume"));
        resumeAction.setEnabled(false);

        // DELETE
        deleteAction = new Action() {

            public void run() {

                updateSelectedMIDlet();

                // The device node's synthetic midlet is named after deviceName, so selecting the
                // device, or having no selection, falls through to deleteAllAction with its own
                // confirmation.
                if (selectedMIDlet != null &&
                        !(selectedMIDlet.getName().equalsIgnoreCase(deviceName))) {

                    Shell shell = SDKPlugin.getInstance().getWorkbench().getDisplay()
                            .getActiveShell();
                    MessageBox confirmationBox = new MessageBox(shell, SWT.OK | SWT.CANCEL
                            | SWT.ICON_INFORMATION);
                    confirmationBox
                            .setText(getResourceStrings().getString(
                                    "devExp.devExpView.confirmationbox.delete"));
                    confirmationBox.setMessage(getResourceStrings().getString(
                            "devExp.devExpView.confirmationbox.deleteMessage"));
                    // The plugin is asked to delete only when the user confirms with OK.
                    int response = confirmationBox.open();
                    if (response == SWT.OK) {
                        pluginMain.execDelete();
                    }
                } else
                    deleteAllAction.run();
            }
        };

        deleteAction.setText(getResourceStrings().getString("devExp.devExpView.delete.name"));
        deleteAction
                .setToolTipText(getResourceStrings().getString("devExp.devExpView.delete.tooltip"));
        deleteAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "midlet.delete"));
        deleteAction.setEnabled(false);

        // Binds the workbench's global Delete command, and later Refresh, to this view's actions
        // while the view is active.
        IActionBars actionBars = getViewSite().getActionBars();
        actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);

        // RMS DELETE
        rmsDeleteAction = new Action() {

            public void run() {

                // Like pause and resume, this only refreshes the selection fields before handing
                // off to the plugin.
                updateSelectedMIDlet();

                pluginMain.execRmsDelete();

            }
        };
        rmsDeleteAction.setText(getResourceStrings()
                .getString("devExp.devExpView.RMSdelete.name"));
        rmsDeleteAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.RMSdelete.tooltip"));
        rmsDeleteAction.setEnabled(false);

        // PROPERTIES
        propertiesAction = new Action() {

            public void run() {

                updateSelectedMIDlet();

                ISelection selection = viewer.getSelection();
                TreeObject obj = (TreeObject)((IStructuredSelection)selection).getFirstElement();

                // The device node has no properties to show. For other nodes the version comes
                // from selectedMIDlet, which updateSelectedMIDlet has just set to this same node's
                // midlet.
                if (obj instanceof TreeRoot) return;

                pluginMain.showMessage(
                        getResourceStrings().getString("guitool.properties.windowname"),
                        obj.midlet.getName() +
                                "\n " +
                                getResourceStrings().getString("devExp.properties.version") +
                                ": " +
                                selectedMIDlet.getVersion() +
                                "\n " +
                                getResourceStrings().getString("devExp.properties.vendor") +
                                ": " +
                                obj.midlet.getVendor() +
                                "\n " +
                                getResourceStrings().getString("devExp.properties.rms") +
                                ": " +
                                obj.midlet.getRMSBytes() +
                                "\n " +
                                getResourceStrings().getString("devExp.properties.entrypoints") +
                                ": " + obj.entryPoint.getName() + " (" +
                                getResourceStrings().getString("devExp.properties.entrypointsId") +
                                ": " + obj.entryPoint.getId() + ")");
            }
        };
        propertiesAction.setText(getResourceStrings().getString("devExp.properties.name"));
        propertiesAction.setToolTipText(getResourceStrings().getString(
                "devExp.properties.tooltip"));
        propertiesAction.setEnabled(false);

        // REFRESH
        refreshAction = new Action() {

            public void run() {

                // The only action left enabled by disableActions, so the user can still retry the
                // connection.
                pluginMain.refreshDevice(false);

            }
        };
        refreshAction.setText(getResourceStrings().getString("devExp.devExpView.refresh.name"));
        refreshAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.refresh.tooltip"));
        refreshAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "phone.refresh"));

        actionBars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), refreshAction);

        // MEMORY
        memoryAction = new Action() {

            public void run() {

                // Memory, garbage collection, storage and the resource monitor act on the device,
                // not the selection, and are enabled only by enableActions.
                pluginMain.execMemory();

            }
        };
        memoryAction.setText(getResourceStrings().getString("devExp.devExpView.memory.name"));
        memoryAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.memory.tooltip"));
        memoryAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "memory"));
        memoryAction.setEnabled(false);

        // GC
        gcAction = new Action() {

            public void run() {

                pluginMain.execGc();
            }

        };
        gcAction.setText(getResourceStrings().getString("devExp.devExpView.gc.name"));
        gcAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.gc.tooltip"));
        gcAction.setImageDescriptor(pluginMain.getImageRegistry()
                .getDescriptor("garbage"));
        gcAction.setEnabled(false);

        // STORAGE
        storageAction = new Action() {

            public void run() {

                pluginMain.execStorage();
            }

        };
        storageAction.setText(getResourceStrings()
                .getString("devExp.devExpView.storageInfo.name"));
        storageAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.storageInfo.tooltip"));
        storageAction.setImageDescriptor(pluginMain.getImageRegistry()
                .getDescriptor("phonestorage"));
        storageAction.setEnabled(false);

        // STOP ALL
        stopAllAction = new Action() {

            public void run() {

                updateSelectedMIDlet();

                // Same sequence as stopAction; what the plugin stops is decided with
                // selectedMIDlet as updateSelectedMIDlet left it, which is null when nothing is
                // selected.
                pluginMain.execStop();
                Set<Midlet.EntryPoint> entryPoints = pluginMain.getProfilingEntryPoints();
                for (Midlet.EntryPoint entryPoint : entryPoints) {
                    Profiler profiler = pluginMain.getProfiler(entryPoint);
                    saveProfileFileDialog(profiler, entryPoint);
                }
                // Remove the profilers from the queue
                pluginMain.getProfilingEntryPoints().clear();
                viewerRefresh();

            }
        };
        stopAllAction.setText(getResourceStrings().getString("devExp.devExpView.stopAll.name"));
        stopAllAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.stopAll.tooltip"));
        stopAllAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "midlet.stop"));
        stopAllAction.setEnabled(false);

        // PAUSE ALL
        pauseAllAction = new Action() {

            public void run() {

                updateSelectedMIDlet();
                // Calls the same plugin method as pauseAction; only the selection state at the
                // time of the call differs.
                pluginMain.execPause();

            }
        };
        pauseAllAction
                .setText(getResourceStrings().getString("devExp.devExpView.pauseAll.name"));
        pauseAllAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.pauseAll.tooltip"));
        pauseAllAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "midlet.pause"));
        pauseAllAction.setEnabled(false);

        // RESUME ALL
        resumeAllAction = new Action() {

            public void run() {

                updateSelectedMIDlet();
                // Calls the same plugin method as resumeAction.
                pluginMain.execResume();
            }
        };
        resumeAllAction.setText(getResourceStrings().getString("devExp.devExpView.resumeAll.name"));
        resumeAllAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.resumeAll.tooltip"));
        resumeAllAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "midlet.resume"));
        resumeAllAction.setEnabled(false);

        // DELETE ALL
        deleteAllAction = new Action() {

            public void run() {

                updateSelectedMIDlet();

                // Always asks for confirmation first, then calls the same delete as deleteAction.
                Shell shell = SDKPlugin.getInstance().getWorkbench().getDisplay().getActiveShell();
                MessageBox confirmationBox = new MessageBox(shell, SWT.OK | SWT.CANCEL
                        | SWT.ICON_INFORMATION);
                confirmationBox.setText(getResourceStrings().getString(
                        "devExp.devExpView.confirmationbox.deleteAll"));
                confirmationBox.setMessage(getResourceStrings().getString(
                        "devExp.devExpView.confirmationbox.deleteAllMessage"));
                int response = confirmationBox.open();
                if (response == SWT.OK) {
                    pluginMain.execDelete();
                }
            }
        };
        deleteAllAction.setText(getResourceStrings().getString("devExp.devExpView.deleteAll.name"));
        deleteAllAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.deleteAll.tooltip"));
        deleteAllAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "midlet.delete"));
        deleteAllAction.setEnabled(false);

        // DOUBLE CLICK
        doubleClickAction = runAction;

        // resource monitor
        monitorAction = new Action() {

            public void run() {

                pluginMain.execMonitor();
            }

        };
        // The only action whose text does not come from the resource bundle.
        monitorAction.setText("Resource Monitor");
        monitorAction.setToolTipText("Resource Monitor");
        monitorAction.setImageDescriptor(pluginMain.getImageRegistry().getDescriptor(
                "resourcemonitor"));
        monitorAction.setEnabled(false);

    }

    private void hookDoubleClickAction() {

        viewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {

                log("IDoubleClickListener starts", 1);
                // The listener checks the shared run action's enabled state, so a double-click
                // starts a MIDlet only when run would be allowed from the toolbar.
                if (doubleClickAction.isEnabled()) doubleClickAction.run();
            }
        });

    }

    private void hookSelectionListener() {

        // Recomputes enablement on every selection change: run, profile and delete are reset each
        // time, and stop, pause and resume are reset too only with multitasking.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {

                log("Selection changed. Selection=" + event.getSelection() +
                        ". supportsMultitasking=" +
                        supportsMultitasking(), 1);

                runAction.setEnabled(false);
                profileAction.setEnabled(false);
                deleteAction.setEnabled(false);

                if (supportsMultitasking()) {
                    stopAction.setEnabled(false);
                    resumeAction.setEnabled(false);
                    pauseAction.setEnabled(false);
                }

                if (getSelection() != null && getSelection().entryPoint != null) {

                    // Must run before getSelectedMidlet is read below, so the state lookup uses
                    // the newly selected node.
                    updateSelectedMIDlet();

                    // Profiling is allowed only while no other entry point is being profiled.
                    profileAction.setEnabled(pluginMain.getProfilingEntryPoints().isEmpty());

                    Integer midletState = midletStateList.get(getSelectedMidlet().getId());
                    if (midletState != null) {

                        if (supportsMultitasking()) {
                            switch (midletState.intValue()) {

                                case MIDLET_STOPPED:
                                    // selected is not running
                                    runAction.setEnabled(true);
                                    // deleteActionEnabled changes nothing unless a suite node is
                                    // selected, so selecting a stopped entry-point leaf leaves
                                    // delete disabled.
                                    deleteActionEnabled(true); // delete
                                    break;

                                case MIDLET_PAUSED:
                                    // selected is actually paused
                                    stopActionEnabled(true); // stop
                                    resumeActionEnabled(true); // resume
                                    break;

                                case MIDLET_RUNNING:
                                    // selected is actually running
                                    stopActionEnabled(true); // stop
                                    pauseActionEnabled(true); // pause
                                    // A running MIDlet cannot be profiled again, so this overrides
                                    // the earlier profile enablement.
                                    profileAction.setEnabled(false);
                                    break;
                            }
                        } else {
                            // Without multitasking, any selected MIDlet with a known state can be
                            // run or deleted.
                            runAction.setEnabled(true);
                            deleteActionEnabled(true);
                        }

                    }
                } else {
                    // The device node or an empty selection ends up here; the enabled actions then
                    // apply to all MIDlets.
                    int[] state = {
                        2, 1
                    }; // Running, paused

                    if (anyMidletsWithState(state)) {
                        // List contains MIDlet with running or paused state

                        if (supportsMultitasking()) {
                            // The *AllActionEnabled helpers enable both the "all" action and its
                            // single counterpart, and relabel the single one so the toolbar shows
                            // the "all" text.
                            stopAllActionEnabled(true); // stop
                            if (anyMidletsWithState(2)) pauseAllActionEnabled(true); // pause
                            if (anyMidletsWithState(1)) resumeAllActionEnabled(true); // resume
                        } else {
                            // Without multitasking the single actions stand in for the "all" ones,
                            // so their single-MIDlet texts are restored.
                            stopActionEnabled(true);
                            stopAction
                                    .setText(getResourceStrings().getString(
                                            "devExp.devExpView.stop.name"));
                            stopAction.setToolTipText(getResourceStrings().getString(
                                    "devExp.devExpView.stop.tooltip"));
                            if (anyMidletsWithState(2)) {

                                pauseActionEnabled(true);
                                pauseAction.setText(getResourceStrings().getString(
                                        "devExp.devExpView.pause.name"));
                                pauseAction.setToolTipText(getResourceStrings().getString(
                                        "devExp.devExpView.pause.tooltip"));
                            }
                            if (anyMidletsWithState(1)) {
                                resumeActionEnabled(true);
                                resumeAction.setText(getResourceStrings().getString(
                                        "devExp.devExpView.resume.name"));
                                resumeAction.setToolTipText(getResourceStrings().getString(
                                        "devExp.devExpView.resume.tooltip"));
                            }
                        }
                    } else if (!(midletsList.isEmpty())) {
                        // Nothing is running or paused and there is something to delete.
                        deleteAllActionEnabled(true);
                    }
                }
            }
        });
    }

    private void hookKeyboardActions() {

        // DEL deletes only a stopped suite node, Enter resumes a paused MIDlet or stops a running
        // one, and F5 refreshes. Key actions call run directly without checking whether the action
        // is enabled.
        Tree treeControl = viewer.getTree();
        treeControl.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent event) {

                log("KeyListener started for KeyAdapter. keyCode=" + event.keyCode, 1);
                // Each handled key case overwrites this placeholder before it is read.
                Integer midletState = Integer.valueOf(-1);
                switch (event.keyCode) {

                // DEL
                    case SWT.DEL:
                        // Reads the MIDlet stored by the selection listener, which is current
                        // only while a node with an entry point is selected.
                        midletState = (getSelection() == null || getSelection().entryPoint == null)
                                ? null : midletStateList.get(getSelectedMidlet().getId());
                        if (midletState != null) {

                            switch (midletState.intValue()) {

                                case MIDLET_STOPPED: // installed/not running
                                    // selected is not active
                                    if (getSelection().isMidletSuite()) deleteAction.run(); // delete
                                    break;

                            }

                        }
                        break;

                    // ENTER
                    case SWT.CR:
                        midletState = (getSelection() == null || getSelection().entryPoint == null)
                                ? null : midletStateList.get(getSelectedMidlet().getId());
                        if (midletState != null) {

                            switch (midletState.intValue()) {

                                // Enter does nothing for a stopped MIDlet; starting one is left to
                                // double-click or the run action.
                                case MIDLET_PAUSED:// paused
                                    resumeAction.run();// resume
                                    break;

                                case MIDLET_RUNNING:// running
                                    stopAction.run();// stop
                                    break;
                            }
                        }
                        break;

                    // F5
                    case SWT.F5:
                        // F5 always refreshes, even when nothing is selected.
                        refreshAction.run();
                        break;
                }

            }
        });
    }

    private void showMessage(String message) {

        // Opens an information dialog on the view's own shell, titled with the bundle's view name.
        MessageDialog.openInformation(viewer.getControl().getShell(),
                getResourceStrings().getString("devExp.name"), message);
    }

    /**
     * Rebuilds the tree and restores the selection.
     */
    public void viewerRefresh() {

        // Posted with asyncExec, so callers on any thread get the rebuild on the UI thread. The
        // model is rebuilt, the viewer refreshed and the current selection applied again, and
        // expanding to level 2 opens the device node so its suites are listed.
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {

                contentProvider.buildTreeData();
                if (viewer.getTree() != null) {
                    viewer.refresh();
                    viewer.setSelection(viewer.getSelection());
                    viewer.expandToLevel(2);
                }
            }
        });

    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {

        viewer.getControl().setFocus();
    }

    /**
     * Sets phone name
     * 
     * @param name Phone name
     */
    public void setDeviceName(String name) {

        // Read at the next rebuild by buildTreeBase, and by deleteAction to recognise the device
        // node.
        deviceName = name;
    }

    // ####################### Content data
    // ###############################################################

    /**
     * Sets the installed midlets and derives their states from the running instances.
     * 
     * @param listInstMidlets List of installed midlets
     * @param listRunningInstances List of running instances
     */
    public void setContentData(List<Midlet> listInstMidlets, List<Instance> listRunningInstances) {

        // Only the model changes here; the tree shows it after the next viewerRefresh.
        if (listInstMidlets != null)
            log("No. of installed midlets=" + listInstMidlets.size(), 1);
        if (listRunningInstances != null)
            log("No. of running instances=" + listRunningInstances.size(), 1);
        // A new map replaces the old one, so states of MIDlets no longer installed are dropped.
        midletStateList = new Hashtable<String, Integer>();

        // The caller's list is adopted as is and iterated below, so listInstMidlets must not be
        // null; listRunningInstances may be null.
        midletsList = listInstMidlets;

        // Every installed MIDlet starts stopped; running instances then raise their MIDlet's
        // state.
        for (Iterator<Midlet> it = midletsList.iterator(); it.hasNext();) {
            Midlet m = it.next();
            midletStateList.put(m.getId(), MIDLET_STOPPED);
        }

        if (listRunningInstances != null) {
            for (Iterator<Instance> it = listRunningInstances.iterator(); it.hasNext();) {
                Instance in = it.next();
                Midlet m = in.getMidlet();

                // Instances of MIDlets that are not installed are ignored. A "paused" state in any
                // case gives paused, and any other state text gives running; with several
                // instances of one MIDlet the last one decides.
                if (midletStateList.containsKey(m.getId())) {
                    if (in.getState().equalsIgnoreCase("paused"))
                        midletStateList.put(m.getId(), MIDLET_PAUSED);
                    else
                        midletStateList.put(m.getId(), MIDLET_RUNNING);
                }
            }
        }
    }

    /**
     * Adds a midlet to the midletsList list
     * 
     * @param addThisMidlet
     */
    public void addMidlet(Midlet addThisMidlet) {

        // Handle duplicates

        midletsList.remove(addThisMidlet);
        // The state is reset to 0 by ID, so adding an already running MIDlet marks it stopped
        // until the next setContentData.
        midletStateList.put(addThisMidlet.getId(), Integer.valueOf(0));
        midletsList.add(addThisMidlet);
    }

    public void addContentData(List<Midlet> mList) {

        // Adds each entry through addMidlet, so duplicates and states are handled the same way;
        // mList must not be null.
        for (Iterator<Midlet> i = mList.iterator(); i.hasNext();) {
            Midlet m = i.next();
            addMidlet(m);
        }
    }

    /**
     * Removes a midlet from midletsList
     * 
     * @param m
     */
    public void removeMidlet(Midlet m) {

        // m must be in midletsList: indexOf gives -1 for an absent entry, and List.remove(-1)
        // throws IndexOutOfBoundsException.
        midletStateList.remove(m.getId());
        midletsList.remove(midletsList.indexOf(m));
    }

    /**
     * Enables the device actions.
     */
    public void enableActions() {

        // With multitasking, the "all" actions are switched off here and left to the selection
        // listener. Run, profile and delete are not touched and stay as the listener set them.
        if (supportsMultitasking()) {

            stopAllAction.setEnabled(false);
            pauseAllAction.setEnabled(false);
            resumeAllAction.setEnabled(false);
            deleteAllAction.setEnabled(false);
        }

        stopAction.setEnabled(true);
        pauseAction.setEnabled(true);
        resumeAction.setEnabled(true);

        memoryAction.setEnabled(true);

        storageAction.setEnabled(true);
        gcAction.setEnabled(true);
        rmsDeleteAction.setEnabled(true);
        propertiesAction.setEnabled(true);

        monitorAction.setEnabled(true);

    }

    /**
     * @return true if device supports multitasking
     */
    public boolean supportsMultitasking() {

        return multitasking;
    }

    /**
     * Only later menu openings and selection changes see the new value; actions already enabled
     * keep their state.
     */
    public void setMultitasking(boolean m) {

        log("Multitasking is " + m, 0);
        multitasking = m;
    }

    /**
     * Disables all actions, except refresh
     */
    void disableActions() {

        // Used when no device is connected; refresh is forced on so the user can try again.
        stopAllAction.setEnabled(false);
        pauseAllAction.setEnabled(false);
        resumeAllAction.setEnabled(false);
        deleteAllAction.setEnabled(false);
        stopAction.setEnabled(false);
        pauseAction.setEnabled(false);
        resumeAction.setEnabled(false);
        deleteAction.setEnabled(false);
        runAction.setEnabled(false);
        profileAction.setEnabled(false);
        gcAction.setEnabled(false);
        memoryAction.setEnabled(false);
        storageAction.setEnabled(false);
        rmsDeleteAction.setEnabled(false);
        propertiesAction.setEnabled(false);

        monitorAction.setEnabled(false);

        refreshAction.setEnabled(true);
    }

    /**
     * Enables / disables stop all action
     * 
     * @param enabled
     */
    void stopAllActionEnabled(boolean enabled) {

        // Besides the "all" action, the single stop button is relabelled and set to the same
        // state, since the toolbar shows only the single actions; stopActionEnabled restores the
        // single label.
        stopAction.setText(getResourceStrings().getString("devExp.devExpView.stopAll.name"));
        stopAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.stopAll.tooltip"));
        stopAction.setEnabled(enabled);
        stopAllAction.setEnabled(enabled);
    }

    /**
     * Enables / disables pause all action
     * 
     * @param enabled
     */
    void pauseAllActionEnabled(boolean enabled) {

        pauseAction.setText(getResourceStrings().getString("devExp.devExpView.pauseAll.name"));
        pauseAction
                .setToolTipText(getResourceStrings().getString("devExp.devExpView.pauseAll.tooltip"));
        pauseAction.setEnabled(enabled);
        pauseAllAction.setEnabled(enabled);
    }

    /**
     * Enables / disables resume all action
     * 
     * @param enabled
     */
    void resumeAllActionEnabled(boolean enabled) {

        resumeAction.setText(getResourceStrings().getString("devExp.devExpView.resumeAll.name"));
        resumeAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.resumeAll.tooltip"));
        resumeAction.setEnabled(enabled);
        resumeAllAction.setEnabled(enabled);
    }

    /**
     * Enables / disables delete all action
     * 
     * @param enabled
     */
    void deleteAllActionEnabled(boolean enabled) {

        deleteAction.setText(getResourceStrings().getString("devExp.devExpView.deleteAll.name"));
        deleteAction.setToolTipText(getResourceStrings().getString(
                "devExp.devExpView.deleteAll.tooltip"));
        deleteAction.setEnabled(enabled);
        deleteAllAction.setEnabled(enabled);
    }

    /**
     * Enables / disables stop action
     * 
     * @param enabled
     */
    void stopActionEnabled(boolean enabled) {

        // Restores the single-MIDlet label in case stopAllActionEnabled replaced it.
        stopAction.setText(getResourceStrings().getString("devExp.devExpView.stop.name"));
        stopAction.setToolTipText(getResourceStrings().getString("devExp.devExpView.stop.tooltip"));
        stopAction.setEnabled(enabled);
    }

    /**
     * Enables / disables pause action
     * 
     * @param enabled
     */
    void pauseActionEnabled(boolean enabled) {

        pauseAction.setText(getResourceStrings().getString("devExp.devExpView.pause.name"));
        pauseAction
                .setToolTipText(getResourceStrings().getString("devExp.devExpView.pause.tooltip"));
        pauseAction.setEnabled(enabled);
    }

    /**
     * Enables / disables resume action
     * 
     * @param enabled
     */
    void resumeActionEnabled(boolean enabled) {

        resumeAction.setText(getResourceStrings().getString("devExp.devExpView.resume.name"));
        resumeAction
                .setToolTipText(getResourceStrings().getString("devExp.devExpView.resume.tooltip"));
        resumeAction.setEnabled(enabled);
    }

    /**
     * Enables/disables delete action
     * 
     * @param enabled
     */
    void deleteActionEnabled(boolean enabled) {

        // delete is not enabled for the connected phone model
        if (getSelection().isMidletSuite()) {
            deleteAction.setText(getResourceStrings().getString("devExp.devExpView.delete.name"));
            deleteAction.setToolTipText(getResourceStrings().getString(
                    "devExp.devExpView.delete.tooltip"));
            deleteAction.setEnabled(enabled);
        }
    }

    // write profiling data to a file
    void saveProfileFileDialog(final Profiler profiler, final Midlet.EntryPoint entryPoint) {

        // The dialog is posted asynchronously, so stopAction can queue one dialog per profiled
        // entry point without blocking.
        Display display = parent.getDisplay();

        if (display != null && !display.isDisposed()) {

            display.asyncExec(new Runnable() {

                @Override
                public void run() {

                    // The display is checked again because it may be disposed before the posted
                    // runnable runs.
                    if (!display.isDisposed()) {
                        Shell activeShell = display.getActiveShell();
                        // With no active workbench shell, a temporary shell is created to parent
                        // the dialog; ownShell records that it must be disposed once the dialog
                        // returns.
                        boolean ownShell = activeShell == null;
                        if (activeShell == null) {
                            activeShell = new Shell(display);
                            activeShell.forceFocus();
                            activeShell.forceActive();
                        }

                        // A save dialog that filters *.prf, asks before overwriting, and proposes
                        // the entry point's name plus ".prf", for example "Game.prf", in the
                        // platform's default directory from Swing's FileSystemView.
                        FileDialog dialog = new FileDialog(activeShell, SWT.SAVE);

                        dialog.setFilterNames(new String[] {
                                "Profiling files (*.prf)", "All Files (*.*)"
                        });
                        dialog.setFilterExtensions(new String[] {
                                "*.prf", "*.*"
                        });
                        dialog.setOverwrite(true);
                        dialog.setFileName(entryPoint.getName() + ".prf");

                        FileSystemView fileSystemView = FileSystemView.getFileSystemView();
                        dialog.setFilterPath(fileSystemView.getDefaultDirectory()
                                .getAbsolutePath());
                        String path = dialog.open();
                        if (ownShell) {
                            activeShell.dispose();
                        }
                        // A null path means the user cancelled, and no data is written.
                        if (null != path) {

                            File outputFile = new File(path);

                            try {
                                // store the profiling data
                                profiler.saveDataToFile(outputFile);
                            } catch (IOException e) {
                                // Error happened
                                Image icon = pluginMain.getImageRegistry()
                                        .getDescriptor("midlet.profile").createImage();
                                // The image made by createImage belongs to this code and is
                                // disposed once the modal error dialog closes; the failure is also
                                // logged with the exception message.
                                MessageDialog errDialog = new MessageDialog(
                                        display.getActiveShell(),
                                        pluginMain
                                                .getResourceString("devExp.devExpView.profile.errorTitle"),
                                        icon,
                                        pluginMain
                                                .getResourceString("devExp.devExpView.profile.errorMessage"),
                                        MessageDialog.ERROR, new String[] {
                                            IDialogConstants.OK_LABEL
                                        }, 0);
                                errDialog.open();
                                icon.dispose();
                                log("Failed to store profiling data", 3);
                                log(e.getMessage(), 1);
                            }
                        }
                    }

                }
            });
        }
    }

}
