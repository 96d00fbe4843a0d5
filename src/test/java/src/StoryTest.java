package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {

    @Test
    public void theTitleStoryPlaysToItsEndAndGoesOnToTheTitle() throws Exception {
        GameHarness game = GameHarness.start();
        game.waitFor("the music question", 80, () -> game.canvas.gameState == 15);
        game.press(GameHarness.SOFT2);
        game.waitFor("the title story", 150, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 10);
        game.waitFor("the story's fight", 400, () -> game.canvas.menuScene.subState == 1);
        game.waitFor("the title", 900, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 11);
        assertEquals(1, game.canvas.gameState);
    }
}
