import javax.microedition.lcdui.Graphics;

// Cutscene and dialog handlers for script commands. Most handlers are static and
// take the running command's context (`ScriptContext`).
public final class GameScene {

	private int fadeFrames = 0; // blur frames left, counted down by blurBuffer

	/** Moves the player to one of the positions listed in the arguments, picked at random. */
	public static void placePlayer(ScriptContext ctx) {
		// args[2] is the number of candidate spots and must be at least 1. From args[3] each spot
		// is a record of three values: tile row, tile column and facing. Tile coordinates become
		// pixel centres: tile 5 gives 5 * 24 + 12 = 132.
		int pick = Util.randomRange(0, ctx.args[2] - 1);
		Game.player.x = ctx.args[3 * pick + 4] * 24 + 12;
		Game.player.y = ctx.args[3 * pick + 3] * 24 + 12;
		Game.player.updatePosition();
		Game.player.setAction((byte) 0);
		Game.player.setDirection((byte) ctx.args[3 * pick + 5]);
		Game.player.initAnimation();
	}

	/** Starts the flashing transition: sets its length and fills the 40x40 block with the current colour. */
	public static void initTransition(ScriptContext ctx) {
		ctx.timer = ctx.args[2];
		Game.world.transitionPixels = new int[40 * 40];
		for (int i = 0; i < Game.world.transitionPixels.length; i++) Game.world.transitionPixels[i] = ScriptContext.fillColor;
	}

	/** Flips the fill colour and counts the transition down; frees the block when done. */
	public static void updateTransition(ScriptContext ctx) {
		switch (ScriptContext.fillColor) {
			case -16777216:
				ScriptContext.fillColor = -782063; // black -> red
				break;
			case -782063:
				ScriptContext.fillColor = -16777216; // red -> black
				break;
			default:
				break;
		}
		for (int i = 0; i < Game.world.transitionPixels.length; i++) {
			Game.world.transitionPixels[i] = ScriptContext.fillColor;
		}

		if (ctx.timer > 0) {
			ctx.timer--;
		} else {
			Game.world.transitionPixels = null;
			ctx.timer = 0;
			ctx.finished = true;
		}
	}

