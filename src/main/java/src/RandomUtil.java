package src;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Random numbers, and the loaders of images and data files. Each loader reads a big-endian file
 * from the jar into the static fields named after it; the caller copies them out and then calls
 * the matching clear method.
 */
final class RandomUtil {

    private static final Random RANDOM = new Random();

    // Clip tables (loadClipData).
    static short[][] clips;
    static short[][][] frames;
    static byte[][][] layers;
    // Text tables (loadInfoData) and byte tables (loadNpc).
    static String[][] infoTexts;
    static byte[][] byteTable;
    // Equipment roll tables (loadEquipData).
    static short[][][] equipTable;
    // Map data (loadMapData).
    static short[] mapHeader;
    static byte[] mapLayers;
    static short[][] mapTiles;
    static byte[][] mapFlips;
    static short[][] mapObjects;
    static byte[] mapBlocks;
    // Enemy data of a map (loadEnemyData).
    static byte[] enemyTypes;
    static short[][] enemyPositions;
    static short[][] enemyParams;
    static byte[][] enemyGroups;
    static byte[] enemyFlags;
    // Battle data.
    static short[][][] roleFrames;
    static byte[][][] roleAnims;
    static short[][] levelTable;
    static short[][] roleBase;
    static byte[][][] skillTable;

    private RandomUtil() {
    }

    /**
     * A number from 0 to n - 1.
     */
    static int random(int n) {
        return n > 0 ? RANDOM.nextInt(n) : 0;
    }

    /**
     * A number from low to high - 1.
     */
    static int random(int low, int high) {
        return low + random(high - low);
    }

    /**
     * A number from -n to n.
     */
    static byte nextByte(byte n) {
        return (byte) random(-n, n + 1);
    }

    /**
     * The image, or null when the jar has none of that name.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts the clips {image, x, y, width, height} out of the images.
     */
    static Image[] cutImages(Image[] images, short[][] clips) {
        Image[] cut = new Image[clips.length];
        for (int i = 0; i < clips.length; i++) {
            short[] clip = clips[i];
            cut[i] = Image.createImage(images[clip[0]], clip[1], clip[2], clip[3], clip[4], 0);
        }
        return cut;
    }

