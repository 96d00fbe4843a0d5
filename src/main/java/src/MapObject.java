package src;

/**
 * A thing on the map standing at (posX, posY): kind 0 is plain (a decoration), kind 1 an
 * EventObject. frame is its frame of the map's object sheet.
 */
class MapObject {

    GameCanvas canvas;
    byte kind;
    short posX;
    short posY;
    short frame;

    MapObject(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Draws the object in world coordinates.
     */
    void update() {
        MapScene map = this.canvas.mapScene;
        this.canvas.drawFrames(map.objectImages, map.objectFrames, this.frame, this.posX, this.posY);
    }
}
