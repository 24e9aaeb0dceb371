import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's hub: screen size, game state, key input and the main loop, kept in static fields
 * that every screen reads directly. One Game object exists (instance); it
 * holds the title art and the sound switches. The loop runs on its own thread and repaints the
 * canvas each frame; each paint runs the screen of the current state.
 */
public final class Game {
    public static final int screenWidth = 320;
    public static final int screenHeight = 240;
    public static GameMidlet midlet;
    public static Game instance;
    public static Screen canvas;
    public static byte state = 0;
    public static int tick = 0;
    public static boolean paused = false;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int lineHeight = font.getHeight();
    /** Width of one glyph cell: texts are wrapped by this many pixels a character. */
    public static final byte charWidth = (byte) font.charWidth('\u0057');

    /** The party in battle and in the menu, the member the player walks with, and every actor on the map. */
    public static Fighter[] entries = new Fighter[0];
    public static byte[] order = new byte[0];
    public static Fighter player;
    public static Constants[] actors = new Constants[0];
    /** The map sprite that the walking player keeps clear of. */
    public static Constants target;
    /** The map store; it also keeps the puzzle flags and the quest stages. */
    public static MenuStore world = MenuStore.getInstance();
    public static int currentMap;

    /** Battle hand-over: -1 for a scripted battle, else a random encounter; its background; its outcome (5 goes on, 6 won, 7 lost, 99 fled); the result board's step. */
    public static int encounterKind = -1;
    public static byte battleBackground;
    public static int battleResult;
    public static int resultStep;
    public static byte allyCursor;
    public static int slideCount;
    /** Pixels left to walk before the next random encounter. */
    private static int encounterSteps;

    public static boolean menuOpen;
    public static boolean shopOpen;
    public static GameMenu gameMenu;

    /** Save slots: play time ("Không" while empty) and map name; the highlighted and the chosen slot. */
    public static String[][] saveSlots = new String[5][2];
    public static byte saveCursor;
    public static byte saveSlot;
    public static boolean saveMenuActive;
    public static int loadMode;
    /** Play time in ms before this session, and when this session started. */
    private static long playedTime;
    private static long sessionStart = System.currentTimeMillis();

    /** Battle and dialog art, and the animations shared by map sprites (the lazily loaded ones start null). */
    public static Image gemImage, bottomStripImage, sideStripImage, statusColumnImage, pointerImage, moreImage, dialogBarImage;
    public static Image[] portraitImages, sparkImages, timingImages, attackImages, chargeImages, resultImages, slideImages, orbImages;
    public static Animation portraitFrames, sparkSheet, timingSheet, attackSheet, chargeSheet, resultSheet, slideSheet, orbSheet;
    public static Animation genericAnim, soulAnim, ghostAnim, miscAnim, boluoAnim, hamaAnim, kuiyaoAnim, huohuAnim,
            xuehunjiAnim, liaoriAnim, feifeiAnim, shenvAnim, jiangshiAnim, niaorenAnim, maoqiuAnim;
    public static Image[] genericFrames, soulFrames, ghostFrames, miscFrames, boluoFrames, hamaFrames, kuiyaoFrames,
            huohuFrames, xuehunjiFrames, liaoriFrames, feifeiFrames, shenvFrames, jiangshiFrames, niaorenFrames, maoqiuFrames;
    /** Frames left of the map effect drawn on sprite type 135; the fire overlay of a burning unit. */
    public static int effectTimer;
    private static Animation fireSheet;
    private static Image[] fireImages;

    /** Keys pressed since the last frame, and the keys of the current frame, by game code. */
    private static final boolean[] pendingKeys = new boolean[19];
    private static final boolean[] frameKeys = new boolean[19];
    /** Keys held down now, by game code (walking). */
    private static final boolean[] heldKeys = new boolean[19];

    /** Random encounters: the enemy types of the next battle, the pool they are drawn from. */
    public byte[] encounterTypes;
    public byte[] encounterPool = {3, 4, 5};
    public int menuCursor;
    /** Story stage: storyStage[0] picks where map sprites stand. */
    public short[] storyStage = new short[1];
    public Image menuImage1;
    public Image menuImage2;
    public Image menuImage3;
    public Image bannerImage2;
    public boolean soundEnabled = true;
    public Object musicPlayer = MusicPlayer.getInstance();
    private boolean running = true;

