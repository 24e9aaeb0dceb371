import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trigram puzzle, the shop and a scripted battle as map 21's events run them in the game's own
 * loop: talking to sprite 4 (the puzzle, events 4-6), sprite 5 (the shop, event 7) and sprite 6
 * (the battle, event 8).
 */
public class PuzzleTest {
    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int BACK = -7;
    private static TextBank bank;

    @BeforeClass
    public static void newGame() {
        Phone.newGame();
        bank = Game.world.getTextBank();
        // The loop prints and swallows what goes wrong in a frame: a test fails on any of it.
        Phone.catchErrors();
    }

    @Before
    public void onTheMap() {
        // what a test before left running is read through
        Phone.until(() -> {
            if (Game.world.puzzleOpen) {
                Phone.tap(BACK);
            } else if (bank.running() || bank.pendingEvent >= 0) {
                Phone.tap(FIRE);
            }
            return !bank.running() && bank.pendingEvent < 0 && Game.getState() == 2;
        }, 100);
    }

    @After
    public void noErrorsPrinted() {
        assertEquals("", Phone.printed());
        assertEquals(0, bank.errors);
    }

    // ---- driving the game ---------------------------------------------------------------------

    /** Talks to the Taoist and reads his line: the puzzle is open, at position 1, nothing lit. */
    static TrigramPuzzle openPuzzle() {
        Phone.talkTo(4, 4);
        assertEquals(TextBank.DIALOG, bank.currentCommand());
        assertEquals("Lão đạo sĩ", bank.context().title);
        Phone.fireThrough();
        Phone.until(() -> Game.world.puzzleOpen, 5);
        Phone.frames(2);
        TrigramPuzzle p = TrigramPuzzle.getInstance();
        assertEquals(1, position(p));
        assertEquals(0, lit(p));
        assertFalse(Game.world.puzzleSolved);
        return p;
    }

