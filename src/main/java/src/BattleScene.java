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
    boolean showMarker;
    Image markerImage;
    int markerX;
    /**
     * [phase][frame] = {y, ticks}. Phase 0 plays once, then phase 1 loops.
     */
    byte[][][] markerAnim;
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
     * The walkers of the party, the hero records, and the actors of a battle.
     */
    final void initRoles() {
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
        this.effects = new Actor[3];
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

    final void placeRoles() {
    }

    final void resetParty() {
    }

    final void loadMapObjects(byte mapId) {
    }

    final void loadNpcs() {
    }

    final void loadEvents() {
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
     * 6 on arrival on a map. Returns whether one started.
     */
    final boolean startScript(byte kind) {
        return false;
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

    final void updateRoles() {
    }

    final void sortRoles() {
    }

    final void updateFollowers() {
    }

    final void alignFollowers() {
    }

    final void setTalking(boolean talking, byte npc) {
    }

    final void drawGroup(int layer) {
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
