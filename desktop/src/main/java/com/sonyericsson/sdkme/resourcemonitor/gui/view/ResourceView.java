/*
 * Builds the main window: a tab folder that fills the shell above a row of Freeze/Restart and
 * Clear buttons. The constructor does this with syncExec, so the widgets exist once it returns.
 * Layout model events for added or removed categories become CREATE_CATEGORY and REMOVE_CATEGORY
 * view events. On removal the view also disposes the first tab whose text equals the category,
 * together with its control. The buttons fire view events that pause or resume receiving samples
 * and that clear the sample history.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.LayoutModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Resource View is the main GUI window.
 */
public class ResourceView extends AbstractView {


	/**
	 * The width and height are hints for the tab folder, so shell.pack opens the window with a tab
	 * area of 640 by 480. The minimum sizes limit how far the user can shrink the shell.
	 */
	private static final int DEFAULT_WIDTH = 640;
	private static final int DEFAULT_HEIGHT = 480;
	private static final int MINIMUN_WIDTH = 320;
	private static final int MINIMUN_HEIGHT = 240;

	/**
	 * receiveSamples is true while the button reads Freeze, and it flips on each press.
	 */
	boolean receiveSamples;
	CTabFolder tabFolder;
	Button pauseButton;
	Button clearButton;
	Logger logger;


	public ResourceView(Shell shell) {
		// syncExec blocks until the shell is built and opened, so tabFolder and the buttons are
		// set before any model event arrives through modelChanged.
		shell.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				Display.setAppName(Messages.getString("ResourceView.Title"));

				GridLayout gridLayout = new GridLayout();
				shell.setLayout(gridLayout);

				shell.setText(Messages.getString("ResourceView.Title"));
				shell.setImage(ImageReader.getImage(ImageReader.ImageId.RESOURCE_MONITOR_ICON, shell
						.getDisplay()));
				// Disposing the shell also releases the view.
				shell.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						// Release resources.
						ResourceView.this.dispose();
					};
				});

				// Tabs (Categories)
				tabFolder = new CTabFolder(shell, SWT.BORDER);
				// Close buttons are hidden on unselected tabs, and setSimple(false) selects the
				// curved tab style.
				tabFolder.setUnselectedCloseVisible(false);
				tabFolder.setSimple(false);

				// Bottom buttons
				Composite buttonComp = new Composite(shell, SWT.NONE);
				buttonComp.setLayout(new RowLayout());

				// Freeze/Restart button
				pauseButton = new Button(buttonComp, SWT.CENTER);
				pauseButton.setText(Messages.getString("ResourceView.FreezeButton.Text"));
				receiveSamples = true;
				pauseButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// On resume the history clear event is fired before the enable event, so
						// sampling restarts with an empty history.
						receiveSamples = !receiveSamples;
						String buttonText = receiveSamples ? Messages
								.getString("ResourceView.FreezeButton.Text") : Messages
								.getString("ResourceView.RestartButton.Text");
						pauseButton.setText(buttonText);
						if (receiveSamples) {
							clearSampleHistory();
						}
						enableReceiveSamples(receiveSamples);
					}
				});

				// Clear button
				clearButton = new Button(buttonComp, SWT.CENTER);
				clearButton.setText(Messages.getString("ResourceView.ClearButton.Text"));
				clearButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						clearSampleHistory();
					}
				});

				// Layout data
				GridData tabFolderGridData = new GridData(SWT.FILL, SWT.FILL, true,
						true);
				// The tab folder takes all extra space in both directions, while the button row
				// keeps its natural height at the top left.
				tabFolderGridData.widthHint = DEFAULT_WIDTH;
				tabFolderGridData.heightHint = DEFAULT_HEIGHT;
				GridData buttonCompositeGridData = new GridData(SWT.BEGINNING,
						SWT.BEGINNING, true, false);

				tabFolder.setLayoutData(tabFolderGridData);
				buttonComp.setLayoutData(buttonCompositeGridData);

				// The shell is packed and opened inside the same UI-thread task, after all layout
				// data is set.
				shell.setMinimumSize(MINIMUN_WIDTH, MINIMUN_HEIGHT);
				shell.pack();
				shell.open();
			}
		});
	}


	@Override
	public void modelChanged(ModelEvent modelEvent) {
		if (modelEvent instanceof LayoutModelEvent) {
			LayoutModelEvent layoutModelEvent = (LayoutModelEvent) modelEvent;
			// Only layout events are handled; other events are ignored, and any other layout
			// constant throws.
			switch (layoutModelEvent) {
			case CATEGORY_ADDED:
				createCategory(layoutModelEvent.getResource());
				break;
			case CATEGORY_REMOVED:
				removeCategory(layoutModelEvent.getResource());
				break;
			default:
				throw new IllegalArgumentException("Unhandled LayoutModelEvent: "
						+ layoutModelEvent.toString());
			}
		}
	}


	public void setLogger(Logger aLogger) {
		this.logger = aLogger;
		log("setLogger()", 0);
	}


	/**
	 * @return the tabFolder
	 */
	public CTabFolder getTabFolder() {
		return tabFolder;
	}


	/**
	 * Create a category tab.
	 * @param resource A resource.
	 */
	void createCategory(Resource resource) {
		// No tab is built here. The method only fires CREATE_CATEGORY with the resource that names
		// the category.
		log("createCategory() " + resource, 0);
		ResourceViewEvent createCategoryEvent = ResourceViewEvent.CREATE_CATEGORY;
		createCategoryEvent.setResource(resource);
		fireViewEvent(createCategoryEvent);
	}


	/**
	 * Remove a category tab.
	 * @param resource A resource.
	 */
	void removeCategory(Resource resource) {
		log("removeCategory() " + resource, 0);
		// The view event is fired before the tab is disposed.
		ResourceViewEvent removeCategoryEvent = ResourceViewEvent.REMOVE_CATEGORY;
		removeCategoryEvent.setResource(resource);
		fireViewEvent(removeCategoryEvent);
		// The category's tab and its graph and legend go too (the first tab of that name is the
		// oldest).
		final String category = resource.getCategory();
		if (!tabFolder.isDisposed()) {
			// syncExec makes the tab and its control gone by the time removeCategory returns.
			// break stops after the first match, so other tabs with the same text stay.
			tabFolder.getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					for (CTabItem tabItem : tabFolder.getItems()) {
						if (category.equals(tabItem.getText())) {
							Control control = tabItem.getControl();
							tabItem.dispose();
							control.dispose();
							break;
						}
					}
				}
			});
		}
	}


	/**
	 * Enable receiving resource monitor samples.
	 * @param enable True to receive samples, false to ignore them.
	 */
	void enableReceiveSamples(boolean enable) {
		// The event data holds the flag as a Boolean.
		ResourceViewEvent enableEvent = ResourceViewEvent.ENABLE_RECEIVE_SAMPLE_EVENTS;
		enableEvent.setEventData(enable);
		fireViewEvent(enableEvent);
	}


	/**
	 * Clear the sample history.
	 */
	void clearSampleHistory() {
		fireViewEvent(ResourceViewEvent.CLEAR_SAMPLE_HISTORY);
	}


	/**
	 * Messages are dropped until setLogger is called, and each one is prefixed with "ResourceView:
	 * ".
	 */
	private void log(String message, int logLevel) {
		if (logger != null) {
			logger.log("ResourceView: " + message, logLevel);
		}
	}

}
