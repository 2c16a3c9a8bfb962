package com.sonyericsson.sdkme.profiler;

import com.sonyericsson.sdkme.plugin.SDKPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Creates a FilterDialog where the user can filter out methods from profiling. The dialog
 * is initialised with a {@link FilterDialog#showFilterDialog(Map)} call, like so: <br/>
 * <br/>
 * <code>
 * FilterDialog filterDialog = new FilterDialog(this.getShell());<br/>
 * List excludedMethods = filterDialog.showFilterDialog([methodsList]);
 * </code>
 * 
 * @see #showFilterDialog(Map)
 */
public final class FilterDialog extends Dialog {

	private SDKPlugin plugin = SDKPlugin.getInstance();
	private ResourceBundle strings;
	/**
	 * Package-private so OkSelectionListener can fill it. Closing the window another way leaves it
	 * null on first use, so the caller gets null.
	 */
	List selectedMethods;

	private Button selectAllButton, deselectAllButton, okButton, cancelButton;

	public FilterDialog(Shell parentShell) {
		super(parentShell);
		strings = plugin.getStrings();
	}

	/**
	 * Method to show the FilterDialog.
	 * 
	 * @param methods
	 *            Method name map use to map the method names with the tree indices.
	 * @return A list of the method id's that were left unchecked.
	 */
	public List showFilterDialog(final Map methods) {
		// Create dialog
		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setLayout(new GridLayout(1, false));
		shell.setText(strings.getString("devExp.profiling.filterdialogue.title"));
		shell.setImage(plugin.getImageRegistry().get("midlet.profile"));

		// Create tree
		Tree tree = new Tree(shell, SWT.CHECK | SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Add listener
		tree.addListener(SWT.Selection, new TreeCheckListener(this, tree));


		// Create button row
		Composite panel = new Composite(shell, SWT.NONE);
		panel.setLayoutData(new GridData());
		panel.setLayout(new RowLayout(SWT.HORIZONTAL));

		// Create all action buttons
		okButton = new Button(panel, SWT.PUSH);
		okButton.setText(strings.getString("devExp.profiling.filterdialogue.ok"));
		okButton.addSelectionListener(new OkSelectionListener(this, tree, shell));

		cancelButton = new Button(panel, SWT.PUSH);
		cancelButton.setText(strings.getString("devExp.profiling.filterdialogue.cancel"));
		cancelButton.addSelectionListener(new DialogCloseListener(this, shell));
		// Cancel is the default, so pressing Enter does not apply an exclusion list.
		shell.setDefaultButton(cancelButton);

		selectAllButton = new Button(panel, SWT.PUSH);
		selectAllButton.setText(strings.getString("devExp.profiling.filterdialogue.selectall"));
		selectAllButton.addSelectionListener(new ExpandAllListener(this, tree));

		deselectAllButton = new Button(panel, SWT.PUSH);
		deselectAllButton.setText(strings.getString("devExp.profiling.filterdialogue.deselectall"));
		deselectAllButton.addSelectionListener(new CollapseAllListener(this, tree));

		// Add methods
		buildTree(tree, methods);

		// Select all items
		setAllChecked(tree, true);

		// Initialise buttons
		updateButtons(tree);

		// Open dialog
		shell.pack();
		Point size = shell.getSize();
		// Keeps the packed width but allows the height to shrink to 150 pixels.
		shell.setMinimumSize(size.x, 150);
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, by OK or otherwise.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return selectedMethods;
	}

	private static void buildTree(Tree tree, Map methods) {
		// Keyed by method name, so the tree is built in alphabetical order. Values must be
		// Strings.
		SortedMap treeItems = new TreeMap();

		// Create a set with all elements sorted on method name
		Set entries = methods.entrySet();
		Iterator i = entries.iterator();
		while (i.hasNext()) {
			Map.Entry currEntry = (Map.Entry) i.next();

			if (treeItems.put(currEntry.getValue(), currEntry.getKey()) != null) {
				// Duplicate, we can't handle this
				throw new IllegalArgumentException("Duplicate method name: " + (String) currEntry.getValue());
			}
		}

		// Traverse the sorted set and add methods to the tree
		i = treeItems.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry currEntry = (Map.Entry) i.next();
			// Splits on '.' and '('. For example, "a.B.run()V" yields "a", "B" and then the leaf
			// "run()V", which keeps the full signature.
			Pattern pattern = Pattern.compile("[\\.\\(]"); // looks for either '.' or '('
			int previousStart = 0;
			TreeItem item = null;

			String methodName = (String) currEntry.getKey();
			Matcher m;
			int parenId = methodName.indexOf('(');
			if (parenId < 0) {
				throw new IllegalArgumentException("method " + methodName
						+ " does not contain '('");
			} else {
				// Cutting after the first '(' stops dots inside the parameter list from creating
				// extra levels.
				methodName = methodName.substring(0, parenId + 1);
			}
			m = pattern.matcher(methodName);

			while (m.find()) {
				String part;

				if (methodName.charAt(m.start()) == '(') {
					part = ((String) currEntry.getKey()).substring(previousStart,
							((String) currEntry.getKey()).length());
					if (part.indexOf(')') < 0) {
						throw new IllegalArgumentException("method " + (String) currEntry.getKey()
								+ " does not end with ')'");
					}
				} else {
					part = ((String) currEntry.getKey()).substring(previousStart, m.start());
				}

				if (item != null) {
					// Matching is by text, so methods sharing a package or class prefix merge
					// under one item.
					TreeItem foundItem = findItem(item.getItems(), part);
					if (foundItem == null) {
						item = new TreeItem(item, SWT.NONE);
						item.setText(part);
						// Each item stores the id of the first method that created it. Only leaf
						// ids are ever collected.
						item.setData(currEntry.getValue());
					} else {
						item = foundItem;
					}
				} else {
					TreeItem foundItem = findItem(tree.getItems(), part);
					if (foundItem == null) {
						item = new TreeItem(tree, SWT.NONE);
						item.setText(part);
						item.setData(currEntry.getValue());
					} else {
						item = foundItem;
					}
				}
				previousStart = m.start() + 1;
			}
		}
	}

	/**
	 * Walks an item array to find if a method is present.
	 */
	private static TreeItem findItem(TreeItem[] items, String methodName) {
		TreeItem found = null;
		for (TreeItem currItem : items) {
			if (currItem.getText().equals(methodName)) {
				found = currItem;
				break;
			}
		}
		return found;
	}

	/**
	 * Updates the check state of an item. Grays it out if one of its children differs from it.
	 * 
	 * @param item
	 * @param checked
	 * @param grayed
	 */
	static void updateCheckState(TreeItem item, boolean checked, boolean grayed) {
		// Check y/n and grayed to children
		if (item == null) {
			// We went up to the root
			return;
		}

		// A parent becomes grayed if any child is grayed or differs in check state. Grayed items
		// are always shown checked.
		if (!grayed) {
			// Check if we have children in another state
			for (TreeItem currChild : item.getItems()) {
				if (currChild.getGrayed() || checked != currChild.getChecked()) {
					grayed = true;
					checked = true;
					break;
				}
			}
		} else {
			// Once a child is grayed, every ancestor up to the root is grayed and checked.
			checked = true;
		}

		item.setChecked(checked);
		item.setGrayed(grayed);

		// Go up
		updateCheckState(item.getParentItem(), checked, grayed);
	}

	/**
	 * Sets the check state of the item and all its children.
	 */
	static void setCheckedRecursive(TreeItem item, boolean checked) {
		// We first clear the grayed flag
		item.setGrayed(false);
		item.setChecked(checked);
		for (TreeItem currItem : item.getItems()) {
			setCheckedRecursive(currItem, checked);
		}
	}

	/**
	 * Sets the check state of all items inside the tree.
	 */
	static void setAllChecked(Tree tree, boolean checked) {
		for (TreeItem currItem : tree.getItems()) {
			setCheckedRecursive(currItem, checked);
		}
	}

	/**
	 * Collect all un-checked item id:s from the sub tree.
	 * 
	 * @param items
	 *            starting point
	 * @return A list of the item id:s that were not checked.
	 */
	static List collectUnchecked(TreeItem[] items) {
		List unchecked = new ArrayList();
		for (TreeItem item : items) {
			// Only leaves yield ids. Inner items stand for packages and classes, not methods.
			if (item.getItems().length == 0) {
				// A leaf in the state checked-grayed is considered checked
				if (!item.getChecked()) {
					unchecked.add((Integer) item.getData());
				}
			} else {
				unchecked.addAll(collectUnchecked(item.getItems()));
			}
		}
		return unchecked;
	}

	/**
	 * Updates the Ok, Deselect all, and Select all buttons according to if there are any selections
	 * in the tree.
	 * 
	 * @param tree
	 *            the tree with all the methods to be filtered.
	 */
	final void updateButtons(Tree tree) {
		boolean allChecked = true;
		boolean noneChecked = true;
		// Only top-level items are inspected. A grayed one counts as checked but not as all
		// checked. With no items, OK stays disabled.
		for (TreeItem currItem : tree.getItems()) {
			if (allChecked) {
				allChecked = currItem.getChecked() && !currItem.getGrayed();
			}
			if (noneChecked) {
				noneChecked = !currItem.getChecked();
			}
		}
		okButton.setEnabled(!noneChecked);
		deselectAllButton.setEnabled(!noneChecked);
		selectAllButton.setEnabled(!allChecked);
	}
}
