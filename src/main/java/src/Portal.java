package src;

/**
 * A way off the map, length tiles long from the centre (x, y) of its first tile along its edge:
 * directions 0 (up) and 1 (down) run horizontally, 2 (left) and 3 (right) vertically. Walking
 * onto it in its direction takes the party to portal toPortal of map toMap.
 */
final class Portal {

    GameCanvas canvas;
    short x;
    short y;
    byte length;
    byte direction;
    short toMap;
    short toPortal;

    Portal(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Whether the point lies on one of the portal's tiles.
     */
    final boolean contains(int px, int py) {
        int half = this.canvas.mapScene.halfTile;
        int along = (this.length - 1) * this.canvas.mapScene.tileSize;
        int right = this.direction < 2 ? this.x + along : this.x;
        int bottom = this.direction < 2 ? this.y : this.y + along;
        return px >= this.x - half && px < right + half && py >= this.y - half && py < bottom + half;
    }

    /**
     * An arrow on the portal's middle tile; the canvas is already shifted there.
     */
    final void draw() {
        this.canvas.drawDpadIcon(this.direction, this.x, this.y, 3);
    }
}
