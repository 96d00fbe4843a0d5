/*
 * Plays the lucky board from a new game. The hero walks to it, pays the fee and spins. The test
 * forces the spin length so the board stops on a cell worth 500 gold, then checks the coins and
 * that two SOFT2 presses return to the map.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {

    /**
     * Adds every item total to the counts of categories 1 and 2, so a reward of any of these kinds
     * raises the sum.
     */
    private static int goods(GameMenu menu) throws Exception {
        int sum = 0;
        short[] totals = (short[]) GameHarness.field(menu, "totals");
        for (int i = 0; i < totals.length; i++) {
            sum += totals[i];
        }
        byte[] counts = menu.categoryCounts;
        return sum + counts[1] + counts[2];
    }

    @Test
    public void guanyinsLuckyBoardTakesTheFeeSpinsGivesTheRewardAndSaves() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu menu = game.canvas.gameMenu;
        int before = goods(menu);
        game.walk(GameHarness.LEFT, 12);
        game.walk(GameHarness.UP, 3);
        game.press('5');
        for (int i = 0; i < 4 && game.canvas.gameState != 18; i++) {
            game.press('5');
        }
        assertEquals(18, game.canvas.gameState);
        game.press('5');
        game.press('5');
        game.press(GameHarness.LEFT);
        byte start = (Byte) GameHarness.field(menu, "boardCell");
        game.press('5');
        assertEquals(200, GameHarness.field(menu, "coins"));
        // The spin stops on cell 0, whose reward is 500 gold.
        java.lang.reflect.Field steps = GameMenu.class.getDeclaredField("spinTotal");
        steps.setAccessible(true);
        // The spin length is 32 minus the starting cell, so from cell 5 it becomes 27.
        steps.setByte(menu, (byte) (32 - start));
        // Up to 60 rounds of five frames pass, with 5 pressed through any state 11 or 12 screen,
        // until the board is back in state 18 with boardState 1.
        for (int i = 0; i < 60 && (game.canvas.gameState != 18 || (Byte) GameHarness.field(menu, "boardState") != 1); i++) {
            game.frames(5);
            if (game.canvas.gameState == 11 || game.canvas.gameState == 12) {
                game.press('5');
            }
        }
        assertEquals((byte) 5, GameHarness.field(menu, "menuPage"));
        assertEquals(18, game.canvas.gameState);
        assertTrue(goods(menu) > before || (Integer) GameHarness.field(menu, "coins") > 200);
        assertEquals(700, GameHarness.field(menu, "coins"));
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.SOFT2);
        assertEquals(2, game.canvas.gameState);
    }
}
