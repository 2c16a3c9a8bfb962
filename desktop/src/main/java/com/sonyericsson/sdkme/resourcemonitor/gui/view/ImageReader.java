package com.sonyericsson.sdkme.resourcemonitor.gui.view;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

/**
 * Helper class for loading images.
 */
public class ImageReader {

    /**
     * Icons bundled with the resource monitor.
     */
    public enum ImageId {

        /**
         * The path is absolute on the class path and is read by ImageReader.
         */
        RESOURCE_MONITOR_ICON("/com/sonyericsson/sdkme/resourcemonitor/resources/resourcemonitor_16.gif");

        final String iconPath;

        ImageId(final String iconPath) {
            this.iconPath = iconPath;
        }
    }

    /** Constructor. */
    private ImageReader() {
    }

    /**
     * Loads the image of an icon from the class path.
     *
     * @return The image, or null if the icon could not be found.
     */
    public static Image getImage(final ImageId icon, final Device device) {
        // The stream is closed once SWT has read the image, and a close failure is ignored. A path
        // missing from the class path yields null. The caller must dispose the returned image.
        Image image;
        final InputStream stream = ImageReader.class.getResourceAsStream(icon.iconPath);
        if (stream != null) {
            image = new Image(device, stream);
            try {
                stream.close();
            } catch (final IOException e) {
                // Ignore.
            }
        } else {
            image = null;
        }

        return image;
    }
}
