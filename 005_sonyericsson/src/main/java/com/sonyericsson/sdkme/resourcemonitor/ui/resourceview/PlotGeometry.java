package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * An internal data storage class used to keep track of the dimensions
 * of the plot area.
 */
final class PlotGeometry {

    /** Area where the graphs are plotted. */
    Dimension plotSize;

    /** Minimum value of the graph. */
    Long minValue;

    /** Maximum value of the graph. */
    Long maxValue;

    /**
     * Creates a new data object that stores information about the geometry of
     * the view.
     *
     * @param graphView The view in which the data is plotted.
     * @param figure The figure on which the data is plotted.
     * @param maxValue The maximum value of the rendered graphs.
     * @param minValue The minimum value of the rendered graphs.
     */
    PlotGeometry(final GraphView graphView, final IFigure figure,
                        final Long maxValue, final Long minValue) {
        // Determine size of GUI components.
        final Dimension size = figure.getSize();
        plotSize = new Dimension(size);

        // The margins are static on GraphView and are set only while still zero, from the figure
        // seen at that point. A 500x300 figure gives left and right margins of 50 and a vertical
        // margin of 30. Later resizes keep those margins.
        if (GraphView.leftMargin == 0) {
            GraphView.leftMargin = plotSize.width / 10;
        }

        if (GraphView.rightMargin == 0) {
            GraphView.rightMargin = plotSize.width / 10;
        }

        if (GraphView.verticalMargin == 0) {
            GraphView.verticalMargin = plotSize.height / 10;
        }

        // The plot area is what remains inside the margins; in the example that is 400 by 240.
        plotSize.width -= GraphView.leftMargin + GraphView.rightMargin;
        plotSize.height -= 2 * GraphView.verticalMargin;

        this.maxValue = maxValue;
        this.minValue = minValue;
    }
}
