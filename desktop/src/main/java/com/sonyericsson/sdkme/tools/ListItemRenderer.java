package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppEntry;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders each entry as "application - entry (ID: jar-id)", for example "Game - Main (ID:
 * game.jar-1)". Every value must be an AppEntry.
 */
final class ListItemRenderer extends JLabel implements ListCellRenderer {
  //This is the only method defined by ListCellRenderer.
  //We just reconfigure the Jlabel each time we're called.

  public final Component getListCellRendererComponent(JList list,
                                                Object value,   //value to display
                                                int index,      //cell index
                                                boolean isSelected, //is the cell selected
                                                boolean cellHasFocus) { //the list and the cell have the focus

    AppEntry appEntry = (AppEntry)value;
    Application app = appEntry.getApplication();
    StringBuffer str = new StringBuffer();
    str.append(app.toString()).append(" - ");
    str.append(appEntry.toString());

		str.append(" (ID: ").append(app.getJarName()).append("-").append(appEntry.getId()).append(")");

		setText(str.toString());

    if (isSelected) {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    } else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }
    setEnabled(list.isEnabled());
    setFont(list.getFont());
    // Opaque, so the background colors set above are actually painted.
    setOpaque(true);
    return this;
  }
}
