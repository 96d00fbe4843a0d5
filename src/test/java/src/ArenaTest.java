package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaTest {

    @Test
    public void anArenaCellIsPaidForFoughtOnItsOwnBattleMapAndWonBackToTheMapWithTheNextCellOpen() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        BattleScene battle = game.canvas.battleScene;
        GameMenu menu = game.canvas.itemScene;
        menu.resetStage(13);
        game.canvas.setGameState(12);
        game.frames(2);
        game.press('5');
        game.press('5');
        game.press('5');
        assertEquals(100, GameHarness.field(menu, "coins"));
        game.waitFor("the arena's fight", 200, () -> game.canvas.gameState == 3 && game.canvas.fadeState == 3);
        assertArrayEquals(menu.comboPairs[0], battle.enemyGroup);
        assertTrue(game.canvas.mapScene.backgroundId != 0 || menu.tierSlots[0][0] == 0);
        Actor leader = battle.fighters[0];
        for (int i = 0; i < 600 && game.canvas.gameState == 3; i++) {
            Actor target = battle.npcs[0].isDead() ? battle.npcs[1] : battle.npcs[0];
            game.press(target.posX > leader.posX + 20 ? GameHarness.RIGHT : target.posX < leader.posX - 20 ? GameHarness.LEFT
                    : target.posY > leader.posY + 8 ? GameHarness.DOWN : target.posY < leader.posY - 8 ? GameHarness.UP : '5');
        }
        assertEquals(3, ((byte[]) GameHarness.field(menu, "flags2"))[0]);
        for (int i = 0; i < 10 && game.canvas.gameState == 12; i++) {
            game.press('5');
        }
        game.waitFor("the map", 200, () -> game.canvas.gameState == 2);
        assertEquals(0, game.canvas.mapScene.mapId);
        assertEquals(-1, game.canvas.mapScene.backgroundId);
        assertTrue(menu.moved);
    }
}
