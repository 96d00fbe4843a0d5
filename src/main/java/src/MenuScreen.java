/*
 * Runs two menu stages. loadMenu loads the menu clip data and images, counts the save records to
 * decide which options appear, and loads the recommendation panel images. paintFrame then draws
 * the scrolling background, plays an intro animation that ends on the option under the cursor, and
 * can draw a message over a confirm dialog. loadSecondMenu loads other images and starts a script:
 * advanceScript runs the instant opcodes one after another until it reaches one that waits, and
 * update moves the scene for the current subState and checks whether that waiting opcode has
 * finished.
 */
package src;

import javax.microedition.lcdui.Image;

public final class MenuScreen {

    // ── Core references ──────────────────────────────────────────────
    GameCanvas game;

    /**
     * After loading, this holds the pieces returned by cutImages, not the source pngs.
     * loadSecondMenu replaces it with pieces of a single image.
     */
    Image[] menuImages;
    Image[] moreImages;
    Image[] titleImages;

    /**
     * Holds the frame table only while loading. Both loaders set it to null once cutImages
     * has used it.
     */
    short[][] menuClips;

    /**
     * Layer table passed to drawFrames. Index 0 is the background drawn by paintScroll, menuAnims
     * rows pick the intro layers, and optionIds picks the option layer.
     */
    private short[][][] menuFrames;
    /**
     * menuAnims[0] rows are {layer index, ticks to hold}. paintFrame plays them once and then holds
     * the last row.
     */
    private byte[][][] menuAnims;

    // ── State fields ─────────────────────────────────────────────────
    byte stateId;
    /**
     * Indexes menuItems, not optionIds. paintFrame draws optionIds[menuItems[cursor]].
     */
    byte cursor;
    byte itemCount;
    byte frameIndex;
    byte frameTick;

    /**
     * Record count read from game.dataStore in loadMenu. When it is zero, menu item 0 is left out.
     */
    int saveCount;

    String[] messages;
    boolean showMessage;
    /**
     * What the open confirmation asks: 0 start a new game over the save, 1 quit.
     */
    byte confirmType;
    byte tempByte;

    // ── Menu item ID mapping ─────────────────────────────────────────
    private byte[] optionIds = new byte[]{4, 5, 6, 7, 8, 9, 10};

    // ── Scrolling background layout data ─────────────────────────────
    // columns: { imageIndex, drawParam, x, y }
    private short[][] scrollLayers = new short[][]{
        {0, 3, 0, -93},
        {1, 3, 0, -121},
        {1, 0, 0, 27},
        {2, 0, 0, 49},
        {3, 0, 0, 68}
    };
    /**
     * Leftward step per paintScroll call for each scrollLayers row, in the same order.
     */
    private byte[] scrollSteps = new byte[]{1, 1, 1, 2, 4};

    // ── Second-menu state ────────────────────────────────────────────
    byte[] menuItems;

    /**
     * Index of the current script row. It is -1 before the first advanceScript call, so the
     * increment there lands on row 0.
     */
    private byte scriptStep;
    /**
     * Set by opcode 2. Value 0 runs the role and bubble animation in update, and value 1 steps the
     * battle scene and the camera follow.
     */
    byte subState;
    /**
     * Loaded by opcode 1 and decremented once per update, so an opcode 1 row holds for that many
     * update calls.
     */
    private byte waitCounter;

    /**
     * Used by opcode 4: entry i is the table index for fighters[i], and -1 skips that fighter.
     * Only opcode 3 writes here, and only to entry 1.
     */
    private byte[] slotTargets = new byte[]{0, -1};

    byte pendingSlot;
    boolean waiting;

    /**
     * Opcode 12 sets it to 176, and each update while opcode 13 is current subtracts 60, giving
     * 116, then 56, then -4. At -4 it clamps to 0 and the script moves on, so the slide takes
     * three updates.
     */
    short slideX;
    /**
     * Moves by -10 per subState 0 update and adds 49 when it drops below -49. For example, -40
     * goes to -50 and wraps to -1, so the value stays between -49 and 0.
     */
    short bgOffset;

