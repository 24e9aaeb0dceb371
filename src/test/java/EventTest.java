/*
 * Drives the scripted events of one map through the game's event interpreter, frame by frame,
 * using a single TextBank taken from the world after a new game starts. The test methods run in
 * name order, a to e, because they share that game, so gold, party, stat values and actors left by
 * one test can carry into the next. Each test starts an event with runEvent or Phone.talkTo and
 * waits on bank.currentCommand() with runTo or Phone.until. It then presses fire to move the
 * script on and checks the script context and game globals. Each test ends by requiring that the
 * interpreter counted no errors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted events of map 21 (src/main/resources/events21.txt) through the interpreter in
 * TextBank: dialogs, captions and timers, strobe and blur, party and actors, panels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /**
     * Key codes handed to Phone.tap in the save list: FIRE confirms the slot and DOWN moves the
     * cursor. BACK leaves the list and so ends the event.
     */
    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int BACK = -7;

    /**
     * Set once in newGame and shared by every test, which all read the interpreter's current
     * command and context through it.
     */
    private static TextBank bank;

    @BeforeClass
    public static void newGame() {
        // The text bank is fetched only after the new game has started, so it is the one that
        // belongs to that game's world.
        Phone.newGame();
        bank = Game.world.getTextBank();
    }

    @AfterClass
    public static void backToTheMap() {
        // Leaves the game in state 2, the map state that the other test classes check before they
        // drive the map or menu.
        Game.setState((byte) 2);
    }

    /** Frames until the current command is cmd. */
    static int runTo(int cmd, int max) {
        // Returns the frame count that Phone.until reports, and max caps the wait. Tests use the
        // count to check timings, for example a caption lasting 25 to 28 frames.
        return Phone.until(() -> bank.currentCommand() == cmd, max);
    }

    @Test
    public void aDialogShowsSpeakerPortraitAndMarkupAndTurnsPagesOnFire() {
        // Event 0 opens with a caption, and runTo passes over it to stop at the first dialog
        // within 40 frames.
        bank.runEvent(0);
        runTo(TextBank.DIALOG, 40);
        // The speaker's name appears both in texts[0] and in the context's title.
        assertEquals("Hoàng Phủ Lân", bank.texts[0]);
        ScriptContext ctx = bank.context();
        assertEquals("Hoàng Phủ Lân", ctx.title);
        assertEquals(0, ctx.portrait); // 99: character 0's portrait
        assertEquals("Trời sáng rồi!", ctx.lines[0]);
        // The wrapped lines are joined so that the markup check does not depend on where a line
        // break falls.
        String all = "";
        for (int i = 0; i < ctx.lines.length; i++) {
            all += ctx.lines[i];
        }
        assertTrue(all.indexOf("&1^5&1^0") >= 0 && all.indexOf("@0^") >= 0);
        // A charStates value of 101 on the first two lines marks the colour change coming from the
        // markup. Only the first lineLengths[l] entries of each row are scanned.
        boolean colour = false;
        for (int l = 0; l < 2; l++) {
            for (int j = 0; j < ctx.lineLengths[l]; j++) {
                colour |= ctx.charStates[l][j] == 101;
            }
        }
        assertTrue("the colour code on the first page", colour);
        // the text reveals itself frame by frame
        int cursor = ctx.cursor[0];
        Phone.frames(3);
        assertTrue(ctx.cursor[0] > cursor);
        // fire shows the page at once; the next fire turns it, and the last page ends the line
        Phone.fireThrough();
        assertEquals(TextBank.TEXT, bank.currentCommand());
        assertEquals("", ctx.title);
        assertEquals("Nhạc Gia Trấn yên bình.", ctx.lines[0]);
        assertTrue(ctx.lines.length >= 2);
        assertEquals(-1, ctx.portrait);
        Phone.fireThrough();
        assertEquals(TextBank.WAIT, bank.currentCommand());
        // Once the script reaches the WAIT, the event must finish within 40 frames.
        Phone.until(() -> !bank.running(), 40);
        assertEquals(0, bank.errors);
    }

    @Test
    public void bCaptionZoomsInAndWaitsAndTheWaitCountsFrames() {
        // Read before the event runs, because running event 0 adds one to this value, as the final
        // assertion checks.
        int stories = StatTable.values[0];
        bank.runEvent(0);
        Phone.frame();
        ScriptContext ctx = bank.context();
        assertEquals(TextBank.CAPTION, bank.currentCommand());
        assertEquals(2, ctx.lines.length);
        assertEquals("Nhạc Gia", ctx.lines[0]);
        assertEquals(" Trấn", ctx.lines[1]);
        assertEquals(3, ScriptContext.zoomStep); // one paint so far
        int frames = runTo(TextBank.DIALOG, 40);
        // two more paints to full size, then 24 frames
        assertTrue("caption frames " + frames, frames >= 25 && frames <= 28);
        assertEquals(4, ScriptContext.zoomStep);
        // As in the first test, two fires close the dialog and then the text page, leaving the
        // script on WAIT.
        Phone.fireThrough();
        Phone.fireThrough();
        assertEquals(TextBank.WAIT, bank.currentCommand());
        // The count runs from here until the command changes, so 24 to 26 frames leaves room for a
        // frame either side of the wait.
        frames = Phone.until(() -> bank.currentCommand() != TextBank.WAIT, 40);
        assertTrue("wait frames " + frames, frames >= 24 && frames <= 26);
        Phone.until(() -> !bank.running(), 5);
        assertEquals(stories + 1, StatTable.values[0]);
        assertEquals(0, bank.errors);
    }

    @Test
    public void cPartyJoinsSwitchesAndLeavesActorsMoveTheCameraFollowsASavePoint() {
        // Both references are kept before the event changes Game.player, so later checks compare
        // identities rather than values.
        Fighter lan = Game.world.firstMember;
        Constants elder = Game.findActor(0, 1);
        Phone.talkTo(1, 1);
        ScriptContext ctx = bank.context();
        // talkTo(1, 1) starts the elder's event, which must reach its dialog within 3 frames.
        runTo(TextBank.DIALOG, 3);
        assertEquals("Trưởng thôn", ctx.title);
        assertEquals(1, ctx.portrait);
        Phone.fireThrough();
        // Ôn Nhã joins at Lân's level and speaks
        assertEquals(2, Game.entries.length);
        Fighter nha = Game.world.secondMember;
        assertNotNull(nha);
        assertEquals(lan.level, nha.level);
        assertEquals("Ôn Nhã", ctx.title);
        assertEquals(5, ctx.portrait);
        // Lân's position is saved here, because Ôn Nhã must take exactly this spot when she
        // becomes the player.
        int x = lan.x;
        int y = lan.y;
        Phone.fireThrough();
        // she is the player now, in Lân's place on the map; the camera is on the elder, moved a tile
        assertSame(nha, Game.player);
        assertEquals(x, nha.x);
        assertEquals(y, nha.y);
        boolean onMap = false;
        // Only the current player is among the map's actors: Ôn Nhã must be found there and Lân
        // must not.
        for (int i = 0; i < Game.actors.length; i++) {
            onMap |= Game.actors[i] == nha;
            assertTrue(Game.actors[i] != lan);
        }
        assertTrue(onMap);
        // The camera is held centred on the elder at (264, 204), for example with cameraX equal to
        // 264 - screenWidth / 2.
        assertEquals(264, elder.x);
        assertTrue(bank.cameraHeld());
        assertEquals(264 - Game.screenWidth / 2, MenuStore.cameraX);
        assertEquals(204 - Game.screenHeight / 2, MenuStore.cameraY);
        // Lân answers: his portrait 98, the line for player Ôn Nhã
        assertEquals(TextBank.DIALOG, bank.currentCommand());
        assertEquals("Hoàng Phủ Lân", ctx.title);
        assertEquals(3, ctx.portrait);
        assertTrue(ctx.lines[0].startsWith("Được, Nhã muội"));
        Phone.fireThrough();
        Phone.until(() -> !bank.running(), 40);
        // At the end Lân is the player again and world.mode is 1 while two members remain, and the
        // camera is released.
        assertSame(lan, Game.player);
        assertEquals(1, Game.world.mode);
        assertFalse(bank.cameraHeld());

        // the toad: Ôn Nhã leaves; the save list, left with the back key, ends the event
        Phone.talkTo(3, 3);
        runTo(TextBank.DIALOG, 3);
        assertEquals("Cóc tinh", ctx.title);
        Phone.fireThrough();
        // When she leaves, entries drop back to one, secondMember is cleared and mode returns to
        // 0.
        assertEquals(1, Game.entries.length);
        assertNull(Game.world.secondMember);
        assertEquals(0, Game.world.mode);
        assertEquals(TextBank.TEXT, bank.currentCommand());
        Phone.fireThrough();
        assertEquals(TextBank.SAVE, bank.currentCommand());
        assertTrue(Game.saveMenuActive);
        // Taps BACK on each frame while the event still runs, with 10 frames as the limit.
        Phone.until(() -> {
            if (bank.running()) {
                Phone.tap(BACK);
            }
            return !bank.running();
        }, 10);
        assertFalse(Game.saveMenuActive);

        // again: fire saves in the last slot, then the player is put on the road
        Phone.talkTo(3, 3);
        runTo(TextBank.DIALOG, 3);
        Phone.fireThrough();
        Phone.fireThrough();
        assertEquals(TextBank.SAVE, bank.currentCommand());
        // Taps DOWN until the save cursor reaches 4, the last slot. The next loop then taps FIRE
        // while SAVE is still the current command.
        Phone.until(() -> {
            if (Game.saveCursor < 4) {
                Phone.tap(DOWN);
            }
            return Game.saveCursor == 4;
        }, 20);
        Phone.until(() -> {
            if (bank.currentCommand() == TextBank.SAVE) {
                Phone.tap(FIRE);
            }
            return bank.currentCommand() != TextBank.SAVE;
        }, 10);
        // Column 1 of the written slot holds the map's name.
        assertEquals("Nhạc Gia Trấn", Game.saveSlots[4][1]);
        assertEquals(TextBank.DIALOG, bank.currentCommand());
        Phone.fireThrough();
        Phone.until(() -> !bank.running(), 5);
        // Either of two spots is accepted, tile (5, 10) or tile (8, 12), each at the tile centre:
        // 5 * 24 + 12 = 132 and 10 * 24 + 12 = 252.
        boolean spot = Game.player.x == 5 * 24 + 12 && Game.player.y == 10 * 24 + 12
                || Game.player.x == 8 * 24 + 12 && Game.player.y == 12 * 24 + 12;
        assertTrue("placed at " + Game.player.x + "," + Game.player.y, spot);
        assertEquals(2, Game.player.direction);
        assertEquals(0, bank.errors);
    }

    @Test
    public void dTheSoulWalksUpThenStrobeAndBlur() {
        // The soul's actor is looked up before talkTo(2, 2) starts its event, which opens with a
        // WALK.
        Constants soul = Game.findActor(0, 2);
        Phone.talkTo(2, 2);
        // it walks onto the player, two pixels a frame
        assertEquals(TextBank.WALK, bank.currentCommand());
        int y = soul.y;
        Phone.frames(3);
        assertTrue(soul.y > y);
        runTo(TextBank.DIALOG, 30);
        assertEquals(Game.player.x, soul.x);
        assertEquals(Game.player.y, soul.y);
        assertEquals("U hồn", bank.context().title);
        Phone.fireThrough();
        // strobe: the 40x40 block flashes black and red each frame over the whole screen
        assertEquals(TextBank.STROBE, bank.currentCommand());
        // transitionPixels exist only while the strobe runs, and they are null again once the
        // script reaches BLUR.
        assertNotNull(Game.world.transitionPixels);
        int colour = ScriptContext.fillColor;
        // fillColor is one of the two strobe colours and changes on the next frame.
        assertTrue(colour == 0xFF000000 || colour == -782063);
        int[] pixel = new int[1];
        // A single pixel at (300, 200) of the screen image must equal the current fill colour.
        Game.world.screenImage.getRGB(pixel, 0, 1, 300, 200, 1, 1);
        assertEquals("painted over the screen", colour, pixel[0]);
        Phone.frame();
        assertTrue(ScriptContext.fillColor != colour);
        int frames = runTo(TextBank.BLUR, 20);
        // The strobe must last 11 to 13 frames.
        assertTrue("strobe frames " + frames, frames >= 11 && frames <= 13);
        assertNull(Game.world.transitionPixels);
        // blur: the captured screen is smeared for 8 frames and stays behind the rest of the event
        assertNotNull(Game.world.screenPixels);
        assertFalse(Game.world.fadeDone);
        assertEquals(0, Game.world.screenPixels[1] >>> 24); // a blurred pixel has lost its alpha
        // The blur lasts 8 to 10 frames and then sets fadeDone. screenPixels stay in place until
        // the event ends.
        frames = runTo(TextBank.ITEMS, 20);
        assertTrue("blur frames " + frames, frames >= 8 && frames <= 10);
        assertTrue(Game.world.fadeDone);
        assertNotNull(Game.world.screenPixels);
        Phone.until(() -> !bank.running(), 80);
        assertNull(Game.world.screenPixels);
        assertEquals(0, bank.errors);
    }

    @Test
    public void eThePanelsTakeGoldAndAnItemAndTeachASpell() {
        GameData data = GameData.getInstance();
        // Gold, the count of item 6201 and StatTable.values[1] are read first, so the event's
        // changes can be measured: minus 50 gold, minus one 6201 and plus 5 to the value.
        int gold = GameData.gold;
        short potions = data.countOf((short) 6201);
        int var2 = StatTable.values[1];
        // Event 2 is started directly, and one dialog comes before its ITEMS panel.
        bank.runEvent(2);
        runTo(TextBank.DIALOG, 40);
        Phone.fireThrough();
        runTo(TextBank.ITEMS, 40);
        ScriptContext ctx = bank.context();
        assertEquals("Mất đi vật phẩm", ctx.title);
        // The lost-items panel lists gold first, then the item's name taken from getItemInfo, then
        // an empty line.
        assertEquals("Tiền vàng", ctx.lines[0]);
        assertEquals(data.getItemInfo((short) 6201)[0], ctx.lines[1]);
        assertEquals("", ctx.lines[2]);
        assertEquals(gold - 50, GameData.gold);
        assertEquals(potions - 1, data.countOf((short) 6201));
        // When the panel is first reached, it is still zooming in.
        assertTrue(ScriptContext.zoomStep < 4);
        // The items panel stays 24 to 28 frames, measured until the SKILL panel takes over.
        int frames = runTo(TextBank.SKILL, 40);
        assertTrue("items panel frames " + frames, frames >= 24 && frames <= 28);
        assertEquals("Đạt được kỹ năng", ctx.title);
        // The skill entry pairs 0 with spell 3100. The members' spell rows hold indexes, so the
        // spell is matched through spellIndexOf.
        assertEquals(0, ctx.entries[0][0]);
        assertEquals(3100, ctx.entries[0][1]);
        boolean knows = false;
        short[][] spells = Game.world.firstMember.spells;
        for (int i = 0; i < spells.length; i++) {
            knows |= spells[i][0] == GameData.spellIndexOf((short) 3100);
        }
        assertTrue(knows);
        // then the soul goes back, the variable counts, the event ends
        frames = Phone.until(() -> !bank.running(), 40);
        assertTrue("skill panel frames " + frames, frames >= 24 && frames <= 28);
        // After the panels the soul is back at (420, 160).
        assertEquals(420, Game.findActor(0, 2).x);
        assertEquals(160, Game.findActor(0, 2).y);
        assertEquals(var2 + 5, StatTable.values[1]);
        assertEquals(0, bank.errors);
    }
}
