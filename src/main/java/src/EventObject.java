package src;

/**
 * A map object that belongs to an event; state 1 marks it for the player.
 */
final class EventObject extends MapObject {

    byte state;

    EventObject(GameCanvas canvas) {
        super(canvas);
        this.kind = 1;
    }
}
