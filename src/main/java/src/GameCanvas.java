/*
 * Runs the whole game on one full-screen canvas. The constructor starts a thread that runs run(),
 * and each frame of run reads input, handles keys by gameState, advances the screen fade, updates
 * the active scene, applies any pending pause, then repaints synchronously and sleeps so a frame
 * lasts about 100 ms. paint draws the scene that the same gameState selects, then draws the fade
 * columns over it. Scene changes go through enterScene, which puts the game in state 9 so that run
 * executes one entry of a loadSteps row per frame before it switches to the target state. The draw
 * helpers share the Graphics stored by the latest paint call and the offsetX/offsetY shift, which
 * callers undo with a matching addOffset and which paint resets to zero after each frame.
 */
package src;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public unnamed.MidletHelper helper;
    /**
     * Set at the top of each run iteration. frameElapsed is measured after the repaint and decides
     * how long the thread sleeps to fill the rest of the frame.
     */
    private long frameStartTime;
    private long frameElapsed;
    GameMidlet midlet;
    MenuScreen menuScene;
    RecordStorage dataStore;
    RecordStorage smsStore;
    private SoundManager soundManager;
    Camera camera;
    private IntroScene introScene;
    MapScene mapScene;
    BattleScene battleScene;
    GameMenu gameMenu;
    ShopMenu smsShop;
    boolean running;
    /**
     * Selects both the key handling and the drawing each frame: 0 intro images, 1 title menus, 2
     * map, 3 battle, 9 loading, 10 revealed text, 11 dialogue box over another state, 12 game menu
     * over another state, 13 region map, 14 failure dialog, 15 volume prompt, 16 pause, 17 smsShop
     * screen, 18 board page.
     */
    byte gameState;
    private byte loadTarget;
    /**
     * Written by setGameState before gameState changes. States 11 and 12 draw this state beneath
     * themselves, state 11 also updates it, and states 10 and 11 return to it when closed.
     */
    byte previousState;
    /**
     * The state restored when the pause screen is left; run stores gameState here at the moment it
     * enters state 16.
     */
    private byte pausedState;
    Graphics graphics;
    DirectGraphics directGraphics;
    /**
     * Text colours. Inside a string, '#' followed by one digit d selects colorTable[d], so that
     * form reaches only indices 0 to 9.
     */
    final int[] colorTable = {0, 16777215, 16711680, 0, 6674541, 4044011, 11689977, 14876636, 3997440, 16685648, 16711680};
    /**
     * Each time the map ticker starts, one entry is chosen at random and scrolls across the top of
     * the map screen.
     */
    private String[] mapTips = {"0\u952e\u67e5\u770b\u5c0f\u5730\u56fe\u3002",
            "1\u952e\u5feb\u901f\u67e5\u770b\u4efb\u52a1\u5217\u8868\u3002",
            "3\u952e\u5feb\u901f\u6253\u5f00\u80cc\u5305\u3002",
            "7\u952e\u5feb\u901f\u6253\u5f00\u88c5\u5907\u754c\u9762\u3002",
            "\u72b6\u6001\u83dc\u5355\u53ef\u4ee5\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\u3002",
            "\u6062\u590d\u836f\u54c1\u8981\u5e38\u5907\uff0c\u4f60\u7684\u540c\u4f34\u4f1a\u81ea\u52a8\u4f7f\u7528\u3002",
            "\u60f3\u5f97\u5230\u597d\u88c5\u5907\u561b\uff1f\u53bb\u6311\u6218\u6e05\u98ce\u57ce\u7684\u6b66\u6597\u4f1a\u5427\u3002"};
    /**
     * enterScene wraps one entry, chosen at random, to 156 px for the loading screen. Each entry
     * starts with a colour code, which wrapText carries onto every following line.
     */
    private String[] loadingTips = {"#1\u5728\u5fc5\u6740\u6280\u53d1\u52a8\u9636\u6bb5\uff0c\u5c31\u53ef\u4ee5\u6309\u4f4f5\u952e\u63d0\u524d\u4e3a\u4e0b\u4e00\u4e2a\u5fc5\u6740\u84c4\u529b\u3002",
            "#1\u60f3\u5f97\u5230\u597d\u88c5\u5907\u561b\uff1f\u53bb\u6311\u6218\u6e05\u98ce\u57ce\u7684\u6b66\u6597\u4f1a\u5427\u3002",
            "#1\u732a\u516b\u6212\u9632\u9ad8\u8840\u539a\uff0c\u662f\u5f3a\u529b\u8089\u76fe\u578b\u89d2\u8272\u3002",
            "#1\u5510\u50e7\u7cbe\u901a\u5404\u79cd\u52a0\u8840\u6cd5\u672f\uff0c\u662f\u6700\u5f3a\u7684\u8f85\u52a9\u89d2\u8272\u3002",
            "#1\u6c99\u609f\u51c0\u4f1a\u5404\u79cd\u8303\u56f4\u6cd5\u672f\uff0c\u662f\u5f3a\u529b\u653b\u51fb\u578b\u89d2\u8272\u3002",
            "#1\u540c\u4f34\u4e0d\u662f\u4e07\u80fd\u7684\uff0c\u6ca1\u6709\u540c\u4f34\u5374\u662f\u4e07\u4e07\u4e0d\u80fd\u7684\u3002",
            "#1\u6bcf\u4e2a\u57ce\u5e02\u548c\u6751\u5b50\u5356\u7684\u88c5\u5907\u90fd\u662f\u4e0d\u540c\u7684\u3002",
            "#1\u5982\u679c\u53d1\u73b0\u653b\u51fb\u7ecf\u5e38\u88ab\u654c\u4eba\u95ea\u907f\uff0c\u8bf7\u53bb\u63d0\u5347\u7b49\u7ea7\u3002",
            "#1\u4f60\u7684\u540c\u4f34\u4f1a\u81ea\u52a8\u4f7f\u7528\u9053\u5177\u3002\u4e14\u4e0d\u540c\u540c\u4f34\u4f7f\u7528\u9053\u5177\u7684\u65b9\u5f0f\u4e0d\u540c\u3002",
            "#1\u6062\u590d\u836f\u54c1\u8981\u5e38\u5907\uff0c\u4f60\u7684\u540c\u4f34\u4f1a\u81ea\u52a8\u4f7f\u7528\u3002",
            "#1\u652f\u7ebf\u4efb\u52a1\u53ef\u4ee5\u83b7\u5f97\u4e30\u539a\u7684\u5956\u52b1\u3002"};
    /**
     * Added to every position that drawSprite draws. Scene code shifts it by minus the camera
     * origin to draw in world coordinates and adds the origin back afterwards; paint sets both to
     * 0 when it ends.
     */
    int offsetX;
    int offsetY;
    /**
     * Incremented once per run frame and reset to 0 after 99999. Blinking and bobbing effects read
     * it with % or /.
     */
    int frameCounter;
    /**
     * Only column 2 is read, by mirrorTransform. It gives the transform index used when a sprite is drawn
     * mirrored about its origin.
     */
    private byte[][] transformTable = new byte[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };
    /**
     * Scratch results of drawLayerSprite, drawFramedSprite and drawSnapshot, kept only until the
     * drawSprite call that uses them.
     */
    private int drawX;
    private int drawY;
    // loading steps run one per frame for each kind of scene switch
    private byte[][] loadSteps = new byte[][]{
            {22, 15, 18, 4, 11, 10, 5, 9, 21, 14, 27, 36, 39},
            {6, 4, 11, 10, 5, 9, 19, 14, 27, 39},
            {0, 29, 16, 1, 2, 13, 3, 7, 8, 12, 30, 24, 32, 31, 28, 37, 38, 39},
            {22, 15, 18, 20, 4, 11, 10, 5, 9, 14, 27, 39},
            {23, 16, 1, 2, 13, 3, 7, 8, 12, 17, 28, 37, 38},
            {34, 25, 24, 39, 26},
            {23, 16, 17, 1, 2, 13, 3, 7, 8, 12, 22, 15, 18, 20, 4, 11, 10, 5, 9, 14, 27, 37, 38, 39},
            {33, 6, 17, 35}
    };
    /**
     * Index of the next entry in the current loadSteps row. paint turns it into the loading bar
     * width, and loading ends once it equals the row length.
     */
    private byte loadStep;
    /**
     * Row of loadSteps chosen by enterScene. Row 0 builds a new party and saves it, row 3 reads
     * the saved records before it loads the map, row 2 follows the volume prompt and builds the
     * title menus, row 4 follows the failure dialog's second answer, row 6 follows its first
     * answer, and row 7 follows a skip on menu screen 10.
     */
    private byte loadRow;
    /**
     * Track to start when loading ends, or -1 for none. Only steps 27, 28 and 35 set it, so a row
     * without them keeps the value left by an earlier load.
     */
    private byte pendingMusic;
    /**
     * While true, applyCamera fills the camera area with snapshotColor each frame, drawMap skips
     * cover 1 and the flash path of drawBattle skips cover 2. The fade clears it when it reaches
     * target state 2 or 3.
     */
    boolean snapshotPending;
    private int snapshotColor;
    /**
     * 0 closes the fade columns, 2 holds the screen black while the switch to fadeTarget is made,
     * 1 opens the columns and 3 means no fade. It starts at 3, so the first frames are not
     * covered.
     */
    byte fadeState = 3;
    /**
     * State entered while the screen is fully black: 2 map, 3 battle or 14 failure dialog. Any
     * other value leaves fadeState at 2.
     */
    byte fadeTarget;
    /**
     * Widths of the eight black columns, each centred in its own 24 px slot. Eight slots of 24 px
     * span 192 px, which is wider than the 176 px screen, so at width 24 the screen is fully
     * covered.
     */
    private byte[] fadeColumns = new byte[8];
    private Image loadingImage;
    private String[] loadingLines;
    /**
     * Pieces cut from the four ui sheets by loadUiImages. They are indexed by the first value of
     * each uiFrames part, and directly by drawUiSprite.
     */
    Image[] uiImages;
    private short[][] uiClips;
    /**
     * For each frame, a list of parts {piece index, transform, x, y} drawn relative to an origin
     * by drawFrameSprites, drawFrames and drawLayer.
     */
    short[][][] uiFrames;
    byte[][][] uiLayers;
    /**
     * 0 or 1, the highlighted answer of a two-way choice. Left and right keys swap it, and the
     * confirm key acts on it.
     */
    byte dialogChoice;
    /**
     * The track id last passed to loadMusic, -1 before any. It is used to reload the same track
     * after a pause or a volume change.
     */
    private int currentMusic = -1;
    /**
     * Set by hideNotify and applied by run at the end of a frame, so the switch to state 16 never
     * happens halfway through an update.
     */
    private boolean pauseRequested;
    /**
     * Ticker x position and the pixel width of tipText, used to tell when the text has fully left
     * the screen.
     */
    private int tickerX;
    private int tickerWidth;
    /**
     * Frames since the last tip ended; at 100 a new tip starts. Loading step 27 sets it to 99, so
     * a tip starts on the first map frame.
     */
    private byte tipTimer;
    /**
     * 0 while waiting for tipTimer, 1 while tipText scrolls.
     */
    private byte tipPhase;
    private String tipText;
    /**
     * Help text wrapped to 156 px, one array per page. helpPage picks the page and helpScroll the
     * first visible line; the about page reuses helpScroll and helpVisibleLines.
     */
    private String[][] helpPages;
    private byte helpPage;
    byte helpScroll;
    byte helpVisibleLines;
    String[] aboutLines;
    /**
     * While true, drawBattle flashes the background, and it turns itself off when flashTicks
     * reaches 10.
     */
    boolean flashActive;
    /**
     * Extra sleep added to the 100 ms frame. run sets it to 200 during a battle flash, which
     * stretches those frames to about 300 ms.
     */
    private short frameSleepExtra;
    byte flashTicks;
    /**
     * Remaining frames and x offset of the two sliding banner sprites. startBanner sets them, and
     * paint moves them in states 2 and 3.
     */
    private byte bannerTicks;
    private byte bannerOffset;

    /**
     * Creates the stores, sound, camera, intro and shop, then starts the loop thread last, after
     * running is true and every field that run reads in state 0 is set. A thread started while
     * running was still false would leave its loop at once and call exitGame.
     */
    public GameCanvas(GameMidlet gameMidlet) {
        this.helper = new unnamed.MidletHelper(gameMidlet);
        setFullScreenMode(true);
        this.midlet = gameMidlet;
        // dataStore holds the records that loading step 20 and readRecord read back.
        this.dataStore = new RecordStorage("xyjrpg");
        this.smsStore = new RecordStorage("xyjrpgsms");
        this.soundManager = new SoundManager();
        this.camera = new Camera(this);
        this.introScene = new IntroScene(this);
        this.smsShop = new ShopMenu(this);
        // The shop reads its saved progress before any scene exists.
        this.smsShop.loadProgress();
        this.gameState = 0;
        this.loadingImage = RandomUtil.loadImage("/ui/loading.png");
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Called through serviceRepaints from run. It resets font and clip, clears the screen, draws
     * the current state, then draws the fade over everything.
     */
    protected final void paint(Graphics g) {
        this.graphics = g;
        // The DirectGraphics wraps the same Graphics and is used only for transformed images in
        // drawSprite.
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.graphics.setFont(Font.getFont(0, 0, 8));
        // Restores the full-screen clip each frame, since state 13 narrows it while drawing.
        this.graphics.setClip(0, 0, 176, 208);
        fillScreenRect(0, 0, 0, 176, 208);
        switch (this.gameState) {
            case 0: {
                // Intro frameCount 0 to 19 shows images[1] on a solid fill and 20 to 39 shows
                // images[0] on black. At 40 run switches to state 15, so later frames draw nothing
                // here.
                IntroScene intro = this.introScene;
                if (intro.frameCount < 20) {
                    this.graphics.setColor(16748544);
                    this.graphics.fillRect(0, 0, 176, 208);
                    drawSprite(intro.images[1], 88, 104, 3, 0);
                    break;
                }
                if (intro.frameCount < 40) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 176, 208);
                    drawSprite(intro.images[0], 88, 104, 3, 0);
                }
                break;
            }
            case 1: {
                MenuScreen menu = this.menuScene;
                switch (menu.stateId) {
                    case 0:
                        menu.paintFrame();
                        // cornerTick cycles 0 to 3. cornerTick/2 picks image 0 for 0 and 1 and image 1
                        // for 2 and 3, so the corner sprite alternates every two frames.
                        menu.cornerTick++;
                        if (menu.cornerTick == 4) {
                            menu.cornerTick = 0;
                        }
                        if (menu.cornerTick / 2 == 0) {
                            drawSprite(menu.zhudaImages[0], 174, 206, 40, 0);
                            break;
                        }
                        drawSprite(menu.zhudaImages[1], 174, 206, 40, 0);
                        break;
                    case 1:
                        menu.paintFrame();
                        drawVolumePage();
                        drawLeftButton();
                        drawRightButton();
                        break;
                    case 2:
                        drawHelpPage();
                        break;
                    case 3: {
                        drawTopBar();
                        drawLeftButtonAt(2, 204);
                        drawRightButtonAt(174, 204);
                        drawColorText("\u5173\u4e8e", 88, 2, 17, 0);
                        drawStringList(this.aboutLines, 10, 40, 20, this.helpScroll, this.helpVisibleLines);
                        if (this.helpScroll != 0) {
                            drawDpadIcon(0, 88, 35, 33);
                        }
                        if (this.helpScroll < this.aboutLines.length - this.helpVisibleLines) {
                            drawDpadIcon(1, 88, 173, 17);
                        }
                        break;
                    }
                    case 4:
                        // The warning line scrolls left 4 px per frame and restarts at the right
                        // edge once x passes minus 12 px per character; a 10-character text
                        // restarts when x drops below -120.
                        menu.warningX -= 4;
                        if (menu.warningX < -menu.warningText.length() * 12) {
                            menu.warningX = 176;
                        }
                        this.graphics.setColor(16777215);
                        this.graphics.drawString(menu.warningText, menu.warningX, 1, 20);
                        drawSprite(menu.tuImages[menu.subState], 88, 20, 17, 0);
                        this.graphics.setColor(16777215);
                        // The labels of the current subState are drawn 15 px apart, starting at y
                        // 85.
                        for (int i = 0; i < menu.menuLabels[menu.subState].length; i++) {
                            this.graphics.drawString(menu.menuLabels[menu.subState][i], 88, 85 + i * 15, 17);
                        }
                        // Every tuijian image is drawn with its first image, 38 px apart from x
                        // 50, and then the selected one is drawn again with its second image.
                        for (int i = 0; i < menu.tuijianImages.length; i++) {
                            drawSprite(menu.tuijianImages[i][0], 50 + i * 38, 148, 17, 0);
                        }
                        drawSprite(menu.tuijianImages[menu.subState][1], 50 + menu.subState * 38, 148, 17, 0);
                        this.graphics.drawImage(menu.loadingImage, 88, 183, 3);
                        // Each 30 frames advance subState through 0, 1, 2 and back to 0. The bar
                        // below grows with advanceTicks: with an image 100 px wide, 15 frames give
                        // 100*15/30 - 2 = 48 px.
                        menu.advanceTicks++;
                        if (menu.advanceTicks == 30) {
                            menu.advanceTicks = 0;
                            menu.subState++;
                            if (menu.subState == 3) {
                                menu.subState = 0;
                            }
                        }
                        this.graphics.setColor(14614564);
                        this.graphics.fillRect(88 - menu.loadingImage.getWidth() / 2 + 3, 182,
                                -2 + menu.loadingImage.getWidth() * menu.advanceTicks / 30, 3);
                        // frameCounter % 3 moves each arrow 0 to 2 px outward and back.
                        this.graphics.drawImage(menu.leftArrow, 28 - this.frameCounter % 3, 153, 24);
                        this.graphics.drawImage(menu.rightArrow, 148 + this.frameCounter % 3, 153, 20);
                        this.graphics.setColor(16777215);
                        this.graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 207, 36);
                        this.graphics.drawString("\u9000\u51fa", 174, 207, 40);
                        break;
                    // subState 0 draws a scrolling row of six tiles, bubbles and the active roles;
                    // subState 1 draws the map and the battle overlay between two bars; subState 2
                    // hands over to paintScroll.
                    case 10:
                        switch (menu.subState) {
                            case 0:
                                fillScreenRect(3295580, 0, 0, 176, 208);
                                for (int i = 0; i < 6; i++) {
                                    drawSprite(menu.moreImages[0], menu.slideX + i * 49, 70, 20, 0);
                                }
                                for (int i = 0; i < menu.bubbleActive.length; i++) {
                                    if (menu.bubbleActive[i] == 1) {
                                        drawSprite(menu.moreImages[1], menu.bubblePos[i][0], menu.bubblePos[i][1], 20, 0);
                                    }
                                }
                                for (int i = 0; i < this.battleScene.roles.length; i++) {
                                    if (this.battleScene.roles[i].active == 1) {
                                        this.battleScene.roles[i].draw();
                                    }
                                }
                                if (menu.waiting) {
                                    // UI frame pendingSlot + 15 is drawn mirrored about bgOffset
                                    // with mode 2, and the matching menu image is placed 60 px
                                    // right of that origin.
                                    int frame = menu.pendingSlot + 15;
                                    short offset = menu.bgOffset;
                                    for (int i = 0; i < this.uiFrames[frame].length; i++) {
                                        drawLayerSprite(this.uiImages[this.uiFrames[frame][i][0]], this.uiFrames[frame][i][2],
                                                this.uiFrames[frame][i][3], 20, this.uiFrames[frame][i][1], offset, 70, 2);
                                    }
                                    drawFramedSprite(menu.menuImages[menu.pendingSlot], 0, 0, 20, 0, menu.bgOffset + 60, 30);
                                }
                                break;
                            case 1: {
                                // gameState is 3 only while these draw calls run and is set back
                                // to 1 before the case ends, so run reads 1 again on the next
                                // frame.
                                this.gameState = 3;
                                // Drawing between this addOffset and its opposite happens in map
                                // coordinates.
                                addOffset(-this.camera.originX, -this.camera.originY);
                                this.mapScene.drawBackground();
                                BattleScene scene = this.battleScene;
                                // All shadows of NPCs in state 1 are drawn in a loop of their own
                                // before any NPC body, so no shadow covers a body.
                                for (int i = 0; i < scene.npcList.size(); i++) {
                                    AnimatedSprite npc = (AnimatedSprite) scene.npcList.elementAt(i);
                                    if (npc.state == 1) {
                                        npc.drawShadow();
                                    }
                                }
                                for (int i = 0; i < scene.npcList.size(); i++) {
                                    AnimatedSprite npc = (AnimatedSprite) scene.npcList.elementAt(i);
                                    if (npc.state == 1) {
                                        npc.update();
                                    }
                                }
                                addOffset(this.camera.originX, this.camera.originY);
                                this.battleScene.drawOverlay();
                                this.gameState = 1;
                                // Bars over the top 30 and the bottom 30 px frame the scene.
                                fillScreenRect(3295580, 0, 0, 176, 30);
                                fillScreenRect(3295580, 0, 178, 176, 30);
                                break;
                            }
                            case 2:
                                menu.paintScroll();
                                break;
                            default:
                                break;
                        }
                        drawColorText("\u63090\u952e\u8df3\u8fc7", 88, 206, 33, 16777215);
                        break;
                    case 11:
                        menu.paintScroll();
                        // frameCounter / 5 % 2 shows the prompt for 5 frames and hides it for 5.
                        if (this.frameCounter / 5 % 2 == 0) {
                            drawFramedSprite(menu.menuImages[17], 0, 0, 33, 0, 88, 178);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: {
                drawMap();
                // startBanner starts 50 ticks at offset -50. Ticks 50 to 46 add 10 each frame,
                // sliding the two side sprites in to offset 0. The middle ticks hold them there.
                // Ticks 5 to 1 subtract 10 each frame, sliding them back out to -50.
                if (this.bannerTicks > 0) {
                    drawUiSprite(131, this.bannerOffset, 208, 36, 0);
                    drawUiSprite(130, 176 - this.bannerOffset, 208, 40, 0);
                    if (this.bannerTicks > 45) {
                        this.bannerOffset += 10;
                    } else if (this.bannerTicks < 6) {
                        this.bannerOffset -= 10;
                    }
                    this.bannerTicks--;
                }
                MapScene map = this.mapScene;
                // Only on map 46, and only with a valid spawn whose entry 7 is above -1, a bottom
                // strip shows that value after the label text.
                if (map.nextMapId == 46 && map.spawnIndex > -1 && map.spawnTable[map.spawnIndex][7] > -1) {
                    fillScreenRect(12905611, 0, 183, 176, 25);
                    fillScreenRect(7047511, 0, 183, 176, 1);
                    drawColorText("\u602a\u7269\u7b49\u7ea7:" + map.spawnTable[map.spawnIndex][7], 88, 206, 33, 0);
                }
                break;
            }
            case 3: {
                drawBattle();
                BattleScene scene = this.battleScene;
                // The boss name strip appears only while both bossMode and showBossName are true.
                if (scene.bossMode && scene.showBossName) {
                    fillScreenRect(0, 0, 5, 176, 17);
                    drawColorText(scene.bossNames[scene.bossIndex], 88, 7, 17, 16777215);
                }
                // The same banner slide as on the map, drawn at y 173 instead of 208.
                if (this.bannerTicks > 0) {
                    drawUiSprite(131, this.bannerOffset, 173, 36, 0);
                    drawUiSprite(130, 176 - this.bannerOffset, 173, 40, 0);
                    if (this.bannerTicks > 45) {
                        this.bannerOffset += 10;
                    } else if (this.bannerTicks < 6) {
                        this.bannerOffset -= 10;
                    }
                    this.bannerTicks--;
                }
                break;
            }
            case 9: {
                // The percentage is taken first and then scaled to the 125 px bar. With a 13-step
                // row at loadStep 6, 6*100/13 = 46, and 125*46/100 = 57 px. Integer division keeps
                // the bar short of 125 until loadStep equals the row length.
                int barWidth = 125 * (this.loadStep * 100 / this.loadSteps[this.loadRow].length) / 100;
                fillScreenRect(2789730, 0, 0, 176, 208);
                // Four stacked fills of the same width form a 7 px bar from y 163 to 170.
                fillScreenRect(16352768, 30, 163, barWidth, 1);
                fillScreenRect(16565065, 30, 164, barWidth, 1);
                fillScreenRect(16352768, 30, 165, barWidth, 5);
                fillScreenRect(11631872, 30, 170, barWidth, 1);
                this.graphics.drawImage(this.loadingImage, 88, 148, 17);
                drawStringList(this.loadingLines, 10, 10, 20, 0, this.loadingLines.length);
                break;
            }
            case 10: {
                GameMenu items = this.gameMenu;
                fillScreenRect(0, 0, 0, 176, 208);
                // revealLines rows are drawn, and revealTick doubles as the fade level of the
                // newest row inside drawTextBlock.
                drawTextBlock(items.storyLines, 88, 10, 17, 0, items.revealLines, items.revealTick);
                if (items.revealTick == -1) {
                    drawColorText("\u63090\u952e\u7ee7\u7eed", 88, 203, 33, 16777215);
                }
                // Every 10 frames one more line is revealed. Once revealLines exceeds the line
                // count (with 3 lines, the step that makes it 4), it is clamped back to the count
                // and revealTick becomes -1, which shows the prompt and lets run accept the close
                // key.
                if (items.revealTick > -1 && ++items.revealTick == 10) {
                    items.revealTick = 0;
                    if (++items.revealLines > items.storyLines.length) {
                        items.revealLines = (byte) items.storyLines.length;
                        items.revealTick = -1;
                    }
                }
                break;
            }
            case 11: {
                // The state underneath is drawn first, so the dialogue box sits over it.
                switch (this.previousState) {
                    case 2:
                        drawMap();
                        break;
                    case 3:
                        drawBattle();
                        break;
                    case 18:
                        this.gameMenu.drawBoardPage();
                        break;
                    default:
                        break;
                }
                GameMenu items = this.gameMenu;
                // A portrait is drawn only when portraitId is 0 or more, using UI frame 15 +
                // portraitId.
                if (items.portraitId > -1) {
                    drawFrameSprites(15 + items.portraitId, 176, 168);
                }
                drawFrameSprites(1, 0, 208);
                drawColorText(items.speakerName, 28, 167, 33, 0);
                String[] lines = items.dialogueLines;
                byte firstLine = items.lineIndex;
                byte visibleChars = items.shownChars;
                // color and drawn carry over from the first row to the second. A colour set on row
                // one stays in effect, and the shownChars limit counts the characters of both rows
                // together.
                int color = 0;
                byte drawn = 0;
                // dialog text appears one character per frame
                for (int row = 0; row < 2; row++) {
                    int index;
                    // Rows past the end of dialogueLines are skipped, so the last page may show a
                    // single line.
                    if ((index = row + firstLine) > -1 && index < lines.length) {
                        String line = lines[index];
                        int x = 5;
                        for (int i = 0; i < line.length() && drawn < visibleChars; i++) {
                            char ch;
                            // A '#' and its digit are consumed without counting toward shownChars.
                            if ((ch = line.charAt(i)) == '#') {
                                i++;
                                int colorIndex = Integer.parseInt(new StringBuffer().append(line.charAt(i)).append("")
                                        .toString());
                                color = this.colorTable[colorIndex];
                            } else {
                                this.graphics.setColor(color);
                                this.graphics.drawChar(ch, x, 173 + row * 15, 20);
                                // x advances by the real width of each character in the font that
                                // paint set.
                                x += Font.getFont(0, 0, 8).charWidth(ch);
                                drawn++;
                            }
                        }
                    }
                }
                items.drawContinueArrow(88, 175);
                break;
            }
            case 12:
                // The state underneath is drawn first, then the game menu over it.
                switch (this.previousState) {
                    case 2:
                        drawMap();
                        break;
                    case 3:
                        drawBattle();
                        break;
                    case 18:
                        this.gameMenu.drawBoardPage();
                        break;
                    default:
                        break;
                }
                this.gameMenu.draw();
                break;
            case 13: {
                MapScene map = this.mapScene;
                drawTopBar();
                drawLeftButtonAt(2, 204);
                drawRightButtonAt(174, 204);
                drawColorText(map.regionNames[map.regionNameIndex[map.regionIndex]], 88, 2, 17, 0);
                // The cursor node becomes the centre: translating by (88 - x, 104 - y) puts it at
                // screen (88, 104). The clip keeps the nodes between the two bars of drawTopBar.
                map.miniMapX = map.miniMapNodes[map.miniMapCursor][0];
                map.miniMapY = map.miniMapNodes[map.miniMapCursor][1];
                this.graphics.setClip(0, 23, 176, 162);
                this.graphics.translate(88 - map.miniMapX, 104 - map.miniMapY);
                for (int i = 0; i < map.miniMapNodes.length; i++) {
                    // The cursor node gets a different fill from the other nodes.
                    if (map.miniMapCursor == i) {
                        map.drawNode(map.miniMapNodes[i][0], map.miniMapNodes[i][1], 14986761, 7047511);
                    } else {
                        map.drawNode(map.miniMapNodes[i][0], map.miniMapNodes[i][1], 12905611, 7047511);
                    }
                    drawColorText(map.nodeLabels[i], map.miniMapNodes[i][0], map.miniMapNodes[i][1] - 8, 17, 0);
                }
                // The node of the current position blinks, because it is drawn on even frames
                // only.
                if (this.frameCounter % 2 == 0) {
                    fillScreenRect(16711680, map.miniMapNodes[map.currentNode][0] - 3, map.miniMapNodes[map.currentNode][1] - 3, 6, 6);
                }
                // The translation and clip are undone, so drawing after this point is unaffected.
                this.graphics.translate(-(88 - map.miniMapX), -(104 - map.miniMapY));
                this.graphics.setClip(0, 0, 176, 208);
                drawColorText("0\u952e\u5f00\u5173\u5c0f\u5730\u56fe", 88, 206, 33, 0);
                break;
            }
            case 14:
                drawConfirmDialog();
                drawColorText("\u6e38\u620f\u5931\u8d25\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", 88, 80, 17, 0);
                break;
            case 15:
                this.graphics.setColor(16777215);
                drawText("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 88, 104, 33, 16777215);
                drawText("\u662f", 10, 198, 36, 14876636);
                drawText("\u5426", 166, 198, 40, 16777215);
                break;
            case 16:
                fillScreenRect(0, 0, 0, 176, 208);
                drawText("\u6e38\u620f\u6682\u505c", 88, 104, 33, 14876636);
                drawText("\u8fd4\u56de", 166, 198, 40, 14876636);
                break;
            case 17:
                this.smsShop.paint();
                this.gameMenu.drawNotice();
                break;
            case 18:
                this.gameMenu.drawBoardPage();
                break;
            default:
                break;
        }
        // The fade is drawn last so it covers everything. Resetting the offsets means that a frame
        // which left them unbalanced does not shift the next one.
        drawFade();
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Shifts all later drawSprite calls. Every call needs a matching call with the opposite values
     * before unrelated drawing starts.
     */
    public final void addOffset(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }

    /**
     * Draws the world in a fixed order, each layer over the earlier ones: ground, portals,
     * decorations, role groups 1, 0 and 2, cover 1, groups 3 and 4, map objects, weather, mission
     * icons and marker, all in world coordinates. The notice and tip ticker follow in screen
     * coordinates. It also moves weather particles and advances the tip, so it runs once per
     * painted frame.
     */
    private void drawMap() {
        applyCamera();
        addOffset(-this.camera.originX, -this.camera.originY);
        this.mapScene.drawGround(0);
        BattleScene scene = this.battleScene;
        for (int i = 0; i < scene.portals.length; i++) {
            Portal portal = scene.portals[i];
            int dx = 0;
            int dy = 0;
            switch (portal.direction) {
                case 0:
                case 1:
                    // Portals are drawn at the centre of their span: (length - 1) * halfTile along
                    // x for directions 0 and 1, and along y for 2 and 3. A 3-tile portal with
                    // halfTile 8 shifts by 16 px.
                    dx = (portal.length - 1) * this.mapScene.halfTile;
                    dy = 0;
                    break;
                case 2:
                case 3:
                    dx = 0;
                    dy = (portal.length - 1) * this.mapScene.halfTile;
                    break;
                default:
                    break;
            }
            addOffset(dx, dy);
            portal.draw();
            addOffset(-dx, -dy);
        }
        for (int i = 0; i < this.battleScene.decorations.length; i++) {
            this.battleScene.decorations[i].update();
        }
        // Groups 1, 0 and 2 come before cover 1 and groups 3 and 4 after it, so the cover lies
        // between the lower and the upper groups.
        this.battleScene.drawGroup(1);
        this.battleScene.drawGroup(0);
        this.battleScene.drawGroup(2);
        if (!this.mapScene.canvas.snapshotPending) {
            this.mapScene.drawCover(1);
        }
        this.battleScene.drawGroup(3);
        this.battleScene.drawGroup(4);
        BattleScene world = this.battleScene;
        for (int i = 0; i < world.objects.size(); i++) {
            MapObject object = (MapObject) world.objects.elementAt(i);
            // Kind 0 objects only update; kind 1 objects also show a mission icon while their
            // state is 1.
            switch (object.kind) {
                case 0:
                    object.update();
                    break;
                case 1:
                    object.update();
                    if (((EventObject) object).state == 1) {
                        this.gameMenu.drawMissionIcon(object, 0);
                    }
                    break;
                default:
                    break;
            }
        }
        MapScene map = this.mapScene;
        // move weather particles
        switch (map.weatherType) {
            // Weather 0: a free slot respawns up to 100 px right of the view, at a random height
            // within it, with a speed between particleSpeedMin and particleSpeedMax. Live
            // particles move left by their speed and free their slot once they are more than 90 px
            // left of the view or 100 px right of it.
            case 0:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 0) {
                        map.particleActive[i] = 1;
                        map.particleFrame[i][0] = (byte) RandomUtil.random(2);
                        map.particleFrame[i][1] = 0;
                        map.particleFrame[i][2] = 0;
                        map.particlePos[i][0] = (short) (this.camera.scrollX + this.camera.viewWidth + RandomUtil.random(100));
                        map.particlePos[i][1] = (short) (this.camera.scrollY + RandomUtil.random(this.camera.viewHeight));
                        map.particlePos[i][2] = (short) RandomUtil.random(map.particleSpeedMin, map.particleSpeedMax);
                    } else {
                        map.particlePos[i][0] -= map.particlePos[i][2];
                        if (map.particlePos[i][0] < this.camera.scrollX - 90) {
                            map.particleActive[i] = 0;
                        } else if (map.particlePos[i][0] > this.camera.scrollX + this.camera.viewWidth + 100) {
                            map.particleActive[i] = 0;
                        }
                    }
                }
                break;
            // Weather 1: particles appear inside the view and rise by their speed until they are
            // 50 px above it.
            case 1:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 0) {
                        map.particleActive[i] = 1;
                        map.particleFrame[i][0] = (byte) RandomUtil.random(2);
                        map.particleFrame[i][1] = 0;
                        map.particleFrame[i][2] = 0;
                        map.particlePos[i][0] = (short) (this.camera.scrollX + RandomUtil.random(0, this.camera.viewWidth));
                        map.particlePos[i][1] = (short) (this.camera.scrollY + RandomUtil.random(10, this.camera.viewHeight));
                        map.particlePos[i][2] = (short) RandomUtil.random(5, 10);
                    } else {
                        map.particlePos[i][1] -= map.particlePos[i][2];
                        if (map.particlePos[i][1] < this.camera.scrollY - 50) {
                            map.particleActive[i] = 0;
                        }
                    }
                }
                break;
            // Weather 2: particles appear inside the view and move right and up by the same speed
            // each frame until one of the tests below frees them.
            case 2:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 0) {
                        map.particleActive[i] = 1;
                        map.particleFrame[i][0] = (byte) RandomUtil.random(2);
                        map.particleFrame[i][1] = 0;
                        map.particleFrame[i][2] = 0;
                        map.particlePos[i][0] = (short) (this.camera.scrollX + RandomUtil.random(this.camera.viewWidth));
                        map.particlePos[i][1] = (short) (this.camera.scrollY + RandomUtil.random(this.camera.viewHeight));
                        map.particlePos[i][2] = (short) RandomUtil.random(5, 10);
                    } else {
                        map.particlePos[i][0] += map.particlePos[i][2];
                        map.particlePos[i][1] -= map.particlePos[i][2];
                        if (map.particlePos[i][0] > this.camera.scrollX + this.camera.viewHeight) {
                            map.particleActive[i] = 0;
                        } else if (map.particlePos[i][1] < this.camera.scrollY - 50) {
                            map.particleActive[i] = 0;
                        }
                    }
                }
                break;
            // Weather 3: slots form pairs i and i + 1, so the loop steps by 2 and needs an even
            // slot count. The second slot of a pair starts 248 px right of the first; both drift
            // left by their speed and by the camera delta. When either falls more than 248 px left
            // of the view, it moves to 248 px right of its partner, so the pair repeats without a
            // gap.
            case 3:
                for (int i = 0; i < map.particleActive.length; i += 2) {
                    if (map.particleActive[i] == 0) {
                        map.particleActive[i] = 1;
                        map.particleFrame[i][0] = 0;
                        map.particleFrame[i][1] = 0;
                        map.particleFrame[i][2] = 0;
                        map.particlePos[i][0] = (short) (this.camera.scrollX - 50 + RandomUtil.random(50));
                        // Each pair gets its own band: the starting y grows by 50 px per slot
                        // index, plus up to 80 px at random.
                        map.particlePos[i][1] = (short) (this.camera.scrollY + 10 + i * 50 + RandomUtil.random(80));
                        map.particlePos[i][2] = (short) RandomUtil.random(1, 3);
                        map.particleActive[i + 1] = 1;
                        map.particleFrame[i + 1][0] = map.particleFrame[i][0];
                        map.particleFrame[i + 1][1] = 0;
                        map.particleFrame[i + 1][2] = 0;
                        map.particlePos[i + 1][0] = (short) (map.particlePos[i][0] + 248);
                        map.particlePos[i + 1][1] = map.particlePos[i][1];
                        map.particlePos[i + 1][2] = map.particlePos[i][2];
                    } else {
                        map.particlePos[i][0] -= map.particlePos[i][2];
                        map.particlePos[i][0] -= this.camera.deltaX;
                        map.particlePos[i][1] -= this.camera.deltaY;
                        map.particlePos[i + 1][0] -= map.particlePos[i + 1][2];
                        map.particlePos[i + 1][0] -= this.camera.deltaX;
                        map.particlePos[i + 1][1] -= this.camera.deltaY;
                        if (map.particlePos[i][0] < this.camera.scrollX - 248) {
                            map.particlePos[i][0] = (short) (map.particlePos[i + 1][0] + 248);
                        } else if (map.particlePos[i + 1][0] < this.camera.scrollX - 248) {
                            map.particlePos[i + 1][0] = (short) (map.particlePos[i][0] + 248);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // draw weather particles
        switch (map.weatherType) {
            // Weather 0 uses two clip rows per variant v. Row 2v + 1 is drawn 100 px lower for
            // every particle first, then row 2v at the particle itself, so variant 1 uses rows 3
            // and 2. animateParticle runs only in the first pass, so each particle advances once
            // per frame.
            case 0:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 1) {
                        map.drawParticle(map.particleClips[(map.particleFrame[i][0] << 1) + 1][map.particleFrame[i][1]][0], map.particlePos[i][0], map.particlePos[i][1] + 100);
                        map.animateParticle(i);
                    }
                }
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 1) {
                        map.drawParticle(map.particleClips[map.particleFrame[i][0] << 1][map.particleFrame[i][1]][0], map.particlePos[i][0], map.particlePos[i][1]);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 1) {
                        map.drawParticle(map.particleClips[map.particleFrame[i][0]][map.particleFrame[i][1]][0], map.particlePos[i][0], map.particlePos[i][1]);
                        map.animateParticle(i);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 1) {
                        map.drawParticle(map.particleClips[map.particleFrame[i][0]][map.particleFrame[i][1]][0], map.particlePos[i][0], map.particlePos[i][1]);
                        map.animateParticle(i);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < map.particleActive.length; i++) {
                    if (map.particleActive[i] == 1) {
                        map.drawParticle(map.particleClips[map.particleFrame[i][0]][map.particleFrame[i][1]][0], map.particlePos[i][0], map.particlePos[i][1]);
                        map.animateParticle(i);
                    }
                }
                break;
            default:
                break;
        }
        GameMenu items = this.gameMenu;
        // Mission icons are hidden while a map script runs. The main mission shows style 1 on its
        // target map. A side mission in state 0 shows style 2 at its first target, and in states 1
        // and 2 it shows styles 4 and 3 at its second target.
        if (!this.mapScene.scriptRunning) {
            if (items.mainMission > -1 && items.mainMissionTargets[items.mainMission][0] == this.mapScene.mapId) {
                items.drawMissionIcon(this.battleScene.questTargets[items.mainMissionTargets[items.mainMission][1]], 1);
            }
            for (byte quest = 0; quest < items.sideMissions.length; quest++) {
                switch (items.missionStates[quest]) {
                    case 0:
                        if (items.sideMissions[quest][0] == this.mapScene.mapId) {
                            items.drawMissionIcon(this.battleScene.questTargets[items.sideMissions[quest][1]], 2);
                        }
                        break;
                    case 1:
                        if (items.sideMissions[quest][2] == this.mapScene.mapId) {
                            items.drawMissionIcon(this.battleScene.questTargets[items.sideMissions[quest][3]], 4);
                        }
                        break;
                    case 2:
                        if (items.sideMissions[quest][2] == this.mapScene.mapId) {
                            items.drawMissionIcon(this.battleScene.questTargets[items.sideMissions[quest][3]], 3);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        BattleScene markerScene = this.battleScene;
        // markerAnim[phase][frame] holds {y, frames to hold}. markerTick counts up to the hold and
        // then the next frame starts. After the last frame, the phase moves from 0 to 1 and stays
        // there, so phase 0 plays once and phase 1 loops.
        if (this.gameState == 2 && markerScene.showMarker) {
            drawSprite(markerScene.markerImage, markerScene.markerX,
                    markerScene.markerAnim[markerScene.markerPhase][markerScene.markerFrame][0], markerScene.markerAnchor,
                    markerScene.markerTransform);
            if (++markerScene.markerTick == markerScene.markerAnim[markerScene.markerPhase][markerScene.markerFrame][1]) {
                markerScene.markerTick = 0;
                if (++markerScene.markerFrame == markerScene.markerAnim[markerScene.markerPhase].length) {
                    markerScene.markerFrame = 0;
                    if (++markerScene.markerPhase > 1) {
                        markerScene.markerPhase = 1;
                    }
                }
            }
        }
        // Back to screen coordinates before the notice and the ticker are drawn.
        addOffset(this.camera.originX, this.camera.originY);
        this.gameMenu.drawNotice();
        // scrolling tip at the top of the screen
        switch (this.tipPhase) {
            case 0:
                // Reaching 100 chooses a tip and starts it at the right edge. The return ends
                // drawMap, since nothing follows this switch.
                if (++this.tipTimer == 100) {
                    this.tipTimer = 0;
                    int index = RandomUtil.random(this.mapTips.length);
                    this.tipText = this.mapTips[index];
                    this.tickerWidth = textWidth(this.tipText);
                    this.tickerX = 176;
                    this.tipPhase = 1;
                    return;
                }
                break;
            case 1:
                drawText(this.tipText, this.tickerX, 2, 20, 16777215);
                // The tip moves 6 px per frame. A 120 px tip starting at x 176 leaves the screen
                // after (176 + 120) / 6, about 50 frames, and then the 100-frame wait starts
                // again.
                this.tickerX -= 6;
                if (this.tickerX < -this.tickerWidth) {
                    this.tickerX = 176;
                    this.tipPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * During a flash, the background alternates between two fill colours for 10 ticks and cover 2
     * is drawn over the camera rectangle; otherwise the map background is drawn. flashTicks is
     * only reset by resetFlash, and the flash ends when it reaches exactly 10, so it has to
     * start from 0.
     */
    private void drawBattle() {
        applyCamera();
        if (this.flashActive) {
            // The tick is raised before it is tested, so ticks 1 to 10 all draw the flash, and at
            // 10 flashActive turns off for the next frame.
            if (++this.flashTicks == 10) {
                this.flashActive = false;
            }
            // Odd ticks use one fill colour and even ticks the other.
            if (this.flashTicks % 2 == 1) {
                this.graphics.setColor(16711680);
            } else {
                this.graphics.setColor(16777215);
            }
            this.graphics.fillRect(0, 0, 176, 208);
            addOffset(-this.camera.originX, -this.camera.originY);
            this.battleScene.drawBattle();
            MapScene map = this.mapScene;
            if (!this.snapshotPending) {
                // Cover 2 is drawn straight to the canvas, with the camera frame as its clip
                // region.
                map.setTarget(this.graphics, this.directGraphics);
                map.clipX = this.camera.originX;
                map.clipY = this.camera.originY;
                map.clipWidth = this.camera.frameWidth;
                map.clipHeight = this.camera.frameHeight;
                map.drawCover(2);
            }
            addOffset(this.camera.originX, this.camera.originY);
        } else {
            // Without a flash, the map background is drawn under the battle.
            addOffset(-this.camera.originX, -this.camera.originY);
            this.mapScene.drawBackground();
            this.battleScene.drawBattle();
            addOffset(this.camera.originX, this.camera.originY);
        }
        // The HUD and the notice are drawn in screen coordinates, after the offset is restored.
        this.battleScene.drawBattleHud();
        this.gameMenu.drawNotice();
    }

    /**
     * Main loop. Order inside a frame matters: keys are handled against the state the last frame
     * left, the fade step may switch state before the update, a pause is applied only after
     * updating, and the frame is painted before its time is measured. Any exception ends the loop,
     * and leaving the loop for any reason calls exitGame.
     */
    public final void run() {
        try {
            while (this.running) {
                this.frameStartTime = System.currentTimeMillis();
                // Outside the pause screen, whenever the player exists, is not in state 400 and
                // volume is above 0, currentMusic is reloaded and started again, so the track
                // restarts after it stops.
                if (this.gameState != 16) {
                    SoundManager sound = this.soundManager;
                    int music = this.currentMusic;
                    if (sound.player != null && sound.player.getState() != 400 && sound.volume > 0) {
                        sound.load("/data/" + music + ".m");
                        sound.applyVolume();
                        sound.play();
                    }
                }
                // Input.enabled is cleared by resetFade and set again only when a fade finishes
                // opening. While it is false, keys are thrown away, so nothing enabled during a
                // transition acts on the new scene.
                if (Input.enabled) {
                    Input.update();
                } else {
                    Input.discard();
                }
                // The label lets the default branches of the nested dialog switches leave the
                // whole key dispatch in one step.
                input:
                switch (this.gameState) {
                    case 1: {
                        MenuScreen menu = this.menuScene;
                        switch (menu.stateId) {
                            case 0:
                                if (Input.isPressed(327712)) {
                                    // While a message is shown, the confirm key acts on
                                    // dialogChoice. For confirmType 0, choice 0 loads row 0 into
                                    // the map state; for confirmType 1, choice 0 clears running,
                                    // so the loop ends and exitGame runs. Choice 1 only closes the
                                    // message.
                                    if (menu.showMessage) {
                                        switch (menu.confirmType) {
                                            case 0:
                                                switch (this.dialogChoice) {
                                                    case 0:
                                                        enterScene(2, 0);
                                                        break;
                                                    case 1:
                                                        break;
                                                    default:
                                                        break input;
                                                }
                                                menu.showMessage = false;
                                                break;
                                            case 1:
                                                switch (this.dialogChoice) {
                                                    case 0:
                                                        this.running = false;
                                                        break;
                                                    case 1:
                                                        break;
                                                    default:
                                                        break input;
                                                }
                                                menu.showMessage = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // menuItems maps the cursor to an action. 0 loads the saved
                                    // game through row 3. 1 starts through row 0 at once when
                                    // saveCount is 0 and otherwise asks first, with the second
                                    // answer highlighted. 2 to 4 open the volume, help and about
                                    // screens, 5 opens a URL from the app properties, and 6 asks
                                    // before quitting.
                                    switch (menu.menuItems[menu.cursor]) {
                                        case 0:
                                            enterScene(2, 3);
                                            break;
                                        case 1:
                                            if (menu.saveCount == 0) {
                                                enterScene(2, 0);
                                                break;
                                            }
                                            menu.messages = wrapText("\u5f00\u59cb\u5192\u9669\u4f1a\u6e05\u7a7a\u5b58\u6863\uff0c\u662f\u5426\u5f00\u59cb\u5192\u9669\uff1f", 136);
                                            menu.showMessage = true;
                                            menu.confirmType = 0;
                                            this.dialogChoice = 1;
                                            break;
                                        case 2:
                                            menu.stateId = 1;
                                            break;
                                        case 3:
                                            menu.stateId = 2;
                                            resetHelpPage();
                                            break;
                                        case 4:
                                            menu.stateId = 3;
                                            this.helpScroll = 0;
                                            this.helpVisibleLines = 8;
                                            break;
                                        case 5:
                                            openUrl(this.midlet.getAppProperty("QQGameUrl"));
                                            break;
                                        case 6:
                                            menu.messages = wrapText("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", 136);
                                            menu.showMessage = true;
                                            menu.confirmType = 1;
                                            this.dialogChoice = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                if (Input.isPressed(16400)) {
                                    if (menu.showMessage) {
                                        this.dialogChoice = (byte) (this.dialogChoice == 0 ? 1 : 0);
                                        break;
                                    }
                                    // The cursor wraps: going back from 0 gives itemCount - 1,
                                    // which is 6 with seven items. Resetting frameTick and
                                    // frameIndex restarts the highlight animation on the new item.
                                    menu.cursor = (byte) (--menu.cursor < 0 ? menu.itemCount - 1 : (int) menu.cursor);
                                    menu.frameTick = 0;
                                    menu.frameIndex = 0;
                                    break;
                                }
                                if (Input.isPressed(32832)) {
                                    if (menu.showMessage) {
                                        this.dialogChoice = (byte) (this.dialogChoice == 0 ? 1 : 0);
                                        break;
                                    }
                                    menu.cursor = ++menu.cursor > menu.itemCount - 1 ? (byte) 0 : menu.cursor;
                                    menu.frameTick = 0;
                                    menu.frameIndex = 0;
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    if (menu.showMessage) {
                                        menu.showMessage = false;
                                    } else {
                                        menu.stateId = 4;
                                    }
                                }
                                break;
                            case 1:
                                handleVolumeKeys();
                                break;
                            case 2:
                                handleHelpKeys();
                                break;
                            case 3: {
                                // The about page scrolls one line at a time, between 0 and the
                                // line count minus the visible lines, clamped at 0. With 12 lines
                                // and 8 visible, the range is 0 to 4.
                                if (Input.isPressed(4100)) {
                                    this.helpScroll = --this.helpScroll < 0 ? (byte) 0 : this.helpScroll;
                                    break;
                                }
                                if (Input.isPressed(8448)) {
                                    byte remaining = (byte) (this.aboutLines.length - this.helpVisibleLines);
                                    byte limit = remaining < 0 ? (byte) 0 : remaining;
                                    this.helpScroll = ++this.helpScroll > limit ? limit : this.helpScroll;
                                    break;
                                }
                                if (Input.isPressed(196608)) {
                                    this.menuScene.stateId = 0;
                                }
                                break;
                            }
                            case 4:
                                // subState selects which of three URLs from the app properties is
                                // opened. The other keys step or set subState and zero
                                // advanceTicks, so the automatic advance starts its 30 frames
                                // over.
                                if (Input.isPressed(0x40020 | 0x10000)) {
                                    if (menu.subState == 0) {
                                        openUrl(this.midlet.getAppProperty("Tj1Url"));
                                        break;
                                    }
                                    if (menu.subState == 1) {
                                        openUrl(this.midlet.getAppProperty("Tj2Url"));
                                        break;
                                    }
                                    if (menu.subState == 2) {
                                        openUrl(this.midlet.getAppProperty("Tj3Url"));
                                    }
                                    break;
                                }
                                if (Input.isPressed(20496)) {
                                    menu.subState = --menu.subState < 0 ? 2 : menu.subState;
                                    menu.advanceTicks = 0;
                                    break;
                                }
                                if (Input.isPressed(0x8040 | 0x2000 | 0x80 | 0x100 | 0x200 | 1 | 0x400 | 0x800)) {
                                    menu.subState = ++menu.subState > 2 ? 0 : menu.subState;
                                    menu.advanceTicks = 0;
                                    break;
                                }
                                if (Input.isPressed(2)) {
                                    menu.subState = 0;
                                    menu.advanceTicks = 0;
                                    break;
                                }
                                if (Input.isPressed(4)) {
                                    menu.subState = 1;
                                    menu.advanceTicks = 0;
                                    break;
                                }
                                if (Input.isPressed(8)) {
                                    menu.subState = 2;
                                    menu.advanceTicks = 0;
                                    break;
                                }
                                if (Input.isPressed(131072)) {
                                    menu.stateId = 0;
                                }
                                break;
                            case 10:
                                // The skip key loads row 7 and returns to the title state.
                                if (Input.isPressed(1)) {
                                    enterScene(1, 7);
                                }
                                break;
                            case 11:
                                if (Input.isPressed(32)) {
                                    menu.stateId = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        // An open notice takes all keys until updateNotice closes it.
                        if (this.gameMenu.noticeOpen) {
                            this.gameMenu.updateNotice();
                            break;
                        }
                        BattleScene scene = this.battleScene;
                        Role hero = this.battleScene.roles[0];
                        if (!this.mapScene.scriptRunning) {
                            // Each shortcut opens one GameMenu page, sets where that page returns
                            // to, restarts the panel and enters state 12 through setGameState,
                            // which leaves 2 in previousState so the map is drawn beneath the
                            // menu.
                            if (Input.isPressed(65536)) {
                                this.gameMenu.openPage(4);
                                this.gameMenu.restartPanel();
                                setGameState(12);
                                break;
                            }
                            if (Input.isPressed(131072)) {
                                this.gameMenu.openPage(0);
                                this.gameMenu.restartPanel();
                                setGameState(12);
                                break;
                            }
                            if (Input.isPressed(1)) {
                                this.mapScene.toggleMiniMap();
                                break;
                            }
                            if (Input.isPressed(2)) {
                                this.gameMenu.openPage(1);
                                this.gameMenu.missionReturn = 2;
                                this.gameMenu.restartPanel();
                                setGameState(12);
                                break;
                            }
                            if (Input.isPressed(8)) {
                                this.gameMenu.openPage(3);
                                this.gameMenu.bagReturn = 4;
                                this.gameMenu.restartPanel();
                                setGameState(12);
                                break;
                            }
                            if (Input.isPressed(128)) {
                                this.gameMenu.openPage(2);
                                this.gameMenu.roleFocus = 1;
                                this.gameMenu.roleTab = 1;
                                this.gameMenu.equipReturn = 1;
                                this.gameMenu.restartPanel();
                                setGameState(12);
                                break;
                            }
                            // The action key asks the scene to act and stops automatic walking. It
                            // does not end the key checks, so a move can happen in the same frame.
                            if (Input.isPressed(262176)) {
                                scene.actionRequested = true;
                                scene.autoWalk = false;
                            }
                            // A fresh vertical press moves one step up or down; failing that, a
                            // held vertical key calls move with hero.dirX. Horizontal keys come
                            // after: a press moves left or right and ends the handling, and a held
                            // horizontal key calls move with hero.dirY.
                            if (Input.isPressed(4100)) {
                                hero.move((byte) 1, (byte) 0, (byte) -1);
                                scene.autoWalk = false;
                            } else if (Input.isPressed(8448)) {
                                hero.move((byte) 1, (byte) 0, (byte) 1);
                                scene.autoWalk = false;
                            } else if (Input.isHeld(12548)) {
                                hero.move((byte) 1, hero.dirX, (byte) 0);
                            }
                            if (Input.isPressed(16400)) {
                                hero.move((byte) 1, (byte) -1, (byte) 0);
                                scene.autoWalk = false;
                                break;
                            }
                            if (Input.isPressed(32832)) {
                                hero.move((byte) 1, (byte) 1, (byte) 0);
                                scene.autoWalk = false;
                                break;
                            }
                            if (Input.isHeld(49232)) {
                                hero.move((byte) 1, (byte) 0, hero.dirY);
                            }
                        }
                        break;
                    }
                    case 3:
                        if (this.gameMenu.noticeOpen) {
                            this.gameMenu.updateNotice();
                            break;
                        }
                        // The scene handles battle keys for the first fighter.
                        this.battleScene.handleInput(this.battleScene.fighters[0]);
                        break;
                    case 10: {
                        GameMenu items = this.gameMenu;
                        // The text can be closed only after it is fully revealed, and closing
                        // returns to the state it was opened from.
                        if (items.revealTick == -1 && Input.isPressed(1)) {
                            setGameState(this.previousState);
                        }
                        break;
                    }
                    case 11: {
                        GameMenu items = this.gameMenu;
                        if (Input.isPressed(262176)) {
                            // The first press shows the whole page; the next press moves two lines
                            // on, because the box shows two lines. When lineIndex passes the last
                            // line the box closes to previousState; otherwise countDialogueChars
                            // prepares the next page.
                            if (items.shownChars == items.totalChars) {
                                items.lineIndex += 2;
                                if (items.lineIndex > items.dialogueLines.length - 1) {
                                    setGameState(this.previousState);
                                    break;
                                }
                                items.countDialogueChars();
                                break;
                            }
                            items.shownChars = items.totalChars;
                        }
                        break;
                    }
                    case 12:
                        this.gameMenu.handleKeys();
                        break;
                    case 13: {
                        MapScene map = this.mapScene;
                        // Closing uses setGameState(2), so the map then has 13 as previousState.
                        // Columns 1 to 4 of nodeLinks give the neighbour reached by each direction
                        // key, or -1 where there is none.
                        if (Input.isPressed(458785)) {
                            setGameState(2);
                            break;
                        }
                        if (Input.isPressed(4100)) {
                            if (map.nodeLinks[map.miniMapCursor][1] != -1) {
                                map.miniMapCursor = map.nodeLinks[map.miniMapCursor][1];
                            }
                            break;
                        }
                        if (Input.isPressed(8448)) {
                            if (map.nodeLinks[map.miniMapCursor][2] != -1) {
                                map.miniMapCursor = map.nodeLinks[map.miniMapCursor][2];
                            }
                            break;
                        }
                        if (Input.isPressed(16400)) {
                            if (map.nodeLinks[map.miniMapCursor][3] != -1) {
                                map.miniMapCursor = map.nodeLinks[map.miniMapCursor][3];
                            }
                            break;
                        }
                        if (Input.isPressed(32832) && map.nodeLinks[map.miniMapCursor][4] != -1) {
                            map.miniMapCursor = map.nodeLinks[map.miniMapCursor][4];
                        }
                        break;
                    }
                    case 14:
                        // Choice 0 loads row 6 into the map state. Choice 1, or the back key,
                        // loads row 4 into the title state.
                        if (Input.isPressed(327712)) {
                            switch (this.dialogChoice) {
                                case 0:
                                    enterScene(2, 6);
                                    break;
                                case 1:
                                    enterScene(1, 4);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (Input.isPressed(16400)) {
                            this.dialogChoice = (byte) (this.dialogChoice == 0 ? 1 : 0);
                            break;
                        }
                        if (Input.isPressed(32832)) {
                            this.dialogChoice = (byte) (this.dialogChoice == 0 ? 1 : 0);
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            enterScene(1, 4);
                        }
                        break;
                    case 15:
                        // The answer sets volume to 2 or 0 before row 2 builds the title menus, so
                        // the menus start with that volume.
                        if (Input.isPressed(65536)) {
                            this.soundManager.volume = 2;
                            enterScene(1, 2);
                            break;
                        }
                        if (Input.isPressed(131072)) {
                            this.soundManager.volume = 0;
                            enterScene(1, 2);
                        }
                        break;
                    case 16:
                        if (Input.isPressed(131072)) {
                            // gameState is restored directly, not through setGameState, so
                            // previousState still holds what it held before the pause. The track
                            // is then reloaded and played.
                            this.gameState = this.pausedState;
                            loadMusic(this.currentMusic);
                            this.soundManager.applyVolume();
                            this.soundManager.play();
                        }
                        break;
                    case 17:
                        if (this.gameMenu.noticeOpen) {
                            this.gameMenu.updateNotice();
                            break;
                        }
                        this.smsShop.handleKey();
                        break;
                    case 18:
                        this.gameMenu.handleBoardInput();
                        break;
                    default:
                        break;
                }
                // The fade advances after input and before the update, so a switch made by the
                // fade is updated in the same frame.
                drawFadeStep();
                switch (this.gameState) {
                    case 0: {
                        IntroScene intro = this.introScene;
                        // 40 frames of intro, then the volume prompt.
                        if (++intro.frameCount == 40) {
                            setGameState(15);
                        }
                        break;
                    }
                    case 1: {
                        MenuScreen menu = this.menuScene;
                        switch (menu.stateId) {
                            case 10:
                                menu.update();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2:
                        // Map update: camera positions are saved before the roles move, events are
                        // checked only while fadeState is 3 (no fade running), and the camera
                        // follows the hero after the roles are sorted.
                        this.camera.saveLastPosition();
                        this.battleScene.updateRoles();
                        if (this.fadeState == 3) {
                            this.mapScene.checkEvents(this.battleScene.roles[0]);
                        }
                        this.battleScene.sortRoles();
                        this.battleScene.updateFollowers();
                        this.camera.trackPoint(this.battleScene.roles[0]);
                        if (this.battleScene.bossMode) {
                            this.battleScene.updateBoss();
                        }
                        break;
                    case 3:
                        // With no fade, the battle or boss logic runs. During fade states 0 and 1
                        // only the battle script and the camera advance, and while the screen is
                        // fully black (state 2) nothing updates.
                        if (this.fadeState == 3) {
                            if (this.battleScene.bossMode) {
                                this.battleScene.updateBoss();
                                this.battleScene.updateBattleScript();
                            } else {
                                this.battleScene.updateBattle();
                            }
                            this.camera.followFighter(this.battleScene.activeFighter);
                            break;
                        }
                        if (this.fadeState != 2) {
                            this.battleScene.updateBattleScript();
                            this.camera.followFighter(this.battleScene.activeFighter);
                        }
                        break;
                    case 9: {
                        // Loading runs exactly one step per frame, so paint can show the progress
                        // bar between steps. When loadStep reaches the row length, music in
                        // pendingMusic starts (if it is above -1), the state switches to loadTarget
                        // and the garbage collector is asked to run. That switch uses
                        // setGameState, so previousState becomes 9.
                        if (this.loadStep < this.loadSteps[this.loadRow].length) {
                            byte step = this.loadSteps[this.loadRow][this.loadStep];
                            switch (step) {
                                case 0:
                                    this.introScene = null;
                                    break;
                                case 1:
                                    this.mapScene = new MapScene(this);
                                    break;
                                case 2:
                                    this.battleScene = new BattleScene(this);
                                    break;
                                case 3:
                                    this.battleScene.init();
                                    break;
                                case 4: {
                                    MapScene map = this.mapScene;
                                    byte nextMap = this.mapScene.nextMapId;
                                    map.mapId = nextMap;
                                    // RandomUtil load calls fill its static fields. The caller
                                    // takes references to them, and the matching clear call then
                                    // drops RandomUtil's own references; the later steps follow
                                    // the same pattern.
                                    RandomUtil.loadMapData("/data/m" + nextMap + ".data");
                                    map.layerData = RandomUtil.mapLayers;
                                    map.tileData = RandomUtil.mapTiles;
                                    map.flipData = RandomUtil.mapFlips;
                                    map.objectData = RandomUtil.mapObjects;
                                    map.blockData = RandomUtil.mapBlocks;
                                    // Map size is the tile count times the tile size: a header of
                                    // 20, 15 and 16 gives 320 by 240 px, with halfTile 8.
                                    map.pixelWidth = (short) (RandomUtil.mapHeader[0] * RandomUtil.mapHeader[2]);
                                    map.pixelHeight = (short) (RandomUtil.mapHeader[1] * RandomUtil.mapHeader[2]);
                                    map.tileSize = RandomUtil.mapHeader[2];
                                    map.halfTile = (short) (RandomUtil.mapHeader[2] >> 1);
                                    RandomUtil.clearMapData();
                                    // Entering map 46 resets a fixed set of stateFlags and
                                    // eventFlags every time.
                                    if (map.mapId == 46) {
                                        map.stateFlags[2] = 5;
                                        map.stateFlags[3] = 37;
                                        map.stateFlags[4] |= 1;
                                        map.stateFlags[4] &= 0x7ffffffd;
                                        map.stateFlags[9] = 0;
                                        map.stateFlags[12] = 0;
                                        map.stateFlags[13] &= 0x3e000;
                                        map.eventFlags[9] &= 0x7ffffffe;
                                        map.eventFlags[12] &= 0x7ffffffc;
                                        map.eventFlags[13] &= 0x7ffffffe;
                                        map.stateFlags[15] = Integer.MAX_VALUE;
                                        map.stateFlags[16] = Integer.MAX_VALUE;
                                        map.stateFlags[17] |= 0xfffffff;
                                        map.eventFlags[15] &= 0x7ffffff8;
                                        map.eventFlags[16] &= 0x7fffff80;
                                        map.eventFlags[17] &= 0x7fffffc0;
                                    }
                                    this.mapScene.loadEvents(this.mapScene.nextMapId);
                                    MapScene enemyMap = this.mapScene;
                                    byte enemyMapId = this.mapScene.nextMapId;
                                    RandomUtil.loadEnemyData("/data/e" + enemyMapId + ".data");
                                    enemyMap.enemyTypes = RandomUtil.enemyTypes;
                                    enemyMap.enemyPositions = RandomUtil.enemyPositions;
                                    enemyMap.enemyParams = RandomUtil.enemyParams;
                                    enemyMap.enemyGroups = RandomUtil.enemyGroups;
                                    enemyMap.enemyFlags = RandomUtil.enemyFlags;
                                    RandomUtil.clearEnemyData();
                                    MapScene regionMap = this.mapScene;
                                    // regionOfMap gives the map's region, or -1 for none. A region
                                    // picks its row of node positions, neighbour links and labels
                                    // from the tables below, each indexed by regionIndex.
                                    regionMap.regionIndex = regionMap.regionOfMap[regionMap.mapId];
                                    regionMap.miniMapNodes = null;
                                    if (regionMap.regionIndex > -1) {
                                        short[][][] nodes = {{{0, 0}, {60, 0}, {120, -20}, {180, -20}},
                                                {{0, 0}, {0, -20}, {0, -40}},
                                                {{0, 0}, {10, -20}, {20, -40}, {30, -60}, {40, -80}, {50, -100}},
                                                {{0, 0}, {0, -20}, {0, -40}},
                                                {{0, 0}, {30, 20}, {75, 0}, {75, -20}, {75, -40}},
                                                {{0, 0}, {0, -20}, {60, -20}, {120, -20}}, {{0, 0}}, {{0, 0}},
                                                {{0, 0}}, {{0, 0}}, {{0, 0}}};
                                        byte[][][] links = {{{1, -1, -1, -1, 1}, {2, -1, -1, 0, 2},
                                                {3, -1, -1, 1, 3}, {4, -1, -1, 2, -1}},
                                                {{5, 1, -1, -1, -1}, {6, 2, 0, -1, -1}, {7, -1, 1, -1, -1}},
                                                {{8, 1, -1, -1, -1}, {9, 2, 0, -1, -1}, {10, 3, 1, -1, -1},
                                                {11, 4, 2, -1, -1}, {12, 5, 3, -1, -1}, {13, -1, 4, -1, -1}},
                                                {{15, 1, -1, -1, -1}, {16, 2, 0, -1, -1}, {17, -1, 1, -1, -1}},
                                                {{20, -1, 1, -1, 2}, {21, 0, -1, 0, 2}, {22, 3, 1, 0, -1},
                                                {23, 4, 2, -1, -1}, {24, -1, 3, -1, -1}},
                                                {{25, 1, -1, -1, -1}, {26, -1, 0, -1, 2}, {27, -1, -1, 1, 3},
                                                {28, -1, -1, 2, -1}}, {{0, -1, -1, -1, -1}},
                                                {{14, -1, -1, -1, -1}}, {{18, -1, -1, -1, -1}},
                                                {{19, -1, -1, -1, -1}}, {{45, -1, -1, -1, -1}}};
                                        String[][] labels = {{"\u9ec4\u98ce\u5cad\u4e00",
                                                "\u9ec4\u98ce\u5cad\u4e8c", "\u9ec4\u98ce\u5cad\u4e09",
                                                "\u9ec4\u98ce\u5cad\u56db"},
                                                {"\u9ed1\u98ce\u5c71\u4e00", "\u9ed1\u98ce\u5c71\u4e8c",
                                                "\u9ed1\u98ce\u5c71\u4e09"},
                                                {"\u767d\u9aa8\u6d1e\u4e00", "\u767d\u9aa8\u6d1e\u4e8c",
                                                "\u767d\u9aa8\u6d1e\u4e09", "\u767d\u9aa8\u6d1e\u56db",
                                                "\u767d\u9aa8\u6d1e\u4e94", "\u767d\u9aa8\u6d1e\u516d"},
                                                {"\u706b\u4e91\u6d1e\u4e00", "\u706b\u4e91\u6d1e\u4e8c",
                                                "\u706b\u4e91\u6d1e\u4e09"},
                                                {"\u901a\u5929\u6cb3\u4e00", "\u901a\u5929\u6cb3\u4e8c",
                                                "\u901a\u5929\u6cb3\u4e09", "\u901a\u5929\u6cb3\u56db",
                                                "\u901a\u5929\u6cb3\u4e94"},
                                                {"\u9ad8\u8001\u5e84\u4e00", "\u9ad8\u8001\u5e84\u4e8c",
                                                "\u9ad8\u8001\u5e84\u4e09", "\u9ad8\u8001\u5e84\u56db"},
                                                {"\u9ec4\u98ce\u6751"}, {"\u89c2\u97f3\u9662"},
                                                {"\u9648\u5bb6\u5e84"}, {"\u6e05\u98ce\u57ce"},
                                                {"\u4e94\u6307\u5c71"}};
                                        regionMap.miniMapNodes = nodes[regionMap.regionIndex];
                                        regionMap.nodeLinks = links[regionMap.regionIndex];
                                        regionMap.nodeLabels = labels[regionMap.regionIndex];
                                    }
                                    // The camera bounds cover the full 176 by 208 screen over the
                                    // whole map.
                                    this.camera.setBounds(0, 0, 176, 208, this.mapScene.pixelWidth, this.mapScene.pixelHeight);
                                    break;
                                }
                                case 5:
                                    this.battleScene.loadRoleImages();
                                    this.battleScene.loadEnemyImages();
                                    this.battleScene.loadEffectImages();
                                    break;
                                case 6: {
                                    // Step 6 drops map, enemy, particle and object data, the
                                    // scene's objects and portals, and the game menu's reward
                                    // images, before another set is loaded.
                                    MapScene map = this.mapScene;
                                    map.tileData = null;
                                    map.flipData = null;
                                    map.objectData = null;
                                    map.blockData = null;
                                    map.tileImages = null;
                                    map.enemyTypes = null;
                                    map.enemyPositions = null;
                                    map.enemyParams = null;
                                    map.enemyGroups = null;
                                    map.enemyFlags = null;
                                    map.objectImages = null;
                                    map.objectFrames = null;
                                    map.decorImages = null;
                                    map.particleClips = null;
                                    map.particleActive = null;
                                    map.particleFrame = null;
                                    map.particlePos = null;
                                    map.releaseTiles();
                                    map.backLayer = null;
                                    map.frontLayer = null;
                                    map.backImages = null;
                                    map.frontImages = null;
                                    BattleScene scene = this.battleScene;
                                    scene.objects.removeAllElements();
                                    scene.questTargets = null;
                                    scene.decorations = null;
                                    scene.portals = null;
                                    scene.releaseResources();
                                    GameMenu items = this.gameMenu;
                                    items.luckyImages = null;
                                    items.luckyClips = null;
                                    items.luckyFrames = null;
                                    items.luckyAnims = null;
                                    items.rewardSprites = null;
                                    items.rewardAnimState = null;
                                    break;
                                }
                                case 7: {
                                    BattleScene scene = this.battleScene;
                                    // Role frames, level table, role base stats and skills are
                                    // read from their data files into the battle scene.
                                    RandomUtil.loadRoleData("/data/role.data");
                                    scene.roleFrames = RandomUtil.roleFrames;
                                    scene.roleAnims = RandomUtil.roleAnims;
                                    RandomUtil.clearRoleData();
                                    RandomUtil.loadLevelData("/data/levelup.data");
                                    scene.levelTable = RandomUtil.levelTable;
                                    RandomUtil.clearLevelData();
                                    RandomUtil.loadRoleBase("/data/rolebase.data");
                                    scene.roleBase = RandomUtil.roleBase;
                                    RandomUtil.clearRoleBase();
                                    RandomUtil.loadSkillData("/data/skills.data");
                                    scene.skillTable = RandomUtil.skillTable;
                                    RandomUtil.clearSkillData();
                                    break;
                                }
                                case 8:
                                    this.battleScene.initRoles();
                                    break;
                                case 9:
                                    this.battleScene.loadMapObjects(this.mapScene.mapId);
                                    this.battleScene.loadNpcs();
                                    this.battleScene.loadEvents();
                                    break;
                                case 10:
                                    this.mapScene.loadTiles(this.mapScene.nextMapId);
                                    this.mapScene.buildTiles();
                                    // The camera's target area is 176 by 180 over the built tile
                                    // area.
                                    this.camera.setTargetBounds(0, 0, 176, 180, this.mapScene.areaWidth, this.mapScene.areaHeight);
                                    break;
                                case 11:
                                    this.mapScene.initObjects();
                                    break;
                                case 12: {
                                    this.battleScene.loadEffects();
                                    BattleScene scene = this.battleScene;
                                    // Each sprite sheet is loaded as one image and cut into pieces
                                    // by its clip rectangles, and the clip table is dropped once
                                    // the cutting is done.
                                    RandomUtil.loadClipData("/data/popnum.data");
                                    scene.popClips = RandomUtil.clips;
                                    scene.popFrames = RandomUtil.frames;
                                    scene.popLayers = RandomUtil.layers;
                                    RandomUtil.clearClipData();
                                    scene.popImages = new Image[1];
                                    scene.popImages[0] = RandomUtil.loadImage("/ui/popnum.png");
                                    scene.popImages = RandomUtil.cutImages(scene.popImages, scene.popClips);
                                    scene.popClips = null;
                                    this.battleScene.loadShadows();
                                    BattleScene faceScene = this.battleScene;
                                    RandomUtil.loadClipData("/data/face.data");
                                    faceScene.faceClips = RandomUtil.clips;
                                    faceScene.faceFrames = RandomUtil.frames;
                                    faceScene.faceLayers = RandomUtil.layers;
                                    RandomUtil.clearClipData();
                                    faceScene.faceImages = new Image[1];
                                    faceScene.faceImages[0] = RandomUtil.loadImage("/ui/face.png");
                                    faceScene.faceImages = RandomUtil.cutImages(faceScene.faceImages, faceScene.faceClips);
                                    faceScene.faceClips = null;
                                    break;
                                }
                                case 13:
                                    this.gameMenu = new GameMenu(this);
                                    break;
                                case 14:
                                    // Map mode 2 and stored view 2 are set, and the camera jumps
                                    // straight to the hero.
                                    this.mapScene.setMode(2);
                                    this.camera.storeView(2);
                                    this.camera.snapTo(this.battleScene.roles[0]);
                                    break;
                                case 15: {
                                    GameMenu items = this.gameMenu;
                                    RandomUtil.loadEquipData("/data/wuqi.data");
                                    items.weaponRanges = RandomUtil.equipTable;
                                    RandomUtil.loadEquipData("/data/fangju.data");
                                    items.armorRanges = RandomUtil.equipTable;
                                    RandomUtil.clearEquipData();
                                    RandomUtil.loadInfoData("/data/iteminfo.data");
                                    items.itemInfo = RandomUtil.infoTexts;
                                    RandomUtil.loadInfoData("/data/skillsinfo.data");
                                    items.skillInfo = RandomUtil.infoTexts;
                                    RandomUtil.clearInfoData();
                                    this.gameMenu.resetSlots();
                                    this.gameMenu.loadIconImages();
                                    this.gameMenu.loadMissionData();
                                    // Shop counters start at zero on every load that runs this
                                    // step.
                                    this.smsShop.spent = 0;
                                    this.smsShop.claimedSkillA = 0;
                                    this.smsShop.claimedSkillB = 0;
                                    break;
                                }
                                case 16:
                                    this.menuScene = new MenuScreen(this);
                                    break;
                                case 17:
                                    this.menuScene.loadMenu();
                                    break;
                                case 18:
                                    this.battleScene.placeRoles();
                                    break;
                                case 19: {
                                    BattleScene scene = this.battleScene;
                                    // With portals, the hero is placed at the centre of the entry
                                    // portal. For directions 0 and 1, x is shifted by (length - 1)
                                    // * halfTile, so a 3-tile portal with halfTile 8 puts the hero
                                    // 16 px right of the portal x. Directions 0, 1, 2 and 3 set
                                    // facings 1, 0, 3 and 2.
                                    if (scene.portals.length > 0) {
                                        switch (scene.portals[this.mapScene.entryPortal].direction) {
                                            case 0:
                                                scene.roles[0].setDirection((byte) 1);
                                                scene.roles[0].setPosition(scene.portals[this.mapScene.entryPortal].x
                                                        + (scene.portals[this.mapScene.entryPortal].length - 1) * this.mapScene.halfTile, 0,
                                                        scene.portals[this.mapScene.entryPortal].y);
                                                break;
                                            case 1:
                                                scene.roles[0].setDirection((byte) 0);
                                                scene.roles[0].setPosition(scene.portals[this.mapScene.entryPortal].x
                                                        + (scene.portals[this.mapScene.entryPortal].length - 1) * this.mapScene.halfTile, 0,
                                                        scene.portals[this.mapScene.entryPortal].y);
                                                break;
                                            case 2:
                                                scene.roles[0].setDirection((byte) 3);
                                                scene.roles[0].setPosition(scene.portals[this.mapScene.entryPortal].x, 0,
                                                        scene.portals[this.mapScene.entryPortal].y
                                                        + (scene.portals[this.mapScene.entryPortal].length - 1) * this.mapScene.halfTile);
                                                break;
                                            case 3:
                                                scene.roles[0].setDirection((byte) 2);
                                                scene.roles[0].setPosition(scene.portals[this.mapScene.entryPortal].x, 0,
                                                        scene.portals[this.mapScene.entryPortal].y
                                                        + (scene.portals[this.mapScene.entryPortal].length - 1) * this.mapScene.halfTile);
                                                break;
                                            default:
                                                break;
                                        }
                                        scene.alignFollowers();
                                        break;
                                    }
                                    // Without portals, map 46 uses spawnTable entries 4 and 5 as
                                    // tile coordinates: (3, 5) with tileSize 16 gives (48, 80).
                                    if (this.mapScene.mapId == 46) {
                                        scene.roles[0].setPosition(this.mapScene.spawnTable[this.mapScene.spawnIndex][4] * this.mapScene.tileSize, 0,
                                                this.mapScene.spawnTable[this.mapScene.spawnIndex][5] * this.mapScene.tileSize);
                                        scene.alignFollowers();
                                    }
                                    break;
                                }
                                case 20: {
                                    GameMenu items = this.gameMenu;
                                    // The store is open only while the saved records are read.
                                    // Setting nextMapId to the saved mapId makes step 4 in the
                                    // same row load the saved map, so step 20 has to come before
                                    // step 4.
                                    this.dataStore.open();
                                    items.loadItems();
                                    items.loadWeapons();
                                    items.loadArmors();
                                    items.loadMissions();
                                    items.loadMapState();
                                    items.loadEquipment();
                                    items.loadHeroes();
                                    items.loadProgress();
                                    items.loadCoins();
                                    this.smsShop.loadCounts();
                                    this.dataStore.close();
                                    this.mapScene.nextMapId = this.mapScene.mapId;
                                    break;
                                }
                                case 21: {
                                    // A new party gets two kinds of item, five of each.
                                    this.battleScene.resetParty();
                                    GameMenu items = this.gameMenu;
                                    items.addItem((byte) 0, (byte) 5);
                                    items.addItem((byte) 3, (byte) 5);
                                    break;
                                }
                                case 22:
                                    this.menuScene = null;
                                    break;
                                case 23:
                                    this.mapScene = null;
                                    this.battleScene = null;
                                    this.gameMenu = null;
                                    break;
                                case 24:
                                    this.battleScene.loadNpcs();
                                    this.battleScene.loadEvents();
                                    break;
                                case 25: {
                                    GameMenu items = this.gameMenu;
                                    // A battle map is chosen at random from the row for arenaTiers
                                    // - 1, and the enemy group comes from the cell under the arena
                                    // cursor.
                                    byte battleMap = items.tierBattleMaps[items.arenaTiers - 1][RandomUtil.random(items.tierBattleMaps[items.arenaTiers - 1].length)];
                                    this.mapScene.loadBattleMap(battleMap);
                                    this.mapScene.buildTiles();
                                    this.camera.setTargetBounds(0, 0, 176, 180, this.mapScene.areaWidth, this.mapScene.areaHeight);
                                    this.mapScene.setMode(3);
                                    this.battleScene.enemyGroup = this.gameMenu.cellEnemies[this.gameMenu.tierCells[this.gameMenu.arenaTier][this.gameMenu.arenaScroll + this.gameMenu.arenaCursor]];
                                    break;
                                }
                                case 26:
                                    this.battleScene.prepareBattle();
                                    this.mapScene.setMode(3);
                                    this.camera.storeView(3);
                                    this.camera.resetPosition();
                                    this.battleScene.placeFighter(this.battleScene.fighters[0]);
                                    break;
                                case 27:
                                    // Each map has its own track, which starts when loading ends.
                                    // tipTimer 99 starts a tip on the first map frame, and
                                    // startBanner slides the banner in.
                                    this.pendingMusic = this.mapScene.mapMusic[this.mapScene.mapId];
                                    this.battleScene.sortRoles();
                                    this.battleScene.setTalking(false, (byte) -1);
                                    this.battleScene.updateFollowers();
                                    this.tipTimer = 99;
                                    this.mapScene.needsRedraw = true;
                                    startBanner();
                                    break;
                                case 28:
                                    this.pendingMusic = 6;
                                    break;
                                case 29:
                                    loadHelpText();
                                    // The help pages, the about text and the ui images are
                                    // prepared on the way to the title menu.
                                    this.aboutLines = wrapText("\u6e38\u620f\u540d\u79f0:|\u771f\u897f\u6e38\u8bb0-\u56db\u5723\u964d\u4e34|\u53d1\u884c\u5546\uff1aSample Games|\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000|\u5ba2\u670dEMAIL\uff1a|service@mail.example|\u5f00\u53d1\u5546\uff1a|Sample Studio",
                                            156);
                                    loadUiImages();
                                    break;
                                case 30: {
                                    this.menuScene.loadSecondMenu();
                                    // This scene uses a fixed enemy group and layout.
                                    byte[] group = {4, 12};
                                    this.battleScene.enemyGroup = group;
                                    byte[] layout = {4, 4, 12, 4};
                                    this.battleScene.enemyLayout = layout;
                                    this.camera.setBounds(0, 0, 176, 208, 176, 208);
                                    this.camera.storeView(2);
                                    break;
                                }
                                case 31:
                                    this.battleScene.loadStoryBattle();
                                    break;
                                case 32:
                                    this.mapScene.loadTiles(1);
                                    this.mapScene.buildTiles();
                                    this.camera.setTargetBounds(0, 0, 176, 180, this.mapScene.areaWidth, this.mapScene.areaHeight);
                                    this.mapScene.setMode(3);
                                    break;
                                case 33: {
                                    MenuScreen menu = this.menuScene;
                                    this.battleScene.alignFollowers();
                                    this.battleScene.storyStep = 0;
                                    menu.moreImages = null;
                                    menu.titleImages = null;
                                    menu.menuImages = null;
                                    break;
                                }
                                case 34:
                                    this.mapScene.releaseTiles();
                                    this.battleScene.releaseResources();
                                    break;
                                case 35:
                                    this.pendingMusic = -1;
                                    break;
                                case 36:
                                    this.gameMenu.saveAll();
                                    break;
                                case 37: {
                                    MapScene map = this.mapScene;
                                    // A full-screen offscreen image that the map can draw into.
                                    map.screenBuffer = Image.createImage(176, 208);
                                    map.bufferGraphics = map.screenBuffer.getGraphics();
                                    map.bufferDirect = DirectUtils.getDirectGraphics(map.bufferGraphics);
                                    map.needsRedraw = true;
                                    break;
                                }
                                case 38: {
                                    MapScene map = this.mapScene;
                                    // An offscreen image twice the screen width and 180 px high,
                                    // filled once by step 39.
                                    map.wideBuffer = Image.createImage(352, 180);
                                    map.wideGraphics = map.wideBuffer.getGraphics();
                                    map.wideDirect = DirectUtils.getDirectGraphics(map.wideGraphics);
                                    break;
                                }
                                case 39: {
                                    MapScene map = this.mapScene;
                                    // Maps with a background draw it into the wide buffer at mode
                                    // 3, together with covers 0 and 1. Then mode and target switch
                                    // back to the canvas Graphics stored by the last paint.
                                    if (map.backgroundId > -1) {
                                        map.setTarget(map.wideGraphics, map.wideDirect);
                                        map.clipX = 0;
                                        map.clipY = 0;
                                        map.clipWidth = 352;
                                        map.clipHeight = 180;
                                        map.setMode(3);
                                        map.drawRegion(map.wideGraphics, map.clipX, map.clipY, map.clipWidth, map.clipHeight);
                                        map.drawCover(0);
                                        map.drawCover(1);
                                        map.setMode(2);
                                        map.setTarget(this.graphics, this.directGraphics);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // One step per frame.
                            this.loadStep++;
                            break;
                        }
                        // Loading is done: the pending track starts, the state switches, and for
                        // the map state enterMap runs with the hero.
                        if (this.pendingMusic > -1) {
                            loadMusic(this.pendingMusic);
                            this.soundManager.play();
                        }
                        setGameState(this.loadTarget);
                        if (this.gameState == 2) {
                            this.mapScene.enterMap(this.battleScene.roles[0]);
                        }
                        System.gc();
                        break;
                    }
                    case 11: {
                        // Under a dialogue box, the map or battle keeps moving, but map events,
                        // followers and boss logic are not updated.
                        switch (this.previousState) {
                            case 2:
                                this.camera.saveLastPosition();
                                this.battleScene.updateRoles();
                                this.battleScene.sortRoles();
                                this.camera.trackPoint(this.battleScene.roles[0]);
                                break;
                            case 3:
                                this.battleScene.updateBattleScript();
                                this.camera.followFighter(this.battleScene.activeFighter);
                                break;
                            default:
                                break;
                        }
                        GameMenu items = this.gameMenu;
                        // One more character is shown each frame, up to totalChars.
                        if (++items.shownChars > items.totalChars) {
                            items.shownChars = items.totalChars;
                        }
                        break;
                    }
                    case 18:
                        this.gameMenu.updateBoard();
                        break;
                    default:
                        break;
                }
                // A pause waits until loading has finished. It keeps the state to return to, stops
                // the sound and releases held keys.
                if (this.pauseRequested && this.gameState != 9) {
                    this.pauseRequested = false;
                    this.pausedState = this.gameState;
                    this.gameState = 16;
                    this.soundManager.stop();
                    Input.releaseAll();
                }
                this.frameCounter = ++this.frameCounter > 99999 ? 0 : this.frameCounter;
                // serviceRepaints blocks until paint has run, so the frame time measured below
                // includes drawing.
                repaint();
                serviceRepaints();
                this.frameSleepExtra = 0;
                if (this.flashActive && this.gameState == 3) {
                    this.frameSleepExtra = 200;
                }
                this.frameElapsed = System.currentTimeMillis() - this.frameStartTime;
                // Sleep fills the rest of the frame: 30 ms of work sleeps 70 ms, or 270 ms during
                // a battle flash. A frame that overruns does not sleep.
                if (this.frameElapsed < 100 + this.frameSleepExtra) {
                    Thread.sleep(100 + this.frameSleepExtra - this.frameElapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitGame();
    }

    protected final void keyPressed(int keyCode) {
        // Key codes are only recorded here; run reads them at the start of the next frame.
        Input.keyDown(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        Input.keyUp(keyCode);
    }

    public final void fillScreenRect(int color, int x, int y, int width, int height) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * Applies offsetX and offsetY. Transform 0 uses the plain Graphics; any other transform goes
     * through DirectGraphics with toManipulation.
     */
    public final void drawSprite(Image image, int x, int y, int anchor, int transform) {
        int screenX = x + this.offsetX;
        int screenY = y + this.offsetY;
        if (transform == 0) {
            this.graphics.drawImage(image, screenX, screenY, anchor);
            return;
        }
        this.directGraphics.drawImage(image, screenX, screenY, anchor, toManipulation(transform));
    }

    /**
     * Maps a transform index 0 to 7 to a DirectGraphics manipulation value; 4 and 7 add a flip to
     * a rotation. Any other index gives 0, which means no change.
     */
    public static int toManipulation(int transform) {
        switch (transform) {
            case 0:
                return 0;
            case 1:
                return 16384;
            case 2:
                return 8192;
            case 3:
                return 180;
            case 4:
                return 8462;
            case 5:
                return 270;
            case 6:
                return 90;
            case 7:
                return 8282;
            default:
                return 0;
        }
    }

    /**
     * Looks up column 2 of the transform's row: transform 1 gives 3 and transform 4 gives 5.
     * transform must be 0 to 7.
     */
    private byte mirrorTransform(int transform, int axis) {
        return this.transformTable[transform][2];
    }

    /**
     * With mode 2, the part is mirrored about originX, and its left edge goes to originX - x -
     * frameWidth: a 20 px part at x 10 with origin 100 starts at 70. Width and height swap for
     * rotated transforms, and the part is drawn only if that box overlaps the camera.
     */
    public final void drawLayerSprite(Image image, int x, int y, int anchor, int transform, int originX, int originY, int mode) {
        short width = (short) image.getWidth();
        short height = (short) image.getHeight();
        int frameWidth = getFrameW(transform, width, height);
        int frameHeight = getFrameH(transform, width, height);
        if (mode == 2) {
            byte mirrored = mirrorTransform(transform, 2);
            this.drawX = originX - x - frameWidth;
            this.drawY = originY + y;
            if (this.camera.overlaps(this.drawX, this.drawY, frameWidth, frameHeight)) {
                drawSprite(image, this.drawX, this.drawY, 20, mirrored);
            }
        } else {
            this.drawX = originX + x;
            this.drawY = originY + y;
            if (this.camera.overlaps(this.drawX, this.drawY, frameWidth, frameHeight)) {
                drawSprite(image, this.drawX, this.drawY, 20, transform);
            }
        }
    }

    /**
     * Places a part at origin plus offset, with no culling.
     */
    public final void drawFramedSprite(Image image, int x, int y, int anchor, int transform, int originX, int originY) {
        this.drawX = originX + x;
        this.drawY = originY + y;
        drawSprite(image, this.drawX, this.drawY, anchor, transform);
    }

    // rotated transforms swap width and height
    public static int getFrameW(int transform, int width, int height) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return height;
            default:
                return width;
        }
    }

    /**
     * Like getFrameW: a 30 by 10 image with transform 5 gives height 30.
     */
    public static int getFrameH(int transform, int width, int height) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return width;
            default:
                return height;
        }
    }

    /**
     * Direct writes to gameState, in enterScene and on leaving the pause screen, bypass this and
     * leave previousState alone.
     */
    public final void setGameState(int state) {
        this.previousState = this.gameState;
        this.gameState = (byte) state;
    }

    /**
     * Starts loading row loadRow of loadSteps, then enters state target. A hint is picked at random
     * for the loading screen and wrapped to 156 px.
     */
    public final void enterScene(int target, int loadRow) {
        // gameState is written directly here, so previousState is left as it was.
        this.loadTarget = (byte) target;
        this.loadRow = (byte) loadRow;
        this.gameState = 9;
        this.loadStep = 0;
        this.loadingLines = null;
        this.loadingLines = wrapText(this.loadingTips[RandomUtil.random(this.loadingTips.length)], 156);
    }

    public final void drawColorText(String text, int x, int y, int anchor, int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, anchor);
    }

    // draws text where "#n" switches to colorTable[n]
    public final void drawTextLines(String text, int x, int y, int anchor) {
        // Anchor 17 centres the text by moving x left by half of textWidth; any other anchor draws
        // from x. Colour starts at 0 on every call. Each '#' has to be followed by a digit, or
        // parseInt throws.
        int color = 0;
        switch (anchor) {
            case 17:
                x -= textWidth(text) >> 1;
                break;
            default:
                break;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == '#') {
                i++;
                int colorIndex = Integer.parseInt(new StringBuffer().append(text.charAt(i)).append("").toString());
                color = this.colorTable[colorIndex];
            } else {
                this.graphics.setColor(color);
                this.graphics.drawChar(ch, x, y, 20);
                x += Font.getFont(0, 0, 8).charWidth(ch);
            }
        }
    }

    /**
     * Until a fade to state 2 or 3 clears it, applyCamera fills the camera area with snapshotColor
     * as the colour each frame.
     */
    public final void setSnapshot(int snapshotColor) {
        this.snapshotColor = snapshotColor;
        this.snapshotPending = true;
    }

    private void applyCamera() {
        // Runs at the start of drawMap and drawBattle, before anything else is drawn.
        if (this.snapshotPending) {
            fillScreenRect(this.snapshotColor, 0, 0, this.camera.frameWidth, this.camera.frameHeight);
        }
    }

    // splits text at '|' and at the given pixel width, carrying the last color code to the next line
    public final String[] wrapText(String text, int maxWidth) {
        // pos moves one character at a time. A '|' always ends a line, and a '#' and its digit are
        // skipped without adding width. When a character pushes lineWidth past maxWidth, the line
        // ends before it and pos steps back, so that character is measured again as the first of
        // the next line. With 12 px characters and maxWidth 156, 13 fit and the 14th starts a new
        // line.
        String color = "#0";
        String[] lines = null;
        int start = 0;
        int pos = -1;
        int lineWidth = 0;
        // An empty text never enters the loop and returns null.
        while (start < text.length()) {
            pos++;
            if (pos <= text.length() - 1) {
                if (text.charAt(pos) == '|') {
                    int lastIndexOf;
                    // After each line, the last colour code in it (a '#' and the following digit)
                    // becomes the colour of the next line.
                    if ((lastIndexOf = (lines = appendLine(lines, text.substring(start, pos), color))[lines.length - 1].lastIndexOf(35)) > -1) {
                        color = lines[lines.length - 1].substring(lastIndexOf, lastIndexOf + 2);
                    }
                    start = pos + 1;
                    lineWidth = 0;
                    continue;
                }
                if (text.charAt(pos) == '#') {
                    pos++;
                    continue;
                }
                if ((lineWidth += Font.getFont(0, 0, 8).charWidth(text.charAt(pos))) > maxWidth) {
                    int lastIndexOf;
                    if ((lastIndexOf = (lines = appendLine(lines, text.substring(start, pos), color))[lines.length - 1].lastIndexOf(35)) > -1) {
                        color = lines[lines.length - 1].substring(lastIndexOf, lastIndexOf + 2);
                    }
                    start = pos;
                    pos--;
                    lineWidth = 0;
                }
                continue;
            }
            // The rest of the text, past the last break, becomes the final line.
            lines = appendLine(lines, text.substring(start), color);
            break;
        }
        return lines;
    }

    /**
     * Copies into an array one longer on each call. Each stored line starts with a colour code:
     * the first gets #0 and later ones the carried colour, unless the line already begins with
     * '#'. The line has to be non-empty, since charAt(0) is read.
     */
    private static String[] appendLine(String[] lines, String line, String color) {
        if (lines == null) {
            String[] result = new String[1];
            if (line.charAt(0) != '#') {
                line = new StringBuffer().append("#0").append(line).toString();
            }
            result[0] = line;
            return result;
        }
        String[] result = new String[lines.length + 1];
        for (int i = 0; i < lines.length; i++) {
            result[i] = lines[i];
        }
        if (line.charAt(0) != '#') {
            line = new StringBuffer().append(color).append(line).toString();
        }
        result[result.length - 1] = line;
        return result;
    }

    final void drawStringList(String[] lines, int x, int y, int anchor, int first, int count) {
        // Draws count rows starting at index first, 15 px apart, and skips indexes outside the
        // array, so scrolling past the end leaves blank rows.
        for (int row = 0; row < count; row++) {
            int index;
            if ((index = row + first) > -1 && index < lines.length) {
                drawTextLines(lines[index], x, y + row * 15, anchor);
            }
        }
    }

    public final void drawTextBlock(String[] lines, int x, int y, int anchor, int first, int count, int fade) {
        int color = 0;
        for (int row = 0; row < count; row++) {
            int index = row;
            // Rows are centred on x 88, at y 10 plus 15 px per row.
            if (row > -1 && index < lines.length) {
                String line = lines[index];
                int lineX = 88 - (textWidth(line) >> 1);
                for (int i = 0; i < line.length(); i++) {
                    char ch;
                    if ((ch = line.charAt(i)) == '#') {
                        i++;
                        int colorIndex = Integer.parseInt(new StringBuffer().append(line.charAt(i)).append("").toString());
                        color = this.colorTable[colorIndex];
                        // the newest line fades in from black
                        if (row == count - 1 && fade > -1 && colorIndex == 1) {
                            // fade * 1118481 adds 0x111111 per step, so fade 0 gives black and
                            // fade 9 gives 0x999999. Only colour code #1 on the last drawn row is
                            // replaced.
                            color = fade * 1118481;
                        }
                    } else {
                        this.graphics.setColor(color);
                        this.graphics.drawChar(ch, lineX, 10 + row * 15, 20);
                        lineX += Font.getFont(0, 0, 8).charWidth(ch);
                    }
                }
            }
        }
    }

    /**
     * Width of the text as drawn: each '#' and the character after it are skipped.
     */
    public static int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '#') {
                i++;
            } else {
                width += Font.getFont(0, 0, 8).charWidth(text.charAt(i));
            }
        }
        return width;
    }

    final void resetFade() {
        // Starts closing: every column goes to 0, queued keys are cleared and input is disabled
        // until drawFadeStep finishes opening.
        this.fadeState = 0;
        for (int i = 0; i < this.fadeColumns.length; i++) {
            this.fadeColumns[i] = 0;
        }
        Input.clear();
        Input.enabled = false;
    }

    /**
     * Advances the fade once per frame. Columns grow 6 px per frame up to 24, so closing takes 4
     * frames. On the next frame state 2 makes the switch named by fadeTarget and starts opening,
     * which takes 4 more frames. All columns move together, so checking the last one is enough.
     */
    private void drawFadeStep() {
        switch (this.fadeState) {
            case 0:
                for (int i = 0; i < this.fadeColumns.length; i++) {
                    this.fadeColumns[i] += 6;
                    this.fadeColumns[i] = this.fadeColumns[i] > 24 ? (byte) 24 : this.fadeColumns[i];
                }
                if (this.fadeColumns[this.fadeColumns.length - 1] == 24) {
                    this.fadeState = 2;
                    return;
                }
                break;
            case 1:
                for (int i = 0; i < this.fadeColumns.length; i++) {
                    this.fadeColumns[i] -= 6;
                    this.fadeColumns[i] = this.fadeColumns[i] < 0 ? (byte) 0 : this.fadeColumns[i];
                }
                if (this.fadeColumns[this.fadeColumns.length - 1] == 0) {
                    Input.enabled = true;
                    this.fadeState = 3;
                    switch (this.gameState) {
                        case 2:
                            // On reaching the map, script 6 is tried first. Only if it does not
                            // start is the new-challenge notice shown, and the flag is then
                            // cleared so it shows once.
                            if (!this.battleScene.startScript((byte) 6) && this.gameMenu.newChallenge) {
                                this.gameMenu.newChallenge = false;
                                this.gameMenu.showNotice("\u6b66\u6597\u4f1a\u5f00\u542f\u65b0\u7684\u6311\u6218\u3002");
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                switch (this.fadeTarget) {
                    case 2:
                        this.snapshotPending = false;
                        this.battleScene.paused = false;
                        this.mapScene.setMode(2);
                        this.camera.storeView(2);
                        this.camera.snapTo(this.battleScene.roles[0]);
                        this.battleScene.sortRoles();
                        startBanner();
                        setGameState(2);
                        this.fadeState = 1;
                        return;
                    case 3:
                        this.snapshotPending = false;
                        this.battleScene.paused = false;
                        this.mapScene.setMode(3);
                        this.camera.storeView(3);
                        this.camera.resetPosition();
                        this.battleScene.activeFighter = this.battleScene.fighters[0];
                        this.battleScene.initBattle();
                        startBanner();
                        setGameState(3);
                        this.fadeState = 1;
                        // Scripts 0 to 4 are tried in order, stopping at the first that starts;
                        // script 5 is tried only when none of them did.
                        if (!this.battleScene.startScript((byte) 0) && !this.battleScene.startScript((byte) 1) && !this.battleScene.startScript((byte) 2)
                                && !this.battleScene.startScript((byte) 3) && !this.battleScene.startScript((byte) 4)) {
                            this.battleScene.startScript((byte) 5);
                        }
                        return;
                    case 14:
                        // The failure dialog opens with the first answer highlighted.
                        this.dialogChoice = 0;
                        setGameState(14);
                        this.fadeState = 1;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Column i covers w px starting at i*24 + 12 - w/2; at w 12, column 0 spans x 6 to 18. State 2
     * covers the whole screen, and state 3 draws nothing.
     */
    private void drawFade() {
        this.graphics.setColor(0);
        switch (this.fadeState) {
            case 0:
                for (int i = 0; i < this.fadeColumns.length; i++) {
                    this.graphics.fillRect(i * 24 + 12 - (this.fadeColumns[i] >> 1), 0, this.fadeColumns[i], 208);
                }
                return;
            case 1:
                for (int i = 0; i < this.fadeColumns.length; i++) {
                    this.graphics.fillRect(i * 24 + 12 - (this.fadeColumns[i] >> 1), 0, this.fadeColumns[i], 208);
                }
                break;
            case 2:
                this.graphics.fillRect(0, 0, 176, 208);
                return;
            default:
                break;
        }
    }

    private void loadUiImages() {
        // The clip data and the four sheets are read, the sheets are cut into pieces, and the clip
        // table is dropped.
        RandomUtil.loadClipData("/data/ui.data");
        this.uiClips = RandomUtil.clips;
        this.uiFrames = RandomUtil.frames;
        this.uiLayers = RandomUtil.layers;
        RandomUtil.clearClipData();
        this.uiImages = new Image[4];
        for (int i = 0; i < this.uiImages.length; i++) {
            this.uiImages[i] = RandomUtil.loadImage("/ui/ui" + i + ".png");
        }
        this.uiImages = RandomUtil.cutImages(this.uiImages, this.uiClips);
        this.uiClips = null;
    }

    public final void drawLayer(byte group, byte layer, int x, int y) {
        // The layer names a frame in uiFrames, whose parts are drawn at origin (9, 6).
        byte frame = this.uiLayers[group][layer][0];
        for (int i = 0; i < this.uiFrames[frame].length; i++) {
            drawFramedSprite(this.uiImages[this.uiFrames[frame][i][0]], this.uiFrames[frame][i][2], this.uiFrames[frame][i][3], 20, this.uiFrames[frame][i][1], 9, 6);
        }
    }

    public final void drawFrameSprites(int frame, int x, int y) {
        // Each part {piece, transform, dx, dy} is drawn at (x + dx, y + dy).
        for (int i = 0; i < this.uiFrames[frame].length; i++) {
            drawFramedSprite(this.uiImages[this.uiFrames[frame][i][0]], this.uiFrames[frame][i][2], this.uiFrames[frame][i][3], 20, this.uiFrames[frame][i][1], x, y);
        }
    }

    public final void drawUiSprite(int index, int x, int y, int anchor, int transform) {
        drawSprite(this.uiImages[index], x, y, anchor, 0);
    }

    // arrow icons bob with the frame counter
    public final void drawDpadIcon(int direction, int x, int y, int anchor) {
        // Direction 0 shifts up, 1 down, 2 left and 3 right, by 0 or 1 px on alternate frames.
        switch (direction) {
            case 0:
                drawUiSprite(127, x, y - this.frameCounter % 2, anchor, 0);
                return;
            case 1:
                drawUiSprite(128, x, y + this.frameCounter % 2, anchor, 0);
                return;
            case 2:
                drawUiSprite(129, x - this.frameCounter % 2, y, anchor, 0);
                return;
            case 3:
                drawUiSprite(11, x + this.frameCounter % 2, y, anchor, 0);
                break;
            default:
                break;
        }
    }

    public final void writeRecord(byte[] data, int id) {
        this.dataStore.write(id, data);
    }

    public final byte[] readRecord(int id) {
        return this.dataStore.read(id);
    }

    public final void drawFrames(Image[] images, short[][][] frames, int frame, int x, int y) {
        // The same part loop as drawFrameSprites, with the caller's own images and frames.
        for (int i = 0; i < frames[frame].length; i++) {
            drawFramedSprite(images[frames[frame][i][0]], frames[frame][i][2], frames[frame][i][3], 20, frames[frame][i][1], x, y);
        }
    }

    public final void drawConfirmDialog() {
        // The highlight sprite sits under the left answer for choice 0 and under the right answer
        // for choice 1.
        drawFrameSprites(6, 19, 68);
        switch (this.dialogChoice) {
            case 0:
                drawUiSprite(20, 40, 130, 36, 0);
                break;
            case 1:
                drawUiSprite(20, 136, 130, 40, 0);
                break;
            default:
                break;
        }
        drawColorText("\u662f", 46, 130, 36, 0);
        drawColorText("\u5426", 130, 130, 40, 0);
    }

    private void exitGame() {
        // Sound stops before the midlet is destroyed.
        this.soundManager.stop();
        this.midlet.destroyApp(true);
    }

    private void loadMusic(int music) {
        // Remembered so that a pause, a volume change or the loop's restart check can reload the
        // same track.
        this.currentMusic = music;
        this.soundManager.load("/data/" + music + ".m");
    }

    public final void handleVolumeKeys() {
        // Confirm and back both leave the page: to menu screen 0 in the title state, or to system
        // page 0 in the game menu.
        if (Input.isPressed(327712)) {
            switch (this.gameState) {
                case 1:
                    this.menuScene.stateId = 0;
                    return;
                case 12:
                    this.gameMenu.systemState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (Input.isPressed(16400)) {
            // Volume stays within 0 to 4, so pressing right at 4 keeps 4. Each change reloads and
            // plays the track, so the new level is heard at once.
            this.soundManager.volume = --this.soundManager.volume < 0 ? 0 : this.soundManager.volume;
            loadMusic(this.currentMusic);
            this.soundManager.applyVolume();
            this.soundManager.play();
            return;
        }
        if (Input.isPressed(32832)) {
            this.soundManager.volume = ++this.soundManager.volume > 4 ? 4 : this.soundManager.volume;
            loadMusic(this.currentMusic);
            this.soundManager.applyVolume();
            this.soundManager.play();
            return;
        }
        if (Input.isPressed(131072)) {
            switch (this.gameState) {
                case 1:
                    this.menuScene.stateId = 0;
                    return;
                case 12:
                    this.gameMenu.systemState = 0;
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawVolumePage() {
        drawLayer((byte) 1, (byte) 0, 9, 6);
        drawFrameSprites(4, 9, 42);
        drawUiSprite(0, 88, 65, 17, 0);
        // Volume 0 shows text; otherwise one icon is drawn per level, 12 px apart from x 70, so
        // volume 4 uses x 70, 82, 94 and 106.
        if (this.soundManager.volume == 0) {
            drawColorText("\u5173\u95ed", 88, 95, 17, 0);
        } else {
            for (int i = 0; i < this.soundManager.volume; i++) {
                drawUiSprite(15, 70 + i * 12, 105, 3, 0);
            }
        }
        drawDpadIcon(2, 60, 105, 10);
        drawDpadIcon(3, 116, 105, 6);
    }

    protected final void hideNotify() {
        // Called when the canvas is hidden. Keys are cleared so none stay held, and a pause is
        // requested unless the game is already paused; run applies it at the end of its frame.
        Input.clear();
        if (this.gameState != 16) {
            this.pauseRequested = true;
        }
    }

    public final void drawText(String text, int x, int y, int anchor, int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, anchor);
    }

    public final void handleHelpKeys() {
        // Up and down scroll within the page, clamped to 0 and to the line count minus the visible
        // lines. Left and right change page with wraparound and scroll back to the top.
        if (Input.isPressed(4100)) {
            this.helpScroll = --this.helpScroll < 0 ? (byte) 0 : this.helpScroll;
            return;
        }
        if (Input.isPressed(8448)) {
            byte remaining = (byte) (this.helpPages[this.helpPage].length - this.helpVisibleLines);
            byte limit = remaining < 0 ? (byte) 0 : remaining;
            this.helpScroll = ++this.helpScroll > limit ? limit : this.helpScroll;
            return;
        }
        if (Input.isPressed(16400)) {
            this.helpPage = --this.helpPage < 0 ? (byte) (this.helpPages.length - 1) : this.helpPage;
            this.helpScroll = 0;
            return;
        }
        if (Input.isPressed(32832)) {
            this.helpPage = ++this.helpPage > this.helpPages.length - 1 ? (byte) 0 : this.helpPage;
            this.helpScroll = 0;
            return;
        }
        if (Input.isPressed(196608)) {
            switch (this.gameState) {
                case 1:
                    this.menuScene.stateId = 0;
                    return;
                case 12:
                    this.gameMenu.systemState = 0;
                    break;
                default:
                    break;
            }
        }
    }

    public final void resetHelpPage() {
        // Eight lines are visible on a help or about page.
        this.helpPage = 0;
        this.helpScroll = 0;
        this.helpVisibleLines = 8;
    }

    private void loadHelpText() {
        String[] pages = {"\u64cd\u4f5c\u8bf4\u660e\uff1a|\u65c5\u884c\u4e2d\uff1a|2\u30014\u30016\u30018\u952e\u79fb\u52a8\uff0c5\u952e\u5bf9\u8bdd\u3002|0\u952e\u5f00\u5173\u5c0f\u5730\u56fe\u3002|1\u952e\u5feb\u901f\u67e5\u770b\u4efb\u52a1\u5217\u8868\u3002|3\u952e\u5feb\u901f\u6253\u5f00\u80cc\u5305\u3002|7\u952e\u5feb\u901f\u6253\u5f00\u88c5\u5907\u754c\u9762\u3002|\u6218\u6597\u4e2d\uff1a|2\u30014\u30016\u30018\u952e\u79fb\u52a8\uff0c5\u952e\u653b\u51fb\u3002|\u6309\u4f4f5\u952e\uff0c\u6839\u636e\u84c4\u529b\u65f6\u95f4\u4f7f\u7528\u4e0d\u540c\u7684\u5fc5\u6740\u6280\u3002",
                "\u4eba\u7269\u5c5e\u6027\uff1a|\u751f\u547d\uff1a\u4e3b\u89d2\u53d7\u4f24\u6d88\u8017\u751f\u547d\u3002|\u6cd5\u529b\uff1a\u4e3b\u89d2\u4f7f\u7528\u6280\u80fd\u6d88\u8017\u6cd5\u529b\u3002|\u7ecf\u9a8c\uff1a\u4e3b\u89d2\u5347\u7ea7\u6240\u9700\u7684\u7ecf\u9a8c\u3002|\u7b49\u7ea7\uff1a\u4e3b\u89d2\u5f53\u524d\u7b49\u7ea7\u3002|\u7269\u653b\uff1a\u4e3b\u89d2\u7269\u7406\u653b\u51fb\u7684\u653b\u51fb\u529b\u3002|\u6cd5\u653b\uff1a\u4e3b\u89d2\u6cd5\u672f\u653b\u51fb\u7684\u653b\u51fb\u529b\u3002|\u66b4\u51fb\uff1a\u5f71\u54cd\u4e3b\u89d2\u6253\u51fa\u81f4\u547d\u4f24\u5bb3\u7684\u51e0\u7387\u3002|\u9632\u5fa1\uff1a\u4e3b\u89d2\u7684\u9632\u5fa1\u529b\u3002|\u95ea\u907f\uff1a\u5f71\u54cd\u4e3b\u89d2\u7684\u95ea\u907f\u7387\u3002",
                "\u63a8\u8350\u88c5\u5907\uff1a|\u5b59\u609f\u7a7a\u9002\u5408\u7a7f\u52a0#2\u7269\u653b#0\u548c#2\u66b4\u51fb#0\u7684\u88c5\u5907\u3002|\u5510\u4e09\u85cf\u9002\u5408\u7a7f\u52a0#2\u6cd5\u653b#0\u548c#2\u6cd5\u529b#0\u7684\u88c5\u5907\u3002|\u732a\u516b\u6212\u9002\u5408\u7a7f\u52a0#2\u751f\u547d#0\u548c#2\u9632\u5fa1#0\u7684\u88c5\u5907\u3002|\u6c99\u609f\u51c0\u9002\u5408\u7a7f\u52a0#2\u6cd5\u653b#0\u548c#2\u66b4\u51fb#0\u7684\u88c5\u5907\u3002",
                "\u6218\u6597\u4fe1\u606f\uff1a|\u654c\u4eba\u7ed9\u4e3b\u89d2\u9020\u6210\u7684\u4e0d\u826f\u72b6\u6001|\u6bd2\uff1a\u4e3b\u89d2\u6301\u7eed\u6389\u8840\u3002|\u6162\uff1a\u4e3b\u89d2\u7684\u79fb\u52a8\u901f\u5ea6\u53d8\u6162\u3002|\u53cd\uff1a\u5bf9\u4e3b\u89d2\u9020\u6210\u6df7\u4e71\uff0c\u79fb\u52a8\u53cd\u5411\u3002|\u6218\u6597\u65f6\u654c\u4eba\u7684\u540d\u5b57\u5e26\u6709\u989c\u8272|\u767d\u8272\uff0c\u8868\u793a\u6bd4\u5b59\u609f\u7a7a\u4f4e5\u7ea7\u4ee5\u4e0a\uff0c\u4e0d\u4f1a\u83b7\u5f97\u7ecf\u9a8c\u3002|#8\u7eff\u8272#0\uff0c\u8868\u793a\u548c\u5b59\u609f\u7a7a\u4e0a\u4e0b\u76f8\u5dee\u57285\u7ea7\u4e4b\u5185\uff0c\u6700\u9002\u5408\u6218\u6597\u3002|#9\u6a59\u8272#0\uff0c\u8868\u793a\u6bd4\u5b59\u609f\u7a7a\u9ad85\u523010\u7ea7\uff0c\u6218\u6597\u4f1a\u5f88\u56f0\u96be\u3002|#2\u7ea2\u8272#0\uff0c\u8868\u793a\u6bd4\u5b59\u609f\u7a7a\u9ad810\u7ea7\u4ee5\u4e0a\uff0c\u65e0\u6cd5\u6218\u80dc\u654c\u4eba\u3002",
                "\u5176\u4ed6\uff1a|\u65c5\u884c\u72b6\u6001\u4e0b\u53ef\u4ee5\u968f\u65f6\u4fdd\u5b58\u6e38\u620f\u3002|\u4eba\u7269\u5c5e\u6027\u4e2d\u9009\u62e9\u540c\u4f34\u9009\u9879\u53ef\u4ee5\u66f4\u6362\u53c2\u6218\u540c\u4f34\u3002|\u5192\u9669\u7b14\u8bb0\u4e2d\u53ef\u4ee5\u67e5\u770b\u4efb\u52a1\u3002|\u6218\u6597\u4e2d\u53ef\u4ee5\u8fdb\u5165\u7d27\u6025\u5546\u5e97\u3002"};
        // Each page is wrapped separately to 156 px, so a '|' inside a page marks a line break
        // within that page.
        this.helpPages = new String[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            this.helpPages[i] = wrapText(pages[i], 156);
        }
    }

    public final void drawHelpPage() {
        drawTopBar();
        drawLeftButtonAt(2, 204);
        drawRightButtonAt(174, 204);
        drawColorText("\u6e38\u620f\u5e2e\u52a9", 88, 2, 17, 0);
        drawStringList(this.helpPages[this.helpPage], 10, 38, 20, this.helpScroll, this.helpVisibleLines);
        if (this.helpScroll != 0) {
            drawDpadIcon(0, 88, 38, 33);
        }
        if (this.helpScroll < this.helpPages[this.helpPage].length - this.helpVisibleLines) {
            drawDpadIcon(1, 88, 170, 17);
        }
        drawDpadIcon(2, 68, 196, 10);
        drawDpadIcon(3, 108, 196, 6);
        // The page number counts from 1 and is shown as current/total.
        drawColorText(new StringBuffer().append(this.helpPage + 1).append("/").append(this.helpPages.length).toString(), 88, 206, 33, 0);
    }

    public final void resetFlash() {
        this.flashActive = false;
        this.flashTicks = 0;
    }

    public final void drawLeftButton() {
        drawUiSprite(67, 23, 183, 36, 0);
    }

    public final void drawRightButton() {
        drawUiSprite(68, 154, 183, 40, 0);
    }

    public final void drawLeftButtonAt(int x, int y) {
        drawUiSprite(67, 2, 204, 36, 0);
    }

    public final void drawRightButtonAt(int x, int y) {
        drawUiSprite(68, 174, 204, 40, 0);
    }

    public final void drawTopBar() {
        // The whole screen is filled first, then the top and bottom bars, each with a one-pixel
        // line and a two-pixel band on its inner side.
        fillScreenRect(15924943, 0, 0, 176, 208);
        fillScreenRect(12905611, 0, 0, 176, 20);
        fillScreenRect(12905611, 0, 188, 176, 20);
        fillScreenRect(7047511, 0, 20, 176, 1);
        fillScreenRect(12905611, 0, 21, 176, 2);
        fillScreenRect(7047511, 0, 187, 176, 1);
        fillScreenRect(12905611, 0, 185, 176, 2);
    }

    private void startBanner() {
        // 50 frames, starting 50 px off screen; paint slides the sprites in and back out over that
        // time.
        this.bannerTicks = 50;
        this.bannerOffset = -50;
    }

    /**
     * Like drawLayerSprite, but with no camera check, and it mirrors when mode is -1 instead of 2.
     */
    public final void drawSnapshot(Image image, int x, int y, int anchor, int transform, int originX, int originY, int mode) {
        int frameWidth = getFrameW(transform, (short) image.getWidth(), (short) image.getHeight());
        if (mode == -1) {
            byte mirrored = mirrorTransform(transform, 2);
            this.drawX = originX - x - frameWidth;
            this.drawY = originY + y;
            drawSprite(image, this.drawX, this.drawY, 20, mirrored);
            return;
        }
        this.drawX = originX + x;
        this.drawY = originY + y;
        drawSprite(image, this.drawX, this.drawY, 20, transform);
    }

    public final void openUrl(String url) {
        try {
            // If the platform request returns, the game exits; any exception is swallowed and the
            // game keeps running.
            this.midlet.platformRequest(url);
            exitGame();
        } catch (Exception e) {
        }
    }
}
