package com.sonyericsson.sdkme.profiler;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog where methods can be included or excluded from a profiling session.
 */
public class FilterDialog extends Dialog {
    /**
     * Null after Cancel, and also when the window is closed without pressing OK, because it is
     * never assigned then.
     */
    List<Integer> result;
    private ResourceBundle resourceBundle;
    Button selectAllButton;
    Button deselectAllButton;
    Button okButton;
    Button cancelButton;
    SDKPlugin sdkPlugin = SDKPlugin.getInstance();

    /**
     * Creates an instance of this class.
     * @param parent
     */
    public FilterDialog(Shell parent) {
        super(parent);
        resourceBundle = sdkPlugin.getStrings();
    }

    /**
     * Opens the dialog.
     * @param methods Map containing method ids and names.
     * @return A list with the methods ids for the methods that were excluded.
     */
    public List<Integer> open(Map<Integer, String> methods) {
        final Shell shell;
        Shell parent = this.getParent();
        int style = SWT.CLOSE | SWT.BORDER | SWT.RESIZE | SWT.TITLE;
        shell = new Shell(parent, style);
        GridLayout mainLayout = new GridLayout(1, false);
        shell.setLayout(mainLayout);
        shell.setText(resourceBundle.getString("devExp.profiling.filterdialogue.title"));
        shell.setImage(sdkPlugin.getImageRegistry().get("midlet.profile"));

        final Tree tree = new Tree(shell, SWT.BORDER | SWT.CHECK);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        tree.addListener(SWT.Selection, new Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event event) {
                // Reacts only to checkbox toggles, not to plain row selection.
                if (event.detail == SWT.CHECK) {
                    TreeItem item = (TreeItem) event.item;
                    boolean checked = item.getChecked();
                    // A toggle cascades down to all descendants, then up through the ancestors so
                    // their checked and grayed states match.
                    checkItems(item, checked);
                    checkPath(item.getParentItem(), checked, false);
                    enableButtons(tree);
                }
            }
        });

        /* Create Buttons */
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(new GridData());
        RowLayout buttonLayout = new RowLayout(SWT.HORIZONTAL);

        buttonComposite.setLayout(buttonLayout);

        okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setText(resourceBundle.getString("devExp.profiling.filterdialogue.ok"));
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The tree is read before dispose, because its items are gone once the shell is
                // disposed.
                result = getUncheckedMethods(tree);
                shell.dispose();
            }
        });

        cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setText(resourceBundle.getString("devExp.profiling.filterdialogue.cancel"));
        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                result = null;
                shell.dispose();
            }
        });
        // Pressing Enter cancels rather than applying the filter.
        shell.setDefaultButton(cancelButton);

        selectAllButton = new Button(buttonComposite, SWT.PUSH);
        selectAllButton.setText(resourceBundle.getString("devExp.profiling.filterdialogue.selectall"));
        selectAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                checkTree(tree, true);
                enableButtons(tree);
            }
        });

        deselectAllButton = new Button(buttonComposite, SWT.PUSH);
        deselectAllButton.setText(resourceBundle.getString("devExp.profiling.filterdialogue.deselectall"));
        deselectAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                checkTree(tree, false);
                enableButtons(tree);
            }
        });

        /* Populate the tree */
        populateTree(tree, methods);
        // Everything starts checked, meaning no method is excluded.
        checkTree(tree, true);

        enableButtons(tree);
        shell.pack();
        // The packed width becomes the minimum width, and the minimum height is 150.
        shell.setMinimumSize(shell.getSize().x, 150);

        shell.open();
        Display display = parent.getDisplay();
        // run the event loop until the dialog is closed
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return result;
    }

    /**
     * Sorts a map of methods.
     * @param methods A Map will the methodID and method name.
     * @return A sorted map of methods with method names as keys and method id's as values.
     */
    static SortedMap<String, Integer> sortMethods(Map<Integer, String> methods) throws IllegalArgumentException {
        SortedMap<String, Integer> sortedMethods = new TreeMap<String, Integer>();

        for (Map.Entry<Integer, String> method : methods.entrySet()) {
            // Names become keys, so two ids sharing a name would collapse into one entry; that
            // case throws. The TreeMap also gives siblings sorted order.
            Integer check = sortedMethods.put(method.getValue(), method.getKey());
            if (check != null) {
                throw new IllegalArgumentException("Duplicate method name: " + method.getValue());
            }
        }

        return sortedMethods;
    }

    /**
     * Inserts map of methods in tree.
     * @param tree Tree to add methods to.
     * @param methods A Map will the methodID and method name.
     */
    static void populateTree(Tree tree, Map<Integer, String> methods) {
        SortedMap<String, Integer> sortedMethods = sortMethods(methods);
        for (Map.Entry<String, Integer> method : sortedMethods.entrySet()) {
            // Names are split at '.' and '('. Only the part up to the first '(' is scanned, so
            // dots inside the arguments never split. Example: "a.b.C.m(Ljava/lang/String;)V" gives
            // the items "a", "b", "C" and the leaf "m(Ljava/lang/String;)V".
            Pattern p = Pattern.compile("[\\.\\(]");
            String fullName = method.getKey();

            int index = 0;
            TreeItem currentItem = null;

            int leftBracketIndex = fullName.indexOf('(');
            if (leftBracketIndex < 0) {
                throw new IllegalArgumentException("method " + fullName + " does not contain '('");
            }
            String shortName = fullName.substring(0, leftBracketIndex + 1);

            Matcher m = p.matcher(shortName);
            while (m.find()) {
                String name;
                if (shortName.charAt(m.start()) == '(') {
                    name = fullName.substring(index, fullName.length());
                    int rightBracketIndex = name.indexOf(')');
                    if (rightBracketIndex < 0) {
                        throw new IllegalArgumentException("method " + fullName + " does not end with ')'");
                    }
                } else {
                    name = fullName.substring(index, m.start());
                }

                if (currentItem != null) {
                    // An existing item with the same text is reused, so methods share their
                    // package and class nodes.
                    TreeItem oldItem = findItem(currentItem.getItems(), name);
                    if (oldItem == null) {
                        TreeItem iItem = new TreeItem(currentItem, SWT.NONE);
                        iItem.setText(name);
                        // Every new item stores the id of the method that created it, including
                        // package and class items. Only leaf ids are ever read back.
                        iItem.setData(method.getValue());
                        currentItem = iItem;
                    } else {
                        currentItem = oldItem;
                    }
                } else {
                    TreeItem oldItem = findItem(tree.getItems(), name);
                    if (oldItem == null) {
                        TreeItem iItem = new TreeItem(tree, SWT.NONE);
                        iItem.setText(name);
                        iItem.setData(method.getValue());
                        currentItem = iItem;
                    } else {
                        currentItem = oldItem;
                    }
                }
                index = m.start() + 1;
            }
        }
    }

    /**
     * Finds a TreeItem by name in a TreeItem array.
     * @param items array containing TreeItems.
     * @param name name of item searched for.
     * @return The searched item, null if not found.
     */
    static TreeItem findItem(TreeItem[] items, String name) {
        TreeItem result = null;
        for (TreeItem item : items) {
            if (item.getText().equals(name)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * In a tree of check boxes, the state of an item has to update
     * all parents states.
     *
     * When an item is checked or unchecked it might not change parent
     * state.
     *
     * Parent item state will change if:
     * 1. One or more childs are unchecked.
     * 2. All childs are checked.
     *
     * @param item The parents TreeItem.
     * @param checked True if the TreeItem is checked.
     * @param grayed True if the TreeItem is grayed.
     */
    static void checkPath(TreeItem item, boolean checked, boolean grayed) {
        if (item == null) {
            return;
        }
        // Once a child differs from checked or is grayed, this item becomes checked and grayed.
        // The grayed flag then makes every higher ancestor checked and grayed without scanning its
        // children. If all children agree, the item takes their state and is not grayed.
        if (!grayed) {
            for (TreeItem child : item.getItems()) {
                if (child.getGrayed() || checked != child.getChecked()) {
                    checked = grayed = true;
                    break;
                }
            }
        } else {
            checked = true;
        }
        item.setChecked(checked);
        item.setGrayed(grayed);
        checkPath(item.getParentItem(), checked, grayed);
    }

    /**
     * Recursively clear or check TreeItems.
     * @param item Topmost TreeItem to start traversing children.
     * @param checked TRUE to check the Item, FALSE to uncheck.
     */
    static void checkItems(TreeItem item, boolean checked) {
        // Grayed is cleared because the whole subtree now has one state.
        item.setGrayed(false);
        item.setChecked(checked);
        for (TreeItem treeItem : item.getItems()) {
            checkItems(treeItem, checked);
        }
    }

    /**
     * Recursively checks or unchecks all items in the tree
     * @param tree
     * @param checked TRUE check state
     */
    static void checkTree(Tree tree, boolean checked) {
        for (TreeItem item : tree.getItems()) {
            checkItems(item, checked);
        }
    }

    /**
     * <p> Runs through the tree of checkboxes and returns an Array of all
     * shallow and unchecked checkboxes. All checked items are ignored.
     * </p>
     * @param items
     * @return unchecked methods id items in List<Integer>
     */
    static List<Integer> getUncheckedMethods(TreeItem[] items) {
        ArrayList<Integer> result = new ArrayList<Integer>();

        for (TreeItem item : items) {
            // Only leaves yield ids; the check state of package and class items is ignored.
            if (item.getItems().length == 0) {
                if (!item.getChecked()) {
                    result.add((Integer) item.getData());
                }
            } else {
                result.addAll(getUncheckedMethods(item.getItems()));
            }
        }

        return result;
    }

    /**
     * <p> Runs through the tree of checkboxes and returns an Array of all
     * shallow and unchecked checkboxes. All checked items are ignored.
     * The list is terminated with a 0.
     * </p>
     * @param tree
     * @return unchecked methods id items in List<Integer>
     */
    static List<Integer> getUncheckedMethods(Tree tree) {
        List<Integer> result = new ArrayList<Integer>();
        result.addAll(getUncheckedMethods(tree.getItems()));
        // The trailing 0 ends the list on the wire, so a result from OK always has at least one
        // element.
        result.add(Integer.valueOf(0));
        return result;
    }

    /**
     * All checked - Is true when all checkboxes are checked.
     * All unchecked - Is true when all checkboxes are unchecked.
     * When both are true the tree is empty.
     * @param tree
     */
    void enableButtons(Tree tree) {
        boolean allChecked = true;
        boolean allUnchecked = true;
        for (TreeItem treeItem : tree.getItems()) {
            if (allChecked) {
                // Only top-level items are inspected. A grayed item stands for mixed descendants,
                // so it counts as neither all checked nor unchecked. With an empty tree both flags
                // stay true and OK is disabled.
                allChecked = treeItem.getChecked() && !treeItem.getGrayed();
            }
            if (allUnchecked) {
                allUnchecked = !treeItem.getChecked();
            }
        }
        okButton.setEnabled(!allUnchecked);
        deselectAllButton.setEnabled(!allUnchecked);
        selectAllButton.setEnabled(!allChecked);
    }
}
