/*
 * Reaches map 1 and changes state directly through the game objects: experience for member 1, the
 * first hero's hp set to 33, 77 coins added and a type-11 weapon in the bag. It then saves from
 * the in-game menu (saveState 2), quits to the title and continues with main-menu choice 0. Every
 * change must be restored, along with map 1.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {

    @Test
    public void theGameIsSavedFromTheMenuAndContinueRestoresIt() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.walk(GameHarness.DOWN, 30);
        game.waitFor("map 1", 100, () -> game.canvas.gameState == 2 && game.canvas.mapScene.mapId == 1);
        BattleScene battle = game.canvas.battleScene;
        GameMenu menu = game.canvas.gameMenu;
        battle.addExp((byte) 1, 100);
        battle.heroes[0].hp[0] = 33;
        menu.addCoins(77);
        short[] weapon = menu.createWeapon((byte) 11);
        menu.addWeapon(weapon);
        // The level is read after addExp, so it already includes any level gained from the 100
        // experience points.
        int level = battle.levels[1];
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.DOWN, 2);
        game.press('5');
        game.press(GameHarness.LEFT);
        game.press('5');
        game.frames(3);
        assertEquals((byte) 2, GameHarness.field(menu, "saveState"));
        game.press('5');
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.SOFT1);
        game.press(GameHarness.DOWN, 4);
        game.press('5');
        game.press(GameHarness.LEFT);
        game.press('5');
        game.waitFor("the title", 200, () -> game.canvas.gameState == 1 && game.canvas.menuScene.stateId == 11);
        game.press('5');
        game.waitFor("the main menu", 10, () -> game.canvas.menuScene.stateId == 0);
        game.choose(0);
        game.waitFor("the saved map", 200, () -> game.canvas.gameState == 2);
        // Fresh references are taken from the canvas after continuing, instead of reusing battle
        // and menu from before the reload.
        BattleScene loaded = game.canvas.battleScene;
        GameMenu items = game.canvas.gameMenu;
        assertEquals(1, game.canvas.mapScene.mapId);
        assertEquals(level, loaded.levels[1]);
        assertEquals(33, loaded.heroes[0].hp[0]);
        // 577 is the 500 coins a new game starts with (SmsShopTest sees 500 too) plus the 77
        // added.
        assertEquals(577, GameHarness.field(items, "coins"));
        assertArrayEquals(weapon, ((short[][]) GameHarness.field(items, "weaponSlots"))[0]);
    }
}