    public Game() {
        instance = this;
        Util.readSlotLabels();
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

    /** Number of enemies in a random encounter: one to three. */
    public final int encounterSize() {
        return Util.randomRange(1, 3);
    }

    /** The actor a script names: a party member by role (group -1) or a map sprite by its id. */
    public static Constants findActor(int group, int id) {
        if (group == -1) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].role == id) {
                    return entries[i];
                }
            }
            return null;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] instanceof SpriteActor && actors[i].spriteId == id) {
                return actors[i];
            }
        }
        return null;
    }

    /** Takes the companion of this role out of the party. */
    public static void removePartyMember(short role) {
        if (role == 1) {
            world.secondMember = null;
        } else if (role == 2) {
            world.thirdMember = null;
        }
    }

    /** Writes the header of the chosen slot: who is controlled and where it stands; the Util.save* steps write the rest. */
    public static void saveGame() {
        Util.saveHeader();
    }

    /** Play time in ms. */
    public static long playTime() {
        return playedTime + System.currentTimeMillis() - sessionStart;
    }

    /** Play time counts on from ms. */
    public static void setPlayTime(long ms) {
        playedTime = ms;
        sessionStart = System.currentTimeMillis();
    }

    /** Play time as h:mm:ss. */
    public static String getPlayTime() {
        return formatTime(playTime());
    }

    static String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        return (totalSeconds / 3600) + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /** Names of the maps, by map id. */
    private static final String[] mapNames = new String[31];
    static {
        mapNames[21] = "Nh\u1ea1c Gia Tr\u1ea5n";
    }

    public static String getMapName(int map) {
        return mapNames[map];
    }

    /** The fire overlay on a unit (actions 36-38), by frame counter. */
    public static void drawHuoyanAnimation(Graphics g, int x, int y) {
        if (fireSheet == null) {
            fireSheet = Animation.load("/huoyan.ct");
            fireImages = Animation.loadFrames(fireSheet, "/huoyan_1.mpng", 0);
        }
        short[] steps = fireSheet.frameSets[0];
        Animation.drawFrame(g, fireImages, fireSheet, steps[tick % steps.length], x, y, false, false);
    }

    /** The map effect on a sprite, while effectTimer runs. */
    public static void drawEffect(Graphics g, int x, int y) {
        drawHuoyanAnimation(g, x, y);
        effectTimer--;
    }

    /** Loads the art every battle and dialog draws, once. */
    static void loadArt() {
        if (sparkSheet != null) {
            return;
        }
        gemImage = Util.loadImage("/gem.png");
        bottomStripImage = Util.loadImage("/bottom_strip.png");
        sideStripImage = Util.loadImage("/side_strip.png");
        statusColumnImage = Util.loadImage("/status_column.png");
        pointerImage = Util.loadImage("/pointer.png");
        moreImage = Util.loadImage("/more.png");
        dialogBarImage = Util.loadImage("/dialog_bar.png");
        portraitFrames = Animation.load("/portrait.ct");
        portraitImages = Animation.loadFrames(portraitFrames, "/portrait_1.mpng", 0);
        sparkSheet = Animation.load("/spark.ct");
        sparkImages = Animation.loadFrames(sparkSheet, "/spark_1.mpng", 0);
        timingSheet = Animation.load("/timing.ct");
        timingImages = Animation.loadFrames(timingSheet, "/timing_1.mpng", 0);
        attackSheet = Animation.load("/attack.ct");
        attackImages = Animation.loadFrames(attackSheet, "/attack_1.mpng", 0);
        chargeSheet = Animation.load("/charge.ct");
        chargeImages = Animation.loadFrames(chargeSheet, "/charge_1.mpng", 0);
        resultSheet = Animation.load("/result.ct");
        resultImages = Animation.loadFrames(resultSheet, "/result_1.mpng", 0);
        slideSheet = Animation.load("/slide.ct");
        slideImages = Animation.loadFrames(slideSheet, "/slide_1.mpng", 0);
        orbSheet = Animation.load("/orb.ct");
        orbImages = Animation.loadFrames(orbSheet, "/orb_1.mpng", 0);
        genericAnim = Animation.load("/generic.ct");
        genericFrames = Animation.loadFrames(genericAnim, "/generic_0_1.mpng", 0);
        soulAnim = Animation.load("/soul.ct");
        soulFrames = Animation.loadFrames(soulAnim, "/soul_0_1.mpng", 0);
        ghostAnim = Animation.load("/ghost.ct");
        ghostFrames = Animation.loadFrames(ghostAnim, "/ghost_0_1.mpng", 0);
        miscAnim = Animation.load("/misc.ct");
        miscFrames = Animation.loadFrames(miscAnim, "/misc_0_1.mpng", 0);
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

    /** Records a press or a release under the game's code: keypad digits keep their number, 10-14 are the game actions, 17 and 18 the soft keys. */
    static void press(int keyCode, int gameAction, boolean down) {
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
                pendingKeys[code] |= down;
                heldKeys[code] = down;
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
        case 6:
            newGame();
            break;
        case 2:
            mapFrame(g);
            break;
        case 9:
            loadGame();
            break;
        case 1:
            int outcome = BattleScreen.runFrame(g);
            if (outcome == BattleScreen.BATTLE_TO_MAP) {
                encounterKind = -1;
                setState((byte) 2);
            } else if (outcome == BattleScreen.BATTLE_LOST) {
                // the event that started the battle does not go on into the next game
                world.getTextBank().stop();
                setState((byte) 50);
            }
            break;
        default:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            break;
        }
    }

    /**
     * A new game: character 0 alone, on the first map (21), where its music starts. Every new game
     * starts as the first one of the run, whatever a lost game left: map store, inventory, script
     * variables, story stage, play time and the walk to the first encounter.
     */
    private void newGame() {
        world = MenuStore.newRun();
        GameData.getInstance().newRun();
        StatTable.values = new int[StatTable.values.length];
        this.storyStage[0] = 0;
        setPlayTime(0);
        encounterSteps = 900;
        loadArt();
        BattleScreen.loadImages();
        world.addPartyMember((short) 0);
        player = world.firstMember;
        world.loadMap(21);
        world.getTextBank().runEvent(0);
        openMenus();
        setState((byte) 2);
    }

    /** The menu object, made once with the screen metrics. */
    static void openMenus() {
        if (gameMenu == null) {
            gameMenu = new GameMenu(screenWidth, screenHeight, charWidth, lineHeight);
            gameMenu.loadImages();
        }
    }

    /** Loads slot saveSlot (loadMode 1) and puts the party back on its map where it was. */
    private void loadGame() {
        loadArt();
        BattleScreen.loadImages();
        openMenus();
        loadMode = 0;
        if (!Util.loadGame(saveSlot)) {
            setState((byte) 50);
            return;
        }
        int x = player.x;
        int y = player.y;
        world.loadMap(currentMap);
        player.setPosition(x, y);
        setState((byte) 2);
    }

    /** The map: an arrow key held walks the player, the camera follows it, the map and its sprites are drawn. */
    private void mapFrame(Graphics g) {
        if (menuOpen) {
            gameMenu.handleInput();
            gameMenu.paint(g);
            return;
        }
        if (shopOpen) {
            gameMenu.handleShopInput();
            gameMenu.paintShop(g);
            return;
        }
        // The trigram puzzle an event opened takes the screen and the keys (its paint reads them and
        // moves its animation); the event waits at its next command until the puzzle closes.
        if (world.puzzleOpen) {
            TrigramPuzzle.getInstance().paint(g);
            return;
        }
        // A running event (or one started by talking to a sprite) holds the player still.
        TextBank bank = world.getTextBank();
        boolean scripted = bank.update() || bank.talk();
        if (!scripted && keyPressed(17)) {
            menuOpen = true;
            // The overview is tab 0's page, so the menu opens on tab 0 whatever tab it, or the
            // shop, was left on.
            gameMenu.topTab = 0;
            GameMenu.setMode((byte) 0);
        }
        MusicPlayer.getInstance().playMusic((short) currentMap);
        byte dir = -1;
        if (!scripted) {
            if (heldKeys[2] || heldKeys[11]) {
                dir = 0;
            } else if (heldKeys[6] || heldKeys[12]) {
                dir = 1;
            } else if (heldKeys[8] || heldKeys[13]) {
                dir = 2;
            } else if (heldKeys[4] || heldKeys[10]) {
                dir = 3;
            }
        }
        if (dir >= 0) {
            player.setDirection(dir);
            // The step is cut short where it would run into a map sprite.
            short step = Constants.moveSpeeds[player.kind][0];
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != player && actors[i].visible) {
                    target = actors[i];
                    step = player.findFreeDistance(step, dir);
                }
            }
            player.tryMove(step, dir);
            player.updatePosition();
            // A random encounter after some 600 to 1200 px of walking.
            encounterSteps -= Constants.moveSpeeds[player.kind][0];
            if (encounterSteps <= 0) {
                encounterSteps = Util.randomRange(600, 1200);
                encounterKind = 0;
                setState((byte) 1);
            }
            if (player.getAnim() != 10 || player.animDone) {
                player.setAnim((byte) 10);
            }
        } else if (player.getAnim() != 4) {
            player.setAnim((byte) 4);
        }
        if (!bank.cameraHeld()) {
            MenuStore.cameraX = player.x;
            MenuStore.cameraY = player.y;
            world.centerCamera();
        }
        world.paintMap(g);
        bank.paint(g);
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

        /** The frame is painted into the world's screen image (the blur reads it back), then shown. */
        protected void paint(Graphics g) {
            if (world.screenImage == null) {
                world.screenImage = Image.createImage(screenWidth, screenHeight);
            }
            instance.frame(world.screenImage.getGraphics());
            g.drawImage(world.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode) {
            press(keyCode, keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode), true);
        }

        protected void keyReleased(int keyCode) {
            press(keyCode, keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode), false);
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
