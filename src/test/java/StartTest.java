/*
 * Drives the game's start screens through real key presses and checks the state each press leads
 * to: 0 splash, 15 sound prompt, 50 title, 53 exit page, 2 on the map. The tests run in name order
 * because the first one needs the splash still running, and the last one quits the MIDlet. The
 * game is started once, and each later test sets its state before pressing keys. Music is tested
 * directly through MusicPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start: splash, sound prompt, title, exit page and music, through the game's loop and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void aSplashRunsItsStagesThenAsksForSound() {
        long start = System.currentTimeMillis();
        assertEquals(0, Game.getState());
        // Polls frame by frame, giving up after 20 s so a stuck splash fails the assertion below
        // instead of hanging.
        while (Game.getState() == 0 && System.currentTimeMillis() - start < 20000) {
            Phone.frames(1);
        }
        assertEquals(15, Game.getState());
        // stage 0 alone holds the white screen and its music for 3 s
        assertTrue(System.currentTimeMillis() - start >= 6000);
    }

    @Test
    public void bSoundPromptTurnsTheMusicOnOrOffAndOpensTheTitle() {
        Game.setState((byte) 15);
        // A key pressed within 20 frames of entering the prompt is ignored, so the state stays 15
        // until the wait below.
        Phone.press(RIGHT_SOFT);
        assertEquals("keys wait 20 frames", 15, Game.getState());
        Phone.frames(20);
        // The left soft key turns music off, which leaves the volume at 0.
        Phone.press(LEFT_SOFT);
        assertEquals(50, Game.getState());
        assertFalse(SplashScreen.musicEnabled);
        assertEquals(0, MusicPlayer.volume);
        Game.setState((byte) 15);
        // Here the key is taken at once, without the wait the first entry needed.
        Phone.press(RIGHT_SOFT);
        assertEquals(50, Game.getState());
        assertTrue(SplashScreen.musicEnabled);
        assertEquals(3, MusicPlayer.volume);
    }

    @Test
    public void cTitleStartsTheGameOrGoesToTheExitPage() {
        Game.setState((byte) 50);
        // Fire does nothing on the title, but by now the title's art is loaded.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(50, Game.getState());
        assertNotNull(Game.instance.menuImage1);
        // state 6 starts a new game: the party on the first map
        Phone.press(LEFT_SOFT);
        assertEquals(2, Game.getState());
        assertEquals(21, Game.currentMap);
        Game.setState((byte) 50);
        Phone.press(RIGHT_SOFT);
        assertEquals(53, Game.getState());
    }

    @Test
    public void dMusicPlaysOnlyWhenSwitchedOn() throws Exception {
        // With music switched off, no call creates a volume control, however often it is made.
        SplashScreen.musicEnabled = false;
        for (int i = 0; i < 5; i++) {
            MusicPlayer.getInstance().playMusic((short) 99);
        }
        assertNull(MusicPlayer.volumeControl);
        SplashScreen.musicEnabled = true;
        MusicPlayer.getInstance().playMusic((short) 99);
        assertNotNull(MusicPlayer.volumeControl);
        // another track closes the player of the last one
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Player last = (Player) player.get(null);
        MusicPlayer.getInstance().playMusic((short) 100);
        assertEquals(Player.CLOSED, last.getState());
        MusicPlayer.stop();
    }

    @Test
    public void eExitPageOpensThePortalAndQuits() {
        Game.setState((byte) 53);
        Phone.press(LEFT_SOFT);
        // The left soft key makes one platform request, which the emulator context records in
        // Phone.requests.
        assertEquals(1, Phone.requests.size());
        assertTrue(Phone.requests.get(0).startsWith("http://"));
        // The game's MIDlet is no longer the current one, so it has quit.
        assertTrue(MIDletBridge.getCurrentMIDlet() != Game.midlet);
    }
}
