// Part 6 of 12 of the BattleScreen class: ordering of the combat queue and the
// turn-processing logic that picks the next combatant and chooses the action to perform.
// Used here, declared in other parts:
//   public static void setState(byte state)

public final class BattleScreen {
    public static BattleUnit[] units;
    /**
     * Turn queue read by processTurn; the first entry whose status is not 13 acts next.
     */
    public static Constants[] currentTargets = null;
    private static short playerIndex = -1;
    private static short targetIndex = -1;
    private int counter = 0;
    /**
     * Slot found by moveMinToFront and read by moveFrontToMin, so the second call undoes the first
     * only while this value stays unchanged in between.
     */
    public static int activeSlot2 = 0;
    /**
     * Delay before a turn is processed; processTurn takes 2 off per call, so starting from 12 it
     * returns early six times.
     */
    private static int cooldown = 12;
    private int currentIndex = 0;
    private short skillId = 0;
    private boolean active = true;
    private static int angleStep;
    private static int angleA = 90;
    private static int angleB = 360;

    /**
     * Moves the head to the last index whose entry ranks before the head (lower priority, or equal
     * priority and lower id), shifting the entries in between one place toward the front. Example:
     * priorities [5,3,7,2] give activeSlot2 = 3 and become [3,7,2,5]. If nothing ranks before the
     * head, the list is left as is. An empty list throws on list[0].
     */
    private static void moveMinToFront(Constants[] list) {
        Object placeholder = null;
        Constants head = list[0];
        short firstPriority = list[0].priority;
        activeSlot2 = 0;
        for (short k = 0; k < list.length; k++) {
            if (firstPriority > list[k].priority) {
                activeSlot2 = k;
            }
            if (firstPriority == list[k].priority && list[0].id > list[k].id) {
                activeSlot2 = k;
            }
        }
        // Shift the entries before the found slot one place forward and put the old head there
        for (short k = 0; k < activeSlot2; k++) {
            list[k] = list[k + 1];
            if (k == activeSlot2 - 1) {
                list[activeSlot2] = head;
                return;
            }
        }
    }

    /**
     * Reverses moveMinToFront for the same activeSlot2: [3,7,2,5] with activeSlot2 = 3 becomes
     * [5,3,7,2] again. With activeSlot2 at 0 the loop does not run and nothing moves.
     */
    private static void moveFrontToMin(Constants[] list) {
        Object placeholder = null;
        Constants head = list[activeSlot2];
        // Move the entry at activeSlot2 back to the front of the list
        for (int pos = activeSlot2; pos > 0; pos--) {
            list[pos] = list[pos - 1];
            if (pos == 1) {
                list[0] = head;
                return;
            }
        }
    }

    /**
     * Exchange sort in place into ascending priority, with ties ordered by ascending id; e.g.
     * (priority,id) pairs (2,4),(1,9),(2,1) become (1,9),(2,1),(2,4). After a swap the two
     * priorities differ, so the tie check that follows cannot swap them back.
     */
    public static void sortByPriority(Constants[] list) {
        Object placeholder = null;
        for (int i = 0; i < list.length; i++) {
            for (int i1 = i + 1; i1 < list.length; i1++) {
                if (list[i1].priority < list[i].priority) {
                    Constants tmp = list[i1];
                    list[i1] = list[i];
                    list[i] = tmp;
                }
                if (list[i1].priority == list[i].priority && list[i1].id < list[i].id) {
                    Constants tmp = list[i1];
                    list[i1] = list[i];
                    list[i] = tmp;
                }
            }
        }
    }

    private void processTurn() {
        if (cooldown > 0) {
            cooldown -= 2;
            return;
        }
        // If every entry has status 13, currentIndex keeps its value from the previous call.
        for (short k = 0; k < currentTargets.length; k++) {
            if (currentTargets[k].getStatus() != 13) {
                currentIndex = k;
                break;
            }
        }
        // Slots below 3 belong to the player's party, the rest to the enemies
        if (currentTargets[currentIndex].slot < 3) {
            // The last matching id wins; with no match playerIndex keeps its earlier value, and
            // the initial -1 would throw on the lookup below.
            for (short k = 0; k < Game.entries.length; k++) {
                if (currentTargets[currentIndex].id == Game.entries[k].id) {
                    playerIndex = k;
                }
            }
            // Confused or berserk members skip every other check below, including charge, defend,
            // sleep and stun.
            if (Game.entries[playerIndex].effects[Constants.STATUS_CONFUSE] == 1 || Game.entries[playerIndex].effects[Constants.STATUS_BERSERK] == 1) {
                currentTargets[currentIndex].beginTurn();
                setState((byte) 66);
                return;
            }
        }
        currentTargets[currentIndex].beginTurn();
        if (currentTargets[currentIndex].slot < 3) {
            for (short k = 0; k < Game.entries.length; k++) {
                if (currentTargets[currentIndex].id == Game.entries[k].id) {
                    playerIndex = k;
                }
            }
            // Checks run in order, so a charge without seal outranks defend, and defend outranks
            // sleep and stun, which both lead to state 21.
            if (Game.entries[playerIndex].effects[Constants.STATUS_SEAL] == 0 && Game.entries[playerIndex].effects[Constants.STATUS_CHARGE] > 0) {
                setState((byte) 15);
                return;
            }
            if (Game.entries[playerIndex].effects[Constants.STATUS_DEFEND] > 0) {
                setState((byte) 29);
                return;
            }
            if (Game.entries[playerIndex].effects[Constants.STATUS_SLEEP] > 0) {
                setState((byte) 21);
                return;
            }
            if (Game.entries[playerIndex].effects[Constants.STATUS_STUN] > 0) {
                setState((byte) 21);
                return;
            }
            Game.entries[playerIndex].setTurnActive(true);
            // The angle values are reset only when a party member gets a normal turn.
            angleA = 90;
            angleB = 360;
            angleStep = 0;
            setState((byte) 2);
            return;
        } else {
            for (short k = 0; k < units.length; k++) {
                if (currentTargets[currentIndex].id == units[k].id) {
                    targetIndex = k;
                }
            }
            // Enemies follow the same order as party members, minus the defend check.
            if (units[targetIndex].effects[Constants.STATUS_SEAL] == 0 && units[targetIndex].effects[Constants.STATUS_CHARGE] > 0) {
                setState((byte) 16);
                return;
            }
            if (units[targetIndex].effects[Constants.STATUS_SLEEP] > 0) {
                setState((byte) 27);
                return;
            }
            if (units[targetIndex].effects[Constants.STATUS_STUN] > 0) {
                setState((byte) 27);
                return;
            }
            units[targetIndex].setTurnActive(true);
            setState((byte) 3);
        }
    }

}
