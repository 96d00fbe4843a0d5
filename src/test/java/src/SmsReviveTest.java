/*
 * After the elder talk, a battle is reached and the battle menu's first entry opens the SMS shop,
 * state 17. The right soft key backs out to 12 and then to the battle, state 3. With purchases
 * answered as paid, the first two fighters drop to 1 hp. When the party falls the game goes to
 * state 17, and paying there returns to battle with the first fighter at full hp and alive and
 * member 0 at level 2.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmsReviveTest {

    @Test
    public void theBattleMenuOpensTheSmsShopAndAPaidReviveRaisesTheFallenParty() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.askElder();
        game.walk(GameHarness.DOWN, 10);
        game.toEncounter(false);
        BattleScene battle = game.canvas.battleScene;
        game.press(GameHarness.SOFT1);
        game.press('5');
        assertEquals(17, game.canvas.gameState);
        game.press(GameHarness.SOFT2);
        assertEquals(12, game.canvas.gameState);
        game.press(GameHarness.SOFT2);
        assertEquals(3, game.canvas.gameState);
        // SmsSender keeps this in a static field, so every later send in this JVM answers the shop
        // as paid.
        unnamed.SmsSender.answerPaid(true);
        battle.fighters[0].hp[0] = 1;
        battle.fighters[1].hp[0] = 1;
        game.waitFor("the party's fall", 600, () -> game.canvas.gameState != 3);
        assertEquals(17, game.canvas.gameState);
        // The loop is capped at 30 presses. Key 5 closes an open notice; otherwise the left soft
        // key moves the shop on.
        for (int i = 0; i < 30 && game.canvas.gameState == 17; i++) {
            game.press(game.canvas.gameMenu.noticeOpen ? '5' : GameHarness.SOFT1);
        }
        assertEquals(3, game.canvas.gameState);
        assertEquals(battle.fighters[0].maxHp[0], battle.fighters[0].hp[0]);
        assertTrue(!battle.fighters[0].isDead());
        assertEquals(2, battle.levels[0]);
    }
}
