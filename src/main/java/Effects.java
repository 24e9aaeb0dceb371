import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;

/**
 * Short cues: a tone, with the phone vibrating along when asked. Each runs on a thread of its
 * own, so the game loop does not wait for it.
 */
public final class Effects extends Thread {
    private final int note;
    private final int frames;
    private final int vibrate;

    private Effects(int note, int frames, int vibrate) {
        this.note = note;
        this.frames = frames;
        this.vibrate = vibrate;
    }

    /**
     * Plays scale step note above middle C for frames frames of 50 ms (the puzzle's success:
     * 7, 6, 1 is a G for 300 ms); vibrate not 0 also shakes the phone as long.
     */
    public static void play(int note, int frames, int vibrate) {
        new Effects(note, frames, vibrate).start();
    }

    /** The tone follows the sound switch and the music volume (0 to 5). */
    public void run() {
        if (this.vibrate != 0) {
            Display.getDisplay(Game.midlet).vibrate(this.frames * 50);
        }
        if (SplashScreen.musicEnabled) {
            try {
                Manager.playTone(ToneControl.C4 + this.note, this.frames * 50, MusicPlayer.volume * 20);
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
}
