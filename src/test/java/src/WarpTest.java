/*
 * Adds two of item 10 and uses one from the start map, which warps the party to map 46 at spawn 0
 * with the leader at x 32. Using the second one there is refused: the game stays in state 12 and
 * the first useLog line ends with a fixed text.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WarpTest {

    /**
     * Opens the bag with 3, picks the third item (item 10) and uses it.
     */
    private static void useItemTen(GameHarness game) throws InterruptedException {
        game.press('3');
        game.frames(6);
        game.press('5');
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press('5');
        game.press('5');
        game.press('5');
    }

    @Test
    public void itemTenWarpsToTheTravelMapWhereItsExitAllowsAndIsRefusedThere() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        // Two copies are added so that the second use, on map 46, still has an item to try.
        game.canvas.gameMenu.addItem((byte) 10, (byte) 2);
        useItemTen(game);
        game.waitFor("the travel map", 100, () -> game.canvas.gameState == 2 && game.canvas.mapScene.mapId == 46);
        assertEquals(0, game.canvas.mapScene.spawnIndex);
        assertEquals(32, game.hero().x);
        useItemTen(game);
        assertEquals(12, game.canvas.gameState);
        String said = ((String[]) GameHarness.field(game.canvas.gameMenu, "useLog"))[0];
        assertTrue(said, said.endsWith("\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528\u3002"));
    }
}
