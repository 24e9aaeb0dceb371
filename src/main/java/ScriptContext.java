/**
 * One running script command: its arguments and the state its GameScene handler keeps from
 * frame to frame until it sets finished.
 */
public final class ScriptContext {
    /** Colour of the flashing transition block: black, then red and black in turn. */
    public static int fillColor = 0xFF000000;
    /** Zoom of the centred boxes: each painted frame lowers it, 1 is full size; reset to 4 when a box ends. */
    public static int zoomStep = 4;

    /** The command: args[0..1] header, parameters from args[2]. */
    public short[] args = null;
    /** Frames left of the flashing transition. */
    public int timer = 0;
    /** The command is done; the interpreter moves on. */
    public boolean finished = false;
    /** Where the script goes on after the command: 0 the next command, else a jump by this many (the save list's back key sets -6). */
    public int jump = 0;
    /** Frames counted by the timed boxes and waits. */
    public int tick = 0;

    /** The actor the command names (the speaker of a line). */
    public Constants actor = null;
    /** Speaker name or panel title. */
    public String title = null;
    /** Glyph cells in one dialog line. */
    public byte charsPerLine = 0;
    /** Wrapped text lines, or the rows of a panel. */
    public String[] lines = null;
    /** First of the two lines shown. */
    public int lineIndex = 0;
    /** Portrait frame id, -1 for none; drawn on the left when portraitLeft. */
    public int portrait = -1;
    public boolean portraitLeft = false;
    /** Per shown line: its length, the reveal cursor, and the reveal state of each character. */
    public byte[] lineLengths = new byte[2];
    public byte[] cursor = new byte[2];
    public byte[][] charStates = new byte[2][];
    /** Panel rows: {character, skill} learned, or one row of lost item ids / gold. */
    public int[][] entries = null;

    /** Clears what a command left behind, so the context starts the next command afresh; args stay. */
    public void reset() {
        this.timer = 0;
        this.finished = false;
        this.jump = 0;
        this.tick = 0;
        this.actor = null;
        this.title = null;
        this.charsPerLine = 0;
        this.lines = null;
        this.lineIndex = 0;
        this.portrait = -1;
        this.portraitLeft = false;
        this.lineLengths = new byte[2];
        this.cursor = new byte[2];
        this.charStates = new byte[2][];
        this.entries = null;
    }
}
