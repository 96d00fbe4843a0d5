package src;

public final class GameMenu {
    GameCanvas game;
    private short[] totals;
    byte[][] itemIds;
    private short[][] dataRows;
    byte phase;
    private int coins = 500;
    byte fontSize = 24;
    byte mode = 1;
    private byte[] dropWeights = {20, 30, 40, 50};
    private byte[] damageSteps = {1, 6, 7, 10};
    private byte[] indexTableB = {1, 6, 75, 76, 77, 78, 79};
    private byte[] confirmIcons = {82, 83};
    short[][][] bitmapFrames;
    short[][][] bonusRanges;
    private byte nextState;
    private byte[] extraBytes;
    private byte slotIndex;
    private byte[] buffer2;
    byte actionMode;
    private byte actionStage;
    boolean awaitingConfirm;
    private String message;
    private byte confirmIndex;
    private byte extraB;
    private byte[] buffer3;
    private byte focusIndex = 1;
    byte useResult;
    private String[] enemyNames;
    private byte multiplier;
    private short[][] pageItems;
    private byte ammo;
    private byte[] currentIds;
    private short[] currentCounts;
    private byte hudX;
    private byte hudY;
    private byte extraA;
    private boolean bossAlive;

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
                    drop = ((this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxHp[0] * 30) / 100) + 50;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addHp(drop);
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
                    drop = ((this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxHp[0] * 60) / 100) + 50;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addHp(drop);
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
                    drop = this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxHp[0];
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addHp(drop);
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
                    drop = ((this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxMp[0] * 30) / 100) + 50;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addMp(drop);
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
                    if (this.game.battleScene.members[this.buffer3[this.confirmIndex]].hp[0] < 1) {
                        logText = "角色已死亡，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    if (this.game.battleScene.isMemberMpFull(this.buffer3[this.confirmIndex])) {
                        logText = "法力已满，";
                        this.useResult = (byte) 1;
                        break;
                    }
                    drop = ((this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxMp[0] * 60) / 100) + 50;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addMp(drop);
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
                    drop = this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxMp[0];
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addMp(drop);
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
                    drop = (this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxHp[0] * 20) / 100;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addHp(drop);
                    drop = (this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxMp[0] * 20) / 100;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addMp(drop);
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
                    drop = (this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxHp[0] * 50) / 100;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addHp(drop);
                    drop = (this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxMp[0] * 50) / 100;
                    this.game.battleScene.members[this.buffer3[this.confirmIndex]].addMp(drop);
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
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].setAction((byte) 0, (byte) 0, (byte) 0, 0);
                        this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].actionTimer = 10;
                        this.game.battleScene.activateSlot(this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].slot);
                        if (this.game.battleScene.fighters[this.buffer3[this.confirmIndex]].side == 0) {
                            this.game.battleScene.currentFighter = this.game.battleScene.fighters[this.buffer3[this.confirmIndex]];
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
                    this.useResult = (byte) 2;
                    break;
                }
            case 10:
                if (this.actionMode != (byte) 3) {
                    // An exit point of -1 or lower means the area has none, and the item is
                    // refused.
                    if (this.game.mapScene.exitPoints[this.game.mapScene.areaIndex] <= -1) {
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
        this.game.drawPanel(14, 40, 80, 20, 0);
        drawIcon((int) itemId, 40, 80);
        // The quantity is drawn as two digits, matching the 1..99 range set in moveCursor.
        drawDigits(2, this.multiplier, 130, 85, 17);
        this.game.drawArrow(0, 130, 83, 33);
        this.game.drawArrow(1, 130, 95, 17);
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

    private void handleShopInput() {
        if (KeyInput.isPressed(327712)) {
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
        } else if (KeyInput.isPressed(4100) || KeyInput.isRepeated(4100, 10)) {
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
        } else if (KeyInput.isPressed(8448) || KeyInput.isRepeated(8448, 10)) {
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
        } else if (!KeyInput.isPressed(131072)) {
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
}
