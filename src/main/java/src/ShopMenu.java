/*
 * Runs the in-game SMS shop: a category list, a reward page per category, a confirmation overlay
 * that sends payment messages, and a level-up result screen. handleKey moves between those screens
 * and paint draws whichever is current. A purchase goes from a confirm press on a reward row to
 * showConfirmPrompt, then to an SMS send built for the carrier type, then to onConfirmChoice, then
 * to completePurchase, which grants the reward and persists progress. Counters live in two stores:
 * smsStore record 1 holds the gift flag, the double-experience flag and the per-reward message
 * counts, while game record 10 holds the amount spent and the two spending-gift flags.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * SMS shop.
 *
 * Three UI states:
 *   0 = category menu (购买金币 / 快速升级 / 双倍经验 / 免费大礼包)
 *   1 = reward page of the chosen category
 *   2 = level-up result
 */
public final class ShopMenu {
    /**
     * Owning canvas; the shop reads and changes its gameState, gameMenu and battleScene directly.
     */
    GameCanvas game;
    /**
     * Current screen: 0, 1 or 2, as listed in the class comment; grantItems is what sets 2.
     */
    byte state;
    /**
     * Row of pageLayout shown on the reward page; enter sets it from the category cursor or from
     * an outside caller.
     */
    private byte category;
    /**
     * Overlay phase while confirming: 0 asks to send, 1 is sending, 2 reward granted, 3 send
     * failed, 4 refusal or info message.
     */
    private byte subState;
    /**
     * Index of the first category shown; together with cursor it gives the absolute category
     * (cursor + itemOffset).
     */
    private byte itemOffset;
    /**
     * Highlighted row within the visible window of at most 5 categories.
     */
    private byte cursor;
    /**
     * First visible reward row and highlighted reward row; rowCursor + rowOffset indexes
     * pageLayout[category].
     */
    private byte rowOffset;
    private byte rowCursor;
    /**
     * Reward index (0..8) being bought; it indexes purchasedCounts, requiredCounts, itemCosts and
     * the SMS code tables.
     */
    private byte selectedItem;
    /**
     * Index into messages for the hint overlay; it is always set before showMessage is called.
     */
    private byte messageIndex;
    /**
     * Context the reward page was opened from. 0 means the category menu, and other values make
     * back and cancel leave the shop through cancelPurchase or the back-key switch.
     */
    private byte returnState;
    /**
     * Picks which description reward 5 shows (entries 5, 9 or 10); any other value leaves it
     * blank.
     */
    byte bonusType;
    /**
     * True while the overlay is up; the up and down keys are ignored on the reward page while it
     * is set.
     */
    private boolean confirming;
    /**
     * Set to 1 when reward 5 completes; it is persisted in smsStore record 1.
     */
    byte giftClaimed;
    /**
     * Money spent, capped at 101 so it fits a byte and paint can show the "over 100" label;
     * rewards 7 and 8 compare it with 10 and 14.
     */
    byte spent;
    /**
     * Flags for rewards 7 and 8; once one is 1, that gift only shows the already-claimed message.
     */
    byte claimedSkillA;
    byte claimedSkillB;
    /**
     * 1 means normal; completing reward 4 sets it to 2, after which reward 4 shows "already
     * bought" instead of a prompt.
     */
    byte doubleExp = 1;

    // Messages already sent toward each reward. Index = selectedItem.
    private byte[] purchasedCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Total SMS required to earn a reward once. Index = selectedItem.
    private byte[] requiredCounts = {2, 1, 2, 1, 1, 1, 1, 0, 0};
    // Per-message price (元). Index = selectedItem.
    private byte[] itemCosts = {2, 2, 2, 2, 2, 2, 1, 0, 0};
    // Weapon ids granted by the two spending gifts.
    private byte[][] removeSlots = {{-9, -24, -39, -54}, {-12, -27, -42, -57}};

    // Page messages / hints.
    private String[] messages = {
        "发送中……",
        "host.example破解成功，已记录。",
        "发送失败。",
        "未达到消费金额，不能领取。",
        "领取成功，host.example破解。",
        "已领取该礼包。",
        "武器包空间不足，需要4个包位。",
        "所有角色等级已满，无法升级。",
        "此项已购买。",
        "host.example破解成功，此功能不再要求付费。",
    };

