package src;

/**
 * Menu state machine: stage picks the page that draw() renders, and the byte fields hold each
 * page's cursor and scroll positions.
 */
public final class GameMenu {
  GameCanvas game;
  private short[] valueBuffer;
  private short[][] primaryRows;
  private short[][] secondaryRows;
  byte phase;
  byte[] categoryCounts;
  private int coins = 500;
  byte fontSize = 24;
  byte mode = 1;
  private byte[] dropWeights = {
    20, 30, 40, 50};
  private String[] bodyPartNames = {
    "\u6b66","\u5934","\u8eab","\u817f","\u811a"
  };
  /**
   * Row r holds the eight consecutive indices r*8 to r*8+7, so row 4 ends at 39.
   */
  byte[][] cellIndices = {
    {0, 1, 2, 3, 4, 5, 6, 7},
    {8, 9, 10, 11, 12, 13, 14, 15},
    {16, 17, 18, 19, 20, 21, 22, 23},
    {24, 25, 26, 27, 28, 29, 30, 31},
    {32, 33, 34, 35, 36, 37, 38, 39}
  };

  private short[] expThresholds = {
    400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800, 900, 900,
    900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
  private byte[] effectCodes = {
    0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5
  };
  private byte[] damageSteps = {
    1, 6, 7, 10
  };

  private byte[] frameIds = {
    1, 69, 70, 71, 72
  };
  private byte[] indexTableB = {
    1, 6, 75, 76, 77, 78, 79
  };
  private byte[] actionIds = {
    80, 18, 81, 12
  };
  private byte[] confirmIcons = {
    82, 83
  };
  String[][] attrNames;
  private String[] attributeNames = {
    "\u751f\u547d","\u6cd5\u529b","\u7269\u653b","\u6cd5\u653b","\u66b4\u51fb","\u9632\u5fa1","\u95ea\u907f"    //属性
  };
  /**
   * One row per weapon group. A row lists the attributeNames indices that label item[1] to item[4]
   * of a weapon, in that order; row 0 reads item[1] as index 2 and item[4] as index 6.
   */
  private byte[][] attrSlots = {
    {2, 1, 4, 6},
    {3, 0, 1, 6},
    {2, 0, 1, 6},
    {3, 2, 1, 4}
  };
  /**
   * Bonus position b of an armor (item[b + 2]) is labelled attributeNames[bonusAttrIndex[b]], so
   * position 0 shows index 5 and position 6 shows index 6.
   */
  private byte[] bonusAttrIndex = {
    5, 0, 1, 2, 3, 4, 6
  };
  short[][][] bitmapFrames;
  private TextBox textBox;
  boolean dialogueActive;
  private String[][] missionTexts;
  private String[][] detailTexts;
  byte extra = 0;
  private byte[] candidates;
  private byte[] header;
  byte[][] npcTable1;
  private byte stage;
  private byte boxY;
  private byte columnIndex;
  private byte frame;
  private byte menuScroll;
  private String[] visibleNames;
  private byte[] entryIds;
  private byte attackLevel;
  private byte activeSlot;
  private byte overflowSlot;
  byte categoryIndex;
  byte energy;
  byte counterA;
  private byte charIndex;
  private byte slotIndex;
  private byte bagIndex;
  private byte kindB;
  private byte confirmFlag;
  private byte selectedChar;
  private byte equipCharIndex;
  private byte[] buffer2;
  private String[] subNames;
  boolean awaitingConfirm;
  private short messageValue;
  private String message;
  private byte listCursor;
  private byte listOffset;
  private byte[] buffer3;
  private byte focusIndex = 1;
  private byte nextStep;
  private byte actionChoice;
  private byte comboCount;
  private byte resetC;
  private byte confirmStep;
  int[] cursorPair = {
    0, 0};
  String[][] helpLines;
  /**
   * Skill ids (rows of helpLines) per party member id, so buildSkillList only accepts member ids 0
   * to 3.
   */
  final byte[][] layoutRows = {
      {0, 1, 2, 3}, {4, 5, 6, 7, 8}, {9, 10, 11, 12}, {13, 14, 15, 16}
  };
  short[][] storedValues;
  private short[][] candidateEquips;
  private byte hudX;
  private byte compareOffset;
  private boolean showDetailIcon;
  private byte pageState;
  private String[] resultLines;
  byte[][][] layoutTables;

  public final void draw() {
    // Every case leaves by break, so drawOverlay() below still runs after any page.
    switch (stage) {
      case 0:
        game.drawIcon(boxY, columnIndex, 9, 6);
        drawCoinBar();
        // While boxY is 0 only the opening panel is drawn, and the break also skips the list and
        // the key hints.
        if (boxY == 0) {
          drawPanelOpening();
          break;
        }
        game.drawFrameImage(4, 9, 42);
        for (int i = 0; i < 7; i++) {
          // The highlight frame is drawn before the entry image so the image sits on top of it.
          // Rows are 16 px apart from y = 52.
          if (i == frame) {
            game.drawFrameImage(5, 88, 52 + (i << 4) - 3);
          }
          // Seven rows over a seven-entry table: any menuScroll above 0 indexes past the end.
          game.drawImage(indexTableB[i + menuScroll], 88, 52 + (i << 4), 17, 0);
        }
        game.drawOkKey();
        game.drawBackKey();
        break;
      case 1:
        game.drawIcon(boxY, columnIndex, 9, 6);
        drawCoinBar();
        if (boxY == 0) {
          drawPanelOpening();
          break;
        }
        // tabs, the selected one highlighted
        for (int i = 0; i < confirmIcons.length; i++) {
          int tab = categoryIndex == i ? 73 : 74;
          game.drawImage(tab, 21 + i * 31, 28, 20, 0);
          game.drawImage(confirmIcons[i], 21 + i * 31 + 15, 36, 3, 0);
        }
        game.drawFrameImage(4, 9, 90);
        if (visibleNames != null) {
          for (int i = 0; i < attackLevel; i++) {
            // 16711680 is 0xFF0000, so the selected row is red and the others black.
            int color = i == activeSlot ? 16711680 : 0;
            // overflowSlot is the scroll offset, so it must stay at most visibleNames.length -
            // attackLevel.
            game.drawString(visibleNames[i + overflowSlot], 88, 45 + i * 15, 17, color);
          }
          textBox.draw();
        }
        game.drawOkKey();
        game.drawBackKey();
        break;
      case 2:
        game.drawIcon(boxY, columnIndex, 9, 6);
        drawCoinBar();
        if (boxY == 0) {
          drawPanelOpening();
          break;
        }
        for (int i = 0; i < actionIds.length; i++) {
          int tab = energy == i ? 73 : 74;
          game.drawImage(tab, 21 + i * 31, 28, 20, 0);
          game.drawImage(actionIds[i], 21 + i * 31 + 15, 36, 3, 0);
        }
        switch (counterA) {
          case 0:
            game.drawString("4\uff0c6\u952e\u9009\u62e9\u6807\u7b7e", 88, 85, 17, 16711680);
            game.drawString("5\u952e\u8fdb\u5165", 88, 100, 17, 16711680);
            break;
          case 1:
            switch (energy) {
              case 0: {
                byte member = buffer3[charIndex];
                game.drawFrameImage(10, 9, 6);
                drawSprite(0, member, 39, 44);
                drawIconFramed(member, 104, 44, 20);
                game.drawIcon(2, 35, 58, 10);
                game.drawIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.members[member].hp[0],
                        game.battleScene.members[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.members[member].mp[0],
                        game.battleScene.members[member].maxMp[0]);
                drawDigits(2, game.battleScene.levels[member], 66, 93, 36);
                drawNumberPair(2, game.battleScene.experience[member], game.battleScene.experienceCaps[member], 66, 109, 36);
                drawDigits(2, game.battleScene.members[member].attack[0], 66, 125, 36);
                drawDigits(2, game.battleScene.members[member].magicAttack[0], 66, 141, 36);
                drawDigits(2, game.battleScene.members[member].critical[0], 66, 157, 36);
                drawDigits(2, game.battleScene.members[member].defense[0], 130, 141, 36);
                drawDigits(2, game.battleScene.members[member].dodge[0], 130, 157, 36);
                break;
              }
              case 1: {
                byte member = buffer3[equipCharIndex];
                game.drawFrameImage(19, 9, 6);
                drawSprite(0, member, 39, 44);
                drawIconFramed(member, 104, 44, 20);
                game.drawIcon(2, 35, 58, 10);
                game.drawIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.members[member].hp[0],
                        game.battleScene.members[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.members[member].mp[0],
                        game.battleScene.members[member].maxMp[0]);
                // slot 0 is the weapon, slots 1..4 the armor pieces
                for (int i = 0; i < 5; i++) {
                  if (i == slotIndex) {
                    game.drawImage(13, 39, 76 + i * 18, 20, 0);
                  } else {
                    game.drawImage(14, 39, 76 + i * 18, 20, 0);
                  }
                  int y = 76 + i * 18;
                  if (i == 0) {
                    // A packed item value below 0 marks an empty slot, so the body part name is
                    // shown instead.
                    if (game.battleScene.weapons[member][0] > -1) {
                      byte itemId = (byte) (game.battleScene.weapons[member][0] >> 8);
                      byte grade = (byte) game.battleScene.weapons[member][0];
                      drawIconPlain(itemId, 39, y);
                      // Grade is a signed low byte, and grade + 3 is the textColors index, so
                      // grades below -3 would index negatively.
                      game.drawString(attrNames[itemId][0], 74, y, 20, game.textColors[grade + 3]);
                    } else {
                      game.drawString(bodyPartNames[i], 47, y + 1, 17, 0);
                    }
                  } else {
                    int slot = i - 1;
                    if (game.battleScene.armors[member][slot][0] > -1) {
                      byte itemId = (byte) (game.battleScene.armors[member][slot][0] >> 8);
                      byte grade = (byte) game.battleScene.armors[member][slot][0];
                      byte prefixRow = (byte) (game.battleScene.armors[member][slot][1] >> 8);
                      byte prefixCol = (byte) game.battleScene.armors[member][slot][1];
                      String prefix = "";
                      // The grade prefix appears only for grades above 0, and prefixCol is
                      // 1-based.
                      if (grade > 0) {
                        prefix = new StringBuffer().append(prefix).append(gradePrefixes[prefixRow][prefixCol - 1]).toString();
                      }
                      String label = new StringBuffer().append(prefix).append(attrNames[itemId][0]).toString();
                      drawIconSmall(itemId, 39, y);
                      game.drawString(label, 74, y, 20, game.textColors[grade + 3]);
                    } else {
                      game.drawString(bodyPartNames[slot + 1], 47, y + 1, 17, 0);
                    }
                  }
                }
                game.drawString("0\u952e\u8be6\u60c5", 88, 184, 33, 16711680);
                if (showDetailIcon) {
                  game.drawFrameImage(6, 19, 70);
                  textBox.draw();
                }
                break;
              }
              case 2:
                // Starts at 1, so buffer3[0] is never listed. Row i is drawn at y = 10 + i * 40.
                for (int i = 1; i < buffer3.length; i++) {
                  drawSprite(i == focusIndex ? 1 : 0, buffer3[i], 39, 10 + i * 40);
                }
                if (nextStep > 0) {
                  game.drawImage(87, 109, 10 + nextStep * 40 + 12, 20, 0);
                }
                break;
              case 3: {
                byte member = buffer3[bagIndex];
                game.drawFrameImage(19, 9, 6);
                drawSprite(0, member, 39, 44);
                drawIconFramed(member, 104, 44, 20);
                game.drawIcon(2, 35, 58, 10);
                game.drawIcon(3, 84, 58, 6);
                game.battleScene.drawBar(16748932, 104, 57, game.battleScene.members[member].hp[0],
                        game.battleScene.members[member].maxHp[0]);
                game.battleScene.drawBar(7320815, 104, 65, game.battleScene.members[member].mp[0],
                        game.battleScene.members[member].maxMp[0]);
                game.drawFrameImage(4, 9, 134);
                if (subNames != null) {
                  for (int i = 0; i < selectedChar; i++) {
                    int color = i == kindB ? 16711680 : 0;
                    game.drawString(subNames[i + confirmFlag], 88, 75 + i * 15, 17, color);
                  }
                  // scroll arrows
                  if (confirmFlag > 0) {
                    game.drawIcon(0, 40, 90, 3);
                  }
                  if (buffer2 != null && confirmFlag < buffer2.length - selectedChar) {
                    game.drawIcon(1, 40, 120, 3);
                  }
                  textBox.draw();
                }
                break;
              }
              default:
                break;
            }
            break;
          default:
            break;
        }
        game.drawOkKey();
        game.drawBackKey();
        break;
      case 3:
        drawStatusPage();
        break;
      case 4:
        drawItemPage();
        break;
      case 5:
        switch (actionChoice) {
          case 0:
            game.drawDialogBox();
            game.drawString("\u786e\u5b9a\u4fdd\u5b58\u5417\uff1f", 88, 80, 17, 0);
            break;
          case 1:
            game.drawFrameImage(6, 19, 68);
            game.drawString("\u4fdd\u5b58\u4e2d\u2026\u2026", 88, 80, 17, 0);
            break;
          case 2:
            game.drawFrameImage(6, 19, 68);
            animateFrame(88, 160);
            game.drawString("\u5df2\u4fdd\u5b58", 88, 80, 17, 0);
            break;
          default:
            break;
        }
        break;
      case 6:
        switch (resetC) {
          case 0:
            game.drawDialogBox();
            game.drawString("\u9700\u82b1\u8d39\u91d1\u5e01500\uff0c", 88, 75, 17, 0);
            game.drawString("\u662f\u5426\u8fdb\u884c\u6062\u590d\uff1f", 88, 90, 17, 0);
            break;
          case 1:
            game.drawFrameImage(6, 19, 68);
            animateFrame(88, 160);
            game.drawString("\u5df2\u6062\u590d", 88, 80, 17, 0);
            break;
          case 2:
            game.drawFrameImage(6, 19, 68);
            animateFrame(88, 160);
            game.drawString("\u91d1\u5e01\u4e0d\u8db3\uff0c\u65e0\u6cd5\u56de\u590d\u3002", 88, 80, 17, 0);
            break;
          default:
            break;
        }
        break;
      case 7:
        drawTradePage();
        break;
      case 8:
        drawShopPage();
        break;
      case 9:
        game.drawIcon(boxY, columnIndex, 9, 6);
        drawCoinBar();
        if (boxY == 0) {
          drawPanelOpening();
          break;
        }
        game.drawFrameImage(4, 9, 42);
        game.drawString("\u4efb\u52a1\u5956\u52b1", 88, 45, 17, 0);
        game.drawLines(resultLines, 88, 60, 17, 0, resultLines.length);
        if (awaitingConfirm) {
          game.drawDialogBox();
          game.drawString(message, 88, 75, 17, 0);
          game.drawString("\u73b0\u5728\u6e05\u7406\u5417\uff1f", 88, 90, 17, 0);
        }
        game.drawOkKey();
        break;
      case 10:
        drawListPage();
        break;
      case 11:
        drawRecordPage();
        break;
      case 12:
        drawDialoguePage();
        break;
      case 13:
        drawRewardPage();
        break;
      case 14: {
        game.clearScreen();
        game.drawOkKeyAt(2, 204);
        game.drawBackKeyAt(174, 204);
        game.drawImage(18, 88, 4, 17, 0);
        game.fillRect(7047511, 0, 42, 176, 1);
        game.fillRect(12905611, 0, 43, 176, 2);
        drawCompareHeader();
        game.drawImage(13, 30 + hudX * 20, 24, 20, 0);
        drawCompareList();
        // compare the highlighted candidate with what the slot holds now
        short[] candidate = null;
        short[] equipped = null;
        if (candidateEquips != null && hudX + compareOffset < candidateEquips.length) {
          candidate = candidateEquips[hudX + compareOffset];
        }
        // Slot 0 is the weapon; slots 1 to 4 map to armors[member][slotIndex - 1].
        if (slotIndex == 0) {
          if (game.battleScene.weapons[buffer3[equipCharIndex]][0] > -1) {
            equipped = game.battleScene.weapons[buffer3[equipCharIndex]];
          }
        } else if (game.battleScene.armors[buffer3[equipCharIndex]][slotIndex - 1][0] > -1) {
          equipped = game.battleScene.armors[buffer3[equipCharIndex]][slotIndex - 1];
        }
        if (slotIndex == 0) {
          drawWeaponStats(candidate, equipped, 0, 35, 50, 88, 17);
          break;
        }
        drawArmorStats(candidate, equipped, 0, 35, 50, 88, 17);
        break;
      }
      default:
        break;
    }
    drawOverlay();
  }

  /**
   * Rebuilds the list for the current tab and resets the cursor and scroll. With no entries both
   * arrays stay null, and draw() then skips the list and the text box.
   */
  public final void buildEntryList() {
    visibleNames = null;
    entryIds = null;
    switch (categoryIndex) {
      case 0:
        // A negative extra means no current mission, so tab 0 stays empty.
        if (extra > -1) {
          entryIds = new byte[1];
          entryIds[0] = extra;
          visibleNames = new String[entryIds.length];
          for (int i = 0; i < entryIds.length; i++) {
            visibleNames[i] = missionTexts[entryIds[i]][0];
          }
        }
        break;
      case 1: {
        int count = 0;
        // Two passes: count the non-negative ids first, then size the array exactly and copy them
        // in order.
        for (int i = 0; i < candidates.length; i++) {
          if (candidates[i] > -1) {
            count++;
          }
        }
        if (count > 0) {
          entryIds = new byte[count];
          int n = 0;
          for (int i = 0; i < candidates.length; i++) {
            if (candidates[i] > -1) {
              entryIds[n++] = candidates[i];
            }
          }
          visibleNames = new String[entryIds.length];
          for (int i = 0; i < entryIds.length; i++) {
            visibleNames[i] = detailTexts[entryIds[i]][0];
          }
        }
        break;
      }
      default:
        break;
    }
    if (visibleNames != null) {
      // at most three rows are visible
      attackLevel = 3;
      // attackLevel = min(3, entry count), so 5 entries give 3 rows and 2 entries give 2.
      attackLevel = (byte) (attackLevel > visibleNames.length ? visibleNames.length : (int) attackLevel);
      activeSlot = 0;
      overflowSlot = 0;
    }
  }

  public final void updateEntryDetail() {
    // Cleared first, so the box is empty whenever there is no list.
    this.textBox.lines = null;
    if (entryIds != null) {
      int index = activeSlot + overflowSlot;
      String text = "";
      switch (categoryIndex) {
        case 0:
          text = missionTexts[entryIds[index]][1];
          break;
        case 1:
          text = detailTexts[entryIds[index]][1];
          // append the progress as target: done/required
          switch (npcTable1[entryIds[index]][4]) {
            case 1:
              text = new StringBuffer().append(text).append("|").append(game.battleScene.monsterNames[npcTable1[entryIds[index]][5]])
                      .append("\uff1a").append(header[entryIds[index]]).append("/").append(npcTable1[entryIds[index]][6]).toString();
              break;
            case 2:
              text = new StringBuffer().append(text).append("|").append(attrNames[npcTable1[entryIds[index]][5]][0]).append("\uff1a")
                      .append(header[entryIds[index]]).append("/").append(npcTable1[entryIds[index]][6]).toString();
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
      this.textBox.setText(text, 24, 92, 24, 152, 130, 75, -2, 1, 20);
    }
  }

  private void drawCoinBar() {
    this.game.drawFrameImage(2, 176, 0);
    drawDigits(2, coins, 135, 11, 36);
  }

  /**
   * Collects the learned skills of the member at buffer3[memberSlot] and resets the scroll. The
   * detail text refreshes only when at least one skill is found.
   */
  private void buildSkillList(byte memberSlot) {
    this.buffer2 = null;
    subNames = null;
    byte count = 0;
    for (byte index = 0; index < layoutRows[buffer3[memberSlot]].length; index++) {
      if (game.battleScene.isSkillLearned(buffer3[memberSlot], index)) {
        count++;
      }
    }
    if (count > 0) {
      buffer2 = new byte[count];
      byte n = 0;
      for (byte index = 0; index < layoutRows[buffer3[memberSlot]].length; index++) {
        if (game.battleScene.isSkillLearned(buffer3[memberSlot], index)) {
          buffer2[n++] = layoutRows[buffer3[memberSlot]][index];
        }
      }
      subNames = new String[buffer2.length];
      for (int i = 0; i < subNames.length; i++) {
        subNames[i] = helpLines[buffer2[i]][0];
      }
      // at most four rows are visible
      selectedChar = 4;
      // selectedChar = min(4, skill count).
      selectedChar = (byte) (selectedChar > subNames.length ? subNames.length : (int) selectedChar);
      kindB = 0;
      confirmFlag = 0;
      updateSkillDetail();
    }
  }

  private void updateSkillDetail() {
    this.textBox.lines = null;
    if (buffer2 != null) {
      // The cursor row plus the scroll offset gives the entry in buffer2.
      int index = kindB + confirmFlag;
      this.textBox.setText(helpLines[buffer2[index]][1], 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }

  private void showItemDetail(byte itemId) {
    this.textBox.lines = null;
    if (itemId > -1) {
      this.textBox.setText(new StringBuffer().append(attrNames[itemId][0]).append("\uff1a").append(attrNames[itemId][1]).toString(), 24, 136,
              24, 151, 130, 30, -2, 1, 20);
    }
  }

  private void showWeaponDetail(short[] item) {
    this.textBox.lines = null;
    // A first element below 0 means an empty slot, and the box stays cleared.
    if (item[0] > -1) {
      this.textBox.setText(describeWeapon(item), 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }

  // item[0]: high byte the item index, low byte its grade; item[1..] the stat values
  private String describeWeapon(short[] item) {
    byte itemId = (byte)(item[0] >> 8);
    byte grade = (byte)item[0];
    // Items come in groups of five from id 11: ids 11 to 15 give row 0 and 26 to 30 give row 3.
    // Ids 31 and up would run past attrSlots.
    byte statRow = (byte)((itemId - 11) / 5);
    String str = new StringBuffer().append(formatWeaponName(itemId, grade)).append("\uff1a").append(attrNames[itemId][1]).toString();
    // Reads item[1] to item[4], so a weapon array needs at least five elements.
    for (byte b = 0; b < attrSlots[statRow].length; b = (byte)(b + 1)) {
      str = new StringBuffer().append(str).append(attributeNames[attrSlots[statRow][b]]).append(item[(b + 1)]).append(" ").toString();
    }
    return str;
  }

  public final String formatWeaponName(byte itemId, byte grade) {
    // The name is wrapped in "#" + (grade + 3) and "#0", the same grade + 3 index that picks
    // textColors in draw(). Grade 2 gives "#5name#0".
    String str = new StringBuffer().append("#").append(grade + 3).append(attrNames[itemId][0]).append("#0").toString();
    return str;
  }

  private void showArmorDetail(short[] item) {
    this.textBox.lines = null;
    // A first element below 0 means an empty slot, and the box stays cleared.
    if (item[0] > -1) {
      this.textBox.setText(describeArmor(item), 24, 136, 24, 151, 130, 30, -2, 1, 20);
    }
  }

  // item[0]: item index and grade, item[1]: prefix row and column, item[2..] the bonus values
  private String describeArmor(short[] item) {
    byte itemId = (byte)(item[0] >> 8);
    byte grade = (byte)item[0];
    byte prefixRow = (byte)(item[1] >> 8);
    byte prefixCol = (byte)item[1];
    String str = new StringBuffer().append(formatArmorName(itemId, grade, prefixRow, prefixCol)).append("\uff1a").append(attrNames[itemId][1]).toString();
    for (byte b = 0; b < bonusAttrIndex.length; b = (byte)(b + 1)) {
      // Only positive bonuses are listed; zero or negative ones are left out of the text.
      if (item[(b + 2)] > 0) {
        str = new StringBuffer().append(str).append(attributeNames[bonusAttrIndex[b]]).append(item[(b + 2)]).append(" ").toString();
      }
    }
    return str;
  }

  public final String formatArmorName(byte itemId, byte grade, byte prefixRow, byte prefixCol) {
    String str1 = new StringBuffer().append("#").append(grade + 3).toString();
    // Prefix only for grades above 0. prefixCol is 1-based, so column 1 reads
    // gradePrefixes[prefixRow][0].
    if (grade > 0) {
      str1 = new StringBuffer().append(str1).append(gradePrefixes[prefixRow][(prefixCol - 1)]).toString();
    }
    String str2 = new StringBuffer().append(str1).append(attrNames[itemId][0]).append("#0").toString();
    return str2;
  }

}
