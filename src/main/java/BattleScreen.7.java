/*
 * Turns each tick's pending key actions into moves of a turn-based battle state machine whose
 * current state is held in commandType. The states cover the six-entry command ring, the target
 * cursors, the skill, technique and item lists, one-time hint popups, and timed or repeated-press
 * minigames. Most state lives in static fields shared with Game: Game.entries, Game.order,
 * Game.difficulty and the key queue. Confirming a command charges the player's actionGauge and
 * calls moveMinToFront, and backing out of a target cursor zeroes the gauge and calls
 * moveFrontToMin. Nearly every branch ends with Game.clearKeys so that one press is handled once.
 */
import javax.microedition.lcdui.Image;

/**
 * Most battle data is static, so every instance shares the units, cursors, timers and hint flags.
 * Only some cursors, such as actorIndex, activeSlot and the list scroll counters, belong to each
 * instance.
 */
public final class BattleScreen {
    private static Image charImage = null;
    private static Image bannerImage = null;
    private static Image dialogImage = null;
    private static Image borderImage = null;
    private static Image frameImage = null;
    public static Image cellImage = null;
    public static Image frameImage2 = null;
    public static Image barImage2 = null;
    public static Image buttonImage = null;
    public static Image healthImage = null;
    public static Image bannerImage2 = null;
    /**
     * The combatants that actorIndex points into. The cursor loops keep stepping until they reach
     * an entry whose alive flag is set, so at least one unit must be alive whenever one of these
     * cursors moves.
     */
    public static BattleUnit[] units;
    /**
     * handleInput switches on this value. Its case labels match the numbers passed to setState,
     * for example 2 for the command ring, 4 and 5 for target cursors, and 30, 31 and 32 for the
     * skill, technique and item lists.
     */
    private static byte commandType = 0;
    /**
     * Picks which target list the cursor walks. When false it walks units by actorIndex. When true
     * it walks Game.order by Game.difficulty and writes the chosen entry index into activeSlot.
     */
    private boolean inBattle = false;
    /**
     * Passed to moveMinToFront when a command is committed and to moveFrontToMin when a target
     * pick is cancelled, so the two calls come in pairs.
     */
    public static Fighter[] currentTargets = null;
    private static Effect effectA = new Effect();
    private static Effect effectB = new Effect();
    private static Effect effectC = new Effect();
    /**
     * Five slots. areaIndex indexes them from 1 to 4 in states 49 and 60, because areaIndex only
     * advances while it is below 4.
     */
    private static Effect[] effectD = new Effect[5];
    /**
     * Four per-unit effects. State 51 indexes them with the same counter as units, so that loop
     * needs units.length to be at most 4.
     */
    private static Effect[] unitEffects = new Effect[4];
    public static int lastButtonPressed = -1;
    /**
     * Gates the popup in state 6 during phase 3. The first confirm after animFrame passes 25
     * clears it and calls resetPopup.
     */
    public static boolean autoPlay = true;
    /**
     * Each hint flag here marks a popup that shows once. While the flag is set, confirm only
     * clears it, and only once animFrame is above 25, and the list states also ignore movement and
     * back. After that the list works normally.
     */
    public static boolean techniqueHintPending = true;
    public static boolean canMove = true;
    public static boolean itemHintPending = true;
    public static boolean attackHintPending = true;
    /**
     * Read as a delay before a hint can be dismissed. Confirm has no effect on a hint until this
     * passes 25, so a press held from the previous screen cannot close it at once.
     */
    private short animFrame = 0;
    public static Image barHpImage = null;
    private byte tickCounter = 0;
    public static int baseValue = 42;
    private String descDaoCu = "\u0110\u1ea1o c\u1ee5 c\u00f3 th\u1ec3 kh\u00f4i ph\u1ee5c l\u01b0\u1ee3ng \"Tinh\" \"Th\u1ea7n\", ho\u1eb7c t\u1ea1m th\u1eddi gia t\u0103ng thu\u1ed9c t\u00ednh.";
    private String[] menuLabels = null;
    private String[] commandKeys = null;
    public static int phase = 0;
    private int cursorCounter = 0;
    private int counter2 = 0;
    /**
     * An index into Game.entries, taken from Game.order, for the target picked while inBattle is
     * true.
     */
    private short activeSlot = -1;
    /**
     * An index into units for the target picked while inBattle is false. It also names the unit
     * that the minigame states 10 and 50 act on.
     */
    private short actorIndex = -1;
    /**
     * An index into Game.entries for the fighter whose turn is being chosen. It is read by every
     * ring command and every gauge charge.
     */
    private static short playerIndex = -1;
    private int stepCounter = 0;
    /**
     * Set to 0 whenever states 49 and 60 move on to a new effectD slot.
     */
    private byte effectType = -1;
    /**
     * Compared with 4 in state 6 and with 5 in state 7 while a confirm is being handled.
     */
    private static int counter = -1;
    /**
     * States 10 and 51 check whether this is at most 10 during their later phase. It decides
     * whether skillIndex is reset.
     */
    private int countdown2 = -1;
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * animationTimer, cooldown and battleState are set together to 12, 12 and 1 when a command is
     * committed. Cancelling a target pick sets cooldown back to 0, and a cancel from state 4 also
     * sets battleState to 0.
     */
    private static int animationTimer = 0;
    private static int cooldown = 12;
    private static int battleState = 0;
    private int currentIndex = 0;
    /**
     * Set to 1 when confirm is refused in a list, either because canUseSkill failed or because the
     * player is not alive. Any cursor move or back action sets it back to 0.
     */
    private static int dialogState = 0;
    public static byte modeFlag = 0;
    private short selectedItem = 0;
    /**
     * Latches after the first valid press in states 50 and 56, so the damage roll runs only once
     * per minigame.
     */
    private boolean autoMode = false;
    private boolean targetMode = true;
    private boolean actionTaken = false;
    /**
     * Counts successful repeated presses in states 10 and 51.
     */
    private byte rewardTier = 0;
    /**
     * The position on the six-entry command ring, from 0 to 5. It wraps at both ends, and several
     * minigame states reset it to 0.
     */
    private static byte skillIndex = 0;
    /**
     * actionType, battleMode and cmdIndex are the selected row in the skill list (skillIds), the
     * technique list (skillIdsB) and the item list (effectNames).
     */
    public static byte actionType = 0;
    public static byte battleMode = 0;
    private static byte cmdIndex = 0;
    /**
     * The list window height. lastMenuIndex is the cursor row inside the window, from 0 to
     * visibleRows-1, and firstVisibleRow is the list index shown in the top row, so the selection
     * equals firstVisibleRow + lastMenuIndex.
     */
    private byte visibleRows = 4;
    private static byte firstVisibleRow = 0;
    private static byte lastMenuIndex = 0;
    /**
     * Holds the item id returned by getSelectedId. The 6001–6016, 6201–6224 and 6301–6302 ranges
     * pick how the item is targeted and applied.
     */
    public short characterIndex = -1;
    /**
     * Set to the player's team when a command is committed and set to -1 when a target pick is
     * cancelled.
     */
    public static int lastTarget = -1;
    private static int selectedIcon = -1;
    /**
     * Starts at 1 and is raised by each counted press in states 10 and 51. The checks against 5
     * allow at most four counted presses, which set effect frames 1 to 4.
     */
    private byte rewardLevel = 1;
    private byte areaIndex = 0;
    /**
     * Columns 12 and 13 of the row for a unit's getSkillIndex are read as the two item ids that
     * state 17 awards as evolution advances. A negative value in either column blocks evolution.
     */
    public static short[][] unitStats;
    /**
     * Checked after handleCommand in state 31. Only when it is still 0 does the technique slot get
     * selected and applied. Cancelling from state 17 sets it back to 0.
     */
    private static byte stateFlag = 0;
    /**
     * Lowered by 5 on every ring turn and snapped to 0 once it reaches 26 or less, and set to 0
     * again on confirm.
     */
    private int scrollOffset = 0;
    /**
     * Starts at 360. State 2 takes no keys until it is 0, so the ring stays locked until its
     * rotation has settled.
     */
    private static int menuAngle = 360;
    int slideOffset = -300;
    private int[][] targetPositions = new int[3][5];
    private int[][] skillTimings = new int[3][6];
    /**
     * The GameData singleton. Item handling reads item rows from it with indexOf and table, and
     * takes items away with consume.
     */
    private GameData skillData = GameData.getInstance();
    /**
     * The rows of the item list. Its length sets where cmdIndex wraps and how far the window can
     * scroll.
     */
    private String[][] effectNames = null;
    private static Image attackIcon = null;

