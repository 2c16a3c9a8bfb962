package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import com.sonyericsson.sdkme.common.Logger;
import com.sonyericsson.sdkme.resourcemonitor.api.Resource;
import com.sonyericsson.sdkme.resourcemonitor.gui.common.ResourceFacade;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.CategoryModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.Model;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ModelEvent;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceHistory;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModel;
import com.sonyericsson.sdkme.resourcemonitor.gui.model.ResourceModelEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Graph view: one line per resource of the category, all on one scale (the category's smallest
 * and largest sample), the newest sample on the right once the history is full. Hidden resources
 * are not drawn; the focused one is drawn thicker. Hovering a line focuses its resource through a
 * view event. The figures are rebuilt on each paint by GraphPaintListener.
 */
public class Graph extends AbstractView {

    /** Margins around the plot area, set from the first plot painted (see PlotGeometry). */
    static int leftMargin;
    static int rightMargin;
    static int verticalMargin;

    /** Line width of a graph, and of the focused one. */
    private static final int LINE_WIDTH = 1;
    private static final int FOCUSED_LINE_WIDTH = 3;

    FigureCanvas canvas;

    /**
     * On the root figure: over the empty plot no resource is focused.
     */
    MouseMotionListener mouseMotionListener = new GraphHoverListener(this, null);

    /**
     * The resources that have a graph, each with the hover listener of its line.
     */
    Map<Resource, GraphHoverListener> graphs = new ConcurrentHashMap<Resource, GraphHoverListener>();

    Logger logger;

