import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static helpers shared by every screen: image loading, drawing and random numbers, and the save
 * slots in the phone's record store.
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
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // ---- save slots -------------------------------------------------------------------------
    //
    // Slot n is the record store "save" + n. It holds twelve records with fixed ids, each written
    // whole with a DataOutputStream by one save step (the records are created on the first save of
    // the slot, then overwritten). Items, spells, techniques and equipment are kept by their ids
    // (column 0 of their tables), not by table row, so a save still reads after the tables change.
    //
    //  1 header    byte version, byte player role, int x, int y, byte direction
    //  2 settings  boolean music on, short volume, boolean sound on
    //  3 party     byte n; n x {byte role, int level, int experience, int hp, short mp, short energy, short talent}
    //  4 inventory int gold; recovery, attack, misc lists: each short n, n x {short item id, short count}
    //  5 equipment short n, n x short worn equipment id (-1 empty); weapons, armors, headwear,
    //              boots, ornaments lists as in 4
    //  6 skills    byte n; n x {byte role, short s, s x {short spell id, short level code},
    //              short t, t x short technique id}
    //  7 flags     short n, n x short story stage (Game.instance.storyStage); short n, n x short quest step;
    //              boolean puzzle solved
    //  8 variables short n, n x int (StatTable.values)
    //  9 map state int map id, int camera x, int camera y, int script switch (MenuStore.mode)
    // 10 events    int event waiting to run (TextBank.pendingEvent, -1 none)
    // 11 stat rows byte n; n x {short length (-1 for a missing row), length x short} (BattleScreen.playerStats)
    // 12 play time long play time in ms

    private static final int REC_HEADER = 1;
    private static final int REC_SETTINGS = 2;
    private static final int REC_PARTY = 3;
    private static final int REC_INVENTORY = 4;
    private static final int REC_EQUIPMENT = 5;
    private static final int REC_SKILLS = 6;
    private static final int REC_FLAGS = 7;
    private static final int REC_VARIABLES = 8;
    private static final int REC_MAP_STATE = 9;
    private static final int REC_EVENTS = 10;
    private static final int REC_STAT_ROWS = 11;
    private static final int REC_PLAY_TIME = 12;
    private static final int REC_COUNT = 12;
    private static final int SAVE_VERSION = 1;
    /** First column of a save slot whose store holds no save. */
    private static final String EMPTY_SLOT = "Kh\u00f4ng";

    private static String storeName(int slot) {
        return "save" + slot;
    }

    /** Writes one record of the slot Game.saveSlot, creating the store and the records as needed. */
    private static void writeRecord(int id, ByteArrayOutputStream bytes) {
        byte[] data = bytes.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(Game.saveSlot), true);
            while (store.getNextRecordID() <= id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /** The records 1 to 12 of a slot (an entry is null where the record is missing or empty); null when the slot has no store. */
    private static byte[][] readRecords(int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(slot), false);
            byte[][] records = new byte[REC_COUNT + 1][];
            int next = store.getNextRecordID();
            for (int id = 1; id <= REC_COUNT && id < next; id++) {
                try {
                    byte[] data = store.getRecord(id);
                    records[id] = data != null && data.length > 0 ? data : null;
                } catch (RecordStoreException e) {
                    records[id] = null;
                }
            }
            return records;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(store);
        }
    }

    private static DataInputStream reader(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static String mapName(int map) {
        try {
            String name = Game.getMapName(map);
            return name != null ? name : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** An owned list {table row, count} ended by row -1, written as ids and counts. */
    private static void writeList(DataOutputStream out, short[][] list, short[][] table) throws IOException {
        int n = 0;
        while (n < list.length && list[n][0] != -1) {
            n++;
        }
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeShort(table[list[i][0]][0]);
            out.writeShort(list[i][1]);
        }
    }

    /** Refills an owned list in place from ids and counts; ids the tables no longer have are dropped. */
    private static void readList(DataInputStream in, short[][] list) throws IOException {
        GameData data = GameData.getInstance();
        for (int i = 0; i < list.length; i++) {
            list[i][0] = -1;
            list[i][1] = 0;
        }
        int n = in.readShort();
        int kept = 0;
        for (int i = 0; i < n; i++) {
            short id = in.readShort();
            short count = in.readShort();
            short row = data.indexOf(id);
            if (row >= 0 && count > 0 && kept < list.length - 1) {
                list[kept][0] = row;
                list[kept][1] = count;
                kept++;
            }
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        if (values == null) {
            out.writeShort(-1);
            return;
        }
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /** Reads a short array written by writeShorts; null when -1 was written. */
    private static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static void copyInto(short[] from, short[] to) {
        if (from != null && to != null) {
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }
    }

    /** Record 1: the controlled member and where it stands. Called by Game.saveGame. */
    public static void saveHeader() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Fighter p = Game.player;
            out.writeByte(SAVE_VERSION);
            out.writeByte(p != null ? p.role : -1);
            out.writeInt(p != null ? p.x : 0);
            out.writeInt(p != null ? p.y : 0);
            out.writeByte(p != null ? p.direction : 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_HEADER, bytes);
    }

    /** Record 2: music switch, volume and sound switch. */
    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(SplashScreen.musicEnabled);
            out.writeShort(MusicPlayer.volume);
            out.writeBoolean(Game.instance == null || Game.instance.soundEnabled);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_SETTINGS, bytes);
    }

    /** Record 3: the members of the party, by role, with level, experience, hp, mp, energy and talent. */
    public static void saveParty() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Game.entries holds the party's members in role order (MenuStore.refreshParty).
            out.writeByte(Game.entries.length);
            for (int i = 0; i < Game.entries.length; i++) {
                Fighter f = Game.entries[i];
                out.writeByte(f.role);
                out.writeInt(f.level);
                out.writeInt(f.experience);
                out.writeInt(f.hp);
                out.writeShort(f.mp);
                out.writeShort(f.energy);
                out.writeShort(f.getTalent());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_PARTY, bytes);
    }

    /** Record 4: gold and the three item lists. */
    public static void saveInventory() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            GameData data = GameData.getInstance();
            out.writeInt(GameData.gold);
            writeList(out, data.recoveryItems, data.itemTable);
            writeList(out, data.attackItems, data.itemTable);
            writeList(out, data.miscItems, data.itemTable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_INVENTORY, bytes);
    }

    /** Record 5: the worn equipment (six slots per role) and the owned equipment lists. */
    public static void saveEquipment() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            GameData data = GameData.getInstance();
            out.writeShort(data.equipment.length);
            for (int i = 0; i < data.equipment.length; i++) {
                out.writeShort(data.equipment[i] >= 0 ? data.equipTable[data.equipment[i]][0] : -1);
            }
            writeList(out, data.weapons, data.equipTable);
            writeList(out, data.armors, data.equipTable);
            writeList(out, data.headwear, data.equipTable);
            writeList(out, data.boots, data.equipTable);
            writeList(out, data.ornaments, data.equipTable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_EQUIPMENT, bytes);
    }

    /** Record 6: each member's spell slots (id and level code) and technique slots (id). */
    public static void saveSkills() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(Game.entries.length);
            for (int m = 0; m < Game.entries.length; m++) {
                Fighter f = Game.entries[m];
                out.writeByte(f.role);
                out.writeShort(f.spells.length);
                for (int i = 0; i < f.spells.length; i++) {
                    out.writeShort(GameData.spellData[f.spells[i][0]][0]);
                    out.writeShort(f.spells[i][1]);
                }
                out.writeShort(f.techniques.length);
                for (int i = 0; i < f.techniques.length; i++) {
                    out.writeShort(GameData.skillTable[f.techniques[i][0]][0]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_SKILLS, bytes);
    }

    /** Record 7: story stage, quest steps and the puzzle flag. */
    public static void saveFlags() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            writeShorts(out, Game.instance != null ? Game.instance.storyStage : null);
            writeShorts(out, Game.world.questSteps);
            out.writeBoolean(Game.world.puzzleSolved);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_FLAGS, bytes);
    }

    /** Record 8: the script variables. */
    public static void saveVariables() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int[] values = StatTable.values;
            out.writeShort(values.length);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_VARIABLES, bytes);
    }

    /** Record 9: map id, camera and the script switch. */
    public static void saveMapState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(Game.currentMap);
            out.writeInt(MenuStore.cameraX);
            out.writeInt(MenuStore.cameraY);
            out.writeInt(MenuStore.getInstance().mode);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_MAP_STATE, bytes);
    }

    /** Record 10: the event a script asked to run and the interpreter has not taken yet. */
    public static void saveEvents() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(Game.world.getTextBank().pendingEvent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_EVENTS, bytes);
    }

    /** Record 11: the per-role stat rows (BattleScreen.playerStats) that items and shops raise. */
    public static void saveStatRows() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            short[][] rows = BattleScreen.playerStats;
            int n = rows != null ? rows.length : 0;
            out.writeByte(n);
            for (int i = 0; i < n; i++) {
                writeShorts(out, rows[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_STAT_ROWS, bytes);
    }

    /** Record 12: play time. */
    public static void savePlayTime() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeLong(Game.playTime());
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeRecord(REC_PLAY_TIME, bytes);
    }

    /**
     * Fills Game.saveSlots from the record stores: {play time, map name} for a saved slot,
     * {"Không", ""} for an empty one.
     */
    public static void readSlotLabels() {
        for (int slot = 0; slot < Game.saveSlots.length; slot++) {
            Game.saveSlots[slot][0] = EMPTY_SLOT;
            Game.saveSlots[slot][1] = "";
            byte[][] records = readRecords(slot);
            if (records == null || records[REC_MAP_STATE] == null || records[REC_PLAY_TIME] == null) {
                continue;
            }
            try {
                Game.saveSlots[slot][0] = Game.formatTime(reader(records[REC_PLAY_TIME]).readLong());
                Game.saveSlots[slot][1] = mapName(reader(records[REC_MAP_STATE]).readInt());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads every record of a slot back into the game: settings, the party (new Fighters with
     * their saved values, set as the MenuStore members, Game.entries and Game.player), gold,
     * items and equipment, skills, flags, variables, map state, the pending event, the stat rows
     * and the play time. The map itself is not loaded here. False when the slot has no save.
     */
    public static boolean loadGame(int slot) {
        byte[][] records = readRecords(slot);
        if (records == null || records[REC_HEADER] == null) {
            return false;
        }
        int playerRole = 0;
        int playerX = 0;
        int playerY = 0;
        byte playerDir = 0;
        try {
            DataInputStream in = reader(records[REC_HEADER]);
            in.readByte();
            playerRole = in.readByte();
            playerX = in.readInt();
            playerY = in.readInt();
            playerDir = in.readByte();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            if (records[REC_SETTINGS] != null) {
                DataInputStream in = reader(records[REC_SETTINGS]);
                SplashScreen.musicEnabled = in.readBoolean();
                MusicPlayer.volume = in.readShort();
                boolean sound = in.readBoolean();
                if (Game.instance != null) {
                    Game.instance.soundEnabled = sound;
                }
            }

            // The party: a new Fighter per saved role (its constructor resets the role's stat
            // row, so the rows are restored after), values applied once skills and rows are in.
            Fighter[] members = null;
            int[][] values = null;
            if (records[REC_PARTY] != null) {
                DataInputStream in = reader(records[REC_PARTY]);
                members = new Fighter[3];
                values = new int[3][];
                int n = in.readByte();
                for (int i = 0; i < n; i++) {
                    int role = in.readByte();
                    int[] saved = {in.readInt(), in.readInt(), in.readInt(), in.readShort(), in.readShort(), in.readShort()};
                    if (role >= 0 && role < members.length) {
                        members[role] = new Fighter(role);
                        values[role] = saved;
                    }
                }
            }

            if (records[REC_STAT_ROWS] != null) {
                DataInputStream in = reader(records[REC_STAT_ROWS]);
                int n = in.readByte();
                if (BattleScreen.playerStats == null || BattleScreen.playerStats.length < n) {
                    short[][] rows = new short[n][];
                    if (BattleScreen.playerStats != null) {
                        System.arraycopy(BattleScreen.playerStats, 0, rows, 0, BattleScreen.playerStats.length);
                    }
                    BattleScreen.playerStats = rows;
                }
                for (int i = 0; i < n; i++) {
                    short[] row = readShorts(in);
                    if (row != null) {
                        BattleScreen.playerStats[i] = row;
                    }
                }
            }

            GameData data = GameData.getInstance();
            if (records[REC_INVENTORY] != null) {
                DataInputStream in = reader(records[REC_INVENTORY]);
                GameData.gold = in.readInt();
                readList(in, data.recoveryItems);
                readList(in, data.attackItems);
                readList(in, data.miscItems);
            }
            if (records[REC_EQUIPMENT] != null) {
                DataInputStream in = reader(records[REC_EQUIPMENT]);
                int n = in.readShort();
                for (int i = 0; i < n; i++) {
                    short id = in.readShort();
                    if (i >= data.equipment.length) {
                        continue;
                    }
                    short row = id == -1 ? -1 : data.indexOf(id);
                    // A weapon the table no longer has leaves the slot as it is (never empty).
                    if (row >= 0 || i % 6 != 0) {
                        data.equipment[i] = row;
                    }
                }
                readList(in, data.weapons);
                readList(in, data.armors);
                readList(in, data.headwear);
                readList(in, data.boots);
                readList(in, data.ornaments);
            }

            if (members != null && records[REC_SKILLS] != null) {
                DataInputStream in = reader(records[REC_SKILLS]);
                int n = in.readByte();
                for (int m = 0; m < n; m++) {
                    int role = in.readByte();
                    int spellCount = in.readShort();
                    short[][] spells = new short[spellCount][];
                    int spellsKept = 0;
                    for (int i = 0; i < spellCount; i++) {
                        short id = in.readShort();
                        short code = in.readShort();
                        short row = GameData.spellIndexOf(id);
                        if (GameData.spellData[row][0] == id) {
                            spells[spellsKept++] = new short[]{row, code};
                        }
                    }
                    int techniqueCount = in.readShort();
                    short[][] techniques = new short[techniqueCount][];
                    int techniquesKept = 0;
                    for (int i = 0; i < techniqueCount; i++) {
                        short id = in.readShort();
                        short row = Fighter.techniqueRow(id);
                        if (GameData.skillTable[row][0] == id) {
                            techniques[techniquesKept++] = new short[]{row};
                        }
                    }
                    if (role >= 0 && role < members.length && members[role] != null) {
                        Fighter f = members[role];
                        f.spells = new short[spellsKept][];
                        System.arraycopy(spells, 0, f.spells, 0, spellsKept);
                        f.techniques = new short[techniquesKept][];
                        System.arraycopy(techniques, 0, f.techniques, 0, techniquesKept);
                    }
                }
            }

            if (members != null) {
                for (int r = 0; r < members.length; r++) {
                    Fighter f = members[r];
                    if (f == null) {
                        continue;
                    }
                    int[] saved = values[r];
                    f.level = saved[0];
                    f.setExp(saved[1]);
                    f.setTalent((short) saved[5]);
                    f.recalculateStats();
                    f.setHp(saved[2]);
                    f.setMp(saved[3]);
                    f.setEnergy(saved[4]);
                }
                Game.world.firstMember = members[0];
                Game.world.secondMember = members[1];
                Game.world.thirdMember = members[2];
                Game.world.refreshParty();
                Fighter p = playerRole >= 0 && playerRole < members.length ? members[playerRole] : null;
                if (p == null && Game.entries.length > 0) {
                    p = Game.entries[0];
                }
                Game.player = p;
                if (p != null) {
                    p.setPosition(playerX, playerY);
                    p.setDirection(playerDir);
                    p.setAction((byte) 0);
                    p.initAnimation();
                    p.controlled = true;
                    p.active = true;
                }
            }

            if (records[REC_FLAGS] != null) {
                DataInputStream in = reader(records[REC_FLAGS]);
                short[] stage = readShorts(in);
                if (Game.instance != null) {
                    copyInto(stage, Game.instance.storyStage);
                }
                copyInto(readShorts(in), Game.world.questSteps);
                Game.world.puzzleSolved = in.readBoolean();
            }
            if (records[REC_VARIABLES] != null) {
                DataInputStream in = reader(records[REC_VARIABLES]);
                int n = in.readShort();
                for (int i = 0; i < n; i++) {
                    int value = in.readInt();
                    if (i < StatTable.values.length) {
                        StatTable.values[i] = value;
                    }
                }
            }
            if (records[REC_MAP_STATE] != null) {
                DataInputStream in = reader(records[REC_MAP_STATE]);
                Game.currentMap = in.readInt();
                MenuStore.cameraX = in.readInt();
                MenuStore.cameraY = in.readInt();
                MenuStore.getInstance().mode = in.readInt();
            }
            if (records[REC_EVENTS] != null) {
                Game.world.getTextBank().pendingEvent = reader(records[REC_EVENTS]).readInt();
            }
            if (records[REC_PLAY_TIME] != null) {
                Game.setPlayTime(reader(records[REC_PLAY_TIME]).readLong());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
}
