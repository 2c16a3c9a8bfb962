/*
 * Lets the default renderer set the label text and colors, then sets the icon and tooltip from the
 * type of the node's user object. The four icons are loaded once, in the constructor, from
 * classpath paths the explorer looks up by key.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppEntry;
import com.sonyericsson.sdkme.common.Phone;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws the nodes of the device tree: the phone (or the "not connected" text) at the root, the
 * applications under it and their entries, each with the icon the image table names for it.
 */
final class DeviceTreeCellRenderer extends DefaultTreeCellRenderer {
  private final DeviceExplorer explorer;
  private final ImageIcon notConnectedIcon;
  private final ImageIcon phoneIcon;
  private final ImageIcon midletIcon;
  private final ImageIcon entryIcon;

  public DeviceTreeCellRenderer(DeviceExplorer explorer) {
    this.explorer = explorer;
    notConnectedIcon = icon("disconnect.icon");
    phoneIcon = icon("phone");
    midletIcon = icon("midlet");
    entryIcon = icon("midlet.entrypoint");
  }

  private ImageIcon icon(String key) {
    // The path is resolved through the system class loader.
    return new ImageIcon(ClassLoader.getSystemResource(explorer.getResourcePath(key)));
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    Object node = ((DefaultMutableTreeNode)value).getUserObject();
    // The same renderer draws every row, so the tooltip is cleared before each node sets its own.
    setToolTipText(null);
    if (node instanceof Phone) {
      setIcon(phoneIcon);
    } else if (node instanceof Application) {
      setIcon(midletIcon);
      setToolTipText(explorer.getString("guitool.tree.midletoptions"));
    } else if (node instanceof AppEntry) {
      setIcon(entryIcon);
      setToolTipText(explorer.getString("guitool.tree.midletoptions"));
    } else {
      // Any other user object, such as the not-connected text, gets the disconnect icon.
      setIcon(notConnectedIcon);
    }
    return this;
  }
}
