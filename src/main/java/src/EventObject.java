package src;

/**
 * A person on the map with a script: talking to it runs script of the map's scripts. flag is
 * its event's bit in MapScene.eventFlags of the map, -1 for none; state is 1 while that event is
 * still to do, which marks the person.
 */
final class EventObject extends MapObject {

    byte state;
    short script;
    byte flag;

    EventObject(GameCanvas canvas) {
        super(canvas);
        this.kind = 1;
    }

    /**
     * Sets state from the map's event flags.
     */
    final void refresh() {
        MapScene map = this.canvas.mapScene;
        this.state = (byte) (this.flag > -1 && (map.eventFlags[map.mapId] & 1 << this.flag) == 0 ? 1 : 0);
    }
}
