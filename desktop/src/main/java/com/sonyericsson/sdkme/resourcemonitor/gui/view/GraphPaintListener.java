package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceHistory;

import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renders the graphs of a category whenever the canvas is painted.
 */
final class GraphPaintListener implements PaintListener {

    private Graph graph;

    GraphPaintListener(final Graph graph) {
        this.graph = graph;
    }

    /**
     * The whole figure tree is rebuilt on every paint and replaces the canvas contents, so nothing
     * is kept between paints.
     */
    public final void paintControl(final PaintEvent e) {
        // Nothing is drawn without a category model.
        CategoryModel categoryModel;
        categoryModel = graph.getCategoryModel();

        if (categoryModel != null) {

            final Panel root = new Panel();
            root.setLayoutManager(new XYLayout());
            // Each new root gets the view's single mouse motion listener.
            root.addMouseMotionListener(graph.mouseMotionListener);

            final Rectangle bounds = graph.canvas.getBounds();
            // SWT and draw2d have separate Rectangle types, so the bounds are copied field by
            // field.
            final org.eclipse.draw2d.geometry.Rectangle figureBounds =
                new org.eclipse.draw2d.geometry.Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
            root.setBounds(figureBounds);

            // The range is category-wide. Maxima 40 and 90 with minima 5 and 12 give 5 to 90 for
            // every graph. Resources without info or extremes are skipped; if none has data, both
            // stay null. PlotGeometry must be built before drawing, since it also sets Graph's
            // static margins.
            Long maxValue = null;
            Long minValue = null;

            // Find the maximum and minimum value, categorywise.
            // (not resourcewise, i.e. we scale all graphs equally).
            for (final Resource resource : categoryModel.getResourceFacades().keySet()) {
                final ResourceHistory resourceInfo = graph.getResourceHistory(resource);

                if (resourceInfo != null) {
                    final Long resourceMax = resourceInfo.getMaxValue();
                    if (resourceMax != null) {
                        if (maxValue != null) {
                            maxValue = Math.max(maxValue, resourceMax);
                        } else {
                            maxValue = resourceMax;
                        }
                    }

                    final Long resourceMin = resourceInfo.getMinValue();
                    if (resourceMin != null) {
                        if (minValue != null) {
                            minValue = Math.min(minValue, resourceMin);
                        } else {
                            minValue = resourceMin;
                        }
                    }
                }
            }

            // Store geometrical data for later use.
            final PlotGeometry geometryData = new PlotGeometry(graph, root, maxValue, minValue);

            // Draw axes, legends and borders.
            graph.drawAxes(root, categoryModel, geometryData);
            graph.drawBorders(root, categoryModel, geometryData);

            // Draw the graph for each resource.
            for (final Resource resource : graph.graphs.keySet()) {
                // This loop runs over the keys of graphs, not over the model resources used for
                // the range.
                graph.drawGraph(root, resource, geometryData);
            }

            // Add figure to the canvas for painting.
            graph.canvas.setContents(root);
        }
    }
}
