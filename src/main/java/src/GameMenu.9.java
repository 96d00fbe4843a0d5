package src;

import javax.microedition.lcdui.Graphics;

public final class GameMenu {
    GameCanvas game;

    private short[] totals;

    /**
     * A negative ID marks an empty slot, and the sale list skips those.
     */
    byte[][] itemIds; // {道具 ID, 數量}
    /**
     * A negative first value marks an empty slot.
     */
    private short[][] weaponSlots; // {ID << 8 | 等級, ...}
    private short[][] armorSlots; // {ID << 8 | 等級, 詞綴組 << 8 | 詞綴索引}
    byte[] categoryCounts; // {道具數量, 武器數量, 防具數量, ...}

    private int coins = 500;
    byte fontSize = 24;
    byte mode = 1;

    private byte[] flags2 = {1, 1, 1, 1}; // 以位元記錄的旗標，依 flagC 取用

    private String[] bodyPartNames = {"武", "头", "身", "腿", "脚"};

    private String[][] itemNames;
    private short[] costs = {200, 1000, 500, 200, 300, 100, 100, 2000, 3000, 100, 5000, 4000, 200};
    private byte[] damageSteps = {1, 6, 7, 10}; // 主選單各項的圖片編號
    private byte[] frameIds = {1, 69, 70, 71, 72};
    private String[] shopLabels = {"购买", "出售", "离开"};

