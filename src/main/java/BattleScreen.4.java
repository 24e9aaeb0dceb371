/**
 * Runs the after-battle tally for up to three party entries in Game.entries: it counts each living
 * entry's gained value up to a target and passes that target to setExp. When the count reaches the
 * entry's threshold, it steps the entry through level-up phases. update2 is driven once per pass
 * and advances the shared static phase from 0 to 4. It clears active2 and sets Game.inputLock to
 * 10 when no entry is still levelling. advanceStage and markDone read confirm or key 17 presses;
 * advanceStage is what sets active2 and lets update2 start.
 */
public final class BattleScreen {
   /**
    * update2 does nothing unless this equals 58.
    */
   private static byte screenState;
   /**
    * When null or holding one or more rows, advanceStage changes how many presses it takes to
    * start the tally.
    */
   public short[][] dropList;
   /**
    * Static level-up step shared with every instance: 0 is counting and applying the level, 1
    * attack, 2 defense, 3 both together, 4 the next threshold check.
    */
   public static int phase = 0;
   private byte effectType = -1;
   private int counter = 0;
   /**
    * Grows by one for each levelling entry on every phase-0 pass, and is compared against
    * hitCounter in phase 4.
    */
   byte activeCount = 0;
   /**
    * Grows by 2 for each entry that finishes its level-up on a phase-4 pass; it is reset together
    * with activeCount.
    */
   byte hitCounter = 0;
   private boolean active = true;
   /**
    * Counting in phase 0 only moves while this is exactly 0.
    */
   int countDelay = -300;
   /**
    * Targets per entry row: [0] is the gained value passed to setExp, [1] the level-up threshold,
    * [3] attack and [4] defense. With three rows, the screen holds at most three entries.
    */
   private int[][] hitCounts = new int[3][5];
   /**
    * Displayed counters per entry row, moving towards hitCounts: [0] counted value, [1] threshold
    * copy, [2] level, [3] attack, [4] defense.
    */
   private int[][] levelValues = new int[3][6];
   /**
    * Set by advanceStage to start the tally, and cleared by update2 when it ends.
    */
   private static boolean active2 = false;
   private boolean awaitingInput = false;
   /**
    * Press counter used by advanceStage while dropList is shown; nothing shown here resets it.
    */
   public static byte moveCount = 0;

