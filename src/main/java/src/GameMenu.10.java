package src;

/**
 * Menu screen for challenge selection and for swapping equipment, with the stat bookkeeping each
 * swap needs.
 */
public final class GameMenu {
    GameCanvas game;
    private short[] totals;
    byte[][] itemIds;
    private short[][] weaponSlots;
    private short[][] armorSlots;
    byte[] categoryCounts;
    /**
     * Compared against a cell's cost before a challenge starts; starts at 500.
     */
    private int coins = 500;
    byte fontSize = 24;
    private byte bagCapacity = 24;
    /**
     * Number of challenge tiers reachable; flagC stays between 0 and mode - 1, so with 1 only tier
     * 0 can be picked.
     */
    byte mode = 1;
    /**
     * One bitmask per tier. advanceToFreeCell sets bit n for cell n of that tier, and the starting
     * value 1 has only bit 0 set.
     */
    private byte[] flags2 = {1, 1, 1, 1};
    /**
     * Indexed by tier and shown after the reward text, so it must have an entry for every tier
     * below mode.
     */
    private byte[] dropWeights = {20, 30, 40, 50};
    private String[] bodyPartNames = {"\u6b66", "\u5934", "\u8eab", "\u817f", "\u811a"};
    final String[] challengeNames = {"\u521d\u7ea7\u6311\u6218", "\u4e2d\u7ea7\u6311\u6218", "\u9ad8\u7ea7\u6311\u6218", "\u7a76\u7ea7\u6311\u6218"};
    private String[][] itemNames;
    /**
     * Each row lists the cell ids of one tier, eight per tier, and every per-cell table is indexed
     * by these ids.
     */
    byte[][] cellIndices = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}, {16, 17, 18, 19, 20, 21, 22, 23}, {24, 25, 26, 27, 28, 29, 30, 31}, {32, 33, 34, 35, 36, 37, 38, 39}};
    /**
     * Coin cost per cell id, read for both the displayed price and the deduction. With 32 entries,
     * only ids 0 to 31 have a cost.
     */
    private short[] expThresholds = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900, 900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
    private byte[] effectCodes = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private byte[] damageSteps = {1, 6, 7, 10};
    private byte[] frameIds = {1, 69, 70, 71, 72};
    private byte[] indexTableB = {1, 6, 75, 76, 77, 78, 79};
    String[][] attrNames;
    /**
     * One row per unit; row r names which stat each of growth[r][1..4] feeds. For unit 0, {2, 1,
     * 4, 6} sends [1] to attack, [2] to maxMp, [3] to speed and [4] to luck.
     */
    private byte[][] attrSlots = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
    /**
     * Stat target for levelGrowth entries [2..8] in order, so [2] feeds magic (5), [3] maxHp (0)
     * and [8] luck (6).
     */
    private byte[] bonusAttrIndex = {5, 0, 1, 2, 3, 4, 6};
    short[][][] bitmapFrames;
    short[][][] bonusRanges;
    private TextBox textBox;
    boolean dialogueActive;
    private byte nextState;
    private byte stage;
    private byte boxY;
    private byte bootsLevel;
    private byte columnIndex;
    private byte frame;
    private byte[] abilityValues;
    private byte slotIndex;
    private byte bagIndex;
    private byte unitSlot;
    private byte[] buffer2;
    private byte actionStage;
    boolean awaitingConfirm;
    private short baseX;
    private String message;
    private byte[] buffer3;
    byte[] flags;
    private short[][] pageItems;
    private byte cursorCol;
    private byte ammo;
    private byte hudX;
    private byte hudY;
    private byte[][] historyEntries;
    byte itemBuyCount;
    byte cursorX2;
    byte flagC;
    private byte extraC;
    boolean moved;
    private byte animFrame;
    private byte animTick;
    private boolean bossAlive;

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
                        textBox.show(fullText, 24, 45, 24, 45, 130, 120, -2, 1, 20);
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
                                    game.playEffect(3, 5);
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
                            game.switchScene(2);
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
        game.drawBox(stage, boxY, 9, 6);
        drawHeader();
        if (stage == 0) {
            advanceFrame();
            return;
        }
        game.drawFrame(4, 9, 42);
        switch (extraC) {
            case 0:
                game.drawFrame(4, 9, 66);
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
                    game.drawBar(8, 109, 83 + j * 15, 20, 0x0);
                    drawDigits(2, expThresholds[cellIndices[flagC][j + itemBuyCount]], 124, 83 + j * 15, 20);
                }
                game.drawSlotIcon(0, 88, 83, 33);
                game.drawSlotIcon(1, 88, 158, 17);
                game.drawSlotIcon(2, 52, 56, 10);
                game.drawSlotIcon(3, 124, 56, 6);
                if (awaitingConfirm) {
                    game.drawFrame(6, 19, 70);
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
                textBox.update();
                // In detail view, stage 0 adds a second line asking for confirmation under the
                // cost text.
                if (awaitingConfirm) {
                    game.drawFrame(6, 19, 70);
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
        game.drawSprite(game.battleScene.sheet, game.battleScene.sheetX, game.battleScene.frameTable[1][animFrame][0], 88, yPos);
        if (++animTick == game.battleScene.frameTable[1][animFrame][1]) {
            animTick = 0;
            if (++animFrame == game.battleScene.frameTable[1].length) {
                animFrame = 0;
            }
        }
    }

    private void showSlotInfo(byte slotType) {
        // The box is cleared first, so a negative slotType leaves it empty.
        textBox.text = null;
        if (slotType > -1) {
            textBox.show(new StringBuffer().append(attrNames[slotType][0]).append("\uff1a").append(attrNames[slotType][1]).append(attrNames[slotType][2]).toString(), 24, 136, 24, 151, 130, 30, -2, 1, 20);
        }
    }

    /**
     * Shows text for history entry index. Byte [0] chooses the category, and for weapons and armor
     * byte [1] is the slot index.
     */
    private void showNodeText(int index) {
        byte[] current;
        String str = "";
        textBox.text = null;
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
                str = formatItemText(weaponSlots[current[1]]);
                break;
            case 2:
                str = formatEquipText(armorSlots[current[1]]);
                break;
        }
        // A category not handled above shows an empty string.
        textBox.show(str, 24, 136, 24, 151, 130, 30, -2, 1, 20);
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
                if (game.battleScene.levelGrowth[buffer3[unitSlot]][slotIndex - 1][0] > -1) {
                    // remove the old item's bonuses from the actor
                    BattleScene scene = game.battleScene;
                    byte ti = buffer3[unitSlot];
                    byte[] an = bonusAttrIndex;
                    int ti2 = slotIndex - 1;
                    byte[] an2 = an;
                    byte tj = ti;
                    BattleScene gm = scene;
                    for (int b = 0; b < an2.length; b++) {
                        switch (an2[b]) {
                            case 0:
                                gm.actors[tj].maxHp[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].maxHp[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                // Lowering the maximum clamps current HP down to it, and the mana
                                // case does the same. Adding bonuses later never raises current
                                // values.
                                gm.actors[tj].hp[0] = gm.actors[tj].hp[0] > gm.actors[tj].maxHp[0] ? gm.actors[tj].maxHp[0] : gm.actors[tj].hp[0];
                                break;
                            case 1:
                                gm.actors[tj].maxMp[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].maxMp[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].mp[0] = gm.actors[tj].mp[0] > gm.actors[tj].maxMp[0] ? gm.actors[tj].maxMp[0] : gm.actors[tj].mp[0];
                                break;
                            case 2:
                                gm.actors[tj].attack[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].attack[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                // The current-value copy is resynced from index 0 after each
                                // change.
                                gm.actors[tj].attackNow[0] = gm.actors[tj].attack[0];
                                break;
                            case 3:
                                gm.actors[tj].defense[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].defense[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].defenseNow[0] = gm.actors[tj].defense[0];
                                break;
                            case 4:
                                gm.actors[tj].speed[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].speed[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].speedNow[0] = gm.actors[tj].speed[0];
                                break;
                            case 5:
                                gm.actors[tj].magic[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].magic[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].magicNow[0] = gm.actors[tj].magic[0];
                                break;
                            case 6:
                                gm.actors[tj].luck[0] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].luck[1] -= gm.levelGrowth[tj][ti2][b + 2];
                                gm.actors[tj].luckNow[0] = gm.actors[tj].luck[0];
                                break;
                        }
                    }
                }
                // The swap copies element by element over the equipped row's length, so the page
                // row must be at least that long.
                for (int i = 0; i < game.battleScene.levelGrowth[buffer3[unitSlot]][slotIndex - 1].length; i++) {
                    short tmp = game.battleScene.levelGrowth[buffer3[unitSlot]][slotIndex - 1][i];
                    game.battleScene.levelGrowth[buffer3[unitSlot]][slotIndex - 1][i] = pageItems[cursorCol + ammo][i];
                    pageItems[cursorCol + ammo][i] = tmp;
                }
                // apply the new item's bonuses to the actor
                BattleScene scene = game.battleScene;
                byte ti = buffer3[unitSlot];
                byte[] an = bonusAttrIndex;
                int ti2 = slotIndex - 1;
                byte[] an2 = an;
                byte tj = ti;
                BattleScene gm = scene;
                for (int b = 0; b < an2.length; b++) {
                    switch (an2[b]) {
                        case 0:
                            gm.actors[tj].maxHp[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].maxHp[1] += gm.levelGrowth[tj][ti2][b + 2];
                            break;
                        case 1:
                            gm.actors[tj].maxMp[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].maxMp[1] += gm.levelGrowth[tj][ti2][b + 2];
                            break;
                        case 2:
                            gm.actors[tj].attack[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].attack[1] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].attackNow[0] = gm.actors[tj].attack[0];
                            break;
                        case 3:
                            gm.actors[tj].defense[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].defense[1] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].defenseNow[0] = gm.actors[tj].defense[0];
                            break;
                        case 4:
                            gm.actors[tj].speed[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].speed[1] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].speedNow[0] = gm.actors[tj].speed[0];
                            break;
                        case 5:
                            gm.actors[tj].magic[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].magic[1] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].magicNow[0] = gm.actors[tj].magic[0];
                            break;
                        case 6:
                            gm.actors[tj].luck[0] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].luck[1] += gm.levelGrowth[tj][ti2][b + 2];
                            gm.actors[tj].luckNow[0] = gm.actors[tj].luck[0];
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
                if (game.battleScene.growth[buffer3[unitSlot]][0] > -1) {
                    // remove the old item's bonuses from the actor
                    BattleScene scene = game.battleScene;
                    byte ti = buffer3[unitSlot];
                    // attrSlots has four rows, so buffer3[unitSlot] must be between 0 and 3 on
                    // this path.
                    byte[] an = attrSlots[buffer3[unitSlot]];
                    byte ti2 = ti;
                    byte[] an2 = an;
                    byte tj = ti2;
                    BattleScene gm = scene;
                    for (int b = 0; b < an2.length; b++) {
                        switch (an2[b]) {
                            case 0:
                                gm.actors[tj].maxHp[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].maxHp[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].hp[0] = gm.actors[tj].hp[0] > gm.actors[tj].maxHp[0] ? gm.actors[tj].maxHp[0] : gm.actors[tj].hp[0];
                                break;
                            case 1:
                                gm.actors[tj].maxMp[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].maxMp[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].mp[0] = gm.actors[tj].mp[0] > gm.actors[tj].maxMp[0] ? gm.actors[tj].maxMp[0] : gm.actors[tj].mp[0];
                                break;
                            case 2:
                                gm.actors[tj].attack[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].attack[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].attackNow[0] = gm.actors[tj].attack[0];
                                break;
                            case 3:
                                gm.actors[tj].defense[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].defense[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].defenseNow[0] = gm.actors[tj].defense[0];
                                break;
                            case 4:
                                gm.actors[tj].speed[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].speed[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].speedNow[0] = gm.actors[tj].speed[0];
                                break;
                            case 5:
                                gm.actors[tj].magic[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].magic[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].magicNow[0] = gm.actors[tj].magic[0];
                                break;
                            case 6:
                                gm.actors[tj].luck[0] -= gm.growth[tj][b + 1];
                                gm.actors[tj].luck[1] -= gm.growth[tj][b + 1];
                                gm.actors[tj].luckNow[0] = gm.actors[tj].luck[0];
                                break;
                        }
                    }
                }
                for (int i = 0; i < game.battleScene.growth[buffer3[unitSlot]].length; i++) {
                    short tmp = game.battleScene.growth[buffer3[unitSlot]][i];
                    game.battleScene.growth[buffer3[unitSlot]][i] = pageItems[cursorCol + ammo][i];
                    pageItems[cursorCol + ammo][i] = tmp;
                }
                // apply the new item's bonuses to the actor
                BattleScene scene = game.battleScene;
                byte ti = buffer3[unitSlot];
                byte[] an = attrSlots[buffer3[unitSlot]];
                byte ti2 = ti;
                byte[] an2 = an;
                byte tj = ti2;
                BattleScene gm = scene;
                for (int b = 0; b < an2.length; b++) {
                    switch (an2[b]) {
                        case 0:
                            gm.actors[tj].maxHp[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].maxHp[1] += gm.growth[tj][b + 1];
                            break;
                        case 1:
                            gm.actors[tj].maxMp[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].maxMp[1] += gm.growth[tj][b + 1];
                            break;
                        case 2:
                            gm.actors[tj].attack[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].attack[1] += gm.growth[tj][b + 1];
                            gm.actors[tj].attackNow[0] = gm.actors[tj].attack[0];
                            break;
                        case 3:
                            gm.actors[tj].defense[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].defense[1] += gm.growth[tj][b + 1];
                            gm.actors[tj].defenseNow[0] = gm.actors[tj].defense[0];
                            break;
                        case 4:
                            gm.actors[tj].speed[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].speed[1] += gm.growth[tj][b + 1];
                            gm.actors[tj].speedNow[0] = gm.actors[tj].speed[0];
                            break;
                        case 5:
                            gm.actors[tj].magic[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].magic[1] += gm.growth[tj][b + 1];
                            gm.actors[tj].magicNow[0] = gm.actors[tj].magic[0];
                            break;
                        case 6:
                            gm.actors[tj].luck[0] += gm.growth[tj][b + 1];
                            gm.actors[tj].luck[1] += gm.growth[tj][b + 1];
                            gm.actors[tj].luckNow[0] = gm.actors[tj].luck[0];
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

}
