package src;

import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: its tables that last for the whole game, the data of the current map, drawing it in
 * exploration (mode 2) and as a battle area (mode 3), weather, the mini-map and the map logic
 * (portals, warps, scripts and encounters).
 */
final class MapScene {

    GameCanvas canvas;

    // Where the party is, and the lasting state.
    byte mapId;
    byte nextMapId;
    byte entryPortal;
    byte spawnIndex = -1;
    /**
     * The places of the travel map 46: {map, portal, -, -, tile x, tile y, -, monster level}.
     * Walking onto one enters that map at that portal.
     */
    short[][] spawnTable = {{0, 1, 0, 0, 2, 6, 0, -1}, {1, 1, 0, 0, 8, 6, 0, 3}};
    boolean scriptRunning;
    int[] stateFlags = new int[47];
    /**
     * Bit n of eventFlags[map] is set once event n of that map is done.
     */
    int[] eventFlags = new int[47];
    byte[] mapMusic = new byte[47];
    /**
     * The place of map 46 that item 10 takes the party to from each map, -1 where it can't be
     * used.
     */
    byte[] exitPoints = new byte[47];
    /**
     * Steps walked in the game.
     */
    short stepCount;
    short[] counters = new short[47];
    byte[] levels = new byte[47];
    /**
     * Where a quest marker sits relative to its object: markerOffsetX to the right, markerOffsetY above.
     */
    int markerOffsetX;
    int markerOffsetY = 30;

    // The current map.
    /**
     * The map's settings: {tileset, weather type (-1 none), arrival script (-1 none)}.
     */
    byte[] layerData;
    short[][] tileData;
    byte[][] flipData;
    byte[] blockData;
    short[][] objectData;
    short pixelWidth;
    short pixelHeight;
    short tileSize;
    short halfTile;
    /**
     * The map's scripts: a row a script, a step a string (see BattleScene.runScript).
     */
    String[][] scripts;
    Image[] tileImages;
    Image[] objectImages;
    short[][][] objectFrames;
    Image[] decorImages;
    byte[] enemyTypes;
    short[][] enemyPositions;
    short[][] enemyParams;
    byte[][] enemyGroups;
    byte[] enemyFlags;
    /**
     * Steps left before the next random encounter.
     */
    private short encounterSteps = 20;
    /**
     * False from arriving on a place of the travel map until the leader has stepped off it.
     */
    private boolean armed;

    // The battle area.
    byte backgroundId = -1;
    short areaWidth;
    short areaHeight;
    short[][] backLayer;
    short[][] frontLayer;
    Image[] backImages;
    Image[] frontImages;
    private byte mode = 2;
    private Graphics target;
    private DirectGraphics targetDirect;

    // Draw targets.
    Image screenBuffer;
    Graphics bufferGraphics;
    DirectGraphics bufferDirect;
    Image wideBuffer;
    Graphics wideGraphics;
    DirectGraphics wideDirect;
    boolean needsRedraw;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;

    // Weather.
    byte weatherType = -1;
    byte[] particleActive;
    byte[][] particleFrame;
    short[][] particlePos;
    byte[][][] particleClips;
    short particleSpeedMin = 4;
    short particleSpeedMax = 9;
    private Image[] particleImages;
    private short[][][] particleFrames;

    // Regions and the mini-map.
    byte[] regionOfMap = new byte[47];
    byte regionIndex;
    String[] regionNames = {"\u9ec4\u98ce\u5cad", "\u9ed1\u98ce\u5c71", "\u767d\u9aa8\u6d1e", "\u706b\u4e91\u6d1e",
            "\u901a\u5929\u6cb3", "\u9ad8\u8001\u5e84", "\u9ec4\u98ce\u6751", "\u89c2\u97f3\u9662", "\u9648\u5bb6\u5e84",
            "\u6e05\u98ce\u57ce", "\u4e94\u6307\u5c71"};
    byte[] regionNameIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    short[][] miniMapNodes;
    byte[][] nodeLinks;
    String[] nodeLabels;
    byte miniMapCursor;
    byte currentNode;
    int miniMapX;
    int miniMapY;

