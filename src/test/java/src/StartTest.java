/*
 * Starts the MIDlet in the emulator and checks that the canvas loop runs in state 0. Within 80
 * frames it must move on to state 15, the music question.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void emulatorStartsTheMidletAndItsLoopShowsTheSplash() throws Exception {
        GameHarness game = GameHarness.start();
        assertTrue(game.canvas.running);
        assertEquals(0, game.canvas.gameState);
        game.waitFor("the music question after the splash", 80, () -> game.canvas.gameState == 15);
    }
}
