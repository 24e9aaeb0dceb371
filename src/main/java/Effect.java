import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated battle effect. setMode picks the animation family (its .ct data and frames),
 * setFrame starts one of its sequences; drawing advances the sequence one step per game tick and
 * sets finished at its end. A step with a negative duration carries a hit mark, counted for
 * pollHits; it lasts -duration + 1 ticks like any other step.
 */
public class Effect {
    // Sequence ids passed to setFrame besides 0 (and 1 to 4, the combo frames of mode 1).
    public static final short ANIM_HIT = 5;
    public static final short ANIM_MISS = 6;
    public static final short ANIM_SLASH = 7;
    public static final short ANIM_CHARGE = 1;
    public static final short ANIM_BURST = 1;
    public static final short ANIM_BURST_ALT = 2;
    public static final short ANIM_BURST_WIDE = 3;
    public static final short ANIM_STORM = 4;
    public static final short ANIM_STORM_ALT = 5;
    public static final short ANIM_SPLASH = 6;
    public static final short ANIM_RISE = 1;
    public static final short ANIM_FALL = 2;
    public static final short ANIM_GATHER = 1;
    public static final short ANIM_LAUNCH = 2;
    public static final short ANIM_IMPACT = 3;
    public static final short ANIM_BEAM = 1;
    public static final short ANIM_BEAM_ALT = 2;
    public static final short ANIM_RAY = 3;
    public static final short ANIM_RAY_ALT = 4;
    public static final short ANIM_FLIGHT = 1;
    public static final short ANIM_STRIKE = 2;
    public static final short ANIM_SUMMON = 3;
    public static final short ANIM_SUMMON_GATHER = 4;
    public static final short ANIM_SUMMON_LAUNCH = 5;
    public static final short ANIM_SUMMON_IMPACT = 6;

    /** Own data of the families without a Game sheet, loaded on first use. */
    private static Animation[] modeData = new Animation[20];
    private static Image[][] modeFrames = new Image[20][];
    /** Tier of the last timing press (0..2), read back by pressTier. */
    private static byte tier = 0;

    /** The sequence has played to its end (it then holds its last step). */
    public boolean finished = false;
    /** Drawn only while set; setFrame sets it, the battle clears it to hide the effect. */
    public boolean onScreen = true;
    /** The sequence starts over instead of finishing (the charge of mode 3). */
    public boolean looping = false;
    public short frameIndex = 0;
    public int sequence = 0;
    public Animation data = null;
    private Image[] frames = null;
    private byte mode = -1;
    private int frameTimer = 0;
    private int hits = 0;
    private int lastTick = -1;

    /**
     * Picks the animation family. 0 hit spark, 1 attack, 2 projectile, 3 charge, 4 spell slide,
     * 5 timing highlight, 18 and 19 result board use the sheets Game loads (the battle draws
     * them with drawAnimated and those sheets); the others load /effect<mode>.ct.
     */
    public void setMode(byte m) {
        this.mode = m;
        switch (m) {
        case 0:
            this.data = Game.sparkSheet;
            this.frames = Game.sparkImages;
            break;
        case 1:
            this.data = Game.attackSheet;
            this.frames = Game.attackImages;
            break;
        case 2:
            this.data = Game.orbSheet;
            this.frames = Game.orbImages;
            break;
        case 3:
            this.data = Game.chargeSheet;
            this.frames = Game.chargeImages;
            break;
        case 4:
            this.data = Game.slideSheet;
            this.frames = Game.slideImages;
            break;
        case 5:
            this.data = Game.timingSheet;
            this.frames = Game.timingImages;
            break;
        case 18:
        case 19:
            this.data = Game.resultSheet;
            this.frames = Game.resultImages;
            break;
        default:
            if (modeData[m] == null) {
                modeData[m] = Animation.load("/effect" + m + ".ct");
                modeFrames[m] = Animation.loadFrames(modeData[m], "/effect" + m + "_1.mpng", 0);
            }
            this.data = modeData[m];
            this.frames = modeFrames[m];
            break;
        }
    }

    /** Starts sequence s from its first step; the charge of mode 3 loops. */
    public void setFrame(short s) {
        this.sequence = s;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.finished = false;
        this.onScreen = true;
        this.looping = this.mode == 3 && s == 0;
        this.hits = this.data.durations[s][0] < 0 ? 1 : 0;
        this.lastTick = Game.tick;
    }

    /** Draws the current step with this effect's own frames. */
    public void draw(Graphics g, int x, int y) {
        this.drawWithFlip(g, x, y, false, false);
    }

    /** Draws the current step mirrored as asked. */
    public void drawWithFlip(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        if (!this.onScreen || this.data == null) {
            return;
        }
        Animation.drawFrame(g, this.frames, this.data, this.data.frameSets[this.sequence][this.frameIndex], x, y,
                flipX, flipY);
        this.advance(this.data);
    }

    /** Draws the current step from the given frames and sheet, whose sequences this effect follows. */
    public void drawAnimated(Graphics g, Image[] images, Animation sheet, int x, int y) {
        if (!this.onScreen || this.data == null) {
            return;
        }
        Animation.drawFrame(g, images, sheet, sheet.frameSets[this.sequence][this.frameIndex], x, y, false, false);
        this.advance(sheet);
    }

    /** One tick of the sequence, at most once per game tick however often it is drawn. */
    private void advance(Animation sheet) {
        if (this.lastTick == Game.tick || this.finished) {
            return;
        }
        this.lastTick = Game.tick;
        short[] steps = sheet.durations[this.sequence];
        this.frameTimer++;
        if (this.frameTimer <= Math.abs(steps[this.frameIndex])) {
            return;
        }
        this.frameTimer = 0;
        if (this.frameIndex + 1 < steps.length) {
            this.frameIndex++;
        } else if (this.looping) {
            this.frameIndex = 0;
        } else {
            this.finished = true;
            return;
        }
        if (steps[this.frameIndex] < 0) {
            this.hits++;
        }
    }

    /** Hit-mark steps reached since the last poll when more than min; the count starts over. */
    public int pollHits(int min) {
        int reached = this.hits;
        this.hits = 0;
        return reached > min ? reached : 0;
    }

    /** Timing-gauge position: how far the sequence has run, 0..99. */
    public int gaugePosition() {
        short[] steps = this.data.durations[this.sequence];
        int total = 0;
        int done = 0;
        for (int i = 0; i < steps.length; i++) {
            int ticks = Math.abs(steps[i]) + 1;
            if (i < this.frameIndex) {
                done += ticks;
            }
            total += ticks;
        }
        return (done + this.frameTimer) * 100 / total;
    }

    /** The tier stored by the last timing press. */
    public static int pressTier() {
        return tier;
    }

    public static void setPressTier(byte t) {
        tier = t;
    }

    /** Gauge position to tier: thirds give 0, 1, 2. */
    public static int tierOf(int value) {
        return value * 3 / 100;
    }

    /** Gauge position as the chance in percent of the strong step 1, else step 0. */
    public static int rollBonus(int value) {
        return Util.random(100) < value ? 1 : 0;
    }
}
