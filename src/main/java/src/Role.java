package src;

/**
 * A walker on the map: a party member, a map enemy or a walker of the title story. x and y are
 * its foot point in world pixels; direction is 0 up, 1 down, 2 left, 3 right; stepX and stepY are
 * how far it moved this frame.
 */
final class Role {

    GameCanvas canvas;
    short x;
    short y;
    short z;
    short stepX;
    short stepY;
    byte direction;
    byte dirX;
    byte dirY;
    /**
     * 1 while the role is shown.
     */
    byte active;
    byte cooldown;

    Role(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void setPosition(int x, int z, int y) {
        this.x = (short) x;
        this.z = (short) z;
        this.y = (short) y;
    }

    final void setState(int active) {
        this.active = (byte) active;
    }

    final void setDirection(byte direction) {
        this.direction = direction;
    }

    final void setAnim(byte group, byte frame, byte tick) {
    }

    final void move(byte step, byte dx, byte dy) {
    }

    final void draw() {
    }
}