    /**
     * Holds {x, y} for each bubble. A slot whose bubbleActive entry is 1 moves left 10 per update
     * and frees itself once x drops below -30.
     */
    short[][] bubblePos = new short[4][2];
    byte[] bubbleActive = new byte[4];
    /**
     * Starts at 20, so the first bubble spawns on the 10th subState 0 update and then one spawns
     * every 30 updates. A spawn is skipped when all four slots are busy.
     */
    private byte spawnTimer = 20;

    /** Script encoding: {opcode, operands…} */
    private byte[][] script = new byte[][]{
        { 0, 0},
        {12, 0},
        {13},
        { 1, 15},
        { 7, 0, 0},
        { 7, 1, 0},
        { 7, 2, 0},
        { 7, 3, 0},
        { 2, 1},
        {10, 0},
        { 4},
        { 5, 0, 0, 1},
        { 7, 0, 1},
        { 8, 0, 1, -1},
        { 6, 0, 1},
        { 1, 25},
        {14},
        { 2, 0},
        { 1, 10},
        { 0, 1},
        {12, 1},
        {13},
        { 1, 15},
        { 2, 1},
        {10, 1},
        { 3, 1},
        { 4},
        { 5, 0, 2, 1},
        { 5, 1, 3, 1},
        { 7, 0, 0},
        { 7, 1, 1},
        { 8, 1, 4, -1},
        { 6, 0, 2},
        { 6, 1, 4},
        { 1, 10},
        { 6, 1, 1},
        { 1, 15},
        {14},
        { 2, 0},
        { 1, 10},
        { 0, 2},
        {12, 2},
        {13},
        { 1, 15},
        { 2, 1},
        { 3, 2},
        { 4},
        { 5, 0, 5, -1},
        { 5, 1, 6, 1},
        { 7, 1, 0},
        { 7, 2, 1},
        { 8, 2, 7, -1},
        {11, 0, 17},
        { 9, 2, 2},
        { 1, 2},
        { 6, 1, 2},
        { 1, 21},
        { 6, 0, 4},
        { 1, 13},
        {14},
        { 2, 0},
        { 1, 10},
        { 0, 3},
        {12, 3},
        {13},
        { 1, 15},
        { 2, 1},
        { 3, 3},
        { 4},
        { 5, 0, 8, -1},
        { 5, 1, 9, 1},
        { 7, 2, 0},
        { 7, 3, 1},
        { 7, 0, 1},
        { 7, 1, 1},
        { 8, 3, 10, -1},
        { 8, 0, 11, 1},
        { 8, 1, 12, 1},
        { 6, 1, 2},
        { 1, 25},
        {14},
        { 2, 0},
        { 1, 10}
    };

    /**
     * The highest x each roles[i] reaches in subState 0, which opcode 0 waits on. The array is
     * indexed by role, so roles can have at most four entries.
     */
    private short[] slotLimits = new short[]{127, 97, 67, 37};

    /**
     * Each row gives the first and third setPosition arguments; the second argument is always 0.
     * Rows are chosen by operand 2 of opcodes 5 and 8.
     */
    private short[][] slotPositions = new short[][]{
        {60, 150}, {130, 150}, {60, 150}, {40, 130}, {120, 150},
        {150, 150}, {30, 150}, {70, 150}, {150, 150}, {60, 150},
        {100, 150}, {30, 150}, {60, 130}
    };

    // ── Miscellaneous ────────────────────────────────────────────────
    int cornerTick = 0;
    int spareInt;

    // ── Recommendation panel images ──────────────────────────────────
    Image[][] tuijianImages;
    Image[] zhudaImages;
    Image[] tuImages;
    Image loadingImage;
    Image leftArrow;
    Image rightArrow;
    int advanceTicks;

    // ── Labels / warnings ────────────────────────────────────────────
    String[][] menuLabels = new String[][]{
        {"\u771f\u897f\u6e38\u8bb0\u609f\u7a7a\u4f20", "\u5927\u91cf\u7cbe\u7f8e\u7684\u6b66\u5668\uff01",
         "\u52b2\u7206\u9707\u64bc\u7684\u53d8\u8eab\uff01", "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"},
        {"\u673a\u7532\u795e\u5175", "\u706b\u7206\u673a\u7532\u6218\u4e89\uff01",
         "\u6251\u6714\u8ff7\u79bb\u5267\u60c5\uff01", "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"},
        {"\u968b\u5510\u82f1\u96c4\u4f20", "\u9876\u7ea7\u52a8\u4f5c\u6e38\u620f\uff01",
         "\u5706\u4f60\u82f1\u96c4\u68a6\uff01", "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"}
    };

