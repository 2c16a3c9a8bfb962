package com.sonyericsson.sdkme.resourcemonitor.gui.view;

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
     * @param graph The view in which the data is plotted.
     * @param figure The figure on which the data is plotted.
     * @param maxValue The maximum value of the rendered graphs.
     * @param minValue The minimum value of the rendered graphs.
     */
    PlotGeometry(final Graph graph, final IFigure figure,
                        final Long maxValue, final Long minValue) {
        // Determine size of GUI components.
        final Dimension size = figure.getSize();
        plotSize = new Dimension(size);

        // The margins are static on Graph and are set only while still zero, from the figure
        // seen at that point. A 500x300 figure gives left and right margins of 50 and a vertical
        // margin of 30. Later resizes keep those margins.
        if (Graph.leftMargin == 0) {
            Graph.leftMargin = plotSize.width / 10;
        }

        if (Graph.rightMargin == 0) {
            Graph.rightMargin = plotSize.width / 10;
        }

        if (Graph.verticalMargin == 0) {
            Graph.verticalMargin = plotSize.height / 10;
        }

        // The plot area is what remains inside the margins; in the example that is 400 by 240.
        plotSize.width -= Graph.leftMargin + Graph.rightMargin;
        plotSize.height -= 2 * Graph.verticalMargin;

        this.maxValue = maxValue;
        this.minValue = minValue;
    }
}