   public final void update2() {
      try {
         switch(screenState) {
         // All tally work is nested here, and any exception raised in a pass is printed by the
         // catch below rather than stopping the caller.
         case 58:
            if(active2) {
               switch(phase) {
               case 0:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     // A defeated entry is marked finished at once, so it never holds up the
                     // all-done checks below.
                     if(Game.entries[i].hp <= 0) {
                        Game.entries[i].resultState = 0;
                     }
                  }

                  // Count each living entry's value up towards its target.
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(this.countDelay == 0 && active2 && Game.entries[i].hp > 0) {
                        // Targets under 10 are added in one step; larger ones move a tenth per
                        // pass. For a target of 45 the step is 4, so the count reads 44 after 11
                        // passes and 48 on the 12th, which is then clamped to 45.
                        if(this.hitCounts[i][0] < 10) {
                           this.levelValues[i][0] += this.hitCounts[i][0];
                        } else {
                           this.levelValues[i][0] += this.hitCounts[i][0] / 10;
                        }

                        if(this.levelValues[i][0] >= this.hitCounts[i][0]) {
                           this.levelValues[i][0] = this.hitCounts[i][0];
                           Game.entries[i].setExp(this.hitCounts[i][0]);
                        }

                        // Reaching the threshold sets levelUp even in a pass where the count has
                        // not yet hit its own target.
                        if(this.levelValues[i][0] >= this.hitCounts[i][1]) {
                           Game.entries[i].levelUp = true;
                        }
                     }
                  }

                  // Marks each living entry whose count has reached its target as finished;
                  // lengths other than 1 to 3 fall through with no change.
                  switch(Game.entries.length) {
                  case 1:
                     if(Game.entries[0].hp > 0 && this.levelValues[0][0] >= this.hitCounts[0][0]) {
                        this.levelValues[0][0] = this.hitCounts[0][0];
                        Game.entries[0].resultState = 0;
                     }
                     break;
                  case 2:
                     if(Game.entries[0].hp > 0 && this.levelValues[0][0] >= this.hitCounts[0][0]) {
                        this.levelValues[0][0] = this.hitCounts[0][0];
                        Game.entries[0].resultState = 0;
                     }

                     if(Game.entries[1].hp > 0 && this.levelValues[1][0] >= this.hitCounts[1][0]) {
                        this.levelValues[1][0] = this.hitCounts[1][0];
                        Game.entries[1].resultState = 0;
                     }
                     break;
                  case 3:
                     if(Game.entries[0].hp > 0 && this.levelValues[0][0] >= this.hitCounts[0][0]) {
                        this.levelValues[0][0] = this.hitCounts[0][0];
                        Game.entries[0].resultState = 0;
                     }

                     if(Game.entries[1].hp > 0 && this.levelValues[1][0] >= this.hitCounts[1][0]) {
                        this.levelValues[1][0] = this.hitCounts[1][0];
                        Game.entries[1].resultState = 0;
                     }

                     if(Game.entries[2].hp > 0 && this.levelValues[2][0] >= this.hitCounts[2][0]) {
                        this.levelValues[2][0] = this.hitCounts[2][0];
                        Game.entries[2].resultState = 0;
                     }
                  }

                  // Ends the tally when every entry is finished and none is levelling: resultState
                  // goes to -1, the final value is applied, and input is handed back with lock 10.
                  if(Game.entries.length == 3 && Game.entries[0].resultState == 0 && Game.entries[1].resultState == 0 && Game.entries[2].resultState == 0 && !Game.entries[0].levelUp && !Game.entries[1].levelUp && !Game.entries[2].levelUp) {
                     Game.entries[0].resultState = -1;
                     Game.entries[1].resultState = -1;
                     Game.entries[2].resultState = -1;
                     if(Game.entries[0].hp > 0) {
                        Game.entries[0].setExp(this.hitCounts[0][0]);
                     }

                     if(Game.entries[1].hp > 0) {
                        Game.entries[1].setExp(this.hitCounts[1][0]);
                     }

                     if(Game.entries[2].hp > 0) {
                        Game.entries[2].setExp(this.hitCounts[2][0]);
                     }

                     this.effectType = -1;
                     phase = 0;
                     active2 = false;
                     Game.inputLock = 10;
                  }

                  if(Game.entries.length == 2 && Game.entries[0].resultState == 0 && Game.entries[1].resultState == 0 && !Game.entries[0].levelUp && !Game.entries[1].levelUp) {
                     Game.entries[0].resultState = -1;
                     Game.entries[1].resultState = -1;
                     if(Game.entries[0].hp > 0) {
                        Game.entries[0].setExp(this.hitCounts[0][0]);
                     }

                     if(Game.entries[1].hp > 0) {
                        Game.entries[1].setExp(this.hitCounts[1][0]);
                     }

                     this.effectType = -1;
                     phase = 0;
                     active2 = false;
                     Game.inputLock = 10;
                  }

                  if(Game.entries.length == 1 && Game.entries[0].resultState == 0 && !Game.entries[0].levelUp) {
                     Game.entries[0].resultState = -1;
                     if(Game.entries[0].hp > 0) {
                        Game.entries[0].setExp(this.hitCounts[0][0]);
                     }

                     this.effectType = -1;
                     phase = 0;
                     active2 = false;
                     Game.inputLock = 10;
                  }

                  // This runs on every phase-0 pass. Each levelling entry adds to activeCount each
                  // time, and gains one level per pass only while levelApplied is false.
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        ++this.activeCount;
                        if(!Game.entries[i].levelApplied) {
                           Game.entries[i].setLevel((short)(Game.entries[i].getLevel() + 1));
                           Game.entries[i].setExp(this.hitCounts[i][0]);
                        }

                        this.levelValues[i][2] = Game.entries[i].getLevel();
                        // Restarts the level-up animations from their first frames. Later phases
                        // wait on effectAnim.finished, so this reset is what holds them back.
                        Game.entries[i].effectAnim.setAnimation((byte)5);
                        Game.entries[i].effectAnim.setFrame((short)0);
                        Game.entries[i].frameAnim.setAnimation((byte)18);
                        Game.entries[i].frameAnim.setFrame((short)0);
                        Game.entries[i].labelAnim.setAnimation((byte)19);
                        Game.entries[i].labelAnim.setFrame((short)1);
                        Game.entries[i].statStep = 0;
                     }
                  }

                  // Moves to phase 1 only once no entry has resultState -1; dead entries count
                  // here because they hold 0.
                  switch(Game.entries.length) {
                  case 1:
                     if(Game.entries[0].resultState != -1) {
                        if(Game.entries[0].hp > 0) {
                           Game.entries[0].setExp(this.hitCounts[0][0]);
                        }

                        phase = 1;
                     }
                     break;
                  case 2:
                     if(Game.entries[0].resultState != -1 && Game.entries[1].resultState != -1) {
                        if(Game.entries[0].hp > 0) {
                           Game.entries[0].setExp(this.hitCounts[0][0]);
                        }

                        if(Game.entries[1].hp > 0) {
                           Game.entries[1].setExp(this.hitCounts[1][0]);
                        }

                        phase = 1;
                     }
                     break;
                  case 3:
                     if(Game.entries[0].resultState != -1 && Game.entries[1].resultState != -1 && Game.entries[2].resultState != -1) {
                        if(Game.entries[0].hp > 0) {
                           Game.entries[0].setExp(this.hitCounts[0][0]);
                        }

                        if(Game.entries[1].hp > 0) {
                           Game.entries[1].setExp(this.hitCounts[1][0]);
                        }

                        if(Game.entries[2].hp > 0) {
                           Game.entries[2].setExp(this.hitCounts[2][0]);
                        }

                        phase = 1;
                     }
                  }
                  break;
               case 1:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        // The target is read again on every pass, so the displayed attack follows
                        // the entry's current attack after the level change.
                        this.hitCounts[i][3] = Game.entries[i].getAttack();
                        if(this.levelValues[i][3] >= this.hitCounts[i][3]) {
                           this.levelValues[i][3] = this.hitCounts[i][3];
                        }

                        // The counter steps only when the effect animation is finished, and any
                        // single levelling entry can move the shared phase on.
                        if(Game.entries[i].effectAnim.finished) {
                           ++this.levelValues[i][3];
                           Game.entries[i].statStep = 1;
                           phase = 2;
                        }
                     }
                  }
                  break;
               case 2:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        // Same as phase 1, but for defense, moving to phase 3.
                        this.hitCounts[i][4] = Game.entries[i].getDefense();
                        if(this.levelValues[i][4] >= this.hitCounts[i][4]) {
                           this.levelValues[i][4] = this.hitCounts[i][4];
                        }

                        if(Game.entries[i].effectAnim.finished) {
                           ++this.levelValues[i][4];
                           Game.entries[i].statStep = 2;
                           phase = 3;
                        }
                     }
                  }
                  break;
               case 3:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp) {
                        // Both stats tick up once per pass and are clamped to their targets, so a
                        // value already at its target stays there.
                        ++this.levelValues[i][3];
                        ++this.levelValues[i][4];
                        if(this.levelValues[i][3] >= this.hitCounts[i][3]) {
                           this.levelValues[i][3] = this.hitCounts[i][3];
                        }

                        if(this.levelValues[i][4] >= this.hitCounts[i][4]) {
                           this.levelValues[i][4] = this.hitCounts[i][4];
                        }

                        if(Game.entries[i].effectAnim.finished) {
                           // The threshold for the next level is fetched once the animation
                           // finishes; phase 4 compares the counted value against it.
                           this.hitCounts[i][1] = Game.entries[i].getNextExp();
                           this.levelValues[i][1] = this.hitCounts[i][1];
                           Game.entries[i].statStep = 3;
                           phase = 4;
                        }
                     }
                  }
                  break;
               case 4:
                  for(int i = 0; i < Game.entries.length; ++i) {
                     if(Game.entries[i].hp > 0 && Game.entries[i].resultState != -1 && Game.entries[i].levelUp && Game.entries[i].effectAnim.finished) {
                        Game.entries[i].statStep = -1;
                        // Below the new threshold, the entry is settled and hitCounter gains 2. At
                        // or above it, phase goes back to 0, where levelUp is still true and
                        // levelApplied is false, so another level is added.
                        if(this.levelValues[i][0] < this.hitCounts[i][1]) {
                           Game.entries[i].levelApplied = true;
                           this.hitCounter += 2;
                        }

                        if(this.levelValues[i][0] >= this.hitCounts[i][1]) {
                           phase = 0;
                        }
                     }
                  }

                  for(int i = 0; i < Game.entries.length; ++i) {
                     // The first matching entry resets both counters to 0. Because 0 >= 0 then
                     // holds, every later settled entry in this loop is also cleared in the same
                     // pass.
                     if(Game.entries[i].levelApplied && Game.entries[i].hp > 0 && this.hitCounter >= this.activeCount) {
                        Game.entries[i].resultState = -1;
                        Game.entries[i].levelUp = false;
                        Game.entries[i].levelApplied = false;
                        this.hitCounter = 0;
                        this.activeCount = 0;
                        phase = 0;
                        active2 = false;
                        Game.inputLock = 10;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void advanceStage() {
      // || short-circuits, so consumeKeyAction(17) is called only when consumeConfirm returns
      // false. Nothing happens unless awaitingInput is set.
      if(this.awaitingInput && (Game.consumeConfirm() || Game.consumeKeyAction(17))) {
         resetPopup();
         // Only inputLock 8 can start the tally, and it moves the lock to 9.
         if(Game.inputLock == 8) {
            if(this.dropList == null) {
               active2 = true;
               Game.inputLock = 9;
               return;
            }

            // With one drop row, the second press starts the tally (moveCount goes 1, then 2 > 1).
            // With more rows it takes the third press. An empty array matches neither branch and
            // never starts it.
            if(this.dropList.length == 1) {
               if(++moveCount > this.dropList.length) {
                  active2 = true;
                  Game.inputLock = 9;
                  return;
               }
            } else if(this.dropList.length > 1 && ++moveCount > 2) {
               active2 = true;
               Game.inputLock = 9;
            }
         }
      }

   }

   private static void markDone() {
      // Any confirm or key-17 press sets the lock to 99, whatever its current value.
      if(Game.consumeConfirm() || Game.consumeKeyAction(17)) {
         Game.inputLock = 99;
      }
   }
}
