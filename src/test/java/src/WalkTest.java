/*
 * After a new game, with bannerTicks above zero, each arrow key and digit key moves the leader 4
 * pixels and sets his direction. The digits are 2 for up, 4 for left, 6 for right and 8 for down;
 * up gives direction 0 and right gives 3. Walking right, the wall stops him, the first follower
 * trails on his row, and tipPhase later reaches 1.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void arrowsAndDigitsMoveTheLeaderWallsStopHimAndTheFollowersTrail() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        assertTrue(((Byte) GameHarness.field(game.canvas, "bannerTicks")).byteValue() > 0);
        Role hero = game.hero();
        game.press(GameHarness.UP);
        assertEquals(100, hero.y);
        assertEquals(0, hero.direction);
        game.press('2');
        assertEquals(96, hero.y);
        game.press('4');
        assertEquals(84, hero.x);
        game.press(GameHarness.DOWN);
        game.press('8');
        assertEquals(104, hero.y);
        game.press('6');
        assertEquals(88, hero.x);
        assertEquals(3, hero.direction);
        // The right wall is the last column, from x 160.
        game.walk(GameHarness.RIGHT, 20);
        // 156 = 160 - 4: the last step that stays out of the wall column, even though 20 steps
        // from 88 would reach 168.
        assertEquals(156, hero.x);
        Role follower = game.canvas.battleScene.roles[1];
        assertTrue(follower.x < hero.x && follower.y == hero.y);
        // GameHarness.field throws a checked exception, so the lambda wraps it in an
        // AssertionError that fails the test.
        game.waitFor("the tip ticker", 120, () -> {
            try {
                return ((Byte) GameHarness.field(game.canvas, "tipPhase")).byteValue() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
