/*
 * From the map, each key opens the game menu in state 12 at its own page, and SOFT2 returns to the
 * map in state 2. For example, SOFT1 opens page 4 and '7' opens page 2.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void theMapsMenuKeysOpenTheirPagesAndBackReturnsToTheMap() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        int[] keys = {GameHarness.SOFT1, GameHarness.SOFT2, '1', '3', '7'};
        byte[] pages = {4, 0, 1, 3, 2};
        for (int k = 0; k < keys.length; k++) {
            game.press(keys[k]);
            assertEquals(12, game.canvas.gameState);
            assertEquals(pages[k], GameHarness.field(game.canvas.gameMenu, "menuPage"));
            game.press(GameHarness.SOFT2);
            assertEquals(2, game.canvas.gameState);
        }
    }
}