    /**
     * Must be called on the UI thread of parent.
     */
    public Graph(Composite parent) {
        canvas = new FigureCanvas(parent, SWT.DOUBLE_BUFFERED);
        canvas.setScrollBarVisibility(FigureCanvas.NEVER);
        canvas.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        canvas.addPaintListener(new GraphPaintListener(this));
        parent.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Graph.this.dispose();
            }
        });
    }

    @Override
    void dispose() {
        super.dispose();
        graphs.clear();
    }

    @Override
    public void modelChanged(ModelEvent modelEvent) {
        if (modelEvent instanceof ResourceModelEvent) {
            ResourceModelEvent resourceModelEvent = (ResourceModelEvent) modelEvent;
            Resource resource = resourceModelEvent.getResource();
            switch (resourceModelEvent) {
            case RESOURCE_ADDED:
            case NEW_SAMPLE:
                if (!graphs.containsKey(resource)) {
                    graphs.put(resource, new GraphHoverListener(this, resource));
                }
                break;
            case RESOURCE_REMOVED:
                graphs.remove(resource);
                break;
            default:
                throw new IllegalArgumentException("Unhandled ResourceModelEvent: " + resourceModelEvent.toString());
            }
            redraw();
        } else if (modelEvent instanceof CategoryModelEvent) {
            redraw();
        }
    }

    public void setLogger(Logger aLogger) {
        this.logger = aLogger;
        log("setLogger()", 0);
    }

    /**
     * Asks for a paint on the UI thread; the paint rebuilds the figures.
     */
    void redraw() {
        if (!canvas.isDisposed()) {
            Display display = canvas.getDisplay();
            display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!canvas.isDisposed()) {
                        canvas.redraw();
                    }
                }
            });
        }
    }

    /**
     * Focus a resource, null for none.
     * @param resource A resource.
     */
    void focusResource(Resource resource) {
        CategoryViewEvent categoryViewEvent = CategoryViewEvent.FOCUS_RESOURCE;
        categoryViewEvent.setResource(resource);
        fireViewEvent(categoryViewEvent);
    }

    /**
     * Returns the first CategoryModel found, or null.
     */
    CategoryModel getCategoryModel() {
        for (Model model : models) {
            if (model instanceof CategoryModel) {
                return (CategoryModel) model;
            }
        }
        return null;
    }

    /**
     * Get the resource history from resource model.
     * @param resource A resource.
     * @return The corresponding resource history, or null.
     */
    ResourceHistory getResourceHistory(Resource resource) {
        for (Model model : models) {
            if (model instanceof ResourceModel) {
                return ((ResourceModel) model).getResourceHistory(resource);
            }
        }
        return null;
    }

    /**
     * Draws the value axis with the largest and smallest value at its ends.
     */
    void drawAxes(IFigure root, CategoryModel categoryModel, PlotGeometry geometry) {
        Rectangle plot = getPlotArea(root, geometry);
        Polyline axes = new Polyline();
        axes.addPoint(plot.getTopLeft());
        axes.addPoint(plot.getBottomLeft());
        axes.addPoint(plot.getBottomRight());
        axes.setForegroundColor(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        root.add(axes);

        if (geometry.maxValue != null) {
            String unit = categoryModel.getUnit();
            addLabel(root, Utils.getValueAndUnit(geometry.maxValue, unit), plot.getTopLeft(), true);
            addLabel(root, Utils.getValueAndUnit(geometry.minValue, unit), plot.getBottomLeft(), false);
        }
    }

    /**
     * Draws a frame around the plot area.
     */
    void drawBorders(IFigure root, CategoryModel categoryModel, PlotGeometry geometry) {
        RectangleFigure border = new RectangleFigure();
        border.setFill(false);
        border.setForegroundColor(canvas.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        root.add(border, getPlotArea(root, geometry));
    }

    /**
     * Draws the line of one resource, if it is visible and has samples.
     */
    void drawGraph(IFigure root, Resource resource, PlotGeometry geometry) {
        CategoryModel categoryModel = getCategoryModel();
        ResourceFacade resourceFacade = categoryModel.getResourceFacade(resource);
        ResourceHistory resourceHistory = getResourceHistory(resource);
        if (resourceFacade == null || !resourceFacade.isGraphVisible() || resourceHistory == null
                || geometry.maxValue == null) {
            return;
        }
        List<Long> samples = resourceHistory.getSamples();
        Rectangle plot = getPlotArea(root, geometry);
        int steps = Math.max(resourceHistory.getCapacity() - 1, 1);
        long range = geometry.maxValue - geometry.minValue;

        PointList points = new PointList();
        for (int i = 0; i < samples.size(); i++) {
            int x = plot.x + (int) ((long) plot.width * i / steps);
            int y;
            if (range == 0) {
                y = plot.y + plot.height / 2;
            } else {
                y = plot.bottom() - (int) ((samples.get(i) - geometry.minValue) * plot.height / range);
            }
            points.addPoint(x, y);
        }

        Polyline line = new Polyline();
        line.setPoints(points);
        line.setTolerance(FOCUSED_LINE_WIDTH);
        line.setLineWidth(resource.equals(categoryModel.getFocusedResource()) ? FOCUSED_LINE_WIDTH
                : LINE_WIDTH);
        line.setForegroundColor(canvas.getDisplay().getSystemColor(
                resourceFacade.getColorEnum().getId()));
        GraphHoverListener hoverListener = graphs.get(resource);
        if (hoverListener != null) {
            line.addMouseMotionListener(hoverListener);
        }
        root.add(line);
    }

    /**
     * The plot area inside the margins, in the root figure's coordinates.
     */
    Rectangle getPlotArea(IFigure root, PlotGeometry geometry) {
        Rectangle bounds = root.getBounds();
        Dimension size = geometry.plotSize;
        return new Rectangle(bounds.x + leftMargin, bounds.y + verticalMargin, size.width, size.height);
    }

    /**
     * A label at the left edge of the plot area, above the given point or below it.
     */
    private void addLabel(IFigure root, String text, Point at, boolean above) {
        Label label = new Label(text);
        label.setFont(canvas.getFont());
        Dimension size = label.getPreferredSize();
        root.add(label, new Rectangle(at.x + 2, above ? at.y - size.height : at.y, size.width,
                size.height));
    }

    private void log(String message, int logLevel) {
        if (logger != null) {
            logger.log("Graph: " + message, logLevel);
        }
    }
}
