package com.sun.kvem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the emulator toolkit's screen: the device face image (default_image) with the
 * display drawn into it at screen.x/y + screenPaintableRegion.x/y/width/height, filled with
 * screenBGColor.
 */
public class Screen {
    private static Screen instance;
    private final BufferedImage face;
    private final Rectangle display;
    private final Map<String, String> iconStates = new HashMap<>();

    public static synchronized Screen getInstance() {
        if (instance == null) {
            instance = new Screen();
        }
        return instance;
    }

    private Screen() {
        int sx = Device.getIntegerProperty(Device.FACE_X, 0);
        int sy = Device.getIntegerProperty(Device.FACE_Y, 0);
        int sw = Device.getIntegerProperty(Device.FACE_WIDTH, 176);
        int sh = Device.getIntegerProperty(Device.FACE_HEIGHT, 220);
        display = new Rectangle(sx + Device.getIntegerProperty(Device.DISPLAY_X, 0),
                sy + Device.getIntegerProperty(Device.DISPLAY_Y, 0),
                Device.getIntegerProperty(Device.DISPLAY_WIDTH, sw),
                Device.getIntegerProperty(Device.DISPLAY_HEIGHT, sh));
        BufferedImage image = null;
        URL url = Device.getResource(Device.BASE_IMAGE);
        if (url != null) {
            try {
                image = ImageIO.read(url);
            } catch (IOException e) {
                image = null;
            }
        }
        int w = image == null ? sx + sw : image.getWidth();
        int h = image == null ? sy + sh : image.getHeight();
        face = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = face.createGraphics();
        if (image != null) {
            g.drawImage(image, 0, 0, null);
        }
        g.setColor(new Color(Device.getIntegerProperty(Device.BACKGROUND_COLOR, 0xffffff)));
        g.fill(display);
        g.dispose();
    }

    public BufferedImage getFaceImage() {
        return face;
    }

    public Rectangle getDisplayBoundsInFaceInPixels() {
        return new Rectangle(display);
    }

    public void setIconState(String icon, String state) {
        iconStates.put(icon, state);
    }

    /** Drops the screen; the next run reads the device again. */
    public void clean() {
        synchronized (Screen.class) {
            instance = null;
        }
    }
}
