/*
 * Answering the music question with the left soft key gives state 9 and volume 2, then the title
 * story, which key 0 skips to the title. Key 5 then opens the main menu, whose first item and item
 * count are checked with no save present.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {

    @Test
    public void musicOnBootsThroughTheStoryToAMenuWithoutContinue() throws Exception {
        GameHarness game = GameHarness.start();
        game.waitFor("the music question", 80, () -> game.canvas.gameState == 15);
        game.press(GameHarness.SOFT1);
        assertEquals(9, game.canvas.gameState);
        assertEquals(2, game.sound().volume);
        game.waitFor("the title story", 150, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 10);
        game.press('0');
        game.waitFor("the title", 150, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 11);
        game.press('5');
        assertEquals(0, game.canvas.menuScene.stateId);
        // With no save the items start at new game (1); the cursor wraps at both ends.
        assertEquals(1, game.canvas.menuScene.menuItems[0]);
        assertEquals(6, game.canvas.menuScene.itemCount);
        // Wrap worked through: LEFT from cursor 0 lands on 5, the last of the 6 items. RIGHT from
        // 5 goes to 0, and a second RIGHT goes to 1.
        game.press(GameHarness.LEFT);
        assertEquals(5, game.canvas.menuScene.cursor);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.canvas.menuScene.cursor);
        assertTrue(game.canvas.running);
    }
}
