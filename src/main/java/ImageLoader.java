import javax.microedition.lcdui.Image;

/**
 * Reads the game's .mpng images. An .mpng is a PNG under another name. A .pkg is a folder of the
 * jar named like the package: entry "jiao_1.mpng" of "/ui.pkg" is the resource
 * "/ui.pkg/jiao_1.mpng".
 */
public final class ImageLoader {

    /** Loads a standalone .mpng; a missing or broken one gives null. */
    public static Image loadImage(String path) {
        return Util.loadImage(path);
    }

    /** Loads one entry of a .pkg; a missing or broken one gives null. */
    public static Image load(String pkg, String entry) {
        return loadImage(pkg + "/" + entry);
    }
}
