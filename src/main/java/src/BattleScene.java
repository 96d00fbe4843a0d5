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
    /**
     * By species, the four poses cut from its row of /ui/role.png.
     */
    Image[][] roleImages;
    /**
     * /ui/role.png while the sheets are cut, from loadRoleImages to the end of loadEnemyImages.
     */
    private Image roleSheet;
    /**
     * The ground rect of every frame, {x1, y1, x2, y2} about the sprite's feet, for its shadow.
     */
    short[][] shadowRects;
    /**
     * The damage numbers and texts floating over the battle.
     */
    Vector popups;
    /**
     * The frames the action key has been held; a release after 15 starts the special.
     */
    private int charge;
    /**
     * Frames until a battle whose one side has fallen ends, 0 while both stand.
     */
    private byte endTicks;
    private boolean reviveOffered;
    private int battleExp;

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
        // The species of rolebase.data by id; 15 is a boss.
        this.enemyNames = new String[]{this.names[0], this.names[1], this.names[2], this.names[3],
                "\u72fc\u5996", "\u86c7\u7cbe", "\u864e\u602a", "\u718a\u7cbe", "\u9f20\u5996", "\u8759\u8760\u7cbe", "\u77f3\u602a", "\u6811\u5996", "\u72d0\u72f8\u7cbe", "\u8718\u86db\u7cbe", "\u91ce\u732a\u7cbe", "\u9ec4\u98ce\u602a", "\u767d\u9aa8\u7cbe"};
        this.bossNames = this.enemyNames;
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
        for (int i = 0; i < this.fighters.length; i++) {
            this.fighters[i] = new Actor(this.canvas);
        }
        for (int i = 0; i < this.npcs.length; i++) {
            this.npcs[i] = new Actor(this.canvas);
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
        for (byte h = 0; h < 4; h++) {
            Actor hero = this.heroes[h];
            setupSpecies(hero, (byte) 0, h, h);
            this.levels[h] = 1;
            this.exp[h] = 0;
            this.nextExp[h] = this.levelTable[0][0];
            this.learned[h] = 0;
            for (byte k = 0; k < this.skillTable[h].length; k++) {
                if (this.skillTable[h][k][0] <= 1) {
                    this.learned[h] |= 1 << k;
                }
            }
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

    /**
     * The battle's sprites, drawn by depth: the fighters, the enemies and the effects; and a
     * roamer for each enemy group of the map, whose cooldown keeps that group away for a while
     * after the party fled from it.
     */
    final void loadNpcs() {
        this.npcList.removeAllElements();
        Actor[][] sides = {this.fighters, this.npcs, this.effects};
        for (int s = 0; s < sides.length; s++) {
            for (int i = 0; i < sides[s].length; i++) {
                this.npcList.addElement(sides[s][i]);
            }
        }
        byte[][] groups = this.canvas.mapScene.enemyGroups;
        this.enemies = new Role[groups == null ? 0 : groups.length];
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i] = new Role(this.canvas);
        }
    }

    /**
     * Sets which people of the map still have their event to do.
     */
    final void loadEvents() {
        for (int i = 0; i < this.objects.size(); i++) {
            ((EventObject) this.objects.elementAt(i)).refresh();
        }
    }

    /**
     * The actor as one of the species, from its row of the species tables.
     */
    private void setupSpecies(Actor actor, byte side, byte species, int slot) {
        actor.setup(side, species, slot, this.iconIds[species], this.hpTable[species], this.mpTable[species],
                this.atkTable[species], this.defTable[species], this.spdTable[species], this.expTable[species],
                this.goldTable[species], this.bossFlags[species], this.statTable[species][3], this.statTable[species][4]);
    }

    /**
     * The heroes' sheets; the enemies' follow in loadEnemyImages, which is called next and cuts
     * them from the same decoded sheet.
     */
    final void loadRoleImages() {
        this.roleImages = new Image[this.roleBase.length][];
        this.roleSheet = RandomUtil.loadImage("/ui/role.png");
        for (int s = 0; s < 4; s++) {
            cutRole(s);
        }
    }

    /**
     * The sheets of the map's enemies and of the group about to fight, each species once.
     */
    final void loadEnemyImages() {
        byte[][] lists = {this.canvas.mapScene.enemyTypes, this.enemyGroup};
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; lists[l] != null && i < lists[l].length; i++) {
                if (this.roleImages[lists[l][i]] == null) {
                    cutRole(lists[l][i]);
                }
            }
        }
        this.roleSheet = null;
    }

    private void cutRole(int species) {
        short[][] clips = new short[4][];
        for (int p = 0; p < 4; p++) {
            clips[p] = new short[]{0, (short) (p * 24), (short) (species * 32), 24, 32};
        }
        this.roleImages[species] = RandomUtil.cutImages(new Image[]{this.roleSheet}, clips);
    }

    /**
     * The effects play the pop-up sheet's sequences, one per kind, on layer 4, which animates
     * even while the battle is blocked.
     */
    final void loadEffectImages() {
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i].setData((byte) 4, (byte) 2, 0, this.popImages, null, null, this.shadowRects, this.popFrames,
                    this.popLayers, null, null);
        }
    }

    final void loadEffects() {
        this.effects = new Actor[4];
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = new Actor(this.canvas);
        }
        this.popups = new Vector();
    }

    /**
     * Every frame's shadow is 24 pixels wide under the feet.
     */
    final void loadShadows() {
        this.shadowRects = new short[64][];
        for (int i = 0; i < this.shadowRects.length; i++) {
            this.shadowRects[i] = new short[]{-12, -4, 12, 0};
        }
    }

    final void releaseResources() {
        this.roleImages = null;
        this.popups.removeAllElements();
    }

    /**
     * The title story's fight: its fighters and effects come from the story's script, the enemy
     * group stands on the right at the levels of enemyLayout's {species, level} pairs.
     */
    final void loadStoryBattle() {
        loadRoleImages();
        loadEnemyImages();
        loadEffectImages();
        byte[] levels = new byte[this.enemyGroup.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = this.enemyLayout[i * 2 + 1];
        }
        placeEnemies(levels);
        loadNpcs();
    }

    /**
     * The arena's fight: the group of the cell chosen on the challenge page at the cell's levels
     * (cellEnemyLevels), on a battle map of its own; the party may give it up.
     */
    final void prepareBattle() {
        GameMenu items = this.canvas.gameMenu;
        loadRoleImages();
        loadEnemyImages();
        loadEffectImages();
        startFight(items.cellEnemyLevels[items.tierCells[items.arenaTier][items.arenaScroll + items.arenaCursor]]);
        this.activeFighter = this.fighters[0];
        this.canRunAway = true;
        this.fleeable = false;
    }

    final void placeFighter(Actor fighter) {
        fighter.setPosition(40, 0, 140);
        fighter.setFacing((byte) 1);
    }

    /**
     * A map encounter: the group of targetIndex at levels between its lowest and highest; the
     * party may flee unless a boss is among them.
     */
    final void initBattle() {
        short[] params = this.canvas.mapScene.enemyParams[this.targetIndex];
        byte[] levels = new byte[this.enemyGroup.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = (byte) RandomUtil.random(params[0], params[1] + 1);
        }
        startFight(levels);
        this.canRunAway = false;
        this.fleeable = !this.bossMode;
    }

    /**
     * The party's fighters from the hero records on the left, the enemy group on the right.
     */
    private void startFight(byte[] levels) {
        GameMenu items = this.canvas.gameMenu;
        items.pendingItems = null;
        items.pendingWeapons = null;
        items.pendingArmors = null;
        this.rewardGold = 0;
        this.battleExp = 0;
        this.endTicks = 0;
        this.reviveOffered = false;
        this.charge = 0;
        this.popups.removeAllElements();
        for (byte i = 0; i < this.fighters.length; i++) {
            Actor fighter = this.fighters[i];
            byte h = this.slotIds[i];
            fighter.setVisible(0);
            if (h < 0) {
                continue;
            }
            fighter.copyStatus(this.heroes[h]);
            fighter.side = 0;
            fighter.slot = i;
            fighter.level = this.levels[h];
            fighter.setLifeState(fighter.hp[0] > 0 ? 1 : 0);
            fighter.recalc((byte) 0, (byte) 0, (byte) 0);
            fighter.look();
            fighter.setVisible(1);
            fighter.setAnim((byte) (fighter.isDead() ? 4 : 0), (byte) 0, (byte) 0, 0);
            fighter.setPosition(40 - i * 16, 0, 130 + i * 24);
            fighter.setFacing((byte) 1);
        }
        placeEnemies(levels);
    }

    /**
     * The enemy group at these levels; a boss among them shows its name and bars escape.
     */
    private void placeEnemies(byte[] levels) {
        this.bossMode = false;
        this.showBossName = false;
        for (int i = 0; i < this.npcs.length; i++) {
            this.npcs[i].setVisible(0);
        }
        for (int i = 0; i < this.enemyGroup.length; i++) {
            byte s = this.enemyGroup[i];
            Actor enemy = this.npcs[i];
            setupSpecies(enemy, (byte) 1, s, i);
            // Each level above the first adds a fifth of the species' values.
            int grow = 4 + levels[i];
            enemy.level = levels[i];
            enemy.hp[0] = enemy.maxHp[0] = (short) (enemy.maxHp[0] * grow / 5);
            enemy.attack[0] = (short) (enemy.attack[0] * grow / 5);
            enemy.defense[0] = (short) (enemy.defense[0] * grow / 5);
            enemy.expReward = (short) (enemy.expReward * grow / 5);
            enemy.goldReward = (short) (enemy.goldReward * grow / 5);
            enemy.recalc((byte) 0, (byte) 0, (byte) 0);
            enemy.setPosition(130 + i * 30, 0, 140 + i % 2 * 10);
            enemy.setFacing((byte) -1);
            if (enemy.boss) {
                this.bossMode = true;
                this.showBossName = true;
                this.bossIndex = s;
            }
        }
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

    private void openPage(int page) {
        this.canvas.gameMenu.openPage(page);
        this.canvas.gameMenu.restartPanel();
        this.canvas.setGameState(12);
    }

    private void runScript(int index) {
        this.script = (short) index;
        this.scriptStep = 0;
        this.canvas.mapScene.scriptRunning = true;
    }

    /**
     * Runs the steps of the script until one shows something: "T<speaker>：<text>" a dialogue,
     * "S<text>" a story page ('|' breaks lines), "!n" sets event flag n of the map, "?n,k" goes
     * on at step k when flag n is set, "D<set>" opens the trade menu on that shop stock, "W" the
     * arena's challenge page and "B" the lucky board. The script ends after its last step.
     */
    private void stepScript() {
        MapScene map = this.canvas.mapScene;
        String[] steps = map.scripts[this.script];
        GameMenu items = this.canvas.gameMenu;
        while (this.scriptStep < steps.length) {
            String step = steps[this.scriptStep++];
            switch (step.charAt(0)) {
                case 'T':
                    items.loadDialogue(step.substring(1));
                    this.canvas.setGameState(11);
                    return;
                case 'S':
                    items.storyLines = this.canvas.wrapText(step.substring(1), 166);
                    items.revealLines = 0;
                    items.revealTick = 0;
                    this.canvas.setGameState(10);
                    return;
                case '!':
                    map.eventFlags[map.mapId] |= 1 << Integer.parseInt(step.substring(1));
                    break;
                case 'D':
                    items.selectShopSet(Byte.parseByte(step.substring(1)));
                    openPage(10);
                    return;
                case 'W':
                    openPage(13);
                    return;
                case 'B':
                    // The board's corner art, its flying-icon animations {icon, ticks} and the
                    // places and states of the eight flying icons.
                    RandomUtil.loadClipData("/data/lucky.data");
                    items.luckyClips = RandomUtil.clips;
                    items.luckyFrames = RandomUtil.frames;
                    items.luckyAnims = RandomUtil.layers;
                    RandomUtil.clearClipData();
                    items.luckyImages = RandomUtil.cutImages(new Image[]{RandomUtil.loadImage("/ui/lucky.png")}, items.luckyClips);
                    items.rewardSprites = new short[8][3];
                    items.rewardAnimState = new byte[8][3];
                    this.canvas.setGameState(18);
                    return;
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

    /**
     * The leader's keys: a soft key opens the battle menu, 2/4/6/8 and the arrows walk, 5 or
     * fire attacks, and holding it 15 frames and letting go starts the special.
     */
    final void handleInput(Actor fighter) {
        if (Input.isPressed(196608)) {
            this.charge = 0;
            this.canvas.gameMenu.openPage(12);
            this.canvas.gameMenu.restartPanel();
            this.canvas.setGameState(12);
            return;
        }
        if (fighter.isDead() || this.endTicks > 0) {
            return;
        }
        if (!Input.isHeld(262176)) {
            if (this.charge >= 15 && fighter.animState < 2) {
                special(fighter);
            }
            this.charge = 0;
        } else if (!Input.isPressed(262176)) {
            this.charge++;
        }
        if (fighter.animState > 1) {
            return;
        }
        if (Input.isPressed(262176)) {
            fighter.setAnim((byte) 2, (byte) 0, (byte) 0, 0);
            return;
        }
        move(fighter, Input.isHeld(16400) ? -3 : Input.isHeld(32832) ? 3 : 0, Input.isHeld(4100) ? -2 : Input.isHeld(8448) ? 2 : 0);
    }

    /**
     * The hero's strongest learned skill that his mana pays for.
     */
    private void special(Actor fighter) {
        for (int k = this.skillTable[fighter.id].length - 1; k >= 0; k--) {
            byte cost = this.skillTable[fighter.id][k][1];
            if (isSkillLearned(fighter.id, (byte) k) && fighter.mp[0] >= cost) {
                fighter.mp[0] -= cost;
                fighter.setAnim((byte) 5, (byte) 0, (byte) 0, k);
                return;
            }
        }
        fighter.showPopup("\u6cd5\u529b\u4e0d\u8db3", 16777215);
    }

    /**
     * Walks dx, dy within the battle ground, facing the way it goes.
     */
    private void move(Actor actor, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            if (actor.animState == 1) {
                actor.setAnim((byte) 0, (byte) 0, (byte) 0, 0);
            }
            return;
        }
        if (dx != 0) {
            actor.setFacing((byte) (dx > 0 ? 1 : -1));
        }
        int x = Math.max(10, Math.min(this.canvas.mapScene.areaWidth - 10, actor.posX + dx));
        actor.moveSpeed = (short) Math.abs(x - actor.posX);
        actor.setPosition(x, 0, Math.max(110, Math.min(170, actor.posY + dy)));
        if (actor.animState != 1) {
            actor.setAnim((byte) 1, (byte) 0, (byte) 0, 0);
        }
    }

    final void updateBattle() {
        fight();
        updateBattleScript();
    }

    /**
     * A running battle script goes on while the battle shows.
     */
    final void updateBattleScript() {
        if (this.canvas.gameState == 3 && this.script > -1) {
            stepScript();
        }
    }

    /**
     * A boss fight runs like any other; on the map there is nothing to do.
     */
    final void updateBoss() {
        if (this.canvas.gameState == 3) {
            fight();
        }
    }

    /**
     * One frame of battle: everyone steps, the partner and the enemies choose what to do, blows
     * land; a while after one side has fallen, victory pays out; a fallen party is offered the
     * SMS shop's revive once, then a defeat the party could have fled sends it back to the map,
     * any other ends the game.
     */
    private void fight() {
        if (this.paused) {
            return;
        }
        Actor[][] sides = {this.fighters, this.npcs, this.effects};
        for (int s = 0; s < sides.length; s++) {
            for (int i = 0; i < sides[s].length; i++) {
                if (sides[s][i].state == 1) {
                    sides[s][i].step();
                }
            }
        }
        for (int i = 1; i < this.fighters.length; i++) {
            think(this.fighters[i], this.npcs);
        }
        for (int i = 0; i < this.npcs.length; i++) {
            think(this.npcs[i], this.fighters);
        }
        updateAll();
        if (this.activeFighter.isDead()) {
            for (int i = 0; i < this.fighters.length; i++) {
                if (this.fighters[i].state == 1 && !this.fighters[i].isDead()) {
                    this.activeFighter = this.fighters[i];
                }
            }
        }
        if (this.endTicks == 0) {
            if (allFightersDead() || allDown(this.npcs)) {
                this.endTicks = 20;
            }
        } else if (--this.endTicks == 0) {
            if (!allFightersDead()) {
                victory();
            } else if (!this.reviveOffered) {
                // The SMS shop's revive first; back from it, the fight goes on (resume).
                this.reviveOffered = true;
                this.paused = true;
                this.canvas.smsShop.saveReturnState();
                this.canvas.smsShop.enter(5, 2);
            } else if (this.fleeable) {
                retreat();
            } else {
                this.canvas.fadeTarget = 14;
                this.canvas.resetFade();
            }
        }
    }

    /**
     * A lost fight the party could have fled: it is carried back onto the map with 1 hp, where
     * the menu offers to restore it and fight again for 500 coins.
     */
    private void retreat() {
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.slotIds[i] > -1) {
                this.fighters[i].hp[0] = 1;
                this.fighters[i].setLifeState(1);
                this.heroes[this.slotIds[i]].copyStatus(this.fighters[i]);
            }
        }
        this.popups.removeAllElements();
        this.canvas.mapScene.setMode(2);
        this.canvas.camera.storeView(2);
        this.canvas.camera.snapTo(this.roles[0]);
        this.canvas.gameMenu.openPage(6);
        this.canvas.gameMenu.restartPanel();
        this.canvas.dialogChoice = 0;
        this.canvas.setGameState(12);
    }

    private static boolean allDown(Actor[] side) {
        for (int i = 0; i < side.length; i++) {
            if (side[i].state == 1 && !side[i].isDead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Goes for the nearest foe standing and strikes once close, then waits a while.
     */
    private void think(Actor actor, Actor[] foes) {
        if (actor.state != 1 || actor.isDead() || actor.animState > 1 || actor.delay > 0) {
            return;
        }
        Actor target = null;
        for (int i = 0; i < foes.length; i++) {
            if (foes[i].state == 1 && !foes[i].isDead()
                    && (target == null || Math.abs(foes[i].posX - actor.posX) < Math.abs(target.posX - actor.posX))) {
                target = foes[i];
            }
        }
        if (target == null) {
            move(actor, 0, 0);
            return;
        }
        int dx = target.posX - actor.posX;
        int dy = target.posY - actor.posY;
        if (Math.abs(dx) <= 28 && Math.abs(dy) <= 12) {
            actor.setFacing((byte) (dx < 0 ? -1 : 1));
            actor.setAnim((byte) 2, (byte) 0, (byte) 0, 0);
            actor.delay = (short) (20 + RandomUtil.random(20));
            return;
        }
        move(actor, Math.abs(dx) > 24 ? (dx > 0 ? 2 : -2) : 0, dy > 0 ? 1 : dy < 0 ? -1 : 0);
    }

    /**
     * The blows of both sides, then the pop-ups that have faded go.
     */
    final void updateAll() {
        strike(this.fighters, this.npcs);
        strike(this.npcs, this.fighters);
        for (int i = this.popups.size() - 1; i >= 0; i--) {
            if (((Effect) this.popups.elementAt(i)).lifeTicks <= 0) {
                this.popups.removeElementAt(i);
            }
        }
    }

    /**
     * An attack lands three frames after it started: on the foes within 32 pixels in front, 64
     * for a special.
     */
    private void strike(Actor[] side, Actor[] foes) {
        for (int i = 0; i < side.length; i++) {
            Actor actor = side[i];
            if (actor.state != 1 || actor.isDead() || actor.struck || actor.actionTicks < 3
                    || actor.animState != 2 && actor.animState != 5) {
                continue;
            }
            actor.struck = true;
            int reach = actor.animState == 5 ? 64 : 32;
            for (int j = 0; j < foes.length; j++) {
                Actor foe = foes[j];
                int dx = foe.posX - actor.posX;
                if (foe.state == 1 && !foe.isDead() && Math.abs(foe.posY - actor.posY) <= 16 && Math.abs(dx) <= reach
                        && dx * actor.facing >= -8) {
                    hit(actor, foe);
                }
            }
        }
    }

    /**
     * Dodged by the foe's dodge chance; else the attack (or for a special the magic attack times
     * the skill's power) less half the defense, more by chance, doubled on a critical.
     */
    private void hit(Actor actor, Actor foe) {
        if (RandomUtil.random(100) < foe.dodgeNow[0]) {
            foe.showPopup("\u95ea\u907f", 16777215);
            return;
        }
        int force = actor.attackNow[0] * 10;
        if (actor.animState == 5 && actor.id < this.skillTable.length) {
            byte[][] skills = this.skillTable[actor.id];
            force = actor.magicAttackNow[0] * skills[Math.min(actor.skill, skills.length - 1)][2];
        }
        int damage = Math.max(1, force / 10 - foe.defenseNow[0] / 2 + RandomUtil.random(force / 40 + 1));
        boolean critical = RandomUtil.random(100) < actor.criticalNow[0];
        damage = Math.min(9999, critical ? damage * 2 : damage);
        Effect popup = new Effect(this.canvas);
        popup.kind = 1;
        popup.visible = critical;
        for (int n = damage; n > 0; n /= 10) {
            popup.frameIndices[popup.count++] = (byte) (n % 10);
        }
        popup.configure((byte) 20, (byte) 0, (byte) -2, foe.posX, foe.posY - 36);
        this.popups.addElement(popup);
        foe.hp[0] = (short) Math.max(0, foe.hp[0] - damage);
        if (foe.hp[0] > 0) {
            if (foe.animState != 5) {
                foe.setAnim((byte) 3, (byte) 0, (byte) 0, 0);
            }
            return;
        }
        foe.setLifeState(0);
        foe.setAnim((byte) 4, (byte) 0, (byte) 0, 0);
        if (foe.side == 1) {
            this.rewardGold += foe.goldReward;
            this.battleExp += foe.expReward;
            short[] row = this.roleBase[foe.id];
            if (row[9] > -1 && RandomUtil.random(100) < row[10]) {
                addItem((byte) row[9]);
            }
            // Only a kill in a battle counts for missions, not one in the title story.
            if (this.canvas.gameState == 3) {
                this.canvas.gameMenu.updateProgress(1, foe.id, (short) 1);
            }
        }
    }

    /**
     * The reward pages: the gold is paid, the standing fighters share the experience (doubled
     * when bought so), the drops wait in the bag's queues; the heroes keep their state, a fallen
     * one getting up with 1 hp. An arena cell also gives one of its prizes, drawn by their weights
     * in cellPrizes's {code, weight} pairs, and opens the next cell.
     */
    private void victory() {
        GameMenu items = this.canvas.gameMenu;
        if (this.refreshNeeded) {
            byte[] prizes = items.cellPrizes[items.tierCells[items.arenaTier][items.arenaScroll + items.arenaCursor]];
            int roll = RandomUtil.random(100);
            for (int p = 0; p < prizes.length && roll >= 0; p += 2) {
                roll -= prizes[p + 1];
                if (roll < 0) {
                    addItem(prizes[p]);
                }
            }
            items.openNextCell();
        }
        items.addCoins(this.rewardGold);
        int each = this.battleExp * (this.canvas.smsShop.doubleExp == 2 ? 2 : 1);
        items.expPending = 0;
        items.expTicks = 10;
        for (int i = 0; i < this.fighters.length; i++) {
            Actor fighter = this.fighters[i];
            this.expGain[i] = 0;
            items.expOwed[i] = 0;
            if (this.slotIds[i] < 0) {
                continue;
            }
            if (fighter.isDead()) {
                fighter.hp[0] = 1;
                fighter.setLifeState(1);
            } else if (each > 0) {
                this.expGain[i] = each;
                items.expOwed[i] = each;
                items.expPerTick[i] = each / 10;
                items.expPending++;
            }
            this.heroes[this.slotIds[i]].copyStatus(fighter);
        }
        items.wrapBattleRewards();
        items.snapshotStats();
        items.openPage(7);
        items.restartPanel();
        this.canvas.setGameState(12);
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
            if (facing > -1 && !offerMission((EventObject) this.objects.elementAt(facing))) {
                runScript(((EventObject) this.objects.elementAt(facing)).script);
                stepScript();
            }
        }
    }

    /**
     * Talking to the target of the main mission (missionnpc0's rows {map, target}) moves it on to
     * the next, or to none after the last. A side mission whose giver or taker this person is
     * (missionnpc1's rows {map, giver, map, taker, ...}) takes the talk instead: offered ones are
     * taken, done ones handed in.
     */
    private boolean offerMission(EventObject person) {
        GameMenu items = this.canvas.gameMenu;
        byte map = this.canvas.mapScene.mapId;
        byte[] main = items.mainMission > -1 ? items.mainMissionTargets[items.mainMission] : null;
        if (main != null && main[0] == map && this.questTargets[main[1]] == person) {
            items.mainMission = (byte) (items.mainMission + 1 < items.mainMissionTargets.length ? items.mainMission + 1 : -1);
        }
        for (byte q = 0; q < items.sideMissions.length; q++) {
            byte[] row = items.sideMissions[q];
            if (items.missionStates[q] == 0 && row[0] == map && this.questTargets[row[1]] == person) {
                items.startMission(q);
                return true;
            }
            if (items.missionStates[q] == 2 && row[2] == map && this.questTargets[row[3]] == person) {
                items.finishMission(q);
                return true;
            }
        }
        return false;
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

    /**
     * The battle's sprites by depth, their shadows first.
     */
    final void drawBattle() {
        for (int i = 1; i < this.npcList.size(); i++) {
            AnimatedSprite sprite = (AnimatedSprite) this.npcList.elementAt(i);
            int at = i;
            while (at > 0 && ((AnimatedSprite) this.npcList.elementAt(at - 1)).posY > sprite.posY) {
                this.npcList.setElementAt(this.npcList.elementAt(at - 1), at);
                at--;
            }
            this.npcList.setElementAt(sprite, at);
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < this.npcList.size(); i++) {
                AnimatedSprite sprite = (AnimatedSprite) this.npcList.elementAt(i);
                if (sprite.state != 1) {
                    continue;
                }
                if (pass == 0) {
                    sprite.drawShadow();
                } else {
                    sprite.update();
                }
            }
        }
    }

    /**
     * The pop-ups, then below the battle each fighter's face with HP and MP bars, and the
     * special's charge.
     */
    final void drawBattleHud() {
        drawOverlay();
        this.canvas.fillScreenRect(3295580, 0, 180, 176, 28);
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.slotIds[i] < 0) {
                continue;
            }
            Actor fighter = this.fighters[i];
            int x = i * 88;
            short[][] face = this.faceFrames[this.slotIds[i]];
            for (int p = 0; p < face.length; p++) {
                this.canvas.drawFramedSprite(this.faceImages[face[p][0]], face[p][2], face[p][3], 20, face[p][1], x + 2, 182);
            }
            drawBar(16748932, x + 30, 186, fighter.hp[0], fighter.maxHp[0]);
            drawBar(7320815, x + 30, 196, fighter.mp[0], fighter.maxMp[0]);
        }
        if (this.charge > 0) {
            drawBar(16776960, 62, 172, Math.min(this.charge, 15), 15);
        }
    }

    /**
     * The pop-ups over the battle, in its camera's place.
     */
    final void drawOverlay() {
        int x = this.canvas.camera.originX;
        int y = this.canvas.camera.originY;
        this.canvas.addOffset(-x, -y);
        for (int i = 0; i < this.popups.size(); i++) {
            ((Effect) this.popups.elementAt(i)).drawAndMove();
        }
        this.canvas.addOffset(x, y);
    }

    /**
     * A bar 50 pixels long in a black frame, filled in proportion.
     */
    final void drawBar(int color, int x, int y, int value, int max) {
        this.canvas.fillScreenRect(0, x, y, 52, 6);
        this.canvas.fillScreenRect(color, x + 1, y + 1, max > 0 ? 50 * value / max : 0, 4);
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
        this.fighters[slot].setVisible(1);
    }

    final boolean isSkillLearned(byte hero, byte skill) {
        return (this.learned[hero] & 1 << skill) != 0;
    }

    final boolean isInParty(byte hero) {
        return (this.unlockMask & 1 << hero) != 0;
    }

    /**
     * The hero's experience grows; each time it reaches what the level needs, he goes up a
     * level, up to 50, and the rest counts toward the next.
     */
    final void addExp(byte hero, int amount) {
        this.exp[hero] += amount;
        while (this.levels[hero] < 50 && this.exp[hero] >= this.nextExp[hero]) {
            this.exp[hero] -= this.nextExp[hero];
            gain((int) hero);
            applyLevel(hero);
        }
    }

    /**
     * One level up: the hero's gains for a level are added to his values.
     */
    final void gain(int hero) {
        Actor record = this.heroes[hero];
        short[] gains = this.levelTable[1 + hero];
        short[][] values = {record.maxHp, record.maxMp, record.attack, record.magicAttack, record.critical,
                record.defense, record.dodge};
        for (int v = 0; v < values.length; v++) {
            values[v][0] += gains[v];
            values[v][1] += gains[v];
        }
        this.levels[hero]++;
        record.level = this.levels[hero];
    }

    /**
     * After a level up: battle values anew, HP and MP full, and what the next level needs.
     */
    final void applyLevel(int hero) {
        Actor record = this.heroes[hero];
        record.recalc((byte) 0, (byte) 0, (byte) 0);
        record.hp[0] = record.maxHp[0];
        record.mp[0] = record.maxMp[0];
        record.setLifeState(1);
        this.nextExp[hero] = this.levelTable[0][Math.min(this.levels[hero], 50) - 1];
    }

    /**
     * Queues a drop for the reward page: codes 0 to 10 are items, 11 to 30 and -1 to -60
     * weapons, the others armour.
     */
    final void addItem(byte code) {
        GameMenu items = this.canvas.gameMenu;
        if (code >= 0 && code < 11) {
            for (int i = 0; items.pendingItems != null && i < items.pendingItems.length; i++) {
                if (items.pendingItems[i][0] == code) {
                    items.pendingItems[i][1]++;
                    return;
                }
            }
            byte[][] grown = new byte[items.pendingItems == null ? 1 : items.pendingItems.length + 1][];
            for (int i = 0; i < grown.length - 1; i++) {
                grown[i] = items.pendingItems[i];
            }
            grown[grown.length - 1] = new byte[]{code, 1};
            items.pendingItems = grown;
        } else if (code < 31 && code > -61) {
            items.queueWeapon(items.createWeapon(code));
        } else {
            items.queueArmor(items.createArmor(code));
        }
    }

    final void gain(byte code) {
        addItem(code);
    }

    /**
     * The reward pages are done.
     */
    final void finish() {
        endBattle();
    }

    /**
     * The lost fight again: the party restored, the same group from the start.
     */
    final void resetBattle() {
        for (int h = 0; h < this.heroes.length; h++) {
            this.heroes[h].hp[0] = this.heroes[h].maxHp[0];
            this.heroes[h].mp[0] = this.heroes[h].maxMp[0];
            this.heroes[h].setLifeState(1);
        }
        this.canvas.fadeTarget = 3;
        this.canvas.resetFade();
    }

    /**
     * Back from the revive the party's fall offered: the fight goes on, and with nobody revived
     * it ends as a defeat.
     */
    final void resume() {
        this.paused = false;
    }

    /**
     * The hero record takes the fighter's state.
     */
    final void refreshActor(byte hero) {
        for (int i = 0; i < this.fighters.length; i++) {
            if (this.slotIds[i] == hero) {
                this.heroes[hero].copyStatus(this.fighters[i]);
            }
        }
    }

    /**
     * A fallen leader cannot run.
     */
    final boolean isEscapeBlocked() {
        return this.fighters[0].isDead();
    }

    /**
     * Back to the map: the one the party walked, or, after the arena, its own map loaded anew.
     */
    final void endBattle() {
        this.bossMode = false;
        this.showBossName = false;
        this.popups.removeAllElements();
        if (this.refreshNeeded) {
            this.refreshNeeded = false;
            this.canvas.mapScene.startEvent(this.canvas.mapScene.mapId, this.canvas.mapScene.entryPortal);
            return;
        }
        this.canvas.fadeTarget = 2;
        this.canvas.resetFade();
    }
}
