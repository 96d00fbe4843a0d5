/*
 * During an encounter, opens the battle menu, buys from its shop with four presses and heals the
 * hurt leader with an item. It then tries to flee. The attempt is refused with a notice while the
 * leader's life state is 0 and succeeds once it is 1. On return to the map the hero keeps the
 * leader's battle HP, and the target group's cooldown is 30.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleMenuTest {

    @Test
    public void theBattleMenuBuysAndUsesItemsOnThePartyAndFleesUnlessTheLeaderIsDown() throws Exception {
        GameHarness game = GameHarness.start();
        game.toBattle();
        BattleScene battle = game.canvas.battleScene;
        GameMenu menu = game.canvas.gameMenu;
        Actor leader = battle.fighters[0];
        leader.hp[0] = 10;
        game.press(GameHarness.SOFT1);
        assertEquals(12, game.canvas.gameState);
        game.press(GameHarness.DOWN);
        game.press('5');
        assertEquals((byte) 8, GameHarness.field(menu, "menuPage"));
        // The purchases only have to spend some coins, so the check is that fewer than 500 remain.
        game.press('5', 4);
        assertTrue((Integer) GameHarness.field(menu, "coins") < 500);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.DOWN);
        game.press('5');
        game.press('5', 5);
        assertTrue(leader.hp[0] > 10);
        game.press(GameHarness.SOFT2, 4);
        assertEquals(3, game.canvas.gameState);
        leader.setLifeState(0);
        game.press(GameHarness.SOFT1);
        // The cursor steps down until it reads 3, whatever entry it started on.
        while ((Byte) GameHarness.field(menu, "battleMenuCursor") != 3) {
            game.press(GameHarness.DOWN);
        }
        game.press('5');
        game.press(GameHarness.LEFT);
        game.press('5');
        game.waitFor("the refusal", 5, () -> menu.noticeOpen);
        assertTrue(((String[]) GameHarness.field(menu, "noticeLines"))[0].endsWith("\u65e0\u6cd5\u9003\u8d70\u3002"));
        assertEquals(12, game.canvas.gameState);
        leader.setLifeState(1);
        game.press('5');
        game.press('5');
        game.press(GameHarness.LEFT);
        game.press('5');
        game.waitFor("the map", 40, () -> game.canvas.gameState == 2);
        assertEquals(leader.hp[0], battle.heroes[0].hp[0]);
        assertEquals(30, battle.enemies[battle.targetIndex].cooldown);
    }
}
