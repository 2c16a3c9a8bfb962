/*
 * Supplies the device explorer tree to a JFace viewer. The shape is an unnamed root holding one
 * device node, whose children are MIDlet suite nodes with one leaf per entry point. buildRoot
 * creates a fresh device node and root, and buildTreeData fills the device node from the view's
 * midletsList and midletStateList. getElements shows a "not connected" placeholder until plugin
 * startup has finished and a root exists. The navigation methods understand only the view's tree
 * node types and treat anything else as a parentless leaf.
 */
package com.sonyericsson.sdkme.deviceexplorer;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import com.sonyericsson.sdkme.tools.Midlet;

final class TreeContentProvider implements IStructuredContentProvider,
        ITreeContentProvider {
    /**
     * Replaced on every buildRoot call; it is null until the first call, which getElements reads
     * as nothing built yet.
     */
    private DeviceExplorerView.TreeRoot root;
    /**
     * The device node from the latest buildTreeData run; suite nodes are added to it.
     */
    DeviceExplorerView.TreeParent devices;
    DeviceExplorerView view;

    TreeContentProvider(DeviceExplorerView deviceExplorerview) {
        this.view = deviceExplorerview;
    }

    public final void inputChanged(final Viewer v, final Object oldInput,
        final Object newInput) {

    }

    public final void dispose() {
    }

    public final Object[] getElements(final Object parent) {

        // Until startup finishes, the viewer sees only a placeholder device labelled not
        // connected, and all actions are disabled.
        if (!view.pluginMain.startupFinished) {
            this.view.disableActions();

            // buildRoot returns the device node, so taking its parent's children gives the viewer
            // the root's children as the top level.
            return getChildren(getParent(buildRoot(view.getResourceStrings()
                .getString("devExp.devExpView.notConnected"))));
        } else if (parent.equals(view.getViewSite())) {
            if (root == null) {
                this.view.disableActions();

                // With no tree built yet, a device refresh is requested with false, and the
                // placeholder is shown meanwhile.
                this.view.pluginMain.refreshDevice(false);
                return getChildren(getParent(buildRoot(view.getResourceStrings()
                    .getString("devExp.devExpView.notConnected"))));
            }
            return getChildren(root);
        }
        // Any other input is expanded directly as a tree node.
        return getChildren(parent);
    }

    public final Object getParent(final Object child) {
        if (child instanceof DeviceExplorerView.TreeObject) {
            return ((DeviceExplorerView.TreeObject) child).getParentObj();
        }
        // Non-tree objects report no parent.
        return null;
    }

    public final Object[] getChildren(final Object parent) {
        if (parent instanceof DeviceExplorerView.TreeParent) {
            return ((DeviceExplorerView.TreeParent) parent).getChildren();
        }
        // Non-parents are leaves and get an empty array rather than null.
        return new Object[0];
    }

    public final boolean hasChildren(final Object parent) {
        if (parent instanceof DeviceExplorerView.TreeParent) {
            return ((DeviceExplorerView.TreeParent) parent).hasChildren();
        }
        // This agrees with getChildren: only TreeParent nodes can report children.
        return false;
    }

    /**
     * Build the tree root.
     * 
     * @param name
     *            the name of the Device.
     * 
     * @return the root node.
     */
    final DeviceExplorerView.TreeParent buildRoot(final String name) {
        // Create the root node.
        root = null;
        // A TreeRoot can be held as a TreeParent, so the device node can take suite children; name
        // supplies only its label.
        final DeviceExplorerView.TreeParent deviceNode = this.view.new TreeRoot(name);

        // Build the suite entry describing the device
        Midlet emulated = new Midlet();
        // The device's own MIDlet is named from view.deviceName, not from the name argument.
        emulated.setName(view.deviceName);
        emulated.setId("0");
        emulated.setVendor(view.getResourceStrings().getString(
            "devExp.devExpView.vendor"));
        emulated.setVersion("");

        // Add this MIDlet entry to the device node
        deviceNode.midlet = emulated;

        // Any previous root and its subtree are dropped here; the new unnamed root is what
        // getElements lists the device through.
        root = this.view.new TreeRoot("");
        root.addChild(deviceNode);

        // Returns the device node, not the root, so callers add suites under it.
        return deviceNode;
    }

    /**
     * Rebuilds the tree from the view's MIDlet list and MIDlet states.
     * 
     * @param provider
     *            the content provider to rebuild.
     */
    static void buildTreeData(final TreeContentProvider provider) {
        // Every call starts from a brand-new device node, so suite nodes from the previous build
        // are not carried over.
        provider.devices = provider.buildRoot(provider.view.deviceName);
        if (provider.view.midletsList != null && provider.view.midletsList.size() != 0) {
            provider.devices.resetAllChildren();
            for (Midlet suite : provider.view.midletsList) {
                // Each suite's default entry point is its first one; each entry-point leaf also
                // keeps its id and a link back to its suite.
                DeviceExplorerView.TreeParent suiteNode = provider.view.new TreeParent(suite.getName());
                suiteNode.midlet = suite;
                suiteNode.entryPoint = suite.getFirstEntryPoint();
                Iterator<Midlet.EntryPoint> iterator = suite.entryPoints();
                while (iterator.hasNext()) {
                    Midlet.EntryPoint entry = iterator.next();
                    DeviceExplorerView.TreeObject entryNode = provider.view.new TreeObject(entry.getName());
                    entryNode.entryPointId = entry.getId();
                    entryNode.entryPoint = entry;
                    entryNode.midlet = suite;
                    suiteNode.addChild(entryNode);
                }
                // If getAlreadyExistingChild finds a match, that node is kept and the fresh one
                // dropped, so the state below goes to the kept node.
                DeviceExplorerView.TreeParent alreadyExistingChild = provider.devices
                    .getAlreadyExistingChild(suiteNode);
                if (alreadyExistingChild == null) {
                    provider.devices.addChild(suiteNode);
                } else {
                    suiteNode = alreadyExistingChild;
                }
                // stillExists marks nodes that removeNonExistingChild should keep.
                suiteNode.stillExists = true;
                try {
                    // a missing state makes the unboxing fail
                    Integer state = provider.view.midletStateList.get(suite.getId());
                    // When the suite id has no state entry, get returns null and unboxing throws.
                    // The catch then sets state 0 and the log line is skipped.
                    suiteNode.setMidletState(state);
                    provider.view.log("buildTreeData midlet name=" + suite.getName()
                        + " status=" + state, 1);
                } catch (NullPointerException e) {
                    suiteNode.setMidletState(0);
                }
                // Checked after each suite; pruning is attempted only when the device holds more
                // children than midletsList has suites.
                if (provider.devices.children.size() > provider.view.midletsList.size()) {
                    provider.devices.removeNonExistingChild();
                }
            }
            // Connected is reported only when at least one suite was listed.
            provider.view.pluginMain.setDeviceConnected(true);
            return;
        }
        provider.view.log("buildTreeData midletsList==null || midletsList.size()==0. Device is not connected or something.", 1);
        // For a null or empty list, the provider marks the device disconnected, drops every suite
        // node, clears the viewer selection, relabels the device as not connected and disables
        // actions.
        provider.view.pluginMain.setDeviceConnected(false);
        provider.devices.children.clear();
        provider.view.viewer.setSelection(null);
        provider.devices.name = provider.view.getResourceStrings().getString(
            "devExp.devExpView.notConnected");
        provider.view.disableActions();
    }
}
