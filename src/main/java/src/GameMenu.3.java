package src;

public final class GameMenu {
	GameCanvas game;
	private short[] attrValues;
	/**
	 * [slot][0] is the item id, with -1 for an empty slot. [slot][1] is passed to changeDropCount.
	 */
	byte[][] itemIds;
	private short[][] weaponSlots;
	private short[][] armorSlots;
	private int coins = 500;
	/**
	 * 24 slots are 6 rows of 4, of which 3 rows are visible at once.
	 */
	private byte bagCapacity = 24;
	byte fontSize = 24;
	byte frameDelay = 1;
	private byte[] dropWeights = {20, 30, 40, 50};
	private String[][] itemNames;
	private short[] expThresholds = {400, 400, 400, 400, 500, 500, 500, 500, 700, 700, 700, 700, 800, 800, 800, 800,
			900, 900, 900, 900, 1000, 1000, 1000, 1000, 1200, 1200, 1200, 1200, 1400, 1400, 1400, 1400};
	private byte[] effectCodes = {0, -80, 10, 7, -64, 4, 6, -23, -41, 2, -119, -29, 5};
	private byte[] damageSteps = {1, 6, 7, 10};
	private byte[] frameIds = {1, 69, 70, 71, 72};          // 系统菜单图标
	private byte[] mainMenuIcons = {1, 6, 75, 76, 77, 78, 79};
	private byte[] actionIds = {80, 18, 81, 12};             // 角色页标签
	private byte[] confirmIcons = {82, 83};                  // 状态页标签
	private byte[] effectIds = {86, 84, 85};                 // 分类标签
	String[][] attrNames;
	/**
	 * Indexed by the values in weaponAttrs and armorAttrs, which range over 0..6.
	 */
	private String[] attributeNames = {"\u751f\u547d", "\u6cd5\u529b", "\u7269\u653b", "\u6cd5\u653b", "\u66b4\u51fb",
			"\u9632\u5fa1", "\u95ea\u907f"};
	// 各角色武器的属性下标
	private byte[][] weaponAttrs = {{2, 1, 4, 6}, {3, 0, 1, 6}, {2, 0, 1, 6}, {3, 2, 1, 4}};
	// 防具的属性下标
	private byte[] armorAttrs = {5, 0, 1, 2, 3, 4, 6};
	short[][][] equipData;
	private TextBox textBox;
	private boolean bagFullFlag;
	private boolean equipFull;
	private boolean armorBagFullFlag;
	String statusText;
	boolean dialogueActive;
	private byte menuState;
	private byte mainCursor;
	private byte mainScroll;
	private byte[] statusList;
	private byte statusPageSize;
	private byte statusCursor;
	private byte statusScroll;
	byte statusReturn;
	byte statusTab;
	byte roleTab;
	byte counterA;
	private byte roleIndex;
	private byte equipSlot;
	private byte skillRoleIndex;
	private byte skillCursor;
	private byte skillScroll;
	private byte skillPageSize;
	private byte equipRoleIndex;
	byte equipReturn;
	private byte[] skillList;
	private byte activeTab;
	private byte focusState;          // 焦点状态：0-类目栏，1-物品格子
	byte bagReturn;
	/**
	 * Two uses. In the bag action popup it indexes costList. After collectRewards it records which
	 * bag overflowed (0 items, 1 weapons, 2 armor) and then becomes activeTab when the player
	 * opens that bag.
	 */
	private byte fullKind;
	/**
	 * Item popup stages: 0 choose action, 5 choose party target, 1 confirm use, 6 use failed, 2
	 * result message, 3 choose drop count, 4 confirm drop. Weapon and armor popups use only 0, 4
	 * and 2.
	 */
	private byte actionStage;
	private byte[] costList;
	boolean awaitingConfirm;
	private short selectedPrice;
	private String message;           // 弹窗消息文本
	private byte cursorX;             // 格子下标：每行 4 格，可见 3 行
	private byte cursorY;             // 首个可见行
	private byte targetIndex;
	private byte systemCursor;
	private byte systemScroll;
	byte systemState;
	private byte[] partyMembers;
	/**
	 * Starts at 1 because partner selection never uses index 0.
	 */
	private byte focusIndex = 1;
	private byte partnerSelected;
	private byte saveState;
	private byte saveReturn;
	private byte comboCount;
	byte useResult;                   // 使用物品返回值
	private byte multiplier;          // 道具数量
	private byte rankCursor;
	private boolean detailShown;
	private byte changeCursor;
	private byte forgeStage;
	private byte forgeCursor;
	private boolean bossAlive;
	byte viewMode;

