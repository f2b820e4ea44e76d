// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package
// registry serves: drawPixels for ARGB 8888 pixels, with flips and a half turn,
// drawn as a MIDP RGB image (MicroEmulator 2.0.4's drawRGB ignores alpha and the
// clip, and throws for pixels off the screen).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Copies the ARGB block, flipped as asked, into an RGB image drawn at x, y.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_180 = 180;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(int[] argb, boolean transparency, int offset, int scanlength,
                           int x, int y, int w, int h, int manipulation, int format) {
        if (format != TYPE_INT_8888_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        // Quarter turns, which the Nokia API performs, are ignored here.
        if ((manipulation & 0x1fff) == ROTATE_180) {
            flipX = !flipX;
            flipY = !flipY;
        }
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            int src = offset + (flipY ? h - 1 - row : row) * scanlength;
            for (int col = 0; col < w; col++) {
                rgb[row * w + col] = argb[src + (flipX ? w - 1 - col : col)];
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
