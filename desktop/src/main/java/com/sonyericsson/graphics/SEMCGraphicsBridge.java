package com.sonyericsson.graphics;

import com.sun.kvem.midp.GraphicsBridge;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class SEMCGraphicsBridge extends GraphicsBridge
{
	/**
	 * When we clip against the screen image, we need to do certain actions
	 * differently than on a normal image.
	 *
	 * @param context
	 *            unused
	 * @param imageData
	 *            unused
	 * @param clip
	 *            clip rectangle (x, y, width, height), or null
	 * @param imageId
	 *            target image ID, 0 for the screen
	 * @param rgbData
	 *            pixels to draw
	 * @param offset
	 *            offset into pixels
	 * @param scanlength
	 *            length of a scanline in pixels
	 * @param x
	 *            x-position
	 * @param y
	 *            y-position
	 * @param width
	 *            width to draw
	 * @param height
	 *            height to draw
	 */
	public static void drawRGB(int context, int imageData, short[] clip, int imageId, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
	{
		BufferedImage image = null;

		// Image ID 0 is the device face image, not a plain image.
		if (imageId == 0)
		{
			image = screen.getFaceImage();
		}
		else
		{
			image = getImage(imageId);
		}
		// If no image is found, nothing is drawn.
		if (image == null)
			return;

		Rectangle displayBounds = null;
		short boundsX = 0;
		short boundsY = 0;

		// Bound drawing to the display area within the device face
		if (imageId == 0 && !fullScreen)
		{
			// In windowed mode, x, y and the clip are relative to the display area. This origin is
			// added only after all clipping against the clip rectangle.
			displayBounds = screen.getDisplayBoundsInFaceInPixels();
			boundsX = ((short) displayBounds.getX());
			boundsY = ((short) displayBounds.getY());
		}

		short cX = 0;
		short cY = 0;
		short cW = 0;
		short cH = 0;
		if (clip == null)
		{
			if (imageId == 0 && !fullScreen)
			{
				// Clip against the display area when fullScreen
				// is false
				cX = 0;
				cY = 0;
				cW = ((short) displayBounds.getWidth());
				cH = ((short) displayBounds.getHeight());
			}
			else
			{
				// Use full image/screen bounds as clip
				cX = 0;
				cY = 0;
				cW = ((short) image.getWidth());
				cH = ((short) image.getHeight());
			}
		}
		else
		{
			// Use specified clip
			cX = clip[0];
			cY = clip[1];
			cW = clip[2];
			cH = clip[3];
			// A negative clip origin shrinks the clip by the same amount. For example, x = -3 with
			// width 10 becomes x = 0 with width 7.
			if (cX < 0)
			{
				cW += cX;
				cX = 0;
			}
			if (cY < 0)
			{
				cH += cY;
				cY = 0;
			}
		}

		int clippedOffset = offset;
		int clippedX = x;
		int clippedY = y;
		int clippedWidth = width;
		int clippedHeight = height;

		// Pixels left of the clip are skipped in rgbData by moving the offset. For example, x = 2
		// with cX = 5 skips 3 pixels.
		if (x < cX)
		{
			clippedOffset += (cX - x);
			clippedWidth -= (cX - x);
			clippedX = cX;
		}
		if (y < cY)
		{
			// Each row skipped above the clip moves the offset by one full scanline.
			clippedOffset += (cY - y) * scanlength;
			clippedHeight -= (cY - y);
			clippedY = cY;
		}
		if (clippedWidth <= 0 || clippedHeight <= 0)
		{
			// Drawing outside of clip region, exit
			return;
		}

		// Trimming the right or bottom edge leaves the start pixel unchanged, so the offset stays
		// as it is.
		if (clippedX + clippedWidth > cX + cW)
		{
			clippedWidth = cX + cW - clippedX;
		}
		if (clippedY + clippedHeight > cY + cH)
		{
			clippedHeight = cY + cH - clippedY;
		}

		// Translate into face image coordinates
		clippedX = clippedX + boundsX;
		clippedY = clippedY + boundsY;

		// After translation, the rectangle is trimmed again against the face image so that setRGB
		// is never given pixels outside it.
		if (clippedX + clippedWidth > image.getWidth())
		{
			clippedWidth = image.getWidth() - clippedX;
		}
		if (clippedY + clippedHeight > image.getHeight())
		{
			clippedHeight = image.getHeight() - clippedY;
		}
		if (clippedWidth <= 0 || clippedHeight <= 0)
		{
			// Drawing outside of face image, exit
			return;
		}

		// Finally we can draw the clipped image
		image.setRGB(clippedX, clippedY, clippedWidth, clippedHeight, rgbData, clippedOffset, scanlength);
	}

	/**
	 * Gets the RGB for a part of an image.
	 *
	 * @param imageId
	 *            target image ID, 0 for the screen
	 * @param scanlength
	 *            length of a scanline in pixels
	 * @param x
	 *            Starting x-position
	 * @param y
	 *            Starting y-position
	 * @param width
	 *            Width of taken rectangle
	 * @param height
	 *            Height of taken rectangle
	 * @return a new rgb array
	 */
	public static int[] getRGB(int imageId, int scanlength, int x, int y, int width, int height)
	{
		BufferedImage image = null;
		int[] screenImg = null;

		// Special handling for fetching data from screen image
		if (imageId == 0)
		{
			image = screen.getFaceImage();
			if (!fullScreen)
			{
				// Adjust bounds to the display area within the device face
				Rectangle displayBoundsInFace = screen.getDisplayBoundsInFaceInPixels();
				// The buffer is sized for the height as requested, before it is trimmed to the
				// visible display area.
				screenImg = new int[height * Math.abs(scanlength)];
				int visibleWidth = displayBoundsInFace.width - x;
				int visibleHeight = displayBoundsInFace.height - y;
				if(width > visibleWidth)
					width = visibleWidth;
				if(height > visibleHeight)
					height = visibleHeight;
				// The translation happens after trimming, because the visible size is measured in
				// display-relative coordinates.
				x = x + displayBoundsInFace.x;
				y = y + displayBoundsInFace.y;
			}
		}
		else
		{
			image = getImage(imageId);
		}
		int offset = 0;
		// A negative scanlength writes rows bottom-up, so the start is placed in the last row. For
		// example, height 4, scanlength -10 and width 10 give offset 30.
		if (scanlength < 0)
		{
			if (screenImg == null)
				screenImg = new int[height * Math.abs(scanlength)];
			offset = screenImg.length - width;
		}
		return image.getRGB(x, y, width, height, screenImg, offset, scanlength);
	}
}
