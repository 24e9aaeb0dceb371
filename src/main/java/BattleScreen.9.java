/*
 * Computes battle damage between the party in Game.entries and the units array, and draws the
 * popup that shows a steal result. Hero-side methods take the attacker from
 * Game.entries[playerIndex]. They build a raw attack from skillTable, levelTable and power, scale
 * it by an element-versus-attribute matrix, subtract defense, and write damage and missed into
 * units. Enemy-side methods build power from the skillTable row of skillId, scale it by the
 * attribute of units[targetIndex], and write receivedDamage and missed into Game.entries. Callers
 * must set playerIndex, actorIndex, activeSlot, targetIndex, actionType and skillId first, while
 * rewardTier and areaStep pick the final scaling. Most methods catch exceptions, print them and
 * keep whatever values were already written.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    private static Image charImage    = null;
    private static Image bannerImage2 = null;
    private static Image frameImage   = null;

    /**
     * Enemy-side combatants. Hero damage methods write damage and missed into these, indexed by
     * actorIndex or by a loop slot, and enemy methods read the attacker at targetIndex.
     */
    public static BattleUnit[] units;
    /**
     * Set to Constants.dropStatus by prepareItemDrop when it applies that status; starts at -1.
     */
    static public int pendingAction = -1;

    public static int baseValue = 42;

    /**
     * Index into Game.entries of the party member who receives single-target enemy damage; its
     * element picks the multiplier in calculateEnemyDamage.
     */
    private short activeSlot = (short) -1;

    /**
     * Index into units of the unit hit by single-target hero attacks, and of the unit whose steal
     * result and drop codes drawItemReward shows.
     */
    private short actorIndex = (short) -1;

    /**
     * Index into Game.entries of the attacking party member; its skills, skill level, power,
     * element and element bonus feed every hero-side formula.
     */
    private static short playerIndex = (short) -1;

    /**
     * Index into units of the attacking enemy; its attribute and attribute bonus scale enemy-side
     * damage.
     */
    private static short targetIndex = (short) -1;

    private int offsetY = 0;

    private int counter = 0;

    /**
     * Enemy skill id, turned into a skillTable row through GameData.skillIndexOf.
     */
    private short skillId = (short) 0;

    /**
     * Read only by applyHeroDamage in tier 5, where true raises the 20% share to 40%.
     */
    private boolean confirmFlag = false;

    private boolean active = true;

    /**
     * When false, drawItemReward shows the failure message whatever stealResult holds.
     */
    private boolean actionTaken = false;

    /**
     * Selects how net damage is scaled in computeAllyDamage and applyHeroDamage. Tier 0 gives 20%,
     * tier 1 gives 10%, tiers 2 to 4 give 10% plus the tier, and tier 5 gives 20% or 40%. Any
     * other value leaves damage 0, which the final clamp raises to 1.
     */
    private byte rewardTier = (byte) 0;

    /**
     * Column into the attacker's skills array and the argument to getSkillLevel, so it selects
     * which equipped skill the hero formulas use.
     */
    public static byte actionType = (byte) 0;

    public static byte battleMode = (byte) 0;

    /**
     * Item code read by prepareItemDrop, both to find its itemStats row and to decide whether the
     * drop status applies.
     */
    public short characterIndex = (short) -1;

    /**
     * Picks the scaling in applyHeroSpecialDamage, and in computeAllyGroupDamage for skill codes
     * 3110 and 3111.
     */
    private byte areaStep = (byte) 0;

    /**
     * Per-type stat rows indexed by BattleUnit.getTypeId(). This class reads columns 12 and 13 as
     * drop codes and column 22 as a status condition.
     */
    public static short[][] unitStats;

    /**
     * Cached GameData singleton, used for item name and item stat lookups.
     */
    private GameData skillData = GameData.getInstance();

    // Draws the outcome of a steal attempt on the current target.
    private void drawItemReward(Graphics gfx) {
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so every line below is centred on this x.
        int centerX = Game.screenWidth >> 1;

        // Nothing is drawn until animatePopup returns true for the 150-wide box centred on screen.
        // The text then sits at y 100 to 120, inside the box that starts at y 84.
        if (this.animatePopup(gfx, Game.screenWidth / 2 - 75, 84, 150, Game.lineHeight + 40, false, false)) {
            // Columns 12 and 13 of the actor's type row hold its two possible drop codes. A
            // negative code in either column shows the no-item message, even when the other code
            // is valid.
            short drop1 = unitStats[units[this.actorIndex].getTypeId()][12];
            short drop2 = unitStats[units[this.actorIndex].getTypeId()][13];

            gfx.setColor(245, 213, 169);
            if (drop1 < 0 || drop2 < 0) {
                gfx.drawString("Không có bất kỳ vật phẩm", centerX, 110, 17);
                return;
            } else if (this.actionTaken) {
                switch (units[this.actorIndex].stealResult) {
                case 1:
                    // Codes whose thousands digit is 4 are named from specialItems and all others
                    // from items; for example 4012/1000 == 4 but 2012/1000 == 2. Both tables take
                    // the row from indexOf and the name from column 0.
                    if (drop1 / 1000 == 4) {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.specialItems[skillData.indexOf(drop1)][0] + " X 1", centerX, 120, 17);
                    } else {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.items[skillData.indexOf(drop1)][0] + " X 1", centerX, 120, 17);
                    }
                    return;
                case 2:
                    if (drop2 / 1000 == 4) {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.specialItems[skillData.indexOf(drop2)][0] + " X 1", centerX, 120, 17);
                    } else {
                        gfx.drawString("Đạt được", centerX, 100, 17);
                        gfx.drawString("" + skillData.items[skillData.indexOf(drop2)][0] + " X 1", centerX, 120, 17);
                    }
                    return;
                case 3:
                    gfx.drawString("Kh\u00f4ng c\u00f3 co\u0301 th\u00ea\u0309 tr\u1ed9m", centerX, 110, 17);
                default:
                    return;
                }
            } else {
                // Reached when actionTaken is false, so an unset flag still opens the popup with
                // this message.
                gfx.drawString("Không có trộm được bất luận cái gì vật phẩm", centerX, 110, 17);
                return;
            }
        }
    }

    /**
     * Sets item damage on units[actorIndex] and may put the drop status on that unit. No hit roll
     * is made, so missed is always left at 0.
     */
    private void prepareItemDrop() {
        int defendFlag = 0;
        units[this.actorIndex].damage = (short) 0;
        units[this.actorIndex].missed = (byte) 0;
        short damage = (short) 0;
        short itemIndex = GameData.getInstance().indexOf(this.characterIndex);
        // Damage is six times the absolute value of column 3 of the item's stat row; for example,
        // a stat of -5 gives 30. The short cast wraps values above 32767.
        damage = (short) (Math.abs(skillData.itemStats[itemIndex][3]) * 6);
        // The status is applied only when the unit has neither guard nor shield status, the item
        // code is 6001 or 6002, and column 22 of the unit type's stats is negative. The value
        // stored comes from the current level's statusColumn.
        if (units[this.actorIndex].status[Constants.guardStatus] == 0 && units[this.actorIndex].status[Constants.shieldStatus] == 0 && (this.characterIndex == 6001 || this.characterIndex == 6002) && unitStats[units[this.actorIndex].getTypeId()][22] < 0) {
            units[this.actorIndex].status[Constants.dropStatus] = GameData.levelTable[GameData.currentLevel][GameData.statusColumn];
            pendingAction = Constants.dropStatus;
            units[this.actorIndex].refreshStatus();
        }

        // A zero result, for example from a stat of 0, is raised to 1, so the stored damage is
        // never below 1 unless the short cast wrapped it.
        if (damage <= 0) {
            damage = (short) 1;
        }

        units[this.actorIndex].damage = (short) damage;
    }

    /**
     * Computes a skill's damage from the attacker Game.entries[playerIndex] and writes it to the
     * party member at activeSlot. It makes no hit roll and applies no element scaling or defense.
     */
    private void computeEnemyDamage() {
        int skillIndex = 0;
        short slotSkill = Game.entries[playerIndex].skills[actionType][0];
        int level = Math.abs((int) GameData.skillTable[slotSkill][1]);
        skillIndex = this.findSkillIndex(level);
        int powerBonus = Game.entries[playerIndex].getPower() / 3;
        short damage;
        // Raw attack is skill power times (skill level + 3) times the level row's multiplier, plus
        // the row's base and a third of power. For example, power 2, level 1, multiplier 5, base
        // 10 and power 30 give 2*4*5+10+10 = 60. Results at or below 0, including short wraps into
        // negatives, become 1.
        if ((damage = (short) (GameData.skillTable[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(actionType) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn] + powerBonus)) <= 0) {
            damage = (short) 1;
        }

        // A party member already at 0 hp or below gets 0 instead.
        if (Game.entries[this.activeSlot].hp > 0) {
            Game.entries[this.activeSlot].receivedDamage = (int) damage;
        } else {
            Game.entries[this.activeSlot].receivedDamage = 0;
        }
    }

    /**
     * Applies the current skill of Game.entries[playerIndex] to the units in units, rolling
     * BattleUnit.rollHit per unit and writing damage and missed.
     */
    private void computeAllyDamage() {
        try {
            int skillIndex = 0;
            short slotSkill = Game.entries[playerIndex].skills[actionType][0];
            int level = Math.abs((int) GameData.skillTable[slotSkill][1]);
            skillIndex = this.findSkillIndex(level);
            int element = Game.entries[playerIndex].getElement();
            short powerBonus = (short) (Game.entries[playerIndex].getPower() / 3);

            for (short slot = 0; slot < units.length; ++slot) {
                int defense = units[slot].getDefense();
                // Each unit's fields are cleared before its roll, so values left over from an
                // earlier action do not survive.
                units[slot].damage = (short) 0;
                units[slot].missed = (byte) 0;
                if (!BattleUnit.rollHit()) {
                    units[slot].missed = (byte) 1;
                    return;
                }

                // Same raw attack as computeEnemyDamage, except that the third of power is added
                // outside the short cast.
                int attack = (short) (GameData.skillTable[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(actionType) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn]) + powerBonus;
                // Element-versus-attribute matrix: equal values keep 100%; element 0 on attribute
                // 1, 1 on 2 and 2 on 0 get 150%; the reverse pairings get 50%. The attacker's
                // element bonus adds percentage points, so 60 at 150% with bonus 10 gives
                // 60*160/100 = 96. The (short) cast binds only to attack, so the product is
                // computed as an int, and other element or attribute values leave attack unscaled.
                switch (element) {
                case 0:
                    switch (units[slot].getAttribute()) {
                    case 0:
                        attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                    }
                    break;
                case 1:
                    switch (units[slot].getAttribute()) {
                    case 0:
                        attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                    }
                    break;
                case 2:
                    switch (units[slot].getAttribute()) {
                    case 0:
                        attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 1:
                        attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                        break;
                    case 2:
                        attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                    }
                }

                // Defense is subtracted after the element scaling; for example, 96 - 26 = 70.
                int net = attack - defense;
                // rewardTier picks the share of net damage. For example, net 70 gives 14 in tier
                // 0, 7 in tier 1 and 7+3 = 10 in tier 3. Tier 5 uses 40% when
                // Constants.boostActive is set and 20% otherwise.
                switch (this.rewardTier) {
                case 0:
                    units[slot].damage = (short) ((net << 1) / 10);
                    break;
                case 1:
                    units[slot].damage = (short) (net / 10);
                    break;
                case 2:
                    units[slot].damage = (short) (net / 10 + 2);
                    break;
                case 3:
                    units[slot].damage = (short) (net / 10 + 3);
                    break;
                case 4:
                    units[slot].damage = (short) (net / 10 + 4);
                    break;
                case 5:
                    if (Constants.boostActive) {
                        units[slot].damage = (short) ((net << 2) / 10);
                    } else {
                        units[slot].damage = (short) ((net << 1) / 10);
                    }
                }

                // Any result at or below 0, including the case where defense exceeds the attack,
                // becomes 1.
                if ((int) units[slot].damage <= 0) {
                    units[slot].damage = (short) 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the enemy skill skillId, used by units[targetIndex], to the party members in
     * Game.entries, rolling StatTable.checkHit per member. It subtracts no defense and sets no
     * minimum, so a member can take 0.
     */
    private void computeEnemyGroupDamage() {
        try {
            int index = 0;
            short skillRow = (short) 0;
            skillRow = GameData.skillIndexOf(this.skillId);
            int attribute = units[targetIndex].getAttribute();

            for (int entry = 0; entry < Game.entries.length; ++entry) {
                Game.entries[entry].receivedDamage = 0;
                Game.entries[entry].missed = 0;
                if (!StatTable.checkHit()) {
                    Game.entries[entry].missed = 1;
                    return;
                }

                // Power uses level row 0 only: (skill power + 1) times the multiplier, plus the
                // base. For example, power 3, multiplier 5 and base 10 give 4*5+10 = 30.
                int power = (short) ((GameData.skillTable[skillRow][2] + 1) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn]);
                // Uses the same 150/100/50 matrix as the hero side, with the enemy's attribute as
                // attacker, each member's element as defender, and the enemy's attribute bonus
                // added. For example, attribute 0 on element 1 with bonus 0 gives 30*150/100 = 45.
                // A member whose element is outside 0 to 2 keeps receivedDamage 0.
                switch (attribute) {
                case 0:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        Game.entries[entry].receivedDamage = power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        Game.entries[entry].receivedDamage = power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        Game.entries[entry].receivedDamage = power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 1:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        Game.entries[entry].receivedDamage = power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        Game.entries[entry].receivedDamage = power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        Game.entries[entry].receivedDamage = power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 2:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        Game.entries[entry].receivedDamage = power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        Game.entries[entry].receivedDamage = power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        Game.entries[entry].receivedDamage = power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-target version for the member at activeSlot. It returns the stored damage, or 0 on a
     * miss or when an exception is caught.
     */
    private int rollEnemyDamage() {
        try {
            short damage = (short) this.calculateEnemyDamage();
            Game.entries[this.activeSlot].receivedDamage = 0;
            Game.entries[this.activeSlot].missed = 0;
            // A roll under 5 is a miss and leaves receivedDamage at 0.
            if (Util.random(100) < 5) {
                Game.entries[this.activeSlot].missed = 1;
            } else {
                // damage*10/10 yields damage unchanged. No minimum of 1 applies here, unlike
                // applyEnemyFlatDamage.
                Game.entries[this.activeSlot].receivedDamage = (short) (damage * 10 / 10);
            }

            return Game.entries[this.activeSlot].receivedDamage;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Works like computeEnemyGroupDamage, but tests for a miss with a Util.random(100) roll under
     * 5 instead of StatTable.checkHit, and scales power in place before storing it.
     */
    private void computeEnemyGroupDamageAdjusted() {
        try {
            int index = 0;
            short skillRow = (short) 0;
            skillRow = GameData.skillIndexOf(this.skillId);
            int attribute = units[targetIndex].getAttribute();

            for (int entry = 0; entry < Game.entries.length; ++entry) {
                Game.entries[entry].receivedDamage = 0;
                Game.entries[entry].missed = 0;
                if (Util.random(100) < 5) {
                    Game.entries[entry].missed = 1;
                    return;
                }

                int power = (short) ((GameData.skillTable[skillRow][2] + 1) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn]);
                switch (attribute) {
                case 0:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        power = (short) power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        power = (short) power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        power = (short) power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 1:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        power = (short) power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        power = (short) power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        power = (short) power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                    }
                    break;
                case 2:
                    switch (Game.entries[entry].getElement()) {
                    case 0:
                        power = (short) power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 1:
                        power = (short) power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                        break;
                    case 2:
                        power = (short) power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                    }
                }

                // Written even when the element matches no case, so such a member takes the
                // unscaled power rather than 0.
                Game.entries[entry].receivedDamage = power;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like rollEnemyDamage but returns nothing and raises a hit of 0 or less to 1.
     */
    private void applyEnemyFlatDamage() {
        try {
            short damage = (short) this.calculateEnemyDamage();
            Game.entries[this.activeSlot].receivedDamage = 0;
            Game.entries[this.activeSlot].missed = 0;
            if (Util.random(100) < 5) {
                Game.entries[this.activeSlot].missed = 1;
            } else {
                if (damage <= 0) {
                    damage = (short) 1;
                }

                Game.entries[this.activeSlot].receivedDamage = (int) damage;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-target hero attack on units[actorIndex]. It takes attack minus defense from
     * calculateHeroDamage, rolls for a miss, then scales by rewardTier as computeAllyDamage does.
     */
    private void applyHeroDamage() {
        try {
            // The short cast truncates the int result, so a net above 32767 wraps.
            short damage = (short) this.calculateHeroDamage();
            units[this.actorIndex].damage = (short) 0;
            units[this.actorIndex].missed = (byte) 0;
            if (Util.random(100) < 5) {
                units[this.actorIndex].missed = (byte) 1;
                return;
            }

            switch (this.rewardTier) {
            case 0:
                units[this.actorIndex].damage = (short) ((damage << 1) / 10);
                break;
            case 1:
                units[this.actorIndex].damage = (short) (damage / 10);
                break;
            case 2:
                units[this.actorIndex].damage = (short) (damage / 10 + 2);
                break;
            case 3:
                units[this.actorIndex].damage = (short) (damage / 10 + 3);
                break;
            case 4:
                units[this.actorIndex].damage = (short) (damage / 10 + 4);
                break;
            case 5:
                // In tier 5 this method reads confirmFlag, while computeAllyDamage reads
                // Constants.boostActive. Net 70 gives 28 when the flag is set and 14 otherwise.
                if (this.confirmFlag) {
                    units[this.actorIndex].damage = (short) ((damage << 2) / 10);
                } else {
                    units[this.actorIndex].damage = (short) ((damage << 1) / 10);
                }
            }

            if (units[this.actorIndex].damage <= 0) {
                units[this.actorIndex].damage = (short) 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Area hero attack over all units. Unlike computeAllyDamage, it keeps looping after a miss and
     * scales net damage by skill code instead of rewardTier.
     */
    private void computeAllyGroupDamage() {
        int skillIndex = 0;
        short slotSkill = Game.entries[playerIndex].skills[actionType][0];
        // Column 0 of the skill row is the skill code that selects the scaling below.
        short skillCode = GameData.skillTable[slotSkill][0];
        int level = Math.abs((int) GameData.skillTable[slotSkill][1]);
        skillIndex = this.findSkillIndex(level);
        int element = Game.entries[playerIndex].getElement();
        int powerBonus = Game.entries[playerIndex].getPower() / 3;

        try {
            for (short slot = 0; slot < units.length; ++slot) {
                int defense = units[slot].getDefense();
                units[slot].damage = (short) 0;
                units[slot].missed = (byte) 0;
                if (!BattleUnit.rollHit()) {
                    units[slot].missed = (byte) 1;
                } else {
                    int attack = (short) (GameData.skillTable[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(actionType) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn] + powerBonus);
                    switch (element) {
                    case 0:
                        switch (units[slot].getAttribute()) {
                        case 0:
                            attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                        }
                        break;
                    case 1:
                        switch (units[slot].getAttribute()) {
                        case 0:
                            attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                        }
                        break;
                    case 2:
                        switch (units[slot].getAttribute()) {
                        case 0:
                            attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 1:
                            attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                            break;
                        case 2:
                            attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                        }
                    }

                    int net = attack - defense;
                    // Codes 3010 and 3011 follow Effect.getPhase(), and codes 3110 and 3111 follow
                    // areaStep. The first step (phase 0, or areaStep up to 3) gives 80% and the
                    // second gives 120%, so net 50 gives 40 and then 60. Any other code, or a
                    // phase other than 0 or 1, leaves damage 0.
                    switch (skillCode) {
                    case 3010:
                    case 3011:
                        switch (Effect.getPhase()) {
                        case 0:
                            units[slot].damage = (short) ((net << 3) / 10);
                            break;
                        case 1:
                            units[slot].damage = (short) (net * 12 / 10);
                        }

                        // Only negative results become 1, so a net of exactly 0 stays 0.
                        if ((int) units[slot].damage < 0) {
                            units[slot].damage = (short) 1;
                        }
                        break;
                    case 3110:
                    case 3111:
                        if (this.areaStep <= 3) {
                            units[slot].damage = (short) ((net << 3) / 10);
                        } else {
                            units[slot].damage = (short) (net * 12 / 10);
                        }

                        if ((int) units[slot].damage < 0) {
                            units[slot].damage = (short) 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns attack minus the defense of units[actorIndex] for the current skill of
     * Game.entries[playerIndex], using the same raw attack and element matrix as
     * computeAllyDamage. The result may be negative; the callers clamp it. Returns 0 on any caught
     * exception.
     */
    private int calculateHeroDamage() {
        try {
            int element = Game.entries[playerIndex].getElement();
            short slotSkill = Game.entries[playerIndex].skills[actionType][0];
            int level = Math.abs((int) GameData.skillTable[slotSkill][1]);
            int skillIndex = this.findSkillIndex(level);
            int powerBonus = Game.entries[playerIndex].getPower() / 3;
            int defense = units[actorIndex].getDefense();
            int index = 0;
            int attack = (short) (GameData.skillTable[slotSkill][2] * (Game.entries[playerIndex].getSkillLevel(actionType) + 3) * GameData.levelTable[skillIndex][GameData.multiplierColumn] + GameData.levelTable[skillIndex][GameData.baseColumn] + powerBonus);
            switch (element) {
            case 0:
                switch (units[actorIndex].getAttribute()) {
                case 0:
                    attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 1:
                    attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 2:
                    attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                }
                break;
            case 1:
                switch (units[actorIndex].getAttribute()) {
                case 0:
                    attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 1:
                    attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 2:
                    attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                }
                break;
            case 2:
                switch (units[actorIndex].getAttribute()) {
                case 0:
                    attack = (short) attack * (150 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 1:
                    attack = (short) attack * (50 + Game.entries[playerIndex].getElementBonus()) / 100;
                    break;
                case 2:
                    attack = (short) attack * (100 + Game.entries[playerIndex].getElementBonus()) / 100;
                }
            }

            return attack - defense;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the scaled power of enemy skill skillId from units[targetIndex] against the element
     * of Game.entries[activeSlot], with no defense and no hit roll. rollEnemyDamage and
     * applyEnemyFlatDamage build on this value.
     */
    private int calculateEnemyDamage() {
        try {
            int power = 0;
            short skillRow = (short) 0;
            skillRow = GameData.skillIndexOf(this.skillId);
            int attribute = units[targetIndex].getAttribute();
            // The short cast covers the whole base expression. Unlike in the group methods, the
            // scaled product below is not cast again.
            power = (short) ((GameData.skillTable[skillRow][2] + 1) * GameData.levelTable[0][GameData.multiplierColumn] + GameData.levelTable[0][GameData.baseColumn]);
            switch (attribute) {
            case 0:
                switch (Game.entries[this.activeSlot].getElement()) {
                case 0:
                    power = power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                    break;
                case 1:
                    power = power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                    break;
                case 2:
                    power = power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                }
                break;
            case 1:
                switch (Game.entries[this.activeSlot].getElement()) {
                case 0:
                    power = power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                    break;
                case 1:
                    power = power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                    break;
                case 2:
                    power = power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                }
                break;
            case 2:
                switch (Game.entries[this.activeSlot].getElement()) {
                case 0:
                    power = power * (150 + units[targetIndex].getAttributeBonus()) / 100;
                    break;
                case 1:
                    power = power * (50 + units[targetIndex].getAttributeBonus()) / 100;
                    break;
                case 2:
                    power = power * (100 + units[targetIndex].getAttributeBonus()) / 100;
                }
            }

            return power;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Single-target hero attack whose share of net damage follows areaStep instead of rewardTier.
     */
    private void applyHeroSpecialDamage() {
        try {
            short damage = (short) this.calculateHeroDamage();
            // The miss roll is taken before the fields are reset; a roll under 5 misses and leaves
            // damage 0.
            int roll = Util.random(100);
            units[this.actorIndex].damage = (short) 0;
            units[this.actorIndex].missed = (byte) 0;
            if (roll < 5) {
                units[this.actorIndex].missed = (byte) 1;
                return;
            }

            // areaStep 0, 3 and 4 give 30%, and 1 and 2 give 20%, so net 70 gives 21 or 14. Any
            // other step leaves 0, which the clamp raises to 1.
            switch (this.areaStep) {
            case 0:
                units[this.actorIndex].damage = (short) (damage * 3 / 10);
                break;
            case 1:
            case 2:
                units[this.actorIndex].damage = (short) ((damage << 1) / 10);
                break;
            case 3:
            case 4:
                units[this.actorIndex].damage = (short) (damage * 3 / 10);
            }

            if (units[this.actorIndex].damage <= 0) {
                units[this.actorIndex].damage = (short) 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
