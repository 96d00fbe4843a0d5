package src;

import javax.microedition.lcdui.Image;

public final class GameMenu
{
	GameCanvas game;
	private short[] totals;
	byte[][] itemIds; // 道具ID
	private short[][] weaponSlots;
	private short[][] armorSlots;
	byte phase; // 页面
	private byte iconY = 24; // 滑动条坐标
	byte fontSize = 24; // 字号
	byte mode = 1; // 显示模式
	byte[][] cellIndices = new byte[][] { new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7 }, new byte[]{ 8, 9, 10, 11, 12, 13, 14, 15 }, new byte[]{ 16, 17, 18, 19, 20, 21, 22, 23 }, new byte[]{ 24, 25, 26, 27, 28, 29, 30, 31 }, new byte[]{ 32, 33, 34, 35, 36, 37, 38, 39 }};
	private byte[] effectCodes = { 0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
	private byte[] damageSteps = { 1, 6, 7, 10 };
	short[][][] bitmapFrames;
	private TextBox textBox;
	private boolean bagFullFlag;
	private boolean equipFull;
	private boolean armorBagFullFlag;
	String statusText;
	private byte stage;
	private byte boxY;
	private byte frame;
	private byte[] abilityValues;
	private byte bagIndex;
	private byte[] buffer2;
	private byte activeTab;
	private byte focusState;
	byte actionMode;
	private byte fullKind;
	private byte actionStage;
	boolean awaitingConfirm;
	private String message;
	private byte cursorX;
	private byte cursorY;
	private byte confirmIndex;
	private byte commandIndex;
	private byte resetC;
	private String[] encodedEntries;
	int[] cursorPair ={0,0}; // 累积奖励经验
	int[] dropCounts ={0,0};
	byte hitCount; // 尚在领取经验的队员数量
	byte missCount; // 同时领取的基数
	byte[] colorIndices = new byte[4]; // 升级前等级
	private short[][] hpValues = new short[4][2]; // 升级数值：生命
	private short[][] hoverTiles = new short[4][2]; // 升级数值：法力
	private short[][] dodgeValues = new short[4][2]; // 升级数值：闪避
	private short[][] defenseValues = new short[4][2]; // 升级数值：防御
	private short[][] physAttackValues = new short[4][2]; // 升级数值：攻击
	private short[][] altTiles = new short[4][2]; // 升级数值：法攻
	private short[][] critValues = new short[4][2]; // 升级数值：暴击
	byte[] animFrames; // 升级队员ID
	byte frameIndex; // 升级队员下标
	byte[] flags; // 学会技能
	String[][] helpLines; // 技能名称
	final byte[][] layoutRows = new byte[][] { new byte[]{ 0, 1, 2, 3 }, new byte[]{ 4, 5, 6, 7, 8 }, new byte[]{ 9, 10, 11, 12 }, new byte[]{ 13, 14, 15, 16 }};
	private Image[] images2;
	private short[][] frameRects;
	private short[][][] animRects;
	private Image[] altImages;
	private short[][] hitBoxes;
	private short[][][] hitRegions;
	byte cursor; // 按钮光标
	byte cursorX2; // 光标坐标x
	byte level; // 等级
	byte[][][] colorTable;


    private void updateInventoryInput()
	{
		switch (resetC)
		{
		case 0:
			if (Input.pressed(327712))
			{
				if (awaitingConfirm)
				{
					// Option 0 opens the full bag for clearing; option 1 skips clearing and moves
					// on.
					switch (game.menuCursor)
					{
					case 0:
						resetStage(3);
						focusState = 1;
						activeTab = fullKind;
						actionMode = 1;
						awaitingConfirm = false;
						fullKind = 0;
						switch (activeTab)
						{
						case 0:
							// Bag cells are four per row, so the index is row * 4 + column; row 2,
							// column 1 gives cell 9.
							showAttrInfo(itemIds[(cursorY << 2) + cursorX][0]);
							return;
						case 1:
							showItemInfo(weaponSlots[(cursorY << 2) + cursorX]);
							return;
						case 2:
							showEquipInfo(armorSlots[(cursorY << 2) + cursorX]);
							return;
						default:
							return;
						}
					case 1:
						awaitingConfirm = false;
						if (game.battleScene.busy)
						{
							game.battleScene.finish();
							return;
						}
						resetC = 1;
						break;
					default:
						break;
					}
					return;
				}
				// The three full flags are read only after these two calls. Only one warning is
				// shown per press, in the order items, weapons, armor. Each flag is cleared as it
				// is shown, so the next confirm press reaches the next full bag.
				applyPending();
				encodeEntries();
				if (bagFullFlag)
				{
					bagFullFlag = false;
					awaitingConfirm = true;
					fullKind = 0;
					game.menuCursor = 0;
					message = "道具背包空间不足，";
					return;
				}
				if (equipFull)
				{
					equipFull = false;
					awaitingConfirm = true;
					fullKind = 1;
					game.menuCursor = 0;
					message = "武器背包空间不足，";
					return;
				}
				if (armorBagFullFlag)
				{
					armorBagFullFlag = false;
					awaitingConfirm = true;
					fullKind = 2;
					game.menuCursor = 0;
					message = "防具背包空间不足，";
					return;
				}
				if (game.battleScene.busy)
				{
					game.battleScene.finish();
					return;
				}
				resetC = 1;
				return;
			}
			if (Input.pressed(16400))
			{
				// There are only two confirm options, so left and right both just toggle the
				// cursor between 0 and 1.
				game.menuCursor = (byte) (game.menuCursor == 0 ? 1 : 0);
				return;
			}
			if (Input.pressed(32832))
			{
				game.menuCursor = (byte) (game.menuCursor == 0 ? 1 : 0);
				return;
			}
			// Cancel only acts while a bag-full question is open, and counts as skipping the
			// clearing.
			if (Input.pressed(131072) && awaitingConfirm)
			{
				awaitingConfirm = false;
				if (game.battleScene.busy)
				{
					game.battleScene.finish();
					return;
				}
				resetC = 1;
				return;
			}
			break;
		case 1:
			// Experience is paid out over several frames. missCount is the number of remaining
			// ticks, and dropCounts holds the per-tick amount. When the ticks run out, each
			// member's remainder is paid at once. For example, 100 owed at 30 per tick pays 30, 30
			// and 30, then the last 10.
			if (hitCount > 0)
			{
				if (missCount > 0)
				{
					missCount--;
					for (int i = 0; i < game.battleScene.members.length; i++)
					{
						if (cursorPair[i] > 0)
						{
							cursorPair[i] -= dropCounts[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], dropCounts[i]);
							if (cursorPair[i] == 0)
							{
								hitCount--;
							}
						}
					}
				}
				else
				{
					for (int i = 0; i < game.battleScene.members.length; i++)
					{
						if (cursorPair[i] > 0)
						{
							dropCounts[i] = cursorPair[i];
							cursorPair[i] -= dropCounts[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], dropCounts[i]);
						}
					}
					hitCount = 0;
				}
			}
			// While counting is still going, confirm pays out all remaining experience at once.
			// Only a later press moves past this page.
			if (Input.pressed(327712))
			{
				if (hitCount == 0)
				{
					for (byte slot = 0; slot < game.battleScene.slotIds.length; slot++)
					{
						// Slot -1 is empty. Only members whose level is now above their level
						// before the battle are collected for the level-up page.
						if (game.battleScene.slotIds[slot] <= -1 || colorIndices[game.battleScene.slotIds[slot]] >= game.battleScene.levels[game.battleScene.slotIds[slot]])
						{
							continue;
						}
						appendExtraByte(game.battleScene.slotIds[slot]);
					}
					// A null list means nobody levelled up, so the battle ends without the
					// level-up page.
					if (animFrames != null)
					{
						resetC = 2;
						frameIndex = 0;
						cursor = 0;
						return;
					}
					game.battleScene.finish();
					return;
				}
				else
				{
					for (int i = 0; i < game.battleScene.members.length; i++)
					{
						if (cursorPair[i] > 0)
						{
							dropCounts[i] = cursorPair[i];
							cursorPair[i] -= dropCounts[i];
							game.battleScene.addExp(game.battleScene.slotIds[i], dropCounts[i]);
						}
					}
					hitCount = 0;
					return;
				}
			}
			break;
		case 2:
			if (Input.pressed(327712))
			{
				learnSkillStep();
				return;
			}
		default:
			break;
		}
	}

	public final void learnSkillStep()
	{
		// A skill is learned when its bit in the learned mask is clear and its required level is
		// at most the member's level. A second press for the same member finds those bits already
		// set, so no new skills are added and the page moves on.
		if (colorIndices[animFrames[frameIndex]] < game.battleScene.levels[animFrames[frameIndex]])
		{
			flags = null;
			GameState battleState = game.battleScene;
			byte memberIndex = animFrames[frameIndex];
			GameState state = battleState;
			for (byte skillIndex = 0; skillIndex < state.skillTable[memberIndex].length; skillIndex++)
			{
				if ((state.learned[memberIndex] & 1 << skillIndex) == 0 && state.skillTable[memberIndex][skillIndex][0] <= state.levels[memberIndex])
				{
					state.learned[memberIndex] |= 1 << skillIndex;
					GameMenu itemMenu = state.game.itemScene;
					byte slot = skillIndex;
					GameMenu menu = itemMenu;
					if (itemMenu.flags == null)
					{
						menu.flags = new byte[1];
						menu.flags[0] = slot;
					}
					else
					{
						byte[] grown = new byte[menu.flags.length + 1];
						int i = 0;
						byte j;
						for (j = 0; j < menu.flags.length; j++)
						{
						    grown[j] = menu.flags[j];
						}
						grown[j] = slot;
						menu.flags = grown;
					}
				}
			}
		}
		if (flags != null)
		{
			GameMenu menu = this;
			// The return below keeps frameIndex unchanged, so this member's level-up page stays up
			// until the next press.
			String text = new StringBuffer().append(menu.game.battleScene.names[menu.animFrames[menu.frameIndex]]).append("学会技能：").toString();
			for (byte k = 0; k < menu.flags.length; k++)
			{
				if (k > 0)
				{
					text = new StringBuffer().append(text).append("，").toString();
				}
				// layoutRows maps a member's own skill slot to the shared skill index; for member
				// 1, slot 2 gives 6. Entry 0 of that row is the skill name.
				text = new StringBuffer().append(text).append(menu.helpLines[menu.layoutRows[menu.animFrames[menu.frameIndex]][menu.flags[k]]][0]).toString();
			}
			menu.setItemList(text);
			return;
		}
		frameIndex++;
		if (frameIndex == animFrames.length)
		{
			// This steps back to the last member so the level-up page still has a valid index to
			// draw.
			frameIndex--;
			switch (cursor)
			{
			case 0:
				game.battleScene.finish();
				return;
			case 1:
				game.openMenu(2);
				return;
			case 2:
			    {
				    game.dialogScene.state = 1;
				    GameMenu menu = this;
				    game.inventory.allMaxed();
				    menu.restoreMenuState();
				    menu.game.dialogScene.saveCounts();
				    menu.game.inventory.handleKey();
				    break;
			    }
			default:
				break;
			}
		}
	}

	private void drawRewardPanel()
	{
		game.drawFrame(stage, boxY, 9, 6);
		drawHeader();
		int i = 0;
		// During stage 0 only the frame animates, and the contents are not drawn yet.
		if (stage == 0)
		{
			advanceFrame();
			return;
		}
		game.applyTint(4, 9, 42);
		switch (resetC)
		{
		case 0:
			{
				int i1 = 50;
				game.drawColorText("获得物品", 88, 50, 17, 0);
				i1 += 15;
				if (encodedEntries != null)
				{
					game.drawTextBlock(encodedEntries, 39, 65, 20, 0, encodedEntries.length);
					// Each item line is 15 px tall, so three entries push the next line to y =
					// 110.
					i1 = 65 + 15 * encodedEntries.length;
				}
				// The gold line is drawn only once the battle scene is no longer busy.
				if (!game.battleScene.busy)
				{
					game.drawBox(8, 69, i1 + 5, 20, 0);
					drawDigits(2, game.battleScene.rewardGold, 84, i1 + 5, 20);
				}
				if (awaitingConfirm)
				{
					game.drawConfirmDialog();
					game.drawColorText(message, 88, 75, 17, 0);
					game.drawColorText("现在清理吗？", 88, 90, 17, 0);
				}
				break;
			}
		case 1:
			{
				int i1 = 50;
				game.drawColorText("获得经验", 88, 50, 17, 0);
				i1 += 20;
				for (int i2 = 0; i2 < game.battleScene.members.length; i2++)
				{
					if (game.battleScene.slotIds[i2] > -1)
					{
						drawRank(0, game.battleScene.slotIds[i2], 34, i1);
						game.drawColorText(new StringBuffer().append("+").append(game.battleScene.expGain[i2]).toString(), 84, i1, 20, 0);
						drawNumberPair(2, game.battleScene.currentExp[game.battleScene.slotIds[i2]], game.battleScene.nextExp[game.battleScene.slotIds[i2]], 84, i1 + 28, 36);
						// Each member row is 45 px tall, because the experience bar sits 28 px
						// below the name.
						i1 += 45;
					}
				}
				ShopMenu dialog;
				if ((dialog = game.dialogScene).doubleExp == 2)
				{
					dialog.game.drawColorText("双倍经验效果", 88, 164, 33, 16711680);
				}
				break;
			}
		case 2:
			drawLevelUpPanel(28);
			break;
		default:
			break;
		}
		game.drawLeftButton();
	}

	public final void drawLevelUpPanel(int y)
	{
		if (animFrames != null)
		{
			game.drawColorText(new StringBuffer().append(game.battleScene.names[animFrames[frameIndex]]).append("升级").toString(), 88, y, 17, 0);
			y += 17;
			drawStatLine(y, "等级", game.battleScene.levels[animFrames[frameIndex]], colorIndices[animFrames[frameIndex]]);
			y += 15;
			drawStatLine(y, "生命", game.battleScene.actors[animFrames[frameIndex]].hp[0], hpValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "法力", game.battleScene.actors[animFrames[frameIndex]].mp[0], hoverTiles[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "物攻", game.battleScene.actors[animFrames[frameIndex]].attack[0], physAttackValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "法攻", game.battleScene.actors[animFrames[frameIndex]].magicAttack[0], altTiles[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "暴击", game.battleScene.actors[animFrames[frameIndex]].critRate[0], critValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "防御", game.battleScene.actors[animFrames[frameIndex]].defense[0], defenseValues[animFrames[frameIndex]][0]);
			y += 15;
			drawStatLine(y, "闪避", game.battleScene.actors[animFrames[frameIndex]].dodge[0], dodgeValues[animFrames[frameIndex]][0]);
		}
	}

	public final void loadIconImages()
	{
		Resources.loadBlob("/data/itemicon.data");
		// The tables are copied out after each load, before the next load call.
		frameRects = Resources.shortData;
		animRects = Resources.shortTable;
		Resources.loadBlob("/data/missionicon.data");
		hitBoxes = Resources.shortData;
		hitRegions = Resources.shortTable;
		Resources.clearCache();
		images2 = new Image[3];
		for (int i = 0; i < images2.length; i++)
		{
			images2[i] = Resources.loadImage(new StringBuffer().append("/ui/itemicon").append(i).append(".png").toString());
		}
		images2 = Resources.mapImages(images2, frameRects);
		// The rect tables are only needed to cut the images, but animRects and hitRegions stay for
		// drawSprite.
		frameRects = null;
		altImages = new Image[1];
		altImages[0] = Resources.loadImage("/ui/missionicon.png");
		altImages = Resources.mapImages(altImages, hitBoxes);
		hitBoxes = null;
	}

	private void drawIconFramed(int id, int count, int x, int y)
	{
		// Id -1 marks an empty cell, so nothing is drawn for it.
		if (id > -1)
		{
			game.drawSprite(images2, animRects, id, x, y);
			drawDigits(1, count, x + 16, y + 16, 40);
		}
	}

	private void drawIcon(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawSprite(images2, animRects, id, x, y);
		}
	}

	private void drawIconPlain(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawSprite(images2, animRects, id, x, y);
		}
	}

	private void drawIconSmall(int id, int x, int y)
	{
		if (id > -1)
		{
			game.drawSprite(images2, animRects, id, x, y);
		}
	}

	public final void drawMissionIcon(Sprite sprite, int id)
	{
		// tick % 2 lifts the icon by 1 px on every other tick, which makes it bob.
		game.drawSprite(altImages, hitRegions, id, sprite.posX + game.mapScene.mapX, sprite.posY - game.mapScene.mapY - game.tick % 2);
	}
}
