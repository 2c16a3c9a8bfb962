package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.Screen;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the emulator toolkit's graphics bridge of the native VM: the screen (image id 0)
 * and the off-screen images the VM creates, by id.
 */
public class GraphicsBridge {
    protected static Screen screen = Screen.getInstance();
    protected static boolean fullScreen = Device.getBooleanProperty("fullScreen", false);
    private static final Map<Integer, BufferedImage> images = new HashMap<>();
    private static int nextId = 1;

    /** Creates an off-screen image for the VM; returns its id. */
    public static synchronized int createImage(int width, int height) {
        images.put(Integer.valueOf(nextId), new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
        return nextId++;
    }

    protected static synchronized BufferedImage getImage(int imageId) {
        return images.get(Integer.valueOf(imageId));
    }

    public static synchronized void cleanBridge() {
        images.clear();
        screen = Screen.getInstance();
    }
}
