package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Draws the item/equipment menu and the system command menu, and saves or loads game state as
 * numbered records through game.storeSave and game.saveManager.
 */
public final class GameMenu {
    private byte iconY = 24;
    byte fontSize = 24;
    byte mode = 1;
    private byte[] flags2 = new byte[]{1, 1, 1, 1};
    private byte[] damageSteps = new byte[]{1, 6, 7, 10};
    private byte[] frameIds = new byte[]{1, 69, 70, 71, 72};
    private byte[] indexTableB = new byte[]{1, (byte)6, (byte)75, (byte)76, (byte)77, (byte)78, (byte)79};
    private byte[] confirmIcons = new byte[]{82, 83};
    private byte[] effectIds = new byte[]{86, 84, 85};
    private String[] useDropLabels = new String[]{"使用", "丢弃"};
    private String[] equipDropLabels = new String[]{"装备", "丢弃"};
    String statusText;
    byte extra = (byte)0;
    private byte[] candidates;
    private byte[] header;
    byte[] buffer = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    private byte stage;
    private byte boxY;
    private byte bootsLevel;
    private byte frame;
    private byte[] abilityValues;
    private byte activeSlot;
    private byte overflowSlot;
    private byte charIndex;
    private byte slotIndex;
    private byte bagIndex;
    private byte kindB;
    private byte reserveP;
    private byte confirmFlag;
    private byte spareR;
    private byte[] buffer2;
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
    private byte equippedIndex;
    private String[] enemyNames;
    GameCanvas game;
    private short[] totals;
    /**
     * One row per bag slot. Byte 0 is an item id, and any negative value marks the slot empty. On
     * load, byte 1 is added to totals for that id.
     */
    byte[][] itemIds;
    /**
     * One row per slot. A negative first short marks the slot empty, and its high byte is the icon
     * id drawn in the grid.
     */
    private short[][] weaponSlots;
    private short[][] armorSlots;
    byte phase;
    byte[] categoryCounts;
    private TextBox textBox;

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
        this.game.drawPanel(this.stage, this.boxY, 9, 6);
        this.drawHeader();
        // Stage 0 is the opening animation. Nothing else is drawn until advanceFrame moves stage
        // to 1.
        if (this.stage == 0) {
            this.advanceFrame();
        } else {
            int index = 0;
            for(int tab = 0; tab < this.effectIds.length; ++tab) {
                // Tabs are 31 px apart starting at x 21. Each tab's icon is drawn 15 px to the
                // right of its frame.
                this.game.drawSpriteId(this.activeTab == tab ? 73 : 74, 21 + tab * 31, 28, 20, 0);
                this.game.drawSpriteId(this.effectIds[tab], 21 + tab * 31 + 15, 36, 3, 0);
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
                            this.game.drawSpriteId(13, 42 + this.cursorX % 4 * 25, 55 + this.cursorX / 4 * 25, 20, 0);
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
                                this.game.drawMark(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        // fullKind is the index of the highlighted option within
                                        // costList.
                                        this.game.drawMark(20, this.baseX + this.fullKind * this.screenY, 80);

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
                                            this.drawRank(0, this.game.battleScene.party[this.buffer3[this.confirmIndex]], 39, 74);
                                            this.drawSprite(this.game.battleScene.party[this.buffer3[this.confirmIndex]], 104, 74, 20);
                                            this.game.drawButtonIcon(2, 35, 88, 10);
                                            this.game.drawButtonIcon(3, 84, 88, 6);
                                            this.game.battleScene.drawBar(16748932, 104, 87, this.game.battleScene.roster[this.buffer3[this.confirmIndex]].hp[0], this.game.battleScene.roster[this.buffer3[this.confirmIndex]].maxHp[0]);
                                            this.game.battleScene.drawBar(7320815, 104, 95, this.game.battleScene.roster[this.buffer3[this.confirmIndex]].mp[0], this.game.battleScene.roster[this.buffer3[this.confirmIndex]].maxMp[0]);
                                        } else {
                                            this.drawRank(0, this.buffer3[this.confirmIndex], 39, 74);
                                            this.drawSprite(this.buffer3[this.confirmIndex], 104, 74, 20);
                                            this.game.drawButtonIcon(2, 35, 88, 10);
                                            this.game.drawButtonIcon(3, 84, 88, 6);
                                            this.game.battleScene.drawBar(16748932, 104, 87, this.game.battleScene.members[this.buffer3[this.confirmIndex]].hp[0], this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxHp[0]);
                                            this.game.battleScene.drawBar(7320815, 104, 95, this.game.battleScene.members[this.buffer3[this.confirmIndex]].mp[0], this.game.battleScene.members[this.buffer3[this.confirmIndex]].maxMp[0]);
                                        }
                                        break;
                                    case 6:
                                        this.game.drawStringList(this.enemyNames, 88, 65, 17, 0, this.enemyNames.length);
                                }
                            } else {
                                this.game.drawButtonIcon(0, 88, 55, 33);
                                this.game.drawButtonIcon(1, 88, 122, 17);
                                this.game.drawButtonIcon(2, 42, 88, 10);
                                this.game.drawButtonIcon(3, 142, 88, 6);
                            }
                            break;
                        case 1:
                            this.drawGrid();
                            this.game.drawSpriteId(13, 42 + this.cursorX % 4 * 25, 55 + this.cursorX / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[1], this.iconY, 105, 132, 36);

                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    // The high byte of the first entry holds the icon id
                                    this.drawIconPlain((byte)(this.weaponSlots[(row + this.cursorY << 2) + column][0] >> 8), 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawMark(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        this.game.drawMark(20, this.baseX + this.fullKind * this.screenY, 80);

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
                                this.game.drawButtonIcon(0, 88, 55, 33);
                                this.game.drawButtonIcon(1, 88, 122, 17);
                                this.game.drawButtonIcon(2, 42, 88, 10);
                                this.game.drawButtonIcon(3, 142, 88, 6);
                            }
                            break;
                        case 2:
                            this.drawGrid();
                            this.game.drawSpriteId(13, 42 + this.cursorX % 4 * 25, 55 + this.cursorX / 4 * 25, 20, 0);
                            this.drawNumberPair(2, this.categoryCounts[2], this.iconY, 105, 132, 36);

                            for(int row = 0; row < 3; ++row) {
                                for(int column = 0; column < 4; ++column) {
                                    // The high byte of the first short is the icon id, the same as
                                    // for weapon slots.
                                    this.drawIconSmall((byte)(this.armorSlots[(row + this.cursorY << 2) + column][0] >> 8 & 255), 42 + column * 25, 55 + row * 25);
                                }
                            }

                            if (this.awaitingConfirm) {
                                this.game.drawMark(6, 19, 53);
                                switch(this.actionStage) {
                                    default:
                                        break;
                                    case 0:
                                        this.game.drawMark(20, this.baseX + this.fullKind * this.screenY, 80);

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
                                this.game.drawButtonIcon(0, 88, 55, 33);
                                this.game.drawButtonIcon(1, 88, 122, 17);
                                this.game.drawButtonIcon(2, 42, 88, 10);
                                this.game.drawButtonIcon(3, 142, 88, 6);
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
                this.game.drawSpriteId(14, 42 + column * 25, 55 + row * 25, 20, 0);
            }
        }

        this.game.drawMark(4, 9, 134);
    }

