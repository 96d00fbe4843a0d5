package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest {

    /**
     * The party falls, the SMS shop offers its revive, which is declined.
     */
    private static void fall(GameHarness game) throws Exception {
        Actor[] fighters = game.canvas.battleScene.fighters;
        fighters[0].hp[0] = 1;
        fighters[1].hp[0] = 1;
        game.waitFor("the party's fall", 600, () -> game.canvas.gameState != 3);
        assertEquals(17, game.canvas.gameState);
        assertEquals((byte) 5, GameHarness.field(game.canvas.dialogScene, "category"));
        game.press(GameHarness.SOFT2);
        game.waitFor("the defeat", 60, () -> game.canvas.gameState != 3 || game.canvas.fadeState != 3);
    }

    @Test
    public void aLostEncounterOffersAPaidRetryAndALostFightThatCannotBeFledEndsTheGame() throws Exception {
        GameHarness game = GameHarness.start();
        game.toBattle();
        BattleScene battle = game.canvas.battleScene;
        GameMenu menu = game.canvas.itemScene;
        fall(game);
        assertEquals(12, game.canvas.gameState);
        assertEquals((byte) 6, GameHarness.field(menu, "nextState"));
        assertEquals((byte) 2, GameHarness.field(game.canvas.mapScene, "mode"));
        assertEquals(1, battle.heroes[0].hp[0]);
        game.press('5');
        assertEquals(0, GameHarness.field(menu, "coins"));
        game.waitFor("the fight again", 60, () -> game.canvas.gameState == 3 && game.canvas.fadeState == 3);
        assertEquals(battle.fighters[0].maxHp[0], battle.fighters[0].hp[0]);
        assertTrue(!battle.npcs[0].isDead());
        battle.fleeable = false;
        fall(game);
        game.waitFor("game over", 60, () -> game.canvas.gameState == 14 && game.canvas.fadeState == 3);
        game.press('5');
        game.waitFor("the saved game", 200, () -> game.canvas.gameState == 2);
        assertEquals(0, game.canvas.mapScene.mapId);
    }
}
