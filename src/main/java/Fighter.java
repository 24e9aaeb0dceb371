import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member: level and experience, hp/mp/energy, the stats drawn from the role's row of
 * BattleScreen.playerStats, the level and the worn equipment, the spell and technique slots, and
 * the battle side: pending damage, the commits of the command ring, the battle sprite and the
 * result-board tally.
 *
 * Columns of BattleScreen.playerStats[role]: 0 max hp at level 1, 1 hp per level, 2 attack,
 * 3 attack per level, 4 defense, 5 speed, 6 luck, 7 defense per level, 8 power, 9 max mp at
 * level 1, 10 evasion, 11 mp per level, 12 critical (%), 13 fire, 14 thunder, 15 ice (element
 * values: the bonus of the own element, resistance to the others), 16 max energy, 17 power per
 * level. Worn equipment adds equipTable columns 1 power, 2 attack, 3 speed, 4 defense, 5 evasion,
 * 6 luck, 7 critical.
 *
 * The battle sprite is /hero<role>.ct with frames /hero<role>_0_1.mpng: sequence pose - 4 for
 * poses 4 to 15; a step with a negative duration carries a hit mark.
 */
public class Fighter extends Constants {
    /** The starting playerStats row of each role. */
    private static final short[][] BASE_STATS = {
            {120, 18, 16, 3, 8, 30, 5, 2, 6, 30, 5, 3, 6, 15, 5, 5, 30, 1},
            {90, 12, 11, 2, 6, 34, 6, 1, 10, 45, 7, 5, 5, 5, 15, 5, 30, 2},
            {100, 14, 12, 2, 7, 38, 8, 1, 9, 40, 9, 4, 5, 5, 5, 15, 30, 2}
    };

    /** What each role learns on reaching a level: {level, technique 2xxx or spell 3xxx}. */
    private static final short[][][] LEARN = {
            {{1, 3100}, {1, 2000}, {3, 2001}, {4, 3102}, {5, 2010}, {6, 3120}, {7, 2020}, {8, 3110},
                    {9, 2011}, {12, 2040}, {14, 3111}},
            {{1, 3000}, {1, 2100}, {3, 2110}, {4, 3001}, {5, 2111}, {6, 3020}, {7, 2120}, {8, 3010},
                    {9, 2121}, {12, 2112}, {14, 3011}},
            {{1, 3200}, {1, 3220}, {1, 2200}, {3, 2201}, {4, 3210}, {5, 2202}, {6, 3221}, {7, 2210},
                    {9, 2211}, {10, 3230}, {12, 2240}}
    };

    /** Highest spell level code: level 10 with 9 of 10 progress. */
    private static final int SPELL_CODE_MAX = 99;

    /** Battle sprites per role, loaded on first use. */
    private static Animation[] sheets = new Animation[3];
    private static Image[][] sheetFrames = new Image[3][];

    public int level;
    /** Total experience; the next level comes at getNextExp(). */
    public int experience;
    public short mp;
    /** Technique points; +3 for each hit taken. */
    public short energy;
    /** Raised by item 94; adds to physical damage and technique power. */
    private short talent = 0;

    /** Spell slots {spellData row, level code}: code / 10 + 1 is the level, code % 10 the progress. */
    public short[][] spells = new short[0][];
    /** Technique slots {skillTable row}. */
    public short[][] techniques = new short[0][];

    /** Pending damage, or the amount an item or heal restores. */
    public int receivedDamage;
    /** Second amount prepared for a restore (item 6211), used up by restoreMp. */
    public short mpRestoreBonus;
    /** 1 when the last hit on this member missed. */
    public int missed;

    /** Ring slots 1, 2 and 5 are closed (set by technique 2040 until its silence ends). */
    public boolean actionsLocked;
    /** In the form of technique 2240 until its freeze ends. */
    public boolean skillLocked;
    /** Defended this round: the next hit is cut; cleared when the member's turn begins. */
    public boolean defending;
    /** Has the silence status. */
    public boolean silenced;

