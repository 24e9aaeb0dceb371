/**
 * The script's numbered variables. Ids start at 1, so variable id is values[id - 1].
 */
public final class StatTable {

    /** Variable values, indexed by id - 1. */
    public static int[] values = new int[64];
}
