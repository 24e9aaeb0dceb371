/**
 * The texts of the current map's scripts, and the event a script asked to run next.
 */
public final class TextBank {
    /** Script strings by id; markup: '@n^' icon n, '&n^' colour n, '\n' line break. */
    public String[] texts = null;
    /** Event id asked for by runEvent, -1 while none waits; the script interpreter takes it. */
    public int pendingEvent = -1;

    /** Asks for event id to run next. */
    public void runEvent(int id) {
        this.pendingEvent = id;
    }
}
