package com.sonyericsson.sdkme.resourcemonitor.ui.resourceview;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

/**
 * Helper class for loading images.
 */
public class ImageLoader {

    /** Constructor. */
    private ImageLoader() {
    }

    /**
     * Loads the image of an icon from the class path.
     *
     * @return The image, or null if the icon could not be found.
     */
    protected static Image loadImage(final ResourceIcon icon, final Device device) {
        // The stream is closed once SWT has read the image, and a close failure is ignored. A path
        // missing from the class path yields null. The caller must dispose the returned image.
        Image image;
        final InputStream stream = ImageLoader.class.getResourceAsStream(icon.iconPath);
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