    private void handleInput() {
        try {
            // Checked before the state switch, so action 17 works in every state. It sets
            // menuCursor to 0, stops music, sets fullScreen and ends the tick with the keys
            // cleared.
            if (Game.consumeKeyAction(17)) {
                Game.instance.menuCursor = 0;
                MusicPlayer.stopPlayback();
                Game.fullScreen = true;
                Game.clearKeys();
                return;
            }
            switch (commandType) {
                // States 1, 3, 15 and 16 throw away all pending keys, so presses made during them
                // never reach a later state.
                case 1:
                    Game.clearKeys();
                    return;
                case 2: {
                    // Không cho bấm phím trong khi đang xoay menu
                    if (menuAngle != 0) {
                        Game.clearKeys();
                        return;
                    }
                    // Actions 10 or 4 turn the ring one way and actions 12 or 6 turn it the other,
                    // wrapping between 0 and 5. Setting menuAngle to ±60 locks input again until
                    // the rotation has settled back to 0.
                    if (Game.consumeKeyAction(10) || Game.consumeKeyAction(4)) {
                        menuAngle = 60;
                        skillIndex--;
                        if (skillIndex < 0) {
                            skillIndex = 5;
                        }
                        // For example, an offset of 40 becomes 35, while an offset of 30 becomes
                        // 25, which is 26 or less, so it snaps to 0.
                        scrollOffset -= 5;
                        if (scrollOffset <= 26) {
                            scrollOffset = 0;
                        }
                    }
                    if (Game.consumeKeyAction(12) || Game.consumeKeyAction(6)) {
                        menuAngle = -60;
                        skillIndex++;
                        if (skillIndex > 5) {
                            skillIndex = 0;
                        }
                        scrollOffset -= 5;
                        if (scrollOffset <= 26) {
                            scrollOffset = 0;
                        }
                    }
                    // Runs the ring entry under skillIndex. Each entry first checks the player's
                    // status counts or disabled flag, and a blocked entry does nothing and leaves
                    // the ring open.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        scrollOffset = 0;
                        switch (skillIndex) {
                            // Attack. It is refused while the player has a sleep count. It charges
                            // the gauge at once and then opens the target cursor, so a cancel in
                            // state 4 has to undo the charge.
                            case 0: {
                                modeFlag = 0;
                                if (Game.entries[playerIndex].statusCounts[Fighter.STATUS_SLEEP] == 0) {
                                    lastTarget = Game.entries[playerIndex].team;
                                    // The gauge cost is 100 minus speed. A player with speed 30
                                    // adds 70, so faster fighters pay less for a turn.
                                    Game.entries[playerIndex].actionGauge += 100 - Game.entries[playerIndex].getSpeed();
                                    moveMinToFront(BattleScreen.currentTargets);
                                    animationTimer = 12;
                                    cooldown = 12;
                                    battleState = 1;
                                    setState((byte) 4);
                                    // The loop keeps overwriting actorIndex, so the cursor starts
                                    // on the alive unit with the highest index.
                                    for (short n2 = 0; n2 < units.length; ++n2) {
                                        if (units[n2].alive) {
                                            actorIndex = n2;
                                        }
                                    }
                                    selectCombatant(actorIndex, 1);
                                    selectedIcon = units[actorIndex].iconId;
                                }
                                break;
                            }
                            // Opens the skill list, but only if the player is not dead, has no
                            // silence count and is not disabled.
                            case 1: {
                                modeFlag = 1;
                                if (Game.entries[playerIndex].statusCounts[Fighter.STATUS_DEAD] == 0 && Game.entries[playerIndex].statusCounts[Fighter.STATUS_SILENCE] == 0 && !Game.entries[playerIndex].disabled) {
                                    setState((byte) 30);
                                }
                                break;
                            }
                            // Opens the technique list if the player is not dead and not disabled.
                            // Silence does not block it.
                            case 2: {
                                modeFlag = 1;
                                if (Game.entries[playerIndex].statusCounts[Fighter.STATUS_DEAD] == 0 && !Game.entries[playerIndex].disabled) {
                                    setState((byte) 31);
                                    break;
                                }
                                break;
                            }
                            // Opens state 61 only when Game.selectedIndex is not negative.
                            case 3: {
                                if (Game.selectedIndex >= 0) {
                                    setState((byte) 61);
                                    break;
                                }
                                break;
                            }
                            // Ends the turn with no action. It marks the player ready, clears
                            // every unit through resetAllUnits and goes to state 14.
                            case 4: {
                                modeFlag = 0;
                                Game.entries[playerIndex].ready = true;
                                phase = 0;
                                resetAllUnits();
                                setState((byte) 14);
                                break;
                            }
                            // Opens the item list if the player is not dead, not asleep and not
                            // disabled. buildSkillRows runs before state 32 so the rows are
                            // rebuilt first.
                            case 5: {
                                if (Game.entries[playerIndex].statusCounts[Fighter.STATUS_DEAD] == 0 && Game.entries[playerIndex].statusCounts[Fighter.STATUS_SLEEP] == 0 && !Game.entries[playerIndex].disabled) {
                                    buildSkillRows();
                                    setState((byte) 32);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    Game.clearKeys();
                    return;
                }
                case 3:
                    Game.clearKeys();
                    return;
                // The attack target cursor. It only moves across units and skips any unit whose
                // alive flag is clear.
                case 4: {
                    if (Game.consumeKeyAction(10) || Game.consumeKeyAction(4)) {
                        // Inside a do-while, continue jumps to the loop condition. Each pass moves
                        // the index up one, wraps to 0 past the end, and stops on the first alive
                        // unit. From index 2 of 4 with unit 3 dead, it lands on 0.
                        do {
                            if (++actorIndex < units.length) continue;
                            actorIndex = 0;
                        } while (!units[actorIndex].alive);
                        selectedIcon = units[actorIndex].iconId;
                        selectCombatant(actorIndex, 1);
                    }
                    if (Game.consumeKeyAction(12) || Game.consumeKeyAction(6)) {
                        do {
                            if (--actorIndex >= 0) continue;
                            actorIndex = (short) (units.length - 1);
                        } while (!units[actorIndex].alive);
                        selectedIcon = units[actorIndex].iconId;
                        selectCombatant(actorIndex, 1);
                    }
                    // Confirms the attack. Units and selections are cleared, resetState is called
                    // on the player and state 6 follows. The gauge was already charged on the
                    // ring.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        System.gc();
                        resetAllUnits();
                        deselectAll();
                        phase = 0;
                        Game.entries[playerIndex].resetState();
                        setState((byte) 6);
                    }
                    // Backs out to the ring. It clears the target's done flag, zeroes the gauge
                    // rather than subtracting the charge, and reverses the earlier moveMinToFront
                    // with moveFrontToMin.
                    if (Game.consumeKeyAction(18)) {
                        units[actorIndex].setDone(false);
                        lastTarget = -1;
                        Game.entries[playerIndex].actionGauge = 0;
                        moveFrontToMin(BattleScreen.currentTargets);
                        cooldown = 0;
                        battleState = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // The skill target cursor. When inBattle is false it walks alive units. When true
                // it walks Game.order through Game.difficulty in the opposite direction for the
                // same keys, wrapping at both ends.
                case 5: {
                    if (Game.consumeKeyAction(10) || Game.consumeKeyAction(4)) {
                        if (!inBattle) {
                            do {
                                if (++actorIndex < units.length) continue;
                                actorIndex = 0;
                            } while (!units[actorIndex].alive);
                            selectCombatant(actorIndex, 1);
                            selectedIcon = units[actorIndex].iconId;
                        } else {
                            --Game.difficulty;
                            if (Game.difficulty < 0) {
                                Game.difficulty = (byte) (Game.order.length - 1);
                            }
                            activeSlot = Game.order[Game.difficulty];
                            selectCombatant(activeSlot, 0);
                            selectedIcon = Game.entries[activeSlot].iconId;
                        }
                    }
                    if (Game.consumeKeyAction(12) || Game.consumeKeyAction(6)) {
                        if (!inBattle) {
                            do {
                                if (--actorIndex >= 0) continue;
                                actorIndex = (short) (units.length - 1);
                            } while (!units[actorIndex].alive);
                            selectCombatant(actorIndex, 1);
                            selectedIcon = units[actorIndex].iconId;
                        } else {
                            ++Game.difficulty;
                            if (Game.difficulty >= Game.order.length) {
                                Game.difficulty = 0;
                            }
                            activeSlot = Game.order[Game.difficulty];
                            selectCombatant(activeSlot, 0);
                            selectedIcon = Game.entries[activeSlot].iconId;
                        }
                    }
                    // Selects the listed skill and applies it with the player's skill count.
                    // Game.difficulty goes back to 0 so the next ally pick starts fresh.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        Game.entries[playerIndex].selectSkill(actionType);
                        System.gc();
                        Game.difficulty = 0;
                        Game.entries[playerIndex].prepare();
                        Game.entries[playerIndex].applySkill(Game.entries[playerIndex].getSkillCount());
                        // The five command ids that target an entry are settled at once through
                        // applyCommandResult. Every other id goes to state 46.
                        if (BattleScreen.getCurrentCommandId() == 3020 || BattleScreen.getCurrentCommandId() == 3120 || BattleScreen.getCurrentCommandId() == 3221 || BattleScreen.getCurrentCommandId() == 3220 || BattleScreen.getCurrentCommandId() == 3230) {
                            applyCommandResult();
                        } else {
                            setState((byte) 46);
                        }
                    }
                    // Backs out to the skill list rather than the ring. It clears the done flag of
                    // whichever target list was in use, zeroes the gauge and reverses the target
                    // order. playerIndex is stored in tickCounter as a byte.
                    if (Game.consumeKeyAction(18)) {
                        tickCounter = (byte) playerIndex;
                        if (!inBattle) {
                            units[actorIndex].setDone(false);
                        } else {
                            Game.entries[activeSlot].setDone(false);
                        }
                        Game.difficulty = 0;
                        lastTarget = -1;
                        Game.entries[playerIndex].actionGauge = 0;
                        moveFrontToMin(BattleScreen.currentTargets);
                        cooldown = 0;
                        setState((byte) 30);
                    }
                    Game.clearKeys();
                    return;
                }
                // Only confirm matters here, and only to dismiss the autoPlay hint in phase 3.
                case 6: {
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        if (phase == 3 && autoPlay && animFrame > 25) {
                            autoPlay = false;
                            resetPopup();
                        }
                        if (phase == 4 && counter < 4) {
                            return;
                        }
                    }
                    return;
                }
                // Confirm dismisses the attack hint in phase 1, but only while the entry at
                // activeSlot is neither disabled, silenced nor ready.
                case 7: {
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        if (phase == 1 && attackHintPending && animFrame > 25 && !Game.entries[activeSlot].disabled && !Game.entries[activeSlot].silenced && !Game.entries[activeSlot].ready) {
                            attackHintPending = false;
                            resetPopup();
                        }
                        if (phase == 2 && counter < 5) {
                            return;
                        }
                    }
                    Game.clearKeys();
                    return;
                }
                // States 8 and 9 return without reading or clearing any keys.
                case 8:
                case 9:
                    return;
                // A repeated-press minigame for one unit. Without a confirm the tick ends at once.
                case 10: {
                    if (!Game.consumeKeyAction(14) && !Game.consumeKeyAction(5)) {
                        return;
                    }
                    // Each counted press in phase 2 raises the unit's level, counts a tier and
                    // shows the next effectA frame. rewardLevel going from 1 to 5 limits this to
                    // four presses, and only while stepCounter is below 30.
                    if (phase == 2 && rewardLevel < 5 && stepCounter < 30) {
                        units[actorIndex].level++;
                        ++rewardTier;
                        clearCount();
                        effectA.setFrame((short) rewardLevel);
                        ++rewardLevel;
                    }
                    // break leaves the switch and ends the tick, so skillIndex keeps its value
                    // only when phase is 3 and countdown2 is at most 10. In every other case it is
                    // reset to 0.
                    if (phase == 3 && countdown2 <= 10) break;
                    skillIndex = 0;
                    return;
                }
                case 15:
                case 16:
                    Game.clearKeys();
                    return;
                // The technique target cursor. It uses the same two-list walking as state 5.
                case 17: {
                    if (Game.consumeKeyAction(10) || Game.consumeKeyAction(4)) {
                        if (!inBattle) {
                            do {
                                if (++actorIndex < units.length) continue;
                                actorIndex = 0;
                            } while (!units[actorIndex].alive);
                            selectCombatant(actorIndex, 1);
                            selectedIcon = units[actorIndex].iconId;
                        } else {
                            --Game.difficulty;
                            if (Game.difficulty < 0) {
                                Game.difficulty = (byte) (Game.order.length - 1);
                            }
                            activeSlot = Game.order[Game.difficulty];
                            selectCombatant(activeSlot, 0);
                            selectedIcon = Game.entries[activeSlot].iconId;
                        }
                    }
                    if (Game.consumeKeyAction(12) || Game.consumeKeyAction(6)) {
                        if (!inBattle) {
                            do {
                                if (--actorIndex >= 0) continue;
                                actorIndex = (short) (units.length - 1);
                            } while (!units[actorIndex].alive);
                            selectCombatant(actorIndex, 1);
                            selectedIcon = units[actorIndex].iconId;
                        } else {
                            ++Game.difficulty;
                            if (Game.difficulty >= Game.order.length) {
                                Game.difficulty = 0;
                            }
                            activeSlot = Game.order[Game.difficulty];
                            selectCombatant(activeSlot, 0);
                            selectedIcon = Game.entries[activeSlot].iconId;
                        }
                    }
                    // Applies the chosen technique slot and then clears the units and selections
                    // before branching. actorIndex is left as it was, so the evolution branch
                    // still reads the picked unit.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        System.gc();
                        Game.difficulty = 0;
                        Game.entries[playerIndex].selectSkillSlot();
                        Game.entries[playerIndex].applySkillSlot(Game.entries[playerIndex].skillSlot);
                        resetAllUnits();
                        deselectAll();
                        phase = 0;
                        // The technique's command type chooses the next state. Only 2200, 2001,
                        // 2201 and 2100 call applySingleSkill first.
                        switch (BattleScreen.getCommandType()) {
                            case 2200:
                            case 2001: {
                                applySingleSkill();
                                setState((byte) 38);
                                break;
                            }
                            // Evolution needs both item ids to be non-negative and the target to
                            // have no seal count. State 37 follows whether or not it went ahead.
                            case 2000: {
                                short n3 = BattleScreen.unitStats[units[actorIndex].getSkillIndex()][12];
                                short s = BattleScreen.unitStats[units[actorIndex].getSkillIndex()][13];
                                if (n3 >= 0 && s >= 0 && units[actorIndex].statusCounts[Fighter.STATUS_SEAL] == 0) {
                                    actionTaken = true;
                                    // Evolution stops at 3. At 0 a use raises it to 1 and awards
                                    // the column-12 item. At 1 it goes to 2 and awards the
                                    // column-13 item. At 3 it stays at 3 and awards nothing.
                                    if (units[actorIndex].evolution < 3) {
                                        units[actorIndex].evolution++;
                                    } else {
                                        units[actorIndex].evolution = 3;
                                    }
                                    switch (units[actorIndex].evolution) {
                                        case 1: {
                                            GameData.getInstance().addItem(n3, (short) 1);
                                            break;
                                        }
                                        case 2: {
                                            GameData.getInstance().addItem(s, (short) 1);
                                        }
                                    }
                                }
                                setState((byte) 37);
                                break;
                            }
                            case 2202:
                            case 2120:
                            case 2121:
                            case 2020: {
                                setState((byte) 40);
                                break;
                            }
                            case 2201: {
                                applySingleSkill();
                                setState((byte) 44);
                                break;
                            }
                            case 2100: {
                                applySingleSkill();
                                setState((byte) 64);
                            }
                        }
                        Game.entries[playerIndex].resetState();
                    }
                    // Backs out to the technique list. When the ally list was in use it also sets
                    // inBattle back to false, and it clears stateFlag and selectedIcon.
                    if (Game.consumeKeyAction(18)) {
                        if (!inBattle) {
                            units[actorIndex].setDone(false);
                        } else {
                            inBattle = false;
                            Game.entries[activeSlot].setDone(false);
                        }
                        Game.difficulty = 0;
                        stateFlag = 0;
                        lastTarget = -1;
                        selectedIcon = -1;
                        Game.entries[playerIndex].actionGauge = 0;
                        moveFrontToMin(BattleScreen.currentTargets);
                        cooldown = 0;
                        setState((byte) 31);
                    }
                    Game.clearKeys();
                    return;
                }
                // The item target cursor. It walks the same way as states 5 and 17.
                case 18: {
                    if (Game.consumeKeyAction(10) || Game.consumeKeyAction(4)) {
                        if (!inBattle) {
                            do {
                                if (++actorIndex < units.length) continue;
                                actorIndex = 0;
                            } while (!units[actorIndex].alive);
                            selectCombatant(actorIndex, 1);
                            selectedIcon = units[actorIndex].iconId;
                        } else {
                            --Game.difficulty;
                            if (Game.difficulty < 0) {
                                Game.difficulty = (byte) (Game.order.length - 1);
                            }
                            activeSlot = Game.order[Game.difficulty];
                            selectCombatant(activeSlot, 0);
                            selectedIcon = Game.entries[activeSlot].iconId;
                        }
                    }
                    if (Game.consumeKeyAction(12) || Game.consumeKeyAction(6)) {
                        if (!inBattle) {
                            do {
                                if (--actorIndex >= 0) continue;
                                actorIndex = (short) (units.length - 1);
                            } while (!units[actorIndex].alive);
                            selectCombatant(actorIndex, 1);
                            selectedIcon = units[actorIndex].iconId;
                        } else {
                            ++Game.difficulty;
                            if (Game.difficulty >= Game.order.length) {
                                Game.difficulty = 0;
                            }
                            activeSlot = Game.order[Game.difficulty];
                            selectCombatant(activeSlot, 0);
                            selectedIcon = Game.entries[activeSlot].iconId;
                        }
                    }
                    // Stores the item id from getSelectedId, clears the units and selections, then
                    // branches on the id's range.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        System.gc();
                        Game.difficulty = 0;
                        characterIndex = -1;
                        characterIndex = getSelectedId();
                        resetAllUnits();
                        deselectAll();
                        phase = 0;
                        // 6001–6005 go to state 63, 6212–6224 to state 47 and 6006–6016 to state
                        // 48. The 6201–6211 range first works out the target's damage value.
                        switch (characterIndex) {
                            case 6001:
                            case 6002:
                            case 6003:
                            case 6004:
                            case 6005: {
                                setState((byte) 63);
                                break;
                            }
                            case 6212:
                            case 6213:
                            case 6214:
                            case 6215:
                            case 6216:
                            case 6217:
                            case 6218:
                            case 6219:
                            case 6220:
                            case 6221:
                            case 6222:
                            case 6223:
                            case 6224: {
                                setState((byte) 47);
                                break;
                            }
                            case 6006:
                            case 6007:
                            case 6008:
                            case 6009:
                            case 6010:
                            case 6011:
                            case 6012:
                            case 6013:
                            case 6014:
                            case 6015:
                            case 6016: {
                                setState((byte) 48);
                                break;
                            }
                            case 6201:
                            case 6202:
                            case 6203:
                            case 6204:
                            case 6205:
                            case 6206:
                            case 6207:
                            case 6208:
                            case 6209:
                            case 6210:
                            case 6211: {
                                // s is column 3 of the item's GameData row.
                                short n4 = 0;
                                n4 = skillData.indexOf(characterIndex);
                                short s = skillData.table[n4][3];
                                // A target with mp above 0 takes s, except 6211, which takes its
                                // own attack as damage and its defense as hpCost. At mp 0, only
                                // 6209, 6210 and 6211 still have an effect. For example, 6205 with
                                // an s of 50 on a target with mp 0 gives damage 0.
                                if (Game.entries[activeSlot].mp > 0) {
                                    if (characterIndex == 6211) {
                                        Game.entries[activeSlot].damage = Game.entries[activeSlot].getAttack();
                                        Game.entries[activeSlot].hpCost = (short) Game.entries[activeSlot].getDefense();
                                    } else {
                                        Game.entries[activeSlot].damage = s;
                                    }
                                } else if (characterIndex == 6209 || characterIndex == 6210) {
                                    Game.entries[activeSlot].damage = s;
                                } else if (characterIndex == 6211) {
                                    Game.entries[activeSlot].damage = Game.entries[activeSlot].getAttack();
                                    Game.entries[activeSlot].hpCost = (short) Game.entries[activeSlot].getDefense();
                                } else {
                                    Game.entries[activeSlot].damage = 0;
                                }
                                setState((byte) 62);
                            }
                        }
                        // One of the item is taken away and the list rebuilt after every confirm,
                        // whatever range the id fell in.
                        skillData.consume(characterIndex, (short) 1);
                        buildSkillRows();
                        Game.entries[playerIndex].resetState();
                    }
                    // Backs out to the item list. It undoes the same state as a cancel from state
                    // 17.
                    if (Game.consumeKeyAction(18)) {
                        if (!inBattle) {
                            units[actorIndex].setDone(false);
                        } else {
                            inBattle = false;
                            Game.entries[activeSlot].setDone(false);
                        }
                        Game.difficulty = 0;
                        lastTarget = -1;
                        selectedIcon = -1;
                        Game.entries[playerIndex].actionGauge = 0;
                        moveFrontToMin(BattleScreen.currentTargets);
                        cooldown = 0;
                        setState((byte) 32);
                    }
                    Game.clearKeys();
                    return;
                }
                // The skill list. The selection moves with actions 11/2 and 13/8 and wraps at both
                // ends of skillIds.
                case 30: {
                    if (Game.consumeKeyAction(11) || Game.consumeKeyAction(2)) {
                        dialogState = 0;
                        --actionType;
                        // Wrapping upward jumps to the last skill and scrolls the window to the
                        // bottom. With 6 skills and 4 rows, actionType becomes 5, firstVisibleRow
                        // 2 and lastMenuIndex 3. The return ends the tick early.
                        if (actionType < 0) {
                            actionType = (byte) (Game.entries[playerIndex].skillIds.length - 1);
                            lastMenuIndex = 3;
                            firstVisibleRow = (byte) (Game.entries[playerIndex].skillIds.length - visibleRows);
                            return;
                        }
                        --lastMenuIndex;
                        if (lastMenuIndex < 0) {
                            lastMenuIndex = 0;
                            --firstVisibleRow;
                            if (firstVisibleRow < 0) {
                                firstVisibleRow = 0;
                            }
                        }
                    }
                    // Moving down past the bottom row scrolls instead. With 6 skills, going from
                    // row 3 with top 0 clamps the row to 3 and moves the top to 1. The top can
                    // never pass length minus visibleRows.
                    if (Game.consumeKeyAction(13) || Game.consumeKeyAction(8)) {
                        dialogState = 0;
                        ++actionType;
                        if (actionType > Game.entries[playerIndex].skillIds.length - 1) {
                            actionType = 0;
                            lastMenuIndex = 0;
                            firstVisibleRow = 0;
                            return;
                        }
                        ++lastMenuIndex;
                        if (lastMenuIndex >= visibleRows) {
                            lastMenuIndex = (byte) (visibleRows - 1);
                            ++firstVisibleRow;
                            if (firstVisibleRow >= Game.entries[playerIndex].skillIds.length - visibleRows) {
                                firstVisibleRow = (byte) (Game.entries[playerIndex].skillIds.length - visibleRows);
                            }
                        }
                    }
                    // Runs only when canUseSkill allows it. The skill's command id decides whether
                    // a target has to be picked first.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        if (Game.entries[playerIndex].canUseSkill()) {
                            switch (BattleScreen.getCurrentCommandId()) {
                                // These ids target a unit. The cursor starts on the alive unit
                                // with the highest index and state 5 handles the pick.
                                case 3000:
                                case 3001:
                                case 3100:
                                case 3102:
                                case 3200: {
                                    inBattle = false;
                                    for (short n5 = 0; n5 < units.length; ++n5) {
                                        if (!units[n5].alive) continue;
                                        actorIndex = n5;
                                    }
                                    selectedIcon = units[actorIndex].iconId;
                                    selectCombatant(actorIndex, 1);
                                    setState((byte) 5);
                                    break;
                                }
                                // These ids need no pick. The skill is selected, prepared and
                                // applied at once, and state 46 follows.
                                case 3010:
                                case 3011:
                                case 3110:
                                case 3111:
                                case 3210: {
                                    Game.entries[playerIndex].selectSkill(actionType);
                                    for (short n6 = 0; n6 < units.length; ++n6) {
                                        if (units[n6].alive) {
                                            actorIndex = n6;
                                        }
                                    }
                                    selectedIcon = units[actorIndex].iconId;
                                    selectCombatant(actorIndex, 1);
                                    resetAllUnits();
                                    deselectAll();
                                    Game.entries[playerIndex].prepare();
                                    Game.entries[playerIndex].applySkill(Game.entries[playerIndex].getSkillCount());
                                    setState((byte) 46);
                                    break;
                                }
                                // These ids target an entry in Game.order. The starting position
                                // depends on the player's team.
                                case 3020:
                                case 3120:
                                case 3220:
                                case 3221: {
                                    inBattle = true;
                                    // Team 0 starts the cursor at order index 1, team 1 at index
                                    // 0, and any other team at index 2.
                                    if (Game.entries[playerIndex].team == 0) {
                                        Game.difficulty = 1;
                                    } else if (Game.entries[playerIndex].team == 1) {
                                        Game.difficulty = 0;
                                    } else {
                                        Game.difficulty = 2;
                                    }
                                    // With fewer than two entries in order, the start falls back
                                    // to 0, so the index stays inside the array.
                                    if (Game.order.length < 2) {
                                        Game.difficulty = 0;
                                    }
                                    activeSlot = Game.order[Game.difficulty];
                                    selectCombatant(activeSlot, 0);
                                    selectedIcon = Game.entries[activeSlot].iconId;
                                    setState((byte) 5);
                                    break;
                                }
                                // Works out one value from the skill's stat row and its element
                                // row and writes it as damage on every entry in Game.entries.
                                case 3230: {
                                    Game.entries[playerIndex].selectSkill(actionType);
                                    short n7 = 0;
                                    n7 = Game.entries[playerIndex].skillIds[actionType][0];
                                    int n8 = 0;
                                    n8 = Math.abs(GameData.statTable[n7][1]);
                                    int n9 = 0;
                                    n9 = BattleScreen.getElementIndex(n8);
                                    int n10 = Game.entries[playerIndex].getMp() / 3;
                                    // damage = stat[2] × (levelBonus + 3) × element scale +
                                    // element base + mp/3. For example, 10 × (2+3) × 2 + 5 + 30/3
                                    // gives 115. Values of 0 or less become 1.
                                    short s = (short) (GameData.statTable[n7][2] * (Game.entries[playerIndex].getLevelBonus(actionType) + 3) * GameData.elementTable[n9][GameData.scaleColumn] + GameData.elementTable[n9][GameData.baseColumn] + n10);
                                    if (s <= 0) {
                                        s = 1;
                                    }
                                    for (int i = 0; i < Game.entries.length; ++i) {
                                        Game.entries[i].damage = s;
                                    }
                                    resetAllUnits();
                                    deselectAll();
                                    Game.entries[playerIndex].prepare();
                                    Game.entries[playerIndex].applySkill(Game.entries[playerIndex].getSkillCount());
                                    setState((byte) 43);
                                }
                            }
                            // Every skill that is accepted is charged here, including those that
                            // still go on to a target pick. A cancel in state 5 zeroes the gauge
                            // and reverses the order.
                            lastTarget = Game.entries[playerIndex].team;
                            Game.entries[playerIndex].actionGauge += 100 - Game.entries[playerIndex].getSpeed();
                            moveMinToFront(BattleScreen.currentTargets);
                            animationTimer = 12;
                            cooldown = 12;
                            battleState = 1;
                        } else {
                            dialogState = 1;
                        }
                    }
                    // Back returns to the ring and resets the scroll window, but actionType keeps
                    // the last selection.
                    if (Game.consumeKeyAction(18)) {
                        lastMenuIndex = 0;
                        firstVisibleRow = 0;
                        dialogState = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // The technique list scrolls like the skill list but over skillIdsB. While the
                // technique hint is pending, movement and back are ignored.
                case 31: {
                    if ((Game.consumeKeyAction(11) || Game.consumeKeyAction(2)) && !techniqueHintPending) {
                        dialogState = 0;
                        --battleMode;
                        if (battleMode < 0) {
                            battleMode = (byte) (Game.entries[playerIndex].skillIdsB.length - 1);
                            lastMenuIndex = 3;
                            firstVisibleRow = (byte) (Game.entries[playerIndex].skillIdsB.length - visibleRows);
                            return;
                        }
                        --lastMenuIndex;
                        if (lastMenuIndex < 0) {
                            lastMenuIndex = 0;
                            --firstVisibleRow;
                            if (firstVisibleRow < 0) {
                                firstVisibleRow = 0;
                            }
                        }
                    }
                    if ((Game.consumeKeyAction(13) || Game.consumeKeyAction(8)) && !techniqueHintPending) {
                        dialogState = 0;
                        ++battleMode;
                        if (battleMode > Game.entries[playerIndex].skillIdsB.length - 1) {
                            battleMode = 0;
                            lastMenuIndex = 0;
                            firstVisibleRow = 0;
                            return;
                        }
                        ++lastMenuIndex;
                        if (lastMenuIndex >= visibleRows) {
                            lastMenuIndex = (byte) (visibleRows - 1);
                            ++firstVisibleRow;
                            if (firstVisibleRow >= Game.entries[playerIndex].skillIdsB.length - visibleRows) {
                                firstVisibleRow = (byte) (Game.entries[playerIndex].skillIdsB.length - visibleRows);
                            }
                        }
                    }
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        if (techniqueHintPending) {
                            if (animFrame > 25) {
                                techniqueHintPending = false;
                                resetPopup();
                            }
                        } else if (Game.entries[playerIndex].isAlive()) {
                            // handleCommand runs first. Only if stateFlag is still 0 afterwards is
                            // the technique slot selected and applied. A dead player gets
                            // dialogState 1 instead.
                            handleCommand();
                            if (stateFlag == 0) {
                                Game.entries[playerIndex].selectSkillSlot();
                                Game.entries[playerIndex].applySkillSlot(Game.entries[playerIndex].skillSlot);
                            }
                        } else {
                            dialogState = 1;
                        }
                    }
                    // Back clears the selections and the phase before it returns to the ring.
                    if (Game.consumeKeyAction(18) && !techniqueHintPending) {
                        lastMenuIndex = 0;
                        firstVisibleRow = 0;
                        dialogState = 0;
                        System.gc();
                        deselectAll();
                        phase = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // The item list scrolls over effectNames. While the item hint is pending, movement
                // and back are ignored.
                case 32: {
                    if ((Game.consumeKeyAction(11) || Game.consumeKeyAction(2)) && !itemHintPending) {
                        --cmdIndex;
                        if (cmdIndex < 0) {
                            cmdIndex = (byte) (effectNames.length - 1);
                            lastMenuIndex = 3;
                            firstVisibleRow = (byte) (effectNames.length - visibleRows);
                            return;
                        }
                        --lastMenuIndex;
                        if (lastMenuIndex < 0) {
                            lastMenuIndex = 0;
                            --firstVisibleRow;
                            if (firstVisibleRow < 0) {
                                firstVisibleRow = 0;
                            }
                        }
                    }
                    if ((Game.consumeKeyAction(13) || Game.consumeKeyAction(8)) && !itemHintPending) {
                        ++cmdIndex;
                        if (cmdIndex > effectNames.length - 1) {
                            cmdIndex = 0;
                            lastMenuIndex = 0;
                            firstVisibleRow = 0;
                            return;
                        }
                        ++lastMenuIndex;
                        if (lastMenuIndex >= visibleRows) {
                            lastMenuIndex = (byte) (visibleRows - 1);
                            ++firstVisibleRow;
                            if (firstVisibleRow >= effectNames.length - visibleRows) {
                                firstVisibleRow = (byte) (effectNames.length - visibleRows);
                            }
                        }
                    }
                    // Confirm checks the hint flag first, so the first accepted press only closes
                    // the hint. Items are used only when the list has at least one row.
                    if (Game.consumeKeyAction(14) || Game.consumeKeyAction(5)) {
                        System.gc();
                        if (itemHintPending) {
                            if (animFrame > 25) {
                                itemHintPending = false;
                                resetPopup();
                            }
                        } else if (effectNames.length > 0) {
                            characterIndex = -1;
                            characterIndex = getSelectedId();
                            // The 6201–6224 items pick a target from Game.order and the 6001–6016
                            // items pick a unit. Both open state 18, where the item is later taken
                            // away.
                            switch (characterIndex) {
                                case 6212:
                                case 6213:
                                case 6214:
                                case 6215:
                                case 6216:
                                case 6217:
                                case 6218:
                                case 6219:
                                case 6220:
                                case 6221:
                                case 6222:
                                case 6223:
                                case 6224:
                                case 6201:
                                case 6202:
                                case 6203:
                                case 6204:
                                case 6205:
                                case 6206:
                                case 6207:
                                case 6208:
                                case 6209:
                                case 6210:
                                case 6211: {
                                    // The starting cursor comes from the team rule used in state
                                    // 30: team 0 starts at 1, team 1 at 0, any other team at 2,
                                    // and 0 when order has fewer than two entries.
                                    inBattle = true;
                                    if (Game.entries[playerIndex].team == 0) {
                                        Game.difficulty = 1;
                                    } else if (Game.entries[playerIndex].team == 1) {
                                        Game.difficulty = 0;
                                    } else {
                                        Game.difficulty = 2;
                                    }
                                    if (Game.order.length < 2) {
                                        Game.difficulty = 0;
                                    }
                                    activeSlot = Game.order[Game.difficulty];
                                    selectCombatant(activeSlot, 0);
                                    selectedIcon = Game.entries[activeSlot].iconId;
                                    setState((byte) 18);
                                    break;
                                }
                                case 6001:
                                case 6002:
                                case 6003:
                                case 6004:
                                case 6005:
                                case 6006:
                                case 6007:
                                case 6008:
                                case 6009:
                                case 6010:
                                case 6011:
                                case 6012:
                                case 6013:
                                case 6014:
                                case 6015:
                                case 6016: {
                                    inBattle = false;
                                    for (short n11 = 0; n11 < units.length; ++n11) {
                                        if (!units[n11].alive) continue;
                                        actorIndex = n11;
                                    }
                                    selectedIcon = units[actorIndex].iconId;
                                    selectCombatant(actorIndex, 1);
                                    setState((byte) 18);
                                    break;
                                }
                                // These items need no pick. Each entry gets column 3 of the item's
                                // row as damage, or 0 when its mp is 0. One item is taken away at
                                // once and state 43 follows.
                                case 6301:
                                case 6302: {
                                    short n4 = characterIndex;
                                    short n12 = skillData.indexOf(n4);
                                    short s = skillData.table[n12][3];
                                    for (int i = 0; i < Game.entries.length; ++i) {
                                        if (Game.entries[i].mp > 0 || n4 == 6209 || n4 == 6210 || n4 == 6211) {
                                            Game.entries[i].damage = s;
                                            continue;
                                        }
                                        Game.entries[i].damage = 0;
                                    }
                                    resetAllUnits();
                                    deselectAll();
                                    setState((byte) 43);
                                    skillData.consume(characterIndex, (short) 1);
                                    buildSkillRows();
                                }
                            }
                            // The gauge is charged for every confirmed item. For items that open
                            // state 18, a later cancel zeroes it again.
                            lastTarget = Game.entries[playerIndex].team;
                            Game.entries[playerIndex].actionGauge += 100 - Game.entries[playerIndex].getSpeed();
                            moveMinToFront(BattleScreen.currentTargets);
                            animationTimer = 12;
                            cooldown = 12;
                            battleState = 1;
                        }
                    }
                    // Back returns to the ring and resets the scroll window.
                    if (Game.consumeKeyAction(18) && !itemHintPending) {
                        lastMenuIndex = 0;
                        firstVisibleRow = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // Confirm only dismisses the canMove hint, in phase 2, once animFrame is above 25.
                case 46: {
                    if (!Game.consumeKeyAction(14) && !Game.consumeKeyAction(5)) {
                        return;
                    }
                    if (phase == 2 && canMove && animFrame > 25) {
                        canMove = false;
                        resetPopup();
                    }
                    return;
                }
                // Each counted press in phase 1 moves to the next effectD slot and restarts it at
                // frame 0. It stops at slot 4, and skillIndex is reset either way.
                case 49:
                case 60: {
                    if (!Game.consumeKeyAction(14) && !Game.consumeKeyAction(5)) {
                        return;
                    }
                    if (phase == 1 && areaIndex < 4) {
                        ++areaIndex;
                        effectD[areaIndex].setFrame((short) 0);
                        effectType = 0;
                    }
                    skillIndex = 0;
                    return;
                }
                // The timing minigame. Only the first press in phase 2 counts, because autoMode
                // latches it.
                case 50:
                case 56: {
                    if (!Game.consumeKeyAction(14) && !Game.consumeKeyAction(5)) {
                        return;
                    }
                    if (phase == 2 && !autoMode) {
                        // This first call's result is not used. The value it returns is fetched
                        // again for setMode.
                        Effect.pickIndex(effectB.getValue());
                        if (commandType == 50) {
                            Effect.setMode((byte) Effect.pickIndex(effectB.getValue()));
                            try {
                                // State 50 works out damage from calculateHeroDamage and stores it
                                // on the unit at actorIndex. State 56 hands the result to
                                // applyHeroDamage instead.
                                short n13 = (short) calculateHeroDamage();
                                units[actorIndex].skillDamage = 0;
                                units[actorIndex].missFlag = 0;
                                // Xác suất miss 5%
                                if (Util.nextInt(100) < 5) {
                                    units[actorIndex].missFlag = 1;
                                } else {
                                    // The tier scales the base damage with integer math. For a
                                    // base of 37, tier 0 gives 37×5/10 = 18, tier 1 gives 37, and
                                    // tier 2 gives 55.
                                    switch (Effect.pickTier()) {
                                        case 0: {
                                            units[actorIndex].skillDamage = (short) (n13 * 5 / 10);
                                            break;
                                        }
                                        case 1: {
                                            units[actorIndex].skillDamage = (short) (n13 * 10 / 10);
                                            break;
                                        }
                                        case 2: {
                                            units[actorIndex].skillDamage = (short) (n13 * 15 / 10);
                                        }
                                    }
                                    // A tier outside 0 to 2, or a very small base, leaves 0 or
                                    // less, which is raised to 1. A hit that is not a miss always
                                    // does at least 1 damage.
                                    if (units[actorIndex].skillDamage <= 0) {
                                        units[actorIndex].skillDamage = 1;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Effect.setMode((byte) Effect.rollBonus(effectB.getValue()));
                            applyHeroDamage();
                        }
                        // Marks effectB as finished and starts effectC at type 5 from frame 0, so
                        // the result can play.
                        effectB.done = true;
                        autoMode = true;
                        effectC.start((byte) 5);
                        effectC.setFrame((short) 0);
                    }
                    // Runs for any confirm in these states, even one that was ignored.
                    skillIndex = 0;
                    System.gc();
                    return;
                }
                // A repeated-press minigame for the whole party. Each counted press in phase 1
                // runs computeAllyDamage and raises every unit's level.
                case 51: {
                    if (!Game.consumeKeyAction(14) && !Game.consumeKeyAction(5)) {
                        return;
                    }
                    if (phase == 1 && rewardLevel < 5 && stepCounter < 30) {
                        ++rewardTier;
                        computeAllyDamage();
                        // Each unit's effect in unitEffects is set to the current rewardLevel
                        // frame, so presses show frames 1 to 4.
                        for (int i = 0; i < units.length; ++i) {
                            units[i].level++;
                            unitEffects[i].setFrame((short) rewardLevel);
                        }
                        ++rewardLevel;
                    }
                    // In phase 2, once countdown2 is at most 10, skillIndex keeps its value.
                    // Otherwise it is reset to 0.
                    if (phase == 2 && countdown2 <= 10) return;
                    skillIndex = 0;
                    return;
                }
                // State 67 takes a confirm from the queue but does nothing with it.
                case 67: {
                    if (!Game.consumeKeyAction(14) && !Game.consumeKeyAction(5)) {
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception e3) {
            // Any exception thrown while handling a state is printed and ends the tick. Whatever
            // the state had changed before the throw stays changed.
            e3.printStackTrace();
            return;
        }
    }
}