    /**
     * A new game starts on map 0, 黄风村. Each map of a region belongs to the region whose
     * mini-map lists it; maps 29 to 44 and 46 have none.
     */
    MapScene(GameCanvas canvas) {
        this.canvas = canvas;
        byte[][] regions = {{1, 2, 3, 4}, {5, 6, 7}, {8, 9, 10, 11, 12, 13}, {15, 16, 17}, {20, 21, 22, 23, 24},
                {25, 26, 27, 28}, {0}, {14}, {18}, {19}, {45}};
        for (int m = 0; m < this.regionOfMap.length; m++) {
            this.regionOfMap[m] = -1;
            this.mapMusic[m] = 7;
            this.exitPoints[m] = -1;
        }
        for (int r = 0; r < regions.length; r++) {
            for (int i = 0; i < regions[r].length; i++) {
                this.regionOfMap[regions[r][i]] = (byte) r;
            }
        }
        this.exitPoints[0] = 0;
        this.exitPoints[1] = 1;
        loadObjectSheet();
    }

    /**
     * The frames of people and things on the map, /ui/npc.png cut by /data/npc.data.
     */
    private void loadObjectSheet() {
        RandomUtil.loadClipData("/data/npc.data");
        this.objectFrames = RandomUtil.frames;
        this.objectImages = RandomUtil.cutImages(new Image[]{RandomUtil.loadImage("/ui/npc.png")}, RandomUtil.clips);
        this.decorImages = this.objectImages;
        RandomUtil.clearClipData();
    }

    /**
     * The map's scripts, /data/v&lt;id&gt;.data as read by RandomUtil.loadInfoData; a map without
     * the file has none.
     */
    final void loadEvents(byte mapId) {
        RandomUtil.infoTexts = new String[0][];
        RandomUtil.loadInfoData("/data/v" + mapId + ".data");
        this.scripts = RandomUtil.infoTexts;
        RandomUtil.clearInfoData();
    }

    /**
     * The battle area of a map: map 1 and the travel map fight on background 0, the others have
     * none.
     */
    final void loadTiles(int mapId) {
        loadBattleMap((byte) (mapId == 1 || mapId == 46 ? 0 : -1));
    }

    /**
     * Battle background id: /data/b&lt;id&gt;.data holds the back and front layers as short rows of
     * pieces {image, x, y, transform}, an image row {count}, and the area {width, height}; the
     * images are /ui/b&lt;id&gt;_&lt;n&gt;.png.
     */
    final void loadBattleMap(byte id) {
        this.backgroundId = id;
        this.areaWidth = 352;
        this.areaHeight = 180;
        this.backLayer = new short[0][];
        this.frontLayer = new short[0][];
        if (id < 0) {
            return;
        }
        RandomUtil.loadClipData("/data/b" + id + ".data");
        this.backLayer = RandomUtil.clips;
        this.frontLayer = RandomUtil.frames[0];
        this.areaWidth = RandomUtil.frames[1][0][0];
        this.areaHeight = RandomUtil.frames[1][0][1];
        int count = RandomUtil.frames[1][0][2];
        RandomUtil.clearClipData();
        this.backImages = new Image[count];
        for (int i = 0; i < count; i++) {
            this.backImages[i] = RandomUtil.loadImage("/ui/b" + id + "_" + i + ".png");
        }
    }

    final void buildTiles() {
        this.frontImages = this.backImages;
    }

    final void releaseTiles() {
        this.backImages = null;
        this.frontImages = null;
    }

