/**
 * The map store: one object (getInstance, also Game.world) with the map, the camera and the
 * switches the other screens read.
 */
public final class MenuStore {
    private static MenuStore instance;
    /** Not 0 while music must stay off. */
    public int musicLock = 0;

    public static MenuStore getInstance() {
        if (instance == null) {
            instance = new MenuStore();
        }
        return instance;
    }
}
