/*
 * Draws one frame of a turn-based battle view onto an MIDP Graphics context. renderScene paints
 * the background and party list, then picks a drawing recipe by getState(), and always finishes
 * with the status panel and bottom bar. Each recipe layers far units, near units and Game.entries
 * in its own order, then adds effect overlays chosen by effectType, phase and the hint flags. The
 * static units array, the shared Effect objects and the index fields (actorIndex, targetIndex,
 * playerIndex, activeSlot) must be set before a frame is drawn. Drawing is not side-effect free:
 * it writes activeIndex, anchorX/anchorY, comboFlag, animFrame and the dialog timer, and it can
 * call advanceStage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the battle drawing state. Most fields are read-only during a frame and written by the code
 * that advances the battle, so a frame always shows whatever values were last stored.
 */
public final class BattleScreen {
	private static Image bossImage = null;
	private static Image charImage = null;
	public static Image cursorImage2 = null;
	private static Image effectImage2 = null;
	public static Image digitsImage = null;
	/**
	 * Battle units drawn in two depth passes. actorIndex and targetIndex index this array, and
	 * several recipes also index per-unit effect arrays by the same position.
	 */
	public static BattleUnit[] units;
	private short caseStep = 0;
	/**
	 * When true, the actor panel (and, in states 5, 17 and 18, the actor icon) is left out of the
	 * frame.
	 */
	private boolean busy = false;
	/**
	 * Shared single effects: each recipe draws at most one of them per effectType, at the position
	 * that recipe computes.
	 */
	private static Effect attackEffect = new Effect();
	private static Effect skillEffect = new Effect();
	private static Effect highlightEffect = new Effect();
	private static Effect slideEffect = new Effect();
	private static Effect buffEffect = new Effect();
	private static Effect actionEffect = new Effect();
	/**
	 * Indexed by unit position in states 39, 51, 56, 59, 60 and 65, so units.length may not exceed
	 * 4 there. The array starts with null slots, which must be filled before those states draw a
	 * kind-7 unit.
	 */
	private static Effect[] unitShieldEffects = new Effect[4];
	/**
	 * Paired index for index with areaPositions. States 49 and 60 draw entries 0 through areaIndex
	 * inclusive, so areaIndex must stay between 0 and 4.
	 */
	private static Effect[] areaEffects = new Effect[5];
	/**
	 * Indexed by unit position in states 40 and 51 and by entry position in states 43 and 53, so
	 * both arrays must fit within these 4 slots in those states.
	 */
	private static Effect[] targetEffects = new Effect[4];
	private static Effect trailEffect = new Effect();
	/**
	 * Per-unit hit overlays, drawn on alive units in state 59 when effectType is 4.
	 */
	private static Effect[] hitEffects = new Effect[4];
	/**
	 * Free screen point for the action effect, used by states 39, 59, 63 (lifted 10 px) and 65.
	 */
	private int targetX = 0;
	private int targetY = 0;
	/**
	 * Together with phase 3, shows the hintLines popup in states 6 and 9.
	 */
	public static boolean autoPlay = true;
	/**
	 * While true, state 31 shows the commandTexts popup in place of the state panel.
	 */
	public static boolean skillHintPending = true;
	/**
	 * Together with phase 2, shows the messages popup in state 46.
	 */
	public static boolean canMove = true;
	/**
	 * While true, state 32 shows the commandKeys popup in place of the item panel.
	 */
	public static boolean itemHintPending = true;
	/**
	 * Together with phase 1, lets state 7 show the menuLabels popup.
	 */
	public static boolean attackHintPending = true;
	/**
	 * Counts frames while a hint popup is showing. State 7 compares it before incrementing it, so
	 * when the count starts at 0 the popup is first tried on the seventh qualifying frame.
	 */
	private short animFrame = 0;
	public static boolean comboFlag = false;
	/**
	 * Written by renderScene itself: -1 in state 1, activeSlot in state 7, and playerIndex in most
	 * action states. The short index is cast to byte.
	 */
	private byte activeIndex = 0;
	/**
	 * Hint texts for the popups. Each array's length sets the popup height, lineHeight * length +
	 * 12.
	 */
	private String[] hintLines = null;
	private String[] menuLabels = null;
	private String[] messages = null;
	private String[] commandKeys = null;
	private String[] commandTexts = null;
	/**
	 * Sub-step of the current state, tested by the recipes: 1 in state 7, 2 in states 46 and 50, 3
	 * in states 6 and 9, and 7 in state 37.
	 */
	public static int phase = 0;
	/**
	 * Index into Game.entries for the entry acting on the other side; states 7, 40, 41, 42, 47,
	 * 52, 55 and 62 read its position.
	 */
	private short activeSlot = -1;
	/**
	 * Index into units. It starts at -1, and only state 40 checks for -1 before reading it.
	 */
	private short actorIndex = -1;
	/**
	 * Index into Game.entries for the player's entry, which anchors most trail and action effects.
	 */
	private static short playerIndex = -1;
	private static short targetIndex = -1;
	/**
	 * Selects which overlay a recipe adds. The same value means a different effect in different
	 * states, so it has to be read together with getState().
	 */
	private byte effectType = -1;
	/**
	 * Read against the player entry's direction in states 6, 9 and 36 to decide whether the shield
	 * effect is shown at the cursor.
	 */
	private int gridIndex = -1;
	private int counter = 0;
	private static int animationTimer = 0;
	private int currentIndex = 0;
	/**
	 * When it equals 1, states 30 and 31 show a short notice popup. The drawing code itself puts
	 * it back to 0 once dialogTimer runs out.
	 */
	private static int dialogState = 0;
	private int dialogTimer = 0;
	/**
	 * The value 3100 makes state 55 draw the action effect mirrored.
	 */
	private short skillId = 0;
	/**
	 * Adds the highlight effect over the player entry in states 10, 50, 51 and 56.
	 */
	private boolean confirmFlag = false;
	private boolean active = true;
	/**
	 * Passed to drawSkillPanel in state 30; battleMode plays the same role in state 31.
	 */
	public static byte actionType = 0;
	public static byte battleMode = 0;
	/**
	 * Read in state 62 to decide comboFlag.
	 */
	public short characterIndex = -1;
	/**
	 * Recomputed from the actor's position on every state 10 frame, just before attackEffect is
	 * drawn there.
	 */
	private int anchorX = 0;
	private int anchorY = 0;
	private short slideX = 0;
	private short slideY = 0;
	/**
	 * Screen point where the shield effect is drawn in states 6, 9, 10, 36 and 49.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	private byte areaIndex = 0;
	/**
	 * Per-unit-id stat rows. States 53, 55 and 57 test column 22 of the target's row.
	 */
	public static short[][] unitStats;
	/**
	 * Passed to drawActionMenu in states 2 and 61. It starts at 90.
	 */
	private static int menuAngle = 90;
	/**
	 * Added to the y of slot 0 rows in state 58. With screenHeight 320, the level row lands at 320
	 * - 278 + 85 = 127 plus this offset.
	 */
	int rewardOffsetY = -300;
	/**
	 * Rows are picked by Game.order values, so those values must be below 3. Columns 1 to 4 are
	 * read depending on the entry's slot.
	 */
	private int[][] levelValues = new int[3][6];
	private static Image iconImage = null;
	private int[][] areaPositions = new int[5][2];
	/**
	 * When set, the skill-activation hint is drawn over the scene in the states that check it.
	 */
	private boolean areaFlag = false;

