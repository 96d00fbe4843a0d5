/*
 * Opens the SMS shop from the game menu and buys each offer with the soft keys. Unpaid, a purchase
 * ends at message 2 with coins unchanged at 500. Once paid, gold adds 50000, the level offer sets
 * member 0 to level 11, and double experience sets doubleExp to 2. The gift raises
 * categoryCounts[1] to 4 once, and a second claim gives message 5 and no more. Finally, reloading
 * from the data store must restore spent, doubleExp and claimedSkillA.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsShopTest {

    /**
     * Reads the shop's private messageIndex by reflection through GameHarness.field.
     */
    private static Object message(GameHarness game) throws Exception {
        return GameHarness.field(game.canvas.smsShop, "messageIndex");
    }

    @Test
    public void theSmsShopFailsUnpaidAndWhenPaidGivesGoldLevelsDoubleExperienceAndTheGiftOnce() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        ShopMenu shop = game.canvas.smsShop;
        GameMenu menu = game.canvas.gameMenu;
        game.askElder();
        game.press(GameHarness.SOFT2);
        game.press('5');
        assertEquals(17, game.canvas.gameState);
        game.press(GameHarness.SOFT1, 3);
        assertEquals((byte) 2, GameHarness.field(shop, "messageIndex"));
        assertEquals(500, GameHarness.field(menu, "coins"));
        game.press(GameHarness.SOFT1);
        // From here SmsSender.send answers the shop's purchases as paid.
        unnamed.SmsSender.answerPaid(true);
        game.press(GameHarness.SOFT1, 3);
        // 500 + 50000 = 50500 coins after the paid gold purchase.
        assertEquals(50500, GameHarness.field(menu, "coins"));
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT1, 3);
        assertEquals(11, game.canvas.battleScene.levels[0]);
        assertEquals(2, shop.state);
        for (int i = 0; i < 30 && shop.state == 2; i++) {
            game.press(menu.noticeOpen ? '5' : GameHarness.SOFT1);
        }
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT1);
        assertEquals((byte) 3, message(game));
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.UP);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT1, 2);
        assertEquals(2, shop.doubleExp);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT1);
        assertEquals((byte) 4, message(game));
        assertEquals(4, menu.categoryCounts[1]);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.SOFT1);
        assertEquals((byte) 5, message(game));
        assertEquals(4, menu.categoryCounts[1]);
        // The fields are reset by hand, so the asserts below only pass if loadProgress and
        // loadCounts read the stored values back. loadCounts runs with the data store opened
        // before it and closed after it.
        shop.spent = 0;
        shop.doubleExp = 1;
        shop.claimedSkillA = 0;
        shop.loadProgress();
        game.canvas.dataStore.open();
        shop.loadCounts();
        game.canvas.dataStore.close();
        assertEquals(10, shop.spent);
        assertEquals(2, shop.doubleExp);
        assertEquals(1, shop.claimedSkillA);
    }
}