	// 按键处理：327712 确认，131072 返回，4100/8448 上/下，16400/32832 左/右
	public final void handleKeys() {
		// An open dialogue takes every key, so no menu state sees input until it ends.
		if (dialogueActive) {
			updateDialogue();
			return;
		}
		menu: switch (menuState) {
			case 0:
				{
					if (Input.pressed(327712)) {
						// Cursor plus scroll gives the item index. mainMenuIcons has 7 entries and
						// 7 are visible, so scroll stays at 0 and the edges wrap between items 0
						// and 6.
						switch (mainCursor + mainScroll) {
							case 0:
								if (isSmsShopOpen()) {
									game.smsShop.init();
									game.smsShop.page = 0;
									game.smsShop.show();
									break;
								}
								showTip("\u77ed\u4fe1\u5546\u57ce\u672a\u5f00\u542f\u3002");
								break;
							case 1:
								prepareForge((byte) 5);
								resetState(8);
								// forgeStage is set after resetState(8), and prepareForge runs
								// before both.
								forgeStage = 2;
								break;
							case 2:
								resetState(5);
								// Set after resetState(5), so the save screen returns to this
								// menu.
								saveReturn = 0;
								break;
							case 3:
								resetState(2);
								break;
							case 4:
								resetState(3);
								break;
							case 5:
								resetState(1);
								break;
							case 6:
								game.dialogScene.open();
								break menu;
							default:
								break menu;
						}
					} else if (Input.pressed(4100)) {
						mainCursor--;
						if (mainCursor < 0) {
							mainCursor = 0;
							mainScroll--;
							if (mainScroll < 0) {
								// Wraps to the last page: scroll = length - 7, with the cursor on
								// the bottom row.
								mainScroll = (byte) (mainMenuIcons.length - 7);
								mainCursor = 6;
								break;
							}
						}
					} else if (Input.pressed(8448)) {
						mainCursor++;
						if (mainCursor > 6) {
							mainCursor = 6;
							mainScroll++;
							if (mainScroll > (byte) (mainMenuIcons.length - 7)) {
								mainScroll = 0;
								mainCursor = 0;
								break;
							}
						}
					} else if (Input.pressed(131072)) {
						game.setState(2);
					}
					return;
				}
			case 1:
				{
					if (Input.pressed(327712)) {
						switch (statusReturn) {
							case 0:
								resetState(0);
								break;
							case 1:
							case 2:
								game.setState(2);
								break menu;
							default:
								break menu;
						}
					} else {
						if (Input.pressed(16400)) {
							// Status tabs clamp at both ends instead of wrapping like the role and
							// bag tabs.
							statusTab = --statusTab < 0 ? (byte) 0 : statusTab;
							buildVisibleList();
							drawInfoText();
							break;
						}
						if (Input.pressed(32832)) {
							statusTab = (byte) (++statusTab > confirmIcons.length - 1 ? confirmIcons.length - 1 : (int) statusTab);
							buildVisibleList();
							drawInfoText();
							break;
						}
						if (Input.pressed(4100)) {
							// With no list built, up and down are ignored.
							if (statusList != null) {
								statusCursor--;
								if (statusCursor < 0) {
									statusCursor = 0;
									statusScroll--;
									if (statusScroll < 0) {
										// Wrap from the top goes to the last page, e.g. 10 entries
										// with page size 4 gives scroll 6, cursor 3, i.e. entry 9.
										statusScroll = (byte) (statusList.length - statusPageSize);
										statusCursor = (byte) (statusPageSize - 1);
									}
								}
								drawInfoText();
								break;
							}
						} else if (Input.pressed(8448)) {
							if (statusList != null) {
								statusCursor++;
								if (statusCursor > statusPageSize - 1) {
									statusCursor = (byte) (statusPageSize - 1);
									statusScroll++;
									if (statusScroll > (byte) (statusList.length - statusPageSize)) {
										statusScroll = 0;
										statusCursor = 0;
									}
								}
								drawInfoText();
								break;
							}
						} else if (Input.pressed(131072)) {
							switch (statusReturn) {
								case 0:
									resetState(0);
									break menu;
								case 1:
								case 2:
									game.setState(2);
									break;
								default:
									break;
							}
						}
					}
					return;
				}
			case 2:
				{
					// counterA 0 means focus is on the role tab bar. 1 means focus is inside the
					// selected tab.
					role: switch (counterA) {
						case 0:
							if (Input.pressed(327712)) {
								counterA = 1;
								switch (roleTab) {
									case 1:
										// equipReturn 0 makes back from the equipment tab return
										// to the tab bar instead of leaving the menu.
										equipReturn = 0;
										break role;
									case 3:
										// Entering the skill tab loads the list for the role last
										// shown there.
										loadSkillList(skillRoleIndex);
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.pressed(16400)) {
								roleTab = (byte) (--roleTab < 0 ? actionIds.length - 1 : (int) roleTab);
								break menu;
							}
							if (Input.pressed(32832)) {
								roleTab = ++roleTab > actionIds.length - 1 ? (byte) 0 : roleTab;
								break menu;
							}
							if (Input.pressed(131072)) {
								resetState(0);
								break menu;
							}
							break;
						case 1:
							switch (roleTab) {
								case 0:
									if (Input.pressed(327712)) {
										counterA = 0;
										break;
									}
									if (Input.pressed(16400)) {
										roleIndex = (byte) (--roleIndex < 0 ? partyMembers.length - 1 : (int) roleIndex);
										break;
									}
									if (Input.pressed(32832)) {
										roleIndex = ++roleIndex > partyMembers.length - 1 ? (byte) 0 : roleIndex;
										break;
									}
									if (Input.pressed(131072)) {
										counterA = 0;
										break;
									}
									break role;
								case 1:
									if (Input.pressed(327712)) {
										// While the detail text is open, any of these keys only
										// closes it and does nothing else.
										if (detailShown) {
											detailShown = false;
											break;
										}
										resetState(14);
										break;
									}
									if (Input.pressed(16400)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipRoleIndex = (byte) (--equipRoleIndex < 0 ? partyMembers.length - 1 : (int) equipRoleIndex);
										equipSlot = 0;
										break;
									}
									if (Input.pressed(32832)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipRoleIndex = ++equipRoleIndex > partyMembers.length - 1 ? (byte) 0 : equipRoleIndex;
										equipSlot = 0;
										break;
									}
									if (Input.pressed(4100)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipSlot--;
										if (equipSlot < 0) {
											// equipSlot wraps over 0..4: 0 is the weapon, 1..4 are
											// armor slots.
											equipSlot = 4;
											break;
										}
										break role;
									}
									if (Input.pressed(8448)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										equipSlot++;
										if (equipSlot > 4) {
											equipSlot = 0;
											break;
										}
										break role;
									}
									if (Input.pressed(131072)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										switch (equipReturn) {
											case 0:
												counterA = 0;
												break role;
											case 1:
												game.setState(2);
												break;
											default:
												break;
										}
										break;
									}
									if (Input.pressed(1)) {
										if (detailShown) {
											detailShown = false;
											break;
										}
										// 显示所选装备的属性说明
										textBox.text = null;
										String text = "";
										if (equipSlot == 0) {
											short[] stats;
											// A first field of -1 means the slot is empty.
											// Otherwise the high byte is the kind and the low byte
											// the grade, e.g. 0x0203 gives kind 2, grade 3.
											if ((stats = game.battleScene.weaponStats[partyMembers[equipRoleIndex]])[0] > -1) {
												byte kind = (byte) (stats[0] >> 8);
												byte grade = (byte) stats[0];
												String line = text + weaponName(kind, grade) + "\uff1a";
												// Weapon stats[n + 1] follow the attribute order in
												// weaponAttrs for this member id, and only positive
												// values are listed.
												for (int n = 0; n < weaponAttrs[partyMembers[equipRoleIndex]].length; n++) {
													if (stats[n + 1] > 0) {
														line = line + attributeNames[weaponAttrs[partyMembers[equipRoleIndex]][n]]
																+ stats[n + 1] + " ";
													}
												}
												textBox.open(line, 24, 75, 24, 105, 130, 60, -4, 1, 20);
												detailShown = true;
												break role;
											}
											break;
										}
										short[] stats;
										// Armor slots 1..4 map to armorStats index 0..3. Both
										// stats[0] and stats[1] are packed kind/grade pairs, so
										// attributes start at stats[2] and follow armorAttrs.
										if ((stats = game.battleScene.armorStats[partyMembers[equipRoleIndex]][equipSlot - 1])[0] > -1) {
											byte kind = (byte) (stats[0] >> 8);
											byte grade = (byte) stats[0];
											byte kind2 = (byte) (stats[1] >> 8);
											byte grade2 = (byte) stats[1];
											String line = text + armorName(kind, grade, kind2, grade2) + "\uff1a";
											for (int n = 0; n < armorAttrs.length; n++) {
												if (stats[n + 2] > 0) {
													line = line + attributeNames[armorAttrs[n]] + stats[n + 2] + " ";
												}
											}
											textBox.open(line, 24, 75, 24, 105, 130, 60, -4, 1, 20);
											detailShown = true;
										}
										break;
									}
									break role;
								case 2:
									if (Input.pressed(327712)) {
										// The partner is chosen from party indices 1 and up, so
										// index 0 is never offered. Picking the current partner
										// again clears formation slot 1 to -1. With a single
										// member the keys do nothing.
										if (partyMembers.length > 1) {
											if (partnerSelected == focusIndex) {
												game.battleScene.formation[1] = (byte) -1;
												partnerSelected = -1;
												break;
											}
											game.battleScene.formation[1] = partyMembers[focusIndex];
											partnerSelected = focusIndex;
											break;
										}
										break role;
									}
									if (Input.pressed(4100)) {
										if (partyMembers.length > 1) {
											// Wraps over 1..length-1, skipping index 0.
											focusIndex = (byte) (--focusIndex < 1 ? partyMembers.length - 1 : (int) focusIndex);
											break;
										}
										break role;
									}
									if (Input.pressed(8448)) {
										if (partyMembers.length > 1) {
											focusIndex = ++focusIndex > partyMembers.length - 1 ? (byte) 1 : focusIndex;
											break;
										}
										break role;
									}
									if (Input.pressed(131072)) {
										counterA = 0;
										break;
									}
									break role;
								case 3:
									if (Input.pressed(327712)) {
										counterA = 0;
										break;
									}
									if (Input.pressed(4100)) {
										if (skillList != null) {
											skillCursor--;
											if (skillCursor < 0) {
												skillCursor = 0;
												skillScroll--;
												if (skillScroll < 0) {
													// Same wrap as the status list: scroll = length -
													// page size, with the cursor on the last visible
													// row.
													skillScroll = (byte) (skillList.length - skillPageSize);
													skillCursor = (byte) (skillPageSize - 1);
												}
											}
											drawSkillInfo();
											break;
										}
										break role;
									}
									if (Input.pressed(8448)) {
										if (skillList != null) {
											skillCursor++;
											if (skillCursor > skillPageSize - 1) {
												skillCursor = (byte) (skillPageSize - 1);
												skillScroll++;
												if (skillScroll > (byte) (skillList.length - skillPageSize)) {
													skillScroll = 0;
													skillCursor = 0;
												}
											}
											drawSkillInfo();
											break;
										}
										break role;
									}
									if (Input.pressed(16400)) {
										// Changing role reloads the skill list straight away so
										// the cursor refers to the new role's skills.
										skillRoleIndex = (byte) (--skillRoleIndex < 0 ? partyMembers.length - 1 : (int) skillRoleIndex);
										loadSkillList(skillRoleIndex);
										break;
									}
									if (Input.pressed(32832)) {
										skillRoleIndex = ++skillRoleIndex > partyMembers.length - 1 ? (byte) 0 : skillRoleIndex;
										loadSkillList(skillRoleIndex);
										break;
									}
									if (Input.pressed(131072)) {
										counterA = 0;
									}
									break role;
								default:
									break role;
							}
							break menu;
						default:
							break;
					}
					return;
				}
			case 3:
				{
					// 0 means focus is on the category bar. 1 means focus is on the item grid.
					bag: switch (focusState) {
						case 0:
							if (Input.pressed(327712)) {
								fullKind = 0;
								awaitingConfirm = false;
								focusState = 1;
								cursorY = 0;
								cursorX = 0;
								switch (activeTab) {
									case 0:
										// Entering the grid always starts at cell 0 with no
										// scroll.
										showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
										break;
									case 1:
										showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
										break;
									case 2:
										showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
										break menu;
									default:
										break menu;
								}
								break;
							}
							if (Input.pressed(16400)) {
								activeTab = (byte) (--activeTab < 0 ? effectIds.length - 1 : (int) activeTab);
								break menu;
							}
							if (Input.pressed(32832)) {
								activeTab = ++activeTab > effectIds.length - 1 ? (byte) 0 : activeTab;
								break menu;
							}
							if (Input.pressed(131072)) {
								switch (bagReturn) {
									case 0:
										resetState(0);
										break;
									case 3:
										resetState(12);
										break;
									case 4:
										game.setState(2);
										break menu;
									default:
										break menu;
								}
							}
							break;
						case 1:
							switch (activeTab) {
								case 0:
									if (Input.pressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													// fullKind picks an entry from costList. For items,
													// entry 0 leads to use and entry 1 to choosing a
													// drop count. For weapons and armor, 0 opens the
													// equipment tab and 1 asks for drop confirmation.
													switch (costList[fullKind]) {
														case 0:
															// Item ids below 10 go through target selection
															// (stage 5) before the use confirmation. Back from
															// stage 1 returns to stage 5 for these, and to stage
															// 0 for the rest.
															if (itemIds[(cursorY << 2) + cursorX][0] < 10) {
																actionStage = 5;
																break;
															}
															actionStage = 1;
															message = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
															break;
														case 1:
															actionStage = 3;
															// The drop count always starts at 1 when the drop
															// option is chosen.
															multiplier = 1;
															break bag;
														default:
															break bag;
													}
													break menu;
												case 1:
													actionStage = 6;
													// Stage 6 is set before useItem so that a nonzero
													// useResult leaves the popup at stage 6, where the
													// next confirm or back only closes it. A zero result
													// moves on to the "used" message at stage 2.
													useItem((byte) ((cursorY << 2) + cursorX));
													if (useResult == 0) {
														message = "\u5df2\u4f7f\u7528\u3002";
														actionStage = 2;
														break;
													}
													break menu;
												case 2:
													awaitingConfirm = false;
													showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
													break;
												case 3:
													actionStage = 4;
													message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
													break;
												case 4:
													actionStage = 2;
													consumeItem((byte) ((cursorY << 2) + cursorX), itemIds[(cursorY << 2) + cursorX][0],
															multiplier);
													message = "\u5df2\u4e22\u5f03\u3002";
													break;
												case 5:
													actionStage = 1;
													message = "\u786e\u5b9a\u4f7f\u7528\u5417\uff1f";
													break;
												case 6:
													awaitingConfirm = false;
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (itemIds[(cursorY << 2) + cursorX][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											// The target choice restarts at the first party member
											// every time the popup opens.
											targetIndex = 0;
											setOptions(new byte[]{0, 1});
											break;
										}
										break bag;
									}
									// Up and down also respond to auto-repeat (held for 10 ticks),
									// but left and right only to fresh presses. The nesting is
									// inverted: down is handled after this block and up at the
									// very end of the tab case.
									if (!Input.pressed(4100) && !Input.repeated(4100, 10)) {
										if (!Input.pressed(8448) && !Input.repeated(8448, 10)) {
											if (Input.pressed(16400)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = --fullKind < 0 ? (byte) 0 : fullKind;
															break bag;
														case 5:
															targetIndex = --targetIndex < 0 ? (byte) 0 : targetIndex;
															break;
														default:
															break;
													}
													break;
												}
												// Left wraps within the same row: column 0 jumps to
												// column 3 of that row, and the row never changes.
												if (cursorX % 4 == 0) {
													cursorX += 3;
												} else {
													cursorX--;
												}
												showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
												break;
											}
											if (Input.pressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > costList.length - 1 ? costList.length - 1
																	: (int) fullKind);
															break bag;
														case 5:
															targetIndex = (byte) (++targetIndex > partyMembers.length - 1
																	? partyMembers.length - 1 : (int) targetIndex);
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 3) {
													cursorX -= 3;
												} else {
													cursorX++;
												}
												showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
												break;
											}
											if (Input.pressed(131072)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
														case 6:
															awaitingConfirm = false;
															break;
														case 1:
															if (itemIds[(cursorY << 2) + cursorX][0] < 10) {
																actionStage = 5;
																break;
															}
															actionStage = 0;
															break;
														case 2:
															awaitingConfirm = false;
															break;
														case 3:
															actionStage = 0;
															break;
														case 4:
															actionStage = 3;
															break;
														case 5:
															actionStage = 0;
															break menu;
														default:
															break menu;
													}
												} else {
													// bagReturn tells where the bag was opened from. 0,
													// 3 and 4 go back to the category bar. 1 and 2 hand
													// off through resetState(7) and resetState(9). 5
													// closes the bag and switches the game to state 18.
													switch (bagReturn) {
														case 0:
														case 3:
														case 4:
															focusState = 0;
															break;
														case 1:
															resetState(7);
															break;
														case 2:
															resetState(9);
															break;
														case 5:
															closeBag();
															game.setState(18);
															break menu;
														default:
															break menu;
													}
												}
											}
											break bag;
										}
										// In stage 3, down and up adjust the drop count by one,
										// passing the slot's second field to changeDropCount.
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													changeDropCount(1, itemIds[(cursorY << 2) + cursorX][1]);
													break;
												default:
													break;
											}
											break;
										}
										// Cell index is cursorY * 4 + cursorX, where cursorX
										// (0..11) covers the three visible rows. Moving down from
										// the bottom visible row scrolls instead. With bagCapacity
										// 24 there are 6 rows, so cursorY stops at 24 / 4 - 3 = 3.
										// Example: cursorY 3, cursorX 10 gives cell 22.
										if (cursorX / 4 < 2) {
											cursorX += 4;
										} else if (cursorY < bagCapacity / 4 - 3) {
											cursorY++;
										}
										showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												changeDropCount(-1, itemIds[(cursorY << 2) + cursorX][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (cursorX / 4 > 0) {
										cursorX -= 4;
									} else if (cursorY > 0) {
										cursorY--;
									}
									showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
									break;
								case 1:
									if (Input.pressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													switch (costList[fullKind]) {
														case 0:
															{
																// Equipping is done from the role page: this jumps
																// straight into the equipment tab (counterA 1,
																// roleTab 1) and clears the bag's info text.
																awaitingConfirm = false;
																resetState(2);
																counterA = 1;
																roleTab = 1;
																textBox.text = null;
																break menu;
															}
														case 1:
															actionStage = 4;
															message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
															break;
														default:
															break;
													}
													break;
												case 2:
													awaitingConfirm = false;
													showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
													break;
												case 4:
													actionStage = 2;
													removeEquip((byte) ((cursorY << 2) + cursorX));
													message = "\u5df2\u4e22\u5f03\u3002";
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (weaponSlots[(cursorY << 2) + cursorX][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											setOptions(new byte[]{1});
											break;
										}
										break bag;
									}
									if (!Input.pressed(4100) && !Input.repeated(4100, 10)) {
										if (!Input.pressed(8448) && !Input.repeated(8448, 10)) {
											if (Input.pressed(16400)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = --fullKind < 0 ? (byte) 0 : fullKind;
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 0) {
													cursorX += 3;
												} else {
													cursorX--;
												}
												showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
												break;
											}
											if (Input.pressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > costList.length - 1 ? costList.length - 1
																	: (int) fullKind);
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 3) {
													cursorX -= 3;
												} else {
													cursorX++;
												}
												showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
												break;
											}
											if (Input.pressed(131072)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															awaitingConfirm = false;
															break;
														case 1:
															actionStage = 0;
															break;
														case 2:
															awaitingConfirm = false;
															break;
														case 4:
															actionStage = 0;
															break menu;
														default:
															break menu;
													}
												} else {
													switch (bagReturn) {
														case 0:
														case 3:
														case 4:
															focusState = 0;
															break;
														case 1:
															resetState(7);
															break;
														case 2:
															resetState(9);
															break;
														case 5:
															closeBag();
															game.setState(18);
															break menu;
														default:
															break menu;
													}
												}
											}
											break bag;
										}
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													changeDropCount(1, itemIds[(cursorY << 2) + cursorX][1]);
													break;
												default:
													break;
											}
											break;
										}
										if (cursorX / 4 < 2) {
											cursorX += 4;
										} else if (cursorY < bagCapacity / 4 - 3) {
											cursorY++;
										}
										showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												changeDropCount(-1, itemIds[(cursorY << 2) + cursorX][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (cursorX / 4 > 0) {
										cursorX -= 4;
									} else if (cursorY > 0) {
										cursorY--;
									}
									showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
									break;
								case 2:
									if (Input.pressed(327712)) {
										if (awaitingConfirm) {
											switch (actionStage) {
												case 0:
													switch (costList[fullKind]) {
														case 0:
															{
																awaitingConfirm = false;
																resetState(2);
																counterA = 1;
																roleTab = 1;
																textBox.text = null;
																break menu;
															}
														case 1:
															actionStage = 4;
															message = "\u786e\u5b9a\u4e22\u5f03\u5417\uff1f";
															break;
														default:
															break;
													}
													break;
												case 2:
													awaitingConfirm = false;
													showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
													break;
												case 4:
													actionStage = 2;
													removeBagItem((byte) ((cursorY << 2) + cursorX));
													message = "\u5df2\u4e22\u5f03\u3002";
													break menu;
												default:
													break menu;
											}
											break bag;
										}
										if (armorSlots[(cursorY << 2) + cursorX][0] > -1) {
											awaitingConfirm = true;
											actionStage = 0;
											setOptions(new byte[]{1});
											break;
										}
										break bag;
									}
									if (!Input.pressed(4100) && !Input.repeated(4100, 10)) {
										if (!Input.pressed(8448) && !Input.repeated(8448, 10)) {
											if (Input.pressed(16400)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = --fullKind < 0 ? (byte) 0 : fullKind;
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 0) {
													cursorX += 3;
												} else {
													cursorX--;
												}
												showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
												break;
											}
											if (Input.pressed(32832)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															fullKind = (byte) (++fullKind > costList.length - 1 ? costList.length - 1
																	: (int) fullKind);
															break;
														default:
															break;
													}
													break;
												}
												if (cursorX % 4 == 3) {
													cursorX -= 3;
												} else {
													cursorX++;
												}
												showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
												break;
											}
											if (Input.pressed(131072)) {
												if (awaitingConfirm) {
													switch (actionStage) {
														case 0:
															awaitingConfirm = false;
															break;
														case 1:
															actionStage = 0;
															break;
														case 2:
															awaitingConfirm = false;
															break;
														case 4:
															actionStage = 0;
															break menu;
														default:
															break menu;
													}
												} else {
													switch (bagReturn) {
														case 0:
														case 3:
														case 4:
															focusState = 0;
															break menu;
														case 1:
															resetState(7);
															break menu;
														case 2:
															resetState(9);
															break menu;
														case 5:
															closeBag();
															game.setState(18);
															break;
														default:
															break;
													}
												}
											}
											break bag;
										}
										if (awaitingConfirm) {
											switch (actionStage) {
												case 3:
													changeDropCount(1, itemIds[(cursorY << 2) + cursorX][1]);
													break;
												default:
													break;
											}
											break;
										}
										if (cursorX / 4 < 2) {
											cursorX += 4;
										} else if (cursorY < bagCapacity / 4 - 3) {
											cursorY++;
										}
										showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
										break;
									}
									if (awaitingConfirm) {
										switch (actionStage) {
											case 3:
												changeDropCount(-1, itemIds[(cursorY << 2) + cursorX][1]);
												break;
											default:
												break;
										}
										break;
									}
									if (cursorX / 4 > 0) {
										cursorX -= 4;
									} else if (cursorY > 0) {
										cursorY--;
									}
									showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
									break;
								default:
									break bag;
							}
							break menu;
						default:
							break;
					}
					return;
				}
			case 4:
				{
					switch (systemState) {
						case 0:
							if (Input.pressed(327712)) {
								if (awaitingConfirm) {
									switch (game.confirmChoice) {
										case 0:
											game.setPage(1, 4);
											break;
										case 1:
											break;
										default:
											break menu;
									}
									awaitingConfirm = false;
									break menu;
								}
								// Cursor plus scroll gives the item index. With five entries in
								// frameIds and five visible, scroll stays at 0.
								switch (systemCursor + systemScroll) {
									case 0:
										if (isSmsShopOpen()) {
											game.smsShop.init();
											game.smsShop.page = 0;
											game.smsShop.show();
											break;
										}
										showTip("\u77ed\u4fe1\u5546\u57ce\u672a\u5f00\u542f\u3002");
										break;
									case 1:
										game.setState(game.previousState);
										break;
									case 2:
										systemState = 1;
										break;
									case 3:
										systemState = 2;
										game.openHelp();
										break;
									case 4:
										awaitingConfirm = true;
										// The exit prompt opens with choice 1 highlighted, so an
										// immediate confirm only closes it. Choice 0 calls
										// setPage(1, 4).
										game.confirmChoice = 1;
										break menu;
									default:
										break menu;
								}
								break;
							}
							if (Input.pressed(4100)) {
								if (!awaitingConfirm) {
									systemCursor--;
									if (systemCursor < 0) {
										systemCursor = 0;
										systemScroll--;
										if (systemScroll < 0) {
											systemScroll = (byte) (frameIds.length - 5);
											systemCursor = 4;
											break menu;
										}
									}
								}
								break;
							}
							if (Input.pressed(8448)) {
								if (!awaitingConfirm) {
									systemCursor++;
									if (systemCursor > 4) {
										systemCursor = 4;
										systemScroll++;
										if (systemScroll > frameIds.length - 5) {
											systemScroll = 0;
											systemCursor = 0;
											break menu;
										}
									}
								}
								break;
							}
							if (Input.pressed(16400)) {
								if (awaitingConfirm) {
									// Left and right both toggle the choice between 0 and 1.
									game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
									break menu;
								}
								break;
							}
							if (Input.pressed(32832)) {
								if (awaitingConfirm) {
									game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
									break menu;
								}
								break;
							}
							if (Input.pressed(131072)) {
								if (awaitingConfirm) {
									awaitingConfirm = false;
									break menu;
								}
								game.setState(game.previousState);
								break menu;
							}
							break;
						// Settings and help take over all input until they change systemState
						// themselves.
						case 1:
							game.updateSettings();
							break menu;
						case 2:
							game.updateHelp();
							break;
						default:
							break;
					}
					return;
				}
			case 5:
				{
					switch (saveState) {
						case 0:
							if (Input.pressed(327712)) {
								switch (game.confirmChoice) {
									case 0:
										// Saving happens on the next call, not during the
										// keypress. State 1 runs saveAll once, then state 2 waits
										// for a key before leaving.
										saveState = 1;
										return;
									case 1:
										switch (saveReturn) {
											case 0:
												resetState(0);
												return;
											case 1:
												game.setState(2);
												break;
											default:
												break;
										}
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.pressed(16400)) {
								game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.pressed(32832)) {
								game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.pressed(131072)) {
								switch (saveReturn) {
									case 0:
										resetState(0);
										break;
									case 1:
										game.setState(2);
										break menu;
									default:
										break menu;
								}
							}
							break;
						case 1:
							saveAll();
							saveState = 2;
							break menu;
						case 2:
							if (Input.pressed(262176)) {
								// saveReturn 0 goes back to the main menu, 1 to game state 2, 2 to
								// game state 18.
								switch (saveReturn) {
									case 0:
										resetState(0);
										break menu;
									case 1:
										game.setState(2);
										break menu;
									case 2:
										game.setState(18);
										break;
									default:
										break;
								}
							}
							break;
						default:
							break;
					}
					return;
				}
			case 6:
				{
					switch (comboCount) {
						case 0:
							if (Input.pressed(327712)) {
								switch (game.confirmChoice) {
									case 0:
										// 花费 500 重新开始战斗，不足则提示
										if (coins >= 500) {
											addScore(-500);
											comboCount = 1;
											game.battleScene.resetBattle();
											return;
										}
										comboCount = 2;
										bossAlive = true;
										return;
									case 1:
										resetState(5);
										// saveReturn is assigned after resetState(5), so exiting
										// the save screen goes to game state 2.
										saveReturn = 1;
										break;
									default:
										break;
								}
								break menu;
							}
							if (Input.pressed(16400)) {
								game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.pressed(32832)) {
								game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
								break menu;
							}
							if (Input.pressed(131072)) {
								resetState(5);
								saveReturn = 1;
								break menu;
							}
							break;
						case 1:
						case 2:
							if (Input.pressed(262176)) {
								// Both the paid retry and the short-of-coins notice end here and
								// then open the save screen.
								triggerEvent(3);
								resetState(5);
								saveReturn = 1;
							}
							break;
						default:
							break;
					}
					return;
				}
			case 7:
				updateShop();
				return;
			case 8:
				updateForge();
				return;
			case 9:
				{
					if (Input.pressed(327712)) {
						if (!awaitingConfirm) {
							collectRewards();
							// Overflow is reported one bag per press, in the order items, weapons,
							// armor. Each flag is cleared as its prompt is shown, so the next
							// confirm continues with the next full bag or finishes.
							if (bagFullFlag) {
								bagFullFlag = false;
								awaitingConfirm = true;
								fullKind = 0;
								// The prompt starts on choice 0, which opens the overflowing bag.
								game.confirmChoice = 0;
								message = "\u9053\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							if (equipFull) {
								equipFull = false;
								awaitingConfirm = true;
								fullKind = 1;
								game.confirmChoice = 0;
								message = "\u6b66\u5668\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							if (armorBagFullFlag) {
								armorBagFullFlag = false;
								awaitingConfirm = true;
								fullKind = 2;
								game.confirmChoice = 0;
								message = "\u9632\u5177\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c";
								break;
							}
							finishRewards();
							break;
						}
						reward: switch (game.confirmChoice) {
							case 0:
								resetState(3);
								focusState = 1;
								activeTab = fullKind;
								// bagReturn 2 makes leaving the bag go back through resetState(9)
								// to this reward screen.
								bagReturn = 2;
								awaitingConfirm = false;
								fullKind = 0;
								switch (activeTab) {
									case 0:
										showItemInfo(itemIds[(cursorY << 2) + cursorX][0]);
										break;
									case 1:
										showWeaponInfo(weaponSlots[(cursorY << 2) + cursorX]);
										break;
									case 2:
										showArmorInfo(armorSlots[(cursorY << 2) + cursorX]);
										break reward;
									default:
										break reward;
								}
								break menu;
							case 1:
								awaitingConfirm = false;
								finishRewards();
								break menu;
							default:
								break menu;
						}
					} else {
						if (Input.pressed(16400)) {
							game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
							break;
						}
						if (Input.pressed(32832)) {
							game.confirmChoice = (byte) (game.confirmChoice == 0 ? 1 : 0);
							break;
						}
						// Backing out of an overflow prompt finishes the rewards the same way as
						// choosing 1.
						if (Input.pressed(131072) && awaitingConfirm) {
							awaitingConfirm = false;
							finishRewards();
						}
					}
					return;
				}
			case 10:
				{
					if (Input.pressed(327712)) {
						switch (forgeCursor) {
							case 0:
								resetState(8);
								initWorkshop();
								break;
							case 1:
								resetState(11);
								initWorkshop();
								break;
							case 2:
								game.setState(2);
								break menu;
							default:
								break menu;
						}
					} else {
						if (Input.pressed(16400)) {
							// The three workshop entries clamp at 0 and 2 instead of wrapping.
							forgeCursor = --forgeCursor < 0 ? (byte) 0 : forgeCursor;
							break;
						}
						if (Input.pressed(32832)) {
							forgeCursor = ++forgeCursor > 2 ? (byte) 2 : forgeCursor;
							break;
						}
						if (Input.pressed(131072)) {
							game.setState(2);
						}
					}
					return;
				}
			case 11:
				updateRefine();
				return;
			case 12:
				updateStorage();
				return;
			case 13:
				updateRanking();
				return;
			case 14:
				updateEquipChange();
				break;
			default:
				break;
		}
	}
}
