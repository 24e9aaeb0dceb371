import javax.microedition.lcdui.Graphics;

/**
 * An enemy on the battle field, built from its row of BattleScreen.unitStats and a level. Besides
 * the columns the battle reads itself, it takes 3, 4 hp per level / flat, 5, 7 defense per level
 * / flat, 8 mp, 16 speed, 24 attack rate (%), 25 attribute (element 0..2), 26 attribute bonus (%)
 * and 27 head variant. It is drawn as a body block in its element's colour, moved by its pose.
 */
public class BattleUnit extends Constants {
    /** Where the units of a group stand, by their index in the group. */
    private static final int[][] PLACES = {{90, 160}, {130, 130}, {55, 130}, {130, 190}};

    /** Row of unitStats. */
    private int type;
    public int level;
    public int mp;
    /** Targetable, still on the field. */
    public boolean alive = true;
    /** Draw band: above 30 the far row (drawn first), below 30 the near row. */
    public int depth;
    /** 1 while it acts: drawn over the near row in its attack. */
    public int layer = 0;
    /** Attack kind for the fire overlay (36 to 38); the enemy type. */
    public int actionId;
    /** 1 while it waits to strike. */
    public int highlight = 0;
    /** Pending damage from the party, applied by startHit. */
    public short damage = 0;
    public byte missed = 0;
    /** Hp drained from its last target, added back when its pose is reset. */
    public short absorbed = 0;
    /** Steal progress 0..3. */
    public int stealProgress = 0;
    /** Element values of a draining unit (unitStats column 9 < 0): fire, water, wind. */
    public short[] resistances = new short[3];
    /**
     * Hits still waiting to land, per slot; the battle judges a unit (down at hp 0) once a slot is
     * 0. startHit lands a hit at once, so the slots stay 0.
     */
    public int[] hitSlots = new int[1];
    /** Frames left of the damage shown after a hit; 0 when none is shown. */
    private int shownTimer = 0;
    /** Shakes while above 0; the battle sets and clears it. */
    public int shakeTimer = 0;
    /** Damage shown by the current hit slot, -1 for a miss. */
    private int shownDamage = 0;

    /** Enemy of type (unitStats row, also its head id) at level, the index-th of its group. */
    public BattleUnit(int type, int level, int index) {
        short[] row = BattleScreen.unitStats[type];
        this.type = type;
        this.level = level;
        this.iconId = type;
        this.actionId = type;
        this.id = 3 + index;
        this.hpMax = row[3] * level + row[4];
        this.hp = this.hpMax;
        this.mp = row[8];
        this.speed = row[16];
        this.headVariant = row[27];
        for (int i = 0; i < 3; i++) {
            this.resistances[i] = (short) Math.abs(row[9 + i]);
        }
        this.x = PLACES[index][0];
        this.y = PLACES[index][1];
        this.depth = this.y < 150 ? 40 : 20;
        this.visible = true;
        this.setAnim((byte) 4);
    }

    public int getTypeId() {
        return this.type;
    }

    /** Speed; halved while slowed. */
    public int getSpeed() {
        return this.statuses[slow] > 0 ? this.speed / 2 : this.speed;
    }

    public int getDefense() {
        short[] row = BattleScreen.unitStats[this.type];
        return row[5] * this.level + row[7];
    }

    /** Percent added to its attack's multiplier. */
    public int getAttackRate() {
        return BattleScreen.unitStats[this.type][24];
    }

    /** Element 0..2 of its skills and its defense against spells. */
    public int getAttribute() {
        return BattleScreen.unitStats[this.type][25];
    }

    public int getAttributeBonus() {
        return BattleScreen.unitStats[this.type][26];
    }

    /** Element shown on its panel and by the advantage arrows. */
    public int displayType() {
        return this.getAttribute();
    }

    /** Damage that takes all its hp. */
    public int maxDamage() {
        return this.hp;
    }

    /** A party member to attack: a random index into Game.entries. */
    public int chooseTarget() {
        return Util.random(Game.entries.length);
    }

