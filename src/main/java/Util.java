import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static helpers shared by every screen: image loading, drawing and random numbers.
 */
public final class Util {

    /** Mirrored left to right: the top-left corner art drawn as the top-right one. */
    public static final int MIRROR_H = Sprite.TRANS_MIRROR;
    /** Mirrored top to bottom: the top-left corner art drawn as the bottom-left one. */
    public static final int MIRROR_V = Sprite.TRANS_MIRROR_ROT180;
    /** Turned half a circle: the top-left corner art drawn as the bottom-right one. */
    public static final int ROT_180 = Sprite.TRANS_ROT180;
    /**
     * Turned a quarter circle: the hand cursor, which points down as drawn (GameMenu draws it
     * plain above the item-kind icons), then points right at a list row.
     */
    public static final int SIDEWAYS = Sprite.TRANS_ROT270;

    private static final Random generator = new Random();

    /** Loads a plain PNG resource; a missing or broken one gives null. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Draws the w by h part of img at (sx, sy) at (dx, dy) with a Sprite transform and an anchor. */
    public static void drawRegion(int sx, int sy, int w, int h, int dx, int dy, Graphics g, Image img,
            int transform, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /** The same with the other argument order; the top-left corner lands on (dx, dy). */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy,
            int transform) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole image with a Sprite transform; the anchor applies to the transformed image. */
    public static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** A number in [0, n). */
    public static int random(int n) {
        return generator.nextInt(n);
    }

    /** A number in [lo, hi], both ends included. */
    public static int randomRange(int lo, int hi) {
        return lo + generator.nextInt(hi - lo + 1);
    }

    /** Returns a copy of rows with row inserted at index. */
    public static short[][] appendRow(short[][] rows, short index, short[] row) {
        short[][] result = new short[rows.length + 1][];
        System.arraycopy(rows, 0, result, 0, index);
        result[index] = row;
        System.arraycopy(rows, index, result, index + 1, rows.length - index);
        return result;
    }

    /** Tells whether the rectangle (x1, y1, w1, h1) overlaps the rectangle (x2, y2, w2, h2). */
    public static boolean isInView(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
