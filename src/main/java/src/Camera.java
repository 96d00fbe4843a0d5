package src;

/**
 * Keeps two viewpoints. The free view (scrollX/Y) is driven by trackPoint, and the follow view
 * (targetX/Y) by followFighter. storeView copies one of them into viewX/Y and the frame size.
 */
public final class Camera {

    private GameCanvas game;
    short scrollX;
    short scrollY;
    short viewWidth;
    short viewHeight;
    /**
     * Set to the old scroll by saveLastPosition, then reduced by the new scroll in trackPoint.
     * Moving from 100 to 108 gives -8.
     */
    short deltaX;
    short deltaY;
    private short mapWidth;
    private short mapHeight;
    private short targetX;
    private short targetY;
    private short followWidth;
    private short followHeight;
    private short followMapWidth;
    private short followMapHeight;
    short viewX;
    short viewY;
    short frameWidth;
    short frameHeight;
    short frameMapHeight;

    /** Absolute on-screen draw position (camera offset + shake) */
    int originX;
    int originY;
    boolean shaking;
    short shakeX;
    short shakeY;
    byte shakeAmountX;
    byte shakeAmountY;
    private byte shakeDuration;

    public Camera(GameCanvas game) {
        this.game = game;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Setup
    // ═════════════════════════════════════════════════════════════════

    /**
     * Set camera world-space bounds and viewpoint size.
     */
    public final void setBounds(int x, int y, int w, int h, int mapW, int mapH) {
        // x, y, w and h are ignored. The view is always 176x208.
        scrollX = 0;
        scrollY = 0;
        viewWidth = 176;
        viewHeight = 208;
        mapWidth = (short) mapW;
        mapHeight = (short) mapH;
    }

    /**
     * Compute absolute on-screen position from the viewpoint.
     */
    private void updateCenter() {
        originX = viewX + shakeX;
        // Only the lower bound is clamped. Shake can push the centre past the map's far edge.
        originX = originX < 0 ? 0 : originX;
        originY = viewY + shakeY;
        originY = originY < 0 ? 0 : originY;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Tracking
    // ═════════════════════════════════════════════════════════════════

    /**
     * Record the previous position so movement delta can be computed.
     */
    public final void saveLastPosition() {
        deltaX = scrollX;
        deltaY = scrollY;
    }

    /**
     * Move the viewpoint toward the coordinate of the given role.
     * Clamps to map bounds and refreshes shake state.
     */
    public final void trackPoint(Role role) {
        switch (role.direction) {
            case 0:
                // Directions 0 and 1 move along y, and 2 and 3 along x. Scrolling happens only
                // once the point is past the view centre in the direction of travel.
                if (role.y < scrollY + (viewHeight >> 1)) {
                    scrollY -= role.stepY;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                break;
            case 1:
                if (role.y > scrollY + (viewHeight >> 1)) {
                    scrollY += role.stepY;
                    // A map shorter than the view makes this limit negative.
                    if (scrollY + viewHeight > mapHeight) {
                        scrollY = (short)(mapHeight - viewHeight);
                    }
                }
                break;
            case 2:
                if (role.x < scrollX + (viewWidth >> 1)) {
                    scrollX -= role.stepX;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                }
                break;
            case 3:
                if (role.x > scrollX + (viewWidth >> 1)) {
                    scrollX += role.stepX;
                    if (scrollX + viewWidth > mapWidth) {
                        scrollX = (short)(mapWidth - viewWidth);
                    }
                }
                break;
        }
        shakeX = 0;
        shakeY = 0;
        if (shaking) {
            if (shakeAmountX > 0) {
                shakeX = (short) RandomUtil.nextByte(shakeAmountX);
            }
            if (shakeAmountY > 0) {
                shakeY = (short) RandomUtil.nextByte(shakeAmountY);
            }
        }
        // This overwrites the active view with the free view, whatever storeView last chose.
        setView(scrollX, scrollY);
        updateCenter();
        // Steps are consumed so the same movement is not applied twice.
        role.stepX = 0;
        role.stepY = 0;
        // Gives a correct delta only if saveLastPosition ran earlier in the same frame.
        deltaX -= scrollX;
        deltaY -= scrollY;
    }

    /**
     * Jump the viewpoint to center on the role coordinate.
     * Stops any active shake.
     */
    public final void snapTo(Role role) {
        scrollX = (short)(role.x - (viewWidth >> 1));
        // The upper clamp runs before the lower one, so a map narrower than the view ends at 0
        // rather than negative.
        if (scrollX > mapWidth - viewWidth) {
            scrollX = (short)(mapWidth - viewWidth);
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        scrollY = (short)(role.y - (viewHeight >> 1));
        if (scrollY > mapHeight - viewHeight) {
            scrollY = (short)(mapHeight - viewHeight);
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        setView(scrollX, scrollY);
        updateCenter();
        shaking = false;
    }

    /**
     * Test whether the axis-aligned box at (x,y,w,h) overlaps the viewpoint.
     */
    public final boolean overlaps(int x, int y, int w, int h) {
        int abs = Math.abs(originX + (frameWidth >> 1) - (x + (w >> 1)));
        int abs1 = Math.abs(originY + (frameHeight >> 1) - (y + (h >> 1)));
        // Centre-distance test on halved sizes. Boxes whose edges touch count as overlapping, and
        // the camera side includes shake.
        if (abs <= (frameWidth + w) >> 1 && abs1 <= (frameHeight + h) >> 1) {
            return true;
        }
        return false;
    }

    /**
     * Shift the viewpoint in the given directions without clamping.
     */
    public final void nudge(byte dirX, short amountX, byte dirY, short amountY) {
        // Nothing is clamped and the active view is left alone. The change shows after the next
        // trackPoint or snapTo.
        switch (dirX) {
            case 2:
                scrollX -= amountX;
                break;
            case 3:
                scrollX += amountX;
                break;
        }
        switch (dirY) {
            case 0:
                scrollY -= amountY;
                return;
            case 1:
                scrollY += amountY;
                return;
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Shake
    // ═════════════════════════════════════════════════════════════════

    /**
     * Start a shake animation.
     *
     * @param amountX shake magnitude X
     * @param amountY shake magnitude Y
     * @param duration number of invocations of followFighter before stopping (0 = no limit)
     */
    public final void startShake(byte amountX, byte amountY, byte duration) {
        shakeX = 0;
        shakeY = 0;
        shakeAmountX = amountX;
        shakeAmountY = amountY;
        shaking = true;
        // Only followFighter counts the duration down, so a shake seen only through trackPoint
        // lasts until snapTo, storeView or resetPosition.
        shakeDuration = duration;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Follow fighter
    // ═════════════════════════════════════════════════════════════════

    /**
     * Scroll the follow-target viewpoint based on the fighter's position
     * and direction.  Applies shake from startShake.
     */
    public final void followFighter(Actor actor) {
        if (actor.facing == 1) {
            // Facing 1 keeps the actor within 10 pixels of 60 in from the left. With targetX 0,
            // posX 80 exceeds 70 and scrolls 20 plus the actor's speed.
            if (actor.posX > targetX + 60 + 10) {
                // The sum is cast to byte, so a moveSpeed above 107 wraps to a negative step.
                move((byte)1, (byte)(20 + actor.moveSpeed));
            } else if (actor.posX < targetX + 60 - 10) {
                move((byte)-1, (short)20);
                // Keeps targetX at least posX - 50 after the 20-pixel pull-back, so it stops
                // without overshooting. From 100 with posX 140, it moves to 80 and is raised to
                // 90.
                targetX = targetX < actor.posX - 60 + 10
                    ? (short)(actor.posX - 60 + 10) : targetX;
            } else {
                move((byte)1, (byte)actor.moveSpeed);
            }
        } else if (actor.facing == -1) {
            // This mirrors facing 1 around followWidth - 60 from the left, which is 116 when
            // followWidth is 176.
            if (actor.posX < targetX + followWidth - 60 - 10) {
                move((byte)-1, (byte)(20 + actor.moveSpeed));
            } else if (actor.posX > targetX + followWidth - 60 + 10) {
                move((byte)1, (short)20);
                targetX = targetX > actor.posX - (followWidth - 60 + 10)
                    ? (short)(actor.posX - (followWidth - 60 + 10)) : targetX;
            } else {
                move((byte)-1, (byte)actor.moveSpeed);
            }
        }
        shakeX = 0;
        shakeY = 0;
        if (shaking) {
            if (game.frameCounter % 2 == 0) {
                // This shake moves only y and is applied on even frames. Any x shake amount is
                // ignored here.
                shakeY = shakeAmountY;
            }
            if (shakeDuration > 0) {
                shakeDuration--;
                if (shakeDuration == 0) {
                    shaking = false;
                }
            }
        }
        setView(targetX, targetY);
        updateCenter();
        // The speed is consumed each frame, so it must be set again before the next call.
        actor.moveSpeed = 0;
    }

    /**
     * Set the follow-target viewpoint's world-space bounds.
     */
    public final void setTargetBounds(int x, int y, int w, int h, int mapW, int mapH) {
        targetX = 0;
        targetY = 0;
        // The follow view is always 176x180. x, y, w and h are ignored.
        followWidth = 176;
        followHeight = 180;
        followMapWidth = (short) mapW;
        followMapHeight = (short) mapH;
    }

    /**
     * Move the follow-target viewpoint along the given direction,
     * clamped to bounds.
     */
    private void move(byte dir, short amount) {
        targetX += (dir * amount);
        targetX = targetX < 0 ? (short) 0 : targetX;
        // The upper clamp runs last, so a map narrower than followWidth leaves targetX negative.
        targetX = (short)(targetX > followMapWidth - followWidth
            ? followMapWidth - followWidth : targetX);
    }

    // ═════════════════════════════════════════════════════════════════
    //  Transition helpers
    // ═════════════════════════════════════════════════════════════════

    /**
     * Copy either the free view or the follow view into the active
     * view fields and stop any shake.
     *
     * @param mode 2 = free view, 3 = follow view
     */
    public final void storeView(int mode) {
        shaking = false;
        // Any other mode only stops the shake.
        switch (mode) {
            case 2:
                viewX = scrollX;
                viewY = scrollY;
                frameWidth = viewWidth;
                frameHeight = viewHeight;
                frameMapHeight = mapHeight;
                return;
            case 3:
                viewX = targetX;
                viewY = targetY;
                frameWidth = followWidth;
                frameHeight = followHeight;
                frameMapHeight = followMapHeight;
                return;
        }
    }

    /**
     * Internal: set the active viewpoint coordinates.
     */
    private void setView(short x, short y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Reset the camera to the top-left corner with no shake.
     */
    public final void resetPosition() {
        // Resets only the follow view and the active view. scrollX/Y keep their values.
        targetX = 0;
        targetY = 0;
        setView(targetX, targetY);
        updateCenter();
        shaking = false;
    }
}
