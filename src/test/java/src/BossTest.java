/*
 * Walks a new game into the boss encounter and checks that the boss name shows. It checks that
 * fleeing is refused with a notice and that losing leads to game over. From game over, pressing 5
 * loads back into map 0.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void theBossShowsItsNameCannotBeFledAndLosingToItEndsTheGame() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.toEncounter(true);
        BattleScene battle = game.canvas.battleScene;
        assertTrue(battle.bossMode && battle.showBossName);
        assertEquals("\u9ec4\u98ce\u602a", battle.bossNames[battle.bossIndex]);
        game.press(GameHarness.SOFT1);
        // The cursor steps down until it reads 3, the entry this test confirms for fleeing.
        while ((Byte) GameHarness.field(game.canvas.gameMenu, "battleMenuCursor") != 3) {
            game.press(GameHarness.DOWN);
        }
        game.press('5');
        game.press(GameHarness.LEFT);
        game.press('5');
        game.waitFor("the refusal", 5, () -> game.canvas.gameMenu.noticeOpen);
        assertTrue(((String[]) GameHarness.field(game.canvas.gameMenu, "noticeLines"))[0].endsWith("\u6b64\u6218\u65e0\u6cd5\u9003\u8d70\u3002"));
        game.press('5');
        game.press(GameHarness.SOFT2);
        assertEquals(3, game.canvas.gameState);
        // fall drops both fighters to 1 HP and declines the revive, so the loss goes straight on
        // to game over.
        game.fall();
        game.waitFor("game over", 60, () -> game.canvas.gameState == 14 && game.canvas.fadeState == 3);
        game.press('5');
        game.waitFor("the saved game", 200, () -> game.canvas.gameState == 2);
        assertEquals(0, game.canvas.mapScene.mapId);
    }
}
