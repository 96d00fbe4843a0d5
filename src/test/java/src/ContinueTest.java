/*
 * With ten save records seeded before the menu reads them, the main menu lists seven items led by
 * action 0, and declining music gives volume 0.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void aSavedGameIsOfferedAsContinueAndMusicOffIsSilent() throws Exception {
        GameHarness game = GameHarness.start();
        game.seedSave();
        game.toMainMenu(false);
        assertEquals(0, game.sound().volume);
        assertEquals(7, game.canvas.menuScene.itemCount);
        assertEquals(0, game.canvas.menuScene.menuItems[0]);
    }
}
