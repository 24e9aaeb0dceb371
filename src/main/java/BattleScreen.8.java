/*
 * Runs the turn logic and timing overlay of a battle between the party in Game.entries and the
 * enemies in the static units array. The turn methods pick an acting side and a target, write the
 * result into incomingDamage, damageTaken or missFlag fields, and move the battle on by passing a
 * state code to setState; none of the code here subtracts hp itself. Shared state sits mostly in
 * static fields (units, playerIndex, targetIndex, commandType, phase, playerStats, unitStats) and
 * in the instance indices activeSlot and actorIndex. pickActiveUnit or target selection must set
 * actorIndex before the damage and status methods read it. calculateAttackDamage must run before
 * applyStatusEffect, because the second one reads the missFlag set by the first. Every method
 * catches and prints its own exceptions, so a bad index only ends that one call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen   
{

    private static Image backgroundImage = null;
    public static Image cursorImage2  = null;
    public static Image coinImage2 = null;          
    public static Image cursorImage = null;
    /**
     * Enemy side of the battle, shared by all static helpers; it must be assigned before any
     * selection or damage method runs, since they loop over its length.
     */
    public static BattleUnit[]  units ;   
    /**
     * Chooses which timing overlay drawStatusEffects shows: 6 for the attack ring, 7 for the guard
     * ring, 10 or 51 for the skill ring.
     */
    private static byte commandType = 0;
    private static Buffer[] bufferArrayG = new Buffer[4];                                            
    /**
     * Status constant of the last effect applied by applyStatusEffect, or -1 when none has been
     * recorded.
     */
    public static int pendingAction = -1;  
    public static Image barHpImage      = null;
    private String itemHelpText = "\u0110\u1ea1o c\u1ee5 c\u00f3 th\u1ec3 kh\u00f4i ph\u1ee5c l\u01b0\u1ee3ng \"Tinh\" \"Th\u1ea7n\", ho\u1eb7c t\u1ea1m th\u1eddi gia t\u0103ng thu\u1ed9c t\u00ednh.";
    private String[] itemHelpLines = null;
    private String[] skillHelpLines = null;
    /**
     * Party slot hit when a confused player turn strikes an ally, or the slot an enemy's chosen
     * target resolves to.
     */
    private short activeSlot = -1;  
    /**
     * Enemy index that the player's attack or skill methods damage; set by pickActiveUnit.
     */
    private short actorIndex = -1;
    /**
     * Party index of the member whose action is being resolved; used as an index into Game.entries
     * throughout.
     */
    private static short playerIndex = -1;

    /**
     * Index of the enemy taking its turn in performAttack.
     */
    private static short targetIndex = -1;   
    /**
     * Result of performAttack's roll: 0 means a plain attack, and 1 or 2 mean the skill in
     * unitStats column 19 or 20.
     */
    private int attackChoice = 0;
    /**
     * Gate for the attack and guard rings: they need at least 2 or at least 5 respectively.
     */
    private static int attackCounter  =  -1;
    private int targetX = 0; 
    private int gridIndex = -1;   
    private int countdown2 = -1;     
    public static int phase = 0;
                                    
    private int mode = 0;
    private int offsetX = 0;

    private int currentIndex = 0;
    private static int roundCount = 0;
    private int listOffset = 0;
    /**
     * Counter used by playPlayerTurn. It must be -1 on entry, so that after counting it equals the
     * number of living members minus one, and every exit path resets it to -1.
     */
    private byte autoBattle  = -1;   
    private short   skillId   = 0;
    /**
     * Selects the ring size drawn by drawStatusEffects: 1, 2 and 3 give rings of 15, 22 and 26
     * pixels, 4 and 5 give 34, and 0 gives the cursor alone.
     */
    private int countdown = 6;
    private boolean confirmFlag = false;
    private boolean active = true;    
    private short   damageTotal = 0;
    private int idleTicks = 0;
    public static byte battleMode = 0;
    private static byte subMode = 0;
    /**
     * Per-character stat rows indexed by characterId; playPlayerTurn reads columns 13 to 15 as
     * three element values.
     */
    public static short[][] playerStats;
    /**
     * Per-enemy-type stat rows indexed by getTypeId(); the code reads resistance columns 9 to 11,
     * packed skill chances in 15, skill ids in 19 and 20, and a status-eligibility flag in 22.
     */
    public static short[][] unitStats;
    private GameData skillData = GameData.getInstance(); 
     
 
    /**
     * Draws the timing ring over the cursor at (startX, startY) for the attack, guard or skill
     * command. cursorImage2 is treated as three equal-width frames. When the matching Constants
     * flag shows the input was timed, the frame at x = width - width/3 is used; otherwise the
     * frame at x = width/3 is used. For a 90-pixel-wide image that is x=60 or x=30, each 30 pixels
     * wide. Each ring is drawn twice, one pixel apart, to give a 2-pixel stroke.
     */
    private void drawStatusEffects(Graphics g, int startX, int startY) 
    {  
        
      try
      {  
           // The attack ring appears only during phases 3 to 5 of command 6, and only once
           // attackCounter reaches 2.
           if (commandType ==6&& phase > 2 && phase < 6) 
           {            
                    if (attackCounter >= 2) 
                    {                  
                        switch (countdown) 
                        {
                            // At countdown 0 only the timed frame is drawn; an untimed press at
                            // this step shows nothing.
                            case 0:  
                                if(Constants.attackTimed)
                                    drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                           break;       
                             
                            case 1:  
                                g.setColor(0x00FF00);
                                if(!Constants.attackTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                // Ring offsets shrink together with the diameters, so every size
                                // keeps roughly the same centre: 7+15/2, 3+22/2 and 1+26/2 all
                                // come to about 14 pixels right of startX.
                                g.drawArc(startX + 7, startY + 4, 15, 15, 0, 360);
                                g.drawArc(startX + 7, startY + 4, 16, 16, 0, 360); 
                             break;
                            case 2:   
                                 g.setColor(0x00FF00);
                                  if(!Constants.attackTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                  else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                 g.drawArc(startX + 3, startY + 1, 22, 22, 0, 360);
                                 g.drawArc(startX + 3, startY + 1, 23, 23, 0, 360); 
                             break;
                            case 3: 
                                if(!Constants.attackTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                  else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                 g.setColor(0x00FF00);
                                 g.drawArc(startX + 1, startY - 1, 26, 26, 0, 360);
                                 g.drawArc(startX + 1, startY - 1, 27, 27, 0, 360); 
                             break;         
                        }        
                    }        
           }
           
           // The guard ring uses the same drawing sequence but runs in phases 1 and 2 of command
           // 7, with a higher threshold of attackCounter 5.
           if (commandType ==7&& phase > 0 && phase < 3) 
           {             
                if (attackCounter >= 5)
                 {                  
                            switch (countdown) 
                            {
                                case 0:  
                                      if(Constants.guardTimed)
                                           drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                break;       
                                 
                                case 1:  
                                    g.setColor(0x00FF00);
                                    if(!Constants.guardTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                    else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                    g.drawArc(startX + 7, startY + 4, 15, 15, 0, 360);
                                    g.drawArc(startX + 7, startY + 4, 16, 16, 0, 360); 
                                 break;
                                case 2:   
                                     g.setColor(0x00FF00);
                                      if(!Constants.guardTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                      else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                     g.drawArc(startX + 3, startY + 1, 22, 22, 0, 360);
                                     g.drawArc(startX + 3, startY + 1, 23, 23, 0, 360); 
                                 break;
                                case 3: 
                                    if(!Constants.guardTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                      else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                     g.setColor(0x00FF00);
                                     g.drawArc(startX + 1, startY - 1, 26, 26, 0, 360);
                                     g.drawArc(startX + 1, startY - 1, 27, 27, 0, 360); 
                                 break;         
                            }        
                    }
           }           
              if (commandType ==10||commandType ==51)
              {

                // The skill ring needs mode 1, the active flag, and countdown2 of at least 10.
                if (mode == 1 && active && countdown2 > 0 && countdown2 >= 10) 
                {
                               switch (countdown) 
                                {
                                   case 0:
                                      if(Constants.skillTimed)
                                         drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                      break;
                                   case 1: 
                                      if(!Constants.skillTimed) drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                      else  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                      
                                      g.setColor(0x00FF00);
                                      g.drawArc(startX + 7, startY + 4, 15, 15, 0, 360);
                                      g.drawArc(startX + 7, startY + 4, 16, 16, 0, 360);
                                      break;
                                   case 2:    
                                      if(!Constants.skillTimed)  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                      else            drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                  
                                      g.setColor(0x00FF00);
                                      g.drawArc(startX + 3, startY + 1, 22, 22, 0, 360);
                                      g.drawArc(startX + 3, startY + 1, 23, 23, 0, 360);
                                      break;
                                   case 3:   
                                       if(!Constants.skillTimed)  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                      else            drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth() - (cursorImage2.getWidth() / 3), 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());   
                                     
                                      g.setColor(0x00FF00);
                                      g.drawArc(startX + 1, startY - 1, 26, 26, 0, 360);
                                      g.drawArc(startX + 1, startY - 1, 27, 27, 0, 360);
                                      break;      
                                   // Countdown values 4 and 5 share the widest ring: 34 pixels at
                                   // offset (-2, -5), whose centre also lands near (startX+15,
                                   // startY+12). Here the untimed frame is drawn only while
                                   // confirmFlag is false, and no timed frame is drawn.
                                   case 4:
                                   case 5: 
                                      g.setColor(0x00FF00);
                                      if (!confirmFlag)  drawImageClipped(g,cursorImage2, startX, startY, cursorImage2.getWidth()/3*1, 0, cursorImage2.getWidth() / 3, cursorImage2.getHeight());  
                                      g.drawArc(startX - 2, (startY - 3) - 2, 34, 34, 0, 360);
                                      g.drawArc(startX - 2, (startY - 3) - 2, 35, 35, 0, 360);
                                      break;
                                }
                       }  
                }
      }
      catch(Exception e)
      {   e.printStackTrace();}         
         
    }
  
    /**
     * Clears the acting flag on every party member and every enemy, so that no combatant is left
     * marked as taking a turn.
     */
    private static void resetAllUnits(){         
        for(short i = 0;i< Game.entries.length;i++)
        {          
            Game.entries[i].setActing(false);  
        }          
        for(short i = 0;i<units.length;i++)
        {            
            units[i].setActing(false); 
        }          
     }

    /**
     * Clears the selected flag on both sides at once, unlike selectCombatant, which touches only
     * one side.
     */
    private static void deselectAll() {   
       for(short i = 0;i< Game.entries.length;i++)
       {          
          Game.entries[i].setSelected(false);  
       }          
       for(short i = 0;i<units.length;i++)
       {            
          units[i].setSelected(false); 
       } 
    } 
  
    
    /**
     * Highlights a single combatant. Side 0 means the party; any other value means the enemies.
     * Only the chosen side is cleared before the new selection, so the other side's highlight is
     * kept. An out-of-range index, such as -1, returns after the clearing step and leaves that
     * side with nothing selected.
     */
    private static void selectCombatant(int index, int side) 
    {  
         try {     
          if (side == 0) 
          {          
                for(short i = 0;i< Game.entries.length;i++)
                {          
                    Game.entries[i].setSelected(false);  
                }
             if(index < 0 || index >= Game.entries.length)
                 return;
              
             Game.entries[index].setSelected(true); 
           } 
          else 
          {          
                for(short i = 0;i<units.length;i++)
                {            
                    units[i].setSelected(false); 
                }
          
                if(index < 0 || index >= units.length)
                     return;
              
              units[index].setSelected(true);
           }
      }
        
      catch(Exception e)
      {e.printStackTrace();}
           
     
    } 
   
    /**
     * Resolves a turn for the party member at playerIndex. The roll r is taken before anything
     * else. When this member is the only one alive, it always attacks an enemy. Otherwise a roll
     * below 8 makes it hit a random living ally and sets state 22, and any other roll attacks an
     * enemy and sets state 36. Damage is only stored in incomingDamage or damageTaken here.
     */
    private void playPlayerTurn()
    {  
      
         int r = Util.random(10);
        
         // counts living party members, starting from -1
         for (int i = 0; i < Game.entries.length; i++) 
           if (Game.entries[i].hp > 0) 
                autoBattle++; 
         // A count of 0 means exactly one living member. Because the only path into the ally
         // branch has at least two living members, its search loop can always find a living slot
         // other than playerIndex, provided playerIndex itself is alive.
         if (autoBattle ==0)
         {
               pickActiveUnit();
               calculateAttackDamage();
               Game.entries[playerIndex].setActing(false); 
               autoBattle = -1;                   
               setState((byte)36);
               return;
         }
        int t, a,s;
       
       // mostly strikes another living party member instead of an enemy
       if (r <8)
       {     
           activeSlot  =(short)Util.random(Game.entries.length);    
    
                   // Starts from a random slot and steps downward, wrapping from 0 to the last
                   // slot, until it reaches a living member other than the attacker.
                   while (activeSlot == playerIndex|| Game.entries[activeSlot].hp <=0) 
                   {
                    if (--activeSlot < 0) activeSlot = (short)(Game.entries.length - 1); 
                   }           
          
                try {
                     Game.entries[activeSlot].incomingDamage = 0;
                     Game.entries[activeSlot].missFlag = 0;
                   
                     // The ally hit uses one third of the attacker's attack value against the
                     // target's armor. With attack 90 → t=30, armor 10, bonus 20, tim 0 and a
                     // random part of 0, the damage is 20*120/100 = 24.
                     t = (short)(Game.entries[playerIndex].getAttack() / 3);
                     a = (short)Game.entries[activeSlot].getArmor();
                         
                     s = (short)Game.entries[playerIndex].getDamageBonus();
                     // element advantage of the attacker over the target
                    int tim = 0;
                    // Only the first of the attacker's columns 13, 14 and 15 that exceeds 10
                    // counts. It is compared cyclically: 13 against the target's 15, 14 against
                    // 13, and 15 against 14. For example, 30 against 12 gives tim=18, which lowers
                    // the multiplier from s+100 to s+82.
                    if(playerStats[Game.entries[playerIndex].characterId][13] > 10)
                       tim = playerStats[Game.entries[playerIndex].characterId][13] - playerStats[Game.entries[activeSlot].characterId][15];
                    else if(playerStats[Game.entries[playerIndex].characterId][14] > 10)
                       tim = playerStats[Game.entries[playerIndex].characterId][14] - playerStats[Game.entries[activeSlot].characterId][13];
                    else if(playerStats[Game.entries[playerIndex].characterId][15] > 10)
                       tim = playerStats[Game.entries[playerIndex].characterId][15] - playerStats[Game.entries[activeSlot].characterId][14];
                    
                   // Here randomRange is added inside the percentage multiplier, whereas
                   // calculateAttackDamage adds it to the product. Any result of 0 or less becomes
                   // 1.
                   int  dame = (short)((t - a)*(s+100 -(short)tim + Util.randomRange(0,2))/100); 
                    
                    if(dame <= 0)dame = 1;                      
                         
                    // a reflecting attacker takes the damage itself
                    if (Game.entries[playerIndex].status[Constants.reflect] != 0) 
                            Game.entries[playerIndex].incomingDamage = (short)dame;
                    
                    else Game.entries[activeSlot].incomingDamage = (short)dame;                             
                     
                    
             }catch(Exception e){e.printStackTrace();}  
             
            
             // The acting flag and the counter are reset before setState on every exit, so the
             // next call starts its count from -1 again.
             Game.entries[playerIndex].setActing(false); 
             autoBattle = -1;            
             setState((byte)22);                 
            return;
       } 
       
       pickActiveUnit();
       calculateAttackDamage();
       Game.entries[playerIndex].setActing(false); 
       autoBattle = -1;  
          
       setState((byte)36);
   	}
 
   
    /**
     * Picks a random living enemy by stepping downward with wraparound from a random start, stores
     * it in actorIndex and returns it. At least one enemy must be alive, or the loop cannot end.
     */
    private short pickActiveUnit()
    {
         
          int a = Util.random( units.length);  
        
            
          while (!units[a].alive) 
          {
                if (--a < 0) a = units.length - 1 ;
                
          }            
                          
          return actorIndex = (short)a;
       } 
    /**
     * Decides what the enemy at targetIndex does on its turn, and picks its party target through
     * chooseTarget and resolveTarget. A plain attack sets state 7. A skill copies the skill id
     * into the skillId field and sets state 12.
     */
    private void performAttack()
    { 
        try{
            
           BattleUnit member = units[targetIndex]; 
            
           int r = Util.random(100); 
        
           // column 15 holds the skill chances as tens and units digits
           short buffAoe;
           
           // Traced example: a value of 37 gives a units digit of 7, so r below 70 picks a skill.
           // Within that, r below 30 gives choice 1 and r from 30 to 69 gives choice 2; 70 and
           // above is a plain attack. When the units digit is 0, only the tens digit matters, and
           // it yields choice 1 or a plain attack.
           buffAoe = unitStats[member.getTypeId()][15];
           if(buffAoe%10 != 0){
               if(r < buffAoe%10 * 10){
                   if(r < (buffAoe/10) * 10) attackChoice = 1;
                   else attackChoice = 2;
               } 
               else attackChoice = 0;
           } 
           else {
                if(r < (buffAoe/10) * 10) 
                    attackChoice = 1;
                else 
                    attackChoice = 0; 
           }
           switch (attackChoice) 
           {                                        
              case 0:// plain attack
                      
                   activeSlot = units[targetIndex].resolveTarget(units[targetIndex].chooseTarget());
                   units[targetIndex].setActing(false);                                                             
                   setState((byte)7); 
              break;
              case 1:
                  activeSlot = units[targetIndex].resolveTarget(units[targetIndex].chooseTarget());  
                  // A silenced enemy records the plain choice but makes no state change in this
                  // call, and its acting flag is left as it was.
                  if (units[targetIndex].status[Constants.silence] == 0) 
                    { 
                     skillId = unitStats[units[targetIndex].getTypeId()][19];               
                     setState((byte)12); 
                  }
                  else
                     attackChoice = 0;
              break;
              case 2:
                   activeSlot = units[targetIndex].resolveTarget(units[targetIndex].chooseTarget());  
                  if (units[targetIndex].status[Constants.silence] == 0) 
                    { 
                     skillId = unitStats[units[targetIndex].getTypeId()][20];               
                     setState((byte)12); 
                  }
                  else
                     attackChoice = 0;
              break;
           }           
        }
        catch(Exception e){e.printStackTrace();} 
      	
   	}
     
    /**
     * Computes area-skill damage for every living enemy, using the first skill in the player's
     * slot list for the current battleMode. The local skillId hides the field of the same name, so
     * the field is not changed. Dead enemies are skipped and keep whatever damageTaken they had
     * before.
     */
    private void applyAreaSkill()
    {         
       try
       {  int d, b;
          b = 0;
          short skillId =(Game.entries[playerIndex].skillSlots[battleMode][0]);
          int index = findSkillIndex(Math.abs(GameData.skills[skillId][1]));
         for (short i = 0; i < units.length; i++) 
              if(units[i].alive)
              {
                     units[i].damageTaken = 0;
                        
                 // Damage is (skill power + caster skillPower) * 200 * percent / 100 + flat -
                 // defense, with 1 as the minimum. For example, power 10, skillPower 5, percent
                 // 50, flat 20 and defense 30 give 1500 + 20 - 30 = 1490.
                 if((d = (short)((GameData.skills[skillId][2] + Game.entries[playerIndex].skillPower) * 200 * GameData.skillScaling[index][GameData.percentColumn] / 100 +GameData.skillScaling[index][GameData.flatColumn] -units[i].getDefense())) <=0) d = 1; 
                
                     units[i].damageTaken = (short)d; 
                } 
       }     
       catch(Exception e){e.printStackTrace();} 
    }   
     
     
    /**
     * Computes the player's normal attack on the enemy at actorIndex, so pickActiveUnit must run
     * first. The result goes into the enemy's damageTaken, or into the attacker's incomingDamage
     * when the enemy reflects. Later branches overwrite earlier ones, so the last matching branch
     * decides the stored value.
     */
    private void calculateAttackDamage()                                   
    {    
      try
      {
       int d; short a; short b;  short c;
       
        
       // Hit state and damage are cleared first so that a miss leaves damageTaken at 0 and
       // missFlag at 1.
       units[actorIndex].resetHitState();
        
       units[actorIndex].damageTaken = 0;
       units[actorIndex].missFlag = 0;
        
       int r = 0;     
       // a low roll misses unless the attack was timed
       if (((r = Util.random(100)) <=5) && !Constants.attackTimed)
       {            
           units[actorIndex].missFlag = 1;
           return;
       }
          
           a = (short)Game.entries[playerIndex].getAttack();  
           b = (short)units[actorIndex].getDefense(); 
           c = (short)Game.entries[playerIndex].getDamageBonus();  

           // resistance of the target against the attacker's attack type
           int tim = 0;
      	   // A negative column 9 means the enemy uses its own resistances array instead of the
      	   // type table. Attack types 0, 1 and 2 map to array entries 2, 0 and 1, or to table
      	   // columns 11, 9 and 10.
      	   if(unitStats[units[actorIndex].getTypeId()][9] < 0){
               if(Game.entries[playerIndex].getAttackType() == 0){
                   tim = units[actorIndex].resistances[2];
               } 
               else if(Game.entries[playerIndex].getAttackType() == 1) {
                   tim = units[actorIndex].resistances[0];
               } 
               else if(Game.entries[playerIndex].getAttackType() == 2) {
                   tim =  units[actorIndex].resistances[1];
               } 
           } 
           else {
                if(Game.entries[playerIndex].getAttackType() == 0){
                   tim = unitStats[units[actorIndex].getTypeId()][11];
                }
                else if(Game.entries[playerIndex].getAttackType() == 1) {
                    tim = unitStats[units[actorIndex].getTypeId()][9];
                } 
                else if(Game.entries[playerIndex].getAttackType() == 2) {
                    tim =  unitStats[units[actorIndex].getTypeId()][10];
                } 
           }
           
            // Base damage is ((attack - defense) * (bonus + 100 - resistance) + random) / 100,
            // with 1 as the minimum. For example, attack 50, defense 20, bonus 10 and resistance 0
            // give 3300 / 100 = 33.
            d = (short)(((a - b) * (c + 100 - (short)tim) + Util.randomRange(0,2)) / 100); 
           
           if(d <= 0) d = 1;                           
            // Sure-hit returns right away with the base damage plus a small random amount, which
            // bypasses the timed, critical and reduced branches.
            if(Game.entries[playerIndex].status[Constants.sureHit] > 0)
            {
                if ((units[actorIndex].status[Constants.reflect] != 0))
                    Game.entries[playerIndex].incomingDamage = d + Util.randomRange(0,2);
                else units[actorIndex].damageTaken = (short)(d + Util.randomRange(0,2));
                return;
            }  
            if (Constants.attackTimed)
            {
                if ((units[actorIndex].status[Constants.reflect] != 0))
                    Game.entries[playerIndex].incomingDamage = d;
                else units[actorIndex].damageTaken = (short)d;
             
            } 
            r = Game.entries[playerIndex].getCritRate();
             
            // A critical needs both a roll under the crit rate and a timed attack, and it
            // multiplies damage by 1.4: 33 becomes 46.
            if (Util.random(100) < r&& Constants.attackTimed)
            { 
                // Constants.criticalHit is only ever set to true here. If it is still true from an
                // earlier call, the untimed 70% reduction below is skipped.
                Constants.criticalHit = true;
                if ((units[actorIndex].status[Constants.reflect] != 0))
                    Game.entries[playerIndex].incomingDamage = (short)(d * 140 / 100);
                else units[actorIndex].damageTaken = (short)(d * 140 / 100);
            } 
               
            // an untimed, non-critical hit deals reduced damage
            if (!Constants.attackTimed && Constants.criticalHit == false)
               if ((units[actorIndex].status[Constants.reflect]) != 0)
                    Game.entries[playerIndex].incomingDamage = d * 70 / 100;
               else units[actorIndex].damageTaken = (short)(d * 70 / 100);
     }
    catch(Exception e){e.printStackTrace();} 
           
     
  }
     
     
  /**
   * Computes single-target skill damage on the enemy at actorIndex, using the first skill slot for
   * battleMode. Unlike applyAreaSkill, it always reads row 0 of skillScaling.
   */
  private void applySingleSkill()
  {
         try
         {  int d, b;
            b = 0;
            short skillId = (Game.entries[playerIndex].skillSlots[battleMode][0]);             
            int skill = units[actorIndex].getDefense();
            // An invincible target returns before the reset, so its previous damageTaken and
            // missFlag stay as they were.
            if (units[actorIndex].status[Constants.invincible] > 0)
                  return;
            
             units[actorIndex].damageTaken = 0;
             units[actorIndex].missFlag = 0;
             d = (short)((GameData.skills[skillId][2] + Game.entries[playerIndex].skillPower) * 200 * GameData.skillScaling[0][GameData.percentColumn] / 100 + GameData.skillScaling[0][GameData.flatColumn] - skill);
            
             if (d <= 0) d = 1;
             if (skillId == 12)
             { 
                 
                 units[actorIndex].damageTaken = (short)d;  
             }
             else if (skillId == 13)
             {
                  // the caster also takes half of the damage
                  Game.entries[playerIndex].incomingDamage = (short)(d >>1);
                  // Skill 13 also stores half of the damage, by right shift, on the caster: 33
                  // damage costs the caster 16.
                  units[actorIndex].damageTaken = (short)d;  
                    
             }
             else
                   units[actorIndex].damageTaken = (short)d;             
           }   
           catch(Exception e){e.printStackTrace();} 
     }
     
    /**
     * Applies the status effect of the player's equipment to the enemy at actorIndex after a hit.
     * It reads the item at equipment index characterId*6, so character 2 reads entry 12, and uses
     * that item's column 8 as the effect type.
     */
    private void applyStatusEffect()
    {        
       try
       {   
          if (units[actorIndex].missFlag == 1) return;// the attack missed
	       int slot = Game.entries[playerIndex].characterId *6 ;
             
               byte skillType =(byte) skillData.items[GameData.getInstance().equipment[slot]][8];
          // Immunity is checked after the item lookup, so a bad equipment index ends the call
          // before the immunity test is reached.
          if (units[actorIndex].status[Constants.immune] != 0) return;
              
       // the equipped item's effect type decides the status inflicted
       switch (skillType)
       { 
           // Paralysis and poison last 5 and are blocked only by invincibility, not by column 22.
           case -3:
	            if(units[actorIndex].status[Constants.invincible] == 0)
                  {
                     units[actorIndex].status[Constants.paralysis] = 5;
                     pendingAction = Constants.paralysis;   
                     // refreshStatus is called after the status counter is written, so it sees the
                     // new value.
                     units[actorIndex].refreshStatus();                   
                  }             
           break;
           case -5:
	         if(units[actorIndex].status[Constants.invincible] == 0)
             { 
                units[actorIndex].status[Constants.poison] = 5;  
                pendingAction =Constants.poison ;                  
                units[actorIndex].refreshStatus();
            } 	          
           break;
          // Sleep lasts 3 and also needs sleepResist to be 0. Types 8, 9 and 10 give silence, slow
          // and weaken for 5, and each needs a negative unitStats column 22.
          case 7:
              if(unitStats[units[actorIndex].getTypeId()][22] < 0){
                if(units[actorIndex].status[Constants.sleepResist] == 0){
                    units[actorIndex].status[Constants.sleep] = 3;  
                    pendingAction = Constants.sleep;
                    units[actorIndex].refreshStatus();
                }
              }
          break;
          case 8:
              if(unitStats[units[actorIndex].getTypeId()][22] < 0){
                   units[actorIndex].status[Constants.silence] = 5;  
                    pendingAction = Constants.silence;
                    units[actorIndex].refreshStatus();
              }
          break;
          case 9:
              if(unitStats[units[actorIndex].getTypeId()][22] < 0){
                   units[actorIndex].status[Constants.slow] = 5;  
                   pendingAction = Constants.slow; 
                   units[actorIndex].refreshStatus();
              }
          break;
          case 10:
              if(unitStats[units[actorIndex].getTypeId()][22] < 0){
                  units[actorIndex].status[Constants.weaken] = 5;  
                   pendingAction = Constants.weaken;
                   units[actorIndex].refreshStatus();
              }
          break;
      	}
      }
      catch(Exception e){e.printStackTrace();} 
      
    }
       
}
