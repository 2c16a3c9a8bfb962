package com.sonyericsson.sdkme.profiler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class that represents a node in the stack trace tree that
 * we create when we parse the profiler output
 *
 */
public final class TreeNode {

    /** Parent node in the tree */
    private TreeNode parent;
    /** Key in the tree */
    private int key;
    /** A map with children of this node */
    private Map children;
    /** The node id */
    private int id;
    /** The time accounted for in this node */
    private long time;
    /** The count of timings underneath this node. */
    private int count;

    /**
     * TreeNode constructor
     *
     * @param id The id of this node
     * @param parent The parent of this node
     * @param key The key of this node
     */
    public TreeNode(int id, TreeNode parent, int key) {
        this.children = new HashMap();
        this.key = key;
        this.id = id;
        this.parent = parent;
        // A new node starts counted once and with no time of its own.
        this.count = 1;
        this.time = 0;
        // The node registers itself with its parent under key. An existing child with the same key
        // is replaced in the map.
        if (parent != null) {
            parent.children.put(key, this);
        }
    }

    public final int getId() {
        return this.id;
    }

    /**
     * Method to get this node's key
     *
     * @return This node's key
     */
    public final int getKey() {
        return this.key;
    }

    /**
     * Method to get this node's parent
     *
     * @return This node's Parent, available for traversal
     */
    public final TreeNode getParent() {
        return this.parent;
    }

    /**
     * The root is depth 0 and each parent step adds one, so a grandchild of the root returns 2. It
     * walks the parent chain on every call.
     */
    public final int getDepth() {
        if (parent != null) {
            return parent.getDepth() + 1;
        }
        return 0;
    }

    /**
     * Method to get a child with a specified key
     *
     * @param key The key we wish to get the child with
     *
     * @return The child with the specified key
     */
    public final TreeNode getChild(int key) {
        // Returns null when no child has this key.
        return (TreeNode) this.children.get(key);
    }

    /**
     * Method to extract all the values in the hashmap of children
     *
     * @return A colletion of children
     */
    public final Collection getChildren() {
        // This is a live view of the children map, so children added later appear in it.
        return this.children.values();
    }

    public final void incrementCount() {
        count++;
    }

    public final int getCount() {
        return count;
    }

    public final void addTime(long time) {
        this.time += time;
    }

    public final long getTime() {
        return this.time;
    }

    /**
     * Traverse the entire tree and return the timings
     * @return the time of this node and all of its descendants
     */
    public final long getTotalTime() {
        // Recursive sum of this node and all its descendants. For example, a node with time 5 and
        // two leaf children with 3 and 4 gives 12. Recursion depth follows tree depth.
        TreeNode node = this;
        long total = node.time;
        Iterator i = node.children.values().iterator();
        while (i.hasNext()) {
            node = (TreeNode) i.next();
            total += node.getTotalTime();
        }
        return total;
    }
}
