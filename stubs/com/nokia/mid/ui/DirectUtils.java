/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. Only the member the
 * game calls: a DirectGraphics that draws through the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
