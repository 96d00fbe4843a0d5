package src;

/**
 * A thing on the map at (posX, posY): kind 0 is plain, kind 1 an EventObject.
 */
class MapObject {

    GameCanvas canvas;
    byte kind;
    short posX;
    short posY;

    MapObject(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Draws the object and steps its animation.
     */
    void update() {
    }
}
