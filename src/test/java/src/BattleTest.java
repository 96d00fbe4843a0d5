/*
 * Fights a first encounter with the keys and checks the rewards. The leader and the first foe come
 * from the encounter, and a key press moves them toward each other. Holding FIRE attacks and
 * spends MP. Winning with doubleExp at 2 pays gold, twice the group's summed experience and a
 * level, and the level is copied to the hero back on the map.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void anEncounterIsFoughtWithTheKeysAndWonForGoldExperienceAndALevel() throws Exception {
        GameHarness game = GameHarness.start();
        game.toBattle();
        BattleScene battle = game.canvas.battleScene;
        Actor leader = battle.fighters[0];
        Actor foe = battle.npcs[0];
        assertEquals(battle.enemyGroup[0], foe.id);
        assertEquals(0, leader.id);
        assertEquals(leader, battle.activeFighter);
        // This leaves the leader one point short of the next level, so any experience won raises
        // it.
        battle.exp[0] = battle.nextExp[0] - 1;
        int foeX = foe.posX;
        int x = leader.posX;
        game.press('6');
        assertTrue(leader.posX > x);
        assertTrue(foe.posX < foeX);
        game.hold(GameHarness.FIRE, 20);
        game.frames(2);
        assertEquals(5, leader.animState);
        assertTrue(leader.mp[0] < leader.maxMp[0]);
        game.canvas.smsShop.doubleExp = 2;
        int exp = 0;
        // Sums every foe's expReward; with foes worth 10 and 15 the expected expGain is 2 × 25 =
        // 50.
        for (int i = 0; i < battle.enemyGroup.length; i++) {
            exp += battle.npcs[i].expReward;
        }
        assertTrue(game.fight());
        assertEquals(12, game.canvas.gameState);
        assertTrue(battle.rewardGold > 0);
        assertEquals(2 * exp, battle.expGain[0]);
        game.press('5');
        game.waitFor("the experience paid", 30, () -> game.canvas.gameMenu.expPending == 0);
        game.press('5');
        assertTrue(battle.levels[0] > 1);
        assertEquals((byte) 2, GameHarness.field(game.canvas.gameMenu, "resultState"));
        for (int i = 0; i < 8 && game.canvas.gameState == 12; i++) {
            game.press('5');
        }
        game.waitFor("the map", 60, () -> game.canvas.gameState == 2);
        assertEquals(battle.levels[0], battle.heroes[0].level);
    }
}
