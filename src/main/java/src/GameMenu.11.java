package src;

import javax.microedition.lcdui.Image;

public final class GameMenu {
    GameCanvas game;
    private short[] totals;
    byte[][] itemIds;
    private short[][] weaponSlots;
    private short[][] armorSlots;
    byte currentPage;
    private int coins = 500;
    byte maxItems = 24;
    byte minItems = 1;
    private byte[] dropWeights = {20, 30, 40, 50};
    private String[][] descriptions;
    private byte[] offsetBytes = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
    private byte[] thresholds = {1, 6, 7, 10};

    String[][] attrNames;
    short[][][] bonusRanges;
    short[][][] bitmapFrames;
    private TextBox textBox;

    Image[] images;
    byte[][][] colorTable;
    short[][] cameraRects;
    byte[][] animState;

    /**
     * The 16 ring cells run clockwise around the border of a 5 by 5 grid from the top-left. The
     * screen position of each cell is (30 + x*25, 20 + y*25).
     */
    private byte[][] boardCoords = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {4, 3}, {4, 4}, {3, 4}, {2, 4}, {1, 4}, {0, 4}, {0, 3}, {0, 2}, {0, 1}};
    /**
     * One entry per ring cell. rewardKinds and animKinds must have as many entries as boardCoords.
     */
    private byte[] rewardKinds = {3, 0, 1, 0, 0, 1, 3, 1, 0, 0, 1, 0, 3, 1, 0, 1};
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
    private byte[][] animTable = {{0, 0, 0, 0, 0, 0}, {1, 1, 0, 0, 1, 1}, {2, 2, 1, 1, 2, 2}, {3, 3, 2, 2, 3, 3}, {4, 4, 3, 3, 4, 4}};
    /**
     * The base icon id for each of the 8 menu entries.
     */
    private byte[] levelRanges = {11, 16, 21, 26, 31, 36, 41, 46};

    byte animating = 0;
    private byte rowIndex;
    private byte columnIndex;
    private byte pageIndex;
    private byte[] rowValues;
    private byte[] columnValues;
    private byte activeTab;
    private byte infoMode;
    byte infoDelay;
    private byte fullKind;
    private byte promptType;
    boolean awaitingConfirm;
    private String message;
    private byte cursorY;
    private byte cursorX;
    private byte rewardTab;
    private byte rewardPage;
    private byte tabIndex;
    private byte itemIndex;
    private byte slotIndex;
    private boolean dialogPending;
    private byte phase;
    private byte cellIndex;
    private byte spinSteps;
    private byte spinTotal;
    private byte frameCounter;
    private byte frameDelay;
    private byte countdown;
    private byte delayStep;
    byte level;
    private byte moveSteps;
    private byte menuIndex;
    private short markerX;
    private short markerY;
    private short targetX;
    private short targetY;
    private short stepX;
    private short stepY;

    /**
     * The (column, row) position of each menu entry, in the same order as menuLabels.
     */
    private byte[][] directionOffsets = new byte[][]{{0, 0}, {0, 1}, {0, 2}, {0, 3},{1, 0}, {1, 1}, {1, 2}, {1, 3}};
    private String[] menuLabels = new String[]{"棒子", "禅杖", "钯子", "法杖", "帽子", "上衣", "裤子", "鞋子"};
    private String[] attributeNames = new String[]{"生命", "法力", "物攻", "法攻", "暴击", "防御", "闪避"};

    /**
     * Indices into attributeNames, one row per weapon quality band.
     */
    private byte[][] attrSlots = {
        {2, 1, 4, 6},
        {3, 0, 1, 6},
        {2, 0, 1, 6},
        {3, 2, 1, 4}
    };
    
    private byte[] bonusAttrIndex = {
        5, 0, 1, 2, 3, 4, 6
    };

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
                game.palette[type + 3]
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
                    valueColor = (diff != 0) ? game.palette[4] : game.palette[0];
                } else {
                    diff = weapon[i + 1] - currentWeapon[i + 1];
                    valueColor = (diff < 0) ? game.palette[2] :
                        (diff > 0) ? game.palette[4] : game.palette[0];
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
                game.palette[type + 3]
            );

            for (int i = 0; i < bonusAttrIndex.length; i++) {
                final String name = attributeNames[bonusAttrIndex[i]] + ":";
                game.drawColorText(name, 35, 65 + i * 15, 4 | 16, 0x000000);

                final int valueX = 35 + (GameCanvas.textWidth(name) + 10);
                int valueColor;
                int diff;

                                if (currentArmor == null) {
                    diff = armor[i + 2];
                    valueColor = (diff != 0) ? game.palette[4] : game.palette[0];
                } else {
                    diff = armor[i + 2] - currentArmor[i + 2];
                    valueColor = (diff < 0) ? game.palette[2] : 
                        (diff > 0) ? game.palette[4] : game.palette[0];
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
            game.drawColorText("(+" + delta + ")", x, i, 4 | 16, game.palette[4]);
        }
    }

    /**
     * Does nothing unless a message was queued by setting dialogPending. The flag is cleared first
     * so the dialog opens once per queued message.
     */
    private void dismissPrompt(int nextState) {
        if (dialogPending) {
            dialogPending = false;
            game.dialogScene.clear();
            game.dialogScene.show(0, nextState);
        }
    }

    private boolean isFrozen() {
        return animating != 0;
    }

    /**
     * Phases 2 and 3 take no input because updateAnimation drives them. Phase 0 picks a menu
     * entry, phase 1 browses the board and confirms a spin, and phase 4 answers the prompt shown
     * after a reward.
     */
    public final void handleInput() {
        switch (phase) {
            case 0:
                if (Input.isPressed(327712)) {
                    // The board cursor always starts on cell 2 after an entry is chosen.
                    cellIndex = 2;
                    // rewardData is the array held in levelRewards[level], not a copy, so the
                    // writes below change that table in place.
                    rewardData = levelRewards[level];
                    // Roll the item of every reward cell from the chosen item, scaled by level.
                    for (int i = 0; i < breakpoints.length; i++) {
                        byte base;
                        byte rolled;
                        // Negative bases move down three times the level step and positive bases
                        // move up one step. With an animTable step of 1, base -5 becomes -8 and
                        // base 5 becomes 6. The byte cast wraps anything outside -128 to 127.
                        if ((base = baseItems[menuIndex][i]) < 0) {
                            rolled = (byte) (base - animTable[level][i] * 3);
                        } else {
                            rolled = (byte) (base + animTable[level][i]);
                        }
                        // The category comes from the chosen menu entry alone, so every breakpoint
                        // cell gets the same kind. Categories other than 1 and 2 leave those cells
                        // as levelRewards supplied them.
                        if (getCategory(levelRanges[menuIndex]) == 1) {
                            rewardKinds[breakpoints[i]] = 1;
                            rewardData[breakpoints[i]] = createWeapon(rolled);
                        } else if (getCategory(levelRanges[menuIndex]) == 2) {
                            rewardKinds[breakpoints[i]] = 2;
                            rewardData[breakpoints[i]] = createArmor(rolled);
                        }
                    }
                    showRewardText();
                    phase = 1;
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
                    game.switchScene(2);
                }
                break;
            case 1:
                if (Input.isPressed(327712)) {
                    // The first confirm only opens the prompt. The second acts on the choice made
                    // in that prompt.
                    if (awaitingConfirm) {
                        dismissPrompt(5);
                        switch (promptType) {
                            case 0:
                                switch (game.choice) {
                                    case 0:
                                        // The price is indexed by level, so level must stay within
                                        // 0 to 4. animTable has the same five rows.
                                        if (coins < priceTable2[level]) {
                                            // awaitingConfirm stays true, so the next confirm
                                            // reaches promptType 1 and closes this notice.
                                            // dialogPending makes that same press call
                                            // dismissPrompt first.
                                            dialogPending = true;
                                            message = "金币不足。";
                                            promptType = 1;
                                            break;
                                        }
                                        addScore(-priceTable2[level]);
                                        awaitingConfirm = false;
                                        // Every spin starts at a delay of 5 frames per cell and
                                        // runs at least 20 steps.
                                        frameDelay = 5;
                                        spinSteps = 0;
                                        spinTotal = (byte) (20 + RandomUtil.nextInt(30));
                                        phase = 2;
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
                        promptType = 0;
                        // The prompt opens on choice 1, the branch that closes without spending
                        // coins.
                        game.choice = 1;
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
                        game.choice = (byte) (game.choice == 0 ? 1 : 0);
                    } else {
                        cellIndex = (byte) ((--cellIndex < 0) ? boardCoords.length - 1 : cellIndex);
                        showRewardText();
                    }
                } else if (Input.isPressed(32832)) {
                    if (awaitingConfirm) {
                        game.choice = (byte) (game.choice == 0 ? 1 : 0);
                    } else {
                        cellIndex = (++cellIndex > boardCoords.length - 1) ? (byte) 0 : cellIndex;
                        showRewardText();
                    }
                } else if (Input.isPressed(131072)) {
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                    } else {
                        phase = 0;
                    }
                }
                break;
            case 4:
                if (Input.isPressed(327712)) {
                    if (awaitingConfirm) {
                        switch (game.choice) {
                            case 0:
                                resetStage(3);
                                infoMode = 1;
                                // fullKind is handed to activeTab and then reset to 0, so it is
                                // used only once.
                                activeTab = fullKind;
                                infoDelay = 5;
                                awaitingConfirm = false;
                                fullKind = 0;

                                                                switch (activeTab) {
                                    // Slots are laid out four per cursorX, so the index is cursorX
                                    // * 4 + cursorY. For example, cursorX 2 and cursorY 1 give
                                    // slot 9.
                                    case 0: showAttrInfo(itemIds[(cursorX << 2) + cursorY][0]); break;
                                    case 1: showItemInfo(weaponSlots[(cursorX << 2) + cursorY]); break;
                                    case 2: showEquipInfo(armorSlots[(cursorX << 2) + cursorY]); break;
                                }
                                game.switchScene(12);
                                break;
                            case 1:
                                awaitingConfirm = false;
                                break;
                        }
                    }
                } else if (Input.isPressed(16400)) {
                    game.choice = (byte) (game.choice == 0 ? 1 : 0);
                } else if (Input.isPressed(32832)) {
                    game.choice = (byte) (game.choice == 0 ? 1 : 0);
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
        switch (phase) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // Once the spin ends, the final cell is held for 5 ticks before it starts to fly.
                if (countdown > 0) {
                    if (--countdown == 0) {
                    final byte actualTimer = cellIndex;
                        moveSteps = 4;
                        markerX = (short)(30 + boardCoords[actualTimer][0] * 25);
                        markerY = (short)(20 + boardCoords[actualTimer][1] * 25);
                        targetX = 80;
                        targetY = 70;
                        // Integer division can leave a remainder, which the snap to the target at
                        // the end absorbs. From cell 0 the marker starts at (30,20) and steps by
                        // 12 in each axis, reaching (78,68) after four steps, then snaps to
                        // (80,70).
                        stepX = (short)((targetX - markerX) / moveSteps);
                        stepY = (short)((targetY - markerY) / moveSteps);
                        phase = 3;
                    }
                } else if (++frameCounter == frameDelay) {
                    frameCounter = 0;
                    spinSteps++;
                    cellIndex = (++cellIndex > boardCoords.length - 1) ? (byte) 0 : cellIndex;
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
                    frameDelay += delayStep;
                    showRewardText();
                }
                break;
            case 3:
                if (countdown > 0) {
                    if (--countdown == 0) {
                        // The marker drops one cell height to below the centre before the reward
                        // phase begins.
                        markerY += 25;
                        phase = 4;
                        countdown = 5;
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
                                    cameraRects[i][2] = (short)RandomUtil.between(10, 20);
                                    animState[i][0] = 1;
                                    animState[i][1] = 0;
                                    animState[i][2] = 0;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < animState.length; i++) {
                                    cameraRects[i][0] = (short)(11 + i * 22);
                                    cameraRects[i][1] = (short)(208);
                                    cameraRects[i][2] = (short)RandomUtil.between(10, 20);
                                    animState[i][0] = 2;
                                    animState[i][1] = 0;
                                    animState[i][2] = 0;
                                }
                                break;
                        }
                    }
                } else if (moveSteps > 0) {
                    moveSteps--;
                    markerX += stepX;
                    markerY += stepY;
                } else if (moveSteps == 0) {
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
                            phase = 1;
                            return;
                        case 1:
                            resetStage(5);
                            game.switchScene(12);
                            rewardTab = 1;
                            rewardPage = 2;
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
    public final void render() {
        game.fillScreenRect(0xF2FECF, 0, 0, 176, 208);
                final int uiY = 208 - 20;
        game.fillScreenRect(0xC4EC8B, 0, uiY, 176, 20);
        game.fillScreenRect(0x6B8957, 0, uiY - 1, 176, 1);
        game.fillScreenRect(0xC4EC8B, 0, uiY - 3, 176, 2);

        switch (phase) {
            case 0:
                for (int i = 0; i < directionOffsets.length; i++) {
                    if (i == menuIndex) {
                        game.drawIcon(13, 20 + directionOffsets[i][0] * 80, 20 + directionOffsets[i][1] * 30, 4 | 16, 0);
                    } else {
                        game.drawIcon(14, 20 + directionOffsets[i][0] * 80, 20 + directionOffsets[i][1] * 30, 4 | 16, 0);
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
                game.drawSoftKeyLeft(2, 204);
                game.drawSoftKeyRight(174, 204);
                break;
            case 1:
                drawHeader3();
                drawBoard();
                textBox.draw();
                game.drawSoftKeyLeft(2, 204);
                game.drawSoftKeyRight(174, 204);
                if (awaitingConfirm) {
                    switch (promptType) {
                        case 0:
                            game.drawDialogBox();
                            game.drawColorText(message, 88, 75, 17, 0x000000);
                            game.drawColorText("确定开始吗？", 88, 90, 17, 0x000000);
                            break;
                        case 1:
                            game.drawPanel(6, 40, 100);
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
                game.drawIcon(14, markerX, markerY, 4 | 16, 0);
                drawSlot(cellIndex, markerX, markerY);
                break;
            case 4:
                // The corner decorations alternate between two images on odd and even ticks. Each
                // corner uses its own anchor and transform 0 to 3.
                int frame = (game.animTick % 2);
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
                                cameraRects[i][2] = (short)RandomUtil.between(10, 20);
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
                                cameraRects[i][2] = (short)RandomUtil.between(10, 20);
                            }
                        }
                        break;
                }
                game.drawIcon(14, markerX, markerY, 4 | 16, 0);
                drawSlot(cellIndex, markerX, markerY);
                if (awaitingConfirm) {
                    game.drawDialogBox();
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
        game.drawIcon(8, 70, 10, 4 | 32, 0);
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
                game.drawIcon(8, x + 3, y + 4, 4 | 16, 0);
                break;
        }
    }
}
