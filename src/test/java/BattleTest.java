/*
 * Drives the battle screen from tests one frame at a time, with the game loop's thread halted so
 * that key presses and Random rolls arrive in a fixed order. Helpers build a fresh party, start a
 * battle and step frames through Game.frame, calling BattleScreen.runFrame directly until Game is
 * in battle state. Other helpers wait for BattleScreen states, turn the command ring and reseed
 * Util's generator with seeds found by replaying java.util.Random. Reflection reads and writes
 * BattleScreen's private fields and calls its private damage methods, so each rule test can check
 * one formula alone. Shared static state is reset by party() or restored in finally blocks, and
 * each test must end with nothing printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The battle: each command of the ring, the pause, the endings (won with the result board, lost,
 * fled), and the damage and status rules. Frames run through Game.frame, the body of the game's
 * loop, called here one at a time (the loop's own thread is stopped so that keys and random rolls
 * come in a fixed order); while Game.frame has no battle state yet, each frame also calls
 * BattleScreen.runFrame, as Game's state 1 will.
 */
public class BattleTest {
    /**
     * Key code sent through Game.canvas.keyPressed, both to pause a running battle and, on the
     * title after a loss, to start a new game.
     */
    private static final int LEFT_SOFT = -6;
    /**
     * Off-screen graphics the size of the game screen; every frame the tests run draws into it, so
     * nothing reaches the phone's display.
     */
    private static Graphics g;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Two real frames let the game finish starting before its loop is stopped through the
        // private running flag.
        Phone.start();
        Phone.frames(2);
        Field running = Game.class.getDeclaredField("running");
        running.setAccessible(true);
        running.setBoolean(Game.instance, false);
        // Gives the loop's thread time to see running false and leave its loop before the tests
        // call frame themselves.
        Thread.sleep(200);
        g = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
        // The battle prints and swallows what goes wrong in a frame: a test fails on any of it.
        Phone.catchErrors();
    }

    @After
    public void noErrorsPrinted() {
        // Phone.catchErrors collects what the battle prints when a frame fails, so any text here
        // means some frame of this test went wrong.
        assertEquals("", Phone.printed());
    }

    // ---- driving the game ---------------------------------------------------------------------

    /** One frame of the game's loop; the battle's result of that frame, read from the state Game goes to. */
    private static int step() {
        // The state is read before the frame because Game.frame may change it; outside state 1 the
        // frame does not run the battle, so runFrame is called here and its own result returned.
        boolean inBattle = Game.getState() == 1;
        Game.instance.frame(g);
        if (!inBattle) {
            return BattleScreen.runFrame(g);
        }
        // Once in battle, the result is inferred from where Game went: state 2 is the map, 50 the
        // lost screen, anything else means the battle continues.
        return Game.getState() == 2 ? BattleScreen.BATTLE_TO_MAP
                : Game.getState() == 50 ? BattleScreen.BATTLE_LOST : BattleScreen.BATTLE_GOES_ON;
    }

    /**
     * Stops at the first frame whose result is not 0 and returns it; with n of 0, or if every
     * frame gives 0, the result is 0.
     */
    private static int steps(int n) {
        int result = 0;
        for (int i = 0; i < n && result == 0; i++) {
            result = step();
        }
        return result;
    }

    private static void press(int keyCode) {
        // The key is only queued; the frame run right after is the one that reacts to it.
        Game.canvas.keyPressed(keyCode);
        step();
    }

    private static void untilState(int state) {
        // Gives up after 3000 frames, and the assert then reports the state the battle got stuck
        // in instead of looping forever.
        for (int i = 0; i < 3000 && BattleScreen.getState() != state; i++) {
            step();
        }
        assertEquals(state, BattleScreen.getState());
    }

    /** Runs until the battle ends, pressing fire every other frame; what runFrame returned. */
    private static int untilEnd(int max) {
        // Fire goes in on even frames only, so each press is followed by a frame without a new
        // key; after max frames the battle is reported as still going on.
        for (int i = 0; i < max; i++) {
            if (i % 2 == 0) {
                Game.canvas.keyPressed(Canvas.KEY_NUM5);
            }
            int result = step();
            if (result != BattleScreen.BATTLE_GOES_ON) {
                return result;
            }
        }
        return BattleScreen.BATTLE_GOES_ON;
    }

    /** On the member's turn: turns the command ring n places to the right and confirms. */
    private static void command(int n) {
        // State 2 is where the member chooses a command; the ring must stop turning before each
        // press so every press starts from a still ring.
        untilState(2);
        untilRingStill();
        for (int k = 0; k < n; k++) {
            press(Canvas.KEY_NUM6);
            untilRingStill();
        }
        // Place 0 is attack, 1 spells, 2 techniques, 3 flee, 4 defend and 5 items, going by what
        // the tests below reach with each count.
        press(Canvas.KEY_NUM5);
    }

    private static void untilRingStill() {
        // Reads the private ringTurnLeft of the current BattleScreen; it is 0 when the ring stands
        // still, and 100 frames bound the wait.
        for (int i = 0; i < 100 && ((Integer) get(null, "ringTurnLeft")).intValue() != 0; i++) {
            step();
        }
    }

    /** A level-1 Hoàng Phủ Lân (and the roles listed) against enemy types, nothing run yet. */
    private static Fighter battle(byte[] enemies, int... roles) {
        party(roles);
        // The bytes are enemy type ids, used as row indexes into BattleScreen.unitStats by the
        // tests.
        BattleScreen.startBattle(enemies);
        // Putting Game in state 1 makes the next step run the battle through Game.frame rather
        // than through runFrame.
        Game.setState((byte) 1);
        return Game.player;
    }

    /** A new party: a level-1 Hoàng Phủ Lân and the roles listed, on the map at (84, 252); no hints. */
    private static void party(int... roles) {
        // All three member slots are cleared first so that addPartyMember builds the party from
        // empty; role 0 always comes first and becomes the player.
        Game.world.firstMember = null;
        Game.world.secondMember = null;
        Game.world.thirdMember = null;
        Game.world.addPartyMember((short) 0);
        for (int i = 0; i < roles.length; i++) {
            Game.world.addPartyMember((short) roles[i]);
        }
        Game.player = Game.world.firstMember;
        // The map position a finished battle must restore, checked after fleeing and after
        // winning.
        Game.player.x = 84;
        Game.player.y = 252;
        // -1 keeps the battle from being a random encounter; only the flee test sets 0.
        Game.encounterKind = -1;
        // Hints and the timed-press and critical flags are static and would otherwise carry over
        // from earlier tests.
        BattleScreen.attackHintPending = false;
        BattleScreen.guardHintPending = false;
        BattleScreen.techniqueHintPending = false;
        BattleScreen.spellHintPending = false;
        BattleScreen.itemHintPending = false;
        Constants.attackTimed = false;
        Constants.guardTimed = false;
        Constants.criticalHit = false;
        // A fixed seed makes each test's rolls the same on every run until a test reseeds.
        seed(1);
    }

    private static void seed(long s) {
        ((Random) get(Util.class, null, "generator")).setSeed(s);
    }

    /** A seed whose next rolls of Util.random(100) fall in [lo, hi) each, pairs in order. */
    private static long seedFor(int... ranges) {
        // Replays a fresh Random for each seed from 0 up, which assumes Util.random(100) draws
        // nextInt(100) from that generator. For example seedFor(6, 100, 10, 100) returns the first
        // seed whose first roll is at least 6 and whose second is at least 10. The ranges come in
        // lo, hi pairs, and the search has no upper bound.
        for (long s = 0; ; s++) {
            Random rolls = new Random(s);
            boolean ok = true;
            for (int i = 0; i < ranges.length && ok; i += 2) {
                int roll = rolls.nextInt(100);
                ok = roll >= ranges[i] && roll < ranges[i + 1];
            }
            if (ok) {
                return s;
            }
        }
    }

    private static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object get(Object o, String name) {
        // A null object stands for the current BattleScreen instance, so callers can read its
        // private fields by name alone.
        return get(BattleScreen.class, o == null ? BattleScreen.getInstance() : o, name);
    }

    private static void set(String name, Object value) {
        try {
            Field f = BattleScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(BattleScreen.getInstance(), value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void call(String name) {
        try {
            Method m = BattleScreen.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(BattleScreen.getInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- the commands -------------------------------------------------------------------------

    @Test
    public void attackWaitsOnItsHintThenATimedPressHitsHarderThanNone() {
        Fighter lan = battle(new byte[]{3, 3});
        // With the hint pending and texts reloaded, the first attack must stop on the hint until
        // fire is pressed.
        BattleScreen.attackHintPending = true;
        BattleScreen.getInstance().reloadTexts();
        BattleUnit far = BattleScreen.units[1];
        // Expected damage of a timed strike with no critical: attack minus the far unit's defence,
        // unscaled.
        int full = lan.getAttack() - far.getDefense();
        command(0);
        assertEquals(4, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals(6, BattleScreen.getState());
        // Waits up to 200 frames for phase 3, then 40 more, to show the phase does not move on
        // without a press.
        for (int i = 0; i < 200 && BattleScreen.phase != 3; i++) {
            step();
        }
        steps(40);
        assertEquals("the attack hint holds the strike", 3, BattleScreen.phase);
        press(Canvas.KEY_NUM5);
        assertFalse(BattleScreen.attackHintPending);
        // Three rolls: the first stays out of [0, 6), where an untimed strike misses, and the last
        // out of [0, 10), as in the noCritical seed of the rule tests.
        seed(seedFor(6, 100, 0, 100, 10, 100));
        // late in the window (counter 5 to 8): a timed strike, full damage
        for (int i = 0; i < 100 && ((Integer) get(null, "attackCounter")).intValue() != 4; i++) {
            step();
        }
        press(Canvas.KEY_NUM5);
        assertTrue(Constants.attackTimed);
        untilState(13);
        assertEquals(far.getMaxHp() - full, far.hp);

        // the next turn, no press: 70 %
        BattleScreen.unitStats[3][15] = 0;
        try {
            int before = far.hp;
            command(0);
            press(Canvas.KEY_NUM5);
            assertEquals(6, BattleScreen.getState());
            seed(seedFor(6, 100, 0, 100, 10, 100));
            untilState(13);
            // An untimed strike deals 70 % rounded down: with full 20, far.hp drops by 14.
            assertEquals(before - full * 70 / 100, far.hp);
        } finally {
            BattleScreen.unitStats[3][15] = 30;
        }
    }

    @Test
    public void spellFireOrbCostsMpAndDownsTheTarget() {
        Fighter lan = battle(new byte[]{3});
        int mp = lan.mp;
        // One place right on the ring opens the spell list; the first spell's cost is read from
        // column 4 of spell 3100's row.
        command(1);
        assertEquals("the spell list", 30, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals("its target", 5, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals(46, BattleScreen.getState());
        assertEquals(mp - GameData.spellData[GameData.spellIndexOf((short) 3100)][4], lan.mp);
        untilState(49);
        untilState(58);
        // One cast of the first spell empties the single type-3 unit; the test expects animation
        // 13 and battleResult 6 after it.
        assertEquals(0, BattleScreen.units[0].hp);
        assertEquals(13, BattleScreen.units[0].getAnim());
        assertEquals(6, Game.battleResult);
    }

    @Test
    public void techniqueStealTakesTheUnitsItem() {
        Fighter lan = battle(new byte[]{3});
        // Column 12 of type 3's row is the item a steal hands over, counted before and after.
        short item = BattleScreen.unitStats[3][12];
        int owned = GameData.getInstance().countOf(item);
        int energy = lan.energy;
        command(2);
        assertEquals("the technique list", 31, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals("its target", 17, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals(37, BattleScreen.getState());
        // The first technique costs the energy in column 3 of its skillTable row.
        assertEquals(energy - GameData.skillTable[0][3], lan.energy);
        assertEquals(owned + 1, GameData.getInstance().countOf(item));
        untilState(13);
    }

    @Test
    public void itemRestoresTheMemberAndIsUsedUp() {
        Fighter lan = battle(new byte[]{3});
        GameData data = GameData.getInstance();
        data.addItem((short) 6201, (short) 1);
        int owned = data.countOf((short) 6201);
        // Half-way hp leaves room for the restore; the expected value is capped at max hp, so with
        // max 80 and a restore of 40 the result is 80, not 90.
        lan.hp = 50;
        command(5);
        assertEquals("the item list", 32, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals("its target", 18, BattleScreen.getState());
        press(Canvas.KEY_NUM5);
        assertEquals(62, BattleScreen.getState());
        assertEquals(owned - 1, data.countOf((short) 6201));
        // The item is taken from stock as soon as the target is confirmed (state 62), while the hp
        // is checked only once the battle is back at state 1.
        untilState(1);
        assertEquals(Math.min(lan.getMaxHp(), 50 + data.itemTable[data.indexOf((short) 6201)][3]), lan.hp);
    }

    @Test
    public void defendCutsTheNextHitTo70Percent() {
        Fighter lan = battle(new byte[]{3});
        BattleScreen.unitStats[3][15] = 0;
        try {
            command(4);
            assertEquals(14, BattleScreen.getState());
            assertTrue(lan.defending);
            untilState(7);
            // The rolls give no dodge below 6 and keep the second roll at 5 or more.
            seed(seedFor(6, 100, 5, 100));
            int hp = lan.hp;
            untilState(13);
            BattleUnit toad = BattleScreen.units[0];
            // An enemy's attack is column 1 times its level plus column 2; the hit keeps at least
            // 1 and scales by the unit's attack rate less the member's fire resistance.
            int attack = BattleScreen.unitStats[3][1] * toad.level + BattleScreen.unitStats[3][2];
            int hit = Math.max(1, (attack - lan.getDefense()) * (toad.getAttackRate() + 100 - lan.getFireResist()) / 100);
            // Defending keeps 70 % of that hit: a hit of 10 costs 7 hp.
            assertEquals(hp - hit * 70 / 100, lan.hp);
        } finally {
            BattleScreen.unitStats[3][15] = 30;
        }
    }

    @Test
    public void fleeFromARandomEncounterGoesBackToTheMap() {
        party();
        // Kind 0 with no enemy list makes startBattle roll a group of one to three units of types
        // 3 to 5.
        Game.encounterKind = 0;
        BattleScreen.startBattle(null);
        Game.setState((byte) 1);
        assertTrue(BattleScreen.units.length >= 1 && BattleScreen.units.length <= 3);
        for (int i = 0; i < BattleScreen.units.length; i++) {
            int type = BattleScreen.units[i].getTypeId();
            assertTrue(type >= 3 && type <= 5);
        }
        Fighter lan = Game.player;
        // In battle the member stands at x 240; fleeing must put back the map position party()
        // set.
        assertEquals(240, lan.x);
        command(3);
        assertEquals(61, BattleScreen.getState());
        assertEquals(BattleScreen.BATTLE_TO_MAP, untilEnd(200));
        assertFalse(BattleScreen.battleOpen);
        assertEquals(84, lan.x);
        assertEquals(252, lan.y);
        // Reset here because the static value would otherwise turn later battles into random
        // encounters.
        Game.encounterKind = -1;
    }

    @Test
    public void key17PausesTheBattleUntilAKey() {
        battle(new byte[]{3});
        untilState(2);
        press(LEFT_SOFT);
        assertTrue(Game.paused);
        assertEquals(0, Game.instance.menuCursor);
        // Game.tick goes on counting through the pause while the battle state stays frozen.
        int tick = Game.tick;
        steps(20);
        assertEquals("frozen", 2, BattleScreen.getState());
        assertTrue(Game.paused);
        assertEquals(tick + 20, Game.tick);
        // Any key ends the pause, after which commands work again.
        press(Canvas.KEY_NUM5);
        assertFalse(Game.paused);
        command(4);
        assertEquals(14, BattleScreen.getState());
    }

    // ---- the endings --------------------------------------------------------------------------

    @Test
    public void wonBattleTalliesLevelsUpTeachesAndGoesBackToTheMap() {
        Fighter lan = battle(new byte[]{3});
        // 75 experience is 5 short of 80, so the one kill lifts the level twice, past 30 and 80 as
        // the assert message says.
        lan.experience = 75;
        // Saved after the experience change so the board tallies from these numbers.
        BattleScreen.getInstance().saveStartStats();
        BattleScreen.units[0].hp = 1;
        int gold = GameData.gold;
        int share = BattleScreen.unitStats[3][21];
        int techniques = lan.techniques.length;
        int experience = 75 + lan.getExpGain(share, BattleScreen.units[0].level);
        command(0);
        press(Canvas.KEY_NUM5);
        untilState(58);
        assertEquals("the rewards", 8, Game.resultStep);
        int gained = GameData.gold - gold;
        // Gold from the first drop row must fall between its columns 1 and 2.
        assertTrue(gained >= BattleScreen.dropTable[0][1] && gained <= BattleScreen.dropTable[0][2]);
        boolean tallied = false;
        boolean taught = false;
        int result = BattleScreen.BATTLE_GOES_ON;
        // Fire goes in every third frame; resultStep 9 (tally) and 11 (new technique) must both be
        // seen before the map.
        for (int i = 0; i < 2000 && result == BattleScreen.BATTLE_GOES_ON; i++) {
            if (i % 3 == 0) {
                Game.canvas.keyPressed(Canvas.KEY_NUM5);
            }
            result = step();
            tallied |= Game.resultStep == 9;
            taught |= Game.resultStep == 11;
        }
        assertTrue(tallied && taught);
        assertEquals(BattleScreen.BATTLE_TO_MAP, result);
        assertEquals(experience, lan.experience);
        assertEquals("30 and 80 experience passed", 3, lan.level);
        assertEquals("level 3 teaches Phá phong trảm", techniques + 1, lan.techniques.length);
        assertFalse(lan.hasNewSkill());
        assertEquals(84, lan.x);
        // resultStep 0 shows the result board was cleared on the way back to the map.
        assertEquals(0, Game.resultStep);
    }

    /** Two members level up on one board: the one that settles first does not end the other's second level. */
    @Test
    public void membersLevellingTogetherEachGetEveryLevel() {
        Fighter lan = battle(new byte[]{3}, 1);
        Fighter nha = Game.entries[1];
        // Both gain 6 from the kill: Lân goes from 75 to 81 and passes two levels, Nhã from 29 to
        // 35 and passes one.
        lan.experience = 75;
        nha.experience = 29;
        BattleScreen.getInstance().saveStartStats();
        BattleScreen.units[0].hp = 1;
        command(0);
        press(Canvas.KEY_NUM5);
        untilState(58);
        assertEquals(BattleScreen.BATTLE_TO_MAP, untilEnd(3000));
        assertEquals("81 experience: 30 and 80 passed", 3, lan.level);
        assertEquals("35 experience: 30 passed", 2, nha.level);
    }

    @Test
    public void lostBattleGoesToTheTitleWhereANewGameStartsAfresh() {
        // The lost run: Ôn Nhã joined (and fell), gold and a potion spent, a variable and a quest step set.
        party(1);
        Fighter lan = Game.player;
        // Ôn Nhã starts fallen and Lân on 1 hp, so the defending Lân can lose the battle alone.
        Game.entries[1].hp = 0;
        lan.hp = 1;
        GameData.gold = 10;
        GameData.getInstance().removeItem((short) 6201, (short) 1);
        StatTable.values[1] = 7;
        Game.world.questSteps[0] = 2;
        BattleScreen.startBattle(new byte[]{3});
        Game.setState((byte) 1);
        BattleScreen.unitStats[3][15] = 0;
        try {
            command(4);
            assertEquals(BattleScreen.BATTLE_LOST, untilEnd(2000));
        } finally {
            BattleScreen.unitStats[3][15] = 30;
        }
        assertFalse(BattleScreen.battleOpen);
        // A lost battle still leaves the member on 1 hp.
        assertEquals("back on its feet for the map", 1, lan.hp);
        assertEquals(50, Game.getState());

        // The title's new game; the repaint that the title asks for runs it on the phone's own thread.
        press(LEFT_SOFT);
        // The title's new game runs in the repaint it asks for, so repaints are served before
        // stepping on.
        Game.canvas.serviceRepaints();
        steps(2);
        assertEquals(2, Game.getState());
        assertEquals("the opening event again", 0, Game.world.getTextBank().currentEvent());
        assertEquals(1, Game.entries.length);
        Fighter fresh = Game.entries[0];
        assertNotEquals(lan, fresh);
        assertEquals(1, fresh.level);
        assertEquals(fresh.getMaxHp(), fresh.hp);
        // A new game must undo each change made above: 300 gold, three potions, variable 1 and
        // quest step 0 back to zero.
        assertEquals(300, GameData.gold);
        assertEquals(3, GameData.getInstance().countOf((short) 6201));
        assertEquals(0, StatTable.values[1]);
        assertEquals(0, Game.world.questSteps[0]);
    }

    // ---- the rules ----------------------------------------------------------------------------

    /** computeDamage: a unit's hit on a member, by guard, timing, critical and drain. */
    @Test
    public void enemyHitScalesByGuardTimingAndCriticalAndDrains() {
        Fighter lan = battle(new byte[]{3, 5});
        set("targetEntryIndex", (short) 0);
        BattleUnit toad = BattleScreen.units[0];
        int attack = BattleScreen.unitStats[3][1] * toad.level + BattleScreen.unitStats[3][2];
        // The base enemy hit before guard, timing and critical are applied.
        int hit = (attack - lan.getDefense()) * (toad.getAttackRate() + 100 - lan.getFireResist()) / 100;
        set("actingUnitIndex", (short) 0);
        // First roll 6 or more so no dodge, second 10 or more so no critical.
        long noCritical = seedFor(6, 100, 10, 100);

        lan.defending = true;
        seed(noCritical);
        call("computeDamage");
        // With a base hit of 10 the scaled hits are 7 guarded, 10 on a timed guard, 15 with no
        // press and 20 on a critical.
        assertEquals("guarded", hit * 70 / 100, lan.receivedDamage);
        lan.defending = false;

        Constants.guardTimed = true;
        seed(noCritical);
        call("computeDamage");
        assertEquals("timed guard press", hit, lan.receivedDamage);
        // A first roll below 6 turns a timed guard press into a dodge: missed is set and no damage
        // taken.
        seed(seedFor(0, 6));
        call("computeDamage");
        assertEquals("a timed press may dodge", 1, lan.missed);
        assertEquals(0, lan.receivedDamage);
        Constants.guardTimed = false;

        seed(noCritical);
        call("computeDamage");
        assertEquals("no press", hit * 3 / 2, lan.receivedDamage);

        Constants.criticalHit = true;
        seed(noCritical);
        call("computeDamage");
        assertEquals("critical", hit * 2, lan.receivedDamage);
        Constants.criticalHit = false;

        BattleUnit bird = BattleScreen.units[1];
        set("actingUnitIndex", (short) 1);
        int birdAttack = BattleScreen.unitStats[5][1] * bird.level + BattleScreen.unitStats[5][2];
        // Type 5 drains: the same formula at the no-press 3/2 scale, of which the unit absorbs
        // half, so 15 damage gives back 7.
        int drained = (birdAttack - lan.getDefense()) * (bird.getAttackRate() + 100 - lan.getFireResist()) / 100 * 3 / 2;
        seed(noCritical);
        call("computeDamage");
        assertEquals(drained, lan.receivedDamage);
        assertEquals("a drain takes back half", drained >> 1, bird.absorbed);
        // The seal status makes the member take no damage and leaves the unit nothing to absorb.
        lan.statuses[Constants.STATUS_SEAL] = 1;
        call("computeDamage");
        assertEquals("sealed: untouched", 0, lan.receivedDamage);
        assertEquals(0, bird.absorbed);
    }

    /** calculateAttackDamage and applySingleSkill: a member's hit on a unit. */
    @Test
    public void memberHitIsFullWhenTimed70PercentElseAndBouncesOffAReflector() {
        Fighter lan = battle(new byte[]{3});
        BattleUnit toad = BattleScreen.units[0];
        set("playerIndex", (short) 0);
        set("targetUnitIndex", (short) 0);
        int full = lan.getAttack() - toad.getDefense();
        // Three rolls: no miss below 6 first, any second roll, and a third of 10 or more for no
        // critical.
        long noCritical = seedFor(6, 100, 0, 100, 10, 100);

        Constants.attackTimed = true;
        seed(noCritical);
        call("calculateAttackDamage");
        assertEquals(full, toad.damage);
        Constants.attackTimed = false;
        seed(noCritical);
        call("calculateAttackDamage");
        assertEquals(full * 70 / 100, toad.damage);
        seed(seedFor(0, 6));
        call("calculateAttackDamage");
        assertEquals("an untimed strike may miss", 1, toad.missed);

        // A reflecting unit takes nothing and the untimed 70 % damage lands on the striker
        // instead.
        toad.statuses[Constants.STATUS_REFLECT] = 1;
        lan.receivedDamage = 0;
        seed(noCritical);
        call("calculateAttackDamage");
        assertEquals(0, toad.damage);
        assertEquals("reflected onto the striker", full * 70 / 100, lan.receivedDamage);
        toad.statuses[Constants.STATUS_REFLECT] = 0;

        toad.statuses[Constants.invincible] = 1;
        // Stale damage and miss values set here must be cleared by applySingleSkill when the unit
        // has the invincible status.
        toad.damage = 77;
        toad.missed = 1;
        BattleScreen.techniqueListRow = 0;
        call("applySingleSkill");
        assertEquals("an invincible unit keeps no old damage", 0, toad.damage);
        assertEquals(0, toad.missed);
    }

    /** applyStatusSkill: the status of unitStats column 23, one hit in five. */
    @Test
    public void enemyHitPoisonsOneTimeInFiveUnlessBarredOrSealed() {
        Fighter lan = battle(new byte[]{3});
        set("targetEntryIndex", (short) 0);
        set("actingUnitIndex", (short) 0);
        // A roll of 20 or more misses the one-in-five chance, so no poison.
        seed(seedFor(20, 100));
        call("applyStatusSkill");
        assertEquals(0, lan.statuses[Constants.STATUS_POISON]);
        // A roll below 20 hits, but the barrier or seal status still blocks the poison.
        long hits = seedFor(0, 20);
        lan.statuses[Constants.statusBarrier] = 1;
        seed(hits);
        call("applyStatusSkill");
        assertEquals("barrier", 0, lan.statuses[Constants.STATUS_POISON]);
        lan.statuses[Constants.statusBarrier] = 0;
        lan.statuses[Constants.STATUS_SEAL] = 1;
        seed(hits);
        call("applyStatusSkill");
        assertEquals("sealed", 0, lan.statuses[Constants.STATUS_POISON]);
        lan.statuses[Constants.STATUS_SEAL] = 0;
        seed(hits);
        call("applyStatusSkill");
        // Poison is set to 5 and its id must also appear among the member's shown statusIds.
        assertEquals(5, lan.statuses[Constants.STATUS_POISON]);
        boolean shown = false;
        for (int i = 0; i < lan.statusIds.length; i++) {
            shown |= lan.statusIds[i] == Constants.STATUS_POISON;
        }
        assertTrue(shown);
    }

    /** A missed member leaves the later members' damage fresh; a group without drops pays nothing. */
    @Test
    public void groupSkillMissSkipsOnlyThatMemberAndNoDropRowPaysNothing() {
        battle(new byte[]{4}, 1);
        set("actingUnitIndex", (short) 0);
        set("skillId", (short) 3010);
        // A stale 999 must be replaced, which shows the second member's damage was computed
        // afresh.
        Game.entries[1].receivedDamage = 999;
        // The first member's roll falls below 5 and misses; the second roll is 5 or more and hits.
        seed(seedFor(0, 5, 5, 100));
        call("computeEnemyGroupDamage");
        assertEquals(1, Game.entries[0].missed);
        assertEquals(0, Game.entries[0].receivedDamage);
        assertEquals(0, Game.entries[1].missed);
        assertNotEquals(999, Game.entries[1].receivedDamage);
        assertTrue(Game.entries[1].receivedDamage > 0);

        BattleScreen screen = BattleScreen.getInstance();
        // A drop list and a single unit built with zeros leave no reward row to pay from: the list
        // is cleared and gold stays the same.
        screen.dropList = new short[][]{{0, 50}};
        BattleScreen.units = new BattleUnit[]{new BattleUnit(0, 1, 0)};
        int gold = GameData.gold;
        screen.rollDrops();
        screen.applyDrops();
        assertNull(screen.dropList);
        assertEquals(gold, GameData.gold);
        // Closed because this test replaced units by hand instead of finishing the battle.
        BattleScreen.battleOpen = false;
    }
}
