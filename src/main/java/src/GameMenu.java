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
     * [slot][0] is the item id, with -1 for an empty slot. [slot][1] is passed to changeDropCount.
     * One row per bag slot. Byte 0 is an item id, and any negative value marks the slot empty. On
     * load, byte 1 is added to totals for that id.
     * A negative ID marks an empty slot, and the sale list skips those.
     */
    byte[][] itemIds;
    /**
     * One row per slot. A negative first short marks the slot empty, and its high byte is the icon
     * id drawn in the grid.
     * A negative first value marks an empty slot.
     */
    private short[][] weaponSlots;
    // ---------- Data ----------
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
     * addScore keeps this between 0 and 99,999,999. It is stored as one int in block 9.
     * Compared against a cell's cost before a challenge starts; starts at 500.
     */
    private int coins = 500;
    /**
     * Number of item slots addItem searches; it must not exceed the 24 rows resetSlots allocates.
     * 24 slots are 6 rows of 4, of which 3 rows are visible at once.
     */
    private byte iconY = 24;
    /**
     * Number of weapon rows addEquip searches; it must not exceed the 24 rows resetSlots
     * allocates.
     */
    // ---------- Tables ----------
    byte fontSize = 24;
    /**
     * Number of armor rows addBagItem searches; it must not exceed the 24 rows resetSlots
     * allocates.
     */
    private byte bagCapacity = 24;
    /**
     * Number of challenge tiers reachable; flagC stays between 0 and mode - 1, so with 1 only tier
     * 0 can be picked.
     */
    byte mode = 1;
    /**
     * Its length fixes how many bytes loadConfig reads from block 7 after the two mode bytes.
     * One bitmask per tier. advanceToFreeCell sets bit n for cell n of that tier, and the starting
     * value 1 has only bit 0 set.
     */
    private byte[] flags2 = {1, 1, 1, 1};
    /**
     * Indexed by tier and shown after the reward text, so it must have an entry for every tier
     * below mode.
     */
    private byte[] dropWeights = {20, 30, 40, 50};
    private String[] bodyPartNames = {"武", "头", "身", "腿", "脚"};
    final String[] challengeNames = {"初级挑战", "中级挑战", "高级挑战", "究级挑战"};
    private String[][] itemNames;
    /**
     * Row r holds the eight consecutive indices r*8 to r*8+7, so row 4 ends at 39.
     * Each row lists the cell ids of one tier, eight per tier, and every per-cell table is indexed
     * by these ids.
     */
    byte[][] cellIndices = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    /**
     * Coin cost per cell id, read for both the displayed price and the deduction. With 32 entries,
     * only ids 0 to 31 have a cost.
     */
    private short[] expThresholds = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900,
            900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    final byte[][] tierSlots = {{0, 1, 5}, {0, 1, 2, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 4, 5}};
    final byte[][] comboPairs = {{12, 12}, {12, 16}, {12, 1}, {16, 16}, {2, 1}, {12, 2}, {2, 16}, {16, 1}, {13, 16}, {13, 1},
            {12, 13}, {2, 12}, {3, 1}, {2, 13}, {16, 3}, {13, 3}, {2, 3}, {14, 1}, {14, 13}, {14, 16}, {14, 12},
            {14, 2}, {14, 3}, {14, 14}, {15, 1}, {15, 3}, {15, 12}, {15, 16}, {15, 14}, {15, 2}, {15, 13}, {15, 15}};
    final byte[][] pairWeights = {{2, 2}, {2, 1}, {2, 1}, {1, 1}, {2, 1}, {2, 1}, {2, 1}, {1, 2}, {1, 1}, {1, 2}, {3, 1},
            {2, 3}, {2, 2}, {2, 1}, {2, 2}, {1, 2}, {3, 2}, {1, 3}, {1, 1}, {1, 2}, {1, 3}, {1, 3}, {1, 3}, {1, 1},
            {1, 3}, {1, 3}, {1, 4}, {1, 3}, {1, 2}, {1, 3}, {1, 2}, {1, 2}};
    final byte[][] attributeTable = {{33, 10, -67, 25, -68, 35, -69, 30}, {38, 10, -82, 25, -83, 35, -84, 30},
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
    private short[] costs = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    /**
     * Item code given on finishing, once for each count in frequencies. Mission 0 gives 200
     * experience and five of code 0.
     */
    private byte[] effectCodes = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private short[] frequencies = {5, 1, 5, 5, 1, 5, 5, 1, 1, 5, 1, 1, 5};
    private short[] priceTable = {50, 100, 150, 50, 100, 150, 100, 250, 250, 100, 100, 50, 100, 150, 250, 500, 50, 100, 150,
            250, 500, 50, 100, 150, 250, 500, 50, 100, 150, 250, 500, 30, 60, 90, 150, 300, 30, 60, 90, 150, 300, 30,
            60, 90, 150, 300, 30, 60, 90, 150, 300};
    private byte[][] stageEnemyIds = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 16, 31, 36, 41, 46}, {12, 17, 22, 32, 37, 42, 47},
            {12, 17, 32, 37, 42, 47}, {13, 18, 23, 28, 33, 38, 43, 48}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}};
    private short[][] enemyHp = {{50, 100, 150, 50, 100, 150, 200, 500, 500, 200, 200}, {100, 100, 60, 60, 60, 60},
            {200, 200, 200, 120, 120, 120, 120}, {200, 200, 120, 120, 120, 120},
            {300, 300, 300, 300, 180, 180, 180, 180}, {100, 200, 300, 100, 200, 300, 400, 1000, 1000, 400, 400}};
    private byte[] damageSteps = {1, 6, 7, 10};
    private byte[] frameIds = {1, 69, 70, 71, 72};
    private byte[] indexTableB = {1, 6, 75, 76, 77, 78, 79};
    private byte[] actionIds = {80, 18, 81, 12};
    private byte[] confirmIcons = {82, 83};
    private byte[] effectIds = {86, 84, 85};
    private String[] useDropLabels = {"使用", "丢弃"};
    private String[] equipDropLabels = {"装备", "丢弃"};
    private String[] shopLabels = {"购买", "出售", "离开"};
    // ---------- Text strings ----------
    String[][] attrNames;
    /**
     * Indexed by the values in weaponAttrs and armorAttrs, which range over 0..6.
     */
    private String[] attributeNames = {"生命", "法力", "物攻", "法攻", "暴击", "防御", "闪避"};
    /**
     * One row per weapon group. A row lists the attributeNames indices that label item[1] to item[4]
     * of a weapon, in that order; row 0 reads item[1] as index 2 and item[4] as index 6.
     * One row per unit; row r names which stat each of growth[r][1..4] feeds. For unit 0, {2, 1,
     * 4, 6} sends [1] to attack, [2] to maxMp, [3] to speed and [4] to luck.
     * Indices into attributeNames, one row per weapon quality band.
     */
    // 各角色武器的属性下标
    private byte[][] attrSlots = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Bonus position b of an armor (item[b + 2]) is labelled attributeNames[bonusAttrIndex[b]], so
     * position 0 shows index 5 and position 6 shows index 6.
     * Stat target for levelGrowth entries [2..8] in order, so [2] feeds magic (5), [3] maxHp (0)
     * and [8] luck (6).
     */
    // 防具的属性下标
    private byte[] bonusAttrIndex = {5, 0, 1, 2, 3, 4, 6};
    private String[][] skillNames = {{"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"天蓬", "金蝉", "大圣", "卷帘", "青龙", "白虎"}};
    short[][][] bitmapFrames;
    /**
     * Indexed by group, then stat, then low/high pair by tier.
     */
    short[][][] bonusRanges;
    private TextBox textBox;
    private boolean bagFullFlag;
    private boolean equipFull;
    private boolean armorBagFullFlag;
    String[] stateNames;
    byte menuIndex2;
    byte subIndex;
    String[] descriptions;
    String statusText;
    byte lineIndex;
    byte colIndex;
    byte charTotal;
    byte charCount;
    boolean dialogueActive;
    private String[] itemNames2;
    private String[][] missionTexts;
    private String[][] detailTexts;
    byte[][] levelMatrix;
    byte extra = 0;
    /**
     * Tracked mission ids; -1 marks a free slot.
     */
    private byte[] candidates;
    /**
     * Progress count per mission id, capped at the mission's target.
     */
    private byte[] header;
    byte[][] npcTable1;
    /**
     * Status per mission id: 1 in progress, 2 target reached, 3 finished.
     */
    byte[] buffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte nextState;
    private byte stage;
    private byte boxY;
    private byte bootsLevel;
    private byte columnIndex;
    private byte frame;
    private String[] visibleNames;
    // ---------- Menu navigation ----------
    private byte[] abilityValues;
    private byte attackLevel;
    private byte activeSlot;
    private byte overflowSlot;
    byte flagA;
    byte categoryIndex;
    byte energy;
    byte counterA;
    private byte charIndex;
    private byte slotIndex;
    private byte bagIndex;
    private byte kindB;
    private byte reserveP;
    private byte confirmFlag;
    private byte extraB;
    byte detailMode;
    private byte[] buffer2;
    private String[] subNames;
    private byte activeTab;
    private byte focusState;
    byte actionMode;
    /**
     * Two uses. In the bag action popup it indexes costList. After collectRewards it records which
     * bag overflowed (0 items, 1 weapons, 2 armor) and then becomes activeTab when the player
     * opens that bag.
     */
    private byte fullKind;
    /**
     * Item popup stages: 0 choose action, 5 choose party target, 1 confirm use, 6 use failed, 2
     * result message, 3 choose drop count, 4 confirm drop. Weapon and armor popups use only 0, 4
     * and 2.
     */
    private byte actionStage;
    private byte[] costList;
    boolean awaitingConfirm;
    private short baseX;
    private short screenY;
    private String message;
    private byte cursorX;
    private byte cursorY;
    private byte confirmIndex;
    private byte commandIndex;
    private byte commandPage;
    byte counterC;
    private byte[] buffer3;
    /**
     * Starts at 1 because partner selection never uses index 0.
     */
    private byte focusIndex = 1;
    private byte equippedIndex;
    private byte nextStep;
    private byte actionChoice;
    private byte comboCount;
    private byte resetC;
    private String[] encodedEntries;
    int[] cursorPair = {0, 0};
    int[] dropCounts = {0, 0};
    byte hitCount;
    byte missCount;
    byte[] colorIndices = new byte[4];
    /**
     * Four heroes by two entries each. These and colorIndices are filled only by copyLevelData.
     */
    private short[][] hpValues = new short[4][2];
    private short[][] hoverTiles = new short[4][2];
    private short[][] dodgeValues = new short[4][2];
    private short[][] defenseValues = new short[4][2];
    private short[][] physAttackValues = new short[4][2];
    private short[][] altTiles = new short[4][2];
    private short[][] critValues = new short[4][2];
    /**
     * These three lists stay null until the first append, and null means nothing is queued.
     */
    byte[] animFrames;
    byte frameIndex;
    byte[] flags;
    String[][] helpLines;
    /**
     * Skill ids (rows of helpLines) per party member id, so buildSkillList only accepts member ids 0
     * to 3.
     */
    final byte[][] layoutRows = {{0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}};
    byte[][] enemyGroups;
    short[][] levelDamage;
    short[][] pendingDeltaEntries;
    private Image[] images2;
    private short[][] frameRects;
    private short[][][] animRects;
    private Image[] altImages;
    private short[][] hitBoxes;
    private short[][][] hitRegions;
    byte useResult;
    private String[] enemyNames;
    private byte multiplier;
    private short[][] pageItems;
    private byte cursorCol;
    private byte ammo;
    private boolean gameOver;
    private byte[] currentIds;
    private short[] currentCounts;
    private byte hudX;
    private byte hudY;
    private byte extraA;
    private String[] resultLines;
    private byte currentSlotId;
    byte cursor;
    private byte cursorRow;
    /**
     * 出售列表，每列為 {物品 ID, 欄位索引, 等級}。
     */
    private byte[][] historyEntries;
    private String[] helpTexts;
    private byte pageOffset;
    private byte armorPrice;
    private byte confirmPrice;
    private byte buyQty;
    private byte sellQty;
    private String[] shopCategories = {"出售道具", "出售武器", "出售防具"};
    private byte itemFocus;
    private byte menuPage;
    byte itemBuyCount;
    byte cursorX2;
    byte flagC;
    private byte extraC;
    boolean moved;
    private byte animFrame;
    private byte animTick;
    private boolean bossAlive;
    private byte skillPoints;
    // ---------- Board game data ----------
    private byte cellIndex;
    private byte bonusHp;
    private byte bonusMp;
    private byte bonusAtk;
    private byte bonusDef;
    private byte actionPoints;
    private byte bonusLuck;
    byte level;
    private byte prevScene;
    private byte menuIndex;
    private short baseHp;
    private short baseMp;
    private short baseAtk;
    private short baseDef;
    private short baseSpd;
    private short baseLuck;
    /**
     * The 16 ring cells run clockwise around the border of a 5 by 5 grid from the top-left. The
     * screen position of each cell is (30 + x*25, 20 + y*25).
     */
    private byte[][] boardCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4},
            {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    /**
     * The (column, row) position of each menu entry, in the same order as menuLabels.
     */
    private byte[][] directionOffsets = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
    /**
     * One entry per ring cell. rewardKinds and animKinds must have as many entries as boardCoords.
     */
    // reward kind per board cell; 3 = gold
    private byte[] rewardKinds = {3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
    private short[][][] monsterTemplates = {{{51, 500}, {5, 1}, new short[0], {10, 1}, {2, 3}, new short[0], {51, 1000},
            new short[0], {10, 3}, {8, 3}, new short[0], {5, 3}, {51, 100}, new short[0], {8, 1}, new short[0]},
            {{51, 600}, {5, 1}, new short[0], {10, 1}, {2, 5}, new short[0], {51, 1200}, new short[0], {10, 5}, {8, 5},
            new short[0], {5, 5}, {51, 200}, new short[0], {8, 1}, new short[0]},
            {{51, 700}, {5, 2}, new short[0], {10, 2}, {2, 5}, new short[0], {51, 1500}, new short[0], {10, 5}, {8, 5},
            new short[0], {5, 5}, {51, 300}, new short[0], {8, 2}, new short[0]},
            {{51, 800}, {5, 2}, new short[0], {10, 2}, {2, 7}, new short[0], {51, 2000}, new short[0], {10, 7}, {8, 7},
            new short[0], {5, 7}, {51, 400}, new short[0], {8, 2}, new short[0]},
            {{51, 1000}, {5, 3}, new short[0], {10, 3}, {2, 10}, new short[0], {51, 3000}, new short[0], {10, 10},
            {8, 10}, new short[0], {5, 10}, {51, 500}, new short[0], {8, 3}, new short[0]}};
    private short[][] rewardData;
    private byte[] animKinds = {1, 0, 2, 0, 1, 1, 2, 1, 1, 1, 1, 1, 0, 1, 0, 0};
    private short[] priceTable2 = {300, 400, 500, 750, 1000};
    /**
     * The ring cells that receive rolled items, one for each column of animTable.
     */
    private byte[] breakpoints = {2, 5, 7, 10, 13, 15};
    /**
     * One row per level, one column per breakpoint. The columns give the step applied to each base
     * item.
     */
    private byte[][] animTable = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3},
            {4, 4, 3, 3, 4, 4}};
    private byte[][] offsetTable = {{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16}, {-33, -31, -32, -33, -32, 21},
            {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31}, {-78, -76, -77, -78, -77, 36},
            {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
    /**
     * The base icon id for each of the 8 menu entries.
     */
    private byte[] levelRanges = {11, 16, 21, 26, 31, 36, 41, 46};
    private String[] menuLabels = {"棒子", "禅杖", "钯子", "法杖", "帽子", "上衣", "裤子", "鞋子"};
    private boolean initialized;
    // ---------- Sprite data ----------
    Image[] images;
    short[][] bossRects;
    short[][][] bossFrames;
    byte[][][] colorTable;
    short[][] cameraRects;
    byte[][] animState;

    public GameMenu(GameCanvas game) {
        this.game = game;
        textBox = new TextBox(game);
    }

    /**
     * Must run before any add or remove, since those index the arrays allocated here. Every row
     * starts free with an id of -1, and all totals and counts start at 0.
     */
    public final void resetSlots() {
        itemIds = new byte[24][2];
        int i = 0;
        for (int j = 0; j < 24; j++) {
            itemIds[j][0] = -1;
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
        Object spare = null;
        byte[][] slots;
        byte[][] copy = new byte[(slots = itemIds).length][];
        for (byte idx = 0; idx < slots.length; idx++) {
            copy[idx] = new byte[2];
            copy[idx][0] = slots[idx][0];
            copy[idx][1] = slots[idx][1];
        }
        byte[][] updated = copy;
        phase = -1;
        int i = 0;
        byte slot = 0;
        while (slot < iconY) {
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
            for (byte j = slot; count > 0 && j < iconY; j++) {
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
            itemIds = updated;
            categoryCounts[0] = usedSlots;
            updateProgress(2, itemId, totals[itemId]);
            return;
        }
        // When the amount does not fit, itemIds, totals and categoryCounts are left as they were,
        // phase stays -1 and the flag is raised.
        bagFullFlag = true;
    }

    // Takes the amount from the given slot and continues with the last other stack of the same item.
    private void consumeItem(byte slot, byte itemId, byte amount) {
        byte removed = amount;
        Object spare = null;
        byte[][] slots = this.itemIds;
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
            GameMenu self = this;
            for (int i = 0; i < self.itemIds.length - 1; i++) {
                if (self.itemIds[i][0] == -1) {
                    for (int j = i + 1; j < self.itemIds.length; j++) {
                        if (self.itemIds[j][0] != -1) {
                            self.itemIds[i][0] = self.itemIds[j][0];
                            self.itemIds[i][1] = self.itemIds[j][1];
                            self.itemIds[j][0] = -1;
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
        for (byte k = (byte) (itemIds.length - 1); k >= 0; k--) {
            if (itemIds[k][0] == itemId) {
                return k;
            }
        }
        return -1;
    }

    public final void addEquip(short[] equip) {
        phase = -1;
        int i = 0;
        // Only the first fontSize rows are used. A whole row of 5 values is copied, so equip needs
        // at least 5 entries.
        while (i < fontSize) {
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
        // With every row taken, the equipment is not stored, equipFull is set and phase stays -1.
        if (phase == -1) {
            equipFull = true;
        }
    }

    /**
     * Later rows shift down one place, so slot indexes held past this one refer to different
     * equipment afterwards.
     */
    private void removeEquip(byte slot) {
        weaponSlots[slot][0] = -1;
        categoryCounts[1]--;
        compactEquips();
    }

    /**
     * Keeps occupied rows contiguous and in order from the front. Only the id column of a vacated
     * row is reset, and its other columns keep old values.
     */
    private void compactEquips() {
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

    public final void addBagItem(short[] bagItem) {
        phase = -1;
        int i = 0;
        // Only the first bagCapacity rows are used. A whole row of 9 values is copied, so bagItem
        // needs at least 9 entries.
        while (i < bagCapacity) {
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
        // With every row taken, the item is not stored, armorBagFullFlag is set and phase stays
        // -1.
        if (phase == -1) {
            armorBagFullFlag = true;
        }
    }

    /**
     * Later rows shift down one place, so slot indexes held past this one refer to different armor
     * afterwards.
     */
    private void removeBagItem(byte slot) {
        armorSlots[slot][0] = -1;
        categoryCounts[2]--;
        compactBag();
    }

    /**
     * Keeps occupied rows contiguous and in order, resetting only the id column of a vacated row.
     */
    private void compactBag() {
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
    public final short[] rollEnemyStats(byte monsterIndex, byte tierIndex, byte extraRolls) {
        byte chosenStat = -1;
        short[] stats = new short[7];
        int i = 0;
        byte picked = 0;
        int rolled = 0;
        int low = 0;
        int high = 0;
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
                    // Each stat row holds a low/high pair per tier at tierIndex*2 and
                    // tierIndex*2+1, so tier 2 reads entries 4 and 5.
                    stats[j] = bitmapFrames[monsterIndex][j][(tierIndex << 1) + 1];
                } else {
                    short lo = bitmapFrames[monsterIndex][j][tierIndex << 1];
                    short hi = bitmapFrames[monsterIndex][j][(tierIndex << 1) + 1];
                    // For every stat but stat 0, the upper bound is lowered by one before the +1
                    // shift below. Stat 0 keeps its full upper bound.
                    if (j > 0) {
                        hi--;
                    }
                    stats[j] = (short) (RandomUtil.random(lo, hi) + 1);
                }
            }
        }
        short[] result;
        (result = new short[stats.length + 1])[0] = (short) chosenStat;
        for (int j = 0; j < stats.length; j++) {
            result[j + 1] = stats[j];
        }
        return result;
    }


    public final short[] rollStats(byte group, byte tier, byte count)
    {
        short[] stats = new short[4];
        int total = 0;
        byte picked = 0;
        int low = 0;
        int high = 0;
        int value = 0;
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
                stats[l] = (short)(RandomUtil.random(bonusRanges[group][l][tier << 1], bonusRanges[group][l][(tier << 1) + 1])+1);
            }
        }
        return stats;
    }


    public final short[] buildStageInfo(byte stageId)
    {
        short[] info = new short[5];
        Object holder = null;
        int total = 0;
        int low = 0;
        int high = 0;
        int value = 0;
        byte group, tier, count;
        if(stageId < 0)
        {
            byte original = stageId;
            byte shifted;
            byte index;
            // A negative id encodes group, tier and stat count. -17 gives index 16, stage 16/3+11
            // = 16, group 16/15 = 1, tier (16%15)/3 = 0, count 16%3+1 = 2.
            stageId = (byte)((index = (byte)-(shifted = (byte)(stageId + 1)))/3 + 11);
            group = (byte)(index/15);
            tier = (byte)(index%15/3);
            count = (byte)(index%3+1);
        } else
        {
            byte index;
            // Non-negative ids take bands of five from 11: 16 gives group 1, tier 0. A count of 0
            // rolls only stat 0.
            group = (byte)((index = (byte)(stageId - 11))/5);
            tier = (byte)(index%5);
            count = 0;
        }
        short[] stats = rollStats(group, tier, count);
        // The stage id goes in the high byte and the count in the low byte, so stage 16 with count
        // 2 packs to 0x1002.
        info[0] = (short)(stageId << 8 | count);
        for(int j = 0; j < stats.length; j++)
        {
            info[j+1]=stats[j];
        }
        return info;
    }


    public final short[] buildBossInfo(byte stageId)
    {
        short[] info = new short[9];
        Object holder = null;
        int total = 0;
        int low = 0;
        int high = 0;
        int value = 0;
        byte group, tier, count;
        if(stageId < 0)
        {
            byte original = stageId;
            byte shifted;
            byte index;
            // Same scheme as buildStageInfo, offset so that -61 maps to index 0 and stage 31, with
            // bands of five from 31.
            stageId = (byte)((index = (byte)-(shifted = (byte)(stageId + 61)))/3 + 31);
            group = (byte)(index/15);
            tier = (byte)(index%15/3);
            count = (byte)(index%3+1);
        } else
        {
            byte index;
            group = (byte)((index = (byte)(stageId - 31))/5);
            tier = (byte)(index%5);
            count = 0;
        }
        short[] stats = rollEnemyStats(group, tier, count);
        info[0] = (short)(stageId << 8 | count);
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
        statusText=tips.substring(0, index);
        descriptions=game.wrapText(tips.substring(index+1), 166);
        if (statusText.equals("孙悟空"))
        {
            colIndex=0;
        } 
        else if (statusText.equals("唐三藏"))
        {
            colIndex=1;
        } 
        else if (statusText.equals("猪八戒"))
        {
            colIndex=2;
        } 
        else if (statusText.equals("沙悟净"))
        {
            colIndex=3;
        }else if (statusText.equals("猴子"))
        {
            colIndex=0;
        } 
        else if (statusText.equals("猪妖"))
        {
            colIndex=2;
        }else
        {
            colIndex=-1;
        }
        lineIndex=0;
        countDialogueChars();
    }


    public final void countDialogueChars()
    {
        charTotal=0;
        charCount=0;
        // Only the two lines starting at lineIndex are counted. "a#1b" counts 2, and the byte
        // total wraps past 127.
        for(int line=lineIndex;line<lineIndex+2;line++)
        {
            if(line<descriptions.length)
            {
                byte previous=charCount;
                String text=descriptions[line];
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
                charCount=(byte)(previous+count);
            }
        }
    }


    public final void setItemList(String msg)
    {
        itemNames2=game.wrapText(msg, 166);
        dialogueActive=true;
    }


    public final void updateDialog()
    {
        if(Input.isPressed(262176))
        {
            dialogueActive=false;
        }
    }


    public final void drawDialogue()
    {
        if(dialogueActive)
        {
            game.fillScreenRect(15924943, 0, 76, 176, 55);
            game.drawFrameSprites(3, 0, 76);
            game.drawStringList(itemNames2, 5, 81, 20, 0, itemNames2.length);
            animateFrame(88, 150);
        }
    }


    public final void loadMissionData()
    {
        // Each load refills the shared GameUtil tables, so each reference is taken before the next
        // load.
        RandomUtil.loadInfoData("/data/mission0.data");
        missionTexts=RandomUtil.infoTexts;
        RandomUtil.loadInfoData("/data/mission1.data");
        detailTexts=RandomUtil.infoTexts;
        RandomUtil.loadInfoData("/data/wdhinfo.data");
        itemNames=RandomUtil.infoTexts;
        RandomUtil.clearInfoData();
        RandomUtil.loadNpc("/data/missionnpc0.data");
        levelMatrix=RandomUtil.byteTable;
        RandomUtil.loadNpc("/data/missionnpc1.data");
        npcTable1=RandomUtil.byteTable;
        RandomUtil.releaseData();
        // Thirteen tracking slots, matching the thirteen entries of costs, effectCodes and
        // frequencies.
        candidates = new byte[13];
        header = new byte[13];
        for(int i = 0; i < candidates.length; i++)
        {
            candidates[i]=-1;
            header[i]=0;
        }
    }


    public final void startMission(byte missionIdx)
    {
        for(byte slot = 0; slot < candidates.length; slot++)
        {
            // The mission takes the first free slot. If none is free it is not tracked, but its
            // status is still set.
            if(candidates[slot]==-1)
            {
                candidates[slot]=missionIdx;
                // header and buffer are indexed by mission id, so missionIdx must be below 13.
                header[missionIdx]=0;
                break;
            }
        }
        buffer[missionIdx]=1;
        switch (npcTable1[missionIdx][4])
        {
            case 0:
            {
                buffer[missionIdx]=2;
                break;
            }
            case 1:
            {
                buffer[missionIdx]=1;
                break;
            }
            // Type 2 starts from the amount already held. The update reaches every tracked mission
            // that watches the same value, not only this one.
            case 2:
            {// progress starts from the count already held
                buffer[missionIdx]=1;
                updateProgress(2, npcTable1[missionIdx][5], totals[npcTable1[missionIdx][5]]);
                break;
            }
        }
        resetStage(1);
        reset();
        flagA=1;
        categoryIndex=1;
        buildEntryList();
        
        byte missionSlotId=missionIdx;
        for(byte slotId=0;slotId<abilityValues.length;slotId++)
        {
            if(abilityValues[slotId]==missionIdx)
            {
                missionSlotId=slotId;
                break;
            }
        }
        activeSlot=missionSlotId;
        // The cursor row is capped at 2, and the remainder goes into overflowSlot.
        if(activeSlot>2)
        {
            overflowSlot=(byte) (activeSlot-2);
            activeSlot=2;
        }
        updateEntryDetail();
        game.setGameState(12);
    }


    public final void finishMission(byte missionIdx)
    {
        currentSlotId=missionIdx;
        buffer[missionIdx]=3;
        switch (npcTable1[missionIdx][4])
        {
            case 2:
            {
                updateProgress(findSlot(npcTable1[missionIdx][5]), npcTable1[missionIdx][5], (short)npcTable1[missionIdx][6]);
            }
            break;
        }
        byte missionSlot=-1;
        for(byte slotId=0;slotId<candidates.length;slotId++)
        {
            if(candidates[slotId]==missionIdx)
            {
                missionSlot=slotId;
                break;
            }
        
        }
        // The mission must be in candidates; if it is not, missionSlot stays -1 and this index
        // throws.
        candidates[missionSlot]=-1;
        collectItemIds();
        String msg="";
        resultLines=null;
        enemyGroups=null;
        levelDamage=null;
        pendingDeltaEntries=null;
        msg=new StringBuffer().append(msg).append("经验：").append((int)costs[currentSlotId]).append("|").toString();
        // The item is added frequencies[currentSlotId] times.
        for(int wd=0;wd<frequencies[currentSlotId];wd++)
        {
            game.battleScene.addItem(effectCodes[currentSlotId]);
        }
        msg=new StringBuffer().append(msg).append("物品：").append(buildEntryString()).toString();
        resultLines=game.wrapText(msg, 130);
        animFrames = null;
        copyLevelData();
        resetStage(9);
        game.setGameState(12);
    }


    public final void updateProgress(int type, byte val, short amount)
    {
        for(int slotId=0;slotId<candidates.length;slotId++)
        {
            // Empty slots and finished missions (status 3) are never updated.
            if(candidates[slotId]<=-1 || buffer[candidates[slotId]]>=3)
            {
                continue;
            }
            switch (type)
            {
                case 1:// progress adds up
                {
                    if(buffer[candidates[slotId]]==1 && type==npcTable1[candidates[slotId]][4] && val==npcTable1[candidates[slotId]][5])
                    {
                        // header is a byte, so a sum above 127 wraps negative before it is
                        // compared with the target.
                        header[candidates[slotId]]+=amount;
                        if(header[candidates[slotId]]>=npcTable1[candidates[slotId]][6])
                        {
                            header[candidates[slotId]] = npcTable1[candidates[slotId]][6];
                            buffer[candidates[slotId]]=2;
                        } 
                    }
                }
                break;
                case 2:// progress is set to the given count
                {
                    if(type==npcTable1[candidates[slotId]][4] && val==npcTable1[candidates[slotId]][5])
                    {
                        // Capped at 127 so the byte cast below cannot wrap; 300 is stored as 127.
                        amount=(short) ((amount>127)?128-1:amount);
                        header[candidates[slotId]] = (byte) amount;
                        // Setting the count can move a mission back from status 2 to 1 if the
                        // count falls below the target.
                        if(header[candidates[slotId]]<npcTable1[candidates[slotId]][6])
                        {
                            buffer[candidates[slotId]]=1;
                        }else
                        {
                            header[candidates[slotId]] = npcTable1[candidates[slotId]][6];
                            buffer[candidates[slotId]]=2;
                        }
                    }
                }
                break;
            }
        }
    }


    public final void resetStage(int state)
    {
        nextState=(byte)state;
        switch (nextState)
        {
            case 0:
            {
                break;
            }
            case 1:
            {
                flagA=0;
                buildEntryList();
                updateEntryDetail();
                break;
            }
            case 2:
            {
                counterA=0;
                extraB=0;
                bagIndex=0;
                charIndex=0;
                focusIndex=1;
                collectItemIds();
                break;
            }
            case 3:
            {
                focusState=0;
                actionMode=0;
                collectItemIds();
                break;
            }
            case 4:
                counterC=0;
            break;
            case 5:
            {
                nextStep=0;
                game.dialogChoice=1;
                break;
            }
            case 6:
            {
                comboCount=0;
                game.dialogChoice=1;
                break;
            }
            case 7:
            {
                resetC=0;
                break;
            }
            case 8:
            {
                extraA=0;
                // currentIds must hold an entry at hudY+hudX.
                showSlotInfo(currentIds[hudY+ hudX]);
                break;
            }
            case 9:
                break;
            case 10:
                break;
            case 11:
            {
                buyQty=0;
                break;
            }
            case 12:
                break;
            case 13:
            {
                extraC=0;
                reset();
                break;
            }
            case 14:
            {
                cursorCol=0;
                ammo=0;
                if(slotIndex==0)
                {
                    // pageItems is emptied before the pass, so only this band's records remain.
                    pageItems=null;
                    int length=0;
                    for(byte cell=0;cell<weaponSlots.length;cell++)
                    {
                        // The high byte of entry 0 is the stage id packed by buildStageInfo and
                        // buildBossInfo. Weapons are taken in bands of five from 11 to 30, picked
                        // by buffer3[typeIndex].
                        byte level=(byte) (weaponSlots[cell][0] >> 8);
                        switch (buffer3[extraB])
                        {
                            case 0:
                            {
                                if(level>=11 && level<=15)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 1:
                            {
                                if(level>=16 && level<=20)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 2:
                            {
                                if(level>=21 && level<=25)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                            case 3:
                            {
                                if(level>=26 && level<=30)
                                {
                                    appendRecord(weaponSlots[cell]);
                                }
                            }
                            break;
                        }
                    }
                }else
                {
                    pageItems = null;
                    int length=0;
                    for(byte cell=0;cell<armorSlots.length;cell++)
                    {
                        // Armour bands run from 31 to 50, one band for each slotIndex from 1 to 4.
                        // Any other slotIndex adds nothing.
                        byte level=(byte) (armorSlots[cell][0] >> 8);
                        switch (slotIndex)
                        {
                            case 1:
                            {
                                if(level>=31 && level<=35)
                                {   
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                            case 2:
                            {
                                if(level>=36 && level<=40)
                                {
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                            case 3:
                            {
                                if(level>=41 && level<=45)
                                {
                                    appendRecord(armorSlots[cell]);
                                }
                            }
                            break;
                            case 4:
                            {
                                if(level>=46 && level<=50)
                                {
                                    appendRecord(armorSlots[cell]);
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
		if (dialogueActive) {
			updateDialog();
			return;
		}
		menu: switch (nextState) {
			case 0:
				{
					if (Input.isPressed(327712)) {
						// Cursor plus scroll gives the item index. mainMenuIcons has 7 entries and
						// 7 are visible, so scroll stays at 0 and the edges wrap between items 0
						// and 6.
						switch (columnIndex + frame) {
							case 0:
								if (isFrozen()) {
									game.dialogScene.saveReturnState();
									game.dialogScene.state = 0;
									game.dialogScene.showItemInfo();
									break;
								}
								setItemList("\u77ed\u4fe1\u5546\u57ce\u672a\u5f00\u542f\u3002");
								break;
							case 1:
								selectSet((byte) 5);
								resetStage(8);
								// forgeStage is set after resetState(8), and prepareForge runs
								// before both.
								extraA = 2;
								break;
							case 2:
								resetStage(5);
								// Set after resetState(5), so the save screen returns to this
								// menu.
								actionChoice = 0;
								break;
							case 3:
								resetStage(2);
								break;
							case 4:
								resetStage(3);
								break;
							case 5:
								resetStage(1);
								break;
							case 6:
								game.dialogScene.saveReturnState();
								break menu;
							default:
								break menu;
						}
					} else if (Input.isPressed(4100)) {
						columnIndex--;
						if (columnIndex < 0) {
							columnIndex = 0;
							frame--;
							if (frame < 0) {
								// Wraps to the last page: scroll = length - 7, with the cursor on
								// the bottom row.
								frame = (byte) (indexTableB.length - 7);
								columnIndex = 6;
								break;
							}
						}
					} else if (Input.isPressed(8448)) {
						columnIndex++;
						if (columnIndex > 6) {
							columnIndex = 6;
							frame++;
							if (frame > (byte) (indexTableB.length - 7)) {
								frame = 0;
								columnIndex = 0;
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
						switch (flagA) {
							case 0:
								resetStage(0);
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
							categoryIndex = --categoryIndex < 0 ? (byte) 0 : categoryIndex;
							buildEntryList();
							updateEntryDetail();
							break;
						}
						if (Input.isPressed(32832)) {
							categoryIndex = (byte) (++categoryIndex > confirmIcons.length - 1 ? confirmIcons.length - 1 : (int) categoryIndex);
							buildEntryList();
							updateEntryDetail();
							break;
						}
						if (Input.isPressed(4100)) {
							// With no list built, up and down are ignored.
							if (abilityValues != null) {
								activeSlot--;
								if (activeSlot < 0) {
									activeSlot = 0;
									overflowSlot--;
									if (overflowSlot < 0) {
										// Wrap from the top goes to the last page, e.g. 10 entries
										// with page size 4 gives scroll 6, cursor 3, i.e. entry 9.
										overflowSlot = (byte) (abilityValues.length - attackLevel);
										activeSlot = (byte) (attackLevel - 1);
									}
								}
								updateEntryDetail();
								break;
							}
						} else if (Input.isPressed(8448)) {
							if (abilityValues != null) {
								activeSlot++;
								if (activeSlot > attackLevel - 1) {
									activeSlot = (byte) (attackLevel - 1);
									overflowSlot++;
									if (overflowSlot > (byte) (abilityValues.length - attackLevel)) {
										overflowSlot = 0;
										activeSlot = 0;
									}
								}
								updateEntryDetail();
								break;
							}
						} else if (Input.isPressed(131072)) {
							switch (flagA) {
								case 0:
									resetStage(0);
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
					// counterA 0 means focus is on the role tab bar. 1 means focus is inside the
					// selected tab.
					role: switch (counterA) {
						case 0:
							if (Input.isPressed(327712)) {
								counterA = 1;
								switch (energy) {
									case 1:
										// equipReturn 0 makes back from the equipment tab return
										// to the tab bar instead of leaving the menu.
										detailMode = 0;
										break role;
									case 3:
										// Entering the skill tab loads the list for the role last
										// shown there.
										buildSkillList(bagIndex);
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.isPressed(16400)) {
								energy = (byte) (--energy < 0 ? actionIds.length - 1 : (int) energy);
								break menu;
							}
							if (Input.isPressed(32832)) {
								energy = ++energy > actionIds.length - 1 ? (byte) 0 : energy;
								break menu;
							}
							if (Input.isPressed(131072)) {
								resetStage(0);
								break menu;
							}
							break;
						case 1:
							switch (energy) {
								case 0:
									if (Input.isPressed(327712)) {
										counterA = 0;
										break;
									}
									if (Input.isPressed(16400)) {
										charIndex = (byte) (--charIndex < 0 ? buffer3.length - 1 : (int) charIndex);
										break;
									}
									if (Input.isPressed(32832)) {
										charIndex = ++charIndex > buffer3.length - 1 ? (byte) 0 : charIndex;
										break;
									}
									if (Input.isPressed(131072)) {
										counterA = 0;
										break;
									}
									break role;
								case 1:
									if (Input.isPressed(327712)) {
										// While the detail text is open, any of these keys only
										// closes it and does nothing else.
										if (gameOver) {
											gameOver = false;
											break;
										}
										resetStage(14);
										break;
									}
									if (Input.isPressed(16400)) {
										if (gameOver) {
											gameOver = false;
											break;
										}
										extraB = (byte) (--extraB < 0 ? buffer3.length - 1 : (int) extraB);
										slotIndex = 0;
										break;
									}
									if (Input.isPressed(32832)) {
										if (gameOver) {
											gameOver = false;
											break;
										}
										extraB = ++extraB > buffer3.length - 1 ? (byte) 0 : extraB;
										slotIndex = 0;
										break;
									}
									if (Input.isPressed(4100)) {
										if (gameOver) {
											gameOver = false;
											break;
										}
										slotIndex--;
										if (slotIndex < 0) {
											// equipSlot wraps over 0..4: 0 is the weapon, 1..4 are
											// armor slots.
											slotIndex = 4;
											break;
										}
										break role;
									}
									if (Input.isPressed(8448)) {
										if (gameOver) {
											gameOver = false;
											break;
										}
										slotIndex++;
										if (slotIndex > 4) {
											slotIndex = 0;
											break;
										}
										break role;
									}
									if (Input.isPressed(131072)) {
										if (gameOver) {
											gameOver = false;
											break;
										}
										switch (detailMode) {
											case 0:
												counterA = 0;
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
										if (gameOver) {
											gameOver = false;
											break;
										}
										// 显示所选装备的属性说明
										textBox.lines = null;
										String text = "";
										if (slotIndex == 0) {
											short[] stats;
											// A first field of -1 means the slot is empty.
											// Otherwise the high byte is the kind and the low byte
											// the grade, e.g. 0x0203 gives kind 2, grade 3.
											if ((stats = game.battleScene.weapons[buffer3[extraB]])[0] > -1) {
												byte kind = (byte) (stats[0] >> 8);
												byte grade = (byte) stats[0];
												String line = text + formatWeaponName(kind, grade) + "\uff1a";
												// Weapon stats[n + 1] follow the attribute order in
												// weaponAttrs for this member id, and only positive
												// values are listed.
												for (int n = 0; n < attrSlots[buffer3[extraB]].length; n++) {
													if (stats[n + 1] > 0) {
														line = line + attributeNames[attrSlots[buffer3[extraB]][n]]
																+ stats[n + 1] + " ";
													}
												}
												textBox.setText(line, 24, 75, 24, 105, 130, 60, -4, 1, 20);
												gameOver = true;
												break role;
											}
											break;
										}
										short[] stats;
										// Armor slots 1..4 map to armorStats index 0..3. Both
										// stats[0] and stats[1] are packed kind/grade pairs, so
										// attributes start at stats[2] and follow armorAttrs.
										if ((stats = game.battleScene.armors[buffer3[extraB]][slotIndex - 1])[0] > -1) {
											byte kind = (byte) (stats[0] >> 8);
											byte grade = (byte) stats[0];
											byte kind2 = (byte) (stats[1] >> 8);
											byte grade2 = (byte) stats[1];
											String line = text + formatArmorName(kind, grade, kind2, grade2) + "\uff1a";
											for (int n = 0; n < bonusAttrIndex.length; n++) {
												if (stats[n + 2] > 0) {
													line = line + attributeNames[bonusAttrIndex[n]] + stats[n + 2] + " ";
												}
											}
											textBox.setText(line, 24, 75, 24, 105, 130, 60, -4, 1, 20);
											gameOver = true;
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
										if (buffer3.length > 1) {
											if (equippedIndex == focusIndex) {
												game.battleScene.slotIds[1] = (byte) -1;
												equippedIndex = -1;
												break;
											}
											game.battleScene.slotIds[1] = buffer3[focusIndex];
											equippedIndex = focusIndex;
											break;
										}
										break role;
									}
									if (Input.isPressed(4100)) {
										if (buffer3.length > 1) {
											// Wraps over 1..length-1, skipping index 0.
											focusIndex = (byte) (--focusIndex < 1 ? buffer3.length - 1 : (int) focusIndex);
											break;
										}
										break role;
									}
									if (Input.isPressed(8448)) {
										if (buffer3.length > 1) {
											focusIndex = ++focusIndex > buffer3.length - 1 ? (byte) 1 : focusIndex;
											break;
										}
										break role;
									}
									if (Input.isPressed(131072)) {
										counterA = 0;
										break;
									}
									break role;
								case 3:
									if (Input.isPressed(327712)) {
										counterA = 0;
										break;
									}
									if (Input.isPressed(4100)) {
										if (buffer2 != null) {
											kindB--;
											if (kindB < 0) {
												kindB = 0;
												reserveP--;
												if (reserveP < 0) {
													// Same wrap as the status list: scroll = length -
													// page size, with the cursor on the last visible
													// row.
													reserveP = (byte) (buffer2.length - confirmFlag);
													kindB = (byte) (confirmFlag - 1);
												}
											}
											updateSkillDetail();
											break;
										}
										break role;
									}
									if (Input.isPressed(8448)) {
										if (buffer2 != null) {
											kindB++;
											if (kindB > confirmFlag - 1) {
												kindB = (byte) (confirmFlag - 1);
												reserveP++;
												if (reserveP > (byte) (buffer2.length - confirmFlag)) {
													reserveP = 0;
													kindB = 0;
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
										bagIndex = (byte) (--bagIndex < 0 ? buffer3.length - 1 : (int) bagIndex);
										buildSkillList(bagIndex);
										break;
									}
									if (Input.isPressed(32832)) {
										bagIndex = ++bagIndex > buffer3.length - 1 ? (byte) 0 : bagIndex;
										buildSkillList(bagIndex);
										break;
									}
									if (Input.isPressed(131072)) {
										counterA = 0;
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
					bag: switch (focusState) {
						case 0:
							if (Input.isPressed(327712)) {
								fullKind = 0;
								awaitingConfirm = false;
								focusState = 1;
								cursorY = 0;
								cursorX = 0;
								switch (activeTab) {
									case 0:
										// Entering the grid always starts at cell 0 with no
										// scroll.
										showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
										break;
									case 1:
										showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
										break;
									case 2:
										showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
										break menu;
									default:
										break menu;
								}
								break;
							}
							if (Input.isPressed(16400)) {
								activeTab = (byte) (--activeTab < 0 ? effectIds.length - 1 : (int) activeTab);
								break menu;
							}
							if (Input.isPressed(32832)) {
								activeTab = ++activeTab > effectIds.length - 1 ? (byte) 0 : activeTab;
								break menu;
							}
							if (Input.isPressed(131072)) {
								switch (actionMode) {
									case 0:
										resetStage(0);
										break;
									case 3:
										resetStage(12);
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
							switch (activeTab) {
								case 0:
									if (Input.isPressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													// fullKind picks an entry from costList. For items,
													// entry 0 leads to use and entry 1 to choosing a
													// drop count. For weapons and armor, 0 opens the
													// equipment tab and 1 asks for drop confirmation.
													switch (costList[fullKind]) {
														case 0:
															// Item ids below 10 go through target selection
															// (stage 5) before the use confirmation. Back from
															// stage 1 returns to stage 5 for these, and to stage
															// 0 for the rest.
															if (itemIds[(cursorY << 2) + cursorX][0] < 10) {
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
															multiplier = 1;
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
													performAction((byte) ((cursorY << 2) + cursorX));
													if (useResult == 0) {
														message = "\u5df2\u4f7f\u7528\u3002";
														actionStage = 2;
														break;
													}
													break menu;
												case 2:
													awaitingConfirm = false;
													showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
													break;
												case 3:
													actionStage = 4;
													message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
													break;
												case 4:
													actionStage = 2;
													consumeItem((byte) ((cursorY << 2) + cursorX), itemIds[(cursorY << 2) + cursorX][0],
															multiplier);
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
										if (itemIds[(cursorY << 2) + cursorX][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											// The target choice restarts at the first party member
											// every time the popup opens.
											confirmIndex = 0;
											applyIds(new byte[]{0, 1});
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
															confirmIndex = --confirmIndex < 0 ? (byte) 0 : confirmIndex;
															break;
														default:
															break;
													}
													break;
												}
												// Left wraps within the same row: column 0 jumps to
												// column 3 of that row, and the row never changes.
												if (cursorX % 4 == 0) {
													cursorX += 3;
												} else {
													cursorX--;
												}
												showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
												break;
											}
											if (Input.isPressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > costList.length - 1 ? costList.length - 1
																	: (int) fullKind);
															break bag;
														case 5:
															confirmIndex = (byte) (++confirmIndex > buffer3.length - 1
																	? buffer3.length - 1 : (int) confirmIndex);
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 3) {
													cursorX -= 3;
												} else {
													cursorX++;
												}
												showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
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
															if (itemIds[(cursorY << 2) + cursorX][0] < 10) {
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
													// off through resetState(7) and resetState(9). 5
													// closes the bag and switches the game to state 18.
													switch (actionMode) {
														case 0:
														case 3:
														case 4:
															focusState = 0;
															break;
														case 1:
															resetStage(7);
															break;
														case 2:
															resetStage(9);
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
										// passing the slot's second field to changeDropCount.
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													moveCursor(1, itemIds[(cursorY << 2) + cursorX][1]);
													break;
												default:
													break;
											}
											break;
										}
										// Cell index is cursorY * 4 + cursorX, where cursorX
										// (0..11) covers the three visible rows. Moving down from
										// the bottom visible row scrolls instead. With bagCapacity
										// 24 there are 6 rows, so cursorY stops at 24 / 4 - 3 = 3.
										// Example: cursorY 3, cursorX 10 gives cell 22.
										if (cursorX / 4 < 2) {
											cursorX += 4;
										} else if (cursorY < iconY / 4 - 3) {
											cursorY++;
										}
										showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												moveCursor(-1, itemIds[(cursorY << 2) + cursorX][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (cursorX / 4 > 0) {
										cursorX -= 4;
									} else if (cursorY > 0) {
										cursorY--;
									}
									showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
									break;
								case 1:
									if (Input.isPressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													switch (costList[fullKind]) {
														case 0:
															{
																// Equipping is done from the role page: this jumps
																// straight into the equipment tab (counterA 1,
																// roleTab 1) and clears the bag's info text.
																awaitingConfirm = false;
																resetStage(2);
																counterA = 1;
																energy = 1;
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
													showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
													break;
												case 4:
													actionStage = 2;
													removeEquip((byte) ((cursorY << 2) + cursorX));
													message = "\u5df2\u4e22\u5f03\u3002";
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (weaponSlots[(cursorY << 2) + cursorX][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											applyIds(new byte[]{1});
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
												if (cursorX % 4 == 0) {
													cursorX += 3;
												} else {
													cursorX--;
												}
												showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
												break;
											}
											if (Input.isPressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > costList.length - 1 ? costList.length - 1
																	: (int) fullKind);
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 3) {
													cursorX -= 3;
												} else {
													cursorX++;
												}
												showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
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
													switch (actionMode) {
														case 0:
														case 3:
														case 4:
															focusState = 0;
															break;
														case 1:
															resetStage(7);
															break;
														case 2:
															resetStage(9);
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
													moveCursor(1, itemIds[(cursorY << 2) + cursorX][1]);
													break;
												default:
													break;
											}
											break;
										}
										if (cursorX / 4 < 2) {
											cursorX += 4;
										} else if (cursorY < iconY / 4 - 3) {
											cursorY++;
										}
										showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												moveCursor(-1, itemIds[(cursorY << 2) + cursorX][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (cursorX / 4 > 0) {
										cursorX -= 4;
									} else if (cursorY > 0) {
										cursorY--;
									}
									showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
									break;
								case 2:
									if (Input.isPressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													switch (costList[fullKind]) {
														case 0:
															{
																awaitingConfirm = false;
																resetStage(2);
																counterA = 1;
																energy = 1;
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
													showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
													break;
												case 4:
													actionStage = 2;
													removeBagItem((byte) ((cursorY << 2) + cursorX));
													message = "\u5df2\u4e22\u5f03\u3002";
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (armorSlots[(cursorY << 2) + cursorX][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											applyIds(new byte[]{1});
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
												if (cursorX % 4 == 0) {
													cursorX += 3;
												} else {
													cursorX--;
												}
												showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
												break;
											}
											if (Input.isPressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > costList.length - 1 ? costList.length - 1
																	: (int) fullKind);
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 3) {
													cursorX -= 3;
												} else {
													cursorX++;
												}
												showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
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
													switch (actionMode) {
														case 0:
														case 3:
														case 4:
															focusState = 0;
															break menu;
														case 1:
															resetStage(7);
															break menu;
														case 2:
															resetStage(9);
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
													moveCursor(1, itemIds[(cursorY << 2) + cursorX][1]);
													break;
												default:
													break;
											}
											break;
										}
										if (cursorX / 4 < 2) {
											cursorX += 4;
										} else if (cursorY < iconY / 4 - 3) {
											cursorY++;
										}
										showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												moveCursor(-1, itemIds[(cursorY << 2) + cursorX][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (cursorX / 4 > 0) {
										cursorX -= 4;
									} else if (cursorY > 0) {
										cursorY--;
									}
									showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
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
					switch (counterC) {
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
								// frameIds and five visible, scroll stays at 0.
								switch (commandIndex + commandPage) {
									case 0:
										if (isFrozen()) {
											game.dialogScene.saveReturnState();
											game.dialogScene.state = 0;
											game.dialogScene.showItemInfo();
											break;
										}
										setItemList("\u77ed\u4fe1\u5546\u57ce\u672a\u5f00\u542f\u3002");
										break;
									case 1:
										game.setGameState(game.previousState);
										break;
									case 2:
										counterC = 1;
										break;
									case 3:
										counterC = 2;
										game.resetHelpPage();
										break;
									case 4:
										awaitingConfirm = true;
										// The exit prompt opens with choice 1 highlighted, so an
										// immediate confirm only closes it. Choice 0 calls
										// setPage(1, 4).
										game.dialogChoice = 1;
										break menu;
									default:
										break menu;
								}
								break;
							}
							if (Input.isPressed(4100)) {
								if (!awaitingConfirm) {
									commandIndex--;
									if (commandIndex < 0) {
										commandIndex = 0;
										commandPage--;
										if (commandPage < 0) {
											commandPage = (byte) (frameIds.length - 5);
											commandIndex = 4;
											break menu;
										}
									}
								}
								break;
							}
							if (Input.isPressed(8448)) {
								if (!awaitingConfirm) {
									commandIndex++;
									if (commandIndex > 4) {
										commandIndex = 4;
										commandPage++;
										if (commandPage > frameIds.length - 5) {
											commandPage = 0;
											commandIndex = 0;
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
							game.handleMenuKeys();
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
					switch (nextStep) {
						case 0:
							if (Input.isPressed(327712)) {
								switch (game.dialogChoice) {
									case 0:
										// Saving happens on the next call, not during the
										// keypress. State 1 runs saveAll once, then state 2 waits
										// for a key before leaving.
										nextStep = 1;
										return;
									case 1:
										switch (actionChoice) {
											case 0:
												resetStage(0);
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
								switch (actionChoice) {
									case 0:
										resetStage(0);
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
							nextStep = 2;
							break menu;
						case 2:
							if (Input.isPressed(262176)) {
								// saveReturn 0 goes back to the main menu, 1 to game state 2, 2 to
								// game state 18.
								switch (actionChoice) {
									case 0:
										resetStage(0);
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
					switch (comboCount) {
						case 0:
							if (Input.isPressed(327712)) {
								switch (game.dialogChoice) {
									case 0:
										// 花费 500 重新开始战斗，不足则提示
										if (coins >= 500) {
											addScore(-500);
											comboCount = 1;
											game.battleScene.resetBattle();
											return;
										}
										comboCount = 2;
										bossAlive = true;
										return;
									case 1:
										resetStage(5);
										// saveReturn is assigned after resetState(5), so exiting
										// the save screen goes to game state 2.
										actionChoice = 1;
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
								resetStage(5);
								actionChoice = 1;
								break menu;
							}
							break;
						case 1:
						case 2:
							if (Input.isPressed(262176)) {
								// Both the paid retry and the short-of-coins notice end here and
								// then open the save screen.
								dismissPrompt(3);
								resetStage(5);
								actionChoice = 1;
							}
							break;
						default:
							break;
					}
					return;
				}
			case 7:
				updateInventoryInput();
				return;
			case 8:
				handleBuyInput();
				return;
			case 9:
				{
					if (Input.isPressed(327712)) {
						if (!awaitingConfirm) {
							applyPending();
							// Overflow is reported one bag per press, in the order items, weapons,
							// armor. Each flag is cleared as its prompt is shown, so the next
							// confirm continues with the next full bag or finishes.
							if (bagFullFlag) {
								bagFullFlag = false;
								awaitingConfirm = true;
								fullKind = 0;
								// The prompt starts on choice 0, which opens the overflowing bag.
								game.dialogChoice = 0;
								message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							if (equipFull) {
								equipFull = false;
								awaitingConfirm = true;
								fullKind = 1;
								game.dialogChoice = 0;
								message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							if (armorBagFullFlag) {
								armorBagFullFlag = false;
								awaitingConfirm = true;
								fullKind = 2;
								game.dialogChoice = 0;
								message = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							processTargets();
							break;
						}
						reward: switch (game.dialogChoice) {
							case 0:
								resetStage(3);
								focusState = 1;
								activeTab = fullKind;
								// bagReturn 2 makes leaving the bag go back through resetState(9)
								// to this reward screen.
								actionMode = 2;
								awaitingConfirm = false;
								fullKind = 0;
								switch (activeTab) {
									case 0:
										showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
										break;
									case 1:
										showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
										break;
									case 2:
										showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
										break reward;
									default:
										break reward;
								}
								break menu;
							case 1:
								awaitingConfirm = false;
								processTargets();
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
							processTargets();
						}
					}
					return;
				}
			case 10:
				{
					if (Input.isPressed(327712)) {
						switch (cursorRow) {
							case 0:
								resetStage(8);
								reset();
								break;
							case 1:
								resetStage(11);
								reset();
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
							cursorRow = --cursorRow < 0 ? (byte) 0 : cursorRow;
							break;
						}
						if (Input.isPressed(32832)) {
							cursorRow = ++cursorRow > 2 ? (byte) 2 : cursorRow;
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
				handleMenuInput();
				return;
			case 13:
				onKeyChallenge();
				return;
			case 14:
				handleEditKeys();
				break;
			default:
				break;
		}
	}


  public final void draw() {
    // Every case leaves by break, so drawOverlay() below still runs after any page.
    switch (nextState) {
      case 0:
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        // While boxY is 0 only the opening panel is drawn, and the break also skips the list and
        // the key hints.
        if (stage == 0) {
          advanceFrame();
          break;
        }
        game.drawFrameSprites(4, 9, 42);
        for (int i = 0; i < 7; i++) {
          // The highlight frame is drawn before the entry image so the image sits on top of it.
          // Rows are 16 px apart from y = 52.
          if (i == columnIndex) {
            game.drawFrameSprites(5, 88, 52 + (i << 4) - 3);
          }
          // Seven rows over a seven-entry table: any menuScroll above 0 indexes past the end.
          game.drawUiSprite(indexTableB[i + frame], 88, 52 + (i << 4), 17, 0);
        }
        game.drawLeftButton();
        game.drawRightButton();
        break;
      case 1:
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        if (stage == 0) {
          advanceFrame();
          break;
        }
        // tabs, the selected one highlighted
        for (int i = 0; i < confirmIcons.length; i++) {
          int tab = categoryIndex == i ? 73 : 74;
          game.drawUiSprite(tab, 21 + i * 31, 28, 20, 0);
          game.drawUiSprite(confirmIcons[i], 21 + i * 31 + 15, 36, 3, 0);
        }
        game.drawFrameSprites(4, 9, 90);
        if (visibleNames != null) {
          for (int i = 0; i < attackLevel; i++) {
            // 16711680 is 0xFF0000, so the selected row is red and the others black.
            int color = i == activeSlot ? 16711680 : 0;
            // overflowSlot is the scroll offset, so it must stay at most visibleNames.length -
            // attackLevel.
            game.drawColorText(visibleNames[i + overflowSlot], 88, 45 + i * 15, 17, color);
          }
          textBox.draw();
        }
        game.drawLeftButton();
        game.drawRightButton();
        break;
      case 2:
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        if (stage == 0) {
          advanceFrame();
          break;
        }
        for (int i = 0; i < actionIds.length; i++) {
          int tab = energy == i ? 73 : 74;
          game.drawUiSprite(tab, 21 + i * 31, 28, 20, 0);
          game.drawUiSprite(actionIds[i], 21 + i * 31 + 15, 36, 3, 0);
        }
        switch (counterA) {
          case 0:
            game.drawColorText("4\uff0c6\u952e\u9009\u62e9\u6807\u7b7e", 88, 85, 17, 16711680);
            game.drawColorText("5\u952e\u8fdb\u5165", 88, 100, 17, 16711680);
            break;
          case 1:
            switch (energy) {
              case 0: {
                byte member = buffer3[charIndex];
                game.drawFrameSprites(10, 9, 6);
                drawRank(0, member, 39, 44);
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
                byte member = buffer3[extraB];
                game.drawFrameSprites(19, 9, 6);
                drawRank(0, member, 39, 44);
                drawSprite(member, 104, 44, 20);
                game.drawDpadIcon(2, 35, 58, 10);
                game.drawDpadIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.heroes[member].hp[0],
                        game.battleScene.heroes[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.heroes[member].mp[0],
                        game.battleScene.heroes[member].maxMp[0]);
                // slot 0 is the weapon, slots 1..4 the armor pieces
                for (int i = 0; i < 5; i++) {
                  if (i == slotIndex) {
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
                      // Grade is a signed low byte, and grade + 3 is the textColors index, so
                      // grades below -3 would index negatively.
                      game.drawColorText(attrNames[itemId][0], 74, y, 20, game.colorTable[grade + 3]);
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
                        prefix = new StringBuffer().append(prefix).append(skillNames[prefixRow][prefixCol - 1]).toString();
                      }
                      String label = new StringBuffer().append(prefix).append(attrNames[itemId][0]).toString();
                      drawIconSmall(itemId, 39, y);
                      game.drawColorText(label, 74, y, 20, game.colorTable[grade + 3]);
                    } else {
                      game.drawColorText(bodyPartNames[slot + 1], 47, y + 1, 17, 0);
                    }
                  }
                }
                game.drawColorText("0\u952e\u8be6\u60c5", 88, 184, 33, 16711680);
                if (gameOver) {
                  game.drawFrameSprites(6, 19, 70);
                  textBox.draw();
                }
                break;
              }
              case 2:
                // Starts at 1, so buffer3[0] is never listed. Row i is drawn at y = 10 + i * 40.
                for (int i = 1; i < buffer3.length; i++) {
                  drawRank(i == focusIndex ? 1 : 0, buffer3[i], 39, 10 + i * 40);
                }
                if (equippedIndex > 0) {
                  game.drawUiSprite(87, 109, 10 + equippedIndex * 40 + 12, 20, 0);
                }
                break;
              case 3: {
                byte member = buffer3[bagIndex];
                game.drawFrameSprites(19, 9, 6);
                drawRank(0, member, 39, 44);
                drawSprite(member, 104, 44, 20);
                game.drawDpadIcon(2, 35, 58, 10);
                game.drawDpadIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.heroes[member].hp[0],
                        game.battleScene.heroes[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.heroes[member].mp[0],
                        game.battleScene.heroes[member].maxMp[0]);
                game.drawFrameSprites(4, 9, 134);
                if (subNames != null) {
                  for (int i = 0; i < confirmFlag; i++) {
                    int color = i == kindB ? 16711680 : 0;
                    game.drawColorText(subNames[i + reserveP], 88, 75 + i * 15, 17, color);
                  }
                  // scroll arrows
                  if (reserveP > 0) {
                    game.drawDpadIcon(0, 40, 90, 3);
                  }
                  if (buffer2 != null && reserveP < buffer2.length - confirmFlag) {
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
        drawItemScreen();
        break;
      case 4:
        drawMenuState();
        break;
      case 5:
        switch (nextStep) {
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
            animateFrame(88, 160);
            game.drawColorText("\u5df2\u4fdd\u5b58", 88, 80, 17, 0);
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (comboCount) {
          case 0:
            game.drawConfirmDialog();
            game.drawColorText("\u9700\u82b1\u8d39\u91d1\u5e01500\uff0c", 88, 75, 17, 0);
            game.drawColorText("\u662f\u5426\u8fdb\u884c\u6062\u590d\uff1f", 88, 90, 17, 0);
            break;
          case 1:
            game.drawFrameSprites(6, 19, 68);
            animateFrame(88, 160);
            game.drawColorText("\u5df2\u6062\u590d", 88, 80, 17, 0);
            break;
          case 2:
            game.drawFrameSprites(6, 19, 68);
            animateFrame(88, 160);
            game.drawColorText("\u91d1\u5e01\u4e0d\u8db3\uff0c\u65e0\u6cd5\u56de\u590d\u3002", 88, 80, 17, 0);
            break;
          default:
            break;
        }
        break;
      case 7:
        drawRewardPanel();
        break;
      case 8:
        drawItemList();
        break;
      case 9:
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        if (stage == 0) {
          advanceFrame();
          break;
        }
        game.drawFrameSprites(4, 9, 42);
        game.drawColorText("\u4efb\u52a1\u5956\u52b1", 88, 45, 17, 0);
        game.drawStringList(resultLines, 88, 60, 17, 0, resultLines.length);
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
        drawShop();
        break;
      case 12:
        drawMenuList();
        break;
      case 13:
        drawScreen();
        break;
      case 14: {
        game.drawTopBar();
        game.drawLeftButtonAt(2, 204);
        game.drawRightButtonAt(174, 204);
        game.drawUiSprite(18, 88, 4, 17, 0);
        game.fillScreenRect(7047511, 0, 42, 176, 1);
        game.fillScreenRect(12905611, 0, 43, 176, 2);
        drawHeader2();
        game.drawUiSprite(13, 30 + cursorCol * 20, 24, 20, 0);
        drawRecords();
        // compare the highlighted candidate with what the slot holds now
        short[] candidate = null;
        short[] equipped = null;
        if (pageItems != null && cursorCol + ammo < pageItems.length) {
          candidate = pageItems[cursorCol + ammo];
        }
        // Slot 0 is the weapon; slots 1 to 4 map to armors[member][slotIndex - 1].
        if (slotIndex == 0) {
          if (game.battleScene.weapons[buffer3[extraB]][0] > -1) {
            equipped = game.battleScene.weapons[buffer3[extraB]];
          }
        } else if (game.battleScene.armors[buffer3[extraB]][slotIndex - 1][0] > -1) {
          equipped = game.battleScene.armors[buffer3[extraB]][slotIndex - 1];
        }
        if (slotIndex == 0) {
          drawWeaponStats(candidate, equipped, 0, 35, 50, 88, 17);
          break;
        }
        drawArmorStats(candidate, equipped, 0, 35, 50, 88, 17);
        break;
      }
      default:
        break;
    }
    drawDialogue();
  }


  /**
   * Rebuilds the list for the current tab and resets the cursor and scroll. With no entries both
   * arrays stay null, and draw() then skips the list and the text box.
   */
  public final void buildEntryList() {
    visibleNames = null;
    abilityValues = null;
    switch (categoryIndex) {
      case 0:
        // A negative extra means no current mission, so tab 0 stays empty.
        if (extra > -1) {
          abilityValues = new byte[1];
          abilityValues[0] = extra;
          visibleNames = new String[abilityValues.length];
          for (int i = 0; i < abilityValues.length; i++) {
            visibleNames[i] = missionTexts[abilityValues[i]][0];
          }
        }
        break;
      case 1: {
        int count = 0;
        // Two passes: count the non-negative ids first, then size the array exactly and copy them
        // in order.
        for (int i = 0; i < candidates.length; i++) {
          if (candidates[i] > -1) {
            count++;
          }
        }
        if (count > 0) {
          abilityValues = new byte[count];
          int n = 0;
          for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] > -1) {
              abilityValues[n++] = candidates[i];
            }
          }
          visibleNames = new String[abilityValues.length];
          for (int i = 0; i < abilityValues.length; i++) {
            visibleNames[i] = detailTexts[abilityValues[i]][0];
          }
        }
        break;
      }
      default:
        break;
    }
    if (visibleNames != null) {
      // at most three rows are visible
      attackLevel = 3;
      // attackLevel = min(3, entry count), so 5 entries give 3 rows and 2 entries give 2.
      attackLevel = (byte) (attackLevel > visibleNames.length ? visibleNames.length : (int) attackLevel);
      activeSlot = 0;
      overflowSlot = 0;
    }
  }


  public final void updateEntryDetail() {
    // Cleared first, so the box is empty whenever there is no list.
    this.textBox.lines = null;
    if (abilityValues != null) {
      int index = activeSlot + overflowSlot;
      String text = "";
      switch (categoryIndex) {
        case 0:
          text = missionTexts[abilityValues[index]][1];
          break;
        case 1:
          text = detailTexts[abilityValues[index]][1];
          // append the progress as target: done/required
          switch (npcTable1[abilityValues[index]][4]) {
            case 1:
              text = new StringBuffer().append(text).append("|").append(game.battleScene.enemyNames[npcTable1[abilityValues[index]][5]])
                      .append("\uff1a").append(header[abilityValues[index]]).append("/").append(npcTable1[abilityValues[index]][6]).toString();
              break;
            case 2:
              text = new StringBuffer().append(text).append("|").append(attrNames[npcTable1[abilityValues[index]][5]][0]).append("\uff1a")
                      .append(header[abilityValues[index]]).append("/").append(npcTable1[abilityValues[index]][6]).toString();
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
   * Collects the learned skills of the member at buffer3[memberSlot] and resets the scroll. The
   * detail text refreshes only when at least one skill is found.
   */
  private void buildSkillList(byte memberSlot) {
    this.buffer2 = null;
    subNames = null;
    byte count = 0;
    for (byte index = 0; index < layoutRows[buffer3[memberSlot]].length; index++) {
      if (game.battleScene.isSkillLearned(buffer3[memberSlot], index)) {
        count++;
      }
    }
    if (count > 0) {
      buffer2 = new byte[count];
      byte n = 0;
      for (byte index = 0; index < layoutRows[buffer3[memberSlot]].length; index++) {
        if (game.battleScene.isSkillLearned(buffer3[memberSlot], index)) {
          buffer2[n++] = layoutRows[buffer3[memberSlot]][index];
        }
      }
      subNames = new String[buffer2.length];
      for (int i = 0; i < subNames.length; i++) {
        subNames[i] = helpLines[buffer2[i]][0];
      }
      // at most four rows are visible
      confirmFlag = 4;
      // selectedChar = min(4, skill count).
      confirmFlag = (byte) (confirmFlag > subNames.length ? subNames.length : (int) confirmFlag);
      kindB = 0;
      reserveP = 0;
      updateSkillDetail();
    }
  }


  private void updateSkillDetail() {
    this.textBox.lines = null;
    if (buffer2 != null) {
      // The cursor row plus the scroll offset gives the entry in buffer2.
      int index = kindB + reserveP;
      this.textBox.setText(helpLines[buffer2[index]][1], 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }


  private void showItemDetail(byte itemId) {
    this.textBox.lines = null;
    if (itemId > -1) {
      this.textBox.setText(new StringBuffer().append(attrNames[itemId][0]).append("\uff1a").append(attrNames[itemId][1]).toString(), 24, 136,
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
    // Ids 31 and up would run past attrSlots.
    byte statRow = (byte)((itemId - 11) / 5);
    String str = new StringBuffer().append(formatWeaponName(itemId, grade)).append("\uff1a").append(attrNames[itemId][1]).toString();
    // Reads item[1] to item[4], so a weapon array needs at least five elements.
    for (byte b = 0; b < attrSlots[statRow].length; b = (byte)(b + 1)) {
      str = new StringBuffer().append(str).append(attributeNames[attrSlots[statRow][b]]).append(item[(b + 1)]).append(" ").toString();
    }
    return str;
  }


  public final String formatWeaponName(byte itemId, byte grade) {
    // The name is wrapped in "#" + (grade + 3) and "#0", the same grade + 3 index that picks
    // textColors in draw(). Grade 2 gives "#5name#0".
    String str = new StringBuffer().append("#").append(grade + 3).append(attrNames[itemId][0]).append("#0").toString();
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
    String str = new StringBuffer().append(formatArmorName(itemId, grade, prefixRow, prefixCol)).append("\uff1a").append(attrNames[itemId][1]).toString();
    for (byte b = 0; b < bonusAttrIndex.length; b = (byte)(b + 1)) {
      // Only positive bonuses are listed; zero or negative ones are left out of the text.
      if (item[(b + 2)] > 0) {
        str = new StringBuffer().append(str).append(attributeNames[bonusAttrIndex[b]]).append(item[(b + 2)]).append(" ").toString();
      }
    }
    return str;
  }


  public final String formatArmorName(byte itemId, byte grade, byte prefixRow, byte prefixCol) {
    String str1 = new StringBuffer().append("#").append(grade + 3).toString();
    // Prefix only for grades above 0. prefixCol is 1-based, so column 1 reads
    // gradePrefixes[prefixRow][0].
    if (grade > 0) {
      str1 = new StringBuffer().append(str1).append(skillNames[prefixRow][(prefixCol - 1)]).toString();
    }
    String str2 = new StringBuffer().append(str1).append(attrNames[itemId][0]).append("#0").toString();
    return str2;
  }


    /**
     * Sets where the option labels for costList are drawn. One option is centred at x 88. Two
     * options are spaced screenY apart around 88. Any other length leaves the previous baseX and
     * screenY untouched.
     */
    private void applyIds(byte[] list) {
        this.costList = list;
        switch(this.costList.length) {
            default:
                break;
            case 1:
                this.baseX = 88;
                this.screenY = 0;
                break;
            case 2:
                this.screenY = 48;
                // For example, with screenY 48, baseX is 88 - 24 = 64, so the labels sit at x 64
                // and 112.
                this.baseX = (short)(88 - (this.screenY >> 1));
        }

    }


    /**
     * Draws the bag screen. It opens with the panel animation, then shows three tabs: items,
     * weapons and armour.
     */
    private void drawItemScreen() {
        this.game.drawLayer(this.stage, this.boxY, 9, 6);
        this.drawCoinBar();
        // Stage 0 is the opening animation. Nothing else is drawn until advanceFrame moves stage
        // to 1.
        if (this.stage == 0) {
            this.advanceFrame();
        } else {
            int index = 0;
            for(int tab = 0; tab < this.effectIds.length; ++tab) {
                // Tabs are 31 px apart starting at x 21. Each tab's icon is drawn 15 px to the
                // right of its frame.
                this.game.drawUiSprite(this.activeTab == tab ? 73 : 74, 21 + tab * 31, 28, 20, 0);
                this.game.drawUiSprite(this.effectIds[tab], 21 + tab * 31 + 15, 36, 3, 0);
            }

            // Case 0 falls into the default break, so the text box is drawn only in focus state 1.
            switch(this.focusState) {
                case 0:
                    this.game.drawColorText("4，6键选择标签", 88, 85, 17, 16711680);
                    this.game.drawColorText("5键进入", 88, 100, 17, 16711680);
                default:
                    break;
                case 1:
                    switch(this.activeTab) {
                        case 0:
                            this.drawGrid();
                            // cursorX is a position in the visible 4x3 window, from 0 to 11.
                            // cursorX % 4 gives the column, cursorX / 4 gives the row, and cells
                            // are 25 px apart.
                            this.game.drawUiSprite(13, 42 + this.cursorX % 4 * 25, 55 + this.cursorX / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[0], this.iconY, 105, 132, 36);

                            // cursorY is the first visible bag row, and each row holds 4 slots.
                            // The slot index is ((row + cursorY) << 2) + column, because + binds
                            // tighter than <<. For example, cursorY 2, row 1, column 3 gives slot
                            // 15. itemIds must cover (cursorY + 3) * 4 rows.
                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    this.drawIconFramed(this.itemIds[(row + this.cursorY << 2) + column][0], this.itemIds[(row + this.cursorY << 2) + column][1], 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawFrameSprites(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        // fullKind is the index of the highlighted option within
                                        // costList.
                                        this.game.drawFrameSprites(20, this.baseX + this.fullKind * this.screenY, 80);

                                        for(int option = 0; option < this.costList.length; ++option) {
                                            // Each costList entry indexes the two-entry label
                                            // array, so entries must be 0 or 1.
                                            this.game.drawColorText(this.useDropLabels[this.costList[option]], this.baseX + option * this.screenY, 80, 17, 0);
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
                                        // plus cursorX.
                                        this.drawMenu(this.itemIds[(this.cursorY << 2) + this.cursorX][0], 40, 85);
                                        break;
                                    case 4:
                                        this.game.drawColorText(this.message, 88, 80, 17, 0);
                                        break;
                                    case 5:
                                        // buffer3 holds member numbers. In action mode 3 they are
                                        // mapped through party into roster. Otherwise they index
                                        // members directly.
                                        if (this.actionMode == 3) {
                                            this.drawRank(0, this.game.battleScene.slotIds[this.buffer3[this.confirmIndex]], 39, 74);
                                            this.drawSprite(this.game.battleScene.slotIds[this.buffer3[this.confirmIndex]], 104, 74, 20);
                                            this.game.drawDpadIcon(2, 35, 88, 10);
                                            this.game.drawDpadIcon(3, 84, 88, 6);
                                            this.game.battleScene.drawBar(16748932, 104, 87, this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].hp[0], this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0]);
                                            this.game.battleScene.drawBar(7320815, 104, 95, this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].mp[0], this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0]);
                                        } else {
                                            this.drawRank(0, this.buffer3[this.confirmIndex], 39, 74);
                                            this.drawSprite(this.buffer3[this.confirmIndex], 104, 74, 20);
                                            this.game.drawDpadIcon(2, 35, 88, 10);
                                            this.game.drawDpadIcon(3, 84, 88, 6);
                                            this.game.battleScene.drawBar(16748932, 104, 87, this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].hp[0], this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxHp[0]);
                                            this.game.battleScene.drawBar(7320815, 104, 95, this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].mp[0], this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxMp[0]);
                                        }
                                        break;
                                    case 6:
                                        this.game.drawStringList(this.enemyNames, 88, 65, 17, 0, this.enemyNames.length);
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
                            this.game.drawUiSprite(13, 42 + this.cursorX % 4 * 25, 55 + this.cursorX / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[1], this.iconY, 105, 132, 36);

                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    // The high byte of the first entry holds the icon id
                                    this.drawIconPlain((byte)(this.weaponSlots[(row + this.cursorY << 2) + column][0] >> 8), 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawFrameSprites(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        this.game.drawFrameSprites(20, this.baseX + this.fullKind * this.screenY, 80);

                                        for(int option = 0; option < this.costList.length; ++option) {
                                            this.game.drawColorText(this.equipDropLabels[this.costList[option]], this.baseX + option * this.screenY, 80, 17, 0);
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
                            this.game.drawUiSprite(13, 42 + this.cursorX % 4 * 25, 55 + this.cursorX / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[2], this.iconY, 105, 132, 36);

                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    // The high byte of the first short is the icon id, the same as
                                    // for weapon slots.
                                    this.drawIconSmall((byte)(this.armorSlots[(row + this.cursorY << 2) + column][0] >> 8 & 255), 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawFrameSprites(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        this.game.drawFrameSprites(20, this.baseX + this.fullKind * this.screenY, 80);

                                        for(int option = 0; option < this.costList.length; ++option) {
                                            this.game.drawColorText(this.equipDropLabels[this.costList[option]], this.baseX + option * this.screenY, 80, 17, 0);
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


    private void drawHeader2() {
        for(int slot = 0; slot < 6; ++slot) {
            this.game.drawUiSprite(14, 30 + slot * 20, 24, 20, 0);
        }

        this.game.drawDpadIcon(2, 20, 34, 10);
        this.game.drawDpadIcon(3, 156, 34, 6);
    }


    /**
     * Draws the system menu. counterC picks the screen: 0 is the command list, 1 is the about page
     * and 2 is the help page. The panel animation runs first, as on the bag screen.
     */
    private void drawMenuState() {
        this.game.drawLayer(this.stage, this.boxY, 9, 6);
        this.drawCoinBar();
        if (this.stage == 0) {
            this.advanceFrame();
        } else {
            switch(this.counterC) {
                case 0:
                    this.game.drawFrameSprites(4, 9, 42);

                    for(int line = 0; line < 5; ++line) {
                        if (line == this.commandIndex) {
                            this.game.drawFrameSprites(5, 88, 52 + line * 18 - 3);
                        }

                        // frameIds holds five entries, so line + commandPage must stay below 5.
                        this.game.drawUiSprite(this.frameIds[line + this.commandPage], 88, 52 + line * 18, 17, 0);
                    }

                    this.game.drawLeftButton();
                    this.game.drawRightButton();
                    if (this.awaitingConfirm) {
                        this.game.drawConfirmDialog();
                        this.game.drawColorText("确定返回主菜单吗？", 88, 80, 17, 0);
                    }
                    break;
                case 1:
                    this.game.drawAboutMenu();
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
    public final void reset() {
        stage = 0;
        boxY = 0;
        bootsLevel = 0;
    }


    /**
     * Steps the opening animation one tick. bootsLevel counts ticks on the current frame.
     * animTable[stage][boxY][1] is how many ticks that frame is held. After the last frame, stage
     * becomes 1 and boxY goes back to 0.
     */
    private void advanceFrame() {
        // The increment happens before the compare, so a hold of 1 advances on every call.
        if (++bootsLevel == this.game.uiLayers[stage][boxY][1]) {
            bootsLevel = 0;
            ++boxY;
            if (boxY == this.game.uiLayers[stage].length) {
                boxY = 0;
                stage = 1;
            }
        }

    }


    /**
     * Builds buffer3 from the unlocked members, which are the low four bits of unlockMask. The
     * first pass sizes the array and the second fills it. For example, mask 0b1011 gives {0, 1,
     * 3}. If party[1] is 3, equippedIndex becomes 2.
     */
    private void collectItemIds() {
        buffer3 = null;
        equippedIndex = 0;
        byte count = 0;

        byte index;
        for(index = 0; index < 4; ++index) {
            if ((this.game.battleScene.unlockMask & 1 << index) != 0) {
                ++count;
            }
        }

        this.buffer3 = new byte[count];
        index = 0;

        for(byte member = 0; member < 4; ++member) {
            if ((this.game.battleScene.unlockMask & 1 << member) != 0) {
                this.buffer3[index] = member;
                // If party[1] is not an unlocked member, equippedIndex stays 0.
                if (this.game.battleScene.slotIds[1] == member) {
                    this.equippedIndex = index;
                }

                ++index;
            }
        }

    }


    /**
     * Writes the whole save. Record 1 holds the bag bytes, records 2 to 7 are written by
     * writeEntries through writeConfig, then tables and score follow. Each loader must read fields
     * in exactly the order they are written here.
     */
    public final void saveAll() {
        this.game.dataStore.open();
        // The store holds ten records; create them when they are missing
        if (this.game.dataStore.size() != 10) {
            // Seed records are a single zero byte. Later storeSave calls write over them.
            byte[] empty = new byte[]{0};

            for(int record = 0; record < 10; ++record) {
                this.game.dataStore.addRecord(empty);
            }
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            int column;
            for(int row = 0; row < this.itemIds.length; ++row) {
                for(column = 0; column < this.itemIds[row].length; ++column) {
                    out.writeByte(this.itemIds[row][column]);
                }
            }

            this.game.writeRecord(bytes.toByteArray(), 1);
            out.close();
            bytes.close();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

        this.writeEntries();
        this.writeTable();
        this.writeFlags();
        this.writePlayer();
        this.writeInventory();
        this.writeConfig();
        this.saveTables();
        this.saveScore();
        this.game.dialogScene.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Saves only the score, then refreshes the status bar.
     */
    public final void saveTail() {
        this.game.dataStore.open();
        this.saveScore();
        this.game.dialogScene.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Opens and closes the store around a status bar refresh without writing any record.
     */
    public final void flushEmpty() {
        this.game.dataStore.open();
        this.game.dialogScene.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Saves only the weapon slots, which are record 2.
     */
    public final void saveEntries() {
        this.game.dataStore.open();
        this.writeEntries();
        this.game.dialogScene.saveCounts();
        this.game.dataStore.close();
    }


    /**
     * Reads record 1 into itemIds. totals and categoryCounts[0] are added to, not reset, so they
     * must be zeroed before this runs. If the record is short, it throws and prints. Rows read
     * before the failure keep their new values, and the rest keep their old ones.
     */
    public final void loadRecords() {
        byte[] data = this.game.readRecord(1);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            for(int row = 0; row < this.itemIds.length; ++row) {
                for(int column = 0; column < this.itemIds[row].length; ++column) {
                    this.itemIds[row][column] = in.readByte();
                }

                // A negative id means an empty slot and is not counted. A non-negative id must be
                // a valid index into totals.
                if (this.itemIds[row][0] > -1) {
                    this.totals[this.itemIds[row][0]] += this.itemIds[row][1];
                    ++this.categoryCounts[0];
                }
            }

            in.close();
            bytes.close();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Record 2: every short of weaponSlots, row by row. loadEntries reads it back using the
     * current array sizes, so the sizes must match.
     */
    private void writeEntries() {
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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Reads record 2. categoryCounts[1] is added to, not reset. A negative first short marks an
     * empty slot.
     */
    public final void loadEntries() {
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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Record 3: every short of armorSlots, row by row.
     */
    private void writeTable() {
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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Reads record 3. categoryCounts[2] is added to, not reset.
     */
    public final void loadTable() {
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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Record 4: buffer (13 bytes), then header, then candidates, then extra. header and candidates
     * must have the same lengths when loaded as when saved.
     */
    private void writeFlags() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int i = 0;

            for(int index = 0; index < this.buffer.length; ++index) {
                out.writeByte(this.buffer[index]);
            }

            for(int index = 0; index < this.header.length; ++index) {
                out.writeByte(this.header[index]);
            }

            for(int index = 0; index < this.candidates.length; ++index) {
                out.writeByte(this.candidates[index]);
            }

            out.writeByte(this.extra);
            this.game.writeRecord(bytes.toByteArray(), 4);
            out.close();
            bytes.close();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Reads record 4 in write order. A short record throws EOFException, which is printed, and
     * fields not yet read keep their current values.
     */
    public final void loadFlags() {
        byte[] data = this.game.readRecord(4);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            int i = 0;

            for(int index = 0; index < this.buffer.length; ++index) {
                this.buffer[index] = in.readByte();
            }

            for(int index = 0; index < this.header.length; ++index) {
                this.header[index] = in.readByte();
            }

            for(int index = 0; index < this.candidates.length; ++index) {
                this.candidates[index] = in.readByte();
            }

            this.extra = in.readByte();
            in.close();
            bytes.close();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Record 5: mapId as a byte, stepCount as a short, counters as shorts, timers as ints, then
     * levels as bytes.
     */
    private void writePlayer() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(this.game.mapScene.mapId);
            out.writeShort(this.game.mapScene.stepCount);
            int i = 0;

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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Reads record 5 using the same widths and order writePlayer uses.
     */
    public final void loadPlayer() {
        byte[] data = this.game.readRecord(5);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.game.mapScene.mapId = in.readByte();
            this.game.mapScene.stepCount = in.readShort();
            int i = 0;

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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Record 6: unlockMask, party[1], the growth table as shorts, then growthTables as shorts.
     */
    private void writeInventory() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(this.game.battleScene.unlockMask);
            out.writeByte(this.game.battleScene.slotIds[1]);
            int i = 0;
            int j = 0;
            int k = 0;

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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Reads record 6 in write order. The growth and growthTables dimensions must match those at
     * save time.
     */
    public final void loadInventory() {
        byte[] data = this.game.readRecord(6);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.game.battleScene.unlockMask = in.readByte();
            this.game.battleScene.slotIds[1] = in.readByte();
            int i = 0;
            int j = 0;
            int k = 0;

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
            Exception caught = e;
            e.printStackTrace();
        }

    }


    /**
     * Record 7: mode, defenseValues, the four flags2 bytes, then for each member kind, valueA,
     * valueB, valueC, flagsByte, tables as shorts and statBytes as bytes.
     */
    private void writeConfig() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(this.mode);
            out.writeByte(this.game.battleScene.battleMode);
            int i = 0;
            int j = 0;
            int k = 0;

            for(int index = 0; index < this.flags2.length; ++index) {
                out.writeByte(this.flags2[index]);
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
            Exception caught = e;
            e.printStackTrace();
        }

    }



    /**
     * Reads block 7 in a fixed order: mode, battle mode, the flags2 bytes, then per hero an id
     * byte, three shorts for base hp, attack and defence, a rank byte, the growth shorts and the
     * ranks bytes. Nothing in the data marks field boundaries, so the writer must use the same
     * order and array sizes.
     */
    public final void loadConfig() {
        byte[] bytes = game.readRecord(7);

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);

        try {
            mode = dataInputStream.readByte();
            game.battleScene.battleMode = dataInputStream.readByte();
            for (int i = 0; i < flags2.length; i++) {
                flags2[i] = dataInputStream.readByte();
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
     * Block 8 layout, mirrored field for field by loadTables: unitIndex bytes, expTable ints,
     * goldValues shorts, unlockFlags bytes, then per hero the skills, skillLevels, equipIds and
     * equipLevels shorts, then statsA through statsJ. Changing the order or a field here without
     * the same change there shifts every later value.
     */
    private void saveTables() {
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
    public final void loadTables() {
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
    private void saveScore() {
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


    public final void loadScore() {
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
    private void drawDigits(int style, int integer, int x, int y, int anchor) {
        String string = Integer.toString(integer);
        int d = 0;
        int w = 0;
        switch (style) {
            case 0:
                d = 21;
                w = 3;
                break;
            case 1:
                d = 32;
                w = 5;
                break;
            case 2:
                d = 42;
                w = 5;
                break;
            case 3:
                d = 54;
                w = 4;
                break;
            default:
                break;
        }
        // centred and right-aligned numbers are shifted and then drawn left-aligned
        switch (anchor) {
            // Example: "123" in style 1 (advance 5) moves x left by 15 >> 1 = 7.
            case 17:
                x -= (string.length() * w) >> 1;
                anchor = 20;
                break;
            case 40:
                // The same "123" moves x left by the full 3 * 5 = 15.
                x -= string.length() * w;
                anchor = 36;
                break;
            default:
                break;
        }
        for (int i = 0; i < string.length(); i++) {
            int index = Integer.parseInt(string.charAt(i) + "");
            game.drawUiSprite(d + index, x, y, anchor, 0);
            x += w;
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


    public final void drawRank(int i, int j, int x, int y) {
        // A negative i skips the overlay glyph.
        if (i > -1) game.drawUiSprite(99 + i, x, y, 20, 0);
        game.drawFrameSprites(11 + j, x, y);
        // The value is drawn right-aligned through drawDigits, so its digits end 40 units right of
        // x.
        drawDigits(1, game.battleScene.levels[j], x + 40, y + 27, 40);
    }


    public final void drawSprite(int index, int x, int y, int anchor) {
        game.drawUiSprite(88 + index, x, y, anchor, 0);
    }



    /**
     * The clamp comes after the addition, so an overdraw floors at 0 and the total never exceeds
     * eight digits.
     */
    public final void addScore(int integer) {
        coins += integer;
        coins = coins < 0 ? 0 : coins;
        coins = coins > 99999999 ? 99999999 : coins;
    }



    public final void appendExtraByte(byte b) {
        if (animFrames == null) {
            animFrames = new byte[1];
            animFrames[0] = b;
            return;
        }
        // Each call copies the whole list into a new array that is one element longer.
        byte[] array = new byte[animFrames.length + 1];
        byte i;
        for (i = 0; i < animFrames.length; ++i) {
            array[i] = animFrames[i];
        }
        array[i] = b;
        animFrames = array;
    }



    public final void appendShortEntry(short[] entry) {
        if (levelDamage == null) {
            levelDamage = new short[1][];
            // The caller's array is stored by reference, so applyPending writing -1 into [0] also
            // changes the caller's copy.
            levelDamage[0] = entry;
            return;
        }
        short[][] array = new short[levelDamage.length + 1][];
        byte i;
        for (i = 0; i < levelDamage.length; ++i) {
            array[i] = levelDamage[i];
        }
        array[i] = entry;
        levelDamage = array;
    }



    public final void appendDeltaEntry(short[] entry) {
        if (pendingDeltaEntries == null) {
            pendingDeltaEntries = new short[1][];
            pendingDeltaEntries[0] = entry;
            return;
        }
        short[][] array = new short[pendingDeltaEntries.length + 1][];
        byte i;
        for (i = 0; i < pendingDeltaEntries.length; ++i) {
            array[i] = pendingDeltaEntries[i];
        }
        array[i] = entry;
        pendingDeltaEntries = array;
    }


    /**
     * Passes every queued entry whose [0] is above -1 to its handler. The entry is marked -1 only
     * in phase 0. In any other phase it stays queued and a later call hands it out again.
     */
    private void applyPending() {
        // All three full flags are cleared before any handler runs.
        bagFullFlag = (equipFull = (armorBagFullFlag = false));
        if (enemyGroups != null) {
            for (int i = 0; i < enemyGroups.length; ++i) {
                if (enemyGroups[i][0] > -1) {
                    addItem(enemyGroups[i][0], enemyGroups[i][1]);
                    if (phase == 0) {
                        enemyGroups[i][0] = -1;
                    }
                }
            }
        }
        if (levelDamage != null) {
            for (int j = 0; j < levelDamage.length; ++j) {
                if (levelDamage[j][0] > -1) {
                    addEquip(levelDamage[j]);
                    if (phase == 0) {
                        levelDamage[j][0] = -1;
                    }
                }
            }
        }
        if (pendingDeltaEntries != null) {
            for (int k = 0; k < pendingDeltaEntries.length; ++k) {
                if (pendingDeltaEntries[k][0] > -1) {
                    addBagItem(pendingDeltaEntries[k]);
                    if (phase == 0) {
                        pendingDeltaEntries[k][0] = -1;
                    }
                }
            }
        }
    }


    /**
     * Builds the summary text and wraps it at width 130.
     */
    public final void encodeEntries() {
        String text = buildEntryString();
        encodedEntries = game.wrapText(text, 130);
    }


    /**
     * The summary is made of pieces that each end in '|'. Each enemyGroups entry adds its name,
     * "X" and the count. Each packed entry adds '#' and attr + 3, then a name and "X1". Entries
     * already marked -1 are left out.
     */
    private String buildEntryString() {
        String text = "";
        int id = 0;
        int i = 0;
        int attr = 0;
        int group = 0;
        int slot = 0;
        if (enemyGroups != null) {
            for (i = 0; i < enemyGroups.length; ++i) {
                if (enemyGroups[i][0] > -1) {
                    text = new StringBuffer().append(text).append(attrNames[enemyGroups[i][0]][0])
                            .append("X")
                            .append((int) enemyGroups[i][1])
                            .append("|").toString();
                }
            }
        }
        // each short packs two bytes: the high byte and the low byte
        if (levelDamage != null) {
            for (i = 0; i < levelDamage.length; ++i) {
                if (levelDamage[i][0] > -1) {
                    // Example: 0x0502 gives id 5 and attr 2, so the piece starts "#5". The byte
                    // casts sign-extend, so a low byte of 0x80 or above gives a negative attr.
                    id = (byte) (levelDamage[i][0] >> 8);
                    attr = (byte) levelDamage[i][0];
                    text = new StringBuffer().append(text).append("#")
                            .append(attr + 3).append(attrNames[id][0])
                            .append("X")
                            .append((int) 1).append("|").toString();
                }
            }
        }
        if (pendingDeltaEntries != null) {
            for (i = 0; i < pendingDeltaEntries.length; ++i) {
                if (pendingDeltaEntries[i][0] > -1) {
                    id = (byte) (pendingDeltaEntries[i][0] >> 8);
                    attr = (byte) pendingDeltaEntries[i][0];
                    // [1] packs a group in its high byte and a 1-based slot in its low byte, and
                    // slot - 1 indexes skillNames.
                    group = (byte) (pendingDeltaEntries[i][1] >> 8);
                    slot = (byte) pendingDeltaEntries[i][1];
                    text = new StringBuffer().append(text).append("#")
                            .append(attr + 3).toString();
                    // Only a positive attr adds the skill name. With attr 0 or below, group and
                    // slot go unused.
                    if (attr > 0) {
                        text = new StringBuffer().append(text).append(skillNames[group][slot - 1]).toString();
                    }
                    text = new StringBuffer().append(text).append(attrNames[id][0])
                            .append("X")
                            .append((int) 1).append("|").toString();
                }
            }
        }
        return text;
    }


    /**
     * Snapshots unitIndex and the first two values of seven per-hero arrays for four heroes. The
     * battle scene needs at least four heroes and at least two entries in each of those arrays, or
     * this throws ArrayIndexOutOfBoundsException.
     */
    public final void copyLevelData() {
        for (int i = 0; i < hpValues.length; i++) {
            this.colorIndices[i] = game.battleScene.levels[i];
            for (int j = 0; j < hpValues[i].length; j++) {
                this.hpValues[i][j] = game.battleScene.heroes[i].hp[j];
                this.hoverTiles[i][j] = game.battleScene.heroes[i].mp[j];
                this.dodgeValues[i][j] = game.battleScene.heroes[i].dodge[j];
                this.defenseValues[i][j] = game.battleScene.heroes[i].defense[j];
                this.physAttackValues[i][j] = game.battleScene.heroes[i].attack[j];
                this.altTiles[i][j] = game.battleScene.heroes[i].magicAttack[j];
                this.critValues[i][j] = game.battleScene.heroes[i].critical[j];
            }
        }
    }



    private void updateInventoryInput()
	{
		switch (resetC)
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
						resetStage(3);
						focusState = 1;
						activeTab = fullKind;
						actionMode = 1;
						awaitingConfirm = false;
						fullKind = 0;
						switch (activeTab)
						{
						case 0:
							// Bag cells are four per row, so the index is row * 4 + column; row 2,
							// column 1 gives cell 9.
							showItemDetail(itemIds[(cursorY << 2) + cursorX][0]);
							return;
						case 1:
							showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]);
							return;
						case 2:
							showArmorDetail(armorSlots[(cursorY << 2) + cursorX]);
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
						resetC = 1;
						break;
					default:
						break;
					}
					return;
				}
				// The three full flags are read only after these two calls. Only one warning is
				// shown per press, in the order items, weapons, armor. Each flag is cleared as it
				// is shown, so the next confirm press reaches the next full bag.
				applyPending();
				encodeEntries();
				if (bagFullFlag)
				{
					bagFullFlag = false;
					awaitingConfirm = true;
					fullKind = 0;
					game.dialogChoice = 0;
					message = "道具背包空间不足，";
					return;
				}
				if (equipFull)
				{
					equipFull = false;
					awaitingConfirm = true;
					fullKind = 1;
					game.dialogChoice = 0;
					message = "武器背包空间不足，";
					return;
				}
				if (armorBagFullFlag)
				{
					armorBagFullFlag = false;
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
				resetC = 1;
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
				resetC = 1;
				return;
			}
			break;
		case 1:
			// Experience is paid out over several frames. missCount is the number of remaining
			// ticks, and dropCounts holds the per-tick amount. When the ticks run out, each
			// member's remainder is paid at once. For example, 100 owed at 30 per tick pays 30, 30
			// and 30, then the last 10.
			if (hitCount > 0)
			{
				if (missCount > 0)
				{
					missCount--;
					for (int i = 0; i < game.battleScene.fighters.length; i++)
					{
						if (cursorPair[i] > 0)
						{
							cursorPair[i] -= dropCounts[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], dropCounts[i]);
							if (cursorPair[i] == 0)
							{
								hitCount--;
							}
						}
					}
				}
				else
				{
					for (int i = 0; i < game.battleScene.fighters.length; i++)
					{
						if (cursorPair[i] > 0)
						{
							dropCounts[i] = cursorPair[i];
							cursorPair[i] -= dropCounts[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], dropCounts[i]);
						}
					}
					hitCount = 0;
				}
			}
			// While counting is still going, confirm pays out all remaining experience at once.
			// Only a later press moves past this page.
			if (Input.isPressed(327712))
			{
				if (hitCount == 0)
				{
					for (byte slot = 0; slot < game.battleScene.slotIds.length; slot++)
					{
						// Slot -1 is empty. Only members whose level is now above their level
						// before the battle are collected for the level-up page.
						if (game.battleScene.slotIds[slot] <= -1 || colorIndices[game.battleScene.slotIds[slot]] >= game.battleScene.levels[game.battleScene.slotIds[slot]])
						{
							continue;
						}
						appendExtraByte(game.battleScene.slotIds[slot]);
					}
					// A null list means nobody levelled up, so the battle ends without the
					// level-up page.
					if (animFrames != null)
					{
						resetC = 2;
						frameIndex = 0;
						cursor = 0;
						return;
					}
					game.battleScene.finish();
					return;
				}
				else
				{
					for (int i = 0; i < game.battleScene.fighters.length; i++)
					{
						if (cursorPair[i] > 0)
						{
							dropCounts[i] = cursorPair[i];
							cursorPair[i] -= dropCounts[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], dropCounts[i]);
						}
					}
					hitCount = 0;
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
		if (colorIndices[animFrames[frameIndex]] < game.battleScene.levels[animFrames[frameIndex]])
		{
			flags = null;
			BattleScene battleState = game.battleScene;
			byte memberIndex = animFrames[frameIndex];
			BattleScene state = battleState;
			for (byte skillIndex = 0; skillIndex < state.skillTable[memberIndex].length; skillIndex++)
			{
				if ((state.learned[memberIndex] & 1 << skillIndex) == 0 && state.skillTable[memberIndex][skillIndex][0] <= state.levels[memberIndex])
				{
					state.learned[memberIndex] |= 1 << skillIndex;
					GameMenu itemMenu = state.canvas.itemScene;
					byte slot = skillIndex;
					GameMenu menu = itemMenu;
					if (itemMenu.flags == null)
					{
						menu.flags = new byte[1];
						menu.flags[0] = slot;
					}
					else
					{
						byte[] grown = new byte[menu.flags.length + 1];
						int i = 0;
						byte j;
						for (j = 0; j < menu.flags.length; j++)
						{
						    grown[j] = menu.flags[j];
						}
						grown[j] = slot;
						menu.flags = grown;
					}
				}
			}
		}
		if (flags != null)
		{
			GameMenu menu = this;
			// The return below keeps frameIndex unchanged, so this member's level-up page stays up
			// until the next press.
			String text = new StringBuffer().append(menu.game.battleScene.names[menu.animFrames[menu.frameIndex]]).append("学会技能：").toString();
			for (byte k = 0; k < menu.flags.length; k++)
			{
				if (k > 0)
				{
					text = new StringBuffer().append(text).append("，").toString();
				}
				// layoutRows maps a member's own skill slot to the shared skill index; for member
				// 1, slot 2 gives 6. Entry 0 of that row is the skill name.
				text = new StringBuffer().append(text).append(menu.helpLines[menu.layoutRows[menu.animFrames[menu.frameIndex]][menu.flags[k]]][0]).toString();
			}
			menu.setItemList(text);
			return;
		}
		frameIndex++;
		if (frameIndex == animFrames.length)
		{
			// This steps back to the last member so the level-up page still has a valid index to
			// draw.
			frameIndex--;
			switch (cursor)
			{
			case 0:
				game.battleScene.finish();
				return;
			case 1:
				game.setGameState(2);
				return;
			case 2:
			    {
				    game.dialogScene.state = 1;
				    GameMenu menu = this;
				    game.dataStore.open();
				    menu.saveTables();
				    menu.game.dialogScene.saveCounts();
				    menu.game.dataStore.close();
				    break;
			    }
			default:
				break;
			}
		}
	}


	private void drawRewardPanel()
	{
		game.drawLayer(stage, boxY, 9, 6);
		drawCoinBar();
		int i = 0;
		// During stage 0 only the frame animates, and the contents are not drawn yet.
		if (stage == 0)
		{
			advanceFrame();
			return;
		}
		game.drawFrameSprites(4, 9, 42);
		switch (resetC)
		{
		case 0:
			{
				int i1 = 50;
				game.drawColorText("获得物品", 88, 50, 17, 0);
				i1 += 15;
				if (encodedEntries != null)
				{
					game.drawStringList(encodedEntries, 39, 65, 20, 0, encodedEntries.length);
					// Each item line is 15 px tall, so three entries push the next line to y =
					// 110.
					i1 = 65 + 15 * encodedEntries.length;
				}
				// The gold line is drawn only once the battle scene is no longer busy.
				if (!game.battleScene.busy)
				{
					game.drawUiSprite(8, 69, i1 + 5, 20, 0);
					drawDigits(2, game.battleScene.rewardGold, 84, i1 + 5, 20);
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
				int i1 = 50;
				game.drawColorText("获得经验", 88, 50, 17, 0);
				i1 += 20;
				for (int i2 = 0; i2 < game.battleScene.fighters.length; i2++)
				{
					if (game.battleScene.slotIds[i2] > -1)
					{
						drawRank(0, game.battleScene.slotIds[i2], 34, i1);
						game.drawColorText(new StringBuffer().append("+").append(game.battleScene.expGain[i2]).toString(), 84, i1, 20, 0);
						drawNumberPair(2, game.battleScene.exp[game.battleScene.slotIds[i2]], game.battleScene.nextExp[game.battleScene.slotIds[i2]], 84, i1 + 28, 36);
						// Each member row is 45 px tall, because the experience bar sits 28 px
						// below the name.
						i1 += 45;
					}
				}
				ShopMenu dialog;
				if ((dialog = game.dialogScene).doubleExp == 2)
				{
					dialog.game.drawColorText("双倍经验效果", 88, 164, 33, 16711680);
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
		if (animFrames != null)
		{
			game.drawColorText(new StringBuffer().append(game.battleScene.names[animFrames[frameIndex]]).append("升级").toString(), 88, y, 17, 0);
			y += 17;
			drawStatLine(y, "等级", game.battleScene.levels[animFrames[frameIndex]], colorIndices[animFrames[frameIndex]]);
			y += 15;
			drawStatLine(y, "生命", game.battleScene.heroes[animFrames[frameIndex]].hp[0], hpValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "法力", game.battleScene.heroes[animFrames[frameIndex]].mp[0], hoverTiles[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "物攻", game.battleScene.heroes[animFrames[frameIndex]].attack[0], physAttackValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "法攻", game.battleScene.heroes[animFrames[frameIndex]].magicAttack[0], altTiles[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "暴击", game.battleScene.heroes[animFrames[frameIndex]].critical[0], critValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "防御", game.battleScene.heroes[animFrames[frameIndex]].defense[0], defenseValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "闪避", game.battleScene.heroes[animFrames[frameIndex]].dodge[0], dodgeValues[animFrames[frameIndex]][0]);
		}
	}


	public final void loadIconImages()
	{
		RandomUtil.loadClipData("/data/itemicon.data");
		// The tables are copied out after each load, before the next load call.
		frameRects = RandomUtil.clips;
		animRects = RandomUtil.frames;
		RandomUtil.loadClipData("/data/missionicon.data");
		hitBoxes = RandomUtil.clips;
		hitRegions = RandomUtil.frames;
		RandomUtil.clearClipData();
		images2 = new Image[3];
		for (int i = 0; i < images2.length; i++)
		{
			images2[i] = RandomUtil.loadImage(new StringBuffer().append("/ui/itemicon").append(i).append(".png").toString());
		}
		images2 = RandomUtil.cutImages(images2, frameRects);
		// The rect tables are only needed to cut the images, but animRects and hitRegions stay for
		// drawSprite.
		frameRects = null;
		altImages = new Image[1];
		altImages[0] = RandomUtil.loadImage("/ui/missionicon.png");
		altImages = RandomUtil.cutImages(altImages, hitBoxes);
		hitBoxes = null;
	}


	private void drawIconFramed(int id, int count, int x, int y)
	{
		// Id -1 marks an empty cell, so nothing is drawn for it.
		if (id > -1)
		{
			game.drawFrames(images2, animRects, id, x, y);
			drawDigits(1, count, x + 16, y + 16, 40);
		}
	}


	private void drawIcon(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawFrames(images2, animRects, id, x, y);
		}
	}


	private void drawIconPlain(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawFrames(images2, animRects, id, x, y);
		}
	}


	private void drawIconSmall(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawFrames(images2, animRects, id, x, y);
		}
	}


	public final void drawMissionIcon(MapObject sprite, int id)
	{
		// tick % 2 lifts the icon by 1 px on every other tick, which makes it bob.
		game.drawFrames(altImages, hitRegions, id, sprite.posX + game.mapScene.mapX, sprite.posY - game.mapScene.mapY - game.frameCounter % 2);
	}


    private void performAction(byte slotIdx) {
        String logText = "";
        int drop = 0;
        this.useResult = (byte) 0;
        this.enemyNames = null;
        // actionMode 3 works on battleScene.fighters. Every other mode works on
        // battleScene.members. buffer3[confirmIndex] is the target index in either array.
        switch (this.itemIds[slotIdx][0]) {
            case 0:
                if (this.actionMode != (byte) 3) {
                    if (this.game.battleScene.isMemberHpFull(this.buffer3[this.confirmIndex])) {
                        logText = "生命已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    // Restore 30% of max HP plus a flat 50, truncated: max HP 200 gives 60 + 50 =
                    // 110, and max HP 15 gives 4 + 50 = 54.
                    drop = ((this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addHp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.buffer3[this.confirmIndex])) {
                    logText = "生命已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addHp(drop);
                    break;
                }
            case 1:
                if (this.actionMode != (byte) 3) {
                    if (this.game.battleScene.isMemberHpFull(this.buffer3[this.confirmIndex])) {
                        logText = "生命已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    // Restore 60% plus 50: max HP 200 gives 120 + 50 = 170.
                    drop = ((this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addHp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.buffer3[this.confirmIndex])) {
                    logText = "生命已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addHp(drop);
                    break;
                }
            case 2:
                if (this.actionMode != (byte) 3) {
                    if (this.game.battleScene.isMemberHpFull(this.buffer3[this.confirmIndex])) {
                        logText = "生命已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    // Restores the full max HP amount.
                    drop = this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxHp[0];
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addHp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.buffer3[this.confirmIndex])) {
                    logText = "生命已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0];
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addHp(drop);
                    break;
                }
            case 3:
                if (this.actionMode != (byte) 3) {
                    if (this.game.battleScene.isMemberMpFull(this.buffer3[this.confirmIndex])) {
                        logText = "法力已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    // Same 30% plus 50 rule as item 0, applied to MP.
                    drop = ((this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterMpFull(this.buffer3[this.confirmIndex])) {
                    logText = "法力已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                }
            case 4:
                if (this.actionMode != (byte) 3) {
                    // Outside mode 3 this item alone refuses a member with hp below 1, and that
                    // check comes before the full-MP check.
                    if (this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].hp[0] < 1) {
                        logText = "角色已死亡，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    if (this.game.battleScene.isMemberMpFull(this.buffer3[this.confirmIndex])) {
                        logText = "法力已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    drop = ((this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterMpFull(this.buffer3[this.confirmIndex])) {
                    logText = "法力已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                }
            case 5:
                if (this.actionMode != (byte) 3) {
                    if (this.game.battleScene.isMemberMpFull(this.buffer3[this.confirmIndex])) {
                        logText = "法力已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    drop = this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxMp[0];
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterMpFull(this.buffer3[this.confirmIndex])) {
                    logText = "法力已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0];
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                }
            case 6:
                if (this.actionMode != (byte) 3) {
                    // Refused only when both HP and MP are full. If only one is full, both adds
                    // still run and the item is consumed.
                    if (this.game.battleScene.isMemberHpFull(this.buffer3[this.confirmIndex]) && this.game.battleScene.isMemberMpFull(this.buffer3[this.confirmIndex])) {
                        logText = "生命和法力已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    // 20% with no flat bonus: max HP 40 gives 8.
                    drop = (this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxHp[0] * 20) / 100;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addHp(drop);
                    drop = (this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxMp[0] * 20) / 100;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.buffer3[this.confirmIndex]) && this.game.battleScene.isFighterMpFull(this.buffer3[this.confirmIndex])) {
                    logText = "生命和法力已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0] * 20) / 100;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addHp(drop);
                    drop = (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0] * 20) / 100;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                }
            case 7:
                if (this.actionMode != (byte) 3) {
                    if (this.game.battleScene.isMemberHpFull(this.buffer3[this.confirmIndex]) && this.game.battleScene.isMemberMpFull(this.buffer3[this.confirmIndex])) {
                        logText = "生命和法力已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    // 50% of each, truncated: max MP 45 gives 22.
                    drop = (this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxHp[0] * 50) / 100;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addHp(drop);
                    drop = (this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].maxMp[0] * 50) / 100;
                    this.game.battleScene.heroes[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].isDead()) {
                    logText = "角色已死亡，";
                    this.useResult = (byte) 1;
                    break;
                } else if (this.game.battleScene.isFighterHpFull(this.buffer3[this.confirmIndex]) && this.game.battleScene.isFighterMpFull(this.buffer3[this.confirmIndex])) {
                    logText = "生命和法力已满，";
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0] * 50) / 100;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addHp(drop);
                    drop = (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0] * 50) / 100;
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addMp(drop);
                    break;
                }
            case 8:
                if (this.actionMode == (byte) 3) {
                    // An all-dead party is checked first, so no revive is possible once every
                    // fighter is down. Only lifeState 0 can be revived, and a living target is
                    // refused.
                    if (this.game.battleScene.allFightersDead()) {
                        logText = "角色全部死亡，";
                        this.useResult = (byte) 1;
                        break;
                    } else if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].lifeState == 0) {
                        // revive the fallen fighter with a fifth of its hp and mp
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].setLifeState(1);
                        drop = (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxHp[0] * 20) / 100;
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addHp(drop);
                        drop = (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].maxMp[0] * 20) / 100;
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].addMp(drop);
                        // After the revive the fighter's action is reset, it waits 10 ticks, and
                        // its slot is reactivated. A side 0 fighter also becomes the current
                        // fighter.
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].setAnim((byte) 0, (byte) 0, (byte) 0, 0);
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].delay = 10;
                        this.game.battleScene.activateSlot(this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].slot);
                        if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].side == 0) {
                            this.game.battleScene.activeFighter = this.game.battleScene.fighters[this.buffer3[this.confirmIndex]];
                        }
                        break;
                    } else {
                        logText = "角色没有死亡，";
                        this.useResult = (byte) 1;
                        break;
                    }
                }
                // Only reached outside mode 3, because every branch inside mode 3 breaks first.
                logText = "只能在战斗中使用。";
                this.useResult = (byte) 2;
                break;
            case 9:
                if (this.actionMode != (byte) 3) {
                    logText = "只能在战斗中使用。";
                    this.useResult = (byte) 2;
                    break;
                } else if ((this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].statusFlags & 1) != 0
                        || (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].statusFlags & 2) != 0
                        || (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].statusFlags & 4) != 0) {
                    // clear the three status ailment bits
                    this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].statusFlags &= 32760;
                    break;
                } else {
                    logText = "角色状态正常，";
                    this.useResult = (byte) 1;
                    break;
                }
            case 10:
                if (this.actionMode != (byte) 3) {
                    // An exit point of -1 or lower means the area has none, and the item is
                    // refused.
                    if (this.game.mapScene.exitPoints[this.game.mapScene.mapId] <= -1) {
                        logText = "此处无法使用。";
                        this.useResult = (byte) 2;
                        break;
                    }
                    // The prompt is closed before event 46 starts. useResult stays 0, so the item
                    // is consumed.
                    this.awaitingConfirm = false;
                    this.game.mapScene.startEvent((byte) 46, (byte) 0);
                    break;
                }
                logText = "战斗中无法使用。";
                this.useResult = (byte) 2;
                break;
        }
        // useResult 0 means the effect was applied and one unit is consumed. 1 means refused, and
        // the reason gets the suffix "无法使用。". 2 means refused, and the message is shown as
        // written. An id with no case leaves useResult at 0, so one unit is consumed with an empty
        // log.
        if (this.useResult == (byte) 0) {
            consumeItem(slotIdx, this.itemIds[slotIdx][0], (byte) 1);
        } else if (this.useResult == (byte) 1) {
            logText = new StringBuffer().append(logText).append("无法使用。").toString();
        }
        // The log is always rewrapped at width 130, even when it is empty.
        this.enemyNames = this.game.wrapText(logText, 130);
    }


    /**
     * Applies an item to fighters[targetIdx] without a full-HP or full-MP check. Only a dead
     * target is refused, and then nothing is consumed. Ids above 7 change nothing but are still
     * consumed.
     */
    public final void useItemOn(byte slotIdx, byte targetIdx) {
        int drop = 0;
        this.useResult = (byte) 0;
        switch (this.itemIds[slotIdx][0]) {
            case 0:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[targetIdx].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addHp(drop);
                    // The popup shows the amount passed to addHp, worked out as in performAction.
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(drop).toString(), 8);
                    break;
                }
            case 1:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[targetIdx].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addHp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(drop).toString(), 8);
                    break;
                }
            case 2:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = this.game.battleScene.fighters[targetIdx].maxHp[0];
                    this.game.battleScene.fighters[targetIdx].addHp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(drop).toString(), 8);
                    break;
                }
            case 3:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[targetIdx].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addMp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(drop).toString(), 8);
                    break;
                }
            case 4:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = ((this.game.battleScene.fighters[targetIdx].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.fighters[targetIdx].addMp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(drop).toString(), 8);
                    break;
                }
            case 5:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = this.game.battleScene.fighters[targetIdx].maxMp[0];
                    this.game.battleScene.fighters[targetIdx].addMp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(drop).toString(), 8);
                    break;
                }
            case 6:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = (this.game.battleScene.fighters[targetIdx].maxHp[0] * 20) / 100;
                    this.game.battleScene.fighters[targetIdx].addHp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(drop).toString(), 8);
                    // HP and MP each get their own popup, HP first.
                    drop = (this.game.battleScene.fighters[targetIdx].maxMp[0] * 20) / 100;
                    this.game.battleScene.fighters[targetIdx].addMp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(drop).toString(), 8);
                    break;
                }
            case 7:
                if (this.game.battleScene.fighters[targetIdx].isDead()) {
                    this.useResult = (byte) 1;
                    break;
                } else {
                    drop = (this.game.battleScene.fighters[targetIdx].maxHp[0] * 50) / 100;
                    this.game.battleScene.fighters[targetIdx].addHp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("生命+").append(drop).toString(), 8);
                    drop = (this.game.battleScene.fighters[targetIdx].maxMp[0] * 50) / 100;
                    this.game.battleScene.fighters[targetIdx].addMp(drop);
                    this.game.battleScene.fighters[targetIdx].showPopup(new StringBuffer().append("法力+").append(drop).toString(), 8);
                    break;
                }
        }
        if (this.useResult == (byte) 0) {
            consumeItem(slotIdx, this.itemIds[slotIdx][0], (byte) 1);
        }
    }


    private void drawMenu(byte itemId, int x, int y) {
        this.game.drawUiSprite(14, 40, 80, 20, 0);
        drawIcon((int) itemId, 40, 80);
        // The quantity is drawn as two digits, matching the 1..99 range set in moveCursor.
        drawDigits(2, this.multiplier, 130, 85, 17);
        this.game.drawDpadIcon(0, 130, 83, 33);
        this.game.drawDpadIcon(1, 130, 95, 17);
    }


    // steps the quantity and wraps it within 1..max
    private void moveCursor(int step, int max) {
        this.multiplier += step;
        if (this.multiplier > max) {
            this.multiplier = (byte) 1;
        } else if (this.multiplier < 1) {
            this.multiplier = (byte) max;
        }
    }


    /**
     * Appends row at the end and keeps earlier rows in order. A null list starts with row as its
     * only entry.
     */
    private void appendRecord(short[] row) {
        if (this.pageItems == null) {
            this.pageItems = new short[1][];
            this.pageItems[0] = row;
            return;
        }
        short[][] tmp = new short[(this.pageItems.length + 1)][];
        byte i;
        for (i = (byte) 0; i < this.pageItems.length; i = (byte) (i + 1)) {
            tmp[i] = this.pageItems[i];
        }
        tmp[i] = row;
        this.pageItems = tmp;
    }


    /**
     * Draws up to six rows starting at offset ammo, 20 pixels apart from x = 30, so slot 5 lands
     * at x = 130. The icon id is the high byte of row[0]. slotIndex 0 selects plain icons and any
     * other value selects small ones.
     */
    private void drawRecords() {
        int i;
        if (this.pageItems != null) {
            if (this.slotIndex == (byte) 0) {
                for (i = 0; i < 6; i++) {
                    if (i + this.ammo < this.pageItems.length) {
                        drawIconPlain((int) ((byte) (this.pageItems[i + this.ammo][0] >> 8)), (i * 20) + 30, 24);
                    }
                }
                return;
            }
            for (i = 0; i < 6; i++) {
                if (i + this.ammo < this.pageItems.length) {
                    drawIconSmall((int) ((byte) (this.pageItems[i + this.ammo][0] >> 8)), (i * 20) + 30, 24);
                }
            }
        }
    }


    private void handleBuyInput() {
        if (Input.isPressed(327712)) {
            if (this.awaitingConfirm) {
                dismissPrompt(1);
                // Stage 0 chooses a quantity and is used only for category 0 items. Stage 1 asks
                // to confirm the purchase. Stage 2 shows the result, and the next confirm closes
                // the prompt.
                switch (this.actionStage) {
                    case (byte) 0:
                        this.actionStage = (byte) 1;
                        this.message = "确定购买吗？";
                        return;
                    case (byte) 1:
                        this.actionStage = (byte) 2;
                        // The price is per unit times the chosen quantity: 30 coins times 5 is
                        // 150. Equipment and armour skip the quantity stage, so multiplier stays
                        // at the 1 set on entry.
                        if (this.coins < this.currentCounts[this.hudY + this.hudX] * this.multiplier) {
                            this.message = "金币不足。";
                            this.bossAlive = true;
                            return;
                        } else if (getCategory(this.currentIds[this.hudY + this.hudX]) == (byte) 0) {
                            addItem(this.currentIds[this.hudY + this.hudX], this.multiplier);
                            // Coins are deducted only when phase is 0 after the add. Any other
                            // phase shows the bag-full message and charges nothing, although stage
                            // still moves to 2.
                            if (this.phase == (byte) 0) {
                                this.message = "购买成功。";
                                addScore(-(this.currentCounts[this.hudY + this.hudX] * this.multiplier));
                                return;
                            }
                            this.message = "道具背包空间不足。";
                            return;
                        } else if (getCategory(this.currentIds[this.hudY + this.hudX]) == (byte) 1) {
                            // Equipment ids start at 11 in groups of five: id 23 gives 23 - 11 =
                            // 12, so i = 2 and j = 2. The id sits in the high byte of dat[0],
                            // which drawRecords reads back with >> 8.
                            byte i = (byte) (((byte) (this.currentIds[this.hudY + this.hudX] - 11)) / 5);
                            byte j = (byte) (((byte) (this.currentIds[this.hudY + this.hudX] - 11)) % 5);
                            short[] props = rollStats(i, j, (byte) 0);
                            // Five entries hold the id word plus at most four rolled values, so
                            // rollStats must return no more than four entries.
                            short[] dat = new short[5];
                            dat[0] = (short) (this.currentIds[this.hudY + this.hudX] << 8);
                            for (short k = (short) 0; k < props.length; k++) {
                                dat[k + 1] = props[k];
                            }
                            addEquip(dat);
                            if (this.phase == (byte) 0) {
                                this.message = "购买成功。";
                                addScore(-(this.currentCounts[this.hudY + this.hudX] * this.multiplier));
                                return;
                            }
                            this.message = "武器背包空间不足。";
                            return;
                        } else {
                            // Armour ids start at 31 in groups of five: id 38 gives 7, so i = 1
                            // and j = 2.
                            byte i = (byte) (((byte) (this.currentIds[this.hudY + this.hudX] - 31)) / 5);
                            byte j = (byte) (((byte) (this.currentIds[this.hudY + this.hudX] - 31)) % 5);
                            short[] props = rollEnemyStats(i, j, (byte) 0);
                            // Nine entries: dat[0] holds the id, dat[1] packs j in its high byte
                            // with props[0] in its low byte, and props[1..7] fill dat[2..8]. props
                            // must therefore hold at most eight entries.
                            short[] dat = new short[9];
                            dat[0] = (short) (this.currentIds[this.hudY + this.hudX] << 8);
                            dat[1] = (short) ((j << 8) | ((byte) props[0]));
                            for (short k = (short) 1; k < props.length; k++) {
                                dat[k + 1] = props[k];
                            }
                            addBagItem(dat);
                            if (this.phase == (byte) 0) {
                                this.message = "购买成功。";
                                addScore(-(this.currentCounts[this.hudY + this.hudX] * this.multiplier));
                                return;
                            }
                            this.message = "防具背包空间不足。";
                            return;
                        }
                    case (byte) 2:
                        this.awaitingConfirm = false;
                        return;
                    default:
                        return;
                }
            }
            this.awaitingConfirm = true;
            this.multiplier = (byte) 1;
            // Only category 0 items start at stage 0 with a quantity picker. Others go straight to
            // the confirm question.
            if (getCategory(this.currentIds[this.hudY + this.hudX]) == (byte) 0) {
                this.actionStage = (byte) 0;
            } else {
                this.actionStage = (byte) 1;
                this.message = "确定购买吗？";
            }
        } else if (Input.isPressed(4100) || Input.isRepeated(4100, 10)) {
            // While a prompt is open, up and down change the quantity within 1..99 instead of
            // moving the cursor.
            if (this.awaitingConfirm) {
                moveCursor(-1, 99);
                return;
            }
            // hudX is the scroll offset and hudY the row in a four-row window, so the selected
            // entry is hudX + hudY. Moving up from the first row scrolls the window, and moving up
            // from the very top wraps to the last entry: hudX = length - 4 and hudY = 3 give index
            // length - 1. This needs at least four entries.
            this.hudY--;
            if (this.hudY < 0) {
                this.hudY = 0;
                this.hudX--;
                if (this.hudX < 0) {
                    this.hudX = (byte) (this.currentIds.length - 4);
                    this.hudY = 3;
                }
            }
            showSlotInfo(this.currentIds[this.hudY + this.hudX]);
        } else if (Input.isPressed(8448) || Input.isRepeated(8448, 10)) {
            if (this.awaitingConfirm) {
                moveCursor(1, 99);
                return;
            }
            // Moving down from row 3 scrolls the window. Past length - 4 the cursor wraps to entry
            // 0.
            this.hudY++;
            if (this.hudY > 3) {
                this.hudY = 3;
                this.hudX++;
                if (this.hudX > ((byte) (this.currentIds.length - 4))) {
                    this.hudX = (byte) 0;
                    this.hudY = 0;
                }
            }
            showSlotInfo(this.currentIds[this.hudY + this.hudX]);
        } else if (!Input.isPressed(131072)) {
        } else {
            if (this.awaitingConfirm) {
                dismissPrompt(1);
                switch (this.actionStage) {
                    case (byte) 0:
                    case (byte) 2:
                        this.awaitingConfirm = false;
                        return;
                    // Backing out of the confirm question returns a consumable to the quantity
                    // stage. Any other item closes the prompt.
                    case (byte) 1:
                        if (getCategory(this.currentIds[this.hudY + this.hudX]) == (byte) 0) {
                            this.actionStage = (byte) 0;
                            return;
                        } else {
                            this.awaitingConfirm = false;
                            return;
                        }
                    default:
                        return;
                }
            }
            // With no prompt open, the back key picks the next state from extraA. Other values
            // leave nextState unchanged.
            switch (this.extraA) {
                case (byte) 0:
                    this.nextState = (byte) 10;
                    return;
                case (byte) 1:
                    this.nextState = (byte) 12;
                    return;
                case (byte) 2:
                    this.nextState = (byte) 0;
                    return;
                default:
                    return;
            }
        }
    }


    // 繪製目前物品組的列表
    private void drawItemList() {
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        // While stage is 0, only the box and header are drawn and advanceFrame runs. The list
        // appears only once stage is nonzero.
        if (stage == 0)
        {
            advanceFrame();
            return;
        }
        game.drawFrameSprites(4, 9, 42);
        game.drawFrameSprites(4, 9, 134);
        // 每頁 4 列
        for (int index = 0; index < 4; index++)
        {
            if (index == hudY)
            {
                game.drawUiSprite(13, 30, 50 + index * 20, 20, 0);
            }
            else
            {
                game.drawUiSprite(14, 30, 50 + index * 20, 20, 0);
            }

            // Each row reads currentIds[hudX + index] with no bounds check, so the current set
            // must hold at least hudX + 4 entries.
            if (getCategory(currentIds[index + hudX]) == 0)
            {
                drawIcon((int) currentIds[index + hudX], 30, 50 + index * 20);
            }
            else if (getCategory(currentIds[index + hudX]) == 1)
            {
                drawIconPlain((int) currentIds[index + hudX], 30,
                    50 + index * 20);
            }
            else
            {
                drawIconSmall(currentIds[index + hudX], 30, 50 + index * 20);
            }

            game.drawColorText(attrNames[currentIds[index + hudX]][0], 54,
                50 + index * 20, Graphics.LEFT | Graphics.TOP, 0);
            game.drawUiSprite(8, 114, 55 + index * 20, 20, 0);
            drawDigits(2, currentCounts[index + hudX], 129, 55 + index * 20, 20);
        }
        // While the box is open it covers the list, and the scroll arrows are not drawn.
        if (awaitingConfirm)
        {
            game.drawFrameSprites(6, 19, 53);
            switch (actionStage)
            {
                case 0:
                    drawMenu(currentIds[hudY + hudX], 40, 85);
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
            if (hudX > 0)
                game.drawDpadIcon((byte) 0, 88, 50,
                    Graphics.BOTTOM | Graphics.HCENTER);
            if (currentIds != null && hudX < currentIds.length - 4)
                game.drawDpadIcon((byte) 1, 88, 124,
                    Graphics.TOP | Graphics.HCENTER);
        }
        textBox.draw();
        game.drawLeftButton();
        game.drawRightButton();
    }


    public final void selectSet(byte setIndex)
    {
        // Scroll and cursor are reset so that a position from the previous set cannot index past
        // the new one.
        currentIds = stageEnemyIds[setIndex];
        currentCounts = enemyHp[setIndex];
        hudX = 0;
        hudY = 0;
    }


    // 對每位出戰成員結算，之後進入下一段或切換畫面
    private void processTargets()
    {
        for (int i = 0; i < buffer3.length; i++)
        {
            // This runs for each member listed in buffer3, so that array must be filled first.
            // colorIndices has four entries, so member indices must stay below 4.
            game.battleScene.addExp(buffer3[i], costs[currentSlotId]);
            if (colorIndices[buffer3[i]] < game.battleScene.levels[buffer3[i]])
            {
                appendExtraByte(buffer3[i]);
            }
        }
        // With animFrames present, the stage is reset to 7 and the frame counters restart. Without
        // them, the scene switches at once.
        if (animFrames != null)
        {
            resetStage((byte) 7);
            resetC = 2;
            frameIndex = 0;
            cursor = 1;
        }
        else
        {
            game.setGameState((byte) 2);
        }
    }


    // 依 ID 範圍判斷類別：0 道具、1 武器、2 防具、3 其他
    private static byte getCategory(byte eh)
    {
        // IDs 0 to 10 are items, 11 to 30 weapons, 31 to 50 armor, and 51 and above other. A
        // negative ID also counts as an item.
        if (eh < 11) // 道具
        {
            return 0;
        }
        if (eh < 11 + 20) // 武器
        {
            return 1;
        }
        if (eh < 11 + 20 + 20) // 防具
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
        game.drawFrameSprites(20, 48 + cursorRow * 42, 95);
        for (int i = 0; i < shopLabels.length; i++)
        {
            game.drawColorText(shopLabels[i], 48 + i * 42, 95,
                Graphics.HCENTER | Graphics.TOP, 0);
        }
    }


    // 依類別（0 道具、1 武器、2 防具）建立出售列表
    private void buildVisibleRows(byte category)
    {
        // This stays null when the category is empty. The list drawing and cursor code test for
        // null before indexing.
        historyEntries = null;

        int slotIndex = 0;
        int itemId = 0, itemLevel = 0, flag = 0, skillIndex1 = 0;

        int entryCount = 0;

        pageOffset = 0;
        armorPrice = 0;

        switch (category)
        {
            case 0: // 道具
                if (categoryCounts[0] > 0)
                {
                    // The row array is sized from categoryCounts[0], so that count must equal the
                    // number of slots whose ID is above -1. Otherwise rows are left zero or the
                    // index runs past the end. The same holds for the weapon and armor cases.
                    historyEntries = new byte[categoryCounts[0]][3];
                    helpTexts = new String[historyEntries.length];
                    for (slotIndex = 0; slotIndex < itemIds.length; slotIndex++)
                    {
                        if (itemIds[slotIndex][0] > -1)
                        {
                            historyEntries[entryCount][0] = itemIds[slotIndex][0];
                            historyEntries[entryCount][1] = (byte) slotIndex;
                            historyEntries[entryCount][2] = 0;
                            helpTexts[entryCount] =
                                attrNames[itemIds[slotIndex][0]][0];
                            entryCount++;
                        }
                    }
                }
                break;
            case 1: // 武器
                if (categoryCounts[1] > 0)
                {
                    historyEntries = new byte[categoryCounts[1]][3];
                    helpTexts = new String[historyEntries.length];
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

                            historyEntries[entryCount][0] = (byte) itemId;
                            historyEntries[entryCount][1] = (byte) slotIndex;
                            historyEntries[entryCount][2] = (byte) itemLevel;

                            helpTexts[entryCount] = attrNames[(byte) itemId][0]; // 名字
                            entryCount++;
                        }
                    }
                }
                break;
            case 2: // 防具
                if (categoryCounts[2] > 0)
                {
                    historyEntries = new byte[categoryCounts[2]][3];
                    helpTexts = new String[historyEntries.length];
                    for (slotIndex = 0; slotIndex < armorSlots.length; slotIndex++)
                    {
                        if (armorSlots[slotIndex][0] > -1)
                        {
                            itemId = (byte) (armorSlots[slotIndex][0] >> 8); // 防具 ID
                            itemLevel = (byte) armorSlots[slotIndex][0]; // 防具等級
                            // The second armor short packs the affix group in the high byte and
                            // the affix index in the low byte.
                            flag = (byte) (armorSlots[slotIndex][1] >> 8);
                            skillIndex1 =
                                (byte) (armorSlots[slotIndex][1]);

                            historyEntries[entryCount][0] = (byte) itemId;
                            historyEntries[entryCount][1] = (byte) slotIndex;
                            historyEntries[entryCount][2] = (byte) itemLevel;

                            String buffer = "";
                            // The affix name is prefixed only above level 0. The affix index is
                            // 1-based, so index 1 reads skillNames[group][0].
                            if (itemLevel > 0)
                            {
                                // 詞綴名稱 + 防具名稱
                                buffer +=
                                    skillNames[flag][skillIndex1 - 1];
                            }
                            buffer += attrNames[(byte) itemId][0]; // 名字
                            helpTexts[entryCount] = buffer;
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
        switch (buyQty)
        {
            case 0:
                if (Input.isPressed(327712))
                {
                    // Entering the list rebuilds it for the chosen category, so it always reflects
                    // the current slots.
                    buildVisibleRows(sellQty);
                    showNodeText(armorPrice + pageOffset);
                    buyQty = 1;
                }
                else if (Input.isPressed(4100)
                    || Input.isRepeated(4100, 10))
                {
                    --sellQty;
                    // Category selection wraps: stepping down from 0 goes to 2, and stepping up
                    // from 2 goes to 0.
                    sellQty = (byte) (sellQty < 0 ? shopCategories.length - 1
                        : sellQty);
                }
                else if (Input.isPressed(8448)
                    || Input.isRepeated(8448, 10))
                {
                    sellQty++;
                    sellQty = (byte) (sellQty > shopCategories.length - 1 ? 0
                        : sellQty);
                }

                else if (Input.isPressed(131072))
                {
                    nextState = 10;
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
                                // The sale adds priceTable of the ID times the quantity, so
                                // selling 3 of an item priced 40 passes 120 to addScore.
                                addScore(priceTable[historyEntries[armorPrice
                                    + pageOffset][0]]
                                    * multiplier);


                                if (getCategory(historyEntries[armorPrice
                                    + pageOffset][0]) == 0)
                                {
                                    consumeItem(
                                        historyEntries[armorPrice + pageOffset][1],
                                        historyEntries[armorPrice + pageOffset][0],
                                        multiplier);
                                }
                                else if (getCategory(historyEntries[armorPrice
                                    + pageOffset][0]) == 1)
                                {
                                    removeEquip(historyEntries[armorPrice
                                        + pageOffset][1]);
                                }
                                else if (getCategory(historyEntries[armorPrice
                                    + pageOffset][0]) == 2)
                                {
                                    removeBagItem(historyEntries[armorPrice
                                        + pageOffset][1]);
                                }
                                // 重建列表
                                buildVisibleRows(sellQty);
                                // The rebuild just before this resets the scroll offset and cursor
                                // to 0, so after a sale the cursor is back at the top of the list.
                                actionStage = 2;
                                message = "已出售。";
                                if ((historyEntries != null)
                                    && (armorPrice + pageOffset > (historyEntries.length - 1)))
                                {
                                    if (pageOffset > 0)
                                    {
                                        pageOffset--;
                                    }
                                    else if (armorPrice > 0)
                                    {
                                        armorPrice--;
                                    }
                                }
                                showNodeText(armorPrice + pageOffset);
                                break;

                            case 2:
                                awaitingConfirm = false;
                                break;
                        }
                        return;
                    }

                    if ((historyEntries != null)
                        && (armorPrice + pageOffset < historyEntries.length))
                    {
                        awaitingConfirm = true;
                        multiplier = 1;
                        if (getCategory(historyEntries[armorPrice + pageOffset][0]) == 0)
                        {
                            actionStage = 0;
                            // Items can be sold in any amount up to the count held in their slot.
                            // Weapons and armor occupy one slot each, so their bound is 1 and they
                            // skip straight to the confirm message.
                            confirmPrice = itemIds[historyEntries[armorPrice
                                + pageOffset][1]][1];
                        }
                        else if (getCategory(historyEntries[armorPrice
                            + pageOffset][0]) == 1)
                        {
                            actionStage = 1;
                            message = "确定出售吗？";
                            confirmPrice = 1;
                        }
                        else if (getCategory(historyEntries[armorPrice
                            + pageOffset][0]) == 2)
                        {
                            actionStage = 1;
                            message = "确定出售吗？";
                            confirmPrice = 1;
                        }
                    }
                }
                else if (Input.isPressed(4100)
                    || Input.isRepeated(4100, 10))
                {
                    if (awaitingConfirm)
                    {
                        // While the quantity box is open, up and down change the sale quantity,
                        // with confirmPrice passed as the upper bound.
                        moveCursor(-1, confirmPrice);
                        return;
                    }
                    armorPrice--;

                    if (armorPrice < 0)
                    {
                        armorPrice = 0;
                        pageOffset--;
                        if (pageOffset < 0)
                        {
                            if (historyEntries == null)
                            {
                                pageOffset = 0;
                            }
                            else
                            {
                                int buffer =
                                    (historyEntries.length > 4 ? historyEntries.length
                                        : 4);
                                // Up from the top row wraps to the last page: the offset becomes
                                // max(length, 4) - 4 with the cursor on row 3. With 7 rows that
                                // gives offset 3, row 3, the seventh entry. With 2 rows the cursor
                                // lands on an empty row, and the length check on selection ignores
                                // it.
                                pageOffset = (byte) (((byte) buffer) - 4);
                            }
                            armorPrice = 3;
                        }
                    }
                    showNodeText(armorPrice + pageOffset);
                }
                else if (Input.isPressed(8448)
                    || Input.isRepeated(8448, 10))
                {
                    if (awaitingConfirm)
                    {
                        moveCursor(1, confirmPrice);
                        return;
                    }
                    armorPrice++;
                    if (armorPrice > 3)
                    {
                        armorPrice = 3;
                        pageOffset++;
                        if (historyEntries == null)
                        {
                            pageOffset = 0;
                            armorPrice = 0;
                        }
                        else
                        {
                            int buffer =
                                (historyEntries.length > 4 ? historyEntries.length
                                    : 4);
                            // Down past the last page wraps to the top. With 7 rows the largest
                            // offset is 3, and the next scroll resets to offset 0, row 0.
                            if (pageOffset > ((byte) (((byte) buffer) - 4)))
                            {
                                pageOffset = 0;
                                armorPrice = 0;
                            }
                        }
                    }
                    showNodeText(armorPrice + pageOffset);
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
                                if (getCategory(historyEntries[armorPrice + pageOffset][0]) == 0)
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
                    buyQty = 0;
                }
                break;
        }
    }


    // 繪製出售畫面
    private void drawShop()
    {
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        if (stage == 0)
        {
            advanceFrame();
            return;
        }
        switch (buyQty)
        {
            case 0:
                game.drawFrameSprites(4, 9, 42);
                int i = 0;
                for (i = 0; i < shopCategories.length; i++)
                {
                    // The selected category is drawn in red, the others in black.
                    int c = 0x000000;
                    if (i == sellQty)
                    {
                        c = 0xff0000;
                    }
                    game.drawColorText(shopCategories[i], 88, 66 + i * 15,
                        Graphics.HCENTER | Graphics.TOP, c);
                }
                game.drawDpadIcon((byte) 0, 88, 66, Graphics.BOTTOM | Graphics.HCENTER);
                game.drawDpadIcon((byte) 1, 88, 111,
                    Graphics.TOP | Graphics.HCENTER);
                break;

            case 1:
                game.drawFrameSprites(4, 9, 42);
                game.drawFrameSprites(4, 9, 134);

                // 每頁 4 列
                for (int index = 0; index < 4; index++)
                {
                    if (index == armorPrice)
                    {
                        game.drawUiSprite(13, 30, 50 + index * 20, 20, 0);
                    }
                    else
                    {
                        game.drawUiSprite(14, 30, 50 + index * 20, 20, 0);
                    }

                    // Rows past the end still draw their background, so the frame always shows
                    // four rows.
                    if ((historyEntries == null)
                        || (index + pageOffset >= historyEntries.length))
                        continue;

                    // The name drawn after the icon is coloured colorTable[level + 3]. Items store
                    // level 0, so they use colorTable[3].
                    if (getCategory(historyEntries[index + pageOffset][0]) == 0)
                    {
                        drawIconFramed(
                            historyEntries[index + pageOffset][0],
                            itemIds[historyEntries[index + pageOffset][1]][1],
                            30, 50 + index * 20);
                    }
                    else if (getCategory(historyEntries[index + pageOffset][0]) == 1)
                    {
                        drawIconPlain(
                            (int) historyEntries[index + pageOffset][0], 30,
                            50 + index * 20);
                    }
                    else
                    {
                        drawIconSmall(historyEntries[index + pageOffset][0],
                            30, 50 + index * 20);
                    }

                    // 名稱依等級著色
                    game.drawColorText(helpTexts[index + pageOffset], 54,
                        50 + index * 20, Graphics.LEFT | Graphics.TOP,
                        game.colorTable[(historyEntries[index + pageOffset][2])
                            + 3]);
                    // The price drawn in this frame is per unit; the quantity is applied only when
                    // the sale is confirmed.
                    game.drawUiSprite(8, 114, 55 + index * 20, 20, 0);
                    // 售價
                    drawDigits(
                        2,
                        priceTable[historyEntries[index + pageOffset][0]],
                        129, 55 + index * 20, 20);
                }
                if (awaitingConfirm)
                {
                    game.drawFrameSprites(6, 19, 53);
                    switch (actionStage)
                    {
                        case 0:
                            drawMenu(
                                historyEntries[armorPrice + pageOffset][0],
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
                    if (pageOffset > 0)
                        game.drawDpadIcon((byte) 0, 88, 50,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    if ((historyEntries != null)
                        && (pageOffset < historyEntries.length - 4))
                        game.drawDpadIcon((byte) 1, 88, 124,
                            Graphics.TOP | Graphics.HCENTER);
                }
                textBox.draw();
                break;
        }
        game.drawLeftButton();
        game.drawRightButton();
    }


    // 戰鬥中主選單的按鍵處理
    private void handleMenuInput()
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
                            battle.canvas.itemScene.setItemList("无法逃走。");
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
                            battle.canvas.itemScene.setItemList("此战无法逃走。");
                        }
                        awaitingConfirm = false;
                        break;
                    case 1: // 否
                        awaitingConfirm = false;
                        break;
                }
                return;
            }

            switch (itemFocus + menuPage)
            {
                case 0: // 短信商城
                {
                    // The shop opens only when isFrozen() returns true; otherwise a notice is
                    // shown instead.
                    if (isFrozen())
                    {
                        game.dialogScene.saveReturnState();
                        ShopMenu message = game.dialogScene;
                        message.state = 0;
                        game.dialogScene.showItemInfo();
                    }
                    else
                    {
                        setItemList("短信商城未开启。");
                    }
                    return;
                }
                case 1:
                    selectSet((byte) 5);
                    resetStage((byte) 8);
                    extraA = 1;
                    return;
                case 2:
                {
                    resetStage((byte) 3);

                    // 收集出戰成員的索引
                    buffer3 = null;
                    // This takes two passes. The first counts the occupied slots; the second fills
                    // an array of exactly that size with the unit indices, which processTargets
                    // later walks.
                    byte low = 0;
                    for (byte i = 0; i < game.battleScene.fighters.length; i++)
                    {
                        if (game.battleScene.slotIds[i] > -1)
                        {
                            low++;
                        }
                    }
                    buffer3 = new byte[low];
                    low = 0;
                    for (byte i = 0; i < game.battleScene.fighters.length; i++)
                    {
                        if (game.battleScene.slotIds[i] > -1)
                        {
                            buffer3[low] = i;
                            low++;
                        }
                    }
                    actionMode = 3;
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
            itemFocus--;
            if (itemFocus < 0)
            {
                itemFocus = 0;
                menuPage--;
                if (menuPage < 0)
                {
                    // damageSteps has four entries, so length - 4 is 0 and the page never scrolls.
                    // Up from row 0 jumps to row 3, and down from row 3 returns to row 0.
                    menuPage = (byte) (damageSteps.length - 4);
                    itemFocus = 3;
                }
            }
        }
        else if (Input.isPressed(8448))
        {
            if (awaitingConfirm)
                return;
            itemFocus++;
            if (itemFocus > 3)
            {
                itemFocus = 3;
                menuPage++;
                if (menuPage > (byte) (damageSteps.length - 4))
                {
                    itemFocus = 0;
                    menuPage = 0;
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
                game.setGameState((byte) 3);
            }
        }
    }


    // 繪製戰鬥中主選單
    private void drawMenuList()
    {
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        if (stage == 0)
        {
            advanceFrame();
            return;
        }
        game.drawFrameSprites(4, 9, 42);
        for (int index = 0; index < 4; index++)
        {
            // The cursor image is drawn before the entry and 3 px higher, so the entry sits on top
            // of it.
            if (index == itemFocus)
            {
                // 游標底圖
                game.drawFrameSprites(5, 88, 52 + index * 18 - 3);
            }
            game.drawUiSprite(damageSteps[index + menuPage], 88, 52 + index * 18,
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


    // 檢查 flags2[flagC] 的第 bit 位
    private boolean isFlagSet(int bit)
    {
        // flagC picks the byte and bit picks a position from 0 to 7. All four bytes start at 1, so
        // only bit 0 is set at first. flagC must stay below 4.
        if ((flags2[flagC] & (1 << bit)) != 0)
        {
            return true;
        }
        return false;
    }


    /**
     * Key handling for the challenge screen. extraC 0 is the five-row list and extraC 1 is the
     * detail text of the chosen cell. awaitingConfirm means a prompt is open, and actionStage
     * selects which prompt.
     */
    private void onKeyChallenge() {
        if (Input.isPressed(327712)) {
            switch (extraC) {
                default:
                    break;
                // Every branch of this case returns, so control never falls into case 1.
                case 0:
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                        return;
                    } else if (isFlagSet(cursorX2 + itemBuyCount)) {
                        String outTaunt = "\u6311\u6218\u654c\u4eba\uff1a|";
                        for (int h = 0; h < comboPairs[cellIndices[flagC][itemBuyCount + cursorX2]].length; h++) {
                            outTaunt = new StringBuffer().append(outTaunt).append("  ").append(game.battleScene.enemyNames[comboPairs[cellIndices[flagC][itemBuyCount + cursorX2]][h]]).append(" ").toString();
                        }
                        String withRewardLabel = new StringBuffer().append(outTaunt).append("|\u5956\u52b1\uff1a|").toString();
                        String withReward = new StringBuffer().append(withRewardLabel).append("  ").append(itemNames[cellIndices[flagC][itemBuyCount + cursorX2]][1]).append("|").toString();
                        String fullText = new StringBuffer().append(withReward).append("\u63a8\u8350\u7b49\u7ea7:").append(dropWeights[flagC]).toString();
                        // The detail view only opens for a cell whose flag is set; otherwise a
                        // one-button notice is raised instead.
                        textBox.setText(fullText, 24, 45, 24, 45, 130, 120, -2, 1, 20);
                        extraC = 1;
                        return;
                    } else {
                        awaitingConfirm = true;
                        message = "\u672a\u5f00\u542f\u3002";
                        actionStage = 0;
                        return;
                    }
                case 1:
                    if (awaitingConfirm) {
                        dismissPrompt(1);
                        switch (actionStage) {
                            default:
                                return;
                            case 0:
                                // Stage 0 is the cost prompt. When coins are short, the prompt
                                // switches to stage 1 and stays open to show the notice.
                                if (coins < expThresholds[cellIndices[flagC][itemBuyCount + cursorX2]]) {
                                    actionStage = 1;
                                    message = "\u91d1\u5e01\u4e0d\u8db3\u3002";
                                    bossAlive = true;
                                    return;
                                } else {
                                    // No break here on purpose: after paying, control falls into
                                    // case 1, which closes the prompt.
                                    addScore(-expThresholds[cellIndices[flagC][itemBuyCount + cursorX2]]);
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
                        message = new StringBuffer().append("\u82b1\u8d39\u91d1\u5e01").append(expThresholds[cellIndices[flagC][itemBuyCount + cursorX2]]).append("\uff0c").toString();
                        actionStage = 0;
                        return;
                    }
            }
        } else {
            if (Input.isPressed(4100)) {
                switch (extraC) {
                    case 0:
                        // Moving up past row 0 scrolls the five-row window. Past the top it wraps
                        // to the last window: with 8 cells, offset 3 and row 4 give cell 7. The
                        // tier needs at least five cells.
                        if (--cursorX2 < 0) {
                            cursorX2 = 0;
                            itemBuyCount--;
                            if (itemBuyCount < 0) {
                                itemBuyCount = (byte) (cellIndices[flagC].length - 5);
                                cursorX2 = 4;
                            }
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(8448)) {
                switch (extraC) {
                    case 0:
                        // Moving down past row 4 scrolls. Past the last window it wraps to offset
                        // 0, row 0.
                        if (++cursorX2 > 4) {
                            cursorX2 = 4;
                            itemBuyCount++;
                            if (itemBuyCount > (byte) (cellIndices[flagC].length - 5)) {
                                itemBuyCount = 0;
                                cursorX2 = 0;
                            }
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(16400)) {
                switch (extraC) {
                    case 0:
                        // Changing tier resets the scroll so the offset never exceeds the new
                        // tier's range.
                        if (flagC > 0) {
                            flagC--;
                            itemBuyCount = 0;
                            cursorX2 = 0;
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(32832)) {
                switch (extraC) {
                    case 0:
                        if (flagC < mode - 1) {
                            flagC++;
                            itemBuyCount = 0;
                            cursorX2 = 0;
                        }
                        break;
                    case 1:
                        break;
                }
            } else if (Input.isPressed(131072)) {
                // Back key. A stage 0 notice in the list closes, and any other stage ignores the
                // key.
                if (awaitingConfirm) {
                    switch (extraC) {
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
                            dismissPrompt(1);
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
                    switch (extraC) {
                        case 0:
                            game.setGameState(2);
                            return;
                        case 1:
                            extraC = 0;
                            break;
                    }
                }
            }
        }
    }


    /**
     * Draws the challenge screen. While stage is 0 only the box and header are drawn and the
     * animation advances.
     */
    private void drawScreen() {
        game.drawLayer(stage, boxY, 9, 6);
        drawCoinBar();
        if (stage == 0) {
            advanceFrame();
            return;
        }
        game.drawFrameSprites(4, 9, 42);
        switch (extraC) {
            case 0:
                game.drawFrameSprites(4, 9, 66);
                game.drawColorText(challengeNames[flagC], 88, 46, 17, 0);
                // Draw 5 challenge slots
                int h = 0;
                for (int j = 0; j < 5; j++) {
                    int col;
                    // The cursor row is red, rows whose flag is set are black, and the rest grey.
                    if (j == cursorX2) {
                        col = 0xff0000;
                    } else if (isFlagSet(j + itemBuyCount)) {
                        col = 0x0;
                    } else {
                        col = 0x959595;
                    }
                    // Rows are 15 pixels apart starting at y 83, so row 4 sits at y 143.
                    game.drawColorText(itemNames[cellIndices[flagC][j + itemBuyCount]][0], 39, 83 + j * 15, 20, col);
                    game.drawUiSprite(8, 109, 83 + j * 15, 20, 0x0);
                    drawDigits(2, expThresholds[cellIndices[flagC][j + itemBuyCount]], 124, 83 + j * 15, 20);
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
     * it. moved reports whether that happened.
     */
    public final void advanceToFreeCell() {
        moved = false;
        // Stops at the last cell of the tier or when the next cell is already flagged; in either
        // case moved stays false.
        if (cursorX2 + itemBuyCount >= cellIndices[flagC].length - 1 || isFlagSet(cursorX2 + itemBuyCount + 1)) {
            return;
        }
        // The addition binds before the shift. Cell 7 gives 1 << 7 = 128, which the compound
        // assignment narrows to byte -128, so a tier holds at most eight flags.
        flags2[flagC] |= 1 << cursorX2 + itemBuyCount + 1;
        moved = true;
        // No wrap is needed: the early return keeps the target inside the tier, so the offset
        // reaches at most length - 5.
        if (++cursorX2 > 4) {
            cursorX2 = 4;
            itemBuyCount++;
        }
    }


    /**
     * Draws the current frame of animation row 1 and advances it. Each entry holds a frame id and
     * how many calls it lasts before the next entry.
     */
    public final void animateFrame(int index, int yPos) {
        game.drawFrames(game.uiImages, game.uiFrames, game.uiLayers[1][animFrame][0], 88, yPos);
        if (++animTick == game.uiLayers[1][animFrame][1]) {
            animTick = 0;
            if (++animFrame == game.uiLayers[1].length) {
                animFrame = 0;
            }
        }
    }


    private void showSlotInfo(byte slotType) {
        // The box is cleared first, so a negative slotType leaves it empty.
        textBox.lines = null;
        if (slotType > -1) {
            textBox.setText(new StringBuffer().append(attrNames[slotType][0]).append("\uff1a").append(attrNames[slotType][1]).append(attrNames[slotType][2]).toString(), 24, 136, 24, 151, 130, 30, -2, 1, 20);
        }
    }


    /**
     * Shows text for history entry index. Byte [0] chooses the category, and for weapons and armor
     * byte [1] is the slot index.
     */
    private void showNodeText(int index) {
        byte[] current;
        String str = "";
        textBox.lines = null;
        // With no history or an index past the end, the box stays cleared.
        if (historyEntries == null || index >= historyEntries.length) {
            return;
        }
        switch (getCategory((current = historyEntries[index])[0])) {
            default:
                break;
            case 0:
                str = new StringBuffer().append(attrNames[current[0]][0]).append("\uff1a").append(attrNames[current[0]][1]).toString();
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
     * back both end with nextState 2.
     */
    private void handleEditKeys() {
        if (Input.isPressed(327712)) {
            if (pageItems == null) {
                nextState = 2;
                return;
            }
            // slotIndex 0 edits the unit's growth row; any other value edits levelGrowth row
            // slotIndex - 1.
            if (slotIndex != 0) {
                if (cursorCol + ammo >= pageItems.length) {
                    nextState = 2;
                    return;
                }
                // An entry whose [0] is -1 is empty. Only a filled slot has bonuses to remove.
                if (game.battleScene.armors[buffer3[extraB]][slotIndex - 1][0] > -1) {
                    // remove the old item's bonuses from the actor
                    BattleScene scene = game.battleScene;
                    byte ti = buffer3[extraB];
                    byte[] an = bonusAttrIndex;
                    int ti2 = slotIndex - 1;
                    byte[] an2 = an;
                    byte tj = ti;
                    BattleScene gm = scene;
                    for (int b = 0; b < an2.length; b++) {
                        switch (an2[b]) {
                            case 0:
                                gm.heroes[tj].maxHp[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].maxHp[1] -= gm.armors[tj][ti2][b + 2];
                                // Lowering the maximum clamps current HP down to it, and the mana
                                // case does the same. Adding bonuses later never raises current
                                // values.
                                gm.heroes[tj].hp[0] = gm.heroes[tj].hp[0] > gm.heroes[tj].maxHp[0] ? gm.heroes[tj].maxHp[0] : gm.heroes[tj].hp[0];
                                break;
                            case 1:
                                gm.heroes[tj].maxMp[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].maxMp[1] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].mp[0] = gm.heroes[tj].mp[0] > gm.heroes[tj].maxMp[0] ? gm.heroes[tj].maxMp[0] : gm.heroes[tj].mp[0];
                                break;
                            case 2:
                                gm.heroes[tj].attack[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].attack[1] -= gm.armors[tj][ti2][b + 2];
                                // The current-value copy is resynced from index 0 after each
                                // change.
                                gm.heroes[tj].attackNow[0] = gm.heroes[tj].attack[0];
                                break;
                            case 3:
                                gm.heroes[tj].magicAttack[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].magicAttack[1] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].magicAttackNow[0] = gm.heroes[tj].magicAttack[0];
                                break;
                            case 4:
                                gm.heroes[tj].critical[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].critical[1] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].criticalNow[0] = gm.heroes[tj].critical[0];
                                break;
                            case 5:
                                gm.heroes[tj].defense[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].defense[1] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].defenseNow[0] = gm.heroes[tj].defense[0];
                                break;
                            case 6:
                                gm.heroes[tj].dodge[0] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].dodge[1] -= gm.armors[tj][ti2][b + 2];
                                gm.heroes[tj].dodgeNow[0] = gm.heroes[tj].dodge[0];
                                break;
                        }
                    }
                }
                // The swap copies element by element over the equipped row's length, so the page
                // row must be at least that long.
                for (int i = 0; i < game.battleScene.armors[buffer3[extraB]][slotIndex - 1].length; i++) {
                    short tmp = game.battleScene.armors[buffer3[extraB]][slotIndex - 1][i];
                    game.battleScene.armors[buffer3[extraB]][slotIndex - 1][i] = pageItems[cursorCol + ammo][i];
                    pageItems[cursorCol + ammo][i] = tmp;
                }
                // apply the new item's bonuses to the actor
                BattleScene scene = game.battleScene;
                byte ti = buffer3[extraB];
                byte[] an = bonusAttrIndex;
                int ti2 = slotIndex - 1;
                byte[] an2 = an;
                byte tj = ti;
                BattleScene gm = scene;
                for (int b = 0; b < an2.length; b++) {
                    switch (an2[b]) {
                        case 0:
                            gm.heroes[tj].maxHp[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].maxHp[1] += gm.armors[tj][ti2][b + 2];
                            break;
                        case 1:
                            gm.heroes[tj].maxMp[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].maxMp[1] += gm.armors[tj][ti2][b + 2];
                            break;
                        case 2:
                            gm.heroes[tj].attack[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].attack[1] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].attackNow[0] = gm.heroes[tj].attack[0];
                            break;
                        case 3:
                            gm.heroes[tj].magicAttack[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].magicAttack[1] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].magicAttackNow[0] = gm.heroes[tj].magicAttack[0];
                            break;
                        case 4:
                            gm.heroes[tj].critical[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].critical[1] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].criticalNow[0] = gm.heroes[tj].critical[0];
                            break;
                        case 5:
                            gm.heroes[tj].defense[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].defense[1] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].defenseNow[0] = gm.heroes[tj].defense[0];
                            break;
                        case 6:
                            gm.heroes[tj].dodge[0] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].dodge[1] += gm.armors[tj][ti2][b + 2];
                            gm.heroes[tj].dodgeNow[0] = gm.heroes[tj].dodge[0];
                            break;
                    }
                }
                // If the page row received an empty slot, the owned count drops and the list is
                // compacted.
                if (pageItems[cursorCol + ammo][0] == -1) {
                    categoryCounts[2]--;
                    compactBag();
                }
            } else {
                if (cursorCol + ammo >= pageItems.length) {
                    nextState = 2;
                    return;
                }
                if (game.battleScene.weapons[buffer3[extraB]][0] > -1) {
                    // remove the old item's bonuses from the actor
                    BattleScene scene = game.battleScene;
                    byte ti = buffer3[extraB];
                    // attrSlots has four rows, so buffer3[unitSlot] must be between 0 and 3 on
                    // this path.
                    byte[] an = attrSlots[buffer3[extraB]];
                    byte ti2 = ti;
                    byte[] an2 = an;
                    byte tj = ti2;
                    BattleScene gm = scene;
                    for (int b = 0; b < an2.length; b++) {
                        switch (an2[b]) {
                            case 0:
                                gm.heroes[tj].maxHp[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].maxHp[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].hp[0] = gm.heroes[tj].hp[0] > gm.heroes[tj].maxHp[0] ? gm.heroes[tj].maxHp[0] : gm.heroes[tj].hp[0];
                                break;
                            case 1:
                                gm.heroes[tj].maxMp[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].maxMp[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].mp[0] = gm.heroes[tj].mp[0] > gm.heroes[tj].maxMp[0] ? gm.heroes[tj].maxMp[0] : gm.heroes[tj].mp[0];
                                break;
                            case 2:
                                gm.heroes[tj].attack[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].attack[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].attackNow[0] = gm.heroes[tj].attack[0];
                                break;
                            case 3:
                                gm.heroes[tj].magicAttack[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].magicAttack[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].magicAttackNow[0] = gm.heroes[tj].magicAttack[0];
                                break;
                            case 4:
                                gm.heroes[tj].critical[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].critical[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].criticalNow[0] = gm.heroes[tj].critical[0];
                                break;
                            case 5:
                                gm.heroes[tj].defense[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].defense[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].defenseNow[0] = gm.heroes[tj].defense[0];
                                break;
                            case 6:
                                gm.heroes[tj].dodge[0] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].dodge[1] -= gm.weapons[tj][b + 1];
                                gm.heroes[tj].dodgeNow[0] = gm.heroes[tj].dodge[0];
                                break;
                        }
                    }
                }
                for (int i = 0; i < game.battleScene.weapons[buffer3[extraB]].length; i++) {
                    short tmp = game.battleScene.weapons[buffer3[extraB]][i];
                    game.battleScene.weapons[buffer3[extraB]][i] = pageItems[cursorCol + ammo][i];
                    pageItems[cursorCol + ammo][i] = tmp;
                }
                // apply the new item's bonuses to the actor
                BattleScene scene = game.battleScene;
                byte ti = buffer3[extraB];
                byte[] an = attrSlots[buffer3[extraB]];
                byte ti2 = ti;
                byte[] an2 = an;
                byte tj = ti2;
                BattleScene gm = scene;
                for (int b = 0; b < an2.length; b++) {
                    switch (an2[b]) {
                        case 0:
                            gm.heroes[tj].maxHp[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].maxHp[1] += gm.weapons[tj][b + 1];
                            break;
                        case 1:
                            gm.heroes[tj].maxMp[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].maxMp[1] += gm.weapons[tj][b + 1];
                            break;
                        case 2:
                            gm.heroes[tj].attack[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].attack[1] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].attackNow[0] = gm.heroes[tj].attack[0];
                            break;
                        case 3:
                            gm.heroes[tj].magicAttack[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].magicAttack[1] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].magicAttackNow[0] = gm.heroes[tj].magicAttack[0];
                            break;
                        case 4:
                            gm.heroes[tj].critical[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].critical[1] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].criticalNow[0] = gm.heroes[tj].critical[0];
                            break;
                        case 5:
                            gm.heroes[tj].defense[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].defense[1] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].defenseNow[0] = gm.heroes[tj].defense[0];
                            break;
                        case 6:
                            gm.heroes[tj].dodge[0] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].dodge[1] += gm.weapons[tj][b + 1];
                            gm.heroes[tj].dodgeNow[0] = gm.heroes[tj].dodge[0];
                            break;
                    }
                }
                if (pageItems[cursorCol + ammo][0] == -1) {
                    categoryCounts[1]--;
                    compactEquips();
                }
            }
            nextState = 2;
            return;
        } else if (Input.isPressed(16400)) {
            // Six page rows are visible; cursorCol is the row and ammo the scroll offset. Wrapping
            // to the end with 9 items gives offset 3 and row 5, which is item 8.
            if (--cursorCol < 0) {
                cursorCol = 0;
                ammo--;
                byte len = 6;
                if (pageItems != null) {
                    // The length is at least 6, so with six or fewer items, or none, the offset
                    // stays 0.
                    len = (byte) (pageItems.length < 6 ? 6 : pageItems.length);
                }
                if (ammo < 0) {
                    cursorCol = 5;
                    ammo = (byte) (len - 6);
                }
            }
            return;
        } else if (Input.isPressed(32832)) {
            if (++cursorCol > 5) {
                cursorCol = 5;
                ammo++;
                byte len = 6;
                if (pageItems != null) {
                    len = (byte) (pageItems.length < 6 ? 6 : pageItems.length);
                }
                if (ammo > len - 6) {
                    ammo = 0;
                    cursorCol = 0;
                }
            }
            return;
        } else if (!Input.isPressed(4100)) {
            if (!Input.isPressed(8448) && Input.isPressed(131072)) {
                nextState = 2;
                return;
            }
            return;
        }
        return;
    }


        /**
         * Draws one weapon's name and four stats, coloured and annotated by comparison with
         * currentWeapon. weapon[0] packs quality in its high byte and type in its low byte, and
         * the four stats sit in weapon[1] to weapon[4].
         */
        private void drawWeaponStats(short[] weapon, short[] currentWeapon, int x, int y, int cellIndex, int width, int height) {
                if (weapon != null) {
            // For example, weapon[0] = 0x0C02 gives quality 12 and type 2, so the name uses
            // palette[5] and the stat labels come from attrSlots row 0.
            byte quality = (byte)(weapon[0] >> 8),
                 type = (byte)(weapon[0] & 0xFF);
            int indexIndex = 0;
            
            // Quality bands of five map to attrSlots rows, for example 17 to row 1. Any quality
            // outside 11 to 30 keeps row 0.
            if (quality >= 11 && quality <= 15) indexIndex = 0;
            else if (quality >= 16 && quality <= 20) indexIndex = 1;
            else if (quality >= 21 && quality <= 25) indexIndex = 2;
            else if (quality >= 26 && quality <= 30) indexIndex = 3;
            
            game.drawColorText(attrNames[quality][0], 88, 50, 17,
                game.colorTable[type + 3]
            );
            
                        for (int i = 0; i < attrSlots[indexIndex].length; i++) {
                                final String name = attributeNames[attrSlots[indexIndex][i]] + ":";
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
         * Draws one armor piece's name and seven stats. armor[0] packs quality and type, armor[1]
         * packs skill index and skill level, and the stats sit in armor[2] to armor[8] in
         * bonusAttrIndex order.
         */
        private void drawArmorStats(short[] armor, short[] currentArmor, int x, int y, int cellIndex, int width, int height) {
                if (armor != null) {
            final byte quality = (byte)(armor[0] >> 8),
                type = (byte)(armor[0] & 0xFF),
                skillIndex = (byte)(armor[1] >> 8),
                skillLevel = (byte)(armor[1] & 0xFF);

            String armorName = attrNames[quality][0];
            // Only typed armor gets a skill-name prefix. Skill levels are 1-based here, so typed
            // armor must carry a level of at least 1.
            if (type > 0) {
                armorName = skillNames[skillIndex][skillLevel - 1] + armorName;
            }
            game.drawColorText(armorName, 88, 50, 17,
                game.colorTable[type + 3]
            );

            for (int i = 0; i < bonusAttrIndex.length; i++) {
                final String name = attributeNames[bonusAttrIndex[i]] + ":";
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
         * Parameter i is the y coordinate, not an index. Only a rise over baseVal is annotated,
         * and losses print nothing.
         */
        private void drawStatLine(int i, String name, int val, int baseVal) {
        int x = 44;
        String label = name + ":";
        game.drawColorText(label, x, i, 4 | 16, 0x000000);
        x += GameCanvas.textWidth(label) + 5;
        String valStr = String.valueOf(val);
        game.drawColorText(valStr, x, i, 4 | 16, 0x000000);
        x += GameCanvas.textWidth(valStr) + 5;
        int delta = val - baseVal;
        if (delta > 0) {
            game.drawColorText("(+" + delta + ")", x, i, 4 | 16, game.colorTable[4]);
        }
    }


    /**
     * Does nothing unless a message was queued by setting dialogPending. The flag is cleared first
     * so the dialog opens once per queued message.
     */
    private void dismissPrompt(int nextState) {
        if (bossAlive) {
            bossAlive = false;
            game.dialogScene.saveReturnState();
            game.dialogScene.enter(0, nextState);
        }
    }


    private boolean isFrozen() {
        return extra != 0;
    }


    /**
     * Phases 2 and 3 take no input because updateAnimation drives them. Phase 0 picks a menu
     * entry, phase 1 browses the board and confirms a spin, and phase 4 answers the prompt shown
     * after a reward.
     */
    public final void handleInput() {
        switch (skillPoints) {
            case 0:
                if (Input.isPressed(327712)) {
                    // The board cursor always starts on cell 2 after an entry is chosen.
                    cellIndex = 2;
                    // rewardData is the array held in levelRewards[level], not a copy, so the
                    // writes below change that table in place.
                    rewardData = monsterTemplates[level];
                    // Roll the item of every reward cell from the chosen item, scaled by level.
                    for (int i = 0; i < breakpoints.length; i++) {
                        byte base;
                        byte rolled;
                        // Negative bases move down three times the level step and positive bases
                        // move up one step. With an animTable step of 1, base -5 becomes -8 and
                        // base 5 becomes 6. The byte cast wraps anything outside -128 to 127.
                        if ((base = offsetTable[menuIndex][i]) < 0) {
                            rolled = (byte) (base - animTable[level][i] * 3);
                        } else {
                            rolled = (byte) (base + animTable[level][i]);
                        }
                        // The category comes from the chosen menu entry alone, so every breakpoint
                        // cell gets the same kind. Categories other than 1 and 2 leave those cells
                        // as levelRewards supplied them.
                        if (getCategory(levelRanges[menuIndex]) == 1) {
                            rewardKinds[breakpoints[i]] = 1;
                            rewardData[breakpoints[i]] = buildStageInfo(rolled);
                        } else if (getCategory(levelRanges[menuIndex]) == 2) {
                            rewardKinds[breakpoints[i]] = 2;
                            rewardData[breakpoints[i]] = buildBossInfo(rolled);
                        }
                    }
                    showRewardText();
                    skillPoints = 1;
                } else if (Input.isPressed(4100)) {
                    // The menu is two columns of four, entries 0 to 3 and 4 to 7. This key moves
                    // back within the current column and stops at the column's first entry.
                    if (menuIndex < 4) {
                        // The pre-decrement runs before the test, so from 0 the value briefly
                        // becomes -1 and is then clamped back to 0.
                        menuIndex = (--menuIndex < 0) ? (byte) 0 : menuIndex;
                    } else {
                        menuIndex = (--menuIndex < 4) ? (byte) 4 : menuIndex;
                    }
                } else if (Input.isPressed(8448)) {
                    if (menuIndex < 4) {
                        menuIndex = (++menuIndex > 3) ? (byte) 3 : menuIndex;
                    } else {
                        menuIndex = (byte) ((++menuIndex > directionOffsets.length - 1) ? directionOffsets.length - 1 : menuIndex);
                    }
                } else if (Input.isPressed(16400)) {
                    // These two keys jump between columns by adding or subtracting 4, keeping the
                    // same row.
                    if (menuIndex > 3) {
                        menuIndex -= 4;
                    }
                } else if (Input.isPressed(32832)) {
                    if (menuIndex < 4) {
                        menuIndex += 4;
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
                        dismissPrompt(5);
                        switch (actionStage) {
                            case 0:
                                switch (game.dialogChoice) {
                                    case 0:
                                        // The price is indexed by level, so level must stay within
                                        // 0 to 4. animTable has the same five rows.
                                        if (coins < priceTable2[level]) {
                                            // awaitingConfirm stays true, so the next confirm
                                            // reaches promptType 1 and closes this notice.
                                            // dialogPending makes that same press call
                                            // dismissPrompt first.
                                            bossAlive = true;
                                            message = "金币不足。";
                                            actionStage = 1;
                                            break;
                                        }
                                        addScore(-priceTable2[level]);
                                        awaitingConfirm = false;
                                        // Every spin starts at a delay of 5 frames per cell and
                                        // runs at least 20 steps.
                                        bonusDef = 5;
                                        bonusHp = 0;
                                        bonusMp = (byte) (20 + RandomUtil.random(30));
                                        skillPoints = 2;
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
                        message = "花费金币" + priceTable2[level];
                    }
                } else if (Input.isPressed(4100)) {
                    if (!awaitingConfirm) {
                        // Cells wrap around the 16-cell ring in both directions.
                        cellIndex = (byte) ((--cellIndex < 0) ? boardCoords.length - 1 : cellIndex);
                        showRewardText();
                    }
                } else if (Input.isPressed(8448)) {
                    if (!awaitingConfirm) {
                        cellIndex = (++cellIndex > boardCoords.length - 1) ? (byte) 0 : cellIndex;
                        showRewardText();
                    }
                } else if (Input.isPressed(16400)) {
                    // While a prompt is open, left and right toggle the choice instead of moving
                    // the cursor.
                    if (awaitingConfirm) {
                        game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
                    } else {
                        cellIndex = (byte) ((--cellIndex < 0) ? boardCoords.length - 1 : cellIndex);
                        showRewardText();
                    }
                } else if (Input.isPressed(32832)) {
                    if (awaitingConfirm) {
                        game.dialogChoice = (byte) (game.dialogChoice == 0 ? 1 : 0);
                    } else {
                        cellIndex = (++cellIndex > boardCoords.length - 1) ? (byte) 0 : cellIndex;
                        showRewardText();
                    }
                } else if (Input.isPressed(131072)) {
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                    } else {
                        skillPoints = 0;
                    }
                }
                break;
            case 4:
                if (Input.isPressed(327712)) {
                    if (awaitingConfirm) {
                        switch (game.dialogChoice) {
                            case 0:
                                resetStage(3);
                                focusState = 1;
                                // fullKind is handed to activeTab and then reset to 0, so it is
                                // used only once.
                                activeTab = fullKind;
                                actionMode = 5;
                                awaitingConfirm = false;
                                fullKind = 0;

                                                                switch (activeTab) {
                                    // Slots are laid out four per cursorX, so the index is cursorX
                                    // * 4 + cursorY. For example, cursorX 2 and cursorY 1 give
                                    // slot 9.
                                    case 0: showItemDetail(itemIds[(cursorY << 2) + cursorX][0]); break;
                                    case 1: showWeaponDetail(weaponSlots[(cursorY << 2) + cursorX]); break;
                                    case 2: showArmorDetail(armorSlots[(cursorY << 2) + cursorX]); break;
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
    public final void updateAnimation() {
        switch (skillPoints) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // Once the spin ends, the final cell is held for 5 ticks before it starts to fly.
                if (actionPoints > 0) {
                    if (--actionPoints == 0) {
                    final byte actualTimer = cellIndex;
                        prevScene = 4;
                        baseHp = (short)(30 + boardCoords[actualTimer][0] * 25);
                        baseMp = (short)(20 + boardCoords[actualTimer][1] * 25);
                        baseAtk = 80;
                        baseDef = 70;
                        // Integer division can leave a remainder, which the snap to the target at
                        // the end absorbs. From cell 0 the marker starts at (30,20) and steps by
                        // 12 in each axis, reaching (78,68) after four steps, then snaps to
                        // (80,70).
                        baseSpd = (short)((baseAtk - baseHp) / prevScene);
                        baseLuck = (short)((baseDef - baseMp) / prevScene);
                        skillPoints = 3;
                    }
                } else if (++bonusAtk == bonusDef) {
                    bonusAtk = 0;
                    bonusHp++;
                    cellIndex = (++cellIndex > boardCoords.length - 1) ? (byte) 0 : cellIndex;
                    if (bonusHp == bonusMp) {
                        actionPoints = 5;
                    }

                    // Speed up at the start of the spin and slow down near its end.
                    if (bonusHp < 5) {
                        bonusLuck = -1;
                    } else if (bonusHp > bonusMp - 5) {
                        bonusLuck = 1;
                    } else {
                        bonusLuck = 0;
                    }
                    // With spinTotal 20, the delay falls 5→1 over steps 1 to 4 and rises back to 6
                    // over steps 16 to 20.
                    bonusDef += bonusLuck;
                    showRewardText();
                }
                break;
            case 3:
                if (actionPoints > 0) {
                    if (--actionPoints == 0) {
                        // The marker drops one cell height to below the centre before the reward
                        // phase begins.
                        baseMp += 25;
                        skillPoints = 4;
                        actionPoints = 5;
                        applyReward(0);

                        // Kind 0 slides a single item leftward from the right edge at 10 pixels
                        // per frame. Kinds 1 and 2 raise a row of items, spaced 22 pixels apart,
                        // from the bottom edge at random speeds.
                        switch (animKinds[cellIndex]) {
                            case 0:
                                cameraRects[0][0] = (short)(176);
                                cameraRects[0][1] = (short)(50);
                                cameraRects[0][2] = (short)(10);
                                animState[0][0] = 0;
                                animState[0][1] = 0;
                                animState[0][2] = 0;
                                break;
                            case 1:
                                for (int i = 0; i < animState.length; i++) {
                                    cameraRects[i][0] = (short)(11 + i * 22);
                                    cameraRects[i][1] = (short)(208);
                                    cameraRects[i][2] = (short)RandomUtil.random(10, 20);
                                    animState[i][0] = 1;
                                    animState[i][1] = 0;
                                    animState[i][2] = 0;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < animState.length; i++) {
                                    cameraRects[i][0] = (short)(11 + i * 22);
                                    cameraRects[i][1] = (short)(208);
                                    cameraRects[i][2] = (short)RandomUtil.random(10, 20);
                                    animState[i][0] = 2;
                                    animState[i][1] = 0;
                                    animState[i][2] = 0;
                                }
                                break;
                        }
                    }
                } else if (prevScene > 0) {
                    prevScene--;
                    baseHp += baseSpd;
                    baseMp += baseLuck;
                } else if (prevScene == 0) {
                    baseHp = baseAtk;
                    baseMp = baseDef;
                    actionPoints = 5;
                }
                break;
            case 4:
                // The sequence pauses while a prompt is open. Countdown values 3, 2 and 1 each
                // step down once per tick, and 0 returns to the board.
                if (!awaitingConfirm) {
                    switch (actionPoints) {
                        case 0:
                            skillPoints = 1;
                            return;
                        case 1:
                            resetStage(5);
                            game.setGameState(12);
                            nextStep = 1;
                            actionChoice = 2;
                            actionPoints--;
                            break;
                        case 2:
                            actionPoints--;
                            showResultMessage(1);
                            return;
                        case 3:
                            actionPoints--;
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
    public final void render() {
        game.fillScreenRect(0xF2FECF, 0, 0, 176, 208);
                final int uiY = 208 - 20;
        game.fillScreenRect(0xC4EC8B, 0, uiY, 176, 20);
        game.fillScreenRect(0x6B8957, 0, uiY - 1, 176, 1);
        game.fillScreenRect(0xC4EC8B, 0, uiY - 3, 176, 2);

        switch (skillPoints) {
            case 0:
                for (int i = 0; i < directionOffsets.length; i++) {
                    if (i == menuIndex) {
                        game.drawUiSprite(13, 20 + directionOffsets[i][0] * 80, 20 + directionOffsets[i][1] * 30, 4 | 16, 0);
                    } else {
                        game.drawUiSprite(14, 20 + directionOffsets[i][0] * 80, 20 + directionOffsets[i][1] * 30, 4 | 16, 0);
                    }
                    // The icon id is the entry's base plus the level. For example, entry 0 at
                    // level 2 shows icon 13.
                    if (getCategory(((byte) (levelRanges[i] + level))) == 1) {
                        drawIconPlain(levelRanges[i] + level, 20 + directionOffsets[i][0] * 80, 20 + directionOffsets[i][1] * 30);
                    } else if (getCategory(((byte) (levelRanges[i] + level))) == 2) {
                        drawIconSmall(levelRanges[i] + level, 20 + directionOffsets[i][0] * 80, 20 + directionOffsets[i][1] * 30);
                    }
                    game.drawColorText(menuLabels[i], 20 + directionOffsets[i][0] * 80 + 30, 20 + directionOffsets[i][1] * 30, 4 | 16, 0);
                }
                game.drawLeftButtonAt(2, 204);
                game.drawRightButtonAt(174, 204);
                break;
            case 1:
                drawHeader3();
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
                            animateFrame(88, 200);
                            game.drawColorText(message, 88, 80, 17, 0x000000);
                            break;
                    }
                }
                break;
            case 2:
                drawHeader3();
                drawBoard();
                textBox.draw();
                break;
            case 3:
                drawHeader3();
                drawBoard();
                textBox.draw();
                game.drawUiSprite(14, baseHp, baseMp, 4 | 16, 0);
                drawSlot(cellIndex, baseHp, baseMp);
                break;
            case 4:
                // The corner decorations alternate between two images on odd and even ticks. Each
                // corner uses its own anchor and transform 0 to 3.
                int frame = (game.frameCounter % 2);
                game.drawSprite(images[frame], 0, 0, 4 | 16, 0);
                game.drawSprite(images[frame], 0, 208, 4 | 32, 1);
                game.drawSprite(images[frame], 176, 0, 8 | 16, 2);
                game.drawSprite(images[frame], 176, 208, 8 | 32, 3);

                switch (animKinds[cellIndex]) {
                    case 0:
                        drawIconPlain(colorTable[animState[0][0]][animState[0][1]][0], cameraRects[0][0], cameraRects[0][1]);
                        advanceAnimation(0);
                        // Once it has moved 150 pixels past the left edge, the sliding item
                        // re-enters from the right.
                        cameraRects[0][0] -= cameraRects[0][2];
                        if (cameraRects[0][0] < -(150)) {
                            cameraRects[0][0] = (short)(176);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < animState.length; i++) {
                            drawIconPlain(colorTable[animState[i][0]][animState[i][1]][0], cameraRects[i][0], cameraRects[i][1]);
                            advanceAnimation(i);
                            cameraRects[i][1] -= cameraRects[i][2];
                            // A risen item re-enters from the bottom with a freshly drawn speed.
                            if (cameraRects[i][1] < -(60)) {
                                cameraRects[i][1] = (short)(208);
                                cameraRects[i][2] = (short)RandomUtil.random(10, 20);
                            }
                        }
                        break;
                    case 2:
                        for (int i = 0; i < animState.length; i++) {
                            drawIconPlain(colorTable[animState[i][0]][animState[i][1]][0], cameraRects[i][0], cameraRects[i][1]);
                            advanceAnimation(i);
                            cameraRects[i][1] -= cameraRects[i][2];
                            if (cameraRects[i][1] < -(60)) {
                                cameraRects[i][1] = (short)(208);
                                cameraRects[i][2] = (short)RandomUtil.random(10, 20);
                            }
                        }
                        break;
                }
                game.drawUiSprite(14, baseHp, baseMp, 4 | 16, 0);
                drawSlot(cellIndex, baseHp, baseMp);
                if (awaitingConfirm) {
                    game.drawConfirmDialog();
                    game.drawColorText(message, 88, 75, 17, 0x000000);
                    game.drawColorText("现在清理吗？", 88, 90, 17, 0x000000);
                }
                break;
        }
    }


    private void drawHeader3() {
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
        private void drawSlot(int i, int x, int y) {
                switch (rewardKinds[i]) {
            case 0:
                drawIconFramed(rewardData[i][0], rewardData[i][1], x, y);
                break;
            case 1:
                drawIconPlain((byte) (rewardData[i][0] >> 8), x, y);
                break;
            case 2:
                drawIconSmall((byte) (rewardData[i][0] >> 8), x, y);
                break;
            case 3:
                game.drawUiSprite(8, x + 3, y + 4, 4 | 16, 0);
                break;
        }
    }


    /* ====================== Board drawing ====================== */

    private void drawBoard() {
        // The 16 cells run clockwise round the edge of a 5x5 grid with 25-pixel spacing from (30,
        // 20); cell 8 at (4, 4) lands at (130, 120). cellIndex is used as an index here and into
        // rewardKinds, rewardData and animKinds, so all of them need one entry per cell.
        for (int coord = 0; coord < this.boardCoords.length; coord++) {
            if (coord == this.cellIndex) {
                this.game.drawUiSprite(13, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25, 20, 0);
            } else {
                this.game.drawUiSprite(14, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25, 20, 0);
            }
            this.drawSlot(coord, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25);
        }
    }


    /* ====================== Reward display ====================== */

    private void showRewardText() {
        // Old lines are cleared so setText starts from a fresh layout.
        this.textBox.lines = null;
        String text = "";
        switch (this.rewardKinds[this.cellIndex]) {
            case 0:
                // For this kind, rewardData[cell][0] is an attrNames row and [1] is a count.
                text = new StringBuffer().append(this.attrNames[this.rewardData[this.cellIndex][0]][0])
                        .append("\uff1a").append(this.attrNames[this.rewardData[this.cellIndex][0]][1]).toString();
                break;
            case 1:
                text = this.describeWeapon(this.rewardData[this.cellIndex]);
                break;
            case 2:
                text = this.describeArmor(this.rewardData[this.cellIndex]);
                break;
            case 3:  // gold
                text = new StringBuffer().append("\u91d1\u5e01\uff1a").append(this.rewardData[this.cellIndex][1])
                        .append("\u3002").toString();
                break;
        }
        this.textBox.setText(text, 5, 154, 5, 169, 166, 30, -2, 1, 20);
    }


    /* ====================== Reward processing ====================== */

    private void applyReward(int cost) {
        // All four flags are cleared before the reward call, so only flags raised during this call
        // are counted and no stale success is reported.
        this.initialized = false;
        this.bagFullFlag = false;
        this.equipFull = false;
        this.armorBagFullFlag = false;
        switch (this.rewardKinds[this.cellIndex]) {
            case 0:
                this.addItem ((byte) this.rewardData[this.cellIndex][0], (byte) this.rewardData[this.cellIndex][1]);
                break;
            case 1:
                this.addEquip(this.rewardData[this.cellIndex]);
                break;
            case 2:
                this.addBagItem(this.rewardData[this.cellIndex]);
                break;
            case 3:  // gold
                this.addScore(this.rewardData[this.cellIndex][1]);
                break;
        }

        // With a nonzero cost, a full bag costs one point and is dropped without a prompt. With
        // zero cost, it opens a confirmation with fullKind 0, 1 or 2 and also costs one point.
        // Only the first full bag in check order is reported.
        if (cost != 0) {
            this.actionPoints--;
            if (this.bagFullFlag) {
                this.bagFullFlag = false;
                return;
            }
            if (this.equipFull) {
                this.equipFull = false;
                return;
            }
            if (this.armorBagFullFlag) {
                this.armorBagFullFlag = false;
                return;
            }
        } else {
            if (this.bagFullFlag) {
                this.bagFullFlag = false;
                this.awaitingConfirm = true;
                this.fullKind = 0;
                this.game.dialogChoice = 0;
                this.message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.actionPoints--;
                return;
            }
            if (this.equipFull) {
                this.equipFull = false;
                this.awaitingConfirm = true;
                this.fullKind = 1;
                this.game.dialogChoice = 0;
                this.message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.actionPoints--;
                return;
            }
            if (this.armorBagFullFlag) {
                this.armorBagFullFlag = false;
                this.awaitingConfirm = true;
                this.fullKind = 2;
                this.game.dialogChoice = 0;
                this.message = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.actionPoints--;
                return;
            }
            // A zero-cost reward that fits costs two points, unlike the nonzero-cost path.
            this.actionPoints -= 2;
        }
        // initialized is set only when no full flag was raised; showResultMessage reads it to pick
        // the success text.
        this.initialized = true;
    }


    private void showResultMessage(int kind) {
        String text = "\u89c2\u97f3\uff1a";
        if (kind == 0) {
            if (this.initialized) {
                String lines = new StringBuffer().append(text).append("\u606d\u559c\u83b7\u5f97\uff1a").toString();
                switch (this.rewardKinds[this.cellIndex]) {
                    case 0:
                        lines = new StringBuffer().append(lines)
                                .append(this.attrNames[this.rewardData[this.cellIndex][0]][0])
                                .append("x").append(this.rewardData[this.cellIndex][1]).toString();
                        break;
                    case 1:
                        // The short holds two bytes: 0x0203 gives hi 2 and lo 3. The low byte is
                        // cast with sign, so 0x00FF gives lo -1.
                        byte hi1 = (byte)(this.rewardData[this.cellIndex][0] >> 8);
                        byte lo1 = (byte) this.rewardData[this.cellIndex][0];
                        lines = new StringBuffer().append(lines).append(this.formatWeaponName(hi1, lo1)).toString();
                        break;
                    case 2:
                        byte hi2 = (byte)(this.rewardData[this.cellIndex][0] >> 8);
                        byte lo2 = (byte) this.rewardData[this.cellIndex][0];
                        byte hi3 = (byte)(this.rewardData[this.cellIndex][1] >> 8);
                        byte lo3 = (byte) this.rewardData[this.cellIndex][1];
                        lines = new StringBuffer().append(lines).append(this.formatArmorName(hi2, lo2, hi3, lo3)).toString();
                        break;
                    case 3:  // gold
                        lines = new StringBuffer().append(lines).append("\u91d1\u5e01x").append(this.rewardData[this.cellIndex][1]).toString();
                        break;
                }
                text = new StringBuffer().append(lines).append("\u3002").toString();
            } else {
                text = new StringBuffer().append(text)
                        .append("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u83b7\u5f97\u7269\u54c1\u3002").toString();
                // A failed reward costs one more point here, on top of the point taken in
                // applyReward.
                this.actionPoints--;
            }
        } else if (kind == 1) {
            String[] hintTexts = {
                "\u5443\u2026\u2026\u4f60\u7684\u8fd0\u6c14\u592a\u5dee\u5566\uff0c\u8fd8\u4e0d\u5982\u732a\u516b\u6212\u90a3\u4e2a\u732a\u5934\u5462\uff01",
                "\u60a8\u7684\u8fd0\u6c14\u8fd8\u4e0d\u9519\u54e6\uff0c\u518d\u63a5\u518d\u5389\u5427~",
                "\u60a8\u7684\u8fd0\u6c14\u771f\u662f\u592a\u597d\u5566\uff0c\u662f\u5403\u4e86\u5929\u5bab\u7684\u5e78\u8fd0\u87e0\u6843\u561b\uff1f"
            };
            // animKinds values index this array, so they must stay within 0 to 2.
            text = new StringBuffer().append(text).append(hintTexts[this.animKinds[this.cellIndex]]).toString();
        }
        this.loadDialogue(text);
        this.game.setGameState(11);
    }


    /* ====================== Sprite / animation helpers ====================== */

    private void drawSprites(byte bossIdx, int screenX, int screenY) {
        // Each segment row gives an image index at [0]; entries [1] to [3] are passed through to
        // drawImagePart, and all segments are drawn at the same screen position.
        for (int seg = 0; seg < this.bossFrames[bossIdx].length; seg++) {
            short imgIdx = this.bossFrames[bossIdx][seg][0];
            this.game.drawSnapshot(this.images[imgIdx], this.bossFrames[bossIdx][seg][2], this.bossFrames[bossIdx][seg][3], 20, this.bossFrames[bossIdx][seg][1], screenX, screenY, 1);
        }
    }


    // Advances the tick; when it reaches the frame's duration, moves to the next frame and wraps around
    private void advanceAnimation(int idx) {
        this.animState[idx][2]++;
        if ((this.animState[idx][2]) == this.colorTable[this.animState[idx][0]][this.animState[idx][1]][1]) {
            this.animState[idx][2] = 0;
            this.animState[idx][1]++;
            if ((this.animState[idx][1]) == this.colorTable[this.animState[idx][0]].length) {
                this.animState[idx][1] = 0;
            }
        }
    }

    /**
     * Leaves a bag that the lucky board opened because the reward did not fit: board phase 4
     * resumes at its grant step, which tries the reward again.
     */
    private void closeBag() {
        actionPoints = 4;
    }
}
