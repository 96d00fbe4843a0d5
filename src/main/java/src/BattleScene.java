package src;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds the walkers, NPCs, portals and objects of the map (state 2), the fighters, effects and
 * scripts of a battle (state 3), and the lasting data of the four heroes (0 孙悟空, 1 唐三藏,
 * 2 猪八戒, 3 沙悟净). It is made once at boot and survives a new game and a load.
 */
final class BattleScene {

    GameCanvas canvas;

    // The heroes, by hero id.
    Actor[] heroes;
    byte[] levels;
    int[] exp;
    int[] nextExp;
    /**
     * Bit k of learned[h] is set once hero h has learned skill k.
     */
    byte[] learned;
    /**
     * The equipped weapon of each hero: [0] = kind << 8 | grade, -1 empty, [1..4] its values.
     */
    short[][] weapons;
    /**
     * The four equipped armour pieces of each hero, rows of 9 shorts as in the bag.
     */
    short[][][] armors;
    /**
     * Bit h is set once hero h has joined the party.
     */
    byte unlockMask;
    byte battleMode;
    short[] goldValues;
    String[] names;
    String[] enemyNames;
    /**
     * [hero][skill][0] is the level the skill is learned at.
     */
    byte[][][] skillTable;

    // The battle, by slot.
    Actor[] fighters;
    /**
     * The hero in each battle slot, -1 for an empty slot. Slot 0 is the leader.
     */
    byte[] slotIds;
    Actor activeFighter;
    Actor[] effects;
    Actor[] npcs;
    Role[] enemies;
    byte targetIndex;
    byte[] enemyGroup;
    byte[] enemyLayout;
    int rewardGold;
    int[] expGain;
    boolean busy;
    boolean canRunAway;
    boolean fleeable;
    boolean escapeFlag;
    boolean escapeFlag2;
    boolean bossMode;
    boolean showBossName;
    byte bossIndex;
    String[] bossNames;
    boolean blocking;
    byte turnMode;
    boolean paused;
    byte storyStep;
    boolean refreshNeeded;

    // The map.
    Role[] roles;
    Vector npcList;
    Vector objects;
    Portal[] portals;
    MapObject[] decorations;
    MapObject[] questTargets;
    boolean autoWalk;
    boolean actionRequested;
    /**
     * The person in front of the leader, whom the marker is over, -1 for none.
     */
    byte talkingTo = -1;
    /**
     * The running script of the map and its next step; script -1 when none runs.
     */
    private short script = -1;
    private byte scriptStep;
    /**
     * The leader's last positions, newest first; follower k stands TRAIL_GAP * k of them back.
     */
    private short[][] trail = new short[16][2];
    private static final int TRAIL_GAP = 4;
    /**
     * The first shownRoles entries are the shown roles in drawing order, from the back (smallest
     * y) to the front.
     */
    private Role[] drawOrder = new Role[4];
    private int shownRoles;
    boolean showMarker;
    Image markerImage;
    int markerX;
    /**
     * [phase][frame] = {world y, ticks}. Phase 0 plays once, then phase 1 loops.
     */
    short[][][] markerAnim;
    byte markerPhase;
    byte markerFrame;
    byte markerTick;
    int markerAnchor;
    int markerTransform;

    // Data tables and images.
    short[][][] roleFrames;
    byte[][][] roleAnims;
    short[][] levelTable;
    short[][] roleBase;
    short[] iconIds;
    short[] hpTable;
    short[] mpTable;
    short[] atkTable;
    short[] defTable;
    short[] spdTable;
    short[] expTable;
    short[] goldTable;
    byte[] bossFlags;
    short[][] statTable;
    short[][] popClips;
    short[][][] popFrames;
    byte[][][] popLayers;
    Image[] popImages;
    short[][] faceClips;
    short[][][] faceFrames;
    byte[][][] faceLayers;
    Image[] faceImages;

    BattleScene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The arrays of the heroes and of a battle; their sizes fix the layout of save records 6 to 8.
     */
    final void init() {
        this.levels = new byte[4];
        this.exp = new int[4];
        this.nextExp = new int[4];
        this.learned = new byte[4];
        this.goldValues = new short[4];
        this.weapons = new short[4][5];
        this.armors = new short[4][4][9];
        for (int h = 0; h < 4; h++) {
            this.weapons[h][0] = -1;
            for (int a = 0; a < 4; a++) {
                this.armors[h][a][0] = -1;
            }
        }
        this.slotIds = new byte[]{0, -1};
        this.expGain = new int[2];
        this.names = new String[]{"\u5b59\u609f\u7a7a", "\u5510\u4e09\u85cf", "\u732a\u516b\u6212", "\u6c99\u609f\u51c0"};
        this.npcList = new Vector();
        this.objects = new Vector();
    }

