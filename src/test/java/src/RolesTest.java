/*
 * Adds a type-11 weapon to the bag and equips it on the first hero through the role menu: key 7,
 * then 5 to reach menuPage 14, then 5 again. This fills weapon slot 0, raises attack[0] and
 * returns to page 2. The test then steps the role tabs to tab 3 and checks that the skill list
 * holds exactly the one learned skill.
 */
package src;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RolesTest {

    @Test
    public void aBagWeaponIsEquippedFromTheEquipmentPageAndTheSkillTabListsLearnedSkills() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        GameMenu menu = game.canvas.gameMenu;
        BattleScene battle = game.canvas.battleScene;
        short[] weapon = menu.createWeapon((byte) 11);
        menu.addWeapon(weapon);
        int attack = battle.heroes[0].attack[0];
        game.press('7');
        game.press('5');
        assertEquals((byte) 14, GameHarness.field(menu, "menuPage"));
        game.press('5');
        assertArrayEquals(weapon, battle.weapons[0]);
        assertTrue(battle.heroes[0].attack[0] > attack);
        assertEquals((byte) 2, GameHarness.field(menu, "menuPage"));
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.SOFT2);
        game.press(GameHarness.DOWN, 3);
        game.press('5');
        assertEquals((byte) 2, GameHarness.field(menu, "menuPage"));
        while ((Byte) GameHarness.field(menu, "roleTab") != 3) {
            game.press(GameHarness.RIGHT);
        }
        game.press('5');
        String[] skills = (String[]) GameHarness.field(menu, "skillNames");
        assertEquals(1, skills.length);
        // That single entry must be the skillInfo name for the first hero's first skill id,
        // memberSkills[0][0].
        assertEquals(menu.skillInfo[menu.memberSkills[0][0]][0], skills[0]);
    }
}
