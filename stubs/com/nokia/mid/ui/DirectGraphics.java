/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members this game calls: translucent polygon fills and ARGB4444 pixels, drawn as MIDP
 * images with alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Fills the polygon with an ARGB colour; the alpha byte is honoured. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int alpha = argbColor >>> 24;
        if (alpha == 0 || nPoints < 3) {
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] buf = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, minX + x, minY + y)) {
                    buf[y * w + x] = argbColor;
                }
            }
        }
        draw(buf, minX, minY, w, h);
    }

    /** Blends an ARGB block over the target, inside its clip, as an image with alpha. */
    private void draw(int[] argb, int x, int y, int w, int h) {
        g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Even-odd test of the pixel centre against the polygon. */
    private static boolean inside(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
        boolean in = false;
        double cx = px + 0.5, cy = py + 0.5;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
            if ((yi > cy) != (yj > cy) && cx < (double) (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** Draws 16-bit pixels; only the ARGB4444 format and no manipulation are supported. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_4444_ARGB || manipulation != 0) {
            throw new IllegalArgumentException("format " + format);
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] buf = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? ((p >> 12) & 15) * 17 : 255;
                buf[row * width + col] = (a << 24) | (((p >> 8) & 15) * 17 << 16) | (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
            }
        }
        draw(buf, x, y, width, height);
    }
}
