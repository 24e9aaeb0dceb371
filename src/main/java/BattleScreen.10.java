/*
 * Resolves an enemy unit's attack on one party member and draws the battle list panels and the
 * turn-order column. The attacker is units[targetIndex], whose row of unitStats is picked by
 * getTypeId, and the target is Game.players[activeSlot]. computeDamage fills damageTaken, missed
 * and the attacker's absorbed; applyStatusSkill may add a status; tickPoison then subtracts
 * damageTaken from hp and sets state 13 at zero, the state allDefeated counts. Both list panels
 * share cursorRow, firstVisibleRow and visibleRows as a scroll window. drawPartyList steps
 * animationTimer and battleState once per call, so drawing also drives those animations.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	/**物品界面标题图*/
	private static Image enabledWaitSlotIcon = null;
	
	private static Image bgImage  = null;
	
	public static Image cardImage = null;
	
	/**数字图标*/
	public static Image digitImage = null;
	/**受击效果后半段*/
	public static Image effectImageLate = null;
	/**受击效果前半段*/ 
	public static Image effectImageEarly = null;
	
	/**选中标记*/
	public static Image barImage2 = null;
	public static Image huayaoHeadImage = null;
	public static Image hamaHeadImage = null;
	public static Image feifeiHeadImage = null;
	/**队列面板底图*/
	public static Image partyPanelImage = null;
	public static Image elementIcon0 = null;
	public static Image elementIcon1 = null;
	public static Image elementIcon2 = null;
	public static Image footerImage = null;

	/**
	 * Enemy side of the fight; allDefeated treats it as beaten only when every entry is in state
	 * 13.
	 */
	public static BattleUnit[] units;

	private static byte commandType = 0;

	/**
	 * Turn-order entries read by drawPartyList for hp, iconId, pose and id; entries with hp at or
	 * below zero are skipped and take no row.
	 */
	public static Constants[] currentTargets = null;

	/**最近一次附加的状态*/
	public static int pendingAction = -1; 

	public static Image coinImage2 = null;

	public static int cellSize = 36;

	private String[] commandKeys = null;

	/**当前角色在 Game.players 中的下标*/
	private short activeSlot = -1;
	/**
	 * Slot in Game.players whose MP, skill level and skillProgress the skill panel shows; damage
	 * uses activeSlot instead.
	 */
	private static short playerIndex = -1;
	/**当前行动的敌方单位在 units 中的下标*/
	private static short targetIndex = -1;
	private int counter = 0;

	/**当前行动者在 currentTargets 中的下标*/
	public static int activeSlot2 = 0;

	/**
	 * Slide offset for the turn column: each drawPartyList call lowers it by 2. While it is
	 * nonzero the actor's row stays blank and later rows are pushed down by twice its value.
	 */
	private static int animationTimer = 0;
	private static int cooldown = 12;
	/**
	 * Hit effect counter: while positive, drawPartyList adds 4 per call and caps it at 24. Started
	 * at 1 it shows 5 and 9 (early image), 13 and 17 (late image), 21 (none), then holds at 24; 10
	 * and 20 show no image.
	 */
	private static int battleState = 0;
	private byte autoBattle = -1;
	private short skillId = 0;
	private boolean active = true;
	private short damageTotal = 0;
	
	public static boolean allPlayersDown = false;

	private static boolean allMembersDown = false;

	private static short actionCode = 0;

	public static byte actionType = 0;

	/**
	 * Absolute index of the highlighted effect row, not an offset inside the visible window.
	 */
	private static  byte cursorRow = 0;
	/**
	 * Rows shown at once; longer lists scroll, showing firstVisibleRow through firstVisibleRow +
	 * visibleRows - 1, so firstVisibleRow must stay at or below length - visibleRows.
	 */
	private byte visibleRows = 4;
    private static byte firstVisibleRow = 0;  
	public static int lastTarget = -1;

	/**
	 * Compared with each currentTargets id; the match gets a ring for command types 4, 5, 17 and
	 * 18, and the bar marker when Constants.selectMode is 1.
	 */
	private static int markedUnitId = -1;

	/**单位属性表，按 getTypeId() 索引*/
	public static short[][] unitStats;

	private int menuOffsetY = 10;
	
	private int[][] hitCounts = new int[3][5];

	/**
	 * Rows drawn by drawItemPanel: column 1 is the name, column 3 the right-hand value, column 2
	 * the wrapped description.
	 */
	private String[][] effectNames = null;


	private static Image huohuHeadImage  = null;
	private static Image huohuBigHeadImage  = null;
	private static Image iconImage  = null;
	private static Image iconMagic = null;

	private static Image iconSummon = null;
	private static Image iconGuard = null;
	private static Image battleIcon =  null;
	private static Image iconIce =   null;
	private static Image iconBolt =  null;
	private static Image iconCacheB =  null;
	private static Image iconHeal = null;
	private static Image bonusIcon = null;
	private static Image iconDark =null;
	private static Image boluodawangHeadImage = null;
	

	/**
	 * 检测所有人物或所有怪物是否已阵亡，并置标记。
	 * @return 是否有一方全部阵亡（人物或怪物）
	 */
	private static boolean allDefeated() {
		// Both flags start true and each loop clears its flag at the first member not in state 13.
		// battleOutcome ends as 6 only when some player is up and every unit is down, and as 7
		// otherwise; one living player and one living unit gives 6 after the first loop, then 7
		// after the second.
		allPlayersDown = true;
		allMembersDown = true;
		Game.battleOutcome = 7;
		short pl = 0;
		for (pl = 0; pl < Game.players.length; ++pl) {
			if (Game.players[pl].getState() != 13) {
				allPlayersDown = false;
				Game.battleOutcome = 6;
				break;
			}
		}
		for (pl = 0; pl < units.length; ++pl) {
			if (units[pl].getState() != 13) {
				allMembersDown = false;
				Game.battleOutcome = 7;
				break;
			}
		}
		return allPlayersDown | allMembersDown;
	}
	
	/**
	 * 怪物攻击时，按其属性表第23列，以20%的几率对当前角色附加状态。
	 */
	private void applyStatusSkill() {
		try {
			short n;
			// Column 23 of the attacker's row holds the status code; -1 means it never inflicts
			// one.
			if((n = unitStats[units[targetIndex].getTypeId()][23]) == -1) {
				return;
			}
			int i;
			if((i = Util.random(100)) < 20) {
				// A sealed player takes no new status; below, barrier blocks every code and immune
				// blocks only code 7.
				if(Game.players[activeSlot].status[Constants.statusSeal] == 0) {
					switch(n) {
					// Code 7 sets statusSleep to 3, codes 8 to 11 set their status to 5, and
					// pendingAction records the status index just set; any other code changes
					// nothing.
					case 0x7:
						if(
						Game.players[activeSlot].status[Constants.statusBarrier] == 0 
						&& Game.players[activeSlot].status[Constants.statusImmune] == 0)
						{
							Game.players[activeSlot].status[Constants.statusSleep] = 3;
							pendingAction = Constants.statusSleep;
							Game.players[activeSlot].refreshStatus();
						}
						break;
					case 0x8:
						if(Game.players[activeSlot].status[Constants.statusBarrier] == 0) {
							Game.players[activeSlot].status[Constants.statusPoison] = 5;
							pendingAction = Constants.statusPoison;
							Game.players[activeSlot].refreshStatus();
						}
						break;
					case 0x9:
						if(Game.players[activeSlot].status[Constants.statusBarrier] == 0) {
							Game.players[activeSlot].status[Constants.statusSilence] = 5;
							pendingAction = Constants.statusSilence;
							Game.players[activeSlot].refreshStatus();
						}
						break;
					case 0xa:
						if(Game.players[activeSlot].status[Constants.statusBarrier] == 0) {
							Game.players[activeSlot].status[Constants.statusConfuse] = 5;
							pendingAction = Constants.statusConfuse;
							Game.players[activeSlot].refreshStatus();
						}
						break;
					case 0xb:
						if(Game.players[activeSlot].status[Constants.statusBarrier] == 0) {
							Game.players[activeSlot].status[Constants.statusWeak] = 5;
							pendingAction = Constants.statusWeak;
							Game.players[activeSlot].refreshStatus();
						}
						break;
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 计算当前敌方单位对当前角色造成的伤害，存入 damageTaken；
	 * 吸血型攻击（属性表第9列为负）的吸收量存入 absorbed。
	 * 伤害 = (攻击 - 防御) * (攻击倍率 + 100 - 抗性) / 100
	 */
	private void computeDamage() {
		try {
			BattleUnit fighter = units[targetIndex];
			// Base attack is column 1 times level plus column 2, e.g. 8 * 10 + 40 = 120. buffs[0]
			// adds a bonus scaled by skillLevels[6][2] + 1; statusAttackDown subtracts ten growth
			// steps of challengeSkill.
			int realDamage = unitStats[fighter.getTypeId()][1]*fighter.level + unitStats[fighter.getTypeId()][2];
			realDamage += fighter.buffs[0] > 0 ?
					(GameData.skillLevels[6][2] + 1) * GameData.skillTable[GameData.challengeSkill][GameData.growthColumn] + GameData.skillTable[GameData.challengeSkill][GameData.baseColumn] : 0;
			realDamage -= fighter.buffs[Constants.statusAttackDown] > 0 ?
					10 * GameData.skillTable[GameData.challengeSkill][GameData.growthColumn] + GameData.skillTable[GameData.challengeSkill][GameData.baseColumn]	: 0;
			// Column 17, sign dropped, is a one-based skillTable row whose columns 1 and 2 give
			// the per-point and flat parts of the attack-up bonus, multiplied by column 18.
			int i18 = Math.abs(unitStats[fighter.getTypeId()][17]);
			short iD = GameData.skillTable[i18-1][1];
			short iC = GameData.skillTable[i18-1][2];
			short attack = (short)(realDamage + (fighter.buffs[Constants.statusAttackUp] > 0 ? unitStats[fighter.getTypeId()][18] * iD + iC : 0));
			short dvS = (short)Game.players[activeSlot].getDefense();
			short dvA = (short)units[targetIndex].getAttackRate();
			//角色对该攻击属性的抗性
			int dvR;
			if(unitStats[units[targetIndex].getTypeId()][9] < 0 && units[targetIndex].elementFlags[0] > 0) {
				dvR = Game.players[activeSlot].getFireResist();
			} else if(unitStats[units[targetIndex].getTypeId()][9] < 0 && units[targetIndex].elementFlags[1] > 0) {
				dvR = Game.players[activeSlot].getWaterResist();
			} else if(unitStats[units[targetIndex].getTypeId()][9] < 0 && units[targetIndex].elementFlags[2] > 0) {
				dvR = Game.players[activeSlot].getWindResist();
			} else {
				dvR = unitStats[units[targetIndex].getTypeId()][9] > 0 ? Game.players[activeSlot].getFireResist()
						: unitStats[units[targetIndex].getTypeId()][10] > 0 ? Game.players[activeSlot].getWaterResist()
						: unitStats[units[targetIndex].getTypeId()][11] > 0 ? Game.players[activeSlot].getWindResist() : 0;
			}
			// Attack 120, defense 40, attack rate 10, resist 20: (120 - 40) * (10 + 100 - 20) /
			// 100 = 80 * 90 / 100 = 72.
			short damage = (short)((attack - dvS) * (dvA + 100 - (short)dvR) / 100);
			// Cleared before any early return so a sealed or missed hit never keeps the previous
			// attack's values.
			Game.players[activeSlot].damageTaken = 0;
			Game.players[activeSlot].missed = 0;
			// A sealed player is untouched by a draining attack: damageTaken stays 0 and nothing
			// is absorbed.
			if(unitStats[units[targetIndex].getTypeId()][9] < 0 && Game.players[activeSlot].status[Constants.statusSeal] != 0 )
			{
				units[targetIndex].absorbed = 0;			
				return;
			}
			// A miss needs a roll of 5 or below and Constants.normalHit set; a missed draining
			// attack absorbs nothing.
			boolean blnShanBi =  Util.random(100) > 5;
			if((! blnShanBi) && Constants.normalHit)
			{
				Game.players[activeSlot].missed = 1;

				if(unitStats[units[targetIndex].getTypeId()][9] < 0
						&& Game.players[activeSlot].status[Constants.statusInvincible] == 0
						&& Game.players[activeSlot].status[Constants.statusSeal] == 0)
				{
					units[targetIndex].absorbed = 0;			
				}
				return;
			}

			// Any landed hit does at least 1 damage, even when defense exceeds attack.
			if(damage <= 0)
				damage = 1;

				// Guarding cuts the hit to 70 percent, e.g. 72 * 70 / 100 = 50. A draining
				// attacker absorbs half of that, 25, unless the player has statusInvincible.
				if( Game.players[activeSlot].defending )
				{
					Game.players[activeSlot].damageTaken = (short)(damage * 70/100);
					if(unitStats[units[targetIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(Game.players[activeSlot].status[Constants.statusInvincible] == 0)
					{
						units[targetIndex].absorbed = (short)(damage * 70/100 >> 1 );
					}
					return;

				}

				// Critical chance is column 6 minus the focus-down penalty, checked against
				// Util.random(100); the flag lives in Constants and the branches below read it.
				short i17 = unitStats[units[targetIndex].getTypeId()][6];
				int i16 = units[targetIndex].buffs[Constants.statusFocusDown] > 0? 
						10 * GameData.skillTable[GameData.focusSkill][GameData.growthColumn] + GameData.skillTable[GameData.focusSkill][GameData.baseColumn]	: 0;
				if(Util.random(100) < i17 - i16)
				{
					Constants.criticalHit = true;
				}

				// Unguarded hits take one of three scales. normalHit gives full damage. A critical
				// without normalHit doubles it, 72 to 144 with 72 absorbed. Otherwise it is 1.5
				// times, 72 to 108 with 54 absorbed. A draining attacker absorbs half the dealt
				// damage each time.
				if(  Constants.normalHit )
				{
					Game.players[activeSlot].damageTaken = damage;

					if(unitStats[units[targetIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(Game.players[activeSlot].status[Constants.statusInvincible] == 0)
					{
						units[targetIndex].absorbed = (short)(damage  >> 1) ;
					}

					return;
				}
				else if( Constants.criticalHit && 
						! Constants.normalHit)
				{
					Game.players[activeSlot].damageTaken = (short)(damage << 1);

					if(unitStats[units[targetIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(Game.players[activeSlot].status[Constants.statusInvincible] == 0)
					{
						units[targetIndex].absorbed = damage ;
					}

					return;
				}
				else
				{
					Game.players[activeSlot].damageTaken = damage * 3/2;

					if(unitStats[units[targetIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(	Game.players[activeSlot].status[Constants.statusInvincible] == 0)
					{
						units[targetIndex].absorbed = (short)(damage * 3/2 >> 1);
					}
				}
				
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把计算出的伤害结算到当前角色，并增加3点能量；受保护状态下不结算。
	 */
	private void tickPoison() {
		try {
			// Seal, invincible or barrier skip the whole step: no hp loss and no energy gain.
			if(Game.players[activeSlot].status[Constants.statusSeal] > 0) {
				return;
			} else if(Game.players[activeSlot].status[Constants.statusInvincible] != 0) {
				return;
			} else if(Game.players[activeSlot].status[Constants.statusBarrier] > 0) {
				return;
			}
			Game.players[activeSlot].energy += 3;
			Game.players[activeSlot].setEnergy( Game.players[activeSlot].energy );
			
			// Uses damageTaken as computeDamage left it for this activeSlot; run without a fresh
			// computeDamage, it applies the stored value again.
			Game.players[activeSlot].hp -=Game.players[activeSlot].damageTaken;

			Game.players[activeSlot].setHp(Game.players[activeSlot].hp);

			// State 13 is the downed state allDefeated checks.
			if( Game.players[activeSlot].hp <= 0)
			{
				Game.players[activeSlot].setState((byte) 13 );
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**技能/物品选择面板，带滚动条
	 * 
	 * @param g
	 * @param header 标题图
	 * @param itemMatrix 名称与说明表
	 * @param costTable 消耗表
	 * @param entries 列表项，第0列为在 itemMatrix 中的下标
	 * @param selectedIndex 当前选中项
	 * @param titleRow 标题文字在文字图中的行
	 * @param costColumn costTable 中要显示的列
	 * @param costLabelX 消耗标签在文字图中的横向偏移
	 * @param showHeader 是否显示等级信息
	 */
	private void drawSkillPanel(Graphics g, Image header, String itemMatrix[][], short costTable[][], short entries[][], int selectedIndex, int titleRow, byte costColumn, int costLabelX, boolean showHeader) {
		// The text strip is split into 16 equal rows; titleRow picks the one drawn as the panel
		// title.
		int cell = GameMenu.menuTextImage.getHeight() / 16 * titleRow;
		int  cell2 = GameMenu.menuTextImage.getHeight() / 16;
		final  int index7 = 89;
		drawPanelFrame(g, index7, 25, 150, 150);
		drawPanelFrame(g, 239, 25, 80, 150);
		drawPanelFrame(g, index7 +19, 25-13, 37, 18);
		g.setColor(0xa77833);
		g.drawRect(index7 +5, 32, 138, 132);
		Util.drawRegion(0, cell, 23, cell2, 116, 15, g, GameMenu.menuTextImage, 0, 0);
		g.drawImage(header, 90, 9, 0);
		if(showHeader) {
			Util.drawRegion(0, 0, 11, 11, 241, 110, g, GameMenu.buttonImage, 0, 0);
			Util.drawRegion(11, 0, 11, 11, 274, 110, g, GameMenu.buttonImage, 0, 0);
			Util.drawRegion(165, 0, 44, 11, 241, 122, g, GameMenu.buttonImage, 0, 0);
			// Each number's x moves right by 5 per digit from 291. A 5x7 slice of digitImage at x
			// 50 goes at 299 and the number 10 at 312. Progress uses skillProgress[actionType][1]
			// % 10, so it is always one digit.
			GameMenu.drawNumber(g, digitImage, Game.players[playerIndex].getSkillLevel(actionType), 291 + GameMenu.digitCount(Game.players[playerIndex].getSkillLevel(actionType)) * 5, 112);
			Util.drawImagePart(g, digitImage, 50, 0, 5, 7, 299, 112, 0);
			GameMenu.drawNumber(g, digitImage, 10, 312, 112);
			GameMenu.drawNumber(g, digitImage, Game.players[playerIndex].skillProgress[actionType][1] % 10, 291 + GameMenu.digitCount(Game.players[playerIndex].skillProgress[actionType][1] % 10) * 5, 124);
			Util.drawImagePart(g, digitImage, 50, 0, 5, 7, 299, 124, 0);
			GameMenu.drawNumber(g, digitImage, 10, 312, 124);
		}
		Util.drawRegion(0, 12 * GameMenu.textHeight, GameMenu.textWidth, GameMenu.textHeight, 119, 40, g, GameMenu.menuTextImage, 0, 0);
		Util.drawRegion(0, 11 * GameMenu.textHeight, GameMenu.textWidth, GameMenu.textHeight, 184, 40, g, GameMenu.menuTextImage, 0, 0);
		Util.drawRegion(costLabelX, 14 * GameMenu.textHeight, GameMenu.textWidth / 2, GameMenu.textHeight, 208, 40, g, GameMenu.menuTextImage, 0, 0);
		//行分隔线
		for(int i = 1; i <= (Game.screenHeight-110)/25; i ++)
		{
			g.drawLine(114, 30 + i * 25, 219, 30 + i*25);	
		}
		// Read before any length check, so entries must be nonempty and selectedIndex valid.
		String a[] = GameScene.wrapText(itemMatrix[entries[selectedIndex][0]][2], 75, 0);
		// Short lists draw every entry at y = screenHeight / 2 - 60 + 25 * i, e.g. 60, 85, 110 on
		// a 240-pixel screen.
		if( entries.length <= visibleRows) {
			for(short i = 0; i < entries.length; i ++) {
				g.setColor(0x0);
				g.drawString(itemMatrix[entries[i][0]][0], 119,Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				// A cost of -1 shows the player's current MP instead of a fixed number.
				if(costTable[entries[i][0]][costColumn] == -1)
				{	
					g.drawString((new StringBuffer()).append("")
							.append(Game.players[playerIndex].getMp()).toString(), 
							196,
							Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				} else {
					g.drawString((new StringBuffer()).append("")
							.append(costTable[entries[i][0]][costColumn]).toString(), 
							196,
							Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				}
				if(entries.length > 0) {
					Util.drawTransformed(g, GameMenu.cursorImage, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 35 + selectedIndex * 25,
									0, Util.mirrorTransform);
					for(int j = 0; j < a.length; j ++) {
						g.drawString(a[j], 244, Game.screenHeight / 2 - 50 - 65 + 40 + j * Game.lineHeight, 0);
					}
				}
			}
		} else {
			// Only the window rows are drawn, moved up by firstVisibleRow; the cursor sits at
			// selectedIndex - firstVisibleRow, so selectedIndex must lie inside the window.
			for(short i = firstVisibleRow; i < firstVisibleRow + visibleRows; i++) {
				g.setColor(0x0);
				g.drawString(itemMatrix[entries[i][0]][0], 119,Game.screenHeight / 2 - 35 - 65 + 40 + 25* (i-firstVisibleRow), 0);
				if(costTable[entries[i][0]][costColumn] == -1)
				{	
					g.drawString((new StringBuffer()).append("")
							.append(Game.players[playerIndex].getMp()).toString(), 
							196,
							Game.screenHeight / 2 - 35 - 65 + 40 + 25* (i-firstVisibleRow), 0);
				} else {
					g.drawString((new StringBuffer()).append("")
							.append(costTable[entries[i][0]][costColumn]).toString(), 
							196,
							Game.screenHeight / 2 - 35 - 65 + 40 + 25* (i-firstVisibleRow), 0);
				}
			}
			if(entries.length > 0) {
				Util.drawTransformed(g, GameMenu.cursorImage, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 35 + 25 * (selectedIndex - firstVisibleRow),
								0, Util.mirrorTransform);
				for(int j = 0; j < a.length; j ++) {
					g.drawString(a[j], 244, Game.screenHeight / 2 - 50 - 65 + 40 + j * Game.lineHeight, 0);
				}
			}
			// The track is drawn in two clipped pieces, the lower one anchored at y 164, then the
			// clip is reset to the full screen so later drawing isn't cut.
			g.setClip(index7+5, 35, 10, 120);
			g.drawImage(GameMenu.scrollTrackImage, 94, 31, 0);
			g.setClip(index7+5, 150, 10, 20);
			g.drawImage(GameMenu.scrollTrackImage, 94, 164, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			if(firstVisibleRow == costTable.length - visibleRows) {
				g.drawImage(GameMenu.scrollThumbImage, 94+1, 148, 0);
			} else {
				// The thumb runs from 55 to 148 in proportion to scroll: 10 entries, 4 visible and
				// firstVisibleRow 3 give 55 + 93 * 3 / 6 = 101.
				g.drawImage(GameMenu.scrollThumbImage, 94+1, 55 + 93 * firstVisibleRow / (entries.length - visibleRows), 0);
			}
		}
	
	}
		
	/**
	 * 效果列表面板，带滚动条
	 * 
	 * @param g
	 */
	private void drawItemPanel(Graphics g) {
		// Same layout as drawSkillPanel, with fixed title row 1, the enabledWaitSlotIcon header
		// and text row 13 as the second heading.
		int cell = GameMenu.menuTextImage.getHeight() / 16;
		int  cell2 = GameMenu.menuTextImage.getHeight() / 16;
		final int index7 = 89;
		drawPanelFrame(g, index7, 25, 150, 150);
		drawPanelFrame(g, 239, 25, 80, 150);
		drawPanelFrame(g, index7 + 19, 25-13, 37, 18);
		g.setColor(0xa77833);
		g.drawRect(index7 + 5, 32, 138, 132);
		Util.drawRegion(0, cell, 23, cell2, 116, 15, g, GameMenu.menuTextImage, 0, 0);
		g.drawImage(enabledWaitSlotIcon, 90, 9, 0);
		for(int i = 1; i <= (Game.screenHeight-110)/25; i ++)
		{
			g.drawLine(114, 30 + i * 25, 219, 30 + i*25);	
		}
		Util.drawRegion(0, 12 * GameMenu.textHeight, GameMenu.textWidth, GameMenu.textHeight, 119, 40, g, GameMenu.menuTextImage, 0, 0);
		Util.drawRegion(0, 13 * GameMenu.textHeight, GameMenu.textWidth, GameMenu.textHeight, 189, 40, g, GameMenu.menuTextImage, 0, 0);
		// An empty list draws no rows or description, but the scroll track and thumb below are
		// still drawn.
		if(effectNames.length > 0) {
			if( effectNames.length <= visibleRows) {
				for(short i = 0; i < effectNames.length; i ++) {
					g.setColor(0x0);
					g.drawString(effectNames[i][1], 119,Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				
					g.drawString(effectNames[i][3], 196, Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
					if(effectNames.length > 0) {
						Util.drawTransformed(g, GameMenu.cursorImage, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 40 + 25 * cursorRow,
							0, Util.mirrorTransform);
					}
				}
			} else {
				for(short i = firstVisibleRow; i < firstVisibleRow + visibleRows; i ++) {
					g.setColor(0x0);
					g.drawString(effectNames[i][1], 119,Game.screenHeight / 2 - 35 - 65 + 40 + 25 * (i-firstVisibleRow), 0);
				
					g.drawString(effectNames[i][3], 196, Game.screenHeight / 2 - 35 - 65 + 40 +25 * (i-firstVisibleRow), 0);
				}
				Util.drawTransformed(g, GameMenu.cursorImage, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 40 + 25 * (cursorRow-firstVisibleRow),
						0, Util.mirrorTransform);
			}
			// Read by absolute index, so cursorRow must be below effectNames.length.
			String[] descriptionLines = GameScene.wrapText(effectNames[cursorRow][2], 75, 0);
			for(int i = 0; i < descriptionLines.length; i ++) {
				g.drawString(descriptionLines[i], 244, Game.screenHeight / 2 - 50 - 65 + 40 + i * Game.lineHeight, 0);
			}
		}
		g.setClip(index7+5, 35, 10, 120);
		g.drawImage(GameMenu.scrollTrackImage, 89+5, 31, 0);
		g.setClip(index7+5, 150, 10, 20);
		g.drawImage(GameMenu.scrollTrackImage, 94, 164, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if(firstVisibleRow == effectNames.length - visibleRows) {
			g.drawImage(GameMenu.scrollThumbImage, 94+1, 148, 0);
		} else {
			g.drawImage(GameMenu.scrollThumbImage, 94+1, 55 + 93 * firstVisibleRow / (effectNames.length - visibleRows), 0);
		}
	}
	
	
	/*****************************BATTLE***********************************************************************************/


	/**
	 * 绘制左侧的行动队列头像，以及当前行动者的受击效果。
	 */
	private void drawPartyList(Graphics g) {
		int i = 0;
		if(animationTimer > 0) {
			animationTimer -= 2;
		}
		if(battleState > 0) {
			battleState += 4;
		}
		// At the cap i becomes 1, which stops the extra actor icon drawn further down.
		if(battleState >= 24) {
			battleState = 24;
			i = 1;
		}
		
		g.drawImage(partyPanelImage, 10, 200, Graphics.BOTTOM | Graphics.LEFT);
		int i19;
		// Base y is screenHeight - 66 - 2 * cooldown, e.g. 240 - 66 - 24 = 150; each living entry
		// goes one 24-pixel row up from there.
		i19 = Game.screenHeight - 90 + 24 - (cooldown << 1);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// The actor is drawn at the fixed spot screenHeight - 90 using the lastTarget icon, not
		// its own iconId.
		if( currentTargets[activeSlot2].hp > 0 )
			drawStatusIcon(g, lastTarget, 12, Game.screenHeight - 90, currentTargets[activeSlot2].pose);
		// Entries up to and including the actor stack upward; a nonzero animationTimer reserves
		// the actor's row but leaves it blank.
		for(int ly = 0; ly < activeSlot2 + 1; ly++) {
			if((ly == activeSlot2) && animationTimer != 0) {
				i19 -= 24;
			}
			else if( currentTargets[ly].hp > 0) {
				i19 -= 24;
				drawStatusIcon(g, currentTargets[ly].iconId, 12, i19, currentTargets[ly].pose);
				if(commandType == 4 || commandType == 5 ||
						commandType == 18 || commandType == 17) {
					if(markedUnitId == currentTargets[ly].id) {
						drawCommandRing(g, 15, i19 + 5, 4, 10);
					}
				}
				 if(Constants.selectMode == 1 && markedUnitId == currentTargets[ly].id) {
					g.drawImage(barImage2, 12, i19 + 2, Graphics.TOP | Graphics.LEFT);
				 }
			}
		}
		
		// i3 keeps the y reached after the actor's row, where the hit effect and extra actor icon
		// are drawn.
		int i3 = i19;
		// Later entries start lower by twice animationTimer, so they slide up 4 pixels per call as
		// the timer drops by 2.
		i19 += animationTimer << 1;
		for(int i2 = activeSlot2 + 1; i2 < currentTargets.length; i2++) {
			if( currentTargets[i2].hp > 0) {
				i19 -= 24;
				drawStatusIcon(g, currentTargets[i2].iconId, 12, i19, currentTargets[i2].pose);
				if(commandType == 4 || commandType == 5 ||
						commandType == 18 || commandType == 17) {
					if(markedUnitId == currentTargets[i2].id) {
						drawCommandRing(g, 15, i19 + 5, 4, 10);
					}
				}
				if(Constants.selectMode == 1 && markedUnitId == currentTargets[i2].id) {
					g.drawImage(barImage2, 12, i19 + 2, Graphics.TOP | Graphics.LEFT);
				 }
			}
		}
		
		if(battleState > 0 && i != 1) {
			drawStatusIcon(g, lastTarget, 12, i3, currentTargets[activeSlot2].pose);
		}
		
		//受击效果分两段：1~9 与 11~19
		if(battleState > 0 && battleState < 10) {
			g.drawImage(effectImageEarly, 12, i3, 0);
		} else if(battleState > 10 && battleState < 20) {
			g.drawImage(effectImageLate, 12, i3, 0);
		}
		
		g.drawImage(footerImage, 7, Game.screenHeight - 95, 0);
	}
	
	/**
	 * 按图标编号和形态绘制头像，横坐标固定为12。
	 */
	private static void drawStatusIcon(Graphics g, int iconId, int x, int y, int pose) {
		// -1 means no icon; an id in neither switch also draws nothing.
		if( iconId == -1 ) {
			return;
		}
		// The x argument is ignored and every icon goes to x 12. For ids with pose checks, a pose
		// not listed draws nothing.
		switch(iconId) {
		case 0:
			g.drawImage(elementIcon0, 12, y, 0);
			break;
		case 1:
			g.drawImage(elementIcon1, 12, y, 0);
			break;
		case 2:
			g.drawImage(elementIcon2, 12, y, 0);
			break;
		case 3:
		case 9:
			g.drawImage(hamaHeadImage, 12, y, 0);
			break;
		case 4:
		case 15:
		case 18:
			if(pose == 0 || pose == 5) {
				g.drawImage(battleIcon, 12, y, 0);
			}
			if(pose == 1 || pose == 2 || pose == 3 || pose == 4) {
				g.drawImage(iconIce, 12, y, 0);
			}
			break;
		case 5:
		case 14:
		case 17:
			if(pose == 0) {
				g.drawImage(iconBolt, 12, y, 0);
			}
			if(pose == 1) {
				g.drawImage(iconCacheB, 12, y, 0);
			}
			break;
		case 6:
		case 13:
		case 16:
		case 22:
			if(pose == 0) {
				g.drawImage(iconHeal, 12, y, 0);
			}
			if(pose == 1 || pose == 2) {
				g.drawImage(bonusIcon, 12, y, 0);
			}
			break;
		case 7:
		case 11:
		case 12:
			if(pose == 0) {
				g.drawImage(iconImage, 12, y, 0);
			}
			if(pose == 1 || pose == 2 || pose == 3) {
				g.drawImage(iconMagic, 12, y, 0);
			}
			break;
		case 8:
		case 10:
		case 20:
		case 21:
		case 24:
			if(pose == 0) {
				g.drawImage(huohuHeadImage, 12, y, 0);
			}
			if(pose == 1) {
				g.drawImage(huohuBigHeadImage, 12, y, 0);
			}
			break;
		case 31:
			g.drawImage(iconSummon, 12, y, 0);
			break;
		case 32:
			g.drawImage(boluodawangHeadImage, 12, y, 0);
			break;
			
		case 33:
		case 34:
			g.drawImage(iconDark, 12, y, 0);
			break;
		case 35:
		case 36:
		case 37:
		case 38:
			g.drawImage(iconGuard, 12, y, 0);
			break;
		case 19:
		case 23:
			g.drawImage(huayaoHeadImage, 12, y, 0);
			break;
		}
		// Ids 41 to 45 are handled by this second switch and draw feifeiHeadImage.
		switch( iconId ) {
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
			g.drawImage(feifeiHeadImage, 12, y, 0);
			break;
		}
	}
}