    /** Lunge speed and body half sizes for the battle walks. */
    public int moveSpeed = 1;
    public int hitW = 8;
    public int hitH = 5;

    /** Spell slot chosen with selectSkill, and the MP prepare found for it. */
    private byte selectedSpell = -1;
    private int skillCost = 0;
    /** Technique slot chosen with selectSkillSlot. */
    public short skillSlot = -1;
    /** Added to technique power: level + talent. */
    public int skillPower;
    /** Technique or spell id learned at the last level-up, 0 for none. */
    private short newSkill = 0;

    // Result board: tally state (resultState 1 counting, 0 done, -1 settled), level-up steps
    // (statStep 0 level, 1 attack, 2 defense, 3 next-exp, -1 none) and their animations.
    public boolean levelUp;
    public boolean levelApplied;
    public int resultState = 1;
    public int statStep = -1;
    public Effect effectAnim = new Effect();
    public Effect headEffect = new Effect();
    public Effect statusEffect = new Effect();
    /** Left out of the result board when frozen or when groupId is -1. */
    public boolean frozen;
    public int groupId;

    /** Portrait animation of the in-game menu. */
    public int animFrame;
    public int animTimer;

    /** A level-1 member of the role; its playerStats row starts from the role's base row. */
    public Fighter(int role) {
        this.role = role;
        this.iconId = role;
        this.id = role;
        this.groupId = 0;
        this.visible = true;
        // The collision box on the map, as a SpriteActor's.
        this.halfWidth = 10;
        this.halfHeight = 5;
        if (BattleScreen.playerStats == null) {
            BattleScreen.playerStats = new short[BASE_STATS.length][];
        }
        BattleScreen.playerStats[role] = new short[BASE_STATS[role].length];
        System.arraycopy(BASE_STATS[role], 0, BattleScreen.playerStats[role], 0, BASE_STATS[role].length);
        this.level = 1;
        this.recalculateStats();
        this.refreshStats();
        this.setAnim((byte) 4);
    }

    // ---- stats ------------------------------------------------------------------------------

    private short[] stats() {
        return BattleScreen.playerStats[this.role];
    }

    /** Sum of equipTable column c over the worn slots. */
    private int worn(int c) {
        GameData data = GameData.getInstance();
        int sum = 0;
        for (int i = this.role * 6; i < this.role * 6 + 6; i++) {
            if (data.equipment[i] >= 0) {
                sum += data.equipTable[data.equipment[i]][c];
            }
        }
        return sum;
    }

    /** A stat raised by a quarter while status up lasts and lowered by a quarter while down lasts. */
    private int buffed(int value, int up, int down) {
        int v = value;
        if (up >= 0 && this.statuses[up] > 0) {
            v += value / 4;
        }
        if (down >= 0 && this.statuses[down] > 0) {
            v -= value / 4;
        }
        return v;
    }

    /** Rebuilds what the level gives: max hp, technique power and the skills learned up to it. */
    public void recalculateStats() {
        short[] row = this.stats();
        this.hpMax = row[0] + row[1] * (this.level - 1);
        this.skillPower = this.level + this.talent;
        for (int i = 0; i < LEARN[this.role].length; i++) {
            if (LEARN[this.role][i][0] <= this.level) {
                this.learnTechnique(LEARN[this.role][i][1]);
            }
        }
    }

    /** Fills hp, mp and energy to their maxima. */
    public void refreshStats() {
        this.hp = this.getMaxHp();
        this.mp = (short) this.getMaxMp();
        this.energy = (short) this.getMaxSp();
    }

    public int getMaxMp() {
        short[] row = this.stats();
        return row[9] + row[11] * (this.level - 1);
    }

    public int getMaxSp() {
        return this.stats()[16];
    }

    public int getMp() {
        return this.mp;
    }

    /** Stores hp within 0 and the maximum. */
    public void setHp(int v) {
        this.hp = Math.max(0, Math.min(v, this.getMaxHp()));
    }