	/**
	 * Draws one frame. Background and party list come first and the status panel and bottom bar
	 * come last, so state content sits between them. Shadows and bodies of the entries are drawn
	 * over everything when Game.inputLock is below 6. Any RuntimeException ends the frame early
	 * and is only printed.
	 */
	public final void renderScene(Graphics graphics) {
		try {
			drawFrame(graphics, Game.backgroundImage2, Game.backgroundImage3);
			drawPartyList(graphics);
			// Grouped labels share one recipe. Some recipes call getState() again to tell their
			// members apart.
			switch (getState()) {
			case 0: // '\0'
			case 3: // '\003'
			case 21: // '\025'
			case 22: // '\026'
			case 27: // '\033'
			case 29: // '\035'
				// units farther back (depth above 30) are drawn before the nearer ones
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				// The continue leaves out depth 30 and above, so this pass draws only the
				// depth-below-30 units, over the far ones.
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				// Entries are drawn after both unit passes, so they cover any unit they overlap.
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 1: // '\001'
				// In this state no one is marked active.
				activeIndex = -1;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 2: // '\002'
			case 61: // '='
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// The action menu is anchored 102 px above the bottom edge, so with screenHeight
				// 320 it starts at y 218.
				drawActionMenu(graphics, 70, Game.screenHeight - 102, 6, menuAngle);
				break;

			case 4: // '\004'
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// The actor icon sits 10 px left of and 70 px above the player entry. actorIndex
				// must be valid for the panel on the next line.
				drawActorIcon(graphics, Game.entries[playerIndex].x - 10, Game.entries[playerIndex].y - 70);
				drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(), units[actorIndex].mp);
				break;

			case 5: // '\005'
			case 17: // '\021'
			case 18: // '\022'
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// While busy, both the icon and the panel are held back, but the units and entries
				// still draw.
				if (!busy) {
					drawActorIcon(graphics, Game.entries[playerIndex].x - 10, Game.entries[playerIndex].y - 70);

					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(), units[actorIndex].mp);
				}
				break;

			case 6: // '\006'
			case 9: // '\t'
				// State 9 shares this recipe but keeps whatever activeIndex the previous frame
				// left.
				if (getState() == 6) {
					activeIndex = (byte) playerIndex;
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				// Facing 1 shows the shield only for grid 4–7 or 11–13, so grid 9 gets none.
				// Facing 0 covers grid 1–8. Any other facing shows it only for a kind-7 actor.
				if (Game.entries[playerIndex].direction == 1) {
					if (gridIndex >= 4 && gridIndex <= 7 || gridIndex >= 11 && gridIndex <= 13) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
					}
				} else if (Game.entries[playerIndex].direction == 0) {
					if (gridIndex >= 1 && gridIndex <= 4 || gridIndex >= 5 && gridIndex <= 8) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
					}
				} else if (units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
				}
				// Entries are drawn after the shield, so the shield stays underneath them.
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (!busy) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				// Only state 6 adds the optional highlight and the status icons above the actor.
				if (getState() == 6) {
					if (Constants.showBubble) {
						highlightEffect.drawAnimated(graphics, Game.dungeonImages, Game.dungeonSheet,
								units[actorIndex].x + 17, units[actorIndex].y - 50);
					}
					drawStatusEffects(graphics, units[actorIndex].x, units[actorIndex].y - 60);
				}
				// Example: 3 hint lines at lineHeight 16 give a popup 60 px high, starting a
				// quarter of the way down the screen. The text is drawn only once animatePopup
				// reports the popup open.
				if (phase == 3 && autoPlay) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * hintLines.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, hintLines, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
					}
				}
				break;

			case 7: // '\007'
				// Here the active marker follows the opposing entry in activeSlot, not the player.
				activeIndex = (byte) activeSlot;
				for (int i = 0; i < units.length; i++) {
					// The target is left out of the far pass and drawn on its own. On layer 0 it
					// goes under the near units; on layer 1 it goes after them, so it covers them.
					if (units[i].depth > 30 && i != targetIndex && units[i].layer == 0) {
						units[i].draw(graphics);
					}
				}

				if (units[targetIndex].depth > 30 && units[targetIndex].layer == 0) {
					units[targetIndex].draw(graphics);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[targetIndex].depth > 30 && units[targetIndex].layer == 1) {
					units[targetIndex].draw(graphics);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (Constants.showAura) {
					highlightEffect.drawAnimated(graphics, Game.dungeonImages, Game.dungeonSheet,
							Game.entries[activeSlot].x - 3, Game.entries[activeSlot].y - 60);
				}
				drawStatusEffects(graphics, Game.entries[activeSlot].x - 20, Game.entries[activeSlot].y - 70);
				// The && chain short-circuits, so animFrame only advances while phase is 1 and the
				// hint is pending. A hidden, stunned or silenced active entry stops the popup.
				if (phase == 1 && attackHintPending && animFrame++ > 5 && !Game.entries[activeSlot].hidden
						&& !Game.entries[activeSlot].stunned && !Game.entries[activeSlot].silenced
						&& animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
								(Game.lineHeight * menuLabels.length) + 12, true, false)) {
					graphics.setColor(245, 213, 169);

					drawLines(graphics, menuLabels, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
				}
				break;

			case 8: // '\b'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 10: // '\n'
				// The anchor sits 8 px below the actor and is refreshed every frame, so the attack
				// effect follows a moving actor.
				anchorX = units[actorIndex].x;
				anchorY = units[actorIndex].y + 8;

				// Unlike most recipes, the actor panel is drawn before the units here, so units
				// overlapping it paint over it.
				drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(), units[actorIndex].mp);
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				// The attack effect goes into the same depth band as the actor: after the far pass
				// for a far actor, or after the near pass for a near one (next check).
				if (units[actorIndex].depth > 30 && effectType == 1) {
					attackEffect.drawAnimated(graphics, Game.armorImages, Game.armorSheet, anchorX, anchorY);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[actorIndex].depth < 30 && effectType == 1) {
					attackEffect.drawAnimated(graphics, Game.armorImages, Game.armorSheet, anchorX, anchorY);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
				}
				if (confirmFlag) {
					highlightEffect.drawAnimated(graphics, Game.dungeonImages, Game.dungeonSheet,
							Game.entries[playerIndex].x - 3, Game.entries[playerIndex].y - 60);
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				// The selector and status icons come last, so nothing in this state covers them.
				drawSelector(graphics);
				drawStatusEffects(graphics, Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 70);
				break;

			case 12: // '\f'
			case 34: // '"'
				// In these states entries are drawn first and the units cover them, with the skill
				// title on top.
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				drawSkillTitle(graphics);
				break;

			case 13: // '\r'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 14: // '\016'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 15: // '\017'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 16: // '\020'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				break;

			case 30: // '\036'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				// Draws the skill panel from bossImage and the skill table for the player entry.
				// actionType selects the row.
				drawSkillPanel(graphics, bossImage, TextTable.skillIconWidth, TextTable.skillData,
						Game.entries[playerIndex].unitData, actionType, 2, (byte) 4, 12, true);

				// The notice is a 90×25 popup centred on the screen. Its text uses anchor 17,
				// which is HCENTER|TOP in MIDP Graphics.
				if (dialogState == 1) {
					if (animatePopup(graphics, (Game.screenWidth >> 1) - 45, (Game.screenHeight >> 1) - 18, 90, 25,
							false, false)) {
						graphics.setColor(245, 213, 169);
						graphics.drawString("Th\u1EA7n ch\u01B0a \u0111\u1EE7! !", Game.screenWidth >> 1,
								(Game.screenHeight >> 1) - 10, 17);
					}
					// The timer is compared before it is incremented, so from 0 the notice closes
					// on the twelfth frame. resetPopup then prepares the next popup.
					if (dialogTimer++ > 10) {
						resetPopup();
						dialogState = 0;
						dialogTimer = 0;
					}
				}
				break;

			case 31: // '\037'
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (skillHintPending) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * commandTexts.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, commandTexts, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
					}
				} else {
					// With the hint gone, the state panel is drawn from charImage and stateData,
					// with battleMode selecting the row.
					drawSkillPanel(graphics, charImage, TextTable.stateIconWidth, TextTable.stateData,
							Game.entries[playerIndex].unitDataAlt, battleMode, 3, (byte) 3, 0, false);
				}
				if (dialogState == 1) {
					if (animatePopup(graphics, (Game.screenWidth >> 1) - 45, (Game.screenHeight >> 1) - 18, 90, 25,
							false, false)) {
						graphics.setColor(245, 213, 169);
						// Command type 2110 selects the first message string; every other command
						// gets the second.
						if (getCommandType() == 2110) {
							graphics.drawString("Ti\u1EC1n v\u00E0ng ch\u01B0a \u0111\u1EE7", Game.screenWidth >> 1,
									(Game.screenHeight >> 1) - 10, 17);
						} else {
							graphics.drawString("Kh\u00ED ch\u01B0a \u0111\u1EE7! !", Game.screenWidth >> 1,
									(Game.screenHeight >> 1) - 10, 17);
						}
					}
					if (dialogTimer++ > 10) {
						resetPopup();
						dialogState = 0;
						dialogTimer = 0;
					}
				}
				break;

			case 32: // ' '
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (itemHintPending) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * commandKeys.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, commandKeys, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
					}
				} else {
					// With the hint dismissed, the item panel replaces the popup.
					drawItemPanel(graphics);
				}
				break;

			case 33: // '!'
			case 45: // '-'
			case 66: // 'B'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// effectType 0 puts the trail on the player entry. effectType 1 puts the action
				// effect 5 px right of it and 1 px up.
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x + 5, Game.entries[playerIndex].y - 1);
				}
				break;

			case 36: // '$'
				if (getState() == 6) {
					activeIndex = (byte) playerIndex;
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (Game.entries[playerIndex].direction == 1) {
					if (gridIndex >= 4 && gridIndex <= 7 || gridIndex >= 11 && gridIndex <= 13) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
					}
				} else if (Game.entries[playerIndex].direction == 0) {
					if (gridIndex >= 1 && gridIndex <= 4 || gridIndex >= 5 && gridIndex <= 8) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
					}
				} else if (units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (!busy) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				break;

			case 37: // '%'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (!busy) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				if (phase == 7) {
					drawItemReward(graphics);
				}
				break;

			case 38: // '&'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].getKind() == 7 && getState() == 38) {
							buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[i].x - 5,
									units[i].y - 10);
						}
					}
				}

				// The action effect's position depends on the command type: 2001 uses an offset
				// from the actor, 2100 the player entry, 2200 the actor lowered 5 px. Other
				// commands draw no action effect.
				if (units[actorIndex].depth > 30 && effectType == 1) {
					switch (getCommandType()) {
					case 2001:
						actionEffect.draw(graphics, units[actorIndex].x + 30, units[actorIndex].y + 10);
						break;

					case 2100:
						actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
						break;

					case 2200:
						actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 5);
						break;
					}
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getKind() == 7 && getState() == 38) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[i].x - 5,
								units[i].y - 10);
					}
				}

				if (units[actorIndex].depth < 30 && effectType == 1) {
					switch (getCommandType()) {
					case 2001:
						actionEffect.draw(graphics, units[actorIndex].x + 10, units[actorIndex].y);
						break;

					case 2100:
						actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
						break;

					case 2200:
						actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 5);
						break;
					}
				}
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				break;

			case 39: // '\''
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].getKind() == 7) {
							// Each unit has its own shield effect here, unlike states 38, 44 and
							// 63, which draw the one shared buffEffect for every kind-7 unit.
							unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
									units[i].x - 5, units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getKind() == 7) {
						unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
								units[i].x - 5, units[i].y - 10);
					}
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x + 10, Game.entries[playerIndex].y - 20);
				}
				if (effectType == 2) {
					actionEffect.draw(graphics, targetX, targetY);
				}
				if (effectType == 3) {
					// This uses units[0], so at least one unit must exist when effectType is 3.
					actionEffect.draw(graphics, units[0].x, units[0].y + 20);
				}
				break;

			case 40: // '('
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// This is the only recipe that checks actorIndex for -1 before drawing the panel.
				if (!busy && actorIndex != -1) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				// Commands 2020, 2120 and 2121 play the action effect on the opposing entry. 2202
				// plays it on the actor. 2211, 2210 and 2111 put a target effect on every alive
				// unit.
				if ((getCommandType() == 2020 || getCommandType() == 2120 || getCommandType() == 2121)
						&& effectType == 1) {
					actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y + 5);
				}
				if (getCommandType() == 2202 && effectType == 1) {
					actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 5);
				}
				if ((getCommandType() == 2211 || getCommandType() == 2210 || getCommandType() == 2111)
						&& effectType == 1) {
					for (int i = 0; i < units.length; i++) {
						if (units[i].alive) {
							targetEffects[i].draw(graphics, units[i].x, units[i].y + 5);
						}
					}

				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 41: // ')'
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (!busy) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					// When getSlotAbsValue() is 4, the effect is raised 20 px above the opposing
					// entry.
					if (getSlotAbsValue() == 4) {
						actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y - 20);
					} else {
						actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y);
					}
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 42: // '*'
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y);
				}
				if (!busy) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				if (areaFlag && getState() == 42) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 43: // '+'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
					// Target effects follow entries here, and only entries with hp above 0 get
					// one.
					if (effectType == 1 && Game.entries[i].hp > 0) {
						targetEffects[i].draw(graphics, Game.entries[i].x, Game.entries[i].y - 10);
					}
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 44: // ','
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].getKind() == 7) {
							buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[i].x - 5,
									units[i].y - 10);
						}
					}
				}

				if (units[actorIndex].depth > 30 && effectType == 1) {
					actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 10);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getKind() == 7) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[i].x - 5,
								units[i].y - 10);
					}
				}

				if (units[actorIndex].depth < 30 && effectType == 1) {
					actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 10);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 2) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				break;

			case 46: // '.'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// The slide effect uses the aux images with the rock sheet and is placed at
				// slideX/slideY.
				if (effectType == 0) {
					slideEffect.drawAnimated(graphics, Game.auxImages, Game.rockSheet, slideX, slideY);
				}
				if (phase == 2 && canMove) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * messages.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, messages, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
					}
				}
				break;

			case 47: // '/'
			case 48: // '0'
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					// For state 48 this break leaves the whole switch, so state 48 shows the
					// effect on the actor and state 47 shows it on the opposing entry.
					if (getState() == 48) {
						actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 5);
						break;
					}
					actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y + 5);
				}
				break;

			case 49: // '1'
			case 60: // '<'
				// Only state 49 draws the actor panel, and it does so before the units. Only state
				// 60 adds shields for alive kind-7 units.
				if (getState() == 49) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (getState() == 60 && units[i].alive && units[i].getKind() == 7) {
							unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
									units[i].x - 5, units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (getState() == 60 && units[i].alive && units[i].getKind() == 7) {
						unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
								units[i].x - 5, units[i].y - 10);
					}
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				// Draws area effects 0 through areaIndex inclusive; areaIndex 2 draws three of
				// them, each at its own areaPositions pair.
				for (int i = 0; i <= areaIndex; i++) {
					if (effectType == 0) {
						areaEffects[i].drawAnimated(graphics, Game.newIcons, Game.hudFont, areaPositions[i][0],
								areaPositions[i][1]);
					}
				}

				if (effectType == 1) {
					// The action effect here is drawn at the fixed point (160, 130), not near any
					// unit.
					actionEffect.draw(graphics, 160, 130);
				}
				if (getState() == 49 && units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, cursorX, cursorY);
				}
				drawSelector(graphics);
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 50: // '2'
				drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(), units[actorIndex].mp);
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				// effectType 2 puts skillEffect in the actor's depth band. effectType 1 draws it
				// animated from the bullet sheet over the player entry.
				if (units[actorIndex].depth > 30 && effectType == 2) {
					skillEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 5);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[actorIndex].depth < 30 && effectType == 2) {
					skillEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y + 5);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 1) {
					skillEffect.drawAnimated(graphics, Game.bulletImages, Game.bulletSheet,
							Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 55);
				}
				if (units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[actorIndex].x - 5,
							units[actorIndex].y - 10);
				}
				if (confirmFlag) {
					// The x is the player entry's x plus 12, and the y is 68 px above the entry.
					highlightEffect.drawAnimated(graphics, Game.dungeonImages, Game.dungeonSheet,
							(Game.entries[playerIndex].x + 27) - 15, Game.entries[playerIndex].y - 68);
				}
				// Here the selector is shown only in phase 2.
				if (phase == 2) {
					drawSelector(graphics);
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 51: // '3'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].alive) {
							if (units[i].getKind() == 7) {
								unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
										units[i].x - 5, units[i].y - 10);
							}
							// With effectType 0, every alive unit gets its target effect 8 px
							// below its position, drawn right after the unit.
							if (effectType == 0) {
								targetEffects[i].draw(graphics, units[i].x, units[i].y + 8);
							}
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].alive) {
						if (units[i].getKind() == 7) {
							unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
									units[i].x - 5, units[i].y - 10);
						}
						if (effectType == 0) {
							targetEffects[i].draw(graphics, units[i].x, units[i].y + 8);
						}
					}
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (confirmFlag) {
					highlightEffect.draw(graphics, Game.entries[playerIndex].x - 3, Game.entries[playerIndex].y - 60);
					// Copies the rightmost third of cursorImage2: for a 60 px wide image, the
					// source x is 40 and the width is 20.
					drawImageClipped(graphics, cursorImage2, Game.entries[playerIndex].x - 20,
							Game.entries[playerIndex].y - 70, (cursorImage2.getWidth() - (cursorImage2.getWidth() / 3)),
							0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				drawSelector(graphics);
				drawStatusEffects(graphics, Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 70);
				break;

			case 52: // '4'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, units[targetIndex].x, units[targetIndex].y);
				}
				// Target actions 36 to 38 add Game.drawHuoyanAnimation at the target.
				if (units[targetIndex].actionId >= 36 && units[targetIndex].actionId <= 38) {
					Game.drawHuoyanAnimation(graphics, units[targetIndex].x, units[targetIndex].y);
				}
				if (effectType == 1) {
					attackEffect.drawAnimated(graphics, Game.armorImages, Game.armorSheet, Game.entries[activeSlot].x,
							Game.entries[activeSlot].y + 10);
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				drawSkillTitle(graphics);
				break;

			case 53: // '5'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
					// Entries of kind 13 get no target effect.
					if (effectType == 1 && Game.entries[i].getKind() != 13) {
						targetEffects[i].drawAnimated(graphics, Game.armorImages, Game.armorSheet, Game.entries[i].x,
								Game.entries[i].y + 10);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				// The trail is drawn on the target only when column 22 of its stat row is 0.
				if (unitStats[units[targetIndex].getUnitId()][22] == 0 && effectType == 0) {
					trailEffect.draw(graphics, units[targetIndex].x, units[targetIndex].y);
				}
				drawSkillTitle(graphics);
				break;

			case 54: // '6'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, units[targetIndex].x, units[targetIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, units[targetIndex].x, units[targetIndex].y - 5);
				}
				drawSkillTitle(graphics);
				break;

			case 55: // '7'
			case 57: // '9'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (effectType == 1) {
					// State 57 puts the effect at one of two fixed points chosen by column 22 of
					// the target's stat row; state 55 puts it on the opposing entry.
					if (getState() == 57) {
						if (unitStats[units[targetIndex].getUnitId()][22] == 0) {
							actionEffect.draw(graphics, 260, 110);
						} else {
							actionEffect.draw(graphics, 250, 150);
						}
					} else {
						if (skillId != 3100) {
							actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y + 5);
						} else {
							// Skill 3100 mirrors the effect horizontally with drawWithFlip(true,
							// false).
							actionEffect.drawWithFlip(graphics, Game.entries[activeSlot].x,
									Game.entries[activeSlot].y + 5, true, false);
						}
					}
				}
				if (unitStats[units[targetIndex].getUnitId()][22] == 0 && effectType == 0) {
					trailEffect.draw(graphics, units[targetIndex].x, units[targetIndex].y);
				}
				if (units[targetIndex].actionId >= 36 && units[targetIndex].actionId <= 38) {
					Game.drawHuoyanAnimation(graphics, units[targetIndex].x, units[targetIndex].y);
				}
				drawSkillTitle(graphics);

				if (getState() == 55) {
				}
				break;

			case 56: // '8'
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].alive) {
							if (units[i].getKind() == 7) {
								unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
										units[i].x - 5, units[i].y - 10);
							}
							if (effectType == 3) {
								unitShieldEffects[i].draw(graphics, units[i].x, units[i].y + 10);
							}
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].alive) {
						if (units[i].getKind() == 7) {
							unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
									units[i].x - 5, units[i].y - 10);
						}
						if (effectType == 3) {
							unitShieldEffects[i].draw(graphics, units[i].x, units[i].y + 10);
						}
					}
				}

				if (effectType == 2) {
					skillEffect.draw(graphics, 160, 130);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 1) {
					skillEffect.drawAnimated(graphics, Game.bulletImages, Game.bulletSheet,
							Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 55);
				}
				if (confirmFlag) {
					highlightEffect.drawAnimated(graphics, Game.dungeonImages, Game.dungeonSheet,
							(Game.entries[playerIndex].x + 27) - 15, Game.entries[playerIndex].y - 68);
				}
				drawSelector(graphics);
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 58: // ':'
				// Column width for the result rows. With screenWidth 244 it is 10 + 240 / 3 = 90.
				int columnWidth = 10 + ((Game.screenWidth - 4) / 3);
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				drawSkillBars(graphics, 50);
				for (int i = 0; i < Game.entries.length; i++) {
					// i is the column and Game.order[i] picks the entry drawn there, so Game.order
					// needs at least entries.length items. Dead, ungrouped, frozen or invisible
					// entries leave their column empty.
					if (Game.entries[Game.order[i]].hp <= 0 || Game.entries[Game.order[i]].groupId == -1
							|| Game.entries[Game.order[i]].frozen || !Game.entries[Game.order[i]].visible) {
						continue;
					}
					if (Game.entries[Game.order[i]].slot == 0) {
						// The level digits move right 5 px per digit of the entry's level: level
						// 12 adds 10 px.
						Util.drawImage(graphics, digitsImage, levelValues[Game.order[i]][2],
								50 + (columnWidth * i) + (GameMenu.digitCount(Game.entries[Game.order[i]].getLevel()) * 5),
								(Game.screenHeight - 278 + 85) + rewardOffsetY);

						Game.entries[Game.order[i]].badge.draw(graphics,
								60 + (columnWidth * i)
										+ (GameMenu.digitCount(Game.entries[Game.order[i]].getLevel()) * 5),
								(Game.screenHeight - 275 + 85) + rewardOffsetY);

						// Head and status effects use (screenWidth - 4) / 3 per column without the
						// extra 10, so they line up slightly differently from the digit rows.
						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.caveImages, Game.caveSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.caveImages,
								Game.caveSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
					// Slots 1 and 2 use fixed y rows (67 and 82) and levelValues columns 3 and 4.
					if (Game.entries[Game.order[i]].slot == 1) {
						Util.drawImage(graphics, digitsImage, levelValues[Game.order[i]][3], 32 + (columnWidth * i), 67);

						Game.entries[Game.order[i]].badge.draw(graphics, 42 + (columnWidth * i), 72);

						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.caveImages, Game.caveSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.caveImages,
								Game.caveSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
					if (Game.entries[Game.order[i]].slot == 2) {
						Util.drawImage(graphics, digitsImage, levelValues[Game.order[i]][4], 29 + (columnWidth * i), 82);

						Game.entries[Game.order[i]].badge.draw(graphics, 39 + (columnWidth * i), 87);

						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.caveImages, Game.caveSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.caveImages,
								Game.caveSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
					if (Game.entries[Game.order[i]].slot == 3) {
						// Slot 3 shifts by the digit count of the value it prints, not of the
						// entry's level.
						Util.drawImage(graphics, digitsImage, levelValues[Game.order[i]][1],
								50 + (columnWidth * i) + (GameMenu.digitCount(levelValues[Game.order[i]][1]) * 5),
								(Game.screenHeight - 116) + 30);

						Game.entries[Game.order[i]].badge.draw(graphics, 70 + (columnWidth * i),
								(Game.screenHeight - 106 + 30));

						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.caveImages, Game.caveSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.caveImages,
								Game.caveSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
				}

				// When the input lock reaches 8, drawing this state also advances the stage.
				if (Game.inputLock == 8) {
					advanceStage();
				}
				break;

			case 59: // ';'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].alive) {
							if (units[i].getKind() == 7) {
								unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
										units[i].x - 5, units[i].y - 10);
							}
							// effectType 4 puts each alive unit's own hit effect at that unit's
							// position.
							if (effectType == 4) {
								hitEffects[i].draw(graphics, units[i].x, units[i].y);
							}
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].alive) {
						if (units[i].getKind() == 7) {
							unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
									units[i].x - 5, units[i].y - 10);
						}
						if (effectType == 4) {
							hitEffects[i].draw(graphics, units[i].x, units[i].y);
						}
					}
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x + 40, Game.entries[playerIndex].y + 30);
				}
				if (effectType == 2) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y - 10);
				}
				if (effectType == 3) {
					actionEffect.draw(graphics, targetX, targetY);
				}
				break;

			case 62: // '>'
				// characterIndex is read once into a local, so every iteration below sees the same
				// value.
				short selectedId = characterIndex;
				activeIndex = (byte) playerIndex;
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
					// comboFlag is rewritten on every loop pass, so it ends up true only for the
					// three listed ids and false otherwise. With no entries it is left unchanged.
					if (selectedId == 0x183c || selectedId == 0x183d || selectedId == 6206) {
						comboFlag = true;

					} else if (selectedId == 6207 || selectedId == 0x1840) {

						comboFlag = false;
					} else {
						comboFlag = false;
					}
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[activeSlot].x, Game.entries[activeSlot].y);
				}
				if (!busy) {
					drawActorPanel(graphics, units[actorIndex].hp, units[actorIndex].getMaxHp(),
							units[actorIndex].mp);
				}
				if (areaFlag && getState() == 42) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 63: // '?'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].getKind() == 7) {
							buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[i].x - 5,
									units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getKind() == 7) {
						buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[i].x - 5,
								units[i].y - 10);
					}
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x - 10, Game.entries[playerIndex].y - 20);
				}
				if (effectType == 2) {
					actionEffect.draw(graphics, targetX, targetY);
				}
				if (effectType == 3) {
					actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y);
				}
				break;

			case 64: // '@'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				// The shield is drawn only on the actor, in its own depth band, so it lands
				// between the same units as the actor.
				if (units[actorIndex].depth > 30 && units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[actorIndex].x - 5,
							units[actorIndex].y - 10);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[actorIndex].depth < 30 && units[actorIndex].getKind() == 7) {
					buffEffect.drawAnimated(graphics, Game.shieldImages, Game.shieldSheet, units[actorIndex].x - 5,
							units[actorIndex].y - 10);
				}
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x + 40, Game.entries[playerIndex].y + 30);
				}
				if (effectType == 2) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y - 10);
				}
				if (effectType == 3) {
					actionEffect.draw(graphics, targetX, targetY - 10);
				}
				if (effectType == 4) {
					actionEffect.draw(graphics, units[actorIndex].x, units[actorIndex].y);
				}
				break;

			case 65: // 'A'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].alive && units[i].getKind() == 7) {
							unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
									units[i].x - 5, units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].alive && units[i].getKind() == 7) {
						unitShieldEffects[i].drawAnimated(graphics, Game.shieldImages, Game.shieldSheet,
								units[i].x - 5, units[i].y - 10);
					}
				}

				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x - 10, Game.entries[playerIndex].y - 10);
				}
				if (effectType == 2) {
					actionEffect.draw(graphics, Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 10);
				}
				if (effectType == 3) {
					actionEffect.draw(graphics, targetX, targetY);
				}
				if (effectType == 4) {
					// Like state 39, this reads units[0], so at least one unit must exist when
					// effectType is 4.
					actionEffect.draw(graphics, units[0].x - 30, units[0].y + 10);
				}
				break;

			case 67: // 'C'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				break;
			}
			// These two always run after the switch, so a state with no recipe still shows the
			// background, party list, status panel and bottom bar.
			drawStatusPanel(graphics);

			drawBottomBar(graphics);
			// Below input lock 6, each entry's shadow and then its body are drawn over the whole
			// scene using the entry's direction, so the body covers its shadow.
			if (Game.inputLock < 6) {
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].drawShadow(graphics, Game.entries[i].direction);
					Game.entries[i].drawBody(graphics, Game.entries[i].direction);
				}

			}
		} catch (RuntimeException e) {
			// A RuntimeException, for example from an index of -1, is printed and the rest of this
			// frame is skipped. The next call starts over.
			e.printStackTrace();
		}
	}

}
