/*
 * Opens help from the main menu, scrolls its first page and turns through its pages. It then opens
 * about and checks that its scroll stops with the last eight lines shown.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpScrollsAndTurnsItsFivePagesAndAboutScrolls() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMainMenu(false);
        game.choose(3);
        assertEquals(2, game.canvas.menuScene.stateId);
        game.press(GameHarness.DOWN, 8);
        // The first page is longer than the eight lines that fit; scrolling stops at its end.
        byte end = game.canvas.helpScroll;
        assertTrue(end > 0 && end < 8);
        // UP moves back one line from the end, and LEFT turns the page, which resets the scroll to
        // 0.
        game.press(GameHarness.UP);
        assertEquals(end - 1, game.canvas.helpScroll);
        game.press(GameHarness.LEFT);
        assertEquals(0, game.canvas.helpScroll);
        // Five RIGHT presses turn through the pages before SOFT1 returns to main-menu state 0.
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.SOFT1);
        assertEquals(0, game.canvas.menuScene.stateId);
        game.choose(4);
        assertEquals(3, game.canvas.menuScene.stateId);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        // Scrolling stops where exactly eight lines remain below the scroll position.
        assertEquals(game.canvas.aboutLines.length - 8, game.canvas.helpScroll);
        game.press(GameHarness.SOFT2);
        assertEquals(0, game.canvas.menuScene.stateId);
    }
}
