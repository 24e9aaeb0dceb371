/*
 * Runs the turn-based battle screen, where party members in GameCanvas.entries fight the monsters
 * in units. Static fields hold the battle images, the shared turn order currentTargets, and the
 * command code set by setState. The instance methods draw the bottom status panel and the acting
 * unit's panel, both built on drawNumber and digitCount. reloadTexts wraps the help texts and
 * resets the selection indices before a battle. After a battle, rollDrops must run before
 * applyDrops. advanceTick spreads an amount over a fixed number of calls, counting them in
 * offsetDy.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
	public static boolean battleRunning;
	private static Image bgImage = null;
	private static Image fightHpBar = null;
	public static Image buffIcon = null;
	public static Image cellImage = null;
	public static Image digitImage = null;
	public static Image buttonImage = null;
	public static Image buffImage = null;
	public static Image healthImage = null;
	public static Image actionBadge = null;
	/**
	 * Monsters on the field. advanceTick only ticks one to four of them, and setState indexes the
	 * four-slot effect arrays by this length, so it must never hold more than four.
	 */
	public static Monster[] units;
	private static byte commandType = 0;
	/**
	 * Turn order shared by party members and monsters. setState rebases every actionPoint against
	 * element 0, so the unit at the front ends at zero.
	 */
	public static Constants[] currentTargets = null;
	private static Effect attackEffect = new Effect();
	private static Effect bufferBD = new Effect();
	private static Effect buffEffect = new Effect();
	/**
	 * These hold one effect per unit slot, four slots each. setState replaces their entries with
	 * fresh Effect objects on several commands.
	 */
	private static Effect[] bufferArrayA3 = new Effect[4];
	private static Effect[] bufferArrayDA = new Effect[4];
	private static Effect[] bufferArrayG = new Effect[4];
	/**
	 * Each of these flags decides whether reloadTexts re-wraps one help text.
	 */
	public static boolean autoPlay = true;
	public static boolean flagBF = true;
	public static boolean canMove = true;
	public static boolean flagC7 = true;
	public static boolean attackHintPending = true;
	public static Image barFullImage = null;
	public static Image barHpImage = null;
	public static Image barMpImage = null;
	public static Image frameLogo = null;
	/**
	 * Left x offset of each party member's column in drawStatusPanel. With three values, the party
	 * can have at most three members.
	 */
	private int[] levelThresholds = new int[] { 32, 110, 188 };
	private byte activeIndex = 0;
	private static Image arrowImage2 = null;
	/**
	 * Row 0 carries the rolled money in column 1, and its column 0 stays 0. Each later row is
	 * {itemId, count}.
	 */
	public short dropList[][];
	/**
	 * Counts advanceTick calls toward their limit; reloadTexts resets it to 0.
	 */
	public static int offsetDy = 0;
	/**
	 * Help texts that reloadTexts wraps into the string arrays below.
	 */
	private String descLeTanCong = "L\u00FAc t\u1EA5n c\u00F4ng xu\u1EA5t hi\u1EC7n bi\u1EC3u t\u01B0\u1EE3ng tr\u00EAn \u0111\u1EA7u,nh\u1EA5n 5 l\u00E0m t\u0103ng s\u00E1t th\u01B0\u01A1ng";
	private String descPhapThuat = "Ph\u00E1p thu\u1EADt s\u1EBD c\u0103n c\u1EE9 v\u00E0o nh\u00E2n v\u1EADt c\u00F9ng qu\u00E1i v\u1EADt \u1EDF thu\u1ED9c t\u00EDnh t\u01B0\u01A1ng kh\u1EAFc";
	private String descDaoCu = "\u0110\u1EA1o c\u1EE5 c\u00F3 th\u1EC3 kh\u00F4i ph\u1EE5c l\u01B0\u1EE3ng \"Tinh\" \"Th\u1EA7n\", ho\u1EB7c t\u1EA1m th\u1EDDi gia t\u0103ng thu\u1ED9c t\u00EDnh.";
	private String descKyNang = "K\u1EF9 n\u0103ng c\u00F3 th\u1EC3 g\u00E2y s\u00E1t th\u01B0\u01A1ng cao t\u1EDBi qu\u00E1i v\u1EADt";
	private String[] messagesA = null;
	private String[] menuLabels = null;
	private String[] messages = null;
	private String[] commandKeys = null;
	private String[] commandTexts = null;
	private short activeSlot = -1;
	private short actorIndex = -1;
	private static short playerIndex = -1;
	private static short targetIndex = -1;
	private int levelAU = 1;
	private int counter = 0;
	byte hitCounter = 0;
	private static int animationTimer = 0;
	private static int cooldown = 12;
	private static int battleState = 0;
	private static int baseX = 0;
	private short skillId = 0;
	private boolean active = true;
	private int idleTicks = 0;
	private static short actionCode = 0;
	public static byte actionType = 0;
	public static byte battleMode = 0;
	private static byte cursorRow = 0;
	private static byte firstVisibleRow = 0;
	public static int lastTarget = -1;
	/**
	 * Only columns 0 and 14 are read here. Column 14 is a 1-based row in dropTable, and -1 means
	 * the unit has no drops.
	 */
	public static short unitStats[][];
	/**
	 * Each row gives a money range in columns 1 and 2. From column 3 on come pairs of item id and
	 * percent chance, and -1 marks an empty pair.
	 */
	public static short dropTable[][];

	private int[][] levelValues = new int[3][6];
	private static Image iconImage = null;
	private int[][] areaPositions = new int[5][2];

	/**
	 * Draws the 60-pixel strip at the bottom: two filled rectangles form the background, then each
	 * party member gets a frame, a type icon, three bars and current/max numbers. It ends with an
	 * action badge.
	 */
	private void drawStatusPanel(Graphics graphics) {
		int n = GameCanvas.screenHeight - 60;
		int n2 = GameCanvas.screenHeight - 60;
		int n3 = GameCanvas.screenHeight - 49;
		int n4 = GameCanvas.screenHeight - 32;
		int n5 = GameCanvas.screenHeight - 15;
		graphics.setColor(0xffdb8c);
		graphics.fillRect(0, n2 - 5, GameCanvas.screenWidth, 62);
		graphics.setColor(0x4d3a31);
		graphics.fillRect(0, n2 - 2, GameCanvas.screenWidth, 55);
		for (short n6 = 0; n6 < GameCanvas.entries.length; ++n6) {
			graphics.drawImage(GameCanvas.splashImage, 2 + n6 * GameCanvas.splashImage.getWidth(),
					n - 3, 0);
			// fightHpBar holds three frames side by side, and the entry's type picks a frame at 34
			// pixels per frame.
			Util.drawRegion(graphics, fightHpBar, GameCanvas.entries[GameCanvas.order[n6]].type * 34, 0,
					fightHpBar.getWidth() / 3, fightHpBar.getHeight(),
					8 + n6 * GameCanvas.splashImage.getWidth(), n + 5, 0);
		}
		for (int n7 = 0; n7 < GameCanvas.entries.length; ++n7) {
			int n8 = this.levelThresholds[n7];
			int health = GameCanvas.entries[GameCanvas.order[n7]].hp;
			int maxHealth = GameCanvas.entries[GameCanvas.order[n7]].maxHp();
			short stamina = GameCanvas.entries[GameCanvas.order[n7]].energy;
			int maxStamina = GameCanvas.entries[GameCanvas.order[n7]].maxEnergy();
			short mana = GameCanvas.entries[GameCanvas.order[n7]].mana;
			int maxMana = GameCanvas.entries[GameCanvas.order[n7]].maxMana();
			// Clamping health keeps the bar within the image width. Stamina and mana are not
			// clamped, and all three maximums divide, so they must be positive.
			if (health > maxHealth) {
				health = maxHealth;
			}
			// The bar width scales the image width by the current/max ratio. With a 40-pixel
			// image, 30 health and 120 max, 10 pixels are drawn.
			int healthBar = barFullImage.getWidth() * health / maxHealth;
			int staminaBar = barHpImage.getWidth() * stamina / maxStamina;
			int manaBar = barMpImage.getWidth() * mana / maxMana;
			Util.drawRegion(graphics, barFullImage, 0, 0, healthBar, 3, n8 + 12,
					n3, 0);
			Util.drawRegion(graphics, barHpImage , 0, 0, staminaBar, 3, n8 + 12,
					n4, 0);
			Util.drawRegion(graphics, barMpImage, 0, 0, manaBar, 3, n8 + 12,
					n5, 0);
			// Every number is placed around x = n8+30. drawNumber right-aligns the current value
			// so it ends just left of there, and the slash glyph sits at n8+30. With maxHealth
			// 250, digitCount gives 3, so the max starts at n8+49 and its digits land at n8+44,
			// +40 and +36, right after the slash.
			BattleScreen.drawNumber(graphics, health, n8 + 15 - 40 + 55, n3 - 6);
			BattleScreen.drawNumber(graphics, maxHealth, n8 + 15 - 40 + 55 + 7
					+ (BattleScreen.digitCount(maxHealth) << 2), n3 - 6);
			Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, n8 + 15 - 40 + 55, n3 - 6, 0);
			BattleScreen.drawNumber(graphics, stamina, n8 + 15 - 40 + 55, n4 - 6);
			BattleScreen.drawNumber(graphics, maxStamina, n8 + 15 - 40 + 55 + 7
					+ (BattleScreen.digitCount(maxStamina) << 2), n4 - 6);
			Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, n8 + 15 - 40 + 55, n4 - 6, 0);
			BattleScreen.drawNumber(graphics, mana, n8 + 15 - 40 + 55, n5 - 6);
			BattleScreen.drawNumber(graphics, maxMana, n8 + 15 - 40 + 55
					+ 7 + (BattleScreen.digitCount(maxMana) << 2), n5 - 6);
			Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, n8 + 15 - 40 + 55, n5 - 6, 0);
		}
		for (int n9 = 0; n9 < GameCanvas.entries.length; ++n9) {
			// Members in state 2 or 4 trigger the badge. Its x depends on activeIndex and party
			// size, not on which member matched.
			if (GameCanvas.entries[n9].state() == 2 || GameCanvas.entries[n9].state() == 4) {
				switch (this.activeIndex) {
				case 0: {
					if (GameCanvas.entries.length < 2) {
						graphics.drawImage(actionBadge, 3, 178, 0);
					} else {
						graphics.drawImage(actionBadge, 78, 178, 0);
						break;
					}
					break;
				}
				case 1: {
					graphics.drawImage(actionBadge, 3, 178, 0);
					break;
				}
				case 2: {
					graphics.drawImage(actionBadge, 158, 178, 0);
					break;
				}
				}
			}
		}
	}

	/**
	 * Draws the current party member's icon: type 0 uses buffImage, 1 uses healthImage, 2 uses
	 * buttonImage. arrowImage2 has two 14x28 frames, with frame 0 drawn 5 pixels above the icon
	 * and frame 1 10 pixels below. The pair of player type and actor displayType decides which
	 * frame, if any, appears.
	 */
	private void drawActorIcon(Graphics graphics, int x, int y) {
		switch (GameCanvas.entries[playerIndex].type) {
		case 0: {
			graphics.drawImage(buffImage, x, y, 0);
			if (units[actorIndex].displayType() == 2) {
				Util.drawRegion(14 * 0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage2, 0, 0);
			}
			if (units[actorIndex].displayType() == 0) {
				Util.drawRegion(14 * 1, 0, 14, 28, x + 10, y + 10, graphics, arrowImage2, 0, 0);
				break;
			}
			break;
		}
		case 1: {
			graphics.drawImage(healthImage, x, y, 0);
			if (units[actorIndex].displayType() == 1) {
				Util.drawRegion(14 * 0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage2, 0, 0);
			}
			if (units[actorIndex].displayType() == 2) {
				Util.drawRegion(14 * 1, 0, 14, 28, x + 10, y + 10, graphics, arrowImage2, 0, 0);
				break;
			}
			break;
		}
		case 2: {
			graphics.drawImage(buttonImage, x, y, 0);
			if (units[actorIndex].displayType() == 0) {
				Util.drawRegion(14 * 0, 0, 14, 28, x + 10, y - 5, graphics, arrowImage2, 0, 0);
			}
			if (units[actorIndex].displayType() == 1) {
				Util.drawRegion(14 * 1, 0, 14, 28, x + 10, y + 10, graphics, arrowImage2, 0, 0);
			}
			break;
		}
		}
	}

	/**
	 * n is the current value, n2 the maximum and n3 a number drawn under them. The panel floats
	 * above the actor, and its bar fills frameLogo width times n/n2.
	 */
	private void drawActorPanel(Graphics graphics, int n, int n2, int n3) {
		int n4 = 0;
		int n5;
		// Types 31, 33 and 34 move the panel 8 pixels left and 20 pixels higher than other
		// monsters.
		if (units[actorIndex].type != 33 && units[actorIndex].type != 34 && units[actorIndex].type != 31) {
			n5 = 5;
		} else {
			n4 = 8;
			n5 = 25;
		}
		int n6 = units[actorIndex].posX - 20 - n4;
		int n7 = units[actorIndex].posY - 90 - n5;
		int n8 = frameLogo.getWidth() * n / n2;

		// Here displayType 0 maps to healthImage, 1 to buffImage and 2 to buttonImage.
		switch (units[actorIndex].displayType()) {
		case 0: {
			graphics.drawImage(healthImage, n6, n7, 0);
			break;
		}
		case 1: {
			graphics.drawImage(buffImage, n6, n7, 0);
			break;
		}
		case 2: {
			graphics.drawImage(buttonImage, n6, n7, 0);
			break;
		}
		}
		// Values of 1000 and above are shown as placeholder glyphs
		if (n >= 1000) {
			// digitImage is split into 13 equal glyph columns. Column 12 is repeated three times
			// on each side of the slash.
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, n6 + 22, n7 + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, n6 + 27, n7 + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, n6 + 32, n7 + 8, 0);

			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, n6 + 42, n7 + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, n6 + 47, n7 + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, n6 + 52, n7 + 8, 0);
		} else {
			BattleScreen.drawNumber(graphics, n, n6 + 37, n7 + 8);
			BattleScreen.drawNumber(graphics, n2, n6 + 37 + 6
					+ (BattleScreen.digitCount(n2) << 2), n7 + 8);
		}
		// The slash is drawn in both branches, so the layout matches drawStatusPanel.
		Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, n6 + 37, n7 + 8, 0);
		BattleScreen.drawNumber(graphics, n3, n6 + 5, n7 + 14);
		graphics.setColor(0xffffff);
		// A 48x5 white box sits behind the 3-pixel fill bar, offset by one pixel on each side.
		graphics.fillRect(n6 + 4, n7 + 22, 48, 5);
		Util.drawRegion(graphics, frameLogo, 0, 0, n8, 3, n6 + 5, n7 + 23, 0);
		int n9;
		// buff icons
		for (n9 = 0; n9 < units[this.actorIndex].statusCounts.length; ++n9) {
			if (units[this.actorIndex].statusCounts[n9] == 0) {
				continue;
			}
			Monster unit = units[this.actorIndex];
			int n10 = 0;
			int n11;
			if (unit.type != 33 && unit.type != 34 && unit.type != 31) {
				n11 = 5;
			} else {
				n10 = 8;
				n11 = 22;
			}
			// buffIcon is a strip of 17 equal frames. The icon row starts one frame width left of
			// the unit and sits 18 pixels above the panel for the same three large types.
			int n12 = unit.posX - BattleScreen.buffIcon.getWidth() / 17 - n10;
			int n13 = unit.posY - 108 - n11;
			int n14 = buffIcon.getWidth() / 17;
			int n15 = buffIcon.getHeight();
			Graphics graphics2 = graphics;
			// Status slot n16 is drawn at n12 + n16*n14, so with 10-pixel frames, slot 2 sits 20
			// pixels right of the start.
			for (int n16 = 0; n16 < unit.statusIds.length; ++n16) {
				if (unit.statusIds[n16] != -1
						&& unit.visible
						&& unit.statusCounts[unit.statusIds[n16]] != 0) {
					int n17 = unit.statusIds[n16];
					int n18 = 0;
					// Maps a status id to an icon frame. Several ids share a frame, such as 0 and
					// 16 to frame 4 and 1, 17 and 25 to frame 5, and any unlisted id shows frame
					// 0.
					switch (n17) {
					case 0:
					case 16:
						n18 = 4;
						break;
					case 25:
					case 17:
					case 1:
						n18 = 5;
						break;
					case 18:
					case 2:
						n18 = 6;
						break;
					case 19:
					case 3:
						n18 = 7;
						break;
					case 4:
						n18 = 8;
						break;
					case 5:
						n18 = 9;
						break;
					case 6:
						n18 = 10;
						break;
					case 7:
						n18 = 11;
						break;
					case 8:
						n18 = 12;
						break;
					case 9:
						n18 = 13;
						break;
					case 10:
						n18 = 14;
						break;
					case 11:
						n18 = 15;
						break;
					case 14:
						n18 = 16;
						break;
					case 27:
					case 20:
						n18 = 0;
						break;
					case 21:
						n18 = 1;
						break;
					case 28:
					case 22:
						n18 = 2;
						break;
					case 23:
						n18 = 3;
					}
					Util.drawRegion(n14 * n18, 0, n14, n15, n12 + n16 * n14,
							n13, graphics2, buffIcon, 0, 0);
				}
				// A slot whose count has reached zero is cleared to -1, so drawing also prunes
				// expired statuses, even on invisible units.
				if (unit.statusIds[n16] != -1
						&& unit.statusCounts[unit.statusIds[n16]] == 0) {
					unit.statusIds[n16] = -1;
				}
			}
		}
	}

	/**
	 * Draws n right-aligned so its last digit ends at n2. The lowest digit goes at n2-5, and each
	 * higher digit moves 4 pixels left, overlapping the 5-pixel glyphs by one. For 307, that is 7
	 * at n2-5, 0 at n2-9 and 3 at n2-13. Negative values draw nothing.
	 */
	private static void drawNumber(Graphics graphics, int n, int n2, int n3) {
		if (n < 0) {
			return;
		}
		// Zero needs its own glyph because the loop below would not run.
		if (n == 0) {
			Util.drawRegion(graphics, digitImage, 0, 0, 5, 7, n2 - 5, n3, 0);
			return;
		}
		while (n > 0) {
			Util.drawRegion(graphics, digitImage, 5 * (n % 10), 0, 5, 7, n2 - 5, n3, 0);
			n2 -= 4;
			n /= 10;
		}
	}

	/**
	 * Tells how far a maximum value is pushed right, 4 pixels per digit; negative input counts as
	 * 0.
	 */
	private static int digitCount(int n) {
		if (n < 0) {
			return 0;
		}
		if (n < 10) {
			return 1;
		}
		if (n < 100) {
			return 2;
		}
		if (n < 1000) {
			return 3;
		}
		if (n < 10000) {
			return 4;
		}
		if (n < 100000) {
			return 5;
		}
		return 1;
	}

	/**
	 * Prepares a battle by wrapping each help text to 11 cells wide, but only when its flag is
	 * set. It then clears the selection indices, offsetDy, actionCode and loadProgress.
	 */
	public final void reloadTexts() {
		if (BattleScreen.autoPlay) {
			this.messagesA = GameScene.wrapText(this.descLeTanCong, GameCanvas.cellWidth * 11, 0);
		}
		if (BattleScreen.flagBF) {
			this.commandTexts = GameScene.wrapText(this.descKyNang, GameCanvas.cellWidth * 11, 0);
		}
		if (BattleScreen.canMove) {
			this.messages = GameScene.wrapText(this.descPhapThuat, GameCanvas.cellWidth * 11, 0);
		}
		if (BattleScreen.flagC7) {
			this.commandKeys = GameScene.wrapText(this.descDaoCu, GameCanvas.cellWidth * 11, 0);
		}
		if (BattleScreen.attackHintPending) {
			this.menuLabels = GameScene.wrapText(this.descQuaiVatTanCong, GameCanvas.cellWidth * 11, 0);
		}
		BattleScreen.playerIndex = -1;
		this.actorIndex = -1;
		this.activeSlot = -1;
		BattleScreen.offsetDy = 0;
		BattleScreen.actionCode = 0;
		GameCanvas.loadProgress = 0;
		// When a selection exists, buffer is sized by getSelectedValue and each slot gets a random
		// element of positions.
		if (GameCanvas.selectedIndex >= 0) {
			GameCanvas.instance.buffer = new byte[GameCanvas.instance.getSelectedValue()];
			for (byte b = 0; b < GameCanvas.instance.buffer.length; b = (byte) (b + 1)) {
				GameCanvas.instance.buffer[b] = (byte) GameCanvas.instance.positions[Util.randomRange(0,
						(short) (GameCanvas.instance.positions.length - 1))];
			}
		}
	}

	/**
	 * Builds dropList from every unit's drop row: first the summed money, then the chanced items,
	 * with repeats merged.
	 */
	public final void rollDrops() {
		int n = 0;
		// For each unit, finds the last unitStats row sharing its column-0 key. If that row has no
		// drop table, the method returns early and leaves dropList as it was, so applyDrops sees
		// the older value.
		for (short n9 = 0; n9 < units.length; n9 = (short) (n9 + 1)) {
			int n2 = units[n9].unitId();
			short n3 = unitStats[n2][0];
			short n4 = 0;
			for (short n5 = 0; n5 < unitStats.length; n5 = (short) (n5 + 1)) {
				if (n3 == unitStats[n5][0]) {
					n4 = n5;
				}
			}
			if (unitStats[n4][14] == -1) {
				return;
			}
		}
		this.dropList = new short[1][2];
		for (short n9 = 0; n9 < units.length; n9 = (short) (n9 + 1)) {
			// Column 14 is 1-based, so subtracting 1 gives the dropTable row.
			int n2 = unitStats[units[n9].unitId()][14] - 1;
			short[] array = this.dropList[0];
			int n3 = 1;
			// Money adds up across units. Two units with ranges 10–20 and 5–5 yield 15–25.
			array[n3] += (short) Util.randomRange(
					dropTable[n2][1],
					dropTable[n2][2]);
		}
		for (short n9 = 0; n9 < units.length; n9 = (short) (n9 + 1)) {
			int n6 = unitStats[units[n9].unitId()][14] - 1;
			// Pairs start at column 3. A pair (42, 30) adds item 42 when the roll from
			// Util.random(100) is below 30.
			for (short n7 = 3; n7 < dropTable[n6].length; n7 = (short) (n7 + 2)) {
				if (dropTable[n6][n7] != -1
						&& dropTable[n6][n7 + 1] != -1
						&& Util.random(100) < dropTable[n6][n7 + 1]) {
					short n8 = dropTable[n6][n7];
					short n10 = 0;
					// add one of the item, appending a new row if it is not listed yet
					while (true) {
						if (n10 >= this.dropList.length) {
							short[] dropList = new short[] { n8, 1 };
							this.dropList = Util.appendRow(this.dropList,
									(short) this.dropList.length, dropList);
							break;
						}
						if (this.dropList[n10][0] == n8) {
							this.dropList[n10][1] += 1;
							break;
						}
						n10 = (short) (n10 + 1);
					}
				}
			}
		}
	}

	/**
	 * Pays out what rollDrops built, and does nothing when dropList is null. Money is clamped to
	 * the range 0 to maxMoney, and rows from index 1 with a positive count go to the inventory.
	 */
	public final void applyDrops() {
		if (this.dropList == null) {
			return;
		}
		int n = this.dropList[0][1];
		GameData.money += n;
		if (GameData.money > GameData.maxMoney) {
			GameData.money = GameData.maxMoney;
		}
		if (GameData.money < 0) {
			GameData.money = 0;
		}
		for (int n2 = 1; n2 < this.dropList.length; ++n2) {
			if (this.dropList[n2][1] > 0) {
				GameData.getInventory().addItem(this.dropList[n2][0], this.dropList[n2][1]);
			}
		}
	}

	/**
	 * Spreads amount a over b calls. Each call hands a/b to every party entry and monster, and the
	 * method returns true once offsetDy reaches b. With a=30 and b=10, each call passes 3, and the
	 * tenth call after a reset returns true. Integer division drops remainders, so a=25 and b=10
	 * delivers only 20, and b must not be 0.
	 */
	public static boolean advanceTick(int a, int b) {
		if (a > 0) {
			GameCanvas.loadProgress++;
		} else {
			GameCanvas.loadProgress--;
		}
		++offsetDy;
		// Only party sizes 1–3 and monster counts 1–4 are ticked; other sizes skip ticking.
		switch (GameCanvas.entries.length) {
		case 1: {
			GameCanvas.entries[0].tickDamage(a / b);
			break;
		}
		case 2: {
			GameCanvas.entries[0].tickDamage(a / b);
			GameCanvas.entries[1].tickDamage(a / b);
			break;
		}
		case 3: {
			GameCanvas.entries[0].tickDamage(a / b);
			GameCanvas.entries[1].tickDamage(a / b);
			GameCanvas.entries[2].tickDamage(a / b);
			break;
		}
		}
		switch (units.length) {
		case 1: {
			units[0].tick(a / b);
			break;
		}
		case 2: {
			units[0].tick(a / b);
			units[1].tick(a / b);
			break;
		}
		case 3: {
			units[2].tick(a / b);
			units[0].tick(a / b);
			units[1].tick(a / b);
			break;
		}
		case 4: {
			units[2].tick(a / b);
			units[0].tick(a / b);
			units[1].tick(a / b);
			units[3].tick(a / b);
			break;
		}
		}
		// offsetDy is clamped at b, so later calls keep returning true.
		if (offsetDy >= b) {
			offsetDy = b;
			return true;
		}
		return false;

	}

	/**
	 * Stores the command code, which getState reads back, and runs its side effects. Codes 2, 3,
	 * 14 and 29 rebase the turn order, and the effect codes reset one or more Effect objects.
	 */
	public static void setState(byte b) {
		BattleScreen.commandType = b;
		switch (b) {
		case 1: {
			BattleScreen.battleRunning = true;
			beginBattle();
			break;
		}
		case 2: {
			BattleScreen.battleRunning = false;
			// shift action points so that the first target starts at zero
			BattleScreen.baseX = currentTargets[0].actionPoint;
			for (short s = 0; s < currentTargets.length; s++) {
				if (currentTargets[s].state() != 13) {
					currentTargets[s].actionPoint -= baseX;
				}
			}
			// Remembers the actor's type and puts the command menu back at its first row.
			lastTarget = GameCanvas.entries[playerIndex].type;
			actionType = 0;
			battleMode = 0;
			cursorRow = 0;
			break;
		}
		case 6: {
			buffEffect.setState((byte) 0);
			break;
		}
		case 10: {
			attackEffect.setState((byte) 1);
			break;
		}
		case 14: {
			BattleScreen.baseX = currentTargets[0].actionPoint;
			for (short s = 0; s < currentTargets.length; s++) {
				currentTargets[s].actionPoint -= baseX;
			}
			lastTarget = GameCanvas.entries[playerIndex].type;
			// The actor moves back by 100 minus its agility, so faster members wait less. Agility
			// 30 adds 70. moveMinToFront then puts the next actor at index 0.
			GameCanvas.entries[playerIndex].actionPoint += 100 - GameCanvas.entries[playerIndex].getAgility();
			moveMinToFront(currentTargets);
			BattleScreen.animationTimer = 12;
			BattleScreen.cooldown = 12;
			BattleScreen.battleState = 1;
			break;
		}
		case 3: {
			BattleScreen.battleRunning = true;
			BattleScreen.baseX = currentTargets[0].actionPoint;
			for (short s = 0; s < currentTargets.length; s++) {
				currentTargets[s].actionPoint -= baseX;
			}
			lastTarget = units[targetIndex].type;
			// This is the same step for a monster, using getSpeed.
			units[targetIndex].actionPoint += 100 - units[targetIndex].getSpeed();
			moveMinToFront(currentTargets);
			BattleScreen.cooldown = 12;
			BattleScreen.animationTimer = 12;
			BattleScreen.battleState = 1;
			break;
		}
		case 29: {
			BattleScreen.baseX = currentTargets[0].actionPoint;
			for (short s = 0; s < currentTargets.length; s++) {
				currentTargets[s].actionPoint -= baseX;
			}
			lastTarget = GameCanvas.entries[playerIndex].type;
			GameCanvas.entries[playerIndex].actionPoint += 100 - GameCanvas.entries[playerIndex].getAgility();
			moveMinToFront(currentTargets);
			BattleScreen.animationTimer = 12;
			BattleScreen.cooldown = 12;
			BattleScreen.battleState = 1;
			break;
		}
		case 46: {
			bufferBD.setState((byte) 4);
			break;
		}
		case 64: {
			buffEffect.setState((byte) 0);
			break;
		}
		case 38: {
			buffEffect.setState((byte) 0);
			break;
		}
		case 39: {
			// Effects are reset only for indices below units.length. Codes 51 and 53 reset all
			// four slots, and code 43 resets them by party size.
			for (int i = 0; i < units.length; i++) {
				bufferArrayA3[i] = new Effect();
				bufferArrayDA[i] = new Effect();
			}
			break;
		}
		case 40: {
			for (int i = 0; i < units.length; i++) {
				bufferArrayDA[i] = new Effect();
			}
			break;
		}
		case 22: {
			buffEffect.setState((byte) 0);
			break;
		}
		case 36: {
			buffEffect.setState((byte) 0);
			break;
		}
		case 43: {
			for (int i = 0; i < GameCanvas.entries.length; i++) {
				bufferArrayDA[i] = new Effect();
			}
			break;
		}
		case 44: {
			buffEffect.setState((byte) 0);
			break;
		}
		case 60: {
			for (int i = 0; i < units.length; i++) {
				bufferArrayA3[i] = new Effect();
				bufferArrayDA[i] = new Effect();
			}
			break;
		}
		case 59: {
			for (int i = 0; i < units.length; i++) {
				bufferArrayA3[i] = new Effect();
				bufferArrayDA[i] = new Effect();
				if (BattleScreen.commandType == 59) {
					bufferArrayG[i] = new Effect();
				}
			}
			break;
		}
		case 56: {
			for (int i = 0; i < units.length; i++) {
				bufferArrayA3[i] = new Effect();
				bufferArrayDA[i] = new Effect();
			}
			break;
		}
		case 51: {
			for (int i = 0; i < bufferArrayDA.length; i++) {
				bufferArrayDA[i] = new Effect();
				bufferArrayA3[i] = new Effect();
			}
			break;
		}
		case 65: {
			for (int i = 0; i < units.length; i++) {
				bufferArrayA3[i] = new Effect();
				bufferArrayDA[i] = new Effect();
			}
			break;
		}
		case 53: {
			for (int i = 0; i < bufferArrayDA.length; i++) {
				bufferArrayDA[i] = new Effect();
				bufferArrayA3[i] = new Effect();
			}
			break;
		}
		}
	}

	/**
	 * Draws each line lineHeight apart, in the same color as the panel background. Anchor 17 is
	 * HCENTER|TOP, so n2 is the center x.
	 */
	private static void drawLines(Graphics graphics, String[] array, int n2,
			int n3) {
		graphics.setColor(0xffdb8c);
		int n4 = 0;
		while (n4 < array.length) {
			graphics.drawString(array[n4], n2, n3 + n4 * GameCanvas.lineHeight, 17);
			++n4;
		}
	}

	public static byte getState() {
		return BattleScreen.commandType;
	}

}
