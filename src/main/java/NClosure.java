/**
 * The in-game menu's save thread: writes every store for Game.saveSlot, updates the slot's
 * label, then takes the menu from the "saving" box (mode 14) back to the slot list (mode 6).
 */
public final class NClosure extends Thread {
    private final GameMenu menu;

    public NClosure(GameMenu menu) {
        this.menu = menu;
    }

    /** The same steps as the script's save list (GameScene.navigateSaveMenu). */
    public void run() {
        Game.saveGame();
        Util.saveSettings();
        Util.saveParty();
        Util.saveInventory();
        Util.saveEquipment();
        Util.saveSkills();
        Util.saveFlags();
        Util.saveVariables();
        Util.saveMapState();
        Util.saveEvents();
        Util.saveStatRows();
        Util.savePlayTime();
        Game.saveSlots[Game.saveSlot][0] = Game.getPlayTime();
        String map = Game.getMapName(Game.currentMap);
        Game.saveSlots[Game.saveSlot][1] = map != null ? map : "";
        this.menu.setMode((byte) 6);
    }
}
