package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. The canvas is made once, on the first startApp, and runs its own
 * loop; destroyApp is also how the canvas ends the program.
 */
public final class GameMidlet extends MIDlet {

    private GameCanvas canvas;

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
