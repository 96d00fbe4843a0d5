/*
 * Walks from the start map to map 1 and checks its weather. It is type 1, and two frames later its
 * first particle is active and then either rises or is switched off. Walking back and forth then
 * fades toward state 3, and the battle gets the enemy group of its chosen target.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {

    @Test
    public void theFieldHasRisingWeatherAndWalkingOnItFadesIntoAnEncounter() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        MapScene map = game.canvas.mapScene;
        assertEquals(-1, map.weatherType);
        game.walk(GameHarness.DOWN, 30);
        game.waitFor("map 1", 100, () -> game.canvas.gameState == 2 && map.mapId == 1);
        assertEquals(1, map.weatherType);
        game.frames(2);
        assertEquals(1, map.particleActive[0]);
        short y = map.particlePos[0][1];
        game.frames(2);
        assertTrue(map.particlePos[0][1] < y || map.particleActive[0] == 0);
        game.walk(GameHarness.DOWN, 5);
        // Pacing three steps each way keeps the party on the same ground until an encounter
        // triggers, and the loop ends once state 2 is left.
        for (int i = 0; i < 30 && game.canvas.gameState == 2; i++) {
            game.walk(GameHarness.RIGHT, 3);
            game.walk(GameHarness.LEFT, 3);
        }
        assertEquals(3, game.canvas.fadeTarget);
        game.waitFor("the battle", 10, () -> game.canvas.gameState == 3);
        assertEquals(map.enemyGroups[game.canvas.battleScene.targetIndex], game.canvas.battleScene.enemyGroup);
    }
}
