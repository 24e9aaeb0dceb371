import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data read from a .ct file, and the drawing of its frames. The frames are rectangles
 * of one frames image (.mpng); a sequence is a list of steps, each a frame id and a duration.
 *
 * A .ct file is ASCII text: integers separated by blanks or line breaks; '#' starts a comment
 * that runs to the end of the line. In order:
 *
 *   F                          number of frames
 *   F times: x y w h ox oy     the frame's rectangle in the frames image, and the offset of its
 *                              top-left corner from the point it is drawn at (its anchor)
 *   S                          number of sequences
 *   S times: n id d id d ...   n steps (n >= 1), each a frame id and a duration in ticks;
 *                              a step shows for duration + 1 ticks
 *
 * Example: two 16x32 frames standing on their anchor, one sequence switching every 4 ticks.
 *
 *   2
 *   0 0 16 32 -8 -32
 *   16 0 16 32 -8 -32
 *   1
 *   2 0 3 1 3
 */
public final class Animation {
    /** [frame] -> {x, y, w, h, ox, oy}. */
    public short[][] frameRects;
    /** [sequence][step] -> frame id. */
    public short[][] frameSets;
    /** [sequence][step] -> ticks the step lasts (it shows for this + 1 ticks). */
    public short[][] durations;

    /** Reads a .ct resource. */
    public static Animation load(String path) {
        InputStream in = Animation.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("missing " + path);
        }
        Animation a = new Animation();
        try {
            a.frameRects = new short[readInt(in)][6];
            for (int i = 0; i < a.frameRects.length; i++) {
                for (int j = 0; j < 6; j++) {
                    a.frameRects[i][j] = (short) readInt(in);
                }
            }
            int sequences = readInt(in);
            a.frameSets = new short[sequences][];
            a.durations = new short[sequences][];
            for (int i = 0; i < sequences; i++) {
                int steps = readInt(in);
                a.frameSets[i] = new short[steps];
                a.durations[i] = new short[steps];
                for (int j = 0; j < steps; j++) {
                    a.frameSets[i][j] = (short) readInt(in);
                    a.durations[i][j] = (short) readInt(in);
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        }
        return a;
    }

    /** Reads the next integer, skipping blanks and comments. */
    static int readInt(InputStream in) throws IOException {
        int c = in.read();
        while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '#') {
            if (c == '#') {
                while (c != '\n' && c != -1) {
                    c = in.read();
                }
            }
            c = in.read();
        }
        boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + (c - '0');
            c = in.read();
        }
        // A comment right after a number ends only at the line break.
        if (c == '#') {
            while (c != '\n' && c != -1) {
                c = in.read();
            }
        }
        return negative ? -value : value;
    }

    /**
     * Cuts the frames image into one image per frame rectangle, index = frame id. The transform
     * (a Sprite transform; the callers pass 0, none) is applied to every frame.
     */
    public static Image[] loadFrames(Animation a, String pngPath, int transform) {
        Image sheet = ImageLoader.loadImage(pngPath);
        Image[] frames = new Image[a.frameRects.length];
        for (int i = 0; i < frames.length; i++) {
            short[] rect = a.frameRects[i];
            frames[i] = Image.createImage(sheet, rect[0], rect[1], rect[2], rect[3], transform);
        }
        return frames;
    }

    /**
     * Draws frame frameId with its anchor at (x, y); a negative id draws nothing. A flip mirrors
     * the frame about the anchor, so a frame that stands right of its anchor then stands left.
     */
    public static void drawFrame(Graphics g, Image[] frames, Animation a, int frameId, int x, int y,
            boolean flipX, boolean flipY) {
        if (frameId < 0) {
            return;
        }
        short[] rect = a.frameRects[frameId];
        int left = flipX ? x - rect[4] - rect[2] : x + rect[4];
        int top = flipY ? y - rect[5] - rect[3] : y + rect[5];
        // Mirroring both ways is the half turn: MIRROR_H | MIRROR_V == ROT_180.
        int transform = (flipX ? Util.MIRROR_H : 0) | (flipY ? Util.MIRROR_V : 0);
        Util.drawTransformed(g, frames[frameId], left, top, Graphics.TOP | Graphics.LEFT, transform);
    }
}