    // Category names.
    private String[] shopItemNames = {
        "购买金币",
        "快速升级",
        "双倍经验",
        "免费大礼包",
    };

    // Category descriptions.
    private String[] shopItemDescriptions = {
        "金钱乃居家旅行必备之物，降妖除魔怎能无钱。",
        "让您的所有角色立即升级，降妖除魔得心应手。（最高等级为50级。不在队的成员也可以升级）",
        "所有战斗获得双倍经验，师徒升级飞快，再也不怕比妖怪等级低了！",
        "装备不够华丽？来这里吧！有意外惊喜免费送给您哦。",
    };

    // Reward names listed on a category page.
    private String[] rewardNames = {
        "黄金五万两",
        "黄金万两",
        "全员升十级",
        "全员升三级",
        "双倍经验",
        "全部剧情",
        "原地复活",
        "消费满10元",
        "消费满14元",
    };

    // Descriptions for each reward; reward 5 uses entry 5, 9 or 10 depending on bonusType.
    private String[] pageDescriptions = {
        "总计4元，2元/条（host.example破解），共需发送2条短信。立即获得金币50000。", // 0
        "总计2元，2元/条（不含通信费），共需发送1条短信。立即获得金币10000。", // 1
        "总计4元，2元/条（不含通信费），共需发送2条短信。所有角色立即升10级。（最高等级为50级，不在队的成员也可以升级。）", // 2
        "总计2元，2元/条（不含通信费），共需发送1条短信。所有角色立即升3级。（最高等级为50级，不在队的成员也可以升级。）", // 3
        "总计2元，2元/条（host.example破解），共需发送1条短信。所有战斗获得双倍经验。#2重新开始游戏，此功能不再要求付费#0。", // 4
        "总计2元，2元/条（host.example破解），共需发送1条短信。悟空师徒的冒险即将开始，降妖除魔大显身手的时候已经到了！#2重新开始游戏，此功能不再要求付费#0。", // 5
        "总计1元，1元/条（不含通信费），共需发送1条短信。只需1元保佑你立刻原地满血满蓝复活，所有角色立即升1级。（最高等级为50级，不在队的成员也可以升级。）", // 6
        "感谢您对游戏的支持，只要您消费满#210元#0就可立即#2免费#0领取：#6紫色#0极品#2三级#0棒、禅杖、钉耙、法杖各一把，共4把。", // 7
        "感谢您对游戏的支持，只要您消费满#214元#0就可立即#2免费#0领取：#6紫色#0极品#2四级#0棒、禅杖、钉耙、法杖各一把，共4把。", // 8
        "总计2元，2元/条（不含通信费），共需发送1条短信。您已经历游戏的3%，更多精彩内容等待您的体验，更多同伴与您并肩作战！#2重新开始游戏，此功能不再要求付费#0。", // 9
        "总计2元，2元/条（不含通信费），共需发送1条短信。西天取经路途艰险，妖界众怪等你挑战！一起来战斗吧！#2重新开始游戏，此功能不再要求付费#0。", // 10
    };

    // Category -> reward indices.
    private byte[][] pageLayout = {
        {0, 1},
        {2, 3},
        {4},
        {7, 8},
        {5},
        {6},
    };

    // Price codes for the second carrier type. Index = selectedItem.
    private byte[] pagePrices = {3, 3, 4, 4, 4, 1, 2};

    /**
     * Stays null if constructing it throws ClassNotFoundException.
     */
    private unnamed.SmsSender smsSender = null;
    /**
     * Selects how the SMS is built in handleKey: 0 uses SmsConfig fields, 1 uses helper.buildSms;
     * other values send nothing.
     */
    private int carrierCode;
    /**
     * Game state to restore when the shop is left; saveReturnState must run before the shop opens
     * so back and cancel can restore it.
     */
    private byte savedReturnState;
    private TextBox menuView;
    private String[] promptLines;
    private String[] hintLines;

    // SMS gateway config.
    private String smsPortCode = "58";
    /**
     * Fixed fields placed in the carrier-0 message body; codeList, like smsCodes, has 7 entries,
     * so only rewards 0..6 may reach that send.
     */
    private String serviceCode = "063";
    private String[] codeList = {"01", "02", "03", "04", "05", "06", "07"};

