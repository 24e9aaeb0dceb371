import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map store: one object (getInstance, also Game.world) with the
 * map, the camera, the party members, the screen effects of the scripts and the switches the
 * other screens read. loadMap fills the map fields from the map's file.
 */
public final class MenuStore {
    private static MenuStore instance;

    /** Map pixel at the top-left corner of the view; scripts set the point to centre on, then centerCamera. */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /** Tile images of the current map, cut by TileSheet.splitSheet. */
    public static Image[] tileImages = null;

    /** Size of the current map in 24-px tiles. */
    public int mapWidth = 0;
    public int mapHeight = 0;
    /** [row][column]: index into tileImages of each tile. */
    public short[][] tileLayer = null;
    /** [row][column]: 1 where the party can walk, 0 where it cannot. */
    public byte[][] walkLayer = null;
    /** The map picture must be drawn afresh (the puzzle screen covered it). */
    public boolean redrawMap = false;

    /** Script switch: 1 after GameScene.setFlag with argument 0, else 0. */
    public int mode = 0;
    /** Not 0 while music must stay off. */
    public int musicLock = 0;

    /** Party members by role (0, 1, 2); null while that character is not in the party. */
    public Fighter firstMember = null;
    public Fighter secondMember = null;
    public Fighter thirdMember = null;
    /** Enemy types (3..49) of the battle a script starts. */
    public byte[] enemyTypes = null;

    /** The 40x40 block the flashing transition tiles over the screen; null when none runs. */
    public int[] transitionPixels = null;
    /** The picture Game paints each frame into before it shows it; captureScreen reads it. */
    public Image screenImage = null;
    /** The captured screen, screenWidth by screenHeight, blurred by GameScene; null when none. */
    public int[] screenPixels = null;
    /** The blur has run out. */
    public boolean fadeDone = false;

    /** Trigram puzzle: solved, and shown. */
    public boolean puzzleSolved = false;
    public boolean puzzleOpen = false;
    /** Stage reached in each quest line of the quest log, 0 not started. */
    public short[] questSteps = new short[9];

    private final TextBank textBank = new TextBank();

    public static MenuStore getInstance() {
        if (instance == null) {
            instance = new MenuStore();
        }
        return instance;
    }

    /** A new game: a fresh store in place of the last run's (members, flags, quest steps, events); the screen picture stays. */
    public static MenuStore newRun() {
        MenuStore store = new MenuStore();
        store.screenImage = getInstance().screenImage;
        instance = store;
        return store;
    }

    /** The script texts of the current map and its event requests. */
    public TextBank getTextBank() {
        return this.textBank;
    }

