package src;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in headless MicroEmulator, as the README's headless start does, and presses
 * keys the way the emulator's device delivers them. Each test class runs in its own JVM, so each
 * gets a new game with an empty in-memory record store.
 */
final class GameHarness {

    static final int SOFT1 = -6;
    static final int SOFT2 = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final GameMidlet midlet;
    final GameCanvas canvas;
    private final DisplayAccess display;

    private GameHarness(GameMidlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static GameHarness start() throws InterruptedException {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "game.jad",
                "src.GameMidlet"});
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof GameMidlet) {
                Displayable current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof GameCanvas) {
                    return new GameHarness((GameMidlet) midlet, (GameCanvas) current);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("GameMidlet did not show its canvas");
    }

    /**
     * Presses and releases a key, then lets two frames pass so the game has read it.
     */
    void press(int keyCode) throws InterruptedException {
        this.display.keyPressed(keyCode);
        this.display.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Presses the key the given number of times.
     */
    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /**
     * Holds a key down for the given number of frames, then lets it go.
     */
    void hold(int keyCode, int count) throws InterruptedException {
        this.display.keyPressed(keyCode);
        frames(count);
        this.display.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Lets frames pass; once the loop has ended, waits as long as they would have taken.
     */
    void frames(int count) throws InterruptedException {
        int start = this.canvas.frameCounter;
        for (int i = 0; i < count * 40; i++) {
            if (this.canvas.frameCounter - start >= count) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Answers the music question with the left (on) or right (off) soft key, lets the boot load
     * run, skips the title story and presses 5 on the title.
     */
    void toMainMenu(boolean music) throws InterruptedException {
        waitFor("the music question", 80, () -> this.canvas.gameState == 15);
        press(music ? SOFT1 : SOFT2);
        waitFor("the title story", 150, () -> this.canvas.gameState == 1 && this.canvas.menuScene.stateId == 10);
        press('0');
        waitFor("the title", 150, () -> this.canvas.gameState == 1 && this.canvas.menuScene.stateId == 11);
        press('5');
        waitFor("the main menu", 10, () -> this.canvas.menuScene.stateId == 0);
    }

    /**
     * Moves the main-menu cursor right to the item that runs the given action and confirms it.
     */
    void choose(int action) throws InterruptedException {
        for (int i = 0; i < 8 && this.canvas.menuScene.menuItems[this.canvas.menuScene.cursor] != action; i++) {
            press(RIGHT);
        }
        press('5');
    }

    /**
     * The canvas's sound player, a private field.
     */
    SoundManager sound() throws Exception {
        return (SoundManager) field(this.canvas, "soundManager");
    }

    /**
     * A private field of the game's own code.
     */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Gives the record store the ten records of a save, as saving does, before the menu reads it.
     */
    void seedSave() {
        RecordStorage store = this.canvas.dataStore;
        store.open();
        for (int i = 0; i < 10; i++) {
            store.addRecord(new byte[]{0});
        }
        store.close();
    }

    /**
     * From the start to the start map of a new game, with music off.
     */
    void newGame() throws InterruptedException {
        toMainMenu(false);
        choose(1);
        waitFor("the start map", 100, () -> this.canvas.gameState == 2);
    }

    /**
     * Presses the key the given number of times; stops early once the game leaves the map.
     */
    void walk(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times && this.canvas.gameState == 2; i++) {
            press(keyCode);
        }
    }

    /**
     * From a new game to the first random encounter on map 1, with music off.
     */
    void toBattle() throws InterruptedException {
        newGame();
        toEncounter(false);
    }

    /**
     * From the start of map 0 to the first random encounter on map 1, the boss's or another.
     */
    void toEncounter(boolean boss) throws InterruptedException {
        walk(DOWN, 30);
        waitFor("map 1", 100, () -> this.canvas.gameState == 2 && this.canvas.mapScene.mapId == 1);
        walk(DOWN, 5);
        meet(boss);
    }

    /**
     * Walks right and left until an encounter starts, the boss's or another: the groups not
     * wanted are kept away as a group the party fled from is.
     */
    void meet(boolean boss) throws InterruptedException {
        BattleScene battle = this.canvas.battleScene;
        byte[][] groups = this.canvas.mapScene.enemyGroups;
        for (int i = 0; i < 80 && this.canvas.gameState == 2; i++) {
            for (int g = 0; g < groups.length; g++) {
                if (battle.bossFlags[groups[g][0]] == 1 != boss) {
                    battle.enemies[g].cooldown = 100;
                }
            }
            walk(RIGHT, 3);
            walk(LEFT, 3);
        }
        waitFor("the battle", 30, () -> this.canvas.gameState == 3 && this.canvas.fadeState == 3);
    }

    /**
     * Walks the leader at the nearest enemy standing and strikes, until the battle is over;
     * tells whether pop-ups showed meanwhile.
     */
    boolean fight() throws InterruptedException {
        BattleScene battle = this.canvas.battleScene;
        Actor leader = battle.fighters[0];
        boolean popups = false;
        for (int i = 0; i < 600 && this.canvas.gameState == 3; i++) {
            popups |= battle.popups.size() > 0;
            Actor target = null;
            for (int j = 0; j < battle.npcs.length; j++) {
                if (battle.npcs[j].state == 1 && !battle.npcs[j].isDead()) {
                    target = battle.npcs[j];
                }
            }
            if (target == null) {
                frames(1);
                continue;
            }
            press(target.posX > leader.posX + 20 ? RIGHT : target.posX < leader.posX - 20 ? LEFT
                    : target.posY > leader.posY + 8 ? DOWN : target.posY < leader.posY - 8 ? UP : '5');
        }
        return popups;
    }

    /**
     * Talks to 土地公 and reads his words and story page through.
     */
    void askElder() throws InterruptedException {
        walk(UP, 12);
        press('5');
        for (int i = 0; i < 80 && this.canvas.gameState != 2; i++) {
            if (this.canvas.gameState != 10) {
                press('5');
            } else if (this.canvas.gameMenu.revealTick == -1) {
                press('0');
            } else {
                frames(2);
            }
        }
    }

    /**
     * The party falls, the SMS shop offers its revive, which is declined.
     */
    void fall() throws Exception {
        Actor[] fighters = this.canvas.battleScene.fighters;
        fighters[0].hp[0] = 1;
        fighters[1].hp[0] = 1;
        waitFor("the party's fall", 600, () -> this.canvas.gameState != 3);
        assertEquals(17, this.canvas.gameState);
        assertEquals((byte) 5, field(this.canvas.smsShop, "category"));
        press(SOFT2);
        waitFor("the defeat", 60, () -> this.canvas.gameState != 3 || this.canvas.fadeState != 3);
    }

    Role hero() {
        return this.canvas.battleScene.roles[0];
    }

    /**
     * Collects what the emulator reports from now on, such as the links the MIDlet asks it to
     * open.
     */
    static java.util.Vector hostMessages() {
        final java.util.Vector messages = new java.util.Vector();
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        return messages;
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Waits up to the given number of frames for the condition; fails when it never holds.
     */
    void waitFor(String what, int maxFrames, Condition condition) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.holds()) {
                return;
            }
            frames(1);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out waiting for " + what + " (game state " + this.canvas.gameState + ")");
        }
    }
}
