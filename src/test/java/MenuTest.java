/*
 * Drives the in-game menu, the shop, and save and load by feeding key presses to Game.canvas and
 * running frames of the game loop. Each test then checks game state, GameMenu's mode, and
 * GameMenu's private fields read by reflection. Before every test, onTheMap closes the menu and
 * shop, runs two frames and adds members 1 and 2. Afterwards, noErrorsPrinted fails the test if
 * the loop printed anything, using the capture that catchErrors set up once for the class. Every
 * step is built from tap: tab opens the menu and steps across the tab bar, and row turns an item
 * id into a number of DOWN taps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game menu (its seven tabs), the shop, save and load, driven by keys through the game's
 * own loop on map 21 of a new game, with the party of all three characters.
 */
public class MenuTest {
    /**
     * OK and BACK are raw key codes, while the other keys are number keys used as arrows and fire.
     */
    private static final int OK = -6;
    private static final int BACK = -7;
    private static final int UP = Canvas.KEY_NUM2;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int FIRE = Canvas.KEY_NUM5;

    @BeforeClass
    public static void newGame() {
        Phone.newGame();
        // The loop prints and swallows what goes wrong in a frame: a test fails on any of it.
        Phone.catchErrors();
    }

    /** Each test starts on the map, menu and shop closed, with members 0, 1 and 2 at full strength. */
    @Before
    public void onTheMap() {
        // The menu and shop are closed by flags alone, and two frames let the loop settle back
        // into state 2.
        Game.menuOpen = false;
        Game.shopOpen = false;
        Phone.frames(2);
        assertEquals(2, Game.getState());
        Game.world.addPartyMember((short) 1);
        Game.world.addPartyMember((short) 2);
        // Each entry's stats are refreshed after the members are added.
        for (int i = 0; i < Game.entries.length; i++) {
            Game.entries[i].refreshStats();
        }
    }

    @After
    public void noErrorsPrinted() {
        assertEquals("", Phone.printed());
    }

    // ---- driving the menu ----------------------------------------------------------------------

    /** A key pressed and let go; the frames that read it have run. */
    private static void tap(int keyCode) {
        // Press and release both happen before any frame runs, so the key is read by the three
        // frames that follow.
        Game.canvas.keyPressed(keyCode);
        Game.canvas.keyReleased(keyCode);
        Phone.frames(3);
    }

