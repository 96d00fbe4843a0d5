/*
 * Takes the hunter's mission on the start map, fights encounters on map 1 until it is done, then
 * walks back and hands it in for a level. The mission state reads 1 once taken, 2 once the kills
 * are counted and 3 once paid, as the assertions after each step check.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest {

    @Test
    public void theHuntersMissionIsTakenCountsItsKillsAndPaysOnHandingIn() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu menu = game.canvas.gameMenu;
        game.walk(GameHarness.LEFT, 12);
        game.walk(GameHarness.DOWN, 6);
        game.press('5');
        assertEquals(12, game.canvas.gameState);
        assertEquals((byte) 1, GameHarness.field(menu, "menuPage"));
        assertEquals(1, menu.missionStates[0]);
        game.press(GameHarness.SOFT2);
        game.walk(GameHarness.RIGHT, 12);
        game.walk(GameHarness.DOWN, 30);
        game.waitFor("map 1", 100, () -> game.canvas.gameState == 2 && game.canvas.mapScene.mapId == 1);
        game.walk(GameHarness.DOWN, 5);
        // At most four fights run, and the loop stops as soon as the state leaves 1. Each fight is
        // followed by presses through the result pages and a wait for the map to fade back in.
        for (int fights = 0; fights < 4 && menu.missionStates[0] == 1; fights++) {
            game.meet(false);
            game.fight();
                for (int i = 0; i < 10 && game.canvas.gameState == 12; i++) {
                game.press('5');
            }
            game.waitFor("the map", 100, () -> game.canvas.gameState == 2 && game.canvas.fadeState == 3);
        }
        assertEquals(2, menu.missionStates[0]);
        // The hero is lined up on x 88 before walking up, and map 0 is reached from that column.
        while (game.hero().x != 88) {
            game.press(game.hero().x > 88 ? GameHarness.LEFT : GameHarness.RIGHT);
        }
        game.walk(GameHarness.UP, 40);
        game.waitFor("map 0", 100, () -> game.canvas.gameState == 2 && game.canvas.mapScene.mapId == 0);
        game.walk(GameHarness.UP, 3);
        game.walk(GameHarness.LEFT, 12);
        game.walk(GameHarness.UP, 10);
        game.press('5');
        assertEquals((byte) 9, GameHarness.field(menu, "menuPage"));
        int level = game.canvas.battleScene.levels[0];
        for (int i = 0; i < 10 && game.canvas.gameState == 12; i++) {
            game.press('5');
        }
        assertEquals(3, menu.missionStates[0]);
        assertTrue(game.canvas.battleScene.levels[0] > level);
        assertEquals(2, game.canvas.gameState);
    }
}
