// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package
// registry serves: only the call the game makes, built on plain MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Graphics in a DirectGraphics.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
