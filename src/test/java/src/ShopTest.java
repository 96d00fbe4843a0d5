/*
 * Walks to the shopkeeper and opens the buy page (menuPage 10) to buy one item, then sells it on
 * the sell page (menuPage 11). With coins cut to 20, a purchase is refused with a message and
 * changes neither coins nor count. Backing out to page 10 and taking the third option returns to
 * the map, state 2.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

    @Test
    public void theShopkeepersTradeMenuBuysForCoinsRefusesWhenShortSellsAndLeaves() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu menu = game.canvas.gameMenu;
        // The array is read once and kept, so the later asserts only pass if the menu updates this
        // same array in place.
        short[] totals = (short[]) GameHarness.field(menu, "totals");
        game.walk(GameHarness.RIGHT, 12);
        game.press(GameHarness.UP);
        game.press('5');
        assertEquals((byte) 10, GameHarness.field(menu, "menuPage"));
        game.press('5');
        // Pressing 5 four more times still counts one purchase: coins go from 500 to 450 and
        // totals[0] from 5 to 6, so the item costs 50.
        game.press('5', 4);
        assertEquals(450, GameHarness.field(menu, "coins"));
        assertEquals(6, totals[0]);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.RIGHT);
        game.press('5');
        assertEquals((byte) 11, GameHarness.field(menu, "menuPage"));
        game.press('5');
        game.press('5', 4);
        assertEquals(500, GameHarness.field(menu, "coins"));
        assertEquals(5, totals[0]);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.SOFT2);
        // 500 - 480 leaves 20 coins, less than the 50 price, so the next purchase must be refused.
        menu.addCoins(-480);
        game.press(GameHarness.LEFT);
        game.press('5');
        game.press('5', 4);
        assertTrue(((String) GameHarness.field(menu, "message")).indexOf("\u4e0d\u8db3") > -1);
        assertEquals(20, GameHarness.field(menu, "coins"));
        assertEquals(5, totals[0]);
        while ((Byte) GameHarness.field(menu, "menuPage") != 10) {
            game.press(GameHarness.SOFT2);
        }
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.RIGHT);
        game.press('5');
        assertEquals(2, game.canvas.gameState);
    }
}
