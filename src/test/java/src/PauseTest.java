/*
 * Reaches main-menu choice 3, then calls hideNotify as the platform does when the canvas is
 * hidden. Two frames later the game must be in state 16 with no music player.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hidingThePauseStateAndTheRightSoftKeyResumesWithMusic() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMainMenu(true);
        game.choose(3);
        game.canvas.hideNotify();
        game.frames(2);
        assertEquals(16, game.canvas.gameState);
        assertNull(game.sound().player);
        // Key 5 does not leave state 16; the right soft key does, giving menu state 1 at stateId 2
        // with the music started again.
        game.press('5');
        assertEquals(16, game.canvas.gameState);
        game.press(GameHarness.SOFT2);
        assertEquals(1, game.canvas.gameState);
        assertEquals(2, game.canvas.menuScene.stateId);
        assertEquals(Player.STARTED, game.sound().player.getState());
    }
}