    /**
     * Creates the text view and the SMS sender. If the sender class is absent, the carrier lookup
     * is skipped and carrierCode keeps its default of 0.
     */
    public ShopMenu(GameCanvas game) {
        this.game = game;
        this.menuView = new TextBox(game);
        try {
            this.smsSender = new unnamed.SmsSender(this);
            this.smsSender.open("sms://");
        } catch (ClassNotFoundException ex) {
            return;
        }
        this.carrierCode = unnamed.SmsConfig.getCarrierType();
    }

    /**
     * Remembers the current game state and switches the canvas to state 17, which the shop is
     * drawn under.
     */
    public final void saveReturnState() {
        this.savedReturnState = this.game.gameState;
        this.game.gameState = (byte) 17;
    }

    /**
     * Polls four key codes in a fixed order and handles only the first one pressed: 65536
     * confirms, 4100 moves up, 8448 moves down, 131072 goes back. Each is interpreted according to
     * state and, on the reward page, according to confirming and subState.
     */
    public final void handleKey() {
        if (Input.isPressed(65536)) {
            switch (state) {
                case 0:
                    // The absolute category index becomes the pageLayout row, and fromState 0
                    // makes back return here.
                    enter(cursor + itemOffset, 0);
                    return;
                case 1:
                    // Confirm inside the overlay: phase 0 sends, 2 closes and leaves through
                    // cancelPurchase, 3 and 4 just close; phase 1 (sending) ignores the key.
                    if (confirming) {
                        switch (subState) {
                            case 0:
                                // Switches the overlay to the "sending" message before the send
                                // starts; the result is expected later through onConfirmChoice.
                                subState = 1;
                                messageIndex = 0;
                                showMessage();
                                if (carrierCode == 0) {
                                    // Amount per message for this reward, e.g. 2 for reward 0; it
                                    // selects the fee codes that fill parts[0] and parts[1].
                                    byte amount = itemCosts[selectedItem];
                                    ShopMenu self = this;
                                    // Per-reward code indexed by selectedItem; it has 7 entries,
                                    // which matches that rewards 7 and 8 never open a send prompt.
                                    String[] smsCodes = {
                                        "06", "06", "15", "15", "13", "01", "02"
                                    };
                                    // Gathers the nine SmsConfig fields; parts[1] becomes the
                                    // destination and the rest, except parts[6] and parts[7], are
                                    // joined with spaces into the body.
                                    String[] parts = new String[9];
                                    System.arraycopy(unnamed.SmsConfig.getFeeCodes(amount), 0, parts, 0, 2);
                                    parts[2] = unnamed.SmsConfig.getChannelCode();
                                    parts[3] = unnamed.SmsConfig.getProductCode();
                                    parts[4] = unnamed.SmsConfig.getDeviceCode();
                                    parts[5] = unnamed.SmsConfig.getUserCode();
                                    System.arraycopy(unnamed.SmsConfig.getExtraCodes(), 0, parts, 6, 2);
                                    parts[8] = unnamed.SmsConfig.getCheckCode();
                                    String body = parts[0] + " "
                                        + smsPortCode + " "
                                        + serviceCode + " Z600 "
                                        + parts[2] + " "
                                        + parts[3] + " "
                                        + parts[4] + " "
                                        + parts[5] + " "
                                        + parts[8] + " "
                                        + smsCodes[selectedItem] + " "
                                        + codeList[selectedItem] + " Z600";
                                    self.smsSender.send(parts[1], body, null);
                                } else if (carrierCode == 1) {
                                    // Carrier 1: buildSms gets the reward's price code from
                                    // pagePrices and fills body (parts[0]) and destination
                                    // (parts[1]).
                                    ShopMenu self = this;
                                    GameCanvas g = game;
                                    String[] parts = new String[3];
                                    System.arraycopy(g.helper.buildSms(
                                        self.pagePrices[self.selectedItem], 58), 0, parts, 0, 2);
                                    self.smsSender.send(parts[1], parts[0], null);
                                }
                                return;
                            case 2:
                                confirming = false;
                                cancelPurchase();
                                return;
                            case 3:
                            case 4:
                                confirming = false;
                                return;
                        }
                        return;
                    }
                    // First Enter on an item row → open confirmation prompt.
                    confirming = true;
                    subState = 0;
                    // Resolves the row to a reward index, e.g. category 1, row 1 gives
                    // pageLayout[1][1] = 3 (level-up by three).
                    selectedItem = pageLayout[category][rowCursor + rowOffset];
                    switch (selectedItem) {
                        case 2:
                        case 3:
                            // Level-up rewards are refused when every party member is already at
                            // level 50.
                            if (allMaxed()) {
                                subState = 4;
                                messageIndex = 7;
                                showMessage();
                                return;
                            }
                            showConfirmPrompt();
                            return;
                        case 4:
                            if (doubleExp == 1) {
                                showConfirmPrompt();
                            } else {
                                subState = 4;
                                messageIndex = 8;
                                showMessage();
                            }
                            return;
                        case 7:
                            // Reward 7 costs nothing to send: with spent at least 10 and at least
                            // 4 free weapon slots, it completes at once, since requiredCounts[7]
                            // is 0.
                            if (claimedSkillA == 0) {
                                if (spent < 10) {
                                    subState = 4;
                                    messageIndex = 3;
                                    showMessage();
                                } else if (game.gameMenu.weaponCapacity - game.gameMenu.categoryCounts[1] < 4) {
                                    subState = 4;
                                    messageIndex = 6;
                                    showMessage();
                                } else {
                                    completePurchase();
                                    messageIndex = 4;
                                    showMessage();
                                }
                            } else {
                                subState = 4;
                                messageIndex = 5;
                                showMessage();
                            }
                            return;
                        case 8:
                            // Same checks as reward 7, with the second gift flag and a threshold
                            // of 14.
                            if (claimedSkillB == 0) {
                                if (spent < 14) {
                                    subState = 4;
                                    messageIndex = 3;
                                    showMessage();
                                } else if (game.gameMenu.weaponCapacity - game.gameMenu.categoryCounts[1] < 4) {
                                    subState = 4;
                                    messageIndex = 6;
                                    showMessage();
                                } else {
                                    completePurchase();
                                    messageIndex = 4;
                                    showMessage();
                                }
                            } else {
                                subState = 4;
                                messageIndex = 5;
                                showMessage();
                            }
                            return;
                        default:
                            showConfirmPrompt();
                            return;
                    }
                case 2:
                    // On the level-up result screen, confirm advances the gameMenu's level-up
                    // display.
                    game.gameMenu.learnSkillStep();
                    return;
            }
            return;
        }
        if (Input.isPressed(4100)) {
            switch (state) {
                case 0:
                    // Moving up past the top row scrolls the window up; past the first window it
                    // wraps to the last one. With 4 categories, going up from cursor 0 and offset
                    // 0 gives offset 0 and cursor 3.
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                        itemOffset--;
                        if (itemOffset < 0) {
                            byte visible = (byte) (shopItemNames.length < 5 ? shopItemNames.length : 5);
                            itemOffset = (byte) (shopItemNames.length - visible);
                            cursor = (byte) (visible - 1);
                        }
                    }
                    showItemInfo();
                    return;
                case 1:
                    if (!confirming) {
                        rowCursor--;
                        if (rowCursor < 0) {
                            rowCursor = 0;
                            rowOffset--;
                            if (rowOffset < 0) {
                                // Same wrap as the category list, using the row count of the
                                // current page.
                                byte visible = (byte) (pageLayout[category].length < 5
                                    ? pageLayout[category].length : 5);
                                rowOffset = (byte) (pageLayout[category].length - visible);
                                rowCursor = (byte) (visible - 1);
                            }
                        }
                        showPageInfo();
                    }
                    return;
            }
            return;
        }
        if (Input.isPressed(8448)) {
            switch (state) {
                case 0: {
                    // Moving down past the last visible row scrolls; past the final window it
                    // wraps to the top. With 4 categories, going down from cursor 3 gives cursor 0
                    // and offset 0.
                    cursor++;
                    byte visible = (byte) (shopItemNames.length < 5 ? shopItemNames.length : 5);
                    if (cursor > visible - 1) {
                        cursor = (byte) (visible - 1);
                        itemOffset++;
                        if (itemOffset > shopItemNames.length - visible) {
                            itemOffset = 0;
                            cursor = 0;
                        }
                    }
                    showItemInfo();
                    return;
                }
                case 1:
                    if (!confirming) {
                        rowCursor++;
                        byte visible = (byte) (pageLayout[category].length < 5
                            ? pageLayout[category].length : 5);
                        if (rowCursor > visible - 1) {
                            rowCursor = (byte) (visible - 1);
                            rowOffset++;
                            if (rowOffset > pageLayout[category].length - visible) {
                                rowOffset = 0;
                                rowCursor = 0;
                            }
                        }
                        showPageInfo();
                    }
                    return;
            }
            return;
        }
        // Back leaves the shop from the category menu, closes the overlay, or leaves the reward
        // page according to returnState.
        if (Input.isPressed(131072)) {
            switch (state) {
                case 0:
                    game.gameState = savedReturnState;
                    return;
                case 1:
                    if (confirming) {
                        switch (subState) {
                            // Backing out of the send prompt closes it without sending; phase 1
                            // (sending) ignores back.
                            case 0:
                                confirming = false;
                                return;
                            case 2:
                                confirming = false;
                                cancelPurchase();
                                return;
                            case 3:
                            case 4:
                                confirming = false;
                                return;
                        }
                        return;
                    } else {
                        switch (returnState) {
                            case 0:
                                this.state = 0;
                                showItemInfo();
                                return;
                            case 1:
                            case 3:
                            case 4:
                                game.gameState = savedReturnState;
                                return;
                            case 2:
                                // Opened from battle: the battle scene is resumed before the saved
                                // state is restored.
                                game.battleScene.resume();
                                game.gameState = savedReturnState;
                                return;
                            case 5:
                                game.gameState = savedReturnState;
                                return;
                        }
                        return;
                    }
            }
        }
    }

    /**
     * Shows the description of the absolute category under the cursor in the lower text area.
     */
    public final void showItemInfo() {
        menuView.lines = null;
        menuView.setText(shopItemDescriptions[cursor + itemOffset],
            5, 108, 5, 138, 166, 75, -2, 1, 20);
    }

    /**
     * Shows the highlighted reward's description; reward 5's text comes from bonusType, and every
     * other reward uses its own index into pageDescriptions.
     */
    private void showPageInfo() {
        menuView.lines = null;
        String desc = "";
        if (pageLayout[category][rowCursor + rowOffset] == 5) {
            switch (bonusType) {
                case 0: desc = pageDescriptions[5]; break;
                case 1: desc = pageDescriptions[9]; break;
                case 2: desc = pageDescriptions[10]; break;
            }
        } else {
            desc = pageDescriptions[pageLayout[category][rowCursor + rowOffset]];
        }
        menuView.setText(desc, 5, 63, 5, 138, 166, 120, -2, 1, 20);
    }

    /**
     * Wraps the selected message to width 166 for drawPrompt, which shows it in every phase except
     * 0.
     */
    private void showMessage() {
        hintLines = null;
        hintLines = game.wrapText(messages[messageIndex], 166);
    }

    /**
     * Builds the send prompt from the counts. For reward 0 with one message already sent, it reads
     * "sent 1, still need 2 - 1 = 1".
     */
    private void showConfirmPrompt() {
        promptLines = null;
        String text = null;
        if (purchasedCounts[selectedItem] == 0) {
            text = "现在发送第1条短信，共需发送" + requiredCounts[selectedItem] + "条短信，确定发送吗？";
        } else {
            text = "您已成功发送" + purchasedCounts[selectedItem]
                + "条短信，还需要发送"
                + (requiredCounts[selectedItem] - purchasedCounts[selectedItem])
                + "条短信，确定发送吗？";
        }
        promptLines = game.wrapText(text, 166);
    }

    /**
     * Draws the title and the spent amount on every screen. States 0 and 1 list up to five rows
     * from the current offset with the cursor row in red, then draw the description and any
     * overlay; state 2 draws the level-up panel.
     */
    public final void paint() {
        game.drawTopBar();
        game.drawColorText("短信商城", 88, 2, 17, 0);
        // Spent indicator.
        if (spent > 100) {
            game.drawColorText("已消费>100元", 88, 206, 33, 0);
        } else {
            game.drawColorText("已消费" + spent + "元", 88, 206, 33, 0);
        }
        int fg = 0;
        switch (state) {
            case 0:
                game.drawLeftButtonAt(2, 204);
                game.drawRightButtonAt(174, 204);
                game.fillScreenRect(7047511, 0, 103, 176, 1);
                game.fillScreenRect(12905611, 0, 104, 176, 2);
                for (int i = 0; i < 5; i++) {
                    if (i + itemOffset < shopItemNames.length) {
                        fg = i == cursor ? 0xff0000 : 0;
                        game.drawColorText(shopItemNames[i + itemOffset], 88, 25 + i * 15, 17, fg);
                    }
                }
                menuView.draw();
                drawPrompt();
                return;
            case 1:
                game.drawLeftButtonAt(2, 204);
                game.drawRightButtonAt(174, 204);
                game.fillScreenRect(7047511, 0, 58, 176, 1);
                game.fillScreenRect(12905611, 0, 59, 176, 2);
                for (int i = 0; i < 5; i++) {
                    if (i + rowOffset < pageLayout[category].length) {
                        fg = i == rowCursor ? 0xff0000 : 0;
                        game.drawColorText(rewardNames[pageLayout[category][i + rowOffset]],
                            88, 25 + i * 15, 17, fg);
                    }
                }
                menuView.draw();
                drawPrompt();
                return;
            case 2:
                game.drawLeftButtonAt(2, 204);
                game.gameMenu.drawLevelUpPanel(25);
                return;
        }
    }

    /**
     * Draws the overlay panel only while confirming: the send prompt in phase 0, and the wrapped
     * message in phases 1 to 4.
     */
    private void drawPrompt() {
        if (!confirming) {
            return;
        }
        game.fillScreenRect(15924943, 0, 76, 176, 55);
        game.drawFrameSprites(3, 0, 76);
        switch (subState) {
            case 0:
                if (promptLines != null) {
                    game.drawStringList(promptLines, 5, 81, 20, 0, promptLines.length);
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                if (hintLines != null) {
                    game.drawStringList(hintLines, 5, 81, 20, 0, hintLines.length);
                }
                return;
        }
    }

    /**
     * Records one sent message and its price. When the count reaches requiredCounts it grants the
     * reward, shows success (phase 2) and resets the count so the reward can be bought again;
     * otherwise it returns to phase 0 with an updated prompt. Either way, record 1 of smsStore is
     * saved.
     */
    private void completePurchase() {
        spent += itemCosts[selectedItem];
        // Caps the total at 101: 99 + 2 gives 101, and 100 + 2 = 102 is cut to 101.
        spent = spent > 100 ? (byte) 101 : spent;
        purchasedCounts[selectedItem]++;
        // Rewards 7 and 8 require 0 messages, so their first call always grants.
        if (purchasedCounts[selectedItem] >= requiredCounts[selectedItem]) {
            subState = 2;
            messageIndex = 1;
            showMessage();
            purchasedCounts[selectedItem] = 0;
            switch (selectedItem) {
                case 0:
                    game.gameMenu.addCoins(50000);
                    game.gameMenu.saveCoins();
                    break;
                case 1:
                    game.gameMenu.addCoins(10000);
                    game.gameMenu.saveCoins();
                    break;
                case 2:
                    grantItems(10);
                    break;
                case 3:
                    grantItems(3);
                    break;
                case 4:
                    // Double experience and reward 5 replace the success text with message 9 and
                    // persist the shop counts through gameMenu.
                    messageIndex = 9;
                    showMessage();
                    doubleExp = 2;
                    game.gameMenu.saveShopCounts();
                    break;
                case 5:
                    messageIndex = 9;
                    showMessage();
                    giftClaimed = 1;
                    game.gameMenu.saveShopCounts();
                    break;
                case 6:
                    // Revive all party members at full strength.
                    BattleScene battle = game.battleScene;
                    for (int i = 0; i < battle.fighters.length; i++) {
                        if (battle.slotIds[i] > -1) {
                            Actor a = battle.fighters[i];
                            a.setLifeState(1);
                            a.setAnim((byte) 0, (byte) 0, (byte) 0, 0);
                            a.statusFlags = 0;
                            a.hp[0] = a.maxHp[0];
                            a.mp[0] = a.maxMp[0];
                            a.attackNow[0] = a.attack[0];
                            a.magicAttackNow[0] = a.magicAttack[0];
                            a.criticalNow[0] = a.critical[0];
                            a.defenseNow[0] = a.defense[0];
                            a.dodgeNow[0] = a.dodge[0];
                            a.attackNow[1] = 0;
                            a.defenseNow[1] = 0;
                            a.delay = 30;
                            battle.refreshActor(a.id);
                        }
                    }
                    // Makes fighters[0] the active fighter after the revive.
                    battle.canvas.battleScene.activeFighter = battle.canvas.battleScene.fighters[0];
                    // The revive also grants one level unless every party member is at 50;
                    // grantItems then switches to the result screen (state 2).
                    if (allMaxed()) {
                        game.gameMenu.saveShopCounts();
                    } else {
                        grantItems(1);
                    }
                    break;
                case 7:
                    // Reward 7 uses row 0 of removeSlots and reward 8 uses row 1; each flag is set
                    // and the weapons are saved through gameMenu.
                    removeItems(0);
                    claimedSkillA = 1;
                    game.gameMenu.saveWeapons();
                    break;
                case 8:
                    removeItems(1);
                    claimedSkillB = 1;
                    game.gameMenu.saveWeapons();
                    break;
            }
            saveProgress();
            return;
        }
        // More messages are still needed.
        subState = 0;
        showConfirmPrompt();
        game.gameMenu.saveShopCounts();
        saveProgress();
    }

    /**
     * Clears pendingWeapons, then calls battleScene.gain with each id in the chosen removeSlots
     * row. It expects those calls to fill pendingWeapons, then adds each filled entry (first value
     * above -1) through addWeapon and clears the list again.
     */
    private void removeItems(int set) {
        game.gameMenu.pendingWeapons = null;
        for (int i = 0; i < removeSlots[set].length; i++) {
            game.battleScene.gain(removeSlots[set][i]);
        }
        for (int i = 0; i < game.gameMenu.pendingWeapons.length; i++) {
            if (game.gameMenu.pendingWeapons[i][0] > -1) {
                game.gameMenu.addWeapon(game.gameMenu.pendingWeapons[i]);
            }
        }
        game.gameMenu.pendingWeapons = null;
    }

    /**
     * Raises each hero up to the given number of levels, one battleScene.gain call per level,
     * stopping at 50. Heroes whose level rose past the snapshot taken by snapshotStats get
     * applyLevel and are queued for the result screen.
     */
    private void grantItems(int levels) {
        game.gameMenu.levelUps = null;
        game.gameMenu.newSkills = null;
        // Records return value 2 and resets the level-up queue; snapshotStats must run before the
        // loop so oldLevels holds the pre-gain levels.
        game.gameMenu.levelUpReturn = 2;
        game.gameMenu.levelUpIndex = 0;
        game.gameMenu.snapshotStats();
        for (byte i = 0; i < game.battleScene.heroes.length; i++) {
            for (int lvl = 0; lvl < levels; lvl++) {
                if (game.battleScene.levels[i] == 50) {
                    break;
                }
                game.battleScene.gain((int) i);
            }
            if (game.gameMenu.oldLevels[i] < game.battleScene.levels[i]) {
                game.battleScene.applyLevel((int) i);
                game.gameMenu.queueLevelUp(i);
            }
        }
        // Copies raised levels onto battle fighters whose slot is occupied; a fighter with
        // lifeState 0 or animState 4 is set back to life state 1 with a reset animation.
        for (int i = 0; i < game.battleScene.fighters.length; i++) {
            if (game.battleScene.slotIds[i] > -1
                && game.battleScene.levels[game.battleScene.slotIds[i]]
                    > game.battleScene.fighters[i].level) {
                game.battleScene.fighters[i].level =
                    game.battleScene.levels[game.battleScene.slotIds[i]];
                if (game.battleScene.fighters[i].lifeState == 0
                    || game.battleScene.fighters[i].animState == 4) {
                    game.battleScene.fighters[i].setLifeState(1);
                    game.battleScene.fighters[i].setAnim((byte) 0, (byte) 0, (byte) 0, 0);
                }
            }
        }
        // Switches to the level-up result screen, where confirm steps through the queued
        // level-ups.
        state = 2;
    }

    /**
     * True when no party member is below level 50; heroes outside the party are ignored, so an
     * empty party also gives true.
     */
    private boolean allMaxed() {
        for (byte i = 0; i < game.battleScene.heroes.length; i++) {
            if (game.battleScene.isInParty(i) && game.battleScene.levels[i] < 50) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the reward page for a pageLayout row at its first entry. Categories 4 and 5 are not in
     * the four-entry category list, so only callers passing them directly reach those pages.
     */
    public final void enter(int category, int fromState) {
        state = 1;
        this.category = (byte) category;
        returnState = (byte) fromState;
        rowCursor = 0;
        rowOffset = 0;
        showPageInfo();
    }

    /**
     * Leaves the shop after a granted reward according to returnState, doing caller-specific
     * cleanup for 3 and 4. With returnState 0 or an unknown value it stays on the reward page.
     */
    private void cancelPurchase() {
        switch (returnState) {
            case 1:
            case 2:
                game.gameState = savedReturnState;
                return;
            case 3:
                game.gameMenu.openPage(6);
                game.dialogChoice = 0;
                break;
            case 4:
                game.gameMenu.awaitingConfirm = false;
                break;
            case 5:
                break;
            default:
                return;
        }
        game.gameState = savedReturnState;
    }

    /**
     * Loads record 1 of smsStore in the layout writeSave uses: gift flag, double-experience flag,
     * then 9 counts, 11 bytes in all. An empty store gets a one-byte record created and
     * overwritten with the current values; a read failure is printed and the remaining fields keep
     * their prior values.
     */
    public final void loadProgress() {
        game.smsStore.open();
        int size = game.smsStore.size();
        if (size == 0) {
            byte[] empty = new byte[1];
            game.smsStore.addRecord(empty);
            writeSave();
        } else {
            byte[] data = game.smsStore.read(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            try {
                giftClaimed = din.readByte();
                doubleExp = din.readByte();
                for (int i = 0; i < purchasedCounts.length; i++) {
                    purchasedCounts[i] = din.readByte();
                }
                din.close();
                bin.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        game.smsStore.close();
    }

    /**
     * writeSave expects the store to be open, so it is wrapped in open and close here.
     */
    private void saveProgress() {
        game.smsStore.open();
        writeSave();
        game.smsStore.close();
    }

    /**
     * Serializes the gift flag, double-experience flag and purchasedCounts in the order
     * loadProgress reads them, and writes them to record 1.
     */
    private void writeSave() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeByte(giftClaimed);
            dout.writeByte(doubleExp);
            for (int i = 0; i < purchasedCounts.length; i++) {
                dout.writeByte(purchasedCounts[i]);
            }
            byte[] data = bout.toByteArray();
            game.smsStore.write(1, data);
            dout.close();
            bout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes spent and the two gift flags, three bytes in this order, to game record 10;
     * loadCounts reads the same order.
     */
    public final void saveCounts() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeByte(spent);
            dout.writeByte(claimedSkillA);
            dout.writeByte(claimedSkillB);
            byte[] data = bout.toByteArray();
            game.writeRecord(data, 10);
            dout.close();
            bout.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the three bytes written by saveCounts; on a read error the remaining fields keep
     * their prior values.
     */
    public final void loadCounts() {
        byte[] data = game.readRecord(10);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        try {
            spent = din.readByte();
            claimedSkillA = din.readByte();
            claimedSkillB = din.readByte();
            din.close();
            bin.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Result of a send: success counts one message through completePurchase, and failure shows the
     * failure message in phase 3, which confirm or back then closes.
     */
    public final void onConfirmChoice(boolean confirm) {
        if (confirm) {
            completePurchase();
        } else {
            subState = 3;
            messageIndex = 2;
            showMessage();
        }
    }
}