    int warningX = 150;

    String warningText = "\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01";

    // ── Constructor ──────────────────────────────────────────────────
    public MenuScreen(GameCanvas game) {
        this.game = game;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Main menu
    // ═════════════════════════════════════════════════════════════════

    /**
     * Loads the first stage of the menu, including assets and states.
     */
    public final void loadMenu() {
        // The three tables are read from RandomUtil's static fields after loadClipData and before
        // clearClipData, so this order must be kept.
        RandomUtil.loadClipData("/data/menu.data");
        menuClips = RandomUtil.clips;
        menuFrames = RandomUtil.frames;
        menuAnims = RandomUtil.layers;
        RandomUtil.clearClipData();
        menuImages = new Image[3];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = RandomUtil.loadImage("/ui/menu" + i + ".png");
        }
        // cutImages cuts the three source images into the pieces described by menuClips, so
        // menuClips must be assigned before this call.
        menuImages = RandomUtil.cutImages(menuImages, menuClips);
        menuClips = null;
        // The main menu uses stateId 11, and loadSecondMenu sets 10.
        stateId = 11;
        // The store is opened only to count its records.
        game.dataStore.open();
        saveCount = game.dataStore.size();
        game.dataStore.close();
        if (saveCount == 0) {
            // A saveCount of 0 leaves out item 0. Every value must stay below optionIds.length (7).
            byte[] order = new byte[]{1, 2, 3, 4, 5, 6};
            menuItems = order;
            itemCount = (byte) order.length;
        } else {
            menuItems = new byte[]{0, 1, 2, 3, 4, 5, 6};
        }
        // This line sets the count for both branches, overriding the assignment inside the no-save
        // branch.
        itemCount = (byte) menuItems.length;
        // Resetting frameIndex and frameTick restarts the intro animation in paintFrame.
        cursor = 0;
        frameIndex = 0;
        frameTick = 0;
        showMessage = false;
        // The recommendation panel images are reloaded on every loadMenu call.
        loadTuijianImages();
    }

    /**
     * Renders the current menu frame and handles animation.
     */
    public final void paintFrame() {
        paintScroll();
        // Draw animated frame
        game.drawFrames(menuImages, menuFrames, menuAnims[0][frameIndex][0], 88, 178);
        // The selected option layer is drawn only on the last row, which the animation holds. For
        // example, with 5 rows the option appears once frameIndex reaches 4.
        if (frameIndex == menuAnims[0].length - 1) {
            game.drawFrames(menuImages, menuFrames, optionIds[menuItems[cursor]], 88, 178);
        }
        // Advance animation
        if (++frameTick == menuAnims[0][frameIndex][1]) {
            frameTick = 0;
            if (++frameIndex == menuAnims[0].length) {
                frameIndex = (byte)(menuAnims[0].length - 1);
            }
        }
        // Message overlay
        if (showMessage) {
            // messages must be non-null whenever showMessage is true.
            game.drawConfirmDialog();
            game.drawStringList(messages, 88, 80, 17, 0, messages.length);
        }
    }

