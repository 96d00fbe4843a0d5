/*
 * Main-menu choice 2 opens settings, stateId 1. RIGHT and LEFT move the volume by one and keep it
 * within 0 to 4. From 2, one RIGHT gives 3, five more stop at 4, and five LEFT stop at 0. The
 * player is started at 3 and not started at 0, and the right soft key returns to the menu.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundSettingsTest {

    @Test
    public void leftAndRightSetTheVolumeWithinZeroToFourAndTheMusicFollows() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMainMenu(true);
        game.choose(2);
        assertEquals(1, game.canvas.menuScene.stateId);
        game.press(GameHarness.RIGHT);
        assertEquals(3, game.sound().volume);
        assertEquals(Player.STARTED, game.sound().player.getState());
        game.press(GameHarness.RIGHT, 5);
        assertEquals(4, game.sound().volume);
        game.press(GameHarness.LEFT, 5);
        assertEquals(0, game.sound().volume);
        assertNotEquals(Player.STARTED, game.sound().player.getState());
        game.press(GameHarness.SOFT2);
        assertEquals(0, game.canvas.menuScene.stateId);
    }
}
