import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's hub: screen size, game state, key input and the main loop, kept in static fields
 * that every screen reads directly. One Game object exists (instance, also reached as battle); it
 * holds the title art and the sound switches. The loop runs on its own thread and repaints the
 * canvas each frame; each paint runs the screen of the current state.
 */
public final class Game {
    public static final int screenWidth = 320;
    public static final int screenHeight = 240;
    public static GameMidlet midlet;
    public static Game instance;
    public static Game battle;
    public static Screen canvas;
    public static byte state = 0;
    public static int tick = 0;
    public static boolean paused = false;

    /** Keys pressed since the last frame, and the keys of the current frame, by game code. */
    private static final boolean[] pendingKeys = new boolean[19];
    private static final boolean[] frameKeys = new boolean[19];

    public Image menuImage1;
    public Image menuImage2;
    public Image menuImage3;
    public Image bannerImage2;
    public boolean soundEnabled = true;
    public Object musicBank = MusicPlayer.getInstance();
    private boolean running = true;

    public Game() {
        instance = this;
        battle = this;
    }

    public static void setState(byte newState) {
        state = newState;
    }

    public static byte getState() {
        return state;
    }

    public static void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** True once for each press of the key with this game code during the current frame. */
    public static boolean keyPressed(int code) {
        synchronized (frameKeys) {
            boolean pressed = frameKeys[code];
            frameKeys[code] = false;
            return pressed;
        }
    }

    /** Fire: the keypad's 5 or the select key. */
    public static boolean firePressed() {
        return keyPressed(5) || keyPressed(14);
    }

    public static boolean anyKeyPressed() {
        boolean any = false;
        for (int i = 0; i < frameKeys.length; i++) {
            any |= keyPressed(i);
        }
        return any;
    }

    /** Drops every press not handled yet. */
    public static void clearKeys() {
        synchronized (frameKeys) {
            for (int i = 0; i < frameKeys.length; i++) {
                frameKeys[i] = false;
                pendingKeys[i] = false;
            }
        }
    }

    /** Records a press under the game's code: keypad digits keep their number, 10-14 are the game actions, 17 and 18 the soft keys. */
    static void press(int keyCode, int gameAction) {
        int code = -1;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            code = keyCode - Canvas.KEY_NUM0;
        } else if (keyCode == -6) {
            code = 17;
        } else if (keyCode == -7) {
            code = 18;
        } else if (gameAction == Canvas.LEFT) {
            code = 10;
        } else if (gameAction == Canvas.UP) {
            code = 11;
        } else if (gameAction == Canvas.RIGHT) {
            code = 12;
        } else if (gameAction == Canvas.DOWN) {
            code = 13;
        } else if (gameAction == Canvas.FIRE) {
            code = 14;
        }
        if (code >= 0) {
            synchronized (frameKeys) {
                pendingKeys[code] = true;
            }
        }
    }

    /** One frame: the presses since the last frame become this frame's, then the current state's screen runs. */
    public final void frame(Graphics g) {
        synchronized (frameKeys) {
            for (int i = 0; i < frameKeys.length; i++) {
                frameKeys[i] = pendingKeys[i];
                pendingKeys[i] = false;
            }
        }
        tick++;
        switch (state) {
        case 0:
            SplashScreen.getInstance().drawSplash(g);
            break;
        case 15:
            SplashScreen.getInstance().drawLogo(g);
            break;
        case 50:
            SplashScreen.drawMenu(g);
            break;
        case 53:
            SplashScreen.getInstance().drawExit(g);
            break;
        default:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
        }
    }

    /** The exit step: stops the loop and the music and ends the MIDlet. */
    public final void quit() {
        running = false;
        MusicPlayer.stop();
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /** The canvas: forwards key presses and paints, and runs the loop. */
    public static final class Screen extends Canvas implements Runnable {
        public Screen() {
            setFullScreenMode(true);
            canvas = this;
        }

        protected void paint(Graphics g) {
            instance.frame(g);
        }

        protected void keyPressed(int keyCode) {
            press(keyCode, keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode));
        }

        protected void hideNotify() {
            paused = true;
        }

        protected void showNotify() {
            paused = false;
        }

        public void run() {
            while (instance.running) {
                long start = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long rest = 50 - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(rest > 0 ? rest : 1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
