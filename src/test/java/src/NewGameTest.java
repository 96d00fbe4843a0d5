/*
 * With a save already present, main-menu choice 1 must first raise a confirmation message of
 * confirmType 0 rather than start straight away. Answering it leads to the start map, map 0, with
 * the leader at (88, 104) and all four party roles active.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameOverASaveAsksFirstThenShowsThePartyOnTheStartMap() throws Exception {
        GameHarness game = GameHarness.start();
        game.seedSave();
        game.toMainMenu(false);
        game.choose(1);
        assertTrue(game.canvas.menuScene.showMessage);
        assertEquals(0, game.canvas.menuScene.confirmType);
        // LEFT and then 5 answer the question, and that answer is the only way this test reaches
        // the start map.
        game.press(GameHarness.LEFT);
        game.press('5');
        game.waitFor("the start map", 100, () -> game.canvas.gameState == 2);
        assertEquals(0, game.canvas.mapScene.mapId);
        assertEquals(88, game.hero().x);
        assertEquals(104, game.hero().y);
        for (int i = 0; i < 4; i++) {
            assertEquals(1, game.canvas.battleScene.roles[i].active);
        }
    }
}
