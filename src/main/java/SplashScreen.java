/*
 * Draws the startup screens, one frame per call. drawSplash walks a timed stage sequence, drawLogo
 * waits for a music on/off choice, and drawMenu and drawExit show fixed images and react to keys.
 * Stages are timed through startTimes: markStart records the current time, and isTimeUp reports
 * and clears an expired slot. The static musicEnabled flag set here also gates MusicPlayer.play.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen {
    /**
     * Loaded lazily in drawSplash and set to null when the sequence ends.
     */
    private Image[] splashImages = new Image[5];
    private byte splashIndex = 0;
    private Image exitImage;
    private Image logoImage;
    /**
     * Runs from 0 to 9. Each draw stays in a stage until its duration expires.
     */
    private int stage = 0;
    private static Player splashMusic;
    /**
     * Holds the start time per slot in milliseconds, with 0 meaning not started. Only slot 0 is
     * used.
     */
    private long[] startTimes = new long[1];
    private static byte logoFrame = 0;
    public static boolean musicEnabled = true;
    private static SplashScreen instance = null;

    
    /**
     * Stage 0 shows white for 3000 ms while the music starts, and stage 1 shows the background for
     * 1000 ms. Stages 2 to 7 show overlays 1, 2 and 3 for 80 ms each, twice over. Stage 8 holds
     * overlay 4 for 2000 ms, and stage 9 switches to game state 15.
     */
    public final void drawSplash(Graphics g) {
        for (int i = 0; i < 5; ++i) {
            if (this.splashImages[i] == null) {
                this.splashImages[i] = Util.loadImage("/splashImage" + i + ".png");
            }
        }
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        switch (stage) {
        case 0:
            if (musicEnabled) {
                if (splashMusic == null) {
                    splashMusic = MusicPlayer.getInstance().createPlayer(1, "/sound1.mid");
                }
                try {
                    // setLoopCount may not be called on a started player, so the state check
                    // guards both calls. Loop count 1 plays the tune once.
                    if (splashMusic.getState() != Player.STARTED) {
                    	splashMusic.setLoopCount(1);
                    	splashMusic.start();
                    }
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
            // Stage 0 starts its timer on its first frame.
            if (startTimes[0] == 0L) {
                markStart((byte) 0);
            }
            // isTimeUp has just set slot 0 to 0, so markStart restarts it for the next stage.
            if (isTimeUp(3000, (byte) 0)) {
                markStart((byte)0);
                stage++;
            }
            break;
        case 1:
        	g.drawImage(splashImages[0], 0, 0, 0);
            if (isTimeUp(1000, (byte) 0)) {
                markStart((byte)0);
                stage++;
            }
            break;
        case 2:
        case 5:
            g.drawImage(splashImages[0], 0, 0, 0);
            // Overlays are centred one pixel left of and six pixels above the screen centre. On a
            // 240 by 320 screen that point is (119, 154).
            g.drawImage(splashImages[1], (Game.screenWidth >> 1) - 1, (Game.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
            if (isTimeUp(80, (byte) 0)) {
                markStart((byte)0);
                stage++;
            }
            break;
        case 3:
        case 6:
            g.drawImage(splashImages[0], 0, 0, 0);
            g.drawImage(splashImages[2], (Game.screenWidth >> 1) - 1, (Game.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
            if (isTimeUp(80, (byte) 0)) {
                markStart((byte)0);
                stage++;
            }
            break;
        case 4:
        case 7:
            g.drawImage(splashImages[0], 0, 0, 0);
            g.drawImage(splashImages[3], (Game.screenWidth >> 1) - 1, (Game.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
            if (isTimeUp(80, (byte) 0)) {
                markStart((byte) 0);
                stage++;
            }
            break;
        case 8:
            g.drawImage(splashImages[0], 0, 0, 0);
            g.drawImage(splashImages[4], (Game.screenWidth >> 1) - 1, (Game.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            if (isTimeUp(2000, (byte) 0)) {
                markStart((byte) 0);
                stage++;
            }
            break;
        case 9:
            g.drawImage(splashImages[0], 0, 0, 0);
            g.drawImage(splashImages[4], (Game.screenWidth >> 1) - 1, (Game.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.setState((byte)15);
            // Drops the splash images and closes the music player so they can be collected
            // after this state ends.
            splashImages = (Image[])null;
            logoImage = null;
            if (splashMusic != null) {
                // The null check covers music being off, in which case no player was created.
                splashMusic.close();
            }
            splashMusic = null;
            Game.repaint();
            break;
        }
    }

    /**
     * Returns true once duration ms have passed since the slot's start, then clears the slot.
     * Example: start 10000 with duration 80 gives false at 10079 and true at 10080. A cleared slot
     * counts from 0, so it reports true at once.
     */
    private boolean isTimeUp(int duration, byte timerIndex) {
        long startTime = startTimes[timerIndex];
        if (startTime + duration > System.currentTimeMillis()) {
            return false;
        }
        startTimes[timerIndex] = 0L;
        return true;
    }

    private final void markStart(byte timerIndex) {
    	startTimes[timerIndex] = System.currentTimeMillis();
    }

    /**
     * For the first 19 calls, a black block covers the area from y 240 down. After that the music
     * choice is accepted. Key 18 turns music on at volume 3, key 17 or fire turns it off at volume
     * 0, and both move to game state 50.
     */
    public final void drawLogo(Graphics g) {
        if (logoImage == null) {
            logoImage = Util.loadImage("/mainlogo.png");
        }
        ++logoFrame;
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x00000000);
        if (logoFrame < 20) {
            g.fillRect(0, 240, 240, 320);
        } else {
            // Pinning the counter at 30 keeps it past 20, so the choice stays open on every later
            // frame and the byte never wraps.
            logoFrame = 30;
            if (Game.keyPressed(18)) {
                MusicPlayer.volume = 3;
                musicEnabled = true;
                Game.setState((byte) 50);
                Game.repaint();
            }
            // Checked after key 18, so if both are pressed in one frame, music ends up off.
            if (Game.keyPressed(17) || Game.firePressed()) {
                MusicPlayer.volume = 0;
                musicEnabled = false;
                Game.setState((byte) 50);
                Game.repaint();
            }
        }
        if (logoFrame > 100) {
            logoFrame = 0;
        }
    }

    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    /**
     * Loads four images once, keyed on the first being null, and draws them on black. Key 17 moves
     * to state 6 and key 18 to state 53; key 17 wins when both are down.
     */
    public static void drawMenu(Graphics g) {
        if (Game.instance.menuImage1 == null) {
            Game.instance.menuImage1 = Util.loadImage("/1.png");
            Game.instance.menuImage2 = Util.loadImage("/2.png");
            Game.instance.menuImage3 = Util.loadImage("/3.png");
            Game.instance.bannerImage2 = Util.loadImage("/4.png");
        }
        g.setColor(0x00000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(Game.instance.menuImage1, Game.screenWidth >> 1, (Game.screenHeight >> 1) - 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(Game.instance.menuImage2, Game.screenWidth >> 1, Game.screenHeight - 55, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(Game.instance.menuImage3, 20, Game.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(Game.instance.bannerImage2, Game.screenWidth - 20, Game.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
        if (Game.keyPressed(17)) {
            Game.setState((byte) 6);
            Game.repaint();
        } else if (Game.keyPressed(18)) {
        	Game.setState((byte) 53);
        	Game.repaint();
        }
    }

    /**
     * Key 17 sends openUrl's platform request and then quits, while key 18 only quits.
     */
    public final void drawExit(Graphics g) {
        if (exitImage == null) {
            exitImage = Util.loadImage("/exit2.png");
        }
        g.drawImage(exitImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (Game.keyPressed(17)) {
            openUrl();
            Game.instance.quit();
            Game.repaint();
        } else if (Game.keyPressed(18)) {
            Game.instance.quit();
            Game.repaint();
        }
    }

    /**
     * ConnectionNotFoundException is dropped, so drawExit goes on to quit either way.
     */
    static void openUrl() {
        try {
            Game.midlet.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
        } catch (ConnectionNotFoundException e) {}
    }
}
