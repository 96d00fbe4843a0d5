package src;

/**
 * A walker on the map: a party member or a walker of the title story. x and y are its foot
 * point in world pixels; direction is 0 up, 1 down, 2 left, 3 right, and (dirX, dirY) the same
 * as a step; stepX and stepY are how far it moved this frame. sprite picks its frames of the
 * map's object sheet: sprite * 8 + direction * 2, plus 1 on every other step.
 */
final class Role {

    static final byte SPEED = 4;
    GameCanvas canvas;
    short x;
    short y;
    short z;
    short stepX;
    short stepY;
    byte direction = 1;
    byte dirX;
    byte dirY = 1;
    /**
     * 1 while the role is shown.
     */
    byte active;
    byte cooldown;
    byte sprite;
    byte layer;
    private byte walkFrame;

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
        this.dirX = (byte) (direction == 2 ? -1 : direction == 3 ? 1 : 0);
        this.dirY = (byte) (direction == 0 ? -1 : direction == 1 ? 1 : 0);
    }

    /**
     * Turns to the direction and shows the step frame.
     */
    final void setAnim(byte direction, byte frame, byte tick) {
        setDirection(direction);
        this.walkFrame = frame;
    }

    /**
     * Walks step times SPEED pixels towards (dx, dy), turning that way first; (0, 0) keeps the
     * way it faces. A blocked tile stops it where it is.
     */
    final void move(byte step, byte dx, byte dy) {
        if (dx != 0 || dy != 0) {
            setDirection((byte) (dy < 0 ? 0 : dy > 0 ? 1 : dx < 0 ? 2 : 3));
        }
        int nx = this.x + this.dirX * SPEED * step;
        int ny = this.y + this.dirY * SPEED * step;
        if (this.canvas.mapScene.isBlocked(nx, ny)) {
            return;
        }
        this.stepX += nx - this.x;
        this.stepY += ny - this.y;
        this.x = (short) nx;
        this.y = (short) ny;
        this.walkFrame ^= 1;
    }

    final void draw() {
        MapScene map = this.canvas.mapScene;
        this.canvas.drawFrames(map.objectImages, map.objectFrames, this.sprite * 8 + this.direction * 2 + this.walkFrame,
                this.x, this.y - this.z);
    }
}
