package src;

import javax.microedition.lcdui.Image;

// Holds the item, equipment and bag tables with their add and remove logic, the random stat roll
// and a set of shared lookup tables.
public final class GameMenu {
    GameCanvas game;
    /**
     * Running amount of each item id across all its stacks. Ids index this directly, so they must
     * stay below 11.
     */
    private short[] totals;
    /**
     * Rows of {item id, count}, where an id of -1 marks a free slot.
     */
    byte[][] itemIds;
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
    private int coins = 500;
    /**
     * Number of item slots addItem searches; it must not exceed the 24 rows resetSlots allocates.
     */
    private byte iconY = 24;
    /**
     * Number of weapon rows addEquip searches; it must not exceed the 24 rows resetSlots
     * allocates.
     */
    byte fontSize = 24;
    /**
     * Number of armor rows addBagItem searches; it must not exceed the 24 rows resetSlots
     * allocates.
     */
    private byte bagCapacity = 24;
    byte mode = 1;
    private byte[] flags2 = {1, 1, 1, 1};
    private byte[] dropWeights = {20, 30, 40, 50};
    private String[] bodyPartNames = {"武", "头", "身", "腿", "脚"};
    final String[] challengeNames = {"初级挑战", "中级挑战", "高级挑战", "究级挑战"};
    private String[][] itemNames;
    byte[][] cellIndices = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23},
            {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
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
    private short[] costs = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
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
    String[][] attrNames;
    private String[] attributeNames = {"生命", "法力", "物攻", "法攻", "暴击", "防御", "闪避"};
    private byte[][] attrSlots = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    private byte[] bonusAttrIndex = {5, 0, 1, 2, 3, 4, 6};
    private String[][] skillNames = {{"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"生命", "灵力", "强攻", "绚烂", "致命", "疾风"},
            {"天蓬", "金蝉", "大圣", "卷帘", "青龙", "白虎"}};
    short[][][] bitmapFrames;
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
    private byte[] candidates;
    private byte[] header;
    byte[][] npcTable1;
    byte[] buffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte nextState;
    private byte stage;
    private byte boxY;
    private byte bootsLevel;
    private byte columnIndex;
    private byte frame;
    private String[] visibleNames;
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
    private byte fullKind;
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
    private short[][] hpValues = new short[4][2];
    private short[][] hoverTiles = new short[4][2];
    private short[][] dodgeValues = new short[4][2];
    private short[][] defenseValues = new short[4][2];
    private short[][] physAttackValues = new short[4][2];
    private short[][] altTiles = new short[4][2];
    private short[][] critValues = new short[4][2];
    byte[] animFrames;
    byte frameIndex;
    byte[] flags;
    String[][] helpLines;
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
    private byte[][] boardCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4},
            {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    private byte[][] directionOffsets = {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {1, 0}, {1, 1}, {1, 2}, {1, 3}};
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
    private byte[] breakpoints = {2, 5, 7, 10, 13, 15};
    private byte[][] animTable = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3},
            {4, 4, 3, 3, 4, 4}};
    private byte[][] offsetTable = {{-3, -1, -2, -3, -2, 11}, {-18, -16, -17, -18, -17, 16}, {-33, -31, -32, -33, -32, 21},
            {-48, -46, -47, -48, -47, 26}, {-63, -61, -62, -63, -62, 31}, {-78, -76, -77, -78, -77, 36},
            {-93, -91, -92, -93, -92, 41}, {-108, -106, -107, -108, -107, 46}};
    private byte[] levelRanges = {11, 16, 21, 26, 31, 36, 41, 46};
    private String[] menuLabels = {"棒子", "禅杖", "钯子", "法杖", "帽子", "上衣", "裤子", "鞋子"};
    private boolean initialized;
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
            chosenStat = (byte) RandomUtil.nextInt(1, 7);
            mask = (byte) (1 | 1 << chosenStat);
            picked = 1;
        }
        // Draws repeat until extraRolls distinct stats are marked. extraRolls must not exceed the
        // number of distinct stats the random range can give, or this loop never ends.
        while (picked < extraRolls) {
            byte stat = (byte) RandomUtil.nextInt(1, 7);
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
                    stats[j] = (short) (RandomUtil.nextInt(lo, hi) + 1);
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
}
