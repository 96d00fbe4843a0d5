package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Menu-side state: keeps config, tables and coins in numbered blocks through game.loadBlock and
 * game.saveBlock, draws digit glyphs, and queues entries in enemyGroups, levelDamage and
 * pendingDeltaEntries that applyPending passes on to addItem, addEquip and addBagItem.
 */
public final class GameMenu {
    GameCanvas game;

    byte phase;

    byte fontSize = 24;
    byte mode = 1;
    /**
     * Its length fixes how many bytes loadConfig reads from block 7 after the two mode bytes.
     */
    private byte[] flags2 = {1, 1, 1, 1};

    final String[] challengeNames = {"\u521d\u7ea7\u6311\u6218", "\u4e2d\u7ea7\u6311\u6218",
            "\u9ad8\u7ea7\u6311\u6218", "\u7a76\u7ea7\u6311\u6218"};
    private byte[] damageSteps = {1, 6, 7, 10};
    /**
     * addScore keeps this between 0 and 99,999,999. It is stored as one int in block 9.
     */
    private int coins = 500;
    String[][] attrNames;

    private boolean bagFullFlag;


    private boolean equipFull;

    private boolean armorBagFullFlag;
    private byte[] abilityValues;
    private byte actionStage;
    private byte cursorX;
    private byte cursorY;


    private byte[] buffer3;

    private String[] encodedEntries;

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
    byte[][] enemyGroups;
    short[][] levelDamage;
    short[][] pendingDeltaEntries;


    private byte[] currentIds;

    byte itemBuyCount;



    byte cursorX2;

    byte flagC;


    /**
     * Reads block 7 in a fixed order: mode, battle mode, the flags2 bytes, then per hero an id
     * byte, three shorts for base hp, attack and defence, a rank byte, the growth shorts and the
     * ranks bytes. Nothing in the data marks field boundaries, so the writer must use the same
     * order and array sizes.
     */
    public final void loadConfig() {
        byte[] bytes = game.loadBlock(7);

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

            for (int i = 0; i < game.battleScene.unitIndex.length; i++) {
                dataOutputStream.writeByte(game.battleScene.unitIndex[i]);
            }

            for (int i = 0; i < game.battleScene.expTable.length; i++) {
                dataOutputStream.writeInt(game.battleScene.expTable[i]);
            }

            for (int i = 0; i < game.battleScene.goldValues.length; i++) {
                dataOutputStream.writeShort(game.battleScene.goldValues[i]);
            }
            for (int i = 0; i < game.battleScene.unlockFlags.length; i++) {
                dataOutputStream.writeByte(game.battleScene.unlockFlags[i]);
            }

            for (int i = 0; i < game.battleScene.heroes.length; i++) {
                for (int j = 0; j < game.battleScene.heroes[i].skills.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].skills[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].skillLevels.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].skillLevels[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].equipIds.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].equipIds[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].equipLevels.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].equipLevels[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsA.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsA[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsB.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsB[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsC.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsC[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsD.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsD[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsE.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsE[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsF.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsF[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsG.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsG[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsH.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsH[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsI.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsI[j]);
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsJ.length; j++) {
                    dataOutputStream.writeShort(game.battleScene.heroes[i].statsJ[j]);
                }
            }
            // DataOutputStream writes straight through to the byte array, so taking the bytes
            // before close loses nothing.
            game.saveBlock(byteOutputStream.toByteArray(), 8);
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
        byte[] bytes = game.loadBlock(8);

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(bytes);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);

        try {
            for (int i = 0; i < game.battleScene.unitIndex.length; i++) {
                game.battleScene.unitIndex[i] = dataInputStream.readByte();
            }

            for (int i = 0; i < game.battleScene.expTable.length; i++) {
                game.battleScene.expTable[i] = dataInputStream.readInt();
            }

            for (int i = 0; i < game.battleScene.goldValues.length; i++) {
                game.battleScene.goldValues[i] = dataInputStream.readShort();
            }
            for (int i = 0; i < game.battleScene.unlockFlags.length; i++) {
                game.battleScene.unlockFlags[i] = dataInputStream.readByte();
            }

            for (int i = 0; i < game.battleScene.heroes.length; i++) {
                for (int j = 0; j < game.battleScene.heroes[i].skills.length; j++) {
                    game.battleScene.heroes[i].skills[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].skillLevels.length; j++) {
                    game.battleScene.heroes[i].skillLevels[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].equipIds.length; j++) {
                    game.battleScene.heroes[i].equipIds[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].equipLevels.length; j++) {
                    game.battleScene.heroes[i].equipLevels[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsA.length; j++) {
                    game.battleScene.heroes[i].statsA[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsB.length; j++) {
                    game.battleScene.heroes[i].statsB[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsC.length; j++) {
                    game.battleScene.heroes[i].statsC[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsD.length; j++) {
                    game.battleScene.heroes[i].statsD[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsE.length; j++) {
                    game.battleScene.heroes[i].statsE[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsF.length; j++) {
                    game.battleScene.heroes[i].statsF[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsG.length; j++) {
                    game.battleScene.heroes[i].statsG[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsH.length; j++) {
                    game.battleScene.heroes[i].statsH[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsI.length; j++) {
                    game.battleScene.heroes[i].statsI[j] = dataInputStream.readShort();
                }
                for (int j = 0; j < game.battleScene.heroes[i].statsJ.length; j++) {
                    game.battleScene.heroes[i].statsJ[j] = dataInputStream.readShort();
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

            game.saveBlock(byteOutputStream.toByteArray(), 9);
            dataOutputStream.close();
            byteOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadScore() {
        byte[] bytes = game.loadBlock(9);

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
            game.drawGlyph(d + index, x, y, anchor, 0);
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
            game.drawGlyph(delta + charIndex, x, y, anchor, 0);
            x += spacing;
        }

        game.drawGlyph(delta + 10, x, y, anchor, 0);
        x += spacing;

        String text2 = Integer.toString(num2);
        for (int i = 0; i < text2.length(); i++) {
            int charIndex = Integer.parseInt(text2.charAt(i) + "");
            game.drawGlyph(delta + charIndex, x, y, anchor, 0);
            x += spacing;
        }
    }

    public final void drawRank(int i, int j, int x, int y) {
        // A negative i skips the overlay glyph.
        if (i > -1) game.drawGlyph(99 + i, x, y, 20, 0);
        game.drawTile(11 + j, x, y);
        // The value is drawn right-aligned through drawDigits, so its digits end 40 units right of
        // x.
        drawDigits(1, game.battleScene.unitIndex[j], x + 40, y + 27, 40);
    }

    public final void drawSprite(int index, int x, int y, int anchor) {
        game.drawGlyph(88 + index, x, y, anchor, 0);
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
            this.colorIndices[i] = game.battleScene.unitIndex[i];
            for (int j = 0; j < hpValues[i].length; j++) {
                this.hpValues[i][j] = game.battleScene.heroes[i].skills[j];
                this.hoverTiles[i][j] = game.battleScene.heroes[i].skillLevels[j];
                this.dodgeValues[i][j] = game.battleScene.heroes[i].equipIds[j];
                this.defenseValues[i][j] = game.battleScene.heroes[i].equipLevels[j];
                this.physAttackValues[i][j] = game.battleScene.heroes[i].statsA[j];
                this.altTiles[i][j] = game.battleScene.heroes[i].statsB[j];
                this.critValues[i][j] = game.battleScene.heroes[i].statsC[j];
            }
        }
    }


}