    /**
     * The walkers of the party, the hero records, the actors of a battle, and the species tables
     * (the columns of roleBase; statTable is roleBase itself).
     */
    final void initRoles() {
        int species = this.roleBase.length;
        this.iconIds = new short[species];
        this.hpTable = new short[species];
        this.mpTable = new short[species];
        this.atkTable = new short[species];
        this.defTable = new short[species];
        this.spdTable = new short[species];
        this.expTable = new short[species];
        this.goldTable = new short[species];
        this.bossFlags = new byte[species];
        this.statTable = this.roleBase;
        for (int s = 0; s < species; s++) {
            short[] row = this.roleBase[s];
            this.iconIds[s] = row[0];
            this.hpTable[s] = row[1];
            this.mpTable[s] = row[2];
            this.atkTable[s] = row[3];
            this.defTable[s] = row[4];
            this.spdTable[s] = row[5];
            this.expTable[s] = row[6];
            this.goldTable[s] = row[7];
            this.bossFlags[s] = (byte) row[8];
        }
        this.roles = new Role[4];
        this.heroes = new Actor[4];
        for (int i = 0; i < 4; i++) {
            this.roles[i] = new Role(this.canvas);
            this.heroes[i] = new Actor(this.canvas);
            this.heroes[i].id = (byte) i;
            this.heroes[i].growth = new short[4][2];
            this.heroes[i].ranks = new byte[4][2];
        }
        this.fighters = new Actor[2];
        this.npcs = new Actor[4];
        this.effects = new Actor[4];
        for (int i = 0; i < this.fighters.length; i++) {
            this.fighters[i] = new Actor(this.canvas);
        }
        for (int i = 0; i < this.npcs.length; i++) {
            this.npcs[i] = new Actor(this.canvas);
        }
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new Actor(this.canvas);
        }
    }

    /**
     * A new game puts the party on the start square of the start map, (88, 104), facing down.
     * This runs before the map is loaded.
     */
    final void placeRoles() {
        this.roles[0].setDirection((byte) 1);
        this.roles[0].setPosition(88, 0, 104);
        alignFollowers();
    }

    /**
     * The party of a new game: all four heroes at level 1, 孙悟空 leading and 唐三藏 beside him in
     * battle.
     */
    final void resetParty() {
        this.unlockMask = 15;
        this.slotIds[0] = 0;
        this.slotIds[1] = 1;
        for (int h = 0; h < 4; h++) {
            this.levels[h] = 1;
            this.exp[h] = 0;
            this.learned[h] = 0;
        }
    }

    /**
     * The portals, people, things and quest targets of the map, from its object rows: portal
     * {0, x, y, direction, length, to map, to portal}; person {1, x, y, sprite, facing, script,
     * quest target (-1 none), event flag (-1 none)}; thing {2, x, y, frame}.
     */
    final void loadMapObjects(byte mapId) {
        short[][] rows = this.canvas.mapScene.objectData;
        Vector portalList = new Vector();
        Vector things = new Vector();
        this.questTargets = new MapObject[8];
        this.objects.removeAllElements();
        for (int i = 0; i < rows.length; i++) {
            short[] row = rows[i];
            switch (row[0]) {
                case 0: {
                    Portal portal = new Portal(this.canvas);
                    portal.x = row[1];
                    portal.y = row[2];
                    portal.direction = (byte) row[3];
                    portal.length = (byte) row[4];
                    portal.toMap = row[5];
                    portal.toPortal = row[6];
                    portalList.addElement(portal);
                    break;
                }
                case 1: {
                    EventObject person = new EventObject(this.canvas);
                    person.posX = row[1];
                    person.posY = row[2];
                    person.frame = (short) (row[3] * 8 + row[4] * 2);
                    person.script = row[5];
                    person.flag = (byte) row[7];
                    if (row[6] > -1) {
                        this.questTargets[row[6]] = person;
                    }
                    this.objects.addElement(person);
                    break;
                }
                default: {
                    MapObject thing = new MapObject(this.canvas);
                    thing.posX = row[1];
                    thing.posY = row[2];
                    thing.frame = row[3];
                    things.addElement(thing);
                    break;
                }
            }
        }
        this.portals = new Portal[portalList.size()];
        portalList.copyInto(this.portals);
        this.decorations = new MapObject[things.size()];
        things.copyInto(this.decorations);
    }

    final void loadNpcs() {
    }

    /**
     * Sets which people of the map still have their event to do.
     */
    final void loadEvents() {
        for (int i = 0; i < this.objects.size(); i++) {
            ((EventObject) this.objects.elementAt(i)).refresh();
        }
    }

    final void loadRoleImages() {
    }

    final void loadEnemyImages() {
    }

    final void loadEffectImages() {
    }

    final void loadEffects() {
    }

    final void loadShadows() {
    }

    final void releaseResources() {
    }

    final void loadStoryBattle() {
    }

    final void prepareBattle() {
    }

    final void placeFighter(Actor fighter) {
    }

    final void initBattle() {
    }

    /**
     * Starts the first script of this trigger kind whose conditions hold: 0 to 5 on battle entry,
     * 6 on arrival on a map (the map's arrival script). Returns whether one started.
     */
    final boolean startScript(byte kind) {
        MapScene map = this.canvas.mapScene;
        if (kind == 6 && map.layerData[2] > -1) {
            runScript(map.layerData[2]);
            return true;
        }
        return false;
    }

    private void runScript(int index) {
        this.script = (short) index;
        this.scriptStep = 0;
        this.canvas.mapScene.scriptRunning = true;
    }

    /**
     * Runs the steps of the script until one shows something: "T<speaker>：<text>" a dialogue,
     * "S<text>" a story page ('|' breaks lines), "!n" sets event flag n of the map, "?n,k" goes
     * on at step k when flag n is set. The script ends after its last step.
     */
    private void stepScript() {
        MapScene map = this.canvas.mapScene;
        String[] steps = map.scripts[this.script];
        GameMenu items = this.canvas.itemScene;
        while (this.scriptStep < steps.length) {
            String step = steps[this.scriptStep++];
            switch (step.charAt(0)) {
                case 'T':
                    items.loadDialogue(step.substring(1));
                    this.canvas.setGameState(11);
                    return;
                case 'S':
                    items.stateNames = this.canvas.wrapText(step.substring(1), 166);
                    items.menuIndex2 = 0;
                    items.subIndex = 0;
                    this.canvas.setGameState(10);
                    return;
                case '!':
                    map.eventFlags[map.mapId] |= 1 << Integer.parseInt(step.substring(1));
                    break;
                default: {
                    int comma = step.indexOf(',');
                    if ((map.eventFlags[map.mapId] & 1 << Integer.parseInt(step.substring(1, comma))) != 0) {
                        this.scriptStep = (byte) Integer.parseInt(step.substring(comma + 1));
                    }
                    break;
                }
            }
        }
        this.script = -1;
        map.scriptRunning = false;
        loadEvents();
    }

    final void handleInput(Actor fighter) {
    }

    final void updateBattle() {
    }

    final void updateBattleScript() {
    }

    final void updateBoss() {
    }

    final void updateAll() {
    }

    /**
     * Once a frame on the map: a running script goes on whenever the map is showing again; a
     * marker bounces over the person in front of the leader, and the action key talks to them.
     */
    final void updateRoles() {
        if (this.canvas.gameState != 2) {
            return;
        }
        if (this.script > -1) {
            stepScript();
            return;
        }
        byte facing = facingPerson();
        this.showMarker = facing > -1;
        if (this.showMarker && facing != this.talkingTo) {
            EventObject person = (EventObject) this.objects.elementAt(facing);
            int top = person.posY - 30;
            this.markerImage = this.canvas.uiImages[20];
            this.markerX = person.posX;
            this.markerAnchor = 33;
            this.markerAnim = new short[][][]{{{(short) (top - 12), 1}, {(short) (top - 6), 1}, {(short) top, 1}},
                    {{(short) top, 3}, {(short) (top - 2), 3}}};
            this.markerPhase = 0;
            this.markerFrame = 0;
            this.markerTick = 0;
        }
        this.talkingTo = facing;
        if (this.actionRequested) {
            this.actionRequested = false;
            if (facing > -1) {
                runScript(((EventObject) this.objects.elementAt(facing)).script);
                stepScript();
            }
        }
    }

    /**
     * The person within a step in front of the leader, -1 for none.
     */
    private byte facingPerson() {
        Role hero = this.roles[0];
        int fx = hero.x + hero.dirX * 16;
        int fy = hero.y + hero.dirY * 16;
        for (byte i = 0; i < this.objects.size(); i++) {
            EventObject person = (EventObject) this.objects.elementAt(i);
            if (Math.abs(person.posX - fx) < 12 && Math.abs(person.posY - fy) < 12) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Orders the shown roles by y, so nearer ones are drawn over farther ones.
     */
    final void sortRoles() {
        this.shownRoles = 0;
        for (int i = 0; i < this.roles.length; i++) {
            Role role = this.roles[i];
            if (role.active == 1) {
                int at = this.shownRoles++;
                while (at > 0 && this.drawOrder[at - 1].y > role.y) {
                    this.drawOrder[at] = this.drawOrder[at - 1];
                    at--;
                }
                this.drawOrder[at] = role;
            }
        }
    }

    /**
     * The followers step into the leader's old places; only heroes in the party are shown.
     */
    final void updateFollowers() {
        Role hero = this.roles[0];
        if (hero.x != this.trail[0][0] || hero.y != this.trail[0][1]) {
            short[] newest = this.trail[this.trail.length - 1];
            System.arraycopy(this.trail, 0, this.trail, 1, this.trail.length - 1);
            newest[0] = hero.x;
            newest[1] = hero.y;
            this.trail[0] = newest;
        }
        hero.active = 1;
        for (int k = 1; k < this.roles.length; k++) {
            Role follower = this.roles[k];
            follower.sprite = (byte) k;
            follower.active = (byte) (isInParty((byte) k) ? 1 : 0);
            short[] place = this.trail[TRAIL_GAP * k - 1];
            if (place[0] != follower.x || place[1] != follower.y) {
                follower.move((byte) 0, (byte) (place[0] > follower.x ? 1 : place[0] < follower.x ? -1 : 0),
                        (byte) (place[1] > follower.y ? 1 : place[1] < follower.y ? -1 : 0));
            }
            follower.setPosition(place[0], 0, place[1]);
        }
    }

    /**
     * Puts every follower on the leader, facing as he does.
     */
    final void alignFollowers() {
        Role hero = this.roles[0];
        for (int i = 0; i < this.trail.length; i++) {
            this.trail[i][0] = hero.x;
            this.trail[i][1] = hero.y;
        }
        for (int k = 1; k < this.roles.length; k++) {
            this.roles[k].setPosition(hero.x, 0, hero.y);
            this.roles[k].setDirection(hero.direction);
        }
    }

    final void setTalking(boolean talking, byte npc) {
        this.talkingTo = talking ? npc : -1;
    }

    /**
     * The shown roles of one layer, back to front.
     */
    final void drawGroup(int layer) {
        for (int i = 0; i < this.shownRoles; i++) {
            if (this.drawOrder[i].layer == layer) {
                this.drawOrder[i].draw();
            }
        }
    }

    final void drawBattle() {
    }

    final void drawBattleHud() {
    }

    final void drawOverlay() {
    }

    final void drawBar(int color, int x, int y, int value, int max) {
    }

    final boolean isFighterHpFull(byte slot) {
        return this.fighters[slot].hp[0] >= this.fighters[slot].maxHp[0];
    }

    final boolean isFighterMpFull(byte slot) {
        return this.fighters[slot].mp[0] >= this.fighters[slot].maxMp[0];
    }

    final boolean isMemberHpFull(byte hero) {
        return this.heroes[hero].hp[0] >= this.heroes[hero].maxHp[0];
    }

    final boolean isMemberMpFull(byte hero) {
        return this.heroes[hero].mp[0] >= this.heroes[hero].maxMp[0];
    }

    final boolean allFightersDead() {
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.slotIds[i] > -1 && this.fighters[i].lifeState != 0) {
                return false;
            }
        }
        return true;
    }

    final void activateSlot(byte slot) {
    }

    final boolean isSkillLearned(byte hero, byte skill) {
        return (this.learned[hero] & 1 << skill) != 0;
    }

    final boolean isInParty(byte hero) {
        return (this.unlockMask & 1 << hero) != 0;
    }

    final void addExp(byte hero, int amount) {
    }

    final void gain(int hero) {
    }

    final void applyLevel(int hero) {
    }

    final void addItem(byte code) {
    }

    final void finish() {
    }

    final void resetBattle() {
    }

    final void resume() {
    }

    final void refreshActor(byte hero) {
    }

    final boolean isEscapeBlocked() {
        return false;
    }

    final void endBattle() {
    }
}
