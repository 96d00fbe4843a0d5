/*
 * Checks the mini map opened with 0. On the start map it shows node 0, and RIGHT leaves the cursor
 * on 0. On travel map 46 the key does nothing. On map 1 RIGHT and LEFT move the cursor between 1
 * and 0. Walking through the portals also checks where the hero arrives and which way it faces.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniMapTest {

    @Test
    public void zeroOpensTheMiniMapOfTheRegionArrowsFollowItsLinksAndNoRegionHasNone() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        MapScene map = game.canvas.mapScene;
        game.press('0');
        assertEquals(13, game.canvas.gameState);
        assertEquals(0, map.currentNode);
        // On the start map RIGHT finds no link to follow, so the cursor stays on 0.
        game.press(GameHarness.RIGHT);
        assertEquals(0, map.miniMapCursor);
        game.press('0');
        assertEquals(2, game.canvas.gameState);
        // The left portal leads to the travel map 46, which belongs to no region.
        game.walk(GameHarness.LEFT, 30);
        game.waitFor("the travel map", 100, () -> game.canvas.gameState == 2 && map.mapId == 46);
        assertEquals(32, game.hero().x);
        assertEquals(96, game.hero().y);
        game.press('0');
        assertEquals(2, game.canvas.gameState);
        // Its second place is map 1, the first map of 黄风岭.
        game.walk(GameHarness.RIGHT, 30);
        game.waitFor("map 1", 100, () -> game.canvas.gameState == 2 && map.mapId == 1);
        assertEquals(2, game.hero().direction);
        game.press('0');
        assertEquals(13, game.canvas.gameState);
        assertEquals(0, map.currentNode);
        game.press(GameHarness.RIGHT);
        assertEquals(1, map.miniMapCursor);
        game.press(GameHarness.LEFT);
        assertEquals(0, map.miniMapCursor);
        game.press(GameHarness.SOFT2);
        assertEquals(2, game.canvas.gameState);
    }
}