	/** Tiles the transition block over the screen. */
	public static void paintTransition(Graphics g) {
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setColor(0);

		// An 8 x 6 grid of 40-pixel tiles covers 320 x 240. The block must be allocated, so this
		// only paints during initTransition's lifetime.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 8; j++) {
				g.drawRGB(Game.world.transitionPixels, 0, 40, j * 40, i * 40, 40, 40, true);
			}
		}
	}

	/**
	 * Sets up a spoken line: speaker name, wrapped text and portrait frame.
	 */
	public static void startSpokenLine(ScriptContext ctx) {
		ctx.actor = Game.findActor(ctx.args[2], ctx.args[3]);
		if (ctx.args[2] == -1) {
			ctx.title = Game.world.getTextBank().texts[(short) (ctx.args[5] + ctx.actor.role)];
		} else {
			ctx.title = Game.world.getTextBank().texts[(ctx.args[5])];
		}

		try {
			ctx.charsPerLine = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
			ctx.lines = wrapText(Game.world.getTextBank().texts[(short) (ctx.args[6] + Game.player.role)],
					Game.charWidth * ctx.charsPerLine, 0);
			ctx.lineIndex = 0;
			parseMarkup(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ctx.actor != null) {
			ctx.portraitLeft = ctx.actor.portraitOnLeft();
			// Portrait values up to 20 are used directly. 99 and 98 pick a per-character frame: 99
			// gives 0, 5 or 9 and 98 gives 3, 7 or 11 for characters 0, 1 and 2. Any other value
			// above 20 leaves the portrait unchanged.
			if (ctx.args[4] > 20) {
				switch (ctx.args[4]) {
					case 99:
						switch (ctx.actor.role) {
							case 0:
								ctx.portrait = 0;
								break;
							case 1:
								ctx.portrait = 5;
								break;
							case 2:
								ctx.portrait = 9;
								break;
							default:
								break;
						}
						break;
					case 98:
						switch (ctx.actor.role) {
							case 0:
								ctx.portrait = 3;
								break;
							case 1:
								ctx.portrait = 7;
								break;
							case 2:
								ctx.portrait = 11;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			} else {
				ctx.portrait = ctx.args[4];
			}
		}
	}

	/** Advances the dialog text unless the flag is set. */
	public final void advanceCursorIfReady(ScriptContext ctx, boolean predicted) {
		if (predicted) {
			return;
		}

		advanceTextCursor(ctx);
	}

	/** Splits a text entry into lines of 8 characters each. */
	public static void splitTextLines(ScriptContext ctx, short textId) {
		String line = null;
		try {
			line = Game.world.getTextBank().texts[textId];
			byte len = 1;
			if (line.length() > 8) {
				len = (byte) (line.length() / 8);
				if ((line.length() % 8) != 0) len++;
			}
			ctx.lines = new String[len];
			for (int i = 0; i < len; i++) {
				if (i == len - 1) {
					ctx.lines[i] = line.substring(i << 3);
				} else {
					ctx.lines[i] = line.substring(i << 3, (i << 3) + 8);
				}
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}

	/** Draws a bordered dialog frame with corner images. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, boolean flag) {
		g.setClip(x, y, w, h);
		g.setColor(10975288);
		g.fillRect(x, y, w, h);
		g.setClip(x + 1, y + 1, w - 2, h - 2);
		g.setColor(16767884);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setClip(x + 2, y + 3, w - 4, h - 5);
		g.setColor(2);
		g.fillRect(x + 2, y + 3, w - 4, h - 5);
		g.setClip(x + 3, y + 4, w - 6, h - 7);
		g.setColor(5061169);
		g.fillRect(x + 3, y + 4, w - 6, h - 7);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		g.drawImage(GameMenu.frameCorner, x, y, 0);
		g.drawImage(GameMenu.frameCornerBottom, x, y + h, 0x24);

		Util.drawRegion(g, GameMenu.frameCorner, 0, 0, GameMenu.frameCorner.getWidth(),
				GameMenu.frameCornerBottom.getHeight(), x + w - GameMenu.frameCorner.getWidth(), y,
				Util.MIRROR_H);
		Util.drawRegion(g, GameMenu.frameCornerBottom, 0, 0, GameMenu.frameCornerBottom.getWidth(),
				GameMenu.frameCornerBottom.getHeight(), x + w - GameMenu.frameCornerBottom.getWidth(),
				y + h - GameMenu.frameCornerBottom.getHeight(), Util.MIRROR_H);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/** Draws the bottom dialog bar: portrait, speaker name box and the two revealed text lines. */
	public final void drawBottomBar(ScriptContext ctx, Graphics g) {
		int dialogH = ((Game.lineHeight << 1) + 10);
		int dy = (Game.screenHeight - dialogH) - 10 - Game.dialogBarImage.getHeight();
		drawFrame(g, 0, dy - 4, Game.screenWidth, dialogH + 14, false);
		// A portrait index of -1 means no portrait. It falls to the right-side branch, so the name
		// box is then drawn at the left.
		if (ctx.portraitLeft && ctx.portrait != -1) {
			Animation.drawFrame(g, Game.portraitImages, Game.portraitFrames, ctx.portrait, 3, dy - 4, false, false);
			drawFrame(g, Game.screenWidth - ((ctx.title.length() * Game.charWidth + 6) + 6),
					(dy - 4) - (Game.lineHeight + 8), (ctx.title.length() * Game.charWidth) + 8, Game.lineHeight + 8,
					false);
			g.setColor(16767884);
			g.drawString(ctx.title, Game.screenWidth - ((ctx.title.length() * Game.charWidth + 6) + 2),
					dy - (Game.lineHeight + 6), 0);
		} else {
			Animation.drawFrame(g, Game.portraitImages, Game.portraitFrames, ctx.portrait, Game.screenWidth,
					dy - 4, true, false);
			drawFrame(g, 3, (dy - 4) - (Game.lineHeight + 8), (ctx.title.length() * Game.charWidth) + 8,
					Game.lineHeight + 8, false);
			g.setColor(16767884);
			g.drawString(ctx.title, 7, dy - (Game.lineHeight + 6), 0);
		}
		int color = 16767884;
		int textY = (dy + 10);
		Graphics graphics = g;
		ScriptContext script = ctx;
		try {
			int textX = Game.charWidth;
			int lineHeight = Game.lineHeight;
			int colorOverride = -1;
			int width = 0;
			// Only characters up to the cursor are drawn. A colour-code lead character sets
			// colorOverride for the next visible glyph only. Hidden and icon states advance no
			// width.
			if (script.lineLengths[0] > 0) {
				for (int j = 0; j <= script.cursor[0]; j++) {
					char ch = script.lines[script.lineIndex].charAt(j);
					switch (script.charStates[0][j]) {
						case 0:
							if (colorOverride == -1) {
								graphics.setColor(128, 128, 128);
							} else {
								graphics.setColor(colorOverride | (128 << 16) | (128 << 8) | 128);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY, 0);
							break;
						case 1:
							if (colorOverride == -1) {
								graphics.setColor(color);
							} else {
								graphics.setColor(colorOverride);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY - 2, 0);
							break;
						case 2:
							if (colorOverride == -1) {
								graphics.setColor(color);
							} else {
								graphics.setColor(colorOverride);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY - 1, 0);
							break;
						case 3:
							if (colorOverride == -1) {
								graphics.setColor(color);
							} else {
								graphics.setColor(colorOverride);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY, 0);
							break;
						case 100:
							colorOverride = 16711680; // red
							break;
						case 101:
							colorOverride = 16711680; // red
							break;
						case 102:
							colorOverride = 16711680; // red
							break;
						default:
							break;
					}
					if ((script.charStates[0][j] >= 0) && (script.charStates[0][j] <= 3)) {
						width += Game.font.charWidth(ch);
					}
				}
			}
			width = 0;
			// The second line is drawn only once the first is complete, matching the reveal order
			// in advanceTextCursor.
			if ((script.lineLengths[1] > 0) && (script.cursor[0] == (script.lineLengths[0] - 1))
					&& (script.charStates[0][script.lineLengths[0] - 1] >= 3)) {
				for (int j = 0; j <= script.cursor[1]; j++) {
					char ch = script.lines[script.lineIndex + 1].charAt(j);
					switch (script.charStates[1][j]) {
						case 0:
							if (colorOverride == -1) {
								graphics.setColor(128, 128, 128);
							} else {
								graphics.setColor(colorOverride | (128 << 16) | (128 << 8) | 128);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY + lineHeight, 0);
							break;
						case 1:
							if (colorOverride == -1) {
								graphics.setColor(color);
							} else {
								graphics.setColor(colorOverride);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY + lineHeight - 2, 0);
							break;
						case 2:
							if (colorOverride == -1) {
								graphics.setColor(color);
							} else {
								graphics.setColor(colorOverride);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY + lineHeight - 1, 0);
							break;
						case 3:
							if (colorOverride == -1) {
								graphics.setColor(color);
							} else {
								graphics.setColor(colorOverride);
								colorOverride = -1;
							}
							graphics.drawChar(ch, textX + width, textY + lineHeight, 0);
							break;
						case 100:
							colorOverride = 16711680; // red
							break;
						case 101:
							colorOverride = 16711680; // red
							break;
						case 102:
							colorOverride = 16711680; // red
							break;
						default:
							break;
					}
					if ((script.charStates[1][j] >= 0) && (script.charStates[1][j] <= 3)) {
						width += Game.font.charWidth(ch);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The more-arrow appears when the last shown line is fully revealed. It bobs by
		// Game.tick % 3 pixels (0 to 2).
		boolean lastLineShown = false;
		if (ctx.lineLengths[1] > 0) {
			if ((ctx.cursor[1] >= (ctx.lineLengths[1] - 1)) && (ctx.charStates[1][ctx.lineLengths[1] - 1] >= 3)) {
				lastLineShown = true;
			}
		} else {
			if ((ctx.cursor[0] >= (ctx.lineLengths[0] - 1)) && (ctx.charStates[0][ctx.lineLengths[0] - 1] >= 3)) {
				lastLineShown = true;
			}
		}
		if (lastLineShown) {
			g.drawImage(Game.moreImage, Game.screenWidth - Game.charWidth,
					(Game.screenHeight - Game.lineHeight) - 10 - Game.dialogBarImage.getHeight()
							+ (Game.tick % 3), 0);
		}
	}

	/** Draws a centred box with the context's lines, zooming in while the zoom step is above 1. */
	public final void drawCenterBox(ScriptContext ctx, Graphics g) {
		int dialogH = Game.lineHeight * (ctx.lines.length + 1);
		int dialogW = Game.charWidth * 10;
		int dy = Game.screenHeight / 2 - dialogH / 2;
		int dx = Game.screenWidth / 2 - dialogW / 2;
		// zoomStep is shared static state. Each painted frame lowers it by one and scales the box
		// about the screen centre by 1/zoomStep, so from 4 the box is drawn at 1/3, then 1/2, then
		// full size. Text appears only at step 1. The timers below reset it to 4 when done.
		if (ScriptContext.zoomStep > 1) {
			ScriptContext.zoomStep--;
			dx = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - dx) / ScriptContext.zoomStep;
			dy = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - dy) / ScriptContext.zoomStep;
			dialogW = dialogW / ScriptContext.zoomStep;
			dialogH = dialogH / ScriptContext.zoomStep;
		}
		// The width grows with the number of lines, not with line length. The box is widened to
		// (lines + 2) character cells when that exceeds the ten-cell default.
		if (((ctx.lines.length + 2) * Game.charWidth) >= dialogW) {
			drawFrame(g, dx, dy, (ctx.lines.length + 2) * Game.charWidth, dialogH, false);
		} else {
			drawFrame(g, dx, dy, dialogW, dialogH, false);
		}
		if (ScriptContext.zoomStep > 1) {
			return;
		}
		g.setColor(16767884);
		for (short j = 0; j < ctx.lines.length; j++) {
			g.drawString(ctx.lines[j], Game.screenWidth / 2, dy + 10 + (Game.lineHeight * j), 17);
		}
	}

	/** Counts to 24 once the box has zoomed in, then finishes and resets the zoom. */
	public static void tickSceneTimer(ScriptContext ctx, boolean predicted) {
		if (ScriptContext.zoomStep > 1) {
			return;
		}
		if (predicted) {
			return;
		}
		if (ctx.tick < 24) {
			ctx.tick++;
		}
		if (ctx.tick == 24) {
			ctx.finished = true;
			ctx.tick = 0;
			ScriptContext.zoomStep = 4;
		}
	}

	/** Adds a companion to the party (catching up their level) or removes one. */
	public static void changeParty(ScriptContext ctx) {
		if (ctx.args[4] == 0) {
			switch (ctx.args[2]) {
				case 1:
					Game.world.addPartyMember((short) 1);
					// A companion who joins behind the leader is raised to the leader's level and
					// experience before stats are rebuilt. A higher-level companion keeps its own
					// values.
					if (Game.world.secondMember.level < Game.world.firstMember.level) {
						Game.world.secondMember.level = Game.world.firstMember.level;
						Game.world.secondMember.experience = Game.world.firstMember.experience;
					}
					Game.world.secondMember.recalculateStats();
					Game.world.secondMember.refreshStats();
					break;
				case 2:
					Game.world.addPartyMember((short) 2);
					if (Game.world.thirdMember.level < Game.world.firstMember.level) {
						Game.world.thirdMember.level = Game.world.firstMember.level;
						Game.world.thirdMember.experience = Game.world.firstMember.experience;
					}
					Game.world.thirdMember.recalculateStats();
					Game.world.thirdMember.refreshStats();
					break;
				default:
					break;
			}
		}
		if (ctx.args[4] == 1) {
			switch (ctx.args[2]) {
				case 1:
					Game.removePartyMember((short) 1);
					break;
				case 2:
					Game.removePartyMember((short) 2);
					break;
				default:
					break;
			}
		}
		Game.world.refreshParty();
		ctx.finished = true;
	}

	/** Sets up a battle: party members to add and the enemy types (ids 3..49). */
	public static void setupBattle(ScriptContext ctx) {
		Game.encounterKind = -1;
		byte enemyCount = 0;
		Game.battleBackground = (byte) ctx.args[2];
		// Arguments from index 3 onward are a mixed list. Values up to 2 join the party, 3-49 are
		// enemy types kept in order, and anything higher is ignored. Enemy types are counted first
		// so the array is sized exactly.
		for (short i = 3; i < ctx.args.length; i++) {
			if (ctx.args[i] <= 2) {
				Game.world.addPartyMember(ctx.args[i]);
			}
			if ((ctx.args[i] >= 3) && (ctx.args[i] <= 49)) {
				enemyCount++;
			}
		}
		Game.world.enemyTypes = new byte[enemyCount];
		byte enemyIndex = 0;
		for (short i = 3; i < ctx.args.length; i++) {
			if ((ctx.args[i] >= 3) && (ctx.args[i] <= 49)) {
				Game.world.enemyTypes[enemyIndex] = (byte) ctx.args[i];
				enemyIndex++;
			}
		}
		Game.state = 1;
	}

	/**
	 * Opens the save slot list with the cursor on the first slot.
	 */
	public static void resetSaveSlots() {
		Game.saveCursor = 0;
		GameMenu.cursorRow = 0;
		GameMenu.scrollOffset = 0;
		Game.saveMenuActive = true;
	}

	/** Draws the save slot list. */
	public static void paintSaveMenu(Graphics g) {
		GameMenu.drawBackground(g);
		g.drawImage(GameMenu.titleShadow, Game.screenWidth >> 1, 10, 17);
		g.drawImage(GameMenu.titleText, (Game.screenWidth >> 1) - 1, 10, 17);
		GameMenu.drawPanel(g, 4, 35, 311, Game.screenHeight - 75);
		g.setClip(5, 37, 10, 173);
		g.drawImage(GameMenu.scrollBar, 5, 25, 0);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// Two slots are visible at a time, and scrollOffset ranges from 0 to saveSlotCount - 2. At the
		// last scroll position the thumb is pinned to y 180. Otherwise it moves linearly from y 50
		// over 130 pixels. This needs saveSlotCount > 2, or the division is by zero.
		if (GameMenu.scrollOffset == (GameMenu.saveSlotCount - 2)) {
			g.drawImage(GameMenu.scrollThumb, 6, 180, 0);
		} else {
			g.drawImage(GameMenu.scrollThumb, 6, 50 + ((GameMenu.scrollOffset * 130) / (GameMenu.saveSlotCount - 2)), 0);
		}
		for (int s = GameMenu.scrollOffset; s < 2 + GameMenu.scrollOffset; s++) {
			GameMenu.drawPanel(g, 19, 50 + (71 * (s - GameMenu.scrollOffset)), 291, 67);
			g.setColor(10975283);
			GameMenu.drawFrame(g, 23, 54 + (71 * (s - GameMenu.scrollOffset)), 283, 59);
			g.setColor(0);
			if (Game.saveSlots[s][0].equals("Kh\u00f4ng")) {
				g.drawString(("L\u01b0u" + (s + 1) + ": ") + "Kh\u00f4ng l\u01b0u", Game.screenWidth >> 1,
						60 + (71 * (s - GameMenu.scrollOffset)), 17);
			} else {
				g.drawString(("L\u01b0u" + (s + 1) + ": ") + Game.saveSlots[s][1], Game.screenWidth >> 1,
						60 + (71 * (s - GameMenu.scrollOffset)), 17);
				g.drawString(Game.saveSlots[s][0], Game.screenWidth >> 1,
						(60 + (71 * (s - GameMenu.scrollOffset))) + Game.lineHeight, 17);
			}
		}
		if (Game.gameMenu.blinkOn(GameMenu.blinkDivisor, 2)) {
			g.setColor(16777215);
		} else {
			g.setColor(10975283);
		}
		GameMenu.drawFrame(g, 23, 54 + (71 * GameMenu.cursorRow), 283, 59);
	}

	/** Save slot list input: up/down with two-row scrolling, confirm saves, back cancels. */
	public static void navigateSaveMenu(ScriptContext ctx) {
		// Moving up from the first slot wraps to the last with the view scrolled to the end, and
		// the reverse happens below. cursorRow is the highlighted row (0 or 1) inside the two-row
		// view.
		if (Game.keyPressed(11) || Game.keyPressed(2)) {
			if (--Game.saveCursor < 0) {
				Game.saveCursor = (byte) (GameMenu.saveSlotCount - 1);
				GameMenu.cursorRow = 1;
				GameMenu.scrollOffset = (short) (GameMenu.saveSlotCount - 2);
				return;
			}
			GameMenu.cursorRow--;
			if (GameMenu.cursorRow < 0) {
				GameMenu.cursorRow = 0;
				GameMenu.scrollOffset--;
				if (GameMenu.scrollOffset < 0) {
					GameMenu.scrollOffset = 0;
				}
			}
		}
		if (Game.keyPressed(13) || Game.keyPressed(8)) {
			if (++Game.saveCursor >= GameMenu.saveSlotCount) {
				Game.saveCursor = 0;
				GameMenu.cursorRow = 0;
				GameMenu.scrollOffset = 0;
				return;
			}
			GameMenu.cursorRow++;
			if (GameMenu.cursorRow >= 2) {
				GameMenu.cursorRow = 1;
				GameMenu.scrollOffset++;
				if (GameMenu.scrollOffset >= (GameMenu.saveSlotCount - 2)) {
					GameMenu.scrollOffset = (short) (GameMenu.saveSlotCount - 2);
				}
			}
		}
		if (Game.firePressed()) {
			// Every store is written for the chosen slot before the slot's label (play time and
			// map name) is updated in memory.
			Game.saveSlot = Game.saveCursor;
			Game.saveGame();
			Util.saveSettings();
			Util.saveParty();
			Util.saveInventory();
			Util.saveEquipment();
			Util.saveSkills();
			Util.saveFlags();
			Util.saveVariables();
			Util.saveMapState();
			Util.saveEvents();
			Util.saveStatRows();
			Util.savePlayTime();
			Game.saveSlots[Game.saveSlot][0] = Game.getPlayTime();
			Game.saveSlots[Game.saveSlot][1] = Game.getMapName(Game.currentMap);
			Game.saveMenuActive = false;
			ctx.finished = true;
		}
		if (Game.keyPressed(18)) {
			// Backing out resets the context and sets the jump to -6 before finishing.
			ctx.reset();
			ctx.jump = -6;
			Game.saveMenuActive = false;
			ctx.finished = true;
		}
	}

	/** Adds a delta to one stat value. */
	public static void addStat(ScriptContext ctx) {
		// Stat ids start at 1, so id 1 is values[0].
		StatTable.values[ctx.args[2] - 1] += ctx.args[3];
		ctx.finished = true;
	}

	/** Finishes the command at once. */
	public static void finishEvent(ScriptContext ctx) {
		ctx.finished = true;
	}

	/**
	 * Opens the shop with the stock of the current map.
	 */
	public static void openShop(ScriptContext ctx) {
		BattleScreen.getInstance().resetPopup();
		if (Game.currentMap == 21) {
			GameMenu.shopStock = GameMenu.shopStockA;
		} else if (Game.currentMap == 9) {
			GameMenu.shopStock = GameMenu.shopStockB;
		} else if (Game.currentMap == 24) {
			GameMenu.shopStock = GameMenu.shopStockC;
		} else if (Game.currentMap == 27) {
			GameMenu.shopStock = GameMenu.shopStockD;
		}
		Game.shopOpen = true;
		Game.gameMenu.topTab = 0;
		GameMenu.setMode((byte) 30);
		ctx.finished = true;
	}

	/**
	 * Moves an actor to the given position, optionally centring the camera on it.
	 */
	public static void setObjectPosition(ScriptContext ctx) {
		ctx.actor = Game.findActor(ctx.args[2], ctx.args[3]);
		if (ctx.actor != null) {
			ctx.actor.x = ctx.args[5];
			ctx.actor.y = ctx.args[6];
			if (ctx.args[7] == 1) {
				Game.world.cameraX = ctx.actor.x;
				Game.world.cameraY = ctx.actor.y;
				Game.world.centerCamera();
			}
		}
		ctx.finished = true;
	}

	/** Runs one of two events depending on whether the trigram puzzle was solved; unloads the puzzle if so. */
	public static void runPuzzleResult(ScriptContext ctx) {
		if (Game.world.puzzleSolved) {
			Effects.play(7, 6, 1);
			Game.world.getTextBank().runEvent(ctx.args[2]);
			TrigramPuzzle.getInstance().unload();
			TrigramPuzzle.instance = null;
		} else {
			Game.world.getTextBank().runEvent(ctx.args[3]);
		}
		ctx.finished = true;
	}

	/**
	 * Loads and resets the trigram puzzle and clears its solved flag.
	 */
	public static void resetPuzzle(ScriptContext ctx) {
		TrigramPuzzle.getInstance().load();
		TrigramPuzzle.getInstance().animating = false;
		TrigramPuzzle.getInstance().setState((byte) 0);
		TrigramPuzzle.getInstance().update();
		TrigramPuzzle.getInstance().clearTrigrams();
		Game.world.puzzleSolved = false;
		Game.world.redrawMap = true;
		ctx.finished = true;
	}

	/** Sets the menu store mode to 1 when the argument is 0, else to 0. */
	public static void setFlag(ScriptContext ctx) {
		MenuStore.getInstance().mode = 0;
		if (ctx.args[2] == 0) {
			MenuStore.getInstance().mode = 1;
		}
		ctx.finished = true;
	}

	/** Finishes the command at once. */
	public static void endWait(ScriptContext ctx) {
		ctx.finished = true;
	}

	/** Makes another party member the controlled character, taking over the current one's position. */
	public static void switchCharacter(ScriptContext ctx) {
		// Choosing the character who is already controlled still runs the whole switch. The new
		// member takes the old one's position, walk state and facing. Character 2 is taken over
		// as-is, without copying position.
		if (Game.player.role == ctx.args[2]) {
			ctx.finished = true;
		}
		for (short j = 0; j < Game.actors.length; j++) {
			Game.actors[j].controlled = false;
			Game.actors[j].active = false;
		}
		switch (ctx.args[2]) {
			case 0:
				Game.world.firstMember.x = Game.player.x;
				Game.world.firstMember.y = Game.player.y;
				Game.world.firstMember.walkState = Game.player.walkState;
				Game.world.firstMember.walkFrame = Game.player.walkFrame;
				Game.world.firstMember.setDirection(Game.player.direction);
				Game.world.firstMember.setAction((byte) 0);
				Game.world.firstMember.initAnimation();
				Game.player = Game.world.firstMember;
				break;
			case 1:
				Game.world.secondMember.x = Game.player.x;
				Game.world.secondMember.y = Game.player.y;
				Game.world.secondMember.walkState = Game.player.walkState;
				Game.world.secondMember.walkFrame = Game.player.walkFrame;
				Game.world.secondMember.setDirection(Game.player.direction);
				Game.world.secondMember.setAction((byte) 0);
				Game.world.secondMember.initAnimation();
				Game.player = Game.world.secondMember;
				break;
			case 2:
				Game.player = Game.world.thirdMember;
				break;
			default:
				break;
		}
		Game.player.controlled = true;
		Game.player.active = true;
		ctx.finished = true;
	}

	/** Teaches skills to party members and fills the "skill learned" panel entries. */
	public static void learnSkills(ScriptContext ctx) {
		ctx.title = "\u0110\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng"; // "Đạt được kỹ năng"
		ctx.entries = new int[3][2];
		for (short i = 0; i < ctx.entries.length; i++) {
			for (short j = 0; j < ctx.entries[i].length; j++) {
				ctx.entries[i][j] = 0;
			}
		}
		// Each (character, skill) argument pair from index 2 onward fills one row. There are three
		// rows, so more than three pairs overflow the array.
		for (short i = 2; i < ctx.args.length; i += 2) {
			// each argument pair (character, skill) fills one row
			ctx.entries[(i - 2) / 2][0] = ctx.args[i];
			ctx.entries[(i - 2) / 2][1] = ctx.args[i + 1];
			switch (ctx.args[i]) {
				case 0:
					Game.world.firstMember.learnTechnique(ctx.args[i + 1]);
					break;
				case 1:
					Game.world.secondMember.learnTechnique(ctx.args[i + 1]);
					break;
				case 2:
					Game.world.thirdMember.learnTechnique(ctx.args[i + 1]);
					break;
				default:
					break;
			}
		}
	}

	/** Starts the screen blur: sets the frame count and captures the screen. */
	public final void startFade(ScriptContext ctx) {
		this.fadeFrames = ctx.args[2];
		Game.world.captureScreen();
	}

	/** Draws the captured screen buffer, if any. */
	public static void paintBackground(Graphics g) {
		if (Game.world.screenPixels != null) {
			g.drawRGB(Game.world.screenPixels, 0, Game.screenWidth, 0, 0, Game.screenWidth, Game.screenHeight, false);
		}
	}

	/**
	 * Averages each pixel of the 320x240 buffer with its left neighbour once per frame; when the count runs out, marks
	 * the fade done and finishes.
	 */
	public final void blurBuffer(ScriptContext ctx) {
		if (this.fadeFrames > 0) {
			this.fadeFrames--;
			int[] scr = Game.world.screenPixels;
			// Runs left to right in place, so each pixel averages with its already-blurred left
			// neighbour and the blur smears rightward. Alpha is dropped. The loop assumes a 320 x
			// 240 buffer from captureScreen.
			for (int i = 1; i < Game.screenHeight * Game.screenWidth; i++) {
				scr[i] = ((0xff0000 & ((scr[i] & 0xff0000) + (scr[i - 1] & 0xff0000)) >> 1)) // R
						| ((0xff00 & ((scr[i] & 0xff00) + (scr[i - 1] & 0xff00)) >> 1)) // G
						| ((0xff & ((scr[i] & 0xff) + (scr[i - 1] & 0xff)) >> 1)); // B
			}
		} else {
			Game.world.fadeDone = true;
			ctx.finished = true;
		}
	}

	/**
	 * Walks every active non-player actor a step toward the player; an actor that reaches the player stops.
	 */
	public static void walkActorsToPlayer(ScriptContext ctx, boolean predicted) {
		if (predicted) {
			return;
		}

		int srcX = Game.player.x;
		int srcY = Game.player.y;
		int dx = 0;
		int dy = 0;
		boolean noneWalking = true;

		// The first active, uncontrolled actor found on the player's tile stops and the whole pass
		// ends for this frame. The command finishes only when no such actor remains.
		for (int i = 0; i < Game.actors.length; i++) {
			if ((Game.actors[i].controlled) || (!Game.actors[i].active)) {
				continue;
			}
			noneWalking = false;
			int dstX = Game.actors[i].x;
			int dstY = Game.actors[i].y;
			if ((dstX == srcX) && (dstY == srcY)) {
				Game.actors[i].state = 1;
				Game.actors[i].frame = 0;
				Game.actors[i].initAnimation();
				Game.actors[i].active = false;
				return;
			}
			// The step length is the distance, capped at the actor kind's speed. The angle is
			// converted by * 25736 / 360 to MathTable's units, and the results are in 4096 fixed
			// point. Within 1 pixel the actor snaps onto the player so the equality test above can
			// succeed.
			int dist = MathTable.sqrt((srcX - dstX) * (srcX - dstX) + (srcY - dstY) * (srcY - dstY));
			if (dist > Constants.moveSpeeds[Game.actors[i].kind][0]) {
				dist = Constants.moveSpeeds[Game.actors[i].kind][0];
			}
			int angle = MathTable.atan2(srcX - dstX, srcY - dstY);
			dx = (dist * MathTable.cos(angle * 25736 / 360)) / 4096;
			dy = -((dist * MathTable.sin(angle * 25736 / 360)) / 4096);
			byte prevDirection = Game.actors[i].direction;
			Game.actors[i].faceTowards(dx, dy);
			if (prevDirection != Game.actors[i].direction) {
				Game.actors[i].initAnimation();
			}
			Game.actors[i].x += dx;
			Game.actors[i].y += dy;
			if ((Math.abs(Game.actors[i].x - srcX) <= 1) && (Math.abs(Game.actors[i].y - srcY) <= 1)) {
				Game.actors[i].x = srcX;
				Game.actors[i].y = srcY;
			}
			Game.actors[i].updatePosition();
		}
		if (noneWalking) {
			ctx.finished = true;
		}
	}

	/** Draws the "skill learned" panel: one line per character and skill. */
	public final void paintSkillsLearned(ScriptContext ctx, Graphics g) {
		int dialogW = 10 * Game.charWidth;
		int dialogH = 5 * Game.lineHeight;
		int dx = Game.screenWidth - dialogW >> 1;
		int dy = (Game.screenHeight - dialogH >> 1) + 5;
		if (ScriptContext.zoomStep > 1) {
			ScriptContext.zoomStep--;
			dx = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - dx) / ScriptContext.zoomStep;
			dy = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - dy) / ScriptContext.zoomStep;
			dialogW = dialogW / ScriptContext.zoomStep;
			dialogH = dialogH / ScriptContext.zoomStep;
		}
		drawFrame(g, dx, dy, dialogW, dialogH, false);
		if (ScriptContext.zoomStep > 1) {
			return;
		}
		g.setColor(16767884);
		g.drawString(ctx.title, Game.screenWidth >> 1, dy + 5, 17);
		int ty = (Game.lineHeight + 5) + dy;
		g.setColor(16767884);
		// A row of all zeros ends the list. Character ids 0 to 2 select the displayed name.
		for (int i = 0; (i < 4) && (i < ctx.entries.length) && ((ctx.entries[i][0] != 0) || (ctx.entries[i][1] != 0)); i++) {
			g.drawString((("" + ((short) ctx.entries[i][0] == 0 ? "Ho\u00e0ng Ph\u1ee7 L\u00e2n" : ((short) ctx.entries[i][0] == 1 ? "\u00d4n Nh\u00e3"
					: ((short) ctx.entries[i][0] == 2 ? "Li\u1ec5u Ph\u1ec9 Y\u00ean" : null)))) + "\u0110\u1ea1t \u0111\u01b0\u1ee3c")
					+ GameData.spellTexts[GameData.spellIndexOf((short) ctx.entries[i][1])][0],
					Game.screenWidth / 2, ty + (Game.lineHeight * i), 17);
		}
	}

	/** Takes items or gold from the player and fills the "items lost" panel. */
	public static void loseItems(ScriptContext ctx) {
		ctx.title = "M\u1ea5t \u0111i v\u1eadt ph\u1ea9m"; // "Mất đi vật phẩm"
		// Row 0 holds either one item id or a gold amount (args[3] != 0). Rows 1 to 3 hold extra
		// item ids from args[5..7] when positive. Empty rows are "" and are skipped; with args[2]
		// other than 0 every row stays empty.
		ctx.lines = new String[4];
		ctx.entries = new int[1][4];
		for (int i = 0; i < 4; i++) {
			ctx.lines[i] = "";
			ctx.entries[0][i] = 0;
		}
		if (ctx.args[2] == 0) {
			if (ctx.args[3] == 0) {
				ctx.entries[0][0] = ctx.args[4];
				ctx.lines[0] = GameData.getInstance().getItemInfo(ctx.args[4])[0];
			} else {
				ctx.entries[0][0] = ctx.args[4];
				ctx.lines[0] = "Ti\u1ec1n v\u00e0ng"; // "Tiền vàng"
			}
			for (int i = 1; i < 4; i++) {
				if (ctx.args[i + 4] > 0) {
					ctx.entries[0][i] = ctx.args[i + 4];
					ctx.lines[i] = GameData.getInstance().getItemInfo(ctx.args[i + 4])[0];
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			if (ctx.lines[i].equals("")) {
				continue;
			}
			// Rows are told apart by their display text: a row reading the gold label deducts gold
			// instead of removing an item.
			if (ctx.lines[i].equals("Ti\u1ec1n v\u00e0ng")) {
				GameData.gold -= ctx.entries[0][i];
			} else {
				GameData.getInstance().removeItem((short) ctx.entries[0][i], (short) 1);
				// When the first item id is 6430, every listed item loses 5 in total (1 plus 4).
				// The panel shows "X 5" to match.
				if (ctx.entries[0][0] == 6430) {
					GameData.getInstance().removeItem((short) ctx.entries[0][i], (short) 4);
				}
			}
		}
	}

	/**
	 * Counts to 24 once the box has zoomed in, then finishes and resets the zoom.
	 */
	public static void tickSceneTimerUntilFree(ScriptContext ctx, boolean predicted) {
		if (ScriptContext.zoomStep > 1) {
			return;
		}
		if (predicted) {
			return;
		}
		if (ctx.tick < 24) {
			ctx.tick++;
		}
		if (ctx.tick == 24) {
			ctx.tick = 0;
			ctx.finished = true;
			ScriptContext.zoomStep = 4;
		}
	}

	/**
	 * Counts to 24 frames, then finishes.
	 */
	public static void tickWaitTimer(ScriptContext ctx, boolean predicted) {
		if (predicted) {
			return;
		}

		if (ctx.tick < 24) {
			ctx.tick++;
		}
		if (ctx.tick == 24) {
			ctx.finished = true;
			ctx.tick = 0;
		}
	}

	/** Draws the item list panel with the count of each entry. */
	public final void paintItemList(ScriptContext ctx, Graphics g) {
		int dialogW = 10 * Game.charWidth;
		int dialogH = ctx.lines.length * Game.lineHeight + 10;
		int dx = Game.screenWidth - dialogW >> 1;
		int dy = (Game.screenHeight - dialogH >> 1) + 5;
		if (ScriptContext.zoomStep > 1) {
			ScriptContext.zoomStep--;
			dx = (Game.screenWidth >> 1) - ((Game.screenWidth >> 1) - dx) / ScriptContext.zoomStep;
			dy = (Game.screenHeight >> 1) - ((Game.screenHeight >> 1) - dy) / ScriptContext.zoomStep;
			dialogW = dialogW / ScriptContext.zoomStep;
			dialogH = dialogH / ScriptContext.zoomStep;
		}
		drawFrame(g, dx, dy, dialogW, dialogH, false);
		if (ScriptContext.zoomStep > 1) {
			return;
		}
		g.setColor(16767884);
		g.drawString(ctx.title, Game.screenWidth >> 1, dy + 4, 17);
		int ty = (Game.lineHeight + 5) + dy;
		g.setColor(16767884);
		// Stops at the first empty line. This relies on loseItems having filled four lines with
		// "" for unused rows.
		for (int i = 0; (i < 4) && (!ctx.lines[i].equals("")); i++) {
			g.drawString(ctx.lines[i], dx + Game.charWidth, ty + (Game.lineHeight * i), 0);
			if (ctx.lines[i].equals("Ti\u1ec1n v\u00e0ng")) {
				g.drawString("X " + ctx.entries[0][i], (dx - Game.charWidth) + dialogW, ty + (Game.lineHeight * i),
						24);
			} else if ((ctx.entries[0][0] == 6430) && "M\u1ea5t \u0111i v\u1eadt ph\u1ea9m".equals(ctx.title)) {
				g.drawString("X 5", (dx - Game.charWidth) + dialogW, ty + (Game.lineHeight * i), 24);
			} else {
				g.drawString("X 1", (dx - Game.charWidth) + dialogW, ty + (Game.lineHeight * i), 24);
			}
		}
	}

	/** Reveals the next character of the dialog; on confirm, completes the page or moves to the next two lines. */
	public final void advanceTextCursor(ScriptContext ctx) {
		try {
			if (ctx.lineLengths[0] > 0) {
				for (int i = 0; i <= ctx.cursor[0]; i++) {
					if (ctx.charStates[0][i] < 4) {
						ctx.charStates[0][i]++;
						if (ctx.charStates[0][i] > 3) {
							ctx.charStates[0][i] = 3;
						}
					}
				}
				if ((ctx.cursor[0] >= 0) && (ctx.cursor[0] < ctx.lineLengths[0])) {
					char ch;
					if ((ch = ctx.lines[ctx.lineIndex].charAt(ctx.cursor[0])) == '@') {
						int i = ctx.cursor[0] + 1;
						while (i < ctx.cursor[0] + 1 + 10) {
							if (ctx.lines[ctx.lineIndex].charAt(i) == '^') {
								ctx.cursor[0] = (byte) i;
								break;
							}
							i++;
						}
					} else if (ch == '&') {
						for (int i = ctx.cursor[0] + 1; i < ctx.cursor[0] + 1 + 10; i++) {
							if (ctx.lines[ctx.lineIndex].charAt(i) == '^') {
								ctx.cursor[0] = (byte) i;
								break;
							}
						}
					}
				}
				// The cursor is clamped to the last index, never past it. "Line finished"
				// therefore means cursor == length - 1 with that character's state at 3.
				ctx.cursor[0]++;
				if (ctx.cursor[0] >= ctx.lineLengths[0]) {
					ctx.cursor[0] = (byte) (ctx.lineLengths[0] - 1);
				} else {
					if (ctx.lines[ctx.lineIndex].charAt(ctx.cursor[0]) == '&') {
						for (int i = ctx.cursor[0] + 1; i < ctx.cursor[0] + 1 + 10; i++) {
							if (ctx.lines[ctx.lineIndex].charAt(i) == '^') {
								ctx.cursor[0] = (byte) i;
								break;
							}
						}
						ctx.cursor[0]++;
						if (ctx.cursor[0] >= ctx.lineLengths[0]) {
							ctx.cursor[0] = (byte) (ctx.lineLengths[0] - 1);
						}
					}
				}
			}
			// The second line only starts revealing once the cursor of the first line has reached
			// its last character.
			if ((ctx.lineLengths[1] > 0) && (ctx.cursor[0] == (ctx.lineLengths[0] - 1))) {
				for (int i = 0; i <= ctx.cursor[1]; i++) {
					if (ctx.charStates[1][i] < 4) {
						ctx.charStates[1][i]++;
						if (ctx.charStates[1][i] > 3) {
							ctx.charStates[1][i] = 3;
						}
					}
				}
				if ((ctx.cursor[1] >= 0) && (ctx.cursor[1] < ctx.lineLengths[1])) {
					char ch;
					if ((ch = ctx.lines[ctx.lineIndex + 1].charAt(ctx.cursor[1])) == '@') {
						int i = ctx.cursor[1] + 1;
						while (i < ctx.cursor[1] + 1 + 10) {
							if (ctx.lines[ctx.lineIndex + 1].charAt(i) == '^') {
								ctx.cursor[1] = (byte) i;
								break;
							}
							i++;
						}
					} else if (ch == '&') {
						for (int i = ctx.cursor[1] + 1; i < ctx.cursor[1] + 1 + 10; i++) {
							if (ctx.lines[ctx.lineIndex + 1].charAt(i) == '^') {
								ctx.cursor[1] = (byte) i;
								break;
							}
						}
					}
				}
				ctx.cursor[1]++;
				if (ctx.cursor[1] >= ctx.lineLengths[1]) {
					ctx.cursor[1] = (byte) (ctx.lineLengths[1] - 1);
				} else {
					if (ctx.lines[ctx.lineIndex + 1].charAt(ctx.cursor[1]) == '&') {
						for (int i = ctx.cursor[1] + 1; i < ctx.cursor[1] + 1 + 10; i++) {
							if (ctx.lines[ctx.lineIndex + 1].charAt(i) == '^') {
								ctx.cursor[1] = (byte) i;
								break;
							}
						}
						ctx.cursor[1]++;
						if (ctx.cursor[1] >= ctx.lineLengths[1]) {
							ctx.cursor[1] = (byte) (ctx.lineLengths[1] - 1);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ScriptContext ctx2 = ctx;
		try {
			if (!Game.firePressed()) {
				return;
			}
			// Confirm while any character is still rising completes the page at once and sets
			// wasRevealing, so this press does not turn the page. Only a press on a fully shown page moves
			// on by two lines. Hidden markup characters (state 4, or 10 and above) are not treated
			// as unfinished.
			boolean wasRevealing = false;
			if (ctx2.lineLengths[0] > 0) {
				if (ctx2.charStates[0][ctx2.lineLengths[0] - 1] >= 3) {
					for (int i = ctx2.lineLengths[0] - 1; i >= 0; i--) {
						if (ctx2.charStates[0][i] < 3) {
							wasRevealing = true;
							break;
						}
					}
				} else {
					wasRevealing = true;
				}
				ctx2.cursor[0] = (byte) (ctx2.lineLengths[0] - 1);
				for (int i = 0; i <= ctx2.cursor[0]; i++) {
					if (ctx2.charStates[0][i] <= 3) {
						ctx2.charStates[0][i] = 3;
					}
				}
			}
			if (ctx2.lineLengths[1] > 0) {
				if (ctx2.charStates[1][ctx2.lineLengths[1] - 1] >= 3) {
					for (int i = ctx2.lineLengths[1] - 1; i >= 0; i--) {
						if (ctx2.charStates[1][i] < 3) {
							wasRevealing = true;
							break;
						}
					}
				} else {
					wasRevealing = true;
				}
				ctx2.cursor[1] = (byte) (ctx2.lineLengths[1] - 1);
				for (int i = 0; i <= ctx2.cursor[1]; i++) {
					if (ctx2.charStates[1][i] <= 3) {
						ctx2.charStates[1][i] = 3;
					}
				}
			}
			if (wasRevealing) {
				return;
			}
			// Lines are paged two at a time. When no line remains, the command finishes.
			ctx2.lineIndex += 2;
			if (ctx2.lineIndex < ctx2.lines.length) {
				parseMarkup(ctx2);
			} else {
				ctx2.finished = true;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/** Wraps the text entry named by the arguments into dialog lines. */
	public static void loadTextLines(ScriptContext ctx) {
		try {
			ctx.charsPerLine = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
			ctx.lines = wrapText(Game.world.getTextBank().texts[ctx.args[6]], Game.charWidth * ctx.charsPerLine, 0);
			ctx.lineIndex = 0;
			parseMarkup(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Resets the reveal state of the current two lines and marks '@n^' icons (n + 10)
	// and '&n^' colour codes (n + 100); the characters of a code are marked 4 (hidden).
	private static void parseMarkup(ScriptContext ctx) {
		try {
			ctx.lineLengths[0] = 0;
			ctx.lineLengths[1] = 0;
			ctx.cursor[0] = 0;
			ctx.cursor[1] = 0;
			// Only two lines are shown at a time. When lineIndex points at the last line,
			// lineLengths[1] stays 0 and the second row is skipped everywhere.
			for (int j = 0; (j < 2) && ((j + ctx.lineIndex) < ctx.lines.length); j++) {
				ctx.lineLengths[j] = (byte) ctx.lines[j + ctx.lineIndex].length();
			}
			if (ctx.lineLengths[0] > 0) {
				ctx.charStates[0] = new byte[ctx.lineLengths[0]];
				for (int j = 0; j < ctx.lines[ctx.lineIndex].length(); j++) {
					char ch;
					if ((ch = ctx.lines[ctx.lineIndex].charAt(j)) == '@') {
						String number = "";
						// A code may have at most nine characters before its '^'. Without a '^' in
						// that window the loop runs off and marks ten characters hidden, and an
						// index past the line end throws.
						for (int k = j + 1; k < j + 1 + 10; k++) {
							ctx.charStates[0][k] = 4;
							char codeChar;
							if ((codeChar = ctx.lines[ctx.lineIndex].charAt(k)) == '^') {
								ctx.charStates[0][j] = (byte) (Byte.parseByte(number) + 10);
								// Jumping to the '^' index makes the outer loop resume just after
								// the code, so its digits are never scanned as characters again.
								j = (byte) k;
								break;
							}
							number = number + codeChar;
						}
					} else if (ch == '&') {
						String number = "";
						for (int k = j + 1; k < j + 1 + 10; k++) {
							ctx.charStates[0][k] = 4;
							char codeChar;
							if ((codeChar = ctx.lines[ctx.lineIndex].charAt(k)) == '^') {
								ctx.charStates[0][j] = (byte) (Byte.parseByte(number) + 100);
								j = (byte) k;
								break;
							}
							number = number + codeChar;
						}
					}
				}
			}
			if (ctx.lineLengths[1] > 0) {
				ctx.charStates[1] = new byte[ctx.lineLengths[1]];
				for (int j = 0; j < ctx.lines[ctx.lineIndex + 1].length(); j++) {
					char ch;
					if ((ch = ctx.lines[ctx.lineIndex + 1].charAt(j)) == '@') {
						String number = "";
						for (int k = j + 1; k < j + 1 + 10; k++) {
							ctx.charStates[1][k] = 4;
							char codeChar;
							if ((codeChar = ctx.lines[ctx.lineIndex + 1].charAt(k)) == '^') {
								ctx.charStates[1][j] = (byte) (Byte.parseByte(number) + 10);
								j = (byte) k;
								break;
							}
							number = number + codeChar;
						}
					} else if (ch == '&') {
						String number = "";
						for (int k = j + 1; k < j + 1 + 10; k++) {
							ctx.charStates[1][k] = 4;
							char codeChar;
							if ((codeChar = ctx.lines[ctx.lineIndex + 1].charAt(k)) == '^') {
								ctx.charStates[1][j] = (byte) (Byte.parseByte(number) + 100);
								j = (byte) k;
								break;
							}
							number = number + codeChar;
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a string into lines no wider than maxWidth pixels, keeping '@n^' and '&n^' codes intact and
	 * letting full-width punctuation stay at the end of a line.
	 */
	public static String[] wrapText(String str, int maxWidth, int style) {
		byte charWidth = Game.charWidth;
		int charsPerLine;
		int lineLimit = (charsPerLine = maxWidth / charWidth) * charWidth;
		int lineCount = 0;
		String[] lines = null;
		try {
			lineCount = 0;
			// The output buffer has room for str.length() / charsPerLine + 50 lines. Text with
			// more forced breaks than that overflows it, and the exception is caught below. In
			// that case only the lines collected so far are returned.
			lines = new String[str.length() / charsPerLine + 50];
			String substr = "";
			int lineWidth = 0;
			int i = 0;
			while (i < str.length()) {
				char ch = str.charAt(i);
				int width = Game.font.charWidth(ch);
				// A newline at the start of a line is dropped, so blank lines never appear.
				// Otherwise it ends the current line through the shared store below.
				if (ch == '\n') {
					if (lineWidth == 0) {
						i++;
						continue;
					}
					i++;
					lineWidth = 0;
				} else {
					if (ch == '@') {
						String code = "@";
						String number = "";
						int next = i;
						for (int j = i + 1; j < i + 1 + 10; j++) {
							char codeChar;
							if ((codeChar = str.charAt(j)) == '^') {
								next = j + 1;
								break;
							}
							number = number + codeChar;
						}
						// Icon numbers 0-3 are 15 pixels wide and 4 is 19. Any other number takes
						// no width. The number is parsed as an int here, but parseMarkup later
						// reads it as a byte.
						int iconWidth = 0;
						switch (Integer.parseInt(number)) {
							case 0:
							case 1:
							case 2:
							case 3:
								iconWidth = 15;
								break;
							case 4:
								iconWidth = 19;
								break;
							default:
								break;
						}
						code = code + number;
						code = code + '^';
						if ((lineWidth + iconWidth) <= lineLimit) {
							substr = substr + code;
							i = next;
							lineWidth += iconWidth;
							continue;
						}
						// line wrap
						lineWidth = 0;
						lines[lineCount] = substr;
						lineCount++;
						substr = "";
						continue;
					}
					// A colour code always travels with the character that follows it. Only that
					// character's width counts, and on a wrap both move together to the new line.
					if (ch == '&') {
						String code = "&";
						for (int j = i + 1; j < i + 1 + 10; j++) {
							char codeChar = str.charAt(j);
							code = code + codeChar;
							if (codeChar == '^') {
								i = j + 1;
								break;
							}
						}
						char colouredChar = str.charAt(i);
						int colouredWidth = Game.font.charWidth(colouredChar);
						code = code + colouredChar;
						if ((lineWidth + colouredWidth) <= lineLimit) {
							substr = substr + code;
							lineWidth += colouredWidth;
							i++;
							continue;
						}
						// line wrap
						lines[lineCount] = substr;
						lineCount++;
						lineWidth = colouredWidth;
						substr = code;
						i++;
						continue;
					}
					// anything but ASCII letters, digits, listed punctuation and the quotes/ideographic space is full width
					boolean narrow = (((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')))
							|| (ch == ',') || (ch == '!') || (ch == ':') || (ch == '.') || (ch == '/') || (ch == '?')
							|| (ch == ';') || (ch == '~') || (ch == '(') || (ch == ')') || (ch == '[') || (ch == ']')
							|| (ch == '<') || (ch == '>') || (ch == ' ') || (ch == '-') || (ch == '@') || (ch == '"')
							|| (ch == '_');
					if ((!narrow) && (ch != '\u3000') && (ch != '\u201c') && (ch != '\u201d')) {
						width = charWidth;
					}
					if ((lineWidth + width) <= lineLimit) {
						substr = substr + ch;
						lineWidth += width;
						i++;
						continue;
					}
					// line wrap
					lineWidth = 0;
					// At the limit, a character directly followed by '^' is kept on this line
					// together with the '^'. Full-width punctuation is also allowed to hang past
					// the limit instead of starting the next line.
					if ((i + 1 < str.length()) && (str.charAt(i + 1) == '^')) {
						substr = substr + ch;
						i += 2;
					} else {
						boolean hangs = ((ch == '\uff0c') || (ch == '\uff01') || (ch == '\u3002') || (ch == '\u2026')
								|| (ch == '\uff5e') || (ch == '\uff0f') || (ch == '\u300a') || (ch == '\u300b')
								|| (ch == '\uff1f') || (ch == '\u3001') || (ch == '\uff1b') || (ch == '\uff1a')
								|| (ch == '\uff08') || (ch == '\uff09') || (ch == '\uff3b') || (ch == '\uff3d')
								|| (ch == '\u3000') || (ch == '\u201c') || (ch == '\u201d'));
						if (hangs) {
							substr = substr + ch;
							i++;
						}
					}
				}
				// Reached after a newline or a wrap. The line is stored, even if empty, and a new
				// one begins.
				lines[lineCount] = substr;
				lineCount++;
				substr = "";
			}
			if (!substr.equals("")) {
				lines[lineCount] = substr;
				lineCount++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is trimmed to the number of lines actually produced. An empty or failed wrap
		// gives a zero-length array.
		String[] out = new String[lineCount];
		for (int k = 0; k < lineCount; k++) {
			out[k] = lines[k];
		}
		return out;
	}

}