    static Object field(TrigramPuzzle p, String name) {
        try {
            Field f = TrigramPuzzle.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(p);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int position(TrigramPuzzle p) {
        return ((Byte) field(p, "state")).intValue();
    }

    static byte[] trigrams(TrigramPuzzle p) {
        return (byte[]) field(p, "trigrams");
    }

    /** The lit trigrams as bits (entry i = bit i). */
    static int lit(TrigramPuzzle p) {
        byte[] t = trigrams(p);
        int bits = 0;
        for (int i = 0; i < t.length; i++) {
            bits |= t[i] << i;
        }
        return bits;
    }

    /** A key to the open puzzle once its animation is still; waits until it is still again. */
    static void puzzleKey(TrigramPuzzle p, int key) {
        Phone.until(() -> !p.animating, 30);
        Phone.tap(key);
        Phone.until(() -> !p.animating || !Game.world.puzzleOpen, 30);
    }

    // ---- the puzzle -------------------------------------------------------------------------------

    @Test
    public void aTogglesFlipThreeTrigramsAndArrowsTurnTheWheel() {
        TrigramPuzzle p = openPuzzle();
        // position k flips k-1, k+1 and (k+5) mod 8
        puzzleKey(p, FIRE);
        assertEquals((1 << 0) | (1 << 2) | (1 << 6), lit(p));
        puzzleKey(p, RIGHT);
        assertEquals(2, position(p));
        puzzleKey(p, FIRE);
        assertEquals((1 << 0) | (1 << 2) | (1 << 6) | (1 << 1) | (1 << 3) | (1 << 7), lit(p));
        // the same position again flips them back
        puzzleKey(p, FIRE);
        assertEquals((1 << 0) | (1 << 2) | (1 << 6), lit(p));
        // back from 2 to 1, then from 1 round to 8; 8 flips 7, 1 and 5
        puzzleKey(p, LEFT);
        assertEquals(1, position(p));
        puzzleKey(p, LEFT);
        assertEquals(8, position(p));
        puzzleKey(p, Canvas.KEY_NUM5);
        assertEquals((1 << 0) | (1 << 2) | (1 << 6) | (1 << 7) | (1 << 1) | (1 << 5), lit(p));
        // the event waits while the puzzle is open
        assertEquals(4, bank.currentEvent());
        assertEquals(TextBank.PUZZLE_RESULT, bank.currentCommand());
        Phone.tap(BACK);
        Phone.until(() -> bank.currentEvent() == 6, 5);
    }

    @Test
    public void bSolvingLightsAllEightClosesThePuzzleAndRunsTheSuccessEvent() {
        TrigramPuzzle p = openPuzzle();
        // every position once: each trigram is flipped three times
        for (int k = 1; k <= 8; k++) {
            assertEquals(k, position(p));
            puzzleKey(p, FIRE);
            if (k < 8) {
                puzzleKey(p, RIGHT);
            }
        }
        assertTrue(Game.world.puzzleSolved);
        // the solved sequence plays, then the puzzle closes and the event reads the result
        Phone.until(() -> !Game.world.puzzleOpen, 30);
        Phone.until(() -> bank.currentEvent() == 5, 5);
        assertTrue(Game.world.puzzleSolved);
        assertEquals(TextBank.TEXT, bank.currentCommand());
        assertEquals("Lão đạo sĩ", bank.context().title);
        assertTrue(bank.context().lines[0].startsWith("Tám quẻ sáng rực"));
        Phone.fireThrough();
        Phone.until(() -> !bank.running(), 5);
        // the puzzle's art was let go: the next opening starts from scratch
        assertTrue(TrigramPuzzle.instance != p);
    }

    @Test
    public void cLeavingThePuzzleRunsTheOtherEvent() {
        TrigramPuzzle p = openPuzzle();
        puzzleKey(p, FIRE);
        Phone.tap(BACK);
        assertFalse(Game.world.puzzleOpen);
        assertFalse(Game.world.puzzleSolved);
        Phone.until(() -> bank.currentEvent() == 6, 5);
        assertEquals(TextBank.TEXT, bank.currentCommand());
        assertEquals("Trận pháp chưa giải được.", bank.context().lines[0]);
        Phone.fireThrough();
        Phone.until(() -> !bank.running(), 5);
        // the map runs again: the player walks
        int x = Game.player.x;
        Phone.hold(Canvas.KEY_NUM4, 5);
        assertTrue(Game.player.x < x);
    }

    // ---- the shop and the battle --------------------------------------------------------------

    @Test
    public void dTheShopkeepersEventOpensTheShopAndGoesOnWhenItCloses() {
        Phone.talkTo(5, 7);
        assertEquals("Chủ tiệm", bank.context().title);
        Phone.fireThrough();
        assertTrue(Game.shopOpen);
        assertEquals(30, GameMenu.getMode());
        // the event waits at the next command while the shop is open
        Phone.frames(5);
        assertTrue(Game.shopOpen);
        assertEquals(7, bank.currentEvent());
        assertEquals(TextBank.TEXT, bank.currentCommand());
        Phone.tap(BACK);
        Phone.until(() -> !Game.shopOpen, 5);
        Phone.until(() -> bank.currentCommand() == TextBank.TEXT && bank.context().lines != null, 5);
        assertEquals("Đa tạ, hẹn gặp lại!", bank.context().lines[0]);
        Phone.fireThrough();
        Phone.until(() -> !bank.running(), 5);
    }

    @Test
    public void eTheGoblinsEventStartsABattleAndGoesOnAfterIt() {
        Phone.talkTo(6, 8);
        assertEquals("Khôi yêu", bank.context().title);
        Phone.fireThrough();
        Phone.until(() -> Game.getState() == 1, 5);
        assertEquals(-1, Game.encounterKind);
        assertEquals(1, Game.world.enemyTypes.length);
        assertEquals(3, Game.world.enemyTypes[0]);
        Phone.until(() -> BattleScreen.battleOpen, 5);
        assertEquals(1, BattleScreen.units.length);
        assertEquals(3, BattleScreen.units[0].getTypeId());
        // a short fight: every enemy down with one blow, fire pressed through the result board
        for (int i = 0; i < BattleScreen.units.length; i++) {
            BattleScreen.units[i].hp = 1;
        }
        for (int i = 0; i < Game.entries.length; i++) {
            Game.entries[i].hp = Game.entries[i].getMaxHp();
        }
        assertEquals(TextBank.BATTLE, bank.currentCommand());
        Phone.until(() -> {
            if (Game.getState() == 1) {
                Phone.tap(FIRE);
            }
            return Game.getState() != 1;
        }, 3000);
        assertEquals(2, Game.getState());
        Phone.until(() -> bank.currentCommand() == TextBank.TEXT, 5);
        assertEquals(8, bank.currentEvent());
        assertTrue(bank.context().lines[0].startsWith("Trận đánh đã qua"));
        Phone.fireThrough();
        Phone.until(() -> !bank.running(), 5);
    }
}
