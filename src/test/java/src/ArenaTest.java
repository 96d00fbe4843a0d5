/*
 * Walks a new game to the arena and works one cell through the menu. With too few coins the cell
 * is refused, and a further 5 opens state 17, which SOFT2 backs out of. With the coins restored,
 * paying leaves 100 and starts a fight against the cell's enemy group. Winning sets the first cell
 * to 3 and returns the party to map 0 with a new challenge flagged.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaTest {

    @Test
    public void anArenaCellIsRefusedWhenCoinsAreShortPaidForFoughtOnItsBattleMapAndWonOpeningTheNext() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        BattleScene battle = game.canvas.battleScene;
        GameMenu menu = game.canvas.gameMenu;
        battle.addExp((byte) 0, 300);
        battle.addExp((byte) 1, 300);
        game.walk(GameHarness.RIGHT, 12);
        game.walk(GameHarness.DOWN, 10);
        game.press('5');
        assertEquals((byte) 13, GameHarness.field(menu, "menuPage"));
        // The 450 coins taken here are given back before the paid attempt, so the refusal turns
        // only on this shortfall.
        menu.addCoins(-450);
        game.press('5');
        game.press('5');
        game.press('5');
        assertEquals("\u91d1\u5e01\u4e0d\u8db3\u3002", GameHarness.field(menu, "message"));
        game.press('5');
        assertEquals(17, game.canvas.gameState);
        game.press(GameHarness.SOFT2);
        assertEquals(12, game.canvas.gameState);
        menu.addCoins(450);
        game.press('5');
        game.press('5');
        assertEquals(100, GameHarness.field(menu, "coins"));
        game.waitFor("the arena's fight", 200, () -> game.canvas.gameState == 3 && game.canvas.fadeState == 3);
        assertArrayEquals(menu.cellEnemies[0], battle.enemyGroup);
        assertTrue(game.canvas.mapScene.backgroundId != 0 || menu.tierBattleMaps[0][0] == 0);
        game.fight();
        assertEquals(3, ((byte[]) GameHarness.field(menu, "openCells"))[0]);
        // Up to ten presses of 5 clear the result pages, and the loop stops as soon as state 12 is
        // left.
        for (int i = 0; i < 10 && game.canvas.gameState == 12; i++) {
            game.press('5');
        }
        game.waitFor("the map", 200, () -> game.canvas.gameState == 2);
        assertEquals(0, game.canvas.mapScene.mapId);
        assertEquals(-1, game.canvas.mapScene.backgroundId);
        assertTrue(menu.newChallenge);
    }
}