    private static void taps(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            tap(keyCode);
        }
    }

    /** Opens the menu from the map (overview), goes to the tab bar and on to tab n. */
    private static void tab(int n) {
        // OK from the map opens the overview (mode 0), and BACK goes up to the tab bar (mode 99).
        // RIGHT then steps topTab until it equals n.
        tap(OK);
        assertTrue(Game.menuOpen);
        assertEquals(0, GameMenu.getMode());
        tap(BACK);
        assertEquals(99, GameMenu.getMode());
        while (Game.gameMenu.topTab != n) {
            tap(RIGHT);
        }
    }

    private static Object field(String name) throws Exception {
        // setAccessible lets the test read GameMenu's private fields, such as rowIndex,
        // previewStats and itemData, from the shared Game.gameMenu.
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Game.gameMenu);
    }

    /** Row of an id in an owned list. */
    private static int row(short[][] list, int id) {
        // Counts rows until one holds the item's index from indexOf, which is the number of DOWN
        // taps needed from the first row. An id missing from the list runs past its end and
        // throws.
        int index = 0;
        while (list[index][0] != data().indexOf((short) id)) {
            index++;
        }
        return index;
    }

    private static GameData data() {
        return GameData.getInstance();
    }

    // ---- the tabs ------------------------------------------------------------------------------

    @Test
    public void overviewOpensOnTheMapAndBackClosesTheMenu() {
        tap(OK);
        assertTrue(Game.menuOpen);
        assertEquals(0, GameMenu.getMode());
        Phone.frames(3);
        tap(BACK);
        assertEquals(99, GameMenu.getMode());
        // Seven RIGHT taps on the tab bar, then BACK, must close the menu and leave the game in
        // state 2.
        taps(RIGHT, 7);
        tap(BACK);
        assertFalse(Game.menuOpen);
        assertEquals(2, Game.getState());
    }

    @Test
    public void itemsRestoreTheChosenMemberAndTeachSpells() {
        Fighter nha = Game.entries[1];
        Fighter yen = Game.entries[2];
        // Level 5 and 10 HP make room for the potion to show its full effect: 10 + 100 = 110.
        nha.setLevel((short) 5);
        nha.setHp(10);
        // Yên starts at 0 MP, so the tonic shows as exactly 40.
        yen.setMp(0);
        data().addItem((short) 6201, (short) 1);
        data().addItem((short) 6204, (short) 1);
        data().addItem((short) 6401, (short) 1);
        int potions = data().countOf((short) 6201);
        tab(1);
        tap(FIRE);
        assertEquals(1, GameMenu.getMode());
        // 6201 (HP +100) on member 1
        tap(FIRE);
        assertEquals(7, GameMenu.getMode());
        tap(RIGHT);
        tap(FIRE);
        assertEquals(110, nha.hp);
        assertEquals(potions - 1, data().countOf((short) 6201));
        // 6204 (MP +40) on member 2
        taps(DOWN, row(data().recoveryItems, 6204));
        tap(FIRE);
        taps(RIGHT, 2);
        tap(FIRE);
        assertEquals(40, yen.mp);
        // 6401 (misc tab) teaches 3100 to Nhã or Yên; Lân already knows it and is refused
        tap(LEFT);
        taps(DOWN, row(data().miscItems, 6401));
        tap(FIRE);
        assertEquals(7, GameMenu.getMode());
        // FIRE on member 0 is refused: the mode stays 7 and one 6401 is still owned.
        tap(FIRE);
        assertEquals(7, GameMenu.getMode());
        assertEquals(1, data().countOf((short) 6401));
        tap(RIGHT);
        tap(FIRE);
        // After teaching, the mode is 15 and the spell is Nhã's last row. FIRE then returns to the
        // item list, mode 1.
        assertEquals(15, GameMenu.getMode());
        assertEquals(0, data().countOf((short) 6401));
        assertEquals(GameData.spellIndexOf((short) 3100), nha.spells[nha.spells.length - 1][0]);
        tap(FIRE);
        assertEquals(1, GameMenu.getMode());
    }

    @Test
    public void spellsHealFromTheMenuAndPayMp() {
        Fighter yen = Game.entries[2];
        Fighter nha = Game.entries[1];
        nha.setLevel((short) 10);
        // Nhã starts at 1 HP, so the heal can be read as hp minus 1.
        nha.setHp(1);
        int mp = yen.mp;
        tab(2);
        tap(FIRE);
        assertEquals(2, GameMenu.getMode());
        taps(RIGHT, 2);
        tap(FIRE);
        assertEquals(10, GameMenu.getMode());
        // ice spells (tab 2): 3200, then the heal 3220 (code 1, 8 MP)
        tap(LEFT);
        // FIRE on 3200 leaves mode 10 unchanged. DOWN to 3220, then FIRE, opens target choice
        // (mode 11), and RIGHT picks member 1.
        tap(FIRE);
        assertEquals("3200 is not a menu spell", 10, GameMenu.getMode());
        tap(DOWN);
        tap(FIRE);
        assertEquals(11, GameMenu.getMode());
        tap(RIGHT);
        tap(FIRE);
        assertEquals(2, GameMenu.getMode());
        assertEquals(mp - 8, yen.mp);
        // power 6 × (level 1 + 3) × 4 + 20 + a third of the caster's power
        assertEquals(1 + 6 * 4 * 4 + 20 + yen.getPower() / 3, nha.hp);
    }

    @Test
    public void techniquesListEachMembersOwn() throws Exception {
        Game.entries[0].setLevel((short) 12);
        tab(3);
        tap(FIRE);
        assertEquals(3, GameMenu.getMode());
        // six techniques, four rows shown: the list scrolls
        taps(DOWN, 5);
        assertEquals(5, ((Byte) field("rowIndex")).intValue());
        assertEquals(2, GameMenu.scrollOffset);
        // RIGHT switches to member 1 (menuIndex 1) and resets rowIndex to 0.
        tap(RIGHT);
        assertEquals(1, Game.gameMenu.menuIndex);
        assertEquals(0, ((Byte) field("rowIndex")).intValue());
        tap(BACK);
        assertEquals(99, GameMenu.getMode());
    }

    @Test
    public void equipmentShowsThePreviewAndWearsTheChoice() throws Exception {
        data().addItem((short) 4012, (short) 1);
        data().addItem((short) 4022, (short) 1);
        Fighter lan = Game.entries[0];
        int attack = lan.getAttack();
        tab(4);
        tap(FIRE);
        assertEquals(4, GameMenu.getMode());
        // The second FIRE opens the equipment list (mode 8), whose first row is previewed at once.
        tap(FIRE);
        assertEquals(8, GameMenu.getMode());
        short[] preview = (short[]) field("previewStats");
        // Index 2 is the attack column, as the last test's column order shows. The preview is a
        // gain of 6, the same as the getAttack rise after wearing 4012.
        assertEquals(12 - 6, preview[2]);
        // down to 4022, then wrapping back to 4012: the preview follows each time
        tap(DOWN);
        assertEquals(9 - 6, ((short[]) field("previewStats"))[2]);
        tap(FIRE);
        assertEquals("4022 is not Lân's", 8, GameMenu.getMode());
        tap(DOWN);
        assertEquals(12 - 6, ((short[]) field("previewStats"))[2]);
        tap(FIRE);
        // FIRE on a wearable row asks to confirm (mode 9), and the next FIRE wears it and returns
        // to mode 4.
        assertEquals(9, GameMenu.getMode());
        tap(FIRE);
        assertEquals(4, GameMenu.getMode());
        assertEquals(attack + 6, lan.getAttack());
        assertEquals(data().indexOf((short) 4012), data().equipment[0]);
        // member 1 wears 4022 (now the first row); the weapon it had goes back to the list
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        assertEquals(data().indexOf((short) 4022), data().equipment[6]);
        assertEquals(1, data().countOf((short) 4021));
    }

    @Test
    public void questLogListsTheStartedLinesAtTheirStage() throws Exception {
        Game.world.questSteps[0] = 6;
        Game.world.questSteps[5] = 5;
        Game.world.questSteps[7] = 2;
        tab(5);
        tap(FIRE);
        assertEquals(5, GameMenu.getMode());
        short[][] rows = (short[][]) field("availableEntries");
        assertEquals(3, rows.length);
        assertEquals(3, rows[0][2]);
        assertEquals("past its last stage (4): the last row", 1, rows[1][2]);
        assertEquals(7, rows[2][0]);
        assertEquals(1, rows[2][2]);
        // DOWN moves menuIndex to 1, and BACK returns to the tab bar.
        tap(DOWN);
        assertEquals(1, Game.gameMenu.menuIndex);
        tap(BACK);
        assertEquals(99, GameMenu.getMode());
    }

    @Test
    public void saveWritesTheChosenSlot() {
        tab(6);
        tap(FIRE);
        assertEquals(6, GameMenu.getMode());
        // DOWN picks slot 1 in the slot list (mode 6). FIRE leads through modes 12 and 13 to 14
        // while the slot is written.
        tap(DOWN);
        tap(FIRE);
        assertEquals(12, GameMenu.getMode());
        tap(FIRE);
        assertEquals(13, GameMenu.getMode());
        tap(FIRE);
        // Writing can take several frames, so frames run while the mode stays 14, for up to ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (GameMenu.getMode() == 14 && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
        assertEquals(6, GameMenu.getMode());
        assertEquals(1, Game.saveSlot);
        // After the write, column 0 of the slot must no longer read "Không", and column 1 holds
        // the map's name.
        assertNotEquals("Kh\u00f4ng", Game.saveSlots[1][0]);
        assertEquals(Game.getMapName(21), Game.saveSlots[1][1]);
    }

    @Test
    public void loadPutsBackMapPositionPartyItemsAndGold() {
        Game.player.setPosition(120, 250);
        GameData.gold = 777;
        data().addItem((short) 6202, (short) 4);
        int potions = data().countOf((short) 6202);
        Game.entries[1].setHp(33);
        Game.saveSlot = 3;
        // With saveSlot set to 3, NClosure run on the menu stores slot 3 before the state is
        // changed.
        new NClosure(Game.gameMenu).run();
        // everything changes after the save
        Game.player.setPosition(300, 300);
        GameData.gold = 5;
        data().removeItem((short) 6202, (short) 2);
        // Member 2 is removed and the party refreshed, so the load must bring the party back to
        // three entries.
        Game.removePartyMember((short) 2);
        Game.world.refreshParty();
        tab(6);
        tap(FIRE);
        // Three DOWN taps reach slot 3. In mode 12 the first choice saves, as the save test shows,
        // and DOWN picks the second choice here, leading to mode 13.
        taps(DOWN, 3);
        tap(FIRE);
        tap(DOWN);
        tap(FIRE);
        assertEquals(13, GameMenu.getMode());
        tap(FIRE);
        // Five frames are run for the load, after which the game is back in state 2 on map 21 with
        // the menu closed.
        Phone.frames(5);
        assertEquals(2, Game.getState());
        assertFalse(Game.menuOpen);
        assertEquals(21, Game.currentMap);
        assertEquals(120, Game.player.x);
        assertEquals(250, Game.player.y);
        assertEquals(777, GameData.gold);
        assertEquals(potions, data().countOf((short) 6202));
        assertEquals(3, Game.entries.length);
        assertEquals(33, Game.entries[1].hp);
        // The loaded player must be among the map's actors.
        boolean onMap = false;
        for (int i = 0; i < Game.actors.length; i++) {
            onMap |= Game.actors[i] == Game.player;
        }
        assertTrue(onMap);
    }

    // ---- the shop ------------------------------------------------------------------------------

    @Test
    public void shopBuysWithGoldAndSellsAtHalfPriceThenLetsTheEventGoOn() {
        GameData.gold = 1000;
        int potions = data().countOf((short) 6201);
        int tonics = data().countOf((short) 6204);
        // A fresh ScriptContext opens the shop in mode 30, and two FIRE taps lead to the buy list
        // (mode 32).
        GameScene.openShop(new ScriptContext());
        assertTrue(Game.shopOpen);
        assertEquals(30, GameMenu.getMode());
        tap(FIRE);
        assertEquals(31, GameMenu.getMode());
        tap(FIRE);
        assertEquals(32, GameMenu.getMode());
        // two of 6201 (50) and one of 6204 (60)
        taps(RIGHT, 2);
        tap(DOWN);
        tap(RIGHT);
        tap(FIRE);
        assertEquals(33, GameMenu.getMode());
        // Confirming in mode 33 pays 2 × 50 + 60 = 160 gold.
        tap(FIRE);
        assertEquals(1000 - 160, GameData.gold);
        assertEquals(potions + 2, data().countOf((short) 6201));
        assertEquals(tonics + 1, data().countOf((short) 6204));
        // sell one 6201 for 25
        tap(BACK);
        tap(BACK);
        tap(DOWN);
        tap(FIRE);
        assertEquals(34, GameMenu.getMode());
        tap(FIRE);
        taps(DOWN, row(data().recoveryItems, 6201));
        tap(RIGHT);
        tap(FIRE);
        tap(FIRE);
        // Half of the 50 price is 25.
        assertEquals(1000 - 160 + 25, GameData.gold);
        assertEquals(potions + 1, data().countOf((short) 6201));
        // BACK twice returns to mode 30, and a third BACK closes the shop and leaves the game on
        // the map.
        tap(BACK);
        tap(BACK);
        assertEquals(30, GameMenu.getMode());
        tap(BACK);
        assertFalse(Game.shopOpen);
        assertEquals(2, Game.getState());
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void shopAmountStopsAtTheGoldAndAtAStackOf99() {
        // At 50 each, 120 gold allows only 2, since 3 × 50 = 150, so three RIGHT taps still stop
        // at 2.
        GameData.gold = 120;
        // Tops the 6204 stack up to exactly 98 owned.
        data().addItem((short) 6204, (short) (98 - data().countOf((short) 6204)));
        GameScene.openShop(new ScriptContext());
        tap(FIRE);
        tap(FIRE);
        taps(RIGHT, 3);
        short[][] rows;
        try {
            // Each itemData row holds the chosen amount in column 1.
            rows = (short[][]) field("itemData");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        assertEquals("120 gold buys two at 50", 2, rows[0][1]);
        // With gold no longer limiting, only the stack cap of 99 holds the second row at 1.
        GameData.gold = 10000;
        tap(DOWN);
        taps(RIGHT, 2);
        assertEquals("98 owned: one more makes 99", 1, rows[1][1]);
        // Three BACK taps leave the amount, the list and the shop.
        tap(BACK);
        tap(BACK);
        tap(BACK);
        assertFalse(Game.shopOpen);
    }

    @Test
    public void statItemsRaiseTheirStatAndPartyItemsHealEveryone() {
        data().addItem((short) 6408, (short) 1);
        data().addItem((short) 6414, (short) 1);
        data().addItem((short) 6301, (short) 1);
        Fighter yen = Game.entries[2];
        int attack = yen.getAttack();
        for (int i = 0; i < Game.entries.length; i++) {
            // Every member starts at 5 HP, so the party item shows as min(205, max HP) for each.
            Game.entries[i].setHp(5);
        }
        tab(1);
        tap(FIRE);
        // 6301 (whole party, HP +200) is the last recovery row
        tap(UP);
        tap(FIRE);
        tap(FIRE);
        for (int i = 0; i < Game.entries.length; i++) {
            assertEquals(Math.min(205, Game.entries[i].getMaxHp()), Game.entries[i].hp);
        }
        // misc tab: 6408 (attack +1) and 6414 (talent +1) on member 2
        tap(LEFT);
        // row() counts DOWN taps from the top of the misc list, and two RIGHT taps target member
        // 2.
        taps(DOWN, row(data().miscItems, 6408));
        tap(FIRE);
        taps(RIGHT, 2);
        tap(FIRE);
        assertEquals(attack + 1, yen.getAttack());
        taps(DOWN, row(data().miscItems, 6414));
        tap(FIRE);
        taps(RIGHT, 2);
        tap(FIRE);
        // Talent ends at exactly 1 after one +1 item.
        assertEquals(1, yen.getTalent());
    }

    @Test
    public void equipPreviewIsTheChangeOfEveryStat() {
        GameData d = data();
        d.addItem((short) 4470, (short) 1);
        Fighter nha = Game.entries[1];
        byte index = 0;
        // Finds 4470's row in the ornaments. The preview is taken before equip changes anything,
        // for member 1 with slot argument 4.
        while (d.ornaments[index][0] != d.indexOf((short) 4470)) {
            index++;
        }
        short[] preview = d.previewEquip(d.ornaments, index, (byte) 1, (byte) 4);
        int[] before = {nha.getPower(), nha.getAttack(), nha.getSpeed(), nha.getDefense(), nha.getEvasion(), nha.getLuck(), nha.getCritical()};
        d.equip(d.ornaments, index, (byte) 1, (byte) 4);
        int[] after = {nha.getPower(), nha.getAttack(), nha.getSpeed(), nha.getDefense(), nha.getEvasion(), nha.getLuck(), nha.getCritical()};
        // preview[1] to preview[7] must equal the changes of power, attack, speed, defense,
        // evasion, luck and critical, in that order. preview[0] is not checked.
        for (int c = 1; c <= 7; c++) {
            assertEquals("column " + c, after[c - 1] - before[c - 1], preview[c]);
        }
    }
}
