/*
 * Runs the battle command menu and turns the current party member's chosen command into a battle
 * state. Nearly all menu and turn state is static, so every instance shares the same cursor,
 * phase, active member (playerIndex) and timers. Drawing code places the six command icons on a
 * circle through offsetX/offsetY and cuts frames out of sprite strips with drawImageClipped.
 * handleCommand resolves skill IDs and applyCommandResult resolves action IDs, each dispatching to
 * a numbered setState code. saveStartStats must run before saveEndStats so the two per-member stat
 * tables can be compared after a battle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Menu artwork: every image starts null in the static initializer and has to be assigned
     * before any draw method runs, since Graphics.drawImage rejects a null image.
     */
    private static Image selectedAttackIcon;
    private static Image effectImage;
    private static Image enabledWaitIcon;
    private static Image enabledEndIcon;
    private static Image enabledMagicIcon;
    private static Image disabledMagicIcon;
    private static Image disabledAttackIcon;
    private static Image bossImage;
    private static Image charImage;
    private static Image enabledWaitSlotIcon;
    private static Image enabledDefendIcon;
    private static Image bgImage;
    private static Image disabledDefendIcon;
    private static Image selectedDefendIcon;
    private static Image disabledEndIcon;
    private static Image selectedEndIcon;
    public static Image ringImage;
    public static Image cursorImage2;
    private static Image disabledSkillIcon;
    private static Image selectedSkillIcon;
    private static Image disabledItemIcon;
    private static Image bannerImage2;
    private static Image frameImage;
    private static Image iconAttack;
    private static Image effectImage2;
    private static Image dialogImage;
    private static Image iconWait;
    private static Image barImage;
    private static Image iconItem;
    private static Image borderImage;
    private static Image selectedMoveIconAlt;
    public static Image barImage2;
    public static Image bubbleImage;
    /**
     * Combatants on the field; handleCommand scans their selected flags and keeps the last flagged
     * index as the acting target.
     */
    public static BattleUnit[] units;
    /**
     * drawSelector compares this against 50, 56, 51 and 10, the same codes applyCommandResult
     * passes to setState.
     */
    private static byte commandType;
    private short caseStep;
    private boolean busy;
    /**
     * Handed to moveMinToFront at the end of every handleCommand call.
     */
    public static Constants[] currentTargets;
    /**
     * Holds the status index just applied by a self-buff skill, or -1 before any.
     */
    public static int pendingAction;
    public static Image barHpImage;
    public static int heightVoid;
    private String[] menuLabels;
    private String[] commandKeys;
    private String[] commandTexts;

    /**
     * drawSelector reads 1 and 2 to pick cursor styles; applyCommandResult drops it back to 0.
     */
    public static int phase;

    /**
     * Party index taken from Game.order when a skill targets an ally; -1 until then.
     */
    private short activeSlot = -1;
    /**
     * Set by the selection scans in handleCommand; when no unit is flagged it keeps its previous
     * value, and applyCommandResult reuses it as the damage target.
     */
    private short actorIndex = -1;
    /**
     * Index into Game.party of the member whose turn is shown; -1 until assigned, and every draw
     * and command method indexes with it.
     */
    private static short playerIndex;
    /**
     * Starts at -1.
     */
    private int gridIndex = -1;
    private int mode;
    private int counter;
    public static int activeSlot2;
    private static int animationTimer;
    private static int cooldown;
    private static int battleState;
    private int currentIndex;
    private static int dialogState;
    private short skillId;
    private boolean confirmFlag;
    private boolean active = true;
    private short damageTotal;
    /**
     * Highlighted command, 0 to 5, matching the six icon positions in drawActionMenu.
     */
    private static byte menuIndex;
    /**
     * Row of the active member's actionSlots read by getCurrentCommandId.
     */
    public static byte actionType;
    /**
     * Row of the active member's skillSlots read by getCommandType and handleCommand.
     */
    public static byte battleMode;
    private static byte cursorRow;
    private static byte firstVisibleRow;
    private static byte lastMenuIndex;
    public static int lastTarget;
    private static int indexCt;
    private boolean animating;
    private static byte stateFlag;

    /**
     * Scratch angle, overwritten for each ring segment in drawCommandRing.
     */
    private int menuOffsetY = 10;
    /**
     * Starting angle of the command ring in degrees; it drops by 30 after every draw, so the ring
     * turns from frame to frame.
     */
    private int hpStep = 30;
    /**
     * Radius passed to offsetX/offsetY for the six command icons.
     */
    private static int angleStep;
    /**
     * End-of-battle stats per member, columns as in levelValues minus the last; sized for three
     * members.
     */
    private int[][] hitCounts = new int[3][5];
    /**
     * Start-of-battle stats per member: experience, max HP, mana, power, defense, and a sixth
     * column always set to 0.
     */
    private int[][] levelValues = new int[3][6];
    /**
     * Level argument passed to experienceFor in saveEndStats; it stays -1 unless assigned before
     * that call.
     */
    public int averageLevel = -1;
    private static Image battleIcon;
    private static Image iconCacheB;

    /**
     * Puts the menu cursor, scroll row, last target, state flag and turn timers back to the values
     * the static initializer gives them, so each new menu opens on the first command with cooldown
     * 12.
     */
    public static void resetMenu() {
        BattleScreen.menuIndex = 0;
        BattleScreen.lastMenuIndex = 0;
        BattleScreen.firstVisibleRow = 0;
        BattleScreen.lastTarget = -1;
        BattleScreen.stateFlag = 0;
        BattleScreen.cooldown = 12;
        BattleScreen.battleState = 0;
        BattleScreen.activeSlot2 = 0;
    }

    /**
     * cursorImage2 is a strip of three equal frames; the source x is a multiple of a third of its
     * width. With a 90-pixel strip the frames begin at 0, 30 and 60.
     */
    private void drawSelector(final Graphics graphics) {
        // During phase 2 of commands 50 or 56 the cursor sits 5 left of and 80 above the member
        // and switches from frame 1 to frame 2 once confirmFlag is set.
        if ((BattleScreen.commandType == 50 || BattleScreen.commandType == 56) && BattleScreen.phase == 2) {
            if (!this.confirmFlag) {
                drawImageClipped(graphics, BattleScreen.cursorImage2, Game.party[BattleScreen.playerIndex].posX - 5, Game.party[BattleScreen.playerIndex].posY - 80, BattleScreen.cursorImage2.getWidth() / 3, 0, BattleScreen.cursorImage2.getWidth() / 3, BattleScreen.cursorImage2.getHeight());
            }
            else {
                // width - width/3 is the start of the third frame, e.g. 90 - 30 = 60.
                drawImageClipped(graphics, BattleScreen.cursorImage2, Game.party[BattleScreen.playerIndex].posX - 5, Game.party[BattleScreen.playerIndex].posY - 80, BattleScreen.cursorImage2.getWidth() - BattleScreen.cursorImage2.getWidth() / 3, 0, BattleScreen.cursorImage2.getWidth() / 3, BattleScreen.cursorImage2.getHeight());
            }
        }
        else if ((this.mode != 1 && BattleScreen.phase == 1) || (BattleScreen.commandType == 51 && BattleScreen.phase == 1) || (BattleScreen.commandType == 10 && BattleScreen.phase == 2)) {
            if (!this.animating) {
                // Alternates frames 1 and 0 on the parity of Game.blinkTick, which makes the
                // cursor blink.
                if (Game.blinkTick % 2 == 0) {
                    drawImageClipped(graphics, BattleScreen.cursorImage2, Game.party[BattleScreen.playerIndex].posX - 17, Game.party[BattleScreen.playerIndex].posY - 75, BattleScreen.cursorImage2.getWidth() / 3, 0, BattleScreen.cursorImage2.getWidth() / 3, BattleScreen.cursorImage2.getHeight());
                }
                else {
                    drawImageClipped(graphics, BattleScreen.cursorImage2, Game.party[BattleScreen.playerIndex].posX - 17, Game.party[BattleScreen.playerIndex].posY - 75, 0, 0, BattleScreen.cursorImage2.getWidth() / 3, BattleScreen.cursorImage2.getHeight());
                }
            }
        }
    }

    /**
     * Takes the first entry of the active member's actionSlots row for actionType as a row of
     * GameData.actionTable and returns that row's column 0, the ID applyCommandResult switches on.
     */
    private static int getCurrentCommandId() {
        return GameData.actionTable[Game.party[BattleScreen.playerIndex].actionSlots[BattleScreen.actionType][0]][0];
    }

    /**
     * Same lookup for skills: first entry of the skillSlots row for battleMode, then column 0 of
     * that GameData.skillTable row.
     */
    private static int getCommandType() {
        short s = Game.party[BattleScreen.playerIndex].skillSlots[BattleScreen.battleMode][0];
        short s1;
        return s1 = GameData.skillTable[s][0];
    }

    /**
     * Resolves the selected skill by its ID from getCommandType: it picks a target, applies
     * effects or costs, and chooses the next state. Every case except a failed 2110 falls through
     * to the shared tail at the end, which charges the action gauge and restarts the turn timers.
     */
    private void handleCommand() {
        short s = Game.party[BattleScreen.playerIndex].skillSlots[BattleScreen.battleMode][0];
        // Row of GameData.modifierTable used for the buff duration in case 2240. A skill column 1
        // of 0 or 2 both give row 1, and 3 gives row 2.
        int abs = Math.abs(GameData.skillTable[s][1] - 1);
        int i;
        switch (i = getCommandType()) {
            case 2000:
            case 2001:
            case 2100:
            case 2200:
            case 2201:
                // Single-enemy skills: the last flagged unit becomes actorIndex and its typeId is
                // kept in indexCt before moving to state 17.
                BattleScreen.stateFlag = 1;
                this.busy = false;
                for (short s1 = 0; s1 < BattleScreen.units.length; ++s1) {
                    if (BattleScreen.units[s1].selected) {
                        this.actorIndex = s1;
                    }
                }

                BattleScreen.indexCt = BattleScreen.units[this.actorIndex].typeId;
                this.selectCombatant(this.actorIndex, 1);
                this.setState((byte)17);
                break;
            // Area skills apply their effect through applyAreaSkill, then clear unit state and
            // selection before state 39.
            case 2010:
            case 2011:
                for (short s2 = 0; s2 < BattleScreen.units.length; ++s2) {
                    if (BattleScreen.units[s2].selected) {
                        this.actorIndex = s2;
                    }
                }

                BattleScreen.indexCt = BattleScreen.units[this.actorIndex].typeId;
                this.selectCombatant(this.actorIndex, 1);
                this.applyAreaSkill();
                this.resetAllUnits();
                this.deselectAll();
                this.setState((byte)39);
                break;
            // Ally-targeted skills aim at a party member other than the caster. Slot 0 aims at
            // order index 1, slot 1 at index 0 and any other slot at index 2. With fewer than two
            // entries in Game.order the cursor falls back to 0, i.e. the only member.
            case 2020:
            case 2120:
            case 2121:
                BattleScreen.stateFlag = 1;
                this.busy = true;
                if (Game.party[BattleScreen.playerIndex].slot == 0) {
                    Game.targetCursor = 1;
                }
                else if (Game.party[BattleScreen.playerIndex].slot == 1) {
                    Game.targetCursor = 0;
                }
                else {
                    Game.targetCursor = 2;
                }
                if (Game.order.length < 2) {
                    Game.targetCursor = 0;
                }
                this.activeSlot = Game.order[Game.targetCursor];
                this.selectCombatant(this.activeSlot, 0);
                BattleScreen.indexCt = Game.party[this.activeSlot].typeId;
                this.setState((byte)17);
                break;
            case 2040:
                this.resetAllUnits();
                this.deselectAll();
                // Self buff with a fixed duration of 7; pendingAction records which status was set
                // so later states can show it.
                Game.party[BattleScreen.playerIndex].statuses[Constants.statusSelfBoost] = 7;
                BattleScreen.pendingAction = Constants.statusSelfBoost;
                Game.party[BattleScreen.playerIndex].refreshStatus();
                this.setState((byte)33);
                break;
            // Computes a value per flagged unit: (skill column 2 + skillBonus) * 200 * rate / 100
            // + base - defense, floored at 1. For example, power 10, bonus 2, rate 50, base 5 and
            // defense 20 give 2400 * 50 / 100 + 5 - 20 = 1185.
            case 2110:
                final BattleScreen screen = this;
                try {
                    short s2 = 0;
                    final short s3 = Game.party[BattleScreen.playerIndex].skillSlots[BattleScreen.battleMode][0];
                    for (short s4 = 0; s4 < BattleScreen.units.length; ++s4) {
                        if (BattleScreen.units[s4].selected) {
                            BattleScreen.units[s4].damage = 0;
                            // The result is cast to short, so values beyond 32767 wrap before the
                            // floor check.
                            if ((s2 = (short) ((GameData.skillTable[s3][2] + Game.party[BattleScreen.playerIndex].skillBonus) * 200 * GameData.modifierTable[0][GameData.rateColumn] / 100
                                    + GameData.modifierTable[0][GameData.baseColumn] - BattleScreen.units[s4].getDefense())) <= 0) {
                                s2 = 1;
                            }
                            BattleScreen.units[s4].damage = s2;
                        }
                    }

                    // Only the last flagged unit's value survives in damageTotal; with no flagged
                    // unit it is 0.
                    screen.damageTotal = s2;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The total is paid from GameData.skillPoints. When it exceeds them, dialogState 1
                // and state 31 are set and the method returns before the shared tail, so no gauge
                // cost or timer reset is applied.
                if (this.damageTotal <= GameData.skillPoints) {
                    GameData.skillPoints -= this.damageTotal;
                    this.resetAllUnits();
                    this.deselectAll();
                    this.setState((byte)65);
                    break;
                }
                BattleScreen.dialogState = 1;
                this.setState((byte)31);
                return;
            // Same as the area case above but ending in state 59.
            case 2112:
                for (short s5 = 0; s5 < BattleScreen.units.length; ++s5) {
                    if (BattleScreen.units[s5].selected) {
                        this.actorIndex = s5;
                    }
                }
                BattleScreen.indexCt = BattleScreen.units[this.actorIndex].typeId;
                this.selectCombatant(this.actorIndex, 1);
                this.applyAreaSkill();
                this.resetAllUnits();
                this.deselectAll();
                this.setState((byte)59);
                break;
            // Single-target like 2000, except stateFlag is left unchanged.
            case 2202:
                this.busy = false;
                for (short s6 = 0; s6 < BattleScreen.units.length; ++s6) {
                    if (BattleScreen.units[s6].selected) {
                        this.actorIndex = s6;
                    }
                }
                this.selectCombatant(this.actorIndex, 1);
                BattleScreen.indexCt = BattleScreen.units[this.actorIndex].typeId;
                this.setState((byte)17);
                break;
            // Sets busy and moves straight to state 40 without choosing a target.
            case 2210:
            case 2211:
            case 2111:
                this.busy = true;
                this.setState((byte)40);
                break;
            // Self buff whose duration is read from the modifierTable row computed at the start.
            case 2240:
                this.resetAllUnits();
                this.deselectAll();
                Game.party[BattleScreen.playerIndex].statuses[Constants.statusTableBoost] = GameData.modifierTable[abs][GameData.durationColumn];
                BattleScreen.pendingAction = Constants.statusTableBoost;
                Game.party[BattleScreen.playerIndex].refreshStatus();
                this.setState((byte)45);
                break;
            default:
                break;
        }
        // Shared tail. Remembers the caster's slot and adds 100 - speed to its action gauge, so a
        // speed of 30 adds 70. It then reorders currentTargets and restarts both timers at 12 with
        // battleState 1.
        BattleScreen.lastTarget = Game.party[BattleScreen.playerIndex].slot;
        final Constants actor = Game.party[BattleScreen.playerIndex];
        actor.actionGauge += 100 - Game.party[BattleScreen.playerIndex].speed();
        this.moveMinToFront(BattleScreen.currentTargets);
        BattleScreen.animationTimer = 12;
        BattleScreen.cooldown = 12;
        BattleScreen.battleState = 1;
    }

    /**
     * Resolves a basic action by the ID from getCurrentCommandId. It clears unit state and the
     * cursor phase first, then chooses the next state, and ends the active member's turn on every
     * path, including unknown IDs.
     */
    private void applyCommandResult() {
        this.resetAllUnits();
        this.deselectAll();
        BattleScreen.phase = 0;
        int k;
        switch (k = getCurrentCommandId()) {
            case 3020:
            case 3120:
            case 3221:
                this.setState((byte)41);
                break;
            case 3200:
                this.setState((byte)10);
                break;
            case 3210:
                this.setState((byte)51);
                break;
            case 3220:
                this.setState((byte)42);
                break;
            case 3000:
            case 3001:
                this.setState((byte)50);
                break;
            case 3010:
            case 3011:
                this.setState((byte)56);
                break;
            case 3100:
                this.setState((byte)49);
                break;
            // Hits the unit at actorIndex, as left by an earlier selection, before moving to state
            // 49.
            case 3102:
                final BattleScreen screen = this;
                try {
                    int i = 0;
                    final short s2 = Game.party[BattleScreen.playerIndex].actionSlots[BattleScreen.actionType][0];
                    int powerBonus = Game.party[BattleScreen.playerIndex].getPower() / 3;
                    /*ensure that we start from 0*/
                    BattleScreen.units[screen.actorIndex].damage = 0;
                    BattleScreen.units[screen.actorIndex].missed = 0;
                    // When Util.random(100) returns below 5 the unit is marked missed and its
                    // damage stays 0.
                    if (Util.random(100) < 5) {
                        BattleScreen.units[screen.actorIndex].missed = 1;
                    }
                    else {
                        short damage;
                        // Damage is actionTable column 2 * (skill level + 3) * rate + base + power
                        // / 3, floored at 1 and cast to short. Column 2 = 4, level 2, rate 3, base
                        // 5 and power 27 give 4 * 5 * 3 + 5 + 9 = 74. Unlike case 2110 in
                        // handleCommand, the rate is not divided by 100.
                        if ((damage = (short)(GameData.actionTable[s2][2] * (Game.party[BattleScreen.playerIndex].skillLevel(BattleScreen.actionType) + 3) * GameData.modifierTable[0][GameData.rateColumn] + GameData.modifierTable[0][GameData.baseColumn] + powerBonus)) <= 0)
                        {
                            damage = 1;
                        }
                        BattleScreen.units[screen.actorIndex].damage = damage;
                    }
                }
                catch (Exception ex8) {
                    ex8.printStackTrace();
                }

                this.setState((byte)49);
                break;
            case 3110:
            case 3111:
                this.setState((byte)60);
                break;
            default:
                break;
        }
        Game.party[BattleScreen.playerIndex].endTurn();
    }

    /**
     * Draws the frame at x 53, 118 pixels above the screen bottom, a large preview of the
     * highlighted command inside it, and six icons 60 degrees apart starting at angle n4 around
     * the point (70, n2) with radius angleStep. Anchor 3 centres each icon on its point.
     */
    private void drawActionMenu(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = Game.screenHeight - 118;
        final int n6 = 53;
        final Graphics graphics2 = graphics;
        graphics.drawImage(BattleScreen.frameImage, n6, n5, 0);
        // The preview image comes from the highlighted index, so entries 0 to 5 must stay in step
        // with the icon order below.
        switch (BattleScreen.menuIndex) {
            case 0:
                graphics2.drawImage(BattleScreen.iconAttack, n6 + 7, n5 + 7, 0);
                break;
            case 1:
                graphics2.drawImage(BattleScreen.effectImage2, n6 + 7, n5 + 7, 0);
                break;
            case 2:
                graphics2.drawImage(BattleScreen.dialogImage, n6 + 7, n5 + 7, 0);
                break;
            case 3:
                graphics2.drawImage(BattleScreen.iconItem, n6 + 7, n5 + 7, 0);
                break;
            case 4:
                graphics2.drawImage(BattleScreen.barImage, n6 + 7, n5 + 7, 0);
                break;
            case 5:
                graphics2.drawImage(BattleScreen.iconWait, n6 + 7, n5 + 7, 0);
                break;
            default:
                break;
        }
        // Position 0 has no disabled form; its art only changes with altForm and with whether it
        // is highlighted.
        if (BattleScreen.menuIndex == 0) {
            if (Game.party[BattleScreen.playerIndex].altForm) {
                graphics.drawImage(BattleScreen.selectedMoveIconAlt, offsetX(70, n4, BattleScreen.angleStep), offsetY(n2, n4, BattleScreen.angleStep), 3);
            }
            else {
                graphics.drawImage(BattleScreen.disabledAttackIcon, offsetX(70, n4, BattleScreen.angleStep), offsetY(n2, n4, BattleScreen.angleStep), 3);
            }
        }
        else if (Game.party[BattleScreen.playerIndex].altForm) {
            graphics.drawImage(BattleScreen.borderImage, offsetX(70, n4, BattleScreen.angleStep), offsetY(n2, n4, BattleScreen.angleStep), 3);
        }
        else {
            graphics.drawImage(BattleScreen.selectedAttackIcon, offsetX(70, n4, BattleScreen.angleStep), offsetY(n2, n4, BattleScreen.angleStep), 3);
        }
        // Position 1 counts as available only when statusLock and statusSelfBoost are both 0 and
        // actions are not locked.
        if (BattleScreen.menuIndex == 1) {
            if (Game.party[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.party[BattleScreen.playerIndex].statuses[Constants.statusSelfBoost] == 0 && !Game.party[BattleScreen.playerIndex].actionsLocked) {
                graphics.drawImage(BattleScreen.bossImage, offsetX(70, n4 + 60, BattleScreen.angleStep), offsetY(n2, n4 + 60, BattleScreen.angleStep), 3);
            }
            else {
                graphics.drawImage(BattleScreen.bannerImage2, offsetX(70, n4 + 60, BattleScreen.angleStep), offsetY(n2, n4 + 60, BattleScreen.angleStep), 3);
            }
        }
        else if (Game.party[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.party[BattleScreen.playerIndex].statuses[Constants.statusSelfBoost] == 0 && !Game.party[BattleScreen.playerIndex].actionsLocked) {
            graphics.drawImage(BattleScreen.effectImage, offsetX(70, n4 + 60, BattleScreen.angleStep), offsetY(n2, n4 + 60, BattleScreen.angleStep), 3);
        }
        else {
            graphics.drawImage(BattleScreen.disabledItemIcon, offsetX(70, n4 + 60, BattleScreen.angleStep), offsetY(n2, n4 + 60, BattleScreen.angleStep), 3);
        }
        // Position 2 also needs statusSkillLock at 0 and the member out of altForm.
        if (BattleScreen.menuIndex == 2) {
            if (Game.party[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.party[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.party[BattleScreen.playerIndex].actionsLocked && !Game.party[BattleScreen.playerIndex].altForm) {
                graphics.drawImage(BattleScreen.charImage, offsetX(70, n4 + 120, BattleScreen.angleStep), offsetY(n2, n4 + 120, BattleScreen.angleStep), 3);
            }
            else {
                graphics.drawImage(BattleScreen.selectedSkillIcon, offsetX(70, n4 + 120, BattleScreen.angleStep), offsetY(n2, n4 + 120, BattleScreen.angleStep), 3);
            }
        }
        else if (Game.party[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.party[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.party[BattleScreen.playerIndex].actionsLocked && !Game.party[BattleScreen.playerIndex].altForm) {
            graphics.drawImage(BattleScreen.enabledWaitIcon, offsetX(70, n4 + 120, BattleScreen.angleStep), offsetY(n2, n4 + 120, BattleScreen.angleStep), 3);
        }
        else {
            graphics.drawImage(BattleScreen.disabledSkillIcon, offsetX(70, n4 + 120, BattleScreen.angleStep), offsetY(n2, n4 + 120, BattleScreen.angleStep), 3);
        }
        // Position 3 is available while Game.selectedIndex is 0 or more.
        if (BattleScreen.menuIndex == 3) {
            if (Game.selectedIndex >= 0) {
                graphics.drawImage(BattleScreen.enabledDefendIcon, offsetX(70, n4 + 180, BattleScreen.angleStep), offsetY(n2, n4 + 180, BattleScreen.angleStep), 3);
            }
            else {
                graphics.drawImage(BattleScreen.selectedDefendIcon, offsetX(70, n4 + 180, BattleScreen.angleStep), offsetY(n2, n4 + 180, BattleScreen.angleStep), 3);
            }
        }
        else if (Game.selectedIndex >= 0) {
            graphics.drawImage(BattleScreen.enabledMagicIcon, offsetX(70, n4 + 180, BattleScreen.angleStep), offsetY(n2, n4 + 180, BattleScreen.angleStep), 3);
        }
        else {
            graphics.drawImage(BattleScreen.disabledDefendIcon, offsetX(70, n4 + 180, BattleScreen.angleStep), offsetY(n2, n4 + 180, BattleScreen.angleStep), 3);
        }
        // Position 4 only changes with highlighting.
        if (BattleScreen.menuIndex == 4) {
            graphics.drawImage(BattleScreen.bgImage, offsetX(70, n4 + 240, BattleScreen.angleStep), offsetY(n2, n4 + 240, BattleScreen.angleStep), 3);
        }
        else {
            graphics.drawImage(BattleScreen.disabledMagicIcon, offsetX(70, n4 + 240, BattleScreen.angleStep), offsetY(n2, n4 + 240, BattleScreen.angleStep), 3);
        }
        // Position 5 checks the same locks as position 2 except altForm.
        if (BattleScreen.menuIndex == 5) {
            if (Game.party[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.party[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.party[BattleScreen.playerIndex].actionsLocked) {
                graphics.drawImage(BattleScreen.enabledWaitSlotIcon, offsetX(70, n4 + 300, BattleScreen.angleStep), offsetY(n2, n4 + 300, BattleScreen.angleStep), 3);
            }
            else {
                graphics.drawImage(BattleScreen.selectedEndIcon, offsetX(70, n4 + 300, BattleScreen.angleStep), offsetY(n2, n4 + 300, BattleScreen.angleStep), 3);
            }
        }
        else if (Game.party[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.party[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.party[BattleScreen.playerIndex].actionsLocked) {
            graphics.drawImage(BattleScreen.enabledEndIcon, offsetX(70, n4 + 300, BattleScreen.angleStep), offsetY(n2, n4 + 300, BattleScreen.angleStep), 3);
        }
        else {
            graphics.drawImage(BattleScreen.disabledEndIcon, offsetX(70, n4 + 300, BattleScreen.angleStep), offsetY(n2, n4 + 300, BattleScreen.angleStep), 3);
        }
    }

    /**
     * Draws ringImage as four equal slices spaced 45 degrees apart (180 / 4), starting at hpStep,
     * on a radius of 10 around (15, n2). With hpStep 30 the slices sit at 30, 75, 120 and 165
     * degrees; the next call starts at 0.
     */
    private void drawCommandRing(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = 4;
        for (int i = 0; i < n5; ++i) {
            this.menuOffsetY = i * 180 / n5 + this.hpStep;
            drawImageClipped(graphics, BattleScreen.ringImage, offsetX(15, this.menuOffsetY, 10), offsetY(n2, this.menuOffsetY, 10), i * (BattleScreen.ringImage.getWidth() / n5), 0, BattleScreen.ringImage.getWidth() / n5, BattleScreen.ringImage.getHeight());
        }
        this.hpStep -= 30;
    }

    // angle in degrees is mapped onto the lookup table, whose values are scaled by 4096
    private static int offsetX(final int i, final int n, final int n2) {
        return i + n2 * MathTable.cos(n * 25736 / 360) / 4096;
    }

    /**
     * Subtracts the sine because screen y grows downward, so positive angles move up.
     */
    private static int offsetY(final int i, final int n, final int n2) {
        return i - n2 * MathTable.sin(n * 25736 / 360) / 4096;
    }

    /**
     * Draws a slice of an image: it clips to the n5 by n6 box at (n, n2) and draws the image
     * shifted left by n3, so only columns n3 to n3 + n5 show. Afterwards the clip is reset to the
     * origin with its previous width and height, so a caller's clip offset is not kept.
     */
    public static final void drawImageClipped(final Graphics graphics, final Image i, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(i, n - n3, n2, 0);
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    /**
     * Draws a dark outer rectangle, a doubled inner border and a filled interior for the given
     * box. It then always fills a fixed strip at (5, 230), whatever the arguments.
     */
    private static void drawPanelFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(0x4c382f);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xa77838);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(0xffdb8c);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0x4c382f);
        graphics.fillRect(5, 230, 231, 24);
        graphics.setColor(0xa67a38);
        graphics.fillRect(7, 232, 228, 20);
    }

    /**
     * Draws a three-line border around the bottom 65 pixels of the screen and puts the bubble
     * sprite in three corners, mirrored or rotated to face each one. The bottom-left corner shows
     * the bubble only once Game.inputLock reaches 8; below that it shows Game.pointerImage
     * instead.
     */
    private static void drawBottomBar(final Graphics graphics) {
        final int width = BattleScreen.bubbleImage.getWidth();
        final int height = BattleScreen.bubbleImage.getHeight();
        final int screenWidth = Game.screenWidth;
        final int screenHeight = Game.screenHeight;
        graphics.setColor(256);
        graphics.drawRect(0, screenHeight - 65, screenWidth - 1, 64);
        graphics.setColor(0xfeb650);
        graphics.drawRect(1, 1 + (screenHeight - 65), screenWidth - 3, 62);
        graphics.setColor(256);
        graphics.drawRect(2, 2 + (screenHeight - 65), screenWidth - 5, 60);
        Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, 0, screenHeight - 65, 0);
        Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, screenWidth - width, screenHeight - 65, Util.TRANS_MIRROR);
        Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, screenWidth - width, screenHeight - height, Util.TRANS_ROT180);
        if (Game.inputLock >= 8) {
            Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, 0, screenHeight - height, Util.TRANS_MIRROR_ROT180);
        }
        if (Game.inputLock < 8) {
            graphics.drawImage(Game.pointerImage, 0, Game.screenHeight - Game.pointerImage.getHeight(), 0);
        }
    }

    /**
     * Records each member's stats before battle so they can be compared with saveEndStats. Rows
     * exist for three members; a larger party throws inside the loop, and the exception is caught
     * and printed, so later members go unrecorded.
     */
    public final void saveStartStats() {
        try {
            for (int i = 0; i < Game.party.length; i++) {
                this.levelValues[i][0] = Game.party[i].getExperience();
                this.levelValues[i][1] = Game.party[i].getMaxHp();
                this.levelValues[i][2] = Game.party[i].getMana();
                this.levelValues[i][3] = Game.party[i].getPower();
                this.levelValues[i][4] = Game.party[i].getDefense();
                this.levelValues[i][5] = 0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records end stats only for members with HP above 0, so fallen members keep whatever the row
     * held before. Experience includes experienceFor(averageLevel, bonusStat of the first unit),
     * so averageLevel should be set and units filled before this runs.
     */
    public final void saveEndStats() {
        try {
            for (int i = 0; i < Game.party.length; i++) {
                if (Game.party[i].currentHp > 0) {
                    this.hitCounts[i][0] = Game.party[i].getExperience() + Game.party[i].experienceFor(this.averageLevel, BattleScreen.units[0].bonusStat);
                    this.hitCounts[i][1] = Game.party[i].getMaxHp();
                    this.hitCounts[i][2] = Game.party[i].getMana();
                    this.hitCounts[i][3] = Game.party[i].getPower();
                    this.hitCounts[i][4] = Game.party[i].getDefense();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        // Gives every static its starting value: images null, cursors and counters at the values
        // resetMenu also restores, and playerIndex, lastTarget, indexCt and pendingAction at -1.
        BattleScreen.selectedAttackIcon = null;
        BattleScreen.effectImage = null;
        BattleScreen.enabledWaitIcon = null;
        BattleScreen.enabledEndIcon = null;
        BattleScreen.enabledMagicIcon = null;
        BattleScreen.disabledMagicIcon = null;
        BattleScreen.disabledAttackIcon = null;
        BattleScreen.bossImage = null;
        BattleScreen.charImage = null;
        BattleScreen.enabledWaitSlotIcon = null;
        BattleScreen.enabledDefendIcon = null;
        BattleScreen.bgImage = null;
        BattleScreen.disabledDefendIcon = null;
        BattleScreen.selectedDefendIcon = null;
        BattleScreen.disabledEndIcon = null;
        BattleScreen.selectedEndIcon = null;
        BattleScreen.ringImage = null;
        BattleScreen.cursorImage2 = null;
        BattleScreen.disabledSkillIcon = null;
        BattleScreen.selectedSkillIcon = null;
        BattleScreen.disabledItemIcon = null;
        BattleScreen.bannerImage2 = null;
        BattleScreen.frameImage = null;
        BattleScreen.iconAttack = null;
        BattleScreen.effectImage2 = null;
        BattleScreen.dialogImage = null;
        BattleScreen.iconWait = null;
        BattleScreen.barImage = null;
        BattleScreen.iconItem = null;
        BattleScreen.borderImage = null;
        BattleScreen.selectedMoveIconAlt = null;
        BattleScreen.barImage2 = null;
        BattleScreen.bubbleImage = null;
        BattleScreen.commandType = 0;
        BattleScreen.currentTargets = null;
        BattleScreen.pendingAction = -1;
        BattleScreen.barHpImage = null;
        BattleScreen.heightVoid = 128 - 102;
        BattleScreen.phase = 0;
        BattleScreen.playerIndex = -1;
        BattleScreen.activeSlot2 = 0;
        BattleScreen.animationTimer = 0;
        BattleScreen.cooldown = 12;
        BattleScreen.battleState = 0;
        BattleScreen.dialogState = 0;
        BattleScreen.actionType = 0;
        BattleScreen.battleMode = 0;
        BattleScreen.cursorRow = 0;
        BattleScreen.firstVisibleRow = 0;
        BattleScreen.lastMenuIndex = 0;
        BattleScreen.lastTarget = -1;
        BattleScreen.indexCt = -1;
        BattleScreen.stateFlag = 0;
        BattleScreen.battleIcon = null;
        BattleScreen.iconCacheB = null;
    }
}
