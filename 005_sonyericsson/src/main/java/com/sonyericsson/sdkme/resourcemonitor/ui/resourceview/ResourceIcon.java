package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

/**
 * Icons bundled with the resource monitor.
 */
public enum ResourceIcon {

    /**
     * The path is absolute on the class path and is read by ImageLoader.
     */
    RESOURCE_MONITOR_ICON("/com/sonyericsson/sdkme/resourcemonitor/resources/resourcemonitor_16.gif");

    final String iconPath;

    ResourceIcon(final String iconPath) {
        this.iconPath = iconPath;
    }
}
