/*
 * Maintains the legend panel beside a category graph and turns user actions on it into view
 * commands. Widget work is not done inside the model callbacks; it is posted with
 * Display.asyncExec to refresher, focus and sample updater runnables that are each given this
 * view. Rows and tooltips read data back through getResourceValues and formatLegend, which search
 * the registered models, while focusResource and setResourceVisible dispatch CategoryViewEvent
 * commands to the view listeners. The two fonts created here belong to this view and are freed in
 * dispose.
 */
package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.a.d.ResourceComparator;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceHistory;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.CategoryViewEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.view.Messages;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Displays an information panel with a legend around the
 * selected category graph(s).
 */
public final class LegendView extends AbstractView {

    /**
     * Optional; while null, log writes nothing.
     */
    private Logger logger;

    /**
     * Bold and plain copies of the scroll panel's font, created in the constructor and released in
     * dispose.
     */
    Font boldFont;
    Font plainFont;

    /** Scroll panel that contains the composite with the actual contents. */
    ScrolledComposite scroll;

    /** The composite in which labels and information is stored. */
    Composite content;

    /**
     * A map between resources and the table rows.
     */
    Map labels = new TreeMap(new ResourceComparator());

    /**
     * The fonts are derived from the scroll panel, so it must be created first; createFont copies
     * the font of the control it is given.
     */
    public LegendView(final Composite parent) {
        super();

        // Create a scrolled container to store the actual legend.
        scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);

        // Load bold font for category information.
        boldFont = ResourceFormats.createFont(SWT.BOLD, scroll);

        plainFont = ResourceFormats.createFont(SWT.NORMAL, scroll);

        // Catch it when the parent control is about to be disposed
        // so that we can remove references to the SWT resources
        // we've allocated.
        parent.addDisposeListener(new LegendDisposeListener(this));
    }

    /**
     * Clears the view listeners through the base class, then frees the fonts, which SWT does not
     * release together with their widgets.
     */
    @Override
    final void dispose() {
        super.dispose();
        boldFont.dispose();
        plainFont.dispose();
    }

    private void refresh() {
        // getDisplay throws on a disposed widget, so disposal is checked first; on a disposed view
        // the refresh is simply dropped.
        if (!scroll.isDisposed()) {
            final Display display = scroll.getDisplay();
            if (display != null) {
                // The legend is rebuilt later on the UI thread, so several events can queue
                // several refreshes.
                display.asyncExec(new LegendRefresher(this));
            }
        }
    }

    /**
     * Events that are neither category nor resource model events fall through both branches and
     * are ignored.
     */
    @Override
    public final void modelChanged(final ModelEvent modelEvent) {
        if (modelEvent instanceof CategoryModelEvent) {
            final CategoryModelEvent categoryEvent = (CategoryModelEvent) modelEvent;

            switch (categoryEvent) {
                case RESOURCE_FOCUSED_SET:
                    final Resource focusedResource = categoryEvent.getResource();
                    if (!scroll.isDisposed()) {
                        final Display display = scroll.getDisplay();
                        if (display != null) {
                            display.asyncExec(new LegendFocusUpdater(this, focusedResource));
                        }
                    }
                    break;
                case RESOURCE_VISIBILITY_CHANGED:
                    // Visibility changes are accepted without any legend work; every other
                    // category event except focus is rejected with IllegalArgumentException.
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled CategoryModelEvent: " + categoryEvent.toString());
            }
        } else if (modelEvent instanceof ResourceModelEvent) {
            final ResourceModelEvent resourceEvent = (ResourceModelEvent) modelEvent;
            final Resource resource = resourceEvent.getResource();

            switch (resourceEvent) {
                case RESOURCE_ADDED:
                case RESOURCE_REMOVED:
                    refresh();
                    break;
                case NEW_SAMPLE:
                    // A sample for a resource that has no row yet means the legend is stale, so a
                    // full refresh is queued ahead of the sample update and runs before it on the
                    // UI thread.
                    if (!labels.containsKey(resource)) {
                        refresh();
                    }
                    if (!scroll.isDisposed()) {
                        final Display display = scroll.getDisplay();
                        if (display != null) {
                            display.asyncExec(new LegendSampleUpdater(this, resource));
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled ResourceModelEvent: " + resourceEvent.toString());
            }
        }
    }

    public final void setLogger(final Logger logger) {
        this.logger = logger;
        // Reports the logger change through the logger just set.
        log("setLogger()", 0);
    }

    private void log(final String message, final int level) {
        if (logger != null) {
            logger.log("Legend: " + message, 0);
        }
    }

    /**
     * A null resource clears the focus; the resource is set on the command immediately before
     * dispatch.
     */
    final void focusResource(final Resource resource) {
        final CategoryViewEvent command = CategoryViewEvent.FOCUS_RESOURCE;
        command.setResource(resource);
        dispatch(command);
    }

    /**
     * The resource and the flag are both placed on the command before it is dispatched, so
     * listeners read them together.
     */
    final void setResourceVisible(final Resource resource,
                                    final boolean visible) {

        final CategoryViewEvent command = CategoryViewEvent.SET_RESOURCE_VISIBLE;
        command.setResource(resource);
        command.setEventData(visible);
        dispatch(command);
    }

    /**
     * Yields the facades of the last CategoryModel the loop meets, or null when no CategoryModel
     * is registered.
     */
    final Map getResourceValues() {
        Map resourceValues = null;

        for (final Model model : (Set<Model>) models) {
            if (model instanceof CategoryModel) {
                final CategoryModel categoryModel = (CategoryModel) model;
                resourceValues = categoryModel.getResourceFacades();
            }
        }

        return resourceValues;
    }

    /**
     * Formats and returns text that describes a resource.
     * It is what is displayed when you move the mouse
     * over a resource.
     *
     * @param resource
     * @return A resource description formatted for display.
     */
    final String formatLegend(final Resource resource) {
        // Uses the last ResourceModel in models. If no info is found, the result is null and the label
        // gets no tooltip.
        String toolTipText = null;

        ResourceHistory resourceInfo = null;
        for (final Model model : (Set<Model>) models) {
            if (model instanceof ResourceModel) {
                final ResourceModel resourceModel = (ResourceModel) model;
                resourceInfo = resourceModel.getResourceHistory(resource);
            }
        }

        if (resourceInfo != null) {
            // The pattern is looked up under Legend.ResourceHistory; its placeholders 0 to 3
            // receive description, latest, maximum and minimum.
            final String resourceInfoFormat = String.format(Messages.getString(LABEL_RESOURCE_INFO_FORMAT));
            final MessageFormat labelFormat = new MessageFormat(resourceInfoFormat);

            // The unit drives formatting: formatValue handles the byte unit specially and
            // otherwise appends the unit through the UnitFormat message.
            final String unit = resource.getUnit();
            toolTipText = labelFormat.format(
                new Object[]{
                                resource.getDescription(),
                                ResourceFormats.formatValue(resourceInfo.getLatestValue(), unit),
                                ResourceFormats.formatValue(resourceInfo.getMaxValue(), unit),
                                ResourceFormats.formatValue(resourceInfo.getMinValue(), unit)
                            });
        }

        return toolTipText;
    }

    private static final String LABEL_RESOURCE_INFO_FORMAT = "Legend.ResourceHistory";
}
