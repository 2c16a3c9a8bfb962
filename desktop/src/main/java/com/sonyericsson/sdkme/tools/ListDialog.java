/*
 * Modal single-choice picker over AppEntry items, driven through static members. initialize builds
 * the dialog into a static field, and showDialog makes it visible and, once it hides, returns the
 * static selectedItem. The list's selection listener stores each selection in selectedItem and
 * enables Set only while something is selected. Set just hides the dialog, Cancel and closing the
 * window clear the selection first, and a double click presses Set. ListItemRenderer draws each
 * row.
 */
package com.sonyericsson.sdkme.tools;

import com.sonyericsson.sdkme.common.AppEntry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListDialog extends JDialog {
  /**
   * Only one dialog exists at a time; each initialize replaces it, and Cancel and Set hide
   * whatever is stored here.
   */
  private static ListDialog dialog;
  /**
   * Static, so it outlives one showing. It keeps its value until the list fires a change, Cancel
   * or a window close clears it, or setSelectedItem writes it.
   */
  private static AppEntry selectedItem = null;
  private JList list;

  /**
   * Items must be AppEntry instances, since the selection listener and ListItemRenderer both cast
   * them.
   */
  public final static void initialize(Object[] items, String title, String instructions) {
    dialog = new ListDialog(items, title, instructions);
  }

  /**
   * Blocks until the dialog is hidden, because it is modal. Returns null after Cancel or when the
   * window is closed; without initialize it warns and returns whatever selection is held.
   */
  public final static AppEntry showDialog() {
    if (dialog != null) {
      dialog.setVisible(true);
    } else {
      System.err.println("ListDialog requires you to call initialize before calling showDialog.");
    }
    return selectedItem;
  }

  private ListDialog(Object[] items, String title, String instructions) {
    // No owner frame; modal, so setVisible(true) in showDialog blocks until the dialog hides.
    super((Frame)null, title, true);

    // Closing the window chooses nothing, as Cancel does.
    addWindowListener(new WindowAdapter() {
      public final void windowClosing(WindowEvent e) {
        selectedItem = null;
      }
    });

    //Create and initialize the buttons.
    final JButton cancelButton;
    cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        selectedItem = null;
        dialog.setVisible(false);
      }
    });

    final JButton setButton;
    setButton = new JButton("Set");
    setButton.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        // Set only hides the dialog; the selection listener has already stored the chosen entry
        // for showDialog to return.
        dialog.setVisible(false);
      }
    });

    // Disabled until something is selected, so neither a click nor Enter through the default
    // button can confirm an empty choice.
    setButton.setEnabled(false);
    getRootPane().setDefaultButton(setButton);

    //main part of the dialog
    list = new JList(items);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new ListItemRenderer());

    list.addListSelectionListener(new ListSelectionListener() {
      private final JButton okButton = setButton;

      public final void valueChanged(ListSelectionEvent e) {

        // A deselection yields null, which disables Set again.
        selectedItem = (AppEntry)list.getSelectedValue();

        if (getSelectedItem() != null) {
          okButton.setEnabled(true);
        } else {
          okButton.setEnabled(false);
        }
      }
    });

    list.addMouseListener(new MouseAdapter() {
      private final JButton okButton = setButton;

      public final void mouseClicked(MouseEvent e) {
        // A double click acts as pressing Set, going through the same button and its enabled
        // state.
        if (e.getClickCount() == 2) {
          okButton.doClick();
        }
      }
    });

    JScrollPane listScrollPane = new JScrollPane(list);
    // Fixed preferred and minimum size of 250 by 80 pixels for the scrolling list.
    listScrollPane.setPreferredSize(new Dimension(250, 80));
    listScrollPane.setMinimumSize(new Dimension(250, 80));
    listScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel listPane = new JPanel();
    listPane.setLayout(new BoxLayout(listPane, BoxLayout.Y_AXIS));

    JLabel label = new JLabel(instructions);

    label.setLabelFor(list);
    listPane.add(label);
    listPane.add(Box.createRigidArea(new Dimension(0, 5)));
    listPane.add(listScrollPane);
    listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    //bottom button panel
    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
    buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
    buttonPane.add(Box.createHorizontalGlue());
    buttonPane.add(cancelButton);
    buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonPane.add(setButton);

    //put everything together, using the content pane's BorderLayout.
    Container contentPane = getContentPane();
    contentPane.add(listPane, BorderLayout.CENTER);
    contentPane.add(buttonPane, BorderLayout.SOUTH);

    // Sizes the window to its components' preferred sizes before it is first shown.
    pack();
  }

  /**
   * Returns the value just stored, so the call can be used inline.
   */
  static final AppEntry setSelectedItem(AppEntry aSelectedItem) {
    return selectedItem = aSelectedItem;
  }

  static final ListDialog getDialog() {
    return dialog;
  }

  static final JList getList(ListDialog listdialog) {
    return listdialog.list;
  }

  static final AppEntry getSelectedItem() {
    return selectedItem;
  }


}
