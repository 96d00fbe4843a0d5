/*
 * The right soft key on the main menu opens the panels at stateId 4. RIGHT and key 3 each move to
 * the next panel and LEFT to the previous one, and a panel also turns by itself over time. After
 * leaving and coming back, key 5 confirms panel 0. This opens its URL and then destroys the
 * MIDlet.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecommendTest {

    @Test
    public void panelsTurnByKeyAndByTimeAndConfirmOpensTheirLinkAndExits() throws Exception {
        final Vector messages = GameHarness.hostMessages();
        GameHarness game = GameHarness.start();
        game.toMainMenu(false);
        game.press(GameHarness.SOFT2);
        assertEquals(4, game.canvas.menuScene.stateId);
        assertEquals(0, game.canvas.menuScene.subState);
        game.press(GameHarness.RIGHT);
        assertEquals(1, game.canvas.menuScene.subState);
        game.press('3');
        assertEquals(2, game.canvas.menuScene.subState);
        game.press(GameHarness.LEFT);
        assertEquals(1, game.canvas.menuScene.subState);
        // The wait allows 40 frames for an automatic turn that its description puts at 30 frames,
        // moving subState from 1 to 2.
        game.waitFor("the next panel after 30 frames", 40, () -> game.canvas.menuScene.subState == 2);
        game.press(GameHarness.SOFT2);
        assertEquals(0, game.canvas.menuScene.stateId);
        game.press(GameHarness.SOFT2);
        game.press('1');
        // Key 1 does not end the MIDlet; its context is still present until key 5 confirms.
        assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
        game.press('5');
        game.waitFor("the link request", 20, () -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://localhost/tj1"));
        game.waitFor("the MIDlet to be destroyed", 20, () -> MIDletBridge.getMIDletContext(game.midlet) == null);
    }
}