    /**
     * True where the map point (x, y) lies on a walkable tile (SpriteActor moves only when every
     * probe is true); points off the map are not walkable.
     */
    public boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || x >= this.mapWidth * 24 || y >= this.mapHeight * 24) {
            return false;
        }
        return this.walkLayer[y / 24][x / 24] != 0;
    }

    /** Tells whether the rectangle (x1, y1, w1, h1) overlaps the rectangle (x2, y2, w2, h2). */
    public boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return Util.rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    /** Moves the view so that the point in cameraX/cameraY is in its middle, kept inside the map. */
    public void centerCamera() {
        cameraX = Math.max(0, Math.min(cameraX - Game.screenWidth / 2, this.mapWidth * 24 - Game.screenWidth));
        cameraY = Math.max(0, Math.min(cameraY - Game.screenHeight / 2, this.mapHeight * 24 - Game.screenHeight));
    }

    /**
     * The character of this role joins: a new level-1 member in the role's slot unless the
     * character is already in the party (battle scripts list the members they need); then the
     * party is rebuilt.
     */
    public void addPartyMember(short role) {
        switch (role) {
        case 0:
            if (this.firstMember == null) {
                this.firstMember = new Fighter(role);
            }
            break;
        case 1:
            if (this.secondMember == null) {
                this.secondMember = new Fighter(role);
            }
            break;
        case 2:
            if (this.thirdMember == null) {
                this.thirdMember = new Fighter(role);
            }
            break;
        default:
            break;
        }
        this.refreshParty();
    }

    /**
     * Loads map id from /map<id>.txt, integers as in a .ct file: width and height in tiles, the
     * player's start point, the tile sheet's number of 24-px tiles (the sheet is
     * /map<id>_tiles.png), height rows of width
     * tile indexes, height rows of width walk flags (1 walkable), the number of sprites, then per
     * sprite its record length and record (SpriteActor.setup). Map sprites join Game.actors after
     * the party's player. The map's events (TextBank.load) come with it.
     */
    public void loadMap(int id) {
        String path = "/map" + id + ".txt";
        InputStream in = MenuStore.class.getResourceAsStream(path);
        try {
            this.mapWidth = Animation.readInt(in);
            this.mapHeight = Animation.readInt(in);
            Game.player.setPosition(Animation.readInt(in), Animation.readInt(in));
            TileSheet sheet = new TileSheet();
            sheet.tileWidth = 24;
            sheet.tileHeight = 24;
            sheet.sheetTileCounts = new short[] {(short) Animation.readInt(in)};
            sheet.splitSheet(Util.loadImage("/map" + id + "_tiles.png"));
            this.tileLayer = new short[this.mapHeight][this.mapWidth];
            this.walkLayer = new byte[this.mapHeight][this.mapWidth];
            for (int r = 0; r < this.mapHeight; r++) {
                for (int c = 0; c < this.mapWidth; c++) {
                    this.tileLayer[r][c] = (short) Animation.readInt(in);
                }
            }
            for (int r = 0; r < this.mapHeight; r++) {
                for (int c = 0; c < this.mapWidth; c++) {
                    this.walkLayer[r][c] = (byte) Animation.readInt(in);
                }
            }
            Constants[] actors = new Constants[1 + Animation.readInt(in)];
            actors[0] = Game.player;
            for (int i = 1; i < actors.length; i++) {
                short[] record = new short[Animation.readInt(in)];
                for (int j = 0; j < record.length; j++) {
                    record[j] = (short) Animation.readInt(in);
                }
                SpriteActor sprite = new SpriteActor();
                sprite.setup(record);
                actors[i] = sprite;
            }
            Game.actors = actors;
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        }
        Game.currentMap = id;
        this.textBank.load(id);
    }

    /** Draws the tiles in view, then the actors from the back (smaller y) to the front. */
    public void paintMap(Graphics g) {
        for (int r = cameraY / 24; r < this.mapHeight && r * 24 < cameraY + Game.screenHeight; r++) {
            for (int c = cameraX / 24; c < this.mapWidth && c * 24 < cameraX + Game.screenWidth; c++) {
                g.drawImage(tileImages[this.tileLayer[r][c]], c * 24 - cameraX, r * 24 - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
        Constants[] actors = Game.actors;
        for (int i = 1; i < actors.length; i++) {
            for (int j = i; j > 0 && actors[j].y < actors[j - 1].y; j--) {
                Constants a = actors[j];
                actors[j] = actors[j - 1];
                actors[j - 1] = a;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] instanceof SpriteActor) {
                ((SpriteActor) actors[i]).render(g);
            } else {
                g.translate(-cameraX, -cameraY);
                ((Fighter) actors[i]).drawBody(g, actors[i].direction);
                g.translate(cameraX, cameraY);
            }
        }
    }

    /** Rebuilds Game.entries from the members in the party, in role order. */
    public void refreshParty() {
        Fighter[] members = {this.firstMember, this.secondMember, this.thirdMember};
        int count = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                count++;
            }
        }
        Fighter[] party = new Fighter[count];
        count = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                party[count++] = members[i];
            }
        }
        Game.entries = party;
    }

    /** Copies the last painted frame (screenImage) into screenPixels, for the blur that starts now. */
    public void captureScreen() {
        this.screenPixels = new int[Game.screenWidth * Game.screenHeight];
        this.screenImage.getRGB(this.screenPixels, 0, Game.screenWidth, 0, 0, Game.screenWidth, Game.screenHeight);
        this.fadeDone = false;
    }
}
