/*
 * Keeps the battle screen's images and battle state, mostly in static fields that every part of
 * the game reads and writes directly. The images start as null and are filled by loadImages, which
 * loads each resource only if its field is still empty, so calling it again reuses what is already
 * loaded. A single BattleScreen object is created lazily by getInstance; its instance fields, such
 * as the step, cursor and counter values, live only in that object, while the static fields are
 * shared no matter how it is reached. drawFrame paints the fixed side and bottom decorations using
 * images passed in by the caller, and for some command values also tiles a background over the
 * upper screen area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and most counters are static, so they stay loaded and keep their values between battles
 * unless some other code resets them; the instance fields begin again only when a new object is
 * built, which getInstance does just once.
 */
public final class BattleScreen {
   
    /**
     * Menu artwork: every image starts null in the static initializer and has to be assigned
     * before any draw method runs, since Graphics.drawImage rejects a null image.
     */
    private static Image ringAttackIcon = null;
    private static Image ringSpellIcon = null;
    private static Image ringTechniqueIcon = null;
    private static Image ringItemIcon = null;
    private static Image ringFleeIcon = null;
    private static Image ringWaitIcon = null;
    private static Image ringAttackIconSelected = null;
    private static Image ringSpellIconSelected = null;
    private static Image ringTechniqueIconSelected = null;
    /**物品界面标题图*/
    private static Image ringItemIconSelected = null;
    private static Image ringFleeIconSelected = null;
    private static Image ringWaitIconSelected = null;
    private static Image ringFleeIconLocked = null;
    private static Image ringFleeIconSelectedLocked = null;
    private static Image ringItemIconLocked = null;
    private static Image ringItemIconSelectedLocked = null;
    private static Image ringWaitIconLocked = null;
    private static Image ringWaitIconSelectedLocked = null;
    public static Image ringImage = null;
    public static Image timingCursorImage = null;
    private static Image fightHpBar = null;
    private static Image ringTechniqueIconLocked = null;
    private static Image ringTechniqueIconSelectedLocked = null;
    private static Image ringSpellIconLocked = null;
    private static Image ringSpellIconSelectedLocked = null;
    private static Image previewFrameImage = null;
    private static Image attackPreview = null;
    private static Image spellPreview = null;
    private static Image techniquePreview = null;
    private static Image itemPreview = null;
    private static Image waitPreview = null;
    private static Image fleePreview = null;
    public static Image buffIcon = null;
    private static Image arrowImage = null;
    private static Image ringAttackIconLocked = null;
    private static Image ringAttackIconSelectedLocked = null;
    public static Image bannerImage = null;
    public static Image panelImage = null;
    public static Image menuImage = null;
    public static Image cellImage = null;
    public static Image shadowImage = null;
    /**数字图标*/
    public static Image digitImage = null;
    public static Image cursorImage = null;
    public static Image titleImage = null;
    public static Image labelImage = null;
    public static Image numberImage = null;
    public static Image markerImage = null;
    public static Image statusImage = null;
    public static Image frameImage2 = null;
    public static Image windowImage = null;
    public static Image tabImage = null;
    public static Image boxImage = null;
    /**受击效果后半段*/
    public static Image effectImageLate = null;
    /**受击效果前半段*/
    public static Image effectImageEarly = null;
    /**选中标记*/
    public static Image turnMarkerImage = null;
    public static Image huayaoHeadImage = null;
    public static Image hamaHeadImage = null;
    public static Image feifeiHeadImage = null;
    public static Image portraitImage = null;
    public static Image portraitFrameImage = null;
    public static Image resultImage = null;
    public static Image heroHeadImage0 = null;
    public static Image heroHeadImage1 = null;
    public static Image heroHeadImage2 = null;
    public static Image footerImage = null;
    public static Image elementImage2 = null;
    public static Image elementImage0 = null;
    public static Image elementImage1 = null;
    public static Image coinImage = null;
    /**
     * Corner sprite for animatePopup. It must be loaded before the first animatePopup call,
     * because that method reads its width and height right away.
     */
    public static Image bubbleImage = null;
    public static Image actionBadge = null;
    /**
     * Array of battle participants; its length and contents are set elsewhere, so this stays null
     * until then.
     *
     * Battle units drawn in two depth passes. targetUnitIndex and actingUnitIndex index this array, and
     * several recipes also index per-unit effect arrays by the same position.
     *
     * Monsters on the field. advanceTick only ticks one to four of them, and setState indexes the
     * four-slot effect arrays by this length, so it must never hold more than four.
     *
     * Fighters picked by targetUnitIndex and actingUnitIndex; update reads their statuses, hp, animation
     * flags and positions and moves them during lunges. Loops pair units[i] with hitEffects[i],
     * unitEffects[i] or fallEffects[i], so this array can hold at most four fighters.
     *
     * The combatants that targetUnitIndex points into. The cursor loops keep stepping until they reach
     * an entry whose alive flag is set, so at least one unit must be alive whenever one of these
     * cursors moves.
     *
     * Enemy side of the battle, shared by all static helpers; it must be assigned before any
     * selection or damage method runs, since they loop over its length.
     *
     * Enemy-side combatants. Hero damage methods write damage and missed into these, indexed by
     * targetUnitIndex or by a loop slot, and enemy methods read the attacker at actingUnitIndex.
     *
     * Enemy side of the fight; allDefeated treats it as beaten only when every entry is in state
     * 13.
     *
     * Combatants on the field; handleCommand scans their selected flags and keeps the last flagged
     * index as the acting target.
     */
    public static BattleUnit[] units;
    private static BattleScreen instance = null;
    /**
     * updateTally does nothing unless this equals 58.
     *
     * handleInput switches on this value. Its case labels match the numbers passed to setState,
     * for example 2 for the command ring, 4 and 5 for target cursors, and 30, 31 and 32 for the
     * skill, technique and item lists.
     *
     * Chooses which timing overlay drawTimingRing shows: 6 for the attack ring, 7 for the guard
     * ring, 10 or 51 for the skill ring.
     *
     * drawSelector compares this against 50, 56, 51 and 10, the same codes applyCommandResult
     * passes to setState.
     */
    private static byte currentState = 0;
    /**
     * Pause counter used by states 7 and 22 after a hit lands. It grows by 2 per frame and the
     * pause ends when it passes 20, which happens on the eleventh frame (2, 4, … 22). Both
     * sequences put it back to 0 when they finish.
     */
    private short hitPause = 0;
    /**
     * When true, the actor panel (and, in states 5, 17 and 18, the actor icon) is left out of the
     * frame.
     *
     * Set to false whenever a skill or item sequence hands control back to state 1.
     *
     * Picks which target list the cursor walks. When false it walks units by targetUnitIndex. When true
     * it walks Game.order by Game.allyCursor and writes the chosen entry index into targetEntryIndex.
     */
    private boolean targetingAllies = false;
    /**
     * Turn order shared by party members and monsters. setState rebases every turnMeter against
     * element 0, so the unit at the front ends at zero.
     *
     * Turn-order list. update passes it to sortByPriority whenever a fighter falls, and to
     * moveMinToFront when a turn closes with a meter increase; update never assigns it.
     *
     * Turn queue read by processTurn; the first entry whose status is not 13 acts next.
     *
     * Passed to moveMinToFront when a command is committed and to moveFrontToMin when a target
     * pick is cancelled, so the two calls come in pairs.
     *
     * Turn-order entries read by drawTurnOrder for hp, iconId, headVariant and id; entries with hp at or
     * below zero are skipped and take no row.
     *
     * Handed to moveMinToFront at the end of every handleCommand call.
     */
    public static Constants[] turnOrder = null;
    /**
     * These single effects are built when the class is first loaded, so they exist before any
     * image has been loaded.
     *
     * Shared single effects: each recipe draws at most one of them per effectType, at the position
     * that recipe computes.
     *
     * Animations shared by every sequence. A sequence starts one with setMode and setFrame, leaves
     * a phase once its finished flag turns true, and lands hits on frames where pollHits(0) is
     * positive. onScreen is cleared once an effect has finished and set again when the sequence
     * resets.
     */
    private static Effect attackEffect = new Effect();
    private static Effect strikeEffect = new Effect();
    private static Effect timingEffect = new Effect();
    private static Effect spellEffect = new Effect();
    private static Effect buffEffect = new Effect();
    private static Effect actionEffect = new Effect();
    /**
     * The effect arrays below are created with empty (null) slots, so every element has to be
     * assigned before it is used; their sizes are 4, 5, 4 and 4.
     *
     * Indexed by unit position in states 39, 51, 56, 59, 60 and 65, so units.length may not exceed
     * 4 there. The array starts with null slots, which must be filled before those states draw a
     * kind-7 unit.
     *
     * These hold one effect per unit slot, four slots each. setState replaces their entries with
     * fresh Effect objects on several commands.
     *
     * One effect per fighter slot, indexed in the same loops as units (and, for unitEffects, also
     * Game.entries). These arrays have four slots, so those loops must never see more than four
     * fighters.
     */
    private static Effect[] hitEffects = new Effect[4];
    /**
     * Paired index for index with areaPositions. States 49 and 60 draw entries 0 through areaIndex
     * inclusive, so areaIndex must stay between 0 and 4.
     *
     * Projectiles of the chained area attacks in states 49 and 60; areaIndex names the last one in
     * play, so it must stay within 0 to 4.
     *
     * Five slots. areaIndex indexes them from 1 to 4 in states 49 and 60, because areaIndex only
     * advances while it is below 4.
     *
     * Hiệu ứng khu vực
     */
    private static Effect[] areaEffects = new Effect[5];
    /**
     * Indexed by unit position in states 40 and 51 and by entry position in states 43 and 53, so
     * both arrays must fit within these 4 slots in those states.
     *
     * Four per-unit effects. State 51 indexes them with the same counter as units, so that loop
     * needs units.length to be at most 4.
     */
    private static Effect[] unitEffects = new Effect[4];
    /**
     * Opening effect of most skill sequences, started with mode 11 in phase 0. Many states clear
     * its onScreen at the top of each frame once it has finished.
     */
    private static Effect trailEffect = new Effect();
    /**
     * Per-unit hit overlays, drawn on alive units in state 59 when effectType is 4.
     */
    private static Effect[] fallEffects = new Effect[4];
    /**
     * Free screen point for the action effect, used by states 39, 59, 63 (lifted 10 px) and 65.
     *
     * Position of a travelling projectile in states 39, 59, 63, 64 and 65. It is seeded next to
     * the caster in phase 0 and pulled toward a unit each frame until it is low enough to land.
     */
    private int projectileX = 0;
    private int projectileY = 0;
    /**
     * Starts at -1, which lies outside every array index, until a unit is chosen.
     *
     * Status index most recently changed. Every status change in update assigns it immediately
     * before calling applyStatus or clearStatus, and that order is
     * kept throughout.
     *
     * Status constant of the last effect applied by applyStatusEffect, or -1 when none has been
     * recorded.
     *
     * Set to Constants.STATUS_POISON by applyItemDamage when it applies that status; starts at -1.
     *
     * 最近一次附加的状态
     *
     * Holds the status index just applied by a self-buff skill, or -1 before any.
     */
    public static int pendingStatus = -1;
    /**
     * Together with phase 3, shows the attackHintLines popup in states 6 and 9.
     *
     * Each of these flags decides whether reloadTexts re-wraps one help text.
     *
     * While true, state 6 stays in phase 3 after the lunge and never opens the timing window of
     * phase 4.
     *
     * Gates the popup in state 6 during phase 3. The first confirm after animFrame passes 25
     * clears it and calls resetPopup.
     *
     * Together with the four flags below, these decide whether animatePopup draws the end marker
     * on a grown popup: any one of them being true is enough.
     */
    public static boolean attackHintPending = true;
    /**
     * While true, state 31 shows the techniqueHintLines popup in place of the state panel.
     *
     * Each hint flag here marks a popup that shows once. While the flag is set, confirm only
     * clears it, and only once animFrame is above 25, and the list states also ignore movement and
     * back. After that the list works normally.
     */
    public static boolean techniqueHintPending = true;
    /**
     * Together with phase 2, shows the spellHintLines popup in state 46.
     *
     * State 46 holds in phase 2 while this is true and calls applyCommandResult once it turns false.
     */
    public static boolean spellHintPending = true;
    /**
     * While true, state 32 shows the itemHintLines popup in place of the item panel.
     */
    public static boolean itemHintPending = true;
    /**
     * Together with phase 1, lets state 7 show the guardHintLines popup.
     *
     * State 7 keeps the attacker parked beside its target in phase 1 until this turns false or the
     * defender is dead, skill-locked or done.
     */
    public static boolean guardHintPending = true;
    /**
     * Counts frames while a hint popup is showing. State 7 compares it before incrementing it, so
     * when the count starts at 0 the popup is first tried on the seventh qualifying frame.
     *
     * Read as a delay before a hint can be dismissed. Confirm has no effect on a hint until this
     * passes 25, so a press held from the previous screen cannot close it at once.
     *
     * Compared against 25 in animatePopup and reset to 0 by resetPopup.
     */
    private short animFrame = 0;
    public static boolean comboFlag = false;
    public static Image barHealthImage = null;
    public static Image barEnergyImage = null;
    public static Image barMpImage = null;
    public static Image frameLogo = null;
    /**
     * Three ascending values; with the shown starting values they increase by 78 from one to the
     * next (32, 110, 188).
     *
     * Left x offset of each party member's column in drawStatusPanel. With three values, the party
     * can have at most three members.
     */
    private int[] memberPanelX = { 32, 110, 188 };
    /**
     * Written by renderScene itself: -1 in state 1, targetEntryIndex in state 7, and playerIndex in most
     * action states. The short index is cast to byte.
     */
    private byte activeIndex = 0;
    private static Image elementArrowImage = null;
    /**
     * Row 0 carries the rolled money in column 1, and its column 0 stays 0. Each later row is
     * {itemId, count}.
     *
     * When null or holding one or more rows, advanceStage changes how many presses it takes to
     * start the tally.
     *
     * Reward rows. Row 0 column 1 holds the gold amount. Each later row is an item id and a count,
     * and an id of -1 ends the list.
     */
    public short[][] dropList;
    /**
     * Layout sizes in pixels shared by the battle drawing code; being public and static, any
     * change here moves every screen that reads them.
     *
     * Counts advanceTick calls toward their limit; reloadTexts resets it to 0.
     *
     * Vertical slide offset; set to 0 each time advanceTick reports that an enemy's slide in or
     * out has ended.
     */
    public static int slideStep = 0;
    public static int menuHeight = 116;
    public static int menuRowHeight = 26;
    public static int listHeight = 118;
    public static int cellSize = 36;
    public static int infoHeight = 130;
    public static int baseValue = 42;
    public static boolean statusFlag = false;
    /**
     * Fixed text built by string concatenation when the instance is created; the Unicode escapes
     * keep the accented letters intact whatever the source file encoding is.
     *
     * Help texts that reloadTexts wraps into the string arrays below.
     */
    private String descLeTanCong = "L\u00fac t\u1ea5n c\u00f4ng xu\u1ea5t hi\u1ec7n bi\u1ec3u t\u01b0\u1ee3ng tr\u00ean \u0111\u1ea7u," +
            "nh\u1ea5n 5 l\u00e0m t\u0103ng s\u00e1t th\u01b0\u01a1ng";
    private String descQuaiVatTanCong = "L\u00fac qu\u00e1i v\u1eadt t\u1ea5n c\u00f4ng xu\u1ea5t hi\u1ec7n bi\u1ec3u t\u01b0\u1ee3ng tr\u00ean \u0111\u1ea7u," +
            "nh\u1ea5n 5 l\u00e0m gi\u1ea3m s\u00e1t th\u01b0\u01a1ng";
    private String descPhapThuat = "Ph\u00e1p thu\u1eadt s\u1ebd c\u0103n c\u1ee9 v\u00e0o nh\u00e2n v\u1eadt c\u00f9ng qu\u00e1i v\u1eadt \u1edf " +
            "thu\u1ed9c t\u00ednh t\u01b0\u01a1ng kh\u1eafc";
    private String descDaoCu = "\u0110\u1ea1o c\u1ee5 c\u00f3 th\u1ec3 kh\u00f4i ph\u1ee5c l\u01b0\u1ee3ng \"Tinh\" " +
            "\"Th\u1ea7n\", ho\u1eb7c t\u1ea1m th\u1eddi gia t\u0103ng thu\u1ed9c t\u00ednh.";
    private String descKyNang = "K\u1ef9 n\u0103ng c\u00f3 th\u1ec3 g\u00e2y s\u00e1t th\u01b0\u01a1ng cao t\u1edbi qu\u00e1i v\u1eadt";
    /**
     * These string arrays stay null until something assigns them, so a reader must check for null
     * first.
     *
     * Hint texts for the popups. Each array's length sets the popup height, lineHeight * length +
     * 12.
     */
    private String[] attackHintLines = null;
    private String[] guardHintLines = null;
    private String[] spellHintLines = null;
    private String[] itemHintLines = null;
    private String[] techniqueHintLines = null;
    /**
     * Sub-step of the current state, tested by the recipes: 1 in state 7, 2 in states 46 and 50, 3
     * in states 6 and 9, and 7 in state 37.
     *
     * Static level-up step shared with every instance: 0 is counting and applying the level, 1
     * attack, 2 defense, 3 both together, 4 the next threshold check.
     *
     * Step within the current battle state. Each sequence begins at 0 and sets phase back to 0
     * around its setState call, so a newly entered state never inherits a step from the previous
     * one.
     *
     * drawSelector reads 1 and 2 to pick cursor styles; applyCommandResult drops it back to 0.
     */
    public static int phase = 0;
    /**
     * Home position of whoever lunges or is moved in states 6, 7, 22, 36 and 37; the mover is put
     * back here when the move ends.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Destination x of a lunge (lungeY holds the y). Each walking step covers (home −
     * destination) / moveSteps in x and y.
     */
    private int lungeX = 0;
    private int lungeY = 0;
    /**
     * The index fields below start at -1 rather than 0, so index 0 can still be a real choice.
     *
     * Index into Game.entries for the entry acting on the other side; states 7, 40, 41, 42, 47,
     * 52, 55 and 62 read its position.
     *
     * Index into Game.entries of the fighter on the receiving end: the defender in state 7, and
     * the ally or target of the skill, item and enemy-skill sequences.
     *
     * An index into Game.entries, taken from Game.order, for the target picked while targetingAllies is
     * true.
     *
     * Party slot hit when a confused player turn strikes an ally, or the slot an enemy's chosen
     * target resolves to.
     *
     * Index into Game.entries of the party member who receives single-target enemy damage; its
     * element picks the multiplier in calculateEnemyDamage.
     *
     * 当前角色在 Game.entries 中的下标
     *
     * Party index taken from Game.order when a skill targets an ally; -1 until then.
     */
    private short targetEntryIndex = -1;
    /**
     * Index into units. It starts at -1, and only state 40 checks for -1 before reading it.
     *
     * Index into units of the unit being struck. Area sequences overwrite it with the last
     * in-battle unit they scan, so their closing phase waits on that unit's animation. Several
     * sequences reset it to -1.
     *
     * An index into units for the target picked while targetingAllies is false. It also names the unit
     * that the minigame states 10 and 50 act on.
     *
     * Enemy index that the player's attack or skill methods damage; set by pickActiveUnit.
     *
     * Index into units of the unit hit by single-target hero attacks, and of the unit whose steal
     * result and drop codes drawStealResult shows.
     *
     * Set by the selection scans in handleCommand; when no unit is flagged it keeps its previous
     * value, and applyCommandResult reuses it as the damage target.
     */
    private short targetUnitIndex = -1;
    /**
     * Index into Game.entries for the player's entry, which anchors most trail and action effects.
     *
     * Index into Game.entries of the fighter taking the current action; states 15, 22 and 36 set
     * it back to -1 when they end.
     *
     * An index into Game.entries for the fighter whose turn is being chosen. It is read by every
     * ring command and every gauge charge.
     *
     * Party index of the member whose action is being resolved; used as an index into Game.entries
     * throughout.
     *
     * Index into Game.entries of the attacking party member; its skills, skill level, power,
     * element and element bonus feed every hero-side formula.
     *
     * Slot in Game.entries whose MP, skill level and spell progress the skill panel shows; damage
     * uses targetEntryIndex instead.
     *
     * Index into Game.entries of the member whose turn is shown; -1 until assigned, and every draw
     * and command method indexes with it.
     *
     * Index into Game.entries used by initAreaEffects and spellLevelCode. It starts at -1, so
     * it has to be set before either of them runs.
     */
    private static short playerIndex = -1;
    /**
     * Index into units of the acting enemy in states 7, 16 and 27 and in the enemy skill states
     * 12, 34 and 52 to 57. It is cleared to -1 when those states end.
     *
     * Index of the enemy taking its turn in chooseEnemyAction.
     *
     * Index into units of the attacking enemy; its attribute and attribute bonus scale enemy-side
     * damage.
     *
     * 当前行动的敌方单位在 units 中的下标
     */
    private static short actingUnitIndex = -1;
    /**
     * Result of chooseEnemyAction's roll: 0 means a plain attack, and 1 or 2 mean the skill in
     * unitStats column 19 or 20.
     */
    private int attackChoice = 0;
    /**
     * Frames spent in the opening part of a combo or area attack; reset to 0 when that sequence
     * ends.
     */
    private int stepCounter = 0;
    /**
     * Selects which overlay a recipe adds. The same value means a different effect in different
     * states, so it has to be read together with getState().
     *
     * Stage of the running effect that is on show: -1 for none, 0 for the opening trail, and 1 to
     * 4 for later stages as a sequence advances. update only writes this field.
     *
     * Set to 0 whenever states 49 and 60 move on to a new areaEffects slot.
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
     *
     * Compared with 4 in state 6 and with 5 in state 7 while a confirm is being handled.
     *
     * Gate for the attack and guard rings: they need at least 2 or at least 5 respectively.
     */
    private static int attackCounter = -1;
    /**
     * Read against the player entry's direction in states 6, 9 and 36 to decide whether the shield
     * effect is shown at the cursor.
     *
     * Counts frames while a strike in states 6 and 36 plays; set back to -1 when the mover heads
     * home.
     *
     * Starts at -1.
     */
    private int strikeFrame = -1;
    /**
     * Frame counter for the combo timing window of states 10 and 51. It starts at -1, and the
     * window covers values 10 to 16.
     *
     * States 10 and 51 check whether this is at most 10 during their later phase. It decides
     * whether ringIndex is reset.
     */
    private int comboWindowFrame = -1;
    /**
     * Set to 1 when a combo enters its timing phase and back to 0 on reset.
     */
    private int comboTimingOpen = 0;
    /**
     * Point 5 px right of and below the defender in state 7, where the defender stands while pose
     * 15 plays. defenderHomeX and defenderHomeY hold the defender's home, so phase 4 can return it there.
     */
    private int guardX = 0;
    private int guardY = 0;
    private int defenderHomeX = 0;
    private int defenderHomeY = 0;
    /**
     * Frames counted in state 14 after pose 15 ends; the state finishes on the fourth such frame.
     */
    private int idleCounter = 0;
    /**
     * Set to 1 while state 7 runs its follow-up in phase 7, and back to 0 when that state exits.
     */
    public static byte followUpActive = 0;
    /**
     * Grows by one for each levelling entry on every phase-0 pass, and is compared against
     * settledCount in phase 4.
     */
    byte levellingCount = 0;
    /**
     * Grows by 1 for each entry that finishes its level-up on a phase-4 pass; it is reset together
     * with levellingCount.
     */
    byte settledCount = 0;
    /**
     * Slot found by moveMinToFront and read by moveFrontToMin, so the second call undoes the first
     * only while this value stays unchanged in between.
     *
     * 当前行动者在 turnOrder 中的下标
     */
    public static int movedHeadSlot = 0;
    /**
     * turnSlideOffset, cooldown and turnMarkFrame are set to 12, 12 and 1 whenever a turn closes with
     * a meter increase. State 13 puts turnMarkFrame back to 0, and state 16 resets cooldown after a
     * unit falls.
     *
     * turnSlideOffset, cooldown and turnMarkFrame are set together to 12, 12 and 1 when a command is
     * committed. Cancelling a target pick sets cooldown back to 0, and a cancel from state 4 also
     * sets turnMarkFrame to 0.
     *
     * Slide offset for the turn column: each drawTurnOrder call lowers it by 2. While it is
     * nonzero the actor's row stays blank and later rows are pushed down by twice its value.
     */
    private static int turnSlideOffset = 0;
    /**
     * Starts at 12 and, being static, holds whatever value it was last given rather than returning
     * to 12 for each battle.
     *
     * Delay before a turn is processed; processTurn takes 2 off per call, so starting from 12 it
     * returns early six times.
     */
    private static int cooldown = 12;
    /**
     * Hit effect counter: while positive, drawTurnOrder adds 4 per call and caps it at 24. Started
     * at 1 it shows 5 and 9 (early image), 13 and 17 (late image), 21 (none), then holds at 24; 10
     * and 20 show no image.
     */
    private static int turnMarkFrame = 0;
    private int currentIndex = 0;
    private static int meterBase = 0;
    public static int displayValue = 0;
    /**
     * Set to 1 by the leaving sequence of state 61 before it goes to state 0.
     */
    public static int fledBattle = 0;
    /**
     * When it equals 1, states 30 and 31 show a short notice popup. The drawing code itself puts
     * it back to 0 once dialogTimer runs out.
     *
     * Set to 1 when confirm is refused in a list, either because hasNewSkill failed or because the
     * player is not alive. Any cursor move or back action sets it back to 0.
     */
    private static int dialogState = 0;
    private int dialogTimer = 0;
    public static byte modeFlag = 0;
    /**
     * Counter used by playBoundTurn. It must be -1 on entry, so that after counting it equals the
     * number of living members minus one, and every exit path resets it to -1.
     */
    private byte livingOthers = -1;
    /**
     * The value 3100 makes state 55 draw the action effect mirrored.
     *
     * Enemy skill code. State 12/34 dispatches on it, and states 54, 55 and 57 read it to choose
     * effects and side statuses.
     *
     * Enemy skill id, turned into a skillTable row through GameData.spellIndexOf.
     *
     * Converted with GameData.spellIndexOf to find the title text in drawSkillTitle.
     */
    private short skillId = 0;
    /**
     * Counts down once per frame inside a timing window, starting from 6. A press while it is
     * still above 2 takes the early branch; a press once it is below 3 takes the late branch.
     * Sequences set it back to 6 on exit.
     *
     * Selects the ring size drawn by drawTimingRing: 1, 2 and 3 give rings of 15, 22 and 26
     * pixels, 4 and 5 give 34, and 0 gives the cursor alone.
     */
    private int countdown = 6;
    /**
     * Adds the highlight effect over the player entry in states 10, 50, 51 and 56.
     *
     * True only after a late-branch press in the combo windows of states 10 and 51.
     *
     * Latches after the first valid press in states 50 and 56, so the damage roll runs only once
     * per minigame.
     *
     * Read only by applyHeroDamage in tier 5, where true raises the 20% share to 40%.
     */
    private boolean confirmFlag = false;
    /**
     * Cleared when a combo timing press is early or never comes, and set again on reset.
     */
    private boolean comboUnbroken = true;
    private short damageTotal = 0;
    /**
     * Wait counter used at the close of many sequences while the player fighter isMoving. areaFlag
     * latches the wait on, so once started it runs its full 21 frames even if movement stops.
     */
    private int idleTicks = 0;
    /**
     * When false, drawStealResult shows the failure message whatever the unit's stealProgress holds.
     */
    private boolean actionTaken = false;
    /**
     * Set to 0 when a combo starts and to 5 when its timing phase opens. State 52 adds 1 for every
     * landed hit frame.
     *
     * Counts successful repeated presses in states 10 and 51.
     *
     * Selects how net damage is scaled in computeAllyDamage and applyHeroDamage. Tier 0 gives 20%,
     * tier 1 gives 10%, tiers 2 to 4 give 10% plus the tier, and tier 5 gives 20% or 40%. Any
     * other value leaves damage 0, which the final clamp raises to 1.
     */
    private byte damageTier = 0;
    /**
     * Three bytes, zero-filled by the language when the instance is built.
     *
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
    private static boolean allUnitsDown = false;
    private static short actionCode = 0;
    /**
     * The position on the six-entry command ring, from 0 to 5. It wraps at both ends, and several
     * minigame states reset it to 0.
     *
     * Highlighted command, 0 to 5, matching the six icon positions in drawActionMenu.
     */
    private static byte ringIndex = 0;
    /**
     * Passed to drawSkillPanel in state 30; techniqueListRow plays the same role in state 31.
     *
     * Row of the player fighter's spells table that state 41 reads; techniqueListRow plays the same
     * part for skillTable in states 33, 45 and 40.
     *
     * spellListRow, techniqueListRow and cursorRow are the selected row in the skill list (spells), the
     * technique list (techniques) and the item list (itemRows).
     *
     * Column into the attacker's spells array and the argument to getSkillLevel, so it selects
     * which equipped skill the hero formulas use.
     *
     * Row of the active member's spells read by getSpellId.
     *
     * Column into the selected entry's spells table, used by spellLevelCode.
     */
    public static byte spellListRow = 0;
    /**
     * Row of the active member's techniques read by getTechniqueId and handleCommand.
     */
    public static byte techniqueListRow = 0;
    /**
     * Absolute index of the highlighted effect row, not an offset inside the visible window.
     *
     * Row of itemRows read by getSelectedId.
     */
    private static byte cursorRow = 0;
    /**
     * Instance value of 4, while firstVisibleRow and cursorRow around it are static and therefore
     * shared.
     *
     * The list window height. lastMenuIndex is the cursor row inside the window, from 0 to
     * visibleRows-1, and firstVisibleRow is the list index shown in the top row, so the selection
     * equals firstVisibleRow + lastMenuIndex.
     *
     * Rows shown at once; longer lists scroll, showing firstVisibleRow through firstVisibleRow +
     * visibleRows - 1, so firstVisibleRow must stay at or below length - visibleRows.
     */
    private byte visibleRows = 4;
    private static byte firstVisibleRow = 0;
    private static byte lastMenuIndex = 0;
    static Image cachedImage = null;
    /**
     * Read in state 62 to decide comboFlag.
     *
     * Item or skill code for states 47, 48, 62 and 63, which switch on it.
     *
     * Holds the item id returned by getSelectedId. The 6001–6016, 6201–6224 and 6301–6302 ranges
     * pick how the item is targeted and applied.
     *
     * Item code read by applyItemDamage, both to find its itemTable row and to decide whether the
     * drop status applies.
     *
     * Key passed to skillData.indexOf in getSkillValue.
     */
    public short selectedItemId = -1;
    /**
     * iconId of the fighter whose turn just closed with a meter increase; state 1 clears it to -1.
     *
     * Set to the player's team when a command is committed and set to -1 when a target pick is
     * cancelled.
     */
    public static int lastActorIcon = -1;
    /**
     * Compared with each turnOrder id; the match gets a ring for command types 4, 5, 17 and
     * 18, and the bar marker when Constants.selectMode is 1.
     */
    private static int selectedIcon = -1;
    /**
     * Recomputed from the actor's position on every state 10 frame, just before attackEffect is
     * drawn there.
     *
     * Point on the struck unit, 5 px lower, noted when state 10 begins.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * Spell position in state 46: 5 px left of and 60 px above the caster.
     */
    private short spellX = 0;
    private short spellY = 0;
    /**
     * Screen point where the shield effect is drawn in states 6, 9, 10, 36 and 49.
     *
     * Marker position over the current target, 5 to 15 px left of it and 10 to 22 px above it. The
     * loops in states 39, 59 and 65 leave it over the last unit.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Combo depth. Reaching 5 ends the opening wait of state 10 at once and that of state 51
     * early; both states reset it to 1.
     *
     * Starts at 1 and is raised by each counted press in states 10 and 51. The checks against 5
     * allow at most four counted presses, which set effect frames 1 to 4.
     */
    private byte comboStage = 1;
    /**
     * Last active projectile slot of states 49 and 60, from 0 to 4. areaStep walks from 0 up to
     * it, and areaCounter times each step.
     */
    private byte areaIndex = 0;
    /**
     * Picks the scaling in applyHeroSpecialDamage, and in computeAllyGroupDamage for skill codes
     * 3110 and 3111.
     */
    private byte areaStep = 0;
    private byte areaCounter = 0;
    /**
     * Per-character stat rows indexed by role; playBoundTurn reads columns 13 to 15 as
     * three element values.
     */
    public static short[][] playerStats;
    /**
     * Per-unit-id stat rows. States 53, 55 and 57 test column 22 of the target's row.
     *
     * Only columns 0 and 14 are read here. Column 14 is a 1-based row in dropTable, and -1 means
     * the unit has no drops.
     *
     * Stat rows per unit, looked up through getTypeId(). Column 22 is tested for 0, where enemy
     * skills slide in and out with advanceTick, and for negative values, where the slide is
     * skipped and several item effects apply their status. Column 9 is tested in state 7, where
     * its sign picks between two follow-ups.
     *
     * Columns 12 and 13 of the row for a unit's getTypeId are read as the two item ids that
     * state 17 awards as stealProgress advances. A negative value in either column blocks stealing.
     *
     * Per-enemy-type stat rows indexed by getTypeId(); the code reads resistance columns 9 to 11,
     * packed skill chances in 15, skill ids in 19 and 20, and a status-eligibility flag in 22.
     *
     * Per-type stat rows indexed by BattleUnit.getTypeId(). This class reads columns 12 and 13 as
     * drop codes and column 22 as a status condition.
     *
     * 单位属性表，按 getTypeId() 索引
     *
     * Indexed by unit id. updateExpShare sums column 21 of it.
     */
    public static short[][] unitStats;
    /**
     * Set once an area attack has charged (phase 1 of state 49 or 60) and cleared on reset.
     */
    private boolean areaCharged = false;
    /**
     * Checked after handleCommand in state 31. Only when it is still 0 does the technique slot get
     * selected and applied. Cancelling from state 17 sets it back to 0.
     */
    private static byte awaitingTarget = 0;
    /**
     * Grows by 6 per frame in state 2 and stops at 26: 6, 12, 18, 24, 26.
     *
     * Lowered by 5 on every ring turn and snapped to 0 once it reaches 26 or less, and set to 0
     * again on confirm.
     */
    private int scrollOffset = 0;
    /**
     * Scratch angle, overwritten for each ring segment in drawCommandRing.
     */
    private int ringSliceAngle = 10;
    /**
     * Starting angle of the command ring in degrees; it drops by 30 after every draw, so the ring
     * turns from frame to frame.
     */
    private int ringStartAngle = 30;
    /**
     * Declared without a value, so it starts at 0, the Java default for int.
     *
     * State 2 sweeps ringAngle and ringTurnLeft. Many sequences restore them to 90 and 360, with ringRadius
     * 0, before state 2 can run again; ringRadius limits the fast part of the sweep to eight
     * frames.
     *
     * Radius passed to offsetX/offsetY for the six command icons.
     */
    private static int ringRadius;
    /**
     * Passed to drawActionMenu in states 2 and 61. It starts at 90.
     */
    private static int ringAngle = 90;
    /**
     * Starts at 360. State 2 takes no keys until it is 0, so the ring stays locked until its
     * rotation has settled.
     */
    private static int ringTurnLeft = 360;
    /**
     * Each row gives a money range in columns 1 and 2. From column 3 on come pairs of item id and
     * percent chance, and -1 marks an empty pair.
     */
    public static short[][] dropTable;
    /**
     * Starts at -300, a value to the left of the screen's origin.
     *
     * Added to the y of slot 0 rows in state 58. With screenHeight 320, the level row lands at 320
     * - 278 + 85 = 127 plus this offset.
     *
     * Counting in phase 0 only moves while this is exactly 0.
     *
     * Slide-in offset for the stat panels. drawStatPanels adds 50 per call and clamps at 0, so
     * starting from -300 the panels settle after six calls (-300 + 6 * 50 = 0).
     */
    int slideOffset = -300;
    /**
     * Zero-filled tables of 3 by 5 and 3 by 6 entries, allocated once per instance.
     *
     * Targets per entry row: [0] is the gained value passed to setExp, [1] the level-up threshold,
     * [3] attack and [4] defense. With three rows, the screen holds at most three entries.
     *
     * End-of-battle stats per member, columns as in shownStats minus the last; sized for three
     * members.
     */
    private int[][] endStats = new int[3][5];
    /**
     * Rows are picked by Game.order values, so those values must be below 3. Columns 1 to 4 are
     * read depending on the entry's slot.
     *
     * Displayed counters per entry row, moving towards endStats: [0] counted value, [1] threshold
     * copy, [2] level, [3] attack, [4] defense.
     *
     * Start-of-battle stats per member: experience, next-exp, level, attack, defense, and a sixth
     * column always set to 0.
     *
     * Six values for each of up to three party members, indexed by Game.order. drawStatPanels
     * prints columns 0 to 4.
     */
    private int[][] shownStats = new int[3][6];
    /**
     * Set by advanceStage to start the tally, and cleared by updateTally when it ends.
     */
    private static boolean tallyRunning = false;
    /**
     * Level argument passed to getExpGain in saveEndStats; it stays -1 unless assigned before
     * that call.
     *
     * Stays -1 until updateExpShare runs. drawRewards passes it to getExpGain, so that update
     * must come first.
     */
    public int expShare = -1;
    /**
     * Current half-width and half-height of the growing popup. resetPopup puts both back to 10.
     */
    private int popupWidth = 10;
    private int popupHeight = 10;
    /**
     * Set true by animatePopup once the box reaches full size. The skill sequence waits for it
     * before it accepts a confirm key.
     */
    private boolean popupReady = false;
    /**
     * Press counter used by advanceStage while dropList is shown; nothing shown here resets it.
     *
     * Selects the page shown by drawRewards: 0 is experience, 1 is gold, 2 is the item list.
     */
    public static byte rewardPage = 0;
    /**
     * Step of drawSkillLearnSequence, from 0 to 3. It is static, so progress carries over between
     * instances.
     */
    private static byte skillStep = 0;
    /**
     * The rows of the item list. Its length sets where cursorRow wraps and how far the window can
     * scroll.
     *
     * Rows drawn by drawItemPanel: column 1 is the name, column 3 the right-hand value, column 2
     * the wrapped description.
     *
     * Rows built by buildItemRows: column 0 is the id as text, columns 1 and 2 are text from
     * itemNames, and column 3 is the count. getSelectedId parses column 0 back to a number.
     */
    private String[][] itemRows = null;
    private static Image huohuHeadImage = null;
    private static Image huohuBigHeadImage = null;
    private static Image jiangshiHeadImage = null;
    private static Image jiangshiBigHeadImage = null;
    private static Image kuiyaoHeadImage = null;
    private static Image liaoriHeadImage = null;
    private static Image maoqiuHeadImage = null;
    private static Image maoqiuBigHeadImage = null;
    private static Image niaorenHeadImage = null;
    private static Image iconCache = null;
    private static Image shenvHeadImage = null;
    private static Image shenvBigHeadImage = null;
    private static Image xuehunjiHeadImage = null;
    private static Image boluodawangHeadImage = null;
    /**
     * Five x,y pairs, the same count as the slots in areaEffects.
     *
     * Screen position of each area projectile, [slot][0] for x and [slot][1] for y, moved each
     * frame in phase 2 of states 49 and 60.
     *
     * Toạ độ hiển thị quanh nhân vật
     */
    private int[][] areaPositions = new int[5][2];
    public static String lastMessage = "";
    /**
     * When set, the skill-activation hint is drawn over the scene in the states that check it.
     */
    private boolean areaFlag = false;
	/**
	 * Each resource is loaded only when its field is still null, so the method can be called on
	 * every battle start without loading twice; any image it leaves null stays null until the next
	 * call.
	 */
	public static void loadImages() {
        // The first two paths come from different folders than the rest; each check is
        // independent, so the order of these blocks does not matter.
        if (arrowImage == null) {
            arrowImage = ImageLoader.loadImage("/wenzi_2_1.mpng");
        }
        if (elementArrowImage == null) {
            elementArrowImage = ImageLoader.loadImage("/fire/jiantou_1.mpng");
        }
        if (buffIcon == null) {
            buffIcon = ImageLoader.loadImage("/fire/buff_1.mpng");
        }
        
        // The UI002 set is loaded before the UI001 set, though no later load here depends on an
        // earlier one.
        if (previewFrameImage == null) {
            previewFrameImage = ImageLoader.loadImage("/fire/UI002-1_1.mpng");
        }
        if (attackPreview == null) {
            attackPreview = ImageLoader.loadImage("/fire/UI002-2_1.mpng");
        }
        if (spellPreview == null) {
            spellPreview = ImageLoader.loadImage("/fire/UI002-4_1.mpng");
        }
        if (techniquePreview == null) {
            techniquePreview = ImageLoader.loadImage("/fire/UI002-5_1.mpng");
        }
        if (itemPreview == null) {
            itemPreview = ImageLoader.loadImage("/fire/UI002-3_1.mpng");
        }
        if (waitPreview == null) {
            waitPreview = ImageLoader.loadImage("/fire/UI002-6_1.mpng");
        }
        if (fleePreview == null) {
            fleePreview = ImageLoader.loadImage("/fire/UI002-7_1.mpng");
        }
        if (fightHpBar == null) {
            fightHpBar = ImageLoader.loadImage("/fire/fight_xinxi-xuetiao_1.mpng");
        }
        
        // The UI001 variants differ by suffix letter (B, c, d), and each is stored in its own
        // field that the drawing code picks from.
        if (ringAttackIcon == null) {
            ringAttackIcon = ImageLoader.loadImage("/fire/UI001_8_1.mpng");
        }
        if (ringTechniqueIcon == null) {
            ringTechniqueIcon = ImageLoader.loadImage("/fire/UI001_4_1.mpng");
        }
        if (ringSpellIcon == null) {
            ringSpellIcon = ImageLoader.loadImage("/fire/UI001_3_1.mpng");
        }
        if (ringItemIcon == null) {
            ringItemIcon = ImageLoader.loadImage("/fire/UI001_2_1.mpng");
        }
        if (ringFleeIcon == null) {
            ringFleeIcon = ImageLoader.loadImage("/fire/UI001_10_1.mpng");
        }
        if (ringWaitIcon == null) {
            ringWaitIcon = ImageLoader.loadImage("/fire/UI001_9_1.mpng");
        }
       
        
        if (ringAttackIconSelected == null) {
            ringAttackIconSelected = ImageLoader.loadImage("/fire/UI001_8B_1.mpng");
        }
        if (ringTechniqueIconSelected == null) {
            ringTechniqueIconSelected = ImageLoader.loadImage("/fire/UI001_4B_1.mpng");
        }
       
        if (ringSpellIconSelectedLocked == null) {
            ringSpellIconSelectedLocked = ImageLoader.loadImage("/fire/UI001_3d_1.mpng");
        }
       
        if (ringSpellIconLocked == null) {
            ringSpellIconLocked = ImageLoader.loadImage("/fire/UI001_3c_1.mpng");
        }
        if (ringTechniqueIconLocked == null) {
            ringTechniqueIconLocked = ImageLoader.loadImage("/fire/UI001_4c_1.mpng");
        }
        
        if (ringTechniqueIconSelectedLocked == null) {
            ringTechniqueIconSelectedLocked = ImageLoader.loadImage("/fire/UI001_4d_1.mpng");
        }
        if (ringSpellIconSelected == null) {
            ringSpellIconSelected = ImageLoader.loadImage("/fire/UI001_3B_1.mpng");
        }
        if (ringItemIconSelected == null) {
            ringItemIconSelected = ImageLoader.loadImage("/fire/UI001_2B_1.mpng");
        }
       
        if (ringItemIconLocked == null) {
            ringItemIconLocked = ImageLoader.loadImage("/fire/UI001_2c_1.mpng");
        }
        if (ringItemIconSelectedLocked == null) {
            ringItemIconSelectedLocked = ImageLoader.loadImage("/fire/UI001_2d_1.mpng");
        }
     
        if (ringWaitIconLocked == null) {
            ringWaitIconLocked = ImageLoader.loadImage("/fire/UI001_9c_1.mpng");
        }
        if (ringWaitIconSelectedLocked == null) {
            ringWaitIconSelectedLocked = ImageLoader.loadImage("/fire/UI001_9d_1.mpng");
        }
       
        if (ringFleeIconSelected == null) {
            ringFleeIconSelected = ImageLoader.loadImage("/fire/UI001_10B_1.mpng");
        }
        
        if (ringWaitIconSelected == null) {
            ringWaitIconSelected = ImageLoader.loadImage("/fire/UI001_9B_1.mpng");
        }
       
        if (ringFleeIconLocked == null) {
            ringFleeIconLocked = ImageLoader.loadImage("/fire/UI001_10C_1.mpng");
        }
        
        if (ringFleeIconSelectedLocked == null) {
            ringFleeIconSelectedLocked = ImageLoader.loadImage("/fire/UI001_10D_1.mpng");
        }
        // These two files use a lower-case ui001 prefix, which matters on platforms that treat
        // resource names as case-sensitive.
        if (ringAttackIconLocked == null) {
                ringAttackIconLocked = ImageLoader.loadImage("/fire/ui001_8c_1.mpng");
            }
            
            if (ringAttackIconSelectedLocked == null) {
                ringAttackIconSelectedLocked = ImageLoader.loadImage("/fire/ui001_8d_1.mpng");
            }
        // The images the status panel, the command ring, the turn column and the map shadow draw.
        if (digitImage == null) {
            digitImage = ImageLoader.loadImage("/fire/digital_2_1.mpng");
            timingCursorImage = ImageLoader.loadImage("/fire/cursor_1.mpng");
            ringImage = ImageLoader.loadImage("/fire/ring_1.mpng");
            bubbleImage = ImageLoader.loadImage("/fire/bubble_1.mpng");
            barHealthImage = ImageLoader.loadImage("/fire/bar_full_1.mpng");
            barEnergyImage = ImageLoader.loadImage("/fire/bar_hp_1.mpng");
            barMpImage = ImageLoader.loadImage("/fire/bar_mp_1.mpng");
            frameLogo = ImageLoader.loadImage("/fire/frame_logo_1.mpng");
            elementImage0 = ImageLoader.loadImage("/fire/element_0_1.mpng");
            elementImage1 = ImageLoader.loadImage("/fire/element_1_1.mpng");
            elementImage2 = ImageLoader.loadImage("/fire/element_2_1.mpng");
            actionBadge = ImageLoader.loadImage("/fire/badge_1.mpng");
            heroHeadImage0 = ImageLoader.loadImage("/head/hero0_1.mpng");
            heroHeadImage1 = ImageLoader.loadImage("/head/hero1_1.mpng");
            heroHeadImage2 = ImageLoader.loadImage("/head/hero2_1.mpng");
            partyPanelImage = ImageLoader.loadImage("/fire/party_panel_1.mpng");
            footerImage = ImageLoader.loadImage("/fire/footer_1.mpng");
            effectImageEarly = ImageLoader.loadImage("/fire/mark_early_1.mpng");
            effectImageLate = ImageLoader.loadImage("/fire/mark_late_1.mpng");
            turnMarkerImage = ImageLoader.loadImage("/fire/bar_marker_1.mpng");
            shadowImage = ImageLoader.loadImage("/shadow_1.mpng");
        }
    }
	 /**
	  * Builds the object on the first call and hands back the same one afterwards, so all instance
	  * state is shared by every caller.
	  */
	 public static BattleScreen getInstance() {
	        // The check and the assignment are not guarded by a lock, so the first call should
	        // come from a single thread.
	        if(instance == null) {
	            instance = new BattleScreen();
	        }
	        
	        return instance;
	    }
	
	 /**
	  * Places the two images at fixed pixel positions; the x values -6 and -84 start partly off
	  * the left edge, so only part of each copy shows.
	  */
	 private void drawFrame(Graphics graphics, Image bottomImage, Image sideImage) {
	        // The side image is drawn at the right (x 234) and left (x -6) with anchor 0, which
	        // MIDP treats as top-left, so both copies start at the top of the screen.
	        graphics.drawImage(sideImage, 234, 0, 0);
	        graphics.drawImage(sideImage, -6, 0, 0);
	        // Anchor 36 is Graphics.BOTTOM plus Graphics.LEFT, so the given y is the image's
	        // bottom edge; on a 320-pixel-tall screen the bottom sits at 320 - 65 = 255.
	        graphics.drawImage(bottomImage, 156, Game.screenHeight - 65, 36);
	        graphics.drawImage(bottomImage, -84, Game.screenHeight - 65, 36);
	        // Only the four listed command values get the tiled background; every other value
	        // returns after the frame images.
	        if(currentState == 46 || currentState == 45 || currentState == 33 || currentState == 66) {
	            // The clip covers the full width and the top 255 pixels and is left set when the
	            // method returns, so later drawing by the caller is also limited to that area.
	            graphics.setClip(0, 0, Game.screenWidth , 255);

	            // tile the image down the screen for these commands
	            for(short row = 0; row < 8; ++row) {
	                // Each row starts one image height lower, so with a 32-pixel-tall image the
	                // eight rows would cover y 0 to 256, and the clip cuts the last pixel row.
	                graphics.drawImage(Game.gemImage, 0, row * Game.gemImage.getHeight(), 0);
	            }
	        }

	    }
/*
 * Draws one frame of a turn-based battle view onto an MIDP Graphics context. renderScene paints
 * the background and party list, then picks a drawing recipe by getState(), and always finishes
 * with the status panel and bottom bar. Each recipe layers far units, near units and Game.entries
 * in its own order, then adds effect overlays chosen by effectType, phase and the hint flags. The
 * static units array, the shared Effect objects and the index fields (targetUnitIndex, actingUnitIndex,
 * playerIndex, targetEntryIndex) must be set before a frame is drawn. Drawing is not side-effect free:
 * it writes activeIndex, anchorX/anchorY, comboFlag, animFrame and the dialog timer, and it can
 * call advanceStage.
 */

/*
 * Holds the battle drawing state. Most fields are read-only during a frame and written by the code
 * that advances the battle, so a frame always shows whatever values were last stored.
 */

	/**
	 * Draws one frame. Background and party list come first and the status panel and bottom bar
	 * come last, so state content sits between them. Shadows and bodies of the entries are drawn
	 * over everything when Game.resultStep is below 6. Any RuntimeException ends the frame early
	 * and is only printed.
	 */
	public final void renderScene(Graphics graphics) {
		try {
			drawFrame(graphics, Game.bottomStripImage, Game.sideStripImage);
			drawTurnOrder(graphics);
			// Grouped labels share one recipe. Some recipes call getState() again to tell their
			// members apart.
			switch (getState()) {
			case 0:
			case 3:
			case 21:
			case 22:
			case 27:
			case 29:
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

			case 1:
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

			case 2:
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
				drawActionMenu(graphics, 70, Game.screenHeight - 102, 6, ringAngle);
				break;

			case 4:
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

				// The actor icon sits 10 px left of and 70 px above the player entry. targetUnitIndex
				// must be valid for the panel on the next line.
				drawActorIcon(graphics, Game.entries[playerIndex].x - 10, Game.entries[playerIndex].y - 70);
				drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(), units[targetUnitIndex].mp);
				break;

			case 5:
			case 17:
			case 18:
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

				// While targetingAllies, both the icon and the panel are held back, but the units and entries
				// still draw.
				if (!targetingAllies) {
					drawActorIcon(graphics, Game.entries[playerIndex].x - 10, Game.entries[playerIndex].y - 70);

					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(), units[targetUnitIndex].mp);
				}
				break;

			case 6:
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
					if (strikeFrame >= 4 && strikeFrame <= 7 || strikeFrame >= 11 && strikeFrame <= 13) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
					}
				} else if (Game.entries[playerIndex].direction == 0) {
					if (strikeFrame >= 1 && strikeFrame <= 4 || strikeFrame >= 5 && strikeFrame <= 8) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
					}
				} else if (units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
				}
				// Entries are drawn after the shield, so the shield stays underneath them.
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (!targetingAllies) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
				}
				// Only state 6 adds the optional highlight and the status icons above the actor.
				if (getState() == 6) {
					if (Constants.attackTimed) {
						timingEffect.drawAnimated(graphics, Game.timingImages, Game.timingSheet,
								units[targetUnitIndex].x + 17, units[targetUnitIndex].y - 50);
					}
					drawTimingRing(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y - 60);
				}
				// Example: 3 hint lines at lineHeight 16 give a popup 60 px high, starting a
				// quarter of the way down the screen. The text is drawn only once animatePopup
				// reports the popup open.
				if (phase == 3 && attackHintPending) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * attackHintLines.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, attackHintLines, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
					}
				}
				break;

			case 7:
				// Here the active marker follows the opposing entry in targetEntryIndex, not the player.
				activeIndex = (byte) targetEntryIndex;
				for (int i = 0; i < units.length; i++) {
					// The target is left out of the far pass and drawn on its own. On layer 0 it
					// goes under the near units; on layer 1 it goes after them, so it covers them.
					if (units[i].depth > 30 && i != actingUnitIndex) {
						units[i].draw(graphics);
					}
				}

				if (units[actingUnitIndex].depth > 30 && units[actingUnitIndex].layer == 0) {
					units[actingUnitIndex].draw(graphics);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[actingUnitIndex].depth > 30 && units[actingUnitIndex].layer == 1) {
					units[actingUnitIndex].draw(graphics);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (Constants.guardTimed) {
					timingEffect.drawAnimated(graphics, Game.timingImages, Game.timingSheet,
							Game.entries[targetEntryIndex].x - 3, Game.entries[targetEntryIndex].y - 60);
				}
				drawTimingRing(graphics, Game.entries[targetEntryIndex].x - 20, Game.entries[targetEntryIndex].y - 70);
				// The && chain short-circuits, so animFrame only advances while phase is 1 and the
				// hint is pending. A hidden, stunned or silenced active entry stops the popup.
				if (phase == 1 && guardHintPending && animFrame++ > 5 && !Game.entries[targetEntryIndex].actionsLocked
						&& !Game.entries[targetEntryIndex].skillLocked && !Game.entries[targetEntryIndex].silenced
						&& animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
								(Game.lineHeight * guardHintLines.length) + 12, true, false)) {
					graphics.setColor(245, 213, 169);

					drawLines(graphics, guardHintLines, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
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
				anchorX = units[targetUnitIndex].x;
				anchorY = units[targetUnitIndex].y + 8;

				// Unlike most recipes, the actor panel is drawn before the units here, so units
				// overlapping it paint over it.
				drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(), units[targetUnitIndex].mp);
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				// The attack effect goes into the same depth band as the actor: after the far pass
				// for a far actor, or after the near pass for a near one (next check).
				if (units[targetUnitIndex].depth > 30 && effectType == 1) {
					attackEffect.drawAnimated(graphics, Game.attackImages, Game.attackSheet, anchorX, anchorY);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[targetUnitIndex].depth < 30 && effectType == 1) {
					attackEffect.drawAnimated(graphics, Game.attackImages, Game.attackSheet, anchorX, anchorY);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
				}
				if (confirmFlag) {
					timingEffect.drawAnimated(graphics, Game.timingImages, Game.timingSheet,
							Game.entries[playerIndex].x - 3, Game.entries[playerIndex].y - 60);
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				// The selector and status icons come last, so nothing in this state covers them.
				drawSelector(graphics);
				drawTimingRing(graphics, Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 70);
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

			case 14:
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

			case 15:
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

			case 16:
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

			case 30:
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

				// Draws the skill panel from ringSpellIconSelected and the skill table for the player entry.
				// spellListRow selects the row.
				drawSkillPanel(graphics, ringSpellIconSelected, GameData.spellTexts, GameData.spellData,
						Game.entries[playerIndex].spells, spellListRow, 2, (byte) 4, 12, true);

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

			case 31:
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

				if (techniqueHintPending) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * techniqueHintLines.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, techniqueHintLines, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
					}
				} else {
					// With the hint gone, the state panel is drawn from ringTechniqueIconSelected and skillTable,
					// with techniqueListRow selecting the row.
					drawSkillPanel(graphics, ringTechniqueIconSelected, GameData.techniqueTexts, GameData.skillTable,
							Game.entries[playerIndex].techniques, techniqueListRow, 3, (byte) 3, 0, false);
				}
				if (dialogState == 1) {
					if (animatePopup(graphics, (Game.screenWidth >> 1) - 45, (Game.screenHeight >> 1) - 18, 90, 25,
							false, false)) {
						graphics.setColor(245, 213, 169);
						// Command type 2110 selects the first message string; every other command
						// gets the second.
						if (getTechniqueId() == 2110) {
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
							(Game.lineHeight * itemHintLines.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, itemHintLines, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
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
				if (getState() == 36) {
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
					if (strikeFrame >= 4 && strikeFrame <= 7 || strikeFrame >= 11 && strikeFrame <= 13) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
					}
				} else if (Game.entries[playerIndex].direction == 0) {
					if (strikeFrame >= 1 && strikeFrame <= 4 || strikeFrame >= 5 && strikeFrame <= 8) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
					}
				} else if (units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (!targetingAllies) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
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

				if (!targetingAllies) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
				}
				if (phase == 7) {
					drawStealResult(graphics);
				}
				break;

			case 38: // '&'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].getAnim() == 7 && getState() == 38) {
							buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[i].x - 5,
									units[i].y - 10);
						}
					}
				}

				// The action effect's position depends on the command type: 2001 uses an offset
				// from the actor, 2100 the player entry, 2200 the actor lowered 5 px. Other
				// commands draw no action effect.
				if (units[targetUnitIndex].depth > 30 && effectType == 1) {
					switch (getTechniqueId()) {
					case 2001:
						actionEffect.draw(graphics, units[targetUnitIndex].x + 30, units[targetUnitIndex].y + 10);
						break;

					case 2100:
						actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
						break;

					case 2200:
						actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 5);
						break;
					}
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getAnim() == 7 && getState() == 38) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[i].x - 5,
								units[i].y - 10);
					}
				}

				if (units[targetUnitIndex].depth < 30 && effectType == 1) {
					switch (getTechniqueId()) {
					case 2001:
						actionEffect.draw(graphics, units[targetUnitIndex].x + 10, units[targetUnitIndex].y);
						break;

					case 2100:
						actionEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
						break;

					case 2200:
						actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 5);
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
						if (units[i].getAnim() == 7) {
							// Each unit has its own shield effect here, unlike states 38, 44 and
							// 63, which draw the one shared buffEffect for every kind-7 unit.
							hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
									units[i].x - 5, units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getAnim() == 7) {
						hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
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
					actionEffect.draw(graphics, projectileX, projectileY);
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

				// This is the only recipe that checks targetUnitIndex for -1 before drawing the panel.
				if (!targetingAllies && targetUnitIndex != -1) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
				}
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				// Commands 2020, 2120 and 2121 play the action effect on the opposing entry. 2202
				// plays it on the actor. 2211, 2210 and 2111 put a target effect on every alive
				// unit.
				if ((getTechniqueId() == 2020 || getTechniqueId() == 2120 || getTechniqueId() == 2121)
						&& effectType == 1) {
					actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y + 5);
				}
				if (getTechniqueId() == 2202 && effectType == 1) {
					actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 5);
				}
				if ((getTechniqueId() == 2211 || getTechniqueId() == 2210 || getTechniqueId() == 2111)
						&& effectType == 1) {
					for (int i = 0; i < units.length; i++) {
						if (units[i].alive) {
							unitEffects[i].draw(graphics, units[i].x, units[i].y + 5);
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

				if (!targetingAllies) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
				}
				if (effectType == 0) {
					trailEffect.draw(graphics, Game.entries[playerIndex].x, Game.entries[playerIndex].y);
				}
				if (effectType == 1) {
					// When spellLevelCode() is 4, the effect is raised 20 px above the opposing
					// entry.
					if (spellLevelCode() == 4) {
						actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y - 20);
					} else {
						actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y);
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
					actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y);
				}
				if (!targetingAllies) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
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
						unitEffects[i].draw(graphics, Game.entries[i].x, Game.entries[i].y - 10);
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
						if (units[i].getAnim() == 7) {
							buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[i].x - 5,
									units[i].y - 10);
						}
					}
				}

				if (units[targetUnitIndex].depth > 30 && effectType == 1) {
					actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 10);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getAnim() == 7) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[i].x - 5,
								units[i].y - 10);
					}
				}

				if (units[targetUnitIndex].depth < 30 && effectType == 1) {
					actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 10);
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
				// spellX/spellY.
				if (effectType == 0) {
					spellEffect.drawAnimated(graphics, Game.slideImages, Game.slideSheet, spellX, spellY);
				}
				if (phase == 2 && spellHintPending) {
					animFrame++;
					if (animatePopup(graphics, 5, Game.screenHeight >> 2, Game.screenWidth - 6,
							(Game.lineHeight * spellHintLines.length) + 12, true, false)) {
						graphics.setColor(245, 213, 169);

						drawLines(graphics, spellHintLines, Game.screenWidth >> 1, (Game.screenHeight >> 2) + 10);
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
						actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 5);
						break;
					}
					actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y + 5);
				}
				break;

			case 49: // '1'
			case 60: // '<'
				// Only state 49 draws the actor panel, and it does so before the units. Only state
				// 60 adds shields for alive kind-7 units.
				if (getState() == 49) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (getState() == 60 && units[i].alive && units[i].getAnim() == 7) {
							hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
									units[i].x - 5, units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (getState() == 60 && units[i].alive && units[i].getAnim() == 7) {
						hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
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
						areaEffects[i].drawAnimated(graphics, Game.orbImages, Game.orbSheet, areaPositions[i][0],
								areaPositions[i][1]);
					}
				}

				if (effectType == 1) {
					// The action effect here is drawn at the fixed point (160, 130), not near any
					// unit.
					actionEffect.draw(graphics, 160, 130);
				}
				if (getState() == 49 && units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, cursorX, cursorY);
				}
				drawSelector(graphics);
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				break;

			case 50: // '2'
				drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(), units[targetUnitIndex].mp);
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
					}
				}

				// effectType 2 puts strikeEffect in the actor's depth band. effectType 1 draws it
				// animated from the bullet sheet over the player entry.
				if (units[targetUnitIndex].depth > 30 && effectType == 2) {
					strikeEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 5);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[targetUnitIndex].depth < 30 && effectType == 2) {
					strikeEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y + 5);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 1) {
					strikeEffect.drawAnimated(graphics, Game.chargeImages, Game.chargeSheet,
							Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 55);
				}
				if (units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[targetUnitIndex].x - 5,
							units[targetUnitIndex].y - 10);
				}
				if (confirmFlag) {
					// The x is the player entry's x plus 12, and the y is 68 px above the entry.
					timingEffect.drawAnimated(graphics, Game.timingImages, Game.timingSheet,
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
							if (units[i].getAnim() == 7) {
								hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
										units[i].x - 5, units[i].y - 10);
							}
							// With effectType 0, every alive unit gets its target effect 8 px
							// below its position, drawn right after the unit.
							if (effectType == 0) {
								unitEffects[i].draw(graphics, units[i].x, units[i].y + 8);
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
						if (units[i].getAnim() == 7) {
							hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
									units[i].x - 5, units[i].y - 10);
						}
						if (effectType == 0) {
							unitEffects[i].draw(graphics, units[i].x, units[i].y + 8);
						}
					}
				}

				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (confirmFlag) {
					timingEffect.draw(graphics, Game.entries[playerIndex].x - 3, Game.entries[playerIndex].y - 60);
					// Copies the rightmost third of timingCursorImage: for a 60 px wide image, the
					// source x is 40 and the width is 20.
					drawImageClipped(graphics, timingCursorImage, Game.entries[playerIndex].x - 20,
							Game.entries[playerIndex].y - 70, (timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3)),
							0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());
				}
				if (areaFlag) {
					drawActivateSkillHint(graphics);
				}
				drawSelector(graphics);
				drawTimingRing(graphics, Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 70);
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
					trailEffect.draw(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y);
				}
				// Target actions 36 to 38 add Game.drawHuoyanAnimation at the target.
				if (units[actingUnitIndex].actionId >= 36 && units[actingUnitIndex].actionId <= 38) {
					Game.drawHuoyanAnimation(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y);
				}
				if (effectType == 1) {
					attackEffect.drawAnimated(graphics, Game.attackImages, Game.attackSheet, Game.entries[targetEntryIndex].x,
							Game.entries[targetEntryIndex].y + 10);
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
					if (effectType == 1 && Game.entries[i].getAnim() != 13) {
						unitEffects[i].drawAnimated(graphics, Game.attackImages, Game.attackSheet, Game.entries[i].x,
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
				if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0 && effectType == 0) {
					trailEffect.draw(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y);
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
					trailEffect.draw(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y);
				}
				if (effectType == 1) {
					actionEffect.draw(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y - 5);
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
						if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
							actionEffect.draw(graphics, 260, 110);
						} else {
							actionEffect.draw(graphics, 250, 150);
						}
					} else {
						if (skillId != 3100) {
							actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y + 5);
						} else {
							// Skill 3100 mirrors the effect horizontally with drawWithFlip(true,
							// false).
							actionEffect.drawWithFlip(graphics, Game.entries[targetEntryIndex].x,
									Game.entries[targetEntryIndex].y + 5, true, false);
						}
					}
				}
				if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0 && effectType == 0) {
					trailEffect.draw(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y);
				}
				if (units[actingUnitIndex].actionId >= 36 && units[actingUnitIndex].actionId <= 38) {
					Game.drawHuoyanAnimation(graphics, units[actingUnitIndex].x, units[actingUnitIndex].y);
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
							if (units[i].getAnim() == 7) {
								hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
										units[i].x - 5, units[i].y - 10);
							}
							if (effectType == 3) {
								hitEffects[i].draw(graphics, units[i].x, units[i].y + 10);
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
						if (units[i].getAnim() == 7) {
							hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
									units[i].x - 5, units[i].y - 10);
						}
						if (effectType == 3) {
							hitEffects[i].draw(graphics, units[i].x, units[i].y + 10);
						}
					}
				}

				if (effectType == 2) {
					strikeEffect.draw(graphics, 160, 130);
				}
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				if (effectType == 1) {
					strikeEffect.drawAnimated(graphics, Game.chargeImages, Game.chargeSheet,
							Game.entries[playerIndex].x - 20, Game.entries[playerIndex].y - 55);
				}
				if (confirmFlag) {
					timingEffect.drawAnimated(graphics, Game.timingImages, Game.timingSheet,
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

				drawStatPanels(graphics, 50);
				for (int i = 0; i < Game.entries.length; i++) {
					// i is the column and Game.order[i] picks the entry drawn there, so Game.order
					// needs at least entries.length items. Dead, ungrouped, frozen or invisible
					// entries leave their column empty.
					if (Game.entries[Game.order[i]].hp <= 0 || Game.entries[Game.order[i]].groupId == -1
							|| Game.entries[Game.order[i]].frozen || !Game.entries[Game.order[i]].visible) {
						continue;
					}
					if (Game.entries[Game.order[i]].statStep == 0) {
						// The level digits move right 5 px per digit of the entry's level: level
						// 12 adds 10 px.
						GameMenu.drawNumber(graphics, digitImage, shownStats[Game.order[i]][2],
								50 + (columnWidth * i) + (GameMenu.digitCount(Game.entries[Game.order[i]].getLevel()) * 5),
								(Game.screenHeight - 278 + 85) + slideOffset);

						Game.entries[Game.order[i]].effectAnim.draw(graphics,
								60 + (columnWidth * i)
										+ (GameMenu.digitCount(Game.entries[Game.order[i]].getLevel()) * 5),
								(Game.screenHeight - 275 + 85) + slideOffset);

						// Head and status effects use (screenWidth - 4) / 3 per column without the
						// extra 10, so they line up slightly differently from the digit rows.
						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.resultImages, Game.resultSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.resultImages,
								Game.resultSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
					// Slots 1 and 2 use fixed y rows (67 and 82) and shownStats columns 3 and 4.
					if (Game.entries[Game.order[i]].statStep == 1) {
						GameMenu.drawNumber(graphics, digitImage, shownStats[Game.order[i]][3], 32 + (columnWidth * i), 67);

						Game.entries[Game.order[i]].effectAnim.draw(graphics, 42 + (columnWidth * i), 72);

						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.resultImages, Game.resultSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.resultImages,
								Game.resultSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
					if (Game.entries[Game.order[i]].statStep == 2) {
						GameMenu.drawNumber(graphics, digitImage, shownStats[Game.order[i]][4], 29 + (columnWidth * i), 82);

						Game.entries[Game.order[i]].effectAnim.draw(graphics, 39 + (columnWidth * i), 87);

						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.resultImages, Game.resultSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.resultImages,
								Game.resultSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
					if (Game.entries[Game.order[i]].statStep == 3) {
						// Slot 3 shifts by the digit count of the value it prints, not of the
						// entry's level.
						GameMenu.drawNumber(graphics, digitImage, shownStats[Game.order[i]][1],
								50 + (columnWidth * i) + (GameMenu.digitCount(shownStats[Game.order[i]][1]) * 5),
								(Game.screenHeight - 116) + 30);

						Game.entries[Game.order[i]].effectAnim.draw(graphics, 70 + (columnWidth * i),
								(Game.screenHeight - 106 + 30));

						Game.entries[Game.order[i]].headEffect.drawAnimated(graphics, Game.resultImages, Game.resultSheet,
								13 + (((Game.screenWidth - 4) / 3) * i), 12);

						Game.entries[Game.order[i]].statusEffect.drawAnimated(graphics, Game.resultImages,
								Game.resultSheet, 52 + (((Game.screenWidth - 4) / 3) * i),
								(Game.screenHeight - 215 + 7));
					}
				}

				// When the input lock reaches 8, drawing this state also advances the stage.
				if (Game.resultStep == 8) {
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
							if (units[i].getAnim() == 7) {
								hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
										units[i].x - 5, units[i].y - 10);
							}
							// effectType 4 puts each alive unit's own hit effect at that unit's
							// position.
							if (effectType == 4) {
								fallEffects[i].draw(graphics, units[i].x, units[i].y);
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
						if (units[i].getAnim() == 7) {
							hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
									units[i].x - 5, units[i].y - 10);
						}
						if (effectType == 4) {
							fallEffects[i].draw(graphics, units[i].x, units[i].y);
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
					actionEffect.draw(graphics, projectileX, projectileY);
				}
				break;

			case 62: // '>'
				// selectedItemId is read once into a local, so every iteration below sees the same
				// value.
				short selectedId = selectedItemId;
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
					actionEffect.draw(graphics, Game.entries[targetEntryIndex].x, Game.entries[targetEntryIndex].y);
				}
				if (!targetingAllies) {
					drawActorPanel(graphics, units[targetUnitIndex].hp, units[targetUnitIndex].getMaxHp(),
							units[targetUnitIndex].mp);
				}
				if (areaFlag && getState() == 62) {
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
						if (units[i].getAnim() == 7) {
							buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[i].x - 5,
									units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].getAnim() == 7) {
						buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[i].x - 5,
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
					actionEffect.draw(graphics, projectileX, projectileY);
				}
				if (effectType == 3) {
					actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y);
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
				if (units[targetUnitIndex].depth > 30 && units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[targetUnitIndex].x - 5,
							units[targetUnitIndex].y - 10);
				}
				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
				}

				if (units[targetUnitIndex].depth < 30 && units[targetUnitIndex].getAnim() == 7) {
					buffEffect.drawAnimated(graphics, Game.sparkImages, Game.sparkSheet, units[targetUnitIndex].x - 5,
							units[targetUnitIndex].y - 10);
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
					actionEffect.draw(graphics, projectileX, projectileY - 10);
				}
				if (effectType == 4) {
					actionEffect.draw(graphics, units[targetUnitIndex].x, units[targetUnitIndex].y);
				}
				break;

			case 65: // 'A'
				for (int i = 0; i < Game.entries.length; i++) {
					Game.entries[i].draw(graphics);
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth > 30) {
						units[i].draw(graphics);
						if (units[i].alive && units[i].getAnim() == 7) {
							hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
									units[i].x - 5, units[i].y - 10);
						}
					}
				}

				for (int i = 0; i < units.length; i++) {
					if (units[i].depth >= 30) {
						continue;
					}
					units[i].draw(graphics);
					if (units[i].alive && units[i].getAnim() == 7) {
						hitEffects[i].drawAnimated(graphics, Game.sparkImages, Game.sparkSheet,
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
					actionEffect.draw(graphics, projectileX, projectileY);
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
			if (Game.resultStep < 6) {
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

/*
 * Runs the turn-based battle screen, where party members in Game.entries fight the monsters
 * in units. Static fields hold the battle images, the shared turn order turnOrder, and the
 * command code set by setState. The instance methods draw the bottom status panel and the acting
 * unit's panel, both built on drawNumber and digitCount. reloadTexts wraps the help texts and
 * resets the selection indices before a battle. After a battle, rollDrops must run before
 * applyDrops. advanceTick spreads an amount over a fixed number of calls, counting them in
 * slideStep.
 */

	public static boolean battleRunning;


	/**
	 * Draws the 60-pixel strip at the bottom: two filled rectangles form the background, then each
	 * party member gets a frame, a type icon, three bars and current/max numbers. It ends with an
	 * action badge.
	 */
	private void drawStatusPanel(Graphics graphics) {
		int panelTop = Game.screenHeight - 60;
		int backgroundTop = Game.screenHeight - 60;
		int healthRowY = Game.screenHeight - 49;
		int staminaRowY = Game.screenHeight - 32;
		int manaRowY = Game.screenHeight - 15;
		graphics.setColor(0xffdb8c);
		graphics.fillRect(0, backgroundTop - 5, Game.screenWidth, 62);
		graphics.setColor(0x4d3a31);
		graphics.fillRect(0, backgroundTop - 2, Game.screenWidth, 55);
		for (short slot = 0; slot < Game.entries.length; ++slot) {
			graphics.drawImage(Game.statusColumnImage, 2 + slot * Game.statusColumnImage.getWidth(),
					panelTop - 3, 0);
			// fightHpBar holds three frames side by side, and the entry's type picks a frame at 34
			// pixels per frame.
			Util.drawRegion(graphics, fightHpBar, Game.entries[Game.order[slot]].iconId * 34, 0,
					fightHpBar.getWidth() / 3, fightHpBar.getHeight(),
					8 + slot * Game.statusColumnImage.getWidth(), panelTop + 5, 0);
		}
		for (int slot = 0; slot < Game.entries.length; ++slot) {
			int panelX = this.memberPanelX[slot];
			int health = Game.entries[Game.order[slot]].hp;
			int maxHealth = Game.entries[Game.order[slot]].getMaxHp();
			short stamina = Game.entries[Game.order[slot]].energy;
			int maxStamina = Game.entries[Game.order[slot]].getMaxSp();
			short mana = Game.entries[Game.order[slot]].mp;
			int maxMana = Game.entries[Game.order[slot]].getMaxMp();
			// Clamping health keeps the bar within the image width. Stamina and mana are not
			// clamped, and all three maximums divide, so they must be positive.
			if (health > maxHealth) {
				health = maxHealth;
			}
			// The bar width scales the image width by the current/max ratio. With a 40-pixel
			// image, 30 health and 120 max, 10 pixels are drawn.
			int healthBar = barHealthImage.getWidth() * health / maxHealth;
			int staminaBar = barEnergyImage.getWidth() * stamina / maxStamina;
			int manaBar = barMpImage.getWidth() * mana / maxMana;
			Util.drawRegion(graphics, barHealthImage, 0, 0, healthBar, 3, panelX + 12,
					healthRowY, 0);
			Util.drawRegion(graphics, barEnergyImage , 0, 0, staminaBar, 3, panelX + 12,
					staminaRowY, 0);
			Util.drawRegion(graphics, barMpImage, 0, 0, manaBar, 3, panelX + 12,
					manaRowY, 0);
			// Every number is placed around x = panelX+30. drawNumber right-aligns the current value
			// so it ends just left of there, and the slash glyph sits at panelX+30. With maxHealth
			// 250, digitCount gives 3, so the max starts at panelX+49 and its digits land at panelX+44,
			// +40 and +36, right after the slash.
			BattleScreen.drawNumber(graphics, health, panelX + 15 - 40 + 55, healthRowY - 6);
			BattleScreen.drawNumber(graphics, maxHealth, panelX + 15 - 40 + 55 + 7
					+ (BattleScreen.digitCount(maxHealth) << 2), healthRowY - 6);
			Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, panelX + 15 - 40 + 55, healthRowY - 6, 0);
			BattleScreen.drawNumber(graphics, stamina, panelX + 15 - 40 + 55, staminaRowY - 6);
			BattleScreen.drawNumber(graphics, maxStamina, panelX + 15 - 40 + 55 + 7
					+ (BattleScreen.digitCount(maxStamina) << 2), staminaRowY - 6);
			Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, panelX + 15 - 40 + 55, staminaRowY - 6, 0);
			BattleScreen.drawNumber(graphics, mana, panelX + 15 - 40 + 55, manaRowY - 6);
			BattleScreen.drawNumber(graphics, maxMana, panelX + 15 - 40 + 55
					+ 7 + (BattleScreen.digitCount(maxMana) << 2), manaRowY - 6);
			Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, panelX + 15 - 40 + 55, manaRowY - 6, 0);
		}
		for (int i = 0; i < Game.entries.length; ++i) {
			// Members in state 2 or 4 trigger the badge. Its x depends on activeIndex and party
			// size, not on which member matched.
			if (Game.entries[i].getAnim() == 2 || Game.entries[i].getAnim() == 4) {
				switch (this.activeIndex) {
				case 0: {
					if (Game.entries.length < 2) {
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
	 * Draws the current party member's icon: type 0 uses elementImage0, 1 uses elementImage1, 2 uses
	 * elementImage2. elementArrowImage has two 14x28 frames, with frame 0 drawn 5 pixels above the icon
	 * and frame 1 10 pixels below. The pair of player type and actor displayType decides which
	 * frame, if any, appears.
	 */
	private void drawActorIcon(Graphics graphics, int x, int y) {
		switch (Game.entries[playerIndex].iconId) {
		case 0: {
			graphics.drawImage(elementImage0, x, y, 0);
			if (units[targetUnitIndex].displayType() == 2) {
				Util.drawRegion(14 * 0, 0, 14, 28, x + 10, y - 5, graphics, elementArrowImage, 0, 0);
			}
			if (units[targetUnitIndex].displayType() == 0) {
				Util.drawRegion(14 * 1, 0, 14, 28, x + 10, y + 10, graphics, elementArrowImage, 0, 0);
				break;
			}
			break;
		}
		case 1: {
			graphics.drawImage(elementImage1, x, y, 0);
			if (units[targetUnitIndex].displayType() == 1) {
				Util.drawRegion(14 * 0, 0, 14, 28, x + 10, y - 5, graphics, elementArrowImage, 0, 0);
			}
			if (units[targetUnitIndex].displayType() == 2) {
				Util.drawRegion(14 * 1, 0, 14, 28, x + 10, y + 10, graphics, elementArrowImage, 0, 0);
				break;
			}
			break;
		}
		case 2: {
			graphics.drawImage(elementImage2, x, y, 0);
			if (units[targetUnitIndex].displayType() == 0) {
				Util.drawRegion(14 * 0, 0, 14, 28, x + 10, y - 5, graphics, elementArrowImage, 0, 0);
			}
			if (units[targetUnitIndex].displayType() == 1) {
				Util.drawRegion(14 * 1, 0, 14, 28, x + 10, y + 10, graphics, elementArrowImage, 0, 0);
			}
			break;
		}
		}
	}

	/**
	 * hp is the current value, maxHp the maximum and mp a number drawn under them. The panel floats
	 * above the actor, and its bar fills frameLogo width times hp/maxHp.
	 */
	private void drawActorPanel(Graphics graphics, int hp, int maxHp, int mp) {
		int shiftX = 0;
		int shiftY;
		// Types 31, 33 and 34 move the panel 8 pixels left and 20 pixels higher than other
		// monsters.
		if (units[targetUnitIndex].iconId != 33 && units[targetUnitIndex].iconId != 34 && units[targetUnitIndex].iconId != 31) {
			shiftY = 5;
		} else {
			shiftX = 8;
			shiftY = 25;
		}
		int panelX = units[targetUnitIndex].x - 20 - shiftX;
		int panelY = units[targetUnitIndex].y - 90 - shiftY;
		int barWidth = frameLogo.getWidth() * hp / maxHp;

		// Here displayType 0 maps to elementImage1, 1 to elementImage0 and 2 to elementImage2.
		switch (units[targetUnitIndex].displayType()) {
		case 0: {
			graphics.drawImage(elementImage1, panelX, panelY, 0);
			break;
		}
		case 1: {
			graphics.drawImage(elementImage0, panelX, panelY, 0);
			break;
		}
		case 2: {
			graphics.drawImage(elementImage2, panelX, panelY, 0);
			break;
		}
		}
		// Values of 1000 and above are shown as placeholder glyphs
		if (hp >= 1000) {
			// digitImage is split into 13 equal glyph columns. Column 12 is repeated three times
			// on each side of the slash.
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, panelX + 22, panelY + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, panelX + 27, panelY + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, panelX + 32, panelY + 8, 0);

			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, panelX + 42, panelY + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, panelX + 47, panelY + 8, 0);
			Util.drawRegion(graphics, digitImage, digitImage.getWidth() / 13 * 12, 0, digitImage.getWidth() / 13, 7, panelX + 52, panelY + 8, 0);
		} else {
			BattleScreen.drawNumber(graphics, hp, panelX + 37, panelY + 8);
			BattleScreen.drawNumber(graphics, maxHp, panelX + 37 + 6
					+ (BattleScreen.digitCount(maxHp) << 2), panelY + 8);
		}
		// The slash is drawn in both branches, so the layout matches drawStatusPanel.
		Util.drawRegion(graphics, digitImage, 50, 0, 5, 7, panelX + 37, panelY + 8, 0);
		BattleScreen.drawNumber(graphics, mp, panelX + 5, panelY + 14);
		graphics.setColor(0xffffff);
		// A 48x5 white box sits behind the 3-pixel fill bar, offset by one pixel on each side.
		graphics.fillRect(panelX + 4, panelY + 22, 48, 5);
		Util.drawRegion(graphics, frameLogo, 0, 0, barWidth, 3, panelX + 5, panelY + 23, 0);
		int i;
		// buff icons
		for (i = 0; i < units[this.targetUnitIndex].statuses.length; ++i) {
			if (units[this.targetUnitIndex].statuses[i] == 0) {
				continue;
			}
			BattleUnit unit = units[this.targetUnitIndex];
			int iconShiftX = 0;
			int iconShiftY;
			if (unit.iconId != 33 && unit.iconId != 34 && unit.iconId != 31) {
				iconShiftY = 5;
			} else {
				iconShiftX = 8;
				iconShiftY = 25;
			}
			// buffIcon is a strip of 17 equal frames. The icon row starts one frame width left of
			// the unit and sits 18 pixels above the panel for the same three large types.
			int iconX = unit.x - BattleScreen.buffIcon.getWidth() / 17 - iconShiftX;
			int iconY = unit.y - 108 - iconShiftY;
			int frameWidth = buffIcon.getWidth() / 17;
			int frameHeight = buffIcon.getHeight();
			// Each status slot is drawn at iconX + slot*frameWidth, so with 10-pixel frames, slot 2 sits 20
			// pixels right of the start.
			for (int slot = 0; slot < unit.statusIds.length; ++slot) {
				if (unit.statusIds[slot] != -1
						&& unit.visible
						&& unit.statuses[unit.statusIds[slot]] != 0) {
					int statusId = unit.statusIds[slot];
					int frame = 0;
					// Maps a status id to an icon frame. Several ids share a frame, such as 0 and
					// 16 to frame 4 and 1, 17 and 25 to frame 5, and any unlisted id shows frame
					// 0.
					switch (statusId) {
					case 0:
					case 16:
						frame = 4;
						break;
					case 25:
					case 17:
					case 1:
						frame = 5;
						break;
					case 18:
					case 2:
						frame = 6;
						break;
					case 19:
					case 3:
						frame = 7;
						break;
					case 4:
						frame = 8;
						break;
					case 5:
						frame = 9;
						break;
					case 6:
						frame = 10;
						break;
					case 7:
						frame = 11;
						break;
					case 8:
						frame = 12;
						break;
					case 9:
						frame = 13;
						break;
					case 10:
						frame = 14;
						break;
					case 11:
						frame = 15;
						break;
					case 14:
						frame = 16;
						break;
					case 27:
					case 20:
						frame = 0;
						break;
					case 21:
						frame = 1;
						break;
					case 28:
					case 22:
						frame = 2;
						break;
					case 23:
						frame = 3;
					}
					Util.drawRegion(frameWidth * frame, 0, frameWidth, frameHeight, iconX + slot * frameWidth,
							iconY, graphics, buffIcon, 0, 0);
				}
				// A slot whose count has reached zero is cleared to -1, so drawing also prunes
				// expired statuses, even on invisible units.
				if (unit.statusIds[slot] != -1
						&& unit.statuses[unit.statusIds[slot]] == 0) {
					unit.statusIds[slot] = -1;
				}
			}
		}
	}

	/**
	 * Draws value right-aligned so its last digit ends at rightX. The lowest digit goes at rightX-5, and each
	 * higher digit moves 4 pixels left, overlapping the 5-pixel glyphs by one. For 307, that is 7
	 * at rightX-5, 0 at rightX-9 and 3 at rightX-13. Negative values draw nothing.
	 */
	private static void drawNumber(Graphics graphics, int value, int rightX, int y) {
		if (value < 0) {
			return;
		}
		// Zero needs its own glyph because the loop below would not run.
		if (value == 0) {
			Util.drawRegion(graphics, digitImage, 0, 0, 5, 7, rightX - 5, y, 0);
			return;
		}
		while (value > 0) {
			Util.drawRegion(graphics, digitImage, 5 * (value % 10), 0, 5, 7, rightX - 5, y, 0);
			rightX -= 4;
			value /= 10;
		}
	}

	/**
	 * Tells how far a maximum value is pushed right, 4 pixels per digit; negative input counts as
	 * 0.
	 */
	private static int digitCount(int value) {
		if (value < 0) {
			return 0;
		}
		if (value < 10) {
			return 1;
		}
		if (value < 100) {
			return 2;
		}
		if (value < 1000) {
			return 3;
		}
		if (value < 10000) {
			return 4;
		}
		if (value < 100000) {
			return 5;
		}
		return 1;
	}

	/**
	 * Prepares a battle by wrapping each help text to 11 cells wide, but only when its flag is
	 * set. It then clears the selection indices, slideStep, actionCode and slideCount.
	 */
	public final void reloadTexts() {
		if (BattleScreen.attackHintPending) {
			this.attackHintLines = GameScene.wrapText(this.descLeTanCong, Game.charWidth * 11, 0);
		}
		if (BattleScreen.techniqueHintPending) {
			this.techniqueHintLines = GameScene.wrapText(this.descKyNang, Game.charWidth * 11, 0);
		}
		if (BattleScreen.spellHintPending) {
			this.spellHintLines = GameScene.wrapText(this.descPhapThuat, Game.charWidth * 11, 0);
		}
		if (BattleScreen.itemHintPending) {
			this.itemHintLines = GameScene.wrapText(this.descDaoCu, Game.charWidth * 11, 0);
		}
		if (BattleScreen.guardHintPending) {
			this.guardHintLines = GameScene.wrapText(this.descQuaiVatTanCong, Game.charWidth * 11, 0);
		}
		BattleScreen.playerIndex = -1;
		this.targetUnitIndex = -1;
		this.targetEntryIndex = -1;
		BattleScreen.slideStep = 0;
		BattleScreen.actionCode = 0;
		Game.slideCount = 0;
		// When a selection exists, encounterTypes is sized by encounterSize and each slot gets a random
		// element of positions.
		if (Game.encounterKind >= 0) {
			Game.instance.encounterTypes = new byte[Game.instance.encounterSize()];
			for (byte i = 0; i < Game.instance.encounterTypes.length; i++) {
				Game.instance.encounterTypes[i] = Game.instance.encounterPool[Util.randomRange(0,
						(short) (Game.instance.encounterPool.length - 1))];
			}
		}
	}

	/**
	 * Builds dropList from every unit's drop row: first the summed money, then the chanced items,
	 * with repeats merged.
	 */
	public final void rollDrops() {
		// For each unit, finds the last unitStats row sharing its column-0 key. If that row has no
		// drop table, the method returns early with dropList cleared, so applyDrops pays nothing.
		this.dropList = null;
		for (short i = 0; i < units.length; i++) {
			int typeId = units[i].getTypeId();
			short key = unitStats[typeId][0];
			short lastRow = 0;
			for (short row = 0; row < unitStats.length; row++) {
				if (key == unitStats[row][0]) {
					lastRow = row;
				}
			}
			if (unitStats[lastRow][14] == -1) {
				return;
			}
		}
		this.dropList = new short[1][2];
		for (short i = 0; i < units.length; i++) {
			// Column 14 is 1-based, so subtracting 1 gives the dropTable row.
			int dropRow = unitStats[units[i].getTypeId()][14] - 1;
			// Money adds up across units. Two units with ranges 10–20 and 5–5 yield 15–25.
			this.dropList[0][1] += (short) Util.randomRange(
					dropTable[dropRow][1],
					dropTable[dropRow][2]);
		}
		for (short i = 0; i < units.length; i++) {
			int dropRow = unitStats[units[i].getTypeId()][14] - 1;
			// Pairs start at column 3. A pair (42, 30) adds item 42 when the roll from
			// Util.random(100) is below 30.
			for (short col = 3; col < dropTable[dropRow].length; col = (short) (col + 2)) {
				if (dropTable[dropRow][col] != -1
						&& dropTable[dropRow][col + 1] != -1
						&& Util.random(100) < dropTable[dropRow][col + 1]) {
					short itemId = dropTable[dropRow][col];
					short row = 0;
					// add one of the item, appending a new row if it is not listed yet
					while (true) {
						if (row >= this.dropList.length) {
							short[] newRow = new short[] { itemId, 1 };
							this.dropList = Util.appendRow(this.dropList,
									(short) this.dropList.length, newRow);
							break;
						}
						if (this.dropList[row][0] == itemId) {
							this.dropList[row][1] += 1;
							break;
						}
						row++;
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
		int money = this.dropList[0][1];
		GameData.gold += money;
		if (GameData.gold > GameData.maxMoney) {
			GameData.gold = GameData.maxMoney;
		}
		if (GameData.gold < 0) {
			GameData.gold = 0;
		}
		for (int row = 1; row < this.dropList.length; ++row) {
			if (this.dropList[row][1] > 0) {
				GameData.getInstance().addItem(this.dropList[row][0], this.dropList[row][1]);
			}
		}
	}

	/**
	 * Spreads distance over steps calls. Each call hands distance/steps to every party entry and monster, and the
	 * method returns true once slideStep reaches steps. With distance=30 and steps=10, each call passes 3, and the
	 * tenth call after a reset returns true. Integer division drops remainders, so distance=25 and steps=10
	 * delivers only 20, and steps must not be 0.
	 */
	public static boolean advanceTick(int distance, int steps) {
		if (distance > 0) {
			Game.slideCount++;
		} else {
			Game.slideCount--;
		}
		++slideStep;
		// Only party sizes 1–3 and monster counts 1–4 are ticked; other sizes skip ticking.
		switch (Game.entries.length) {
		case 1: {
			Game.entries[0].slideBy(distance / steps);
			break;
		}
		case 2: {
			Game.entries[0].slideBy(distance / steps);
			Game.entries[1].slideBy(distance / steps);
			break;
		}
		case 3: {
			Game.entries[0].slideBy(distance / steps);
			Game.entries[1].slideBy(distance / steps);
			Game.entries[2].slideBy(distance / steps);
			break;
		}
		}
		switch (units.length) {
		case 1: {
			units[0].slideBy(distance / steps);
			break;
		}
		case 2: {
			units[0].slideBy(distance / steps);
			units[1].slideBy(distance / steps);
			break;
		}
		case 3: {
			units[2].slideBy(distance / steps);
			units[0].slideBy(distance / steps);
			units[1].slideBy(distance / steps);
			break;
		}
		case 4: {
			units[2].slideBy(distance / steps);
			units[0].slideBy(distance / steps);
			units[1].slideBy(distance / steps);
			units[3].slideBy(distance / steps);
			break;
		}
		}
		// slideStep is clamped at steps, so later calls keep returning true.
		if (slideStep >= steps) {
			slideStep = steps;
			return true;
		}
		return false;

	}

	/**
	 * Stores the command code, which getState reads back, and runs its side effects. Codes 2, 3,
	 * 14 and 29 rebase the turn order, and the effect codes reset one or more Effect objects.
	 */
	public static void setState(byte state) {
		BattleScreen.currentState = state;
		switch (state) {
		case 1: {
			BattleScreen.battleRunning = true;
			resetMenu();
			break;
		}
		case 2: {
			BattleScreen.battleRunning = false;
			// shift action points so that the first target starts at zero
			BattleScreen.meterBase = turnOrder[0].turnMeter;
			for (short s = 0; s < turnOrder.length; s++) {
				if (turnOrder[s].getAnim() != 13) {
					turnOrder[s].turnMeter -= meterBase;
				}
			}
			// Remembers the actor's type and puts the command menu back at its first row.
			lastActorIcon = Game.entries[playerIndex].iconId;
			spellListRow = 0;
			techniqueListRow = 0;
			cursorRow = 0;
			break;
		}
		case 6: {
			buffEffect.setMode((byte) 0);
			break;
		}
		case 10: {
			attackEffect.setMode((byte) 1);
			break;
		}
		case 14: {
			BattleScreen.meterBase = turnOrder[0].turnMeter;
			for (short s = 0; s < turnOrder.length; s++) {
				turnOrder[s].turnMeter -= meterBase;
			}
			lastActorIcon = Game.entries[playerIndex].iconId;
			// The actor moves back by 100 minus its agility, so faster members wait less. Agility
			// 30 adds 70. moveMinToFront then puts the next actor at index 0.
			Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
			moveMinToFront(turnOrder);
			BattleScreen.turnSlideOffset = 12;
			BattleScreen.cooldown = 12;
			BattleScreen.turnMarkFrame = 1;
			break;
		}
		case 3: {
			BattleScreen.battleRunning = true;
			BattleScreen.meterBase = turnOrder[0].turnMeter;
			for (short s = 0; s < turnOrder.length; s++) {
				turnOrder[s].turnMeter -= meterBase;
			}
			lastActorIcon = units[actingUnitIndex].iconId;
			// This is the same step for a monster, using getSpeed.
			units[actingUnitIndex].turnMeter += 100 - units[actingUnitIndex].getSpeed();
			moveMinToFront(turnOrder);
			BattleScreen.cooldown = 12;
			BattleScreen.turnSlideOffset = 12;
			BattleScreen.turnMarkFrame = 1;
			break;
		}
		case 29: {
			BattleScreen.meterBase = turnOrder[0].turnMeter;
			for (short s = 0; s < turnOrder.length; s++) {
				turnOrder[s].turnMeter -= meterBase;
			}
			lastActorIcon = Game.entries[playerIndex].iconId;
			Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
			moveMinToFront(turnOrder);
			BattleScreen.turnSlideOffset = 12;
			BattleScreen.cooldown = 12;
			BattleScreen.turnMarkFrame = 1;
			break;
		}
		case 46: {
			spellEffect.setMode((byte) 4);
			break;
		}
		case 64: {
			buffEffect.setMode((byte) 0);
			break;
		}
		case 38: {
			buffEffect.setMode((byte) 0);
			break;
		}
		case 39: {
			// Effects are reset only for indices below units.length. Codes 51 and 53 reset all
			// four slots, and code 43 resets them by party size.
			for (int i = 0; i < units.length; i++) {
				hitEffects[i] = new Effect();
				unitEffects[i] = new Effect();
			}
			break;
		}
		case 40: {
			for (int i = 0; i < units.length; i++) {
				unitEffects[i] = new Effect();
			}
			break;
		}
		case 22: {
			buffEffect.setMode((byte) 0);
			break;
		}
		case 36: {
			buffEffect.setMode((byte) 0);
			break;
		}
		case 43: {
			for (int i = 0; i < Game.entries.length; i++) {
				unitEffects[i] = new Effect();
			}
			break;
		}
		case 44: {
			buffEffect.setMode((byte) 0);
			break;
		}
		case 60: {
			for (int i = 0; i < units.length; i++) {
				hitEffects[i] = new Effect();
				unitEffects[i] = new Effect();
			}
			break;
		}
		case 59: {
			for (int i = 0; i < units.length; i++) {
				hitEffects[i] = new Effect();
				unitEffects[i] = new Effect();
				if (BattleScreen.currentState == 59) {
					fallEffects[i] = new Effect();
				}
			}
			break;
		}
		case 56: {
			for (int i = 0; i < units.length; i++) {
				hitEffects[i] = new Effect();
				unitEffects[i] = new Effect();
			}
			break;
		}
		case 51: {
			for (int i = 0; i < unitEffects.length; i++) {
				unitEffects[i] = new Effect();
				hitEffects[i] = new Effect();
			}
			break;
		}
		case 65: {
			for (int i = 0; i < units.length; i++) {
				hitEffects[i] = new Effect();
				unitEffects[i] = new Effect();
			}
			break;
		}
		case 53: {
			for (int i = 0; i < unitEffects.length; i++) {
				unitEffects[i] = new Effect();
				hitEffects[i] = new Effect();
			}
			break;
		}
		}
	}

	/**
	 * Draws each line lineHeight apart, in the same color as the panel background. Anchor 17 is
	 * HCENTER|TOP, so centerX is the center x.
	 */
	private static void drawLines(Graphics graphics, String[] lines, int centerX,
			int topY) {
		graphics.setColor(0xffdb8c);
		int i = 0;
		while (i < lines.length) {
			graphics.drawString(lines[i], centerX, topY + i * Game.lineHeight, 17);
			++i;
		}
	}

	public static byte getState() {
		return BattleScreen.currentState;
	}

/**
 * Runs the after-battle tally for up to three party entries in Game.entries: it counts each living
 * entry's gained value up to a target and passes that target to setExp. When the count reaches the
 * entry's threshold, it steps the entry through level-up phases. updateTally is driven once per pass
 * and advances the shared static phase from 0 to 4. It clears tallyRunning and sets Game.resultStep to
 * 10 when no entry is still levelling. advanceStage and markDone read confirm or key 17 presses;
 * advanceStage is what sets tallyRunning and lets updateTally start.
 */

   public final void updateTally() {
      try {
         switch(currentState) {
         // All tally work is nested here, and any exception raised in a pass is printed by the
         // catch below rather than stopping the caller.
         case 58:
            if(tallyRunning) {
               // Phases 1 to 4 step the level-ups; with nobody levelling the count goes on in phase 0.
               if(phase > 0 && !this.anyLevelling()) {
                  phase = 0;
               }
               switch(phase) {
               case 0:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     // A defeated entry is marked finished at once, so it never holds up the
                     // all-done checks below.
                     if(Game.entries[i].hp <= 0) {
                        Game.entries[i].resultState = 0;
                     }
                  }

                  // Count each living entry's value up towards its target.
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(this.slideOffset == 0 && tallyRunning && Game.entries[i].hp > 0) {
                        // Targets under 10 are added in one step; larger ones move a tenth per
                        // pass. For a target of 45 the step is 4, so the count reads 44 after 11
                        // passes and 48 on the 12th, which is then clamped to 45.
                        if(this.endStats[i][0] < 10) {
                           this.shownStats[i][0] += this.endStats[i][0];
                        } else {
                           this.shownStats[i][0] += this.endStats[i][0] / 10;
                        }

                        if(this.shownStats[i][0] >= this.endStats[i][0]) {
                           this.shownStats[i][0] = this.endStats[i][0];
                           Game.entries[i].setExp(this.endStats[i][0]);
                        }

                        // Reaching the threshold sets levelUp even in a pass where the count has
                        // not yet hit its own target.
                        if(this.shownStats[i][0] >= this.endStats[i][1]) {
                           Game.entries[i].levelUp = true;
                        }
                     }
                  }

                  // Marks each living entry whose count has reached its target as finished;
                  // lengths other than 1 to 3 fall through with no change.
                  switch(Game.entries.length) {
                  case 1:
                     if(Game.entries[0].hp > 0 && this.shownStats[0][0] >= this.endStats[0][0]) {
                        this.shownStats[0][0] = this.endStats[0][0];
                        Game.entries[0].resultState = 0;
                     }
                     break;
                  case 2:
                     if(Game.entries[0].hp > 0 && this.shownStats[0][0] >= this.endStats[0][0]) {
                        this.shownStats[0][0] = this.endStats[0][0];
                        Game.entries[0].resultState = 0;
                     }

                     if(Game.entries[1].hp > 0 && this.shownStats[1][0] >= this.endStats[1][0]) {
                        this.shownStats[1][0] = this.endStats[1][0];
                        Game.entries[1].resultState = 0;
                     }
                     break;
                  case 3:
                     if(Game.entries[0].hp > 0 && this.shownStats[0][0] >= this.endStats[0][0]) {
                        this.shownStats[0][0] = this.endStats[0][0];
                        Game.entries[0].resultState = 0;
                     }

                     if(Game.entries[1].hp > 0 && this.shownStats[1][0] >= this.endStats[1][0]) {
                        this.shownStats[1][0] = this.endStats[1][0];
                        Game.entries[1].resultState = 0;
                     }

                     if(Game.entries[2].hp > 0 && this.shownStats[2][0] >= this.endStats[2][0]) {
                        this.shownStats[2][0] = this.endStats[2][0];
                        Game.entries[2].resultState = 0;
                     }
                  }

                  // Ends the tally when every entry is finished and none is levelling: resultState
                  // goes to -1, the final value is applied, and input is handed back with lock 10.
                  if(Game.entries.length == 3 && Game.entries[0].resultState == 0 && Game.entries[1].resultState == 0 && Game.entries[2].resultState == 0 && !Game.entries[0].levelUp && !Game.entries[1].levelUp && !Game.entries[2].levelUp) {
                     Game.entries[0].resultState = -1;
                     Game.entries[1].resultState = -1;
                     Game.entries[2].resultState = -1;
                     if(Game.entries[0].hp > 0) {
                        Game.entries[0].setExp(this.endStats[0][0]);
                     }

                     if(Game.entries[1].hp > 0) {
                        Game.entries[1].setExp(this.endStats[1][0]);
                     }

                     if(Game.entries[2].hp > 0) {
                        Game.entries[2].setExp(this.endStats[2][0]);
                     }

                     this.effectType = -1;
                     phase = 0;
                     tallyRunning = false;
                     Game.resultStep = 10;
                  }

                  if(Game.entries.length == 2 && Game.entries[0].resultState == 0 && Game.entries[1].resultState == 0 && !Game.entries[0].levelUp && !Game.entries[1].levelUp) {
                     Game.entries[0].resultState = -1;
                     Game.entries[1].resultState = -1;
                     if(Game.entries[0].hp > 0) {
                        Game.entries[0].setExp(this.endStats[0][0]);
                     }

                     if(Game.entries[1].hp > 0) {
                        Game.entries[1].setExp(this.endStats[1][0]);
                     }

                     this.effectType = -1;
                     phase = 0;
                     tallyRunning = false;
                     Game.resultStep = 10;
                  }

                  if(Game.entries.length == 1 && Game.entries[0].resultState == 0 && !Game.entries[0].levelUp) {
                     Game.entries[0].resultState = -1;
                     if(Game.entries[0].hp > 0) {
                        Game.entries[0].setExp(this.endStats[0][0]);
                     }

                     this.effectType = -1;
                     phase = 0;
                     tallyRunning = false;
                     Game.resultStep = 10;
                  }

                  // This runs on every phase-0 pass. Each levelling entry adds to levellingCount each
                  // time, and gains one level per pass only while levelApplied is false.
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        ++this.levellingCount;
                        if(!Game.entries[i].levelApplied) {
                           Game.entries[i].setLevel((short)(Game.entries[i].getLevel() + 1));
                           Game.entries[i].setExp(this.endStats[i][0]);
                        }

                        this.shownStats[i][2] = Game.entries[i].getLevel();
                        // Restarts the level-up animations from their first frames. Later phases
                        // wait on effectAnim.finished, so this reset is what holds them back.
                        Game.entries[i].effectAnim.setMode((byte)5);
                        Game.entries[i].effectAnim.setFrame((short)0);
                        Game.entries[i].headEffect.setMode((byte)18);
                        Game.entries[i].headEffect.setFrame((short)0);
                        Game.entries[i].statusEffect.setMode((byte)19);
                        Game.entries[i].statusEffect.setFrame((short)1);
                        Game.entries[i].statStep = 0;
                     }
                  }

                  // Moves to phase 1 only once no entry has resultState -1; dead entries count
                  // here because they hold 0.
                  switch(Game.entries.length) {
                  case 1:
                     if(Game.entries[0].resultState != -1) {
                        if(Game.entries[0].hp > 0) {
                           Game.entries[0].setExp(this.endStats[0][0]);
                        }

                        phase = 1;
                     }
                     break;
                  case 2:
                     if(Game.entries[0].resultState != -1 && Game.entries[1].resultState != -1) {
                        if(Game.entries[0].hp > 0) {
                           Game.entries[0].setExp(this.endStats[0][0]);
                        }

                        if(Game.entries[1].hp > 0) {
                           Game.entries[1].setExp(this.endStats[1][0]);
                        }

                        phase = 1;
                     }
                     break;
                  case 3:
                     if(Game.entries[0].resultState != -1 && Game.entries[1].resultState != -1 && Game.entries[2].resultState != -1) {
                        if(Game.entries[0].hp > 0) {
                           Game.entries[0].setExp(this.endStats[0][0]);
                        }

                        if(Game.entries[1].hp > 0) {
                           Game.entries[1].setExp(this.endStats[1][0]);
                        }

                        if(Game.entries[2].hp > 0) {
                           Game.entries[2].setExp(this.endStats[2][0]);
                        }

                        phase = 1;
                     }
                  }
                  break;
               case 1:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        // The target is read again on every pass, so the displayed attack follows
                        // the entry's current attack after the level change.
                        this.endStats[i][3] = Game.entries[i].getAttack();
                        if(this.shownStats[i][3] >= this.endStats[i][3]) {
                           this.shownStats[i][3] = this.endStats[i][3];
                        }

                        // The counter steps only when the effect animation is finished, and any
                        // single levelling entry can move the shared phase on.
                        if(Game.entries[i].effectAnim.finished) {
                           ++this.shownStats[i][3];
                           Game.entries[i].statStep = 1;
                           phase = 2;
                        }
                     }
                  }
                  break;
               case 2:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        // Same as phase 1, but for defense, moving to phase 3.
                        this.endStats[i][4] = Game.entries[i].getDefense();
                        if(this.shownStats[i][4] >= this.endStats[i][4]) {
                           this.shownStats[i][4] = this.endStats[i][4];
                        }

                        if(Game.entries[i].effectAnim.finished) {
                           ++this.shownStats[i][4];
                           Game.entries[i].statStep = 2;
                           phase = 3;
                        }
                     }
                  }
                  break;
               case 3:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        // Both stats tick up once per pass and are clamped to their targets, so a
                        // value already at its target stays there.
                        ++this.shownStats[i][3];
                        ++this.shownStats[i][4];
                        if(this.shownStats[i][3] >= this.endStats[i][3]) {
                           this.shownStats[i][3] = this.endStats[i][3];
                        }

                        if(this.shownStats[i][4] >= this.endStats[i][4]) {
                           this.shownStats[i][4] = this.endStats[i][4];
                        }

                        if(Game.entries[i].effectAnim.finished) {
                           // The threshold for the next level is fetched once the animation
                           // finishes; phase 4 compares the counted value against it.
                           this.endStats[i][1] = Game.entries[i].getNextExp();
                           this.shownStats[i][1] = this.endStats[i][1];
                           Game.entries[i].statStep = 3;
                           phase = 4;
                        }
                     }
                  }
                  break;
               case 4:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp && Game.entries[i].effectAnim.finished) {
                        Game.entries[i].statStep = -1;
                        // Below the new threshold, the entry is settled and settledCount gains 1. At
                        // or above it, phase goes back to 0, where levelUp is still true and
                        // levelApplied is false, so another level is added.
                        if(this.shownStats[i][0] < this.endStats[i][1]) {
                           Game.entries[i].levelApplied = true;
                           ++this.settledCount;
                        }

                        if(this.shownStats[i][0] >= this.endStats[i][1]) {
                           phase = 0;
                        }
                     }
                  }

                  for(int i = 0; i < Game.entries.length; ++i) {
                     // The first matching entry resets both counters to 0. Because 0 >= 0 then
                     // holds, every later settled entry in this loop is also cleared in the same
                     // pass.
                     if(Game.entries[i].levelApplied && Game.entries[i].hp > 0 && this.settledCount >= this.levellingCount) {
                        Game.entries[i].resultState = -1;
                        Game.entries[i].levelUp = false;
                        Game.entries[i].levelApplied = false;
                        this.settledCount = 0;
                        this.levellingCount = 0;
                        phase = 0;
                        tallyRunning = false;
                        Game.resultStep = 10;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void advanceStage() {
      // || short-circuits, so Game.keyPressed(17) is called only when Game.firePressed returns
      // false. Nothing happens unless popupReady is set.
      if(this.popupReady && (Game.firePressed() || Game.keyPressed(17))) {
         resetPopup();
         // Only resultStep 8 can start the tally, and it moves the lock to 9.
         if(Game.resultStep == 8) {
            if(this.dropList == null) {
               tallyRunning = true;
               Game.resultStep = 9;
               return;
            }

            // With one drop row, the second press starts the tally (rewardPage goes 1, then 2 > 1).
            // With more rows it takes the third press. An empty array matches neither branch and
            // never starts it.
            if(this.dropList.length == 1) {
               if(++rewardPage > this.dropList.length) {
                  tallyRunning = true;
                  Game.resultStep = 9;
                  return;
               }
            } else if(this.dropList.length > 1 && ++rewardPage > 2) {
               tallyRunning = true;
               Game.resultStep = 9;
            }
         }
      }

   }

   private static void markDone() {
      // Any confirm or key-17 press sets the lock to 99, whatever its current value.
      if(Game.firePressed() || Game.keyPressed(17)) {
         Game.resultStep = 99;
      }
   }
/*
 * Runs the battle one frame at a time. update reads the current battle state through getState and,
 * inside that state, the shared phase field; it then moves fighters, starts and watches the static
 * Effect objects, changes statuses and hands over to the next state with setState. Fighters live
 * in two arrays, Game.entries and units. The index fields playerIndex, targetEntryIndex, targetUnitIndex and
 * actingUnitIndex name who acts and who is struck in the running sequence. Every sequence expects
 * phase to start at 0 and puts it back to 0 when it leaves. Most sequences end in state 13, which
 * asks allDefeated whether to go back to state 1. Effect finished flags and pollHits(0) results
 * decide when each phase step moves on, and handleInput runs after each frame's state work.
 */








    public static int panelHeight = 130;

    private String[] extraLines = null;





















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
                if (Game.entries[i].statuses[Constants.STATUS_SLEEP] == 0 && Game.entries[i].statuses[Constants.STATUS_FREEZE] == 0 && Game.entries[i].getAnim() == 4
                        && Game.entries[i].hp * 100 / Game.entries[i].getMaxHp() < 20 && getState() != 6 && !Game.entries[i].actionsLocked) {
                    Game.entries[i].setAnim((byte) 8);
                }
            }
            // Each case is one battle state, and phase selects the step within it. States not
            // listed do nothing here but still reach handleInput.
            switch (getState()) {
                // State 1 opens a new turn: every unit is reset, lastActorIcon, phase and comboFlag
                // are cleared, and processTurn decides what comes next.
                case 1:
                    resetAllUnits();
                    lastActorIcon = -1;
                    phase = 0;
                    comboFlag = false;
                    processTurn();
                    // resetPopup runs on every frame of states 1, 2 and 3.
                    resetPopup();
                    break;
                // State 2 turns the two angles toward each other and slides scrollOffset in; it
                // never changes state itself.
                case 2:
                    // From 90/360 with ringRadius 0, each of the first eight frames moves ringTurnLeft
                    // down by 40 and ringAngle up by 40 while ringRadius climbs by 3 to 24. After that
                    // the angles move by 10 per frame, so ringTurnLeft reaches exactly 0 on frame 12.
                    // ringAngle wraps around with % 360.
                    if (ringTurnLeft > 0) {
                        ringTurnLeft -= 10;
                        ringAngle += 10;
                        if (ringRadius < 24) {
                            ringAngle += 30;
                            ringTurnLeft -= 30;
                            ringRadius += 3;
                        }
                        if (ringAngle > 360) {
                            ringAngle %= 360;
                        }
                    }
                    // Undoes any drop below 0 in the same frame and clamps ringTurnLeft at 0, while
                    // ringAngle is kept within 0 to 360.
                    if (ringTurnLeft < 0) {
                        ringTurnLeft += 10;
                        ringAngle -= 10;
                        if (ringTurnLeft > 0) {
                            ringTurnLeft = 0;
                        }
                        if (ringAngle < 0) {
                            ringAngle += 360;
                        }
                    }
                    scrollOffset += 6;
                    if (scrollOffset >= 26) {
                        scrollOffset = 26;
                    }
                    resetPopup();
                    break;
                // State 3 resets the popup and then hands the whole frame to chooseEnemyAction.
                case 3:
                    resetPopup();
                    chooseEnemyAction();
                    break;
                // State 6: player fighter playerIndex lunges at unit targetUnitIndex, strikes after a
                // timing window, then walks back.
                case 6:
                    // Once the timing effect has finished, its onScreen is cleared at the top of
                    // every frame of this state.
                    if (timingEffect.finished) {
                        timingEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            // The marker goes 15 px left of and 22 px above the target. The lunge
                            // destination is 15 px right of and below it, and the fighter's
                            // current spot is kept as home.
                            cursorX = units[targetUnitIndex].x - 15;
                            cursorY = units[targetUnitIndex].y - 22;
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            lungeX = units[targetUnitIndex].x + 15;
                            lungeY = units[targetUnitIndex].y + 15;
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
                                Game.entries[playerIndex].x -= (startX - lungeX) / moveSteps;
                                Game.entries[playerIndex].y -= (startY - lungeY) / moveSteps;
                                phase = 2;
                            }
                            break;
                        case 2:
                            // Keeps stepping while pose 10 plays. The clamps treat home as lying
                            // right of and below the destination, so rounding can never carry the
                            // fighter past it.
                            Game.entries[playerIndex].x -= (startX - lungeX) / moveSteps;
                            Game.entries[playerIndex].y -= (startY - lungeY) / moveSteps;
                            if (Game.entries[playerIndex].x < lungeX) {
                                Game.entries[playerIndex].x = lungeX;
                            }
                            if (Game.entries[playerIndex].y < lungeY) {
                                Game.entries[playerIndex].y = lungeY;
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
                                // With attackHintPending on, this phase simply repeats each frame and the
                                // timing window is not opened.
                                if (!attackHintPending) {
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
                                    // Late press (counters 5 to 8): attackTimed becomes true, the
                                    // timing effect plays mode 5 from frame 0, and the strike pose
                                    // begins.
                                    if (Game.firePressed()) {
                                        countdown = 0;
                                        Constants.attackTimed = true;
                                        // In all three branches attackTimed is assigned before
                                        // calculateAttackDamage runs, and strike pose 5 starts right
                                        // after.
                                        calculateAttackDamage();
                                        timingEffect.setMode((byte) 5);
                                        timingEffect.setFrame((short) 0);
                                        Game.entries[playerIndex].setAnim((byte) 5);
                                        phase = 5;
                                    }
                                    break;
                                }
                                // Early press (counters 2 to 4): the strike begins with attackTimed
                                // false and the timing effect is left as it was.
                                if (countdown > 2) {
                                    if (Game.firePressed()) {
                                        countdown = -1;
                                        Constants.attackTimed = false;
                                        calculateAttackDamage();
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
                                    Constants.attackTimed = false;
                                    calculateAttackDamage();
                                    Game.entries[playerIndex].setAnim((byte) 5);
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // Counts frames of the strike pose.
                            strikeFrame++;
                            // On each frame where the strike pose reports a hit, the buff effect
                            // restarts and the unit takes pose 7.
                            if (Game.entries[playerIndex].hitCount(0) > 0) {
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[targetUnitIndex].setAnim((byte) 7);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                // When the unit has REFLECT, the player fighter itself gets a
                                // 10-frame hit timer and applyPendingDamage.
                                if (units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] != 0) {
                                    Game.entries[playerIndex].actionCountdown = 10;
                                    Game.entries[playerIndex].applyPendingDamage();
                                }
                                // Only a unit with none of PROTECT, SHIELD and REFLECT takes the
                                // hit; HOLD is removed first, then startHit runs.
                                if (units[targetUnitIndex].statuses[Constants.STATUS_PROTECT] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] == 0) {
                                    if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                        units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                        pendingStatus = Constants.STATUS_HOLD;
                                        // Clearing a status follows the same three steps
                                        // everywhere in update: zero the counter, point
                                        // pendingStatus at the status, then call the fighter's
                                        // clear or remove method.
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                    }
                                    units[targetUnitIndex].startHit();
                                }
                                // Without SHIELD the unit gets a 10-frame action countdown, which
                                // phase 7 waits on before checking its hp.
                                if (units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    units[targetUnitIndex].actionCountdown = 10;
                                }
                                // Status effects are applied before the walk home begins.
                                applyStatusEffect();
                                // First step home mirrors the approach; pose 12 plays while
                                // walking.
                                Game.entries[playerIndex].x += (startX - lungeX) / moveSteps;
                                Game.entries[playerIndex].y += (startY - lungeY) / moveSteps;
                                Game.entries[playerIndex].setAnim((byte) 12);
                                phase = 6;
                            }
                            break;
                        case 6:
                            Game.entries[playerIndex].x += (startX - lungeX) / moveSteps;
                            Game.entries[playerIndex].y += (startY - lungeY) / moveSteps;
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
                                strikeFrame = -1;
                                phase = 7;
                            }
                            break;
                        case 7:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                // The attacker's own defeat is checked only after its hit timer
                                // has run out. hp is pinned to 0 and turnMeter set to 999 before
                                // turnOrder is re-sorted.
                                if (Game.entries[playerIndex].actionCountdown == 0 && Game.entries[playerIndex].hp <= 0) {
                                    Game.entries[playerIndex].setAnim((byte) 13);
                                    Game.entries[playerIndex].hp = 0;
                                    Game.entries[playerIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                    phase = 8;
                                }
                                // The unit is judged once its action countdown reaches 0. Phase 8
                                // follows only when the attacker's hit timer is also 0, so both
                                // timers must expire before the state can end.
                                if (units[targetUnitIndex].actionCountdown == 0) {
                                    if (units[targetUnitIndex].hp <= 0) {
                                        units[targetUnitIndex].setAnim((byte) 13);
                                        units[targetUnitIndex].hp = 0;
                                        units[targetUnitIndex].turnMeter = 999;
                                        sortByPriority(turnOrder);
                                    }
                                    if (Game.entries[playerIndex].actionCountdown == 0) {
                                        phase = 8;
                                    }
                                }
                            }
                            break;
                        case 8:
                            // Reapplies the low-health pose to the attacker while waiting, since
                            // phase 7 may have put it back to pose 4.
                            if (Game.entries[playerIndex].statuses[Constants.STATUS_SLEEP] == 0 && Game.entries[playerIndex].getAnim() == 4
                                    && Game.entries[playerIndex].hp * 100 / Game.entries[playerIndex].getMaxHp() < 20 && !Game.entries[playerIndex].actionsLocked) {
                                Game.entries[playerIndex].setAnim((byte) 8);
                            }
                            // When the unit's animation ends, the window counters, effect flags
                            // and shared switches are restored for the next strike, and control
                            // passes to state 13.
                            if (units[targetUnitIndex].animDone) {
                                countdown = 6;
                                confirmFlag = false;
                                attackCounter = -1;
                                strikeFrame = -1;
                                buffEffect.onScreen = true;
                                timingEffect.onScreen = true;
                                timingEffect.finished = false;
                                Constants.attackTimed = false;
                                Constants.criticalHit = false;
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 7: enemy unit actingUnitIndex attacks player fighter targetEntryIndex, and the
                // defender gets a timing window to respond.
                case 7:
                    if (timingEffect.finished) {
                        timingEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            // The attacker's home is saved. It will stand hitW*3 left of and
                            // hitH*3 above the defender; with hitW 8 that is 24 px to the left.
                            startX = units[actingUnitIndex].x;
                            startY = units[actingUnitIndex].y;
                            lungeX = Game.entries[targetEntryIndex].x - Game.entries[targetEntryIndex].hitW * 3;
                            lungeY = Game.entries[targetEntryIndex].y - Game.entries[targetEntryIndex].hitH * 3;
                            // The defender's home, and the spot 5 px right of and below it where
                            // the defender stands while showing pose 15.
                            defenderHomeX = Game.entries[targetEntryIndex].x;
                            defenderHomeY = Game.entries[targetEntryIndex].y;
                            guardX = Game.entries[targetEntryIndex].x + 5;
                            guardY = Game.entries[targetEntryIndex].y + 5;
                            phase = 1;
                            break;
                        case 1:
                            // Set every frame, so the attacker stays in place, highlighted, while
                            // it waits.
                            units[actingUnitIndex].x = lungeX;
                            units[actingUnitIndex].y = lungeY;
                            units[actingUnitIndex].highlight = 1;
                            // Moves on when guardHintPending is cleared, or at once when the
                            // defender cannot respond because it is dead, skill-locked or done.
                            if (!guardHintPending) {
                                phase = 2;
                                break;
                            }
                            if (Game.entries[targetEntryIndex].actionsLocked || Game.entries[targetEntryIndex].skillLocked || Game.entries[targetEntryIndex].defending) {
                                phase = 2;
                                break;
                            }
                            break;
                        case 2:
                            // Only a defender that can still act and has no BIND gets the window;
                            // otherwise damage is computed at once below.
                            if (!Game.entries[targetEntryIndex].actionsLocked && !Game.entries[targetEntryIndex].skillLocked && !Game.entries[targetEntryIndex].defending && Game.entries[targetEntryIndex].statuses[Constants.STATUS_BIND] == 0) {
                                // The window covers attackCounter 5 to 11. countdown goes 5, 4, 3
                                // on counters 5 to 7 (early branch) and 2 down to -1 on counters 8
                                // to 11 (late branch).
                                if (++attackCounter >= 5 && attackCounter <= 11) {
                                    countdown--;
                                    if (countdown < 3) {
                                        // Late press: guardTimed is set, the timing effect plays
                                        // mode 5, and the defender takes pose 15 before
                                        // computeDamage runs.
                                        if (Game.firePressed()) {
                                            Constants.guardTimed = true;
                                            timingEffect.setMode((byte) 5);
                                            timingEffect.setFrame((short) 0);
                                            countdown = 0;
                                            Game.entries[targetEntryIndex].setAnim((byte) 15);
                                            // In every branch computeDamage is called before the
                                            // attacker's pose 5 starts.
                                            computeDamage();
                                            units[actingUnitIndex].setAnim((byte) 5);
                                            phase = 3;
                                        }
                                        break;
                                    }
                                    // Early press: damage is computed with guardTimed false.
                                    if (countdown > 2) {
                                        if (Game.firePressed()) {
                                            countdown = -1;
                                            Constants.guardTimed = false;
                                            computeDamage();
                                            units[actingUnitIndex].setAnim((byte) 5);
                                            phase = 3;
                                        }
                                    }
                                    break;
                                } else {
                                    // The fallback fires from counter 12, after the window has
                                    // closed, and behaves like an early press.
                                    if (attackCounter > 10) {
                                        countdown = -1;
                                        Constants.guardTimed = false;
                                        computeDamage();
                                        units[actingUnitIndex].setAnim((byte) 5);
                                        phase = 3;
                                    }
                                }
                                break;
                            }
                            // When the defender cannot respond, damage is computed at once and the
                            // attacker swings.
                            computeDamage();
                            units[actingUnitIndex].setAnim((byte) 5);
                            phase = 3;
                            break;
                        case 3:
                            // On hit frames, with guardTimed off, the defender takes pose 7 unless
                            // it has PROTECT. With guardTimed on it holds pose 15 at the shifted
                            // spot.
                            if (units[actingUnitIndex].hitCount(0) > 0) {
                                if (!Constants.guardTimed) {
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_PROTECT] == 0) {
                                        Game.entries[targetEntryIndex].setAnim((byte) 7);
                                    }
                                } else {
                                    Game.entries[targetEntryIndex].setAnim((byte) 15);
                                    Game.entries[targetEntryIndex].x = guardX;
                                    Game.entries[targetEntryIndex].y = guardY;
                                }
                            }
                            if (units[actingUnitIndex].animDone) {
                                // A defender with REFLECT, facing a unit whose stat column 9 is
                                // not negative, puts that unit into its own hit: a 10-frame
                                // countdown, startHit, and a return home.
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] != 0 && unitStats[units[actingUnitIndex].getTypeId()][9] >= 0) {
                                    units[actingUnitIndex].actionCountdown = 10;
                                    units[actingUnitIndex].startHit();
                                    units[actingUnitIndex].x = startX;
                                    units[actingUnitIndex].y = startY;
                                    units[actingUnitIndex].setAnim((byte) 4);
                                    phase = 4;
                                }
                                // Both branches set the same timer, so in effect the defender gets
                                // a 10-frame hit timer whenever it has no SHIELD.
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_PROTECT] == 0) {
                                    Game.entries[targetEntryIndex].actionCountdown = 10;
                                } else if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    Game.entries[targetEntryIndex].actionCountdown = 10;
                                }
                                // The attacker returns home in pose 4 once its swing ends.
                                units[actingUnitIndex].x = startX;
                                units[actingUnitIndex].y = startY;
                                units[actingUnitIndex].setAnim((byte) 4);
                                phase = 4;
                            }
                            break;
                        case 4:
                            // After a late press, the defender goes back to its home spot only
                            // when its pose ends, then plays pose 9; otherwise phase 5 follows at
                            // once.
                            if (Constants.guardTimed) {
                                if (Game.entries[targetEntryIndex].animDone) {
                                    Game.entries[targetEntryIndex].x = defenderHomeX;
                                    Game.entries[targetEntryIndex].y = defenderHomeY;
                                    Game.entries[targetEntryIndex].setAnim((byte) 9);
                                    phase = 5;
                                }
                                break;
                            }
                            phase = 5;
                            break;
                        case 5:
                            units[actingUnitIndex].highlight = 0;
                            if (Game.entries[targetEntryIndex].animDone) {
                                Game.entries[targetEntryIndex].setAnim((byte) 4);
                            }
                            if (actingUnitIndex != -1) {
                                units[actingUnitIndex].x = startX;
                                units[actingUnitIndex].y = startY;
                            }
                            // Without REFLECT the defender's own hp is checked. With REFLECT the
                            // attacker's hp is checked instead, once its countdown has run out.
                            if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] == 0) {
                                if (Game.entries[targetEntryIndex].hp <= 0) {
                                    Game.entries[targetEntryIndex].setAnim((byte) 13);
                                    Game.entries[targetEntryIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                }
                            } else if (units[actingUnitIndex].actionCountdown == 0 && units[actingUnitIndex].hp <= 0) {
                                units[actingUnitIndex].setAnim((byte) 13);
                                units[actingUnitIndex].turnMeter = 999;
                                sortByPriority(turnOrder);
                            }
                            // An eleven-frame pause before statuses settle. Then HOLD is removed
                            // from the defender, applyStatusSkill runs only if damage is still
                            // pending, and applyReceivedDamage runs.
                            hitPause += 2;
                            if (hitPause > 20) {
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                }
                                if (Game.entries[targetEntryIndex].receivedDamage != 0) {
                                    applyStatusSkill();
                                }
                                applyReceivedDamage();
                                phase = 6;
                            }
                            break;
                        case 6:
                            // A negative column 9 on the attacker starts a follow-up when the
                            // defender has neither REFLECT nor SHIELD: followUpActive 1 and a 10-frame
                            // countdown that phase 7 waits on.
                            if (unitStats[units[actingUnitIndex].getTypeId()][9] < 0) {
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    followUpActive = 1;
                                    units[actingUnitIndex].actionCountdown = 10;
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
                            if (units[actingUnitIndex].actionCountdown == 0) {
                                units[actingUnitIndex].resetPose();
                                phase = 8;
                            }
                            break;
                        case 8:
                            // Clears the defender's done flag and every counter and switch this
                            // state used, then hands over to state 13.
                            Game.entries[targetEntryIndex].defending = false;
                            followUpActive = 0;
                            hitPause = 0;
                            countdown = 6;
                            actingUnitIndex = -1;
                            confirmFlag = false;
                            timingEffect.onScreen = true;
                            timingEffect.finished = false;
                            Constants.guardTimed = false;
                            Constants.criticalHit = false;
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
                // State 10: a combo strike from the player fighter on unit targetUnitIndex, with a
                // timing press that decides between the hit ending and the miss ending.
                case 10:
                    if (timingEffect.finished) {
                        timingEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            // The anchor sits on the unit, 5 px lower; the marker sits 5 px left
                            // and 10 px up.
                            anchorX = units[targetUnitIndex].x;
                            anchorY = units[targetUnitIndex].y + 5;
                            cursorX = units[targetUnitIndex].x - 5;
                            cursorY = units[targetUnitIndex].y - 10;
                            phase = 1;
                            break;
                        case 1:
                            // The attack effect restarts at frame 0 and damageTier is zeroed
                            // before applyHeroDamage runs.
                            effectType = 1;
                            attackEffect.setFrame((short) 0);
                            damageTier = 0;
                            applyHeroDamage();
                            phase = 2;
                            break;
                        case 2:
                            // Each hit frame of the effect on a unit without SHIELD or BUFF
                            // removes HOLD, plays pose 7, sets a 10-frame countdown, restarts the
                            // buff effect and calls startHit.
                            if (attackEffect.pollHits(0) > 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    units[targetUnitIndex].clearStatus(pendingStatus);
                                }
                                units[targetUnitIndex].setAnim((byte) 7);
                                units[targetUnitIndex].actionCountdown = 10;
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[targetUnitIndex].startHit();
                            }
                            // When the effect finishes, its frame index is pinned to the last
                            // frame of the current sequence, so the picture holds while the combo
                            // wait runs.
                            if (attackEffect.finished) {
                                attackEffect.frameIndex = (short) (attackEffect.data.frameSets[attackEffect.sequence].length - 1);
                            }
                            // The opening part lasts until comboStage reaches 5 or 31 frames have
                            // passed.
                            stepCounter++;
                            if (comboStage == 5 || stepCounter > 30) {
                                comboTimingOpen = 1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Tier 5 and the held last frame mark the timing phase.
                            damageTier = 5;
                            attackEffect.frameIndex = (short) (attackEffect.data.frameSets[attackEffect.sequence].length - 1);
                            // The window covers comboWindowFrame 10 to 16. countdown goes 5, 4, 3 at 10
                            // to 12 and 2 down to -1 at 13 to 16, so a press at 13 to 16 plays
                            // Effect.ANIM_HIT and a press at 10 to 12 plays Effect.ANIM_MISS.
                            comboWindowFrame++;
                            if (comboWindowFrame >= 10 && comboWindowFrame <= 16) {
                                countdown--;
                                if (countdown < 3) {
                                    // Late press: confirmFlag and skillTimed are set, applyHeroDamage
                                    // runs, and the timing effect plays mode 5 from
                                    // frame 0.
                                    if (Game.firePressed()) {
                                        effectType = 1;
                                        confirmFlag = true;
                                        Constants.skillTimed = true;
                                        applyHeroDamage();
                                        timingEffect.setMode((byte) 5);
                                        timingEffect.setFrame((short) 0);
                                        countdown = 0;
                                        // The hit frames replace the held frame, and phase 4
                                        // watches them for landed hits.
                                        attackEffect.setFrame(Effect.ANIM_HIT);
                                        phase = 4;
                                    }
                                    break;
                                }
                                if (countdown > 2) {
                                    // Early press: comboUnbroken, confirmFlag and skillTimed are
                                    // cleared, applyHeroDamage runs, and the miss
                                    // animation plays.
                                    if (Game.firePressed()) {
                                        effectType = 1;
                                        comboUnbroken = false;
                                        confirmFlag = false;
                                        Constants.skillTimed = false;
                                        applyHeroDamage();
                                        countdown = 0;
                                        attackEffect.setFrame(Effect.ANIM_MISS);
                                        phase = 4;
                                    }
                                }
                                break;
                            } else {
                                // No press by comboWindowFrame 17 ends the same way as an early press.
                                if (comboWindowFrame > 16) {
                                    effectType = 1;
                                    comboUnbroken = false;
                                    Constants.skillTimed = false;
                                    confirmFlag = false;
                                    applyHeroDamage();
                                    countdown = 0;
                                    attackEffect.setFrame(Effect.ANIM_MISS);
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            // During the ending animation SHIELD blocks the hit completely. BUFF
                            // blocks pose 7 and startHit but still sets the 10-frame countdown.
                            if (attackEffect.pollHits(0) > 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    units[targetUnitIndex].setAnim((byte) 7);
                                    buffEffect.setMode((byte) 0);
                                    buffEffect.setFrame((short) 0);
                                    units[targetUnitIndex].actionCountdown = 10;
                                    units[targetUnitIndex].startHit();
                                }
                                units[targetUnitIndex].actionCountdown = 10;
                            }
                            if (attackEffect.finished) {
                                // Clearing onScreen once the ending finishes closes the combo
                                // effect before the unit is judged.
                                attackEffect.onScreen = false;
                                phase = 5;
                            }
                            break;
                        case 5:
                            Game.entries[playerIndex].setAnim((byte) 4);
                            // The unit's fate is checked once any of its hit slots is 0; a unit
                            // with hp 0 or less goes to pose 13 and is re-sorted with turnMeter
                            // 999.
                            for (int i = 0; i < units[targetUnitIndex].hitSlots.length; i++) {
                                if (units[targetUnitIndex].hitSlots[i] == 0) {
                                    if (units[targetUnitIndex].hp <= 0) {
                                        units[targetUnitIndex].setAnim((byte) 13);
                                        units[targetUnitIndex].turnMeter = 999;
                                        sortByPriority(turnOrder);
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
                            if (units[targetUnitIndex].animDone) {
                                units[targetUnitIndex].shakeTimer = 0;
                                targetUnitIndex = -1;
                                stepCounter = 0;
                                attackEffect.sequence = 0;
                                comboStage = 1;
                                phase = 0;
                                effectType = -1;
                                comboUnbroken = true;
                                spellEffect.onScreen = true;
                                attackEffect.onScreen = true;
                                timingEffect.onScreen = true;
                                timingEffect.finished = false;
                                Constants.skillTimed = false;
                                countdown = 6;
                                confirmFlag = false;
                                comboWindowFrame = -1;
                                comboTimingOpen = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // States 12 and 34: an enemy skill from unit actingUnitIndex. When the caster's stat
                // column 22 is 0 it first slides with advanceTick(-125, 8) until that returns
                // true; otherwise the slide is skipped.
                case 12:
                case 34:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                if (advanceTick(-125, 8)) {
                                    slideStep = 0;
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
                            // actingUnitIndex and go to state 13.
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                if (!advanceTick(125, 8)) {
                                    break;
                                }
                                slideStep = 0;
                            }
                            phase = 0;
                            actingUnitIndex = -1;
                            setState((byte) 13);
                            break;
                    }
                    break;
                // State 13 runs after each action. While allDefeated is false, it resets
                // turnMarkFrame, returns to state 1 and sets Game.battleResult to 5.
                case 13:
                    if (!allDefeated()) {
                        turnMarkFrame = 0;
                        setState((byte) 1);
                        Game.battleResult = 5;
                        break;
                    }
                    // While allDefeated is true the state repeats, and with allUnitsDown set
                    // every unit is taken out of battle.
                    if (allUnitsDown) {
                        for (int i = 0; i < units.length; i++) {
                            units[i].alive = false;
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
                            Game.entries[playerIndex].actionCountdown = 10;
                            if (Game.entries[playerIndex].hp > 10) {
                                Game.entries[playerIndex].receivedDamage = (short) (Game.entries[playerIndex].hp / 10);
                            } else {
                                Game.entries[playerIndex].receivedDamage = 1;
                            }
                            phase = 1;
                            break;
                        case 1:
                            // The damage lands only when the hit timer reaches 0, and HOLD is
                            // removed at the same moment.
                            if (Game.entries[playerIndex].actionCountdown == 0) {
                                Game.entries[playerIndex].hp -= Game.entries[playerIndex].receivedDamage;
                                Game.entries[playerIndex].receivedDamage = 0;
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    Game.entries[playerIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    Game.entries[playerIndex].clearStatus(pendingStatus);
                                }
                                // A survivor goes on to phase 2. A fighter at 0 hp or less takes
                                // pose 13, turnMeter 999 and a re-sort, and phase 3 then waits.
                                if (Game.entries[playerIndex].hp > 0) {
                                    phase = 2;
                                } else {
                                    Game.entries[playerIndex].setAnim((byte) 13);
                                    Game.entries[playerIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                    phase = 3;
                                }
                            }
                            break;
                        case 2:
                            // Without RAGE the fighter is set acting and the sweep angles are
                            // reset; it then goes to state 29 when bound, or to state 2 otherwise.
                            if (Game.entries[playerIndex].statuses[Constants.STATUS_RAGE] == 0) {
                                Game.entries[playerIndex].setActing(true);
                                phase = 0;
                                ringAngle = 90;
                                ringTurnLeft = 360;
                                ringRadius = 0;
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_BIND] > 0) {
                                    setState((byte) 29);
                                } else {
                                    setState((byte) 2);
                                }
                            } else {
                                // With RAGE the turn ends at once. The fighter becomes lastActorIcon
                                // and its turnMeter grows by 100 minus speed (speed 30 adds 70)
                                // before turnOrder goes to moveMinToFront.
                                setState((byte) 1);
                                phase = 0;
                                lastActorIcon = Game.entries[playerIndex].iconId;
                                Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
                                moveMinToFront(turnOrder);
                                turnMarkFrame = 1;
                                cooldown = 12;
                                turnSlideOffset = 12;
                            }
                            break;
                        case 3:
                            // After a defeat the state waits for allDefeated to be false, then
                            // clears playerIndex and returns to state 1.
                            if (!allDefeated()) {
                                playerIndex = -1;
                                phase = 0;
                                setState((byte) 1);
                                Game.battleResult = 5;
                            }
                            break;
                    }
                    break;
                // State 16: the same tick on unit actingUnitIndex, using damage and
                // actionCountdown. hp above 10 loses a tenth (45 loses 4), hp 1 loses nothing, and
                // hp 2 to 10 loses 1, so this tick never takes a unit from positive hp to 0.
                case 16:
                    switch (phase) {
                        case 0:
                            units[actingUnitIndex].actionCountdown = 10;
                            if (units[actingUnitIndex].hp > 10) {
                                units[actingUnitIndex].damage = (short) (units[actingUnitIndex].hp / 10);
                            } else if (units[actingUnitIndex].hp == 1) {
                                units[actingUnitIndex].damage = 0;
                            } else {
                                units[actingUnitIndex].damage = 1;
                            }
                            phase = 1;
                            break;
                        case 1:
                            if (units[actingUnitIndex].actionCountdown == 0) {
                                units[actingUnitIndex].hp -= units[actingUnitIndex].damage;
                                units[actingUnitIndex].damage = 0;
                                if (units[actingUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    units[actingUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    units[actingUnitIndex].clearStatus(pendingStatus);
                                }
                                if (units[actingUnitIndex].hp > 0) {
                                    phase = 2;
                                } else {
                                    units[actingUnitIndex].setAnim((byte) 13);
                                    units[actingUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                    phase = 3;
                                }
                            }
                            break;
                        case 2:
                            // Without RAGE the unit goes on to its attack in state 3. With RAGE
                            // its turn ends with the same meter increase as in state 15.
                            if (units[actingUnitIndex].statuses[Constants.STATUS_RAGE] == 0) {
                                phase = 0;
                                setState((byte) 3);
                            } else {
                                lastActorIcon = units[actingUnitIndex].iconId;
                                // A unit's meter rises the same way as a player fighter's: by
                                // 100 minus its own speed.
                                units[actingUnitIndex].turnMeter += 100 - units[actingUnitIndex].getSpeed();
                                moveMinToFront(turnOrder);
                                turnMarkFrame = 1;
                                cooldown = 12;
                                turnSlideOffset = 12;
                                actingUnitIndex = -1;
                                setState((byte) 1);
                                phase = 0;
                            }
                            break;
                        case 3:
                            // Waits for the pose to end and for allDefeated to be false; cooldown
                            // is reset to 12 here as well.
                            if (units[actingUnitIndex].animDone && !allDefeated()) {
                                actingUnitIndex = -1;
                                phase = 0;
                                cooldown = 12;
                                setState((byte) 1);
                                Game.battleResult = 5;
                            }
                            break;
                    }
                    break;
                // State 21 closes the player fighter's turn: back to state 1, with turnMeter
                // raised by 100 minus speed, turnOrder passed to moveMinToFront, and the turn
                // timers set.
                case 21:
                    setState((byte) 1);
                    phase = 0;
                    lastActorIcon = Game.entries[playerIndex].iconId;
                    Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
                    moveMinToFront(turnOrder);
                    turnMarkFrame = 1;
                    cooldown = 12;
                    turnSlideOffset = 12;
                    break;
                // State 22: the player fighter jumps beside ally targetEntryIndex, hitW*3 right and
                // hitH*3 below it, strikes, and returns.
                case 22:
                    switch (phase) {
                        case 0:
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            lungeX = Game.entries[targetEntryIndex].x + Game.entries[targetEntryIndex].hitW * 3;
                            lungeY = Game.entries[targetEntryIndex].y + Game.entries[targetEntryIndex].hitH * 3;
                            phase = 1;
                            break;
                        case 1:
                            Game.entries[playerIndex].x = lungeX;
                            Game.entries[playerIndex].y = lungeY;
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
                                Game.entries[targetEntryIndex].setAnim((byte) 7);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                // With REFLECT the ally gets no timer. With none of REFLECT,
                                // SHIELD and PROTECT it gets a 10-frame hit timer; with SHIELD or
                                // PROTECT none. Every way the attacker returns to pose 4 and moves
                                // to phase 3.
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] != 0) {
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                    phase = 3;
                                } else if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_PROTECT] == 0) {
                                    Game.entries[targetEntryIndex].actionCountdown = 10;
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                    phase = 3;
                                } else {
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            Game.entries[playerIndex].x = startX;
                            Game.entries[playerIndex].y = startY;
                            // An eleven-frame pause at home; then HOLD is removed from the ally
                            // and applyReceivedDamage runs.
                            hitPause += 2;
                            if (hitPause > 20) {
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                }
                                applyReceivedDamage();
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Checks the ally for defeat, then clears playerIndex and hitPause
                            // before going to state 13.
                            if (Game.entries[targetEntryIndex].hp <= 0) {
                                Game.entries[targetEntryIndex].setAnim((byte) 13);
                                Game.entries[targetEntryIndex].turnMeter = 999;
                                sortByPriority(turnOrder);
                            }
                            playerIndex = -1;
                            hitPause = 0;
                            phase = 0;
                            setState((byte) 13);
                            break;
                    }
                    break;
                case 27:
                    setState((byte) 1);
                    phase = 0;
                    lastActorIcon = units[actingUnitIndex].iconId;
                    units[actingUnitIndex].turnMeter += 100 - units[actingUnitIndex].getSpeed();
                    moveMinToFront(turnOrder);
                    cooldown = 12;
                    turnMarkFrame = 1;
                    turnSlideOffset = 12;
                    break;
                // State 29 is handled entirely by playBoundTurn.
                case 29:
                    playBoundTurn();
                    break;
                // States 33 and 45: the player fighter casts on itself, then takes on one of two
                // conditions once the cast ends.
                case 33:
                case 45:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0: {
                            // The technique row comes from techniques[techniqueListRow][0], and levelRow =
                            // |column 1 − 1| picks the levelTable row: a column value of 3 gives
                            // row 2, and 0 gives row 1.
                            short techniqueRow = Game.entries[playerIndex].techniques[techniqueListRow][0];
                            int levelRow = Math.abs(GameData.skillTable[techniqueRow][1] - 1);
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
                                    pendingStatus = 0;
                                    Game.entries[playerIndex].applyStatus();
                                }
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_CHARM] > 0) {
                                    pendingStatus = Constants.STATUS_CHARM;
                                    Game.entries[playerIndex].applyStatus();
                                }
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_POWER] > 0) {
                                    pendingStatus = Constants.STATUS_POWER;
                                    Game.entries[playerIndex].applyStatus();
                                }
                            } else {
                                // State 45 sets FREEZE from levelTable[levelRow][turnsColumn], then
                                // calls applyStatus with pendingStatus set to FREEZE.
                                Game.entries[playerIndex].statuses[Constants.STATUS_FREEZE] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                pendingStatus = Constants.STATUS_FREEZE;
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
                                if (getTechniqueId() == 2040) {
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
                                if (getTechniqueId() == 2040) {
                                    Game.entries[playerIndex].actionsLocked = true;
                                    Game.entries[playerIndex].hp = (short) Game.entries[playerIndex].getMaxHp();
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
                                targetingAllies = false;
                                setState((byte) 1);
                            }
                            break;
                    }
                    break;
                // State 36: the player fighter jumps at unit targetUnitIndex in two half-distance
                // steps, strikes, and returns.
                case 36:
                    switch (phase) {
                        case 0:
                            cursorX = units[targetUnitIndex].x - 15;
                            cursorY = units[targetUnitIndex].y - 22;
                            startX = Game.entries[playerIndex].x;
                            startY = Game.entries[playerIndex].y;
                            if (targetUnitIndex != -1) {
                                lungeX = units[targetUnitIndex].x;
                                lungeY = units[targetUnitIndex].y;
                            }
                            Game.entries[playerIndex].setAnim((byte) 9);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 10);
                                // The first step covers half the distance; with home x 200 and
                                // unit x 80, the fighter lands at 140.
                                Game.entries[playerIndex].x -= (startX - lungeX) / 2;
                                Game.entries[playerIndex].y -= (startY - lungeY) / 2;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 11);
                                // The second step lands hitW*3 right of and hitH*3 below the unit,
                                // not on it.
                                Game.entries[playerIndex].x = lungeX + Game.entries[playerIndex].hitW * 3;
                                Game.entries[playerIndex].y = lungeY + Game.entries[playerIndex].hitH * 3;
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
                            strikeFrame++;
                            if (Game.entries[playerIndex].hitCount(0) > 0) {
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[targetUnitIndex].setAnim((byte) 7);
                            }
                            if (Game.entries[playerIndex].animDone) {
                                // Same hit rules as state 6: a unit with REFLECT hurts the
                                // attacker, and only a unit with none of PROTECT, SHIELD and
                                // REFLECT takes the hit.
                                if (units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] != 0) {
                                    Game.entries[playerIndex].actionCountdown = 10;
                                    Game.entries[playerIndex].applyPendingDamage();
                                }
                                if (units[targetUnitIndex].statuses[Constants.STATUS_PROTECT] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] == 0) {
                                    if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                        units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                        pendingStatus = Constants.STATUS_HOLD;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                    }
                                    // HOLD is cleared a second time without the > 0 test, so
                                    // clearStatus runs for HOLD on every unit that takes this hit,
                                    // before the countdown and startHit.
                                    pendingStatus = Constants.STATUS_HOLD;
                                    units[targetUnitIndex].clearStatus(pendingStatus);
                                    units[targetUnitIndex].actionCountdown = 10;
                                    units[targetUnitIndex].startHit();
                                }
                                // The first step home is (home − destination) / moveSteps using
                                // the stored moveSteps; the fighter is snapped home when pose 12
                                // ends.
                                Game.entries[playerIndex].x += (startX - lungeX) / moveSteps;
                                Game.entries[playerIndex].y += (startY - lungeY) / moveSteps;
                                Game.entries[playerIndex].setAnim((byte) 12);
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].x = startX;
                                Game.entries[playerIndex].y = startY;
                                Game.entries[playerIndex].setAnim((byte) 11);
                                strikeFrame = -1;
                                phase = 6;
                            }
                            break;
                        case 6:
                            // Pose 4 returns only after pose 11 ends, and the unit's defeat check
                            // waits for its countdown to reach 0.
                            if (Game.entries[playerIndex].getAnim() == 11 && Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                            }
                            if (units[targetUnitIndex].actionCountdown == 0) {
                                if (units[targetUnitIndex].hp <= 0) {
                                    units[targetUnitIndex].setAnim((byte) 13);
                                    units[targetUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                }
                                phase = 7;
                            }
                            break;
                        case 7:
                            // Ends when the unit's pose ends, clearing playerIndex.
                            if (units[targetUnitIndex].animDone) {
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
                            lungeX = units[targetUnitIndex].x;
                            lungeY = units[targetUnitIndex].y;
                            Game.entries[playerIndex].setAnim((byte) 9);
                            phase = 1;
                            break;
                        case 1:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 10);
                                Game.entries[playerIndex].x -= (startX - lungeX) / 2;
                                Game.entries[playerIndex].y -= (startY - lungeY) / 2;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 11);
                                Game.entries[playerIndex].x = lungeX + Game.entries[playerIndex].hitW * 3;
                                Game.entries[playerIndex].y = lungeY + Game.entries[playerIndex].hitH * 3;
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
                                units[targetUnitIndex].setAnim((byte) 7);
                                // The return also takes two half steps, and the fighter is snapped
                                // home when pose 12 ends.
                                Game.entries[playerIndex].x += (startX - lungeX) / 2;
                                Game.entries[playerIndex].y += (startY - lungeY) / 2;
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
                            if (units[targetUnitIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 38: a single-target spell on unit targetUnitIndex.
                case 38:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[targetUnitIndex].x - 5;
                            cursorY = units[targetUnitIndex].y - 10;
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
                            switch (getTechniqueId()) {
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
                            // Each hit frame on an in-battle unit without SHIELD removes HOLD,
                            // restarts the buff effect, sets a 10-frame countdown and plays pose
                            // 7; startHit waits for phase 3.
                            if (actionEffect.pollHits(0) > 0 && units[targetUnitIndex].alive && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    units[targetUnitIndex].clearStatus(pendingStatus);
                                }
                                buffEffect.setFrame((short) 0);
                                units[targetUnitIndex].actionCountdown = 10;
                                units[targetUnitIndex].setAnim((byte) 7);
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Once the countdown reaches 0 the hit lands and the unit's hp is
                            // checked.
                            if (units[targetUnitIndex].alive && units[targetUnitIndex].actionCountdown == 0) {
                                units[targetUnitIndex].startHit();
                                if (units[targetUnitIndex].hp <= 0) {
                                    units[targetUnitIndex].setAnim((byte) 13);
                                    units[targetUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Restores the sweep angles used by state 2 while waiting for the
                            // unit's pose to end.
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
                            if (units[targetUnitIndex].animDone) {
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
                            projectileX = Game.entries[playerIndex].x + 10;
                            projectileY = Game.entries[playerIndex].y - 10;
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
                            switch (getTechniqueId()) {
                                case 2010:
                                case 2011:
                                    actionEffect.setMode((byte) 10);
                                    actionEffect.setFrame((short) 0);
                                    break;
                            }
                            if (trailEffect.finished) {
                                // Commands 2010, 2011 and 2112 go through the projectile phases;
                                // any other command skips to phase 4 and hits at once.
                                if (getTechniqueId() == 2010 || getTechniqueId() == 2011 || getTechniqueId() == 2112) {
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
                                if (getTechniqueId() == 2112) {
                                    effectType = -1;
                                    phase = 4;
                                } else {
                                    effectType = 2;
                                    actionEffect.setFrame(Effect.ANIM_RISE);
                                    projectileX -= (projectileX - units[0].x) / 2;
                                    projectileY -= (projectileY - units[0].y) / 2;
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            // Phase 3 only switches the effect to its falling frames.
                            effectType = 3;
                            actionEffect.setFrame(Effect.ANIM_FALL);
                            phase = 4;
                            break;
                        case 4:
                            // Projectile commands hit every in-battle unit without SHIELD on the
                            // effect's hit frames. Other commands hit at once every in-battle unit
                            // with neither PROTECT nor SHIELD. Either way HOLD is removed first,
                            // and each struck unit gets its own hit effect, a 10-frame countdown,
                            // pose 7 and startHit.
                            if (getTechniqueId() == 2010 || getTechniqueId() == 2011 || getTechniqueId() == 2112) {
                                if (actionEffect.pollHits(0) > 0) {
                                    for (int i = 0; i < units.length; i++) {
                                        if (units[i].alive && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                            if (units[i].statuses[Constants.STATUS_HOLD] > 0) {
                                                units[i].statuses[Constants.STATUS_HOLD] = 0;
                                                pendingStatus = Constants.STATUS_HOLD;
                                                units[i].clearStatus(pendingStatus);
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
                                    if (units[i].alive && units[i].statuses[Constants.STATUS_PROTECT] == 0 && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_HOLD] > 0) {
                                            units[i].statuses[Constants.STATUS_HOLD] = 0;
                                            pendingStatus = Constants.STATUS_HOLD;
                                            units[i].clearStatus(pendingStatus);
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
                            // The scan leaves targetUnitIndex on the last in-battle unit. Phase 6
                            // follows once any in-battle unit's countdown is 0, and units at 0 hp
                            // or less are given pose 13 and re-sorted.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
                                    targetUnitIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(turnOrder);
                                        }
                                        phase = 6;
                                    }
                                }
                            }
                            break;
                        case 6:
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
                            // Ends when the last scanned unit's pose ends.
                            if (units[targetUnitIndex].animDone) {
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
                        trailEffect.onScreen = false;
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
                            switch (getTechniqueId()) {
                                case 2020:
                                case 2121:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame(Effect.ANIM_BURST);
                                    break;
                                case 2111:
                                case 2210:
                                    for (int i = 0; i < units.length; i++) {
                                        unitEffects[i].setMode((byte) 8);
                                        unitEffects[i].setFrame(Effect.ANIM_BURST);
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
                                        unitEffects[i].setFrame(Effect.ANIM_BURST_ALT);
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
                            short techniqueRow = Game.entries[playerIndex].techniques[techniqueListRow][0];
                            int levelRow = Math.abs(GameData.skillTable[techniqueRow][1] - 1);
                            switch (getTechniqueId()) {
                                case 2020:
                                    // 2020 removes ATK_DOWN (only from a fighter not marked dead),
                                    // then RAGE, BIND and HOLD, from fighter targetEntryIndex.
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_ATK_DOWN] != 0 && !Game.entries[targetEntryIndex].actionsLocked) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_ATK_DOWN] = 0;
                                        pendingStatus = Constants.STATUS_ATK_DOWN;
                                        Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                    }
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_RAGE] > 0) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_RAGE] = 0;
                                        pendingStatus = Constants.STATUS_RAGE;
                                        Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                        Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                    }
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_BIND] > 0) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_BIND] = 0;
                                        pendingStatus = Constants.STATUS_BIND;
                                        Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                    }
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] = 0;
                                        pendingStatus = Constants.STATUS_HOLD;
                                        Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                    }
                                    break;
                                case 2111:
                                    // 2111 gives HOLD for levelTable[levelRow][turnsColumn] turns to
                                    // units whose column 22 is negative; the rest only get a
                                    // 10-frame countdown.
                                    for (int i = 0; i < units.length; i++) {
                                        if (unitStats[units[i].getTypeId()][22] < 0) {
                                            units[i].statuses[Constants.STATUS_HOLD] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                            pendingStatus = Constants.STATUS_HOLD;
                                            units[i].applyStatus();
                                        } else {
                                            units[i].actionCountdown = 10;
                                        }
                                    }
                                    break;
                                case 2120:
                                    // 2120 cures POISON on fighter targetEntryIndex.
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_POISON] > 0) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_POISON] = 0;
                                        pendingStatus = Constants.STATUS_POISON;
                                        Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                    }
                                    // deselectAll also runs inside the phase, so it repeats each
                                    // frame until the effect ends.
                                    deselectAll();
                                    break;
                                case 2121:
                                    // 2121 shields fighter targetEntryIndex only while its hp is above
                                    // 0.
                                    if (Game.entries[targetEntryIndex].hp > 0) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                        pendingStatus = Constants.STATUS_SHIELD;
                                        Game.entries[targetEntryIndex].applyStatus();
                                        deselectAll();
                                    }
                                    break;
                                case 2202:
                                    // 2202 gives RAGE to unit targetUnitIndex when its column 22 is
                                    // negative, and otherwise only a countdown.
                                    if (unitStats[units[targetUnitIndex].getTypeId()][22] < 0) {
                                        units[targetUnitIndex].statuses[Constants.STATUS_RAGE] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                        pendingStatus = Constants.STATUS_RAGE;
                                        units[targetUnitIndex].applyStatus();
                                        deselectAll();
                                    } else {
                                        units[targetUnitIndex].actionCountdown = 10;
                                        deselectAll();
                                    }
                                    break;
                                case 2210:
                                    // 2210 strips SHIELD, PROTECT and BUFF from every unit.
                                    for (int i = 0; i < units.length; i++) {
                                        if (units[i].statuses[Constants.STATUS_SHIELD] > 0) {
                                            units[i].statuses[Constants.STATUS_SHIELD] = 0;
                                            pendingStatus = Constants.STATUS_SHIELD;
                                            units[i].clearStatus(pendingStatus);
                                        }
                                        if (units[i].statuses[Constants.STATUS_PROTECT] > 0) {
                                            units[i].statuses[Constants.STATUS_PROTECT] = 0;
                                            pendingStatus = Constants.STATUS_PROTECT;
                                            units[i].clearStatus(pendingStatus);
                                        }
                                        if (units[i].statuses[Constants.STATUS_BUFF] > 0) {
                                            units[i].statuses[Constants.STATUS_BUFF] = 0;
                                            pendingStatus = Constants.STATUS_BUFF;
                                            units[i].clearStatus(pendingStatus);
                                        }
                                    }
                                    break;
                                case 2211:
                                    for (int i = 0; i < units.length; i++) {
                                        if (unitStats[units[i].getTypeId()][22] < 0) {
                                            units[i].statuses[Constants.STATUS_ATK_DOWN] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                            pendingStatus = Constants.STATUS_ATK_DOWN;
                                            units[i].applyStatus();
                                        } else {
                                            units[i].actionCountdown = 10;
                                        }
                                    }
                                    break;
                            }
                            resetAllUnits();
                            // Single-effect commands end when actionEffect finishes; the three
                            // per-unit commands end when any unit's effect finishes.
                            if (getTechniqueId() != 2211 && getTechniqueId() != 2210 && getTechniqueId() != 2111) {
                                if (actionEffect.finished) {
                                    actionEffect.onScreen = false;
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
                                    actionEffect.onScreen = true;
                                    targetingAllies = false;
                                    setState((byte) 1);
                                }
                            }
                            break;
                    }
                    break;
                // State 41: the player fighter uses its own skill on fighter targetEntryIndex.
                case 41: {
                    // The spell comes from spells[spellListRow][0]. As in state 33, levelRow from
                    // spellData column 1 picks the levelTable row for the duration.
                    short spellRow = Game.entries[playerIndex].spells[spellListRow][0];
                    int levelRow = Math.abs(GameData.spellData[spellRow][1] - 1);
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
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
                            // spellLevelCode gives 3, 4 or 5, which picks both the effect here
                            // and the status applied in phase 3: status 0, CHARM or POWER.
                            switch (spellLevelCode()) {
                                case 3:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame(Effect.ANIM_BEAM);
                                    break;
                                case 4:
                                    actionEffect.setMode((byte) 6);
                                    actionEffect.setFrame((short) 0);
                                    break;
                                case 5:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame(Effect.ANIM_BURST);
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
                            // Each case gives fighter targetEntryIndex its status for
                            // levelTable[levelRow][turnsColumn] turns. Any other value of
                            // spellLevelCode leaves the phase unchanged.
                            switch (spellLevelCode()) {
                                case 3:
                                    Game.entries[targetEntryIndex].statuses[0] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                    pendingStatus = 0;
                                    Game.entries[targetEntryIndex].applyStatus();
                                    phase = 4;
                                    break;
                                case 4:
                                    Game.entries[targetEntryIndex].statuses[Constants.STATUS_CHARM] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                    pendingStatus = Constants.STATUS_CHARM;
                                    Game.entries[targetEntryIndex].applyStatus();
                                    phase = 4;
                                    break;
                                case 5:
                                    Game.entries[targetEntryIndex].statuses[Constants.STATUS_POWER] = GameData.levelTable[levelRow][GameData.turnsColumn];
                                    pendingStatus = Constants.STATUS_POWER;
                                    Game.entries[targetEntryIndex].applyStatus();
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
                                    targetingAllies = false;
                                    phase = 0;
                                    setState((byte) 1);
                                }
                                break;
                            }
                            effectType = -1;
                            resetAllUnits();
                            deselectAll();
                            targetingAllies = false;
                            phase = 0;
                            setState((byte) 1);
                            break;
                    }
                    break;
                }
                // State 42: a heal on fighter targetEntryIndex.
                case 42:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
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
                                Game.entries[targetEntryIndex].actionCountdown = 10;
                                computeEnemyDamage();
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[targetEntryIndex].actionCountdown == 0) {
                                Game.entries[targetEntryIndex].heal();
                                phase = 4;
                            }
                            break;
                        case 4:
                            // A target above 20% leaves the low-health pose: hp 25 of 100 gives 25
                            // and returns to pose 4, while hp 20 keeps its current pose.
                            if (Game.entries[targetEntryIndex].hp * 100 / Game.entries[targetEntryIndex].getMaxHp() > 20) {
                                Game.entries[targetEntryIndex].setAnim((byte) 4);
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
                                    targetingAllies = false;
                                    setState((byte) 1);
                                }
                                break;
                            }
                            effectType = -1;
                            phase = 0;
                            resetAllUnits();
                            deselectAll();
                            targetingAllies = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 43: the same heal on every fighter in Game.entries, each driven by the
                // unitEffects entry at its own index.
                case 43:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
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
                                        Game.entries[i].actionCountdown = 10;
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
                                if (Game.entries[i].hp > 0 && Game.entries[i].actionCountdown == 0) {
                                    Game.entries[i].heal();
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            // Poses are restored for every fighter above 20% of max hp, then the
                            // closing wait returns to state 1.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (Game.entries[i].hp * 100 / Game.entries[i].getMaxHp() > 20) {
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
                                    targetingAllies = false;
                                    setState((byte) 1);
                                }
                                break;
                            }
                            effectType = -1;
                            phase = 0;
                            deselectAll();
                            resetAllUnits();
                            targetingAllies = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 44: a hit on unit targetUnitIndex that ends with a boost for the caster.
                case 44:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[targetUnitIndex].x - 5;
                            cursorY = units[targetUnitIndex].y - 10;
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
                            // Each hit frame on an in-battle unit without SHIELD removes HOLD,
                            // restarts the buff effect, sets a 10-frame countdown and plays pose
                            // 7.
                            if (actionEffect.pollHits(0) > 0 && units[targetUnitIndex].alive && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    units[targetUnitIndex].clearStatus(pendingStatus);
                                }
                                buffEffect.setMode((byte) 0);
                                buffEffect.setFrame((short) 0);
                                units[targetUnitIndex].actionCountdown = 10;
                                units[targetUnitIndex].setAnim((byte) 7);
                            }
                            if (actionEffect.finished) {
                                // A burst effect follows the first effect before the hit is
                                // resolved.
                                actionEffect.setMode((byte) 8);
                                actionEffect.setFrame(Effect.ANIM_BURST);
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
                            if (units[targetUnitIndex].alive && units[targetUnitIndex].actionCountdown == 0) {
                                units[targetUnitIndex].startHit();
                                if (units[targetUnitIndex].hp <= 0) {
                                    units[targetUnitIndex].setAnim((byte) 13);
                                    units[targetUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (units[targetUnitIndex].animDone) {
                                // Once the unit's pose ends, the caster gets a 10-frame timer, and
                                // restoreMp runs when that timer expires.
                                Game.entries[playerIndex].actionCountdown = 10;
                                phase = 6;
                            }
                            break;
                        case 6:
                            if (Game.entries[playerIndex].actionCountdown == 0) {
                                Game.entries[playerIndex].restoreMp();
                                phase = 7;
                            }
                            break;
                        case 7:
                            // Resets the sweep angles. Attack casts such as this one end in state
                            // 13, while the support casts of states 40 to 43 return to state 1.
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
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
                        spellEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            spellX = (short) (Game.entries[playerIndex].x - 5);
                            spellY = (short) (Game.entries[playerIndex].y - 60);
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
                            // After the cast pose, the state holds until spellHintPending is false and
                            // applyCommandResult takes over.
                            if (!spellHintPending) {
                                applyCommandResult();
                            }
                            break;
                    }
                    break;
                // State 47: an item on fighter targetEntryIndex, chosen by selectedItemId and applied
                // after a burst effect.
                case 47:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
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
                                actionEffect.setFrame(Effect.ANIM_BURST);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                effectType = -1;
                                // 6212, 6213, 6214 and 6219 cure ATK_DOWN, RAGE, HOLD and POISON;
                                // the other codes apply statuses.
                                switch (selectedItemId) {
                                    case 6212:
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_ATK_DOWN] > 0) {
                                            Game.entries[targetEntryIndex].statuses[Constants.STATUS_ATK_DOWN] = 0;
                                            pendingStatus = Constants.STATUS_ATK_DOWN;
                                            Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                        }
                                        deselectAll();
                                        break;
                                    case 6213:
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_RAGE] > 0) {
                                            Game.entries[targetEntryIndex].statuses[Constants.STATUS_RAGE] = 0;
                                            pendingStatus = Constants.STATUS_RAGE;
                                            Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                        }
                                        deselectAll();
                                        break;
                                    case 6214:
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                            Game.entries[targetEntryIndex].statuses[Constants.STATUS_HOLD] = 0;
                                            pendingStatus = Constants.STATUS_HOLD;
                                            Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                        }
                                        deselectAll();
                                        break;
                                    case 6215:
                                    case 6216:
                                        // 6215 and 6216 set REFLECT to 5.
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] = 5;
                                        pendingStatus = Constants.STATUS_REFLECT;
                                        Game.entries[targetEntryIndex].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6217:
                                        // 6217, 6218, 6220 and 6221 take their value from
                                        // getSkillValue, narrowed to short.
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_PROTECT] = (short) getSkillValue();
                                        pendingStatus = Constants.STATUS_PROTECT;
                                        Game.entries[targetEntryIndex].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6218:
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] = (short) getSkillValue();
                                        pendingStatus = Constants.STATUS_BUFF;
                                        Game.entries[targetEntryIndex].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6219:
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_POISON] > 0) {
                                            Game.entries[targetEntryIndex].statuses[Constants.STATUS_POISON] = 0;
                                            pendingStatus = Constants.STATUS_POISON;
                                            Game.entries[targetEntryIndex].clearStatus(pendingStatus);
                                        }
                                        deselectAll();
                                        break;
                                    case 6220:
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_SPEED_UP] = (short) getSkillValue();
                                        pendingStatus = Constants.STATUS_SPEED_UP;
                                        Game.entries[targetEntryIndex].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6221:
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_DEF_UP] = (short) getSkillValue();
                                        pendingStatus = Constants.STATUS_DEF_UP;
                                        Game.entries[targetEntryIndex].applyStatus();
                                        deselectAll();
                                        break;
                                    case 6222:
                                        // 6222 grants HP_UP and MP_UP of 5; 6223 adds SPEED_UP and
                                        // DEF_UP as well. The > 0 checks always pass right after
                                        // these assignments.
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_HP_UP] = 5;
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_MP_UP] = 5;
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_HP_UP] > 0) {
                                            pendingStatus = Constants.STATUS_HP_UP;
                                            Game.entries[targetEntryIndex].applyStatus();
                                        }
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_MP_UP] > 0) {
                                            pendingStatus = Constants.STATUS_MP_UP;
                                            Game.entries[targetEntryIndex].applyStatus();
                                        }
                                        deselectAll();
                                        break;
                                    case 6223:
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_HP_UP] = 5;
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_MP_UP] = 5;
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_SPEED_UP] = 5;
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_DEF_UP] = 5;
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_HP_UP] > 0) {
                                            pendingStatus = Constants.STATUS_HP_UP;
                                            Game.entries[targetEntryIndex].applyStatus();
                                        }
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_MP_UP] > 0) {
                                            pendingStatus = Constants.STATUS_MP_UP;
                                            Game.entries[targetEntryIndex].applyStatus();
                                        }
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_SPEED_UP] > 0) {
                                            pendingStatus = Constants.STATUS_SPEED_UP;
                                            Game.entries[targetEntryIndex].applyStatus();
                                        }
                                        if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_DEF_UP] > 0) {
                                            pendingStatus = Constants.STATUS_DEF_UP;
                                            Game.entries[targetEntryIndex].applyStatus();
                                        }
                                        deselectAll();
                                        break;
                                    case 6224:
                                        // 6224 shields only a fighter whose hp is above 0.
                                        if (Game.entries[targetEntryIndex].hp > 0) {
                                            Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_SHIELD;
                                            Game.entries[targetEntryIndex].applyStatus();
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
                            targetingAllies = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 48: an item on unit targetUnitIndex, chosen by selectedItemId and applied after
                // a burst effect.
                case 48:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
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
                                actionEffect.setFrame(Effect.ANIM_BURST);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                effectType = -1;
                                switch (selectedItemId) {
                                    case 6006:
                                        // 6006 applies GUARD when status 0 and SHIELD are both
                                        // absent, and otherwise clears status 0.
                                        if (units[targetUnitIndex].statuses[0] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_GUARD] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_GUARD;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].statuses[0] = 0;
                                            pendingStatus = 0;
                                            units[targetUnitIndex].clearStatus(pendingStatus);
                                        }
                                        break;
                                    case 6007:
                                        // 6007 applies ARMOR unless CHARM, FURY or SHIELD is
                                        // present; in that case FURY and CHARM are cleared
                                        // instead.
                                        if (units[targetUnitIndex].statuses[Constants.STATUS_CHARM] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_FURY] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_ARMOR] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_ARMOR;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].statuses[Constants.STATUS_FURY] = 0;
                                            units[targetUnitIndex].statuses[Constants.STATUS_CHARM] = 0;
                                            pendingStatus = Constants.STATUS_CHARM;
                                            units[targetUnitIndex].clearStatus(pendingStatus);
                                        }
                                        break;
                                    case 6008:
                                        // 6008 applies MAGIC_DEF unless POWER, MAGIC_UP or SHIELD
                                        // is present; in that case MAGIC_UP and POWER are cleared.
                                        if (units[targetUnitIndex].statuses[Constants.STATUS_POWER] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_MAGIC_UP] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_MAGIC_DEF] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_MAGIC_DEF;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].statuses[Constants.STATUS_MAGIC_UP] = 0;
                                            units[targetUnitIndex].statuses[Constants.STATUS_POWER] = 0;
                                            pendingStatus = Constants.STATUS_POWER;
                                            units[targetUnitIndex].clearStatus(pendingStatus);
                                        }
                                        break;
                                    case 6009:
                                        // 6009 applies LUCK_DOWN unless LUCK_UP or SHIELD is present; in
                                        // that case LUCK_UP is cleared.
                                        if (units[targetUnitIndex].statuses[Constants.STATUS_LUCK_UP] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_LUCK_DOWN] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_LUCK_DOWN;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].statuses[Constants.STATUS_LUCK_UP] = 0;
                                            pendingStatus = Constants.STATUS_LUCK_UP;
                                            units[targetUnitIndex].clearStatus(pendingStatus);
                                        }
                                        break;
                                    case 6010:
                                        // 6010 to 6012 apply ATK_DOWN, RAGE or HOLD only to units
                                        // whose column 22 is negative; other units just get a
                                        // 10-frame countdown.
                                        if (unitStats[units[targetUnitIndex].getTypeId()][22] < 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_ATK_DOWN] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_ATK_DOWN;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].actionCountdown = 10;
                                        }
                                        break;
                                    case 6011:
                                        if (unitStats[units[targetUnitIndex].getTypeId()][22] < 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_RAGE] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_RAGE;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].actionCountdown = 10;
                                        }
                                        break;
                                    case 6012:
                                        if (unitStats[units[targetUnitIndex].getTypeId()][22] < 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = (short) getSkillValue();
                                            pendingStatus = Constants.STATUS_HOLD;
                                            units[targetUnitIndex].applyStatus();
                                        } else {
                                            units[targetUnitIndex].actionCountdown = 10;
                                        }
                                        break;
                                    case 6013:
                                        // 6013 to 6016 clear SHIELD, REFLECT, PROTECT or BUFF.
                                        units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] = 0;
                                        pendingStatus = Constants.STATUS_SHIELD;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                        break;
                                    case 6014:
                                        units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] = 0;
                                        pendingStatus = Constants.STATUS_REFLECT;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                        break;
                                    case 6015:
                                        units[targetUnitIndex].statuses[Constants.STATUS_PROTECT] = 0;
                                        pendingStatus = Constants.STATUS_PROTECT;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                        break;
                                    case 6016:
                                        units[targetUnitIndex].statuses[Constants.STATUS_BUFF] = 0;
                                        pendingStatus = Constants.STATUS_BUFF;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                        break;
                                }
                                // A unit with negative column 22 returns to state 1 at once;
                                // others wait in phase 3 for their countdown.
                                if (unitStats[units[targetUnitIndex].getTypeId()][22] < 0) {
                                    deselectAll();
                                    resetAllUnits();
                                    phase = 0;
                                    targetingAllies = false;
                                    setState((byte) 1);
                                } else {
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            if (units[targetUnitIndex].actionCountdown == 0) {
                                deselectAll();
                                resetAllUnits();
                                phase = 0;
                                targetingAllies = false;
                                setState((byte) 1);
                            }
                            break;
                    }
                    break;
                // State 49: up to five projectiles fly at unit targetUnitIndex one after another, each
                // landing its own hit.
                case 49:
                    if (timingEffect.finished) {
                        timingEffect.onScreen = false;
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
                            // areaCharged is set once areaIndex is 4 or after 11 frames; phase 2
                            // begins on frame 13 in either case.
                            stepCounter++;
                            if (areaIndex == 4 || stepCounter > 10) {
                                areaCharged = true;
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
                                areaPositions[areaStep][0] -= (areaPositions[areaStep][0] - units[targetUnitIndex].x + 15) / 2;
                                areaPositions[areaStep][1] -= (areaPositions[areaStep][1] - units[targetUnitIndex].y + 15) / 2;
                                if (areaPositions[areaStep][0] < units[targetUnitIndex].x) {
                                    areaPositions[areaStep][0] = units[targetUnitIndex].x;
                                }
                                if (areaPositions[areaStep][1] < units[targetUnitIndex].y) {
                                    areaPositions[areaStep][1] = units[targetUnitIndex].y;
                                }
                                cursorX = units[targetUnitIndex].x - 5;
                                cursorY = units[targetUnitIndex].y - 10;
                                // On arrival, a unit free of BUFF and SHIELD loses HOLD, applyHeroSpecialDamage
                                // runs, the projectile's onScreen is cleared, and the unit plays
                                // pose 7 with a countdown and startHit. A unit with BUFF but no
                                // SHIELD still gets the countdown.
                                if (areaPositions[areaStep][0] <= units[targetUnitIndex].x) {
                                    if (units[targetUnitIndex].statuses[Constants.STATUS_BUFF] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                            pendingStatus = Constants.STATUS_HOLD;
                                            units[targetUnitIndex].clearStatus(pendingStatus);
                                        }
                                        applyHeroSpecialDamage();
                                        units[targetUnitIndex].setAnim((byte) 7);
                                        areaEffects[areaStep].onScreen = false;
                                        units[targetUnitIndex].actionCountdown = 10;
                                        buffEffect.setMode((byte) 0);
                                        buffEffect.setFrame((short) 0);
                                        units[targetUnitIndex].startHit();
                                    }
                                    if (units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                        units[targetUnitIndex].actionCountdown = 10;
                                    }
                                }
                                // The next projectile starts when this one arrives or after its
                                // fourth frame, whichever comes first (post-increment: 0, 1 and 2
                                // fail, 3 passes).
                                if (areaCounter++ > 2 || areaPositions[areaStep][0] <= units[targetUnitIndex].x) {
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
                            // levelTable row poisonRow when WEAKEN, SHIELD and BUFF are absent and
                            // column 22 is negative, and a unit at 0 hp or less is marked
                            // defeated. Phase 4 follows after the first slot either way.
                            for (int i = 0; i < units[targetUnitIndex].hitSlots.length; i++) {
                                if (units[targetUnitIndex].hitSlots[i] == 0) {
                                    if (getSpellId() == 3102) {
                                        if (units[targetUnitIndex].statuses[Constants.STATUS_WEAKEN] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_BUFF] == 0
                                                && unitStats[units[targetUnitIndex].getTypeId()][22] < 0) {
                                            units[targetUnitIndex].statuses[Constants.STATUS_POISON] = GameData.levelTable[GameData.poisonRow][GameData.turnsColumn];
                                            pendingStatus = Constants.STATUS_POISON;
                                            units[targetUnitIndex].applyStatus();
                                        }
                                        if (units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                            units[targetUnitIndex].actionCountdown = 10;
                                        }
                                    }
                                    if (units[targetUnitIndex].hp <= 0) {
                                        units[targetUnitIndex].setAnim((byte) 13);
                                        units[targetUnitIndex].hp = 0;
                                        units[targetUnitIndex].turnMeter = 999;
                                        sortByPriority(turnOrder);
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
                            if (units[targetUnitIndex].animDone) {
                                units[targetUnitIndex].shakeTimer = 0;
                                for (int i = 0; i < areaEffects.length; i++) {
                                    areaEffects[i].onScreen = true;
                                }
                                targetUnitIndex = -1;
                                stepCounter = 0;
                                phase = 0;
                                effectType = -1;
                                areaIndex = 0;
                                comboUnbroken = true;
                                spellEffect.onScreen = true;
                                areaCharged = false;
                                timingEffect.onScreen = true;
                                timingEffect.finished = false;
                                confirmFlag = false;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 50: a charged strike on unit targetUnitIndex that waits for the timing effect
                // to finish before bursting.
                case 50:
                    if (timingEffect.finished) {
                        timingEffect.onScreen = false;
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
                                strikeEffect.setFrame(Effect.ANIM_CHARGE);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (strikeEffect.finished) {
                                strikeEffect.onScreen = false;
                                effectType = 2;
                                // Effect.pressTier picks one of three burst frames; any other
                                // value leaves the effect as it was, and phase 4 still follows.
                                switch (Effect.pressTier()) {
                                    case 0:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame((short) 0);
                                        break;
                                    case 1:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame(Effect.ANIM_BURST_ALT);
                                        break;
                                    case 2:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame(Effect.ANIM_BURST_WIDE);
                                        break;
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Hit frames on an in-battle unit set a 10-frame countdown unless it
                            // has SHIELD. Only a unit free of both SHIELD and BUFF also loses
                            // HOLD, restarts the buff effect and plays pose 7.
                            if (strikeEffect.pollHits(0) > 0 && units[targetUnitIndex].alive) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                        units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                        pendingStatus = Constants.STATUS_HOLD;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                    }
                                    buffEffect.setMode((byte) 0);
                                    buffEffect.setFrame((short) 0);
                                    units[targetUnitIndex].actionCountdown = 10;
                                    units[targetUnitIndex].setAnim((byte) 7);
                                }
                                if (units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    units[targetUnitIndex].actionCountdown = 10;
                                }
                            }
                            if (strikeEffect.finished) {
                                effectType = -1;
                                strikeEffect.onScreen = false;
                                phase = 5;
                            }
                            break;
                        case 5:
                            // startHit waits for the countdown and is skipped for SHIELD or BUFF;
                            // hp is checked in either case.
                            if (units[targetUnitIndex].alive && units[targetUnitIndex].actionCountdown == 0) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && units[targetUnitIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    units[targetUnitIndex].startHit();
                                }
                                if (units[targetUnitIndex].hp <= 0) {
                                    units[targetUnitIndex].setAnim((byte) 13);
                                    units[targetUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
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
                            if (units[targetUnitIndex].animDone) {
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
                        timingEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            effectType = 0;
                            for (int i = 0; i < units.length; i++) {
                                // Every unit's effect starts together in mode 1.
                                unitEffects[i].setMode((byte) 1);
                                unitEffects[i].setFrame((short) 0);
                            }
                            damageTier = 0;
                            // computeAllyDamage runs here at the start and again on every hit
                            // frame of phase 3.
                            computeAllyDamage();
                            phase = 1;
                            break;
                        case 1:
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
                                    // Hit frames strike each in-battle unit that lacks SHIELD and
                                    // BUFF, and a finished unit effect is held on its last frame.
                                    if (units[i].statuses[Constants.STATUS_SHIELD] == 0 && units[i].statuses[Constants.STATUS_BUFF] == 0 && unitEffects[i].pollHits(0) > 0) {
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
                            // && binds tighter than ||, so the wait ends when comboStage is 5 with
                            // fewer than 30 frames counted, or after 31 frames. With comboStage 5
                            // at exactly frame 30 neither condition holds, so it waits one more
                            // frame.
                            if (comboStage == 5 && stepCounter < 30 || stepCounter > 30) {
                                comboTimingOpen = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            damageTier = 5;
                            // The window works as in state 10: comboWindowFrame runs from 10 to 16,
                            // presses at 10 to 12 miss and presses at 13 to 16 hit, and every unit
                            // effect is held on its last frame.
                            comboWindowFrame++;
                            for (int i = 0; i < units.length; i++) {
                                unitEffects[i].frameIndex = (short) (unitEffects[i].data.frameSets[unitEffects[i].sequence].length - 1);
                            }
                            if (comboWindowFrame >= 10 && comboWindowFrame <= 16) {
                                countdown--;
                                // The inner loop only repeats the press test once per unit, and
                                // countdown drops once per frame outside it.
                                for (int i = 0; i < units.length; i++) {
                                    Game.entries[playerIndex].setAnim((byte) 6);
                                    if (countdown < 3) {
                                        if (Game.firePressed()) {
                                            confirmFlag = true;
                                            Constants.skillTimed = true;
                                            timingEffect.setMode((byte) 5);
                                            timingEffect.setFrame((short) 0);
                                            countdown = 0;
                                            comboWindowFrame = 0;
                                            // The reset loop reuses i and leaves it at
                                            // units.length, so the outer loop ends right after a
                                            // press and the press is acted on only once.
                                            for (i = 0; i < units.length; i++) {
                                                unitEffects[i].setMode((byte) 1);
                                                unitEffects[i].setFrame(Effect.ANIM_HIT);
                                            }
                                            phase = 3;
                                        }
                                    } else if (countdown > 2 && Game.firePressed()) {
                                        comboUnbroken = false;
                                        confirmFlag = false;
                                        Constants.skillTimed = false;
                                        countdown = 0;
                                        comboWindowFrame = 0;
                                        for (i = 0; i < units.length; i++) {
                                            unitEffects[i].setMode((byte) 1);
                                            unitEffects[i].setFrame(Effect.ANIM_MISS);
                                        }
                                        phase = 3;
                                    }
                                }
                                break;
                            } else {
                                // No press by comboWindowFrame 17 plays the miss ending on every unit.
                                if (comboWindowFrame > 16) {
                                    comboUnbroken = false;
                                    Constants.skillTimed = false;
                                    confirmFlag = false;
                                    countdown = 0;
                                    comboWindowFrame = 0;
                                    for (int i = 0; i < units.length; i++) {
                                        unitEffects[i].setMode((byte) 1);
                                        unitEffects[i].setFrame(Effect.ANIM_MISS);
                                    }
                                    phase = 3;
                                }
                            }
                            break;
                        case 3:
                            // Any unit whose effect finishes moves the state on; targetUnitIndex ends
                            // on the last in-battle unit.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
                                    targetUnitIndex = (short) i;
                                    if (unitEffects[i].pollHits(0) > 0 && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            units[i].setAnim((byte) 7);
                                            hitEffects[i].setMode((byte) 0);
                                            hitEffects[i].setFrame((short) 0);
                                            computeAllyDamage();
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
                                    unitEffects[i].onScreen = false;
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            Game.entries[playerIndex].setAnim((byte) 4);
                            // The scan marks every defeated unit that has an empty hit slot and
                            // leaves targetUnitIndex on the last in-battle unit.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
                                    targetUnitIndex = (short) i;
                                    for (int j = 0; j < units[i].hitSlots.length; j++) {
                                        if (units[i].hitSlots[j] == 0) {
                                            if (units[i].hp <= 0) {
                                                units[i].setAnim((byte) 13);
                                                units[i].turnMeter = 999;
                                                sortByPriority(turnOrder);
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
                            if (units[targetUnitIndex].animDone) {
                                units[targetUnitIndex].shakeTimer = 0;
                                targetUnitIndex = -1;
                                stepCounter = 0;
                                comboStage = 1;
                                phase = 0;
                                effectType = -1;
                                comboUnbroken = true;
                                spellEffect.onScreen = true;
                                for (int i = 0; i < units.length; i++) {
                                    units[i].shakeTimer = 0;
                                    unitEffects[i].sequence = 0;
                                    unitEffects[i].onScreen = true;
                                }
                                timingEffect.onScreen = true;
                                timingEffect.finished = false;
                                Constants.skillTimed = false;
                                countdown = 6;
                                confirmFlag = false;
                                comboWindowFrame = -1;
                                comboTimingOpen = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 52: enemy unit actingUnitIndex slashes fighter targetEntryIndex. A column-22 value
                // of 0 adds the opening trail and the cast pose.
                case 52:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[actingUnitIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                if (trailEffect.finished) {
                                    effectType = 1;
                                    attackEffect.setMode((byte) 1);
                                    attackEffect.setFrame(Effect.ANIM_SLASH);
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                attackEffect.setMode((byte) 1);
                                attackEffect.setFrame(Effect.ANIM_SLASH);
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                units[actingUnitIndex].setAnim((byte) 4);
                            }
                            // Each hit frame on a fighter without BUFF or SHIELD plays pose 7 and
                            // adds 1 to damageTier.
                            if (attackEffect.pollHits(0) > 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                Game.entries[targetEntryIndex].setAnim((byte) 7);
                                damageTier++;
                            }
                            // When the slash ends, the miss frames play before damage is settled.
                            if (attackEffect.finished) {
                                attackEffect.setFrame(Effect.ANIM_MISS);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (attackEffect.finished) {
                                // Unless the fighter has SHIELD, rollEnemyDamage runs and a
                                // 10-frame hit timer starts.
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    rollEnemyDamage();
                                    Game.entries[targetEntryIndex].actionCountdown = 10;
                                }
                                effectType = -1;
                                attackEffect.onScreen = false;
                                // A hit frame still pending raises damageTier to 5 and replays
                                // pose 7.
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0 && attackEffect.pollHits(0) > 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    Game.entries[targetEntryIndex].setAnim((byte) 7);
                                    damageTier = 5;
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Damage is applied once the fighter's pose and timer are done, and
                            // skipped for SHIELD or BUFF.
                            if (Game.entries[targetEntryIndex].animDone && Game.entries[targetEntryIndex].actionCountdown == 0) {
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] == 0) {
                                    Game.entries[targetEntryIndex].applyPendingDamage();
                                }
                                if (Game.entries[targetEntryIndex].hp <= 0) {
                                    Game.entries[targetEntryIndex].setAnim((byte) 13);
                                    Game.entries[targetEntryIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                    phase = 5;
                                } else {
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // A negative column 22 ends the state at once; any other value first
                            // slides the caster back with advanceTick(125, 8).
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] < 0) {
                                damageTier = 0;
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                slideStep = 0;
                                damageTier = 0;
                                phase = 0;
                                actingUnitIndex = -1;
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
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[actingUnitIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            // Fighters already in pose 13 get the effect mode but not the slash
                            // frames.
                            for (int i = 0; i < Game.entries.length; i++) {
                                unitEffects[i].setMode((byte) 1);
                                if (Game.entries[i].getAnim() != 13) {
                                    unitEffects[i].setFrame(Effect.ANIM_SLASH);
                                }
                            }
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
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
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                units[actingUnitIndex].setAnim((byte) 4);
                            }
                            for (int i = 0; i < Game.entries.length; i++) {
                                // Every hit frame on a fighter without BUFF or SHIELD calls
                                // computeEnemyGroupDamage again and bumps that fighter's hitMarks.
                                if (unitEffects[i].pollHits(0) > 0 && Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    Game.entries[i].setAnim((byte) 7);
                                    computeEnemyGroupDamage();
                                    hitMarks[i]++;
                                }
                                if (unitEffects[i].finished) {
                                    if (Game.entries[i].getAnim() != 13) {
                                        unitEffects[i].setFrame(Effect.ANIM_MISS);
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
                                    if (unitEffects[i].pollHits(0) > 0 && Game.entries[i].statuses[Constants.STATUS_BUFF] == 0) {
                                        Game.entries[i].setAnim((byte) 7);
                                        hitMarks[i] = 5;
                                    }
                                    Game.entries[i].actionCountdown = 10;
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
                                    unitEffects[i].onScreen = false;
                                    if (Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        Game.entries[i].applyPendingDamage();
                                    }
                                    if (Game.entries[i].hp <= 0) {
                                        Game.entries[i].setAnim((byte) 13);
                                        Game.entries[i].turnMeter = 999;
                                        sortByPriority(turnOrder);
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
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] < 0) {
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                slideStep = 0;
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 54: a status cast that changes unit actingUnitIndex itself.
                case 54:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[actingUnitIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            // The effect restarts every frame of phase 1 until the phase moves on.
                            actionEffect.setMode((byte) 6);
                            actionEffect.setFrame((short) 0);
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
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
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                units[actingUnitIndex].setAnim((byte) 4);
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Only skill 3221 changes a status: CHARM of 5 when ARMOR is absent,
                            // otherwise ARMOR is set to 0. Both paths call applyStatus.
                            switch (skillId) {
                                case 3221:
                                    if (units[actingUnitIndex].statuses[Constants.STATUS_ARMOR] == 0) {
                                        units[actingUnitIndex].statuses[Constants.STATUS_CHARM] = 5;
                                        pendingStatus = Constants.STATUS_CHARM;
                                        units[actingUnitIndex].applyStatus();
                                    } else {
                                        units[actingUnitIndex].statuses[Constants.STATUS_ARMOR] = 0;
                                        pendingStatus = Constants.STATUS_ARMOR;
                                        units[actingUnitIndex].applyStatus();
                                    }
                                    break;
                            }
                            // Leaves the state the same way as the other enemy skills.
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] < 0) {
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                slideStep = 0;
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 55: an enemy skill on fighter targetEntryIndex whose effect depends on skillId.
                case 55:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                effectType = 0;
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                units[actingUnitIndex].setAnim((byte) 6);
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
                                    actionEffect.setFrame(Effect.ANIM_BEAM_ALT);
                                    break;
                            }
                            // applyEnemyFlatDamage runs once, on the frame phase 2 begins.
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                if (units[actingUnitIndex].animDone) {
                                    units[actingUnitIndex].setAnim((byte) 4);
                                    effectType = 1;
                                    applyEnemyFlatDamage();
                                    phase = 2;
                                }
                            } else {
                                effectType = 1;
                                applyEnemyFlatDamage();
                                phase = 2;
                            }
                            break;
                        case 2:
                            // A hit frame on a fighter without BUFF or SHIELD plays pose 7 and
                            // starts a 10-frame timer; a fighter with BUFF gets the same on every
                            // frame of this phase.
                            if (actionEffect.pollHits(0) > 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                Game.entries[targetEntryIndex].setAnim((byte) 7);
                                Game.entries[targetEntryIndex].actionCountdown = 10;
                            } else {
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] != 0) {
                                    Game.entries[targetEntryIndex].setAnim((byte) 7);
                                    Game.entries[targetEntryIndex].actionCountdown = 10;
                                }
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (Game.entries[targetEntryIndex].animDone) {
                                // Damage is applied once the fighter's pose ends, and skipped for
                                // BUFF or SHIELD.
                                if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    Game.entries[targetEntryIndex].applyPendingDamage();
                                }
                                // Skill 3102 also poisons, with the duration at levelTable row
                                // poisonRow, when WEAKEN, SHIELD and BUFF are absent and damage is
                                // still pending.
                                if (skillId == 3102) {
                                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_WEAKEN] == 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SHIELD] == 0
                                            && Game.entries[targetEntryIndex].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[targetEntryIndex].receivedDamage != 0) {
                                        Game.entries[targetEntryIndex].statuses[Constants.STATUS_POISON] = GameData.levelTable[GameData.poisonRow][GameData.turnsColumn];
                                        pendingStatus = Constants.STATUS_POISON;
                                        Game.entries[targetEntryIndex].applyStatus();
                                    }
                                }
                                if (Game.entries[targetEntryIndex].hp <= 0) {
                                    Game.entries[targetEntryIndex].setAnim((byte) 13);
                                    Game.entries[targetEntryIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                    phase = 4;
                                } else {
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] < 0) {
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                slideStep = 0;
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 56: the charged strike of state 50 against every unit, ending with a
                // splash effect on each one.
                case 56:
                    if (timingEffect.finished) {
                        timingEffect.onScreen = false;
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
                                strikeEffect.setFrame(Effect.ANIM_CHARGE);
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (strikeEffect.finished) {
                                effectType = 2;
                                strikeEffect.onScreen = false;
                                // Two storm frames are possible here; other random values leave
                                // the strike effect unchanged.
                                switch (Effect.pressTier()) {
                                    case 0:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame(Effect.ANIM_STORM);
                                        break;
                                    case 1:
                                        strikeEffect.setMode((byte) 8);
                                        strikeEffect.setFrame(Effect.ANIM_STORM_ALT);
                                        break;
                                }
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Hit frames give every in-battle unit without SHIELD a 10-frame
                            // countdown. Those also free of BUFF become targetUnitIndex, lose HOLD,
                            // start their hit effect and play pose 7.
                            if (strikeEffect.pollHits(0) > 0) {
                                for (short i = 0; i < units.length; i++) {
                                    if (units[i].alive && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            targetUnitIndex = i;
                                            if (units[i].statuses[Constants.STATUS_HOLD] > 0) {
                                                units[i].statuses[Constants.STATUS_HOLD] = 0;
                                                pendingStatus = Constants.STATUS_HOLD;
                                                units[i].clearStatus(pendingStatus);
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
                                    hitEffects[i].setFrame(Effect.ANIM_SPLASH);
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Each unit whose splash has finished is resolved once its countdown
                            // is 0: startHit unless it has SHIELD or BUFF, then the defeat check.
                            for (int i = 0; i < units.length; i++) {
                                if (hitEffects[i].finished) {
                                    if (units[i].alive) {
                                        targetUnitIndex = (short) i;
                                        if (units[i].actionCountdown == 0) {
                                            if (units[i].statuses[Constants.STATUS_SHIELD] == 0 && units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                                units[i].startHit();
                                            }
                                            if (units[i].hp <= 0) {
                                                units[i].setAnim((byte) 13);
                                                units[i].turnMeter = 999;
                                                sortByPriority(turnOrder);
                                            }
                                        }
                                    }
                                    effectType = -1;
                                    hitEffects[i].onScreen = false;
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
                            // Ends when the last unit recorded in targetUnitIndex finishes its pose.
                            if (units[targetUnitIndex].animDone) {
                                targetUnitIndex = -1;
                                timingEffect.finished = false;
                                confirmFlag = false;
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 57: a group spell from unit actingUnitIndex on every fighter in Game.entries.
                case 57:
                    switch (phase) {
                        case 0:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                trailEffect.setMode((byte) 11);
                                trailEffect.setFrame((short) 0);
                                effectType = 0;
                                units[actingUnitIndex].setAnim((byte) 6);
                            }
                            phase = 1;
                            break;
                        case 1:
                            // skillId picks the storm frames (3010, 3011) or the ray frames (3110,
                            // 3111); the effect restarts every frame of phase 1.
                            switch (skillId) {
                                case 3010:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame(Effect.ANIM_STORM);
                                    break;
                                case 3011:
                                    actionEffect.setMode((byte) 8);
                                    actionEffect.setFrame(Effect.ANIM_STORM_ALT);
                                    break;
                                case 3110:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame(Effect.ANIM_RAY);
                                    break;
                                case 3111:
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame(Effect.ANIM_RAY_ALT);
                                    break;
                            }
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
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
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] == 0) {
                                units[actingUnitIndex].setAnim((byte) 4);
                            }
                            // Every fighter without SHIELD gets a 10-frame timer, plus pose 7 on a
                            // hit frame if it also lacks BUFF and is alive.
                            for (int i = 0; i < Game.entries.length; i++) {
                                if (Game.entries[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (actionEffect.pollHits(0) > 0 && Game.entries[i].statuses[Constants.STATUS_BUFF] == 0 && Game.entries[i].hp > 0) {
                                        Game.entries[i].setAnim((byte) 7);
                                    }
                                    Game.entries[i].actionCountdown = 10;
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
                                        sortByPriority(turnOrder);
                                    }
                                    phase = 4;
                                }
                            }
                            break;
                        case 4:
                            if (unitStats[units[actingUnitIndex].getTypeId()][22] < 0) {
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            } else if (advanceTick(125, 8)) {
                                slideStep = 0;
                                phase = 0;
                                actingUnitIndex = -1;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 59: a falling attack on every unit, with the projectile starting at the
                // caster.
                case 59:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            for (int i = 0; i < units.length; i++) {
                                cursorX = units[i].x - 5;
                                cursorY = units[i].y - 10;
                            }
                            projectileX = Game.entries[playerIndex].x;
                            projectileY = Game.entries[playerIndex].y;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Only command 2112 sets an effect here.
                            switch (getTechniqueId()) {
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
                                actionEffect.setFrame(Effect.ANIM_GATHER);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                actionEffect.setFrame(Effect.ANIM_LAUNCH);
                                effectType = 3;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // The projectile moves 40 px up and left per frame until it is within
                            // half the screen height plus 30. With screenHeight 240 and start y
                            // 300 that takes 4 frames: 260, 220, 180, then 140 ≤ 150.
                            projectileX -= 40;
                            projectileY -= 40;
                            if (projectileY <= (Game.screenHeight >> 1) + 30) {
                                effectType = 4;
                                // Each unit's fall effect starts at its impact frames; phase 5 is
                                // set inside the loop.
                                for (int i = 0; i < units.length; i++) {
                                    fallEffects[i].setMode((byte) 13);
                                    fallEffects[i].setFrame(Effect.ANIM_IMPACT);
                                    phase = 5;
                                }
                            }
                            break;
                        case 5:
                            // Each unit is hit on its own fall effect's hit frames, and the state
                            // moves on when any fall effect finishes.
                            for (int i = 0; i < units.length; i++) {
                                if (fallEffects[i].pollHits(0) > 0 && units[i].alive && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (units[i].statuses[Constants.STATUS_HOLD] > 0) {
                                        units[i].statuses[Constants.STATUS_HOLD] = 0;
                                        pendingStatus = Constants.STATUS_HOLD;
                                        units[i].clearStatus(pendingStatus);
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
                            // The scan leaves targetUnitIndex on the last in-battle unit and moves on
                            // when any of them has a finished countdown.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
                                    targetUnitIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(turnOrder);
                                        }
                                        phase = 7;
                                    }
                                }
                            }
                            break;
                        case 7:
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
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
                        timingEffect.onScreen = false;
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
                                areaCharged = true;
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
                                    actionEffect.setFrame(Effect.ANIM_RAY);
                                } else {
                                    actionEffect.setMode((byte) 16);
                                    actionEffect.setFrame(Effect.ANIM_RAY_ALT);
                                }
                                // computeAllyGroupDamage runs once, as the ray begins.
                                computeAllyGroupDamage();
                                effectType = 1;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Hit frames give every in-battle unit without SHIELD a 10-frame
                            // countdown. Those also without BUFF lose HOLD, start their hit effect
                            // and play pose 7.
                            if (actionEffect.pollHits(0) > 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].alive && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            if (units[i].statuses[Constants.STATUS_HOLD] > 0) {
                                                units[i].statuses[Constants.STATUS_HOLD] = 0;
                                                pendingStatus = Constants.STATUS_HOLD;
                                                units[i].clearStatus(pendingStatus);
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
                                if (units[i].alive) {
                                    targetUnitIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].statuses[Constants.STATUS_SHIELD] == 0 && units[i].statuses[Constants.STATUS_BUFF] == 0) {
                                            units[i].startHit();
                                        }
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(turnOrder);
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
                            if (units[targetUnitIndex].animDone) {
                                for (int i = 0; i < areaEffects.length; i++) {
                                    areaEffects[i].onScreen = true;
                                }
                                targetUnitIndex = -1;
                                stepCounter = 0;
                                areaStep = 0;
                                phase = 0;
                                effectType = -1;
                                areaIndex = 0;
                                areaCharged = false;
                                comboUnbroken = true;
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
                            // Sets battleResult to 99 and fledBattle to 1, clears allPlayersDown, calls
                            // resetMenu and goes to state 0.
                            Game.battleResult = 99;
                            allPlayersDown = false;
                            fledBattle = 1;
                            resetMenu();
                            phase = 0;
                            setState((byte) 0);
                            break;
                    }
                    break;
                // State 62: an item that restores fighter targetEntryIndex, chosen by selectedItemId.
                case 62:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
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
                            if (getSpellId() != 3220 && getSpellId() != 3230) {
                                actionEffect.setMode((byte) 8);
                                actionEffect.setFrame(Effect.ANIM_BURST);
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
                                Game.entries[targetEntryIndex].actionCountdown = 10;
                                effectType = -1;
                                phase = 3;
                            }
                            break;
                        case 3: {
                            // Effects apply once the timer ends: 6201 to 6203 heal, 6204 to 6206
                            // restoreMp, and 6207 and 6208 do both, each only on a living fighter.
                            if (Game.entries[targetEntryIndex].actionCountdown == 0) {
                                switch (selectedItemId) {
                                    case 6201:
                                    case 6202:
                                    case 6203:
                                        if (Game.entries[targetEntryIndex].hp > 0) {
                                            Game.entries[targetEntryIndex].heal();
                                        }
                                        break;
                                    case 6204:
                                    case 6205:
                                    case 6206:
                                        if (Game.entries[targetEntryIndex].hp > 0) {
                                            Game.entries[targetEntryIndex].restoreMp();
                                        }
                                        break;
                                    case 6207:
                                    case 6208:
                                        if (Game.entries[targetEntryIndex].hp > 0) {
                                            Game.entries[targetEntryIndex].restoreMp();
                                            Game.entries[targetEntryIndex].heal();
                                        }
                                        break;
                                    // 6209 and 6210 heal without an hp check, then set turnMeter
                                    // to 100 minus speed (speed 35 gives 65) and call
                                    // resortTurnQueue; 6211 boosts as well.
                                    case 6209:
                                    case 6210:
                                        Game.entries[targetEntryIndex].setAnim((byte) 4);
                                        Game.entries[targetEntryIndex].heal();
                                        Game.entries[targetEntryIndex].turnMeter = (short) (100 - Game.entries[targetEntryIndex].getSpeed());
                                        Game.entries[targetEntryIndex].resortTurnQueue();
                                        break;
                                    case 6211:
                                        Game.entries[targetEntryIndex].setAnim((byte) 4);
                                        Game.entries[targetEntryIndex].restoreMp();
                                        Game.entries[targetEntryIndex].heal();
                                        Game.entries[targetEntryIndex].turnMeter = (short) (100 - Game.entries[targetEntryIndex].getSpeed());
                                        Game.entries[targetEntryIndex].resortTurnQueue();
                                        break;
                                }
                                phase = 4;
                            }
                            break;
                        }
                        case 4:
                            // Fighters above 20% leave the low-health pose before control returns
                            // to state 1.
                            if (Game.entries[targetEntryIndex].hp * 100 / Game.entries[targetEntryIndex].getMaxHp() > 20) {
                                Game.entries[targetEntryIndex].setAnim((byte) 4);
                            }
                            phase = 0;
                            resetAllUnits();
                            deselectAll();
                            targetingAllies = false;
                            setState((byte) 1);
                            break;
                    }
                    break;
                // State 63: a thrown projectile at unit targetUnitIndex, starting 20 px up and left of
                // the caster.
                case 63:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[targetUnitIndex].x - 5;
                            cursorY = units[targetUnitIndex].y - 10;
                            projectileX = Game.entries[playerIndex].x - 20;
                            projectileY = Game.entries[playerIndex].y - 20;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // Codes 6001 to 6005 pick effect mode 17.
                            switch (selectedItemId) {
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
                                actionEffect.setFrame(Effect.ANIM_FLIGHT);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            // Each frame halves the gap to 10 px left of and above the unit, and
                            // impact comes once y is within 12 px below the unit. Worked y: 200
                            // with the unit at 80 goes 135, 103, 87, landing on the third frame
                            // (87 ≤ 92).
                            projectileX -= (projectileX - units[targetUnitIndex].x + 10) / 2;
                            projectileY -= (projectileY - units[targetUnitIndex].y + 10) / 2;
                            if (projectileY <= units[targetUnitIndex].y + 12) {
                                effectType = 3;
                                actionEffect.setFrame(Effect.ANIM_STRIKE);
                                phase = 4;
                            }
                            break;
                        case 4:
                            // The first hit frame on an in-battle, unshielded unit removes HOLD,
                            // restarts the buff effect, sets a countdown, runs applyItemDamage,
                            // plays pose 7 and calls startHit. Phase 5 follows on that frame even
                            // if the unit was skipped.
                            if (actionEffect.pollHits(0) > 0) {
                                if (units[targetUnitIndex].alive && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                    if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                        units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                        pendingStatus = Constants.STATUS_HOLD;
                                        units[targetUnitIndex].clearStatus(pendingStatus);
                                    }
                                    buffEffect.setMode((byte) 0);
                                    buffEffect.setFrame((short) 0);
                                    units[targetUnitIndex].actionCountdown = 10;
                                    applyItemDamage();
                                    units[targetUnitIndex].setAnim((byte) 7);
                                    units[targetUnitIndex].startHit();
                                }
                                phase = 5;
                            }
                            break;
                        case 5:
                            if (actionEffect.finished) {
                                effectType = -1;
                            }
                            // The defeat check waits for the countdown.
                            if (units[targetUnitIndex].alive && units[targetUnitIndex].actionCountdown == 0) {
                                if (units[targetUnitIndex].hp <= 0) {
                                    units[targetUnitIndex].setAnim((byte) 13);
                                    units[targetUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                }
                                phase = 6;
                            }
                            break;
                        case 6:
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
                            if (units[targetUnitIndex].animDone) {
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
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            cursorX = units[targetUnitIndex].x - 5;
                            cursorY = units[targetUnitIndex].y - 10;
                            projectileX = Game.entries[playerIndex].x;
                            projectileY = Game.entries[playerIndex].y;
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
                                actionEffect.setFrame(Effect.ANIM_GATHER);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                actionEffect.setFrame(Effect.ANIM_LAUNCH);
                                effectType = 3;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // Same halving approach and landing test as in state 63.
                            projectileX -= (projectileX - units[targetUnitIndex].x + 10) / 2;
                            projectileY -= (projectileY - units[targetUnitIndex].y + 10) / 2;
                            if (projectileY <= units[targetUnitIndex].y + 12) {
                                effectType = 4;
                                actionEffect.setFrame(Effect.ANIM_IMPACT);
                                phase = 5;
                            }
                            break;
                        case 5:
                            // Each hit frame on an in-battle unit without SHIELD removes HOLD,
                            // restarts the buff effect, sets a countdown, plays pose 7 and calls
                            // startHit.
                            if (actionEffect.pollHits(0) > 0 && units[targetUnitIndex].alive && units[targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0) {
                                if (units[targetUnitIndex].statuses[Constants.STATUS_HOLD] > 0) {
                                    units[targetUnitIndex].statuses[Constants.STATUS_HOLD] = 0;
                                    pendingStatus = Constants.STATUS_HOLD;
                                    units[targetUnitIndex].clearStatus(pendingStatus);
                                }
                                buffEffect.setFrame((short) 0);
                                units[targetUnitIndex].actionCountdown = 10;
                                units[targetUnitIndex].setAnim((byte) 7);
                                units[targetUnitIndex].startHit();
                            }
                            if (actionEffect.finished) {
                                effectType = -1;
                                phase = 6;
                            }
                            break;
                        case 6:
                            if (units[targetUnitIndex].alive && units[targetUnitIndex].actionCountdown == 0) {
                                if (units[targetUnitIndex].hp <= 0) {
                                    units[targetUnitIndex].setAnim((byte) 13);
                                    units[targetUnitIndex].turnMeter = 999;
                                    sortByPriority(turnOrder);
                                }
                                phase = 7;
                            }
                            break;
                        case 7:
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
                            if (units[targetUnitIndex].animDone) {
                                phase = 0;
                                setState((byte) 13);
                            }
                            break;
                    }
                    break;
                // State 65: a summon aimed at units[0] that strikes every unit.
                case 65:
                    if (trailEffect.finished) {
                        trailEffect.onScreen = false;
                    }
                    switch (phase) {
                        case 0:
                            // The marker ends over the last unit; the projectile starts 30 px left
                            // of and 10 px above the caster.
                            for (int i = 0; i < units.length; i++) {
                                cursorX = units[i].x - 5;
                                cursorY = units[i].y - 10;
                            }
                            projectileX = Game.entries[playerIndex].x - 30;
                            projectileY = Game.entries[playerIndex].y - 10;
                            effectType = 0;
                            trailEffect.setMode((byte) 11);
                            trailEffect.setFrame((short) 0);
                            Game.entries[playerIndex].setAnim((byte) 6);
                            phase = 1;
                            break;
                        case 1:
                            // The summon frames restart every frame until the caster's pose ends.
                            actionEffect.setMode((byte) 17);
                            actionEffect.setFrame(Effect.ANIM_SUMMON);
                            if (Game.entries[playerIndex].animDone) {
                                Game.entries[playerIndex].setAnim((byte) 4);
                                effectType = 1;
                                phase = 2;
                            }
                            break;
                        case 2:
                            if (actionEffect.finished) {
                                actionEffect.setFrame(Effect.ANIM_SUMMON_GATHER);
                                effectType = 2;
                                phase = 3;
                            }
                            break;
                        case 3:
                            if (actionEffect.finished) {
                                actionEffect.setFrame(Effect.ANIM_SUMMON_LAUNCH);
                                effectType = 3;
                                phase = 4;
                            }
                            break;
                        case 4:
                            // x halves toward 30 px left of units[0] and y toward 10 px above it;
                            // landing comes within 12 px below it, as in state 63.
                            projectileX -= (projectileX - (units[0].x - 30)) / 2;
                            projectileY -= (projectileY - units[0].y + 10) / 2;
                            if (projectileY <= units[0].y + 12) {
                                effectType = 4;
                                actionEffect.setFrame(Effect.ANIM_SUMMON_IMPACT);
                                phase = 5;
                            }
                            break;
                        case 5:
                            // On a hit frame every in-battle unit without SHIELD is struck. phase
                            // 6 is set inside the loop, so it follows even if no unit qualifies.
                            if (actionEffect.pollHits(0) > 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].alive && units[i].statuses[Constants.STATUS_SHIELD] == 0) {
                                        if (units[i].statuses[Constants.STATUS_HOLD] > 0) {
                                            units[i].statuses[Constants.STATUS_HOLD] = 0;
                                            pendingStatus = Constants.STATUS_HOLD;
                                            units[i].clearStatus(pendingStatus);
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
                            // The scan leaves targetUnitIndex on the last in-battle unit and moves on
                            // when any of them has a finished countdown.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
                                    targetUnitIndex = (short) i;
                                    if (units[i].actionCountdown == 0) {
                                        if (units[i].hp <= 0) {
                                            units[i].setAnim((byte) 13);
                                            units[i].turnMeter = 999;
                                            sortByPriority(turnOrder);
                                        }
                                        phase = 7;
                                    }
                                }
                            }
                            break;
                        case 7:
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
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
                // iconId 0 and mode 15 otherwise.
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
                                if (Game.entries[playerIndex].iconId == 0) {
                                    actionEffect.setMode((byte) 14);
                                    actionEffect.setFrame(Effect.ANIM_RISE);
                                } else {
                                    actionEffect.setMode((byte) 15);
                                    actionEffect.setFrame(Effect.ANIM_RISE);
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
                                // iconId 0 is refilled to getMaxHp() and put back in pose 4.
                                if (Game.entries[playerIndex].iconId == 0) {
                                    Game.entries[playerIndex].hp = (short) Game.entries[playerIndex].getMaxHp();
                                    Game.entries[playerIndex].setAnim((byte) 4);
                                }
                                phase = 0;
                                // Then the fighter goes to state 29 when bound; otherwise it is
                                // set acting and, with the sweep angles reset, goes to state 2.
                                if (Game.entries[playerIndex].statuses[Constants.STATUS_BIND] > 0) {
                                    setState((byte) 29);
                                } else {
                                    Game.entries[playerIndex].setActing(true);
                                    ringAngle = 90;
                                    ringTurnLeft = 360;
                                    ringRadius = 0;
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
                            // Units get a 10-frame countdown and a damage equal to their
                            // maxDamage.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].animDone) {
                                    units[i].setAnim((byte) 4);
                                }
                                units[i].actionCountdown = 10;
                                units[i].damage = (short) units[i].maxDamage();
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
                            // re-sort; targetUnitIndex ends on the last unit.
                            for (int i = 0; i < units.length; i++) {
                                targetUnitIndex = (short) i;
                                units[i].setAnim((byte) 13);
                                units[i].turnMeter = 999;
                                sortByPriority(turnOrder);
                            }
                            phase = 6;
                            break;
                        case 6:
                            ringAngle = 90;
                            ringTurnLeft = 360;
                            ringRadius = 0;
                            // Returns to state 13 as soon as any unit is still marked alive.
                            for (int i = 0; i < units.length; i++) {
                                if (units[i].alive) {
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
// Ordering of the combat queue and the
// turn-processing logic that picks the next combatant and chooses the action to perform.


    /**
     * Moves the head to the last index whose entry ranks before the head (lower priority, or equal
     * priority and lower id), shifting the entries in between one place toward the front. Example:
     * priorities [5,3,7,2] give movedHeadSlot = 3 and become [3,7,2,5]. If nothing ranks before the
     * head, the list is left as is. An empty list throws on list[0].
     */
    private static void moveMinToFront(Constants[] list) {
        Constants head = list[0];
        short firstPriority = list[0].turnMeter;
        movedHeadSlot = 0;
        for (short k = 0; k < list.length; k++) {
            if (firstPriority > list[k].turnMeter) {
                movedHeadSlot = k;
            }
            if (firstPriority == list[k].turnMeter && list[0].id > list[k].id) {
                movedHeadSlot = k;
            }
        }
        // Shift the entries before the found slot one place forward and put the old head there
        for (short k = 0; k < movedHeadSlot; k++) {
            list[k] = list[k + 1];
            if (k == movedHeadSlot - 1) {
                list[movedHeadSlot] = head;
                return;
            }
        }
    }

    /**
     * Reverses moveMinToFront for the same movedHeadSlot: [3,7,2,5] with movedHeadSlot = 3 becomes
     * [5,3,7,2] again. With movedHeadSlot at 0 the loop does not run and nothing moves.
     */
    private static void moveFrontToMin(Constants[] list) {
        Constants head = list[movedHeadSlot];
        // Move the entry at movedHeadSlot back to the front of the list
        for (int pos = movedHeadSlot; pos > 0; pos--) {
            list[pos] = list[pos - 1];
            if (pos == 1) {
                list[0] = head;
                return;
            }
        }
    }

    /**
     * Exchange sort in place into ascending priority, with ties ordered by ascending id; e.g.
     * (priority,id) pairs (2,4),(1,9),(2,1) become (1,9),(2,1),(2,4). After a swap the two
     * priorities differ, so the tie check that follows cannot swap them back.
     */
    public static void sortByPriority(Constants[] list) {
        for (int i = 0; i < list.length; i++) {
            for (int j = i + 1; j < list.length; j++) {
                if (list[j].turnMeter < list[i].turnMeter) {
                    Constants tmp = list[j];
                    list[j] = list[i];
                    list[i] = tmp;
                }
                if (list[j].turnMeter == list[i].turnMeter && list[j].id < list[i].id) {
                    Constants tmp = list[j];
                    list[j] = list[i];
                    list[i] = tmp;
                }
            }
        }
    }

    private void processTurn() {
        if (cooldown > 0) {
            cooldown -= 2;
            return;
        }
        // If every entry has pose 13, currentIndex keeps its value from the previous call.
        for (short k = 0; k < turnOrder.length; k++) {
            if (turnOrder[k].getAnim() != 13) {
                currentIndex = k;
                break;
            }
        }
        // Slots below 3 belong to the player's party, the rest to the enemies
        if (turnOrder[currentIndex].iconId < 3) {
            // The last matching id wins; with no match playerIndex keeps its earlier value, and
            // the initial -1 would throw on the lookup below.
            for (short k = 0; k < Game.entries.length; k++) {
                if (turnOrder[currentIndex].id == Game.entries[k].id) {
                    playerIndex = k;
                }
            }
            // Confused or berserk members skip every other check below, including poison, bind,
            // sleep and stun.
            if (Game.entries[playerIndex].statuses[Constants.STATUS_CONFUSE] == 1 || Game.entries[playerIndex].statuses[Constants.STATUS_BERSERK] == 1) {
                turnOrder[currentIndex].beginTurn();
                setState((byte) 66);
                return;
            }
        }
        turnOrder[currentIndex].beginTurn();
        if (turnOrder[currentIndex].iconId < 3) {
            for (short k = 0; k < Game.entries.length; k++) {
                if (turnOrder[currentIndex].id == Game.entries[k].id) {
                    playerIndex = k;
                }
            }
            // Checks run in order, so poison without seal outranks bind, and bind outranks
            // sleep and stun, which both lead to state 21.
            if (Game.entries[playerIndex].statuses[Constants.STATUS_SEAL] == 0 && Game.entries[playerIndex].statuses[Constants.STATUS_POISON] > 0) {
                setState((byte) 15);
                return;
            }
            if (Game.entries[playerIndex].statuses[Constants.STATUS_BIND] > 0) {
                setState((byte) 29);
                return;
            }
            if (Game.entries[playerIndex].statuses[Constants.STATUS_SLEEP] > 0) {
                setState((byte) 21);
                return;
            }
            if (Game.entries[playerIndex].statuses[Constants.STATUS_STUN] > 0) {
                setState((byte) 21);
                return;
            }
            Game.entries[playerIndex].setActing(true);
            // The angle values are reset only when a party member gets a normal turn.
            ringAngle = 90;
            ringTurnLeft = 360;
            ringRadius = 0;
            setState((byte) 2);
            return;
        } else {
            for (short k = 0; k < units.length; k++) {
                if (turnOrder[currentIndex].id == units[k].id) {
                    actingUnitIndex = k;
                }
            }
            // Enemies follow the same order as party members, minus the bind check.
            if (units[actingUnitIndex].statuses[Constants.STATUS_SEAL] == 0 && units[actingUnitIndex].statuses[Constants.STATUS_POISON] > 0) {
                setState((byte) 16);
                return;
            }
            if (units[actingUnitIndex].statuses[Constants.STATUS_SLEEP] > 0) {
                setState((byte) 27);
                return;
            }
            if (units[actingUnitIndex].statuses[Constants.STATUS_STUN] > 0) {
                setState((byte) 27);
                return;
            }
            units[actingUnitIndex].setActing(true);
            setState((byte) 3);
        }
    }

/*
 * Turns each tick's pending key actions into moves of a turn-based battle state machine whose
 * current state is held in currentState. The states cover the six-entry command ring, the target
 * cursors, the skill, technique and item lists, one-time hint popups, and timed or repeated-press
 * minigames. Most state lives in static fields shared with Game: Game.entries, Game.order,
 * Game.allyCursor and the key queue. Confirming a command charges the player's turnMeter and
 * calls moveMinToFront, and backing out of a target cursor zeroes the gauge and calls
 * moveFrontToMin. Nearly every branch ends with Game.clearKeys so that one press is handled once.
 */

/*
 * Most battle data is static, so every instance shares the units, cursors, timers and hint flags.
 * Only some cursors, such as targetUnitIndex, targetEntryIndex and the list scroll counters, belong to each
 * instance.
 */
    private short selectedItem = 0;
    private boolean targetMode = true;
    /**
     * The GameData singleton. Item handling reads item rows from it with indexOf and itemTable, and
     * takes items away with removeItem.
     *
     * Fetched once when the BattleScreen is built, so it refers to whatever GameData.getInstance
     * returned at that moment.
     *
     * Cached GameData singleton, used for item name and item stat lookups.
     */
    private GameData skillData = GameData.getInstance();

    private void handleInput() {
        try {
            // Checked before the state switch, so action 17 works in every state. It sets
            // menuCursor to 0, stops music, sets Game.paused and ends the tick with the keys
            // cleared.
            if (Game.keyPressed(17)) {
                Game.instance.menuCursor = 0;
                MusicPlayer.stop();
                Game.paused = true;
                Game.clearKeys();
                return;
            }
            switch (currentState) {
                // States 1, 3, 15 and 16 throw away all pending keys, so presses made during them
                // never reach a later state.
                case 1:
                    Game.clearKeys();
                    return;
                case 2: {
                    // Không cho bấm phím trong khi đang xoay menu
                    if (ringTurnLeft != 0) {
                        Game.clearKeys();
                        return;
                    }
                    // Actions 10 or 4 turn the ring one way and actions 12 or 6 turn it the other,
                    // wrapping between 0 and 5. Setting ringTurnLeft to ±60 locks input again until
                    // the rotation has settled back to 0.
                    if (Game.keyPressed(10) || Game.keyPressed(4)) {
                        ringTurnLeft = 60;
                        ringIndex--;
                        if (ringIndex < 0) {
                            ringIndex = 5;
                        }
                        // For example, an offset of 40 becomes 35, while an offset of 30 becomes
                        // 25, which is 26 or less, so it snaps to 0.
                        scrollOffset -= 5;
                        if (scrollOffset <= 26) {
                            scrollOffset = 0;
                        }
                    }
                    if (Game.keyPressed(12) || Game.keyPressed(6)) {
                        ringTurnLeft = -60;
                        ringIndex++;
                        if (ringIndex > 5) {
                            ringIndex = 0;
                        }
                        scrollOffset -= 5;
                        if (scrollOffset <= 26) {
                            scrollOffset = 0;
                        }
                    }
                    // Runs the ring entry under ringIndex. Each entry first checks the player's
                    // status counts or disabled flag, and a blocked entry does nothing and leaves
                    // the ring open.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        scrollOffset = 0;
                        switch (ringIndex) {
                            // Attack. It is refused while the player has a sleep count. It charges
                            // the gauge at once and then opens the target cursor, so a cancel in
                            // state 4 has to undo the charge.
                            case 0: {
                                modeFlag = 0;
                                if (Game.entries[playerIndex].statuses[Fighter.STATUS_SLEEP] == 0) {
                                    lastActorIcon = Game.entries[playerIndex].iconId;
                                    // The gauge cost is 100 minus speed. A player with speed 30
                                    // adds 70, so faster fighters pay less for a turn.
                                    Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
                                    moveMinToFront(BattleScreen.turnOrder);
                                    turnSlideOffset = 12;
                                    cooldown = 12;
                                    turnMarkFrame = 1;
                                    setState((byte) 4);
                                    // The loop keeps overwriting targetUnitIndex, so the cursor starts
                                    // on the alive unit with the highest index.
                                    for (short i = 0; i < units.length; ++i) {
                                        if (units[i].alive) {
                                            targetUnitIndex = i;
                                        }
                                    }
                                    selectCombatant(targetUnitIndex, 1);
                                    selectedIcon = units[targetUnitIndex].iconId;
                                }
                                break;
                            }
                            // Opens the skill list, but only if the player is not dead, has no
                            // silence count and is not disabled.
                            case 1: {
                                modeFlag = 1;
                                if (Game.entries[playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[playerIndex].statuses[Constants.silence] == 0 && !Game.entries[playerIndex].actionsLocked) {
                                    setState((byte) 30);
                                }
                                break;
                            }
                            // Opens the technique list if the player is not dead and not disabled.
                            // Silence does not block it.
                            case 2: {
                                modeFlag = 1;
                                if (Game.entries[playerIndex].statuses[Constants.statusLock] == 0 && !Game.entries[playerIndex].actionsLocked) {
                                    setState((byte) 31);
                                    break;
                                }
                                break;
                            }
                            // Opens state 61 only when Game.encounterKind is not negative.
                            case 3: {
                                if (Game.encounterKind >= 0) {
                                    setState((byte) 61);
                                    break;
                                }
                                break;
                            }
                            // Ends the turn with no action. It marks the player ready, clears
                            // every unit through resetAllUnits and goes to state 14.
                            case 4: {
                                modeFlag = 0;
                                Game.entries[playerIndex].defending = true;
                                phase = 0;
                                resetAllUnits();
                                setState((byte) 14);
                                break;
                            }
                            // Opens the item list if the player is not dead, not asleep and not
                            // disabled. buildItemRows runs before state 32 so the rows are
                            // rebuilt first.
                            case 5: {
                                if (Game.entries[playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[playerIndex].statuses[Fighter.STATUS_SLEEP] == 0 && !Game.entries[playerIndex].actionsLocked) {
                                    buildItemRows();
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
                    if (Game.keyPressed(10) || Game.keyPressed(4)) {
                        // Inside a do-while, continue jumps to the loop condition. Each pass moves
                        // the index up one, wraps to 0 past the end, and stops on the first alive
                        // unit. From index 2 of 4 with unit 3 dead, it lands on 0.
                        do {
                            if (++targetUnitIndex < units.length) continue;
                            targetUnitIndex = 0;
                        } while (!units[targetUnitIndex].alive);
                        selectedIcon = units[targetUnitIndex].iconId;
                        selectCombatant(targetUnitIndex, 1);
                    }
                    if (Game.keyPressed(12) || Game.keyPressed(6)) {
                        do {
                            if (--targetUnitIndex >= 0) continue;
                            targetUnitIndex = (short) (units.length - 1);
                        } while (!units[targetUnitIndex].alive);
                        selectedIcon = units[targetUnitIndex].iconId;
                        selectCombatant(targetUnitIndex, 1);
                    }
                    // Confirms the attack. Units and selections are cleared, resetState is called
                    // on the player and state 6 follows. The gauge was already charged on the
                    // ring.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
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
                    if (Game.keyPressed(18)) {
                        units[targetUnitIndex].setSelected(false);
                        lastActorIcon = -1;
                        Game.entries[playerIndex].turnMeter = 0;
                        moveFrontToMin(BattleScreen.turnOrder);
                        cooldown = 0;
                        turnMarkFrame = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // The skill target cursor. When targetingAllies is false it walks alive units. When true
                // it walks Game.order through Game.allyCursor in the opposite direction for the
                // same keys, wrapping at both ends.
                case 5: {
                    if (Game.keyPressed(10) || Game.keyPressed(4)) {
                        if (!targetingAllies) {
                            do {
                                if (++targetUnitIndex < units.length) continue;
                                targetUnitIndex = 0;
                            } while (!units[targetUnitIndex].alive);
                            selectCombatant(targetUnitIndex, 1);
                            selectedIcon = units[targetUnitIndex].iconId;
                        } else {
                            --Game.allyCursor;
                            if (Game.allyCursor < 0) {
                                Game.allyCursor = (byte) (Game.order.length - 1);
                            }
                            targetEntryIndex = Game.order[Game.allyCursor];
                            selectCombatant(targetEntryIndex, 0);
                            selectedIcon = Game.entries[targetEntryIndex].iconId;
                        }
                    }
                    if (Game.keyPressed(12) || Game.keyPressed(6)) {
                        if (!targetingAllies) {
                            do {
                                if (--targetUnitIndex >= 0) continue;
                                targetUnitIndex = (short) (units.length - 1);
                            } while (!units[targetUnitIndex].alive);
                            selectCombatant(targetUnitIndex, 1);
                            selectedIcon = units[targetUnitIndex].iconId;
                        } else {
                            ++Game.allyCursor;
                            if (Game.allyCursor >= Game.order.length) {
                                Game.allyCursor = 0;
                            }
                            targetEntryIndex = Game.order[Game.allyCursor];
                            selectCombatant(targetEntryIndex, 0);
                            selectedIcon = Game.entries[targetEntryIndex].iconId;
                        }
                    }
                    // Selects the listed skill and applies it with the player's skill count.
                    // Game.allyCursor goes back to 0 so the next ally pick starts fresh.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        Game.entries[playerIndex].selectSkill(spellListRow);
                        System.gc();
                        Game.allyCursor = 0;
                        Game.entries[playerIndex].prepare();
                        Game.entries[playerIndex].applySkill(Game.entries[playerIndex].getSpellCost());
                        // The five command ids that target an entry are settled at once through
                        // applyCommandResult. Every other id goes to state 46.
                        if (BattleScreen.getSpellId() == 3020 || BattleScreen.getSpellId() == 3120 || BattleScreen.getSpellId() == 3221 || BattleScreen.getSpellId() == 3220 || BattleScreen.getSpellId() == 3230) {
                            applyCommandResult();
                        } else {
                            setState((byte) 46);
                        }
                    }
                    // Backs out to the skill list rather than the ring. It clears the done flag of
                    // whichever target list was in use, zeroes the gauge and reverses the target
                    // order. playerIndex is stored in activeIndex as a byte.
                    if (Game.keyPressed(18)) {
                        activeIndex = (byte) playerIndex;
                        if (!targetingAllies) {
                            units[targetUnitIndex].setSelected(false);
                        } else {
                            Game.entries[targetEntryIndex].setSelected(false);
                        }
                        Game.allyCursor = 0;
                        lastActorIcon = -1;
                        Game.entries[playerIndex].turnMeter = 0;
                        moveFrontToMin(BattleScreen.turnOrder);
                        cooldown = 0;
                        setState((byte) 30);
                    }
                    Game.clearKeys();
                    return;
                }
                // Only confirm matters here, and only to dismiss the attackHintPending hint in phase 3.
                case 6: {
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        if (phase == 3 && attackHintPending && animFrame > 25) {
                            attackHintPending = false;
                            resetPopup();
                        }
                        if (phase == 4 && attackCounter < 4) {
                            return;
                        }
                    }
                    return;
                }
                // Confirm dismisses the attack hint in phase 1, but only while the entry at
                // targetEntryIndex is neither disabled, silenced nor ready.
                case 7: {
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        if (phase == 1 && guardHintPending && animFrame > 25 && !Game.entries[targetEntryIndex].actionsLocked && !Game.entries[targetEntryIndex].silenced && !Game.entries[targetEntryIndex].defending) {
                            guardHintPending = false;
                            resetPopup();
                        }
                        if (phase == 2 && attackCounter < 5) {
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
                    if (!Game.keyPressed(14) && !Game.keyPressed(5)) {
                        return;
                    }
                    // Each counted press in phase 2 raises the unit's level, counts a tier and
                    // shows the next attackEffect frame. comboStage going from 1 to 5 limits this to
                    // four presses, and only while stepCounter is below 30.
                    if (phase == 2 && comboStage < 5 && stepCounter < 30) {
                        units[targetUnitIndex].level++;
                        ++damageTier;
                        applyHeroDamage();
                        attackEffect.setFrame((short) comboStage);
                        ++comboStage;
                    }
                    // break leaves the switch and ends the tick, so ringIndex keeps its value
                    // only when phase is 3 and comboWindowFrame is at most 10. In every other case it is
                    // reset to 0.
                    if (phase == 3 && comboWindowFrame <= 10) break;
                    ringIndex = 0;
                    return;
                }
                case 15:
                case 16:
                    Game.clearKeys();
                    return;
                // The technique target cursor. It uses the same two-list walking as state 5.
                case 17: {
                    if (Game.keyPressed(10) || Game.keyPressed(4)) {
                        if (!targetingAllies) {
                            do {
                                if (++targetUnitIndex < units.length) continue;
                                targetUnitIndex = 0;
                            } while (!units[targetUnitIndex].alive);
                            selectCombatant(targetUnitIndex, 1);
                            selectedIcon = units[targetUnitIndex].iconId;
                        } else {
                            --Game.allyCursor;
                            if (Game.allyCursor < 0) {
                                Game.allyCursor = (byte) (Game.order.length - 1);
                            }
                            targetEntryIndex = Game.order[Game.allyCursor];
                            selectCombatant(targetEntryIndex, 0);
                            selectedIcon = Game.entries[targetEntryIndex].iconId;
                        }
                    }
                    if (Game.keyPressed(12) || Game.keyPressed(6)) {
                        if (!targetingAllies) {
                            do {
                                if (--targetUnitIndex >= 0) continue;
                                targetUnitIndex = (short) (units.length - 1);
                            } while (!units[targetUnitIndex].alive);
                            selectCombatant(targetUnitIndex, 1);
                            selectedIcon = units[targetUnitIndex].iconId;
                        } else {
                            ++Game.allyCursor;
                            if (Game.allyCursor >= Game.order.length) {
                                Game.allyCursor = 0;
                            }
                            targetEntryIndex = Game.order[Game.allyCursor];
                            selectCombatant(targetEntryIndex, 0);
                            selectedIcon = Game.entries[targetEntryIndex].iconId;
                        }
                    }
                    // Applies the chosen technique slot and then clears the units and selections
                    // before branching. targetUnitIndex is left as it was, so the stealProgress branch
                    // still reads the picked unit.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        System.gc();
                        Game.allyCursor = 0;
                        Game.entries[playerIndex].selectSkillSlot();
                        Game.entries[playerIndex].applySkillSlot(Game.entries[playerIndex].skillSlot);
                        resetAllUnits();
                        deselectAll();
                        phase = 0;
                        // The technique's command type chooses the next state. Only 2200, 2001,
                        // 2201 and 2100 call applySingleSkill first.
                        switch (BattleScreen.getTechniqueId()) {
                            case 2200:
                            case 2001: {
                                applySingleSkill();
                                setState((byte) 38);
                                break;
                            }
                            // Evolution needs both item ids to be non-negative and the target to
                            // have no seal count. State 37 follows whether or not it went ahead.
                            case 2000: {
                                short firstItemId = BattleScreen.unitStats[units[targetUnitIndex].getTypeId()][12];
                                short secondItemId = BattleScreen.unitStats[units[targetUnitIndex].getTypeId()][13];
                                if (firstItemId >= 0 && secondItemId >= 0 && units[targetUnitIndex].statuses[Fighter.STATUS_SEAL] == 0) {
                                    actionTaken = true;
                                    // Evolution stops at 3. At 0 a use raises it to 1 and awards
                                    // the column-12 item. At 1 it goes to 2 and awards the
                                    // column-13 item. At 3 it stays at 3 and awards nothing.
                                    if (units[targetUnitIndex].stealProgress < 3) {
                                        units[targetUnitIndex].stealProgress++;
                                    } else {
                                        units[targetUnitIndex].stealProgress = 3;
                                    }
                                    switch (units[targetUnitIndex].stealProgress) {
                                        case 1: {
                                            GameData.getInstance().addItem(firstItemId, (short) 1);
                                            break;
                                        }
                                        case 2: {
                                            GameData.getInstance().addItem(secondItemId, (short) 1);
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
                    // targetingAllies back to false, and it clears awaitingTarget and selectedIcon.
                    if (Game.keyPressed(18)) {
                        if (!targetingAllies) {
                            units[targetUnitIndex].setSelected(false);
                        } else {
                            targetingAllies = false;
                            Game.entries[targetEntryIndex].setSelected(false);
                        }
                        Game.allyCursor = 0;
                        awaitingTarget = 0;
                        lastActorIcon = -1;
                        selectedIcon = -1;
                        Game.entries[playerIndex].turnMeter = 0;
                        moveFrontToMin(BattleScreen.turnOrder);
                        cooldown = 0;
                        setState((byte) 31);
                    }
                    Game.clearKeys();
                    return;
                }
                // The item target cursor. It walks the same way as states 5 and 17.
                case 18: {
                    if (Game.keyPressed(10) || Game.keyPressed(4)) {
                        if (!targetingAllies) {
                            do {
                                if (++targetUnitIndex < units.length) continue;
                                targetUnitIndex = 0;
                            } while (!units[targetUnitIndex].alive);
                            selectCombatant(targetUnitIndex, 1);
                            selectedIcon = units[targetUnitIndex].iconId;
                        } else {
                            --Game.allyCursor;
                            if (Game.allyCursor < 0) {
                                Game.allyCursor = (byte) (Game.order.length - 1);
                            }
                            targetEntryIndex = Game.order[Game.allyCursor];
                            selectCombatant(targetEntryIndex, 0);
                            selectedIcon = Game.entries[targetEntryIndex].iconId;
                        }
                    }
                    if (Game.keyPressed(12) || Game.keyPressed(6)) {
                        if (!targetingAllies) {
                            do {
                                if (--targetUnitIndex >= 0) continue;
                                targetUnitIndex = (short) (units.length - 1);
                            } while (!units[targetUnitIndex].alive);
                            selectCombatant(targetUnitIndex, 1);
                            selectedIcon = units[targetUnitIndex].iconId;
                        } else {
                            ++Game.allyCursor;
                            if (Game.allyCursor >= Game.order.length) {
                                Game.allyCursor = 0;
                            }
                            targetEntryIndex = Game.order[Game.allyCursor];
                            selectCombatant(targetEntryIndex, 0);
                            selectedIcon = Game.entries[targetEntryIndex].iconId;
                        }
                    }
                    // Stores the item id from getSelectedId, clears the units and selections, then
                    // branches on the id's range.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        System.gc();
                        Game.allyCursor = 0;
                        selectedItemId = -1;
                        selectedItemId = getSelectedId();
                        resetAllUnits();
                        deselectAll();
                        phase = 0;
                        // 6001–6005 go to state 63, 6212–6224 to state 47 and 6006–6016 to state
                        // 48. The 6201–6211 range first works out the target's damage value.
                        switch (selectedItemId) {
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
                                // amount is column 3 of the item's GameData row.
                                short itemRow = 0;
                                itemRow = skillData.indexOf(selectedItemId);
                                short amount = skillData.itemTable[itemRow][3];
                                // A target with mp above 0 takes amount, except 6211, which takes its
                                // own attack as damage and its defense as mpRestoreBonus. At mp 0, only
                                // 6209, 6210 and 6211 still have an effect. For example, 6205 with
                                // an amount of 50 on a target with mp 0 gives damage 0.
                                if (Game.entries[targetEntryIndex].mp > 0) {
                                    if (selectedItemId == 6211) {
                                        Game.entries[targetEntryIndex].receivedDamage = Game.entries[targetEntryIndex].getAttack();
                                        Game.entries[targetEntryIndex].mpRestoreBonus = (short) Game.entries[targetEntryIndex].getDefense();
                                    } else {
                                        Game.entries[targetEntryIndex].receivedDamage = amount;
                                    }
                                } else if (selectedItemId == 6209 || selectedItemId == 6210) {
                                    Game.entries[targetEntryIndex].receivedDamage = amount;
                                } else if (selectedItemId == 6211) {
                                    Game.entries[targetEntryIndex].receivedDamage = Game.entries[targetEntryIndex].getAttack();
                                    Game.entries[targetEntryIndex].mpRestoreBonus = (short) Game.entries[targetEntryIndex].getDefense();
                                } else {
                                    Game.entries[targetEntryIndex].receivedDamage = 0;
                                }
                                setState((byte) 62);
                            }
                        }
                        // One of the item is taken away and the list rebuilt after every confirm,
                        // whatever range the id fell in.
                        skillData.removeItem(selectedItemId, (short) 1);
                        buildItemRows();
                        Game.entries[playerIndex].resetState();
                    }
                    // Backs out to the item list. It undoes the same state as a cancel from state
                    // 17.
                    if (Game.keyPressed(18)) {
                        if (!targetingAllies) {
                            units[targetUnitIndex].setSelected(false);
                        } else {
                            targetingAllies = false;
                            Game.entries[targetEntryIndex].setSelected(false);
                        }
                        Game.allyCursor = 0;
                        lastActorIcon = -1;
                        selectedIcon = -1;
                        Game.entries[playerIndex].turnMeter = 0;
                        moveFrontToMin(BattleScreen.turnOrder);
                        cooldown = 0;
                        setState((byte) 32);
                    }
                    Game.clearKeys();
                    return;
                }
                // The skill list. The selection moves with actions 11/2 and 13/8 and wraps at both
                // ends of spells.
                case 30: {
                    if (Game.keyPressed(11) || Game.keyPressed(2)) {
                        dialogState = 0;
                        --spellListRow;
                        // Wrapping upward jumps to the last skill and scrolls the window to the
                        // bottom. With 6 skills and 4 rows, spellListRow becomes 5, firstVisibleRow
                        // 2 and lastMenuIndex 3. The return ends the tick early.
                        if (spellListRow < 0) {
                            spellListRow = (byte) (Game.entries[playerIndex].spells.length - 1);
                            lastMenuIndex = 3;
                            firstVisibleRow = (byte) (Game.entries[playerIndex].spells.length - visibleRows);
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
                    if (Game.keyPressed(13) || Game.keyPressed(8)) {
                        dialogState = 0;
                        ++spellListRow;
                        if (spellListRow > Game.entries[playerIndex].spells.length - 1) {
                            spellListRow = 0;
                            lastMenuIndex = 0;
                            firstVisibleRow = 0;
                            return;
                        }
                        ++lastMenuIndex;
                        if (lastMenuIndex >= visibleRows) {
                            lastMenuIndex = (byte) (visibleRows - 1);
                            ++firstVisibleRow;
                            if (firstVisibleRow >= Game.entries[playerIndex].spells.length - visibleRows) {
                                firstVisibleRow = (byte) (Game.entries[playerIndex].spells.length - visibleRows);
                            }
                        }
                    }
                    // Runs only when canCastSpell allows it. The skill's command id decides whether
                    // a target has to be picked first.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        if (Game.entries[playerIndex].canCastSpell()) {
                            switch (BattleScreen.getSpellId()) {
                                // These ids target a unit. The cursor starts on the alive unit
                                // with the highest index and state 5 handles the pick.
                                case 3000:
                                case 3001:
                                case 3100:
                                case 3102:
                                case 3200: {
                                    targetingAllies = false;
                                    for (short i = 0; i < units.length; ++i) {
                                        if (!units[i].alive) continue;
                                        targetUnitIndex = i;
                                    }
                                    selectedIcon = units[targetUnitIndex].iconId;
                                    selectCombatant(targetUnitIndex, 1);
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
                                    Game.entries[playerIndex].selectSkill(spellListRow);
                                    for (short i = 0; i < units.length; ++i) {
                                        if (units[i].alive) {
                                            targetUnitIndex = i;
                                        }
                                    }
                                    selectedIcon = units[targetUnitIndex].iconId;
                                    selectCombatant(targetUnitIndex, 1);
                                    resetAllUnits();
                                    deselectAll();
                                    Game.entries[playerIndex].prepare();
                                    Game.entries[playerIndex].applySkill(Game.entries[playerIndex].getSpellCost());
                                    setState((byte) 46);
                                    break;
                                }
                                // These ids target an entry in Game.order. The starting position
                                // depends on the player's team.
                                case 3020:
                                case 3120:
                                case 3220:
                                case 3221: {
                                    targetingAllies = true;
                                    // Team 0 starts the cursor at order index 1, team 1 at index
                                    // 0, and any other team at index 2.
                                    if (Game.entries[playerIndex].iconId == 0) {
                                        Game.allyCursor = 1;
                                    } else if (Game.entries[playerIndex].iconId == 1) {
                                        Game.allyCursor = 0;
                                    } else {
                                        Game.allyCursor = 2;
                                    }
                                    // With no entry at that place in order, the start falls back
                                    // to 0, so the index stays inside the array.
                                    if (Game.allyCursor >= Game.order.length) {
                                        Game.allyCursor = 0;
                                    }
                                    targetEntryIndex = Game.order[Game.allyCursor];
                                    selectCombatant(targetEntryIndex, 0);
                                    selectedIcon = Game.entries[targetEntryIndex].iconId;
                                    setState((byte) 5);
                                    break;
                                }
                                // Works out one value from the skill's stat row and its element
                                // row and writes it as damage on every entry in Game.entries.
                                case 3230: {
                                    Game.entries[playerIndex].selectSkill(spellListRow);
                                    short spellId = 0;
                                    spellId = Game.entries[playerIndex].spells[spellListRow][0];
                                    int levelCode = 0;
                                    levelCode = Math.abs(GameData.spellData[spellId][1]);
                                    int levelRow = 0;
                                    levelRow = BattleScreen.findLevelRow(levelCode);
                                    int mpBonus = Game.entries[playerIndex].getMp() / 3;
                                    // damage = stat[2] × (levelBonus + 3) × element scale +
                                    // element base + mp/3. For example, 10 × (2+3) × 2 + 5 + 30/3
                                    // gives 115. Values of 0 or less become 1.
                                    short damage = (short) (GameData.spellData[spellId][2] * (Game.entries[playerIndex].getSkillLevel(spellListRow) + 3) * GameData.levelTable[levelRow][GameData.multiplierColumn] + GameData.levelTable[levelRow][GameData.baseColumn] + mpBonus);
                                    if (damage <= 0) {
                                        damage = 1;
                                    }
                                    for (int i = 0; i < Game.entries.length; ++i) {
                                        Game.entries[i].receivedDamage = damage;
                                    }
                                    resetAllUnits();
                                    deselectAll();
                                    Game.entries[playerIndex].prepare();
                                    Game.entries[playerIndex].applySkill(Game.entries[playerIndex].getSpellCost());
                                    setState((byte) 43);
                                }
                            }
                            // Every skill that is accepted is charged here, including those that
                            // still go on to a target pick. A cancel in state 5 zeroes the gauge
                            // and reverses the order.
                            lastActorIcon = Game.entries[playerIndex].iconId;
                            Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
                            moveMinToFront(BattleScreen.turnOrder);
                            turnSlideOffset = 12;
                            cooldown = 12;
                            turnMarkFrame = 1;
                        } else {
                            dialogState = 1;
                        }
                    }
                    // Back returns to the ring and resets the scroll window, but spellListRow keeps
                    // the last selection.
                    if (Game.keyPressed(18)) {
                        lastMenuIndex = 0;
                        firstVisibleRow = 0;
                        dialogState = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // The technique list scrolls like the skill list but over techniques. While the
                // technique hint is pending, movement and back are ignored.
                case 31: {
                    if ((Game.keyPressed(11) || Game.keyPressed(2)) && !techniqueHintPending) {
                        dialogState = 0;
                        --techniqueListRow;
                        if (techniqueListRow < 0) {
                            techniqueListRow = (byte) (Game.entries[playerIndex].techniques.length - 1);
                            lastMenuIndex = 3;
                            firstVisibleRow = (byte) (Game.entries[playerIndex].techniques.length - visibleRows);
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
                    if ((Game.keyPressed(13) || Game.keyPressed(8)) && !techniqueHintPending) {
                        dialogState = 0;
                        ++techniqueListRow;
                        if (techniqueListRow > Game.entries[playerIndex].techniques.length - 1) {
                            techniqueListRow = 0;
                            lastMenuIndex = 0;
                            firstVisibleRow = 0;
                            return;
                        }
                        ++lastMenuIndex;
                        if (lastMenuIndex >= visibleRows) {
                            lastMenuIndex = (byte) (visibleRows - 1);
                            ++firstVisibleRow;
                            if (firstVisibleRow >= Game.entries[playerIndex].techniques.length - visibleRows) {
                                firstVisibleRow = (byte) (Game.entries[playerIndex].techniques.length - visibleRows);
                            }
                        }
                    }
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        if (techniqueHintPending) {
                            if (animFrame > 25) {
                                techniqueHintPending = false;
                                resetPopup();
                            }
                        } else if (Game.entries[playerIndex].canPayTechnique()) {
                            // handleCommand runs first. Only if awaitingTarget is still 0 afterwards is
                            // the technique slot selected and applied. A dead player gets
                            // dialogState 1 instead.
                            handleCommand();
                            if (awaitingTarget == 0) {
                                Game.entries[playerIndex].selectSkillSlot();
                                Game.entries[playerIndex].applySkillSlot(Game.entries[playerIndex].skillSlot);
                            }
                        } else {
                            dialogState = 1;
                        }
                    }
                    // Back clears the selections and the phase before it returns to the ring.
                    if (Game.keyPressed(18) && !techniqueHintPending) {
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
                // The item list scrolls over itemRows. While the item hint is pending, movement
                // and back are ignored.
                case 32: {
                    if ((Game.keyPressed(11) || Game.keyPressed(2)) && !itemHintPending) {
                        --cursorRow;
                        if (cursorRow < 0) {
                            cursorRow = (byte) (itemRows.length - 1);
                            lastMenuIndex = 3;
                            firstVisibleRow = (byte) (itemRows.length - visibleRows);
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
                    if ((Game.keyPressed(13) || Game.keyPressed(8)) && !itemHintPending) {
                        ++cursorRow;
                        if (cursorRow > itemRows.length - 1) {
                            cursorRow = 0;
                            lastMenuIndex = 0;
                            firstVisibleRow = 0;
                            return;
                        }
                        ++lastMenuIndex;
                        if (lastMenuIndex >= visibleRows) {
                            lastMenuIndex = (byte) (visibleRows - 1);
                            ++firstVisibleRow;
                            if (firstVisibleRow >= itemRows.length - visibleRows) {
                                firstVisibleRow = (byte) (itemRows.length - visibleRows);
                            }
                        }
                    }
                    // Confirm checks the hint flag first, so the first accepted press only closes
                    // the hint. Items are used only when the list has at least one row.
                    if (Game.keyPressed(14) || Game.keyPressed(5)) {
                        System.gc();
                        if (itemHintPending) {
                            if (animFrame > 25) {
                                itemHintPending = false;
                                resetPopup();
                            }
                        } else if (itemRows.length > 0) {
                            selectedItemId = -1;
                            selectedItemId = getSelectedId();
                            // The 6201–6224 items pick a target from Game.order and the 6001–6016
                            // items pick a unit. Both open state 18, where the item is later taken
                            // away.
                            switch (selectedItemId) {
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
                                    targetingAllies = true;
                                    if (Game.entries[playerIndex].iconId == 0) {
                                        Game.allyCursor = 1;
                                    } else if (Game.entries[playerIndex].iconId == 1) {
                                        Game.allyCursor = 0;
                                    } else {
                                        Game.allyCursor = 2;
                                    }
                                    if (Game.allyCursor >= Game.order.length) {
                                        Game.allyCursor = 0;
                                    }
                                    targetEntryIndex = Game.order[Game.allyCursor];
                                    selectCombatant(targetEntryIndex, 0);
                                    selectedIcon = Game.entries[targetEntryIndex].iconId;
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
                                    targetingAllies = false;
                                    for (short i = 0; i < units.length; ++i) {
                                        if (!units[i].alive) continue;
                                        targetUnitIndex = i;
                                    }
                                    selectedIcon = units[targetUnitIndex].iconId;
                                    selectCombatant(targetUnitIndex, 1);
                                    setState((byte) 18);
                                    break;
                                }
                                // These items need no pick. Each entry gets column 3 of the item's
                                // row as damage, or 0 when its mp is 0. One item is taken away at
                                // once and state 43 follows.
                                case 6301:
                                case 6302: {
                                    short itemId = selectedItemId;
                                    short itemRow = skillData.indexOf(itemId);
                                    short amount = skillData.itemTable[itemRow][3];
                                    for (int i = 0; i < Game.entries.length; ++i) {
                                        if (Game.entries[i].mp > 0 || itemId == 6209 || itemId == 6210 || itemId == 6211) {
                                            Game.entries[i].receivedDamage = amount;
                                            continue;
                                        }
                                        Game.entries[i].receivedDamage = 0;
                                    }
                                    resetAllUnits();
                                    deselectAll();
                                    setState((byte) 43);
                                    skillData.removeItem(selectedItemId, (short) 1);
                                    buildItemRows();
                                }
                            }
                            // The gauge is charged for every confirmed item. For items that open
                            // state 18, a later cancel zeroes it again.
                            lastActorIcon = Game.entries[playerIndex].iconId;
                            Game.entries[playerIndex].turnMeter += 100 - Game.entries[playerIndex].getSpeed();
                            moveMinToFront(BattleScreen.turnOrder);
                            turnSlideOffset = 12;
                            cooldown = 12;
                            turnMarkFrame = 1;
                        }
                    }
                    // Back returns to the ring and resets the scroll window.
                    if (Game.keyPressed(18) && !itemHintPending) {
                        lastMenuIndex = 0;
                        firstVisibleRow = 0;
                        setState((byte) 2);
                    }
                    Game.clearKeys();
                    return;
                }
                // Confirm only dismisses the spell hint, in phase 2, once animFrame is above 25.
                case 46: {
                    if (!Game.keyPressed(14) && !Game.keyPressed(5)) {
                        return;
                    }
                    if (phase == 2 && spellHintPending && animFrame > 25) {
                        spellHintPending = false;
                        resetPopup();
                    }
                    return;
                }
                // Each counted press in phase 1 moves to the next areaEffects slot and restarts it at
                // frame 0. It stops at slot 4, and ringIndex is reset either way.
                case 49:
                case 60: {
                    if (!Game.keyPressed(14) && !Game.keyPressed(5)) {
                        return;
                    }
                    if (phase == 1 && areaIndex < 4) {
                        ++areaIndex;
                        areaEffects[areaIndex].setFrame((short) 0);
                        effectType = 0;
                    }
                    ringIndex = 0;
                    return;
                }
                // The timing minigame. Only the first press in phase 2 counts, because confirmFlag
                // latches it.
                case 50:
                case 56: {
                    if (!Game.keyPressed(14) && !Game.keyPressed(5)) {
                        return;
                    }
                    if (phase == 2 && !confirmFlag) {
                        // This first call's result is not used. The value it returns is fetched
                        // again for setMode.
                        Effect.tierOf(strikeEffect.gaugePosition());
                        if (currentState == 50) {
                            Effect.setPressTier((byte) Effect.tierOf(strikeEffect.gaugePosition()));
                            try {
                                // State 50 works out damage from calculateHeroDamage and stores it
                                // on the unit at targetUnitIndex. State 56 hands the result to
                                // applyHeroDamage instead.
                                short baseDamage = (short) calculateHeroDamage();
                                units[targetUnitIndex].damage = 0;
                                units[targetUnitIndex].missed = 0;
                                // Xác suất miss 5%
                                if (Util.random(100) < 5) {
                                    units[targetUnitIndex].missed = 1;
                                } else {
                                    // The tier scales the base damage with integer math. For a
                                    // base of 37, tier 0 gives 37×5/10 = 18, tier 1 gives 37, and
                                    // tier 2 gives 55.
                                    switch (Effect.pressTier()) {
                                        case 0: {
                                            units[targetUnitIndex].damage = (short) (baseDamage * 5 / 10);
                                            break;
                                        }
                                        case 1: {
                                            units[targetUnitIndex].damage = (short) (baseDamage * 10 / 10);
                                            break;
                                        }
                                        case 2: {
                                            units[targetUnitIndex].damage = (short) (baseDamage * 15 / 10);
                                        }
                                    }
                                    // A tier outside 0 to 2, or a very small base, leaves 0 or
                                    // less, which is raised to 1. A hit that is not a miss always
                                    // does at least 1 damage.
                                    if (units[targetUnitIndex].damage <= 0) {
                                        units[targetUnitIndex].damage = 1;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Effect.setPressTier((byte) Effect.rollBonus(strikeEffect.gaugePosition()));
                            computeAllyGroupDamage();
                        }
                        // Marks strikeEffect as finished and starts timingEffect at type 5 from frame 0, so
                        // the result can play.
                        strikeEffect.finished = true;
                        confirmFlag = true;
                        timingEffect.setMode((byte) 5);
                        timingEffect.setFrame((short) 0);
                    }
                    // Runs for any confirm in these states, even one that was ignored.
                    ringIndex = 0;
                    System.gc();
                    return;
                }
                // A repeated-press minigame for the whole party. Each counted press in phase 1
                // runs computeAllyDamage and raises every unit's level.
                case 51: {
                    if (!Game.keyPressed(14) && !Game.keyPressed(5)) {
                        return;
                    }
                    if (phase == 1 && comboStage < 5 && stepCounter < 30) {
                        ++damageTier;
                        computeAllyDamage();
                        // Each unit's effect in unitEffects is set to the current comboStage
                        // frame, so presses show frames 1 to 4.
                        for (int i = 0; i < units.length; ++i) {
                            units[i].level++;
                            unitEffects[i].setFrame((short) comboStage);
                        }
                        ++comboStage;
                    }
                    // In phase 2, once comboWindowFrame is at most 10, ringIndex keeps its value.
                    // Otherwise it is reset to 0.
                    if (phase == 2 && comboWindowFrame <= 10) return;
                    ringIndex = 0;
                    return;
                }
                // State 67 takes a confirm from the queue but does nothing with it.
                case 67: {
                    if (!Game.keyPressed(14) && !Game.keyPressed(5)) {
                        return;
                    }
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception e) {
            // Any exception thrown while handling a state is printed and ends the tick. Whatever
            // the state had changed before the throw stays changed.
            e.printStackTrace();
            return;
        }
    }
/*
 * Runs the turn logic and timing overlay of a battle between the party in Game.entries and the
 * enemies in the static units array. The turn methods pick an acting side and a target, write the
 * result into receivedDamage, damage or missed fields, and move the battle on by passing a
 * state code to setState; none of the code here subtracts hp itself. Shared state sits mostly in
 * static fields (units, playerIndex, actingUnitIndex, currentState, phase, playerStats, unitStats) and
 * in the instance indices targetEntryIndex and targetUnitIndex. pickActiveUnit or target selection must set
 * targetUnitIndex before the damage and status methods read it. calculateAttackDamage must run before
 * applyStatusEffect, because the second one reads the missed flag set by the first. Every method
 * catches and prints its own exceptions, so a bad index only ends that one call.
 */



                                    

    private static int roundCount = 0;
    private int listOffset = 0;
     
 
    /**
     * Draws the timing ring over the cursor at (startX, startY) for the attack, guard or skill
     * command. timingCursorImage is treated as three equal-width frames. When the matching Constants
     * flag shows the input was timed, the frame at x = width - width/3 is used; otherwise the
     * frame at x = width/3 is used. For a 90-pixel-wide image that is x=60 or x=30, each 30 pixels
     * wide. Each ring is drawn twice, one pixel apart, to give a 2-pixel stroke.
     */
    private void drawTimingRing(Graphics g, int startX, int startY) 
    {  
        
      try
      {  
           // The attack ring appears only during phases 3 to 5 of command 6, and only once
           // attackCounter reaches 2.
           if (currentState ==6&& phase > 2 && phase < 6) 
           {            
                    if (attackCounter >= 2) 
                    {                  
                        switch (countdown) 
                        {
                            // At countdown 0 only the timed frame is drawn; an untimed press at
                            // this step shows nothing.
                            case 0:  
                                if(Constants.attackTimed)
                                    drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                           break;       
                             
                            case 1:  
                                g.setColor(0x00FF00);
                                if(!Constants.attackTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                // Ring offsets shrink together with the diameters, so every size
                                // keeps roughly the same centre: 7+15/2, 3+22/2 and 1+26/2 all
                                // come to about 14 pixels right of startX.
                                g.drawArc(startX + 7, startY + 4, 15, 15, 0, 360);
                                g.drawArc(startX + 7, startY + 4, 16, 16, 0, 360); 
                             break;
                            case 2:   
                                 g.setColor(0x00FF00);
                                  if(!Constants.attackTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                  else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                 g.drawArc(startX + 3, startY + 1, 22, 22, 0, 360);
                                 g.drawArc(startX + 3, startY + 1, 23, 23, 0, 360); 
                             break;
                            case 3: 
                                if(!Constants.attackTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                  else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                 g.setColor(0x00FF00);
                                 g.drawArc(startX + 1, startY - 1, 26, 26, 0, 360);
                                 g.drawArc(startX + 1, startY - 1, 27, 27, 0, 360); 
                             break;         
                        }        
                    }        
           }
           
           // The guard ring uses the same drawing sequence but runs in phases 1 and 2 of command
           // 7, with a higher threshold of attackCounter 5.
           if (currentState ==7&& phase > 0 && phase < 3) 
           {             
                if (attackCounter >= 5)
                 {                  
                            switch (countdown) 
                            {
                                case 0:  
                                      if(Constants.guardTimed)
                                           drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                break;       
                                 
                                case 1:  
                                    g.setColor(0x00FF00);
                                    if(!Constants.guardTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                    else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                    g.drawArc(startX + 7, startY + 4, 15, 15, 0, 360);
                                    g.drawArc(startX + 7, startY + 4, 16, 16, 0, 360); 
                                 break;
                                case 2:   
                                     g.setColor(0x00FF00);
                                      if(!Constants.guardTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                      else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                     g.drawArc(startX + 3, startY + 1, 22, 22, 0, 360);
                                     g.drawArc(startX + 3, startY + 1, 23, 23, 0, 360); 
                                 break;
                                case 3: 
                                    if(!Constants.guardTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                      else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                     g.setColor(0x00FF00);
                                     g.drawArc(startX + 1, startY - 1, 26, 26, 0, 360);
                                     g.drawArc(startX + 1, startY - 1, 27, 27, 0, 360); 
                                 break;         
                            }        
                    }
           }           
              if (currentState ==10||currentState ==51)
              {

                // The skill ring needs comboTimingOpen 1, the comboUnbroken flag, and comboWindowFrame of at least 10.
                if (comboTimingOpen == 1 && comboUnbroken && comboWindowFrame > 0 && comboWindowFrame >= 10) 
                {
                               switch (countdown) 
                                {
                                   case 0:
                                      if(Constants.skillTimed)
                                         drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                      break;
                                   case 1: 
                                      if(!Constants.skillTimed) drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                      else  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                      
                                      g.setColor(0x00FF00);
                                      g.drawArc(startX + 7, startY + 4, 15, 15, 0, 360);
                                      g.drawArc(startX + 7, startY + 4, 16, 16, 0, 360);
                                      break;
                                   case 2:    
                                      if(!Constants.skillTimed)  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                      else            drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                  
                                      g.setColor(0x00FF00);
                                      g.drawArc(startX + 3, startY + 1, 22, 22, 0, 360);
                                      g.drawArc(startX + 3, startY + 1, 23, 23, 0, 360);
                                      break;
                                   case 3:   
                                       if(!Constants.skillTimed)  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                      else            drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth() - (timingCursorImage.getWidth() / 3), 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());   
                                     
                                      g.setColor(0x00FF00);
                                      g.drawArc(startX + 1, startY - 1, 26, 26, 0, 360);
                                      g.drawArc(startX + 1, startY - 1, 27, 27, 0, 360);
                                      break;      
                                   // Countdown values 4 and 5 share the widest ring: 34 pixels at
                                   // offset (-2, -5), whose centre also lands near (startX+15,
                                   // startY+12). Here the untimed frame is drawn only while
                                   // confirmFlag is false, and no timed frame is drawn.
                                   case 4:
                                   case 5: 
                                      g.setColor(0x00FF00);
                                      if (!confirmFlag)  drawImageClipped(g,timingCursorImage, startX, startY, timingCursorImage.getWidth()/3*1, 0, timingCursorImage.getWidth() / 3, timingCursorImage.getHeight());  
                                      g.drawArc(startX - 2, (startY - 3) - 2, 34, 34, 0, 360);
                                      g.drawArc(startX - 2, (startY - 3) - 2, 35, 35, 0, 360);
                                      break;
                                }
                       }  
                }
      }
      catch(Exception e)
      {   e.printStackTrace();}         
         
    }
  
    /**
     * Clears the acting flag on every party member and every enemy, so that no combatant is left
     * marked as taking a turn.
     */
    private static void resetAllUnits(){         
        for(short i = 0;i< Game.entries.length;i++)
        {          
            Game.entries[i].setActing(false);  
        }          
        for(short i = 0;i<units.length;i++)
        {            
            units[i].setActing(false); 
        }          
     }

    /**
     * Clears the selected flag on both sides at once, unlike selectCombatant, which touches only
     * one side.
     */
    private static void deselectAll() {   
       for(short i = 0;i< Game.entries.length;i++)
       {          
          Game.entries[i].setSelected(false);  
       }          
       for(short i = 0;i<units.length;i++)
       {            
          units[i].setSelected(false); 
       } 
    } 
  
    
    /**
     * Highlights a single combatant. Side 0 means the party; any other value means the enemies.
     * Only the chosen side is cleared before the new selection, so the other side's highlight is
     * kept. An out-of-range index, such as -1, returns after the clearing step and leaves that
     * side with nothing selected.
     */
    private static void selectCombatant(int index, int side) 
    {  
         try {     
          if (side == 0) 
          {          
                for(short i = 0;i< Game.entries.length;i++)
                {          
                    Game.entries[i].setSelected(false);  
                }
             if(index < 0 || index >= Game.entries.length)
                 return;
              
             Game.entries[index].setSelected(true); 
           } 
          else 
          {          
                for(short i = 0;i<units.length;i++)
                {            
                    units[i].setSelected(false); 
                }
          
                if(index < 0 || index >= units.length)
                     return;
              
              units[index].setSelected(true);
           }
      }
        
      catch(Exception e)
      {e.printStackTrace();}
           
     
    } 
   
    /**
     * Resolves a turn for the party member at playerIndex. The roll r is taken before anything
     * else. When this member is the only one alive, it always attacks an enemy. Otherwise a roll
     * below 8 makes it hit a random living ally and sets state 22, and any other roll attacks an
     * enemy and sets state 36. Damage is only stored in receivedDamage or damage here.
     */
    private void playBoundTurn()
    {  
      
         int r = Util.random(10);
        
         // counts living party members, starting from -1
         for (int i = 0; i < Game.entries.length; i++) 
           if (Game.entries[i].hp > 0) 
                livingOthers++; 
         // A count of 0 means exactly one living member. Because the only path into the ally
         // branch has at least two living members, its search loop can always find a living slot
         // other than playerIndex, provided playerIndex itself is alive.
         if (livingOthers ==0)
         {
               pickActiveUnit();
               calculateAttackDamage();
               Game.entries[playerIndex].setActing(false); 
               livingOthers = -1;                   
               setState((byte)36);
               return;
         }
        int attack, defense,bonus;
       
       // mostly strikes another living party member instead of an enemy
       if (r <8)
       {     
           targetEntryIndex  =(short)Util.random(Game.entries.length);    
    
                   // Starts from a random slot and steps downward, wrapping from 0 to the last
                   // slot, until it reaches a living member other than the attacker.
                   while (targetEntryIndex == playerIndex|| Game.entries[targetEntryIndex].hp <=0) 
                   {
                    if (--targetEntryIndex < 0) targetEntryIndex = (short)(Game.entries.length - 1); 
                   }           
          
                try {
                     Game.entries[targetEntryIndex].receivedDamage = 0;
                     Game.entries[targetEntryIndex].missed = 0;
                   
                     // The ally hit uses one third of the attacker's attack value against the
                     // target's armor. With attack value 90 → attack=30, armor 10, bonus 20, advantage 0 and a
                     // random part of 0, the damage is 20*120/100 = 24.
                     attack = (short)(Game.entries[playerIndex].getAttack() / 3);
                     defense = (short)Game.entries[targetEntryIndex].getDefense();
                         
                     bonus = (short)Game.entries[playerIndex].getDamageBonus();
                     // element advantage of the attacker over the target
                    int advantage = 0;
                    // Only the first of the attacker's columns 13, 14 and 15 that exceeds 10
                    // counts. It is compared cyclically: 13 against the target's 15, 14 against
                    // 13, and 15 against 14. For example, 30 against 12 gives advantage=18, which lowers
                    // the multiplier from bonus+100 to bonus+82.
                    if(playerStats[Game.entries[playerIndex].role][13] > 10)
                       advantage = playerStats[Game.entries[playerIndex].role][13] - playerStats[Game.entries[targetEntryIndex].role][15];
                    else if(playerStats[Game.entries[playerIndex].role][14] > 10)
                       advantage = playerStats[Game.entries[playerIndex].role][14] - playerStats[Game.entries[targetEntryIndex].role][13];
                    else if(playerStats[Game.entries[playerIndex].role][15] > 10)
                       advantage = playerStats[Game.entries[playerIndex].role][15] - playerStats[Game.entries[targetEntryIndex].role][14];
                    
                   // Here randomRange is added inside the percentage multiplier, whereas
                   // calculateAttackDamage adds it to the product. Any result of 0 or less becomes
                   // 1.
                   int  damage = (short)((attack - defense)*(bonus+100 -(short)advantage + Util.randomRange(0,2))/100); 
                    
                    if(damage <= 0)damage = 1;                      
                         
                    // a reflecting target sends the damage back to the attacker
                    if (Game.entries[targetEntryIndex].statuses[Constants.STATUS_REFLECT] != 0) 
                            Game.entries[playerIndex].receivedDamage = (short)damage;
                    
                    else Game.entries[targetEntryIndex].receivedDamage = (short)damage;                             
                     
                    
             }catch(Exception e){e.printStackTrace();}  
             
            
             // The acting flag and the counter are reset before setState on every exit, so the
             // next call starts its count from -1 again.
             Game.entries[playerIndex].setActing(false); 
             livingOthers = -1;            
             setState((byte)22);                 
            return;
       } 
       
       pickActiveUnit();
       calculateAttackDamage();
       Game.entries[playerIndex].setActing(false); 
       livingOthers = -1;  
          
       setState((byte)36);
   	}
 
   
    /**
     * Picks a random living enemy by stepping downward with wraparound from a random start, stores
     * it in targetUnitIndex and returns it. At least one enemy must be alive, or the loop cannot end.
     */
    private short pickActiveUnit()
    {
         
          int unitIndex = Util.random( units.length);  
        
            
          while (!units[unitIndex].alive) 
          {
                if (--unitIndex < 0) unitIndex = units.length - 1 ;
                
          }            
                          
          return targetUnitIndex = (short)unitIndex;
       } 
    /**
     * Decides what the enemy at actingUnitIndex does on its turn, and picks its party target through
     * chooseTarget and resolveTarget. A plain attack sets state 7. A skill copies the skill id
     * into the skillId field and sets state 12.
     */
    private void chooseEnemyAction()
    { 
        try{
            
           BattleUnit member = units[actingUnitIndex]; 
            
           int r = Util.random(100); 
        
           // column 15 holds the skill chances as tens and units digits
           short skillOdds;
           
           // Traced example: a value of 37 gives a units digit of 7, so r below 70 picks a skill.
           // Within that, r below 30 gives choice 1 and r from 30 to 69 gives choice 2; 70 and
           // above is a plain attack. When the units digit is 0, only the tens digit matters, and
           // it yields choice 1 or a plain attack.
           skillOdds = unitStats[member.getTypeId()][15];
           if(skillOdds%10 != 0){
               if(r < skillOdds%10 * 10){
                   if(r < (skillOdds/10) * 10) attackChoice = 1;
                   else attackChoice = 2;
               } 
               else attackChoice = 0;
           } 
           else {
                if(r < (skillOdds/10) * 10) 
                    attackChoice = 1;
                else 
                    attackChoice = 0; 
           }
           switch (attackChoice) 
           {                                        
              case 0:// plain attack
                      
                   targetEntryIndex = units[actingUnitIndex].resolveTarget(units[actingUnitIndex].chooseTarget());
                   units[actingUnitIndex].setActing(false);                                                             
                   setState((byte)7); 
              break;
              case 1:
                  targetEntryIndex = units[actingUnitIndex].resolveTarget(units[actingUnitIndex].chooseTarget());  
                  // A silenced enemy records the plain choice but makes no state change in this
                  // call, and its acting flag is left as it was.
                  if (units[actingUnitIndex].statuses[Constants.silence] == 0) 
                    { 
                     skillId = unitStats[units[actingUnitIndex].getTypeId()][19];               
                     setState((byte)12); 
                  }
                  else
                     attackChoice = 0;
              break;
              case 2:
                   targetEntryIndex = units[actingUnitIndex].resolveTarget(units[actingUnitIndex].chooseTarget());  
                  if (units[actingUnitIndex].statuses[Constants.silence] == 0) 
                    { 
                     skillId = unitStats[units[actingUnitIndex].getTypeId()][20];               
                     setState((byte)12); 
                  }
                  else
                     attackChoice = 0;
              break;
           }           
        }
        catch(Exception e){e.printStackTrace();} 
      	
   	}
     
    /**
     * Computes area-skill damage for every living enemy, using the first skill in the player's
     * slot list for the current techniqueListRow. The local skillId hides the field of the same name, so
     * the field is not changed. Dead enemies are skipped and keep whatever damage they had
     * before.
     */
    private void applyAreaSkill()
    {         
       try
       {  int damage;
          short skillId =(Game.entries[playerIndex].techniques[techniqueListRow][0]);
          int index = findLevelRow(Math.abs(GameData.skillTable[skillId][1]));
         for (short i = 0; i < units.length; i++) 
              if(units[i].alive)
              {
                     units[i].damage = 0;
                        
                 // Damage is (skill power + caster skillPower) * 200 * percent / 100 + flat -
                 // defense, with 1 as the minimum. For example, power 10, skillPower 5, percent
                 // 50, flat 20 and defense 30 give 1500 + 20 - 30 = 1490.
                 if((damage = (short)((GameData.skillTable[skillId][2] + Game.entries[playerIndex].skillPower) * 200 * GameData.levelTable[index][GameData.multiplierColumn] / 100 +GameData.levelTable[index][GameData.baseColumn] -units[i].getDefense())) <=0) damage = 1; 
                
                     units[i].damage = (short)damage; 
                } 
       }     
       catch(Exception e){e.printStackTrace();} 
    }   
     
     
    /**
     * Computes the player's normal attack on the enemy at targetUnitIndex, so pickActiveUnit must run
     * first. The result goes into the enemy's damage, or into the attacker's receivedDamage
     * when the enemy reflects. Later branches overwrite earlier ones, so the last matching branch
     * decides the stored value.
     */
    private void calculateAttackDamage()                                   
    {    
      try
      {
       int damage; short attack; short defense;  short bonus;
       
        
       // Hit state and damage are cleared first so that a miss leaves damage at 0 and
       // missed at 1.
       units[targetUnitIndex].resetHitState();
        
       units[targetUnitIndex].damage = 0;
       units[targetUnitIndex].missed = 0;
        
       int r = 0;     
       // a low roll misses unless the attack was timed
       if (((r = Util.random(100)) <=5) && !Constants.attackTimed)
       {            
           units[targetUnitIndex].missed = 1;
           return;
       }
          
           attack = (short)Game.entries[playerIndex].getAttack();  
           defense = (short)units[targetUnitIndex].getDefense(); 
           bonus = (short)Game.entries[playerIndex].getDamageBonus();  

           // resistance of the target against the attacker's attack type
           int resistance = 0;
      	   // A negative column 9 means the enemy uses its own resistances array instead of the
      	   // type table. Attack types 0, 1 and 2 map to array entries 2, 0 and 1, or to table
      	   // columns 11, 9 and 10.
      	   if(unitStats[units[targetUnitIndex].getTypeId()][9] < 0){
               if(Game.entries[playerIndex].getAttackType() == 0){
                   resistance = units[targetUnitIndex].resistances[2];
               } 
               else if(Game.entries[playerIndex].getAttackType() == 1) {
                   resistance = units[targetUnitIndex].resistances[0];
               } 
               else if(Game.entries[playerIndex].getAttackType() == 2) {
                   resistance =  units[targetUnitIndex].resistances[1];
               } 
           } 
           else {
                if(Game.entries[playerIndex].getAttackType() == 0){
                   resistance = unitStats[units[targetUnitIndex].getTypeId()][11];
                }
                else if(Game.entries[playerIndex].getAttackType() == 1) {
                    resistance = unitStats[units[targetUnitIndex].getTypeId()][9];
                } 
                else if(Game.entries[playerIndex].getAttackType() == 2) {
                    resistance =  unitStats[units[targetUnitIndex].getTypeId()][10];
                } 
           }
           
            // Base damage is ((attack - defense) * (bonus + 100 - resistance) + random) / 100,
            // with 1 as the minimum. For example, attack 50, defense 20, bonus 10 and resistance 0
            // give 3300 / 100 = 33.
            damage = (short)(((attack - defense) * (bonus + 100 - (short)resistance) + Util.randomRange(0,2)) / 100); 
           
           if(damage <= 0) damage = 1;                           
            // Sure-hit returns right away with the base damage plus a small random amount, which
            // bypasses the timed, critical and reduced branches.
            if(Game.entries[playerIndex].statuses[Constants.sureHit] > 0)
            {
                if ((units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] != 0))
                    Game.entries[playerIndex].receivedDamage = damage + Util.randomRange(0,2);
                else units[targetUnitIndex].damage = (short)(damage + Util.randomRange(0,2));
                return;
            }  
            if (Constants.attackTimed)
            {
                if ((units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] != 0))
                    Game.entries[playerIndex].receivedDamage = damage;
                else units[targetUnitIndex].damage = (short)damage;
             
            } 
            r = Game.entries[playerIndex].getCritical();
             
            // A critical needs both a roll under the crit rate and a timed attack, and it
            // multiplies damage by 1.4: 33 becomes 46.
            if (Util.random(100) < r&& Constants.attackTimed)
            { 
                // Constants.criticalHit is only ever set to true here. If it is still true from an
                // earlier call, the untimed 70% reduction below is skipped.
                Constants.criticalHit = true;
                if ((units[targetUnitIndex].statuses[Constants.STATUS_REFLECT] != 0))
                    Game.entries[playerIndex].receivedDamage = (short)(damage * 140 / 100);
                else units[targetUnitIndex].damage = (short)(damage * 140 / 100);
            } 
               
            // an untimed, non-critical hit deals reduced damage
            if (!Constants.attackTimed && Constants.criticalHit == false)
               if ((units[targetUnitIndex].statuses[Constants.STATUS_REFLECT]) != 0)
                    Game.entries[playerIndex].receivedDamage = damage * 70 / 100;
               else units[targetUnitIndex].damage = (short)(damage * 70 / 100);
     }
    catch(Exception e){e.printStackTrace();} 
           
     
  }
     
     
  /**
   * Computes single-target skill damage on the enemy at targetUnitIndex, using the first skill slot for
   * techniqueListRow. Unlike applyAreaSkill, it always reads row 0 of levelTable.
   */
  private void applySingleSkill()
  {
         try
         {  int damage;
            short skillId = (Game.entries[playerIndex].techniques[techniqueListRow][0]);             
            int defense = units[targetUnitIndex].getDefense();
            // Cleared first, so an invincible target, which returns at once, takes no damage left
            // from an earlier action.
             units[targetUnitIndex].damage = 0;
             units[targetUnitIndex].missed = 0;
            if (units[targetUnitIndex].statuses[Constants.invincible] > 0)
                  return;
            
             damage = (short)((GameData.skillTable[skillId][2] + Game.entries[playerIndex].skillPower) * 200 * GameData.levelTable[0][GameData.multiplierColumn] / 100 + GameData.levelTable[0][GameData.baseColumn] - defense);
            
             if (damage <= 0) damage = 1;
             if (skillId == 12)
             { 
                 
                 units[targetUnitIndex].damage = (short)damage;  
             }
             else if (skillId == 13)
             {
                  // the caster also takes half of the damage
                  Game.entries[playerIndex].receivedDamage = (short)(damage >>1);
                  // Skill 13 also stores half of the damage, by right shift, on the caster: 33
                  // damage costs the caster 16.
                  units[targetUnitIndex].damage = (short)damage;  
                    
             }
             else
                   units[targetUnitIndex].damage = (short)damage;             
           }   
           catch(Exception e){e.printStackTrace();} 
     }
     
    /**
     * Applies the status effect of the player's equipment to the enemy at targetUnitIndex after a hit.
     * It reads the item at equipment index role*6, so role 2 reads entry 12, and uses
     * that item's column 8 as the effect type.
     */
    private void applyStatusEffect()
    {        
       try
       {   
          if (units[targetUnitIndex].missed == 1) return;// the attack missed
	       int slot = Game.entries[playerIndex].role *6 ;
             
               byte effectKind =(byte) skillData.equipTable[GameData.getInstance().equipment[slot]][8];
          // Immunity is checked after the item lookup, so a bad equipment index ends the call
          // before the immunity test is reached.
          if (units[targetUnitIndex].statuses[Constants.immune] != 0) return;
              
       // the equipped item's effect type decides the status inflicted
       switch (effectKind)
       { 
           // Paralysis and poison last 5 and are blocked only by invincibility, not by column 22.
           case -3:
	            if(units[targetUnitIndex].statuses[Constants.invincible] == 0)
                  {
                     units[targetUnitIndex].statuses[Constants.paralysis] = 5;
                     pendingStatus = Constants.paralysis;   
                     // applyStatus is called after the status counter is written, so it sees the
                     // new value.
                     units[targetUnitIndex].applyStatus();                   
                  }             
           break;
           case -5:
	         if(units[targetUnitIndex].statuses[Constants.invincible] == 0)
             { 
                units[targetUnitIndex].statuses[Constants.STATUS_POISON] = 5;  
                pendingStatus =Constants.STATUS_POISON ;                  
                units[targetUnitIndex].applyStatus();
            } 	          
           break;
          // Sleep lasts 3 and also needs sleepResist to be 0. Types 8, 9 and 10 give silence, slow
          // and weaken for 5, and each needs a negative unitStats column 22.
          case 7:
              if(unitStats[units[targetUnitIndex].getTypeId()][22] < 0){
                if(units[targetUnitIndex].statuses[Constants.sleepResist] == 0){
                    units[targetUnitIndex].statuses[Constants.STATUS_SLEEP] = 3;  
                    pendingStatus = Constants.STATUS_SLEEP;
                    units[targetUnitIndex].applyStatus();
                }
              }
          break;
          case 8:
              if(unitStats[units[targetUnitIndex].getTypeId()][22] < 0){
                   units[targetUnitIndex].statuses[Constants.silence] = 5;  
                    pendingStatus = Constants.silence;
                    units[targetUnitIndex].applyStatus();
              }
          break;
          case 9:
              if(unitStats[units[targetUnitIndex].getTypeId()][22] < 0){
                   units[targetUnitIndex].statuses[Constants.slow] = 5;  
                   pendingStatus = Constants.slow; 
                   units[targetUnitIndex].applyStatus();
              }
          break;
          case 10:
              if(unitStats[units[targetUnitIndex].getTypeId()][22] < 0){
                  units[targetUnitIndex].statuses[Constants.STATUS_WEAKEN] = 5;  
                   pendingStatus = Constants.STATUS_WEAKEN;
                   units[targetUnitIndex].applyStatus();
              }
          break;
      	}
      }
      catch(Exception e){e.printStackTrace();} 
      
    }
       
/*
 * Computes battle damage between the party in Game.entries and the units array, and draws the
 * popup that shows a steal result. Hero-side methods take the attacker from
 * Game.entries[playerIndex]. They build a raw attack from spellData, levelTable and power, scale
 * it by an element-versus-attribute matrix, subtract defense, and write damage and missed into
 * units. Enemy-side methods build power from the spellData row of skillId, scale it by the
 * attribute of units[actingUnitIndex], and write receivedDamage and missed into Game.entries. Callers
 * must set playerIndex, targetUnitIndex, targetEntryIndex, actingUnitIndex, spellListRow and skillId first, while
 * damageTier and areaStep pick the final scaling. Most methods catch exceptions, print them and
 * keep whatever values were already written.
 */






















    // Draws the outcome of a steal attempt on the current target.
    private void drawStealResult(Graphics gfx) {
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so every line below is centred on this x.
        int centerX = Game.screenWidth >> 1;

        // Nothing is drawn until animatePopup returns true for the 150-wide box centred on screen.
        // The text then sits at y 100 to 120, inside the box that starts at y 84.
        if (this.animatePopup(gfx, Game.screenWidth / 2 - 75, 84, 150, Game.lineHeight + 40, false, false)) {
            // Columns 12 and 13 of the actor's type row hold its two possible drop codes. A
            // negative code in either column shows the no-item message, even when the other code
            // is valid.
            short drop1 = unitStats[units[this.targetUnitIndex].getTypeId()][12];
            short drop2 = unitStats[units[this.targetUnitIndex].getTypeId()][13];

            gfx.setColor(245, 213, 169);
            if (drop1 < 0 || drop2 < 0) {
                gfx.drawString("Không có bất kỳ vật phẩm", centerX, 110, 17);
                return;
            } else if (this.actionTaken) {
                switch (units[this.targetUnitIndex].stealProgress) {
                case 1:
                    // Codes whose thousands digit is 4 are named from equipTexts and all others
                    // from itemNames; for example 4012/1000 == 4 but 2012/1000 == 2. Both tables take
                    // the row from indexOf and the name from column 0.
                    if (drop1 / 1000 == 4) {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.equipTexts[skillData.indexOf(drop1)][0] + " X 1", centerX, 120, 17);
                    } else {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.itemNames[skillData.indexOf(drop1)][0] + " X 1", centerX, 120, 17);
                    }
                    return;
                case 2:
                    if (drop2 / 1000 == 4) {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.equipTexts[skillData.indexOf(drop2)][0] + " X 1", centerX, 120, 17);
                    } else {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.itemNames[skillData.indexOf(drop2)][0] + " X 1", centerX, 120, 17);
                    }
                    return;
                case 3:
                    gfx.drawString("Kh\u00f4ng c\u00f3 co\u0301 th\u00ea\u0309 tr\u1ed9m", centerX, 110, 17);
                default:
                    return;
                }
            } else {
                // Reached when actionTaken is false, so an unset flag still opens the popup with
                // this message.
                gfx.drawString("Không có trộm được bất luận cái gì vật phẩm", centerX, 110, 17);
                return;
            }
        }
    }

    /**
     * Sets item damage on units[targetUnitIndex] and may put the drop status on that unit. No hit roll
     * is made, so missed is always left at 0.
     */
    private void applyItemDamage() {
        units[this.targetUnitIndex].damage = 0;
        units[this.targetUnitIndex].missed = 0;
        short damage = 0;
        short itemIndex = GameData.getInstance().indexOf(this.selectedItemId);
        // Damage is six times the absolute value of column 3 of the item's stat row; for example,
        // a stat of -5 gives 30. The short cast wraps values above 32767.
        damage = (short) (Math.abs(skillData.itemTable[itemIndex][3]) * 6);
        // The status is applied only when the unit has neither weaken nor shield status, the item
        // code is 6001 or 6002, and column 22 of the unit type's stats is negative. The value
        // stored comes from column turnsColumn of levelTable row poisonRow.
        if (units[this.targetUnitIndex].statuses[Constants.STATUS_WEAKEN] == 0 && units[this.targetUnitIndex].statuses[Constants.STATUS_SHIELD] == 0 && (this.selectedItemId == 6001 || this.selectedItemId == 6002) && unitStats[units[this.targetUnitIndex].getTypeId()][22] < 0) {
            units[this.targetUnitIndex].statuses[Constants.STATUS_POISON] = GameData.levelTable[GameData.poisonRow][GameData.turnsColumn];
            pendingStatus = Constants.STATUS_POISON;
            units[this.targetUnitIndex].applyStatus();
        }

        // A zero result, for example from a stat of 0, is raised to 1, so the stored damage is
        // never below 1 unless the short cast wrapped it.
        if (damage <= 0) {
            damage = 1;
        }

        units[this.targetUnitIndex].damage = damage;
    }

    /**
     * Computes a skill's damage from the attacker Game.entries[playerIndex] and writes it to the
     * party member at targetEntryIndex. It makes no hit roll and applies no element scaling or defense.
     */
    private void computeEnemyDamage() {
        int skillIndex = 0;
        short slotSkill = Game.entries[playerIndex].spells[spellListRow][0];
        int level = Math.abs(GameData.spellData[slotSkill][1]);
        skillIndex = this.findLevelRow(level);
        int powerBonus = Game.entries[playerIndex].getPower() / 3;
        short damage;
        // Raw attack is skill power times (skill level + 3) times the level row's multiplier, plus
        // the row's base and a third of power. For example, power 2, level 1, multiplier 5, base
        // 10 and power 30 give 2*4*5+10+10 = 60. Results at or below 0, including short wraps into
        // negatives, become 1.
        if ((damage = (short) (GameData.spellData[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(spellListRow) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn] + powerBonus)) <= 0) {
            damage = 1;
        }

        // A party member already at 0 hp or below gets 0 instead.
        if (Game.entries[this.targetEntryIndex].hp > 0) {
            Game.entries[this.targetEntryIndex].receivedDamage = damage;
        } else {
            Game.entries[this.targetEntryIndex].receivedDamage = 0;
        }
    }

    /**
     * Applies the current skill of Game.entries[playerIndex] to the units in units, rolling
     * BattleUnit.rollHit per unit and writing damage and missed.
     */
    private void computeAllyDamage() {
        try {
            int skillIndex = 0;
            short slotSkill = Game.entries[playerIndex].spells[spellListRow][0];
            int level = Math.abs(GameData.spellData[slotSkill][1]);
            skillIndex = this.findLevelRow(level);
            int element = Game.entries[playerIndex].getElement();
            short powerBonus = (short) (Game.entries[playerIndex].getPower() / 3);

            for (short slot = 0; slot < units.length; ++slot) {
                int defense = units[slot].getDefense();
                // Each unit's fields are cleared before its roll, so values left over from an
                // earlier action do not survive.
                units[slot].damage = 0;
                units[slot].missed = 0;
                if (!BattleUnit.rollHit()) {
                    units[slot].missed = 1;
                    continue;
                }

                // Same raw attack as computeEnemyDamage, except that the third of power is added
                // outside the short cast.
                int attack = (short) (GameData.spellData[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(spellListRow) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn]) + powerBonus;
                // Element-versus-attribute matrix: equal values keep 100%; element 0 on attribute
                // 1, 1 on 2 and 2 on 0 get 150%; the reverse pairings get 50%. The attacker's
                // element bonus adds percentage points, so 60 at 150% with bonus 10 gives
                // 60*160/100 = 96. The (short) cast binds only to attack, so the product is
                // computed as an int, and other element or attribute values leave attack unscaled.
                switch (element) {
                case 0:
                    switch (units[slot].getAttribute()) {
                    case 0:
                        attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                    }
                    break;
                case 1:
                    switch (units[slot].getAttribute()) {
                    case 0:
                        attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                    }
                    break;
                case 2:
                    switch (units[slot].getAttribute()) {
                    case 0:
                        attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                    }
                }

                // Defense is subtracted after the element scaling; for example, 96 - 26 = 70.
                int net = attack - defense;
                // damageTier picks the share of net damage. For example, net 70 gives 14 in tier
                // 0, 7 in tier 1 and 7+3 = 10 in tier 3. Tier 5 uses 40% when
                // Constants.skillTimed is set and 20% otherwise.
                switch (this.damageTier) {
                case 0:
                    units[slot].damage = (short) ((net << 1) / 10);
                    break;
                case 1:
                    units[slot].damage = (short) (net / 10);
                    break;
                case 2:
                    units[slot].damage = (short) (net / 10 + 2);
                    break;
                case 3:
                    units[slot].damage = (short) (net / 10 + 3);
                    break;
                case 4:
                    units[slot].damage = (short) (net / 10 + 4);
                    break;
                case 5:
                    if (Constants.skillTimed) {
                        units[slot].damage = (short) ((net << 2) / 10);
                    } else {
                        units[slot].damage = (short) ((net << 1) / 10);
                    }
                }

                // Any result at or below 0, including the case where defense exceeds the attack,
                // becomes 1.
                if (units[slot].damage <= 0) {
                    units[slot].damage = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the enemy skill skillId, used by units[actingUnitIndex], to the party members in
     * Game.entries, rolling BattleUnit.rollHit per member. It subtracts no defense and sets no
     * minimum, so a member can take 0.
     */
    private void computeEnemyGroupDamage() {
        try {
            short skillRow = 0;
            skillRow = GameData.spellIndexOf(this.skillId);
            int attribute = units[actingUnitIndex].getAttribute();

            for (int entry = 0; entry < Game.entries.length; ++entry) {
                Game.entries[entry].receivedDamage = 0;
                Game.entries[entry].missed = 0;
                if (!BattleUnit.rollHit()) {
                    Game.entries[entry].missed = 1;
                    continue;
                }

                // Power uses level row 0 only: (skill power + 1) times the multiplier, plus the
                // base. For example, power 3, multiplier 5 and base 10 give 4*5+10 = 30.
                int power = (short) ((GameData.spellData[skillRow][2] + 1) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn]);
                // Uses the same 150/100/50 matrix as the hero side, with the enemy's attribute as
                // attacker, each member's element as defender, and the enemy's attribute bonus
                // added. For example, attribute 0 on element 1 with bonus 0 gives 30*150/100 = 45.
                // A member whose element is outside 0 to 2 keeps receivedDamage 0.
                switch (attribute) {
                case 0:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        Game.entries[entry].receivedDamage = power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        Game.entries[entry].receivedDamage = power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        Game.entries[entry].receivedDamage = power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 1:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        Game.entries[entry].receivedDamage = power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        Game.entries[entry].receivedDamage = power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        Game.entries[entry].receivedDamage = power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 2:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        Game.entries[entry].receivedDamage = power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        Game.entries[entry].receivedDamage = power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        Game.entries[entry].receivedDamage = power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-target version for the member at targetEntryIndex. It returns the stored damage, or 0 on a
     * miss or when an exception is caught.
     */
    private int rollEnemyDamage() {
        try {
            short damage = (short) this.calculateEnemyDamage();
            Game.entries[this.targetEntryIndex].receivedDamage = 0;
            Game.entries[this.targetEntryIndex].missed = 0;
            // A roll under 5 is a miss and leaves receivedDamage at 0.
            if (Util.random(100) < 5) {
                Game.entries[this.targetEntryIndex].missed = 1;
            } else {
                // damage*10/10 yields damage unchanged. No minimum of 1 applies here, unlike
                // applyEnemyFlatDamage.
                Game.entries[this.targetEntryIndex].receivedDamage = (short) (damage * 10 / 10);
            }

            return Game.entries[this.targetEntryIndex].receivedDamage;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Works like computeEnemyGroupDamage, but tests for a miss with a Util.random(100) roll under
     * 5 instead of BattleUnit.rollHit, and scales power in place before storing it.
     */
    private void computeEnemyGroupDamageAdjusted() {
        try {
            short skillRow = 0;
            skillRow = GameData.spellIndexOf(this.skillId);
            int attribute = units[actingUnitIndex].getAttribute();

            for (int entry = 0; entry < Game.entries.length; ++entry) {
                Game.entries[entry].receivedDamage = 0;
                Game.entries[entry].missed = 0;
                if (Util.random(100) < 5) {
                    Game.entries[entry].missed = 1;
                    continue;
                }

                int power = (short) ((GameData.spellData[skillRow][2] + 1) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn]);
                switch (attribute) {
                case 0:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        power = (short) power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        power = (short) power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        power = (short) power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 1:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        power = (short) power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        power = (short) power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        power = (short) power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 2:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        power = (short) power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        power = (short) power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        power = (short) power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    }
                }

                // Written even when the element matches no case, so such a member takes the
                // unscaled power rather than 0.
                Game.entries[entry].receivedDamage = power;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like rollEnemyDamage but returns nothing and raises a hit of 0 or less to 1.
     */
    private void applyEnemyFlatDamage() {
        try {
            short damage = (short) this.calculateEnemyDamage();
            Game.entries[this.targetEntryIndex].receivedDamage = 0;
            Game.entries[this.targetEntryIndex].missed = 0;
            if (Util.random(100) < 5) {
                Game.entries[this.targetEntryIndex].missed = 1;
            } else {
                if (damage <= 0) {
                    damage = 1;
                }

                Game.entries[this.targetEntryIndex].receivedDamage = damage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-target hero attack on units[targetUnitIndex]. It takes attack minus defense from
     * calculateHeroDamage, rolls for a miss, then scales by damageTier as computeAllyDamage does.
     */
    private void applyHeroDamage() {
        try {
            // The short cast truncates the int result, so a net above 32767 wraps.
            short damage = (short) this.calculateHeroDamage();
            units[this.targetUnitIndex].damage = 0;
            units[this.targetUnitIndex].missed = 0;
            if (Util.random(100) < 5) {
                units[this.targetUnitIndex].missed = 1;
                return;
            }

            switch (this.damageTier) {
            case 0:
                units[this.targetUnitIndex].damage = (short) ((damage << 1) / 10);
                break;
            case 1:
                units[this.targetUnitIndex].damage = (short) (damage / 10);
                break;
            case 2:
                units[this.targetUnitIndex].damage = (short) (damage / 10 + 2);
                break;
            case 3:
                units[this.targetUnitIndex].damage = (short) (damage / 10 + 3);
                break;
            case 4:
                units[this.targetUnitIndex].damage = (short) (damage / 10 + 4);
                break;
            case 5:
                // In tier 5 this method reads confirmFlag, while computeAllyDamage reads
                // Constants.skillTimed. Net 70 gives 28 when the flag is set and 14 otherwise.
                if (this.confirmFlag) {
                    units[this.targetUnitIndex].damage = (short) ((damage << 2) / 10);
                } else {
                    units[this.targetUnitIndex].damage = (short) ((damage << 1) / 10);
                }
            }

            if (units[this.targetUnitIndex].damage <= 0) {
                units[this.targetUnitIndex].damage = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Area hero attack over all units. Unlike computeAllyDamage, it keeps looping after a miss and
     * scales net damage by skill code instead of damageTier.
     */
    private void computeAllyGroupDamage() {
        int skillIndex = 0;
        short slotSkill = Game.entries[playerIndex].spells[spellListRow][0];
        // Column 0 of the skill row is the skill code that selects the scaling below.
        short skillCode = GameData.spellData[slotSkill][0];
        int level = Math.abs(GameData.spellData[slotSkill][1]);
        skillIndex = this.findLevelRow(level);
        int element = Game.entries[playerIndex].getElement();
        int powerBonus = Game.entries[playerIndex].getPower() / 3;

        try {
            for (short slot = 0; slot < units.length; ++slot) {
                int defense = units[slot].getDefense();
                units[slot].damage = 0;
                units[slot].missed = 0;
                if (!BattleUnit.rollHit()) {
                    units[slot].missed = 1;
                } else {
                    int attack = (short) (GameData.spellData[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(spellListRow) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn] + powerBonus);
                    switch (element) {
                    case 0:
                        switch (units[slot].getAttribute()) {
                        case 0:
                            attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                        }
                        break;
                    case 1:
                        switch (units[slot].getAttribute()) {
                        case 0:
                            attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                        }
                        break;
                    case 2:
                        switch (units[slot].getAttribute()) {
                        case 0:
                            attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                        }
                    }

                    int net = attack - defense;
                    // Codes 3010 and 3011 follow Effect.pressTier(), and codes 3110 and 3111 follow
                    // areaStep. The first step (phase 0, or areaStep up to 3) gives 80% and the
                    // second gives 120%, so net 50 gives 40 and then 60. Any other code, or a
                    // phase other than 0 or 1, leaves damage 0.
                    switch (skillCode) {
                    case 3010:
                    case 3011:
                        switch (Effect.pressTier()) {
                        case 0:
                            units[slot].damage = (short) ((net << 3) / 10);
                            break;
                        case 1:
                            units[slot].damage = (short) (net * 12 / 10);
                        }

                        // Only negative results become 1, so a net of exactly 0 stays 0.
                        if (units[slot].damage < 0) {
                            units[slot].damage = 1;
                        }
                        break;
                    case 3110:
                    case 3111:
                        if (this.areaStep <= 3) {
                            units[slot].damage = (short) ((net << 3) / 10);
                        } else {
                            units[slot].damage = (short) (net * 12 / 10);
                        }

                        if (units[slot].damage < 0) {
                            units[slot].damage = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns attack minus the defense of units[targetUnitIndex] for the current skill of
     * Game.entries[playerIndex], using the same raw attack and element matrix as
     * computeAllyDamage. The result may be negative; the callers clamp it. Returns 0 on any caught
     * exception.
     */
    private int calculateHeroDamage() {
        try {
            int element = Game.entries[playerIndex].getElement();
            short slotSkill = Game.entries[playerIndex].spells[spellListRow][0];
            int level = Math.abs(GameData.spellData[slotSkill][1]);
            int skillIndex = this.findLevelRow(level);
            int powerBonus = Game.entries[playerIndex].getPower() / 3;
            int defense = units[targetUnitIndex].getDefense();
            int attack = (short) (GameData.spellData[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(spellListRow) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn] + powerBonus);
            switch (element) {
            case 0:
                switch (units[targetUnitIndex].getAttribute()) {
                case 0:
                    attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 1:
                    attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 2:
                    attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                }
                break;
            case 1:
                switch (units[targetUnitIndex].getAttribute()) {
                case 0:
                    attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 1:
                    attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 2:
                    attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                }
                break;
            case 2:
                switch (units[targetUnitIndex].getAttribute()) {
                case 0:
                    attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 1:
                    attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 2:
                    attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                }
            }

            return attack - defense;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the scaled power of enemy skill skillId from units[actingUnitIndex] against the element
     * of Game.entries[targetEntryIndex], with no defense and no hit roll. rollEnemyDamage and
     * applyEnemyFlatDamage build on this value.
     */
    private int calculateEnemyDamage() {
        try {
            int power = 0;
            short skillRow = 0;
            skillRow = GameData.spellIndexOf(this.skillId);
            int attribute = units[actingUnitIndex].getAttribute();
            // The short cast covers the whole base expression. Unlike in the group methods, the
            // scaled product below is not cast again.
            power = (short) ((GameData.spellData[skillRow][2] + 1) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn]);
            switch (attribute) {
            case 0:
                switch (Game.entries[this.targetEntryIndex].getElement()) {
                case 0:
                    power = power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    break;
                case 1:
                    power = power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    break;
                case 2:
                    power = power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                }
                break;
            case 1:
                switch (Game.entries[this.targetEntryIndex].getElement()) {
                case 0:
                    power = power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    break;
                case 1:
                    power = power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    break;
                case 2:
                    power = power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                }
                break;
            case 2:
                switch (Game.entries[this.targetEntryIndex].getElement()) {
                case 0:
                    power = power * (150 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    break;
                case 1:
                    power = power * (50 + units[actingUnitIndex].getAttributeBonus()) / 100;
                    break;
                case 2:
                    power = power * (100 + units[actingUnitIndex].getAttributeBonus()) / 100;
                }
            }

            return power;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Single-target hero attack whose share of net damage follows areaStep instead of damageTier.
     */
    private void applyHeroSpecialDamage() {
        try {
            short damage = (short) this.calculateHeroDamage();
            // The miss roll is taken before the fields are reset; a roll under 5 misses and leaves
            // damage 0.
            int roll = Util.random(100);
            units[this.targetUnitIndex].damage = 0;
            units[this.targetUnitIndex].missed = 0;
            if (roll < 5) {
                units[this.targetUnitIndex].missed = 1;
                return;
            }

            // areaStep 0, 3 and 4 give 30%, and 1 and 2 give 20%, so net 70 gives 21 or 14. Any
            // other step leaves 0, which the clamp raises to 1.
            switch (this.areaStep) {
            case 0:
                units[this.targetUnitIndex].damage = (short) (damage * 3 / 10);
                break;
            case 1:
            case 2:
                units[this.targetUnitIndex].damage = (short) ((damage << 1) / 10);
                break;
            case 3:
            case 4:
                units[this.targetUnitIndex].damage = (short) (damage * 3 / 10);
            }

            if (units[this.targetUnitIndex].damage <= 0) {
                units[this.targetUnitIndex].damage = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

/*
 * Resolves an enemy unit's attack on one party member and draws the battle list panels and the
 * turn-order column. The attacker is units[actingUnitIndex], whose row of unitStats is picked by
 * getTypeId, and the target is Game.entries[targetEntryIndex]. computeDamage fills receivedDamage, missed
 * and the attacker's absorbed; applyStatusSkill may add a status; applyReceivedDamage then subtracts
 * receivedDamage from hp and sets state 13 at zero, the state allDefeated counts. Both list panels
 * share cursorRow, firstVisibleRow and visibleRows as a scroll window. drawTurnOrder steps
 * turnSlideOffset and turnMarkFrame once per call, so drawing also drives those animations.
 */


	
	
	public static Image cardImage = null;
	
	
	/**队列面板底图*/
	public static Image partyPanelImage = null;










	







	




	private static Image niaorenBigHeadImage =  null;
	

	/**
	 * 检测所有人物或所有怪物是否已阵亡，并置标记。
	 * @return 是否有一方全部阵亡（人物或怪物）
	 */
	private static boolean allDefeated() {
		// Both flags start true and each loop clears its flag at the first member not in state 13.
		// Game.battleResult ends as 6 only when some player is up and every unit is down, and as 7
		// otherwise; one living player and one living unit gives 6 after the first loop, then 7
		// after the second.
		allPlayersDown = true;
		allUnitsDown = true;
		Game.battleResult = 7;
		short i = 0;
		for (i = 0; i < Game.entries.length; ++i) {
			if (Game.entries[i].getAnim() != 13) {
				allPlayersDown = false;
				Game.battleResult = 6;
				break;
			}
		}
		for (i = 0; i < units.length; ++i) {
			if (units[i].getAnim() != 13) {
				allUnitsDown = false;
				Game.battleResult = 7;
				break;
			}
		}
		return allPlayersDown | allUnitsDown;
	}
	
	/**
	 * 怪物攻击时，按其属性表第23列，以20%的几率对当前角色附加状态。
	 */
	private void applyStatusSkill() {
		try {
			short statusCode;
			// Column 23 of the attacker's row holds the status code; -1 means it never inflicts
			// one.
			if((statusCode = unitStats[units[actingUnitIndex].getTypeId()][23]) == -1) {
				return;
			}
			int i;
			if((i = Util.random(100)) < 20) {
				// A sealed player takes no new status; below, barrier blocks every code and immune
				// blocks only code 7.
				if(Game.entries[targetEntryIndex].statuses[Constants.STATUS_SEAL] == 0) {
					switch(statusCode) {
					// Code 7 sets STATUS_SLEEP to 3, codes 8 to 11 set their status to 5, and
					// pendingStatus records the status index just set; any other code changes
					// nothing.
					case 0x7:
						if(
						Game.entries[targetEntryIndex].statuses[Constants.statusBarrier] == 0 
						&& Game.entries[targetEntryIndex].statuses[Constants.statusImmune] == 0)
						{
							Game.entries[targetEntryIndex].statuses[Constants.STATUS_SLEEP] = 3;
							pendingStatus = Constants.STATUS_SLEEP;
							Game.entries[targetEntryIndex].applyStatus();
						}
						break;
					case 0x8:
						if(Game.entries[targetEntryIndex].statuses[Constants.statusBarrier] == 0) {
							Game.entries[targetEntryIndex].statuses[Constants.STATUS_POISON] = 5;
							pendingStatus = Constants.STATUS_POISON;
							Game.entries[targetEntryIndex].applyStatus();
						}
						break;
					case 0x9:
						if(Game.entries[targetEntryIndex].statuses[Constants.statusBarrier] == 0) {
							Game.entries[targetEntryIndex].statuses[Constants.silence] = 5;
							pendingStatus = Constants.silence;
							Game.entries[targetEntryIndex].applyStatus();
						}
						break;
					case 0xa:
						if(Game.entries[targetEntryIndex].statuses[Constants.statusBarrier] == 0) {
							Game.entries[targetEntryIndex].statuses[Constants.STATUS_CONFUSE] = 5;
							pendingStatus = Constants.STATUS_CONFUSE;
							Game.entries[targetEntryIndex].applyStatus();
						}
						break;
					case 0xb:
						if(Game.entries[targetEntryIndex].statuses[Constants.statusBarrier] == 0) {
							Game.entries[targetEntryIndex].statuses[Constants.STATUS_WEAKEN] = 5;
							pendingStatus = Constants.STATUS_WEAKEN;
							Game.entries[targetEntryIndex].applyStatus();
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
	 * 计算当前敌方单位对当前角色造成的伤害，存入 receivedDamage；
	 * 吸血型攻击（属性表第9列为负）的吸收量存入 absorbed。
	 * 伤害 = (攻击 - 防御) * (攻击倍率 + 100 - 抗性) / 100
	 */
	private void computeDamage() {
		try {
			BattleUnit fighter = units[actingUnitIndex];
			// Base attack is column 1 times level plus column 2, e.g. 8 * 10 + 40 = 120. statuses[0]
			// adds a bonus scaled by skillLevels[6][2] + 1; STATUS_ATK_DOWN subtracts ten growth
			// steps of attackBuffRow.
			int baseAttack = unitStats[fighter.getTypeId()][1]*fighter.level + unitStats[fighter.getTypeId()][2];
			baseAttack += fighter.statuses[0] > 0 ?
					(GameData.skillLevels[6][2] + 1) * GameData.levelTable[GameData.attackBuffRow][GameData.multiplierColumn] + GameData.levelTable[GameData.attackBuffRow][GameData.baseColumn] : 0;
			baseAttack -= fighter.statuses[Constants.STATUS_ATK_DOWN] > 0 ?
					10 * GameData.levelTable[GameData.attackBuffRow][GameData.multiplierColumn] + GameData.levelTable[GameData.attackBuffRow][GameData.baseColumn]	: 0;
			// Column 17, sign dropped, is a one-based levelTable row whose columns 1 and 2 give
			// the per-point and flat parts of the attack-up bonus, multiplied by column 18.
			int attackUpRow = Math.abs(unitStats[fighter.getTypeId()][17]);
			short perPoint = GameData.levelTable[attackUpRow-1][GameData.multiplierColumn];
			short flatBonus = GameData.levelTable[attackUpRow-1][GameData.baseColumn];
			short attack = (short)(baseAttack + (fighter.statuses[Constants.statusAttackUp] > 0 ? unitStats[fighter.getTypeId()][18] * perPoint + flatBonus : 0));
			short defense = (short)Game.entries[targetEntryIndex].getDefense();
			short attackRate = (short)units[actingUnitIndex].getAttackRate();
			//角色对该攻击属性的抗性
			int resistance;
			if(unitStats[units[actingUnitIndex].getTypeId()][9] < 0 && units[actingUnitIndex].resistances[0] > 0) {
				resistance = Game.entries[targetEntryIndex].getFireResist();
			} else if(unitStats[units[actingUnitIndex].getTypeId()][9] < 0 && units[actingUnitIndex].resistances[1] > 0) {
				resistance = Game.entries[targetEntryIndex].getIceResist();
			} else if(unitStats[units[actingUnitIndex].getTypeId()][9] < 0 && units[actingUnitIndex].resistances[2] > 0) {
				resistance = Game.entries[targetEntryIndex].getThunderResist();
			} else {
				resistance = unitStats[units[actingUnitIndex].getTypeId()][9] > 0 ? Game.entries[targetEntryIndex].getFireResist()
						: unitStats[units[actingUnitIndex].getTypeId()][10] > 0 ? Game.entries[targetEntryIndex].getIceResist()
						: unitStats[units[actingUnitIndex].getTypeId()][11] > 0 ? Game.entries[targetEntryIndex].getThunderResist() : 0;
			}
			// Attack 120, defense 40, attack rate 10, resist 20: (120 - 40) * (10 + 100 - 20) /
			// 100 = 80 * 90 / 100 = 72.
			short damage = (short)((attack - defense) * (attackRate + 100 - (short)resistance) / 100);
			// Cleared before any early return so a sealed or missed hit never keeps the previous
			// attack's values.
			Game.entries[targetEntryIndex].receivedDamage = 0;
			Game.entries[targetEntryIndex].missed = 0;
			// A sealed player is untouched by a draining attack: receivedDamage stays 0 and nothing
			// is absorbed.
			if(unitStats[units[actingUnitIndex].getTypeId()][9] < 0 && Game.entries[targetEntryIndex].statuses[Constants.STATUS_SEAL] != 0 )
			{
				units[actingUnitIndex].absorbed = 0;			
				return;
			}
			// A miss needs a roll of 5 or below and Constants.guardTimed set; a missed draining
			// attack absorbs nothing.
			boolean notDodged =  Util.random(100) > 5;
			if((! notDodged) && Constants.guardTimed)
			{
				Game.entries[targetEntryIndex].missed = 1;

				if(unitStats[units[actingUnitIndex].getTypeId()][9] < 0
						&& Game.entries[targetEntryIndex].statuses[Constants.invincible] == 0
						&& Game.entries[targetEntryIndex].statuses[Constants.STATUS_SEAL] == 0)
				{
					units[actingUnitIndex].absorbed = 0;			
				}
				return;
			}

			// Any landed hit does at least 1 damage, even when defense exceeds attack.
			if(damage <= 0)
				damage = 1;

				// Guarding cuts the hit to 70 percent, e.g. 72 * 70 / 100 = 50. A draining
				// attacker absorbs half of that, 25, unless the player has invincible.
				if( Game.entries[targetEntryIndex].defending )
				{
					Game.entries[targetEntryIndex].receivedDamage = (short)(damage * 70/100);
					if(unitStats[units[actingUnitIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(Game.entries[targetEntryIndex].statuses[Constants.invincible] == 0)
					{
						units[actingUnitIndex].absorbed = (short)(damage * 70/100 >> 1 );
					}
					return;

				}

				// Critical chance is column 6 minus the focus-down penalty, checked against
				// Util.random(100); the flag lives in Constants and the branches below read it.
				short critChance = unitStats[units[actingUnitIndex].getTypeId()][6];
				int focusPenalty = units[actingUnitIndex].statuses[Constants.statusFocusDown] > 0? 
						10 * GameData.levelTable[GameData.focusDownRow][GameData.multiplierColumn] + GameData.levelTable[GameData.focusDownRow][GameData.baseColumn]	: 0;
				if(Util.random(100) < critChance - focusPenalty)
				{
					Constants.criticalHit = true;
				}

				// Unguarded hits take one of three scales. guardTimed gives full damage. A critical
				// without guardTimed doubles it, 72 to 144 with 72 absorbed. Otherwise it is 1.5
				// times, 72 to 108 with 54 absorbed. A draining attacker absorbs half the dealt
				// damage each time.
				if(  Constants.guardTimed )
				{
					Game.entries[targetEntryIndex].receivedDamage = damage;

					if(unitStats[units[actingUnitIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(Game.entries[targetEntryIndex].statuses[Constants.invincible] == 0)
					{
						units[actingUnitIndex].absorbed = (short)(damage  >> 1) ;
					}

					return;
				}
				else if( Constants.criticalHit && 
						! Constants.guardTimed)
				{
					Game.entries[targetEntryIndex].receivedDamage = (short)(damage << 1);

					if(unitStats[units[actingUnitIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(Game.entries[targetEntryIndex].statuses[Constants.invincible] == 0)
					{
						units[actingUnitIndex].absorbed = damage ;
					}

					return;
				}
				else
				{
					Game.entries[targetEntryIndex].receivedDamage = damage * 3/2;

					if(unitStats[units[actingUnitIndex].getTypeId()][9] >= 0) {
						return;
					}
					
					if(	Game.entries[targetEntryIndex].statuses[Constants.invincible] == 0)
					{
						units[actingUnitIndex].absorbed = (short)(damage * 3/2 >> 1);
					}
				}
				
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把计算出的伤害结算到当前角色，并增加3点能量；受保护状态下不结算。
	 */
	private void applyReceivedDamage() {
		try {
			// Seal, invincible or barrier skip the whole step: no hp loss and no energy gain.
			if(Game.entries[targetEntryIndex].statuses[Constants.STATUS_SEAL] > 0) {
				return;
			} else if(Game.entries[targetEntryIndex].statuses[Constants.invincible] != 0) {
				return;
			} else if(Game.entries[targetEntryIndex].statuses[Constants.statusBarrier] > 0) {
				return;
			}
			Game.entries[targetEntryIndex].energy += 3;
			Game.entries[targetEntryIndex].setEnergy( Game.entries[targetEntryIndex].energy );
			
			// Uses receivedDamage as computeDamage left it for this targetEntryIndex; run without a fresh
			// computeDamage, it applies the stored value again.
			Game.entries[targetEntryIndex].hp -=Game.entries[targetEntryIndex].receivedDamage;

			Game.entries[targetEntryIndex].setHp(Game.entries[targetEntryIndex].hp);

			// State 13 is the downed state allDefeated checks.
			if( Game.entries[targetEntryIndex].hp <= 0)
			{
				Game.entries[targetEntryIndex].setAnim((byte) 13 );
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
		int titleY = GameMenu.numberFont.getHeight() / 16 * titleRow;
		int  rowHeight = GameMenu.numberFont.getHeight() / 16;
		final  int panelX = 89;
		drawPanelFrame(g, panelX, 25, 150, 150);
		drawPanelFrame(g, 239, 25, 80, 150);
		drawPanelFrame(g, panelX +19, 25-13, 37, 18);
		g.setColor(0xa77833);
		g.drawRect(panelX +5, 32, 138, 132);
		Util.drawRegion(0, titleY, 23, rowHeight, 116, 15, g, GameMenu.numberFont, 0, 0);
		g.drawImage(header, 90, 9, 0);
		if(showHeader) {
			Util.drawRegion(0, 0, 11, 11, 241, 110, g, GameMenu.statLabelStrip, 0, 0);
			Util.drawRegion(11, 0, 11, 11, 274, 110, g, GameMenu.statLabelStrip, 0, 0);
			Util.drawRegion(165, 0, 44, 11, 241, 122, g, GameMenu.statLabelStrip, 0, 0);
			// Each number's x moves right by 5 per digit from 291. A 5x7 slice of digitImage at x
			// 50 goes at 299 and the number 10 at 312. Progress uses spells[spellListRow][1]
			// % 10, so it is always one digit.
			GameMenu.drawNumber(g, digitImage, Game.entries[playerIndex].getSkillLevel(spellListRow), 291 + GameMenu.digitCount(Game.entries[playerIndex].getSkillLevel(spellListRow)) * 5, 112);
			Util.drawRegion(g, digitImage, 50, 0, 5, 7, 299, 112, 0);
			GameMenu.drawNumber(g, digitImage, 10, 312, 112);
			GameMenu.drawNumber(g, digitImage, Game.entries[playerIndex].spells[spellListRow][1] % 10, 291 + GameMenu.digitCount(Game.entries[playerIndex].spells[spellListRow][1] % 10) * 5, 124);
			Util.drawRegion(g, digitImage, 50, 0, 5, 7, 299, 124, 0);
			GameMenu.drawNumber(g, digitImage, 10, 312, 124);
		}
		Util.drawRegion(0, 12 * GameMenu.digitHeight, GameMenu.digitWidth, GameMenu.digitHeight, 119, 40, g, GameMenu.numberFont, 0, 0);
		Util.drawRegion(0, 11 * GameMenu.digitHeight, GameMenu.digitWidth, GameMenu.digitHeight, 184, 40, g, GameMenu.numberFont, 0, 0);
		Util.drawRegion(costLabelX, 14 * GameMenu.digitHeight, GameMenu.digitWidth / 2, GameMenu.digitHeight, 208, 40, g, GameMenu.numberFont, 0, 0);
		//行分隔线
		for(int i = 1; i <= (Game.screenHeight-110)/25; i ++)
		{
			g.drawLine(114, 30 + i * 25, 219, 30 + i*25);	
		}
		// Read before any length check, so entries must be nonempty and selectedIndex valid.
		String descriptionLines[] = GameScene.wrapText(itemMatrix[entries[selectedIndex][0]][2], 75, 0);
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
							.append(Game.entries[playerIndex].getMp()).toString(), 
							196,
							Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				} else {
					g.drawString((new StringBuffer()).append("")
							.append(costTable[entries[i][0]][costColumn]).toString(), 
							196,
							Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				}
				if(entries.length > 0) {
					Util.drawTransformed(g, GameMenu.cursorIcon, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 35 + selectedIndex * 25,
									0, Util.SIDEWAYS);
					for(int j = 0; j < descriptionLines.length; j ++) {
						g.drawString(descriptionLines[j], 244, Game.screenHeight / 2 - 50 - 65 + 40 + j * Game.lineHeight, 0);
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
							.append(Game.entries[playerIndex].getMp()).toString(), 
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
				Util.drawTransformed(g, GameMenu.cursorIcon, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 35 + 25 * (selectedIndex - firstVisibleRow),
								0, Util.SIDEWAYS);
				for(int j = 0; j < descriptionLines.length; j ++) {
					g.drawString(descriptionLines[j], 244, Game.screenHeight / 2 - 50 - 65 + 40 + j * Game.lineHeight, 0);
				}
			}
			// The track is drawn in two clipped pieces, the lower one anchored at y 164, then the
			// clip is reset to the full screen so later drawing isn't cut.
			g.setClip(panelX+5, 35, 10, 120);
			g.drawImage(GameMenu.scrollBar, 94, 31, 0);
			g.setClip(panelX+5, 150, 10, 20);
			g.drawImage(GameMenu.scrollBar, 94, 164, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			if(firstVisibleRow == entries.length - visibleRows) {
				g.drawImage(GameMenu.scrollThumb, 94+1, 148, 0);
			} else {
				// The thumb runs from 55 to 148 in proportion to scroll: 10 entries, 4 visible and
				// firstVisibleRow 3 give 55 + 93 * 3 / 6 = 101.
				g.drawImage(GameMenu.scrollThumb, 94+1, 55 + 93 * firstVisibleRow / (entries.length - visibleRows), 0);
			}
		}
	
	}
		
	/**
	 * 效果列表面板，带滚动条
	 * 
	 * @param g
	 */
	private void drawItemPanel(Graphics g) {
		// Same layout as drawSkillPanel, with fixed title row 1, the ringItemIconSelected header
		// and text row 13 as the second heading.
		int titleY = GameMenu.numberFont.getHeight() / 16;
		int  rowHeight = GameMenu.numberFont.getHeight() / 16;
		final int panelX = 89;
		drawPanelFrame(g, panelX, 25, 150, 150);
		drawPanelFrame(g, 239, 25, 80, 150);
		drawPanelFrame(g, panelX + 19, 25-13, 37, 18);
		g.setColor(0xa77833);
		g.drawRect(panelX + 5, 32, 138, 132);
		Util.drawRegion(0, titleY, 23, rowHeight, 116, 15, g, GameMenu.numberFont, 0, 0);
		g.drawImage(ringItemIconSelected, 90, 9, 0);
		for(int i = 1; i <= (Game.screenHeight-110)/25; i ++)
		{
			g.drawLine(114, 30 + i * 25, 219, 30 + i*25);	
		}
		Util.drawRegion(0, 12 * GameMenu.digitHeight, GameMenu.digitWidth, GameMenu.digitHeight, 119, 40, g, GameMenu.numberFont, 0, 0);
		Util.drawRegion(0, 13 * GameMenu.digitHeight, GameMenu.digitWidth, GameMenu.digitHeight, 189, 40, g, GameMenu.numberFont, 0, 0);
		// An empty list draws no rows or description, but the scroll track and thumb below are
		// still drawn.
		if(itemRows.length > 0) {
			if( itemRows.length <= visibleRows) {
				for(short i = 0; i < itemRows.length; i ++) {
					g.setColor(0x0);
					g.drawString(itemRows[i][1], 119,Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
				
					g.drawString(itemRows[i][3], 196, Game.screenHeight / 2 - 35 - 65 + 40 + i * 25, 0);
					if(itemRows.length > 0) {
						Util.drawTransformed(g, GameMenu.cursorIcon, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 40 + 25 * cursorRow,
							0, Util.SIDEWAYS);
					}
				}
			} else {
				for(short i = firstVisibleRow; i < firstVisibleRow + visibleRows; i ++) {
					g.setColor(0x0);
					g.drawString(itemRows[i][1], 119,Game.screenHeight / 2 - 35 - 65 + 40 + 25 * (i-firstVisibleRow), 0);
				
					g.drawString(itemRows[i][3], 196, Game.screenHeight / 2 - 35 - 65 + 40 +25 * (i-firstVisibleRow), 0);
				}
				Util.drawTransformed(g, GameMenu.cursorIcon, 106 - Game.tick%4, Game.screenHeight / 2 - 30 - 65 + 40 + 25 * (cursorRow-firstVisibleRow),
						0, Util.SIDEWAYS);
			}
			// Read by absolute index, so cursorRow must be below itemRows.length.
			String[] descriptionLines = GameScene.wrapText(itemRows[cursorRow][2], 75, 0);
			for(int i = 0; i < descriptionLines.length; i ++) {
				g.drawString(descriptionLines[i], 244, Game.screenHeight / 2 - 50 - 65 + 40 + i * Game.lineHeight, 0);
			}
		}
		g.setClip(panelX+5, 35, 10, 120);
		g.drawImage(GameMenu.scrollBar, 89+5, 31, 0);
		g.setClip(panelX+5, 150, 10, 20);
		g.drawImage(GameMenu.scrollBar, 94, 164, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if(firstVisibleRow == itemRows.length - visibleRows) {
			g.drawImage(GameMenu.scrollThumb, 94+1, 148, 0);
		} else {
			g.drawImage(GameMenu.scrollThumb, 94+1, 55 + 93 * firstVisibleRow / (itemRows.length - visibleRows), 0);
		}
	}
	
	
	/*****************************BATTLE***********************************************************************************/


	/**
	 * 绘制左侧的行动队列头像，以及当前行动者的受击效果。
	 */
	private void drawTurnOrder(Graphics g) {
		int capped = 0;
		if(turnSlideOffset > 0) {
			turnSlideOffset -= 2;
		}
		if(turnMarkFrame > 0) {
			turnMarkFrame += 4;
		}
		// At the cap, capped becomes 1, which stops the extra actor icon drawn further down.
		if(turnMarkFrame >= 24) {
			turnMarkFrame = 24;
			capped = 1;
		}
		
		g.drawImage(partyPanelImage, 10, 200, Graphics.BOTTOM | Graphics.LEFT);
		int rowY;
		// Base y is screenHeight - 66 - 2 * cooldown, e.g. 240 - 66 - 24 = 150; each living entry
		// goes one 24-pixel row up from there.
		rowY = Game.screenHeight - 90 + 24 - (cooldown << 1);
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// The actor is drawn at the fixed spot screenHeight - 90 using the lastActorIcon icon, not
		// its own iconId.
		if( turnOrder[movedHeadSlot].hp > 0 )
			drawHeadIcon(g, lastActorIcon, 12, Game.screenHeight - 90, turnOrder[movedHeadSlot].headVariant);
		// Entries up to and including the actor stack upward; a nonzero turnSlideOffset reserves
		// the actor's row but leaves it blank.
		for(int slot = 0; slot < movedHeadSlot + 1; slot++) {
			if((slot == movedHeadSlot) && turnSlideOffset != 0) {
				rowY -= 24;
			}
			else if( turnOrder[slot].hp > 0) {
				rowY -= 24;
				drawHeadIcon(g, turnOrder[slot].iconId, 12, rowY, turnOrder[slot].headVariant);
				if(currentState == 4 || currentState == 5 ||
						currentState == 18 || currentState == 17) {
					if(selectedIcon == turnOrder[slot].id) {
						drawCommandRing(g, 15, rowY + 5, 4, 10);
					}
				}
				 if(Constants.selectMode == 1 && selectedIcon == turnOrder[slot].id) {
					g.drawImage(turnMarkerImage, 12, rowY + 2, Graphics.TOP | Graphics.LEFT);
				 }
			}
		}
		
		// actorRowY keeps the y reached after the actor's row, where the hit effect and extra actor icon
		// are drawn.
		int actorRowY = rowY;
		// Later entries start lower by twice turnSlideOffset, so they slide up 4 pixels per call as
		// the timer drops by 2.
		rowY += turnSlideOffset << 1;
		for(int slot = movedHeadSlot + 1; slot < turnOrder.length; slot++) {
			if( turnOrder[slot].hp > 0) {
				rowY -= 24;
				drawHeadIcon(g, turnOrder[slot].iconId, 12, rowY, turnOrder[slot].headVariant);
				if(currentState == 4 || currentState == 5 ||
						currentState == 18 || currentState == 17) {
					if(selectedIcon == turnOrder[slot].id) {
						drawCommandRing(g, 15, rowY + 5, 4, 10);
					}
				}
				if(Constants.selectMode == 1 && selectedIcon == turnOrder[slot].id) {
					g.drawImage(turnMarkerImage, 12, rowY + 2, Graphics.TOP | Graphics.LEFT);
				 }
			}
		}
		
		if(turnMarkFrame > 0 && capped != 1) {
			drawHeadIcon(g, lastActorIcon, 12, actorRowY, turnOrder[movedHeadSlot].headVariant);
		}
		
		//受击效果分两段：1~9 与 11~19
		if(turnMarkFrame > 0 && turnMarkFrame < 10) {
			g.drawImage(effectImageEarly, 12, actorRowY, 0);
		} else if(turnMarkFrame > 10 && turnMarkFrame < 20) {
			g.drawImage(effectImageLate, 12, actorRowY, 0);
		}
		
		g.drawImage(footerImage, 7, Game.screenHeight - 95, 0);
	}
	
	/**
	 * 按图标编号和形态绘制头像，横坐标固定为12。
	 */
	private static void drawHeadIcon(Graphics g, int iconId, int x, int y, int pose) {
		// -1 means no icon; an id in neither switch also draws nothing.
		if( iconId == -1 ) {
			return;
		}
		// The x argument is ignored and every icon goes to x 12. For ids with pose checks, a pose
		// not listed draws nothing.
		switch(iconId) {
		case 0:
			g.drawImage(heroHeadImage0, 12, y, 0);
			break;
		case 1:
			g.drawImage(heroHeadImage1, 12, y, 0);
			break;
		case 2:
			g.drawImage(heroHeadImage2, 12, y, 0);
			break;
		case 3:
		case 9:
			g.drawImage(hamaHeadImage, 12, y, 0);
			break;
		case 4:
		case 15:
		case 18:
			if(pose == 0 || pose == 5) {
				g.drawImage(maoqiuHeadImage, 12, y, 0);
			}
			if(pose == 1 || pose == 2 || pose == 3 || pose == 4) {
				g.drawImage(maoqiuBigHeadImage, 12, y, 0);
			}
			break;
		case 5:
		case 14:
		case 17:
			if(pose == 0) {
				g.drawImage(niaorenHeadImage, 12, y, 0);
			}
			if(pose == 1) {
				g.drawImage(niaorenBigHeadImage, 12, y, 0);
			}
			break;
		case 6:
		case 13:
		case 16:
		case 22:
			if(pose == 0) {
				g.drawImage(shenvHeadImage, 12, y, 0);
			}
			if(pose == 1 || pose == 2) {
				g.drawImage(shenvBigHeadImage, 12, y, 0);
			}
			break;
		case 7:
		case 11:
		case 12:
			if(pose == 0) {
				g.drawImage(jiangshiHeadImage, 12, y, 0);
			}
			if(pose == 1 || pose == 2 || pose == 3) {
				g.drawImage(jiangshiBigHeadImage, 12, y, 0);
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
			g.drawImage(kuiyaoHeadImage, 12, y, 0);
			break;
		case 32:
			g.drawImage(boluodawangHeadImage, 12, y, 0);
			break;
			
		case 33:
		case 34:
			g.drawImage(xuehunjiHeadImage, 12, y, 0);
			break;
		case 35:
		case 36:
		case 37:
		case 38:
			g.drawImage(liaoriHeadImage, 12, y, 0);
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
/*
 * Runs the battle command menu and turns the current party member's chosen command into a battle
 * state. Nearly all menu and turn state is static, so every instance shares the same cursor,
 * phase, active member (playerIndex) and timers. Drawing code places the six command icons on a
 * circle through offsetX/offsetY and cuts frames out of sprite strips with drawImageClipped.
 * handleCommand resolves skill IDs and applyCommandResult resolves action IDs, each dispatching to
 * a numbered setState code. saveStartStats must run before saveEndStats so the two per-member stat
 * tables can be compared after a battle.
 */

    public static int heightVoid;




    /**
     * Puts the menu cursor, scroll row, last target, state flag and turn timers back to the values
     * the static initializer gives them, so each new menu opens on the first command with cooldown
     * 12.
     */
    public static void resetMenu() {
        BattleScreen.ringIndex = 0;
        BattleScreen.lastMenuIndex = 0;
        BattleScreen.firstVisibleRow = 0;
        BattleScreen.lastActorIcon = -1;
        BattleScreen.awaitingTarget = 0;
        BattleScreen.cooldown = 12;
        BattleScreen.turnMarkFrame = 0;
        BattleScreen.movedHeadSlot = 0;
    }

    /**
     * timingCursorImage is a strip of three equal frames; the source x is a multiple of a third of its
     * width. With a 90-pixel strip the frames begin at 0, 30 and 60.
     */
    private void drawSelector(final Graphics graphics) {
        // During phase 2 of commands 50 or 56 the cursor sits 5 left of and 80 above the member
        // and switches from frame 1 to frame 2 once confirmFlag is set.
        if ((BattleScreen.currentState == 50 || BattleScreen.currentState == 56) && BattleScreen.phase == 2) {
            if (!this.confirmFlag) {
                drawImageClipped(graphics, BattleScreen.timingCursorImage, Game.entries[BattleScreen.playerIndex].x - 5, Game.entries[BattleScreen.playerIndex].y - 80, BattleScreen.timingCursorImage.getWidth() / 3, 0, BattleScreen.timingCursorImage.getWidth() / 3, BattleScreen.timingCursorImage.getHeight());
            }
            else {
                // width - width/3 is the start of the third frame, e.g. 90 - 30 = 60.
                drawImageClipped(graphics, BattleScreen.timingCursorImage, Game.entries[BattleScreen.playerIndex].x - 5, Game.entries[BattleScreen.playerIndex].y - 80, BattleScreen.timingCursorImage.getWidth() - BattleScreen.timingCursorImage.getWidth() / 3, 0, BattleScreen.timingCursorImage.getWidth() / 3, BattleScreen.timingCursorImage.getHeight());
            }
        }
        else if ((this.comboTimingOpen != 1 && BattleScreen.phase == 1) || (BattleScreen.currentState == 51 && BattleScreen.phase == 1) || (BattleScreen.currentState == 10 && BattleScreen.phase == 2)) {
            if (!this.areaCharged) {
                // Alternates frames 1 and 0 on the parity of Game.tick, which makes the
                // cursor blink.
                if (Game.tick % 2 == 0) {
                    drawImageClipped(graphics, BattleScreen.timingCursorImage, Game.entries[BattleScreen.playerIndex].x - 17, Game.entries[BattleScreen.playerIndex].y - 75, BattleScreen.timingCursorImage.getWidth() / 3, 0, BattleScreen.timingCursorImage.getWidth() / 3, BattleScreen.timingCursorImage.getHeight());
                }
                else {
                    drawImageClipped(graphics, BattleScreen.timingCursorImage, Game.entries[BattleScreen.playerIndex].x - 17, Game.entries[BattleScreen.playerIndex].y - 75, 0, 0, BattleScreen.timingCursorImage.getWidth() / 3, BattleScreen.timingCursorImage.getHeight());
                }
            }
        }
    }

    /**
     * Takes the first entry of the active member's spells row for spellListRow as a row of
     * GameData.spellData and returns that row's column 0, the ID applyCommandResult switches on.
     */
    private static int getSpellId() {
        return GameData.spellData[Game.entries[BattleScreen.playerIndex].spells[BattleScreen.spellListRow][0]][0];
    }

    /**
     * Same lookup for skills: first entry of the techniques row for techniqueListRow, then column 0 of
     * that GameData.skillTable row.
     */
    private static int getTechniqueId() {
        short skillRow = Game.entries[BattleScreen.playerIndex].techniques[BattleScreen.techniqueListRow][0];
        return GameData.skillTable[skillRow][0];
    }

    /**
     * Resolves the selected skill by its ID from getTechniqueId: it picks a target, applies
     * effects or costs, and chooses the next state. Every case except a failed 2110 falls through
     * to the shared tail at the end, which charges the action gauge and restarts the turn timers.
     */
    private void handleCommand() {
        short skillRow = Game.entries[BattleScreen.playerIndex].techniques[BattleScreen.techniqueListRow][0];
        // Row of GameData.levelTable used for the buff duration in case 2240. A skill column 1
        // of 0 or 2 both give row 1, and 3 gives row 2.
        int durationRow = Math.abs(GameData.skillTable[skillRow][1] - 1);
        switch (getTechniqueId()) {
            case 2000:
            case 2001:
            case 2100:
            case 2200:
            case 2201:
                // Single-enemy skills: the last flagged unit becomes targetUnitIndex and its iconId is
                // kept in selectedIcon before moving to state 17.
                BattleScreen.awaitingTarget = 1;
                this.targetingAllies = false;
                for (short i = 0; i < BattleScreen.units.length; ++i) {
                    if (BattleScreen.units[i].alive) {
                        this.targetUnitIndex = i;
                    }
                }

                BattleScreen.selectedIcon = BattleScreen.units[this.targetUnitIndex].iconId;
                this.selectCombatant(this.targetUnitIndex, 1);
                this.setState((byte)17);
                break;
            // Area skills apply their effect through applyAreaSkill, then clear unit state and
            // selection before state 39.
            case 2010:
            case 2011:
                for (short i = 0; i < BattleScreen.units.length; ++i) {
                    if (BattleScreen.units[i].alive) {
                        this.targetUnitIndex = i;
                    }
                }

                BattleScreen.selectedIcon = BattleScreen.units[this.targetUnitIndex].iconId;
                this.selectCombatant(this.targetUnitIndex, 1);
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
                BattleScreen.awaitingTarget = 1;
                this.targetingAllies = true;
                if (Game.entries[BattleScreen.playerIndex].iconId == 0) {
                    Game.allyCursor = 1;
                }
                else if (Game.entries[BattleScreen.playerIndex].iconId == 1) {
                    Game.allyCursor = 0;
                }
                else {
                    Game.allyCursor = 2;
                }
                if (Game.allyCursor >= Game.order.length) {
                    Game.allyCursor = 0;
                }
                this.targetEntryIndex = Game.order[Game.allyCursor];
                this.selectCombatant(this.targetEntryIndex, 0);
                BattleScreen.selectedIcon = Game.entries[this.targetEntryIndex].iconId;
                this.setState((byte)17);
                break;
            case 2040:
                this.resetAllUnits();
                this.deselectAll();
                // Self buff with a fixed duration of 7; pendingStatus records which status was set
                // so later states can show it.
                Game.entries[BattleScreen.playerIndex].statuses[Constants.silence] = 7;
                BattleScreen.pendingStatus = Constants.silence;
                Game.entries[BattleScreen.playerIndex].applyStatus();
                this.setState((byte)33);
                break;
            // Computes a value per flagged unit: (skill column 2 + skillPower) * 200 * rate / 100
            // + base - defense, floored at 1. For example, power 10, bonus 2, rate 50, base 5 and
            // defense 20 give 2400 * 50 / 100 + 5 - 20 = 1185.
            case 2110:
                try {
                    short damage = 0;
                    final short casterSkill = Game.entries[BattleScreen.playerIndex].techniques[BattleScreen.techniqueListRow][0];
                    for (short i = 0; i < BattleScreen.units.length; ++i) {
                        if (BattleScreen.units[i].alive) {
                            BattleScreen.units[i].damage = 0;
                            // The result is cast to short, so values beyond 32767 wrap before the
                            // floor check.
                            if ((damage = (short) ((GameData.skillTable[casterSkill][2] + Game.entries[BattleScreen.playerIndex].skillPower) * 200 * GameData.levelTable[0][GameData.multiplierColumn] / 100
                                    + GameData.levelTable[0][GameData.baseColumn] - BattleScreen.units[i].getDefense())) <= 0) {
                                damage = 1;
                            }
                            BattleScreen.units[i].damage = damage;
                        }
                    }

                    // Only the last flagged unit's value survives in damageTotal; with no flagged
                    // unit it is 0.
                    this.damageTotal = damage;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The total is paid from GameData.gold. When it exceeds them, dialogState 1
                // and state 31 are set and the method returns before the shared tail, so no gauge
                // cost or timer reset is applied.
                if (this.damageTotal <= GameData.gold) {
                    GameData.gold -= this.damageTotal;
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
                for (short i = 0; i < BattleScreen.units.length; ++i) {
                    if (BattleScreen.units[i].alive) {
                        this.targetUnitIndex = i;
                    }
                }
                BattleScreen.selectedIcon = BattleScreen.units[this.targetUnitIndex].iconId;
                this.selectCombatant(this.targetUnitIndex, 1);
                this.applyAreaSkill();
                this.resetAllUnits();
                this.deselectAll();
                this.setState((byte)59);
                break;
            // Single-target like 2000, except awaitingTarget is left unchanged.
            case 2202:
                this.targetingAllies = false;
                for (short i = 0; i < BattleScreen.units.length; ++i) {
                    if (BattleScreen.units[i].alive) {
                        this.targetUnitIndex = i;
                    }
                }
                this.selectCombatant(this.targetUnitIndex, 1);
                BattleScreen.selectedIcon = BattleScreen.units[this.targetUnitIndex].iconId;
                this.setState((byte)17);
                break;
            // Sets targetingAllies and moves straight to state 40 without choosing a target.
            case 2210:
            case 2211:
            case 2111:
                this.targetingAllies = true;
                this.setState((byte)40);
                break;
            // Self buff whose duration is read from the levelTable row computed at the start.
            case 2240:
                this.resetAllUnits();
                this.deselectAll();
                Game.entries[BattleScreen.playerIndex].statuses[Constants.STATUS_FREEZE] = GameData.levelTable[durationRow][GameData.turnsColumn];
                BattleScreen.pendingStatus = Constants.STATUS_FREEZE;
                Game.entries[BattleScreen.playerIndex].applyStatus();
                this.setState((byte)45);
                break;
            default:
                break;
        }
        // Shared tail. Remembers the caster's slot and adds 100 - speed to its action gauge, so a
        // speed of 30 adds 70. It then reorders turnOrder and restarts both timers at 12 with
        // turnMarkFrame 1.
        BattleScreen.lastActorIcon = Game.entries[BattleScreen.playerIndex].iconId;
        Game.entries[BattleScreen.playerIndex].turnMeter += 100 - Game.entries[BattleScreen.playerIndex].getSpeed();
        this.moveMinToFront(BattleScreen.turnOrder);
        BattleScreen.turnSlideOffset = 12;
        BattleScreen.cooldown = 12;
        BattleScreen.turnMarkFrame = 1;
    }

    /**
     * Resolves a basic action by the ID from getSpellId. It clears unit state and the
     * cursor phase first, then chooses the next state, and ends the active member's turn on every
     * path, including unknown IDs.
     */
    private void applyCommandResult() {
        this.resetAllUnits();
        this.deselectAll();
        BattleScreen.phase = 0;
        switch (getSpellId()) {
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
            // Hits the unit at targetUnitIndex, as left by an earlier selection, before moving to state
            // 49.
            case 3102:
                try {
                    final short skillRow = Game.entries[BattleScreen.playerIndex].spells[BattleScreen.spellListRow][0];
                    int powerBonus = Game.entries[BattleScreen.playerIndex].getPower() / 3;
                    /*ensure that we start from 0*/
                    BattleScreen.units[this.targetUnitIndex].damage = 0;
                    BattleScreen.units[this.targetUnitIndex].missed = 0;
                    // When Util.random(100) returns below 5 the unit is marked missed and its
                    // damage stays 0.
                    if (Util.random(100) < 5) {
                        BattleScreen.units[this.targetUnitIndex].missed = 1;
                    }
                    else {
                        short damage;
                        // Damage is spellData column 2 * (skill level + 3) * rate + base + power
                        // / 3, floored at 1 and cast to short. Column 2 = 4, level 2, rate 3, base
                        // 5 and power 27 give 4 * 5 * 3 + 5 + 9 = 74. Unlike case 2110 in
                        // handleCommand, the rate is not divided by 100.
                        if ((damage = (short)(GameData.spellData[skillRow][2] * (Game.entries[BattleScreen.playerIndex].getSkillLevel(BattleScreen.spellListRow) + 3) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn] + powerBonus)) <= 0)
                        {
                            damage = 1;
                        }
                        BattleScreen.units[this.targetUnitIndex].damage = damage;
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
        Game.entries[BattleScreen.playerIndex].resetState();
    }

    /**
     * Draws the frame at x 53, 118 pixels above the screen bottom, a large preview of the
     * highlighted command inside it, and six icons 60 degrees apart starting at angle startAngle around
     * the point (70, centerY) with radius ringRadius. Anchor 3 centres each icon on its point.
     */
    private void drawActionMenu(final Graphics graphics, final int centerX, final int centerY, final int iconCount, final int startAngle) {
        final int frameY = Game.screenHeight - 118;
        final int frameX = 53;
        graphics.drawImage(BattleScreen.previewFrameImage, frameX, frameY, 0);
        // The preview image comes from the highlighted index, so entries 0 to 5 must stay in step
        // with the icon order below.
        switch (BattleScreen.ringIndex) {
            case 0:
                graphics.drawImage(BattleScreen.attackPreview, frameX + 7, frameY + 7, 0);
                break;
            case 1:
                graphics.drawImage(BattleScreen.spellPreview, frameX + 7, frameY + 7, 0);
                break;
            case 2:
                graphics.drawImage(BattleScreen.techniquePreview, frameX + 7, frameY + 7, 0);
                break;
            case 3:
                graphics.drawImage(BattleScreen.fleePreview, frameX + 7, frameY + 7, 0);
                break;
            case 4:
                graphics.drawImage(BattleScreen.waitPreview, frameX + 7, frameY + 7, 0);
                break;
            case 5:
                graphics.drawImage(BattleScreen.itemPreview, frameX + 7, frameY + 7, 0);
                break;
            default:
                break;
        }
        // Position 0 has no disabled form; its art only changes with skillLocked and with whether it
        // is highlighted.
        if (BattleScreen.ringIndex == 0) {
            if (Game.entries[BattleScreen.playerIndex].skillLocked) {
                graphics.drawImage(BattleScreen.ringAttackIconSelectedLocked, offsetX(70, startAngle, BattleScreen.ringRadius), offsetY(centerY, startAngle, BattleScreen.ringRadius), 3);
            }
            else {
                graphics.drawImage(BattleScreen.ringAttackIconSelected, offsetX(70, startAngle, BattleScreen.ringRadius), offsetY(centerY, startAngle, BattleScreen.ringRadius), 3);
            }
        }
        else if (Game.entries[BattleScreen.playerIndex].skillLocked) {
            graphics.drawImage(BattleScreen.ringAttackIconLocked, offsetX(70, startAngle, BattleScreen.ringRadius), offsetY(centerY, startAngle, BattleScreen.ringRadius), 3);
        }
        else {
            graphics.drawImage(BattleScreen.ringAttackIcon, offsetX(70, startAngle, BattleScreen.ringRadius), offsetY(centerY, startAngle, BattleScreen.ringRadius), 3);
        }
        // Position 1 counts as available only when statusLock and silence are both 0 and
        // actions are not locked.
        if (BattleScreen.ringIndex == 1) {
            if (Game.entries[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[BattleScreen.playerIndex].statuses[Constants.silence] == 0 && !Game.entries[BattleScreen.playerIndex].actionsLocked) {
                graphics.drawImage(BattleScreen.ringSpellIconSelected, offsetX(70, startAngle + 60, BattleScreen.ringRadius), offsetY(centerY, startAngle + 60, BattleScreen.ringRadius), 3);
            }
            else {
                graphics.drawImage(BattleScreen.ringSpellIconSelectedLocked, offsetX(70, startAngle + 60, BattleScreen.ringRadius), offsetY(centerY, startAngle + 60, BattleScreen.ringRadius), 3);
            }
        }
        else if (Game.entries[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[BattleScreen.playerIndex].statuses[Constants.silence] == 0 && !Game.entries[BattleScreen.playerIndex].actionsLocked) {
            graphics.drawImage(BattleScreen.ringSpellIcon, offsetX(70, startAngle + 60, BattleScreen.ringRadius), offsetY(centerY, startAngle + 60, BattleScreen.ringRadius), 3);
        }
        else {
            graphics.drawImage(BattleScreen.ringSpellIconLocked, offsetX(70, startAngle + 60, BattleScreen.ringRadius), offsetY(centerY, startAngle + 60, BattleScreen.ringRadius), 3);
        }
        // Position 2 also needs statusSkillLock at 0 and skillLocked to be false.
        if (BattleScreen.ringIndex == 2) {
            if (Game.entries[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.entries[BattleScreen.playerIndex].actionsLocked && !Game.entries[BattleScreen.playerIndex].skillLocked) {
                graphics.drawImage(BattleScreen.ringTechniqueIconSelected, offsetX(70, startAngle + 120, BattleScreen.ringRadius), offsetY(centerY, startAngle + 120, BattleScreen.ringRadius), 3);
            }
            else {
                graphics.drawImage(BattleScreen.ringTechniqueIconSelectedLocked, offsetX(70, startAngle + 120, BattleScreen.ringRadius), offsetY(centerY, startAngle + 120, BattleScreen.ringRadius), 3);
            }
        }
        else if (Game.entries[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.entries[BattleScreen.playerIndex].actionsLocked && !Game.entries[BattleScreen.playerIndex].skillLocked) {
            graphics.drawImage(BattleScreen.ringTechniqueIcon, offsetX(70, startAngle + 120, BattleScreen.ringRadius), offsetY(centerY, startAngle + 120, BattleScreen.ringRadius), 3);
        }
        else {
            graphics.drawImage(BattleScreen.ringTechniqueIconLocked, offsetX(70, startAngle + 120, BattleScreen.ringRadius), offsetY(centerY, startAngle + 120, BattleScreen.ringRadius), 3);
        }
        // Position 3 is available while Game.encounterKind is 0 or more.
        if (BattleScreen.ringIndex == 3) {
            if (Game.encounterKind >= 0) {
                graphics.drawImage(BattleScreen.ringFleeIconSelected, offsetX(70, startAngle + 180, BattleScreen.ringRadius), offsetY(centerY, startAngle + 180, BattleScreen.ringRadius), 3);
            }
            else {
                graphics.drawImage(BattleScreen.ringFleeIconSelectedLocked, offsetX(70, startAngle + 180, BattleScreen.ringRadius), offsetY(centerY, startAngle + 180, BattleScreen.ringRadius), 3);
            }
        }
        else if (Game.encounterKind >= 0) {
            graphics.drawImage(BattleScreen.ringFleeIcon, offsetX(70, startAngle + 180, BattleScreen.ringRadius), offsetY(centerY, startAngle + 180, BattleScreen.ringRadius), 3);
        }
        else {
            graphics.drawImage(BattleScreen.ringFleeIconLocked, offsetX(70, startAngle + 180, BattleScreen.ringRadius), offsetY(centerY, startAngle + 180, BattleScreen.ringRadius), 3);
        }
        // Position 4 only changes with highlighting.
        if (BattleScreen.ringIndex == 4) {
            graphics.drawImage(BattleScreen.ringWaitIconSelected, offsetX(70, startAngle + 240, BattleScreen.ringRadius), offsetY(centerY, startAngle + 240, BattleScreen.ringRadius), 3);
        }
        else {
            graphics.drawImage(BattleScreen.ringWaitIcon, offsetX(70, startAngle + 240, BattleScreen.ringRadius), offsetY(centerY, startAngle + 240, BattleScreen.ringRadius), 3);
        }
        // Position 5 checks the same locks as position 2 except skillLocked.
        if (BattleScreen.ringIndex == 5) {
            if (Game.entries[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.entries[BattleScreen.playerIndex].actionsLocked) {
                graphics.drawImage(BattleScreen.ringItemIconSelected, offsetX(70, startAngle + 300, BattleScreen.ringRadius), offsetY(centerY, startAngle + 300, BattleScreen.ringRadius), 3);
            }
            else {
                graphics.drawImage(BattleScreen.ringItemIconSelectedLocked, offsetX(70, startAngle + 300, BattleScreen.ringRadius), offsetY(centerY, startAngle + 300, BattleScreen.ringRadius), 3);
            }
        }
        else if (Game.entries[BattleScreen.playerIndex].statuses[Constants.statusLock] == 0 && Game.entries[BattleScreen.playerIndex].statuses[Constants.statusSkillLock] == 0 && !Game.entries[BattleScreen.playerIndex].actionsLocked) {
            graphics.drawImage(BattleScreen.ringItemIcon, offsetX(70, startAngle + 300, BattleScreen.ringRadius), offsetY(centerY, startAngle + 300, BattleScreen.ringRadius), 3);
        }
        else {
            graphics.drawImage(BattleScreen.ringItemIconLocked, offsetX(70, startAngle + 300, BattleScreen.ringRadius), offsetY(centerY, startAngle + 300, BattleScreen.ringRadius), 3);
        }
    }

    /**
     * Draws ringImage as four equal slices spaced 45 degrees apart (180 / 4), starting at ringStartAngle,
     * on a radius of 10 around (15, centerY). With ringStartAngle 30 the slices sit at 30, 75, 120 and 165
     * degrees; the next call starts at 0.
     */
    private void drawCommandRing(final Graphics graphics, final int centerX, final int centerY, final int sliceCount, final int radius) {
        final int slices = 4;
        for (int i = 0; i < slices; ++i) {
            this.ringSliceAngle = i * 180 / slices + this.ringStartAngle;
            drawImageClipped(graphics, BattleScreen.ringImage, offsetX(15, this.ringSliceAngle, 10), offsetY(centerY, this.ringSliceAngle, 10), i * (BattleScreen.ringImage.getWidth() / slices), 0, BattleScreen.ringImage.getWidth() / slices, BattleScreen.ringImage.getHeight());
        }
        this.ringStartAngle -= 30;
    }

    // angle in degrees is mapped onto the lookup table, whose values are scaled by 4096
    private static int offsetX(final int centerX, final int angle, final int radius) {
        return centerX + radius * MathTable.cos(angle * 25736 / 360) / 4096;
    }

    /**
     * Subtracts the sine because screen y grows downward, so positive angles move up.
     */
    private static int offsetY(final int centerY, final int angle, final int radius) {
        return centerY - radius * MathTable.sin(angle * 25736 / 360) / 4096;
    }

    /**
     * Draws a slice of an image: it clips to the width by height box at (x, y) and draws the image
     * shifted left by srcX, so only columns srcX to srcX + width show. Afterwards the clip is reset to the
     * origin with its previous width and height, so a caller's clip offset is not kept.
     */
    public static final void drawImageClipped(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y, 0);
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
     * the bubble only once Game.resultStep reaches 8; below that it shows Game.pointerImage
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
        Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, screenWidth - width, screenHeight - 65, Util.MIRROR_H);
        Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, screenWidth - width, screenHeight - height, Util.ROT_180);
        if (Game.resultStep >= 8) {
            Util.drawRegion(graphics, BattleScreen.bubbleImage, 0, 0, width, height, 0, screenHeight - height, Util.MIRROR_V);
        }
        if (Game.resultStep < 8) {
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
            for (int i = 0; i < Game.entries.length; i++) {
                this.shownStats[i][0] = Game.entries[i].getExperience();
                this.shownStats[i][1] = Game.entries[i].getNextExp();
                this.shownStats[i][2] = Game.entries[i].getLevel();
                this.shownStats[i][3] = Game.entries[i].getAttack();
                this.shownStats[i][4] = Game.entries[i].getDefense();
                this.shownStats[i][5] = 0;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records end stats only for members with HP above 0, so fallen members keep whatever the row
     * held before. Experience includes getExpGain(expShare, level of the first unit),
     * so expShare should be set and units filled before this runs.
     */
    public final void saveEndStats() {
        try {
            for (int i = 0; i < Game.entries.length; i++) {
                if (Game.entries[i].hp > 0) {
                    this.endStats[i][0] = Game.entries[i].getExperience() + Game.entries[i].getExpGain(this.expShare, BattleScreen.units[0].level);
                    this.endStats[i][1] = Game.entries[i].getNextExp();
                    this.endStats[i][2] = Game.entries[i].getLevel();
                    this.endStats[i][3] = Game.entries[i].getAttack();
                    this.endStats[i][4] = Game.entries[i].getDefense();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        // Gives every static its starting value: images null, cursors and counters at the values
        // resetMenu also restores, and playerIndex, lastActorIcon, selectedIcon and pendingStatus at -1.
        BattleScreen.ringAttackIcon = null;
        BattleScreen.ringSpellIcon = null;
        BattleScreen.ringTechniqueIcon = null;
        BattleScreen.ringItemIcon = null;
        BattleScreen.ringFleeIcon = null;
        BattleScreen.ringWaitIcon = null;
        BattleScreen.ringAttackIconSelected = null;
        BattleScreen.ringSpellIconSelected = null;
        BattleScreen.ringTechniqueIconSelected = null;
        BattleScreen.ringItemIconSelected = null;
        BattleScreen.ringFleeIconSelected = null;
        BattleScreen.ringWaitIconSelected = null;
        BattleScreen.ringFleeIconLocked = null;
        BattleScreen.ringFleeIconSelectedLocked = null;
        BattleScreen.ringItemIconLocked = null;
        BattleScreen.ringItemIconSelectedLocked = null;
        BattleScreen.ringImage = null;
        BattleScreen.timingCursorImage = null;
        BattleScreen.ringTechniqueIconLocked = null;
        BattleScreen.ringTechniqueIconSelectedLocked = null;
        BattleScreen.ringSpellIconLocked = null;
        BattleScreen.ringSpellIconSelectedLocked = null;
        BattleScreen.previewFrameImage = null;
        BattleScreen.attackPreview = null;
        BattleScreen.spellPreview = null;
        BattleScreen.techniquePreview = null;
        BattleScreen.itemPreview = null;
        BattleScreen.waitPreview = null;
        BattleScreen.fleePreview = null;
        BattleScreen.ringAttackIconLocked = null;
        BattleScreen.ringAttackIconSelectedLocked = null;
        BattleScreen.turnMarkerImage = null;
        BattleScreen.bubbleImage = null;
        BattleScreen.currentState = 0;
        BattleScreen.turnOrder = null;
        BattleScreen.pendingStatus = -1;
        BattleScreen.barEnergyImage = null;
        BattleScreen.heightVoid = 128 - 102;
        BattleScreen.phase = 0;
        BattleScreen.playerIndex = -1;
        BattleScreen.movedHeadSlot = 0;
        BattleScreen.turnSlideOffset = 0;
        BattleScreen.cooldown = 12;
        BattleScreen.turnMarkFrame = 0;
        BattleScreen.dialogState = 0;
        BattleScreen.spellListRow = 0;
        BattleScreen.techniqueListRow = 0;
        BattleScreen.cursorRow = 0;
        BattleScreen.firstVisibleRow = 0;
        BattleScreen.lastMenuIndex = 0;
        BattleScreen.lastActorIcon = -1;
        BattleScreen.selectedIcon = -1;
        BattleScreen.awaitingTarget = 0;
        BattleScreen.maoqiuHeadImage = null;
        BattleScreen.niaorenBigHeadImage = null;
    }
/*
 * Holds the battle screen's drawing state and routines: shared static images, hint flags and
 * counters, and methods that draw the party stat panels, animated popup boxes, the post-battle
 * reward pages and the skill-learning sequence. Almost every text box goes through animatePopup.
 * Callers invoke it once per frame, it enlarges the box a little each time, and it returns true
 * only when the box is full size, so the text is drawn only then. The popup size and readiness
 * persist between calls, so resetPopup must run before a different popup starts. The reward pages
 * are chosen by rewardPage and the skill sequence by skillStep. The sequence ends by setting
 * Game.resultStep to 11, which drawStatPanels then turns into a markDone call.
 */







    public static String skillName = "";

































    private int tickCount = 0;












    /**
     * Vẽ bảng chỉ số của các thành viên trong nhóm.
     */
    private void drawStatPanels(Graphics g, int frame) {
        // If any draw call throws, the catch sets resultStep to 10. That keeps the finally check
        // for 11 from calling markDone.
        try {
            // Moves the panels down 50 px per frame until they reach their resting place at offset
            // 0.
            slideOffset += 50;
            if (slideOffset >= 0) slideOffset = 0;

            // Splits the screen into three equal columns after a 4 px margin. For example, a
            // screen width of 240 gives colW 78, panelW 75 and left edges of 4, 82 and 160.
            int colW = (Game.screenWidth - 4) / 3;
            // Draws one column per party entry. Game.order maps the column number to the entry
            // index, so the stats follow the display order.
            for (int col = 0; col < Game.entries.length; col++) {
                int top = 5 + slideOffset;
                // Panel height works out to screenHeight - 70. For example, 320 gives 250.
                int panelH = Game.screenHeight - 100 + 30;
                int panelW = colW - 3;
                int left = 4 + colW * col;

                // Hiển thị khung thông tin nhỏ
                GameMenu.drawPanel(g, left, top, panelW, panelH);
                // Three nested outlines and an inset fill form the 27 px header box at the top of
                // the panel.
                g.setColor(256);
                g.drawRect(left + 4, top + 4, panelW - 8, 27);
                g.drawRect(left + 6, top + 6, panelW - 12, 23);
                g.setColor(16692816);
                g.drawRect(left + 5, top + 5, panelW - 10, 25);
                g.setColor(5061169);
                g.fillRect(left + 7, top + 7, panelW - 13, 22);
                g.drawImage(GameMenu.frameCorner, left + 4, top + 4, 0);
                // The same corner image is placed at the header's other three corners, using the
                // top-right, bottom-left and bottom-right anchors.
                Util.drawTransformed(g, GameMenu.frameCorner, left + 4 + panelW - 7 - GameMenu.frameCorner.getWidth(), top + 4, 0, Util.MIRROR_H);
                Util.drawTransformed(g, GameMenu.frameCorner, left + 4, top + 4 + 28 - GameMenu.frameCorner.getHeight(), 0, Util.MIRROR_V);
                Util.drawTransformed(g, GameMenu.frameCorner, left + 4 + panelW - 7 - GameMenu.frameCorner.getWidth(), top + 4 + 28 - GameMenu.frameCorner.getHeight(), 0, Util.ROT_180);

                // Hiển thị khung chứa thông tin chính
                g.setColor(10975283);
                g.drawRect(8 + colW * col, 39 + slideOffset, colW - 11, Game.screenHeight - 138 + 30);

                // Picks the name banner row from a strip of 11 px rows, using role * 11 as the y
                // offset. For example, role 2 reads from y = 22.
                Util.drawRegion(0, Game.entries[Game.order[col]].role * 11, 35, 11, 34 + colW * col, 17 + slideOffset, g, GameMenu.nameBanner, 0, 0);
                // Stat labels are 11 px tall cells cut from the statLabelStrip strip at x offsets 0,
                // 22, 33 and so on. Their y is measured up from the screen bottom and shifted by
                // slideOffset so they slide in with the panel.
                Util.drawRegion(0, 0, 22, 11, 34 + colW * col, Game.screenHeight - 220 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(22, 0, 11, 11, 21 + colW * col, Game.screenHeight - 200 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(33, 0, 11, 11, 53 + colW * col, Game.screenHeight - 200 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(44, 0, 11, 11, 21 + colW * col, Game.screenHeight - 186 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(55, 0, 11, 11, 53 + colW * col, Game.screenHeight - 186 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(66, 0, 11, 11, 41 + colW * col, Game.screenHeight - 166 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(77, 0, 11, 11, 21 + colW * col, Game.screenHeight - 150 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(88, 0, 11, 11, 57 + colW * col, Game.screenHeight - 150 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(99, 0, 33, 11, 21 + colW * col, Game.screenHeight - 127 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);
                Util.drawRegion(132, 0, 33, 11, 21 + colW * col, Game.screenHeight - 113 + slideOffset + 30, g, GameMenu.statLabelStrip, 0, 0);

                // Hiển thị các giá trị số
                GameMenu.drawNumber(g, digitImage, shownStats[Game.order[col]][0], 60 + colW * col + GameMenu.digitCount(shownStats[Game.order[col]][0]) * 5,
                        Game.screenHeight - 125 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, shownStats[Game.order[col]][1], 60 + colW * col + GameMenu.digitCount(shownStats[Game.order[col]][1]) * 5,
                        Game.screenHeight - 111 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, shownStats[Game.order[col]][3], 34 + colW * col + GameMenu.digitCount(shownStats[Game.order[col]][3]) * 5,
                        Game.screenHeight - 198 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getAttack(), 66 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getAttack()) * 5,
                        Game.screenHeight - 198 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, shownStats[Game.order[col]][4], 34 + colW * col + GameMenu.digitCount(shownStats[Game.order[col]][4]) * 5,
                        Game.screenHeight - 184 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getDefense(), 66 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getDefense()) * 5,
                        Game.screenHeight - 184 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getSpeed(), 54 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getSpeed()) * 5,
                        Game.screenHeight - 164 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getMagic(), 34 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getMagic()) * 5,
                        Game.screenHeight - 148 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getMagicDef(), 70 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getMagicDef()) * 5,
                        Game.screenHeight - 148 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, shownStats[Game.order[col]][2], 60 + colW * col + GameMenu.digitCount(shownStats[Game.order[col]][2]) * 5,
                        Game.screenHeight - 218 + slideOffset + 30);
            }
            // Value 11 is set by drawSkillLearnSequence when its last step finishes, so the panel
            // screen completes through markDone.
            if (Game.resultStep == 11) {
                markDone();
            }
        } catch (Exception e) {
            Game.resultStep = 10;
            e.printStackTrace();
        } finally {
            if (Game.resultStep == 11) {
                markDone();
            }
        }
    }

    /** Chia tổng chỉ số của các đơn vị cho số thành viên còn sống */
    public final void updateExpShare() {
        // Counts party members with hp at or below zero, so the average divides only by the living
        // ones.
        short dead = 0;
        int total = 0;
        for (short i = 0; i < Game.entries.length; i++) {
            if (Game.entries[i].hp <= 0) dead++;
        }
        for (int i = 0; i < units.length; i++) {
            // Adds column 21 of unitStats for every battle unit, found through its unit id.
            total += unitStats[units[i].getTypeId()][21];
        }
        // Integer division truncates: a total of 30 with three members, one of them dead, gives 30
        // / 2 = 15. At least one member must have hp above zero, or the divisor is 0 and Java
        // throws ArithmeticException.
        expShare = total / (Game.entries.length - dead);
    }

    /** Đặt lại trạng thái khung hội thoại */
    public final void resetPopup() {
        popupReady = false;
        animFrame = 0;
        popupWidth = 10;
        popupHeight = 10;
    }

    /**
     * Hiển thị khung văn bản dạng animation.
     */
    public final boolean animatePopup(Graphics g, int x, int y, int w, int h, boolean grow, boolean showArrow) {
        // Corner size is read first. The bottom-left corner is placed using the image height.
        int imgWidth = bubbleImage.getWidth();
        int imgHeight = bubbleImage.getHeight();

        // Vẽ viền
        g.setColor(256);
        // The box is centred on (x + w/2, y + h/2) and spans 2*popupWidth by 2*popupHeight. It is
        // drawn as three outlines and a fill, each inset a little further.
        g.drawRect(x + 4 + w / 2 - popupWidth, y + 4 + h / 2 - popupHeight, popupWidth * 2 - 8, popupHeight * 2);
        g.drawRect(x + 6 + w / 2 - popupWidth, y + 6 + h / 2 - popupHeight, popupWidth * 2 - 12, popupHeight * 2 - 4);
        g.setColor(16692816);
        g.drawRect(x + 5 + w / 2 - popupWidth, y + 5 + h / 2 - popupHeight, popupWidth * 2 - 10, popupHeight * 2 - 2);
        g.setColor(5061169);
        g.fillRect(x + 7 + w / 2 - popupWidth, y + 7 + h / 2 - popupHeight, popupWidth * 2 - 13, popupHeight * 2 - 5);

        // Corner sprites mark the top-right and bottom-left of the box at its current size.
        Util.drawRegion(g, bubbleImage, 0, 0, imgWidth, imgHeight, x - 3 + popupWidth * 2 - imgWidth + w / 2 - popupWidth, y + 4 + h / 2 - popupHeight, Util.MIRROR_H);
        Util.drawRegion(g, bubbleImage, 0, 0, imgWidth, imgHeight, x + 4 + w / 2 - popupWidth, y + 5 + h / 2 + popupHeight - imgHeight, Util.MIRROR_V);

        // The box is full size once both half-sizes reach w/2 and h/2. The end marker then bobs by
        // Game.tick % 3, which is 0 to 2 px.
        if (popupWidth >= w / 2 && popupHeight >= h / 2) {
            // This marker needs the grow argument, one of the five hint flags set, and animFrame
            // above 25. The showArrow marker below draws at the same spot whenever it is
            // requested.
            if (grow && (attackHintPending || techniqueHintPending || spellHintPending || itemHintPending || guardHintPending) && animFrame > 25) {
                g.drawImage(Game.moreImage, x + w / 2 + popupWidth - Game.charWidth, y - 5 + h - Game.lineHeight + Game.tick % 3, 0);
            }
            if (showArrow) {
                g.drawImage(Game.moreImage, x + w / 2 + popupWidth - Game.charWidth, y - 5 + h - Game.lineHeight + Game.tick % 3, 0);
            }
            popupReady = true;
            return true;
        }
        // Each call adds a quarter of the target size and clamps to half the target. For example,
        // with w=150 and h=50, starting from 10/10: after the first call the half-sizes are 47/22,
        // after the second 75/25, and the third call returns true.
        if (popupHeight <= h / 2) {
            popupHeight += h / 4;
            if (popupHeight > h / 2) popupHeight = h / 2;
        }
        if (popupWidth < w / 2) {
            popupWidth += w / 4;
            if (popupWidth > w / 2) popupWidth = w / 2;
        }
        return false;
    }

    /** Vẽ danh sách phần thưởng */
    public final void drawRewards(Graphics g) {
        // Totals the experience for living members only. Each member's gain depends on
        // expShare and on the first unit's level.
        int total = 0;
        for (int i = 0; i < Game.entries.length; i++) {
            if (Game.entries[i].hp > 0) {
                total += Game.entries[i].getExpGain(this.expShare, units[0].level);
            }
        }
        // Page 0 draws the experience total centred on the screen. Anchor 17 is Graphics.TOP |
        // HCENTER.
        if (rewardPage == 0 && animatePopup(g, Game.screenWidth / 2 - 75, 84, 150, Game.lineHeight + 40, false, true)) {
            g.setColor(245, 213, 169);
            g.drawString("Lấy được kinh nghiệm", Game.screenWidth >> 1, 100, 17);
            g.drawString("" + total, Game.screenWidth >> 1, 120, 17);
        }
        // Without drops, pages 1 and 2 draw nothing.
        if (dropList != null) {
            // Anchor 20 is Graphics.TOP | LEFT. The gold amount is placed right after the label
            // and a space.
            if (rewardPage == 1 && animatePopup(g, Game.screenWidth / 2 - 75, 84, 150, Game.lineHeight + 20, false, true)) {
                g.setColor(245, 213, 169);
                g.drawString("Đạt được", Game.screenWidth / 2 - 75 + 15, 100, 20);
                g.drawString("Tiền vàng X" + dropList[0][1], Game.screenWidth / 2 - 75 + 15 + Game.font.stringWidth("Đạt được "), 100, 20);
            }
            if (rewardPage == 2) {
                // At page 2, a dropList with fewer than two rows has no item rows. The method
                // returns before drawing and before clearing keys.
                if (rewardPage > dropList.length) return;
                // The popup is one line tall per possible item row plus a 20 px margin. For
                // example, three rows give lineHeight * 2 + 20.
                if (animatePopup(g, Game.screenWidth / 2 - 85, 84, 170, Game.lineHeight * (dropList.length - 1) + 20, false, true)) {
                    for (int i = 1; i < dropList.length; i++) {
                        // An id of -1 marks the end of the real drops, so the remaining rows are
                        // ignored.
                        if (dropList[i][0] == -1) break;
                        String itemInfo[] = GameData.getInstance().getItemInfo(dropList[i][0]);
                        g.setColor(245, 213, 169);
                        g.drawString("Đạt được", Game.screenWidth / 2 - 85 + 15, 100 + (i - 1) * Game.lineHeight, 20);
                        g.drawString(itemInfo[0] + " X " + dropList[i][1], Game.screenWidth / 2 - 85 + 15 + Game.font.stringWidth("Đạt được "), 100 + (i - 1) * Game.lineHeight, 20);
                    }
                }
            }
        }
        // Clears key state on every call that reaches this line.
        Game.clearKeys();
    }

    /** Hiển thị các bước học kỹ năng */
    public final void drawSkillLearnSequence(Graphics g) {
        int cx = Game.screenWidth >> 1;
        // Step 0 handles the first entry, step 1 the second, step 2 the third, and step 3 cleans
        // up. An entry that cannot use a skill moves straight to the next step without showing
        // anything.
        switch (skillStep) {
            case 0:
                if (Game.entries[0].hasNewSkill()) {
                    String skillName = Game.entries[0].getSkillName();
                    if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("Hoàng Phủ Lân lĩnh ngộ kỹ năng:", cx, 100, 17);
                        g.drawString(skillName, cx, 120, 17);
                    }
                    // A confirm is accepted only after the popup is fully grown. resetPopup then
                    // shrinks it back so the next message grows from scratch.
                    if (popupReady && (Game.firePressed() || Game.keyPressed(17))) {
                        resetPopup();
                        skillStep = 1;
                    }
                } else {
                    skillStep = 1;
                }
                break;
            case 1:
                // For the second entry, role 1 shows one message and continues to step 2. Role 2
                // shows another message and jumps to step 3. Any other role, or a single-member
                // party, goes straight to step 3.
                if (Game.entries.length == 1 || Game.entries[1].role != 1) {
                    if (Game.entries.length != 1 && Game.entries[1].role == 2) {
                        if (Game.entries[1].hasNewSkill()) {
                            String skillName = Game.entries[1].getSkillName();
                            if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                                g.setColor(245, 213, 169);
                                g.drawString("Liễu Phỉ Yên lĩnh ngộ kỹ năng:", cx, 100, 17);
                                g.drawString(skillName, cx, 120, 17);
                            }
                            if (popupReady && (Game.firePressed() || Game.keyPressed(17))) {
                                resetPopup();
                                skillStep = 3;
                            }
                        } else {
                            skillStep = 3;
                        }
                    } else {
                        skillStep = 3;
                    }
                } else if (Game.entries[1].hasNewSkill()) {
                    String skillName = Game.entries[1].getSkillName();
                    if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("Ôn Nhã lĩnh ngộ kỹ năng:", cx, 100, 17);
                        g.drawString(skillName, cx, 120, 17);
                    }
                    if (popupReady && (Game.firePressed() || Game.keyPressed(17))) {
                        resetPopup();
                        skillStep = 2;
                    }
                } else {
                    skillStep = 2;
                }
                break;
            case 2:
                // The third entry is checked only when the party has three members and that
                // entry's role is 2.
                if (Game.entries.length == 3 && Game.entries[2].role == 2) {
                    if (Game.entries[2].hasNewSkill()) {
                        String skillName = Game.entries[2].getSkillName();
                        if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                            g.setColor(245, 213, 169);
                            g.drawString("Liễu Phỉ Yên lĩnh ngộ kỹ năng:", cx, 100, 17);
                            g.drawString(skillName, cx, 120, 17);
                        }
                        if (popupReady && (Game.firePressed() || Game.keyPressed(17))) {
                            resetPopup();
                            skillStep = 3;
                        }
                    } else {
                        skillStep = 3;
                    }
                } else {
                    skillStep = 3;
                }
                break;
            case 3:
                // Resets every entry's skill state, then returns skillStep to 0 so the next battle
                // starts at the beginning.
                for (int i = 0; i < Game.entries.length; i++) {
                    Game.entries[i].resetSkill();
                }
                skillStep = 0;
                // Signals completion. drawStatPanels sees 11 and calls markDone.
                Game.resultStep = 11;
                break;
        }
    }

    /** Dựng bảng danh sách kỹ năng của người chơi */
    private void buildItemRows() {
        // The first pass counts equipped rows up to the first -1 id, then learned rows the same
        // way. The result sizes itemRows.
        itemRows = null;
        short count = 0;
        // Đếm kỹ năng đã trang bị
        for (int i = 0; i < skillData.recoveryItems.length; i++) {
            if (skillData.recoveryItems[i][0] == -1) break;
            count++;
        }
        // Đếm kỹ năng đã học
        for (int i = 0; i < skillData.attackItems.length; i++) {
            if (skillData.attackItems[i][0] != -1) count++;
            else break;
        }
        itemRows = new String[count][4];
        short row = 0;
        if (itemRows.length > 0) {
            // Thêm kỹ năng trang bị
            for (int i = 0; i < skillData.recoveryItems.length; i++) {
                // Only equipped entries with a count above 0 become rows.
                if (skillData.recoveryItems[i][1] > 0) {
                    // Stores the id as text. getSelectedId later parses it back with
                    // Integer.parseInt.
                    itemRows[row][0] = String.valueOf(skillData.itemTable[skillData.recoveryItems[i][0]][0]);
                    itemRows[row][1] = skillData.itemNames[skillData.recoveryItems[i][0]][0];
                    itemRows[row][2] = skillData.itemNames[skillData.recoveryItems[i][0]][2];
                    itemRows[row][3] = String.valueOf(skillData.recoveryItems[i][1]);
                    row++;
                }
            }
            // Thêm kỹ năng đã học
            for (int i = 0; i < skillData.attackItems.length; i++) {
                if (skillData.attackItems[i][1] > 0) {
                    itemRows[row][0] = String.valueOf(skillData.itemTable[skillData.attackItems[i][0]][0]);
                    itemRows[row][1] = skillData.itemNames[skillData.attackItems[i][0]][0];
                    itemRows[row][2] = skillData.itemNames[skillData.attackItems[i][0]][2];
                    itemRows[row][3] = String.valueOf(skillData.attackItems[i][1]);
                    row++;
                }
            }
        }
    }

    /** Tìm chỉ số của kỹ năng theo mã */
    private static int findLevelRow(int code) {
        // Linear scan on column 0 of levelTable. When no code matches it returns 0, so an unknown
        // code reads the first row.
        for (int i = 0; i < GameData.levelTable.length; i++) {
            if (GameData.levelTable[i][0] == code) return i;
        }
        return 0;
    }

    /** Tra giá trị trong bảng kỹ năng theo vật phẩm đang chọn */
    private int getSkillValue() {
        // Follows a chain of lookups: selectedItemId gives the item index, item column 2 gives the
        // skill code, and that row's turnsColumn gives the value. The sign is dropped, so a code
        // of -7 is looked up as 7.
        short index = skillData.indexOf(selectedItemId);
        int skillCode = GameData.getInstance().itemTable[index][2];
        int row = findLevelRow(Math.abs(skillCode));
        int value = GameData.levelTable[row][GameData.turnsColumn];
        return value;
    }

    /** Nạp ảnh đầu nhân vật */
    public static void loadHeadImages(short index) {
        // Each case group loads its images only while the first image of the group is null, so
        // repeated calls for the same index do nothing. Some groups load a second image alongside
        // the first.
        switch (index) {
            case 3:
            case 9:
                if (hamaHeadImage == null) {
                    hamaHeadImage = ImageLoader.loadImage("/head/hama_1.mpng");
                    return;
                }
                break;
            case 4:
            case 15:
            case 18:
                if (maoqiuHeadImage == null) {
                    maoqiuHeadImage = ImageLoader.loadImage("/head/maoqiu_1.mpng");
                    maoqiuBigHeadImage = ImageLoader.loadImage("/head/maoqiu_b_1.mpng");
                    return;
                }
                break;
            case 5:
            case 14:
            case 17:
                if (niaorenHeadImage == null) {
                    niaorenHeadImage = ImageLoader.loadImage("/head/niaoren_1.mpng");
                    niaorenBigHeadImage = ImageLoader.loadImage("/head/niaoren_b_1.mpng");
                    return;
                }
                break;
            case 6:
            case 13:
            case 16:
            case 22:
                if (shenvHeadImage == null) {
                    shenvHeadImage = ImageLoader.loadImage("/head/shenv_1.mpng");
                    shenvBigHeadImage = ImageLoader.loadImage("/head/shenv_b_1.mpng");
                    return;
                }
                break;
            case 7:
            case 11:
            case 12:
                if (jiangshiHeadImage == null) {
                    jiangshiHeadImage = ImageLoader.loadImage("/head/jiangshi_1.mpng");
                    jiangshiBigHeadImage = ImageLoader.loadImage("/head/jiangshi_b_1.mpng");
                    return;
                }
                break;
            case 8:
            case 10:
            case 20:
            case 21:
            case 24:
                if (huohuHeadImage == null) {
                    huohuHeadImage = ImageLoader.loadImage("/head/huohu_1.mpng");
                    huohuBigHeadImage = ImageLoader.loadImage("/head/huohu_b_1.mpng");
                    return;
                }
                break;
            case 19:
            case 23:
                if (huayaoHeadImage == null) {
                    huayaoHeadImage = ImageLoader.loadImage("/head/huayao_1.mpng");
                    return;
                }
                break;
            case 31:
                if (kuiyaoHeadImage == null) {
                    kuiyaoHeadImage = ImageLoader.loadImage("/head/kuiyao_1.mpng");
                    return;
                }
                break;
            case 32:
                if (boluodawangHeadImage == null) {
                    boluodawangHeadImage = ImageLoader.loadImage("/head/boluodawang_1.mpng");
                    return;
                }
                break;
            case 33:
            case 34:
                if (xuehunjiHeadImage == null) {
                    xuehunjiHeadImage = ImageLoader.loadImage("/head/xuehunji_1.mpng");
                    return;
                }
                break;
            case 35:
            case 36:
            case 37:
            case 38:
                if (liaoriHeadImage == null) {
                    liaoriHeadImage = ImageLoader.loadImage("/head/liaori_1.mpng");
                }
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                if (feifeiHeadImage == null) {
                    feifeiHeadImage = ImageLoader.loadImage("/head/feifei_1.mpng");
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Tạo hiệu ứng và đặt toạ độ quanh nhân vật đang chọn */
    private void initAreaEffects() {
        // Replaces all five static effects with new ones of kind 2 on every call, so earlier
        // effects are dropped.
        for (int i = 0; i < areaEffects.length; i++) {
            areaEffects[i] = new Effect();
            areaEffects[i].setMode((byte) 2);
        }
        // Five points around the selected entry. For example, x 100 and y 200 give (85,165),
        // (115,165), (130,140), (98,110) and (70,140).
        areaPositions[0][0] = Game.entries[playerIndex].x - 15;
        areaPositions[0][1] = Game.entries[playerIndex].y - 35;
        areaPositions[1][0] = Game.entries[playerIndex].x + 15;
        areaPositions[1][1] = Game.entries[playerIndex].y - 35;
        areaPositions[2][0] = Game.entries[playerIndex].x + 30;
        areaPositions[2][1] = Game.entries[playerIndex].y - 60;
        areaPositions[3][0] = Game.entries[playerIndex].x - 2;
        areaPositions[3][1] = Game.entries[playerIndex].y - 90;
        areaPositions[4][0] = Game.entries[playerIndex].x - 30;
        areaPositions[4][1] = Game.entries[playerIndex].y - 60;
    }

    /** Hiển thị tên kỹ năng */
    private void drawSkillTitle(Graphics g) {
        // A small 90x25 popup at the top centre without an arrow. It shows the first text of
        // skillId's entry in spellTexts.
        if (animatePopup(g, (Game.screenWidth >> 1) - 45, 10, 90, 25, false, false)) {
            g.setColor(245, 213, 169);
            String[] skillNames = null;
            skillNames = GameData.spellTexts[GameData.spellIndexOf(skillId)];
            String skillName = skillNames[0];
            g.drawString(skillName, Game.screenWidth >> 1, 18, 17);
        }
    }


    /** Hiển thị dòng hướng dẫn kích hoạt kỹ năng */
    private void drawActivateSkillHint(Graphics g) {
        // Uses the static skillName field, not a value looked up here. Like the title, no arrow is
        // shown.
        if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, false)) {
            g.setColor(245, 213, 169);
            g.drawString("Kích hoạt tiên thuật", Game.screenWidth >> 1, 100, 17);
            g.drawString(skillName, Game.screenWidth >> 1, 120, 17);
        }
    }

    /** Lấy giá trị tuyệt đối của kỹ năng đang chọn */
    private static int spellLevelCode() {
        // Uses spellListRow to pick the selected entry's skill slot. Column 0 of that slot indexes
        // spellData, whose column 1 is returned without its sign.
        short index = Game.entries[playerIndex].spells[spellListRow][0];
        int abs = Math.abs(GameData.spellData[index][1]);
        return abs;
    }

    /** Lấy ID kỹ năng đang chọn */
    private short getSelectedId() {
        // Requires buildItemRows to have run and cursorRow to be within itemRows.
        return (short) Integer.parseInt(itemRows[cursorRow][0]);
    }


    // ---- Battle start, frame and end: the entry points Game calls ------------------------------

    /**
     * Enemy types by unitStats row (type ids 3..49 index it directly; rows 0-2 are never fought).
     * Columns: 0 group key, 1 attack per level, 2 attack, 3 hp per level, 4 hp, 5 defense per
     * level, 6 critical %, 7 defense, 8 mp, 9 fire, 10 water, 11 wind attack values (9 < 0: the
     * unit drains), 12 and 13 stealable items, 14 dropTable row (1-based, -1 none), 15 skill odds
     * (tens x10 % skill 1, units x10 % any skill), 16 speed, 17 levelTable row of its attack-up
     * (1-based), 18 its multiplier, 19 and 20 skills, 21 experience, 22 slide (0 slides in, < 0
     * takes statuses, > 0 neither), 23 status put on a hit (-1 none, 7 sleep, 8 poison, 9 silence,
     * 10 confuse, 11 weaken), 24 attack rate %, 25 element (0 fire, 1 thunder, 2 ice), 26 element
     * bonus %, 27 head variant, 28 level.
     */
    private static final short[][] UNIT_ROWS = {
            {0, 2, 14, 8, 40, 1, 5, 3, 20, 10, 0, 0, -1, -1, -1, 0, 28, 1, 1, -1, -1, 10, -1, -1, 0, 0, 10, 0, 1},
            {1, 2, 14, 8, 40, 1, 5, 3, 20, 10, 0, 0, -1, -1, -1, 0, 28, 1, 1, -1, -1, 10, -1, -1, 0, 0, 10, 0, 1},
            {2, 2, 14, 8, 40, 1, 5, 3, 20, 10, 0, 0, -1, -1, -1, 0, 28, 1, 1, -1, -1, 10, -1, -1, 0, 0, 10, 0, 1},
            // 3 toad: fire, fire orb (3100) 30 %, poisons.
            {3, 2, 14, 8, 40, 1, 5, 3, 20, 10, 0, 0, 6201, 6001, 1, 30, 28, 1, 1, 3100, -1, 12, -1, 8, 0, 0, 10, 0, 1},
            // 4 fur ball: thunder, storm on the party (3010) 10 %, ice arrows (3200) 30 %, puts to sleep.
            {4, 2, 12, 7, 36, 1, 5, 2, 24, 0, 10, 0, 6204, 6003, 2, 14, 34, 1, 1, 3010, 3200, -1, -1, 7, 0, 1, 10, 0, 1},
            // 5 bird man: ice, drains, ice arrows (3200) 10 %, guards itself (3221) 20 %, silences.
            {5, 3, 16, 9, 44, 1, 8, 3, 30, -8, 0, 6, 6202, 6004, 3, 13, 40, 2, 1, 3200, 3221, 16, -1, 9, 5, 2, 10, 0, 2}
    };

    /** Drops by row: {key, gold min, gold max, then pairs item id, % chance}. */
    private static final short[][] DROP_ROWS = {
            {1, 8, 15, 6201, 30, 6001, 20},
            {2, 10, 18, 6204, 30, 6003, 20},
            {3, 15, 25, 6202, 20, 4021, 5}
    };

    static {
        unitStats = UNIT_ROWS;
        dropTable = DROP_ROWS;
    }

    /** What runFrame returns: the battle goes on; go back to the map (won and tallied, or fled); the party fell (go to the title). */
    public static final int BATTLE_GOES_ON = 0;
    public static final int BATTLE_TO_MAP = 1;
    public static final int BATTLE_LOST = 2;

    /** Feet of the party members on the field, by index in Game.entries; they face the units on the left. */
    private static final int[][] PARTY_PLACES = {{240, 150}, {282, 122}, {284, 172}};
    /** Game.resultStep while the fight goes on: no overdraw of the party (< 6), the pointer corner (< 8). */
    private static final int FIGHT_LOCK = 6;

    /** A battle is set up and not finished; runFrame sets one up itself when it is not. */
    public static boolean battleOpen = false;
    /** The party's map places {x, y, facing}, put back when the battle ends. */
    private static int[][] mapPlaces = new int[0][];

    /**
     * Sets up a battle against enemyTypes (unitStats rows, at most four are taken); for a random
     * encounter (Game.encounterKind >= 0) reloadTexts draws the group into Game.instance.encounterTypes and
     * that is fought instead. The party is Game.entries. Starts the first turn (state 1), sets
     * Game.battleResult 5 (runFrame plays the battle music).
     */
    public static void startBattle(byte[] enemyTypes) {
        Game.loadArt();
        loadImages();
        // The result board draws with the menu's art.
        Game.openMenus();
        BattleScreen screen = getInstance();
        screen.reloadTexts();
        byte[] types = Game.encounterKind >= 0 ? Game.instance.encounterTypes : enemyTypes;
        if (types == null || types.length == 0) {
            // No group named: the first type of the encounter pool.
            types = new byte[]{Game.instance.encounterPool[0]};
        }
        units = new BattleUnit[Math.min(types.length, 4)];
        for (int i = 0; i < units.length; i++) {
            units[i] = new BattleUnit(types[i], unitStats[types[i]][28], i);
            units[i].turnMeter = (short) (100 - units[i].getSpeed());
            loadHeadImages((short) units[i].iconId);
        }
        Fighter[] party = Game.entries;
        mapPlaces = new int[party.length][];
        Game.order = new byte[party.length];
        turnOrder = new Constants[party.length + units.length];
        for (int i = 0; i < party.length; i++) {
            Fighter f = party[i];
            mapPlaces[i] = new int[]{f.x, f.y, f.direction};
            Game.order[i] = (byte) i;
            f.x = PARTY_PLACES[i][0];
            f.y = PARTY_PLACES[i][1];
            f.direction = 3;
            clearBattleMarks(f);
            f.turnMeter = (short) (100 - f.getSpeed());
            if (f.hp <= 0) {
                f.hp = 0;
                f.setAnim((byte) 13);
                f.turnMeter = 999;
            }
            turnOrder[i] = f;
        }
        for (int i = 0; i < units.length; i++) {
            turnOrder[party.length + i] = units[i];
        }
        sortByPriority(turnOrder);
        screen.saveStartStats();
        screen.resetTally();
        allPlayersDown = false;
        allUnitsDown = false;
        Game.allyCursor = 0;
        Game.resultStep = FIGHT_LOCK;
        Game.battleResult = 5;
        Game.paused = false;
        phase = 0;
        setState((byte) 1);
        battleOpen = true;
        Game.clearKeys();
    }

    /** A member as a new battle or the map wants it: no statuses, marks, locks or pending damage. */
    private static void clearBattleMarks(Fighter f) {
        for (int s = 0; s < f.statuses.length; s++) {
            f.statuses[s] = 0;
        }
        for (int s = 0; s < f.statusIds.length; s++) {
            f.statusIds[s] = -1;
        }
        f.defending = false;
        f.actionsLocked = false;
        f.skillLocked = false;
        f.silenced = false;
        f.selected = false;
        f.acting = false;
        f.visible = true;
        f.frozen = false;
        f.groupId = 0;
        f.receivedDamage = 0;
        f.mpRestoreBonus = 0;
        f.missed = 0;
        f.actionCountdown = 0;
        f.levelUp = false;
        f.levelApplied = false;
        f.resultState = 1;
        f.statStep = -1;
        f.setAnim((byte) 4);
    }

    /**
     * One battle frame; Game calls it every frame while Game.state is 1 and acts on the result:
     * BATTLE_GOES_ON (0) while the battle runs (pause screen and result board included),
     * BATTLE_TO_MAP (1) once the result board is left (won) or the party has fled, and
     * BATTLE_LOST (2) when the whole party is down. On 1 and 2 the battle is already closed: the
     * party stands on its map places again. A frame with no battle set up starts one with
     * Game.world.enemyTypes (the script's) or, for Game.encounterKind >= 0, a random group.
     */
    public static int runFrame(Graphics g) {
        if (!battleOpen) {
            startBattle(Game.world.enemyTypes);
        }
        BattleScreen screen = getInstance();
        if (Game.paused) {
            screen.drawPause(g);
            return BATTLE_GOES_ON;
        }
        MusicPlayer.getInstance().playMusic((short) 100);
        if (currentState == 58) {
            screen.updateTally();
            screen.renderScene(g);
            if (Game.resultStep == 8) {
                screen.drawRewards(g);
            } else if (Game.resultStep == 10) {
                screen.drawSkillLearnSequence(g);
            }
            if (Game.resultStep == 99) {
                finishBattle();
                return BATTLE_TO_MAP;
            }
            return BATTLE_GOES_ON;
        }
        screen.update();
        if (Game.paused) {
            screen.drawPause(g);
            return BATTLE_GOES_ON;
        }
        screen.renderScene(g);
        if (currentState == 13 && Game.battleResult == 6) {
            screen.openResults();
        } else if (currentState == 13 && Game.battleResult == 7) {
            finishBattle();
            return BATTLE_LOST;
        } else if (Game.battleResult == 99) {
            finishBattle();
            return BATTLE_TO_MAP;
        }
        return BATTLE_GOES_ON;
    }

    /** A living member of the tally is going up a level. */
    private boolean anyLevelling() {
        for (int i = 0; i < Game.entries.length; i++) {
            if (Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                return true;
            }
        }
        return false;
    }

    /** Won: the result board (state 58) with experience, gold and drops; the tally starts from resultStep 8. */
    private void openResults() {
        phase = 0;
        setState((byte) 58);
        this.updateExpShare();
        this.saveEndStats();
        this.rollDrops();
        this.applyDrops();
        // The tally's marks were cleared at the battle's start (clearBattleMarks); only the tally writes them.
        for (int i = 0; i < Game.entries.length; i++) {
            if (Game.entries[i].hp > 0) {
                Game.entries[i].setAnim((byte) 4);
            }
        }
        this.resetTally();
        Game.resultStep = 8;
        Game.clearKeys();
    }

    /** The result board's slide, popup and counters back at their start. */
    private void resetTally() {
        this.slideOffset = -300;
        this.effectType = -1;
        this.levellingCount = 0;
        this.settledCount = 0;
        this.resetPopup();
        rewardPage = 0;
        skillStep = 0;
        tallyRunning = false;
    }

    /**
     * Closes the battle: the members stand on their map places again with no battle marks, a
     * fallen member gets 1 hp back, the battle state is idle (0) and resultStep 0.
     */
    private static void finishBattle() {
        for (int i = 0; i < Game.entries.length; i++) {
            Fighter f = Game.entries[i];
            clearBattleMarks(f);
            f.turnMeter = 0;
            if (f.hp <= 0) {
                f.hp = 1;
            }
            if (i < mapPlaces.length) {
                f.x = mapPlaces[i][0];
                f.y = mapPlaces[i][1];
                f.direction = (byte) mapPlaces[i][2];
            }
        }
        phase = 0;
        setState((byte) 0);
        Game.resultStep = 0;
        Game.battleResult = 5;
        battleOpen = false;
        Game.clearKeys();
    }

    /** The pause screen that key 17 opens: fire or key 17 goes back to the battle and its music. */
    private void drawPause(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(245, 213, 169);
        g.drawString("Tạm dừng", Game.screenWidth >> 1, Game.screenHeight / 2 - Game.lineHeight, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Nhấn 5 để tiếp tục", Game.screenWidth >> 1, Game.screenHeight / 2 + 4, Graphics.HCENTER | Graphics.TOP);
        if (Game.firePressed() || Game.keyPressed(17)) {
            Game.paused = false;
            Game.instance.menuCursor = 0;
            Game.clearKeys();
        }
    }

}