    private void drawHeader2() {
        for(int slot = 0; slot < 6; ++slot) {
            this.game.drawSpriteId(14, 30 + slot * 20, 24, 20, 0);
        }

        this.game.drawButtonIcon(2, 20, 34, 10);
        this.game.drawButtonIcon(3, 156, 34, 6);
    }

    /**
     * Draws the system menu. counterC picks the screen: 0 is the command list, 1 is the about page
     * and 2 is the help page. The panel animation runs first, as on the bag screen.
     */
    private void drawMenuState() {
        this.game.drawPanel(this.stage, this.boxY, 9, 6);
        this.drawHeader();
        if (this.stage == 0) {
            this.advanceFrame();
        } else {
            switch(this.counterC) {
                case 0:
                    this.game.drawMark(4, 9, 42);

                    for(int line = 0; line < 5; ++line) {
                        if (line == this.commandIndex) {
                            this.game.drawMark(5, 88, 52 + line * 18 - 3);
                        }

                        // frameIds holds five entries, so line + commandPage must stay below 5.
                        this.game.drawSpriteId(this.frameIds[line + this.commandPage], 88, 52 + line * 18, 17, 0);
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
        if (++bootsLevel == this.game.animTable[stage][boxY][1]) {
            bootsLevel = 0;
            ++boxY;
            if (boxY == this.game.animTable[stage].length) {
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
                if (this.game.battleScene.party[1] == member) {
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
        this.game.recordStore.open();
        // The store holds ten records; create them when they are missing
        if (this.game.recordStore.size() != 10) {
            // Seed records are a single zero byte. Later storeSave calls write over them.
            byte[] empty = new byte[]{0};

            for(int record = 0; record < 10; ++record) {
                this.game.recordStore.addRecord(empty);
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

            this.game.storeSave(bytes.toByteArray(), 1);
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
        this.game.statusBar.refresh();
        this.game.recordStore.close();
    }

    /**
     * Saves only the score, then refreshes the status bar.
     */
    public final void saveTail() {
        this.game.recordStore.open();
        this.saveScore();
        this.game.statusBar.refresh();
        this.game.recordStore.close();
    }

    /**
     * Opens and closes the store around a status bar refresh without writing any record.
     */
    public final void flushEmpty() {
        this.game.recordStore.open();
        this.game.statusBar.refresh();
        this.game.recordStore.close();
    }

    /**
     * Saves only the weapon slots, which are record 2.
     */
    public final void saveEntries() {
        this.game.recordStore.open();
        this.writeEntries();
        this.game.statusBar.refresh();
        this.game.recordStore.close();
    }

    /**
     * Reads record 1 into itemIds. totals and categoryCounts[0] are added to, not reset, so they
     * must be zeroed before this runs. If the record is short, it throws and prints. Rows read
     * before the failure keep their new values, and the rest keep their old ones.
     */
    public final void loadRecords() {
        byte[] data = this.game.saveManager(1);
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

            this.game.storeSave(bytes.toByteArray(), 2);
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
        byte[] data = this.game.saveManager(2);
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

            this.game.storeSave(bytes.toByteArray(), 3);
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
        byte[] data = this.game.saveManager(3);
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
            this.game.storeSave(bytes.toByteArray(), 4);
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
        byte[] data = this.game.saveManager(4);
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

            for(int index = 0; index < this.game.mapScene.timers.length; ++index) {
                out.writeInt(this.game.mapScene.timers[index]);
            }

            for(int index = 0; index < this.game.mapScene.levels.length; ++index) {
                out.writeByte(this.game.mapScene.levels[index]);
            }

            this.game.storeSave(bytes.toByteArray(), 5);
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
        byte[] data = this.game.saveManager(5);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.game.mapScene.mapId = in.readByte();
            this.game.mapScene.stepCount = in.readShort();
            int i = 0;

            for(int index = 0; index < this.game.mapScene.counters.length; ++index) {
                this.game.mapScene.counters[index] = in.readShort();
            }

            for(int index = 0; index < this.game.mapScene.timers.length; ++index) {
                this.game.mapScene.timers[index] = in.readInt();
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
            out.writeByte(this.game.battleScene.party[1]);
            int i = 0;
            int j = 0;
            int k = 0;

            for(int table = 0; table < this.game.battleScene.growth.length; ++table) {
                for(int row = 0; row < this.game.battleScene.growth[table].length; ++row) {
                    out.writeShort(this.game.battleScene.growth[table][row]);
                }
            }

            for(int table = 0; table < this.game.battleScene.growthTables.length; ++table) {
                for(int row = 0; row < this.game.battleScene.growthTables[table].length; ++row) {
                    for(int column = 0; column < this.game.battleScene.growthTables[table][row].length; ++column) {
                        out.writeShort(this.game.battleScene.growthTables[table][row][column]);
                    }
                }
            }

            this.game.storeSave(bytes.toByteArray(), 6);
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
        byte[] data = this.game.saveManager(6);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        try {
            this.game.battleScene.unlockMask = in.readByte();
            this.game.battleScene.party[1] = in.readByte();
            int i = 0;
            int j = 0;
            int k = 0;

            for(int table = 0; table < this.game.battleScene.growth.length; ++table) {
                for(int row = 0; row < this.game.battleScene.growth[table].length; ++row) {
                    this.game.battleScene.growth[table][row] = in.readShort();
                }
            }

            for(int table = 0; table < this.game.battleScene.growthTables.length; ++table) {
                for(int row = 0; row < this.game.battleScene.growthTables[table].length; ++row) {
                    for(int column = 0; column < this.game.battleScene.growthTables[table][row].length; ++column) {
                        this.game.battleScene.growthTables[table][row][column] = in.readShort();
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
            out.writeByte(this.game.battleScene.defenseValues);
            int i = 0;
            int j = 0;
            int k = 0;

            for(int index = 0; index < this.flags2.length; ++index) {
                out.writeByte(this.flags2[index]);
            }

            for(int member = 0; member < this.game.battleScene.members.length; ++member) {
                out.writeByte(this.game.battleScene.members[member].kind);
                out.writeShort(this.game.battleScene.members[member].valueA);
                out.writeShort(this.game.battleScene.members[member].valueB);
                out.writeShort(this.game.battleScene.members[member].valueC);
                out.writeByte(this.game.battleScene.members[member].flagsByte);

                for(int row = 0; row < this.game.battleScene.members[member].tables.length; ++row) {
                    for(int column = 0; column < this.game.battleScene.members[member].tables[row].length; ++column) {
                        out.writeShort(this.game.battleScene.members[member].tables[row][column]);
                    }
                }

                for(int row = 0; row < this.game.battleScene.members[member].statBytes.length; ++row) {
                    for(int column = 0; column < this.game.battleScene.members[member].statBytes[row].length; ++column) {
                        out.writeByte(this.game.battleScene.members[member].statBytes[row][column]);
                    }
                }
            }

            this.game.storeSave(bytes.toByteArray(), 7);
            out.close();
            bytes.close();
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
        }

    }
}
