/*
 * Opens the game menu with the left soft key and moves down twice to the system page. Key 5 opens
 * sound, systemState 1, where RIGHT raises the volume from 0 to 1 and 5 goes back to 0. The next
 * entry opens help, 2, and the right soft key returns to 0 with the game in state 12.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemTest {

    @Test
    public void theGamesSystemPageSetsTheSoundAndShowsTheHelp() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu menu = game.canvas.gameMenu;
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press('5');
        assertEquals((byte) 1, GameHarness.field(menu, "systemState"));
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.sound().volume);
        game.press('5');
        assertEquals((byte) 0, GameHarness.field(menu, "systemState"));
        game.press(GameHarness.DOWN);
        game.press('5');
        assertEquals((byte) 2, GameHarness.field(menu, "systemState"));
        game.press(GameHarness.SOFT2);
        assertEquals((byte) 0, GameHarness.field(menu, "systemState"));
        assertEquals(12, game.canvas.gameState);
    }
}
