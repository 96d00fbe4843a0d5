package src;

import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: its tables that last for the whole game, the data of the current map, drawing it in
 * exploration (mode 2) and as a battle area (mode 3), weather, the mini-map and the map logic.
 */
final class MapScene {

    GameCanvas canvas;

    // Where the party is, and the lasting state.
    byte mapId;
    byte nextMapId;
    byte entryPortal;
    byte spawnIndex = -1;
    short[][] spawnTable;
    boolean scriptRunning;
    int[] stateFlags;
    int[] eventFlags;
    byte[] mapMusic;
    byte[] exitPoints;
    short stepCount;
    short[] counters;
    int[] timers;
    byte[] levels;
    int mapX;
    int mapY;

    // The current map.
    byte[] layerData;
    short[][] tileData;
    byte[][] flipData;
    byte[] blockData;
    short[][] objectData;
    short pixelWidth;
    short pixelHeight;
    short tileSize;
    short halfTile;
    Image[] tileImages;
    Image[] objectImages;
    short[][][] objectFrames;
    Image[] decorImages;
    byte[] enemyTypes;
    short[][] enemyPositions;
    short[][] enemyParams;
    byte[][] enemyGroups;
    byte[] enemyFlags;

    // The battle area.
    byte backgroundId = -1;
    short areaWidth;
    short areaHeight;
    short[][] backLayer;
    short[][] frontLayer;
    Image[] backImages;
    Image[] frontImages;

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
    short particleSpeedMin;
    short particleSpeedMax;

    // Regions and the mini-map.
    byte[] regionOfMap;
    byte regionIndex;
    String[] regionNames;
    byte[] regionNameIndex;
    short[][] miniMapNodes;
    byte[][] nodeLinks;
    String[] nodeLabels;
    byte miniMapCursor;
    byte currentNode;
    int miniMapX;
    int miniMapY;

    MapScene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void loadEvents(byte mapId) {
    }

    final void loadTiles(int mapId) {
    }

    final void loadBattleMap(byte id) {
    }

    final void buildTiles() {
    }

    final void releaseTiles() {
    }

    final void initObjects() {
    }

    final void setMode(int mode) {
    }

    final void setTarget(Graphics g, DirectGraphics direct) {
    }

    final void drawRegion(Graphics g, int x, int y, int width, int height) {
    }

    final void drawCover(int layer) {
    }

    final void drawGround(int layer) {
    }

    final void drawBackground() {
    }

    final void drawParticle(byte frame, int x, int y) {
    }

    final void animateParticle(int i) {
    }

    final void drawNode(int x, int y, int fill, int border) {
    }

    final void toggleMiniMap() {
    }

    final void checkEvents(Role hero) {
    }

    final void enterMap(Role hero) {
    }

    final void startEvent(byte mapId, byte entry) {
    }
}
