import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game and its canvas once, shows the canvas and
 * starts the loop; pausing the application pauses the game.
 */
public final class GameMidlet extends MIDlet {

    protected void startApp() {
        Game.paused = false;
        if (Game.instance == null) {
            Game.midlet = this;
            new Game();
            new Thread(new Game.Screen()).start();
        }
        Display.getDisplay(this).setCurrent(Game.canvas);
    }

    protected void pauseApp() {
        Game.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        MusicPlayer.stop();
    }
}
