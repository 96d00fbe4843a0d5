/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * Only drawImage with a manipulation is called; it draws through MIDP 2.0 Graphics.drawRegion.
 * A manipulation sums FLIP_HORIZONTAL, FLIP_VERTICAL and a counter-clockwise rotation of 90, 180
 * or 270 degrees; the rotation is applied first, then the flip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean mirror = false;
        int rotation = manipulation & 0x1FFF;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            mirror = !mirror;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            // a vertical flip is a horizontal flip turned half a circle
            mirror = !mirror;
            rotation += 180;
        }
        rotation %= 360;
        this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(mirror, rotation), x, y, anchor);
    }

    /**
     * MIDP rotates clockwise after mirroring: flipping after a counter-clockwise turn of r equals
     * mirroring before a clockwise turn of r.
     */
    private static int toTransform(boolean mirror, int ccwRotation) {
        switch (ccwRotation) {
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
