package src;

/**
 * Key state for the game loop. The canvas hands in raw key events; once a frame update() turns
 * them into bit masks: bits 0 to 9 are the digit keys, 10 '*', 11 '#', 12 to 15 up, down, left
 * and right, 16 the left soft key, 17 the right soft key and 18 FIRE. A key enabled and released
 * between two frames still counts as enabled in the next one.
 */
final class Input {

    /**
     * The input gate. While it is false the loop discards keys instead of updating.
     */
    static boolean enabled = true;
    private static int down;
    private static int latched;
    private static int held;
    private static int fresh;
    private static int heldTicks;

    private Input() {
    }

    private static int toMask(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48;
        }
        switch (keyCode) {
            case 42:
                return 1 << 10;
            case 35:
                return 1 << 11;
            case -1:
                return 1 << 12;
            case -2:
                return 1 << 13;
            case -3:
                return 1 << 14;
            case -4:
                return 1 << 15;
            case -6:
                return 1 << 16;
            case -7:
                return 1 << 17;
            case -5:
                return 1 << 18;
            default:
                return 0;
        }
    }

    static synchronized void keyDown(int keyCode) {
        int mask = toMask(keyCode);
        down |= mask;
        latched |= mask;
    }

    static synchronized void keyUp(int keyCode) {
        down &= ~toMask(keyCode);
    }

    /**
     * Takes the keys of the last frame. heldTicks counts the frames the same keys stay down.
     */
    static synchronized void update() {
        int now = down | latched;
        heldTicks = now != 0 && now == held ? heldTicks + 1 : 0;
        fresh = latched;
        held = now;
        latched = 0;
    }

    /**
     * Throws away the keys of the last frame.
     */
    static synchronized void discard() {
        latched = 0;
        fresh = 0;
        held = 0;
        heldTicks = 0;
    }

    static synchronized void clear() {
        discard();
    }

    /**
     * Also forgets the keys that are still down, whose releases may never arrive.
     */
    static synchronized void releaseAll() {
        down = 0;
        discard();
    }

    static boolean isPressed(int mask) {
        return (fresh & mask) != 0;
    }

    static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /**
     * True on every frame once one of the keys has been held for ticks frames.
     */
    static boolean isRepeated(int mask, int ticks) {
        return (held & mask) != 0 && heldTicks >= ticks;
    }
}