    String[][] attrNames; // 依物品 ID 索引，[0] 為名稱
    private byte[][] attrSlots = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};

    short[][][] bitmapFrames;
    short[][][] bonusRanges;

    private TextBox textBox;

    String statusText;

    private String[][] missionTexts;

    private byte nextState;
    private byte stage;
    private byte boxY;
    private byte bagIndex;
    private byte[] buffer2;
    private byte equippedIndex;
    private byte[] abilityValues;
    byte actionMode;
    private byte actionStage; // 確認框的階段
    boolean awaitingConfirm; // 是否顯示確認框
    private String message; // 確認框內的文字
    private byte[] buffer3; // 出戰成員的索引
    private byte comboCount;
    private byte actionChoice;
    private byte mode2;
    private byte nextStep;
    private byte resetC;
    byte[] colorIndices = new byte[4];
    byte[] animFrames;
    byte frameIndex;
    byte[] flags;
    String[][] helpLines;
    private byte multiplier; // 出售數量
    private byte menuStep;
    private byte[] currentIds; // 目前物品組的 ID
    private short[] currentCounts; // 目前物品組的數值
    private byte hudX; // 列表捲動位移
    private byte hudY; // 列表游標所在列
    private byte extraA;
    private byte currentSlotId;
    byte cursor;
    private byte cursorRow;

    /**
     * 出售列表，每列為 {物品 ID, 欄位索引, 等級}。
     */
    private byte[][] historyEntries;
    private String[] helpTexts; // 出售列表的顯示名稱
    private byte pageOffset; // 出售列表捲動位移
    private byte armorPrice; // 出售列表游標所在列
    private byte confirmPrice; // 出售數量上限
    private byte buyQty; // 出售畫面的階段：0 選類別、1 選物品
    private byte sellQty; // 出售類別索引
    private String[] shopCategories = {"出售道具", "出售武器", "出售防具"};
    private byte itemFocus; // 主選單游標所在列
    private byte menuPage; // 主選單捲動位移
    byte flagC;
    private short baseHp;
    private short baseMp;

    // 繪製目前物品組的列表
    private void drawItemList() {
        game.drawBox(stage, boxY, 9, 6);
        drawHeader();
        // While stage is 0, only the box and header are drawn and advanceFrame runs. The list
        // appears only once stage is nonzero.
        if (stage == 0)
        {
            advanceFrame();
            return;
        }
        game.drawFrameImage(4, 9, 42);
        game.drawFrameImage(4, 9, 134);
        // 每頁 4 列
        for (int index = 0; index < 4; index++)
        {
            if (index == hudY)
            {
                game.drawCell(13, 30, 50 + index * 20, 20, 0);
            }
            else
            {
                game.drawCell(14, 30, 50 + index * 20, 20, 0);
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
            game.drawCell(8, 114, 55 + index * 20, 20, 0);
            drawDigits(2, currentCounts[index + hudX], 129, 55 + index * 20, 20);
        }
        // While the box is open it covers the list, and the scroll arrows are not drawn.
        if (awaitingConfirm)
        {
            game.drawFrameImage(6, 19, 53);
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
                game.drawRank((byte) 0, 88, 50,
                    Graphics.BOTTOM | Graphics.HCENTER);
            if (currentIds != null && hudX < currentIds.length - 4)
                game.drawRank((byte) 1, 88, 124,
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
        currentIds = itemIdSets[setIndex];
        currentCounts = itemCountSets[setIndex];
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
            game.battleScene.addCount(buffer3[i], costs[currentSlotId]);
            if (colorIndices[buffer3[i]] < game.battleScene.limits[buffer3[i]])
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
            game.switchScene((byte) 2);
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
        game.drawFrameImage(6, 19, 70);

        // The highlight and labels share x = 48 + i * 42, giving 48, 90 and 132 for the three
        // options.
        game.drawFrameImage(20, 48 + cursorRow * 42, 95);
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
    private void handleShopInput()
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
                    || Input.isRepeat(4100, 10))
                {
                    --sellQty;
                    // Category selection wraps: stepping down from 0 goes to 2, and stepping up
                    // from 2 goes to 0.
                    sellQty = (byte) (sellQty < 0 ? shopCategories.length - 1
                        : sellQty);
                }
                else if (Input.isPressed(8448)
                    || Input.isRepeat(8448, 10))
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
                    || Input.isRepeat(4100, 10))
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
                    || Input.isRepeat(8448, 10))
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
        game.drawBox(stage, boxY, 9, 6);
        drawHeader();
        if (stage == 0)
        {
            advanceFrame();
            return;
        }
        switch (buyQty)
        {
            case 0:
                game.drawFrameImage(4, 9, 42);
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
                game.drawRank((byte) 0, 88, 66, Graphics.BOTTOM | Graphics.HCENTER);
                game.drawRank((byte) 1, 88, 111,
                    Graphics.TOP | Graphics.HCENTER);
                break;

            case 1:
                game.drawFrameImage(4, 9, 42);
                game.drawFrameImage(4, 9, 134);

                // 每頁 4 列
                for (int index = 0; index < 4; index++)
                {
                    if (index == armorPrice)
                    {
                        game.drawCell(13, 30, 50 + index * 20, 20, 0);
                    }
                    else
                    {
                        game.drawCell(14, 30, 50 + index * 20, 20, 0);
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
                    game.drawCell(8, 114, 55 + index * 20, 20, 0);
                    // 售價
                    drawDigits(
                        2,
                        priceTable[historyEntries[index + pageOffset][0]],
                        129, 55 + index * 20, 20);
                }
                if (awaitingConfirm)
                {
                    game.drawFrameImage(6, 19, 53);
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
                        game.drawRank((byte) 0, 88, 50,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    if ((historyEntries != null)
                        && (pageOffset < historyEntries.length - 4))
                        game.drawRank((byte) 1, 88, 124,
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
                        BattleState battle = game.battleScene;
                        // The checks run in this order. A blocked escape wins over everything.
                        // canRunAway ends the battle without touching unit state. fleeable resets
                        // unit state first.
                        if (battle.isEscapeBlocked())
                        {
                            battle.game.itemScene.showMessage("无法逃走。");
                        }
                        else if (battle.canRunAway)
                        {
                            Input.clearKeys();
                            battle.escapeFlag = false;
                            battle.game.awaitingConfirm = false;
                            battle.escapeFlag2 = false;
                            battle.endBattle();
                        }
                        else if (battle.fleeable)
                        {
                            Input.clearKeys();
                            battle.escapeFlag = false;
                            battle.game.awaitingConfirm = false;
                            battle.escapeFlag2 = false;
                            // 清除出戰成員的戰鬥狀態並寫回隊伍
                            for (int i = 0; i < battle.units.length; i++)
                            {
                                if (battle.slots[i] > -1)
                                {
                                    battle.units[i].actionState = 0;
                                    battle.units[i].attackBuff[1] = 0;
                                    battle.units[i].defenseBuff[1] = 0;
                                    battle.units[i].speedBuff[1] = 0;
                                    battle.units[i].hitBuff[1] = 0;
                                    battle.units[i].evadeBuff[1] = 0;
                                    battle.units[i].poisonTurns[1] = 0;
                                    // A unit at 0 hp is put back to 1 before its status is copied
                                    // to its party entry, so no member leaves the battle at 0 hp.
                                    if (battle.units[i].hp == 0)
                                    {
                                        battle.units[i].hpValues[0] = 1;
                                        battle.units[i].updateHp(1);
                                    }
                                    // Copying back happens before endBattle, so the party entries
                                    // hold the cleared buffs and hp when the battle ends.
                                    battle.parties[battle.slots[i]].copyStatus(battle.units[i]);
                                    battle.parties[battle.slots[i]].setHp(battle.units[i].hp);
                                }
                            }
                            battle.enemies[battle.targetIndex].cooldown = 30;
                            battle.endBattle();
                        }
                        else
                        {
                            battle.game.itemScene.showMessage("此战无法逃走。");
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
                    for (byte i = 0; i < game.battleScene.units.length; i++)
                    {
                        if (game.battleScene.slots[i] > -1)
                        {
                            low++;
                        }
                    }
                    buffer3 = new byte[low];
                    low = 0;
                    for (byte i = 0; i < game.battleScene.units.length; i++)
                    {
                        if (game.battleScene.slots[i] > -1)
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
                game.switchScene((byte) 3);
            }
        }
    }

    // 繪製戰鬥中主選單
    private void drawMenuList()
    {
        game.drawBox(stage, boxY, 9, 6);
        drawHeader();
        if (stage == 0)
        {
            advanceFrame();
            return;
        }
        game.drawFrameImage(4, 9, 42);
        for (int index = 0; index < 4; index++)
        {
            // The cursor image is drawn before the entry and 3 px higher, so the entry sits on top
            // of it.
            if (index == itemFocus)
            {
                // 游標底圖
                game.drawFrameImage(5, 88, 52 + index * 18 - 3);
            }
            game.drawCell(damageSteps[index + menuPage], 88, 52 + index * 18,
                Graphics.HCENTER | Graphics.TOP, 0);
        }

        game.drawLeftButton();
        game.drawRightButton();
        if (awaitingConfirm)
        {
            game.drawBoard();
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

}
