package com.sonyericsson.sdkme.resourcemonitor.gui.common;

/**
 * Class that keeps visual presentation data for {@link Resource:s}
 */
public class ResourceFacade {

    /**
     * Stays null until setColor is called.
     */
    ColorEnum color;

    /**
     * Graphs start visible, so a new resource is drawn until hidden.
     */
    boolean graphVisible = true;

    /**
     * Sets the color for drawing graphs
     *
     * @param color
     */
    public void setColor(ColorEnum color) {
        this.color = color;
    }

    /**
     * Gets the color for drawing graphs
     *
     * @return Graph color
     */
    public ColorEnum getColorEnum() {
        return color;
    }

    /**
     * Indicates if the resource's graph is set to visible
     *
     * @return true if graph was set to visible, otherwise false
     */
    public boolean isGraphVisible() {
        return graphVisible;
    }

    /**
     * Sets the resource's graph visible
     *
     * @param visible
     */
    public void setGraphVisible(boolean visible) {
        graphVisible = visible;
    }
}
