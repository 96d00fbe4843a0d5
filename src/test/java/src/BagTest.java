/*
 * Opens the bag from the map and tests a potion. At full health a use leaves its count at 5 and
 * the hero's HP unchanged. Once HP is set to 10, a use takes one potion and heals. Dropping
 * removes the chosen quantity and shows a message.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BagTest {

    /**
     * A use takes five presses of 5, and both the refused use and the accepted use go through this
     * helper.
     */
    private static void use(GameHarness game) throws InterruptedException {
        game.press('5', 5);
    }

    @Test
    public void aPotionIsRefusedAtFullHealthUsedWhenHurtAndACountOfItIsDropped() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu menu = game.canvas.gameMenu;
        Actor hero = game.canvas.battleScene.heroes[0];
        short[] totals = (short[]) GameHarness.field(menu, "totals");
        game.press('3');
        assertEquals((byte) 3, GameHarness.field(menu, "menuPage"));
        game.press('5');
        use(game);
        assertEquals(5, totals[0]);
        assertEquals(hero.maxHp[0], hero.hp[0]);
        hero.hp[0] = 10;
        use(game);
        assertEquals(4, totals[0]);
        assertTrue(hero.hp[0] > 10);
        game.press('5');
        game.press(GameHarness.RIGHT);
        game.press('5');
        assertEquals((byte) 3, GameHarness.field(menu, "actionStage"));
        // UP changes the quantity to drop, and the value read here is what the final total must
        // lose.
        game.press(GameHarness.UP);
        int count = (Byte) GameHarness.field(menu, "quantity");
        game.press('5');
        game.press('5');
        assertEquals("\u5df2\u4e22\u5f03\u3002", GameHarness.field(menu, "message"));
        assertEquals(4 - count, totals[0]);
    }
}