    public void setMp(int v) {
        this.mp = (short) Math.max(0, Math.min(v, this.getMaxMp()));
    }

    public void setEnergy(int v) {
        this.energy = (short) Math.max(0, Math.min(v, this.getMaxSp()));
    }

    public int getLevel() {
        return this.level;
    }

    /** A new level: what it teaches is learned (and announced), and the stats follow it. */
    public void setLevel(short v) {
        this.level = v;
        for (int i = 0; i < LEARN[this.role].length; i++) {
            if (LEARN[this.role][i][0] == v && !this.knows(LEARN[this.role][i][1])) {
                this.newSkill = LEARN[this.role][i][1];
            }
        }
        this.recalculateStats();
    }

    public int getExperience() {
        return this.experience;
    }

    public void setExp(int v) {
        this.experience = v;
    }

    /** Total experience at which the next level comes. */
    public int getNextExp() {
        return 10 * this.level * this.level + 20 * this.level;
    }

    /** Experience won: the share per member, less for a member above the enemies' level. */
    public int getExpGain(int share, int unitLevel) {
        int gain = share * (unitLevel + 10) / (this.level + 10);
        return gain > 0 ? gain : 1;
    }

    public int getAttack() {
        short[] row = this.stats();
        return this.buffed(row[2] + row[3] * (this.level - 1) + this.worn(2), 0, Constants.STATUS_ATK_DOWN);
    }

    public int getDefense() {
        short[] row = this.stats();
        int base = row[4] + row[7] * (this.level - 1) + this.worn(4);
        return this.buffed(base, Constants.STATUS_CHARM, Constants.STATUS_WEAKEN)
                + (this.statuses[Constants.STATUS_DEF_UP] > 0 ? base / 4 : 0);
    }

    /** Spell power (vitality): a third of it is added to spells and heals. */
    public int getPower() {
        short[] row = this.stats();
        return this.buffed(row[8] + row[17] * (this.level - 1) + this.worn(1), Constants.STATUS_POWER, -1);
    }

    public int getSpeed() {
        return this.buffed(this.stats()[5] + this.worn(3), Constants.STATUS_SPEED_UP, -1);
    }

    public int getLuck() {
        return this.stats()[6] + this.worn(6);
    }

    public int getEvasion() {
        return this.stats()[10] + this.worn(5);
    }

    /** Critical chance in percent. */
    public int getCritical() {
        return this.stats()[12] + this.worn(7);
    }

    public int getTalent() {
        return this.talent;
    }

    public void setTalent(short v) {
        this.talent = v;
        this.skillPower = this.level + this.talent;
    }

    /** Spell strength: power and the own element's bonus. */
    public int getMagic() {
        return this.getPower() + this.getElementBonus();
    }

    /** Spell defense: the mean of the three element values. */
    public int getMagicDef() {
        return (this.getFireResist() + this.getIceResist() + this.getThunderResist()) / 3;
    }

    /** Own element: 0 fire, 1 thunder, 2 ice (the role's). */
    public int getElement() {
        return this.role;
    }

    /** Percent added to spells of the own element. */
    public int getElementBonus() {
        return this.stats()[13 + this.getElement()];
    }

    /** Element of the worn weapon. */
    public int getAttackType() {
        GameData data = GameData.getInstance();
        return data.equipTable[data.equipment[this.role * 6]][9];
    }

    /** Percent added to physical damage. */
    public int getDamageBonus() {
        return this.talent * 5;
    }

    public int getFireResist() {
        return this.stats()[13];
    }

    public int getIceResist() {
        return this.stats()[15];
    }

    public int getThunderResist() {
        return this.stats()[14];
    }

    /** Level of the spell in a slot. */
    public int getSkillLevel(int slot) {
        return this.spells[slot][1] / 10 + 1;
    }

    // ---- learning ---------------------------------------------------------------------------