    /**
     * The images of the map's tiles (/ui/t&lt;tileset&gt;.png cut into tileSize squares, row by row),
     * of its objects (/ui/npc.png with /data/npc.data) and of its weather (/ui/w.png with
     * /data/w.data).
     */
    final void initObjects() {
        Image sheet = RandomUtil.loadImage("/ui/t" + this.layerData[0] + ".png");
        int perRow = sheet.getWidth() / this.tileSize;
        short[][] cells = new short[perRow * (sheet.getHeight() / this.tileSize)][];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new short[]{0, (short) (i % perRow * this.tileSize), (short) (i / perRow * this.tileSize),
                    this.tileSize, this.tileSize};
        }
        this.tileImages = RandomUtil.cutImages(new Image[]{sheet}, cells);
        loadObjectSheet();
        this.weatherType = this.layerData[1];
        if (this.weatherType > -1) {
            RandomUtil.loadClipData("/data/w.data");
            this.particleFrames = RandomUtil.frames;
            this.particleClips = RandomUtil.layers;
            this.particleImages = RandomUtil.cutImages(new Image[]{RandomUtil.loadImage("/ui/w.png")}, RandomUtil.clips);
            RandomUtil.clearClipData();
            this.particleActive = new byte[8];
            this.particleFrame = new byte[8][3];
            this.particlePos = new short[8][3];
        }
    }

    /**
     * Mode 2 draws the exploration map, mode 3 the battle area.
     */
    final void setMode(int mode) {
        this.mode = (byte) mode;
    }

    final void setTarget(Graphics g, DirectGraphics direct) {
        this.target = g;
        this.targetDirect = direct;
    }

    /**
     * The battle area's back layer, in the part (x, y, width, height) of the area, onto g.
     */
    final void drawRegion(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, width, height);
        drawPieces(this.backLayer, x, y);
    }

    /**
     * Mode 2: layer n of the map over the camera's view. Mode 3: the back (0) and front (1)
     * layers into the target, or the front layer live over the fighters (2).
     */
    final void drawCover(int layer) {
        if (this.mode == 2) {
            drawLayer(layer);
            return;
        }
        switch (layer) {
            case 1:
            case 2:
                drawPieces(this.frontLayer, this.clipX, this.clipY);
                break;
            default:
                break;
        }
    }

    final void drawGround(int layer) {
        drawLayer(layer);
    }

    /**
     * The battle area as the wide buffer drew it, at world (0, 0).
     */
    final void drawBackground() {
        if (this.backgroundId < 0) {
            this.canvas.fillScreenRect(3295580, 0, 0, 176, 208);
            return;
        }
        this.canvas.drawSprite(this.wideBuffer, 0, 0, 20, 0);
    }

    private void drawPieces(short[][] pieces, int x, int y) {
        for (int i = 0; i < pieces.length; i++) {
            short[] piece = pieces[i];
            if (this.mode == 3 && this.target != this.canvas.graphics) {
                if (piece[3] == 0) {
                    this.target.drawImage(this.backImages[piece[0]], piece[1] - x, piece[2] - y, 20);
                } else {
                    this.targetDirect.drawImage(this.backImages[piece[0]], piece[1] - x, piece[2] - y, 20,
                            GameCanvas.toManipulation(piece[3]));
                }
            } else {
                this.canvas.drawSprite(this.backImages[piece[0]], piece[1], piece[2], 20, piece[3]);
            }
        }
    }

    /**
     * The tiles of layer n that the camera sees, in world coordinates.
     */
    private void drawLayer(int layer) {
        if (this.tileData == null || layer >= this.tileData.length) {
            return;
        }
        Camera camera = this.canvas.camera;
        int columns = this.pixelWidth / this.tileSize;
        int rows = this.pixelHeight / this.tileSize;
        int firstColumn = Math.max(0, camera.originX / this.tileSize);
        int firstRow = Math.max(0, camera.originY / this.tileSize);
        int lastColumn = Math.min(columns - 1, (camera.originX + camera.frameWidth) / this.tileSize);
        int lastRow = Math.min(rows - 1, (camera.originY + camera.frameHeight) / this.tileSize);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstColumn; c <= lastColumn; c++) {
                int cell = r * columns + c;
                short tile = this.tileData[layer][cell];
                if (tile > -1) {
                    this.canvas.drawSprite(this.tileImages[tile], c * this.tileSize, r * this.tileSize, 20,
                            this.flipData[layer][cell]);
                }
            }
        }
    }

    final void drawParticle(byte frame, int x, int y) {
        this.canvas.drawFrames(this.particleImages, this.particleFrames, frame, x, y);
    }

    /**
     * Steps particle i through its animation {frame, ticks}, looping.
     */
    final void animateParticle(int i) {
        byte[] state = this.particleFrame[i];
        byte[][] anim = this.particleClips[state[0]];
        if (++state[2] >= anim[state[1]][1]) {
            state[2] = 0;
            state[1] = (byte) ((state[1] + 1) % anim.length);
        }
    }

    /**
     * A mini-map node: a box 40 by 14 centred on (x, y).
     */
    final void drawNode(int x, int y, int fill, int border) {
        Graphics g = this.canvas.graphics;
        g.setColor(fill);
        g.fillRect(x - 20, y - 7, 40, 14);
        g.setColor(border);
        g.drawRect(x - 20, y - 7, 40, 14);
    }

    /**
     * Opens the mini-map on the node of this map; maps of no region have none.
     */
    final void toggleMiniMap() {
        if (this.miniMapNodes == null) {
            return;
        }
        for (byte i = 0; i < this.nodeLinks.length; i++) {
            if (this.nodeLinks[i][0] == this.mapId) {
                this.currentNode = i;
            }
        }
        this.miniMapCursor = this.currentNode;
        this.canvas.setGameState(13);
    }

    /**
     * Whether the world point lies outside the map or on a blocked tile.
     */
    final boolean isBlocked(int x, int y) {
        if (x < 0 || y < 0 || x >= this.pixelWidth || y >= this.pixelHeight) {
            return true;
        }
        return this.blockData[y / this.tileSize * (this.pixelWidth / this.tileSize) + x / this.tileSize] != 0;
    }

    /**
     * Once a frame on the map: walking onto a portal in its direction takes the party on; on the
     * travel map, a place takes it on once the leader has stepped off where he arrived; a step on
     * a map with enemies and a battle area brings the next encounter nearer, unless the group met
     * is one the party fled from in the last 30 steps.
     */
    final void checkEvents(Role hero) {
        if (this.scriptRunning || hero.stepX == 0 && hero.stepY == 0) {
            return;
        }
        this.stepCount++;
        Portal[] portals = this.canvas.battleScene.portals;
        for (int i = 0; i < portals.length; i++) {
            if (hero.direction == portals[i].direction && portals[i].contains(hero.x, hero.y)) {
                startEvent((byte) portals[i].toMap, (byte) portals[i].toPortal);
                return;
            }
        }
        if (this.mapId == 46) {
            boolean onPlace = false;
            for (int i = 0; i < this.spawnTable.length; i++) {
                if (hero.x / this.tileSize == this.spawnTable[i][4] && hero.y / this.tileSize == this.spawnTable[i][5]) {
                    onPlace = true;
                    if (this.armed) {
                        this.spawnIndex = (byte) i;
                        startEvent((byte) this.spawnTable[i][0], (byte) this.spawnTable[i][1]);
                        return;
                    }
                }
            }
            this.armed = !onPlace;
        }
        Role[] roamers = this.canvas.battleScene.enemies;
        for (int i = 0; i < roamers.length; i++) {
            if (roamers[i].cooldown > 0) {
                roamers[i].cooldown--;
            }
        }
        if (this.enemyGroups.length > 0 && this.backgroundId > -1 && --this.encounterSteps <= 0) {
            int group = RandomUtil.random(this.enemyGroups.length);
            this.encounterSteps = (short) RandomUtil.random(this.enemyParams[group][2], this.enemyParams[group][2] * 2);
            if (roamers[group].cooldown > 0) {
                return;
            }
            this.canvas.battleScene.enemyGroup = this.enemyGroups[group];
            this.canvas.battleScene.targetIndex = (byte) group;
            this.canvas.fadeTarget = 3;
            this.canvas.resetFade();
        }
    }

    /**
     * The party has arrived: the place it stands on does not take it on until it steps off.
     */
    final void enterMap(Role hero) {
        this.armed = false;
        this.encounterSteps = 20;
    }

    /**
     * Takes the party to map mapId at its portal entry. Going to the travel map 46 lands on the
     * place that exitPoints gives this map.
     */
    final void startEvent(byte mapId, byte entry) {
        if (mapId == 46 && this.mapId != 46) {
            this.spawnIndex = this.exitPoints[this.mapId];
        }
        this.nextMapId = mapId;
        this.entryPortal = entry;
        this.canvas.enterScene(2, 1);
    }
}
