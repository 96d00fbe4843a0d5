/*
 * Chooses exit from the main menu and checks its question. Answering with choice 1 just closes it
 * and the loop keeps running. Asking again and answering with choice 0 ends the loop, destroys the
 * MIDlet and clears the sound player.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstAndYesEndsTheLoopStopsTheMusicAndDestroysTheMidlet() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMainMenu(true);
        game.choose(6);
        assertTrue(game.canvas.menuScene.showMessage);
        assertEquals(1, game.canvas.dialogChoice);
        game.press('5');
        assertTrue(!game.canvas.menuScene.showMessage && game.canvas.running);
        // Pressing 5 on the exit item asks again, and LEFT moves the choice from 1 to 0 before it
        // is confirmed.
        game.press('5');
        game.press(GameHarness.LEFT);
        assertEquals(0, game.canvas.dialogChoice);
        assertNotNull(game.sound().player);
        game.press('5');
        game.waitFor("the end of the loop", 20, () -> !game.canvas.running);
        game.waitFor("the MIDlet to be destroyed", 20, () -> MIDletBridge.getMIDletContext(game.midlet) == null);
        assertNull(game.sound().player);
    }
}
