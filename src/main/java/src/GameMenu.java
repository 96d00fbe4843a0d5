package src;

import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;

// Holds the item, equipment and bag tables with their add and remove logic, the random stat roll
// and a set of shared lookup tables.
public final class GameMenu {
    // ---------- Core reference ----------
    GameCanvas game;
    /**
     * Running amount of each item id across all its stacks. Ids index this directly, so they must
     * stay below 11.
     */
    private short[] totals;
    /**
     * Rows of {item id, count}, where an id of -1 marks a free slot.
     * [slot][0] is the item id, with -1 for an empty slot. [slot][1] is passed to changeQuantity.
     * One row per bag slot. Byte 0 is an item id, and any negative value marks the slot empty. On
     * load, byte 1 is added to totals for that id.
     * A negative ID marks an empty slot, and the sale list skips those.
     */
    byte[][] itemSlots;
    /**
     * One row per slot. A negative first short marks the slot empty, and its high byte is the icon
     * id drawn in the grid.
     * A negative first value marks an empty slot.
     */
    private short[][] weaponSlots;
    private short[][] armorSlots;
    /**
     * Set to -1 while an add or remove runs and left there when an add fails. It becomes -2 once
     * consumeItem empties a slot, and 0 on success.
     */
    byte phase;
    /**
     * Occupied slot counts for items, weapons and armor, in that order.
     */
    byte[] categoryCounts;
    /**
     * addCoins keeps this between 0 and 99,999,999. It is stored as one int in block 9.
     * Compared against a cell's cost before a challenge starts; starts at 500.
     */
    private int coins = 500;
    /**
     * Number of item slots addItem searches; it must not exceed the 24 rows resetSlots allocates.
     * 24 slots are 6 rows of 4, of which 3 rows are visible at once.
     */
    private byte itemCapacity = 24;
    /**
     * Number of weapon rows addWeapon searches; it must not exceed the 24 rows resetSlots
     * allocates.
     */
    byte weaponCapacity = 24;
    /**
     * Number of armor rows addArmor searches; it must not exceed the 24 rows resetSlots
     * allocates.
     */
    private byte armorCapacity = 24;
    /**
     * Number of challenge tiers reachable; arenaTier stays between 0 and arenaTiers - 1, so with 1 only tier
     * 0 can be picked.
     */
    byte arenaTiers = 1;
    /**
     * Its length fixes how many bytes loadHeroes reads from block 7 after the two mode bytes.
     * One bitmask per tier. openNextCell sets bit n for cell n of that tier, and the starting
     * value 1 has only bit 0 set.
     */
    private byte[] openCells = {1, 1, 1, 1};
    /**
     * Indexed by tier and shown after the reward text, so it must have an entry for every tier
     * below arenaTiers.
     */
    private byte[] recommendedLevels = {20, 30, 40, 50};
    private String[] bodyPartNames = {"武", "头", "身", "腿", "脚"};
    final String[] challengeNames = {"初级挑战", "中级挑战", "高级挑战", "究级挑战"};
    private String[][] arenaTexts;
    /**
     * Row r holds the eight consecutive indices r*8 to r*8+7, so row 4 ends at 39.
     * Each row lists the cell ids of one tier, eight per tier, and every per-cell table is indexed
     * by these ids.
     */
    byte[][] tierCells = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    /**
     * Coin cost per cell id, read for both the displayed price and the deduction. With 32 entries,
     * only ids 0 to 31 have a cost.
     */
    private short[] cellCosts = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900,
            900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    final byte[][] tierBattleMaps = {{0, 1, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 4, 5}};
    final byte[][] cellEnemies = {{12, 12}, {12, 16}, {12, 1}, {16, 16}, {2, 1}, {12, 2}, {2, 16}, {16, 1}, {13, 16}, {13, 1},
            {12, 13}, {2, 12}, {3, 1}, {2, 13}, {16, 3}, {13, 3}, {2, 3}, {14, 1}, {14, 13}, {14, 16}, {14, 12},
            {14, 2}, {14, 3}, {14, 14}, {15, 1}, {15, 3}, {15, 12}, {15, 16}, {15, 14}, {15, 2}, {15, 13}, {15, 15}};
    final byte[][] cellEnemyLevels = {{2, 2}, {2, 1}, {2, 1}, {1, 1}, {2, 1}, {2, 1}, {2, 1}, {1, 2}, {1, 1}, {1, 2}, {3, 1},
            {2, 3}, {2, 2}, {2, 1}, {2, 2}, {1, 2}, {3, 2}, {1, 3}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 3}, {1, 1},
            {1, 3}, {1, 3}, {1, 4}, {1, 3}, {1, 2}, {1, 3}, {1, 2}, {1, 2}};
    final byte[][] cellPrizes = {{33, 10, -67, 25, -68, 35, -69, 30}, {38, 10, -82, 25, -83, 35, -84, 30},
            {43, 10, -97, 25, -98, 35, -99, 30}, {48, 10, -112, 25, -113, 35, -114, 30},
            {18, 10, -22, 25, -23, 35, -24, 30}, {23, 10, -37, 25, -38, 35, -39, 30},
            {28, 10, -52, 25, -53, 35, -54, 30}, {13, 10, -7, 25, -8, 35, -9, 30}, {34, 25, -70, 30, -71, 30, -72, 15},
            {39, 25, -85, 30, -86, 30, -87, 15}, {44, 25, -100, 30, -101, 30, -102, 15},
            {49, 25, -115, 30, -116, 30, -117, 15}, {19, 25, -25, 30, -26, 30, -27, 15},
            {24, 25, -40, 30, -41, 30, -42, 15}, {29, 25, -55, 30, -56, 30, -57, 15},
            {14, 25, -10, 30, -11, 30, -12, 15}, {35, 25, -73, 50, -74, 20, -75, 5}, {40, 25, -88, 50, -89, 20, -90, 5},
            {45, 25, -103, 50, -104, 20, -105, 5}, {50, 25, -118, 50, -119, 20, -120, 5},
            {20, 25, -28, 50, -29, 20, -30, 5}, {25, 25, -43, 50, -44, 20, -45, 5}, {30, 25, -58, 50, -59, 20, -60, 5},
            {15, 25, -13, 50, -14, 20, -15, 5}, {35, 15, -73, 20, -74, 35, -75, 30},
            {40, 15, -88, 20, -89, 35, -90, 30}, {45, 15, -103, 20, -104, 35, -105, 30},
            {50, 15, -118, 20, -119, 35, -120, 30}, {20, 15, -28, 20, -29, 35, -30, 30},
            {25, 15, -43, 20, -44, 35, -45, 30}, {30, 15, -58, 20, -59, 35, -60, 30},
            {15, 15, -13, 20, -14, 35, -15, 30}};
    /**
     * Experience reward per mission id.
     */
    private short[] missionExp = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    /**
     * Item code given on finishing, once for each count in missionItemCounts. Mission 0 gives 200
     * experience and five of code 0.
     */
    private byte[] missionItems = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private short[] missionItemCounts = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
    private short[] sellPrices = {50, 100, 150, 50, 100, 150, 100, 250, 250, 100, 100, 50, 100, 150, 250, 500, 50, 100, 150,
            250, 500, 50, 100, 150, 250, 500, 50, 100, 150, 250, 500, 30, 60, 90, 150, 300, 30, 60, 90, 150, 300, 30,
            60, 90, 150, 300, 30, 60, 90, 150, 300};
    private byte[][] shopItemSets = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 16, 31, 36, 41, 46}, {12, 17, 22, 32, 37, 42, 47},
            {12, 17, 32, 37, 42, 47}, {13, 18, 23, 28, 33, 38, 43, 48}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
    private short[][] shopPriceSets = {{50, 100, 150, 50, 100, 150, 200, 500, 500, 200, 200}, {100, 100, 60, 60, 60, 60},
            {200, 200, 200, 120, 120, 120, 120}, {200, 200, 120, 120, 120, 120},
            {300, 300, 300, 300, 180, 180, 180, 180}, {100, 200, 300, 100, 200, 300, 400, 1000, 1000, 400, 400}};
    private byte[] battleMenuIcons = {1, 6, 7, 10};
    private byte[] systemMenuIcons = {1, 69, 70, 71, 72};
    private byte[] mainMenuIcons = {1, 6, 75, 76, 77, 78, 79};
    private byte[] roleTabIcons = {80, 18, 81, 12};
    private byte[] missionTabIcons = {82, 83};
    private byte[] bagTabIcons = {86, 84, 85};
    private String[] useDropLabels = {"使用", "丢弃"};
    private String[] equipDropLabels = {"装备", "丢弃"};
    private String[] shopLabels = {"购买", "出售", "离开"};
    // ---------- Text strings ----------
    String[][] itemInfo;
    /**
     * Indexed by the values in weaponAttrs and armorAttrs, which range over 0..6.
     */
    private String[] attributeNames = {"生命", "法力", "物攻", "法攻", "暴击", "防御", "闪避"};
    /**
     * One row per weapon group. A row lists the attributeNames indices that label item[1] to item[4]
     * of a weapon, in that order; row 0 reads item[1] as index 2 and item[4] as index 6.
     * Indices into attributeNames, one row per weapon id band.
     */
    // 各角色武器的属性下标
    private byte[][] weaponAttrs = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Bonus position b of an armor (item[b + 2]) is labelled attributeNames[armorAttrs[b]], so
     * position 0 shows index 5 and position 6 shows index 6.
     */
    // 防具的属性下标
    private byte[] armorAttrs = {5, 0, 1, 2, 3, 4, 6};
    private String[][] gradePrefixes = {{"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"天蓬", "金蝉", "大圣", "卷帘", "青龙", "白虎"}};
    short[][][] armorRanges;
    /**
     * Indexed by group, then stat, then low/high pair by tier.
     */
    short[][][] weaponRanges;
    private TextBox textBox;
    private boolean itemBagFull;
    private boolean weaponBagFull;
    private boolean armorBagFull;
    String[] storyLines;
    byte revealLines;
    byte revealTick;
    String[] dialogueLines;
    String speakerName;
    byte lineIndex;
    byte portraitId;
    byte shownChars;
    byte totalChars;
    boolean noticeOpen;
    private String[] noticeLines;
    private String[][] mainMissionTexts;
    private String[][] sideMissionTexts;
    byte[][] mainMissionTargets;
    byte mainMission = 0;
    /**
     * Tracked mission ids; -1 marks a free slot.
     */
    private byte[] trackedMissions;
    /**
     * Progress count per mission id, capped at the mission's target.
     */
    private byte[] missionProgress;
    byte[][] sideMissions;
    /**
     * Status per mission id: 1 in progress, 2 target reached, 3 finished.
     */
    byte[] missionStates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte menuPage;
    private byte panelPhase;
    private byte panelFrame;
    private byte panelTick;
    private byte mainCursor;
    private byte mainScroll;
    private String[] missionNames;
    // ---------- Menu navigation ----------
    private byte[] missionList;
    private byte missionPageSize;
    private byte missionCursor;
    private byte missionScroll;
    byte missionReturn;
    byte missionTab;
    byte roleTab;
    byte roleFocus;
    private byte roleIndex;
    private byte equipSlot;
    private byte skillRoleIndex;
    private byte skillCursor;
    private byte skillScroll;
    private byte skillPageSize;
    private byte equipRoleIndex;
    byte equipReturn;
    private byte[] skillList;
    private String[] skillNames;
    private byte bagTab;
    private byte bagFocus;
    byte bagReturn;
    /**
     * Two uses. In the bag action popup it indexes popupOptions. After collectRewards it records which
     * bag overflowed (0 items, 1 weapons, 2 armor) and then becomes bagTab when the player
     * opens that bag.
     */
    private byte fullKind;
    /**
     * Item popup stages: 0 choose action, 5 choose party target, 1 confirm use, 6 use failed, 2
     * result message, 3 choose drop count, 4 confirm drop. Weapon and armor popups use only 0, 4
     * and 2.
     */
    private byte actionStage;
    private byte[] popupOptions;
    boolean awaitingConfirm;
    private short optionX;
    private short optionGap;
    private String message;
    private byte gridCursor;
    private byte gridScroll;
    private byte targetIndex;
    private byte systemCursor;
    private byte systemScroll;
    byte systemState;
    private byte[] partyMembers;
    /**
     * Starts at 1 because partner selection never uses index 0.
     */
    private byte focusIndex = 1;
    private byte partnerIndex;
    private byte saveState;
    private byte saveReturn;
    private byte recoveryState;
    private byte resultState;
    private String[] battleRewardLines;
    int[] expOwed = {0, 0};
    int[] expPerTick = {0, 0};
    byte expPending;
    byte expTicks;
    byte[] oldLevels = new byte[4];
    /**
     * Four heroes by two entries each. These and oldLevels are filled only by snapshotStats.
     */
    private short[][] oldHp = new short[4][2];
    private short[][] oldMp = new short[4][2];
    private short[][] oldDodge = new short[4][2];
    private short[][] oldDefense = new short[4][2];
    private short[][] oldAttack = new short[4][2];
    private short[][] oldMagicAttack = new short[4][2];
    private short[][] oldCritical = new short[4][2];
    /**
     * These three lists stay null until the first append, and null means nothing is queued.
     */
    byte[] levelUps;
    byte levelUpIndex;
    byte[] newSkills;
    String[][] skillInfo;
    /**
     * Skill ids (rows of skillInfo) per party member id, so buildSkillList only accepts member ids 0
     * to 3.
     */
    final byte[][] memberSkills = {{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
    byte[][] pendingItems;
    short[][] pendingWeapons;
    short[][] pendingArmors;
    private Image[] itemIcons;
    private short[][] itemIconClips;
    private short[][][] itemIconFrames;
    private Image[] missionIcons;
    private short[][] missionIconClips;
    private short[][][] missionIconFrames;
    byte useResult;
    private String[] useLog;
    private byte quantity;
    private short[][] equipCandidates;
    private byte candidateCursor;
    private byte candidateScroll;
    private boolean detailShown;
    private byte[] shopItems;
    private short[] shopPrices;
    private byte buyScroll;
    private byte buyCursor;
    private byte buyReturn;
    private String[] missionRewardLines;
    private byte rewardMission;
    byte levelUpReturn;
    private byte tradeCursor;
    /**
     * 出售列表，每列為 {物品 ID, 欄位索引, 等級}。
     */
    private byte[][] sellRows;
    private String[] sellNames;
    private byte sellScroll;
    private byte sellCursor;
    private byte sellMax;
    private byte sellStage;
    private byte sellCategory;
    private String[] shopCategories = {"出售道具", "出售武器", "出售防具"};
    private byte battleMenuCursor;
    private byte battleMenuScroll;
    byte arenaScroll;
    byte arenaCursor;
    byte arenaTier;
    private byte arenaView;
    boolean newChallenge;
    private byte arrowFrame;
    private byte arrowTick;
    private boolean coinsShort;
    private byte boardState;
    // ---------- Board game data ----------
    private byte boardCell;
    private byte spinSteps;
    private byte spinTotal;
    private byte spinTicks;
    private byte spinDelay;
    private byte countdown;
    private byte delayStep;
    byte boardLevel;
    private byte flySteps;
    private byte gearCursor;
    private short markerX;
    private short markerY;
    private short targetX;
    private short targetY;
    private short stepX;
    private short stepY;
    /**
     * The 16 ring cells run clockwise around the border of a 5 by 5 grid from the top-left. The
     * screen position of each cell is (30 + x*25, 20 + y*25).
     */
    private byte[][] boardCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4},
            {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    /**
     * The (column, row) position of each menu entry, in the same order as gearNames.
     */
    private byte[][] gearPositions = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
    /**
     * One entry per ring cell. rewardKinds and animKinds must have as many entries as boardCoords.
     */
    // reward kind per board cell; 3 = gold
    private byte[] rewardKinds = {3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
    private short[][][] levelRewards = {{{51, 500}, {5, 1}, new short[0], {10, 1}, {2, 3}, new short[0], {51, 1000},
            new short[0], {10, 3}, {8, 3}, new short[0], {5, 3}, {51, 100}, new short[0], {8, 1}, new short[0]},
            {{51, 600}, {5, 1}, new short[0], {10, 1}, {2, 5}, new short[0], {51, 1200}, new short[0], {10, 5}, {8, 5},
            new short[0], {5, 5}, {51, 200}, new short[0], {8, 1}, new short[0]},
            {{51, 700}, {5, 2}, new short[0], {10, 2}, {2, 5}, new short[0], {51, 1500}, new short[0], {10, 5}, {8, 5},
            new short[0], {5, 5}, {51, 300}, new short[0], {8, 2}, new short[0]},
            {{51, 800}, {5, 2}, new short[0], {10, 2}, {2, 7}, new short[0], {51, 2000}, new short[0], {10, 7}, {8, 7},
            new short[0], {5, 7}, {51, 400}, new short[0], {8, 2}, new short[0]},
            {{51, 1000}, {5, 3}, new short[0], {10, 3}, {2, 10}, new short[0], {51, 3000}, new short[0], {10, 10},
            {8, 10}, new short[0], {5, 10}, {51, 500}, new short[0], {8, 3}, new short[0]}};
    private short[][] cellRewards;
    private byte[] animKinds = {1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 1, 1, 0, 1, 0, 0};
    private short[] spinPrices = {300, 400, 500, 750, 1000};
    /**
     * The ring cells that receive rolled items, one for each column of rollSteps.
     */
    private byte[] rolledCells = {2, 5, 7, 10, 13, 15};
    /**
     * One row per level, one column per breakpoint. The columns give the step applied to each base
     * item.
     */
    private byte[][] rollSteps = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3},
            {4, 4, 3, 3, 4, 4}};
    private byte[][] baseItems = {{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16}, {-33, -31, -32, -33, -32, 21},
            {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31}, {-78, -76, -77, -78, -77, 36},
            {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
    /**
     * The base icon id for each of the 8 menu entries.
     */
    private byte[] gearIcons = {11, 16, 21, 26, 31, 36, 41, 46};
    private String[] gearNames = {"棒子", "禅杖", "钯子", "法杖", "帽子", "上衣", "裤子", "鞋子"};
    private boolean rewardGranted;
    // ---------- Sprite data ----------
    Image[] luckyImages;
    short[][] luckyClips;
    short[][][] luckyFrames;
    byte[][][] luckyAnims;
    short[][] rewardSprites;
    byte[][] rewardAnimState;

    public GameMenu(GameCanvas game) {
        this.game = game;
        textBox = new TextBox(game);
    }

    /**
     * Must run before any add or remove, since those index the arrays allocated here. Every row
     * starts free with an id of -1, and all totals and counts start at 0.
     */
    public final void resetSlots() {
        itemSlots = new byte[24][2];
        for (int j = 0; j < 24; j++) {
            itemSlots[j][0] = -1;
        }
        totals = new short[11];
        for (int j = 0; j < totals.length; j++) {
            totals[j] = 0;
        }
        weaponSlots = new short[24][5];
        for (int j = 0; j < 24; j++) {
            weaponSlots[j][0] = -1;
        }
        armorSlots = new short[24][9];
        for (int j = 0; j < 24; j++) {
            armorSlots[j][0] = -1;
        }
        categoryCounts = new byte[3];
        for (int j = 0; j < categoryCounts.length; j++) {
            categoryCounts[j] = 0;
        }
    }

    // Works on a copy of the slots and only commits it when the whole amount fits; stacks hold at most 99.
    public final void addItem(byte itemId, byte count) {
        byte amount = count;
        byte usedSlots = categoryCounts[0];
        byte[][] slots = itemSlots;
        byte[][] updated = new byte[slots.length][];
        for (byte idx = 0; idx < slots.length; idx++) {
            updated[idx] = new byte[2];
            updated[idx][0] = slots[idx][0];
            updated[idx][1] = slots[idx][1];
        }
        phase = -1;
        byte slot = 0;
        while (slot < itemCapacity) {
            // A free slot ends the search and takes the whole remaining count at once. While
            // occupied slots stay packed at the front, as consumeItem's compaction keeps them, no
            // stack of this item lies beyond it.
            if (updated[slot][0] == -1) {
                updated[slot][0] = itemId;
                updated[slot][1] = count;
                usedSlots++;
                phase = 0;
                count = 0;
                break;
            }
            if (updated[slot][0] != itemId || updated[slot][1] >= 99) {
                slot++;
                continue;
            }
            // From the first stack with room onward, the remainder goes into later stacks of the
            // same item or into the next free slot. Example: adding 20 to stacks of 95 and 90
            // leaves 99, 99 and a new slot of 7.
            for (byte j = slot; count > 0 && j < itemCapacity; j++) {
                if (updated[j][0] == -1) {
                    updated[j][0] = itemId;
                    updated[j][1] = count;
                    usedSlots++;
                    phase = 0;
                    count = 0;
                } else if (updated[j][0] == itemId && updated[j][1] < 99) {
                    if (updated[j][1] + count > 99) {
                        count = (byte) (updated[j][1] + count - 99);
                        updated[j][1] = 99;
                    } else {
                        updated[j][1] += count;
                        count = 0;
                    }
                }
            }
            break;
        }
        if (count == 0) {
            phase = 0;
            // totals grows by the requested amount, not by whatever each stack took.
            totals[itemId] += amount;
            itemSlots = updated;
            categoryCounts[0] = usedSlots;
            updateProgress(2, itemId, totals[itemId]);
            return;
        }
        // When the amount does not fit, itemSlots, totals and categoryCounts are left as they were,
        // phase stays -1 and the flag is raised.
        itemBagFull = true;
    }

    // Takes the amount from the given slot and continues with the last other stack of the same item.
    private void consumeItem(byte slot, byte itemId, byte amount) {
        byte removed = amount;
        byte[][] slots = this.itemSlots;
        phase = -1;
        while (amount > 0) {
            // The byte subtraction may go below zero, and that deficit is what is still owed.
            // Example: a slot holds 5 and 8 are taken, leaving -3, so the slot is cleared and 3
            // more come from the last remaining stack of the item.
            slots[slot][1] -= amount;
            amount = 0;
            if (slots[slot][1] < 1) {
                amount = (byte) -slots[slot][1];
                slots[slot][0] = -1;
                categoryCounts[0]--;
                phase = -2;
                // findSlot returns -1 when no other stack is left, so callers must never ask for
                // more than totals holds for this item.
                slot = findSlot(itemId);
            }
        }
        // Compaction runs only when a slot was emptied. It moves each later occupied row forward
        // in order, keeping free slots at the end for addItem.
        if (phase == -2) {
            for (int i = 0; i < itemSlots.length - 1; i++) {
                if (itemSlots[i][0] == -1) {
                    for (int j = i + 1; j < itemSlots.length; j++) {
                        if (itemSlots[j][0] != -1) {
                            itemSlots[i][0] = itemSlots[j][0];
                            itemSlots[i][1] = itemSlots[j][1];
                            itemSlots[j][0] = -1;
                            break;
                        }
                    }
                }
            }
        }
        phase = 0;
        // totals drops by the full requested amount even when it came from several stacks.
        totals[itemId] -= removed;
        updateProgress(2, itemId, totals[itemId]);
    }

    private byte findSlot(byte itemId) {
        // Searching from the end picks the last stack of the item, and -1 means the item is
        // absent.
        for (byte k = (byte) (itemSlots.length - 1); k >= 0; k--) {
            if (itemSlots[k][0] == itemId) {
                return k;
            }
        }
        return -1;
    }

    public final void addWeapon(short[] equip) {
        phase = -1;
        int i = 0;
        // Only the first weaponCapacity rows are used. A whole row of 5 values is copied, so equip needs
        // at least 5 entries.
        while (i < weaponCapacity) {
            if (weaponSlots[i][0] != -1) {
                i++;
                continue;
            }
            for (int j = 0; j < weaponSlots[i].length; j++) {
                weaponSlots[i][j] = equip[j];
            }
            categoryCounts[1]++;
            phase = 0;
            break;
        }
        // With every row taken, the equipment is not stored, weaponBagFull is set and phase stays -1.
        if (phase == -1) {
            weaponBagFull = true;
        }
    }

    /**
     * Later rows shift down one place, so slot indexes held past this one refer to different
     * equipment afterwards.
     */
    private void removeWeapon(byte slot) {
        weaponSlots[slot][0] = -1;
        categoryCounts[1]--;
        compactWeapons();
    }

    /**
     * Keeps occupied rows contiguous and in order from the front. Only the id column of a vacated
     * row is reset, and its other columns keep old values.
     */
    private void compactWeapons() {
        for (int i = 0; i < weaponSlots.length - 1; i++) {
            if (weaponSlots[i][0] == -1) {
                for (int j = i + 1; j < weaponSlots.length; j++) {
                    if (weaponSlots[j][0] != -1) {
                        for (int k = 0; k < weaponSlots[i].length; k++) {
                            weaponSlots[i][k] = weaponSlots[j][k];
                        }
                        weaponSlots[j][0] = -1;
                        break;
                    }
                }
            }
        }
    }

    public final void addArmor(short[] bagItem) {
        phase = -1;
        int i = 0;
        // Only the first armorCapacity rows are used. A whole row of 9 values is copied, so bagItem
        // needs at least 9 entries.
        while (i < armorCapacity) {
            if (armorSlots[i][0] != -1) {
                i++;
                continue;
            }
            for (int j = 0; j < armorSlots[i].length; j++) {
                armorSlots[i][j] = bagItem[j];
            }
            categoryCounts[2]++;
            phase = 0;
            break;
        }
        // With every row taken, the item is not stored, armorBagFull is set and phase stays
        // -1.
        if (phase == -1) {
            armorBagFull = true;
        }
    }

    /**
     * Later rows shift down one place, so slot indexes held past this one refer to different armor
     * afterwards.
     */
    private void removeArmor(byte slot) {
        armorSlots[slot][0] = -1;
        categoryCounts[2]--;
        compactArmors();
    }

    /**
     * Keeps occupied rows contiguous and in order, resetting only the id column of a vacated row.
     */
    private void compactArmors() {
        for (int i = 0; i < armorSlots.length - 1; i++) {
            if (armorSlots[i][0] == -1) {
                for (int j = i + 1; j < armorSlots.length; j++) {
                    if (armorSlots[j][0] != -1) {
                        for (int k = 0; k < armorSlots[i].length; k++) {
                            armorSlots[i][k] = armorSlots[j][k];
                        }
                        armorSlots[j][0] = -1;
                        break;
                    }
                }
            }
        }
    }

    // Stat 0 is always rolled; extraRolls further stats are picked at random, the first of them at its maximum.
    // The result holds the maximised stat's index first, followed by the seven stat values.
    public final short[] rollArmorStats(byte group, byte tier, byte extraRolls) {
        byte chosenStat = -1;
        short[] stats = new short[7];
        byte picked = 0;
        for (int j = 0; j < stats.length; j++) {
            stats[j] = 0;
        }
        byte mask = 1;
        // The first drawn stat is the one set to its maximum. With no extra rolls, result[0] stays
        // -1.
        if (extraRolls > 0) {
            chosenStat = (byte) RandomUtil.random(1, 7);
            mask = (byte) (1 | 1 << chosenStat);
            picked = 1;
        }
        // Draws repeat until extraRolls distinct stats are marked. extraRolls must not exceed the
        // number of distinct stats the random range can give, or this loop never ends.
        while (picked < extraRolls) {
            byte stat = (byte) RandomUtil.random(1, 7);
            if ((mask & 1 << stat) == 0) {
                mask |= 1 << stat;
                picked++;
            }
        }
        // Stats left out of the mask stay 0.
        for (int j = 0; j < 7; j++) {
            if ((mask & 1 << j) != 0) {
                if (j == chosenStat) {
                    // Each stat row holds a low/high pair per tier at tier*2 and
                    // tier*2+1, so tier 2 reads entries 4 and 5.
                    stats[j] = armorRanges[group][j][(tier << 1) + 1];
                } else {
                    short lo = armorRanges[group][j][tier << 1];
                    short hi = armorRanges[group][j][(tier << 1) + 1];
                    // For every stat but stat 0, the upper bound is lowered by one before the +1
                    // shift below. Stat 0 keeps its full upper bound.
                    if (j > 0) {
                        hi--;
                    }
                    stats[j] = (short) (RandomUtil.random(lo, hi) + 1);
                }
            }
        }
        short[] result = new short[stats.length + 1];
        result[0] = chosenStat;
        for (int j = 0; j < stats.length; j++) {
            result[j + 1] = stats[j];
        }
        return result;
    }


    public final short[] rollWeaponStats(byte group, byte tier, byte count)
    {
        short[] stats = new short[4];
        byte picked = 0;
        for(int j = 0; j < stats.length; j++)
        {
            stats[j] = 0;
        }

        // pick "count" distinct stat slots from 1..4; bit 0 is always set
        short mask = 1;
        while (picked < count)
        {
            byte bit = (byte)RandomUtil.random(1, 4);
            if ((mask & (1 << bit)) == 0)
            {
                mask |= (short)(1 << bit);
                picked++;
            }
        }
        for(int l = 0; l < 4; l++)
        {
            if((mask & (1 << l)) != 0)
            {
                // Each tier has a low/high pair at tier*2 and tier*2+1, so tier 2 reads entries 4
                // and 5. One is added to the roll.
                stats[l] = (short)(RandomUtil.random(weaponRanges[group][l][tier << 1], weaponRanges[group][l][(tier << 1) + 1])+1);
            }
        }
        return stats;
    }


    public final short[] createWeapon(byte itemId)
    {
        short[] info = new short[5];
        byte group, tier, count;
        if(itemId < 0)
        {
            byte index;
            // A negative id encodes group, tier and stat count. -17 gives index 16, item 16/3+11
            // = 16, group 16/15 = 1, tier (16%15)/3 = 0, count 16%3+1 = 2.
            itemId = (byte)((index = (byte)-(byte)(itemId + 1))/3 + 11);
            group = (byte)(index/15);
            tier = (byte)(index%15/3);
            count = (byte)(index%3+1);
        } else
        {
            byte index;
            // Non-negative ids take bands of five from 11: 16 gives group 1, tier 0. A count of 0
            // rolls only stat 0.
            group = (byte)((index = (byte)(itemId - 11))/5);
            tier = (byte)(index%5);
            count = 0;
        }
        short[] stats = rollWeaponStats(group, tier, count);
        // The item id goes in the high byte and the count in the low byte, so item 16 with count
        // 2 packs to 0x1002.
        info[0] = (short)(itemId << 8 | count);
        for(int j = 0; j < stats.length; j++)
        {
            info[j+1]=stats[j];
        }
        return info;
    }


    public final short[] createArmor(byte itemId)
    {
        short[] info = new short[9];
        byte group, tier, count;
        if(itemId < 0)
        {
            byte index;
            // Same scheme as createWeapon, offset so that -61 maps to index 0 and item 31, with
            // bands of five from 31.
            itemId = (byte)((index = (byte)-(byte)(itemId + 61))/3 + 31);
            group = (byte)(index/15);
            tier = (byte)(index%15/3);
            count = (byte)(index%3+1);
        } else
        {
            byte index;
            group = (byte)((index = (byte)(itemId - 31))/5);
            tier = (byte)(index%5);
            count = 0;
        }
        short[] stats = rollArmorStats(group, tier, count);
        info[0] = (short)(itemId << 8 | count);
        // stats[0] is cast to byte, so only its low eight bits are kept beside the tier.
        info[1] = (short)(tier << 8 | (byte)stats[0]);
        // info has room for stats[1] to stats[7] only.
        for(int j = 1; j < stats.length; j++)
        {
            info[j+1]=stats[j];
        }
        return info;
    }


    public final void loadDialogue(String tips)
    {
        // The speaker name must be followed by a full-width colon. With no colon, indexOf gives -1
        // and substring throws.
        int index = tips.indexOf('：');
        speakerName=tips.substring(0, index);
        dialogueLines=game.wrapText(tips.substring(index+1), 166);
        if (speakerName.equals("孙悟空"))
        {
            portraitId=0;
        } 
        else if (speakerName.equals("唐三藏"))
        {
            portraitId=1;
        } 
        else if (speakerName.equals("猪八戒"))
        {
            portraitId=2;
        } 
        else if (speakerName.equals("沙悟净"))
        {
            portraitId=3;
        }else if (speakerName.equals("猴子"))
        {
            portraitId=0;
        } 
        else if (speakerName.equals("猪妖"))
        {
            portraitId=2;
        }else
        {
            portraitId=-1;
        }
        lineIndex=0;
        countDialogueChars();
    }


    public final void countDialogueChars()
    {
        shownChars=0;
        totalChars=0;
        // Only the two lines starting at lineIndex are counted. "a#1b" counts 2, and the byte
        // total wraps past 127.
        for(int line=lineIndex;line<lineIndex+2;line++)
        {
            if(line<dialogueLines.length)
            {
                byte previous=totalChars;
                String text=dialogueLines[line];
                int count=0;
                // '#' marks a control code: it and the following character are not counted
                for(int pos=0;pos<text.length();pos++)
                {
                    if(text.charAt(pos)=='#')
                    {
                        pos++;
                    }
                    else
                    {
                        count++;
                    }
                }
                totalChars=(byte)(previous+count);
            }
        }
    }


    public final void showNotice(String msg)
    {
        noticeLines=game.wrapText(msg, 166);
        noticeOpen=true;
    }


    public final void updateNotice()
    {
        if(Input.isPressed(262176))
        {
            noticeOpen=false;
        }
    }


    public final void drawNotice()
    {
        if(noticeOpen)
        {
            game.fillScreenRect(15924943, 0, 76, 176, 55);
            game.drawFrameSprites(3, 0, 76);
            game.drawStringList(noticeLines, 5, 81, 20, 0, noticeLines.length);
            drawContinueArrow(88, 150);
        }
    }


    public final void loadMissionData()
    {
        // Each load refills the shared GameUtil tables, so each reference is taken before the next
        // load.
        RandomUtil.loadInfoData("/data/mission0.data");
        mainMissionTexts=RandomUtil.infoTexts;
        RandomUtil.loadInfoData("/data/mission1.data");
        sideMissionTexts=RandomUtil.infoTexts;
        RandomUtil.loadInfoData("/data/wdhinfo.data");
        arenaTexts=RandomUtil.infoTexts;
        RandomUtil.clearInfoData();
        RandomUtil.loadNpc("/data/missionnpc0.data");
        mainMissionTargets=RandomUtil.byteTable;
        RandomUtil.loadNpc("/data/missionnpc1.data");
        sideMissions=RandomUtil.byteTable;
        RandomUtil.releaseData();
        // Thirteen tracking slots, matching the thirteen entries of missionExp, missionItems and
        // missionItemCounts.
        trackedMissions = new byte[13];
        missionProgress = new byte[13];
        for(int i = 0; i < trackedMissions.length; i++)
        {
            trackedMissions[i]=-1;
            missionProgress[i]=0;
        }
    }


    public final void startMission(byte missionIdx)
    {
        for(byte slot = 0; slot < trackedMissions.length; slot++)
        {
            // The mission takes the first free slot. If none is free it is not tracked, but its
            // status is still set.
            if(trackedMissions[slot]==-1)
            {
                trackedMissions[slot]=missionIdx;
                // missionProgress and missionStates are indexed by mission id, so missionIdx must be below 13.
                missionProgress[missionIdx]=0;
                break;
            }
        }
        missionStates[missionIdx]=1;
        switch (sideMissions[missionIdx][4])
        {
            case 0:
            {
                missionStates[missionIdx]=2;
                break;
            }
            case 1:
            {
                missionStates[missionIdx]=1;
                break;
            }
            // Type 2 starts from the amount already held. The update reaches every tracked mission
            // that watches the same value, not only this one.
            case 2:
            {// progress starts from the count already held
                missionStates[missionIdx]=1;
                updateProgress(2, sideMissions[missionIdx][5], totals[sideMissions[missionIdx][5]]);
                break;
            }
        }
        openPage(1);
        restartPanel();
        missionReturn=1;
        missionTab=1;
        buildMissionList();
        
        byte missionSlotId=missionIdx;
        for(byte slotId=0;slotId<missionList.length;slotId++)
        {
            if(missionList[slotId]==missionIdx)
            {
                missionSlotId=slotId;
                break;
            }
        }
        missionCursor=missionSlotId;
        // The cursor row is capped at 2, and the remainder goes into missionScroll.
        if(missionCursor>2)
        {
            missionScroll=(byte) (missionCursor-2);
            missionCursor=2;
        }
        showMissionDetail();
        game.setGameState(12);
    }


    public final void finishMission(byte missionIdx)
    {
        rewardMission=missionIdx;
        missionStates[missionIdx]=3;
        switch (sideMissions[missionIdx][4])
        {
            case 2:
            {
                updateProgress(findSlot(sideMissions[missionIdx][5]), sideMissions[missionIdx][5], (short)sideMissions[missionIdx][6]);
            }
            break;
        }
        byte missionSlot=-1;
        for(byte slotId=0;slotId<trackedMissions.length;slotId++)
        {
            if(trackedMissions[slotId]==missionIdx)
            {
                missionSlot=slotId;
                break;
            }
        
        }
        // The mission must be in trackedMissions; if it is not, missionSlot stays -1 and this index
        // throws.
        trackedMissions[missionSlot]=-1;
        collectPartyMembers();
        String msg="";
        missionRewardLines=null;
        pendingItems=null;
        pendingWeapons=null;
        pendingArmors=null;
        msg=new StringBuffer().append(msg).append("经验：").append((int)missionExp[rewardMission]).append("|").toString();
        // The item is added missionItemCounts[rewardMission] times.
        for(int wd=0;wd<missionItemCounts[rewardMission];wd++)
        {
            game.battleScene.addItem(missionItems[rewardMission]);
        }
        msg=new StringBuffer().append(msg).append("物品：").append(buildRewardText()).toString();
        missionRewardLines=game.wrapText(msg, 130);
        levelUps = null;
        snapshotStats();
        openPage(9);
        game.setGameState(12);
    }


    public final void updateProgress(int type, byte val, short amount)
    {
        for(int slotId=0;slotId<trackedMissions.length;slotId++)
        {
            // Empty slots and finished missions (status 3) are never updated.
            if(trackedMissions[slotId]<=-1 || missionStates[trackedMissions[slotId]]>=3)
            {
                continue;
            }
            switch (type)
            {
                case 1:// progress adds up
                {
                    if(missionStates[trackedMissions[slotId]]==1 && type==sideMissions[trackedMissions[slotId]][4] && val==sideMissions[trackedMissions[slotId]][5])
                    {
                        // missionProgress is a byte, so a sum above 127 wraps negative before it is
                        // compared with the target.
                        missionProgress[trackedMissions[slotId]]+=amount;
                        if(missionProgress[trackedMissions[slotId]]>=sideMissions[trackedMissions[slotId]][6])
                        {
                            missionProgress[trackedMissions[slotId]] = sideMissions[trackedMissions[slotId]][6];
                            missionStates[trackedMissions[slotId]]=2;
                        } 
                    }
                }
                break;
                case 2:// progress is set to the given count
                {
                    if(type==sideMissions[trackedMissions[slotId]][4] && val==sideMissions[trackedMissions[slotId]][5])
                    {
                        // Capped at 127 so the byte cast below cannot wrap; 300 is stored as 127.
                        amount=(amount>127)?128-1:amount;
                        missionProgress[trackedMissions[slotId]] = (byte) amount;
                        // Setting the count can move a mission back from status 2 to 1 if the
                        // count falls below the target.
                        if(missionProgress[trackedMissions[slotId]]<sideMissions[trackedMissions[slotId]][6])
                        {
                            missionStates[trackedMissions[slotId]]=1;
                        }else
                        {
                            missionProgress[trackedMissions[slotId]] = sideMissions[trackedMissions[slotId]][6];
                            missionStates[trackedMissions[slotId]]=2;
                        }
                    }
                }
                break;
            }
        }
    }


    public final void openPage(int state)
    {
        menuPage=(byte)state;
        switch (menuPage)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                missionReturn=0;
                buildMissionList();
                showMissionDetail();
                break;
            }
            case 2:
            {
                roleFocus=0;
                equipRoleIndex=0;
                skillRoleIndex=0;
                roleIndex=0;
                focusIndex=1;
                collectPartyMembers();
                break;
            }
            case 3:
            {
                bagFocus=0;
                bagReturn=0;
                collectPartyMembers();
                break;
            }
            case 4:
                systemState=0;
            break;
            case 5:
            {
                saveState=0;
                game.dialogChoice=1;
                break;
            }
            case 6:
            {
                recoveryState=0;
                game.dialogChoice=1;
                break;
            }
            case 7:
            {
                resultState=0;
                break;
            }
            case 8:
            {
                buyReturn=0;
                // shopItems must hold an entry at buyCursor+buyScroll.
                showShopItemInfo(shopItems[buyCursor+ buyScroll]);
                break;
            }
            case 9:
                break;
            case 10:
                break;
            case 11:
            {
                sellStage=0;
                break;
            }
            case 12:
                break;
            case 13:
            {
                arenaView=0;
                restartPanel();
                break;
            }
            case 14:
            {
                candidateCursor=0;
                candidateScroll=0;
                if(equipSlot==0)
                {
                    // equipCandidates is emptied before the pass, so only this band's records remain.
                    equipCandidates=null;
                    for(byte cell=0;cell<weaponSlots.length;cell++)
                    {
                        // The high byte of entry 0 is the item id packed by createWeapon and
                        // createArmor. Weapons are taken in bands of five from 11 to 30, picked
                        // by partyMembers[equipRoleIndex].
                        byte level=(byte) (weaponSlots[cell][0] >> 8);
                        switch (partyMembers[equipRoleIndex])
                        {
                            case 0:
                            {
                                if(level>=11 && level<=15)
                                {
                                    addCandidate(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 1:
                            {
                                if(level>=16 && level<=20)
                                {
                                    addCandidate(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 2:
                            {
                                if(level>=21 && level<=25)
                                {
                                    addCandidate(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 3:
                            {
                                if(level>=26 && level<=30)
                                {
                                    addCandidate(weaponSlots[cell]);
                                }
                            }
                            break;
                        }
                    }
                }else
                {
                    equipCandidates = null;
                    for(byte cell=0;cell<armorSlots.length;cell++)
                    {
                        // Armour bands run from 31 to 50, one band for each equipSlot from 1 to 4.
                        // Any other equipSlot adds nothing.
                        byte level=(byte) (armorSlots[cell][0] >> 8);
                        switch (equipSlot)
                        {
                            case 1:
                            {
                                if(level>=31 && level<=35)
                                {   
                                    addCandidate(armorSlots[cell]);
                                }
                            }
                            break;
                            case 2:
                            {
                                if(level>=36 && level<=40)
                                {
                                    addCandidate(armorSlots[cell]);
                                }
                            }
                            break;
                            case 3:
                            {
                                if(level>=41 && level<=45)
                                {
                                    addCandidate(armorSlots[cell]);
                                }
                            }
                            break;
                            case 4:
                            {
                                if(level>=46 && level<=50)
                                {
                                    addCandidate(armorSlots[cell]);
                                }
                            }
                            break;
                        }
                    }
                }
                
                break;
            }
        }
    }


	// 按键处理：327712 确认，131072 返回，4100/8448 上/下，16400/32832 左/右
	public final void handleKeys() {
		// An open dialogue takes every key, so no menu state sees input until it ends.
		if (noticeOpen) {
			updateNotice();
			return;
		}
		menu: switch (menuPage) {
			case 0:
				{
					if (Input.isPressed(327712)) {
						// Cursor plus scroll gives the item index. mainMenuIcons has 7 entries and
						// 7 are visible, so scroll stays at 0 and the edges wrap between items 0
						// and 6.
						switch (mainCursor + mainScroll) {
							case 0:
								if (isSmsShopOpen()) {
									game.smsShop.saveReturnState();
									game.smsShop.state = 0;
									game.smsShop.showItemInfo();
									break;
								}
								showNotice("\u77ed\u4fe1\u5546\u57ce\u672a\u5f00\u542f\u3002");
								break;
							case 1:
								selectShopSet((byte) 5);
								openPage(8);
								// buyReturn is set after openPage(8), and selectShopSet runs
								// before both.
								buyReturn = 2;
								break;
							case 2:
								openPage(5);
								// Set after openPage(5), so the save screen returns to this
								// menu.
								saveReturn = 0;
								break;
							case 3:
								openPage(2);
								break;
							case 4:
								openPage(3);
								break;
							case 5:
								openPage(1);
								break;
							case 6:
								game.smsShop.saveReturnState();
								break menu;
							default:
								break menu;
						}
					} else if (Input.isPressed(4100)) {
						mainCursor--;
						if (mainCursor < 0) {
							mainCursor = 0;
							mainScroll--;
							if (mainScroll < 0) {
								// Wraps to the last page: scroll = length - 7, with the cursor on
								// the bottom row.
								mainScroll = (byte) (mainMenuIcons.length - 7);
								mainCursor = 6;
								break;
							}
						}
					} else if (Input.isPressed(8448)) {
						mainCursor++;
						if (mainCursor > 6) {
							mainCursor = 6;
							mainScroll++;
							if (mainScroll > (byte) (mainMenuIcons.length - 7)) {
								mainScroll = 0;
								mainCursor = 0;
								break;
							}
						}
					} else if (Input.isPressed(131072)) {
						game.setGameState(2);
					}
					return;
				}
			case 1:
				{
					if (Input.isPressed(327712)) {
						switch (missionReturn) {
							case 0:
								openPage(0);
								break;
							case 1:
							case 2:
								game.setGameState(2);
								break menu;
							default:
								break menu;
						}
					} else {
						if (Input.isPressed(16400)) {
							// Status tabs clamp at both ends instead of wrapping like the role and
							// bag tabs.
							missionTab = --missionTab < 0 ? (byte) 0 : missionTab;
							buildMissionList();
							showMissionDetail();
							break;
						}
						if (Input.isPressed(32832)) {
							missionTab = (byte) (++missionTab > missionTabIcons.length - 1 ? missionTabIcons.length - 1 : (int) missionTab);
							buildMissionList();
							showMissionDetail();
							break;
						}
						if (Input.isPressed(4100)) {
							// With no list built, up and down are ignored.
							if (missionList != null) {
								missionCursor--;
								if (missionCursor < 0) {
									missionCursor = 0;
									missionScroll--;
									if (missionScroll < 0) {
										// Wrap from the top goes to the last page, e.g. 10 entries
										// with page size 4 gives scroll 6, cursor 3, i.e. entry 9.
										missionScroll = (byte) (missionList.length - missionPageSize);
										missionCursor = (byte) (missionPageSize - 1);
									}
								}
								showMissionDetail();
								break;
							}
						} else if (Input.isPressed(8448)) {
							if (missionList != null) {
								missionCursor++;
								if (missionCursor > missionPageSize - 1) {
									missionCursor = (byte) (missionPageSize - 1);
									missionScroll++;
									if (missionScroll > (byte) (missionList.length - missionPageSize)) {
										missionScroll = 0;
										missionCursor = 0;
									}
								}
								showMissionDetail();
								break;
							}
						} else if (Input.isPressed(131072)) {
							switch (missionReturn) {
								case 0:
									openPage(0);
									break menu;
								case 1:
								case 2:
									game.setGameState(2);
									break;
								default:
									break;
							}
						}
					}
					return;
				}
			case 2:
				{
					// roleFocus 0 means focus is on the role tab bar. 1 means focus is inside the
					// selected tab.
					role: switch (roleFocus) {
						case 0:
							if (Input.isPressed(327712)) {
								roleFocus = 1;
								switch (roleTab) {
									case 1:
										// equipReturn 0 makes back from the equipment tab return
										// to the tab bar instead of leaving the menu.
										equipReturn = 0;
										break role;
									case 3:
										// Entering the skill tab loads the list for the role last
										// shown there.
										buildSkillList(skillRoleIndex);
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.isPressed(16400)) {
								roleTab = (byte) (--roleTab < 0 ? roleTabIcons.length - 1 : (int) roleTab);
								break menu;
							}
							if (Input.isPressed(32832)) {
								roleTab = ++roleTab > roleTabIcons.length - 1 ? (byte) 0 : roleTab;
								break menu;
							}
							if (Input.isPressed(131072)) {
								openPage(0);
								break menu;
							}
							break;
						case 1:
							switch (roleTab) {
								case 0:
									if (Input.isPressed(327712)) {
										roleFocus = 0;
										break;
									}
									if (Input.isPressed(16400)) {
										roleIndex = (byte) (--roleIndex < 0 ? partyMembers.length - 1 : (int) roleIndex);
										break;
									}
									if (Input.isPressed(32832)) {
										roleIndex = ++roleIndex > partyMembers.length - 1 ? (byte) 0 : roleIndex;
										break;
									}
									if (Input.isPressed(131072)) {
										roleFocus = 0;
										break;
									}
									break role;
								case 1:
									if (Input.isPressed(327712)) {
										// While the detail text is open, any of these keys only
										// closes it and does nothing else.
										if (detailShown) {
											detailShown = false;
											break;
										}
										openPage(14);
										break;
									}
									if (Input.isPressed(16400)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipRoleIndex = (byte) (--equipRoleIndex < 0 ? partyMembers.length - 1 : (int) equipRoleIndex);
										equipSlot = 0;
										break;
									}
									if (Input.isPressed(32832)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipRoleIndex = ++equipRoleIndex > partyMembers.length - 1 ? (byte) 0 : equipRoleIndex;
										equipSlot = 0;
										break;
									}
									if (Input.isPressed(4100)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipSlot--;
										if (equipSlot < 0) {
											// equipSlot wraps over 0..4: 0 is the weapon, 1..4 are
											// armor slots.
											equipSlot = 4;
											break;
										}
										break role;
									}
									if (Input.isPressed(8448)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipSlot++;
										if (equipSlot > 4) {
											equipSlot = 0;
											break;
										}
										break role;
									}
									if (Input.isPressed(131072)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										switch (equipReturn) {
											case 0:
												roleFocus = 0;
												break role;
											case 1:
												game.setGameState(2);
												break;
											default:
												break;
										}
										break;
									}
									if (Input.isPressed(1)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										// 显示所选装备的属性说明
										textBox.lines = null;
										String text = "";
										if (equipSlot == 0) {
											short[] stats;
											// A first field of -1 means the slot is empty.
											// Otherwise the high byte is the kind and the low byte
											// the grade, e.g. 0x0203 gives kind 2, grade 3.
											if ((stats = game.battleScene.weapons[partyMembers[equipRoleIndex]])[0] > -1) {
												byte kind = (byte) (stats[0] >> 8);
												byte grade = (byte) stats[0];
												String line = text + formatWeaponName(kind, grade) + "\uff1a";
												// Weapon stats[n + 1] follow the attribute order in
												// weaponAttrs for this member id, and only positive
												// values are listed.
												for (int n = 0; n < weaponAttrs[partyMembers[equipRoleIndex]].length; n++) {
													if (stats[n + 1] > 0) {
														line = line + attributeNames[weaponAttrs[partyMembers[equipRoleIndex]][n]]
																+ stats[n + 1] + " ";
													}
												}
												textBox.setText(line, 24, 75, 24, 105, 130, 60, -4, 1, 20);
												detailShown = true;
												break role;
											}
											break;
										}
										short[] stats;
										// Armor slots 1..4 map to armors index 0..3. Both
										// stats[0] and stats[1] are packed kind/grade pairs, so
										// attributes start at stats[2] and follow armorAttrs.
										if ((stats = game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1])[0] > -1) {
											byte kind = (byte) (stats[0] >> 8);
											byte grade = (byte) stats[0];
											byte kind2 = (byte) (stats[1] >> 8);
											byte grade2 = (byte) stats[1];
											String line = text + formatArmorName(kind, grade, kind2, grade2) + "\uff1a";
											for (int n = 0; n < armorAttrs.length; n++) {
												if (stats[n + 2] > 0) {
													line = line + attributeNames[armorAttrs[n]] + stats[n + 2] + " ";
												}
											}
											textBox.setText(line, 24, 75, 24, 105, 130, 60, -4, 1, 20);
											detailShown = true;
										}
										break;
									}
									break role;
								case 2:
									if (Input.isPressed(327712)) {
										// The partner is chosen from party indices 1 and up, so
										// index 0 is never offered. Picking the current partner
										// again clears formation slot 1 to -1. With a single
										// member the keys do nothing.
										if (partyMembers.length > 1) {
											if (partnerIndex == focusIndex) {
												game.battleScene.slotIds[1] = -1;
												partnerIndex = -1;
												break;
											}
											game.battleScene.slotIds[1] = partyMembers[focusIndex];
											partnerIndex = focusIndex;
											break;
										}
										break role;
									}
									if (Input.isPressed(4100)) {
										if (partyMembers.length > 1) {
											// Wraps over 1..length-1, skipping index 0.
											focusIndex = (byte) (--focusIndex < 1 ? partyMembers.length - 1 : (int) focusIndex);
											break;
										}
										break role;
									}
									if (Input.isPressed(8448)) {
										if (partyMembers.length > 1) {
											focusIndex = ++focusIndex > partyMembers.length - 1 ? (byte) 1 : focusIndex;
											break;
										}
										break role;
									}
									if (Input.isPressed(131072)) {
										roleFocus = 0;
										break;
									}
									break role;
								case 3:
									if (Input.isPressed(327712)) {
										roleFocus = 0;
										break;
									}
									if (Input.isPressed(4100)) {
										if (skillList != null) {
											skillCursor--;
											if (skillCursor < 0) {
												skillCursor = 0;
												skillScroll--;
												if (skillScroll < 0) {
													// Same wrap as the status list: scroll = length -
													// page size, with the cursor on the last visible
													// row.
													skillScroll = (byte) (skillList.length - skillPageSize);
													skillCursor = (byte) (skillPageSize - 1);
												}
											}
											updateSkillDetail();
											break;
										}
										break role;
									}
									if (Input.isPressed(8448)) {
										if (skillList != null) {
											skillCursor++;
											if (skillCursor > skillPageSize - 1) {
												skillCursor = (byte) (skillPageSize - 1);
												skillScroll++;
												if (skillScroll > (byte) (skillList.length - skillPageSize)) {
													skillScroll = 0;
													skillCursor = 0;
												}
											}
											updateSkillDetail();
											break;
										}
										break role;
									}
									if (Input.isPressed(16400)) {
										// Changing role reloads the skill list straight away so
										// the cursor refers to the new role's skills.
										skillRoleIndex = (byte) (--skillRoleIndex < 0 ? partyMembers.length - 1 : (int) skillRoleIndex);
										buildSkillList(skillRoleIndex);
										break;
									}
									if (Input.isPressed(32832)) {
										skillRoleIndex = ++skillRoleIndex > partyMembers.length - 1 ? (byte) 0 : skillRoleIndex;
										buildSkillList(skillRoleIndex);
										break;
									}
									if (Input.isPressed(131072)) {
										roleFocus = 0;
									}
									break role;
								default:
									break role;
							}
							break menu;
						default:
							break;
					}
					return;
				}
			case 3:
				{
					// 0 means focus is on the category bar. 1 means focus is on the item grid.
					bag: switch (bagFocus) {
						case 0:
							if (Input.isPressed(327712)) {
								fullKind = 0;
								awaitingConfirm = false;
								bagFocus = 1;
								gridScroll = 0;
								gridCursor = 0;
								switch (bagTab) {
									case 0:
										// Entering the grid always starts at cell 0 with no
										// scroll.
										showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
										break;
									case 1:
										showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
										break;
									case 2:
										showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
										break menu;
									default:
										break menu;
								}
								break;
							}
							if (Input.isPressed(16400)) {
								bagTab = (byte) (--bagTab < 0 ? bagTabIcons.length - 1 : (int) bagTab);
								break menu;
							}
							if (Input.isPressed(32832)) {
								bagTab = ++bagTab > bagTabIcons.length - 1 ? (byte) 0 : bagTab;
								break menu;
							}
							if (Input.isPressed(131072)) {
								switch (bagReturn) {
									case 0:
										openPage(0);
										break;
									case 3:
										openPage(12);
										break;
									case 4:
										game.setGameState(2);
										break menu;
									default:
										break menu;
								}
							}
							break;
						case 1:
							switch (bagTab) {
								case 0:
									if (Input.isPressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													// fullKind picks an entry from popupOptions. For items,
													// entry 0 leads to use and entry 1 to choosing a
													// drop count. For weapons and armor, 0 opens the
													// equipment tab and 1 asks for drop confirmation.
													switch (popupOptions[fullKind]) {
														case 0:
															// Item ids below 10 go through target selection
															// (stage 5) before the use confirmation. Back from
															// stage 1 returns to stage 5 for these, and to stage
															// 0 for the rest.
															if (itemSlots[(gridScroll << 2) + gridCursor][0] < 10) {
																actionStage = 5;
																break;
															}
															actionStage = 1;
															message = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
															break;
														case 1:
															actionStage = 3;
															// The drop count always starts at 1 when the drop
															// option is chosen.
															quantity = 1;
															break bag;
														default:
															break bag;
													}
													break menu;
												case 1:
													actionStage = 6;
													// Stage 6 is set before useItem so that a nonzero
													// useResult leaves the popup at stage 6, where the
													// next confirm or back only closes it. A zero result
													// moves on to the "used" message at stage 2.
													useItem((byte) ((gridScroll << 2) + gridCursor));
													if (useResult == 0) {
														message = "\u5df2\u4f7f\u7528\u3002";
														actionStage = 2;
														break;
													}
													break menu;
												case 2:
													awaitingConfirm = false;
													showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
													break;
												case 3:
													actionStage = 4;
													message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
													break;
												case 4:
													actionStage = 2;
													consumeItem((byte) ((gridScroll << 2) + gridCursor), itemSlots[(gridScroll << 2) + gridCursor][0],
															quantity);
													message = "\u5df2\u4e22\u5f03\u3002";
													break;
												case 5:
													actionStage = 1;
													message = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
													break;
												case 6:
													awaitingConfirm = false;
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (itemSlots[(gridScroll << 2) + gridCursor][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											// The target choice restarts at the first party member
											// every time the popup opens.
											targetIndex = 0;
											setOptions(new byte[]{0, 1});
											break;
										}
										break bag;
									}
									// Up and down also respond to auto-repeat (held for 10 ticks),
									// but left and right only to fresh presses. The nesting is
									// inverted: down is handled after this block and up at the
									// very end of the tab case.
									if (!Input.isPressed(4100) && !Input.isRepeated(4100, 10)) {
										if (!Input.isPressed(8448) && !Input.isRepeated(8448, 10)) {
											if (Input.isPressed(16400)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = --fullKind < 0 ? (byte) 0 : fullKind;
															break bag;
														case 5:
															targetIndex = --targetIndex < 0 ? (byte) 0 : targetIndex;
															break;
														default:
															break;
													}
													break;
												}
												// Left wraps within the same row: column 0 jumps to
												// column 3 of that row, and the row never changes.
												if (gridCursor % 4 == 0) {
													gridCursor += 3;
												} else {
													gridCursor--;
												}
												showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
												break;
											}
											if (Input.isPressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > popupOptions.length - 1 ? popupOptions.length - 1
																	: (int) fullKind);
															break bag;
														case 5:
															targetIndex = (byte) (++targetIndex > partyMembers.length - 1
																	? partyMembers.length - 1 : (int) targetIndex);
															break;
														default:
															break;
													}
													break;
												}
												if (gridCursor % 4 == 3) {
													gridCursor -= 3;
												} else {
													gridCursor++;
												}
												showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
												break;
											}
											if (Input.isPressed(131072)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
														case 6:
															awaitingConfirm = false;
															break;
														case 1:
															if (itemSlots[(gridScroll << 2) + gridCursor][0] < 10) {
																actionStage = 5;
																break;
															}
															actionStage = 0;
															break;
														case 2:
															awaitingConfirm = false;
															break;
														case 3:
															actionStage = 0;
															break;
														case 4:
															actionStage = 3;
															break;
														case 5:
															actionStage = 0;
															break menu;
														default:
															break menu;
													}
												} else {
													// bagReturn tells where the bag was opened from. 0,
													// 3 and 4 go back to the category bar. 1 and 2 hand
													// off through openPage(7) and openPage(9). 5
													// closes the bag and switches the game to state 18.
													switch (bagReturn) {
														case 0:
														case 3:
														case 4:
															bagFocus = 0;
															break;
														case 1:
															openPage(7);
															break;
														case 2:
															openPage(9);
															break;
														case 5:
															closeBag();
															game.setGameState(18);
															break menu;
														default:
															break menu;
													}
												}
											}
											break bag;
										}
										// In stage 3, down and up adjust the drop count by one,
										// passing the slot's second field to changeQuantity.
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													changeQuantity(1, itemSlots[(gridScroll << 2) + gridCursor][1]);
													break;
												default:
													break;
											}
											break;
										}
										// Cell index is gridScroll * 4 + gridCursor, where gridCursor
										// (0..11) covers the three visible rows. Moving down from
										// the bottom visible row scrolls instead. With armorCapacity
										// 24 there are 6 rows, so gridScroll stops at 24 / 4 - 3 = 3.
										// Example: gridScroll 3, gridCursor 10 gives cell 22.
										if (gridCursor / 4 < 2) {
											gridCursor += 4;
										} else if (gridScroll < itemCapacity / 4 - 3) {
											gridScroll++;
										}
										showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												changeQuantity(-1, itemSlots[(gridScroll << 2) + gridCursor][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (gridCursor / 4 > 0) {
										gridCursor -= 4;
									} else if (gridScroll > 0) {
										gridScroll--;
									}
									showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
									break;
								case 1:
									if (Input.isPressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													switch (popupOptions[fullKind]) {
														case 0:
															{
																// Equipping is done from the role page: this jumps
																// straight into the equipment tab (roleFocus 1,
																// roleTab 1) and clears the bag's info text.
																awaitingConfirm = false;
																openPage(2);
																roleFocus = 1;
																roleTab = 1;
																textBox.lines = null;
																break menu;
															}
														case 1:
															actionStage = 4;
															message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
															break;
														default:
															break;
													}
													break;
												case 2:
													awaitingConfirm = false;
													showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
													break;
												case 4:
													actionStage = 2;
													removeWeapon((byte) ((gridScroll << 2) + gridCursor));
													message = "\u5df2\u4e22\u5f03\u3002";
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (weaponSlots[(gridScroll << 2) + gridCursor][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											setOptions(new byte[]{1});
											break;
										}
										break bag;
									}
									if (!Input.isPressed(4100) && !Input.isRepeated(4100, 10)) {
										if (!Input.isPressed(8448) && !Input.isRepeated(8448, 10)) {
											if (Input.isPressed(16400)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = --fullKind < 0 ? (byte) 0 : fullKind;
															break;
														default:
															break;
													}
													break;
												}
												if (gridCursor % 4 == 0) {
													gridCursor += 3;
												} else {
													gridCursor--;
												}
												showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
												break;
											}
											if (Input.isPressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > popupOptions.length - 1 ? popupOptions.length - 1
																	: (int) fullKind);
															break;
														default:
															break;
													}
													break;
												}
												if (gridCursor % 4 == 3) {
													gridCursor -= 3;
												} else {
													gridCursor++;
												}
												showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
												break;
											}
											if (Input.isPressed(131072)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															awaitingConfirm = false;
															break;
														case 1:
															actionStage = 0;
															break;
														case 2:
															awaitingConfirm = false;
															break;
														case 4:
															actionStage = 0;
															break menu;
														default:
															break menu;
													}
												} else {
													switch (bagReturn) {
														case 0:
														case 3:
														case 4:
															bagFocus = 0;
															break;
														case 1:
															openPage(7);
															break;
														case 2:
															openPage(9);
															break;
														case 5:
															closeBag();
															game.setGameState(18);
															break menu;
														default:
															break menu;
													}
												}
											}
											break bag;
										}
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													changeQuantity(1, itemSlots[(gridScroll << 2) + gridCursor][1]);
													break;
												default:
													break;
											}
											break;
										}
										if (gridCursor / 4 < 2) {
											gridCursor += 4;
										} else if (gridScroll < itemCapacity / 4 - 3) {
											gridScroll++;
										}
										showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												changeQuantity(-1, itemSlots[(gridScroll << 2) + gridCursor][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (gridCursor / 4 > 0) {
										gridCursor -= 4;
									} else if (gridScroll > 0) {
										gridScroll--;
									}
									showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
									break;
								case 2:
									if (Input.isPressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													switch (popupOptions[fullKind]) {
														case 0:
															{
																awaitingConfirm = false;
																openPage(2);
																roleFocus = 1;
																roleTab = 1;
																textBox.lines = null;
																break menu;
															}
														case 1:
															actionStage = 4;
															message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
															break;
														default:
															break;
													}
													break;
												case 2:
													awaitingConfirm = false;
													showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
													break;
												case 4:
													actionStage = 2;
													removeArmor((byte) ((gridScroll << 2) + gridCursor));
													message = "\u5df2\u4e22\u5f03\u3002";
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (armorSlots[(gridScroll << 2) + gridCursor][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											setOptions(new byte[]{1});
											break;
										}
										break bag;
									}
									if (!Input.isPressed(4100) && !Input.isRepeated(4100, 10)) {
										if (!Input.isPressed(8448) && !Input.isRepeated(8448, 10)) {
											if (Input.isPressed(16400)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = --fullKind < 0 ? (byte) 0 : fullKind;
															break;
														default:
															break;
													}
													break;
												}
												if (gridCursor % 4 == 0) {
													gridCursor += 3;
												} else {
													gridCursor--;
												}
												showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
												break;
											}
											if (Input.isPressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > popupOptions.length - 1 ? popupOptions.length - 1
																	: (int) fullKind);
															break;
														default:
															break;
													}
													break;
												}
												if (gridCursor % 4 == 3) {
													gridCursor -= 3;
												} else {
													gridCursor++;
												}
												showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
												break;
											}
											if (Input.isPressed(131072)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															awaitingConfirm = false;
															break;
														case 1:
															actionStage = 0;
															break;
														case 2:
															awaitingConfirm = false;
															break;
														case 4:
															actionStage = 0;
															break menu;
														default:
															break menu;
													}
												} else {
													switch (bagReturn) {
														case 0:
														case 3:
														case 4:
															bagFocus = 0;
															break menu;
														case 1:
															openPage(7);
															break menu;
														case 2:
															openPage(9);
															break menu;
														case 5:
															closeBag();
															game.setGameState(18);
															break;
														default:
															break;
													}
												}
											}
											break bag;
										}
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													changeQuantity(1, itemSlots[(gridScroll << 2) + gridCursor][1]);
													break;
												default:
													break;
											}
											break;
										}
										if (gridCursor / 4 < 2) {
											gridCursor += 4;
										} else if (gridScroll < itemCapacity / 4 - 3) {
											gridScroll++;
										}
										showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												changeQuantity(-1, itemSlots[(gridScroll << 2) + gridCursor][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (gridCursor / 4 > 0) {
										gridCursor -= 4;
									} else if (gridScroll > 0) {
										gridScroll--;
									}
									showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
									break;
								default:
									break bag;
							}
							break menu;
						default:
							break;
					}
					return;
				}
			case 4:
				{
					switch (systemState) {
						case 0:
							if (Input.isPressed(327712)) {
								if (awaitingConfirm) {
									switch (game.dialogChoice) {
										case 0:
											game.enterScene(1, 4);
											break;
										case 1:
											break;
										default:
											break menu;
									}
									awaitingConfirm = false;
									break menu;
								}
								// Cursor plus scroll gives the item index. With five entries in
								// systemMenuIcons and five visible, scroll stays at 0.
								switch (systemCursor + systemScroll) {
									case 0:
										if (isSmsShopOpen()) {
											game.smsShop.saveReturnState();
											game.smsShop.state = 0;
											game.smsShop.showItemInfo();
											break;
										}
										showNotice("\u77ed\u4fe1\u5546\u57ce\u672a\u5f00\u542f\u3002");
										break;
									case 1:
										game.setGameState(game.previousState);
										break;
									case 2:
										systemState = 1;
										break;
									case 3:
										systemState = 2;
										game.resetHelpPage();
										break;
									case 4:
										awaitingConfirm = true;
										// The exit prompt opens with choice 1 highlighted, so an
										// immediate confirm only closes it. Choice 0 calls
										// enterScene(1, 4).
										game.dialogChoice = 1;
										break menu;
									default:
										break menu;
								}
								break;
							}
							if (Input.isPressed(4100)) {
								if (!awaitingConfirm) {
									systemCursor--;
									if (systemCursor < 0) {
										systemCursor = 0;
										systemScroll--;
										if (systemScroll < 0) {
											systemScroll = (byte) (systemMenuIcons.length - 5);
											systemCursor = 4;
											break menu;
										}
									}
								}
								break;
							}
							if (Input.isPressed(8448)) {
								if (!awaitingConfirm) {
									systemCursor++;
									if (systemCursor > 4) {
										systemCursor = 4;
										systemScroll++;
										if (systemScroll > systemMenuIcons.length - 5) {
											systemScroll = 0;
											systemCursor = 0;
											break menu;
										}
									}
								}
								break;
							}
							if (Input.isPressed(16400)) {
								if (awaitingConfirm) {
									// Left and right both toggle the choice between 0 and 1.
									game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
									break menu;
								}
								break;
							}
							if (Input.isPressed(32832)) {
								if (awaitingConfirm) {
									game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
									break menu;
								}
								break;
							}
							if (Input.isPressed(131072)) {
								if (awaitingConfirm) {
									awaitingConfirm = false;
									break menu;
								}
								game.setGameState(game.previousState);
								break menu;
							}
							break;
						// Settings and help take over all input until they change systemState
						// themselves.
						case 1:
							game.handleVolumeKeys();
							break menu;
						case 2:
							game.handleHelpKeys();
							break;
						default:
							break;
					}
					return;
				}
			case 5:
				{
					switch (saveState) {
						case 0:
							if (Input.isPressed(327712)) {
								switch (game.dialogChoice) {
									case 0:
										// Saving happens on the next call, not during the
										// keypress. State 1 runs saveAll once, then state 2 waits
										// for a key before leaving.
										saveState = 1;
										return;
									case 1:
										switch (saveReturn) {
											case 0:
												openPage(0);
												return;
											case 1:
												game.setGameState(2);
												break;
											default:
												break;
										}
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.isPressed(16400)) {
								game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.isPressed(32832)) {
								game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.isPressed(131072)) {
								switch (saveReturn) {
									case 0:
										openPage(0);
										break;
									case 1:
										game.setGameState(2);
										break menu;
									default:
										break menu;
								}
							}
							break;
						case 1:
							saveAll();
							saveState = 2;
							break menu;
						case 2:
							if (Input.isPressed(262176)) {
								// saveReturn 0 goes back to the main menu, 1 to game state 2, 2 to
								// game state 18.
								switch (saveReturn) {
									case 0:
										openPage(0);
										break menu;
									case 1:
										game.setGameState(2);
										break menu;
									case 2:
										game.setGameState(18);
										break;
									default:
										break;
								}
							}
							break;
						default:
							break;
					}
					return;
				}
			case 6:
				{
					switch (recoveryState) {
						case 0:
							if (Input.isPressed(327712)) {
								switch (game.dialogChoice) {
									case 0:
										// 花费 500 重新开始战斗，不足则提示
										if (coins >= 500) {
											addCoins(-500);
											recoveryState = 1;
											game.battleScene.resetBattle();
											return;
										}
										recoveryState = 2;
										coinsShort = true;
										return;
									case 1:
										openPage(5);
										// saveReturn is assigned after openPage(5), so exiting
										// the save screen goes to game state 2.
										saveReturn = 1;
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.isPressed(16400)) {
								game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.isPressed(32832)) {
								game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.isPressed(131072)) {
								openPage(5);
								saveReturn = 1;
								break menu;
							}
							break;
						case 1:
						case 2:
							if (Input.isPressed(262176)) {
								// Both the paid retry and the short-of-coins notice end here and
								// then open the save screen.
								offerSmsShop(3);
								openPage(5);
								saveReturn = 1;
							}
							break;
						default:
							break;
					}
					return;
				}
			case 7:
				updateBattleResult();
				return;
			case 8:
				handleBuyInput();
				return;
			case 9:
				{
					if (Input.isPressed(327712)) {
						if (!awaitingConfirm) {
							collectRewards();
							// Overflow is reported one bag per press, in the order items, weapons,
							// armor. Each flag is cleared as its prompt is shown, so the next
							// confirm continues with the next full bag or finishes.
							if (itemBagFull) {
								itemBagFull = false;
								awaitingConfirm = true;
								fullKind = 0;
								// The prompt starts on choice 0, which opens the overflowing bag.
								game.dialogChoice = 0;
								message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							if (weaponBagFull) {
								weaponBagFull = false;
								awaitingConfirm = true;
								fullKind = 1;
								game.dialogChoice = 0;
								message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							if (armorBagFull) {
								armorBagFull = false;
								awaitingConfirm = true;
								fullKind = 2;
								game.dialogChoice = 0;
								message = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							finishRewards();
							break;
						}
						reward: switch (game.dialogChoice) {
							case 0:
								openPage(3);
								bagFocus = 1;
								bagTab = fullKind;
								// bagReturn 2 makes leaving the bag go back through openPage(9)
								// to this reward screen.
								bagReturn = 2;
								awaitingConfirm = false;
								fullKind = 0;
								switch (bagTab) {
									case 0:
										showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
										break;
									case 1:
										showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
										break;
									case 2:
										showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
										break reward;
									default:
										break reward;
								}
								break menu;
							case 1:
								awaitingConfirm = false;
								finishRewards();
								break menu;
							default:
								break menu;
						}
					} else {
						if (Input.isPressed(16400)) {
							game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
							break;
						}
						if (Input.isPressed(32832)) {
							game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
							break;
						}
						// Backing out of an overflow prompt finishes the rewards the same way as
						// choosing 1.
						if (Input.isPressed(131072) && awaitingConfirm) {
							awaitingConfirm = false;
							finishRewards();
						}
					}
					return;
				}
			case 10:
				{
					if (Input.isPressed(327712)) {
						switch (tradeCursor) {
							case 0:
								openPage(8);
								restartPanel();
								break;
							case 1:
								openPage(11);
								restartPanel();
								break;
							case 2:
								game.setGameState(2);
								break menu;
							default:
								break menu;
						}
					} else {
						if (Input.isPressed(16400)) {
							// The three workshop entries clamp at 0 and 2 instead of wrapping.
							tradeCursor = --tradeCursor < 0 ? (byte) 0 : tradeCursor;
							break;
						}
						if (Input.isPressed(32832)) {
							tradeCursor = ++tradeCursor > 2 ? (byte) 2 : tradeCursor;
							break;
						}
						if (Input.isPressed(131072)) {
							game.setGameState(2);
						}
					}
					return;
				}
			case 11:
				handleSellInput();
				return;
			case 12:
				handleBattleMenuInput();
				return;
			case 13:
				handleArenaInput();
				return;
			case 14:
				handleEquipChangeInput();
				break;
			default:
				break;
		}
	}


  public final void draw() {
    // Every case leaves by break, so drawOverlay() below still runs after any page.
    switch (menuPage) {
      case 0:
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        // While panelPhase is 0 only the opening panel is drawn, and the break also skips the list and
        // the key hints.
        if (panelPhase == 0) {
          advancePanel();
          break;
        }
        game.drawFrameSprites(4, 9, 42);
        for (int i = 0; i < 7; i++) {
          // The highlight frame is drawn before the entry image so the image sits on top of it.
          // Rows are 16 px apart from y = 52.
          if (i == mainCursor) {
            game.drawFrameSprites(5, 88, 52 + (i << 4) - 3);
          }
          // Seven rows over a seven-entry table: any mainScroll above 0 indexes past the end.
          game.drawUiSprite(mainMenuIcons[i + mainScroll], 88, 52 + (i << 4), 17, 0);
        }
        game.drawLeftButton();
        game.drawRightButton();
        break;
      case 1:
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        if (panelPhase == 0) {
          advancePanel();
          break;
        }
        // tabs, the selected one highlighted
        for (int i = 0; i < missionTabIcons.length; i++) {
          int tab = missionTab == i ? 73 : 74;
          game.drawUiSprite(tab, 21 + i * 31, 28, 20, 0);
          game.drawUiSprite(missionTabIcons[i], 21 + i * 31 + 15, 36, 3, 0);
        }
        game.drawFrameSprites(4, 9, 90);
        if (missionNames != null) {
          for (int i = 0; i < missionPageSize; i++) {
            // 16711680 is 0xFF0000, so the selected row is red and the others black.
            int color = i == missionCursor ? 16711680 : 0;
            // missionScroll is the scroll offset, so it must stay at most missionNames.length -
            // missionPageSize.
            game.drawColorText(missionNames[i + missionScroll], 88, 45 + i * 15, 17, color);
          }
          textBox.draw();
        }
        game.drawLeftButton();
        game.drawRightButton();
        break;
      case 2:
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        if (panelPhase == 0) {
          advancePanel();
          break;
        }
        for (int i = 0; i < roleTabIcons.length; i++) {
          int tab = roleTab == i ? 73 : 74;
          game.drawUiSprite(tab, 21 + i * 31, 28, 20, 0);
          game.drawUiSprite(roleTabIcons[i], 21 + i * 31 + 15, 36, 3, 0);
        }
        switch (roleFocus) {
          case 0:
            game.drawColorText("4\uff0c6\u952e\u9009\u62e9\u6807\u7b7e", 88, 85, 17, 16711680);
            game.drawColorText("5\u952e\u8fdb\u5165", 88, 100, 17, 16711680);
            break;
          case 1:
            switch (roleTab) {
              case 0: {
                byte member = partyMembers[roleIndex];
                game.drawFrameSprites(10, 9, 6);
                drawPortrait(0, member, 39, 44);
                drawSprite(member, 104, 44, 20);
                game.drawDpadIcon(2, 35, 58, 10);
                game.drawDpadIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.heroes[member].hp[0],
                        game.battleScene.heroes[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.heroes[member].mp[0],
                        game.battleScene.heroes[member].maxMp[0]);
                drawDigits(2, game.battleScene.levels[member], 66, 93, 36);
                drawNumberPair(2, game.battleScene.exp[member], game.battleScene.nextExp[member], 66, 109, 36);
                drawDigits(2, game.battleScene.heroes[member].attack[0], 66, 125, 36);
                drawDigits(2, game.battleScene.heroes[member].magicAttack[0], 66, 141, 36);
                drawDigits(2, game.battleScene.heroes[member].critical[0], 66, 157, 36);
                drawDigits(2, game.battleScene.heroes[member].defense[0], 130, 141, 36);
                drawDigits(2, game.battleScene.heroes[member].dodge[0], 130, 157, 36);
                break;
              }
              case 1: {
                byte member = partyMembers[equipRoleIndex];
                game.drawFrameSprites(19, 9, 6);
                drawPortrait(0, member, 39, 44);
                drawSprite(member, 104, 44, 20);
                game.drawDpadIcon(2, 35, 58, 10);
                game.drawDpadIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.heroes[member].hp[0],
                        game.battleScene.heroes[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.heroes[member].mp[0],
                        game.battleScene.heroes[member].maxMp[0]);
                // slot 0 is the weapon, slots 1..4 the armor pieces
                for (int i = 0; i < 5; i++) {
                  if (i == equipSlot) {
                    game.drawUiSprite(13, 39, 76 + i * 18, 20, 0);
                  } else {
                    game.drawUiSprite(14, 39, 76 + i * 18, 20, 0);
                  }
                  int y = 76 + i * 18;
                  if (i == 0) {
                    // A packed item value below 0 marks an empty slot, so the body part name is
                    // shown instead.
                    if (game.battleScene.weapons[member][0] > -1) {
                      byte itemId = (byte) (game.battleScene.weapons[member][0] >> 8);
                      byte grade = (byte) game.battleScene.weapons[member][0];
                      drawIconPlain(itemId, 39, y);
                      // Grade is a signed low byte, and grade + 3 is the colorTable index, so
                      // grades below -3 would index negatively.
                      game.drawColorText(itemInfo[itemId][0], 74, y, 20, game.colorTable[grade + 3]);
                    } else {
                      game.drawColorText(bodyPartNames[i], 47, y + 1, 17, 0);
                    }
                  } else {
                    int slot = i - 1;
                    if (game.battleScene.armors[member][slot][0] > -1) {
                      byte itemId = (byte) (game.battleScene.armors[member][slot][0] >> 8);
                      byte grade = (byte) game.battleScene.armors[member][slot][0];
                      byte prefixRow = (byte) (game.battleScene.armors[member][slot][1] >> 8);
                      byte prefixCol = (byte) game.battleScene.armors[member][slot][1];
                      String prefix = "";
                      // The grade prefix appears only for grades above 0, and prefixCol is
                      // 1-based.
                      if (grade > 0) {
                        prefix = new StringBuffer().append(prefix).append(gradePrefixes[prefixRow][prefixCol - 1]).toString();
                      }
                      String label = new StringBuffer().append(prefix).append(itemInfo[itemId][0]).toString();
                      drawIconSmall(itemId, 39, y);
                      game.drawColorText(label, 74, y, 20, game.colorTable[grade + 3]);
                    } else {
                      game.drawColorText(bodyPartNames[slot + 1], 47, y + 1, 17, 0);
                    }
                  }
                }
                game.drawColorText("0\u952e\u8be6\u60c5", 88, 184, 33, 16711680);
                if (detailShown) {
                  game.drawFrameSprites(6, 19, 70);
                  textBox.draw();
                }
                break;
              }
              case 2:
                // Starts at 1, so partyMembers[0] is never listed. Row i is drawn at y = 10 + i * 40.
                for (int i = 1; i < partyMembers.length; i++) {
                  drawPortrait(i == focusIndex ? 1 : 0, partyMembers[i], 39, 10 + i * 40);
                }
                if (partnerIndex > 0) {
                  game.drawUiSprite(87, 109, 10 + partnerIndex * 40 + 12, 20, 0);
                }
                break;
              case 3: {
                byte member = partyMembers[skillRoleIndex];
                game.drawFrameSprites(19, 9, 6);
                drawPortrait(0, member, 39, 44);
                drawSprite(member, 104, 44, 20);
                game.drawDpadIcon(2, 35, 58, 10);
                game.drawDpadIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.heroes[member].hp[0],
                        game.battleScene.heroes[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.heroes[member].mp[0],
                        game.battleScene.heroes[member].maxMp[0]);
                game.drawFrameSprites(4, 9, 134);
                if (skillNames != null) {
                  for (int i = 0; i < skillPageSize; i++) {
                    int color = i == skillCursor ? 16711680 : 0;
                    game.drawColorText(skillNames[i + skillScroll], 88, 75 + i * 15, 17, color);
                  }
                  // scroll arrows
                  if (skillScroll > 0) {
                    game.drawDpadIcon(0, 40, 90, 3);
                  }
                  if (skillList != null && skillScroll < skillList.length - skillPageSize) {
                    game.drawDpadIcon(1, 40, 120, 3);
                  }
                  textBox.draw();
                }
                break;
              }
              default:
                break;
            }
            break;
          default:
            break;
        }
        game.drawLeftButton();
        game.drawRightButton();
        break;
      case 3:
        drawBagPage();
        break;
      case 4:
        drawSystemPage();
        break;
      case 5:
        switch (saveState) {
          case 0:
            game.drawConfirmDialog();
            game.drawColorText("\u786e\u5b9a\u4fdd\u5b58\u5417\uff1f", 88, 80, 17, 0);
            break;
          case 1:
            game.drawFrameSprites(6, 19, 68);
            game.drawColorText("\u4fdd\u5b58\u4e2d\u2026\u2026", 88, 80, 17, 0);
            break;
          case 2:
            game.drawFrameSprites(6, 19, 68);
            drawContinueArrow(88, 160);
            game.drawColorText("\u5df2\u4fdd\u5b58", 88, 80, 17, 0);
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (recoveryState) {
          case 0:
            game.drawConfirmDialog();
            game.drawColorText("\u9700\u82b1\u8d39\u91d1\u5e01500\uff0c", 88, 75, 17, 0);
            game.drawColorText("\u662f\u5426\u8fdb\u884c\u6062\u590d\uff1f", 88, 90, 17, 0);
            break;
          case 1:
            game.drawFrameSprites(6, 19, 68);
            drawContinueArrow(88, 160);
            game.drawColorText("\u5df2\u6062\u590d", 88, 80, 17, 0);
            break;
          case 2:
            game.drawFrameSprites(6, 19, 68);
            drawContinueArrow(88, 160);
            game.drawColorText("\u91d1\u5e01\u4e0d\u8db3\uff0c\u65e0\u6cd5\u56de\u590d\u3002", 88, 80, 17, 0);
            break;
          default:
            break;
        }
        break;
      case 7:
        drawBattleResult();
        break;
      case 8:
        drawBuyPage();
        break;
      case 9:
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        if (panelPhase == 0) {
          advancePanel();
          break;
        }
        game.drawFrameSprites(4, 9, 42);
        game.drawColorText("\u4efb\u52a1\u5956\u52b1", 88, 45, 17, 0);
        game.drawStringList(missionRewardLines, 88, 60, 17, 0, missionRewardLines.length);
        if (awaitingConfirm) {
          game.drawConfirmDialog();
          game.drawColorText(message, 88, 75, 17, 0);
          game.drawColorText("\u73b0\u5728\u6e05\u7406\u5417\uff1f", 88, 90, 17, 0);
        }
        game.drawLeftButton();
        break;
      case 10:
        drawTradeMenu();
        break;
      case 11:
        drawSellPage();
        break;
      case 12:
        drawBattleMenu();
        break;
      case 13:
        drawArenaPage();
        break;
      case 14: {
        game.drawTopBar();
        game.drawLeftButtonAt(2, 204);
        game.drawRightButtonAt(174, 204);
        game.drawUiSprite(18, 88, 4, 17, 0);
        game.fillScreenRect(7047511, 0, 42, 176, 1);
        game.fillScreenRect(12905611, 0, 43, 176, 2);
        drawCandidateSlots();
        game.drawUiSprite(13, 30 + candidateCursor * 20, 24, 20, 0);
        drawCandidates();
        // compare the highlighted candidate with what the slot holds now
        short[] candidate = null;
        short[] equipped = null;
        if (equipCandidates != null && candidateCursor + candidateScroll < equipCandidates.length) {
          candidate = equipCandidates[candidateCursor + candidateScroll];
        }
        // Slot 0 is the weapon; slots 1 to 4 map to armors[member][equipSlot - 1].
        if (equipSlot == 0) {
          if (game.battleScene.weapons[partyMembers[equipRoleIndex]][0] > -1) {
            equipped = game.battleScene.weapons[partyMembers[equipRoleIndex]];
          }
        } else if (game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1][0] > -1) {
          equipped = game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1];
        }
        if (equipSlot == 0) {
          drawWeaponStats(candidate, equipped, 0, 35, 50, 88, 17);
          break;
        }
        drawArmorStats(candidate, equipped, 0, 35, 50, 88, 17);
        break;
      }
      default:
        break;
    }
    drawNotice();
  }


  /**
   * Rebuilds the list for the current tab and resets the cursor and scroll. With no entries both
   * arrays stay null, and draw() then skips the list and the text box.
   */
  public final void buildMissionList() {
    missionNames = null;
    missionList = null;
    switch (missionTab) {
      case 0:
        // A negative mainMission means no current mission, so tab 0 stays empty.
        if (mainMission > -1) {
          missionList = new byte[1];
          missionList[0] = mainMission;
          missionNames = new String[missionList.length];
          for (int i = 0; i < missionList.length; i++) {
            missionNames[i] = mainMissionTexts[missionList[i]][0];
          }
        }
        break;
      case 1: {
        int count = 0;
        // Two passes: count the non-negative ids first, then size the array exactly and copy them
        // in order.
        for (int i = 0; i < trackedMissions.length; i++) {
          if (trackedMissions[i] > -1) {
            count++;
          }
        }
        if (count > 0) {
          missionList = new byte[count];
          int n = 0;
          for (int i = 0; i < trackedMissions.length; i++) {
            if (trackedMissions[i] > -1) {
              missionList[n++] = trackedMissions[i];
            }
          }
          missionNames = new String[missionList.length];
          for (int i = 0; i < missionList.length; i++) {
            missionNames[i] = sideMissionTexts[missionList[i]][0];
          }
        }
        break;
      }
      default:
        break;
    }
    if (missionNames != null) {
      // at most three rows are visible
      missionPageSize = 3;
      // missionPageSize = min(3, entry count), so 5 entries give 3 rows and 2 entries give 2.
      missionPageSize = (byte) (missionPageSize > missionNames.length ? missionNames.length : (int) missionPageSize);
      missionCursor = 0;
      missionScroll = 0;
    }
  }


  public final void showMissionDetail() {
    // Cleared first, so the box is empty whenever there is no list.
    this.textBox.lines = null;
    if (missionList != null) {
      int index = missionCursor + missionScroll;
      String text = "";
      switch (missionTab) {
        case 0:
          text = mainMissionTexts[missionList[index]][1];
          break;
        case 1:
          text = sideMissionTexts[missionList[index]][1];
          // append the progress as target: done/required
          switch (sideMissions[missionList[index]][4]) {
            case 1:
              text = new StringBuffer().append(text).append("|").append(game.battleScene.enemyNames[sideMissions[missionList[index]][5]])
                      .append("\uff1a").append(missionProgress[missionList[index]]).append("/").append(sideMissions[missionList[index]][6]).toString();
              break;
            case 2:
              text = new StringBuffer().append(text).append("|").append(itemInfo[sideMissions[missionList[index]][5]][0]).append("\uff1a")
                      .append(missionProgress[missionList[index]]).append("/").append(sideMissions[missionList[index]][6]).toString();
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
      this.textBox.setText(text, 24, 92, 24, 152, 130, 75, -2, 1, 20);
    }
  }


  private void drawCoinBar() {
    this.game.drawFrameSprites(2, 176, 0);
    drawDigits(2, coins, 135, 11, 36);
  }


  /**
   * Collects the learned skills of the member at partyMembers[memberSlot] and resets the scroll. The
   * detail text refreshes only when at least one skill is found.
   */
  private void buildSkillList(byte memberSlot) {
    this.skillList = null;
    skillNames = null;
    byte count = 0;
    for (byte index = 0; index < memberSkills[partyMembers[memberSlot]].length; index++) {
      if (game.battleScene.isSkillLearned(partyMembers[memberSlot], index)) {
        count++;
      }
    }
    if (count > 0) {
      skillList = new byte[count];
      byte n = 0;
      for (byte index = 0; index < memberSkills[partyMembers[memberSlot]].length; index++) {
        if (game.battleScene.isSkillLearned(partyMembers[memberSlot], index)) {
          skillList[n++] = memberSkills[partyMembers[memberSlot]][index];
        }
      }
      skillNames = new String[skillList.length];
      for (int i = 0; i < skillNames.length; i++) {
        skillNames[i] = skillInfo[skillList[i]][0];
      }
      // at most four rows are visible
      skillPageSize = 4;
      // skillPageSize = min(4, skill count).
      skillPageSize = (byte) (skillPageSize > skillNames.length ? skillNames.length : (int) skillPageSize);
      skillCursor = 0;
      skillScroll = 0;
      updateSkillDetail();
    }
  }


  private void updateSkillDetail() {
    this.textBox.lines = null;
    if (skillList != null) {
      // The cursor row plus the scroll offset gives the entry in skillList.
      int index = skillCursor + skillScroll;
      this.textBox.setText(skillInfo[skillList[index]][1], 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }


  private void showItemDetail(byte itemId) {
    this.textBox.lines = null;
    if (itemId > -1) {
      this.textBox.setText(new StringBuffer().append(itemInfo[itemId][0]).append("\uff1a").append(itemInfo[itemId][1]).toString(), 24, 136,
              24, 151, 130, 30, -2, 1, 20);
    }
  }


  private void showWeaponDetail(short[] item) {
    this.textBox.lines = null;
    // A first element below 0 means an empty slot, and the box stays cleared.
    if (item[0] > -1) {
      this.textBox.setText(describeWeapon(item), 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }


  // item[0]: high byte the item index, low byte its grade; item[1..] the stat values
  private String describeWeapon(short[] item) {
    byte itemId = (byte)(item[0] >> 8);
    byte grade = (byte)item[0];
    // Items come in groups of five from id 11: ids 11 to 15 give row 0 and 26 to 30 give row 3.
    // Ids 31 and up would run past weaponAttrs.
    byte statRow = (byte)((itemId - 11) / 5);
    String str = new StringBuffer().append(formatWeaponName(itemId, grade)).append("\uff1a").append(itemInfo[itemId][1]).toString();
    // Reads item[1] to item[4], so a weapon array needs at least five elements.
    for (byte b = 0; b < weaponAttrs[statRow].length; b = (byte)(b + 1)) {
      str = new StringBuffer().append(str).append(attributeNames[weaponAttrs[statRow][b]]).append(item[(b + 1)]).append(" ").toString();
    }
    return str;
  }


  public final String formatWeaponName(byte itemId, byte grade) {
    // The name is wrapped in "#" + (grade + 3) and "#0", the same grade + 3 index that picks
    // colorTable in draw(). Grade 2 gives "#5name#0".
    String str = new StringBuffer().append("#").append(grade + 3).append(itemInfo[itemId][0]).append("#0").toString();
    return str;
  }


  private void showArmorDetail(short[] item) {
    this.textBox.lines = null;
    // A first element below 0 means an empty slot, and the box stays cleared.
    if (item[0] > -1) {
      this.textBox.setText(describeArmor(item), 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }


  // item[0]: item index and grade, item[1]: prefix row and column, item[2..] the bonus values
  private String describeArmor(short[] item) {
    byte itemId = (byte)(item[0] >> 8);
    byte grade = (byte)item[0];
    byte prefixRow = (byte)(item[1] >> 8);
    byte prefixCol = (byte)item[1];
    String str = new StringBuffer().append(formatArmorName(itemId, grade, prefixRow, prefixCol)).append("\uff1a").append(itemInfo[itemId][1]).toString();
    for (byte b = 0; b < armorAttrs.length; b = (byte)(b + 1)) {
      // Only positive bonuses are listed; zero or negative ones are left out of the text.
      if (item[(b + 2)] > 0) {
        str = new StringBuffer().append(str).append(attributeNames[armorAttrs[b]]).append(item[(b + 2)]).append(" ").toString();
      }
    }
    return str;
  }


  public final String formatArmorName(byte itemId, byte grade, byte prefixRow, byte prefixCol) {
    String str1 = new StringBuffer().append("#").append(grade + 3).toString();
    // Prefix only for grades above 0. prefixCol is 1-based, so column 1 reads
    // gradePrefixes[prefixRow][0].
    if (grade > 0) {
      str1 = new StringBuffer().append(str1).append(gradePrefixes[prefixRow][(prefixCol - 1)]).toString();
    }
    String str2 = new StringBuffer().append(str1).append(itemInfo[itemId][0]).append("#0").toString();
    return str2;
  }


    /**
     * Sets where the option labels for popupOptions are drawn. One option is centred at x 88. Two
     * options are spaced optionGap apart around 88. Any other length leaves the previous optionX and
     * optionGap untouched.
     */
    private void setOptions(byte[] list) {
        this.popupOptions = list;
        switch(this.popupOptions.length) {
            default:
                break;
            case 1:
                this.optionX = 88;
                this.optionGap = 0;
                break;
            case 2:
                this.optionGap = 48;
                // For example, with optionGap 48, optionX is 88 - 24 = 64, so the labels sit at x 64
                // and 112.
                this.optionX = (short)(88 - (this.optionGap >> 1));
        }

    }


    /**
     * Draws the bag screen. It opens with the panel animation, then shows three tabs: items,
     * weapons and armour.
     */
    private void drawBagPage() {
        this.game.drawLayer(this.panelPhase, this.panelFrame, 9, 6);
        this.drawCoinBar();
        // Phase 0 is the opening animation. Nothing else is drawn until advancePanel moves panelPhase
        // to 1.
        if (this.panelPhase == 0) {
            this.advancePanel();
        } else {
            for(int tab = 0; tab < this.bagTabIcons.length; ++tab) {
                // Tabs are 31 px apart starting at x 21. Each tab's icon is drawn 15 px to the
                // right of its frame.
                this.game.drawUiSprite(this.bagTab == tab ? 73 : 74, 21 + tab * 31, 28, 20, 0);
                this.game.drawUiSprite(this.bagTabIcons[tab], 21 + tab * 31 + 15, 36, 3, 0);
            }

            // Case 0 falls into the default break, so the text box is drawn only in focus state 1.
            switch(this.bagFocus) {
                case 0:
                    this.game.drawColorText("4，6键选择标签", 88, 85, 17, 16711680);
                    this.game.drawColorText("5键进入", 88, 100, 17, 16711680);
                default:
                    break;
                case 1:
                    switch(this.bagTab) {
                        case 0:
                            this.drawGrid();
                            // gridCursor is a position in the visible 4x3 window, from 0 to 11.
                            // gridCursor % 4 gives the column, gridCursor / 4 gives the row, and cells
                            // are 25 px apart.
                            this.game.drawUiSprite(13, 42 + this.gridCursor % 4 * 25, 55 + this.gridCursor / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[0], this.itemCapacity, 105, 132, 36);

                            // gridScroll is the first visible bag row, and each row holds 4 slots.
                            // The slot index is ((row + gridScroll) << 2) + column, because + binds
                            // tighter than <<. For example, gridScroll 2, row 1, column 3 gives slot
                            // 15. itemSlots must cover (gridScroll + 3) * 4 rows.
                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    this.drawIconFramed(this.itemSlots[(row + this.gridScroll << 2) + column][0], this.itemSlots[(row + this.gridScroll << 2) + column][1], 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawFrameSprites(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        // fullKind is the index of the highlighted option within
                                        // popupOptions.
                                        this.game.drawFrameSprites(20, this.optionX + this.fullKind * this.optionGap, 80);

                                        for(int option = 0; option < this.popupOptions.length; ++option) {
                                            // Each popupOptions entry indexes the two-entry label
                                            // array, so entries must be 0 or 1.
                                            this.game.drawColorText(this.useDropLabels[this.popupOptions[option]], this.optionX + option * this.optionGap, 80, 17, 0);
                                        }
                                        break;
                                    case 1:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                        break;
                                    case 2:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                        break;
                                    case 3:
                                        // The selected slot is the top visible row's first slot
                                        // plus gridCursor.
                                        this.drawQuantityPicker(this.itemSlots[(this.gridScroll << 2) + this.gridCursor][0], 40, 85);
                                        break;
                                    case 4:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                        break;
                                    case 5:
                                        // partyMembers holds member numbers. In bagReturn 3 they are
                                        // mapped through slotIds into fighters. Otherwise they index
                                        // heroes directly.
                                        if (this.bagReturn == 3) {
                                            this.drawPortrait(0, this.game.battleScene.slotIds[this.partyMembers[this.targetIndex]], 39, 74);
                                            this.drawSprite(this.game.battleScene.slotIds[this.partyMembers[this.targetIndex]], 104, 74, 20);
                                            this.game.drawDpadIcon(2, 35, 88, 10);
                                            this.game.drawDpadIcon(3, 84, 88, 6);
                                            this.game.battleScene.drawBar(16748932, 104, 87, this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].hp[0], this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0]);
                                            this.game.battleScene.drawBar(7320815, 104, 95, this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].mp[0], this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0]);
                                        } else {
                                            this.drawPortrait(0, this.partyMembers[this.targetIndex], 39, 74);
                                            this.drawSprite(this.partyMembers[this.targetIndex], 104, 74, 20);
                                            this.game.drawDpadIcon(2, 35, 88, 10);
                                            this.game.drawDpadIcon(3, 84, 88, 6);
                                            this.game.battleScene.drawBar(16748932, 104, 87, this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].hp[0], this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxHp[0]);
                                            this.game.battleScene.drawBar(7320815, 104, 95, this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].mp[0], this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxMp[0]);
                                        }
                                        break;
                                    case 6:
                                        this.game.drawStringList(this.useLog, 88, 65, 17, 0, this.useLog.length);
                                }
                            } else {
                                this.game.drawDpadIcon(0, 88, 55, 33);
                                this.game.drawDpadIcon(1, 88, 122, 17);
                                this.game.drawDpadIcon(2, 42, 88, 10);
                                this.game.drawDpadIcon(3, 142, 88, 6);
                            }
                            break;
                        case 1:
                            this.drawGrid();
                            this.game.drawUiSprite(13, 42 + this.gridCursor % 4 * 25, 55 + this.gridCursor / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[1], this.itemCapacity, 105, 132, 36);

                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    // The high byte of the first entry holds the icon id
                                    this.drawIconPlain((byte)(this.weaponSlots[(row + this.gridScroll << 2) + column][0] >> 8), 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawFrameSprites(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        this.game.drawFrameSprites(20, this.optionX + this.fullKind * this.optionGap, 80);

                                        for(int option = 0; option < this.popupOptions.length; ++option) {
                                            this.game.drawColorText(this.equipDropLabels[this.popupOptions[option]], this.optionX + option * this.optionGap, 80, 17, 0);
                                        }
                                        break;
                                    case 2:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                        break;
                                    case 4:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                }
                            } else {
                                this.game.drawDpadIcon(0, 88, 55, 33);
                                this.game.drawDpadIcon(1, 88, 122, 17);
                                this.game.drawDpadIcon(2, 42, 88, 10);
                                this.game.drawDpadIcon(3, 142, 88, 6);
                            }
                            break;
                        case 2:
                            this.drawGrid();
                            this.game.drawUiSprite(13, 42 + this.gridCursor % 4 * 25, 55 + this.gridCursor / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[2], this.itemCapacity, 105, 132, 36);

                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    // The high byte of the first short is the icon id, the same as
                                    // for weapon slots.
                                    this.drawIconSmall((byte)(this.armorSlots[(row + this.gridScroll << 2) + column][0] >> 8 & 255), 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawFrameSprites(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        this.game.drawFrameSprites(20, this.optionX + this.fullKind * this.optionGap, 80);

                                        for(int option = 0; option < this.popupOptions.length; ++option) {
                                            this.game.drawColorText(this.equipDropLabels[this.popupOptions[option]], this.optionX + option * this.optionGap, 80, 17, 0);
                                        }
                                        break;
                                    case 2:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                        break;
                                    case 4:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                }
                            } else {
                                this.game.drawDpadIcon(0, 88, 55, 33);
                                this.game.drawDpadIcon(1, 88, 122, 17);
                                this.game.drawDpadIcon(2, 42, 88, 10);
                                this.game.drawDpadIcon(3, 142, 88, 6);
                            }
                    }

                    // Drawn after the tab contents so it sits on top of them.
                    this.textBox.draw();
            }

            this.game.drawLeftButton();
            this.game.drawRightButton();
        }
    }


    /**
     * Draws the empty 4x3 slot grid at the same 25 px pitch the icons and cursor use.
     */
    private void drawGrid() {
        for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 4; ++column) {
                this.game.drawUiSprite(14, 42 + column * 25, 55 + row * 25, 20, 0);
            }
        }

        this.game.drawFrameSprites(4, 9, 134);
    }


    private void drawCandidateSlots() {
        for(int slot = 0; slot < 6; ++slot) {
            this.game.drawUiSprite(14, 30 + slot * 20, 24, 20, 0);
        }

        this.game.drawDpadIcon(2, 20, 34, 10);
        this.game.drawDpadIcon(3, 156, 34, 6);
    }


    /**
     * Draws the system menu. systemState picks the screen: 0 is the command list, 1 is the volume page
     * and 2 is the help page. The panel animation runs first, as on the bag screen.
     */
    private void drawSystemPage() {
        this.game.drawLayer(this.panelPhase, this.panelFrame, 9, 6);
        this.drawCoinBar();
        if (this.panelPhase == 0) {
            this.advancePanel();
        } else {
            switch(this.systemState) {
                case 0:
                    this.game.drawFrameSprites(4, 9, 42);

                    for(int line = 0; line < 5; ++line) {
                        if (line == this.systemCursor) {
                            this.game.drawFrameSprites(5, 88, 52 + line * 18 - 3);
                        }

                        // systemMenuIcons holds five entries, so line + systemScroll must stay below 5.
                        this.game.drawUiSprite(this.systemMenuIcons[line + this.systemScroll], 88, 52 + line * 18, 17, 0);
                    }

                    this.game.drawLeftButton();
                    this.game.drawRightButton();
                    if (this.awaitingConfirm) {
                        this.game.drawConfirmDialog();
                        this.game.drawColorText("确定返回主菜单吗？", 88, 80, 17, 0);
                    }
                    break;
                case 1:
                    this.game.drawVolumePage();
                    this.game.drawLeftButton();
                    this.game.drawRightButton();
                    break;
                case 2:
                    this.game.drawHelpPage();
            }
        }

    }


    /**
     * Restarts the panel opening animation from its first frame.
     */
    public final void restartPanel() {
        panelPhase = 0;
        panelFrame = 0;
        panelTick = 0;
    }


    /**
     * Steps the opening animation one tick. panelTick counts ticks on the current frame.
     * uiLayers[panelPhase][panelFrame][1] is how many ticks that frame is held. After the last frame, panelPhase
     * becomes 1 and panelFrame goes back to 0.
     */
    private void advancePanel() {
        // The increment happens before the compare, so a hold of 1 advances on every call.
        if (++panelTick == this.game.uiLayers[panelPhase][panelFrame][1]) {
            panelTick = 0;
            ++panelFrame;
            if (panelFrame == this.game.uiLayers[panelPhase].length) {
                panelFrame = 0;
                panelPhase = 1;
            }
        }

    }


    /**
     * Builds partyMembers from the unlocked members, which are the low four bits of unlockMask. The
     * first pass sizes the array and the second fills it. For example, mask 0b1011 gives {0, 1,
     * 3}. If party[1] is 3, partnerIndex becomes 2.
     */
    private void collectPartyMembers() {
        partyMembers = null;
        partnerIndex = 0;
        byte count = 0;

        byte index;
        for(index = 0; index < 4; ++index) {
            if ((this.game.battleScene.unlockMask & 1 << index) != 0) {
                ++count;
            }
        }

        this.partyMembers = new byte[count];
        index = 0;

        for(byte member = 0; member < 4; ++member) {
            if ((this.game.battleScene.unlockMask & 1 << member) != 0) {
                this.partyMembers[index] = member;
                // If party[1] is not an unlocked member, partnerIndex stays 0.
                if (this.game.battleScene.slotIds[1] == member) {
                    this.partnerIndex = index;
                }

                ++index;
            }
        }

    }


    /**
     * Writes the whole save. Record 1 holds the bag bytes, records 2 to 7 are written by
     * writeWeapons through writeHeroes, then tables and score follow. Each loader must read fields
     * in exactly the order they are written here.
     */
    public final void saveAll() {
        this.game.dataStore.open();
        // The store holds ten records; create them when they are missing
        if (this.game.dataStore.size() != 10) {
            // Seed records are a single zero byte. Later writeRecord calls write over them.
            byte[] empty = new byte[]{0};

            for(int record = 0; record < 10; ++record) {
                this.game.dataStore.addRecord(empty);
            }
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            int column;
            for(int row = 0; row < this.itemSlots.length; ++row) {
                for(column = 0; column < this.itemSlots[row].length; ++column) {
                    out.writeByte(this.itemSlots[row][column]);
                }
            }

            this.game.writeRecord(bytes.toByteArray(), 1);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.writeWeapons();
        this.writeArmors();
        this.writeMissions();
        this.writeMapState();
        this.writeEquipment();
        this.writeHeroes();
        this.writeProgress();
        this.writeCoins();
        this.game.smsShop.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Saves only the score, then refreshes the status bar.
     */
    public final void saveCoins() {
        this.game.dataStore.open();
        this.writeCoins();
        this.game.smsShop.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Opens and closes the store around a status bar refresh without writing any record.
     */
    public final void saveShopCounts() {
        this.game.dataStore.open();
        this.game.smsShop.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Saves only the weapon slots, which are record 2.
     */
    public final void saveWeapons() {
        this.game.dataStore.open();
        this.writeWeapons();
        this.game.smsShop.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Reads record 1 into itemSlots. totals and categoryCounts[0] are added to, not reset, so they
     * must be zeroed before this runs. If the record is short, it throws and prints. Rows read
     * before the failure keep their new values, and the rest keep their old ones.
     */
    public final void loadItems() {
        byte[] data = this.game.readRecord(1);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            for(int row = 0; row < this.itemSlots.length; ++row) {
                for(int column = 0; column < this.itemSlots[row].length; ++column) {
                    this.itemSlots[row][column] = in.readByte();
                }

                // A negative id means an empty slot and is not counted. A non-negative id must be
                // a valid index into totals.
                if (this.itemSlots[row][0] > -1) {
                    this.totals[this.itemSlots[row][0]] += this.itemSlots[row][1];
                    ++this.categoryCounts[0];
                }
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Record 2: every short of weaponSlots, row by row. loadWeapons reads it back using the
     * current array sizes, so the sizes must match.
     */
    private void writeWeapons() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            int column;
            for(int row = 0; row < this.weaponSlots.length; ++row) {
                for(column = 0; column < this.weaponSlots[row].length; ++column) {
                    out.writeShort(this.weaponSlots[row][column]);
                }
            }

            this.game.writeRecord(bytes.toByteArray(), 2);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads record 2. categoryCounts[1] is added to, not reset. A negative first short marks an
     * empty slot.
     */
    public final void loadWeapons() {
        byte[] data = this.game.readRecord(2);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            for(int row = 0; row < this.weaponSlots.length; ++row) {
                for(int column = 0; column < this.weaponSlots[row].length; ++column) {
                    this.weaponSlots[row][column] = in.readShort();
                }

                if (this.weaponSlots[row][0] > -1) {
                    ++this.categoryCounts[1];
                }
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Record 3: every short of armorSlots, row by row.
     */
    private void writeArmors() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            int column;
            for(int row = 0; row < this.armorSlots.length; ++row) {
                for(column = 0; column < this.armorSlots[row].length; ++column) {
                    out.writeShort(this.armorSlots[row][column]);
                }
            }

            this.game.writeRecord(bytes.toByteArray(), 3);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads record 3. categoryCounts[2] is added to, not reset.
     */
    public final void loadArmors() {
        byte[] data = this.game.readRecord(3);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            for(int row = 0; row < this.armorSlots.length; ++row) {
                for(int column = 0; column < this.armorSlots[row].length; ++column) {
                    this.armorSlots[row][column] = in.readShort();
                }

                if (this.armorSlots[row][0] > -1) {
                    ++this.categoryCounts[2];
                }
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Record 4: missionStates (13 bytes), then missionProgress, then trackedMissions, then mainMission. missionProgress and trackedMissions
     * must have the same lengths when loaded as when saved.
     */
    private void writeMissions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int index = 0; index < this.missionStates.length; ++index) {
                out.writeByte(this.missionStates[index]);
            }

            for(int index = 0; index < this.missionProgress.length; ++index) {
                out.writeByte(this.missionProgress[index]);
            }

            for(int index = 0; index < this.trackedMissions.length; ++index) {
                out.writeByte(this.trackedMissions[index]);
            }

            out.writeByte(this.mainMission);
            this.game.writeRecord(bytes.toByteArray(), 4);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads record 4 in write order. A short record throws EOFException, which is printed, and
     * fields not yet read keep their current values.
     */
    public final void loadMissions() {
        byte[] data = this.game.readRecord(4);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {

            for(int index = 0; index < this.missionStates.length; ++index) {
                this.missionStates[index] = in.readByte();
            }

            for(int index = 0; index < this.missionProgress.length; ++index) {
                this.missionProgress[index] = in.readByte();
            }

            for(int index = 0; index < this.trackedMissions.length; ++index) {
                this.trackedMissions[index] = in.readByte();
            }

            this.mainMission = in.readByte();
            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Record 5: mapId as a byte, stepCount as a short, counters as shorts, timers as ints, then
     * levels as bytes.
     */
    private void writeMapState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.game.mapScene.mapId);
            out.writeShort(this.game.mapScene.stepCount);

            for(int index = 0; index < this.game.mapScene.counters.length; ++index) {
                out.writeShort(this.game.mapScene.counters[index]);
            }

            for(int index = 0; index < this.game.mapScene.eventFlags.length; ++index) {
                out.writeInt(this.game.mapScene.eventFlags[index]);
            }

            for(int index = 0; index < this.game.mapScene.levels.length; ++index) {
                out.writeByte(this.game.mapScene.levels[index]);
            }

            this.game.writeRecord(bytes.toByteArray(), 5);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads record 5 using the same widths and order writeMapState uses.
     */
    public final void loadMapState() {
        byte[] data = this.game.readRecord(5);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.game.mapScene.mapId = in.readByte();
            this.game.mapScene.stepCount = in.readShort();

            for(int index = 0; index < this.game.mapScene.counters.length; ++index) {
                this.game.mapScene.counters[index] = in.readShort();
            }

            for(int index = 0; index < this.game.mapScene.eventFlags.length; ++index) {
                this.game.mapScene.eventFlags[index] = in.readInt();
            }

            for(int index = 0; index < this.game.mapScene.levels.length; ++index) {
                this.game.mapScene.levels[index] = in.readByte();
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Record 6: unlockMask, slotIds[1], the weapons table as shorts, then armors as shorts.
     */
    private void writeEquipment() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.game.battleScene.unlockMask);
            out.writeByte(this.game.battleScene.slotIds[1]);

            for(int table = 0; table < this.game.battleScene.weapons.length; ++table) {
                for(int row = 0; row < this.game.battleScene.weapons[table].length; ++row) {
                    out.writeShort(this.game.battleScene.weapons[table][row]);
                }
            }

            for(int table = 0; table < this.game.battleScene.armors.length; ++table) {
                for(int row = 0; row < this.game.battleScene.armors[table].length; ++row) {
                    for(int column = 0; column < this.game.battleScene.armors[table][row].length; ++column) {
                        out.writeShort(this.game.battleScene.armors[table][row][column]);
                    }
                }
            }

            this.game.writeRecord(bytes.toByteArray(), 6);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads record 6 in write order. The weapons and armors dimensions must match those at
     * save time.
     */
    public final void loadEquipment() {
        byte[] data = this.game.readRecord(6);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.game.battleScene.unlockMask = in.readByte();
            this.game.battleScene.slotIds[1] = in.readByte();

            for(int table = 0; table < this.game.battleScene.weapons.length; ++table) {
                for(int row = 0; row < this.game.battleScene.weapons[table].length; ++row) {
                    this.game.battleScene.weapons[table][row] = in.readShort();
                }
            }

            for(int table = 0; table < this.game.battleScene.armors.length; ++table) {
                for(int row = 0; row < this.game.battleScene.armors[table].length; ++row) {
                    for(int column = 0; column < this.game.battleScene.armors[table][row].length; ++column) {
                        this.game.battleScene.armors[table][row][column] = in.readShort();
                    }
                }
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Record 7: arenaTiers, battleMode, the four openCells bytes, then for each member kind, baseHp,
     * baseAtk, baseDef, rank, growth as shorts and ranks as bytes.
     */
    private void writeHeroes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(this.arenaTiers);
            out.writeByte(this.game.battleScene.battleMode);

            for(int index = 0; index < this.openCells.length; ++index) {
                out.writeByte(this.openCells[index]);
            }

            for(int member = 0; member < this.game.battleScene.heroes.length; ++member) {
                out.writeByte(this.game.battleScene.heroes[member].kind);
                out.writeShort(this.game.battleScene.heroes[member].baseHp);
                out.writeShort(this.game.battleScene.heroes[member].baseAtk);
                out.writeShort(this.game.battleScene.heroes[member].baseDef);
                out.writeByte(this.game.battleScene.heroes[member].rank);

                for(int row = 0; row < this.game.battleScene.heroes[member].growth.length; ++row) {
                    for(int column = 0; column < this.game.battleScene.heroes[member].growth[row].length; ++column) {
                        out.writeShort(this.game.battleScene.heroes[member].growth[row][column]);
                    }
                }

                for(int row = 0; row < this.game.battleScene.heroes[member].ranks.length; ++row) {
                    for(int column = 0; column < this.game.battleScene.heroes[member].ranks[row].length; ++column) {
                        out.writeByte(this.game.battleScene.heroes[member].ranks[row][column]);
                    }
                }
            }

            this.game.writeRecord(bytes.toByteArray(), 7);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Reads block 7 in a fixed order: arenaTiers, battle mode, the openCells bytes, then per hero an id
     * byte, three shorts for base hp, attack and defence, a rank byte, the growth shorts and the
     * ranks bytes. Nothing in the data marks field boundaries, so the writer must use the same
     * order and array sizes.
     */
    public final void loadHeroes() {
        byte[] bytes = game.readRecord(7);

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);

        try {
            arenaTiers = dataInputStream.readByte();
            game.battleScene.battleMode = dataInputStream.readByte();
            for (int i = 0; i < openCells.length; i++) {
                openCells[i] = dataInputStream.readByte();
            }

            for (int j = 0; j < game.battleScene.heroes.length; j++) {
                game.battleScene.heroes[j].setId(dataInputStream.readByte());
                game.battleScene.heroes[j].baseHp = dataInputStream.readShort();
                game.battleScene.heroes[j].baseAtk = dataInputStream.readShort();
                game.battleScene.heroes[j].baseDef = dataInputStream.readShort();
                game.battleScene.heroes[j].rank = dataInputStream.readByte();
                for (int m = 0; m < game.battleScene.heroes[j].growth.length; m++) {
                    for (int n = 0; n < game.battleScene.heroes[j].growth[m].length; n++) {
                        game.battleScene.heroes[j].growth[m][n] = dataInputStream.readShort();
                    }
                }
                for (int m = 0; m < game.battleScene.heroes[j].ranks.length; m++) {
                    for (int n = 0; n < game.battleScene.heroes[j].ranks[m].length; n++) {
                        game.battleScene.heroes[j].ranks[m][n] = dataInputStream.readByte();
                    }
                }
                // Derived stats are rebuilt only after all of this hero's fields are read.
                game.battleScene.heroes[j].recalc((byte) 0, (byte) 0,(byte)0);
            }
            dataInputStream.close();
            byteInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Block 8 layout, mirrored field for field by loadProgress: levels bytes, exp ints,
     * goldValues shorts, learned bytes, then per hero the hp, mp, dodge and
     * defense shorts, then attack through dodgeNow. Changing the order or a field here without
     * the same change there shifts every later value.
     */
    private void writeProgress() {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

            for (int i = 0; i < game.battleScene.levels.length; i++) {
                dataOutputStream.writeByte(game.battleScene.levels[i]);
            }

            for (int i = 0; i < game.battleScene.exp.length; i++) {
                dataOutputStream.writeInt(game.battleScene.exp[i]);
            }

            for (int i = 0; i < game.battleScene.goldValues.length; i++) {
                dataOutputStream.writeShort(game.battleScene.goldValues[i]);
            }
            for (int i = 0; i < game.battleScene.learned.length; i++) {
                dataOutputStream.writeByte(game.battleScene.learned[i]);
            }

            for (int i = 0; i < game.battleScene.heroes.length; i++) {
                for (int j = 0; j < game.battleScene.heroes[i].hp.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].hp[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].mp.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].mp[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].dodge.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].dodge[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].defense.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].defense[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].attack.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].attack[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].magicAttack.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].magicAttack[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].critical.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].critical[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].maxHp.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].maxHp[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].maxMp.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].maxMp[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].attackNow.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].attackNow[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].magicAttackNow.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].magicAttackNow[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].criticalNow.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].criticalNow[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].defenseNow.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].defenseNow[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].dodgeNow.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].dodgeNow[j]);
                }
            }
            // DataOutputStream writes straight through to the byte array, so taking the bytes
            // before close loses nothing.
            game.writeRecord(byteOutputStream.toByteArray(), 8);
            dataOutputStream.close();
            byteOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Array lengths decide how many values are read, so they must match the lengths at save time.
     */
    public final void loadProgress() {
        byte[] bytes = game.readRecord(8);

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);

        try {
            for (int i = 0; i < game.battleScene.levels.length; i++) {
                game.battleScene.levels[i] = dataInputStream.readByte();
            }

            for (int i = 0; i < game.battleScene.exp.length; i++) {
                game.battleScene.exp[i] = dataInputStream.readInt();
            }

            for (int i = 0; i < game.battleScene.goldValues.length; i++) {
                game.battleScene.goldValues[i] = dataInputStream.readShort();
            }
            for (int i = 0; i < game.battleScene.learned.length; i++) {
                game.battleScene.learned[i] = dataInputStream.readByte();
            }

            for (int i = 0; i < game.battleScene.heroes.length; i++) {
                for (int j = 0; j < game.battleScene.heroes[i].hp.length; j++) {
                    game.battleScene.heroes[i].hp[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].mp.length; j++) {
                    game.battleScene.heroes[i].mp[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].dodge.length; j++) {
                    game.battleScene.heroes[i].dodge[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].defense.length; j++) {
                    game.battleScene.heroes[i].defense[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].attack.length; j++) {
                    game.battleScene.heroes[i].attack[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].magicAttack.length; j++) {
                    game.battleScene.heroes[i].magicAttack[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].critical.length; j++) {
                    game.battleScene.heroes[i].critical[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].maxHp.length; j++) {
                    game.battleScene.heroes[i].maxHp[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].maxMp.length; j++) {
                    game.battleScene.heroes[i].maxMp[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].attackNow.length; j++) {
                    game.battleScene.heroes[i].attackNow[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].magicAttackNow.length; j++) {
                    game.battleScene.heroes[i].magicAttackNow[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].criticalNow.length; j++) {
                    game.battleScene.heroes[i].criticalNow[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].defenseNow.length; j++) {
                    game.battleScene.heroes[i].defenseNow[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].dodgeNow.length; j++) {
                    game.battleScene.heroes[i].dodgeNow[j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
            byteInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Block 9 holds only the coin count as a 4-byte big-endian int.
     */
    private void writeCoins() {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(coins);

            game.writeRecord(byteOutputStream.toByteArray(), 9);
            dataOutputStream.close();
            byteOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void loadCoins() {
        byte[] bytes = game.readRecord(9);

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);

        try {
            coins = dataInputStream.readInt();
            dataInputStream.close();
            byteInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws a non-negative integer one glyph per digit, because a '-' sign would make parseInt
     * throw. style picks the first glyph of a digit set and its advance. Any other style leaves
     * both at 0, so the digits become glyphs 0-9 drawn at one spot.
     */
    private void drawDigits(int style, int value, int x, int y, int anchor) {
        String string = Integer.toString(value);
        int glyphBase = 0;
        int advance = 0;
        switch (style) {
            case 0:
                glyphBase = 21;
                advance = 3;
                break;
            case 1:
                glyphBase = 32;
                advance = 5;
                break;
            case 2:
                glyphBase = 42;
                advance = 5;
                break;
            case 3:
                glyphBase = 54;
                advance = 4;
                break;
            default:
                break;
        }
        // centred and right-aligned numbers are shifted and then drawn left-aligned
        switch (anchor) {
            // Example: "123" in style 1 (advance 5) moves x left by 15 >> 1 = 7.
            case 17:
                x -= (string.length() * advance) >> 1;
                anchor = 20;
                break;
            case 40:
                // The same "123" moves x left by the full 3 * 5 = 15.
                x -= string.length() * advance;
                anchor = 36;
                break;
            default:
                break;
        }
        for (int i = 0; i < string.length(); i++) {
            int index = Integer.parseInt(string.charAt(i) + "");
            game.drawUiSprite(glyphBase + index, x, y, anchor, 0);
            x += advance;
        }
    }


    /**
     * Draws num1, a separator glyph (digit base + 10), then num2, with no alignment shift. Both
     * numbers must be non-negative. Example: 12 and 34 at type 0 draw five glyphs and advance x by
     * 5 * 5 = 25.
     */
    public final void drawNumberPair(int type, int num1, int num2, int x, int y, int anchor) {
        String text1 = Integer.toString(num1);
        int delta = 0;
        int spacing = 0;
        switch (type) {
            case 0:
                delta = 21;
                spacing = 5;
                break;
            case 1:
                delta = 32;
                spacing = 6;
                break;
            case 2:
                delta = 42;
                spacing = 6;
                break;
            case 3:
                delta = 54;
                spacing = 6;
                break;
            default:
                break;
        }
        for (int i = 0; i < text1.length(); i++) {
            int charIndex = Integer.parseInt(text1.charAt(i) + "");
            game.drawUiSprite(delta + charIndex, x, y, anchor, 0);
            x += spacing;
        }

        game.drawUiSprite(delta + 10, x, y, anchor, 0);
        x += spacing;

        String text2 = Integer.toString(num2);
        for (int i = 0; i < text2.length(); i++) {
            int charIndex = Integer.parseInt(text2.charAt(i) + "");
            game.drawUiSprite(delta + charIndex, x, y, anchor, 0);
            x += spacing;
        }
    }


    public final void drawPortrait(int highlight, int member, int x, int y) {
        // A negative i skips the overlay glyph.
        if (highlight > -1) game.drawUiSprite(99 + highlight, x, y, 20, 0);
        game.drawFrameSprites(11 + member, x, y);
        // The value is drawn right-aligned through drawDigits, so its digits end 40 units right of
        // x.
        drawDigits(1, game.battleScene.levels[member], x + 40, y + 27, 40);
    }


    public final void drawSprite(int index, int x, int y, int anchor) {
        game.drawUiSprite(88 + index, x, y, anchor, 0);
    }



    /**
     * The clamp comes after the addition, so an overdraw floors at 0 and the total never exceeds
     * eight digits.
     */
    public final void addCoins(int amount) {
        coins += amount;
        coins = coins < 0 ? 0 : coins;
        coins = coins > 99999999 ? 99999999 : coins;
    }



    public final void queueLevelUp(byte b) {
        if (levelUps == null) {
            levelUps = new byte[1];
            levelUps[0] = b;
            return;
        }
        // Each call copies the whole list into a new array that is one element longer.
        byte[] array = new byte[levelUps.length + 1];
        byte i;
        for (i = 0; i < levelUps.length; ++i) {
            array[i] = levelUps[i];
        }
        array[i] = b;
        levelUps = array;
    }



    public final void queueWeapon(short[] entry) {
        if (pendingWeapons == null) {
            pendingWeapons = new short[1][];
            // The caller's array is stored by reference, so collectRewards writing -1 into [0] also
            // changes the caller's copy.
            pendingWeapons[0] = entry;
            return;
        }
        short[][] array = new short[pendingWeapons.length + 1][];
        byte i;
        for (i = 0; i < pendingWeapons.length; ++i) {
            array[i] = pendingWeapons[i];
        }
        array[i] = entry;
        pendingWeapons = array;
    }



    public final void queueArmor(short[] entry) {
        if (pendingArmors == null) {
            pendingArmors = new short[1][];
            pendingArmors[0] = entry;
            return;
        }
        short[][] array = new short[pendingArmors.length + 1][];
        byte i;
        for (i = 0; i < pendingArmors.length; ++i) {
            array[i] = pendingArmors[i];
        }
        array[i] = entry;
        pendingArmors = array;
    }


    /**
     * Passes every queued entry whose [0] is above -1 to its handler. The entry is marked -1 only
     * in phase 0. In any other phase it stays queued and a later call hands it out again.
     */
    private void collectRewards() {
        // All three full flags are cleared before any handler runs.
        itemBagFull = (weaponBagFull = (armorBagFull = false));
        if (pendingItems != null) {
            for (int i = 0; i < pendingItems.length; ++i) {
                if (pendingItems[i][0] > -1) {
                    addItem(pendingItems[i][0], pendingItems[i][1]);
                    if (phase == 0) {
                        pendingItems[i][0] = -1;
                    }
                }
            }
        }
        if (pendingWeapons != null) {
            for (int j = 0; j < pendingWeapons.length; ++j) {
                if (pendingWeapons[j][0] > -1) {
                    addWeapon(pendingWeapons[j]);
                    if (phase == 0) {
                        pendingWeapons[j][0] = -1;
                    }
                }
            }
        }
        if (pendingArmors != null) {
            for (int k = 0; k < pendingArmors.length; ++k) {
                if (pendingArmors[k][0] > -1) {
                    addArmor(pendingArmors[k]);
                    if (phase == 0) {
                        pendingArmors[k][0] = -1;
                    }
                }
            }
        }
    }


    /**
     * Builds the summary text and wraps it at width 130.
     */
    public final void wrapBattleRewards() {
        String text = buildRewardText();
        battleRewardLines = game.wrapText(text, 130);
    }


    /**
     * The summary is made of pieces that each end in '|'. Each pendingItems entry adds its name,
     * "X" and the count. Each packed entry adds '#' and attr + 3, then a name and "X1". Entries
     * already marked -1 are left out.
     */
    private String buildRewardText() {
        String text = "";
        int id = 0;
        int i = 0;
        int attr = 0;
        int group = 0;
        int slot = 0;
        if (pendingItems != null) {
            for (i = 0; i < pendingItems.length; ++i) {
                if (pendingItems[i][0] > -1) {
                    text = new StringBuffer().append(text).append(itemInfo[pendingItems[i][0]][0])
                            .append("X")
                            .append((int) pendingItems[i][1])
                            .append("|").toString();
                }
            }
        }
        // each short packs two bytes: the high byte and the low byte
        if (pendingWeapons != null) {
            for (i = 0; i < pendingWeapons.length; ++i) {
                if (pendingWeapons[i][0] > -1) {
                    // Example: 0x0502 gives id 5 and attr 2, so the piece starts "#5". The byte
                    // casts sign-extend, so a low byte of 0x80 or above gives a negative attr.
                    id = (byte) (pendingWeapons[i][0] >> 8);
                    attr = (byte) pendingWeapons[i][0];
                    text = new StringBuffer().append(text).append("#")
                            .append(attr + 3).append(itemInfo[id][0])
                            .append("X")
                            .append(1).append("|").toString();
                }
            }
        }
        if (pendingArmors != null) {
            for (i = 0; i < pendingArmors.length; ++i) {
                if (pendingArmors[i][0] > -1) {
                    id = (byte) (pendingArmors[i][0] >> 8);
                    attr = (byte) pendingArmors[i][0];
                    // [1] packs a group in its high byte and a 1-based slot in its low byte, and
                    // slot - 1 indexes gradePrefixes.
                    group = (byte) (pendingArmors[i][1] >> 8);
                    slot = (byte) pendingArmors[i][1];
                    text = new StringBuffer().append(text).append("#")
                            .append(attr + 3).toString();
                    // Only a positive attr adds the skill name. With attr 0 or below, group and
                    // slot go unused.
                    if (attr > 0) {
                        text = new StringBuffer().append(text).append(gradePrefixes[group][slot - 1]).toString();
                    }
                    text = new StringBuffer().append(text).append(itemInfo[id][0])
                            .append("X")
                            .append(1).append("|").toString();
                }
            }
        }
        return text;
    }


    /**
     * Snapshots levels and the first two values of seven per-hero arrays for four heroes. The
     * battle scene needs at least four heroes and at least two entries in each of those arrays, or
     * this throws ArrayIndexOutOfBoundsException.
     */
    public final void snapshotStats() {
        for (int i = 0; i < oldHp.length; i++) {
            this.oldLevels[i] = game.battleScene.levels[i];
            for (int j = 0; j < oldHp[i].length; j++) {
                this.oldHp[i][j] = game.battleScene.heroes[i].hp[j];
                this.oldMp[i][j] = game.battleScene.heroes[i].mp[j];
                this.oldDodge[i][j] = game.battleScene.heroes[i].dodge[j];
                this.oldDefense[i][j] = game.battleScene.heroes[i].defense[j];
                this.oldAttack[i][j] = game.battleScene.heroes[i].attack[j];
                this.oldMagicAttack[i][j] = game.battleScene.heroes[i].magicAttack[j];
                this.oldCritical[i][j] = game.battleScene.heroes[i].critical[j];
            }
        }
    }



    private void updateBattleResult()
	{
		switch (resultState)
		{
		case 0:
			if (Input.isPressed(327712))
			{
				if (awaitingConfirm)
				{
					// Option 0 opens the full bag for clearing; option 1 skips clearing and moves
					// on.
					switch (game.dialogChoice)
					{
					case 0:
						openPage(3);
						bagFocus = 1;
						bagTab = fullKind;
						bagReturn = 1;
						awaitingConfirm = false;
						fullKind = 0;
						switch (bagTab)
						{
						case 0:
							// Bag cells are four per row, so the index is row * 4 + column; row 2,
							// column 1 gives cell 9.
							showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]);
							return;
						case 1:
							showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]);
							return;
						case 2:
							showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]);
							return;
						default:
							return;
						}
					case 1:
						awaitingConfirm = false;
						if (game.battleScene.busy)
						{
							game.battleScene.finish();
							return;
						}
						resultState = 1;
						break;
					default:
						break;
					}
					return;
				}
				// The three full flags are read only after these two calls. Only one warning is
				// shown per press, in the order items, weapons, armor. Each flag is cleared as it
				// is shown, so the next confirm press reaches the next full bag.
				collectRewards();
				wrapBattleRewards();
				if (itemBagFull)
				{
					itemBagFull = false;
					awaitingConfirm = true;
					fullKind = 0;
					game.dialogChoice = 0;
					message = "道具背包空间不足，";
					return;
				}
				if (weaponBagFull)
				{
					weaponBagFull = false;
					awaitingConfirm = true;
					fullKind = 1;
					game.dialogChoice = 0;
					message = "武器背包空间不足，";
					return;
				}
				if (armorBagFull)
				{
					armorBagFull = false;
					awaitingConfirm = true;
					fullKind = 2;
					game.dialogChoice = 0;
					message = "防具背包空间不足，";
					return;
				}
				if (game.battleScene.busy)
				{
					game.battleScene.finish();
					return;
				}
				resultState = 1;
				return;
			}
			if (Input.isPressed(16400))
			{
				// There are only two confirm options, so left and right both just toggle the
				// cursor between 0 and 1.
				game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
				return;
			}
			if (Input.isPressed(32832))
			{
				game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
				return;
			}
			// Cancel only acts while a bag-full question is open, and counts as skipping the
			// clearing.
			if (Input.isPressed(131072) && awaitingConfirm)
			{
				awaitingConfirm = false;
				if (game.battleScene.busy)
				{
					game.battleScene.finish();
					return;
				}
				resultState = 1;
				return;
			}
			break;
		case 1:
			// Experience is paid out over several frames. expTicks is the number of remaining
			// ticks, and expPerTick holds the per-tick amount. When the ticks run out, each
			// member's remainder is paid at once. For example, 100 owed at 30 per tick pays 30, 30
			// and 30, then the last 10.
			if (expPending > 0)
			{
				if (expTicks > 0)
				{
					expTicks--;
					for (int i = 0; i < game.battleScene.fighters.length; i++)
					{
						if (expOwed[i] > 0)
						{
							expOwed[i] -= expPerTick[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], expPerTick[i]);
							if (expOwed[i] == 0)
							{
								expPending--;
							}
						}
					}
				}
				else
				{
					for (int i = 0; i < game.battleScene.fighters.length; i++)
					{
						if (expOwed[i] > 0)
						{
							expPerTick[i] = expOwed[i];
							expOwed[i] -= expPerTick[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], expPerTick[i]);
						}
					}
					expPending = 0;
				}
			}
			// While counting is still going, confirm pays out all remaining experience at once.
			// Only a later press moves past this page.
			if (Input.isPressed(327712))
			{
				if (expPending == 0)
				{
					for (byte slot = 0; slot < game.battleScene.slotIds.length; slot++)
					{
						// Slot -1 is empty. Only members whose level is now above their level
						// before the battle are collected for the level-up page.
						if (game.battleScene.slotIds[slot] <= -1 || oldLevels[game.battleScene.slotIds[slot]] >= game.battleScene.levels[game.battleScene.slotIds[slot]])
						{
							continue;
						}
						queueLevelUp(game.battleScene.slotIds[slot]);
					}
					// A null list means nobody levelled up, so the battle ends without the
					// level-up page.
					if (levelUps != null)
					{
						resultState = 2;
						levelUpIndex = 0;
						levelUpReturn = 0;
						return;
					}
					game.battleScene.finish();
					return;
				}
				else
				{
					for (int i = 0; i < game.battleScene.fighters.length; i++)
					{
						if (expOwed[i] > 0)
						{
							expPerTick[i] = expOwed[i];
							expOwed[i] -= expPerTick[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], expPerTick[i]);
						}
					}
					expPending = 0;
					return;
				}
			}
			break;
		case 2:
			if (Input.isPressed(327712))
			{
				learnSkillStep();
				return;
			}
		default:
			break;
		}
	}


	public final void learnSkillStep()
	{
		// A skill is learned when its bit in the learned mask is clear and its required level is
		// at most the member's level. A second press for the same member finds those bits already
		// set, so no new skills are added and the page moves on.
		if (oldLevels[levelUps[levelUpIndex]] < game.battleScene.levels[levelUps[levelUpIndex]])
		{
			newSkills = null;
			BattleScene battle = game.battleScene;
			byte memberIndex = levelUps[levelUpIndex];
			for (byte skillIndex = 0; skillIndex < battle.skillTable[memberIndex].length; skillIndex++)
			{
				if ((battle.learned[memberIndex] & 1 << skillIndex) == 0 && battle.skillTable[memberIndex][skillIndex][0] <= battle.levels[memberIndex])
				{
					battle.learned[memberIndex] |= 1 << skillIndex;
					if (newSkills == null)
					{
						newSkills = new byte[1];
						newSkills[0] = skillIndex;
					}
					else
					{
						byte[] grown = new byte[newSkills.length + 1];
						byte j;
						for (j = 0; j < newSkills.length; j++)
						{
						    grown[j] = newSkills[j];
						}
						grown[j] = skillIndex;
						newSkills = grown;
					}
				}
			}
		}
		if (newSkills != null)
		{
			// The return below keeps levelUpIndex unchanged, so this member's level-up page stays up
			// until the next press.
			String text = new StringBuffer().append(game.battleScene.names[levelUps[levelUpIndex]]).append("学会技能：").toString();
			for (byte k = 0; k < newSkills.length; k++)
			{
				if (k > 0)
				{
					text = new StringBuffer().append(text).append("，").toString();
				}
				// memberSkills maps a member's own skill slot to the shared skill index; for member
				// 1, slot 2 gives 6. Entry 0 of that row is the skill name.
				text = new StringBuffer().append(text).append(skillInfo[memberSkills[levelUps[levelUpIndex]][newSkills[k]]][0]).toString();
			}
			showNotice(text);
			return;
		}
		levelUpIndex++;
		if (levelUpIndex == levelUps.length)
		{
			// This steps back to the last member so the level-up page still has a valid index to
			// draw.
			levelUpIndex--;
			switch (levelUpReturn)
			{
			case 0:
				game.battleScene.finish();
				return;
			case 1:
				game.setGameState(2);
				return;
			case 2:
			    {
				    game.smsShop.state = 1;
				    game.dataStore.open();
				    writeProgress();
				    game.smsShop.saveCounts();
				    game.dataStore.close();
				    break;
			    }
			default:
				break;
			}
		}
	}


	private void drawBattleResult()
	{
		game.drawLayer(panelPhase, panelFrame, 9, 6);
		drawCoinBar();
		// During phase 0 only the frame animates, and the contents are not drawn yet.
		if (panelPhase == 0)
		{
			advancePanel();
			return;
		}
		game.drawFrameSprites(4, 9, 42);
		switch (resultState)
		{
		case 0:
			{
				int y = 50;
				game.drawColorText("获得物品", 88, 50, 17, 0);
				y += 15;
				if (battleRewardLines != null)
				{
					game.drawStringList(battleRewardLines, 39, 65, 20, 0, battleRewardLines.length);
					// Each item line is 15 px tall, so three entries push the next line to y =
					// 110.
					y = 65 + 15 * battleRewardLines.length;
				}
				// The gold line is drawn only once the battle scene is no longer busy.
				if (!game.battleScene.busy)
				{
					game.drawUiSprite(8, 69, y + 5, 20, 0);
					drawDigits(2, game.battleScene.rewardGold, 84, y + 5, 20);
				}
				if (awaitingConfirm)
				{
					game.drawConfirmDialog();
					game.drawColorText(message, 88, 75, 17, 0);
					game.drawColorText("现在清理吗？", 88, 90, 17, 0);
				}
				break;
			}
		case 1:
			{
				int y = 50;
				game.drawColorText("获得经验", 88, 50, 17, 0);
				y += 20;
				for (int slot = 0; slot < game.battleScene.fighters.length; slot++)
				{
					if (game.battleScene.slotIds[slot] > -1)
					{
						drawPortrait(0, game.battleScene.slotIds[slot], 34, y);
						game.drawColorText(new StringBuffer().append("+").append(game.battleScene.expGain[slot]).toString(), 84, y, 20, 0);
						drawNumberPair(2, game.battleScene.exp[game.battleScene.slotIds[slot]], game.battleScene.nextExp[game.battleScene.slotIds[slot]], 84, y + 28, 36);
						// Each member row is 45 px tall, because the experience bar sits 28 px
						// below the name.
						y += 45;
					}
				}
				if (game.smsShop.doubleExp == 2)
				{
					game.drawColorText("双倍经验效果", 88, 164, 33, 16711680);
				}
				break;
			}
		case 2:
			drawLevelUpPanel(28);
			break;
		default:
			break;
		}
		game.drawLeftButton();
	}


	public final void drawLevelUpPanel(int y)
	{
		if (levelUps != null)
		{
			game.drawColorText(new StringBuffer().append(game.battleScene.names[levelUps[levelUpIndex]]).append("升级").toString(), 88, y, 17, 0);
			y += 17;
			drawStatLine(y, "等级", game.battleScene.levels[levelUps[levelUpIndex]], oldLevels[levelUps[levelUpIndex]]);
			y += 15;
			drawStatLine(y, "生命", game.battleScene.heroes[levelUps[levelUpIndex]].hp[0], oldHp[levelUps[levelUpIndex]][0]);
			y += 15;
			drawStatLine(y, "法力", game.battleScene.heroes[levelUps[levelUpIndex]].mp[0], oldMp[levelUps[levelUpIndex]][0]);
			y += 15;
			drawStatLine(y, "物攻", game.battleScene.heroes[levelUps[levelUpIndex]].attack[0], oldAttack[levelUps[levelUpIndex]][0]);
			y += 15;
			drawStatLine(y, "法攻", game.battleScene.heroes[levelUps[levelUpIndex]].magicAttack[0], oldMagicAttack[levelUps[levelUpIndex]][0]);
			y += 15;
			drawStatLine(y, "暴击", game.battleScene.heroes[levelUps[levelUpIndex]].critical[0], oldCritical[levelUps[levelUpIndex]][0]);
			y += 15;
			drawStatLine(y, "防御", game.battleScene.heroes[levelUps[levelUpIndex]].defense[0], oldDefense[levelUps[levelUpIndex]][0]);
			y += 15;
			drawStatLine(y, "闪避", game.battleScene.heroes[levelUps[levelUpIndex]].dodge[0], oldDodge[levelUps[levelUpIndex]][0]);
		}
	}


	public final void loadIconImages()
	{
		RandomUtil.loadClipData("/data/itemicon.data");
		// The tables are copied out after each load, before the next load call.
		itemIconClips = RandomUtil.clips;
		itemIconFrames = RandomUtil.frames;
		RandomUtil.loadClipData("/data/missionicon.data");
		missionIconClips = RandomUtil.clips;
		missionIconFrames = RandomUtil.frames;
		RandomUtil.clearClipData();
		itemIcons = new Image[3];
		for (int i = 0; i < itemIcons.length; i++)
		{
			itemIcons[i] = RandomUtil.loadImage(new StringBuffer().append("/ui/itemicon").append(i).append(".png").toString());
		}
		itemIcons = RandomUtil.cutImages(itemIcons, itemIconClips);
		// The rect tables are only needed to cut the images, but itemIconFrames and missionIconFrames stay for
		// drawSprite.
		itemIconClips = null;
		missionIcons = new Image[1];
		missionIcons[0] = RandomUtil.loadImage("/ui/missionicon.png");
		missionIcons = RandomUtil.cutImages(missionIcons, missionIconClips);
		missionIconClips = null;
	}


	private void drawIconFramed(int id, int count, int x, int y)
	{
		// Id -1 marks an empty cell, so nothing is drawn for it.
		if (id > -1)
		{
			game.drawFrames(itemIcons, itemIconFrames, id, x, y);
			drawDigits(1, count, x + 16, y + 16, 40);
		}
	}


	private void drawIcon(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawFrames(itemIcons, itemIconFrames, id, x, y);
		}
	}


	private void drawIconPlain(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawFrames(itemIcons, itemIconFrames, id, x, y);
		}
	}


	private void drawIconSmall(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawFrames(itemIcons, itemIconFrames, id, x, y);
		}
	}


	public final void drawMissionIcon(MapObject sprite, int id)
	{
		// tick % 2 lifts the icon by 1 px on every other tick, which makes it bob.
		game.drawFrames(missionIcons, missionIconFrames, id, sprite.posX + game.mapScene.markerOffsetX, sprite.posY - game.mapScene.markerOffsetY - game.frameCounter % 2);
	}


    private void useItem(byte slotIdx) {
        String logText = "";
        int amount = 0;
        this.useResult = 0;
        this.useLog = null;
        // bagReturn 3 works on battleScene.fighters. Every other mode works on
        // battleScene.heroes. partyMembers[targetIndex] is the target index in either array.
        switch (this.itemSlots[slotIdx][0]) {
            case 0:
                if (this.bagReturn != 3) {
                    if (this.game.battleScene.isMemberHpFull(this.partyMembers[this.targetIndex])) {
                        logText = "生命已满，";
                        this.useResult = 1;
                        break;
                    }
                    // Restore 30% of max HP plus a flat 50, truncated: max HP 200 gives 60 + 50 =
                    // 110, and max HP 15 gives 4 + 50 = 54.
                    amount = ((this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addHp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.partyMembers[this.targetIndex])) {
                    logText = "生命已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addHp(amount);
                    break;
                }
            case 1:
                if (this.bagReturn != 3) {
                    if (this.game.battleScene.isMemberHpFull(this.partyMembers[this.targetIndex])) {
                        logText = "生命已满，";
                        this.useResult = 1;
                        break;
                    }
                    // Restore 60% plus 50: max HP 200 gives 120 + 50 = 170.
                    amount = ((this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addHp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.partyMembers[this.targetIndex])) {
                    logText = "生命已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addHp(amount);
                    break;
                }
            case 2:
                if (this.bagReturn != 3) {
                    if (this.game.battleScene.isMemberHpFull(this.partyMembers[this.targetIndex])) {
                        logText = "生命已满，";
                        this.useResult = 1;
                        break;
                    }
                    // Restores the full max HP amount.
                    amount = this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxHp[0];
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addHp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.partyMembers[this.targetIndex])) {
                    logText = "生命已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0];
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addHp(amount);
                    break;
                }
            case 3:
                if (this.bagReturn != 3) {
                    if (this.game.battleScene.isMemberMpFull(this.partyMembers[this.targetIndex])) {
                        logText = "法力已满，";
                        this.useResult = 1;
                        break;
                    }
                    // Same 30% plus 50 rule as item 0, applied to MP.
                    amount = ((this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterMpFull(this.partyMembers[this.targetIndex])) {
                    logText = "法力已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                }
            case 4:
                if (this.bagReturn != 3) {
                    // Outside mode 3 this item alone refuses a member with hp below 1, and that
                    // check comes before the full-MP check.
                    if (this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].hp[0] < 1) {
                        logText = "角色已死亡，";
                        this.useResult = 1;
                        break;
                    }
                    if (this.game.battleScene.isMemberMpFull(this.partyMembers[this.targetIndex])) {
                        logText = "法力已满，";
                        this.useResult = 1;
                        break;
                    }
                    amount = ((this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterMpFull(this.partyMembers[this.targetIndex])) {
                    logText = "法力已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                }
            case 5:
                if (this.bagReturn != 3) {
                    if (this.game.battleScene.isMemberMpFull(this.partyMembers[this.targetIndex])) {
                        logText = "法力已满，";
                        this.useResult = 1;
                        break;
                    }
                    amount = this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxMp[0];
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterMpFull(this.partyMembers[this.targetIndex])) {
                    logText = "法力已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0];
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                }
            case 6:
                if (this.bagReturn != 3) {
                    // Refused only when both HP and MP are full. If only one is full, both adds
                    // still run and the item is consumed.
                    if (this.game.battleScene.isMemberHpFull(this.partyMembers[this.targetIndex]) && this.game.battleScene.isMemberMpFull(this.partyMembers[this.targetIndex])) {
                        logText = "生命和法力已满，";
                        this.useResult = 1;
                        break;
                    }
                    // 20% with no flat bonus: max HP 40 gives 8.
                    amount = (this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxHp[0] * 20) / 100;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addHp(amount);
                    amount = (this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxMp[0] * 20) / 100;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.partyMembers[this.targetIndex]) && this.game.battleScene.isFighterMpFull(this.partyMembers[this.targetIndex])) {
                    logText = "生命和法力已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0] * 20) / 100;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addHp(amount);
                    amount = (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0] * 20) / 100;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                }
            case 7:
                if (this.bagReturn != 3) {
                    if (this.game.battleScene.isMemberHpFull(this.partyMembers[this.targetIndex]) && this.game.battleScene.isMemberMpFull(this.partyMembers[this.targetIndex])) {
                        logText = "生命和法力已满，";
                        this.useResult = 1;
                        break;
                    }
                    // 50% of each, truncated: max MP 45 gives 22.
                    amount = (this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxHp[0] * 50) / 100;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addHp(amount);
                    amount = (this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].maxMp[0] * 50) / 100;
                    this.game.battleScene.heroes[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.partyMembers[this.targetIndex]) && this.game.battleScene.isFighterMpFull(this.partyMembers[this.targetIndex])) {
                    logText = "生命和法力已满，";
                    this.useResult = 1;
                    break;
                } else {
                    amount = (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0] * 50) / 100;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addHp(amount);
                    amount = (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0] * 50) / 100;
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addMp(amount);
                    break;
                }
            case 8:
                if (this.bagReturn == 3) {
                    // An all-dead party is checked first, so no revive is possible once every
                    // fighter is down. Only lifeState 0 can be revived, and a living target is
                    // refused.
                    if (this.game.battleScene.allFightersDead()) {
                        logText = "角色全部死亡，";
                        this.useResult = 1;
                        break;
                    } else if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].lifeState == 0) {
                        // revive the fallen fighter with a fifth of its hp and mp
                        this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].setLifeState(1);
                        amount = (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxHp[0] * 20) / 100;
                        this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addHp(amount);
                        amount = (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].maxMp[0] * 20) / 100;
                        this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].addMp(amount);
                        // After the revive the fighter's action is reset, it waits 10 ticks, and
                        // its slot is reactivated. A side 0 fighter also becomes the current
                        // fighter.
                        this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].setAnim((byte) 0, (byte) 0, (byte) 0, 0);
                        this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].delay = 10;
                        this.game.battleScene.activateSlot(this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].slot);
                        if (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].side == 0) {
                            this.game.battleScene.activeFighter = this.game.battleScene.fighters[this.partyMembers[this.targetIndex]];
                        }
                        break;
                    } else {
                        logText = "角色没有死亡，";
                        this.useResult = 1;
                        break;
                    }
                }
                // Only reached outside mode 3, because every branch inside mode 3 breaks first.
                logText = "只能在战斗中使用。";
                this.useResult = 2;
                break;
            case 9:
                if (this.bagReturn != 3) {
                    logText = "只能在战斗中使用。";
                    this.useResult = 2;
                    break;
                } else if ((this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].statusFlags & 1) != 0
                        || (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].statusFlags & 2) != 0
                        || (this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].statusFlags & 4) != 0) {
                    // clear the three status ailment bits
                    this.game.battleScene.fighters[this.partyMembers[this.targetIndex]].statusFlags &= 32760;
                    break;
                } else {
                    logText = "角色状态正常，";
                    this.useResult = 1;
                    break;
                }
            case 10:
                if (this.bagReturn != 3) {
                    // An exit point of -1 or lower means the area has none, and the item is
                    // refused.
                    if (this.game.mapScene.exitPoints[this.game.mapScene.mapId] <= -1) {
                        logText = "此处无法使用。";
                        this.useResult = 2;
                        break;
                    }
                    // The prompt is closed before event 46 starts. useResult stays 0, so the item
                    // is consumed.
                    this.awaitingConfirm = false;
                    this.game.mapScene.startEvent((byte) 46, (byte) 0);
                    break;
                }
                logText = "战斗中无法使用。";
                this.useResult = 2;
                break;
        }
        // useResult 0 means the effect was applied and one unit is consumed. 1 means refused, and
        // the reason gets the suffix "无法使用。". 2 means refused, and the message is shown as
        // written. An id with no case leaves useResult at 0, so one unit is consumed with an empty
        // log.
        if (this.useResult == 0) {
            consumeItem(slotIdx, this.itemSlots[slotIdx][0], (byte) 1);
        } else if (this.useResult == 1) {
            logText = new StringBuffer().append(logText).append("无法使用。").toString();
        }
        // The log is always rewrapped at width 130, even when it is empty.
        this.useLog = this.game.wrapText(logText, 130);
    }


    /**
     * Applies an item to fighters[targetIdx] without a full-HP or full-MP check. Only a dead
     * target is refused, and then nothing is consumed. Ids above 7 change nothing but are still
     * consumed.
     */
    public final void useItemOn(byte slotIdx, byte targetIdx) {
        int amount = 0;
        this.useResult = 0;
        switch (this.itemSlots[slotIdx][0]) {
            case 0:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[targetIdx].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addHp(amount);
                    // The popup shows the amount passed to addHp, worked out as in useItem.
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(amount).toString(), 8);
                    break;
                }
            case 1:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[targetIdx].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addHp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(amount).toString(), 8);
                    break;
                }
            case 2:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = this.game.battleScene.fighters[targetIdx].maxHp[0];
                    this.game.battleScene.fighters[targetIdx].addHp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(amount).toString(), 8);
                    break;
                }
            case 3:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[targetIdx].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addMp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(amount).toString(), 8);
                    break;
                }
            case 4:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = ((this.game.battleScene.fighters[targetIdx].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addMp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(amount).toString(), 8);
                    break;
                }
            case 5:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = this.game.battleScene.fighters[targetIdx].maxMp[0];
                    this.game.battleScene.fighters[targetIdx].addMp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(amount).toString(), 8);
                    break;
                }
            case 6:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = (this.game.battleScene.fighters[targetIdx].maxHp[0] * 20) / 100;
                    this.game.battleScene.fighters[targetIdx].addHp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(amount).toString(), 8);
                    // HP and MP each get their own popup, HP first.
                    amount = (this.game.battleScene.fighters[targetIdx].maxMp[0] * 20) / 100;
                    this.game.battleScene.fighters[targetIdx].addMp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(amount).toString(), 8);
                    break;
                }
            case 7:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = 1;
                    break;
                } else {
                    amount = (this.game.battleScene.fighters[targetIdx].maxHp[0] * 50) / 100;
                    this.game.battleScene.fighters[targetIdx].addHp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(amount).toString(), 8);
                    amount = (this.game.battleScene.fighters[targetIdx].maxMp[0] * 50) / 100;
                    this.game.battleScene.fighters[targetIdx].addMp(amount);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(amount).toString(), 8);
                    break;
                }
        }
        if (this.useResult == 0) {
            consumeItem(slotIdx, this.itemSlots[slotIdx][0], (byte) 1);
        }
    }


    private void drawQuantityPicker(byte itemId, int x, int y) {
        this.game.drawUiSprite(14, 40, 80, 20, 0);
        drawIcon(itemId, 40, 80);
        // The quantity is drawn as two digits, matching the 1..99 range set in changeQuantity.
        drawDigits(2, this.quantity, 130, 85, 17);
        this.game.drawDpadIcon(0, 130, 83, 33);
        this.game.drawDpadIcon(1, 130, 95, 17);
    }


    // steps the quantity and wraps it within 1..max
    private void changeQuantity(int step, int max) {
        this.quantity += step;
        if (this.quantity > max) {
            this.quantity = 1;
        } else if (this.quantity < 1) {
            this.quantity = (byte) max;
        }
    }


    /**
     * Appends row at the end and keeps earlier rows in order. A null list starts with row as its
     * only entry.
     */
    private void addCandidate(short[] row) {
        if (this.equipCandidates == null) {
            this.equipCandidates = new short[1][];
            this.equipCandidates[0] = row;
            return;
        }
        short[][] tmp = new short[(this.equipCandidates.length + 1)][];
        byte i;
        for (i = 0; i < this.equipCandidates.length; i = (byte) (i + 1)) {
            tmp[i] = this.equipCandidates[i];
        }
        tmp[i] = row;
        this.equipCandidates = tmp;
    }


    /**
     * Draws up to six rows starting at offset candidateScroll, 20 pixels apart from x = 30, so slot 5 lands
     * at x = 130. The icon id is the high byte of row[0]. equipSlot 0 selects plain icons and any
     * other value selects small ones.
     */
    private void drawCandidates() {
        int i;
        if (this.equipCandidates != null) {
            if (this.equipSlot == 0) {
                for (i = 0; i < 6; i++) {
                    if (i + this.candidateScroll < this.equipCandidates.length) {
                        drawIconPlain((byte) (this.equipCandidates[i + this.candidateScroll][0] >> 8), (i * 20) + 30, 24);
                    }
                }
                return;
            }
            for (i = 0; i < 6; i++) {
                if (i + this.candidateScroll < this.equipCandidates.length) {
                    drawIconSmall((byte) (this.equipCandidates[i + this.candidateScroll][0] >> 8), (i * 20) + 30, 24);
                }
            }
        }
    }


    private void handleBuyInput() {
        if (Input.isPressed(327712)) {
            if (this.awaitingConfirm) {
                offerSmsShop(1);
                // Stage 0 chooses a quantity and is used only for category 0 items. Stage 1 asks
                // to confirm the purchase. Stage 2 shows the result, and the next confirm closes
                // the prompt.
                switch (this.actionStage) {
                    case 0:
                        this.actionStage = 1;
                        this.message = "确定购买吗？";
                        return;
                    case 1:
                        this.actionStage = 2;
                        // The price is per unit times the chosen quantity: 30 coins times 5 is
                        // 150. Equipment and armour skip the quantity stage, so quantity stays
                        // at the 1 set on entry.
                        if (this.coins < this.shopPrices[this.buyCursor + this.buyScroll] * this.quantity) {
                            this.message = "金币不足。";
                            this.coinsShort = true;
                            return;
                        } else if (getCategory(this.shopItems[this.buyCursor + this.buyScroll]) == 0) {
                            addItem(this.shopItems[this.buyCursor + this.buyScroll], this.quantity);
                            // Coins are deducted only when phase is 0 after the add. Any other
                            // phase shows the bag-full message and charges nothing, although stage
                            // still moves to 2.
                            if (this.phase == 0) {
                                this.message = "购买成功。";
                                addCoins(-(this.shopPrices[this.buyCursor + this.buyScroll] * this.quantity));
                                return;
                            }
                            this.message = "道具背包空间不足。";
                            return;
                        } else if (getCategory(this.shopItems[this.buyCursor + this.buyScroll]) == 1) {
                            // Equipment ids start at 11 in groups of five: id 23 gives 23 - 11 =
                            // 12, so i = 2 and j = 2. The id sits in the high byte of dat[0],
                            // which drawCandidates reads back with >> 8.
                            byte i = (byte) (((byte) (this.shopItems[this.buyCursor + this.buyScroll] - 11)) / 5);
                            byte j = (byte) (((byte) (this.shopItems[this.buyCursor + this.buyScroll] - 11)) % 5);
                            short[] props = rollWeaponStats(i, j, (byte) 0);
                            // Five entries hold the id word plus at most four rolled values, so
                            // rollWeaponStats must return no more than four entries.
                            short[] dat = new short[5];
                            dat[0] = (short) (this.shopItems[this.buyCursor + this.buyScroll] << 8);
                            for (short k = 0; k < props.length; k++) {
                                dat[k + 1] = props[k];
                            }
                            addWeapon(dat);
                            if (this.phase == 0) {
                                this.message = "购买成功。";
                                addCoins(-(this.shopPrices[this.buyCursor + this.buyScroll] * this.quantity));
                                return;
                            }
                            this.message = "武器背包空间不足。";
                            return;
                        } else {
                            // Armour ids start at 31 in groups of five: id 38 gives 7, so i = 1
                            // and j = 2.
                            byte i = (byte) (((byte) (this.shopItems[this.buyCursor + this.buyScroll] - 31)) / 5);
                            byte j = (byte) (((byte) (this.shopItems[this.buyCursor + this.buyScroll] - 31)) % 5);
                            short[] props = rollArmorStats(i, j, (byte) 0);
                            // Nine entries: dat[0] holds the id, dat[1] packs j in its high byte
                            // with props[0] in its low byte, and props[1..7] fill dat[2..8]. props
                            // must therefore hold at most eight entries.
                            short[] dat = new short[9];
                            dat[0] = (short) (this.shopItems[this.buyCursor + this.buyScroll] << 8);
                            dat[1] = (short) ((j << 8) | ((byte) props[0]));
                            for (short k = 1; k < props.length; k++) {
                                dat[k + 1] = props[k];
                            }
                            addArmor(dat);
                            if (this.phase == 0) {
                                this.message = "购买成功。";
                                addCoins(-(this.shopPrices[this.buyCursor + this.buyScroll] * this.quantity));
                                return;
                            }
                            this.message = "防具背包空间不足。";
                            return;
                        }
                    case 2:
                        this.awaitingConfirm = false;
                        return;
                    default:
                        return;
                }
            }
            this.awaitingConfirm = true;
            this.quantity = 1;
            // Only category 0 items start at stage 0 with a quantity picker. Others go straight to
            // the confirm question.
            if (getCategory(this.shopItems[this.buyCursor + this.buyScroll]) == 0) {
                this.actionStage = 0;
            } else {
                this.actionStage = 1;
                this.message = "确定购买吗？";
            }
        } else if (Input.isPressed(4100) || Input.isRepeated(4100, 10)) {
            // While a prompt is open, up and down change the quantity within 1..99 instead of
            // moving the cursor.
            if (this.awaitingConfirm) {
                changeQuantity(-1, 99);
                return;
            }
            // buyScroll is the scroll offset and buyCursor the row in a four-row window, so the selected
            // entry is buyScroll + buyCursor. Moving up from the first row scrolls the window, and moving up
            // from the very top wraps to the last entry: buyScroll = length - 4 and buyCursor = 3 give index
            // length - 1. This needs at least four entries.
            this.buyCursor--;
            if (this.buyCursor < 0) {
                this.buyCursor = 0;
                this.buyScroll--;
                if (this.buyScroll < 0) {
                    this.buyScroll = (byte) (this.shopItems.length - 4);
                    this.buyCursor = 3;
                }
            }
            showShopItemInfo(this.shopItems[this.buyCursor + this.buyScroll]);
        } else if (Input.isPressed(8448) || Input.isRepeated(8448, 10)) {
            if (this.awaitingConfirm) {
                changeQuantity(1, 99);
                return;
            }
            // Moving down from row 3 scrolls the window. Past length - 4 the cursor wraps to entry
            // 0.
            this.buyCursor++;
            if (this.buyCursor > 3) {
                this.buyCursor = 3;
                this.buyScroll++;
                if (this.buyScroll > ((byte) (this.shopItems.length - 4))) {
                    this.buyScroll = 0;
                    this.buyCursor = 0;
                }
            }
            showShopItemInfo(this.shopItems[this.buyCursor + this.buyScroll]);
        } else if (!Input.isPressed(131072)) {
        } else {
            if (this.awaitingConfirm) {
                offerSmsShop(1);
                switch (this.actionStage) {
                    case 0:
                    case 2:
                        this.awaitingConfirm = false;
                        return;
                    // Backing out of the confirm question returns a consumable to the quantity
                    // stage. Any other item closes the prompt.
                    case 1:
                        if (getCategory(this.shopItems[this.buyCursor + this.buyScroll]) == 0) {
                            this.actionStage = 0;
                            return;
                        } else {
                            this.awaitingConfirm = false;
                            return;
                        }
                    default:
                        return;
                }
            }
            // With no prompt open, the back key picks the next state from buyReturn. Other values
            // leave menuPage unchanged.
            switch (this.buyReturn) {
                case 0:
                    this.menuPage = 10;
                    return;
                case 1:
                    this.menuPage = 12;
                    return;
                case 2:
                    this.menuPage = 0;
                    return;
                default:
                    return;
            }
        }
    }


    // 繪製目前物品組的列表
    private void drawBuyPage() {
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        // While panelPhase is 0, only the box and header are drawn and advancePanel runs. The list
        // appears only once panelPhase is nonzero.
        if (panelPhase == 0)
        {
            advancePanel();
            return;
        }
        game.drawFrameSprites(4, 9, 42);
        game.drawFrameSprites(4, 9, 134);
        // 每頁 4 列
        for (int index = 0; index < 4; index++)
        {
            if (index == buyCursor)
            {
                game.drawUiSprite(13, 30, 50 + index * 20, 20, 0);
            }
            else
            {
                game.drawUiSprite(14, 30, 50 + index * 20, 20, 0);
            }

            // Each row reads shopItems[buyScroll + index] with no bounds check, so the current set
            // must hold at least buyScroll + 4 entries.
            if (getCategory(shopItems[index + buyScroll]) == 0)
            {
                drawIcon(shopItems[index + buyScroll], 30, 50 + index * 20);
            }
            else if (getCategory(shopItems[index + buyScroll]) == 1)
            {
                drawIconPlain(shopItems[index + buyScroll], 30,
                    50 + index * 20);
            }
            else
            {
                drawIconSmall(shopItems[index + buyScroll], 30, 50 + index * 20);
            }

            game.drawColorText(itemInfo[shopItems[index + buyScroll]][0], 54,
                50 + index * 20, Graphics.LEFT | Graphics.TOP, 0);
            game.drawUiSprite(8, 114, 55 + index * 20, 20, 0);
            drawDigits(2, shopPrices[index + buyScroll], 129, 55 + index * 20, 20);
        }
        // While the box is open it covers the list, and the scroll arrows are not drawn.
        if (awaitingConfirm)
        {
            game.drawFrameSprites(6, 19, 53);
            switch (actionStage)
            {
                case 0:
                    drawQuantityPicker(shopItems[buyCursor + buyScroll], 40, 85);
                    break;

                case 2:
                case 1:
                    game.drawColorText(message, 88, 80,
                        Graphics.HCENTER | Graphics.TOP, 0);
                    break;
            }

        }
        else
        {
            // The up arrow shows when the list is scrolled, and the down arrow while entries
            // remain beyond the four visible rows.
            if (buyScroll > 0)
                game.drawDpadIcon(0, 88, 50,
                    Graphics.BOTTOM | Graphics.HCENTER);
            if (shopItems != null && buyScroll < shopItems.length - 4)
                game.drawDpadIcon(1, 88, 124,
                    Graphics.TOP | Graphics.HCENTER);
        }
        textBox.draw();
        game.drawLeftButton();
        game.drawRightButton();
    }


    public final void selectShopSet(byte setIndex)
    {
        // Scroll and cursor are reset so that a position from the previous set cannot index past
        // the new one.
        shopItems = shopItemSets[setIndex];
        shopPrices = shopPriceSets[setIndex];
        buyScroll = 0;
        buyCursor = 0;
    }


    // 對每位出戰成員結算，之後進入下一段或切換畫面
    private void finishRewards()
    {
        for (int i = 0; i < partyMembers.length; i++)
        {
            // This runs for each member listed in partyMembers, so that array must be filled first.
            // oldLevels has four entries, so member indices must stay below 4.
            game.battleScene.addExp(partyMembers[i], missionExp[rewardMission]);
            if (oldLevels[partyMembers[i]] < game.battleScene.levels[partyMembers[i]])
            {
                queueLevelUp(partyMembers[i]);
            }
        }
        // With levelUps present, the stage is reset to 7 and the frame counters restart. Without
        // them, the scene switches at once.
        if (levelUps != null)
        {
            openPage(7);
            resultState = 2;
            levelUpIndex = 0;
            levelUpReturn = 1;
        }
        else
        {
            game.setGameState(2);
        }
    }


    // 依 ID 範圍判斷類別：0 道具、1 武器、2 防具、3 其他
    private static byte getCategory(byte id)
    {
        // IDs 0 to 10 are items, 11 to 30 weapons, 31 to 50 armor, and 51 and above other. A
        // negative ID also counts as an item.
        if (id < 11) // 道具
        {
            return 0;
        }
        if (id < 11 + 20) // 武器
        {
            return 1;
        }
        if (id < 11 + 20 + 20) // 防具
        {
            return 2;
        }
        return 3;
    }


    // 繪製交易選項（购买、出售、离开）
    private void drawTradeMenu()
    {
        game.drawFrameSprites(6, 19, 70);

        // The highlight and labels share x = 48 + i * 42, giving 48, 90 and 132 for the three
        // options.
        game.drawFrameSprites(20, 48 + tradeCursor * 42, 95);
        for (int i = 0; i < shopLabels.length; i++)
        {
            game.drawColorText(shopLabels[i], 48 + i * 42, 95,
                Graphics.HCENTER | Graphics.TOP, 0);
        }
    }


    // 依類別（0 道具、1 武器、2 防具）建立出售列表
    private void buildSellList(byte category)
    {
        // This stays null when the category is empty. The list drawing and cursor code test for
        // null before indexing.
        sellRows = null;

        int slotIndex = 0;
        int itemId = 0, itemLevel = 0, prefixRow = 0, prefixCol = 0;

        int entryCount = 0;

        sellScroll = 0;
        sellCursor = 0;

        switch (category)
        {
            case 0: // 道具
                if (categoryCounts[0] > 0)
                {
                    // The row array is sized from categoryCounts[0], so that count must equal the
                    // number of slots whose ID is above -1. Otherwise rows are left zero or the
                    // index runs past the end. The same holds for the weapon and armor cases.
                    sellRows = new byte[categoryCounts[0]][3];
                    sellNames = new String[sellRows.length];
                    for (slotIndex = 0; slotIndex < itemSlots.length; slotIndex++)
                    {
                        if (itemSlots[slotIndex][0] > -1)
                        {
                            sellRows[entryCount][0] = itemSlots[slotIndex][0];
                            sellRows[entryCount][1] = (byte) slotIndex;
                            sellRows[entryCount][2] = 0;
                            sellNames[entryCount] =
                                itemInfo[itemSlots[slotIndex][0]][0];
                            entryCount++;
                        }
                    }
                }
                break;
            case 1: // 武器
                if (categoryCounts[1] > 0)
                {
                    sellRows = new byte[categoryCounts[1]][3];
                    sellNames = new String[sellRows.length];
                    for (slotIndex = 0; slotIndex < weaponSlots.length; slotIndex++)
                    {
                        // A slot's first short packs the ID in the high byte and the level in the
                        // low byte. ID 12 at level 3 is 3075; 3075 >> 8 gives 12, and the byte
                        // cast keeps 3. A negative value marks an empty slot.
                        if (weaponSlots[slotIndex][0] > -1)
                        {
                            // ID 和等級
                            itemId = (byte) (weaponSlots[slotIndex][0] >> 8);
                            itemLevel = (byte) (weaponSlots[slotIndex][0]);

                            sellRows[entryCount][0] = (byte) itemId;
                            sellRows[entryCount][1] = (byte) slotIndex;
                            sellRows[entryCount][2] = (byte) itemLevel;

                            sellNames[entryCount] = itemInfo[(byte) itemId][0]; // 名字
                            entryCount++;
                        }
                    }
                }
                break;
            case 2: // 防具
                if (categoryCounts[2] > 0)
                {
                    sellRows = new byte[categoryCounts[2]][3];
                    sellNames = new String[sellRows.length];
                    for (slotIndex = 0; slotIndex < armorSlots.length; slotIndex++)
                    {
                        if (armorSlots[slotIndex][0] > -1)
                        {
                            itemId = (byte) (armorSlots[slotIndex][0] >> 8); // 防具 ID
                            itemLevel = (byte) armorSlots[slotIndex][0]; // 防具等級
                            // The second armor short packs the affix group in the high byte and
                            // the affix index in the low byte.
                            prefixRow = (byte) (armorSlots[slotIndex][1] >> 8);
                            prefixCol =
                                (byte) (armorSlots[slotIndex][1]);

                            sellRows[entryCount][0] = (byte) itemId;
                            sellRows[entryCount][1] = (byte) slotIndex;
                            sellRows[entryCount][2] = (byte) itemLevel;

                            String name = "";
                            // The affix name is prefixed only above level 0. The affix index is
                            // 1-based, so index 1 reads gradePrefixes[group][0].
                            if (itemLevel > 0)
                            {
                                // 詞綴名稱 + 防具名稱
                                name +=
                                    gradePrefixes[prefixRow][prefixCol - 1];
                            }
                            name += itemInfo[(byte) itemId][0]; // 名字
                            sellNames[entryCount] = name;
                            entryCount++;
                        }
                    }
                }
                break;
        }
    }


    // 出售畫面的按鍵處理
    private void handleSellInput()
    {
        switch (sellStage)
        {
            case 0:
                if (Input.isPressed(327712))
                {
                    // Entering the list rebuilds it for the chosen category, so it always reflects
                    // the current slots.
                    buildSellList(sellCategory);
                    showSellInfo(sellCursor + sellScroll);
                    sellStage = 1;
                }
                else if (Input.isPressed(4100)
                    || Input.isRepeated(4100, 10))
                {
                    --sellCategory;
                    // Category selection wraps: stepping down from 0 goes to 2, and stepping up
                    // from 2 goes to 0.
                    sellCategory = (byte) (sellCategory < 0 ? shopCategories.length - 1
                        : sellCategory);
                }
                else if (Input.isPressed(8448)
                    || Input.isRepeated(8448, 10))
                {
                    sellCategory++;
                    sellCategory = sellCategory > shopCategories.length - 1 ? 0
                        : sellCategory;
                }

                else if (Input.isPressed(131072))
                {
                    menuPage = 10;
                }
                break;

            case 1:
                if (Input.isPressed(327712))
                {
                    if (awaitingConfirm)
                    {
                        switch (actionStage)
                        {
                            case 0:
                                actionStage = 1;
                                message = "确定出售吗？";
                                break;

                            case 1:
                                // The sold entry's ID, slot and price are read from the current
                                // row before the list is rebuilt further down. Rebuilding first
                                // would price and remove whatever row moves into this position.
                                // The sale adds sellPrices of the ID times the quantity, so
                                // selling 3 of an item priced 40 passes 120 to addCoins.
                                addCoins(sellPrices[sellRows[sellCursor
                                    + sellScroll][0]]
                                    * quantity);


                                if (getCategory(sellRows[sellCursor
                                    + sellScroll][0]) == 0)
                                {
                                    consumeItem(
                                        sellRows[sellCursor + sellScroll][1],
                                        sellRows[sellCursor + sellScroll][0],
                                        quantity);
                                }
                                else if (getCategory(sellRows[sellCursor
                                    + sellScroll][0]) == 1)
                                {
                                    removeWeapon(sellRows[sellCursor
                                        + sellScroll][1]);
                                }
                                else if (getCategory(sellRows[sellCursor
                                    + sellScroll][0]) == 2)
                                {
                                    removeArmor(sellRows[sellCursor
                                        + sellScroll][1]);
                                }
                                // 重建列表
                                buildSellList(sellCategory);
                                // The rebuild just before this resets the scroll offset and cursor
                                // to 0, so after a sale the cursor is back at the top of the list.
                                actionStage = 2;
                                message = "已出售。";
                                if ((sellRows != null)
                                    && (sellCursor + sellScroll > (sellRows.length - 1)))
                                {
                                    if (sellScroll > 0)
                                    {
                                        sellScroll--;
                                    }
                                    else if (sellCursor > 0)
                                    {
                                        sellCursor--;
                                    }
                                }
                                showSellInfo(sellCursor + sellScroll);
                                break;

                            case 2:
                                awaitingConfirm = false;
                                break;
                        }
                        return;
                    }

                    if ((sellRows != null)
                        && (sellCursor + sellScroll < sellRows.length))
                    {
                        awaitingConfirm = true;
                        quantity = 1;
                        if (getCategory(sellRows[sellCursor + sellScroll][0]) == 0)
                        {
                            actionStage = 0;
                            // Items can be sold in any amount up to the count held in their slot.
                            // Weapons and armor occupy one slot each, so their bound is 1 and they
                            // skip straight to the confirm message.
                            sellMax = itemSlots[sellRows[sellCursor
                                + sellScroll][1]][1];
                        }
                        else if (getCategory(sellRows[sellCursor
                            + sellScroll][0]) == 1)
                        {
                            actionStage = 1;
                            message = "确定出售吗？";
                            sellMax = 1;
                        }
                        else if (getCategory(sellRows[sellCursor
                            + sellScroll][0]) == 2)
                        {
                            actionStage = 1;
                            message = "确定出售吗？";
                            sellMax = 1;
                        }
                    }
                }
                else if (Input.isPressed(4100)
                    || Input.isRepeated(4100, 10))
                {
                    if (awaitingConfirm)
                    {
                        // While the quantity box is open, up and down change the sale quantity,
                        // with sellMax passed as the upper bound.
                        changeQuantity(-1, sellMax);
                        return;
                    }
                    sellCursor--;

                    if (sellCursor < 0)
                    {
                        sellCursor = 0;
                        sellScroll--;
                        if (sellScroll < 0)
                        {
                            if (sellRows == null)
                            {
                                sellScroll = 0;
                            }
                            else
                            {
                                int rows =
                                    (sellRows.length > 4 ? sellRows.length
                                        : 4);
                                // Up from the top row wraps to the last page: the offset becomes
                                // max(length, 4) - 4 with the cursor on row 3. With 7 rows that
                                // gives offset 3, row 3, the seventh entry. With 2 rows the cursor
                                // lands on an empty row, and the length check on selection ignores
                                // it.
                                sellScroll = (byte) (((byte) rows) - 4);
                            }
                            sellCursor = 3;
                        }
                    }
                    showSellInfo(sellCursor + sellScroll);
                }
                else if (Input.isPressed(8448)
                    || Input.isRepeated(8448, 10))
                {
                    if (awaitingConfirm)
                    {
                        changeQuantity(1, sellMax);
                        return;
                    }
                    sellCursor++;
                    if (sellCursor > 3)
                    {
                        sellCursor = 3;
                        sellScroll++;
                        if (sellRows == null)
                        {
                            sellScroll = 0;
                            sellCursor = 0;
                        }
                        else
                        {
                            int rows =
                                (sellRows.length > 4 ? sellRows.length
                                    : 4);
                            // Down past the last page wraps to the top. With 7 rows the largest
                            // offset is 3, and the next scroll resets to offset 0, row 0.
                            if (sellScroll > ((byte) (((byte) rows) - 4)))
                            {
                                sellScroll = 0;
                                sellCursor = 0;
                            }
                        }
                    }
                    showSellInfo(sellCursor + sellScroll);
                }
                else if (Input.isPressed(131072))
                {
                    if (awaitingConfirm)
                    {
                        switch (actionStage)
                        {
                            case 0:
                                awaitingConfirm = false;
                                break;

                            case 1:
                                // 道具回到選擇數量
                                if (getCategory(sellRows[sellCursor + sellScroll][0]) == 0)
                                {
                                    actionStage = 0;
                                    return;
                                }

                            // Case 1 falls through to here for weapons and armor. They have no
                            // quantity step, so backing out of the confirm message closes the box
                            // directly.
                            case 2:

                                awaitingConfirm = false;
                                break;
                        }
                        return;
                    }
                    sellStage = 0;
                }
                break;
        }
    }


    // 繪製出售畫面
    private void drawSellPage()
    {
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        if (panelPhase == 0)
        {
            advancePanel();
            return;
        }
        switch (sellStage)
        {
            case 0:
                game.drawFrameSprites(4, 9, 42);
                int i = 0;
                for (i = 0; i < shopCategories.length; i++)
                {
                    // The selected category is drawn in red, the others in black.
                    int c = 0x000000;
                    if (i == sellCategory)
                    {
                        c = 0xff0000;
                    }
                    game.drawColorText(shopCategories[i], 88, 66 + i * 15,
                        Graphics.HCENTER | Graphics.TOP, c);
                }
                game.drawDpadIcon(0, 88, 66, Graphics.BOTTOM | Graphics.HCENTER);
                game.drawDpadIcon(1, 88, 111,
                    Graphics.TOP | Graphics.HCENTER);
                break;

            case 1:
                game.drawFrameSprites(4, 9, 42);
                game.drawFrameSprites(4, 9, 134);

                // 每頁 4 列
                for (int index = 0; index < 4; index++)
                {
                    if (index == sellCursor)
                    {
                        game.drawUiSprite(13, 30, 50 + index * 20, 20, 0);
                    }
                    else
                    {
                        game.drawUiSprite(14, 30, 50 + index * 20, 20, 0);
                    }

                    // Rows past the end still draw their background, so the frame always shows
                    // four rows.
                    if ((sellRows == null)
                        || (index + sellScroll >= sellRows.length))
                        continue;

                    // The name drawn after the icon is coloured colorTable[level + 3]. Items store
                    // level 0, so they use colorTable[3].
                    if (getCategory(sellRows[index + sellScroll][0]) == 0)
                    {
                        drawIconFramed(
                            sellRows[index + sellScroll][0],
                            itemSlots[sellRows[index + sellScroll][1]][1],
                            30, 50 + index * 20);
                    }
                    else if (getCategory(sellRows[index + sellScroll][0]) == 1)
                    {
                        drawIconPlain(
                            sellRows[index + sellScroll][0], 30,
                            50 + index * 20);
                    }
                    else
                    {
                        drawIconSmall(sellRows[index + sellScroll][0],
                            30, 50 + index * 20);
                    }

                    // 名稱依等級著色
                    game.drawColorText(sellNames[index + sellScroll], 54,
                        50 + index * 20, Graphics.LEFT | Graphics.TOP,
                        game.colorTable[(sellRows[index + sellScroll][2])
                            + 3]);
                    // The price drawn in this frame is per unit; the quantity is applied only when
                    // the sale is confirmed.
                    game.drawUiSprite(8, 114, 55 + index * 20, 20, 0);
                    // 售價
                    drawDigits(
                        2,
                        sellPrices[sellRows[index + sellScroll][0]],
                        129, 55 + index * 20, 20);
                }
                if (awaitingConfirm)
                {
                    game.drawFrameSprites(6, 19, 53);
                    switch (actionStage)
                    {
                        case 0:
                            drawQuantityPicker(
                                sellRows[sellCursor + sellScroll][0],
                                40, 85);
                            break;

                        case 1:
                        case 2:
                            game.drawColorText(message, 88, 80,
                                Graphics.HCENTER | Graphics.TOP, 0);
                            break;
                    }

                }
                else
                {
                    if (sellScroll > 0)
                        game.drawDpadIcon(0, 88, 50,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    if ((sellRows != null)
                        && (sellScroll < sellRows.length - 4))
                        game.drawDpadIcon(1, 88, 124,
                            Graphics.TOP | Graphics.HCENTER);
                }
                textBox.draw();
                break;
        }
        game.drawLeftButton();
        game.drawRightButton();
    }


    // 戰鬥中主選單的按鍵處理
    private void handleBattleMenuInput()
    {
        if (Input.isPressed(327712))
        {
            // 脫離戰鬥的確認框
            if (awaitingConfirm)
            {
                switch (game.dialogChoice)
                {
                    case 0: // 是
                        BattleScene battle = game.battleScene;
                        // The checks run in this order. A blocked escape wins over everything.
                        // canRunAway ends the battle without touching unit state. fleeable resets
                        // unit state first.
                        if (battle.isEscapeBlocked())
                        {
                            showNotice("无法逃走。");
                        }
                        else if (battle.canRunAway)
                        {
                            Input.releaseAll();
                            battle.escapeFlag = false;
                            awaitingConfirm = false;
                            battle.escapeFlag2 = false;
                            battle.endBattle();
                        }
                        else if (battle.fleeable)
                        {
                            Input.releaseAll();
                            battle.escapeFlag = false;
                            awaitingConfirm = false;
                            battle.escapeFlag2 = false;
                            // 清除出戰成員的戰鬥狀態並寫回隊伍
                            for (int i = 0; i < battle.fighters.length; i++)
                            {
                                if (battle.slotIds[i] > -1)
                                {
                                    battle.fighters[i].actionState = 0;
                                    battle.fighters[i].attackNow[1] = 0;
                                    battle.fighters[i].magicAttackNow[1] = 0;
                                    battle.fighters[i].criticalNow[1] = 0;
                                    battle.fighters[i].defenseNow[1] = 0;
                                    battle.fighters[i].dodgeNow[1] = 0;
                                    battle.fighters[i].poisonTurns[1] = 0;
                                    // A unit at 0 hp is put back to 1 before its status is copied
                                    // to its party entry, so no member leaves the battle at 0 hp.
                                    if (battle.fighters[i].lifeState == 0)
                                    {
                                        battle.fighters[i].hp[0] = 1;
                                        battle.fighters[i].setLifeState(1);
                                    }
                                    // Copying back happens before endBattle, so the party entries
                                    // hold the cleared buffs and hp when the battle ends.
                                    battle.heroes[battle.slotIds[i]].copyStatus(battle.fighters[i]);
                                    battle.heroes[battle.slotIds[i]].setLifeState(battle.fighters[i].lifeState);
                                }
                            }
                            battle.enemies[battle.targetIndex].cooldown = 30;
                            battle.endBattle();
                        }
                        else
                        {
                            showNotice("此战无法逃走。");
                        }
                        awaitingConfirm = false;
                        break;
                    case 1: // 否
                        awaitingConfirm = false;
                        break;
                }
                return;
            }

            switch (battleMenuCursor + battleMenuScroll)
            {
                case 0: // 短信商城
                {
                    // The shop opens only when isSmsShopOpen() returns true; otherwise a notice is
                    // shown instead.
                    if (isSmsShopOpen())
                    {
                        game.smsShop.saveReturnState();
                        game.smsShop.state = 0;
                        game.smsShop.showItemInfo();
                    }
                    else
                    {
                        showNotice("短信商城未开启。");
                    }
                    return;
                }
                case 1:
                    selectShopSet((byte) 5);
                    openPage(8);
                    buyReturn = 1;
                    return;
                case 2:
                {
                    openPage(3);

                    // 收集出戰成員的索引
                    partyMembers = null;
                    // This takes two passes. The first counts the occupied slots; the second fills
                    // an array of exactly that size with the unit indices, which finishRewards
                    // later walks.
                    byte count = 0;
                    for (byte i = 0; i < game.battleScene.fighters.length; i++)
                    {
                        if (game.battleScene.slotIds[i] > -1)
                        {
                            count++;
                        }
                    }
                    partyMembers = new byte[count];
                    count = 0;
                    for (byte i = 0; i < game.battleScene.fighters.length; i++)
                    {
                        if (game.battleScene.slotIds[i] > -1)
                        {
                            partyMembers[count] = i;
                            count++;
                        }
                    }
                    bagReturn = 3;
                    return;
                }

                case 3: // 脫離戰鬥
                    awaitingConfirm = true;
                    // The box opens on choice 1, the 否 option, so confirming at once only closes
                    // the box.
                    game.dialogChoice = 1;
                    return;
            }
        }
        else if (Input.isPressed(4100))
        {
            // Cursor moves are ignored while the escape box is open.
            if (awaitingConfirm)
                return;
            battleMenuCursor--;
            if (battleMenuCursor < 0)
            {
                battleMenuCursor = 0;
                battleMenuScroll--;
                if (battleMenuScroll < 0)
                {
                    // battleMenuIcons has four entries, so length - 4 is 0 and the page never scrolls.
                    // Up from row 0 jumps to row 3, and down from row 3 returns to row 0.
                    battleMenuScroll = (byte) (battleMenuIcons.length - 4);
                    battleMenuCursor = 3;
                }
            }
        }
        else if (Input.isPressed(8448))
        {
            if (awaitingConfirm)
                return;
            battleMenuCursor++;
            if (battleMenuCursor > 3)
            {
                battleMenuCursor = 3;
                battleMenuScroll++;
                if (battleMenuScroll > (byte) (battleMenuIcons.length - 4))
                {
                    battleMenuCursor = 0;
                    battleMenuScroll = 0;
                }
            }
        }
        else if (Input.isPressed(16400))
        {
            // Both directions toggle dialogChoice between 0 and 1, and only while the box is open.
            if (!awaitingConfirm)
                return;
            game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
        }
        else if (Input.isPressed(32832))
        {
            if (!awaitingConfirm)
                return;
            game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
        }
        else if (Input.isPressed(131072))
        {
            if (awaitingConfirm)
            {
                awaitingConfirm = false;
                return;
            }
            else
            {
                game.setGameState(3);
            }
        }
    }


    // 繪製戰鬥中主選單
    private void drawBattleMenu()
    {
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        if (panelPhase == 0)
        {
            advancePanel();
            return;
        }
        game.drawFrameSprites(4, 9, 42);
        for (int index = 0; index < 4; index++)
        {
            // The cursor image is drawn before the entry and 3 px higher, so the entry sits on top
            // of it.
            if (index == battleMenuCursor)
            {
                // 游標底圖
                game.drawFrameSprites(5, 88, 52 + index * 18 - 3);
            }
            game.drawUiSprite(battleMenuIcons[index + battleMenuScroll], 88, 52 + index * 18,
                Graphics.HCENTER | Graphics.TOP, 0);
        }

        game.drawLeftButton();
        game.drawRightButton();
        if (awaitingConfirm)
        {
            game.drawConfirmDialog();
            game.drawColorText("确定脱离战斗吗？", 88, 80, Graphics.HCENTER
                | Graphics.TOP, 0);
        }
    }


    // 檢查 openCells[arenaTier] 的第 bit 位
    private boolean isCellOpen(int bit)
    {
        // arenaTier picks the byte and bit picks a position from 0 to 7. All four bytes start at 1, so
        // only bit 0 is set at first. arenaTier must stay below 4.
        if ((openCells[arenaTier] & (1 << bit)) != 0)
        {
            return true;
        }
        return false;
    }


    /**
     * Key handling for the challenge screen. arenaView 0 is the five-row list and arenaView 1 is the
     * detail text of the chosen cell. awaitingConfirm means a prompt is open, and actionStage
     * selects which prompt.
     */
    private void handleArenaInput() {
        if (Input.isPressed(327712)) {
            switch (arenaView) {
                default:
                    break;
                // Every branch of this case returns, so control never falls into case 1.
                case 0:
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                        return;
                    } else if (isCellOpen(arenaCursor + arenaScroll)) {
                        String outTaunt = "\u6311\u6218\u654c\u4eba\uff1a|";
                        for (int h = 0; h < cellEnemies[tierCells[arenaTier][arenaScroll + arenaCursor]].length; h++) {
                            outTaunt = new StringBuffer().append(outTaunt).append("  ").append(game.battleScene.enemyNames[cellEnemies[tierCells[arenaTier][arenaScroll + arenaCursor]][h]]).append(" ").toString();
                        }
                        String withRewardLabel = new StringBuffer().append(outTaunt).append("|\u5956\u52b1\uff1a|").toString();
                        String withReward = new StringBuffer().append(withRewardLabel).append("  ").append(arenaTexts[tierCells[arenaTier][arenaScroll + arenaCursor]][1]).append("|").toString();
                        String fullText = new StringBuffer().append(withReward).append("\u63a8\u8350\u7b49\u7ea7:").append(recommendedLevels[arenaTier]).toString();
                        // The detail view only opens for a cell whose flag is set; otherwise a
                        // one-button notice is raised instead.
                        textBox.setText(fullText, 24, 45, 24, 45, 130, 120, -2, 1, 20);
                        arenaView = 1;
                        return;
                    } else {
                        awaitingConfirm = true;
                        message = "\u672a\u5f00\u542f\u3002";
                        actionStage = 0;
                        return;
                    }
                case 1:
                    if (awaitingConfirm) {
                        offerSmsShop(1);
                        switch (actionStage) {
                            default:
                                return;
                            case 0:
                                // Stage 0 is the cost prompt. When coins are short, the prompt
                                // switches to stage 1 and stays open to show the notice.
                                if (coins < cellCosts[tierCells[arenaTier][arenaScroll + arenaCursor]]) {
                                    actionStage = 1;
                                    message = "\u91d1\u5e01\u4e0d\u8db3\u3002";
                                    coinsShort = true;
                                    return;
                                } else {
                                    // No break here on purpose: after paying, control falls into
                                    // case 1, which closes the prompt.
                                    addCoins(-cellCosts[tierCells[arenaTier][arenaScroll + arenaCursor]]);
                                    game.enterScene(3, 5);
                                    game.battleScene.refreshNeeded = true;
                                }
                            case 1:
                                awaitingConfirm = false;
                                return;
                        }
                    } else {
                        awaitingConfirm = true;
                        // The first confirm in detail view only opens the cost prompt; a second
                        // confirm pays.
                        message = new StringBuffer().append("\u82b1\u8d39\u91d1\u5e01").append(cellCosts[tierCells[arenaTier][arenaScroll + arenaCursor]]).append("\uff0c").toString();
                        actionStage = 0;
                        return;
                    }
            }
        } else {
            if (Input.isPressed(4100)) {
                switch (arenaView) {
                    case 0:
                        // Moving up past row 0 scrolls the five-row window. Past the top it wraps
                        // to the last window: with 8 cells, offset 3 and row 4 give cell 7. The
                        // tier needs at least five cells.
                        if (--arenaCursor < 0) {
                            arenaCursor = 0;
                            arenaScroll--;
                            if (arenaScroll < 0) {
                                arenaScroll = (byte) (tierCells[arenaTier].length - 5);
                                arenaCursor = 4;
                            }
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(8448)) {
                switch (arenaView) {
                    case 0:
                        // Moving down past row 4 scrolls. Past the last window it wraps to offset
                        // 0, row 0.
                        if (++arenaCursor > 4) {
                            arenaCursor = 4;
                            arenaScroll++;
                            if (arenaScroll > (byte) (tierCells[arenaTier].length - 5)) {
                                arenaScroll = 0;
                                arenaCursor = 0;
                            }
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(16400)) {
                switch (arenaView) {
                    case 0:
                        // Changing tier resets the scroll so the offset never exceeds the new
                        // tier's range.
                        if (arenaTier > 0) {
                            arenaTier--;
                            arenaScroll = 0;
                            arenaCursor = 0;
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(32832)) {
                switch (arenaView) {
                    case 0:
                        if (arenaTier < arenaTiers - 1) {
                            arenaTier++;
                            arenaScroll = 0;
                            arenaCursor = 0;
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(131072)) {
                // Back key. A stage 0 notice in the list closes, and any other stage ignores the
                // key.
                if (awaitingConfirm) {
                    switch (arenaView) {
                        case 0:
                            switch (actionStage) {
                                default:
                                    return;
                                case 0:
                                    awaitingConfirm = false;
                                    return;
                            }
                        case 1:
                            // Both stage 0 and stage 1 close after dismissal, then fall to the
                            // default break.
                            offerSmsShop(1);
                            switch (actionStage) {
                                default:
                                    break;
                                case 0:
                                case 1:
                                    awaitingConfirm = false;
                                    break;
                            }
                        default:
                            break;
                    }
                } else {
                    // With no prompt open, back leaves the list for scene 2, or leaves the detail
                    // view for the list.
                    switch (arenaView) {
                        case 0:
                            game.setGameState(2);
                            return;
                        case 1:
                            arenaView = 0;
                            break;
                    }
                }
            }
        }
    }


    /**
     * Draws the challenge screen. While panelPhase is 0 only the box and header are drawn and the
     * animation advances.
     */
    private void drawArenaPage() {
        game.drawLayer(panelPhase, panelFrame, 9, 6);
        drawCoinBar();
        if (panelPhase == 0) {
            advancePanel();
            return;
        }
        game.drawFrameSprites(4, 9, 42);
        switch (arenaView) {
            case 0:
                game.drawFrameSprites(4, 9, 66);
                game.drawColorText(challengeNames[arenaTier], 88, 46, 17, 0);
                // Draw 5 challenge slots
                for (int j = 0; j < 5; j++) {
                    int col;
                    // The cursor row is red, rows whose flag is set are black, and the rest grey.
                    if (j == arenaCursor) {
                        col = 0xff0000;
                    } else if (isCellOpen(j + arenaScroll)) {
                        col = 0x0;
                    } else {
                        col = 0x959595;
                    }
                    // Rows are 15 pixels apart starting at y 83, so row 4 sits at y 143.
                    game.drawColorText(arenaTexts[tierCells[arenaTier][j + arenaScroll]][0], 39, 83 + j * 15, 20, col);
                    game.drawUiSprite(8, 109, 83 + j * 15, 20, 0x0);
                    drawDigits(2, cellCosts[tierCells[arenaTier][j + arenaScroll]], 124, 83 + j * 15, 20);
                }
                game.drawDpadIcon(0, 88, 83, 33);
                game.drawDpadIcon(1, 88, 158, 17);
                game.drawDpadIcon(2, 52, 56, 10);
                game.drawDpadIcon(3, 124, 56, 6);
                if (awaitingConfirm) {
                    game.drawFrameSprites(6, 19, 70);
                    switch (actionStage) {
                        default:
                            break;
                        case 0:
                        case 1:
                            game.drawTextLines(message, 88, 97, 17);
                            break;
                    }
                }
                break;
            case 1:
                textBox.draw();
                // In detail view, stage 0 adds a second line asking for confirmation under the
                // cost text.
                if (awaitingConfirm) {
                    game.drawFrameSprites(6, 19, 70);
                    switch (actionStage) {
                        default:
                            break;
                        case 0:
                            game.drawTextLines(message, 88, 82, 17);
                            game.drawTextLines("\u5f00\u59cb\u6311\u6218\u5417\uff1f", 88, 97, 17);
                            break;
                        case 1:
                            game.drawTextLines(message, 88, 97, 17);
                            break;
                    }
                }
                break;
        }
        game.drawLeftButton();
        game.drawRightButton();
    }


    /**
     * Sets the flag of the cell after the cursor's in the current tier and moves the cursor onto
     * it. newChallenge reports whether that happened.
     */
    public final void openNextCell() {
        newChallenge = false;
        // Stops at the last cell of the tier or when the next cell is already flagged; in either
        // case newChallenge stays false.
        if (arenaCursor + arenaScroll >= tierCells[arenaTier].length - 1 || isCellOpen(arenaCursor + arenaScroll + 1)) {
            return;
        }
        // The addition binds before the shift. Cell 7 gives 1 << 7 = 128, which the compound
        // assignment narrows to byte -128, so a tier holds at most eight flags.
        openCells[arenaTier] |= 1 << arenaCursor + arenaScroll + 1;
        newChallenge = true;
        // No wrap is needed: the early return keeps the target inside the tier, so the offset
        // reaches at most length - 5.
        if (++arenaCursor > 4) {
            arenaCursor = 4;
            arenaScroll++;
        }
    }


    /**
     * Draws the current frame of animation row 1 and advances it. Each entry holds a frame id and
     * how many calls it lasts before the next entry.
     */
    public final void drawContinueArrow(int index, int yPos) {
        game.drawFrames(game.uiImages, game.uiFrames, game.uiLayers[1][arrowFrame][0], 88, yPos);
        if (++arrowTick == game.uiLayers[1][arrowFrame][1]) {
            arrowTick = 0;
            if (++arrowFrame == game.uiLayers[1].length) {
                arrowFrame = 0;
            }
        }
    }


    private void showShopItemInfo(byte slotType) {
        // The box is cleared first, so a negative slotType leaves it empty.
        textBox.lines = null;
        if (slotType > -1) {
            textBox.setText(new StringBuffer().append(itemInfo[slotType][0]).append("\uff1a").append(itemInfo[slotType][1]).append(itemInfo[slotType][2]).toString(), 24, 136, 24, 151, 130, 30, -2, 1, 20);
        }
    }


    /**
     * Shows text for history entry index. Byte [0] chooses the category, and for weapons and armor
     * byte [1] is the slot index.
     */
    private void showSellInfo(int index) {
        byte[] current;
        String str = "";
        textBox.lines = null;
        // With no history or an index past the end, the box stays cleared.
        if (sellRows == null || index >= sellRows.length) {
            return;
        }
        switch (getCategory((current = sellRows[index])[0])) {
            default:
                break;
            case 0:
                str = new StringBuffer().append(itemInfo[current[0]][0]).append("\uff1a").append(itemInfo[current[0]][1]).toString();
                break;
            case 1:
                str = describeWeapon(weaponSlots[current[1]]);
                break;
            case 2:
                str = describeArmor(armorSlots[current[1]]);
                break;
        }
        // A category not handled above shows an empty string.
        textBox.setText(str, 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }


    /**
     * Key handling for equipping from the page list into the selected unit's slot. Confirm and
     * back both end with menuPage 2.
     */
    private void handleEquipChangeInput() {
        if (Input.isPressed(327712)) {
            if (equipCandidates == null) {
                menuPage = 2;
                return;
            }
            // equipSlot 0 edits the unit's weapons row; any other value edits armors row
            // equipSlot - 1.
            if (equipSlot != 0) {
                if (candidateCursor + candidateScroll >= equipCandidates.length) {
                    menuPage = 2;
                    return;
                }
                // An entry whose [0] is -1 is empty. Only a filled slot has bonuses to remove.
                if (game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1][0] > -1) {
                    // remove the old item's bonuses from the actor
                    BattleScene scene = game.battleScene;
                    byte member = partyMembers[equipRoleIndex];
                    int slot = equipSlot - 1;
                    for (int b = 0; b < armorAttrs.length; b++) {
                        switch (armorAttrs[b]) {
                            case 0:
                                scene.heroes[member].maxHp[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].maxHp[1] -= scene.armors[member][slot][b + 2];
                                // Lowering the maximum clamps current HP down to it, and the mana
                                // case does the same. Adding bonuses later never raises current
                                // values.
                                scene.heroes[member].hp[0] = scene.heroes[member].hp[0] > scene.heroes[member].maxHp[0] ? scene.heroes[member].maxHp[0] : scene.heroes[member].hp[0];
                                break;
                            case 1:
                                scene.heroes[member].maxMp[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].maxMp[1] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].mp[0] = scene.heroes[member].mp[0] > scene.heroes[member].maxMp[0] ? scene.heroes[member].maxMp[0] : scene.heroes[member].mp[0];
                                break;
                            case 2:
                                scene.heroes[member].attack[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].attack[1] -= scene.armors[member][slot][b + 2];
                                // The current-value copy is resynced from index 0 after each
                                // change.
                                scene.heroes[member].attackNow[0] = scene.heroes[member].attack[0];
                                break;
                            case 3:
                                scene.heroes[member].magicAttack[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].magicAttack[1] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].magicAttackNow[0] = scene.heroes[member].magicAttack[0];
                                break;
                            case 4:
                                scene.heroes[member].critical[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].critical[1] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].criticalNow[0] = scene.heroes[member].critical[0];
                                break;
                            case 5:
                                scene.heroes[member].defense[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].defense[1] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].defenseNow[0] = scene.heroes[member].defense[0];
                                break;
                            case 6:
                                scene.heroes[member].dodge[0] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].dodge[1] -= scene.armors[member][slot][b + 2];
                                scene.heroes[member].dodgeNow[0] = scene.heroes[member].dodge[0];
                                break;
                        }
                    }
                }
                // The swap copies element by element over the equipped row's length, so the page
                // row must be at least that long.
                for (int i = 0; i < game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1].length; i++) {
                    short tmp = game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1][i];
                    game.battleScene.armors[partyMembers[equipRoleIndex]][equipSlot - 1][i] = equipCandidates[candidateCursor + candidateScroll][i];
                    equipCandidates[candidateCursor + candidateScroll][i] = tmp;
                }
                // apply the new item's bonuses to the actor
                BattleScene scene = game.battleScene;
                byte member = partyMembers[equipRoleIndex];
                int slot = equipSlot - 1;
                for (int b = 0; b < armorAttrs.length; b++) {
                    switch (armorAttrs[b]) {
                        case 0:
                            scene.heroes[member].maxHp[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].maxHp[1] += scene.armors[member][slot][b + 2];
                            break;
                        case 1:
                            scene.heroes[member].maxMp[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].maxMp[1] += scene.armors[member][slot][b + 2];
                            break;
                        case 2:
                            scene.heroes[member].attack[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].attack[1] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].attackNow[0] = scene.heroes[member].attack[0];
                            break;
                        case 3:
                            scene.heroes[member].magicAttack[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].magicAttack[1] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].magicAttackNow[0] = scene.heroes[member].magicAttack[0];
                            break;
                        case 4:
                            scene.heroes[member].critical[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].critical[1] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].criticalNow[0] = scene.heroes[member].critical[0];
                            break;
                        case 5:
                            scene.heroes[member].defense[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].defense[1] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].defenseNow[0] = scene.heroes[member].defense[0];
                            break;
                        case 6:
                            scene.heroes[member].dodge[0] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].dodge[1] += scene.armors[member][slot][b + 2];
                            scene.heroes[member].dodgeNow[0] = scene.heroes[member].dodge[0];
                            break;
                    }
                }
                // If the page row received an empty slot, the owned count drops and the list is
                // compacted.
                if (equipCandidates[candidateCursor + candidateScroll][0] == -1) {
                    categoryCounts[2]--;
                    compactArmors();
                }
            } else {
                if (candidateCursor + candidateScroll >= equipCandidates.length) {
                    menuPage = 2;
                    return;
                }
                if (game.battleScene.weapons[partyMembers[equipRoleIndex]][0] > -1) {
                    // remove the old item's bonuses from the actor
                    BattleScene scene = game.battleScene;
                    byte member = partyMembers[equipRoleIndex];
                    // weaponAttrs has four rows, so partyMembers[equipRoleIndex] must be between 0 and 3 on
                    // this path.
                    byte[] attrs = weaponAttrs[partyMembers[equipRoleIndex]];
                    for (int b = 0; b < attrs.length; b++) {
                        switch (attrs[b]) {
                            case 0:
                                scene.heroes[member].maxHp[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].maxHp[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].hp[0] = scene.heroes[member].hp[0] > scene.heroes[member].maxHp[0] ? scene.heroes[member].maxHp[0] : scene.heroes[member].hp[0];
                                break;
                            case 1:
                                scene.heroes[member].maxMp[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].maxMp[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].mp[0] = scene.heroes[member].mp[0] > scene.heroes[member].maxMp[0] ? scene.heroes[member].maxMp[0] : scene.heroes[member].mp[0];
                                break;
                            case 2:
                                scene.heroes[member].attack[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].attack[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].attackNow[0] = scene.heroes[member].attack[0];
                                break;
                            case 3:
                                scene.heroes[member].magicAttack[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].magicAttack[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].magicAttackNow[0] = scene.heroes[member].magicAttack[0];
                                break;
                            case 4:
                                scene.heroes[member].critical[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].critical[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].criticalNow[0] = scene.heroes[member].critical[0];
                                break;
                            case 5:
                                scene.heroes[member].defense[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].defense[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].defenseNow[0] = scene.heroes[member].defense[0];
                                break;
                            case 6:
                                scene.heroes[member].dodge[0] -= scene.weapons[member][b + 1];
                                scene.heroes[member].dodge[1] -= scene.weapons[member][b + 1];
                                scene.heroes[member].dodgeNow[0] = scene.heroes[member].dodge[0];
                                break;
                        }
                    }
                }
                for (int i = 0; i < game.battleScene.weapons[partyMembers[equipRoleIndex]].length; i++) {
                    short tmp = game.battleScene.weapons[partyMembers[equipRoleIndex]][i];
                    game.battleScene.weapons[partyMembers[equipRoleIndex]][i] = equipCandidates[candidateCursor + candidateScroll][i];
                    equipCandidates[candidateCursor + candidateScroll][i] = tmp;
                }
                // apply the new item's bonuses to the actor
                BattleScene scene = game.battleScene;
                byte member = partyMembers[equipRoleIndex];
                byte[] attrs = weaponAttrs[partyMembers[equipRoleIndex]];
                for (int b = 0; b < attrs.length; b++) {
                    switch (attrs[b]) {
                        case 0:
                            scene.heroes[member].maxHp[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].maxHp[1] += scene.weapons[member][b + 1];
                            break;
                        case 1:
                            scene.heroes[member].maxMp[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].maxMp[1] += scene.weapons[member][b + 1];
                            break;
                        case 2:
                            scene.heroes[member].attack[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].attack[1] += scene.weapons[member][b + 1];
                            scene.heroes[member].attackNow[0] = scene.heroes[member].attack[0];
                            break;
                        case 3:
                            scene.heroes[member].magicAttack[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].magicAttack[1] += scene.weapons[member][b + 1];
                            scene.heroes[member].magicAttackNow[0] = scene.heroes[member].magicAttack[0];
                            break;
                        case 4:
                            scene.heroes[member].critical[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].critical[1] += scene.weapons[member][b + 1];
                            scene.heroes[member].criticalNow[0] = scene.heroes[member].critical[0];
                            break;
                        case 5:
                            scene.heroes[member].defense[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].defense[1] += scene.weapons[member][b + 1];
                            scene.heroes[member].defenseNow[0] = scene.heroes[member].defense[0];
                            break;
                        case 6:
                            scene.heroes[member].dodge[0] += scene.weapons[member][b + 1];
                            scene.heroes[member].dodge[1] += scene.weapons[member][b + 1];
                            scene.heroes[member].dodgeNow[0] = scene.heroes[member].dodge[0];
                            break;
                    }
                }
                if (equipCandidates[candidateCursor + candidateScroll][0] == -1) {
                    categoryCounts[1]--;
                    compactWeapons();
                }
            }
            menuPage = 2;
            return;
        } else if (Input.isPressed(16400)) {
            // Six page rows are visible; candidateCursor is the row and candidateScroll the scroll offset. Wrapping
            // to the end with 9 items gives offset 3 and row 5, which is item 8.
            if (--candidateCursor < 0) {
                candidateCursor = 0;
                candidateScroll--;
                byte len = 6;
                if (equipCandidates != null) {
                    // The length is at least 6, so with six or fewer items, or none, the offset
                    // stays 0.
                    len = (byte) (equipCandidates.length < 6 ? 6 : equipCandidates.length);
                }
                if (candidateScroll < 0) {
                    candidateCursor = 5;
                    candidateScroll = (byte) (len - 6);
                }
            }
            return;
        } else if (Input.isPressed(32832)) {
            if (++candidateCursor > 5) {
                candidateCursor = 5;
                candidateScroll++;
                byte len = 6;
                if (equipCandidates != null) {
                    len = (byte) (equipCandidates.length < 6 ? 6 : equipCandidates.length);
                }
                if (candidateScroll > len - 6) {
                    candidateScroll = 0;
                    candidateCursor = 0;
                }
            }
            return;
        } else if (!Input.isPressed(4100)) {
            if (!Input.isPressed(8448) && Input.isPressed(131072)) {
                menuPage = 2;
                return;
            }
            return;
        }
        return;
    }


        /**
         * Draws one weapon's name and four stats, coloured and annotated by comparison with
         * currentWeapon. weapon[0] packs itemId in its high byte and grade in its low byte, and
         * the four stats sit in weapon[1] to weapon[4].
         */
        private void drawWeaponStats(short[] weapon, short[] currentWeapon, int x, int y, int cellIndex, int width, int height) {
                if (weapon != null) {
            // For example, weapon[0] = 0x0C02 gives itemId 12 and grade 2, so the name uses
            // colorTable[5] and the stat labels come from weaponAttrs row 0.
            byte itemId = (byte)(weapon[0] >> 8),
                 grade = (byte)(weapon[0] & 0xFF);
            int statRow = 0;
            
            // Id bands of five map to weaponAttrs rows, for example 17 to row 1. Any id
            // outside 11 to 30 keeps row 0.
            if (itemId >= 11 && itemId <= 15) statRow = 0;
            else if (itemId >= 16 && itemId <= 20) statRow = 1;
            else if (itemId >= 21 && itemId <= 25) statRow = 2;
            else if (itemId >= 26 && itemId <= 30) statRow = 3;
            
            game.drawColorText(itemInfo[itemId][0], 88, 50, 17,
                game.colorTable[grade + 3]
            );
            
                        for (int i = 0; i < weaponAttrs[statRow].length; i++) {
                                final String name = attributeNames[weaponAttrs[statRow][i]] + ":";
                                game.drawColorText(name, 35, 65 + i * 15, 4 | 16, 0x000000);
                                final int valueX = 35 + (GameCanvas.textWidth(name) + 10);
                                int valueColor;
                                int diff;

                                // With nothing to compare against, every nonzero stat counts as a
                                // gain.
                                if (currentWeapon == null) {
                    diff = weapon[i + 1];
                    valueColor = (diff != 0) ? game.colorTable[4] : game.colorTable[0];
                } else {
                    diff = weapon[i + 1] - currentWeapon[i + 1];
                    valueColor = (diff < 0) ? game.colorTable[2] :
                        (diff > 0) ? game.colorTable[4] : game.colorTable[0];
                }

                // The absolute value is printed, and the difference follows it in brackets only
                // when it is nonzero.
                final String displayStr = String.valueOf(weapon[i + 1]);
                game.graphics.setColor(valueColor);
                game.graphics.drawString(displayStr, valueX, 65 + i * 15, 4 | 16);

                final int diffX = valueX + (GameCanvas.textWidth(displayStr) + 10);
                if (diff < 0) {
                    game.graphics.drawString("(" + diff + ")", diffX, 65 + i * 15, 4 | 16);
                } else if (diff > 0) {
                    game.graphics.drawString("(+" + diff + ")", diffX, 65 + i * 15, 4 | 16);
                }
            }
        }
    }


        /**
         * Draws one armor piece's name and seven stats. armor[0] packs itemId and grade, armor[1]
         * packs prefixRow and prefixCol, and the stats sit in armor[2] to armor[8] in
         * armorAttrs order.
         */
        private void drawArmorStats(short[] armor, short[] currentArmor, int x, int y, int cellIndex, int width, int height) {
                if (armor != null) {
            final byte itemId = (byte)(armor[0] >> 8),
                grade = (byte)(armor[0] & 0xFF),
                prefixRow = (byte)(armor[1] >> 8),
                prefixCol = (byte)(armor[1] & 0xFF);

            String armorName = itemInfo[itemId][0];
            // Only graded armor gets a grade prefix. prefixCol is 1-based here, so graded
            // armor must carry a prefixCol of at least 1.
            if (grade > 0) {
                armorName = gradePrefixes[prefixRow][prefixCol - 1] + armorName;
            }
            game.drawColorText(armorName, 88, 50, 17,
                game.colorTable[grade + 3]
            );

            for (int i = 0; i < armorAttrs.length; i++) {
                final String name = attributeNames[armorAttrs[i]] + ":";
                game.drawColorText(name, 35, 65 + i * 15, 4 | 16, 0x000000);

                final int valueX = 35 + (GameCanvas.textWidth(name) + 10);
                int valueColor;
                int diff;

                                if (currentArmor == null) {
                    diff = armor[i + 2];
                    valueColor = (diff != 0) ? game.colorTable[4] : game.colorTable[0];
                } else {
                    diff = armor[i + 2] - currentArmor[i + 2];
                    valueColor = (diff < 0) ? game.colorTable[2] : 
                        (diff > 0) ? game.colorTable[4] : game.colorTable[0];
                }

                final String displayStr = String.valueOf(armor[i + 2]);
                game.graphics.setColor(valueColor);
                game.graphics.drawString(displayStr, valueX, 65 + i * 15, 4 | 16);

                final int diffX = valueX + (GameCanvas.textWidth(displayStr) + 10);
                if (diff < 0) {
                    game.graphics.drawString("(" + diff + ")", diffX, 65 + i * 15, 4 | 16);
                } else if (diff > 0) {
                    game.graphics.drawString("(+" + diff + ")", diffX, 65 + i * 15, 4 | 16);
                }
            }
        }
    }


        /**
         * Draws at height y. Only a rise over baseVal is annotated,
         * and losses print nothing.
         */
        private void drawStatLine(int y, String name, int val, int baseVal) {
        int x = 44;
        String label = name + ":";
        game.drawColorText(label, x, y, 4 | 16, 0x000000);
        x += GameCanvas.textWidth(label) + 5;
        String valStr = String.valueOf(val);
        game.drawColorText(valStr, x, y, 4 | 16, 0x000000);
        x += GameCanvas.textWidth(valStr) + 5;
        int delta = val - baseVal;
        if (delta > 0) {
            game.drawColorText("(+" + delta + ")", x, y, 4 | 16, game.colorTable[4]);
        }
    }


    /**
     * Does nothing unless a message was queued by setting coinsShort. The flag is cleared first
     * so the dialog opens once per queued message.
     */
    private void offerSmsShop(int nextState) {
        if (coinsShort) {
            coinsShort = false;
            game.smsShop.saveReturnState();
            game.smsShop.enter(0, nextState);
        }
    }


    private boolean isSmsShopOpen() {
        return mainMission != 0;
    }


    /**
     * Phases 2 and 3 take no input because updateBoard drives them. Phase 0 picks a menu
     * entry, phase 1 browses the board and confirms a spin, and phase 4 answers the prompt shown
     * after a reward.
     */
    public final void handleBoardInput() {
        switch (boardState) {
            case 0:
                if (Input.isPressed(327712)) {
                    // The board cursor always starts on cell 2 after an entry is chosen.
                    boardCell = 2;
                    // cellRewards is the array held in levelRewards[boardLevel], not a copy, so the
                    // writes below change that table in place.
                    cellRewards = levelRewards[boardLevel];
                    // Roll the item of every reward cell from the chosen item, scaled by level.
                    for (int i = 0; i < rolledCells.length; i++) {
                        byte base;
                        byte rolled;
                        // Negative bases move down three times the level step and positive bases
                        // move up one step. With an rollSteps step of 1, base -5 becomes -8 and
                        // base 5 becomes 6. The byte cast wraps anything outside -128 to 127.
                        if ((base = baseItems[gearCursor][i]) < 0) {
                            rolled = (byte) (base - rollSteps[boardLevel][i] * 3);
                        } else {
                            rolled = (byte) (base + rollSteps[boardLevel][i]);
                        }
                        // The category comes from the chosen menu entry alone, so every breakpoint
                        // cell gets the same kind. Categories other than 1 and 2 leave those cells
                        // as levelRewards supplied them.
                        if (getCategory(gearIcons[gearCursor]) == 1) {
                            rewardKinds[rolledCells[i]] = 1;
                            cellRewards[rolledCells[i]] = createWeapon(rolled);
                        } else if (getCategory(gearIcons[gearCursor]) == 2) {
                            rewardKinds[rolledCells[i]] = 2;
                            cellRewards[rolledCells[i]] = createArmor(rolled);
                        }
                    }
                    showRewardText();
                    boardState = 1;
                } else if (Input.isPressed(4100)) {
                    // The menu is two columns of four, entries 0 to 3 and 4 to 7. This key moves
                    // back within the current column and stops at the column's first entry.
                    if (gearCursor < 4) {
                        // The pre-decrement runs before the test, so from 0 the value briefly
                        // becomes -1 and is then clamped back to 0.
                        gearCursor = (--gearCursor < 0) ? (byte) 0 : gearCursor;
                    } else {
                        gearCursor = (--gearCursor < 4) ? (byte) 4 : gearCursor;
                    }
                } else if (Input.isPressed(8448)) {
                    if (gearCursor < 4) {
                        gearCursor = (++gearCursor > 3) ? (byte) 3 : gearCursor;
                    } else {
                        gearCursor = (byte) ((++gearCursor > gearPositions.length - 1) ? gearPositions.length - 1 : gearCursor);
                    }
                } else if (Input.isPressed(16400)) {
                    // These two keys jump between columns by adding or subtracting 4, keeping the
                    // same row.
                    if (gearCursor > 3) {
                        gearCursor -= 4;
                    }
                } else if (Input.isPressed(32832)) {
                    if (gearCursor < 4) {
                        gearCursor += 4;
                    }
                } else if (Input.isPressed(131072)) {
                    game.setGameState(2);
                }
                break;
            case 1:
                if (Input.isPressed(327712)) {
                    // The first confirm only opens the prompt. The second acts on the choice made
                    // in that prompt.
                    if (awaitingConfirm) {
                        offerSmsShop(5);
                        switch (actionStage) {
                            case 0:
                                switch (game.dialogChoice) {
                                    case 0:
                                        // The price is indexed by boardLevel, so boardLevel must stay within
                                        // 0 to 4. rollSteps has the same five rows.
                                        if (coins < spinPrices[boardLevel]) {
                                            // awaitingConfirm stays true, so the next confirm
                                            // reaches actionStage 1 and closes this notice.
                                            // coinsShort makes that same press call
                                            // offerSmsShop first.
                                            coinsShort = true;
                                            message = "金币不足。";
                                            actionStage = 1;
                                            break;
                                        }
                                        addCoins(-spinPrices[boardLevel]);
                                        awaitingConfirm = false;
                                        // Every spin starts at a delay of 5 frames per cell and
                                        // runs at least 20 steps.
                                        spinDelay = 5;
                                        spinSteps = 0;
                                        spinTotal = (byte) (20 + RandomUtil.random(30));
                                        boardState = 2;
                                        break;
                                    case 1:
                                        awaitingConfirm = false;
                                        break;
                                }
                                break;
                            case 1:
                                awaitingConfirm = false;
                                break;
                        }
                    } else {
                        awaitingConfirm = true;
                        actionStage = 0;
                        // The prompt opens on choice 1, the branch that closes without spending
                        // coins.
                        game.dialogChoice = 1;
                        message = "花费金币" + spinPrices[boardLevel];
                    }
                } else if (Input.isPressed(4100)) {
                    if (!awaitingConfirm) {
                        // Cells wrap around the 16-cell ring in both directions.
                        boardCell = (byte) ((--boardCell < 0) ? boardCoords.length - 1 : boardCell);
                        showRewardText();
                    }
                } else if (Input.isPressed(8448)) {
                    if (!awaitingConfirm) {
                        boardCell = (++boardCell > boardCoords.length - 1) ? (byte) 0 : boardCell;
                        showRewardText();
                    }
                } else if (Input.isPressed(16400)) {
                    // While a prompt is open, left and right toggle the choice instead of moving
                    // the cursor.
                    if (awaitingConfirm) {
                        game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
                    } else {
                        boardCell = (byte) ((--boardCell < 0) ? boardCoords.length - 1 : boardCell);
                        showRewardText();
                    }
                } else if (Input.isPressed(32832)) {
                    if (awaitingConfirm) {
                        game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
                    } else {
                        boardCell = (++boardCell > boardCoords.length - 1) ? (byte) 0 : boardCell;
                        showRewardText();
                    }
                } else if (Input.isPressed(131072)) {
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                    } else {
                        boardState = 0;
                    }
                }
                break;
            case 4:
                if (Input.isPressed(327712)) {
                    if (awaitingConfirm) {
                        switch (game.dialogChoice) {
                            case 0:
                                openPage(3);
                                bagFocus = 1;
                                // fullKind is handed to bagTab and then reset to 0, so it is
                                // used only once.
                                bagTab = fullKind;
                                bagReturn = 5;
                                awaitingConfirm = false;
                                fullKind = 0;

                                                                switch (bagTab) {
                                    // Slots are laid out four per row, so the index is gridScroll
                                    // * 4 + gridCursor. For example, gridScroll 2 and gridCursor 1 give
                                    // slot 9.
                                    case 0: showItemDetail(itemSlots[(gridScroll << 2) + gridCursor][0]); break;
                                    case 1: showWeaponDetail(weaponSlots[(gridScroll << 2) + gridCursor]); break;
                                    case 2: showArmorDetail(armorSlots[(gridScroll << 2) + gridCursor]); break;
                                }
                                game.setGameState(12);
                                break;
                            case 1:
                                awaitingConfirm = false;
                                break;
                        }
                    }
                } else if (Input.isPressed(16400)) {
                    game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
                } else if (Input.isPressed(32832)) {
                    game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
                } else if (Input.isPressed(131072) && awaitingConfirm) {
                    awaitingConfirm = false;
                }
                break;
        }
    }


    /**
     * Phase 2 spins the cursor around the ring, phase 3 flies the won cell to the centre, and
     * phase 4 plays the reward display and its message sequence.
     */
    public final void updateBoard() {
        switch (boardState) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // Once the spin ends, the final cell is held for 5 ticks before it starts to fly.
                if (countdown > 0) {
                    if (--countdown == 0) {
                    final byte actualTimer = boardCell;
                        flySteps = 4;
                        markerX = (short)(30 + boardCoords[actualTimer][0] * 25);
                        markerY = (short)(20 + boardCoords[actualTimer][1] * 25);
                        targetX = 80;
                        targetY = 70;
                        // Integer division can leave a remainder, which the snap to the target at
                        // the end absorbs. From cell 0 the marker starts at (30,20) and steps by
                        // 12 in each axis, reaching (78,68) after four steps, then snaps to
                        // (80,70).
                        stepX = (short)((targetX - markerX) / flySteps);
                        stepY = (short)((targetY - markerY) / flySteps);
                        boardState = 3;
                    }
                } else if (++spinTicks == spinDelay) {
                    spinTicks = 0;
                    spinSteps++;
                    boardCell = (++boardCell > boardCoords.length - 1) ? (byte) 0 : boardCell;
                    if (spinSteps == spinTotal) {
                        countdown = 5;
                    }

                    // Speed up at the start of the spin and slow down near its end.
                    if (spinSteps < 5) {
                        delayStep = -1;
                    } else if (spinSteps > spinTotal - 5) {
                        delayStep = 1;
                    } else {
                        delayStep = 0;
                    }
                    // With spinTotal 20, the delay falls 5→1 over steps 1 to 4 and rises back to 6
                    // over steps 16 to 20.
                    spinDelay += delayStep;
                    showRewardText();
                }
                break;
            case 3:
                if (countdown > 0) {
                    if (--countdown == 0) {
                        // The marker drops one cell height to below the centre before the reward
                        // phase begins.
                        markerY += 25;
                        boardState = 4;
                        countdown = 5;
                        applyReward(0);

                        // Kind 0 slides a single item leftward from the right edge at 10 pixels
                        // per frame. Kinds 1 and 2 raise a row of items, spaced 22 pixels apart,
                        // from the bottom edge at random speeds.
                        switch (animKinds[boardCell]) {
                            case 0:
                                rewardSprites[0][0] = 176;
                                rewardSprites[0][1] = 50;
                                rewardSprites[0][2] = 10;
                                rewardAnimState[0][0] = 0;
                                rewardAnimState[0][1] = 0;
                                rewardAnimState[0][2] = 0;
                                break;
                            case 1:
                                for (int i = 0; i < rewardAnimState.length; i++) {
                                    rewardSprites[i][0] = (short)(11 + i * 22);
                                    rewardSprites[i][1] = 208;
                                    rewardSprites[i][2] = (short)RandomUtil.random(10, 20);
                                    rewardAnimState[i][0] = 1;
                                    rewardAnimState[i][1] = 0;
                                    rewardAnimState[i][2] = 0;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < rewardAnimState.length; i++) {
                                    rewardSprites[i][0] = (short)(11 + i * 22);
                                    rewardSprites[i][1] = 208;
                                    rewardSprites[i][2] = (short)RandomUtil.random(10, 20);
                                    rewardAnimState[i][0] = 2;
                                    rewardAnimState[i][1] = 0;
                                    rewardAnimState[i][2] = 0;
                                }
                                break;
                        }
                    }
                } else if (flySteps > 0) {
                    flySteps--;
                    markerX += stepX;
                    markerY += stepY;
                } else if (flySteps == 0) {
                    markerX = targetX;
                    markerY = targetY;
                    countdown = 5;
                }
                break;
            case 4:
                // The sequence pauses while a prompt is open. Countdown values 3, 2 and 1 each
                // step down once per tick, and 0 returns to the board.
                if (!awaitingConfirm) {
                    switch (countdown) {
                        case 0:
                            boardState = 1;
                            return;
                        case 1:
                            openPage(5);
                            game.setGameState(12);
                            saveState = 1;
                            saveReturn = 2;
                            countdown--;
                            break;
                        case 2:
                            countdown--;
                            showResultMessage(1);
                            return;
                        case 3:
                            countdown--;
                            showResultMessage(0);
                            return;
                        case 4:
                            applyReward(1);
                            break;
                    }
                }
                break;
        }
    }


    /**
     * Everything is drawn for a 176 by 208 screen.
     */
    public final void drawBoardPage() {
        game.fillScreenRect(0xF2FECF, 0, 0, 176, 208);
                final int uiY = 208 - 20;
        game.fillScreenRect(0xC4EC8B, 0, uiY, 176, 20);
        game.fillScreenRect(0x6B8957, 0, uiY - 1, 176, 1);
        game.fillScreenRect(0xC4EC8B, 0, uiY - 3, 176, 2);

        switch (boardState) {
            case 0:
                for (int i = 0; i < gearPositions.length; i++) {
                    if (i == gearCursor) {
                        game.drawUiSprite(13, 20 + gearPositions[i][0] * 80, 20 + gearPositions[i][1] * 30, 4 | 16, 0);
                    } else {
                        game.drawUiSprite(14, 20 + gearPositions[i][0] * 80, 20 + gearPositions[i][1] * 30, 4 | 16, 0);
                    }
                    // The icon id is the entry's base plus the level. For example, entry 0 at
                    // level 2 shows icon 13.
                    if (getCategory(((byte) (gearIcons[i] + boardLevel))) == 1) {
                        drawIconPlain(gearIcons[i] + boardLevel, 20 + gearPositions[i][0] * 80, 20 + gearPositions[i][1] * 30);
                    } else if (getCategory(((byte) (gearIcons[i] + boardLevel))) == 2) {
                        drawIconSmall(gearIcons[i] + boardLevel, 20 + gearPositions[i][0] * 80, 20 + gearPositions[i][1] * 30);
                    }
                    game.drawColorText(gearNames[i], 20 + gearPositions[i][0] * 80 + 30, 20 + gearPositions[i][1] * 30, 4 | 16, 0);
                }
                game.drawLeftButtonAt(2, 204);
                game.drawRightButtonAt(174, 204);
                break;
            case 1:
                drawBoardCoins();
                drawBoard();
                textBox.draw();
                game.drawLeftButtonAt(2, 204);
                game.drawRightButtonAt(174, 204);
                if (awaitingConfirm) {
                    switch (actionStage) {
                        case 0:
                            game.drawConfirmDialog();
                            game.drawColorText(message, 88, 75, 17, 0x000000);
                            game.drawColorText("确定开始吗？", 88, 90, 17, 0x000000);
                            break;
                        case 1:
                            game.drawFrameSprites(6, 40, 100);
                            drawContinueArrow(88, 200);
                            game.drawColorText(message, 88, 80, 17, 0x000000);
                            break;
                    }
                }
                break;
            case 2:
                drawBoardCoins();
                drawBoard();
                textBox.draw();
                break;
            case 3:
                drawBoardCoins();
                drawBoard();
                textBox.draw();
                game.drawUiSprite(14, markerX, markerY, 4 | 16, 0);
                drawCellReward(boardCell, markerX, markerY);
                break;
            case 4:
                // The corner decorations alternate between two images on odd and even ticks. Each
                // corner uses its own anchor and transform 0 to 3.
                int frame = (game.frameCounter % 2);
                game.drawSprite(luckyImages[frame], 0, 0, 4 | 16, 0);
                game.drawSprite(luckyImages[frame], 0, 208, 4 | 32, 1);
                game.drawSprite(luckyImages[frame], 176, 0, 8 | 16, 2);
                game.drawSprite(luckyImages[frame], 176, 208, 8 | 32, 3);

                switch (animKinds[boardCell]) {
                    case 0:
                        drawIconPlain(luckyAnims[rewardAnimState[0][0]][rewardAnimState[0][1]][0], rewardSprites[0][0], rewardSprites[0][1]);
                        advanceRewardAnim(0);
                        // Once it has moved 150 pixels past the left edge, the sliding item
                        // re-enters from the right.
                        rewardSprites[0][0] -= rewardSprites[0][2];
                        if (rewardSprites[0][0] < -(150)) {
                            rewardSprites[0][0] = 176;
                        }
                        break;
                    case 1:
                        for (int i = 0; i < rewardAnimState.length; i++) {
                            drawIconPlain(luckyAnims[rewardAnimState[i][0]][rewardAnimState[i][1]][0], rewardSprites[i][0], rewardSprites[i][1]);
                            advanceRewardAnim(i);
                            rewardSprites[i][1] -= rewardSprites[i][2];
                            // A risen item re-enters from the bottom with a freshly drawn speed.
                            if (rewardSprites[i][1] < -(60)) {
                                rewardSprites[i][1] = 208;
                                rewardSprites[i][2] = (short)RandomUtil.random(10, 20);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < rewardAnimState.length; i++) {
                            drawIconPlain(luckyAnims[rewardAnimState[i][0]][rewardAnimState[i][1]][0], rewardSprites[i][0], rewardSprites[i][1]);
                            advanceRewardAnim(i);
                            rewardSprites[i][1] -= rewardSprites[i][2];
                            if (rewardSprites[i][1] < -(60)) {
                                rewardSprites[i][1] = 208;
                                rewardSprites[i][2] = (short)RandomUtil.random(10, 20);
                            }
                        }
                        break;
                }
                game.drawUiSprite(14, markerX, markerY, 4 | 16, 0);
                drawCellReward(boardCell, markerX, markerY);
                if (awaitingConfirm) {
                    game.drawConfirmDialog();
                    game.drawColorText(message, 88, 75, 17, 0x000000);
                    game.drawColorText("现在清理吗？", 88, 90, 17, 0x000000);
                }
                break;
        }
    }


    private void drawBoardCoins() {
        int headerY = 208 - 55;
        game.fillScreenRect(0x6B8957, 0, headerY, 176, 1);
        game.fillScreenRect(0xC4EC8B, 0, headerY - 2, 176, 2);
        game.drawUiSprite(8, 70, 10, 4 | 32, 0);
        // Icon 8 sits beside the coins counter, the same icon used for kind 3 cells.
        drawDigits(2, coins, 85, 10, 4 | 32);
    }


        /**
         * rewardKinds selects the rendering. Kind 0 uses two shorts of data, kinds 1 and 2 read an
         * item id from the high byte, and kind 3 reuses header icon 8.
         */
        private void drawCellReward(int cell, int x, int y) {
                switch (rewardKinds[cell]) {
            case 0:
                drawIconFramed(cellRewards[cell][0], cellRewards[cell][1], x, y);
                break;
            case 1:
                drawIconPlain((byte) (cellRewards[cell][0] >> 8), x, y);
                break;
            case 2:
                drawIconSmall((byte) (cellRewards[cell][0] >> 8), x, y);
                break;
            case 3:
                game.drawUiSprite(8, x + 3, y + 4, 4 | 16, 0);
                break;
        }
    }


    /* ====================== Board drawing ====================== */

    private void drawBoard() {
        // The 16 cells run clockwise round the edge of a 5x5 grid with 25-pixel spacing from (30,
        // 20); cell 8 at (4, 4) lands at (130, 120). boardCell is used as an index here and into
        // rewardKinds, cellRewards and animKinds, so all of them need one entry per cell.
        for (int coord = 0; coord < this.boardCoords.length; coord++) {
            if (coord == this.boardCell) {
                this.game.drawUiSprite(13, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25, 20, 0);
            } else {
                this.game.drawUiSprite(14, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25, 20, 0);
            }
            this.drawCellReward(coord, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25);
        }
    }


    /* ====================== Reward display ====================== */

    private void showRewardText() {
        // Old lines are cleared so setText starts from a fresh layout.
        this.textBox.lines = null;
        String text = "";
        switch (this.rewardKinds[this.boardCell]) {
            case 0:
                // For this kind, cellRewards[cell][0] is an itemInfo row and [1] is a count.
                text = new StringBuffer().append(this.itemInfo[this.cellRewards[this.boardCell][0]][0])
                        .append("\uff1a").append(this.itemInfo[this.cellRewards[this.boardCell][0]][1]).toString();
                break;
            case 1:
                text = this.describeWeapon(this.cellRewards[this.boardCell]);
                break;
            case 2:
                text = this.describeArmor(this.cellRewards[this.boardCell]);
                break;
            case 3:  // gold
                text = new StringBuffer().append("\u91d1\u5e01\uff1a").append(this.cellRewards[this.boardCell][1])
                        .append("\u3002").toString();
                break;
        }
        this.textBox.setText(text, 5, 154, 5, 169, 166, 30, -2, 1, 20);
    }


    /* ====================== Reward processing ====================== */

    private void applyReward(int retry) {
        // All four flags are cleared before the reward call, so only flags raised during this call
        // are counted and no stale success is reported.
        this.rewardGranted = false;
        this.itemBagFull = false;
        this.weaponBagFull = false;
        this.armorBagFull = false;
        switch (this.rewardKinds[this.boardCell]) {
            case 0:
                this.addItem ((byte) this.cellRewards[this.boardCell][0], (byte) this.cellRewards[this.boardCell][1]);
                break;
            case 1:
                this.addWeapon(this.cellRewards[this.boardCell]);
                break;
            case 2:
                this.addArmor(this.cellRewards[this.boardCell]);
                break;
            case 3:  // gold
                this.addCoins(this.cellRewards[this.boardCell][1]);
                break;
        }

        // On a retry, a full bag costs one point and is dropped without a prompt. On the
        // first try, it opens a confirmation with fullKind 0, 1 or 2 and also costs one point.
        // Only the first full bag in check order is reported.
        if (retry != 0) {
            this.countdown--;
            if (this.itemBagFull) {
                this.itemBagFull = false;
                return;
            }
            if (this.weaponBagFull) {
                this.weaponBagFull = false;
                return;
            }
            if (this.armorBagFull) {
                this.armorBagFull = false;
                return;
            }
        } else {
            if (this.itemBagFull) {
                this.itemBagFull = false;
                this.awaitingConfirm = true;
                this.fullKind = 0;
                this.game.dialogChoice = 0;
                this.message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.countdown--;
                return;
            }
            if (this.weaponBagFull) {
                this.weaponBagFull = false;
                this.awaitingConfirm = true;
                this.fullKind = 1;
                this.game.dialogChoice = 0;
                this.message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.countdown--;
                return;
            }
            if (this.armorBagFull) {
                this.armorBagFull = false;
                this.awaitingConfirm = true;
                this.fullKind = 2;
                this.game.dialogChoice = 0;
                this.message = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.countdown--;
                return;
            }
            // A first-try reward that fits costs two points, unlike a retry.
            this.countdown -= 2;
        }
        // rewardGranted is set only when no full flag was raised; showResultMessage reads it to pick
        // the success text.
        this.rewardGranted = true;
    }


    private void showResultMessage(int kind) {
        String text = "\u89c2\u97f3\uff1a";
        if (kind == 0) {
            if (this.rewardGranted) {
                String lines = new StringBuffer().append(text).append("\u606d\u559c\u83b7\u5f97\uff1a").toString();
                switch (this.rewardKinds[this.boardCell]) {
                    case 0:
                        lines = new StringBuffer().append(lines)
                                .append(this.itemInfo[this.cellRewards[this.boardCell][0]][0])
                                .append("x").append(this.cellRewards[this.boardCell][1]).toString();
                        break;
                    case 1:
                        // The short holds two bytes: 0x0203 gives hi 2 and lo 3. The low byte is
                        // cast with sign, so 0x00FF gives lo -1.
                        byte weaponId = (byte)(this.cellRewards[this.boardCell][0] >> 8);
                        byte weaponGrade = (byte) this.cellRewards[this.boardCell][0];
                        lines = new StringBuffer().append(lines).append(this.formatWeaponName(weaponId, weaponGrade)).toString();
                        break;
                    case 2:
                        byte armorId = (byte)(this.cellRewards[this.boardCell][0] >> 8);
                        byte armorGrade = (byte) this.cellRewards[this.boardCell][0];
                        byte prefixRow = (byte)(this.cellRewards[this.boardCell][1] >> 8);
                        byte prefixCol = (byte) this.cellRewards[this.boardCell][1];
                        lines = new StringBuffer().append(lines).append(this.formatArmorName(armorId, armorGrade, prefixRow, prefixCol)).toString();
                        break;
                    case 3:  // gold
                        lines = new StringBuffer().append(lines).append("\u91d1\u5e01x").append(this.cellRewards[this.boardCell][1]).toString();
                        break;
                }
                text = new StringBuffer().append(lines).append("\u3002").toString();
            } else {
                text = new StringBuffer().append(text)
                        .append("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1\u3002").toString();
                // A failed reward costs one more point here, on top of the point taken in
                // applyReward.
                this.countdown--;
            }
        } else if (kind == 1) {
            String[] hintTexts = {
                "\u5443\u2026\u2026\u4f60\u7684\u8fd0\u6c14\u592a\u5dee\u5566\uff0c\u8fd8\u4e0d\u5982\u732a\u516b\u6212\u90a3\u4e2a\u732a\u5934\u5462\uff01",
                "\u60a8\u7684\u8fd0\u6c14\u8fd8\u4e0d\u9519\u54e6\uff0c\u518d\u63a5\u518d\u5389\u5427~",
                "\u60a8\u7684\u8fd0\u6c14\u771f\u662f\u592a\u597d\u5566\uff0c\u662f\u5403\u4e86\u5929\u5bab\u7684\u5e78\u8fd0\u87e0\u6843\u561b\uff1f"
            };
            // animKinds values index this array, so they must stay within 0 to 2.
            text = new StringBuffer().append(text).append(hintTexts[this.animKinds[this.boardCell]]).toString();
        }
        this.loadDialogue(text);
        this.game.setGameState(11);
    }


    /* ====================== Sprite / animation helpers ====================== */

    private void drawLuckyFrame(byte frame, int screenX, int screenY) {
        // Each segment row gives an image index at [0]; entries [1] to [3] are passed through to
        // drawSnapshot, and all segments are drawn at the same screen position.
        for (int seg = 0; seg < this.luckyFrames[frame].length; seg++) {
            short imgIdx = this.luckyFrames[frame][seg][0];
            this.game.drawSnapshot(this.luckyImages[imgIdx], this.luckyFrames[frame][seg][2], this.luckyFrames[frame][seg][3], 20, this.luckyFrames[frame][seg][1], screenX, screenY, 1);
        }
    }


    // Advances the tick; when it reaches the frame's duration, moves to the next frame and wraps around
    private void advanceRewardAnim(int idx) {
        this.rewardAnimState[idx][2]++;
        if ((this.rewardAnimState[idx][2]) == this.luckyAnims[this.rewardAnimState[idx][0]][this.rewardAnimState[idx][1]][1]) {
            this.rewardAnimState[idx][2] = 0;
            this.rewardAnimState[idx][1]++;
            if ((this.rewardAnimState[idx][1]) == this.luckyAnims[this.rewardAnimState[idx][0]].length) {
                this.rewardAnimState[idx][1] = 0;
            }
        }
    }

    /**
     * Leaves a bag that the lucky board opened because the reward did not fit: board phase 4
     * resumes at its grant step, which tries the reward again.
     */
    private void closeBag() {
        countdown = 4;
    }
}
