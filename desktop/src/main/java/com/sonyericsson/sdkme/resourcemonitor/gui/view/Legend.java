/*
 * Shows a scrollable legend with one row per resource: a checkbox for graph visibility and a label
 * in the resource's color, whose tooltip shows the latest, max and min values. Model events decide
 * what changes: adding or removing a resource, or a sample for a resource with no row, rebuilds
 * every row; a sample refreshes one tooltip; a focus event bolds one row. Hovering a row fires a
 * focus view event, and the checkbox or a label click fires a visibility view event. All widget
 * work is posted to the UI thread with asyncExec, and each posted task first checks that
 * scrolledComposite is not disposed. The row map is shared between the thread that delivers model
 * events and the UI thread.
 */
package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.common.ResourceFacade;
import com.sonyericsson.sdkme.resourcemonitor.gui.common.ResourceNameComparator;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceHistory;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModelEvent;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class Legend extends AbstractView {


	/**
	 * One legend row. Its widgets belong to the resource area that was current when the row was
	 * built, and the row is thrown away on every redraw.
	 */
	class ResourceField {
		Resource resource;
		Composite container;
		Button	displayGraphButton;
		Label	resourceName;

		/**
		 * One mouse track listener is shared by the checkbox and the label, so hovering over
		 * either one fires the same focus event. The checkbox starts from the facade's graph
		 * visibility, because a rebuilt row does not inherit state from the row it replaces.
		 */
		ResourceField(Composite parent, Resource resource, ResourceFacade resourceFacade) {
			this.resource = resource;
			container = new Composite(parent, SWT.NONE);
			container.setLayout(new RowLayout());
			ResourceNameMouseTrackListener mouseListener = new ResourceNameMouseTrackListener(
					resource);
			displayGraphButton = new Button(container, SWT.CHECK);
			displayGraphButton.setSelection(resourceFacade.isGraphVisible());
			displayGraphButton.addSelectionListener(new SelectGraphListener(resource));
			displayGraphButton.addMouseTrackListener(mouseListener);

			resourceName = new Label(container, SWT.NONE);
			resourceName.setText(resource.getName());
			// getResourceInfo returns null when no ResourceModel has a history for the resource,
			// and then the label gets no tooltip text.
			resourceName.setToolTipText(getResourceInfo(resource));
			// The facade's color enum id is used as an SWT system color constant.
			resourceName.setForeground(parent.getDisplay().getSystemColor(
					resourceFacade.getColorEnum().getId()));
			resourceName.addMouseTrackListener(mouseListener);
			resourceName.addMouseListener(new ResourceNameMouseListener(this));
			// Packing sizes the row to its two children before the vertical RowLayout of the
			// resource area places it.
			container.pack();
		}

		Resource getResource() {
			return resource;
		}

		boolean displayGraph() {
			return displayGraphButton.getSelection();
		}

		/**
		 * Children are disposed before their container. The fonts are shared with the other rows
		 * and owned by Legend, so they are not disposed here.
		 */
		void dispose() {
			resourceName.dispose();
			displayGraphButton.dispose();
			container.dispose();
		}

		/**
		 * Only the tooltip depends on the sample values; the name, color and checkbox stay as they
		 * are.
		 */
		void resourceNewSample() {
			resourceName.setToolTipText(getResourceInfo(resource));
		}

		/**
		 * The font is bold only if this row's resource equals the argument, so a null argument
		 * sets every row back to normal. The row is packed again because bold text changes its
		 * width.
		 */
		void setFocus(Resource resource) {
			resourceName.setFont(this.resource.equals(resource) ? fontBold : fontNormal);
			container.pack();
		}

	}


	class ResourceNameMouseListener implements MouseListener {
		private ResourceField resourceField;


		public ResourceNameMouseListener(ResourceField resourceField) {
			this.resourceField = resourceField;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// Not implementing double click.
		}

		@Override
		public void mouseDown(MouseEvent e) {
			// Not implementing mouse down event.
		}

		/**
		 * A click on the name works like a click on the checkbox. Setting the selection from code
		 * does not fire the checkbox's SelectionListener in SWT, so the visibility event is sent
		 * here explicitly.
		 */
		@Override
		public void mouseUp(MouseEvent e) {
			Button button = resourceField.displayGraphButton;
			button.setSelection(!button.getSelection());
			setResourceVisible(resourceField.resource, button.getSelection());
		}
	}


	/**
	 * Entering a row focuses its resource and leaving it sends null, so the focus is cleared
	 * whenever the pointer is outside every row.
	 */
	class ResourceNameMouseTrackListener implements MouseTrackListener {
		Resource resource;


		public ResourceNameMouseTrackListener(Resource resource) {
			this.resource = resource;
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			setFocusResource(resource);
		}

		@Override
		public void mouseExit(MouseEvent e) {
			setFocusResource(null);
		}

		@Override
		public void mouseHover(MouseEvent e) {
			// Not implementing mouse hover event.
		}
	}


	class SelectGraphListener implements SelectionListener {
		Resource resource;


		public SelectGraphListener(Resource resource) {
			this.resource = resource;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// A default selection always asks for the resource to be visible, whatever the
			// checkbox state.
			setResourceVisible(resource, true);
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// The new visibility is read from the widget's own selection. Events from widgets that
			// are not Buttons are ignored.
			if (e.widget instanceof Button) {
				Button button = (Button) e.widget;
				setResourceVisible(resource, button.getSelection());
			}
		}

	}


	ScrolledComposite scrolledComposite;
	Composite resourceArea;
	/**
	 * Key equality and iteration order come from ResourceNameComparator, not from Resource.equals.
	 * The map is synchronized because modelChanged reads it on the delivering thread while redraw
	 * rebuilds it on the UI thread.
	 */
	Map<Resource, ResourceField> resourceFields = Collections.synchronizedMap(
			new TreeMap<Resource, ResourceField>(new ResourceNameComparator()));
	/**
	 * Bold and normal copies of the scrolled composite's font are used by every row's label and
	 * released in dispose.
	 */
	Font fontBold;
	Font fontNormal;
	Logger logger;


	/**
	 * Disposal is tied to the parent, so the fonts are released when the parent goes.
	 */
	public Legend(Composite parent) {
		scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		fontBold = Utils.createFont(SWT.BOLD, scrolledComposite);
		fontNormal = Utils.createFont(SWT.NORMAL, scrolledComposite);
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				Legend.this.dispose();
			}
		});
	}


	@Override
	void dispose() {
		super.dispose();
		fontBold.dispose();
		fontNormal.dispose();
	}


	/**
	 * The whole legend is rebuilt instead of patching single rows. This keeps the rows in the same
	 * order and the same set as the model's current facades.
	 */
	void redraw() {
		if (!scrolledComposite.isDisposed()) {
			Display display = scrolledComposite.getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!scrolledComposite.isDisposed()) {
							// The old area stays the scrolled content until the new area has been
							// set, and is disposed only after that.
							Composite oldResourceArea = resourceArea;
							resourceArea = new Composite(scrolledComposite, SWT.NONE);
							resourceArea.setLayout(new RowLayout(SWT.VERTICAL));
							// Old rows are disposed and the map is emptied before it is filled
							// again. Otherwise entries would point at widgets that were disposed.
							for (ResourceField resourceField : resourceFields.values()) {
								resourceField.dispose();
							}
							resourceFields.clear();
							// The rows follow the comparator's order, whatever the iteration order
							// of the model's map.
							TreeMap<Resource, ResourceFacade> sortedResourceFacades =
									new TreeMap<Resource, ResourceFacade>(
									new ResourceNameComparator());
							// A category removed since this was posted has no model left: no rows.
							Map<Resource, ResourceFacade> resourceFacades = getResourceFacades();
							// getResourceFacades is null when no CategoryModel is attached, and
							// then the legend shows no rows.
							if (resourceFacades != null) {
								sortedResourceFacades.putAll(resourceFacades);
							}

							for (Map.Entry<Resource, ResourceFacade> mapEntry : sortedResourceFacades
									.entrySet()) {
								Resource resource = mapEntry.getKey();
								ResourceField resourceField = new ResourceField(resourceArea, resource,
										mapEntry.getValue());
								resourceFields.put(resource, resourceField);
							}
							// The new area is packed first so the scrolled composite gets its
							// final size when it becomes the content.
							resourceArea.pack();
							scrolledComposite.setContent(resourceArea);
							if (oldResourceArea != null) {
								oldResourceArea.dispose();
							}
						}
					}
				});
			}
		}
	}


	@Override
	public void modelChanged(ModelEvent modelEvent) {

		// Visibility changes need no legend update, because a checkbox takes its state from the
		// facade only when its row is built.
		if (modelEvent instanceof CategoryModelEvent) {
			CategoryModelEvent categoryModelEvent = (CategoryModelEvent) modelEvent;
			switch (categoryModelEvent) {
			case RESOURCE_FOCUSED_SET:
				resourceFocus(categoryModelEvent.getResource());
				break;
			case RESOURCE_VISIBILITY_CHANGED:
				// Do nothing
				break;
			// Any other category event throws, so a new event constant needs a case here.
			default:
				throw new IllegalArgumentException("Unhandled CategoryModelEvent: "
						+ categoryModelEvent.toString());

			}
		} else if (modelEvent instanceof ResourceModelEvent) {
			ResourceModelEvent resourceModelEvent = (ResourceModelEvent) modelEvent;
			Resource resource = resourceModelEvent.getResource();
			switch (resourceModelEvent) {
			// Adding or removing a resource rebuilds every row.
			case RESOURCE_ADDED:
			case RESOURCE_REMOVED:
				redraw();
				break;
			case NEW_SAMPLE:
				// A sample for a resource that has no row triggers a rebuild first. asyncExec runs
				// tasks in the order they were posted, so the tooltip update below finds the new
				// row.
				if (!resourceFields.containsKey(resource)) {
					redraw();
				}
				resourceNewSample(resource);
				break;
			default:
				throw new IllegalArgumentException("Unhandled ResourceModelEvent: "
						+ resourceModelEvent.toString());
			}
		}
	}


	/**
	 * The call is logged at level 0 once the logger is set, so the message is never dropped
	 * because of a missing logger.
	 */
	public void setLogger(Logger aLogger) {
		this.logger = aLogger;
		log("setLogger()", 0);
	}


	/**
	 * Set focus to a specified resource.
	 * @param resource A resource.
	 */
	void setFocusResource(Resource resource) {
		// A null resource means that no resource has focus.
		CategoryViewEvent categoryViewEvent = CategoryViewEvent.FOCUS_RESOURCE;
		categoryViewEvent.setResource(resource);
		fireViewEvent(categoryViewEvent);
	}


	/**
	 * Set resource visible or not visible.
	 * @param resource A resource.
	 * @param visible The visibility.
	 */
	void setResourceVisible(Resource resource, boolean visible) {
		// The event carries the resource, and its event data holds the visibility as a Boolean.
		CategoryViewEvent categoryViewEvent = CategoryViewEvent.SET_RESOURCE_VISIBLE;
		categoryViewEvent.setResource(resource);
		categoryViewEvent.setEventData(visible);
		fireViewEvent(categoryViewEvent);
	}


	/**
	 * Get resource facades from category model.
	 * @return Resource facades.
	 */
	Map<Resource, ResourceFacade> getResourceFacades() {
		Map<Resource, ResourceFacade> resourceFacades = null;
		// If more than one CategoryModel is attached, the last one in models wins; with none the
		// result is null.
		for (Model model : models) {
			if (model instanceof CategoryModel) {
				CategoryModel categoryModel = (CategoryModel) model;
				resourceFacades = categoryModel.getResourceFacades();
			}
		}

		return resourceFacades;
	}


	/**
	 * Get currently focused resource from category model.
	 * @return Currently focused resource or null if none.
	 */
	Resource getFocusedResource() {
		Resource focusedResource = null;
		// Like getResourceFacades, this returns the value from the last CategoryModel, or null
		// when there is none.
		for (Model model : models) {
			if (model instanceof CategoryModel) {
				CategoryModel categoryModel = (CategoryModel) model;
				focusedResource = categoryModel.getFocusedResource();
			}
		}

		return focusedResource;
	}


	/**
	 * Get the resource facade entry from Category model.
	 * @param resource A resource.
	 * @return The corresponding resource facade.
	 */
	ResourceFacade getResourceFacade(Resource resource) {
		ResourceFacade resourceFacade = null;
		// This returns null when no CategoryModel is attached or the model has no facade for the
		// resource.
		for (Model model : models) {
			if (model instanceof CategoryModel) {
				CategoryModel categoryModel = (CategoryModel) model;
				resourceFacade = categoryModel.getResourceFacade(resource);
			}
		}

		return resourceFacade;
	}


	/**
	 * Get the resource history from resource model.
	 * @param resource A resource.
	 * @return The corresponding resource history.
	 */
	ResourceHistory getResourceHistory(Resource resource) {
		ResourceHistory resourceHistory = null;
		// The last ResourceModel wins; the result is null when there is none.
		for (Model model : models) {
			if (model instanceof ResourceModel) {
				ResourceModel resourceModel = (ResourceModel) model;
				resourceHistory = resourceModel.getResourceHistory(resource);
			}
		}

		return resourceHistory;
	}


	/**
	 * @param resource A resource.
	 */
	void resourceNewSample(Resource resource) {
		// The row is looked up on the UI thread, when the task runs. A resource that has no row by
		// then is ignored.
		if (!scrolledComposite.isDisposed()) {
			Display display = scrolledComposite.getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!scrolledComposite.isDisposed()) {
							ResourceField resourceField = resourceFields.get(resource);
							if (resourceField != null) {
								resourceField.resourceNewSample();
							}
						}
					}
				});
			}
		}
	}


	/**
	 * @param resource A resource.
	 */
	void resourceFocus(Resource resource) {
		// Every row gets the focused resource, so the old bold row goes back to normal while the
		// new one turns bold. The area is then packed again for the changed widths.
		if (!scrolledComposite.isDisposed()) {
			Display display = scrolledComposite.getDisplay();
			if (display != null) {
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!scrolledComposite.isDisposed()) {
							for (ResourceField resourceField : resourceFields.values()) {
								resourceField.setFocus(resource);
							}
							resourceArea.pack();
						}
					}
				});
			}
		}
	}


	/**
	 * Get resource info text.
	 * @param resource A resource.
	 * @return The resource info text.
	 */
	String getResourceInfo(Resource resource) {
		// The result is null when there is no history. The arguments fill the pattern as {0}
		// description, {1} latest, {2} max and {3} min, each value formatted with the resource's
		// unit.
		String result = null;
		ResourceHistory resourceHistory = getResourceHistory(resource);
		if (resourceHistory != null) {
			// String.format with no arguments only resolves %-sequences in the pattern before
			// MessageFormat parses it.
			String formatString = String.format(Messages.getString("Legend.ResourceInfo"));
			MessageFormat formatter = new MessageFormat(formatString);
			String unit = resource.getUnit();
			Object[] messageArguments = {resource.getDescription(),
									Utils.getValueAndUnit(resourceHistory.getLatestValue(), unit),
									Utils.getValueAndUnit(resourceHistory.getMaxValue(), unit),
									Utils.getValueAndUnit(resourceHistory.getMinValue(), unit)
			};

			result = formatter.format(messageArguments);
		}
		return result;
	}


	/**
	 * Messages are dropped until setLogger is called, and each one is prefixed with "Legend: ".
	 */
	private void log(String message, int logLevel) {
		if (logger != null) {
			logger.log("Legend: " + message, logLevel);
		}
	}

}
