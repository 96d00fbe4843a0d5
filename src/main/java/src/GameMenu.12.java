package src;

import javax.microedition.lcdui.Image;

/**
 * Menu logic for a 16-cell board where each cell grants an item, equipment, a bag item or gold,
 * spending actionPoints. It also draws segmented sprites and ticks frame animations.
 */
public final class GameMenu {

    // ---------- Core reference ----------
    GameCanvas game;

    // ---------- Data ----------
    private short[][] armorSlots;
    byte[] categoryCounts;
    private int coins = 500;

    // ---------- Tables ----------
    byte fontSize = 24;
    private byte[] dropWeights = {20, 30, 40, 50};
    private short[] expThresholds = {400, 400, 400, 400, 500, 500, 500, 500,
                                     700, 700, 700, 700, 800, 800, 800, 800,
                                     900, 900, 900, 900, 1000, 1000, 1000, 1000,
                                     1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    private byte[] effectCodes = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private byte[] damageSteps = {1, 6, 7, 10};
    private byte[] frameIds = {1, 69, 70, 71, 72};

    // ---------- Text strings ----------
    String[][] attrNames;                  // [id][0] = name, [id][1] = description
    private TextBox textBox;
    private boolean bagFullFlag;
    private boolean equipFull;
    private boolean armorBagFullFlag;

    // ---------- Menu navigation ----------
    private byte[] abilityValues;
    private byte[] buffer2;
    private byte fullKind;                // type of inventory that is full
    boolean awaitingConfirm;
    private String message;
    private byte currentSlotId;
    private byte cursorRow;

    // ---------- Board game data ----------
    private byte cellIndex;               // current board cell index
    private byte actionPoints;

    private byte[][] boardCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0},
                                    {4, 1}, {4, 2}, {4, 3}, {4, 4},
                                    {3, 4}, {2, 4}, {1, 4}, {0, 4},
                                    {0, 3}, {0, 2}, {0, 1}};

    // reward kind per board cell; 3 = gold
    private byte[] rewardKinds = {3, 0, 1, 0, 0, 1, 3, 1,
                                  0, 0, 1, 0, 3, 1, 0, 1};

    private short[][] rewardData;         // reward details per cell
    private byte[] animKinds = {1, 0, 2, 0, 1, 1, 2, 1,
                                1, 1, 1, 1, 0, 1, 0, 0};
    private boolean initialized;

    // ---------- Sprite data ----------
    Image[] images;
    short[][][] bossFrames;
    byte[][][] colorTable;
    byte[][] animState;               // per entry: {animation, frame, tick}

    /* ====================== Board drawing ====================== */

    private void drawBoard() {
        // The 16 cells run clockwise round the edge of a 5x5 grid with 25-pixel spacing from (30,
        // 20); cell 8 at (4, 4) lands at (130, 120). cellIndex is used as an index here and into
        // rewardKinds, rewardData and animKinds, so all of them need one entry per cell.
        for (int coord = 0; coord < this.boardCoords.length; coord++) {
            if (coord == this.cellIndex) {
                this.game.drawIcon(13, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25, 20, 0);
            } else {
                this.game.drawIcon(14, 30 + this.boardCoords[coord][0] * 25, 20 + this.boardCoords[coord][1] * 25, 20, 0);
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
                text = this.formatItemText(this.rewardData[this.cellIndex]);
                break;
            case 2:
                text = this.formatEquipText(this.rewardData[this.cellIndex]);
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
                this.game.optionIndex = 0;
                this.message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.actionPoints--;
                return;
            }
            if (this.equipFull) {
                this.equipFull = false;
                this.awaitingConfirm = true;
                this.fullKind = 1;
                this.game.optionIndex = 0;
                this.message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
                this.actionPoints--;
                return;
            }
            if (this.armorBagFullFlag) {
                this.armorBagFullFlag = false;
                this.awaitingConfirm = true;
                this.fullKind = 2;
                this.game.optionIndex = 0;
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
                        lines = new StringBuffer().append(lines).append(this.formatLabel(hi1, lo1)).toString();
                        break;
                    case 2:
                        byte hi2 = (byte)(this.rewardData[this.cellIndex][0] >> 8);
                        byte lo2 = (byte) this.rewardData[this.cellIndex][0];
                        byte hi3 = (byte)(this.rewardData[this.cellIndex][1] >> 8);
                        byte lo3 = (byte) this.rewardData[this.cellIndex][1];
                        lines = new StringBuffer().append(lines).append(this.formatEquipName(hi2, lo2, hi3, lo3)).toString();
                        break;
                    case 3:  // gold
                        this.addScore(this.rewardData[this.cellIndex][1]);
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
        this.game.setState(11);
    }

    /* ====================== Sprite / animation helpers ====================== */

    private void drawSprites(byte bossIdx, int screenX, int screenY) {
        // Each segment row gives an image index at [0]; entries [1] to [3] are passed through to
        // drawImagePart, and all segments are drawn at the same screen position.
        for (int seg = 0; seg < this.bossFrames[bossIdx].length; seg++) {
            short imgIdx = this.bossFrames[bossIdx][seg][0];
            this.game.drawImagePart(this.images[imgIdx], this.bossFrames[bossIdx][seg][2], this.bossFrames[bossIdx][seg][3], 20, this.bossFrames[bossIdx][seg][1], screenX, screenY, 1);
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
}