    /** Row of a technique id in GameData.skillTable, 0 for none (as GameData.spellIndexOf for spells). */
    static short techniqueRow(short id) {
        for (short i = 0; i < GameData.skillTable.length; i++) {
            if (GameData.skillTable[i][0] == id) {
                return i;
            }
        }
        return 0;
    }

    private boolean knows(short id) {
        short[][] slots = id / 1000 == 3 ? this.spells : this.techniques;
        short row = id / 1000 == 3 ? GameData.spellIndexOf(id) : techniqueRow(id);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i][0] == row) {
                return true;
            }
        }
        return false;
    }

    /** Learns a spell (3xxx, at level 1) or a technique (2xxx) not known yet. */
    public void learnTechnique(short id) {
        if (this.knows(id)) {
            return;
        }
        if (id / 1000 == 3) {
            this.spells = Util.appendRow(this.spells, (short) this.spells.length, new short[]{GameData.spellIndexOf(id), 0});
        } else {
            this.techniques = Util.appendRow(this.techniques, (short) this.techniques.length, new short[]{techniqueRow(id)});
        }
    }

    /** A skill learned at the last level-up waits to be announced. */
    public boolean hasNewSkill() {
        return this.newSkill != 0;
    }

    public String getSkillName() {
        if (this.newSkill / 1000 == 3) {
            return GameData.spellTexts[GameData.spellIndexOf(this.newSkill)][0];
        }
        return GameData.techniqueTexts[techniqueRow(this.newSkill)][0];
    }

    /** After the result screen: nothing left to announce and the tally is ready for the next one. */
    public void resetSkill() {
        this.newSkill = 0;
        this.resultState = 1;
        this.statStep = -1;
    }

    // ---- battle commits ---------------------------------------------------------------------

    /** The spell in slot BattleScreen.spellListRow can be paid now. */
    public boolean canCastSpell() {
        int cost = GameData.spellData[this.spells[BattleScreen.spellListRow][0]][4];
        return cost == -1 ? this.mp > 0 : this.mp >= cost;
    }

    public void selectSkill(byte slot) {
        this.selectedSpell = slot;
    }

    /** Finds the MP the selected spell costs (-1 in the table: all MP). */
    public void prepare() {
        int cost = GameData.spellData[this.spells[this.selectedSpell][0]][4];
        this.skillCost = cost == -1 ? this.mp : cost;
    }

    public int getSpellCost() {
        return this.skillCost;
    }

    /** Pays the spell and counts one use towards its next level. */
    public void applySkill(int cost) {
        this.setMp(this.mp - cost);
        if (this.spells[this.selectedSpell][1] < SPELL_CODE_MAX) {
            this.spells[this.selectedSpell][1]++;
        }
    }

    /** Energy a technique slot costs (-1 in the table: the whole pool). */
    private int techniqueCost(int slot) {
        int cost = GameData.skillTable[this.techniques[slot][0]][3];
        return cost == -1 ? this.getMaxSp() : cost;
    }

    /** The technique in slot BattleScreen.techniqueListRow can be paid now. */
    public boolean canPayTechnique() {
        return this.energy >= this.techniqueCost(BattleScreen.techniqueListRow);
    }

    public void selectSkillSlot() {
        this.skillSlot = BattleScreen.techniqueListRow;
    }

    public void applySkillSlot(short slot) {
        this.setEnergy(this.energy - this.techniqueCost(slot));
    }

    /** Input for the turn is over: the choices are dropped. */
    public void resetState() {
        this.selectedSpell = -1;
        this.skillSlot = -1;
        this.skillCost = 0;
    }

    // ---- damage and restores ----------------------------------------------------------------

    public void applyPendingDamage() {
        this.setHp(this.hp - this.receivedDamage);
    }

    public void heal() {
        this.setHp(this.hp + this.receivedDamage);
    }

    /** Restores mp by the prepared amount and the second one. */
    public void restoreMp() {
        this.setMp(this.mp + this.receivedDamage + this.mpRestoreBonus);
        this.mpRestoreBonus = 0;
    }

    /** Back from down: the member takes its place in the turn queue by its new turnMeter. */
    public void resortTurnQueue() {
        BattleScreen.sortByPriority(BattleScreen.turnOrder);
    }

    // ---- statuses ---------------------------------------------------------------------------

    public void applyStatus() {
        super.applyStatus();
        if (BattleScreen.pendingStatus == Constants.silence) {
            this.silenced = true;
        }
    }

    /** The locks of techniques 2040 and 2240 end with their statuses. */
    public void clearStatus(int id) {
        super.clearStatus(id);
        if (id == Constants.silence) {
            this.silenced = false;
            this.actionsLocked = false;
        }
        if (id == Constants.STATUS_FREEZE) {
            this.skillLocked = false;
        }
    }

    /** Turn start: the defense ends, regeneration works, then the statuses count down. */
    public void beginTurn() {
        this.defending = false;
        if (this.hp > 0 && this.statuses[Constants.STATUS_HP_UP] > 0) {
            this.setHp(this.hp + this.getMaxHp() / 10);
        }
        if (this.hp > 0 && this.statuses[Constants.STATUS_MP_UP] > 0) {
            this.setMp(this.mp + this.getMaxMp() / 10);
        }
        super.beginTurn();
    }

    // ---- battle sprite ----------------------------------------------------------------------

    private Animation sheet() {
        if (sheets[this.role] == null) {
            sheets[this.role] = Animation.load("/hero" + this.role + ".ct");
            sheetFrames[this.role] = Animation.loadFrames(sheets[this.role], "/hero" + this.role + "_0_1.mpng", 0);
        }
        return sheets[this.role];
    }

    /** Ticks of the whole sequence of pose p. */
    protected int poseLength(int p) {
        if (p < 4 || p > 15) {
            return super.poseLength(p);
        }
        short[] durations = this.sheet().durations[p - 4];
        int ticks = 0;
        for (int i = 0; i < durations.length; i++) {
            ticks += Math.abs(durations[i]) + 1;
        }
        return ticks;
    }

    /** Tick at which the n-th hit-mark step of pose p starts, -1 for none. */
    protected int hitTick(int p, int n) {
        if (p < 4 || p > 15) {
            return super.hitTick(p, n);
        }
        short[] durations = this.sheet().durations[p - 4];
        int ticks = 0;
        int marks = 0;
        for (int i = 0; i < durations.length; i++) {
            if (durations[i] < 0 && marks++ == n) {
                return ticks;
            }
            ticks += Math.abs(durations[i]) + 1;
        }
        return -1;
    }

    /** Frames the run of pose 10 takes at a speed. */
    public int stepsFor(int speed) {
        int steps = this.poseLength(10) / speed;
        return steps > 0 ? steps : 1;
    }

    /** Still in the middle of a pose. */
    public boolean isMoving() {
        return !this.animDone;
    }

    public void draw(Graphics g) {
        this.drawShadow(g, this.direction);
        this.drawBody(g, this.direction);
    }

    public void drawShadow(Graphics g, int dir) {
        g.drawImage(BattleScreen.shadowImage, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the current step of the pose at the feet, mirrored when facing right (1). Idle, weak
     * and guard repeat; the other poses hold their last step once played.
     */
    public void drawBody(Graphics g, int dir) {
        this.updatePose();
        Animation a = this.sheet();
        int seq = this.anim >= 4 && this.anim <= 15 ? this.anim - 4 : 0;
        short[] durations = a.durations[seq];
        int step = durations.length - 1;
        if (!this.animDone || this.anim == 4 || this.anim == 8 || this.anim == 15) {
            int ticks = 0;
            for (int i = 0; i < durations.length; i++) {
                ticks += Math.abs(durations[i]) + 1;
                if (this.poseTimer < ticks) {
                    step = i;
                    break;
                }
            }
        }
        Animation.drawFrame(g, sheetFrames[this.role], a, a.frameSets[seq][step], this.x, this.y, dir == 1, false);
    }
}