    /** From index start downward, wrapping, the first party member still standing. */
    public short resolveTarget(int start) {
        int member = start;
        for (int tried = 0; tried < Game.entries.length && Game.entries[member].hp <= 0; tried++) {
            if (--member < 0) {
                member = Game.entries.length - 1;
            }
        }
        return (short) member;
    }

    /** One hit lands on a target about 95 times in 100. */
    public static boolean rollHit() {
        return Util.random(100) >= 5;
    }

    /** Applies damage (hp stops at 0) and shows it for 16 frames; a miss shows as such. */
    public void startHit() {
        if (this.missed != 0) {
            this.shownDamage = -1;
        } else {
            this.hp = Math.max(0, this.hp - this.damage);
            this.shownDamage = this.damage;
        }
        this.shownTimer = 16;
    }

    /** Drops what is left of the previous hit. */
    public void resetHitState() {
        this.damage = 0;
        this.missed = 0;
        this.shownTimer = 0;
        this.shakeTimer = 0;
    }

    /** Ends its drain: the drained hp comes back to it, and it stands idle again. */
    public void resetPose() {
        this.hp += this.absorbed;
        if (this.hp > this.hpMax) {
            this.hp = this.hpMax;
        }
        this.absorbed = 0;
        this.setAnim((byte) 4);
    }

    /** Pose 13 (down) takes it off the field; a unit that is down keeps that pose. */
    public void setAnim(byte p) {
        if (!this.alive) {
            return;
        }
        super.setAnim(p);
        if (p == 13) {
            this.alive = false;
        }
    }

    /** Acting units are drawn over the near row. */
    public void setActing(boolean on) {
        super.setActing(on);
        this.layer = on ? 1 : 0;
    }

    /** Draws the body where its pose puts it, then the damage of the last hit. */
    public void draw(Graphics g) {
        if (this.poseTick != Game.tick && this.shownTimer > 0) {
            this.shownTimer--;
        }
        this.updatePose();
        if (!this.visible) {
            return;
        }
        boolean big = this.type == 31 || this.type == 33 || this.type == 34;
        int w = big ? 56 : 36;
        int h = big ? 80 : 56;
        int dx = 0;
        int dy = 0;
        switch (this.anim) {
        case 5:
            // The strike leans towards the party on the right, furthest at the hit.
            dx = 6 - Math.abs(this.poseTimer - 6);
            break;
        case 6:
            dy = -3;
            break;
        case 7:
            dx = (this.poseTimer & 2) == 0 ? -2 : 2;
            break;
        case 13:
            // Sinks over the pose, then is gone.
            if (this.animDone) {
                this.visible = false;
                return;
            }
            h = h * (16 - this.poseTimer) / 16;
            break;
        default:
            dy = (Game.tick >> 3) & 1;
            break;
        }
        if (this.shakeTimer > 0) {
            dx += (Game.tick & 1) == 0 ? -2 : 2;
        }
        int left = this.x + dx - w / 2;
        int top = this.y + dy - h;
        switch (this.getAttribute()) {
        case 0:
            g.setColor(0xC04020);
            break;
        case 1:
            g.setColor(0x3060C0);
            break;
        default:
            g.setColor(0x40A040);
            break;
        }
        g.fillRect(left, top, w, h);
        if (this.highlight == 1 || this.selected) {
            g.setColor(0xFFFFFF);
            g.drawRect(left - 1, top - 1, w + 1, h + 1);
        }
        if (this.shownTimer > 0) {
            int ty = top - 10 - (16 - this.shownTimer);
            if (this.shownDamage < 0) {
                g.setColor(0xFFFFFF);
                g.drawString("Trượt", this.x, ty, Graphics.HCENTER | Graphics.TOP);
            } else {
                GameMenu.drawNumber(g, BattleScreen.digitImage, this.shownDamage,
                        this.x + GameMenu.digitCount(this.shownDamage) * 2, ty);
            }
        }
    }
}
