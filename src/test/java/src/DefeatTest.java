/*
 * Loses a first encounter and checks the retry offer. The defeat shows page 6 with the hero left
 * at 1 HP. Pressing 5 leaves 0 coins and restarts the fight with the leader at full HP and the
 * first foe alive.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest {

    @Test
    public void aLostEncounterOffersAPaidRetry() throws Exception {
        GameHarness game = GameHarness.start();
        game.toBattle();
        BattleScene battle = game.canvas.battleScene;
        GameMenu menu = game.canvas.gameMenu;
        game.fall();
        assertEquals(12, game.canvas.gameState);
        assertEquals((byte) 6, GameHarness.field(menu, "menuPage"));
        assertEquals((byte) 2, GameHarness.field(game.canvas.mapScene, "mode"));
        assertEquals(1, battle.heroes[0].hp[0]);
        game.press('5');
        assertEquals(0, GameHarness.field(menu, "coins"));
        game.waitFor("the fight again", 60, () -> game.canvas.gameState == 3 && game.canvas.fadeState == 3);
        assertEquals(battle.fighters[0].maxHp[0], battle.fighters[0].hp[0]);
        assertTrue(!battle.npcs[0].isDead());
    }
}
