package src;

/**
 * A way off the map, length tiles long from (x, y) along its edge: directions 0 and 1 run
 * horizontally, 2 and 3 vertically.
 */
final class Portal {

    GameCanvas canvas;
    short x;
    short y;
    byte length;
    byte direction;

    Portal(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void draw() {
    }
}
