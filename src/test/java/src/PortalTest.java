/*
 * Walks the leader down into the portal on map 0 and checks that he arrives on map 1 at (88, 8)
 * facing direction 1. Walking back up lands him on map 0 at y 200 facing 0. On the wider map 1 the
 * camera origin then trails him by 88 pixels as he walks right.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PortalTest {

    @Test
    public void aPortalLoadsItsMapAndPutsTheLeaderOnTheEntryFacingAwayAndHeCanWalkBack() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.walk(GameHarness.DOWN, 40);
        // nextMapId is set as soon as the portal is reached, while mapId only changes once the
        // load ends and gameState is back at 2.
        assertEquals(1, game.canvas.mapScene.nextMapId);
        game.waitFor("map 1", 100, () -> game.canvas.gameState == 2);
        assertEquals(1, game.canvas.mapScene.mapId);
        assertEquals(88, game.hero().x);
        assertEquals(8, game.hero().y);
        assertEquals(1, game.hero().direction);
        game.press(GameHarness.UP);
        game.waitFor("map 0 again", 100, () -> game.canvas.gameState == 2 && game.canvas.mapScene.mapId == 0);
        assertEquals(200, game.hero().y);
        assertEquals(0, game.hero().direction);
        // Map 1 is two screens wide: the camera follows the leader to the right (within the
        // twenty steps before its first encounter).
        game.walk(GameHarness.DOWN, 5);
        game.waitFor("map 1", 100, () -> game.canvas.gameState == 2 && game.canvas.mapScene.mapId == 1);
        game.walk(GameHarness.DOWN, 3);
        game.walk(GameHarness.RIGHT, 12);
        assertEquals(136, game.hero().x);
        // Worked example: the leader at x 136 puts originX at 136 - 88 = 48.
        assertEquals(game.hero().x - 88, game.canvas.camera.originX);
    }
}