    private static DataInputStream open(String path) {
        InputStream in = RandomUtil.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    /**
     * short n, then n rows of (byte length, that many shorts).
     */
    private static short[][] readShortRows(DataInputStream in) throws Exception {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[in.readByte()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    /**
     * short n, then n rows of (byte length, that many bytes).
     */
    private static byte[][] readByteRows(DataInputStream in) throws Exception {
        byte[][] rows = new byte[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new byte[in.readByte()];
            in.readFully(rows[i]);
        }
        return rows;
    }

    /**
     * A clip file: clips as short rows {image, x, y, width, height}; frames as short n, then n
     * times (byte parts, parts times 4 shorts {image, transform, dx, dy}); layers as short n,
     * then n times (byte steps, steps times 2 bytes {frame, ticks}).
     */
    static void loadClipData(String path) {
        try {
            DataInputStream in = open(path);
            clips = readShortRows(in);
            frames = new short[in.readShort()][][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[in.readByte()][4];
                for (int j = 0; j < frames[i].length; j++) {
                    for (int k = 0; k < 4; k++) {
                        frames[i][j][k] = in.readShort();
                    }
                }
            }
            layers = new byte[in.readShort()][][];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new byte[in.readByte()][2];
                for (int j = 0; j < layers[i].length; j++) {
                    in.readFully(layers[i][j]);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearClipData() {
        clips = null;
        frames = null;
        layers = null;
    }

    /**
     * A text file: short n, then n rows of (byte columns, that many UTF strings).
     */
    static void loadInfoData(String path) {
        try {
            DataInputStream in = open(path);
            infoTexts = new String[in.readShort()][];
            for (int i = 0; i < infoTexts.length; i++) {
                infoTexts[i] = new String[in.readByte()];
                for (int j = 0; j < infoTexts[i].length; j++) {
                    infoTexts[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearInfoData() {
        infoTexts = null;
    }

    /**
     * A byte table: byte rows as in readByteRows.
     */
    static void loadNpc(String path) {
        try {
            DataInputStream in = open(path);
            byteTable = readByteRows(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void releaseData() {
        byteTable = null;
    }

    /**
     * Equipment value ranges: short n groups, each as short rows, one row per value with a
     * {low, high} pair per grade.
     */
    static void loadEquipData(String path) {
        try {
            DataInputStream in = open(path);
            equipTable = new short[in.readShort()][][];
            for (int g = 0; g < equipTable.length; g++) {
                equipTable[g] = readShortRows(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearEquipData() {
        equipTable = null;
    }

    /**
     * A map: byte H then H shorts {columns, rows, tile size}; byte n then n bytes of settings
     * {tileset, weather type, arrival script}; byte L then L layers of columns * rows shorts
     * (tile, -1 none) and L layers of as many bytes (transform 0-7); columns * rows bytes (0
     * walkable); the object rows as short rows.
     */
    static void loadMapData(String path) {
        try {
            DataInputStream in = open(path);
            mapHeader = new short[in.readByte()];
            for (int i = 0; i < mapHeader.length; i++) {
                mapHeader[i] = in.readShort();
            }
            mapLayers = new byte[in.readByte()];
            in.readFully(mapLayers);
            int cells = mapHeader[0] * mapHeader[1];
            mapTiles = new short[in.readByte()][cells];
            mapFlips = new byte[mapTiles.length][cells];
            for (int l = 0; l < mapTiles.length; l++) {
                for (int i = 0; i < cells; i++) {
                    mapTiles[l][i] = in.readShort();
                }
            }
            for (int l = 0; l < mapFlips.length; l++) {
                in.readFully(mapFlips[l]);
            }
            mapBlocks = new byte[cells];
            in.readFully(mapBlocks);
            mapObjects = readShortRows(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearMapData() {
        mapHeader = null;
        mapLayers = null;
        mapTiles = null;
        mapFlips = null;
        mapObjects = null;
        mapBlocks = null;
    }

    /**
     * The enemies of a map: byte T then T species; the groups as byte rows (species per battle
     * slot); a flag byte per group; the group parameters as short rows {lowest level, highest
     * level, steps between encounters}; the roaming areas as short rows {x, y, width, height}. A
     * map without the file has no enemies.
     */
    static void loadEnemyData(String path) {
        enemyTypes = new byte[0];
        enemyGroups = new byte[0][];
        enemyFlags = new byte[0];
        enemyParams = new short[0][];
        enemyPositions = new short[0][];
        DataInputStream in = open(path);
        if (in == null) {
            return;
        }
        try {
            enemyTypes = new byte[in.readByte()];
            in.readFully(enemyTypes);
            enemyGroups = readByteRows(in);
            enemyFlags = new byte[enemyGroups.length];
            in.readFully(enemyFlags);
            enemyParams = readShortRows(in);
            enemyPositions = readShortRows(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearEnemyData() {
        enemyTypes = null;
        enemyPositions = null;
        enemyParams = null;
        enemyGroups = null;
        enemyFlags = null;
    }

    /**
     * The poses and animations every role shares, as a clip file without clips: frames of parts
     * {pose image, transform, dx, dy} and animations of steps {frame, ticks}, by action: 0 stand,
     * 1 walk, 2 attack, 3 hurt, 4 down, 5 special, then the story poses.
     */
    static void loadRoleData(String path) {
        loadClipData(path);
        roleFrames = frames;
        roleAnims = layers;
        clearClipData();
    }

    static void clearRoleData() {
        roleFrames = null;
        roleAnims = null;
    }

    /**
     * Short rows: row 0 the experience each level needs to reach the next, row 1 + h the gains of
     * hero h per level {hp, mp, attack, magic attack, critical, defense, dodge}.
     */
    static void loadLevelData(String path) {
        try {
            DataInputStream in = open(path);
            levelTable = readShortRows(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearLevelData() {
        levelTable = null;
    }

    /**
     * The species, short rows {icon, hp, mp, attack, defense, speed, exp, gold, boss, ...}: the
     * heroes are species 0 to 3, the monsters follow.
     */
    static void loadRoleBase(String path) {
        try {
            DataInputStream in = open(path);
            roleBase = readShortRows(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearRoleBase() {
        roleBase = null;
    }

    /**
     * byte n, then for each of the n heroes its skills as byte rows {level learned, mp cost,
     * power in tenths of the magic attack}.
     */
    static void loadSkillData(String path) {
        try {
            DataInputStream in = open(path);
            skillTable = new byte[in.readByte()][][];
            for (int h = 0; h < skillTable.length; h++) {
                skillTable[h] = readByteRows(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void clearSkillData() {
        skillTable = null;
    }
}
