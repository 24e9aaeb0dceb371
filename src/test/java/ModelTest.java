/*
 * Checks the game's model rules against the data the running game loads: levels and worn equipment
 * raising stats, item stacks, id look-ups in the item, equipment and spell tables, fixed-point
 * trigonometry and roots, and the reading of a .ct animation file. The phone is started once for
 * the class, and each test then takes the shared GameData instance as it stands.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the model classes hold: stats, inventory, table look-ups, fixed-point maths, the .ct reader. */
public class ModelTest {

    @BeforeClass
    public static void startPhone() {
        // Boots the emulated game once; later calls from other test classes return at once.
        Phone.start();
    }

    @Test
    public void statsFollowLevelAndWornEquipment() {
        Fighter f = new Fighter(0);
        int attack = f.getAttack();
        int maxHp = f.getMaxHp();
        f.setLevel((short) 5);
        assertTrue(f.getAttack() > attack);
        assertTrue(f.getMaxHp() > maxHp);

        GameData data = GameData.getInstance();
        short best = -1;
        // Keeps the row with the largest column 2 among matching weapons, so the equip step below
        // has a real gain to measure.
        for (short row = 0; row < data.equipTable.length; row++) {
            short id = data.equipTable[row][0];
            // weapons (slot digit 0) that role 0 may wear, tier above the starting one
            if (id / 100 == 40 && (id / 10 % 10 & 1) != 0 && (best < 0 || data.equipTable[row][2] > data.equipTable[best][2])) {
                best = row;
            }
        }
        data.addItem(data.equipTable[best][0], (short) 1);
        byte index = 0;
        // Finds the weapons list entry whose stored row is best; this relies on addItem having put
        // it in the list.
        while (data.weapons[index][0] != best) {
            index++;
        }
        // The preview's entry 2 is the attack change, so equipping must add exactly that amount to
        // the fighter's attack.
        short[] preview = data.previewEquip(data.weapons, index, (byte) 0, (byte) 0);
        int before = f.getAttack();
        data.equip(data.weapons, index, (byte) 0, (byte) 0);
        assertTrue(preview[2] > 0);
        assertEquals(before + preview[2], f.getAttack());
    }

    @Test
    public void stacksStopAt99AndAnEmptyStackLeavesTheList() {
        GameData data = GameData.getInstance();
        short first = data.itemTable[data.recoveryItems[0][0]][0];
        short second = data.itemTable[data.recoveryItems[1][0]][0];
        // 150 asked for, but a stack holds at most 99.
        data.addItem(first, (short) 150);
        assertEquals(99, data.countOf(first));
        // Removing the whole stack drops its entry, so the second recovery item moves up to entry
        // 0.
        data.removeItem(first, (short) 99);
        assertEquals(0, data.countOf(first));
        assertEquals(data.indexOf(second), data.recoveryItems[0][0]);
    }

    @Test
    public void lookUpsFindItemsEquipmentAndSpellsByTheirIds() {
        GameData data = GameData.getInstance();
        assertEquals(6201, data.itemTable[data.indexOf((short) 6201)][0]);
        short weapon = data.equipTable[3][0];
        // An equipment id resolves to its row in equipTable, 3 here; an id found nowhere, such as
        // 6999, gives -1.
        assertEquals(3, data.indexOf(weapon));
        assertEquals(-1, data.indexOf((short) 6999));
        assertEquals(3210, GameData.spellData[GameData.spellIndexOf((short) 3210)][0]);
        assertEquals(data.equipTexts[3], data.getItemInfo(weapon));
    }

    @Test
    public void fixedPointTrigonometryAndRoots() {
        // callers pass degrees * 25736 / 360
        assertEquals(4096, MathTable.sin(90 * 25736 / 360));
        assertEquals(-4096, MathTable.cos(180 * 25736 / 360));
        assertEquals(-4096, MathTable.sin(-90 * 25736 / 360));
        // 390 degrees wraps to 30, whose sine is half of 4096.
        assertEquals(2048, MathTable.sin(390 * 25736 / 360));
        // The root is rounded down: 9 squared is 81 and 10 squared is 100.
        assertEquals(9, MathTable.sqrt(99));
        // Results come back in whole degrees.
        assertEquals(45, MathTable.atan2(1, -1));
        assertEquals(90, MathTable.atan2(0, -5));
        assertEquals(270, MathTable.atan2(0, 5));
    }

    @Test
    public void ctFilesGiveFramesSequencesAndHitMarks() {
        Animation a = Animation.load("/sample.ct");
        assertEquals(2, a.frameRects.length);
        assertArrayEquals(new short[] {16, 0, 16, 32, -8, -32}, a.frameRects[1]);
        assertArrayEquals(new short[] {0, 1}, a.frameSets[0]);
        // Sequence 0 holds one duration per frame in frameSets[0].
        assertArrayEquals(new short[] {3, -2}, a.durations[0]);
        assertArrayEquals(new short[] {1}, a.frameSets[1]);
    }
}
