/*
 * Runs the battle one frame at a time. update reads the current battle state through getState and,
 * inside that state, the shared phase field; it then moves fighters, starts and watches the static
 * Effect objects, changes statuses and hands over to the next state with setState. Fighters live
 * in two arrays, Game.entries and units. The index fields playerIndex, activeSlot, actorIndex and
 * targetIndex name who acts and who is struck in the running sequence. Every sequence expects
 * phase to start at 0 and puts it back to 0 when it leaves. Most sequences end in state 13, which
 * asks allDefeated whether to go back to state 1. Effect finished flags and pollFrames(0) results
 * decide when each phase step moves on, and handleInput runs after each frame's state work.
 */
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    private static Image effectImage = null;
    private static Image enabledEndIcon = null;
    private static Image disabledAttackIcon = null;
    private static Image charImage = null;
    private static Image bgImage = null;
    private static Image bowImage = null;
    private static Image bannerImage2 = null;
    private static Image frameImage = null;
    private static Image effectImage2 = null;
    private static Image dialogImage = null;
    private static Image barImage = null;
    private static Image arrowImage = null;
    public static Image bannerImage = null;
    public static Image coinImage2 = null;
    public static Image cursorImage = null;
    public static Image barImage2 = null;
    public static Image hamaHeadImage = null;
    public static Image overlayImage = null;
    public static Image elementIcon2 = null;
    public static Image footerImage = null;
    public static Image buttonImage = null;
    public static Image buffImage = null;
    public static Image healthImage = null;
    public static Image coinImage = null;

    /**
     * Fighters picked by actorIndex and targetIndex; update reads their statuses, hp, animation
     * flags and positions and moves them during lunges. Loops pair units[i] with hitEffects[i],
     * unitEffects[i] or fallEffects[i], so this array can hold at most four fighters.
     */
    public static BattleUnit[] units;

    /**
     * Pause counter used by states 7 and 22 after a hit lands. It grows by 2 per frame and the
     * pause ends when it passes 20, which happens on the eleventh frame (2, 4, … 22). Both
     * sequences put it back to 0 when they finish.
     */
    private short caseStep = 0;
    /**
     * Set to false whenever a skill or item sequence hands control back to state 1.
     */
    private boolean busy = false;
    /**
     * Turn-order list. update passes it to sortByPriority whenever a fighter falls, and to
     * moveMinToFront when a turn closes with a meter increase; update never assigns it.
     */
    public static Constants[] currentTargets = null;

    /**
     * Animations shared by every sequence. A sequence starts one with setMode and setFrame, leaves
     * a phase once its finished flag turns true, and lands hits on frames where pollFrames(0) is
     * positive. confirm is cleared once an effect has finished and set again when the sequence
     * resets.
     */
    private static Effect attackEffect = new Effect();
    private static Effect strikeEffect = new Effect();
    private static Effect timingEffect = new Effect();
    private static Effect spellEffect = new Effect();
    private static Effect buffEffect = new Effect();
    private static Effect actionEffect = new Effect();
    /**
     * One effect per fighter slot, indexed in the same loops as units (and, for unitEffects, also
     * Game.entries). These arrays have four slots, so those loops must never see more than four
     * fighters.
     */
    private static Effect[] hitEffects = new Effect[4];
    /**
     * Projectiles of the chained area attacks in states 49 and 60; areaIndex names the last one in
     * play, so it must stay within 0 to 4.
     */
    private static Effect[] areaEffects = new Effect[5];
    private static Effect[] unitEffects = new Effect[4];
    /**
     * Opening effect of most skill sequences, started with mode 11 in phase 0. Many states clear
     * its confirm at the top of each frame once it has finished.
     */
    private static Effect trailEffect = new Effect();
    private static Effect[] fallEffects = new Effect[4];

    /**
     * Position of a travelling projectile in states 39, 59, 63, 64 and 65. It is seeded next to
     * the caster in phase 0 and pulled toward a unit each frame until it is low enough to land.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Status index most recently changed. Every status change in update assigns it immediately
     * before calling applyStatus, applyStatusNow, clearStatus or removeStatus, and that order is
     * kept throughout.
     */
    public static int pendingAction = -1;

    /**
     * While true, state 6 stays in phase 3 after the lunge and never opens the timing window of
     * phase 4.
     */
    public static boolean autoPlay = true;

    /**
     * State 46 holds in phase 2 while this is true and calls finishSpellCast once it turns false.
     */
    public static boolean canMove = true;
    /**
     * State 7 keeps the attacker parked beside its target in phase 1 until this turns false or the
     * defender is dead, skill-locked or done.
     */
    public static boolean attackHintPending = true;
    public static boolean comboFlag = false;

    public static Image barHpImage = null;
    public static Image frameLogo = null;
    /**
     * Vertical slide offset; set to 0 each time advanceTick reports that an enemy's slide in or
     * out has ended.
     */
    public static int offsetDy = 0;
    public static int cellSize = 36;
    public static int panelHeight = 130;
    public static int baseValue = 42;

    private String descPhapThuat = "Pháp thuật sẽ căn cứ vào nhân vật cùng quái vật ở thuộc tính tương khắc";
    private String descDaoCu = "Đạo cụ có thể khôi phục lượng \"Tinh\" \"Thần\", hoặc tạm thời gia tăng thuộc tính.";
    private String[] menuLabels = null;
    private String[] messages = null;
    private String[] extraLines = null;
    /**
     * Step within the current battle state. Each sequence begins at 0 and sets phase back to 0
     * around its setState call, so a newly entered state never inherits a step from the previous
     * one.
     */
    public static int phase = 0;

    /**
     * Home position of whoever lunges or is moved in states 6, 7, 22, 36 and 37; the mover is put
     * back here when the move ends.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Destination x of a lunge (counter2 holds the y). Each walking step covers (home −
     * destination) / moveSteps in x and y.
     */
    private int cursorCounter = 0;
    private int counter2 = 0;

    /**
     * Index into Game.entries of the fighter on the receiving end: the defender in state 7, and
     * the ally or target of the skill, item and enemy-skill sequences.
     */
    private short activeSlot = -1;
    /**
     * Index into units of the unit being struck. Area sequences overwrite it with the last
     * in-battle unit they scan, so their closing phase waits on that unit's animation. Several
     * sequences reset it to -1.
     */
    private short actorIndex = -1;
    /**
     * Index into Game.entries of the fighter taking the current action; states 15, 22 and 36 set
     * it back to -1 when they end.
     */
    private static short playerIndex = -1;
    /**
     * Index into units of the acting enemy in states 7, 16 and 27 and in the enemy skill states
     * 12, 34 and 52 to 57. It is cleared to -1 when those states end.
     */
    private static short targetIndex = -1;
    /**
     * Frames spent in the opening part of a combo or area attack; reset to 0 when that sequence
     * ends.
     */
    private int stepCounter = 0;

    /**
     * Stage of the running effect that is on show: -1 for none, 0 for the opening trail, and 1 to
     * 4 for later stages as a sequence advances. update only writes this field.
     */
    private byte effectType = -1;

    /**
     * Number of steps a lunge is split into. Each step moves by the home-to-destination distance
     * divided by this value, so it must not be 0. State 6 sets it from stepsFor(moveSpeed); state
     * 36 reads it without setting it.
     */
    private int moveSteps = 1;
    /**
     * Frames since the timing window of state 6 or 7 opened. It starts at -1 and is
     * pre-incremented, so the first frame counted is 0. Both states put it back to -1 when they
     * end.
     */
    private static int attackCounter = -1;

    /**
     * Counts frames while a strike in states 6 and 36 plays; set back to -1 when the mover heads
     * home.
     */
    private int gridIndex = -1;

    /**
     * Frame counter for the combo timing window of states 10 and 51. It starts at -1, and the
     * window covers values 10 to 16.
     */
    private int countdown2 = -1;
    /**
     * Set to 1 when a combo enters its timing phase and back to 0 on reset.
     */
    private int mode = 0;

    /**
     * Point 5 px right of and below the defender in state 7, where the defender stands while pose
     * 15 plays. moveFromX and counter hold the defender's home, so phase 4 can return it there.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int moveFromX = 0;
    private int counter = 0;
    /**
     * Frames counted in state 14 after pose 15 ends; the state finishes on the fourth such frame.
     */
    private int idleCounter = 0;

    /**
     * Set to 1 while state 7 runs its follow-up in phase 7, and back to 0 when that state exits.
     */
    public static byte skillType = 0;

    /**
     * animationTimer, cooldown and battleState are set to 12, 12 and 1 whenever a turn closes with
     * a meter increase. State 13 puts battleState back to 0, and state 16 resets cooldown after a
     * unit falls.
     */
    private static int animationTimer = 0;
    private static int cooldown = 12;
    private static int battleState = 0;
    private int currentIndex = 0;

    /**
     * Set to 1 by the leaving sequence of state 61 before it goes to state 0.
     */
    public static int mode2 = 0;
    private byte autoBattle = -1;
    /**
     * Enemy skill code. State 12/34 dispatches on it, and states 54, 55 and 57 read it to choose
     * effects and side statuses.
     */
    private short skillId = 0;
    /**
     * Counts down once per frame inside a timing window, starting from 6. A press while it is
     * still above 2 takes the early branch; a press once it is below 3 takes the late branch.
     * Sequences set it back to 6 on exit.
     */
    private int countdown = 6;
    /**
     * True only after a late-branch press in the combo windows of states 10 and 51.
     */
    private boolean confirmFlag = false;
    /**
     * Cleared when a combo timing press is early or never comes, and set again on reset.
     */
    private boolean active = true;
    private short damageTotal = 0;
    /**
     * Wait counter used at the close of many sequences while the player fighter isMoving. areaFlag
     * latches the wait on, so once started it runs its full 21 frames even if movement stops.
     */
    private int idleTicks = 0;
    /**
     * Set to 0 when a combo starts and to 5 when its timing phase opens. State 52 adds 1 for every
     * landed hit frame.
     */
    private byte rewardTier = 0;

    /**
     * Per-fighter hit counters for state 53, indexed by position in Game.entries, so Game.entries
     * may hold at most three fighters while that state runs. They are cleared in its last phase.
     */
    private byte[] hitMarks = new byte[3];
    /**
     * Cleared when the leaving sequence of state 61 finishes.
     */
    public static boolean allPlayersDown = false;
    /**
     * When set, state 13 takes every unit out of battle on each frame in which allDefeated reports
     * true.
     */
    private static boolean allMembersDown = false;

    private static short actionCode = 0;
    /**
     * Row of the player fighter's unitSkills table that state 41 reads; battleMode plays the same
     * part for skillTable in states 33, 45 and 40.
     */
    public static byte actionType = 0;
    public static byte battleMode = 0;
    private static byte flagByte = 0;
    private byte visibleRows = 4;

    /**
     * Item or skill code for states 47, 48, 62 and 63, which switch on it.
     */
    public short characterIndex = -1;
    /**
     * unitId of the fighter whose turn just closed with a meter increase; state 1 clears it to -1.
     */
    public static int lastTarget = -1;

    /**
     * Point on the struck unit, 5 px lower, noted when state 10 begins.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * Spell position in state 46: 5 px left of and 60 px above the caster.
     */
    private short slideX = 0;
    private short slideY = 0;

    /**
     * Marker position over the current target, 5 to 15 px left of it and 10 to 22 px above it. The
     * loops in states 39, 59 and 65 leave it over the last unit.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Combo depth. Reaching 5 ends the opening wait of state 10 at once and that of state 51
     * early; both states reset it to 1.
     */
    private byte comboLevel = 1;
    /**
     * Last active projectile slot of states 49 and 60, from 0 to 4. areaStep walks from 0 up to
     * it, and areaCounter times each step.
     */
    private byte areaIndex = 0;
    private byte areaStep = 0;
    private byte areaCounter = 0;

    /**
     * Stat rows per unit, looked up through unitIndex(). Column 22 is tested for 0, where enemy
     * skills slide in and out with advanceTick, and for negative values, where the slide is
     * skipped and several item effects apply their status. Column 9 is tested in state 7, where
     * its sign picks between two follow-ups.
     */
    public static short[][] unitStats;

    /**
     * Set once an area attack has charged (phase 1 of state 49 or 60) and cleared on reset.
     */
    private boolean animating = false;
    /**
     * Grows by 6 per frame in state 2 and stops at 26: 6, 12, 18, 24, 26.
     */
    private int scrollOffset = 0;
    private int hpStep = 30;

    /**
     * State 2 sweeps angleA and angleB. Many sequences restore them to 90 and 360, with angleStep
     * 0, before state 2 can run again; angleStep limits the fast part of the sweep to eight
     * frames.
     */
    private static int angleStep;
    private static int angleA = 90;
    private static int angleB = 360;
    private int[][] hitCounts = new int[3][5];

    private String[][] effectNames = null;

    private static Image huohuBigHeadImage = null;
    private static Image battleIcon = null;
    private static Image bonusIcon = null;
    /**
     * Screen position of each area projectile, [slot][0] for x and [slot][1] for y, moved each
     * frame in phase 2 of states 49 and 60.
     */
    private int[][] areaPositions = new int[5][2];
    private boolean areaFlag = false;

    // Advances the battle state machine by one frame.
    public final void update() {
        // Any exception thrown during a frame is printed and swallowed, so the next call resumes
        // from whatever state and phase were left. handleInput is skipped for the frame that
        // failed.
        try {
            // Fighters that are low on health switch to the weak pose.
            for (int i = 0; i < Game.entries.length; i++) {
                // The percentage uses integer division: hp 19 of max 100 gives 19 and switches the
                // pose, while hp 20 gives 20 and does not. Sleeping, frozen or dead fighters,
                // fighters not in pose 4, and every fighter while state 6 runs are left as they
                // are.
                if (Game.entries[i].statuses[Constants.STATUS_SLEEP] == 0 && Game.entries[i].statuses[Constants.STATUS_FREEZE] == 0 && Game.entries[i].actState() == 4
                        && Game.entries[i].hp * 100 / Game.entries[i].maxHp() < 20 && getState() != 6 && !Game.entries[i].dead) {
                    Game.entries[i].setAnim((byte) 8);
                }
            }
            // Each case is one battle state, and phase selects the step within it. States not
            // listed do nothing here but still reach handleInput.
            switch (getState()) {
                // State 1 opens a new turn: every unit is reset, lastTarget, phase and comboFlag
                // are cleared, and processTurn decides what comes next.
                case 1:
                    resetAllUnits();
                    lastTarget = -1;
                    phase = 0;
                    comboFlag = false;
                    processTurn();
                    // resetPopup runs on every frame of states 1, 2 and 3.
                    resetPopup();
                    break;
                // State 2 turns the two angles toward each other and slides scrollOffset in; it
                // never changes state itself.
                case 2:
                    // From 90/360 with angleStep 0, each of the first eight frames moves angleB
                    // down by 40 and angleA up by 40 while angleStep climbs by 3 to 24. After that
                    // the angles move by 10 per frame, so angleB reaches exactly 0 on frame 12.
                    // angleA wraps around with % 360.
                    if (angleB > 0) {
                        angleB -= 10;
                        angleA += 10;
                        if (angleStep < 24) {
                            angleA += 30;
                            angleB -= 30;
                            angleStep += 3;
                        }
                        if (angleA > 360) {
                            angleA %= 360;
                        }
                    }
                    // Undoes any drop below 0 in the same frame and clamps angleB at 0, while
                    // angleA is kept within 0 to 360.
                    if (angleB < 0) {
                        angleB += 10;
                        angleA -= 10;
                        if (angleB > 0) {
                            angleB = 0;
                        }
                        if (angleA < 0) {
                            angleA += 360;
                        }
                    }
                    scrollOffset += 6;
                    if (scrollOffset >= 26) {
                        scrollOffset = 26;
                    }
                    resetPopup();
                    break;
                // State 3 resets the popup and then hands the whole frame to performAttack.
                case 3:
                    resetPopup();
                    performAttack();
                    break;
                // State 6: player fighter playerIndex lunges at unit actorIndex, strikes after a
                // timing window, then walks back.
                case 6:
                    // Once the timing effect has finished, its confirm is cleared at the top of
                    // every frame of this state.
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            // The marker goes 15 px left of and 22 px above the target. The lunge
                            // destination is 15 px right of and below it, and the fighter's
                            // current spot is kept as home.
                            cursorX = units[actorIndex].x - 15;
                            cursorY = units[actorIndex].y - 22;
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            cursorCounter = units[actorIndex].x + 15;
                            counter2 = units[actorIndex].y + 15;
                            // Frames the walk takes. With home x 200, destination 80 and moveSteps
                            // 4, each step moves 30 px.
                            moveSteps = Game.entries[playerIndex].stepsFor(Game.entries[playerIndex].moveSpeed);
                            Game.entries[playerIndex].setAnim((byte) 9);
                            phase = 1;
                            break;
                        case 1:
                            // The first step is taken on the frame the wind-up pose ends.
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 10);
                                Game.entries[playerIndex].x -= (startX - cursorCounter) / moveSteps;
                                Game.entries[playerIndex].y -= (startY - counter2) / moveSteps;
                                phase = 2;
                            }
                            break;
                        case 2:
                            // Keeps stepping while pose 10 plays. The clamps treat home as lying
                            // right of and below the destination, so rounding can never carry the
                            // fighter past it.
                            Game.entries[playerIndex].x -= (startX - cursorCounter) / moveSteps;
                            Game.entries[playerIndex].y -= (startY - counter2) / moveSteps;
                            if (Game.entries[playerIndex].x < cursorCounter) {
                                Game.entries[playerIndex].x = cursorCounter;
                            }
                            if (Game.entries[playerIndex].y < counter2) {
                                Game.entries[playerIndex].y = counter2;
                            }
                            // Pose 11 starts when pose 10 ends, whether or not the destination was
                            // reached.
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 11);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[playerIndex].animDone) {
                                // Back to pose 4 at the target. Keys are cleared so that presses
                                // made during the approach cannot count inside the window.
                                Game.entries[playerIndex].setAnim((byte) 4);
                                Game.clearKeys();
                                // With autoPlay on, this phase simply repeats each frame and the
                                // timing window is not opened.
                                if (!autoPlay) {
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            // Timing window: attackCounter values 0 and 1 pass with no effect, and
                            // 2 to 8 form the window. countdown (from 6) drops once per window
                            // frame: 5, 4 and 3 at counters 2 to 4, then 2, 1, 0 and -1 at
                            // counters 5 to 8.
                            if (++attackCounter >= 2 && attackCounter <= 8) {
                                countdown--;
                                if (countdown < 3) {
                                    // Late press (counters 5 to 8): ENEMY_TURN becomes true, the
                                    // timing effect plays mode 5 from frame 0, and the strike pose
                                    // begins.
                                    if (Game.consumeConfirm()) {
                                        countdown = 0;
                                        Constants.ENEMY_TURN = true;
                                        // In all three branches ENEMY_TURN is assigned before
                                        // playPlayerTurn runs, and strike pose 5 starts right
                                        // after.
                                        playPlayerTurn();
                                        timingEffect.setMode((byte) 5);
                                        timingEffect.setFrame((short) 0);
                                        Game.entries[playerIndex].setAnim((byte) 5);
                                        phase = 5;
                                    }
                                    break;
                                }
                                // Early press (counters 2 to 4): the strike begins with ENEMY_TURN
                                // false and the timing effect is left as it was.
                                if (countdown > 2) {
                                    if (Game.consumeConfirm()) {
                                        countdown = -1;
                                        Constants.ENEMY_TURN = false;
                                        playPlayerTurn();
                                        Game.entries[playerIndex].setAnim((byte) 5);
                                        phase = 5;
                                    }
                                }
                                break;
                            } else {
                                // No press by counter 9: the strike begins exactly as for an early
                                // press.
                                if (attackCounter > 8) {
                                    countdown = -1;
                                    Constants.ENEMY_TURN = false;
                                    playPlayerTurn();
                                    Game.entries[playerIndex].setAnim((byte) 5);
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // Counts frames of the strike pose.
                            gridIndex++;
                            // On each frame where the strike pose reports a hit, the buff effect
                            // restarts and the unit takes pose 7.
                            if (Game.entries[playerIndex].hitCount(0) > 0) {
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[actorIndex].setAnim((byte) 7);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                // When the unit has SILENCE, the player fighter itself gets a
                                // 10-frame hit timer and applyPendingDamage.
                                if (units[actorIndex].statuses[Constants.STATUS_SILENCE] != 0) {
                                    Game.entries[playerIndex].hitTimer = 10;
                                    Game.entries[playerIndex].applyPendingDamage();
                                }
                                // Only a unit with none of PROTECT, SHIELD and SILENCE takes the
                                // hit; HAMA is removed first, then startHit runs.
                                if (units[actorIndex].statuses[Constants.STATUS_PROTECT] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[actorIndex].statuses[Constants.STATUS_SILENCE] == 0) {
                                    if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                        units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                        pendingAction = Constants.STATUS_HAMA;
                                        // Clearing a status follows the same three steps
                                        // everywhere in update: zero the counter, point
                                        // pendingAction at the status, then call the fighter's
                                        // clear or remove method.
                                        units[actorIndex].clearStatus(pendingAction);
                                    }
                                    units[actorIndex].startHit();
                                }
                                // Without SHIELD the unit gets a 10-frame action countdown, which
                                // phase 7 waits on before checking its hp.
                                if (units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    units[actorIndex].actionCountdown = 10;
                                }
                                // Status effects are applied before the walk home begins.
                                applyStatusEffect();
                                // First step home mirrors the approach; pose 12 plays while
                                // walking.
                                Game.entries[playerIndex].x += (startX - cursorCounter) / moveSteps;
                                Game.entries[playerIndex].y += (startY - counter2) / moveSteps;
                                Game.entries[playerIndex].setAnim((byte) 12);
                                phase = 6;
                            }
                            break;
                        case 6:
                            Game.entries[playerIndex].x += (startX - cursorCounter) / moveSteps;
                            Game.entries[playerIndex].y += (startY - counter2) / moveSteps;
                            // The clamps stop the walk at home, and the fighter is snapped there
                            // when pose 12 ends even if it has not arrived.
                            if (Game.entries[playerIndex].x > startX) {
                                Game.entries[playerIndex].x = startX;
                            }
                            if (Game.entries[playerIndex].y > startY) {
                                Game.entries[playerIndex].y = startY;
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].x = startX;
                                Game.entries[playerIndex].y = startY;
                                Game.entries[playerIndex].setAnim((byte) 11);
                                gridIndex = -1;
                                phase = 7;
                            }
                            break;
                        case 7:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                // The attacker's own defeat is checked only after its hit timer
                                // has run out. hp is pinned to 0 and turnMeter set to 999 before
                                // currentTargets is re-sorted.
                                if (Game.entries[playerIndex].hitTimer == 0 && Game.entries[playerIndex].hp <= 0) {
                                    Game.entries[playerIndex].setAnim((byte) 13);
                                    Game.entries[playerIndex].hp = 0;
                                    Game.entries[playerIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                    phase = 8;
                                }
                                // The unit is judged once its action countdown reaches 0. Phase 8
                                // follows only when the attacker's hit timer is also 0, so both
                                // timers must expire before the state can end.
                                if (units[actorIndex].actionCountdown == 0) {
                                    if (units[actorIndex].hp <= 0) {
                                        units[actorIndex].setAnim((byte) 13);
                                        units[actorIndex].hp = 0;
                                        units[actorIndex].turnMeter = 999;
                                        sortByPriority(currentTargets);
                                    }
                                    if (Game.entries[playerIndex].hitTimer == 0) {
                                        phase = 8;
                                    }
                                }
                            }
                            break;
                        case 8:
                            // Reapplies the low-health pose to the attacker while waiting, since
                            // phase 7 may have put it back to pose 4.
                            if (Game.entries[playerIndex].statuses[Constants.STATUS_SLEEP] == 0 && Game.entries[playerIndex].actState() == 4
                                    && Game.entries[playerIndex].hp * 100 / Game.entries[playerIndex].maxHp() < 20 && !Game.entries[playerIndex].dead) {
                                Game.entries[playerIndex].setAnim((byte) 8);
                            }
                            // When the unit's animation ends, the window counters, effect flags
                            // and shared switches are restored for the next strike, and control
                            // passes to state 13.
                            if (units[actorIndex].animDone) {
                                countdown = 6;
                                confirmFlag = false;
                                attackCounter = -1;
                                gridIndex = -1;
                                buffEffect.confirm = true;
                                timingEffect.confirm = true;
                                timingEffect.finished = false;
                                Constants.ENEMY_TURN = false;
                                Constants.SHOW_RESULT = false;
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 7: enemy unit targetIndex attacks player fighter activeSlot, and the
                // defender gets a timing window to respond.
                case 7:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            // The attacker's home is saved. It will stand hitW*3 left of and
                            // hitH*3 above the defender; with hitW 8 that is 24 px to the left.
                            startX = units[targetIndex].x;
                            startY = units[targetIndex].y;
                            cursorCounter = Game.entries[activeSlot].x - Game.entries[activeSlot].hitW * 3;
                            counter2 = Game.entries[activeSlot].y - Game.entries[activeSlot].hitH * 3;
                            // The defender's home, and the spot 5 px right of and below it where
                            // the defender stands while showing pose 15.
                            moveFromX = Game.entries[activeSlot].x;
                            counter = Game.entries[activeSlot].y;
                            offsetX = Game.entries[activeSlot].x + 5;
                            offsetY = Game.entries[activeSlot].y + 5;
                            phase = 1;
                            break;
                        case 1:
                            // Set every frame, so the attacker stays in place, highlighted, while
                            // it waits.
                            units[targetIndex].x = cursorCounter;
                            units[targetIndex].y = counter2;
                            units[targetIndex].highlight = 1;
                            // Moves on when attackHintPending is cleared, or at once when the
                            // defender cannot respond because it is dead, skill-locked or done.
                            if (!attackHintPending) {
                                phase = 2;
                                break;
                            }
                            if (Game.entries[activeSlot].dead || Game.entries[activeSlot].skillLocked || Game.entries[activeSlot].isDone) {
                                phase = 2;
                                break;
                            }
                            break;
                        case 2:
                            // Only a defender that can still act and has no BIND gets the window;
                            // otherwise damage is computed at once below.
                            if (!Game.entries[activeSlot].dead && !Game.entries[activeSlot].skillLocked && !Game.entries[activeSlot].isDone && Game.entries[activeSlot].statuses[Constants.STATUS_BIND] == 0) {
                                // The window covers attackCounter 5 to 11. countdown goes 5, 4, 3
                                // on counters 5 to 7 (early branch) and 2 down to -1 on counters 8
                                // to 11 (late branch).
                                if (++attackCounter >= 5 && attackCounter <= 11) {
                                    countdown--;
                                    if (countdown < 3) {
                                        // Late press: AUTO_MODE is set, the timing effect plays
                                        // mode 5, and the defender takes pose 15 before
                                        // computeDamage runs.
                                        if (Game.consumeConfirm()) {
                                            Constants.AUTO_MODE = true;
                                            timingEffect.setMode((byte) 5);
                                            timingEffect.setFrame((short) 0);
                                            countdown = 0;
                                            Game.entries[activeSlot].setAnim((byte) 15);
                                            // In every branch computeDamage is called before the
                                            // attacker's pose 5 starts.
                                            computeDamage();
                                            units[targetIndex].setAnim((byte) 5);
                                            phase = 3;
                                        }
                                        break;
                                    }
                                    // Early press: damage is computed with AUTO_MODE false.
                                    if (countdown > 2) {
                                        if (Game.consumeConfirm()) {
                                            countdown = -1;
                                            Constants.AUTO_MODE = false;
                                            computeDamage();
                                            units[targetIndex].setAnim((byte) 5);
                                            phase = 3;
                                        }
                                    }
                                    break;
                                } else {
                                    // The fallback fires from counter 12, after the window has
                                    // closed, and behaves like an early press.
                                    if (attackCounter > 10) {
                                        countdown = -1;
                                        Constants.AUTO_MODE = false;
                                        computeDamage();
                                        units[targetIndex].setAnim((byte) 5);
                                        phase = 3;
                                    }
                                }
                                break;
                            }
                            // When the defender cannot respond, damage is computed at once and the
                            // attacker swings.
                            computeDamage();
                            units[targetIndex].setAnim((byte) 5);
                            phase = 3;
                            break;
                        case 3:
                            // On hit frames, with AUTO_MODE off, the defender takes pose 7 unless
                            // it has PROTECT. With AUTO_MODE on it holds pose 15 at the shifted
                            // spot.
                            if (units[targetIndex].pendingHits(0) > 0) {
                                if (!Constants.AUTO_MODE) {
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_PROTECT] == 0) {
                                        Game.entries[activeSlot].setAnim((byte) 7);
                                    }
                                } else {
                                    Game.entries[activeSlot].setAnim((byte) 15);
                                    Game.entries[activeSlot].x = offsetX;
                                    Game.entries[activeSlot].y = offsetY;
                                }
                            }
                            if (units[targetIndex].animDone) {
                                // A defender with SILENCE, facing a unit whose stat column 9 is
                                // not negative, puts that unit into its own hit: a 10-frame
                                // countdown, startHit, and a return home.
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] != 0 && unitStats[units[targetIndex].unitIndex()][9] >= 0) {
                                    units[targetIndex].actionCountdown = 10;
                                    units[targetIndex].startHit();
                                    units[targetIndex].x = startX;
                                    units[targetIndex].y = startY;
                                    units[targetIndex].setAnim((byte) 4);
                                    phase = 4;
                                }
                                // Both branches set the same timer, so in effect the defender gets
                                // a 10-frame hit timer whenever it has no SHIELD.
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_PROTECT] == 0) {
                                    Game.entries[activeSlot].hitTimer = 10;
                                } else if (Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0) {
                                    Game.entries[activeSlot].hitTimer = 10;
                                }
                                // The attacker returns home in pose 4 once its swing ends.
                                units[targetIndex].x = startX;
                                units[targetIndex].y = startY;
                                units[targetIndex].setAnim((byte) 4);
                                phase = 4;
                            }
                            break;
                        case 4:
                            // After a late press, the defender goes back to its home spot only
                            // when its pose ends, then plays pose 9; otherwise phase 5 follows at
                            // once.
                            if (Constants.AUTO_MODE) {
                                if (Game.entries[activeSlot].animDone) {
                                    Game.entries[activeSlot].x = moveFromX;
                                    Game.entries[activeSlot].y = counter;
                                    Game.entries[activeSlot].setAnim((byte) 9);
                                    phase = 5;
                                }
                                break;
                            }
                            phase = 5;
                            break;
                        case 5:
                            units[targetIndex].highlight = 0;
                            if (Game.entries[activeSlot].animDone) {
                                Game.entries[activeSlot].setAnim((byte) 4);
                            }
                            if (targetIndex != -1) {
                                units[targetIndex].x = startX;
                                units[targetIndex].y = startY;
                            }
                            // Without SILENCE the defender's own hp is checked. With SILENCE the
                            // attacker's hp is checked instead, once its countdown has run out.
                            if (Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] == 0) {
                                if (Game.entries[activeSlot].hp <= 0) {
                                    Game.entries[activeSlot].setAnim((byte) 13);
                                    Game.entries[activeSlot].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                            } else if (units[targetIndex].actionCountdown == 0 && units[targetIndex].hp <= 0) {
                                units[targetIndex].setAnim((byte) 13);
                                units[targetIndex].turnMeter = 999;
                                sortByPriority(currentTargets);
                            }
                            // An eleven-frame pause before statuses settle. Then HAMA is removed
                            // from the defender, applyStatusSkill runs only if damage is still
                            // pending, and tickPoison runs.
                            caseStep += 2;
                            if (caseStep > 20) {
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] > 0) {
                                    Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    Game.entries[activeSlot].removeStatus(pendingAction);
                                }
                                if (Game.entries[activeSlot].pendingDmg != 0) {
                                    applyStatusSkill();
                                }
                                tickPoison();
                                phase = 6;
                            }
                            break;
                        case 6:
                            // A negative column 9 on the attacker starts a follow-up when the
                            // defender has neither SILENCE nor SHIELD: skillType 1 and a 10-frame
                            // countdown that phase 7 waits on.
                            if (unitStats[units[targetIndex].unitIndex()][9] < 0) {
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0) {
                                    skillType = 1;
                                    units[targetIndex].actionCountdown = 10;
                                    phase = 7;
                                    break;
                                }
                                phase = 8;
                                break;
                            }
                            phase = 8;
                            break;
                        case 7:
                            // The follow-up ends when the countdown reaches 0, and the attacker's
                            // pose is reset.
                            if (units[targetIndex].actionCountdown == 0) {
                                units[targetIndex].resetPose();
                                phase = 8;
                            }
                            break;
                        case 8:
                            // Clears the defender's done flag and every counter and switch this
                            // state used, then hands over to state 13.
                            Game.entries[activeSlot].isDone = false;
                            skillType = 0;
                            caseStep = 0;
                            countdown = 6;
                            targetIndex = -1;
                            confirmFlag = false;
                            timingEffect.confirm = true;
                            timingEffect.finished = false;
                            Constants.AUTO_MODE = false;
                            Constants.SHOW_RESULT = false;
                            attackCounter = -1;
                            phase = 0;
                            // Keys are cleared so a press left over from the window does not reach
                            // the next state.
                            Game.clearKeys();
                            setState((byte) 13);
                            break;
                    }
                    break;
                // State 9 is handled entirely by handleCommand; phase is not touched here.
                case 9:
                    handleCommand();
                    break;
                // State 10: a combo strike from the player fighter on unit actorIndex, with a
                // timing press that decides between the hit ending and the miss ending.
                case 10:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            // The anchor sits on the unit, 5 px lower; the marker sits 5 px left
                            // and 10 px up.
                            anchorX = units[actorIndex].x;
                            anchorY = units[actorIndex].y + 5;
                            cursorX = units[actorIndex].x - 5;
                            cursorY = units[actorIndex].y - 10;
                            phase = 1;
                            break;
                        case 1:
                            // The attack effect restarts at frame 0 and rewardTier is zeroed
                            // before updateComboEffect runs.
                            effectType = 1;
                            attackEffect.setFrame((short) 0);
                            rewardTier = 0;
                            updateComboEffect();
                            phase = 2;
                            break;
                        case 2:
                            // Each hit frame of the effect on a unit without SHIELD or BUFF
                            // removes HAMA, plays pose 7, sets a 10-frame countdown, restarts the
                            // buff effect and calls startHit.
                            if (attackEffect.pollFrames(0) > 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[actorIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                    units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    units[actorIndex].clearStatus(pendingAction);
                                }
                                units[actorIndex].setAnim((byte) 7);
                                units[actorIndex].actionCountdown = 10;
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[actorIndex].startHit();
                            }
                            // When the effect finishes, its frame index is pinned to the last
                            // frame of the current sequence, so the picture holds while the combo
                            // wait runs.
                            if (attackEffect.finished) {
                                attackEffect.frameIndex = (short) (attackEffect.data.frameSets[attackEffect.sequence].length - 1);
                            }
                            // The opening part lasts until comboLevel reaches 5 or 31 frames have
                            // passed.
                            stepCounter++;
                            if (comboLevel == 5 || stepCounter > 30) {
                                mode = 1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Tier 5 and the held last frame mark the timing phase.
                            rewardTier = 5;
                            attackEffect.frameIndex = (short) (attackEffect.data.frameSets[attackEffect.sequence].length - 1);
                            // The window covers countdown2 10 to 16. countdown goes 5, 4, 3 at 10
                            // to 12 and 2 down to -1 at 13 to 16, so a press at 13 to 16 plays
                            // Effect.ANIM_HIT and a press at 10 to 12 plays Effect.ANIM_MISS.
                            countdown2++;
                            if (countdown2 >= 10 && countdown2 <= 16) {
                                countdown--;
                                if (countdown < 3) {
                                    // Late press: confirmFlag and FLAG_ACTIVE are set, the combo
                                    // effect is refreshed, and the timing effect plays mode 5 from
                                    // frame 0.
                                    if (Game.consumeConfirm()) {
                                        effectType = 1;
                                        confirmFlag = true;
                                        Constants.FLAG_ACTIVE = true;
                                        updateComboEffect();
                                        timingEffect.setMode((byte) 5);
                                        timingEffect.setFrame((short) 0);
                                        countdown = 0;
                                        // The hit frames replace the held frame, and phase 4
                                        // watches them for landed hits.
                                        attackEffect.setFrame((short) Effect.ANIM_HIT);
                                        phase = 4;
                                    }
                                    break;
                                }
                                if (countdown > 2) {
                                    // Early press: active, confirmFlag and FLAG_ACTIVE are
                                    // cleared, the combo effect is refreshed, and the miss
                                    // animation plays.
                                    if (Game.consumeConfirm()) {
                                        effectType = 1;
                                        active = false;
                                        confirmFlag = false;
                                        Constants.FLAG_ACTIVE = false;
                                        updateComboEffect();
                                        countdown = 0;
                                        attackEffect.setFrame((short) Effect.ANIM_MISS);
                                        phase = 4;
                                    }
                                }
                                break;
                            } else {
                                // No press by countdown2 17 ends the same way as an early press.
                                if (countdown2 > 16) {
                                    effectType = 1;
                                    active = false;
                                    Constants.FLAG_ACTIVE = false;
                                    confirmFlag = false;
                                    updateComboEffect();
                                    countdown = 0;
                                    attackEffect.setFrame((short) Effect.ANIM_MISS);
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            // During the ending animation SHIELD blocks the hit completely. BUFF
                            // blocks pose 7 and startHit but still sets the 10-frame countdown.
                            if (attackEffect.pollFrames(0) > 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[actorIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    units[actorIndex].setAnim((byte) 7);
                                    buffEffect.setMode((byte) 0);
                                    buffEffect.setFrame((short) 0);
                                    units[actorIndex].actionCountdown = 10;
                                    units[actorIndex].startHit();
                                }
                                units[actorIndex].actionCountdown = 10;
                            }
                            if (attackEffect.finished) {
                                // Clearing confirm once the ending finishes closes the combo
                                // effect before the unit is judged.
                                attackEffect.confirm = false;
                                phase = 5;
                            }
                            break;
                        case 5:
                            Game.entries[playerIndex].setAnim((byte) 4);
                            // The unit's fate is checked once any of its hit slots is 0; a unit
                            // with hp 0 or less goes to pose 13 and is re-sorted with turnMeter
                            // 999.
                            for (int i = 0; i < units[actorIndex].hitSlots.length; i++) {
                                if (units[actorIndex].hitSlots[i] == 0) {
                                    if (units[actorIndex].hp <= 0) {
                                        units[actorIndex].setAnim((byte) 13);
                                        units[actorIndex].turnMeter = 999;
                                        sortByPriority(currentTargets);
                                    }
                                    phase = 6;
                                }
                            }
                            break;
                        case 6:
                            // Once started, the wait runs for 21 frames even if movement stops,
                            // and then both the counter and the latch are cleared.
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    idleTicks = 0;
                                    areaFlag = false;
                                    phase = 7;
                                }
                                break;
                            }
                            phase = 7;
                            break;
                        case 7:
                            // Restores every combo counter, effect flag and switch for the next
                            // combo, then hands over to state 13.
                            if (units[actorIndex].animDone) {
                                units[actorIndex].shakeTimer = 0;
                                actorIndex = -1;
                                stepCounter = 0;
                                attackEffect.sequence = 0;
                                comboLevel = 1;
                                phase = 0;
                                effectType = -1;
                                active = true;
                                spellEffect.confirm = true;
                                attackEffect.confirm = true;
                                timingEffect.confirm = true;
                                timingEffect.finished = false;
                                Constants.FLAG_ACTIVE = false;
                                countdown = 6;
                                confirmFlag = false;
                                countdown2 = -1;
                                mode = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // States 12 and 34: an enemy skill from unit targetIndex. When the caster's stat
                // column 22 is 0 it first slides with advanceTick(-125, 8) until that returns
                // true; otherwise the slide is skipped.
                case 12:
                case 34:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (advanceTick(-125, 8)) {
                                    offsetDy = 0;
                                    phase = 1;
                                }
                            } else {
                                phase = 1;
                            }
                            break;
                        case 1:
                            // skillId picks the follow-on state: 55, 57 after
                            // computeEnemyGroupDamageAdjusted, 52, 53 after
                            // computeEnemyGroupDamage, or 54. An id not listed keeps phase at 1,
                            // so the dispatch is tried again every frame.
                            switch (skillId) {
                                case 3000:
                                case 3001:
                                case 3100:
                                case 3102:
                                    phase = 0;
                                    setState((byte) 55);
                                    break;
                                case 3010:
                                case 3011:
                                    phase = 0;
                                    computeEnemyGroupDamageAdjusted();
                                    setState((byte) 57);
                                    break;
                                case 3110:
                                    phase = 0;
                                    computeEnemyGroupDamageAdjusted();
                                    setState((byte) 57);
                                    break;
                                case 3111:
                                    phase = 0;
                                    computeEnemyGroupDamageAdjusted();
                                    setState((byte) 57);
                                    break;
                                case 3200:
                                    phase = 0;
                                    setState((byte) 52);
                                    break;
                                case 3210:
                                    phase = 0;
                                    computeEnemyGroupDamage();
                                    setState((byte) 53);
                                    break;
                                case 3220:
                                case 3221:
                                    phase = 0;
                                    setState((byte) 54);
                                    break;
                            }
                            break;
                        case 2:
                            // Phase 2 mirrors phase 0: slide back when column 22 is 0, then clear
                            // targetIndex and go to state 13.
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (!advanceTick(125, 8)) {
                                    break;
                                }
                                offsetDy = 0;
                            }
                            phase = 0;
                            targetIndex = -1;
                            setState((byte) 13);
                            break;
                    }
                    break;
                // State 13 runs after each action. While allDefeated is false, it resets
                // battleState, returns to state 1 and sets Game.screenState to 5.
                case 13:
                    if (!allDefeated()) {
                        battleState = 0;
                        setState((byte) 1);
                        Game.screenState = 5;
                        break;
                    }
                    // While allDefeated is true the state repeats, and with allMembersDown set
                    // every unit is taken out of battle.
                    if (allMembersDown) {
                        for (int i = 0; i < units.length; i++) {
                            units[i].inBattle = false;
                        }
                    }
                    break;
                // State 14: the player fighter plays pose 15, and the state returns to state 1 a
                // few frames after that pose ends.
                case 14:
                    switch (phase) {
                        case 0:
                            Game.entries[playerIndex].setAnim((byte) 15);
                            phase = 1;
                            break;
                        case 1:
                            // idleCounter advances only once the pose has ended, because && skips
                            // the increment otherwise; its values 0 to 2 fail and 3 passes, so it
                            // takes four checks.
                            if (Game.entries[playerIndex].animDone && idleCounter++ > 2) {
                                setState((byte) 1);
                                idleCounter = 0;
                                phase = 0;
                            }
                            break;
                    }
                    break;
                // State 15: a damage tick on the player fighter of a tenth of its hp, at least 1
                // (hp 57 loses 5, hp 8 loses 1), shown after a 10-frame hit timer.
                case 15:
                    switch (phase) {
                        case 0:
                            Game.entries[playerIndex].hitTimer = 10;
                            if (Game.entries[playerIndex].hp > 10) {
                                Game.entries[playerIndex].pendingDmg = (short) (Game.entries[playerIndex].hp / 10);
                            } else {
                                Game.entries[playerIndex].pendingDmg = 1;
                            }
                            phase = 1;
                            break;
                        case 1:
                            // The damage lands only when the hit timer reaches 0, and HAMA is
                            // removed at the same moment.
                            if (Game.entries[playerIndex].hitTimer == 0) {
                                Game.entries[playerIndex].hp -= Game.entries[playerIndex].pendingDmg;
                                Game.entries[playerIndex].pendingDmg = 0;
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                    Game.entries[playerIndex].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    Game.entries[playerIndex].removeStatus(pendingAction);
                                }
                                // A survivor goes on to phase 2. A fighter at 0 hp or less takes
                                // pose 13, turnMeter 999 and a re-sort, and phase 3 then waits.
                                if (Game.entries[playerIndex].hp > 0) {
                                    phase = 2;
                                } else {
                                    Game.entries[playerIndex].setAnim((byte) 13);
                                    Game.entries[playerIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                    phase = 3;
                                }
                            }
                            break;
                        case 2:
                            // Without RAGE the fighter is set escaping and the sweep angles are
                            // reset; it then goes to state 29 when bound, or to state 2 otherwise.
                            if (Game.entries[playerIndex].statuses[Constants.STATUS_RAGE] == 0) {
                                Game.entries[playerIndex].setEscaping(true);
                                phase = 0;
                                angleA = 90;
                                angleB = 360;
                                angleStep = 0;
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_BIND] > 0) {
                                    setState((byte) 29);
                                } else {
                                    setState((byte) 2);
                                }
                            } else {
                                // With RAGE the turn ends at once. The fighter becomes lastTarget
                                // and its turnMeter grows by 100 minus speed (speed 30 adds 70)
                                // before currentTargets goes to moveMinToFront.
                                setState((byte) 1);
                                phase = 0;
                                lastTarget = Game.entries[playerIndex].unitId;
                                Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].speed();
                                moveMinToFront(currentTargets);
                                battleState = 1;
                                cooldown = 12;
                                animationTimer = 12;
                            }
                            break;
                        case 3:
                            // After a defeat the state waits for allDefeated to be false, then
                            // clears playerIndex and returns to state 1.
                            if (!allDefeated()) {
                                playerIndex = -1;
                                phase = 0;
                                setState((byte) 1);
                                Game.screenState = 5;
                            }
                            break;
                    }
                    break;
                // State 16: the same tick on unit targetIndex, using dropAmount and
                // actionCountdown. hp above 10 loses a tenth (45 loses 4), hp 1 loses nothing, and
                // hp 2 to 10 loses 1, so this tick never takes a unit from positive hp to 0.
                case 16:
                    switch (phase) {
                        case 0:
                            units[targetIndex].actionCountdown = 10;
                            if (units[targetIndex].hp > 10) {
                                units[targetIndex].dropAmount = (short) (units[targetIndex].hp / 10);
                            } else if (units[targetIndex].hp == 1) {
                                units[targetIndex].dropAmount = 0;
                            } else {
                                units[targetIndex].dropAmount = 1;
                            }
                            phase = 1;
                            break;
                        case 1:
                            if (units[targetIndex].actionCountdown == 0) {
                                units[targetIndex].hp -= units[targetIndex].dropAmount;
                                units[targetIndex].dropAmount = 0;
                                if (units[targetIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                    units[targetIndex].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    units[targetIndex].clearStatus(pendingAction);
                                }
                                if (units[targetIndex].hp > 0) {
                                    phase = 2;
                                } else {
                                    units[targetIndex].setAnim((byte) 13);
                                    units[targetIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                    phase = 3;
                                }
                            }
                            break;
                        case 2:
                            // Without RAGE the unit goes on to its attack in state 3. With RAGE
                            // its turn ends with the same meter increase as in state 15.
                            if (units[targetIndex].statuses[Constants.STATUS_RAGE] == 0) {
                                phase = 0;
                                setState((byte) 3);
                            } else {
                                lastTarget = units[targetIndex].unitId;
                                // A unit uses speedBonus where a player fighter uses speed: its
                                // meter rises by 100 minus speedBonus.
                                units[targetIndex].turnMeter += 100 - units[targetIndex].speedBonus();
                                moveMinToFront(currentTargets);
                                battleState = 1;
                                cooldown = 12;
                                animationTimer = 12;
                                targetIndex = -1;
                                setState((byte) 1);
                                phase = 0;
                            }
                            break;
                        case 3:
                            // Waits for the pose to end and for allDefeated to be false; cooldown
                            // is reset to 12 here as well.
                            if (units[targetIndex].animDone && !allDefeated()) {
                                targetIndex = -1;
                                phase = 0;
                                cooldown = 12;
                                setState((byte) 1);
                                Game.screenState = 5;
                            }
                            break;
                    }
                    break;
                // State 21 closes the player fighter's turn: back to state 1, with turnMeter
                // raised by 100 minus speed, currentTargets passed to moveMinToFront, and the turn
                // timers set.
                case 21:
                    setState((byte) 1);
                    phase = 0;
                    lastTarget = Game.entries[playerIndex].unitId;
                    Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].speed();
                    moveMinToFront(currentTargets);
                    battleState = 1;
                    cooldown = 12;
                    animationTimer = 12;
                    break;
                // State 22: the player fighter jumps beside ally activeSlot, hitW*3 right and
                // hitH*3 below it, strikes, and returns.
                case 22:
                    switch (phase) {
                        case 0:
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            cursorCounter = Game.entries[activeSlot].x + Game.entries[activeSlot].hitW * 3;
                            counter2 = Game.entries[activeSlot].y + Game.entries[activeSlot].hitH * 3;
                            phase = 1;
                            break;
                        case 1:
                            Game.entries[playerIndex].x = cursorCounter;
                            Game.entries[playerIndex].y = counter2;
                            // The position is held each frame until the current pose ends, then
                            // pose 5 starts.
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 5);
                                phase = 2;
                            }
                            break;
                        case 2:
                            // A hit frame of pose 5 puts the ally into pose 7.
                            if (Game.entries[playerIndex].hitCount(0) > 0) {
                                Game.entries[activeSlot].setAnim((byte) 7);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                // With SILENCE the ally gets no timer. With none of SILENCE,
                                // SHIELD and PROTECT it gets a 10-frame hit timer. Either way the
                                // attacker returns to pose 4 and moves to phase 3.
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] != 0) {
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                    phase = 3;
                                } else if (Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_PROTECT] == 0) {
                                    Game.entries[activeSlot].hitTimer = 10;
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            Game.entries[playerIndex].x = startX;
                            Game.entries[playerIndex].y = startY;
                            // An eleven-frame pause at home; then HAMA is removed from the ally
                            // and tickPoison runs.
                            caseStep += 2;
                            if (caseStep > 20) {
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] > 0) {
                                    Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    Game.entries[activeSlot].removeStatus(pendingAction);
                                }
                                tickPoison();
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Checks the ally for defeat, then clears playerIndex and caseStep
                            // before going to state 13.
                            if (Game.entries[activeSlot].hp <= 0) {
                                Game.entries[activeSlot].setAnim((byte) 13);
                                Game.entries[activeSlot].turnMeter = 999;
                                sortByPriority(currentTargets);
                            }
                            playerIndex = -1;
                            caseStep = 0;
                            phase = 0;
                            setState((byte) 13);
                            break;
                    }
                    break;
                case 27:
                    setState((byte) 1);
                    phase = 0;
                    lastTarget = units[targetIndex].unitId;
                    units[targetIndex].turnMeter += 100 - units[targetIndex].speedBonus();
                    moveMinToFront(currentTargets);
                    cooldown = 12;
                    battleState = 1;
                    animationTimer = 12;
                    break;
                // State 29 is handled entirely by updateBoundTurn.
                case 29:
                    updateBoundTurn();
                    break;
                // States 33 and 45: the player fighter casts on itself, then takes on one of two
                // conditions once the cast ends.
                case 33:
                case 45:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0: {
                            // The skill row comes from skillTable[battleMode][0], and abs =
                            // |column 1 − 1| picks the levelTable row: a column value of 3 gives
                            // row 2, and 0 gives row 1.
                            short s = Game.entries[playerIndex].skillTable[battleMode][0];
                            int abs = Math.abs(GameData.skillTable[s][1] - 1);
                            Game.entries[playerIndex].acting = true;
                            // State 33 sets SLEEP, status 0, CHARM and POWER to 7 each, then
                            // applies status 0, CHARM and POWER one by one; the > 0 checks always
                            // pass because the values were just set.
                            if (getState() == 33) {
                                Game.entries[playerIndex].statuses[Constants.STATUS_SLEEP] = 7;
                                Game.entries[playerIndex].statuses[0] = 7;
                                Game.entries[playerIndex].statuses[Constants.STATUS_CHARM] = 7;
                                Game.entries[playerIndex].statuses[Constants.STATUS_POWER] = 7;
                                if (Game.entries[playerIndex].statuses[0] > 0) {
                                    pendingAction = 0;
                                    Game.entries[playerIndex].applyStatus();
                                }
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_CHARM] > 0) {
                                    pendingAction = Constants.STATUS_CHARM;
                                    Game.entries[playerIndex].applyStatus();
                                }
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_POWER] > 0) {
                                    pendingAction = Constants.STATUS_POWER;
                                    Game.entries[playerIndex].applyStatus();
                                }
                            } else {
                                // State 45 sets FREEZE from levelTable[abs][levelColumn], then
                                // calls applyStatus with pendingAction set to PROTECT.
                                Game.entries[playerIndex].statuses[Constants.STATUS_FREEZE] = GameData.levelTable[abs][GameData.levelColumn];
                                pendingAction = Constants.STATUS_PROTECT;
                                Game.entries[playerIndex].applyStatus();
                            }
                            // The trail effect opens the cast while the fighter plays pose 6.
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        }
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].acting = false;
                                // Command 2040 picks effect mode 14 and anything else mode 15.
                                // acting stays false while the effect plays and becomes true again
                                // afterward.
                                if (getCommandType() == 2040) {
                                    actionEffect.setMode((byte) 14);
                                    actionEffect.setFrame((short) 0);
                                } else {
                                    actionEffect.setMode((byte) 15);
                                    actionEffect.setFrame((short) 0);
                                }
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                // When the effect ends, command 2040 marks the fighter dead and
                                // refills hp to maxHp; other commands set skillLocked instead.
                                if (getCommandType() == 2040) {
                                    Game.entries[playerIndex].dead = true;
                                    Game.entries[playerIndex].hp = (short) Game.entries[playerIndex].maxHp();
                                } else {
                                    Game.entries[playerIndex].skillLocked = true;
                                }
                                Game.entries[playerIndex].acting = true;
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[playerIndex].animDone) {
                                effectType = -1;
                                phase = 0;
                                // Units are reset and the selection cleared before returning to
                                // state 1.
                                resetAllUnits();
                                deselectAll();
                                busy = false;
                                setState((byte) 1);
                            }
                            break;
                    }
                    break;
                // State 36: the player fighter jumps at unit actorIndex in two half-distance
                // steps, strikes, and returns.
                case 36:
                    switch (phase) {
                        case 0:
                            cursorX = units[actorIndex].x - 15;
                            cursorY = units[actorIndex].y - 22;
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            if (actorIndex != -1) {
                                cursorCounter = units[actorIndex].x;
                                counter2 = units[actorIndex].y;
                            }
                            Game.entries[playerIndex].setAnim((byte) 9);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 10);
                                // The first step covers half the distance; with home x 200 and
                                // unit x 80, the fighter lands at 140.
                                Game.entries[playerIndex].x -= (startX - cursorCounter) / 2;
                                Game.entries[playerIndex].y -= (startY - counter2) / 2;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 11);
                                // The second step lands hitW*3 right of and hitH*3 below the unit,
                                // not on it.
                                Game.entries[playerIndex].x = cursorCounter + Game.entries[playerIndex].hitW * 3;
                                Game.entries[playerIndex].y = counter2 + Game.entries[playerIndex].hitH * 3;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 5);
                                phase = 4;
                            }
                            break;
                        case 4:
                            gridIndex++;
                            if (Game.entries[playerIndex].hitCount(0) > 0) {
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[actorIndex].setAnim((byte) 7);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                // Same hit rules as state 6: a unit with SILENCE hurts the
                                // attacker, and only a unit with none of PROTECT, SHIELD and
                                // SILENCE takes the hit.
                                if (units[actorIndex].statuses[Constants.STATUS_SILENCE] != 0) {
                                    Game.entries[playerIndex].hitTimer = 10;
                                    Game.entries[playerIndex].applyPendingDamage();
                                }
                                if (units[actorIndex].statuses[Constants.STATUS_PROTECT] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[actorIndex].statuses[Constants.STATUS_SILENCE] == 0) {
                                    if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                        units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                        pendingAction = Constants.STATUS_HAMA;
                                        units[actorIndex].clearStatus(pendingAction);
                                    }
                                    // HAMA is cleared a second time without the > 0 test, so
                                    // clearStatus runs for HAMA on every unit that takes this hit,
                                    // before the countdown and startHit.
                                    pendingAction = Constants.STATUS_HAMA;
                                    units[actorIndex].clearStatus(pendingAction);
                                    units[actorIndex].actionCountdown = 10;
                                    units[actorIndex].startHit();
                                }
                                // The first step home is (home − destination) / moveSteps using
                                // the stored moveSteps; the fighter is snapped home when pose 12
                                // ends.
                                Game.entries[playerIndex].x += (startX - cursorCounter) / moveSteps;
                                Game.entries[playerIndex].y += (startY - counter2) / moveSteps;
                                Game.entries[playerIndex].setAnim((byte) 12);
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].x = startX;
                                Game.entries[playerIndex].y = startY;
                                Game.entries[playerIndex].setAnim((byte) 11);
                                gridIndex = -1;
                                phase = 6;
                            }
                            break;
                        case 6:
                            // Pose 4 returns only after pose 11 ends, and the unit's defeat check
                            // waits for its countdown to reach 0.
                            if (Game.entries[playerIndex].actState() == 11 && Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                            }
                            if (units[actorIndex].actionCountdown == 0) {
                                if (units[actorIndex].hp <= 0) {
                                    units[actorIndex].setAnim((byte) 13);
                                    units[actorIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                                phase = 7;
                            }
                            break;
                        case 7:
                            // Ends when the unit's pose ends, clearing playerIndex.
                            if (units[actorIndex].animDone) {
                                playerIndex = -1;
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 37: the same two-step jump as state 36, with pose 14 as the strike. The
                // unit only plays pose 7; this state deals no damage and sets no countdown.
                case 37:
                    switch (phase) {
                        case 0:
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            cursorCounter = units[actorIndex].x;
                            counter2 = units[actorIndex].y;
                            Game.entries[playerIndex].setAnim((byte) 9);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 10);
                                Game.entries[playerIndex].x -= (startX - cursorCounter) / 2;
                                Game.entries[playerIndex].y -= (startY - counter2) / 2;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 11);
                                Game.entries[playerIndex].x = cursorCounter + Game.entries[playerIndex].hitW * 3;
                                Game.entries[playerIndex].y = counter2 + Game.entries[playerIndex].hitH * 3;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 14);
                                phase = 4;
                            }
                            break;
                        case 4:
                            if (Game.entries[playerIndex].animDone) {
                                units[actorIndex].setAnim((byte) 7);
                                // The return also takes two half steps, and the fighter is snapped
                                // home when pose 12 ends.
                                Game.entries[playerIndex].x += (startX - cursorCounter) / 2;
                                Game.entries[playerIndex].y += (startY - counter2) / 2;
                                Game.entries[playerIndex].setAnim((byte) 12);
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].x = startX;
                                Game.entries[playerIndex].y = startY;
                                Game.entries[playerIndex].setAnim((byte) 11);
                                phase = 6;
                            }
                            break;
                        case 6:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                phase = 7;
                            }
                            break;
                        case 7:
                            // Post-increment means checks with idleTicks 0 to 19 fail, so the
                            // pause lasts 21 frames before phase 8.
                            if (idleTicks++ >= 20) {
                                phase = 8;
                                idleTicks = 0;
                            }
                            break;
                        case 8:
                            if (units[actorIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 38: a single-target spell on unit actorIndex.
                case 38:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[actorIndex].x - 5;
                            cursorY = units[actorIndex].y - 10;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // The command type picks the effect: 2001 uses mode 9, 2100 mode 13,
                            // and 2200 mode 7. It restarts at frame 0 every frame until the
                            // caster's pose 6 ends, so it really starts when phase 2 does.
                            switch (getCommandType()) {
                                case 2001:
                                    actionEffect.setMode((byte) 9);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 2100:
                                    actionEffect.setMode((byte) 13);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 2200:
                                    actionEffect.setMode((byte) 7);
                                    actionEffect.setFrame((short) 0);
                                    break;
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            // Each hit frame on an in-battle unit without SHIELD removes HAMA,
                            // restarts the buff effect, sets a 10-frame countdown and plays pose
                            // 7; startHit waits for phase 3.
                            if (actionEffect.pollFrames(0) > 0 && units[actorIndex].inBattle && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                    units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    units[actorIndex].clearStatus(pendingAction);
                                }
                                buffEffect.setFrame((short) 0);
                                units[actorIndex].actionCountdown = 10;
                                units[actorIndex].setAnim((byte) 7);
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Once the countdown reaches 0 the hit lands and the unit's hp is
                            // checked.
                            if (units[actorIndex].inBattle && units[actorIndex].actionCountdown == 0) {
                                units[actorIndex].startHit();
                                if (units[actorIndex].hp <= 0) {
                                    units[actorIndex].setAnim((byte) 13);
                                    units[actorIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Restores the sweep angles used by state 2 while waiting for the
                            // unit's pose to end.
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            if (units[actorIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 39: an area spell that may send a projectile before striking every unit.
                case 39:
                    switch (phase) {
                        case 0:
                            // The projectile starts 10 px right of and 10 px above the caster.
                            targetX = Game.entries[playerIndex].x + 10;
                            targetY = Game.entries[playerIndex].y - 10;
                            // Each pass overwrites the marker, so it ends over the last unit.
                            for (int i = 0; i < units.length; i++) {
                                cursorX = units[i].x - 5;
                                cursorY = units[i].y - 10;
                            }
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Commands 2010 and 2011 use effect mode 10, restarted every frame of
                            // this phase.
                            switch (getCommandType()) {
                                case 2010:
                                case 2011:
                                    actionEffect.setMode((byte) 10);
                                    actionEffect.setFrame((short) 0);
                                    break;
                            }
                            if (trailEffect.finished) {
                                // Commands 2010, 2011 and 2112 go through the projectile phases;
                                // any other command skips to phase 4 and hits at once.
                                if (getCommandType() == 2010 || getCommandType() == 2011 || getCommandType() == 2112) {
                                    effectType = 1;
                                    phase = 2;
                                } else {
                                    effectType = -1;
                                    phase = 4;
                                }
                            }
                            break;
                        case 2:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                            }
                            if (actionEffect.finished) {
                                // 2112 ends the projectile after its first animation. The others
                                // rise and move halfway toward units[0]: target x 210 with unit x
                                // 50 gives 130.
                                if (getCommandType() == 2112) {
                                    effectType = -1;
                                    phase = 4;
                                } else {
                                    effectType = 2;
                                    actionEffect.setFrame((short) Effect.ANIM_RISE);
                                    targetX -= (targetX - units[0].x) / 2;
                                    targetY -= (targetY - units[0].y) / 2;
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            // Phase 3 only switches the effect to its falling frames.
                            effectType = 3;
                            actionEffect.setFrame((short) Effect.ANIM_FALL);
                            phase = 4;
                            break;
                        case 4:
                            // Projectile commands hit every in-battle unit without SHIELD on the
                            // effect's hit frames. Other commands hit at once every in-battle unit
                            // with neither PROTECT nor SHIELD. Either way HAMA is removed first,
                            // and each struck unit gets its own hit effect, a 10-frame countdown,
                            // pose 7 and startHit.
                            if (getCommandType() == 2010 || getCommandType() == 2011 || getCommandType() == 2112) {
                                if (actionEffect.pollFrames(0) > 0) {
                                    for (int i = 0; i < units.length; i++) {
                                        if (units[i].inBattle && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                            if (units[i].statuses[Constants.STATUS_HAMA] > 0) {
                                                units[i].statuses[Constants.STATUS_HAMA] = 0;
                                                pendingAction = Constants.STATUS_HAMA;
                                                units[i].clearStatus(pendingAction);
                                            }
                                            hitEffects[i].setMode((byte) 0);
                                            hitEffects[i].setFrame((short) 0);
                                            units[i].actionCountdown = 10;
                                            units[i].setAnim((byte) 7);
                                            units[i].startHit();
                                        }
                                    }
                                }
                                if (actionEffect.finished) {
                                    effectType = -1;
                                    phase = 5;
                                }
                            } else {
                                if (Game.entries[playerIndex].animDone) {
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                }
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].inBattle && units[i].statuses[Constants.STATUS_PROTECT] == 0 && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_HAMA] > 0) {
                                            units[i].statuses[Constants.STATUS_HAMA] = 0;
                                            pendingAction = Constants.STATUS_HAMA;
                                            units[i].clearStatus(pendingAction);
                                        }
                                        hitEffects[i].setMode((byte) 0);
                                        hitEffects[i].setFrame((short) 0);
                                        units[i].actionCountdown = 10;
                                        units[i].setAnim((byte) 7);
                                        units[i].startHit();
                                    }
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            // The scan leaves actorIndex on the last in-battle unit. Phase 6
                            // follows once any in-battle unit's countdown is 0, and units at 0 hp
                            // or less are given pose 13 and re-sorted.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    actorIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(currentTargets);
                                        }
                                        phase = 6;
                                    }
                                }
                            }
                            break;
                        case 6:
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            // Ends when the last scanned unit's pose ends.
                            if (units[actorIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 40: support spells whose effect depends on the command type; they return
                // to state 1.
                case 40:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Effect per command: 2020 and 2121 use the burst, 2111 and 2210 a
                            // burst on every unit's own effect, 2120 mode 12, 2202 mode 7, and
                            // 2211 the alternate burst on every unit. The effect restarts every
                            // frame until pose 6 ends.
                            switch (getCommandType()) {
                                case 2020:
                                case 2121:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame((short) Effect.ANIM_BURST);
                                    break;
                                case 2111:
                                case 2210:
                                    for (int i = 0; i < units.length; i++) {
                                        unitEffects[i].setMode((byte) 8);
                                        unitEffects[i].setFrame((short) Effect.ANIM_BURST);
                                    }
                                    break;
                                case 2120:
                                    actionEffect.setMode((byte) 12);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 2202:
                                    actionEffect.setMode((byte) 7);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 2211:
                                    for (int i = 0; i < units.length; i++) {
                                        unitEffects[i].setMode((byte) 8);
                                        unitEffects[i].setFrame((short) Effect.ANIM_BURST_ALT);
                                    }
                                    break;
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2: {
                            // This whole phase runs every frame until the effect ends, so the
                            // status changes below, and resetAllUnits, repeat on each of those
                            // frames.
                            short s = Game.entries[playerIndex].skillTable[battleMode][0];
                            int abs = Math.abs(GameData.skillTable[s][1] - 1);
                            switch (getCommandType()) {
                                case 2020:
                                    // 2020 removes ATK_UP (only from a fighter not marked dead),
                                    // then RAGE, BIND and HAMA, from fighter activeSlot.
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_ATK_UP] != 0 && !Game.entries[activeSlot].dead) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_ATK_UP] = 0;
                                        pendingAction = Constants.STATUS_ATK_UP;
                                        Game.entries[activeSlot].removeStatus(pendingAction);
                                    }
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_RAGE] > 0) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_RAGE] = 0;
                                        pendingAction = Constants.STATUS_RAGE;
                                        Game.entries[activeSlot].removeStatus(pendingAction);
                                        Game.entries[activeSlot].removeStatus(pendingAction);
                                    }
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_BIND] > 0) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_BIND] = 0;
                                        pendingAction = Constants.STATUS_BIND;
                                        Game.entries[activeSlot].removeStatus(pendingAction);
                                    }
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] > 0) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] = 0;
                                        pendingAction = Constants.STATUS_HAMA;
                                        Game.entries[activeSlot].removeStatus(pendingAction);
                                    }
                                    break;
                                case 2111:
                                    // 2111 gives HAMA for levelTable[abs][levelColumn] turns to
                                    // units whose column 22 is negative; the rest only get a
                                    // 10-frame countdown.
                                    for (int i = 0; i < units.length; i++) {
                                        if (unitStats[units[i].unitIndex()][22] < 0) {
                                            units[i].statuses[Constants.STATUS_HAMA] = GameData.levelTable[abs][GameData.levelColumn];
                                            pendingAction = Constants.STATUS_HAMA;
                                            units[i].applyStatusNow();
                                        } else {
                                            units[i].actionCountdown = 10;
                                        }
                                    }
                                    break;
                                case 2120:
                                    // 2120 cures POISON on fighter activeSlot.
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_POISON] > 0) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_POISON] = 0;
                                        pendingAction = Constants.STATUS_POISON;
                                        Game.entries[activeSlot].removeStatus(pendingAction);
                                    }
                                    // deselectAll also runs inside the phase, so it repeats each
                                    // frame until the effect ends.
                                    deselectAll();
                                    break;
                                case 2121:
                                    // 2121 shields fighter activeSlot only while its hp is above
                                    // 0.
                                    if (Game.entries[activeSlot].hp > 0) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] = GameData.levelTable[abs][GameData.levelColumn];
                                        pendingAction = Constants.STATUS_SHIELD;
                                        Game.entries[activeSlot].applyStatus();
                                        deselectAll();
                                    }
                                    break;
                                case 2202:
                                    // 2202 gives RAGE to unit actorIndex when its column 22 is
                                    // negative, and otherwise only a countdown.
                                    if (unitStats[units[actorIndex].unitIndex()][22] < 0) {
                                        units[actorIndex].statuses[Constants.STATUS_RAGE] = GameData.levelTable[abs][GameData.levelColumn];
                                        pendingAction = Constants.STATUS_RAGE;
                                        units[actorIndex].applyStatusNow();
                                        deselectAll();
                                    } else {
                                        units[actorIndex].actionCountdown = 10;
                                        deselectAll();
                                    }
                                    break;
                                case 2210:
                                    // 2210 strips SHIELD, PROTECT and BUFF from every unit.
                                    for (int i = 0; i < units.length; i++) {
                                        if (units[i].statuses[Constants.STATUS_SHIELD] > 0) {
                                            units[i].statuses[Constants.STATUS_SHIELD] = 0;
                                            pendingAction = Constants.STATUS_SHIELD;
                                            units[i].clearStatus(pendingAction);
                                        }
                                        if (units[i].statuses[Constants.STATUS_PROTECT] > 0) {
                                            units[i].statuses[Constants.STATUS_PROTECT] = 0;
                                            pendingAction = Constants.STATUS_PROTECT;
                                            units[i].clearStatus(pendingAction);
                                        }
                                        if (units[i].statuses[Constants.STATUS_BUFF] > 0) {
                                            units[i].statuses[Constants.STATUS_BUFF] = 0;
                                            pendingAction = Constants.STATUS_BUFF;
                                            units[i].clearStatus(pendingAction);
                                        }
                                    }
                                    break;
                                case 2211:
                                    for (int i = 0; i < units.length; i++) {
                                        if (unitStats[units[i].unitIndex()][22] < 0) {
                                            units[i].statuses[Constants.STATUS_ATK_UP] = GameData.levelTable[abs][GameData.levelColumn];
                                            pendingAction = Constants.STATUS_ATK_UP;
                                            units[i].applyStatusNow();
                                        } else {
                                            units[i].actionCountdown = 10;
                                        }
                                    }
                                    break;
                            }
                            resetAllUnits();
                            // Single-effect commands end when actionEffect finishes; the three
                            // per-unit commands end when any unit's effect finishes.
                            if (getCommandType() != 2211 && getCommandType() != 2210 && getCommandType() != 2111) {
                                if (actionEffect.finished) {
                                    actionEffect.confirm = false;
                                    effectType = -1;
                                    phase = 3;
                                }
                            }
                            for (int i = 0; i < units.length; i++) {
                                if (unitEffects[i].finished) {
                                    effectType = -1;
                                    phase = 3;
                                }
                            }
                            break;
                        }
                        case 3:
                            // Returns to state 1 as soon as any unit's countdown is 0.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].actionCountdown == 0) {
                                    phase = 0;
                                    actionEffect.confirm = true;
                                    busy = false;
                                    setState((byte) 1);
                                }
                            }
                            break;
                    }
                    break;
                // State 41: the player fighter uses its own skill on fighter activeSlot.
                case 41: {
                    // The skill comes from unitSkills[actionType][0]. As in state 33, abs from
                    // skillTable2 column 1 picks the levelTable row for the duration.
                    short s = Game.entries[playerIndex].unitSkills[actionType][0];
                    int abs = Math.abs(GameData.skillTable2[s][1] - 1);
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // getSlotAbsValue gives 3, 4 or 5, which picks both the effect here
                            // and the status applied in phase 3: status 0, CHARM or POWER.
                            switch (getSlotAbsValue()) {
                                case 3:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame((short) Effect.ANIM_BEAM);
                                    break;
                                case 4:
                                    actionEffect.setMode((byte) 6);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 5:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame((short) Effect.ANIM_BURST);
                                    break;
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                // A skill-locked caster also waits for the trail to finish before
                                // the effect is shown.
                                if (!Game.entries[playerIndex].skillLocked) {
                                    effectType = 1;
                                    phase = 2;
                                } else {
                                    if (trailEffect.finished) {
                                        effectType = 1;
                                        phase = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Each case gives fighter activeSlot its status for
                            // levelTable[abs][levelColumn] turns. Any other value of
                            // getSlotAbsValue leaves the phase unchanged.
                            switch (getSlotAbsValue()) {
                                case 3:
                                    Game.entries[activeSlot].statuses[0] = GameData.levelTable[abs][GameData.levelColumn];
                                    pendingAction = 0;
                                    Game.entries[activeSlot].applyStatus();
                                    phase = 4;
                                    break;
                                case 4:
                                    Game.entries[activeSlot].statuses[Constants.STATUS_CHARM] = GameData.levelTable[abs][GameData.levelColumn];
                                    pendingAction = Constants.STATUS_CHARM;
                                    Game.entries[activeSlot].applyStatus();
                                    phase = 4;
                                    break;
                                case 5:
                                    Game.entries[activeSlot].statuses[Constants.STATUS_POWER] = GameData.levelTable[abs][GameData.levelColumn];
                                    pendingAction = Constants.STATUS_POWER;
                                    Game.entries[activeSlot].applyStatus();
                                    phase = 4;
                                    break;
                            }
                            break;
                        case 4:
                            // Closing wait as in other states, except that the reset and hand-over
                            // to state 1 happen inside it; without movement they happen at once.
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    areaFlag = false;
                                    idleTicks = 0;
                                    resetAllUnits();
                                    deselectAll();
                                    busy = false;
                                    phase = 0;
                                    setState((byte) 1);
                                }
                                break;
                            }
                            effectType = -1;
                            resetAllUnits();
                            deselectAll();
                            busy = false;
                            phase = 0;
                            setState((byte) 1);
                            break;
                    }
                    break;
                }
                // State 42: a heal on fighter activeSlot.
                case 42:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // The effect restarts at frame 0 every frame until the caster's pose 6
                            // ends.
                            actionEffect.setMode((byte) 12);
                            actionEffect.setFrame((short) 0);
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                if (!Game.entries[playerIndex].skillLocked) {
                                    effectType = 1;
                                    phase = 2;
                                } else {
                                    if (trailEffect.finished) {
                                        effectType = 1;
                                        phase = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                // When the effect ends, the target gets a 10-frame hit timer and
                                // computeEnemyDamage runs; heal waits for the timer to expire.
                                Game.entries[activeSlot].hitTimer = 10;
                                computeEnemyDamage();
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[activeSlot].hitTimer == 0) {
                                Game.entries[activeSlot].heal();
                                phase = 4;
                            }
                            break;
                        case 4:
                            // A target above 20% leaves the low-health pose: hp 25 of 100 gives 25
                            // and returns to pose 4, while hp 20 keeps its current pose.
                            if (Game.entries[activeSlot].hp * 100 / Game.entries[activeSlot].maxHp() > 20) {
                                Game.entries[activeSlot].setAnim((byte) 4);
                            }
                            phase = 5;
                            break;
                        case 5:
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    areaFlag = false;
                                    idleTicks = 0;
                                    phase = 0;
                                    resetAllUnits();
                                    deselectAll();
                                    busy = false;
                                    setState((byte) 1);
                                }
                                break;
                            }
                            effectType = -1;
                            phase = 0;
                            resetAllUnits();
                            deselectAll();
                            busy = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 43: the same heal on every fighter in Game.entries, each driven by the
                // unitEffects entry at its own index.
                case 43:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Effects are started for every index of Game.entries and restart each
                            // frame until the cast pose ends.
                            for (int i = 0; i < Game.entries.length; i++) {
                                unitEffects[i].setMode((byte) 12);
                                unitEffects[i].setFrame((short) 0);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                if (!Game.entries[playerIndex].skillLocked) {
                                    effectType = 1;
                                    phase = 2;
                                } else {
                                    if (trailEffect.finished) {
                                        effectType = 1;
                                        phase = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            // The phase moves on when any fighter's effect finishes; living
                            // fighters whose effect has finished get a 10-frame timer.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (unitEffects[i].finished) {
                                    if (Game.entries[i].hp > 0) {
                                        Game.entries[i].hitTimer = 10;
                                    }
                                    effectType = -1;
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            // Living fighters heal once their timer is 0, and phase 4 follows as
                            // soon as one has healed.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (Game.entries[i].hp > 0 && Game.entries[i].hitTimer == 0) {
                                    Game.entries[i].heal();
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            // Poses are restored for every fighter above 20% of max hp, then the
                            // closing wait returns to state 1.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (Game.entries[i].hp * 100 / Game.entries[i].maxHp() > 20) {
                                    Game.entries[i].setAnim((byte) 4);
                                }
                            }
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    areaFlag = false;
                                    idleTicks = 0;
                                    phase = 0;
                                    deselectAll();
                                    resetAllUnits();
                                    effectType = -1;
                                    busy = false;
                                    setState((byte) 1);
                                }
                                break;
                            }
                            effectType = -1;
                            phase = 0;
                            deselectAll();
                            resetAllUnits();
                            busy = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 44: a hit on unit actorIndex that ends with a boost for the caster.
                case 44:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[actorIndex].x - 5;
                            cursorY = units[actorIndex].y - 10;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                actionEffect.setMode((byte) 7);
                                actionEffect.setFrame((short) 0);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            // Each hit frame on an in-battle unit without SHIELD removes HAMA,
                            // restarts the buff effect, sets a 10-frame countdown and plays pose
                            // 7.
                            if (actionEffect.pollFrames(0) > 0 && units[actorIndex].inBattle && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                    units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    units[actorIndex].clearStatus(pendingAction);
                                }
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[actorIndex].actionCountdown = 10;
                                units[actorIndex].setAnim((byte) 7);
                            }
                            if (actionEffect.finished) {
                                // A burst effect follows the first effect before the hit is
                                // resolved.
                                actionEffect.setMode((byte) 8);
                                actionEffect.setFrame((short) Effect.ANIM_BURST);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // startHit and the defeat check wait until the unit's countdown is 0.
                            if (units[actorIndex].inBattle && units[actorIndex].actionCountdown == 0) {
                                units[actorIndex].startHit();
                                if (units[actorIndex].hp <= 0) {
                                    units[actorIndex].setAnim((byte) 13);
                                    units[actorIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (units[actorIndex].animDone) {
                                // Once the unit's pose ends, the caster gets a 10-frame timer, and
                                // boost runs when that timer expires.
                                Game.entries[playerIndex].hitTimer = 10;
                                phase = 6;
                            }
                            break;
                        case 6:
                            if (Game.entries[playerIndex].hitTimer == 0) {
                                Game.entries[playerIndex].boost();
                                phase = 7;
                            }
                            break;
                        case 7:
                            // Resets the sweep angles. Attack casts such as this one end in state
                            // 13, while the support casts of states 40 to 43 return to state 1.
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            phase = 0;
                            setState((byte) 13);
                            break;
                    }
                    break;
                // State 46: a spell placed 5 px left of and 60 px above the caster. effectType
                // drops to -1 once the spell effect finishes.
                case 46:
                    if (spellEffect.finished) {
                        effectType = -1;
                        spellEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            slideX = (short) (Game.entries[playerIndex].x - 5);
                            slideY = (short) (Game.entries[playerIndex].y - 60);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            spellEffect.setFrame((short) 0);
                            effectType = 0;
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                phase = 2;
                            }
                            break;
                        case 2:
                            // After the cast pose, the state holds until canMove is false and
                            // finishSpellCast takes over.
                            if (!canMove) {
                                finishSpellCast();
                            }
                            break;
                    }
                    break;
                // State 47: an item on fighter activeSlot, chosen by characterIndex and applied
                // after a burst effect.
                case 47:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                actionEffect.setMode((byte) 8);
                                actionEffect.setFrame((short) Effect.ANIM_BURST);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                effectType = -1;
                                // 6212, 6213, 6214 and 6219 cure ATK_UP, RAGE, HAMA and POISON;
                                // the other codes apply statuses.
                                switch (characterIndex) {
                                    case 6212:
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_ATK_UP] > 0) {
                                            Game.entries[activeSlot].statuses[Constants.STATUS_ATK_UP] = 0;
                                            pendingAction = Constants.STATUS_ATK_UP;
                                            Game.entries[activeSlot].removeStatus(pendingAction);
                                        }
                                        deselectAll();
                                        break;
                                    case 6213:
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_RAGE] > 0) {
                                            Game.entries[activeSlot].statuses[Constants.STATUS_RAGE] = 0;
                                            pendingAction = Constants.STATUS_RAGE;
                                            Game.entries[activeSlot].removeStatus(pendingAction);
                                        }
                                        deselectAll();
                                        break;
                                    case 6214:
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] > 0) {
                                            Game.entries[activeSlot].statuses[Constants.STATUS_HAMA] = 0;
                                            pendingAction = Constants.STATUS_HAMA;
                                            Game.entries[activeSlot].removeStatus(pendingAction);
                                        }
                                        deselectAll();
                                        break;
                                    case 6215:
                                    case 6216:
                                        // 6215 and 6216 set SILENCE to 5.
                                        Game.entries[activeSlot].statuses[Constants.STATUS_SILENCE] = 5;
                                        pendingAction = Constants.STATUS_SILENCE;
                                        Game.entries[activeSlot].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6217:
                                        // 6217, 6218, 6220 and 6221 take their value from
                                        // getSkillValue, narrowed to short.
                                        Game.entries[activeSlot].statuses[Constants.STATUS_PROTECT] = (short) getSkillValue();
                                        pendingAction = Constants.STATUS_PROTECT;
                                        Game.entries[activeSlot].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6218:
                                        Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] = (short) getSkillValue();
                                        pendingAction = Constants.STATUS_BUFF;
                                        Game.entries[activeSlot].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6219:
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_POISON] > 0) {
                                            Game.entries[activeSlot].statuses[Constants.STATUS_POISON] = 0;
                                            pendingAction = Constants.STATUS_POISON;
                                            Game.entries[activeSlot].removeStatus(pendingAction);
                                        }
                                        deselectAll();
                                        break;
                                    case 6220:
                                        Game.entries[activeSlot].statuses[Constants.STATUS_SPEED_UP] = (short) getSkillValue();
                                        pendingAction = Constants.STATUS_SPEED_UP;
                                        Game.entries[activeSlot].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6221:
                                        Game.entries[activeSlot].statuses[Constants.STATUS_DEF_UP] = (short) getSkillValue();
                                        pendingAction = Constants.STATUS_DEF_UP;
                                        Game.entries[activeSlot].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6222:
                                        // 6222 grants HP_UP and MP_UP of 5; 6223 adds SPEED_UP and
                                        // DEF_UP as well. The > 0 checks always pass right after
                                        // these assignments.
                                        Game.entries[activeSlot].statuses[Constants.STATUS_HP_UP] = 5;
                                        Game.entries[activeSlot].statuses[Constants.STATUS_MP_UP] = 5;
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_HP_UP] > 0) {
                                            pendingAction = Constants.STATUS_HP_UP;
                                            Game.entries[activeSlot].applyStatus();
                                        }
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_MP_UP] > 0) {
                                            pendingAction = Constants.STATUS_MP_UP;
                                            Game.entries[activeSlot].applyStatus();
                                        }
                                        deselectAll();
                                        break;
                                    case 6223:
                                        Game.entries[activeSlot].statuses[Constants.STATUS_HP_UP] = 5;
                                        Game.entries[activeSlot].statuses[Constants.STATUS_MP_UP] = 5;
                                        Game.entries[activeSlot].statuses[Constants.STATUS_SPEED_UP] = 5;
                                        Game.entries[activeSlot].statuses[Constants.STATUS_DEF_UP] = 5;
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_HP_UP] > 0) {
                                            pendingAction = Constants.STATUS_HP_UP;
                                            Game.entries[activeSlot].applyStatus();
                                        }
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_MP_UP] > 0) {
                                            pendingAction = Constants.STATUS_MP_UP;
                                            Game.entries[activeSlot].applyStatus();
                                        }
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_SPEED_UP] > 0) {
                                            pendingAction = Constants.STATUS_SPEED_UP;
                                            Game.entries[activeSlot].applyStatus();
                                        }
                                        if (Game.entries[activeSlot].statuses[Constants.STATUS_DEF_UP] > 0) {
                                            pendingAction = Constants.STATUS_DEF_UP;
                                            Game.entries[activeSlot].applyStatus();
                                        }
                                        deselectAll();
                                        break;
                                    case 6224:
                                        // 6224 shields only a fighter whose hp is above 0.
                                        if (Game.entries[activeSlot].hp > 0) {
                                            Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_SHIELD;
                                            Game.entries[activeSlot].applyStatus();
                                            deselectAll();
                                        }
                                        break;
                                }
                                // Phase 3 follows whichever code ran; a code not listed only ends
                                // the effect.
                                phase = 3;
                            }
                            break;
                        case 3:
                            resetAllUnits();
                            phase = 0;
                            busy = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 48: an item on unit actorIndex, chosen by characterIndex and applied after
                // a burst effect.
                case 48:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                actionEffect.setMode((byte) 8);
                                actionEffect.setFrame((short) Effect.ANIM_BURST);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                effectType = -1;
                                switch (characterIndex) {
                                    case 6006:
                                        // 6006 applies GUARD when status 0 and SHIELD are both
                                        // absent, and otherwise clears status 0.
                                        if (units[actorIndex].statuses[0] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[actorIndex].statuses[Constants.STATUS_GUARD] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_GUARD;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].statuses[0] = 0;
                                            pendingAction = 0;
                                            units[actorIndex].clearStatus(pendingAction);
                                        }
                                        break;
                                    case 6007:
                                        // 6007 applies ARMOR unless CHARM, FURY or SHIELD is
                                        // present; in that case FURY and CHARM are cleared
                                        // instead.
                                        if (units[actorIndex].statuses[Constants.STATUS_CHARM] == 0 && units[actorIndex].statuses[Constants.STATUS_FURY] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[actorIndex].statuses[Constants.STATUS_ARMOR] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_ARMOR;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].statuses[Constants.STATUS_FURY] = 0;
                                            units[actorIndex].statuses[Constants.STATUS_CHARM] = 0;
                                            pendingAction = Constants.STATUS_CHARM;
                                            units[actorIndex].clearStatus(pendingAction);
                                        }
                                        break;
                                    case 6008:
                                        // 6008 applies MAGIC_DEF unless POWER, MAGIC_UP or SHIELD
                                        // is present; in that case MAGIC_UP and POWER are cleared.
                                        if (units[actorIndex].statuses[Constants.STATUS_POWER] == 0 && units[actorIndex].statuses[Constants.STATUS_MAGIC_UP] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[actorIndex].statuses[Constants.STATUS_MAGIC_DEF] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_MAGIC_DEF;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].statuses[Constants.STATUS_MAGIC_UP] = 0;
                                            units[actorIndex].statuses[Constants.STATUS_POWER] = 0;
                                            pendingAction = Constants.STATUS_POWER;
                                            units[actorIndex].clearStatus(pendingAction);
                                        }
                                        break;
                                    case 6009:
                                        // 6009 applies LUCK unless CURSE or SHIELD is present; in
                                        // that case CURSE is cleared.
                                        if (units[actorIndex].statuses[Constants.STATUS_CURSE] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[actorIndex].statuses[Constants.STATUS_LUCK] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_LUCK;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].statuses[Constants.STATUS_CURSE] = 0;
                                            pendingAction = Constants.STATUS_CURSE;
                                            units[actorIndex].clearStatus(pendingAction);
                                        }
                                        break;
                                    case 6010:
                                        // 6010 to 6012 apply ATK_UP, RAGE or HAMA only to units
                                        // whose column 22 is negative; other units just get a
                                        // 10-frame countdown.
                                        if (unitStats[units[actorIndex].unitIndex()][22] < 0) {
                                            units[actorIndex].statuses[Constants.STATUS_ATK_UP] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_ATK_UP;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].actionCountdown = 10;
                                        }
                                        break;
                                    case 6011:
                                        if (unitStats[units[actorIndex].unitIndex()][22] < 0) {
                                            units[actorIndex].statuses[Constants.STATUS_RAGE] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_RAGE;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].actionCountdown = 10;
                                        }
                                        break;
                                    case 6012:
                                        if (unitStats[units[actorIndex].unitIndex()][22] < 0) {
                                            units[actorIndex].statuses[Constants.STATUS_HAMA] = (short) getSkillValue();
                                            pendingAction = Constants.STATUS_HAMA;
                                            units[actorIndex].applyStatusNow();
                                        } else {
                                            units[actorIndex].actionCountdown = 10;
                                        }
                                        break;
                                    case 6013:
                                        // 6013 to 6016 clear SHIELD, SILENCE, PROTECT or BUFF.
                                        units[actorIndex].statuses[Constants.STATUS_SHIELD] = 0;
                                        pendingAction = Constants.STATUS_SHIELD;
                                        units[actorIndex].clearStatus(pendingAction);
                                        break;
                                    case 6014:
                                        units[actorIndex].statuses[Constants.STATUS_SILENCE] = 0;
                                        pendingAction = Constants.STATUS_SILENCE;
                                        units[actorIndex].clearStatus(pendingAction);
                                        break;
                                    case 6015:
                                        units[actorIndex].statuses[Constants.STATUS_PROTECT] = 0;
                                        pendingAction = Constants.STATUS_PROTECT;
                                        units[actorIndex].clearStatus(pendingAction);
                                        break;
                                    case 6016:
                                        units[actorIndex].statuses[Constants.STATUS_BUFF] = 0;
                                        pendingAction = Constants.STATUS_BUFF;
                                        units[actorIndex].clearStatus(pendingAction);
                                        break;
                                }
                                // A unit with negative column 22 returns to state 1 at once;
                                // others wait in phase 3 for their countdown.
                                if (unitStats[units[actorIndex].unitIndex()][22] < 0) {
                                    deselectAll();
                                    resetAllUnits();
                                    phase = 0;
                                    busy = false;
                                    setState((byte) 1);
                                } else {
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            if (units[actorIndex].actionCountdown == 0) {
                                deselectAll();
                                resetAllUnits();
                                phase = 0;
                                busy = false;
                                setState((byte) 1);
                            }
                            break;
                    }
                    break;
                // State 49: up to five projectiles fly at unit actorIndex one after another, each
                // landing its own hit.
                case 49:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            // initAreaEffects runs before areaEffects[areaIndex] starts in mode 2.
                            initAreaEffects();
                            areaEffects[areaIndex].setMode((byte) 2);
                            areaEffects[areaIndex].setFrame((short) 0);
                            effectType = 0;
                            phase = 1;
                            break;
                        case 1:
                            // animating is set once areaIndex is 4 or after 11 frames; phase 2
                            // begins on frame 13 in either case.
                            stepCounter++;
                            if (areaIndex == 4 || stepCounter > 10) {
                                animating = true;
                                if (stepCounter > 12) {
                                    phase = 2;
                                    stepCounter = 0;
                                }
                            }
                            break;
                        case 2:
                            // Projectiles move in turn, with areaStep going from 0 to areaIndex.
                            if (areaStep <= areaIndex) {
                                // Each frame halves the gap to unit x − 15 and y − 15, but the
                                // clamp stops the projectile at the unit's x and y. Worked x: 200
                                // with the unit at 80 goes 133, 99, 82, then 74 clamped to 80,
                                // which counts as arrival.
                                areaPositions[areaStep][0] -= (areaPositions[areaStep][0] - units[actorIndex].x + 15) / 2;
                                areaPositions[areaStep][1] -= (areaPositions[areaStep][1] - units[actorIndex].y + 15) / 2;
                                if (areaPositions[areaStep][0] < units[actorIndex].x) {
                                    areaPositions[areaStep][0] = units[actorIndex].x;
                                }
                                if (areaPositions[areaStep][1] < units[actorIndex].y) {
                                    areaPositions[areaStep][1] = units[actorIndex].y;
                                }
                                cursorX = units[actorIndex].x - 5;
                                cursorY = units[actorIndex].y - 10;
                                // On arrival, a unit free of BUFF and SHIELD loses HAMA, onAreaHit
                                // runs, the projectile's confirm is cleared, and the unit plays
                                // pose 7 with a countdown and startHit. A unit with BUFF but no
                                // SHIELD still gets the countdown.
                                if (areaPositions[areaStep][0] <= units[actorIndex].x) {
                                    if (units[actorIndex].statuses[Constants.STATUS_BUFF] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                            units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                            pendingAction = Constants.STATUS_HAMA;
                                            units[actorIndex].clearStatus(pendingAction);
                                        }
                                        onAreaHit();
                                        units[actorIndex].setAnim((byte) 7);
                                        areaEffects[areaStep].confirm = false;
                                        units[actorIndex].actionCountdown = 10;
                                        buffEffect.setMode((byte) 0);
                                        buffEffect.setFrame((short) 0);
                                        units[actorIndex].startHit();
                                    }
                                    if (units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                        units[actorIndex].actionCountdown = 10;
                                    }
                                }
                                // The next projectile starts when this one arrives or after its
                                // fourth frame, whichever comes first (post-increment: 0, 1 and 2
                                // fail, 3 passes).
                                if (areaCounter++ > 2 || areaPositions[areaStep][0] <= units[actorIndex].x) {
                                    areaStep++;
                                    areaCounter = 0;
                                }
                            } else {
                                areaStep = 0;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // For each empty hit slot, skill 3102 adds POISON with the duration at
                            // levelTable row maxRow when WEAKEN, SHIELD and BUFF are absent and
                            // column 22 is negative, and a unit at 0 hp or less is marked
                            // defeated. Phase 4 follows after the first slot either way.
                            for (int i = 0; i < units[actorIndex].hitSlots.length; i++) {
                                if (units[actorIndex].hitSlots[i] == 0) {
                                    if (currentSkillCode() == 3102) {
                                        if (units[actorIndex].statuses[Constants.STATUS_WEAKEN] == 0 && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[actorIndex].statuses[Constants.STATUS_BUFF] == 0
                                                && unitStats[units[actorIndex].unitIndex()][22] < 0) {
                                            units[actorIndex].statuses[Constants.STATUS_POISON] = GameData.levelTable[GameData.maxRow][GameData.levelColumn];
                                            pendingAction = Constants.STATUS_POISON;
                                            units[actorIndex].applyStatusNow();
                                        }
                                        if (units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[actorIndex].actionCountdown = 10;
                                        }
                                    }
                                    if (units[actorIndex].hp <= 0) {
                                        units[actorIndex].setAnim((byte) 13);
                                        units[actorIndex].hp = 0;
                                        units[actorIndex].turnMeter = 999;
                                        sortByPriority(currentTargets);
                                    }
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // The same 21-frame wait as in state 10.
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    areaFlag = false;
                                    idleTicks = 0;
                                    phase = 5;
                                }
                            } else {
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Re-enables all five projectiles and restores every counter before
                            // state 13.
                            if (units[actorIndex].animDone) {
                                units[actorIndex].shakeTimer = 0;
                                for (int i = 0; i < areaEffects.length; i++) {
                                    areaEffects[i].confirm = true;
                                }
                                actorIndex = -1;
                                stepCounter = 0;
                                phase = 0;
                                effectType = -1;
                                areaIndex = 0;
                                active = true;
                                spellEffect.confirm = true;
                                animating = false;
                                timingEffect.confirm = true;
                                timingEffect.finished = false;
                                confirmFlag = false;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 50: a charged strike on unit actorIndex that waits for the timing effect
                // to finish before bursting.
                case 50:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            phase = 1;
                            break;
                        case 1:
                            effectType = 1;
                            strikeEffect.setMode((byte) 3);
                            strikeEffect.setFrame((short) 0);
                            phase = 2;
                            break;
                        case 2:
                            if (timingEffect.finished) {
                                // Looping is turned off as the charge frames start, and phase 3
                                // waits for them to finish.
                                strikeEffect.looping = false;
                                strikeEffect.setFrame((short) Effect.ANIM_CHARGE);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (strikeEffect.finished) {
                                strikeEffect.confirm = false;
                                effectType = 2;
                                // Effect.randomIndex picks one of three burst frames; any other
                                // value leaves the effect as it was, and phase 4 still follows.
                                switch (Effect.randomIndex()) {
                                    case 0:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame((short) 0);
                                        break;
                                    case 1:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame((short) Effect.ANIM_BURST_ALT);
                                        break;
                                    case 2:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame((short) Effect.ANIM_BURST_WIDE);
                                        break;
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Hit frames on an in-battle unit set a 10-frame countdown unless it
                            // has SHIELD. Only a unit free of both SHIELD and BUFF also loses
                            // HAMA, restarts the buff effect and plays pose 7.
                            if (strikeEffect.pollFrames(0) > 0 && units[actorIndex].inBattle) {
                                if (units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[actorIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                        units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                        pendingAction = Constants.STATUS_HAMA;
                                        units[actorIndex].clearStatus(pendingAction);
                                    }
                                    buffEffect.setMode((byte) 0);
                                    buffEffect.setFrame((short) 0);
                                    units[actorIndex].actionCountdown = 10;
                                    units[actorIndex].setAnim((byte) 7);
                                }
                                if (units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    units[actorIndex].actionCountdown = 10;
                                }
                            }
                            if (strikeEffect.finished) {
                                effectType = -1;
                                strikeEffect.confirm = false;
                                phase = 5;
                            }
                            break;
                        case 5:
                            // startHit waits for the countdown and is skipped for SHIELD or BUFF;
                            // hp is checked in either case.
                            if (units[actorIndex].inBattle && units[actorIndex].actionCountdown == 0) {
                                if (units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[actorIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    units[actorIndex].startHit();
                                }
                                if (units[actorIndex].hp <= 0) {
                                    units[actorIndex].setAnim((byte) 13);
                                    units[actorIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                                phase = 6;
                            }
                            break;
                        case 6:
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    areaFlag = false;
                                    idleTicks = 0;
                                    phase = 7;
                                }
                                break;
                            }
                            phase = 7;
                            break;
                        case 7:
                            // Only the timing effect flag and confirmFlag are reset here, then the
                            // state goes to 13.
                            if (units[actorIndex].animDone) {
                                timingEffect.finished = false;
                                confirmFlag = false;
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 51: the combo of state 10 applied to every unit at once, each through its
                // own unitEffects and hitEffects entry.
                case 51:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            for (int i = 0; i < units.length; i++) {
                                // Every unit's effect starts together in mode 1.
                                unitEffects[i].setMode((byte) 1);
                                unitEffects[i].setFrame((short) 0);
                            }
                            rewardTier = 0;
                            // reconcileUnitsPhase runs here at the start and again on every hit
                            // frame of phase 3.
                            reconcileUnitsPhase();
                            phase = 1;
                            break;
                        case 1:
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    // Hit frames strike each in-battle unit that lacks SHIELD and
                                    // BUFF, and a finished unit effect is held on its last frame.
                                    if (units[i].statuses[Constants.STATUS_SHIELD] == 0 && units[i].statuses[Constants.STATUS_BUFF] == 0 && unitEffects[i].pollFrames(0) > 0) {
                                        units[i].setAnim((byte) 7);
                                        units[i].actionCountdown = 10;
                                        hitEffects[i].setMode((byte) 0);
                                        hitEffects[i].setFrame((short) 0);
                                        units[i].startHit();
                                    }
                                    if (unitEffects[i].finished) {
                                        unitEffects[i].frameIndex = (short) (unitEffects[i].data.frameSets[unitEffects[i].sequence].length - 1);
                                    }
                                }
                            }
                            stepCounter++;
                            // && binds tighter than ||, so the wait ends when comboLevel is 5 with
                            // fewer than 30 frames counted, or after 31 frames. With comboLevel 5
                            // at exactly frame 30 neither condition holds, so it waits one more
                            // frame.
                            if (comboLevel == 5 && stepCounter < 30 || stepCounter > 30) {
                                mode = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            rewardTier = 5;
                            // The window works as in state 10: countdown2 runs from 10 to 16,
                            // presses at 10 to 12 miss and presses at 13 to 16 hit, and every unit
                            // effect is held on its last frame.
                            countdown2++;
                            for (int i = 0; i < units.length; i++) {
                                unitEffects[i].frameIndex = (short) (unitEffects[i].data.frameSets[unitEffects[i].sequence].length - 1);
                            }
                            if (countdown2 >= 10 && countdown2 <= 16) {
                                countdown--;
                                // The inner loop only repeats the press test once per unit, and
                                // countdown drops once per frame outside it.
                                for (int i = 0; i < units.length; i++) {
                                    Game.entries[playerIndex].setAnim((byte) 6);
                                    if (countdown < 3) {
                                        if (Game.consumeConfirm()) {
                                            confirmFlag = true;
                                            Constants.FLAG_ACTIVE = true;
                                            timingEffect.setMode((byte) 5);
                                            timingEffect.setFrame((short) 0);
                                            countdown = 0;
                                            countdown2 = 0;
                                            // The reset loop reuses i and leaves it at
                                            // units.length, so the outer loop ends right after a
                                            // press and the press is acted on only once.
                                            for (i = 0; i < units.length; i++) {
                                                unitEffects[i].setMode((byte) 1);
                                                unitEffects[i].setFrame((short) Effect.ANIM_HIT);
                                            }
                                            phase = 3;
                                        }
                                    } else if (countdown > 2 && Game.consumeConfirm()) {
                                        active = false;
                                        confirmFlag = false;
                                        Constants.FLAG_ACTIVE = false;
                                        countdown = 0;
                                        countdown2 = 0;
                                        for (i = 0; i < units.length; i++) {
                                            unitEffects[i].setMode((byte) 1);
                                            unitEffects[i].setFrame((short) Effect.ANIM_MISS);
                                        }
                                        phase = 3;
                                    }
                                }
                                break;
                            } else {
                                // No press by countdown2 17 plays the miss ending on every unit.
                                if (countdown2 > 16) {
                                    active = false;
                                    Constants.FLAG_ACTIVE = false;
                                    confirmFlag = false;
                                    countdown = 0;
                                    countdown2 = 0;
                                    for (int i = 0; i < units.length; i++) {
                                        unitEffects[i].setMode((byte) 1);
                                        unitEffects[i].setFrame((short) Effect.ANIM_MISS);
                                    }
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            // Any unit whose effect finishes moves the state on; actorIndex ends
                            // on the last in-battle unit.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    actorIndex = (short) i;
                                    if (unitEffects[i].pollFrames(0) > 0 && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            units[i].setAnim((byte) 7);
                                            hitEffects[i].setMode((byte) 0);
                                            hitEffects[i].setFrame((short) 0);
                                            reconcileUnitsPhase();
                                            // A struck unit gets shakeTimer 5, which phase 6
                                            // clears.
                                            units[i].shakeTimer = 5;
                                            units[i].actionCountdown = 10;
                                            units[i].startHit();
                                        }
                                        units[i].actionCountdown = 10;
                                    }
                                }
                                if (unitEffects[i].finished) {
                                    unitEffects[i].confirm = false;
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            Game.entries[playerIndex].setAnim((byte) 4);
                            // The scan marks every defeated unit that has an empty hit slot and
                            // leaves actorIndex on the last in-battle unit.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    actorIndex = (short) i;
                                    for (int i2 = 0; i2 < units[i].hitSlots.length; i2++) {
                                        if (units[i].hitSlots[i2] == 0) {
                                            if (units[i].hp <= 0) {
                                                units[i].setAnim((byte) 13);
                                                units[i].turnMeter = 999;
                                                sortByPriority(currentTargets);
                                            }
                                            phase = 5;
                                        }
                                    }
                                }
                            }
                            break;
                        case 5:
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    idleTicks = 0;
                                    areaFlag = false;
                                    phase = 6;
                                }
                                break;
                            }
                            phase = 6;
                            break;
                        case 6:
                            // Resets shake, effects and combo counters for every unit before state
                            // 13.
                            if (units[actorIndex].animDone) {
                                units[actorIndex].shakeTimer = 0;
                                actorIndex = -1;
                                stepCounter = 0;
                                comboLevel = 1;
                                phase = 0;
                                effectType = -1;
                                active = true;
                                spellEffect.confirm = true;
                                for (int i = 0; i < units.length; i++) {
                                    units[i].shakeTimer = 0;
                                    unitEffects[i].sequence = 0;
                                    unitEffects[i].confirm = true;
                                }
                                timingEffect.confirm = true;
                                timingEffect.finished = false;
                                Constants.FLAG_ACTIVE = false;
                                countdown = 6;
                                confirmFlag = false;
                                countdown2 = -1;
                                mode = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 52: enemy unit targetIndex slashes fighter activeSlot. A column-22 value
                // of 0 adds the opening trail and the cast pose.
                case 52:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[targetIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (trailEffect.finished) {
                                    effectType = 1;
                                    attackEffect.setMode((byte) 1);
                                    attackEffect.setFrame((short) Effect.ANIM_SLASH);
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                attackEffect.setMode((byte) 1);
                                attackEffect.setFrame((short) Effect.ANIM_SLASH);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                units[targetIndex].setAnim((byte) 4);
                            }
                            // Each hit frame on a fighter without BUFF or SHIELD plays pose 7 and
                            // adds 1 to rewardTier.
                            if (attackEffect.pollFrames(0) > 0 && Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0) {
                                Game.entries[activeSlot].setAnim((byte) 7);
                                rewardTier++;
                            }
                            // When the slash ends, the miss frames play before damage is settled.
                            if (attackEffect.finished) {
                                attackEffect.setFrame((short) Effect.ANIM_MISS);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (attackEffect.finished) {
                                // Unless the fighter has SHIELD, computeAllyDamage runs and a
                                // 10-frame hit timer starts.
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0) {
                                    computeAllyDamage();
                                    Game.entries[activeSlot].hitTimer = 10;
                                }
                                effectType = -1;
                                attackEffect.confirm = false;
                                // A hit frame still pending raises rewardTier to 5 and replays
                                // pose 7.
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0 && attackEffect.pollFrames(0) > 0 && Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] == 0) {
                                    Game.entries[activeSlot].setAnim((byte) 7);
                                    rewardTier = 5;
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Damage is applied once the fighter's pose and timer are done, and
                            // skipped for SHIELD or BUFF.
                            if (Game.entries[activeSlot].animDone && Game.entries[activeSlot].hitTimer == 0) {
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] == 0) {
                                    Game.entries[activeSlot].applyPendingDamage();
                                }
                                if (Game.entries[activeSlot].hp <= 0) {
                                    Game.entries[activeSlot].setAnim((byte) 13);
                                    Game.entries[activeSlot].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                    phase = 5;
                                } else {
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // A negative column 22 ends the state at once; any other value first
                            // slides the caster back with advanceTick(125, 8).
                            if (unitStats[units[targetIndex].unitIndex()][22] < 0) {
                                rewardTier = 0;
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                offsetDy = 0;
                                rewardTier = 0;
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 53: the same slash on every fighter in Game.entries, driven by the
                // unitEffects entry at the same index.
                case 53:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[targetIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            // Fighters already in pose 13 get the effect mode but not the slash
                            // frames.
                            for (int i = 0; i < Game.entries.length; i++) {
                                unitEffects[i].setMode((byte) 1);
                                if (Game.entries[i].actState() != 13) {
                                    unitEffects[i].setFrame((short) Effect.ANIM_SLASH);
                                }
                            }
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (trailEffect.finished) {
                                    effectType = 1;
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                units[targetIndex].setAnim((byte) 4);
                            }
                            for (int i = 0; i < Game.entries.length; i++) {
                                // Every hit frame on a fighter without BUFF or SHIELD calls
                                // computeEnemyGroupDamage again and bumps that fighter's hitMarks.
                                if (unitEffects[i].pollFrames(0) > 0 && Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    Game.entries[i].setAnim((byte) 7);
                                    computeEnemyGroupDamage();
                                    hitMarks[i]++;
                                }
                                if (unitEffects[i].finished) {
                                    if (Game.entries[i].actState() != 13) {
                                        unitEffects[i].setFrame((short) Effect.ANIM_MISS);
                                    }
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            for (int i = 0; i < Game.entries.length; i++) {
                                // Fighters without SHIELD get a 10-frame timer, and a hit frame
                                // still pending sets their hitMarks to 5.
                                if (Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (unitEffects[i].pollFrames(0) > 0 && Game.entries[i].statuses[Constants.STATUS_BUFF] == 0) {
                                        Game.entries[i].setAnim((byte) 7);
                                        hitMarks[i] = 5;
                                    }
                                    Game.entries[i].hitTimer = 10;
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            for (int i = 0; i < Game.entries.length; i++) {
                                // Pending damage is applied to each fighter as its effect
                                // finishes.
                                if (unitEffects[i].finished) {
                                    effectType = -1;
                                    unitEffects[i].confirm = false;
                                    if (Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        Game.entries[i].applyPendingDamage();
                                    }
                                    if (Game.entries[i].hp <= 0) {
                                        Game.entries[i].setAnim((byte) 13);
                                        Game.entries[i].turnMeter = 999;
                                        sortByPriority(currentTargets);
                                    }
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // hitMarks is cleared before the caster leaves or slides back.
                            for (int i = 0; i < hitMarks.length; i++) {
                                hitMarks[i] = 0;
                            }
                            if (unitStats[units[targetIndex].unitIndex()][22] < 0) {
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                offsetDy = 0;
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 54: a status cast that changes unit targetIndex itself.
                case 54:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[targetIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            // The effect restarts every frame of phase 1 until the phase moves on.
                            actionEffect.setMode((byte) 6);
                            actionEffect.setFrame((short) 0);
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (trailEffect.finished) {
                                    effectType = 1;
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                units[targetIndex].setAnim((byte) 4);
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Only skill 3221 changes a status: CHARM of 5 when ARMOR is absent,
                            // otherwise ARMOR is set to 0. Both paths call applyStatusNow.
                            switch (skillId) {
                                case 3221:
                                    if (units[targetIndex].statuses[Constants.STATUS_ARMOR] == 0) {
                                        units[targetIndex].statuses[Constants.STATUS_CHARM] = 5;
                                        pendingAction = Constants.STATUS_CHARM;
                                        units[targetIndex].applyStatusNow();
                                    } else {
                                        units[targetIndex].statuses[Constants.STATUS_ARMOR] = 0;
                                        pendingAction = Constants.STATUS_ARMOR;
                                        units[targetIndex].applyStatusNow();
                                    }
                                    break;
                            }
                            // Leaves the state the same way as the other enemy skills.
                            if (unitStats[units[targetIndex].unitIndex()][22] < 0) {
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                offsetDy = 0;
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 55: an enemy skill on fighter activeSlot whose effect depends on skillId.
                case 55:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                effectType = 0;
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                units[targetIndex].setAnim((byte) 6);
                                phase = 1;
                            } else {
                                phase = 1;
                            }
                            break;
                        case 1:
                            // 3000 and 3001 use the burst; 3100 and 3102 use the alternate beam.
                            switch (skillId) {
                                case 3000:
                                case 3001:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 3100:
                                case 3102:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame((short) Effect.ANIM_BEAM_ALT);
                                    break;
                            }
                            // prepareSkillDamage runs once, on the frame phase 2 begins.
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (units[targetIndex].animDone) {
                                    units[targetIndex].setAnim((byte) 4);
                                    effectType = 1;
                                    prepareSkillDamage();
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                prepareSkillDamage();
                                phase = 2;
                            }
                            break;
                        case 2:
                            // A hit frame on a fighter without BUFF or SHIELD plays pose 7 and
                            // starts a 10-frame timer; a fighter with BUFF gets the same on every
                            // frame of this phase.
                            if (actionEffect.pollFrames(0) > 0 && Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0) {
                                Game.entries[activeSlot].setAnim((byte) 7);
                                Game.entries[activeSlot].hitTimer = 10;
                            } else {
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] != 0) {
                                    Game.entries[activeSlot].setAnim((byte) 7);
                                    Game.entries[activeSlot].hitTimer = 10;
                                }
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[activeSlot].animDone) {
                                // Damage is applied once the fighter's pose ends, and skipped for
                                // BUFF or SHIELD.
                                if (Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0) {
                                    Game.entries[activeSlot].applyPendingDamage();
                                }
                                // Skill 3102 also poisons, with the duration at levelTable row
                                // maxRow, when WEAKEN, SHIELD and BUFF are absent and damage is
                                // still pending.
                                if (skillId == 3102) {
                                    if (Game.entries[activeSlot].statuses[Constants.STATUS_WEAKEN] == 0 && Game.entries[activeSlot].statuses[Constants.STATUS_SHIELD] == 0
                                            && Game.entries[activeSlot].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[activeSlot].pendingDmg != 0) {
                                        Game.entries[activeSlot].statuses[Constants.STATUS_POISON] = GameData.levelTable[GameData.maxRow][GameData.levelColumn];
                                        pendingAction = Constants.STATUS_POISON;
                                        Game.entries[activeSlot].applyStatus();
                                    }
                                }
                                if (Game.entries[activeSlot].hp <= 0) {
                                    Game.entries[activeSlot].setAnim((byte) 13);
                                    Game.entries[activeSlot].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                    phase = 4;
                                } else {
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            if (unitStats[units[targetIndex].unitIndex()][22] < 0) {
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                offsetDy = 0;
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 56: the charged strike of state 50 against every unit, ending with a
                // splash effect on each one.
                case 56:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            phase = 1;
                            break;
                        case 1:
                            effectType = 1;
                            strikeEffect.setMode((byte) 3);
                            strikeEffect.setFrame((short) 0);
                            phase = 2;
                            break;
                        case 2:
                            if (timingEffect.finished) {
                                strikeEffect.looping = false;
                                strikeEffect.setFrame((short) Effect.ANIM_CHARGE);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (strikeEffect.finished) {
                                effectType = 2;
                                strikeEffect.confirm = false;
                                // Two storm frames are possible here; other random values leave
                                // the strike effect unchanged.
                                switch (Effect.randomIndex()) {
                                    case 0:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame((short) Effect.ANIM_STORM);
                                        break;
                                    case 1:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame((short) Effect.ANIM_STORM_ALT);
                                        break;
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Hit frames give every in-battle unit without SHIELD a 10-frame
                            // countdown. Those also free of BUFF become actorIndex, lose HAMA,
                            // start their hit effect and play pose 7.
                            if (strikeEffect.pollFrames(0) > 0) {
                                for (short i = 0; i < units.length; i++) {
                                    if (units[i].inBattle && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            actorIndex = i;
                                            if (units[i].statuses[Constants.STATUS_HAMA] > 0) {
                                                units[i].statuses[Constants.STATUS_HAMA] = 0;
                                                pendingAction = Constants.STATUS_HAMA;
                                                units[i].clearStatus(pendingAction);
                                            }
                                            hitEffects[i].setMode((byte) 0);
                                            hitEffects[i].setFrame((short) 0);
                                            units[i].setAnim((byte) 7);
                                        }
                                        units[i].actionCountdown = 10;
                                    }
                                }
                            }
                            // Every unit's hit effect switches to the splash once the strike ends.
                            if (strikeEffect.finished) {
                                effectType = 3;
                                for (int i = 0; i < units.length; i++) {
                                    hitEffects[i].setMode((byte) 8);
                                    hitEffects[i].setFrame((short) Effect.ANIM_SPLASH);
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Each unit whose splash has finished is resolved once its countdown
                            // is 0: startHit unless it has SHIELD or BUFF, then the defeat check.
                            for (int i = 0; i < units.length; i++) {
                                if (hitEffects[i].finished) {
                                    if (units[i].inBattle) {
                                        actorIndex = (short) i;
                                        if (units[i].actionCountdown == 0) {
                                            if (units[i].statuses[Constants.STATUS_SHIELD] == 0 && units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                                units[i].startHit();
                                            }
                                            if (units[i].hp <= 0) {
                                                units[i].setAnim((byte) 13);
                                                units[i].turnMeter = 999;
                                                sortByPriority(currentTargets);
                                            }
                                        }
                                    }
                                    effectType = -1;
                                    hitEffects[i].confirm = false;
                                    phase = 6;
                                }
                            }
                            break;
                        case 6:
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    idleTicks = 0;
                                    areaFlag = false;
                                    phase = 7;
                                }
                                break;
                            }
                            phase = 7;
                            break;
                        case 7:
                            // Ends when the last unit recorded in actorIndex finishes its pose.
                            if (units[actorIndex].animDone) {
                                actorIndex = -1;
                                timingEffect.finished = false;
                                confirmFlag = false;
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 57: a group spell from unit targetIndex on every fighter in Game.entries.
                case 57:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[targetIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            // skillId picks the storm frames (3010, 3011) or the ray frames (3110,
                            // 3111); the effect restarts every frame of phase 1.
                            switch (skillId) {
                                case 3010:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame((short) Effect.ANIM_STORM);
                                    break;
                                case 3011:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame((short) Effect.ANIM_STORM_ALT);
                                    break;
                                case 3110:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame((short) Effect.ANIM_RAY);
                                    break;
                                case 3111:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame((short) Effect.ANIM_RAY_ALT);
                                    break;
                            }
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                if (trailEffect.finished) {
                                    effectType = 1;
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (unitStats[units[targetIndex].unitIndex()][22] == 0) {
                                units[targetIndex].setAnim((byte) 4);
                            }
                            // Every fighter without SHIELD gets a 10-frame timer, plus pose 7 on a
                            // hit frame if it also lacks BUFF and is alive.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (actionEffect.pollFrames(0) > 0 && Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].hp > 0) {
                                        Game.entries[i].setAnim((byte) 7);
                                    }
                                    Game.entries[i].hitTimer = 10;
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            // When the effect ends, pending damage is applied to every fighter
                            // lacking BUFF and SHIELD, and each fighter is checked for defeat.
                            if (actionEffect.finished) {
                                effectType = -1;
                                for (int i = 0; i < Game.entries.length; i++) {
                                    if (Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        Game.entries[i].applyPendingDamage();
                                    }
                                    if (Game.entries[i].hp <= 0) {
                                        Game.entries[i].setAnim((byte) 13);
                                        Game.entries[i].turnMeter = 999;
                                        sortByPriority(currentTargets);
                                    }
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            if (unitStats[units[targetIndex].unitIndex()][22] < 0) {
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                offsetDy = 0;
                                phase = 0;
                                targetIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 59: a falling attack on every unit, with the projectile starting at the
                // caster.
                case 59:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            for (int i = 0; i < units.length; i++) {
                                cursorX = units[i].x - 5;
                                cursorY = units[i].y - 10;
                            }
                            targetX = Game.entries[playerIndex].x;
                            targetY = Game.entries[playerIndex].y;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Only command 2112 sets an effect here.
                            switch (getCommandType()) {
                                case 2112:
                                    actionEffect.setMode((byte) 13);
                                    actionEffect.setFrame((short) 0);
                                    break;
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                // The gather frames and then the launch frames play in turn, each
                                // starting when the previous set finishes.
                                actionEffect.setFrame((short) Effect.ANIM_GATHER);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                actionEffect.setFrame((short) Effect.ANIM_LAUNCH);
                                effectType = 3;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // The projectile moves 40 px up and left per frame until it is within
                            // half the screen height plus 30. With screenHeight 320 and start y
                            // 300 that takes 3 frames: 260, 220, then 180 ≤ 190.
                            targetX -= 40;
                            targetY -= 40;
                            if (targetY <= (Game.screenHeight >> 1) + 30) {
                                effectType = 4;
                                // Each unit's fall effect starts at its impact frames; phase 5 is
                                // set inside the loop.
                                for (int i = 0; i < units.length; i++) {
                                    fallEffects[i].setMode((byte) 13);
                                    fallEffects[i].setFrame((short) Effect.ANIM_IMPACT);
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // Each unit is hit on its own fall effect's hit frames, and the state
                            // moves on when any fall effect finishes.
                            for (int i = 0; i < units.length; i++) {
                                if (fallEffects[i].pollFrames(0) > 0 && units[i].inBattle && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (units[i].statuses[Constants.STATUS_HAMA] > 0) {
                                        units[i].statuses[Constants.STATUS_HAMA] = 0;
                                        pendingAction = Constants.STATUS_HAMA;
                                        units[i].clearStatus(pendingAction);
                                    }
                                    hitEffects[i].setMode((byte) 0);
                                    hitEffects[i].setFrame((short) 0);
                                    units[i].actionCountdown = 10;
                                    units[i].setAnim((byte) 7);
                                    units[i].startHit();
                                }
                                if (fallEffects[i].finished) {
                                    effectType = -1;
                                    phase = 6;
                                }
                            }
                            break;
                        case 6:
                            // The scan leaves actorIndex on the last in-battle unit and moves on
                            // when any of them has a finished countdown.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    actorIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(currentTargets);
                                        }
                                        phase = 7;
                                    }
                                }
                            }
                            break;
                        case 7:
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            // Returns to state 13 once any unit's pose ends.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].animDone) {
                                    phase = 0;
                                    setState((byte) 13);
                                }
                            }
                            break;
                    }
                    break;
                // State 60: projectiles rise off the top of the screen, then a ray strikes every
                // unit.
                case 60:
                    if (timingEffect.finished) {
                        timingEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            initAreaEffects();
                            areaEffects[areaIndex].setFrame((short) 0);
                            effectType = 0;
                            phase = 1;
                            break;
                        case 1:
                            stepCounter++;
                            // Charging works as in state 49.
                            if (areaIndex == 4 || stepCounter > 10) {
                                animating = true;
                                if (stepCounter > 12) {
                                    stepCounter = 0;
                                    phase = 2;
                                }
                            }
                            break;
                        case 2:
                            if (areaStep <= areaIndex) {
                                // Each projectile climbs 60 px per frame and is parked at -20 once
                                // its y goes negative. Each one moves for four frames (areaCounter
                                // 0 to 3) before the next one starts.
                                areaPositions[areaStep][1] -= 60;
                                if (areaPositions[areaStep][1] < 0) {
                                    areaPositions[areaStep][1] = -20;
                                }
                                if (areaCounter++ > 2) {
                                    areaStep++;
                                    areaCounter = 0;
                                }
                            } else {
                                // After the last one, areaStep is areaIndex + 1: an areaIndex up
                                // to 2 gives the ray frames, and 3 or 4 gives the alternate ray.
                                if (areaStep <= 3) {
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame((short) Effect.ANIM_RAY);
                                } else {
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame((short) Effect.ANIM_RAY_ALT);
                                }
                                // launchAreaStrike runs once, as the ray begins.
                                launchAreaStrike();
                                effectType = 1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Hit frames give every in-battle unit without SHIELD a 10-frame
                            // countdown. Those also without BUFF lose HAMA, start their hit effect
                            // and play pose 7.
                            if (actionEffect.pollFrames(0) > 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].inBattle && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            if (units[i].statuses[Constants.STATUS_HAMA] > 0) {
                                                units[i].statuses[Constants.STATUS_HAMA] = 0;
                                                pendingAction = Constants.STATUS_HAMA;
                                                units[i].clearStatus(pendingAction);
                                            }
                                            hitEffects[i].setMode((byte) 0);
                                            hitEffects[i].setFrame((short) 0);
                                            units[i].actionCountdown = 10;
                                            units[i].setAnim((byte) 7);
                                        } else {
                                            units[i].actionCountdown = 10;
                                        }
                                    }
                                }
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Resolution waits for each unit's countdown; startHit is skipped for
                            // SHIELD or BUFF.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    actorIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].statuses[Constants.STATUS_SHIELD] == 0 && units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            units[i].startHit();
                                        }
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(currentTargets);
                                        }
                                        phase = 5;
                                    }
                                }
                            }
                            break;
                        case 5:
                            if (Game.entries[playerIndex].isMoving() || areaFlag) {
                                idleTicks++;
                                areaFlag = true;
                                if (idleTicks > 20) {
                                    areaFlag = false;
                                    idleTicks = 0;
                                    phase = 6;
                                }
                                break;
                            }
                            phase = 6;
                            break;
                        case 6:
                            // Restores the projectiles and counters before state 13.
                            if (units[actorIndex].animDone) {
                                for (int i = 0; i < areaEffects.length; i++) {
                                    areaEffects[i].confirm = true;
                                }
                                actorIndex = -1;
                                stepCounter = 0;
                                areaStep = 0;
                                phase = 0;
                                effectType = -1;
                                areaIndex = 0;
                                animating = false;
                                active = true;
                                confirmFlag = false;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 61: leaving the battle.
                case 61:
                    switch (phase) {
                        case 0:
                            // Every living fighter starts pose 9. phase is set inside the loop, so
                            // an empty Game.entries keeps this phase.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (Game.entries[i].hp > 0) {
                                    Game.entries[i].setAnim((byte) 9);
                                }
                                phase = 1;
                            }
                            break;
                        case 1:
                            for (int i = 0; i < Game.entries.length; i++) {
                                // Each fighter whose pose ends plays pose 12 and moves 20 px right
                                // and 30 px down per frame.
                                if (Game.entries[i].animDone) {
                                    Game.entries[i].setAnim((byte) 12);
                                    Game.entries[i].x += 20;
                                    Game.entries[i].y += 30;
                                }
                                // Once any fighter passes 20 px beyond the screen width, the
                                // battle is wound down.
                                if (Game.entries[i].x > Game.screenWidth + 20) {
                                    phase = 2;
                                }
                            }
                            break;
                        case 2:
                            // Sets screenState to 99 and mode2 to 1, clears allPlayersDown, calls
                            // resetBattleState and goes to state 0.
                            Game.screenState = 99;
                            allPlayersDown = false;
                            mode2 = 1;
                            resetBattleState();
                            phase = 0;
                            setState((byte) 0);
                            break;
                    }
                    break;
                // State 62: an item that restores fighter activeSlot, chosen by characterIndex.
                case 62:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Skill codes 3220 and 3230 use effect mode 12; all others use the
                            // burst.
                            if (currentSkillCode() != 3220 && currentSkillCode() != 3230) {
                                actionEffect.setMode((byte) 8);
                                actionEffect.setFrame((short) Effect.ANIM_BURST);
                            } else {
                                actionEffect.setMode((byte) 12);
                                actionEffect.setFrame((short) 0);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            // The target's 10-frame timer starts once the effect finishes.
                            if (actionEffect.finished) {
                                Game.entries[activeSlot].hitTimer = 10;
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3: {
                            short s = characterIndex;
                            // Effects apply once the timer ends: 6201 to 6203 heal, 6204 to 6206
                            // boost, and 6207 and 6208 do both, each only on a living fighter.
                            if (Game.entries[activeSlot].hitTimer == 0) {
                                switch (s) {
                                    case 6201:
                                    case 6202:
                                    case 6203:
                                        if (Game.entries[activeSlot].hp > 0) {
                                            Game.entries[activeSlot].heal();
                                        }
                                        break;
                                    case 6204:
                                    case 6205:
                                    case 6206:
                                        if (Game.entries[activeSlot].hp > 0) {
                                            Game.entries[activeSlot].boost();
                                        }
                                        break;
                                    case 6207:
                                    case 6208:
                                        if (Game.entries[activeSlot].hp > 0) {
                                            Game.entries[activeSlot].boost();
                                            Game.entries[activeSlot].heal();
                                        }
                                        break;
                                    // 6209 and 6210 heal without an hp check, then set turnMeter
                                    // to 100 minus speed (speed 35 gives 65) and call
                                    // finishAction; 6211 boosts as well.
                                    case 6209:
                                    case 6210:
                                        Game.entries[activeSlot].setAnim((byte) 4);
                                        Game.entries[activeSlot].heal();
                                        Game.entries[activeSlot].turnMeter = (short) (100 - Game.entries[activeSlot].speed());
                                        Game.entries[activeSlot].finishAction();
                                        break;
                                    case 6211:
                                        Game.entries[activeSlot].setAnim((byte) 4);
                                        Game.entries[activeSlot].boost();
                                        Game.entries[activeSlot].heal();
                                        Game.entries[activeSlot].turnMeter = (short) (100 - Game.entries[activeSlot].speed());
                                        Game.entries[activeSlot].finishAction();
                                        break;
                                }
                                phase = 4;
                            }
                            break;
                        }
                        case 4:
                            // Fighters above 20% leave the low-health pose before control returns
                            // to state 1.
                            if (Game.entries[activeSlot].hp * 100 / Game.entries[activeSlot].maxHp() > 20) {
                                Game.entries[activeSlot].setAnim((byte) 4);
                            }
                            phase = 0;
                            resetAllUnits();
                            deselectAll();
                            busy = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 63: a thrown projectile at unit actorIndex, starting 20 px up and left of
                // the caster.
                case 63:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[actorIndex].x - 5;
                            cursorY = units[actorIndex].y - 10;
                            targetX = Game.entries[playerIndex].x - 20;
                            targetY = Game.entries[playerIndex].y - 20;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Codes 6001 to 6005 pick effect mode 17.
                            switch (characterIndex) {
                                case 6001:
                                case 6002:
                                case 6003:
                                case 6004:
                                case 6005:
                                    actionEffect.setMode((byte) 17);
                                    actionEffect.setFrame((short) 0);
                                    break;
                            }
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            // The flight frames play between the cast and the approach.
                            if (actionEffect.finished) {
                                actionEffect.setFrame((short) Effect.ANIM_FLIGHT);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Each frame halves the gap to 10 px left of and above the unit, and
                            // impact comes once y is within 12 px below the unit. Worked y: 200
                            // with the unit at 80 goes 135, 103, 87, landing on the third frame
                            // (87 ≤ 92).
                            targetX -= (targetX - units[actorIndex].x + 10) / 2;
                            targetY -= (targetY - units[actorIndex].y + 10) / 2;
                            if (targetY <= units[actorIndex].y + 12) {
                                effectType = 3;
                                actionEffect.setFrame((short) Effect.ANIM_STRIKE);
                                phase = 4;
                            }
                            break;
                        case 4:
                            // The first hit frame on an in-battle, unshielded unit removes HAMA,
                            // restarts the buff effect, sets a countdown, runs applyHitBonus,
                            // plays pose 7 and calls startHit. Phase 5 follows on that frame even
                            // if the unit was skipped.
                            if (actionEffect.pollFrames(0) > 0) {
                                if (units[actorIndex].inBattle && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                        units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                        pendingAction = Constants.STATUS_HAMA;
                                        units[actorIndex].clearStatus(pendingAction);
                                    }
                                    buffEffect.setMode((byte) 0);
                                    buffEffect.setFrame((short) 0);
                                    units[actorIndex].actionCountdown = 10;
                                    applyHitBonus();
                                    units[actorIndex].setAnim((byte) 7);
                                    units[actorIndex].startHit();
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (actionEffect.finished) {
                                effectType = -1;
                            }
                            // The defeat check waits for the countdown.
                            if (units[actorIndex].inBattle && units[actorIndex].actionCountdown == 0) {
                                if (units[actorIndex].hp <= 0) {
                                    units[actorIndex].setAnim((byte) 13);
                                    units[actorIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                                phase = 6;
                            }
                            break;
                        case 6:
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            if (units[actorIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 64: the gather-and-launch projectile of state 59, aimed at a single unit
                // from the caster's position.
                case 64:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[actorIndex].x - 5;
                            cursorY = units[actorIndex].y - 10;
                            targetX = Game.entries[playerIndex].x;
                            targetY = Game.entries[playerIndex].y;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // The effect restarts every frame until the caster's pose ends.
                            actionEffect.setMode((byte) 13);
                            actionEffect.setFrame((short) 0);
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                actionEffect.setFrame((short) Effect.ANIM_GATHER);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                actionEffect.setFrame((short) Effect.ANIM_LAUNCH);
                                effectType = 3;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Same halving approach and landing test as in state 63.
                            targetX -= (targetX - units[actorIndex].x + 10) / 2;
                            targetY -= (targetY - units[actorIndex].y + 10) / 2;
                            if (targetY <= units[actorIndex].y + 12) {
                                effectType = 4;
                                actionEffect.setFrame((short) Effect.ANIM_IMPACT);
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Each hit frame on an in-battle unit without SHIELD removes HAMA,
                            // restarts the buff effect, sets a countdown, plays pose 7 and calls
                            // startHit.
                            if (actionEffect.pollFrames(0) > 0 && units[actorIndex].inBattle && units[actorIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[actorIndex].statuses[Constants.STATUS_HAMA] > 0) {
                                    units[actorIndex].statuses[Constants.STATUS_HAMA] = 0;
                                    pendingAction = Constants.STATUS_HAMA;
                                    units[actorIndex].clearStatus(pendingAction);
                                }
                                buffEffect.setFrame((short) 0);
                                units[actorIndex].actionCountdown = 10;
                                units[actorIndex].setAnim((byte) 7);
                                units[actorIndex].startHit();
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 6;
                            }
                            break;
                        case 6:
                            if (units[actorIndex].inBattle && units[actorIndex].actionCountdown == 0) {
                                if (units[actorIndex].hp <= 0) {
                                    units[actorIndex].setAnim((byte) 13);
                                    units[actorIndex].turnMeter = 999;
                                    sortByPriority(currentTargets);
                                }
                                phase = 7;
                            }
                            break;
                        case 7:
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            if (units[actorIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 65: a summon aimed at units[0] that strikes every unit.
                case 65:
                    if (trailEffect.finished) {
                        trailEffect.confirm = false;
                    }
                    switch (phase) {
                        case 0:
                            // The marker ends over the last unit; the projectile starts 30 px left
                            // of and 10 px above the caster.
                            for (int i = 0; i < units.length; i++) {
                                cursorX = units[i].x - 5;
                                cursorY = units[i].y - 10;
                            }
                            targetX = Game.entries[playerIndex].x - 30;
                            targetY = Game.entries[playerIndex].y - 10;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // The summon frames restart every frame until the caster's pose ends.
                            actionEffect.setMode((byte) 17);
                            actionEffect.setFrame((short) Effect.ANIM_SUMMON);
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                actionEffect.setFrame((short) Effect.ANIM_SUMMON_GATHER);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                actionEffect.setFrame((short) Effect.ANIM_SUMMON_LAUNCH);
                                effectType = 3;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // x halves toward 30 px left of units[0] and y toward 10 px above it;
                            // landing comes within 12 px below it, as in state 63.
                            targetX -= (targetX - (units[0].x - 30)) / 2;
                            targetY -= (targetY - units[0].y + 10) / 2;
                            if (targetY <= units[0].y + 12) {
                                effectType = 4;
                                actionEffect.setFrame((short) Effect.ANIM_SUMMON_IMPACT);
                                phase = 5;
                            }
                            break;
                        case 5:
                            // On a hit frame every in-battle unit without SHIELD is struck. phase
                            // 6 is set inside the loop, so it follows even if no unit qualifies.
                            if (actionEffect.pollFrames(0) > 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].inBattle && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_HAMA] > 0) {
                                            units[i].statuses[Constants.STATUS_HAMA] = 0;
                                            pendingAction = Constants.STATUS_HAMA;
                                            units[i].clearStatus(pendingAction);
                                        }
                                        hitEffects[i].setMode((byte) 0);
                                        hitEffects[i].setFrame((short) 0);
                                        units[i].actionCountdown = 10;
                                        units[i].setAnim((byte) 7);
                                        units[i].startHit();
                                    }
                                    phase = 6;
                                }
                            }
                            break;
                        case 6:
                            if (actionEffect.finished) {
                                effectType = -1;
                            }
                            // The scan leaves actorIndex on the last in-battle unit and moves on
                            // when any of them has a finished countdown.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    actorIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(currentTargets);
                                        }
                                        phase = 7;
                                    }
                                }
                            }
                            break;
                        case 7:
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            // Any unit whose pose has ended finishes the state.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].animDone) {
                                    phase = 0;
                                    setState((byte) 13);
                                }
                            }
                            break;
                    }
                    break;
                // State 66: the player fighter's recovery cast, shown with effect mode 14 for
                // unitId 0 and mode 15 otherwise.
                case 66:
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            phase = 1;
                            break;
                        case 1:
                            // The effect starts only after the trail finishes, and acting stays
                            // false while it plays.
                            if (trailEffect.finished) {
                                Game.entries[playerIndex].acting = false;
                                if (Game.entries[playerIndex].unitId == 0) {
                                    actionEffect.setMode((byte) 14);
                                    actionEffect.setFrame((short) Effect.ANIM_RISE);
                                } else {
                                    actionEffect.setMode((byte) 15);
                                    actionEffect.setFrame((short) Effect.ANIM_RISE);
                                }
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                Game.entries[playerIndex].acting = true;
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[playerIndex].animDone) {
                                // unitId 0 is refilled to maxHp and put back in pose 4.
                                if (Game.entries[playerIndex].unitId == 0) {
                                    Game.entries[playerIndex].hp = (short) Game.entries[playerIndex].maxHp();
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                }
                                phase = 0;
                                // Then the fighter goes to state 29 when bound; otherwise it is
                                // set escaping and, with the sweep angles reset, goes to state 2.
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_BIND] > 0) {
                                    setState((byte) 29);
                                } else {
                                    Game.entries[playerIndex].setEscaping(true);
                                    angleA = 90;
                                    angleB = 360;
                                    angleStep = 0;
                                    setState((byte) 2);
                                }
                            }
                            break;
                    }
                    break;
                // State 67: every unit is struck at once.
                case 67:
                    switch (phase) {
                        case 0:
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                phase = 2;
                            }
                            break;
                        case 2:
                            // All units play pose 7 together, whatever their statuses.
                            for (int i = 0; i < units.length; i++) {
                                units[i].setAnim((byte) 7);
                            }
                            phase = 3;
                            break;
                        case 3:
                            // Units get a 10-frame countdown and a dropAmount equal to their
                            // maxDamage.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].animDone) {
                                    units[i].setAnim((byte) 4);
                                }
                                units[i].actionCountdown = 10;
                                units[i].dropAmount = (short) units[i].maxDamage();
                                phase = 4;
                            }
                            break;
                        case 4:
                            // startHit runs for units whose countdown is already 0, and phase 5
                            // follows on the same frame.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].actionCountdown == 0) {
                                    units[i].startHit();
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Every unit goes to pose 13 with turnMeter 999, each followed by a
                            // re-sort; actorIndex ends on the last unit.
                            for (int i = 0; i < units.length; i++) {
                                actorIndex = (short) i;
                                units[i].setAnim((byte) 13);
                                units[i].turnMeter = 999;
                                sortByPriority(currentTargets);
                            }
                            phase = 6;
                            break;
                        case 6:
                            angleA = 90;
                            angleB = 360;
                            angleStep = 0;
                            // Returns to state 13 as soon as any unit is still marked inBattle.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].inBattle) {
                                    phase = 0;
                                    setState((byte) 13);
                                }
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            // handleInput runs every frame after the state step, unless an exception cut the frame
            // short.
            handleInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