    /**
     * Draws scrolling background layers.
     */
    public final void paintScroll() {
        // Fills the whole 176x208 screen with one colour before the layers are drawn.
        game.fillScreenRect(0xF3F0E1, 0, 0, 176, 208);
        game.drawFrames(menuImages, menuFrames, 0, 88, 104);
        for (int i = 0; i < scrollLayers.length; i++) {
            game.drawFramedSprite(menuImages[scrollLayers[i][0]],
                scrollLayers[i][2], scrollLayers[i][3],
                17, scrollLayers[i][1], 88, 104);
            // Each row is drawn a second time 176 further right, so the copy covers the gap as the
            // first one slides left.
            game.drawFramedSprite(menuImages[scrollLayers[i][0]],
                scrollLayers[i][2] + 176, scrollLayers[i][3],
                17, scrollLayers[i][1], 88, 104);
            scrollLayers[i][2] -= scrollSteps[i];
            // When x drops below -176, 176 is added back. For example, a row at -175 with step 4
            // goes to -179 and then wraps to -3, so the two copies keep covering the screen.
            scrollLayers[i][2] = (short)(
                scrollLayers[i][2] < -176 ? scrollLayers[i][2] + 176 : (int)scrollLayers[i][2]);
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Second menu
    // ═════════════════════════════════════════════════════════════════

    /**
     * Loads the second stage of the menu and starts its scripted sequence.
     */
    public final void loadSecondMenu() {
        moreImages = new Image[2];
        for (int i = 0; i < moreImages.length; i++) {
            // Loads menu3 and menu4 into moreImages without cutting them.
            moreImages[i] = RandomUtil.loadImage("/ui/menu" + (i + 3) + ".png");
        }
        RandomUtil.loadClipData("/data/menu1.data");
        menuClips = RandomUtil.clips;
        RandomUtil.clearClipData();
        // The first-stage menuImages are replaced by pieces of menu5.png. menuFrames and menuAnims
        // keep what loadMenu set.
        menuImages = new Image[1];
        menuImages[0] = RandomUtil.loadImage("/ui/menu5.png");
        menuImages = RandomUtil.cutImages(menuImages, menuClips);
        menuClips = null;
        stateId = 10;
        subState = 0;
        // Each role gets the same animation and position before the script starts.
        for (int i = 0; i < game.battleScene.roles.length; i++) {
            game.battleScene.roles[i].setAnim((byte)1, (byte)1, (byte)0);
            game.battleScene.roles[i].setPosition(0, 0, 140);
        }
        // Row 0 is opcode 0, which only starts role 0 and returns, so nothing else runs until
        // update checks that row.
        scriptStep = -1;
        advanceScript();
    }

    // ── Second-menu update ───────────────────────────────────────────
    public final void update() {
        switch (subState) {
            case 0: {
                // Fill slot gauges
                for (int i = 0; i < game.battleScene.roles.length; i++) {
                    // Only roles with direction 1 move, 12 per update, and they stop at
                    // slotLimits[i]. For example, a role starting at x 0 with limit 127 is at 120
                    // after 10 updates and clamps from 132 to 127 on the 11th.
                    if (game.battleScene.roles[i].direction == 1) {
                        game.battleScene.roles[i].x += 12;
                        if (game.battleScene.roles[i].x > slotLimits[i]) {
                            game.battleScene.roles[i].x = slotLimits[i];
                        }
                    }
                }
                // Move bubbles off-screen
                for (int i = 0; i < bubbleActive.length; i++) {
                    if (bubbleActive[i] == 1) {
                        bubblePos[i][0] = (short)(bubblePos[i][0] - 10);
                        if (bubblePos[i][0] < -30) {
                            bubbleActive[i] = 0;
                        }
                    }
                }
                // Advance background scroll
                bgOffset = (short)(bgOffset - 10);
                bgOffset = (short)(bgOffset < -49 ? bgOffset + 49 : (int)bgOffset);
                // Spawn new bubble
                if (++spawnTimer == 30) {
                    spawnTimer = 0;
                    for (int i = 0; i < bubbleActive.length; i++) {
                        if (bubbleActive[i] == 0) {
                            bubbleActive[i] = 1;
                            bubblePos[i][0] = 176;
                            // A new bubble starts at x 176 with one of two y values chosen at
                            // random.
                            bubblePos[i][1] = (short)(RandomUtil.random(2) == 0 ? 100 : 125);
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Steps only the fighters, effects and npcs whose state is 1, then runs updateAll
                // and makes the camera follow activeFighter, which opcode 10 sets.
                BattleScene battle = game.battleScene;
                // Update actors
                for (int i = 0; i < battle.fighters.length; i++) {
                    if (battle.fighters[i].state == 1) {
                        battle.fighters[i].step();
                    }
                }
                // Update effects
                for (int i = 0; i < battle.effects.length; i++) {
                    if (battle.effects[i].state == 1) {
                        battle.effects[i].step();
                    }
                }
                // Update NPCs
                for (int i = 0; i < battle.npcs.length; i++) {
                    if (battle.npcs[i].state == 1) {
                        battle.npcs[i].step();
                    }
                }
                battle.updateAll();
                // Update camera
                game.camera.followFighter(game.battleScene.activeFighter);
                break;
            }
            default:
                break;
        }
        // Script step evaluation
        switch (script[scriptStep][0]) {
            case 0:
                // Opcode 0 waits until the role named by operand 1 equals its slot limit exactly.
                // The clamp in subState 0 makes that exact value reachable.
                if (game.battleScene.roles[script[scriptStep][1]].x
                    == slotLimits[script[scriptStep][1]]) {
                    advanceScript();
                    return;
                }
                break;
            case 13:
                slideX = (short)(slideX - 60);
                if (slideX < 0) {
                    slideX = 0;
                    advanceScript();
                    return;
                }
                break;
            // Opcode 14 clears the waiting flag set by opcode 12 and moves on after one update.
            case 14:
                waiting = false;
                advanceScript();
                return;
            case 1:
                // For example, opcode 1 with operand 15 moves on at the 15th update after it was
                // loaded.
                if (--waitCounter == 0) {
                    advanceScript();
                }
                break;
            default:
                break;
        }
    }

    // ── Script advancement ───────────────────────────────────────────
    private void advanceScript() {
        // Each opcode from 2 to 12 calls this method again for the next row. A run such as
        // {2,1},{10,0},{4},{5,...} therefore finishes within one call, and the chain stops at the
        // first row that waits.
        scriptStep++;
        if (scriptStep == script.length) {
            // Running past the last row hands off to scene (1, 7), and no row is read after that.
            game.enterScene(1, 7);
            return;
        }
        switch (script[scriptStep][0]) {
            case 0:
                // Opcode 0 puts role n in state 1, and update then waits for that role to reach
                // its limit.
                game.battleScene.roles[script[scriptStep][1]].setState(1);
                return;
            case 1:
                waitCounter = script[scriptStep][1];
                return;
            case 2:
                // Opcode 2 switches subState and copies the matching camera view, the free view
                // for 0 and the follow view for 1, then moves that view back to the corner.
                subState = script[scriptStep][1];
                switch (subState) {
                    case 0:
                        game.camera.storeView(2);
                        game.camera.resetPosition();
                        break;
                    case 1:
                        game.camera.storeView(3);
                        game.camera.resetPosition();
                        break;
                    default:
                        break;
                }
                advanceScript();
                return;
            case 3:
                // Opcode 3 chooses fighter 1's table index. Fighter 0 always keeps slotTargets[0],
                // which is 0.
                slotTargets[1] = script[scriptStep][1];
                advanceScript();
                return;
            case 4:
                for (int i = 0; i < slotTargets.length; i++) {
                    // Because -1 skips a fighter, the first opcode 4 row, which comes before any
                    // opcode 3, sets up fighters[0] only.
                    if (slotTargets[i] > -1) {
                        game.battleScene.fighters[i].setup(
                            (byte)0,
                            slotTargets[i], i,
                            game.battleScene.iconIds[slotTargets[i]],
                            game.battleScene.hpTable[slotTargets[i]],
                            game.battleScene.mpTable[slotTargets[i]],
                            game.battleScene.atkTable[slotTargets[i]],
                            game.battleScene.defTable[slotTargets[i]],
                            game.battleScene.spdTable[slotTargets[i]],
                            game.battleScene.expTable[slotTargets[i]],
                            game.battleScene.goldTable[slotTargets[i]],
                            game.battleScene.bossFlags[slotTargets[i]],
                            game.battleScene.statTable[slotTargets[i]][3],
                            game.battleScene.statTable[slotTargets[i]][4]);
                    }
                }
                advanceScript();
                return;
            case 5:
                // Operands are {actor, slotPositions index, setFacing argument}.
                game.battleScene.fighters[script[scriptStep][1]].
                    setAnim((byte)0, (byte)0, (byte)0, 0);
                game.battleScene.fighters[script[scriptStep][1]].
                    setPosition(slotPositions[script[scriptStep][2]][0], 0,
                        slotPositions[script[scriptStep][2]][1]);
                game.battleScene.fighters[script[scriptStep][1]].
                    setFacing(script[scriptStep][3]);
                advanceScript();
                return;
            case 6:
                // Opcode 6 uses {fighter, value}: it clears delay and calls setAnim with 5 and the
                // value as the last argument.
                game.battleScene.fighters[script[scriptStep][1]].delay = 0;
                game.battleScene.fighters[script[scriptStep][1]].
                    setAnim((byte)5, (byte)0, (byte)0, script[scriptStep][2]);
                advanceScript();
                return;
            // Opcode 7 uses {effect, flag} and passes the flag to setVisible.
            case 7:
                game.battleScene.effects[script[scriptStep][1]].
                    setVisible(script[scriptStep][2]);
                advanceScript();
                return;
            // Opcode 8 does what opcode 5 does, but on battleScene.effects.
            case 8:
                game.battleScene.effects[script[scriptStep][1]].
                    setAnim((byte)0, (byte)0, (byte)0, 0);
                game.battleScene.effects[script[scriptStep][1]].
                    setPosition(slotPositions[script[scriptStep][2]][0], 0,
                        slotPositions[script[scriptStep][2]][1]);
                game.battleScene.effects[script[scriptStep][1]].
                    setFacing(script[scriptStep][3]);
                advanceScript();
                return;
            case 9:
                game.battleScene.effects[script[scriptStep][1]].delay = 0;
                game.battleScene.effects[script[scriptStep][1]].
                    setKind(script[scriptStep][2], (byte) 0);
                advanceScript();
                return;
            // Opcode 10 picks the fighter that the camera follows in subState 1.
            case 10:
                game.battleScene.activeFighter =
                    game.battleScene.fighters[script[scriptStep][1]];
                advanceScript();
                return;
            // Opcode 11 resets the fighter's animation and then sets animGroup directly from
            // operand 2.
            case 11:
                game.battleScene.fighters[script[scriptStep][1]].
                    setAnim((byte)0, (byte)0, (byte)0, 0);
                game.battleScene.fighters[script[scriptStep][1]].
                    animGroup = script[scriptStep][2];
                advanceScript();
                return;
            case 12:
                // Opcode 12 arms the slide for opcode 13. slideX starts at 176, and waiting stays
                // true until opcode 14.
                pendingSlot = script[scriptStep][1];
                slideX = 176;
                waiting = true;
                advanceScript();
                return;
            // Opcodes 13 and 14 end the chain here, and update acts on them on later calls. update
            // has no case for any other opcode, so the script would not move on from it.
            default:
                return;
        }
    }

    // ═════════════════════════════════════════════════════════════════
    //  Recommendation panel
    // ═════════════════════════════════════════════════════════════════

    private void loadTuijianImages() {
        // Loads three pairs of images plus the zhuda, tu, loading and arrow images from /tuijian,
        // with the pair paths built as /tuijian/<row><column>.png.
        tuijianImages = new Image[3][2];
        for (int i = 0; i < 2; i++) {
            tuijianImages[0][i] = RandomUtil.loadImage("/tuijian/0" + i + ".png");
            tuijianImages[1][i] = RandomUtil.loadImage("/tuijian/1" + i + ".png");
            tuijianImages[2][i] = RandomUtil.loadImage("/tuijian/2" + i + ".png");
        }
        zhudaImages = new Image[2];
        for (int i = 0; i < zhudaImages.length; i++) {
            zhudaImages[i] = RandomUtil.loadImage("/tuijian/zhuda" + i + ".png");
        }
        tuImages = new Image[3];
        for (int i = 0; i < tuImages.length; i++) {
            tuImages[i] = RandomUtil.loadImage("/tuijian/tu" + i + ".png");
        }
        loadingImage = RandomUtil.loadImage("/tuijian/loading.png");
        leftArrow = RandomUtil.loadImage("/tuijian/left.png");
        rightArrow = RandomUtil.loadImage("/tuijian/right.png");
    }

}
