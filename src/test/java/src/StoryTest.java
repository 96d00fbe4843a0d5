/*
 * Declining music with the right soft key leads to the title story, menu stateId 10. Its fight,
 * subState 1, sets up enemies 4 and 12, the second in state 1. The test waits until either enemy
 * loses hp, and then until the story ends on the title, stateId 11, without any key press.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {

    @Test
    public void theTitleStoryPlaysItsFightToItsEndAndGoesOnToTheTitle() throws Exception {
        GameHarness game = GameHarness.start();
        game.waitFor("the music question", 80, () -> game.canvas.gameState == 15);
        game.press(GameHarness.SOFT2);
        game.waitFor("the title story", 150, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 10);
        game.waitFor("the story's fight", 400, () -> game.canvas.menuScene.subState == 1);
        Actor[] enemies = game.canvas.battleScene.npcs;
        assertEquals(4, enemies[0].id);
        assertEquals(12, enemies[1].id);
        assertEquals(1, enemies[1].state);
        game.waitFor("a blow in the story's fight", 900,
                () -> enemies[0].hp[0] < enemies[0].maxHp[0] || enemies[1].hp[0] < enemies[1].maxHp[0]);
        game.waitFor("the title", 900, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 11);
        assertEquals(1, game.canvas.gameState);
    }
}
