/*
 * The elder, object 0 and quest target 0, is reached by walking up and talked to. Dialogue, state
 * 11, reveals its characters frame by frame. The story page, state 10, reveals until revealTick is
 * -1, and key 0 passes it. After the closing words the map returns with bit 0 of eventFlags[0] set
 * and the elder in state 0, and talking again gives a different line.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {

    /**
     * Each round presses 5 twice: the first completes a partly shown line and the second moves on.
     * The rounds repeat for as long as the game stays in dialogue state 11.
     */
    private static void readDialogue(GameHarness game) throws InterruptedException {
        while (game.canvas.gameState == 11) {
            game.press('5');
            game.press('5');
        }
    }

    @Test
    public void talkingRunsTheEventsDialogueAndStoryPageAndItsFlagKeepsWhatWasDone() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu items = game.canvas.gameMenu;
        EventObject elder = (EventObject) game.canvas.battleScene.objects.elementAt(0);
        assertSame(elder, game.canvas.battleScene.questTargets[0]);
        assertEquals(1, elder.state);
        game.walk(GameHarness.UP, 12);
        assertEquals(64, game.hero().y);
        // At y 64, within reach of the elder, the quest marker is shown at his x.
        assertTrue(game.canvas.battleScene.showMarker);
        assertEquals(elder.posX, game.canvas.battleScene.markerX);
        game.press('5');
        assertEquals(11, game.canvas.gameState);
        assertEquals("\u571f\u5730\u516c", items.speakerName);
        assertTrue(items.shownChars < items.totalChars);
        int shown = items.shownChars;
        game.frames(2);
        assertTrue(items.shownChars > shown);
        game.press('5');
        assertEquals(items.totalChars, items.shownChars);
        game.press('5');
        assertEquals(2, items.lineIndex);
        readDialogue(game);
        game.waitFor("the story page", 10, () -> game.canvas.gameState == 10);
        assertTrue(items.storyLines[0].startsWith("#1"));
        game.waitFor("the whole page", 60, () -> items.revealTick == -1);
        game.press('0');
        game.waitFor("the last words", 10, () -> game.canvas.gameState == 11);
        readDialogue(game);
        assertEquals(2, game.canvas.gameState);
        // Masking with 1 keeps only bit 0 of eventFlags[0], the flag this talk sets.
        assertEquals(1, game.canvas.mapScene.eventFlags[0] & 1);
        assertEquals(0, elder.state);
        game.press('5');
        assertEquals(11, game.canvas.gameState);
        assertTrue(items.dialogueLines[0].indexOf("\u4e00\u8def\u4fdd\u91cd") >= 0);
    }
}
