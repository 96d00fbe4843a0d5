/*
 * Checks that main-menu choice 5 makes the MIDlet ask the device to open its URL, which shows up
 * in the host messages, and then destroy itself, which clears its MIDlet context.
 */
package src;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensItsLinkAndExits() throws Exception {
        final Vector messages = GameHarness.hostMessages();
        GameHarness game = GameHarness.start();
        game.toMainMenu(false);
        game.choose(5);
        game.waitFor("the link request", 20, () -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://localhost/qqgame"));
        game.waitFor("the MIDlet to be destroyed", 20, () -> MIDletBridge.getMIDletContext(game.midlet) == null);
    }
}
