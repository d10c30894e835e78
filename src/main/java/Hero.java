/*
 * Drives the player-controlled hero. Each frame dispatchState reads key input into an action mode,
 * matches combo key sequences, ticks timed bonuses, regeneration and cooldowns, then calls the
 * handler for the current state in attributes[3]. Those handlers call setState to move between
 * idle, walking, running, combo swings, skills, hit reactions and death. setState applies energy
 * costs, skill cooldowns and hit-immunity windows. applyAttack resolves hits against Game.objects
 * with dodge, critical and combo damage rules, while recalcStats rebuilds the stat block from
 * level curves, worn items, skills and bonuses fed by equip, useItem and applyBonus; paint draws
 * the hero with its combo, level-up and critical effects, and a separate town mode replaces combat
 * with plain walking.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Hero extends GameObject {
   /**
    * Combo swing states in chain order. comboIndex points into this array, and quick follow-up
    * attacks advance 5 → 6 → 7 → 42 → 43, then wrap back to 5.
    */
   public static final short[] comboChain = new short[]{5, 6, 7, 42, 43};
   // animation played for each action state
   public static final short[][] actionAnimations = new short[][]{{0}, {1}, {2}, {3}, {4}, {5}, {40}, {41}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}, {36}, {37}, {38}, {39}, {0}, {0}, {6}, {7}};
   public int[] records = new int[5];
   public boolean[] unlockedFlags = new boolean[9];
   public boolean[] activeFlags = new boolean[9];
   /**
    * Action chosen from input this frame by readInput: 0 for none, 1–4 for plain held directions,
    * or the idxAction value of a completed combo row (11 and 12 for double-tap runs, 18 for
    * attack, 19, 21, 22 and 29 for skills and charge). Every state handler switches on it.
    */
   private int actionMode;
   /**
    * Set by updateFacingInput when the input heading is opposite to the current direction in
    * attributes[15]. Running, and walking outside battle mode 0, drop back to idle when it is set.
    */
   private boolean actionBlocked;
   /**
    * Position in comboChain of the current swing. setState sets it from the swing state entered
    * and resets it to 0 whenever idle is left.
    */
   private int comboIndex;
   /**
    * Combo counter scaled by 50, so comboTicks / 50 is the hit count. Each hit adds 50 and rounds
    * down. Each frame adds 1, and when the remainder reaches 49 the counter drops to 0, so a combo
    * ends 49 frames after the last hit.
    */
   public int comboTicks;
   /**
    * Frames left in which canBeHit refuses hits. setState sets 40 for skills and for some hit and
    * death states, and dispatchState counts it down until it reaches -1.
    */
   public static int attackCooldown = -1;
   /**
    * Distinct key codes, stored as strings by recordKey.
    */
   public Vector recordedKeys = new Vector();
   /**
    * One Skill2 per slot 0–3, rebuilt by updateLogic. Skill states 11, 12 (through the charge
    * state 18), 13 and 14 map to slots 0–3.
    */
   public Skill2[] skills = new Skill2[4];
   /**
    * Per-stat totals written by recalcStats: the level curve plus worn items, learned skills and
    * statsBonus. Curve index 11 goes to expNeeded instead of this array.
    */
   public short[] statsTotal = new short[12];
   /**
    * Permanent additions from consumables and from max-health and max-energy gains. They are
    * re-added on every recalcStats, so they survive level-ups and equipment changes.
    */
   public short[] statsBonus = new short[12];
   public int exp;
   public int expNeeded;
   /**
    * Counts frames toward the 20-frame energy regeneration step shared by dispatchState and
    * tickBonus.
    */
   public int regenTicks = 0;
   /**
    * Frames since the last setState. setState continues a combo chain when this is under 20.
    */
   public int stateTicks = 0;
   public int missionFrames;
   public int damageTaken;
   public int bestCombo;
   /**
    * Set by applyAttack or hitSceneObjects when something was struck on the current event frame.
    * State 9 and the frame-offset step in dispatchState read it.
    */
   public boolean hitLanded = false;
   /**
    * Attack presses buffered during a swing. One is consumed to move to the next comboChain state
    * when the swing animation ends.
    */
   public int chainCount = 0;
   public boolean autoRegen = true;
   public boolean suspended, frozen;
   private static int scrollX;
   /**
    * Progress 0–49 of the combo banner animation. Starting at 49 keeps the banner hidden until
    * applyAttack resets it to 0 on a hit.
    */
   public int bannerTick = 49;
   /**
    * When set, paint spawns the combo digits once and clears the flag.
    */
   public static boolean showCombo;
   /**
    * Set by applyAttack on a critical hit. paint plays the critical effect at hitX/hitY and then
    * clears it.
    */
   public static boolean critHit;
   public boolean hitEffectActive;
   public boolean effectActive;
   /**
    * Frames since the last level-up seen in paint. It must be nonzero before the level-up flags
    * are cleared.
    */
   public static int idleFrames;
   /**
    * Turned on when setState enters skill states 12–14 from a different state. Turned off on combo
    * swings and on most other states.
    */
   public static boolean skillCharging;
   public static int hitX;
   public static int hitY;
   /**
    * Key mask sequences, one row per comboRows row. advanceCombos checks comboKeys[i][step] for
    * the next step. Rows 7 and 8 repeat one direction mask twice, so a double tap completes them.
    */
   public int[][] comboKeys = new int[][]{new int[0], {32}, {128}, {2048}, {8192}, {262656}, {262656}, {260, 260}, {1032, 1032}};
   /**
    * Column indexes into each comboRows row. The columns are: progress (-2 disabled, -1 completed,
    * 0 and up for the next key step), priority, frame counter, hold flag, resulting actionMode and
    * reset period.
    */
   public static int idxState = 0;
   public static int idxPriority = 1;
   public static int idxCounter = 2;
   public static int idxHold = 3;
   public static int idxAction = 4;
   public static int idxPeriod = 5;
   /**
    * Example: row 7 {0, 1, 0, 1, 11, 6} starts at step 0 with priority 1 and keeps firing while
    * its key is held. It yields actionMode 11 and lapses if the second tap does not come within 6
    * frames. Row 0 is disabled by its -2 progress.
    */
   public int[][] comboRows = new int[][]{{-2, -1, 0, 1, 0, 1}, {0, 1, 0, 0, 19, 6}, {0, 1, 0, 0, 29, 6}, {0, 1, 0, 0, 21, 6}, {0, 1, 0, 0, 22, 6}, {0, 2, 0, 0, 18, 1}, {0, 2, 0, 1, 18, 1}, {0, 1, 0, 1, 11, 6}, {0, 1, 0, 1, 12, 6}};
   /**
    * Index into Game.objects, or -1 for none. takeHit puts that object back into state 1 and
    * clears this field.
    */
   public int lockedTarget = -1;
   /**
    * Set by levelUp. paint clears it once the level-up overlay has finished.
    */
   public boolean levelUpPending;
   /**
    * Stat changes made by applyBonus for slots 2–6, stored at slot - 2 so that endBonus subtracts
    * exactly what was added.
    */
   public int[][] bonusAmounts = new int[5][2];
   /**
    * Static timed-bonus state for slots 0–6: the amount, the remaining time (Integer.MIN_VALUE
    * never expires) and whether the slot is running.
    */
   public static int[] bonusAmount = new int[7];
   public static int[] bonusTime = new int[7];
   public static boolean[] bonusOn = new boolean[7];
   /**
    * Equipment keyed by the string form of each item's packed key. bag holds other items keyed the
    * same way.
    */
   public Hashtable items = new Hashtable();
   public Hashtable bag = new Hashtable();
   /**
    * Owned pets keyed by the string form of petId. addPet caps this table at 6 entries.
    */
   public Hashtable pets = new Hashtable(7);
   /**
    * Active companion. Its stats add to critical chance, and healing items also heal it.
    */
   public Player2 pet = null;
   /**
    * Next pet number. petId is petSerial + 7, so the first pet gets id 8.
    */
   public int petSerial = 1;
   /**
    * Full money total. stats[10] mirrors it, capped at 32767.
    */
   public int money;
   public static final String[] equipMessages = new String[]{"装备成功", "等级不够", "这是其他职业的装备", "这件装备你已经穿上了"};
   public static final String[] useMessages = new String[]{"使用成功!", "没有此物品!", "体力值已满!", "生命值已满!"};
   public int playTime;
   /**
    * Level index stored by prepareSave.
    */
   public int progress;
   public boolean inTown;
   /**
    * A value of 2 selects animation set 68 in town; any other value selects 75.
    */
   public short townType;
   /**
    * Town walking poses, indexed by updateTown: 0 for mode 1, 1 for mode 2, 2 for both sideways
    * modes.
    */
   public static final short[] townFrames = new short[]{2, 1, 0, 0, 2, 1, 0, 0};
   /**
    * Game.battleMode values that isBattleMode treats as battle modes.
    */
   public static final byte[] battleModes = new byte[]{1, 2, 3};

   /**
    * Stores each key only once, comparing by string form.
    */
   public final void recordKey(int key) {
      if (!this.recordedKeys.contains(String.valueOf(key))) {
         this.recordedKeys.addElement(String.valueOf(key));
      }

   }

   /**
    * Reads nibble 0 of the current frame of the hero's animation set. Struck targets enter state
    * 13 plus this value.
    */
   public final int attackType() {
      return Game.animations[this.attributes[6]].getNibble0(this.attributes[7], this.frameOffset[0]);
   }

   /**
    * Resets the hero for a new start: a fresh 34-entry stats block, stats 15–18 and 12 copied from
    * attributes 23–27, class row 0, and equipment slots 22–26 emptied to -1. Skills are rebuilt
    * from the even entries of quest step row 0. The level is set to 1, and recalcStats(0) fills
    * health and energy.
    */
   public final void updateLogic() {
      this.stats = new short[34];
      this.stats[15] = this.attributes[23];
      this.stats[16] = this.attributes[24];
      this.stats[0xC] = this.attributes[25];
      this.stats[17] = this.attributes[26];
      this.stats[18] = this.attributes[27];
      this.stats[20] = 0;
      this.stats[22] = -1;
      this.stats[23] = -1;
      this.stats[24] = -1;
      this.stats[25] = -1;
      this.stats[26] = -1;
      // Battle modes 1–3 use animation set 2 whatever class was chosen.
      if (Game.battleMode >= 1 && Game.battleMode <= 3) {
         this.attributes[6] = 2;
      } else {
         this.attributes[6] = Game.heroClass;
      }

      // stats[20] was just set to 0, so this reads row 0. Skill i takes entry i * 2: 0, 2, 4 and
      // 6.
      short[] steps = GameData.questSteps[this.stats[20]];

      for(int i = 0; i < 4; ++i) {
         this.skills[i] = new Skill2(steps[i * 2], i);
      }

      this.stats[0] = 1;
      // Must come after the level is set, because the curves are evaluated at stats[0].
      this.recalcStats((byte)0);
      this.attributes[3] = 0;
      this.heading = this.attributes[15];
      this.facing = this.attributes[16];
      // -1 means no cooldown, so canBeHit can pass at once.
      attackCooldown = -1;
   }

   /**
    * Unequips and re-equips each worn item so its stat and color effects are applied again. Slots
    * holding -1 are skipped.
    */
   public final void refreshEquipment() {
      for(int slot = 0; slot < 5; ++slot) {
         if (this.stats[22 + slot] != -1) {
            Item item = (Item)this.items.get(String.valueOf(this.stats[22 + slot]));
            this.unequip(item);
            this.equip(item);
         }
      }

   }

   /**
    * Rebuilds every derived stat. Mode 0 or 7 refills current health and energy to the new maxima.
    * Other modes, such as 1 from equip and 6 from consumables, keep the current values.
    */
   public final void recalcStats(byte mode) {
      this.statsTotal = new short[12];
      short level = this.stats[0];

      for(int i = 0; i < 12; ++i) {
         short cubic = GameData.statCurves[this.stats[20]][i][0];
         short square = GameData.statCurves[this.stats[20]][i][1];
         short linear = GameData.statCurves[this.stats[20]][i][2];
         short base = GameData.statCurves[this.stats[20]][i][3];
         // Cubic level curve in which each term is divided by 100 on its own. Example at level 2
         // with coefficients 100, 0, 500 and 1000: 8 + 0 + 10 + 10 = 28.
         int value = level * level * level * cubic / 100 + level * level * square / 100 + level * linear / 100 + base / 100;
         if (i == 11) {
            this.expNeeded = value;
         } else {
            this.statsTotal[i] = (short)value;
         }
      }

      // Base speed is taken before items, skills and bonuses are added. This way stats[21] below
      // holds only the extra speed they give.
      this.stats[1] = this.statsTotal[7];

      for(int i = 0; i < 5; ++i) {
         if (this.stats[22 + i] != -1) {
            Item item = (Item)this.items.get(String.valueOf(this.stats[22 + i]));
            short[] itemStats = item.getStatArray();

            for(int j = 0; j < 12; ++j) {
               this.statsTotal[j] = (short)(this.statsTotal[j] + itemStats[j]);
            }
         }
      }

      for(int i = 0; i < this.skills.length; ++i) {
         // Only skills with a nonzero level that are also unlocked contribute.
         if (this.skills[i].level != 0 && this.skills[i].isUnlocked()) {
            short[] skillStats = this.skills[i].getStatArray();

            for(int j = 0; j < 12; ++j) {
               this.statsTotal[j] = (short)(this.statsTotal[j] + skillStats[j]);
            }
         }
      }

      for(int i = 0; i < 12; ++i) {
         this.statsTotal[i] = (short)(this.statsTotal[i] + this.statsBonus[i]);
      }

      AchievementTable.grantAllRewards(this);
      // Max health and max energy come from totals 1 and 3. Current values stay as they are unless
      // the mode refills them.
      this.stats[3] = this.statsTotal[1];
      this.stats[5] = this.statsTotal[3];
      if (mode == 0 || mode == 7) {
         this.stats[2] = this.stats[3];
         this.stats[4] = this.stats[5];
      }

      this.stats[6] = this.statsTotal[4];
      this.stats[7] = this.statsTotal[5];
      // Attack is raised by total 9 as a percentage and defense by total 10. Example: attack 120
      // with 25 gives 120 + 30 = 150.
      this.stats[6] = (short) (this.stats[6] + this.stats[6] * this.statsTotal[9] / 100);
      this.stats[7] = (short) (this.stats[7] + this.stats[7] * this.statsTotal[10] / 100);
      this.stats[8] = this.statsTotal[6];
      this.stats[21] = (short)(this.statsTotal[7] - this.stats[1]);
      this.stats[32] = this.statsTotal[8];
      // Achievement checks on the final values: defense over 99 unlocks 6, attack over 149 unlocks
      // 5, and max energy over 179 unlocks 7.
      if (this.stats[7] > 99) {
         AchievementTable.unlock(Game.player, (byte)6);
      }

      if (this.stats[6] > 149) {
         AchievementTable.unlock(Game.player, (byte)5);
      }

      if (this.stats[5] > 179) {
         AchievementTable.unlock(Game.player, (byte)7);
      }

      // Clamping runs last so it sees the final maxima.
      this.clampStats();
   }

   /**
    * Starts the animation for the new state from actionAnimations. States 100 and 33 use fixed
    * animations 1 and 32 instead.
    */
   public final void onStateChanged() {
      if (this.attributes[3] == 100) {
         super.setFrame((short)1);
      } else if (this.attributes[3] == 33) {
         super.setFrame((short)32);
      } else {
         super.setFrame(actionAnimations[this.attributes[3]][0]);
      }
   }

   /**
    * Per-frame update outside town. Bonuses and regeneration run first. Input handling comes next:
    * advanceCombos on new key events only, then readInput, then updateFacingInput. The combo
    * counter, timers and the state handler follow. Returns false on both paths.
    */
   public final boolean dispatchState() {
      if (this.inTown) {
         this.updateTown();
         return false;
      } else {
         this.tickBonuses();
         AchievementTable.updateProgress((byte)1, this.comboTicks / 50);
         ++this.regenTicks;
         ++this.stateTicks;
         switch(this.attributes[3]) {
            // State 21 regains 5 energy per 20 frames and then falls through to the break shared
            // with states 33 and 34, which regain nothing. Every other state regains 1 per 20
            // frames.
            case 21:
               if (this.regenTicks == 20) {
                  this.stats[4] = (short)(this.stats[4] + 5);
                  this.clampStats();
                  this.regenTicks -= 20;
               }
            case 33:
            case 34:
               break;
            default:
               if (this.regenTicks == 20) {
                  ++this.stats[4];
                  this.clampStats();
                  this.regenTicks -= 20;
               }
         }

         // Each active skill's cooldown points drop by 1 per frame. setState refuses a skill while
         // its points are nonzero.
         for(int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i].active) {
               this.skills[i].setPoints(this.skills[i].points - 1);
            }
         }

         if (Input.hasNewInput()) {
            this.advanceCombos();
         }

         this.readInput();
         this.updateFacingInput();
         // The combo counter pauses in state 20 and while suspended or frozen.
         if (this.attributes[3] != 20 && !this.suspended && !this.frozen) {
            ++this.comboTicks;
         }

         if (this.comboTicks / 50 > this.bestCombo) {
            this.bestCombo = this.comboTicks / 50;
         }

         // Drops the combo once 49 frames pass without a hit. After a hit at 150, the counter
         // reaches 199 and resets to 0.
         if (this.comboTicks % 50 == 49) {
            this.comboTicks = 0;
         }

         if (this.isEventFrame()) {
            this.applySpeedStep();
         }

         // The cooldown stops at -1.
         if (attackCooldown >= 0) {
            --attackCooldown;
         }

         // In battle modes only action modes 0, 1 and 2 are kept and any other becomes 4.
         // Direction 6 is replaced by 7.
         if (isBattleMode()) {
            if (this.actionMode != 1 && this.actionMode != 2 && this.actionMode != 0) {
               this.actionMode = 4;
            }

            if (this.attributes[15] == 6) {
               this.attributes[15] = 7;
            }
         }

         switch(this.attributes[3]) {
            case 0:
               this.updateIdle();
               break;
            case 1:
               this.updateWalk();
               break;
            case 2:
               this.updateRun();
               break;
            case 5:
            case 6:
            case 7:
            case 42:
            case 43:
               this.updateCombo();
               break;
            case 8:
               this.updateState8();
               break;
            case 9:
               this.updateState9();
               break;
            case 10:
               this.updateState10();
               break;
            case 11:
               this.updateSkill0();
               break;
            case 12:
               this.updateSkill1();
               break;
            case 13:
               this.updateSkill2();
               break;
            case 14:
               this.updateSkill3();
               break;
            case 18:
               this.updateCharge();
               break;
            case 19:
               this.updateState19();
               break;
            case 20:
               this.updateState20();
               break;
            case 21:
               this.updateRest();
               break;
            case 22:
               this.updateState22();
               break;
            case 23:
            case 24:
            case 25:
               this.updateState23();
               break;
            case 26:
            case 27:
               this.updateState26();
               break;
            case 31:
               this.updateState31();
               break;
            case 33:
            case 34:
               this.updateDeath();
               break;
            case 36:
               this.updateState36();
               break;
            case 37:
               this.updateState37();
               break;
            case 38:
               this.updateScreenAttack();
               break;
            case 39:
               this.updateState39();
               break;
            case 40:
               this.updateState40();
               break;
            case 41:
               this.updateState41();
               break;
            case 100:
               this.moveToTarget();
         }

         // The frame offset advances on event frames only when no hit landed this frame.
         if (this.isEventFrame() && !this.hitLanded) {
            this.frameOffset[1] += this.getFrameSlot();
         }

         return false;
      }
   }

   /**
    * Idle handler. First it collects one touched Jumper drop, then it maps the action mode to the
    * next state.
    */
   public final void updateIdle() {
      if (Player2.drops.size() > 0) {
         for(int i = 0; i < Player2.drops.size(); ++i) {
            Enemy3 projectile;
            if ((projectile = (Enemy3)Player2.drops.elementAt(i)) != null && projectile instanceof Jumper && projectile.collidesWith(this)) {
               projectile.pickUp(Game.player);
               Player2.drops.removeElementAt(i);
               break;
            }
         }
      }

      switch(this.actionMode) {
         case 0:
            // Counts idle frames. After 40 of them outside battle modes the hero enters state 21,
            // which regenerates energy faster.
            ++this.turnCount;
            // In battle modes, idle still attacks on event frames and moves without input.
            if (isBattleMode()) {
               checkSceneContacts(this);
               if (this.isEventFrame()) {
                  this.clampStats();
                  this.applyAttack();
                  this.heading = this.isOneBit(this.attributes[16]);
               }

               this.moveAndCollide(1, this.getSpeedX(), this.getSpeedY());
               return;
            }

            if (this.turnCount > 40) {
               this.setState((short)21);
               return;
            }
            break;
         // Direction input starts walking. When it differs from the current direction, the hero is
         // turned first.
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.attributes[15] != this.heading) {
               this.applyFaceDirection();
               this.applyHeading();
               this.setState((short)1);
               return;
            }

            this.setState((short)1);
            return;
         case 9:
         case 10:
         case 11:
         case 12:
            this.setState((short)2);
            return;
         case 17:
            this.setState((short)3);
            return;
         // The attack input picks up a touched drop with a sound and plays state 19 instead of
         // swinging. With nothing touched it starts the first swing, state 5.
         case 18:
            boolean collected = false;

            for(int i = 0; i < Player2.drops.size(); ++i) {
               Enemy3 projectile;
               if ((projectile = (Enemy3)Player2.drops.elementAt(i)) != null && projectile.collidesWith(this)) {
                  Game.music.play(2, 1);
                  projectile.pickUp(Game.player);
                  Player2.drops.removeElementAt(i);
                  collected = true;
                  break;
               }
            }

            if (!collected) {
               this.setState((short)5);
               return;
            }

            this.setState((short)19);
            return;
         // Modes 19–22 start skill states 11–14, and mode 29 starts the charge, state 18.
         case 19:
            this.setState((short)11);
            return;
         case 20:
            this.setState((short)12);
            return;
         case 21:
            this.setState((short)13);
            break;
         case 22:
            this.setState((short)14);
            return;
         case 29:
            this.setState((short)18);
      }

   }

   /**
    * Walk handler. It collects drops like updateIdle, and outside battle mode 0 an
    * opposite-direction input returns to idle.
    */
   public final void updateWalk() {
      if (Player2.drops.size() > 0) {
         for(int i = 0; i < Player2.drops.size(); ++i) {
            Enemy3 projectile;
            if ((projectile = (Enemy3)Player2.drops.elementAt(i)) != null && projectile instanceof Jumper && projectile.collidesWith(this)) {
               projectile.pickUp(Game.player);
               Player2.drops.removeElementAt(i);
               break;
            }
         }
      }

      if (Game.battleMode != 0 && this.actionBlocked) {
         this.setState((short)0);
      } else {
         switch(this.actionMode) {
            case 0:
               this.setState((short)0);
               return;
            case 1:
            case 2:
            case 3:
            case 4:
               if (isBattleMode()) {
                  checkSceneContacts(this);
                  if (this.isEventFrame()) {
                     this.clampStats();
                     this.applyAttack();
                  }

                  // In battle modes, directions other than 2 and 3 move at double horizontal speed
                  // and reapply the heading. Directions 2 and 3 first move by the base speeds,
                  // then along the direction by stats[1].
                  if (this.attributes[15] != 2 && this.attributes[15] != 3) {
                     this.moveAndCollide(1, this.getSpeedX() * 2, this.getSpeedY());
                     if (this.heading != 0) {
                        this.applyHeading();
                     }

                     return;
                  } else {
                     this.moveAndCollide(1, this.getSpeedX(), this.getSpeedY());
                     this.moveAndCollide(this.attributes[15], this.getSpeedX(), this.stats[1]);
                     return;
                  }
               } else {
                  if (this.attributes[15] != this.heading) {
                     this.applyFaceDirection();
                     this.applyHeading();
                  }

                  this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
                  return;
               }
            // Run modes leave walking unchanged; only updateIdle turns them into running.
            case 9:
            case 10:
            case 11:
            case 12:
               return;
            case 17:
               this.setState((short)3);
               return;
            case 18:
               boolean collected = false;

               for(int i = 0; i < Player2.drops.size(); ++i) {
                  Enemy3 projectile;
                  if ((projectile = (Enemy3)Player2.drops.elementAt(i)) != null && projectile.collidesWith(this)) {
                     projectile.pickUp(Game.player);
                     Player2.drops.removeElementAt(i);
                     collected = true;
                     break;
                  }
               }

               if (!collected) {
                  this.setState((short)5);
                  return;
               }

               this.setState((short)19);
               return;
            case 19:
               this.setState((short)11);
               return;
            case 20:
               this.setState((short)12);
               return;
            case 21:
               this.setState((short)13);
               return;
            case 22:
               this.setState((short)14);
         }

      }
   }

   /**
    * Run handler. An opposite-direction input stops it at once; releasing all keys keeps the hero
    * moving for a few more frames.
    */
   public final void updateRun() {
      if (Player2.drops.size() > 0) {
         for(int i = 0; i < Player2.drops.size(); ++i) {
            Enemy3 projectile;
            if ((projectile = (Enemy3)Player2.drops.elementAt(i)) != null && projectile instanceof Jumper && projectile.collidesWith(this)) {
               projectile.pickUp(Game.player);
               Player2.drops.removeElementAt(i);
               break;
            }
         }
      }

      if (this.actionBlocked) {
         this.setState((short)0);
      } else {
         switch(this.actionMode) {
            case 0:
               // Counts down while no key is held: from 0 it goes to -1, -2 and so on. At -6, the
               // sixth such frame, the hero returns to idle while still moving on that frame.
               if (this.turnCount > 0) {
                  this.turnCount = -1;
               } else {
                  --this.turnCount;
               }

               if (this.turnCount < -5) {
                  this.setState((short)0);
               }

               this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
               return;
            case 1:
            case 2:
            case 3:
            case 4:
               if (this.attributes[15] != this.heading) {
                  this.applyFaceDirection();
                  this.applyHeading();
               }

               this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
               return;
            case 9:
            case 10:
            case 11:
            case 12:
               if (this.attributes[15] != this.heading) {
                  this.applyFaceDirection();
                  this.applyHeading();
               }

               this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
               return;
            case 17:
               this.setState((short)4);
               return;
            // Attacking while running turns the hero to its facing side and starts state 9.
            case 18:
               this.heading = this.isOneBit(this.attributes[16]);
               this.applyHeading();
               this.setState((short)9);
               return;
            case 19:
               this.setState((short)11);
               return;
            case 20:
               this.setState((short)12);
               return;
            case 21:
               this.setState((short)13);
               return;
            case 22:
               this.setState((short)14);
         }

      }
   }

   /**
    * Swing handler. On event frames it deals damage and turns the hero toward its facing side.
    * When the animation ends, it picks the next swing or state from buffered presses and input.
    */
   public final void updateCombo() {
      if (this.isEventFrame()) {
         this.clampStats();
         this.applyAttack();
         this.heading = this.isOneBit(this.attributes[16]);
         this.applyHeading();
      }

      switch(this.actionMode) {
         case 0:
            // At the end of a swing, a buffered press moves to the next chain entry; after the
            // fifth entry the chain ends in idle. setState then zeroes chainCount again for the
            // new swing.
            if (this.isOffsetZero()) {
               if (this.chainCount > 0) {
                  --this.chainCount;
                  ++this.comboIndex;
                  if (this.comboIndex >= 5) {
                     this.comboIndex = 0;
                     this.setState((short)0);
                     return;
                  }

                  this.setState(comboChain[this.comboIndex]);
                  return;
               }

               this.setState((short)0);
               return;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.isOffsetZero()) {
               this.setState((short)1);
            }

            if (this.attributes[15] != this.heading) {
               this.applyFaceDirection();
               this.applyHeading();
            }

            return;
         case 9:
         case 10:
         case 11:
         case 12:
            if (this.isOffsetZero()) {
               this.setState((short)2);
            }

            if (this.attributes[15] != this.heading) {
               this.applyFaceDirection();
               this.applyHeading();
            }

            return;
         case 17:
            this.setState((short)3);
            return;
         case 18:
            // Each frame the attack input is read adds one buffered press. At the end of the swing
            // one is consumed to advance, and past the last entry the chain restarts at state 5.
            ++this.chainCount;
            if (this.isOffsetZero()) {
               if (this.chainCount > 0) {
                  --this.chainCount;
                  ++this.comboIndex;
               } else {
                  this.comboIndex = 0;
               }

               if (this.comboIndex >= 5) {
                  this.comboIndex = 0;
                  this.setState(comboChain[this.comboIndex]);
                  return;
               }

               this.setState(comboChain[this.comboIndex]);
               return;
            }
            break;
         case 19:
            this.setState((short)11);
            return;
         case 20:
            this.setState((short)12);
            return;
         case 21:
            this.setState((short)13);
            return;
         case 22:
            this.setState((short)14);
      }

   }

   /**
    * State 8 attacks on its event frames through applyAttack and returns to idle when the
    * animation ends.
    */
   public final void updateState8() {
      this.isFrameInRange();
      this.applyAttack();
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   /**
    * State 9 is the attack from running. It keeps moving, and a hit on an event frame switches it
    * to state 10. Skill input cancels it only when that skill slot is active.
    */
   public final void updateState9() {
      this.applyAttack();
      switch(this.actionMode) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            if (this.isOffsetZero()) {
               this.setState((short)0);
            } else {
               if (this.isEventFrame() && this.hitLanded) {
                  this.setState((short)10);
               }

               this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
            }

            return;
         case 18:
            if (this.isOffsetZero()) {
               this.setState((short)0);
               return;
            }
            break;
         case 19:
            if (this.skills[0] != null && this.skills[0].active) {
               this.setState((short)11);
               return;
            }
            break;
         case 20:
            if (this.skills[1] != null && this.skills[1].active) {
               this.setState((short)12);
               return;
            }
            break;
         case 21:
            if (this.skills[2] != null && this.skills[2].active) {
               this.setState((short)13);
               return;
            }
            break;
         case 22:
            if (this.skills[3] != null && this.skills[3].active) {
               this.setState((short)14);
               return;
            }
      }

   }

   /**
    * For most modes, state 10 keeps moving until its animation ends. Modes 19–21 only wait for the
    * end and do not move.
    */
   public final void updateState10() {
      switch(this.actionMode) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 18:
            if (this.isOffsetZero()) {
               this.setState((short)0);
            }

            this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
            return;
         case 19:
            if (this.isOffsetZero()) {
               this.setState((short)0);
               return;
            }
            break;
         case 20:
            if (this.isOffsetZero()) {
               this.setState((short)0);
               return;
            }
            break;
         case 21:
            if (this.isOffsetZero()) {
               this.setState((short)0);
               return;
            }
      }

   }

   /**
    * Skill state 11: turnCount counts frames spent in the skill, and the hero returns to idle at
    * the end of the animation.
    */
   public final void updateSkill0() {
      ++this.turnCount;
      this.applyAttack();
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   /**
    * State 12 repeats while slot 1's key is held. applyAttack charges slot 1's cost on each
    * hitting frame, and a key released at the animation end leads to state 8.
    */
   public final void updateSkill1() {
      ++this.turnCount;
      switch(this.actionMode) {
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.attributes[15] != this.heading) {
               this.applyFaceDirection();
               this.applyHeading();
            }
      }

      this.applyAttack();
      if (this.isOffsetZero() && !Input.isHeld(Skill2.keyMasks[this.skills[1].keyIndex])) {
         this.setState((short)8);
      }

   }

   public final void updateSkill2() {
      ++this.turnCount;
      switch(this.actionMode) {
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.attributes[15] != this.heading) {
               this.applyFaceDirection();
               this.applyHeading();
            }
      }

      this.applyAttack();
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   public final void updateSkill3() {
      ++this.turnCount;
      switch(this.actionMode) {
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.attributes[15] != this.heading) {
               this.applyFaceDirection();
               this.applyHeading();
            }
      }

      this.applyAttack();
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   public final void updateState19() {
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   /**
    * Charge state 18 leads into the held skill state 12 when its animation ends.
    */
   public final void updateCharge() {
      this.isFrameInRange();
      if (this.isOffsetZero()) {
         this.setState((short)12);
      }

   }

   public final void updateState20() {
      this.applyAttack();
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   /**
    * States 22, 23–27 and 31 slide along the current direction until their animation ends. States
    * 23–27 and 31 then go to 22, and 22 goes to idle.
    */
   public final void updateState22() {
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

      this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
   }

   /**
    * Rest state 21 ends as soon as any action mode is set. Its faster regeneration runs in
    * dispatchState.
    */
   public final void updateRest() {
      if (this.actionMode > 0) {
         this.setState((short)0);
      }

   }

   public final void updateState23() {
      if (this.isOffsetZero()) {
         this.setState((short)22);
      }

      this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
   }

   public final void updateState26() {
      if (this.isOffsetZero()) {
         this.setState((short)22);
      }

      this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
   }

   public final void updateState31() {
      if (this.isOffsetZero()) {
         this.setState((short)22);
      }

      this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
   }

   /**
    * At the end of the death animation the game switches to game state 5.
    */
   public final void updateDeath() {
      if (this.isOffsetZero()) {
         Game.setState((byte)5);
      }

   }

   /**
    * Sets attack to 5000 for this state's hits. The next recalcStats writes the computed value
    * back.
    */
   public final void updateState36() {
      this.stats[6] = 5000;
      this.applyAttack();
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   /**
    * State 37 dashes at speed 12 in a heading chosen from the input mode, attacking as it goes.
    */
   public final void updateState37() {
      switch(this.actionMode) {
         case 0:
            this.stats[1] = 12;
            this.heading = 1;
            this.applyHeading();
            break;
         case 1:
         case 6:
         case 9:
         case 14:
            this.stats[1] = 12;
            this.heading = 5;
            this.applyHeading();
            break;
         case 2:
         case 8:
         case 10:
         case 16:
            this.stats[1] = 12;
            this.heading = 7;
            this.applyHeading();
            break;
         case 3:
         case 11:
            this.stats[1] = 12;
            this.heading = 1;
            this.applyHeading();
            break;
         case 4:
         case 12:
            this.stats[1] = 12;
            this.heading = 1;
            this.applyHeading();
            break;
         case 5:
         case 13:
            this.stats[1] = 12;
            this.heading = 5;
            this.applyHeading();
            break;
         case 7:
         case 15:
            this.stats[1] = 12;
            this.heading = 7;
            this.applyHeading();
      }

      this.applyAttack();
      this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
   }

   /**
    * Screen-wide attack. It keeps energy full and moves the hero to the camera's horizontal center
    * unless that tile is type 1. On hitting frames it shakes the screen and strikes every marked,
    * hittable object with no box test, dealing (nibble 3 − 1) × 20 damage.
    */
   public final void updateScreenAttack() {
      this.stats[4] = this.stats[5];
      if (Game.map.getTileAtPixel((byte)2, Game.cameraX + 120, this.attributes[9]) != 1) {
         this.attributes[8] = (short)(Game.cameraX + 120);
      }

      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

      if (this.isEventFrame() && this.isFrameInRange()) {
         Game.shake(1, 400);
         this.hitLanded = false;

         for(int i = 0; i < Game.objectCount; ++i) {
            GameObject obj;
            if ((obj = Game.objects[Game.objectSlots[i]]) != null && obj.isMarked() && obj.canBeHit()) {
               obj.heading = this.compareGreater(obj.attributes[8], this.attributes[8]);
               obj.setState((short)(13 + this.attackType()));
               obj.takeHit(this, (Game.animations[this.attributes[6]].getNibble3(this.attributes[7], this.frameOffset[0]) - 1) * 20);
            }
         }
      }

   }

   public final void updateState39() {
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   public final void updateState40() {
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   public final void updateState41() {
      if (this.isOffsetZero()) {
         this.setState((short)0);
      }

   }

   public final void moveToTarget() {
      this.walkToTarget();
   }

   /**
    * Moves one step toward (targetX, targetY), resolving x before y. Direction is 1 when left of
    * the target, 0 when right of it, 3 when above and 2 when below. The walk ends after four
    * refused steps or on reaching the target.
    */
   public final void walkToTarget() {
      int dir = 1;
      if (this.attributes[8] < this.targetX) {
         dir = 1;
      } else if (this.attributes[8] > this.targetX) {
         dir = 0;
      } else if (this.attributes[9] < this.targetY) {
         dir = 3;
      } else if (this.attributes[9] > this.targetY) {
         dir = 2;
      }

      if (dir != this.attributes[15]) {
         this.setDirection((short)dir);
      }

      this.facing = this.getDirectionSide((short)dir);
      this.applyFaceDirection();
      // stuckCount counts frames in which the move was refused.
      if (!this.moveAndCollide(this.attributes[15], 0, 0)) {
         ++this.stuckCount;
      }

      // do not overshoot the target
      switch(this.attributes[15]) {
         case 0:
            if (this.worldX < this.targetX) {
               this.attributes[8] = this.targetX;
            }
            break;
         case 1:
            if (this.worldX > this.targetX) {
               this.attributes[8] = this.targetX;
            }
            break;
         case 2:
            if (this.worldY < this.targetY) {
               this.attributes[9] = this.targetY;
            }
            break;
         case 3:
            if (this.worldY > this.targetY) {
               this.attributes[9] = this.targetY;
            }
      }

      // On finishing, the hero goes idle and takes endDirection. If flag 2048 is set, it is
      // cleared and pendingMoves drops by one.
      if (this.stuckCount >= 4 || this.attributes[8] == this.targetX && this.attributes[9] == this.targetY) {
         this.setState((short)0);
         this.setDirection(this.endDirection);
         this.facing = this.getDirectionSide(this.endDirection);
         this.applyFaceDirection();
         if (this.hasFlag(2048)) {
            this.clearFlag(2048);
            --this.pendingMoves;
         }
      }

   }

   /**
    * Draws the hero and its screen effects; in town only the base sprite is drawn. Play time and
    * the level-up check also advance here, once per drawn frame.
    */
   public final void paint(Graphics g, int x, int y) {
      // Overlay slot 1 is created while stats[11] is above 0 and removed otherwise.
      if (this.stats[11] > 0) {
         if (Particle.overlayPool[1] == null) {
            Particle.setOverlay((byte)1, Game.effectSprites, (short)74, 80, 50, null, (byte)-1);
         }
      } else {
         Particle.overlayPool[1] = null;
      }

      this.addPlayTime(Game.frameTime);
      AchievementTable.updateProgress((byte)0, Game.frameTime);
      if (this.inTown) {
         this.paintBase(g, x, y);
      } else {
         AnimationData anim;
         if ((anim = this.getAnimation()) == null) {
            return;
         }

         anim.drawPose(g, this.attributes[7], this.frameOffset[0], x, y, this.attributes[16] == 0, this.colors);
         if (!this.hasFlag(8192)) {
            this.paintSelection(g, x, y - 50);
         }

         // The level-up check runs while drawing. levelUp resets exp to 0, so any surplus over
         // expNeeded is lost.
         if (this.exp >= this.expNeeded) {
            this.levelUp();
            Particle.setOverlay((byte)0, Game.effectSprites, (short)62, 120, 160, null, (byte)1);
            idleFrames = 0;
         }

         this.effectActive = Particle.overlayPool[0] != null && !Particle.overlayPool[0].isFinished();
         // The level-up display ends once the overlay has finished and at least one frame has
         // passed since it began.
         if (this.levelUpPending && !this.effectActive && idleFrames != 0) {
            GameObject.levelUpShowing = false;
            this.levelUpPending = false;
         }

         ++idleFrames;
         if (showCombo) {
            showCombo = false;
            // Digits use sprite 10 plus the digit value, placed 25 pixels apart and right-aligned
            // to x 170, followed by sprite 32 at x 194. Example for combo 12: "1" at 120 and "2"
            // at 145.
            String digits = String.valueOf(this.comboTicks / 50);
            if (this.comboTicks / 50 != 0) {
               for(int i = 0; i < digits.length(); ++i) {
                  Particle.spawnAccel(Game.effectSprites, (short)(10 + digits.charAt(i) - 48), 170 - (digits.length() - i) * 25, 60, 0, 0, 0, 0, 0, 0, null, (byte)1);
                  if (i == digits.length() - 1) {
                     Particle.spawnAccel(Game.effectSprites, (short)32, 194, 60, 0, 0, 0, 0, 0, 0, null, (byte)1);
                  }
               }
            }
         }

         this.hitEffectActive = Particle.overlayPool[5] != null && !Particle.overlayPool[5].isFinished();
         // The critical effect waits while the previous overlay in slot 5 is still playing. It
         // uses sprite 39 or 40 at the struck target.
         if (critHit && !this.hitEffectActive) {
            int effect = GameUtil.randomBelow(2) + 39;
            Particle.setOverlayScreen((byte)5, Game.effectSprites, (short)effect, hitX, hitY, (byte)1);
            Particle.setOverlay((byte)6, Game.effectSprites, (short)61, 120, 160, null, (byte)1);
            Game.shake(4, 400);
            critHit = false;
         }

         this.drawComboBonus(g);
         // Missions whose attribute 34 is 1 show a round number, completedCount + 1, in a black
         // box.
         if (Game.currentMission != null && Game.currentMission.attributes.length > 34 && Game.currentMission.attributes[34] == 1) {
            g.setColor(0);
            g.fillRect(110, 35, 42, 20);
            StringBuffer sb;
            (sb = new StringBuffer()).append("第");
            sb.append(MissionTask.completedCount + 1);
            sb.append("轮");
            Text.drawText(g, sb.toString(), 131, 45, Graphics.HCENTER | Graphics.VCENTER, 16580352);
         }
      }

   }

   /**
    * Scrolls a tiled background left by step pixels. It draws the image with a 180°-rotated copy
    * below it, and does this twice side by side.
    */
   public static final void drawScrollingBackground(Graphics g, int step) {
      scrollX -= step;
      // Wraps once the second copy's right edge would pass x 240. Example with a 160-wide image:
      // when scrollX drops below -80 it gains 160.
      if (scrollX + Game.bgImage.getWidth() * 2 < 240) {
         scrollX += Game.bgImage.getWidth();
      }

      g.drawImage(Game.bgImage, scrollX, 0, 0);
      g.drawRegion(Game.bgImage, 0, 0, Game.bgImage.getWidth(), Game.bgImage.getHeight(), Sprite.TRANS_ROT180, scrollX, Game.bgImage.getHeight(), 0);
      g.drawImage(Game.bgImage, scrollX + Game.bgImage.getWidth(), 0, 0);
      g.drawRegion(Game.bgImage, 0, 0, Game.bgImage.getWidth(), Game.bgImage.getHeight(), Sprite.TRANS_ROT180, scrollX + Game.bgImage.getWidth(), Game.bgImage.getHeight(), 0);
   }

   /**
    * Draws the shrinking combo banner bar and the attack bonus text for the current combo and
    * skill.
    */
   private void drawComboBonus(Graphics g) {
      // The bar shrinks from the left over 49 frames. At tick 25 it starts at x 188 with width 36.
      if (this.bannerTick % 50 < 49) {
         ++this.bannerTick;
         g.drawImage(Game.statusBar, 228, 88, Graphics.RIGHT | Graphics.VCENTER);
         g.setColor(16769536);
         g.fillRect(153 + this.bannerTick * 71 / 50, 87, 71 - this.bannerTick * 71 / 50, 1);
         g.setColor(16719360);
         g.fillRect(153 + this.bannerTick * 71 / 50, 88, 71 - this.bannerTick * 71 / 50, 1);
      }

      int combo = this.comboTicks / 50;
      StringBuffer sb;
      (sb = new StringBuffer()).append("攻击力+");
      int bonus = 0;
      // These percentages match the damage multipliers in applyAttack: ×1.05, ×1.2, ×1.5, ×2, ×3
      // and ×5.
      if (combo >= 100) {
         bonus = 400;
      } else if (combo >= 75) {
         bonus = 200;
      } else if (combo >= 50) {
         bonus = 100;
      } else if (combo >= 30) {
         bonus = 50;
      } else if (combo >= 20) {
         bonus = 20;
      } else if (combo >= 5) {
         bonus = 5;
      }

      // In skill states 11–14 the skill's stat 9 percentage is added, as applyAttack also does.
      if (this.attributes[3] >= 11 && this.attributes[3] <= 14) {
         bonus += this.skills[this.attributes[3] - 11].getStatArray()[9];
      }

      if (bonus != 0) {
         sb.append(bonus);
      }

      sb.append("%");
      // nothing is drawn when no bonus number was appended
      if (sb.length() != 5) {
         // Width is 12 pixels per character, right-aligned to x 235 over a translucent box.
         int width = sb.length() * 12;
         int left = 235 - width;
         HudRenderer.drawTranslucentRect(g, 0, left, 93, width, 20, 60);
         Text.drawText(g, sb.toString(), left + width / 2, 103, Graphics.HCENTER | Graphics.VCENTER, 16580352);
      }

   }

   /**
    * Returns null.
    */
   public final byte[][] getFrameTable() {
      return null;
   }

   /**
    * Refuses hits when health is -1 or the pet blocks them. It also refuses when flags 16 and 8
    * are not both set, when flag 8192 is set, in the listed hit, death, skill and special states,
    * and while attackCooldown is above 0.
    */
   public final boolean canBeHit() {
      if (this.stats != null && this.stats[2] == -1 || this.pet != null && this.pet.blocksHits()) {
         return false;
      } else if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attributes[3] != 33 && this.attributes[3] != 20 && this.attributes[3] != 34 && this.attributes[3] != 23 && this.attributes[3] != 27 && this.attributes[3] != 11 && this.attributes[3] != 22 && this.attributes[3] != 37 && this.attributes[3] != 39 && this.attributes[3] != 40 && this.attributes[3] != 41 && this.attributes[3] != 38 && attackCooldown <= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Turns the action mode into a facing side and a heading. Modes 3, 5 and 7 and their run forms
    * face side 0; modes 4, 6 and 8 and their run forms face side 1. Headings are 1/9 → 2, 2/10 →
    * 3, 3/11 → 0, 4/12 → 1, and 5–8 or 13–16 → 4–7. Modes with no case leave both unchanged.
    */
   public final void updateFacingInput() {
      this.actionBlocked = false;
      switch(this.actionMode) {
         case 3:
         case 5:
         case 7:
         case 11:
         case 13:
         case 15:
            this.facing = 0;
            break;
         case 4:
         case 6:
         case 8:
         case 12:
         case 14:
         case 16:
            this.facing = 1;
      }

      switch(this.actionMode) {
         case 1:
         case 9:
            this.heading = 2;
            break;
         case 2:
         case 10:
            this.heading = 3;
            break;
         case 3:
         case 11:
            this.heading = 0;
            break;
         case 4:
         case 12:
            this.heading = 1;
            break;
         case 5:
         case 13:
            this.heading = 4;
            break;
         case 6:
         case 14:
            this.heading = 5;
            break;
         case 7:
         case 15:
            this.heading = 6;
            break;
         case 8:
         case 16:
            this.heading = 7;
      }

      // input pointing opposite to the current direction
      if (this.heading == 2 && this.attributes[15] == 3) {
         this.actionBlocked = true;
      } else if (this.heading == 3 && this.attributes[15] == 2) {
         this.actionBlocked = true;
      } else if (this.heading == 0 && this.attributes[15] == 1) {
         this.actionBlocked = true;
      } else if (this.heading == 1 && this.attributes[15] == 0) {
         this.actionBlocked = true;
      } else if (this.heading == 4 && this.attributes[15] == 7) {
         this.actionBlocked = true;
      } else if (this.heading == 7 && this.attributes[15] == 4) {
         this.actionBlocked = true;
      } else if (this.heading == 5 && this.attributes[15] == 6) {
         this.actionBlocked = true;
      } else {
         if (this.heading == 6 && this.attributes[15] == 5) {
            this.actionBlocked = true;
         }

      }
   }

   /**
    * Sets actionMode for this frame; outside game state 4 there is no input. Plain held directions
    * are read first, then completed combo rows replace them by priority.
    */
   public final void readInput() {
      if (Game.currentState != 4) {
         this.actionMode = 0;
      } else {
         int best = 0;
         this.actionMode = 0;
         if (Input.isHeld(65)) {
            this.actionMode = 1;
         } else if (Input.isHeld(4098)) {
            this.actionMode = 2;
         } else if (Input.isHeld(260) && !isBattleMode()) {
            this.actionMode = 3;
         } else if (Input.isHeld(1032) && !isBattleMode()) {
            this.actionMode = 4;
         }

         // best starts at row 0, whose priority is -1, so any completed row replaces a plain
         // direction. Example outside battle: holding 260 gives mode 3, and a completed double tap
         // in row 7 (priority 1) turns it into run mode 11.
         for(int i = 0; i < this.comboRows.length; ++i) {
            if (this.comboRows[i][idxState] == -1 && !isBattleMode()) {
               if (this.actionMode == 0) {
                  this.actionMode = this.comboRows[i][idxAction];
                  best = i;
                  // A hold row whose last key is still held stays completed and fires again next
                  // frame; other rows are reset after firing. With Game.comboOn off, a hold row
                  // for action 18 yields no action instead.
                  if (this.comboRows[i][idxHold] == 1 && Input.isHeld(this.comboKeys[i][this.comboKeys[i].length - 1]) && !isBattleMode()) {
                     if (!Game.comboOn && this.comboRows[i][idxAction] == 18 && !isBattleMode()) {
                        this.actionMode = 0;
                        this.resetCombo(i);
                     }
                  } else {
                     if (!Game.comboOn && this.comboRows[i][idxHold] == 1 && this.comboRows[i][idxAction] == 18 && !isBattleMode()) {
                        this.actionMode = 0;
                     }

                     this.resetCombo(i);
                  }
               } else if (this.comboRows[i][idxPriority] > this.comboRows[best][idxPriority]) {
                  this.resetCombo(best);
                  this.actionMode = this.comboRows[i][idxAction];
                  best = i;
                  if (this.comboRows[i][idxHold] == 1 && Input.isHeld(this.comboKeys[i][this.comboKeys[i].length - 1]) && !isBattleMode()) {
                     if (!Game.comboOn && this.comboRows[i][idxAction] == 18 && !isBattleMode()) {
                        this.actionMode = 0;
                        this.resetCombo(i);
                     }
                  } else {
                     if (!Game.comboOn && this.comboRows[i][idxHold] == 1 && this.comboRows[i][idxAction] == 18) {
                        this.actionMode = 0;
                     }

                     this.resetCombo(i);
                  }
               }
            } else if (this.comboRows[i][idxState] >= 0 && !isBattleMode()) {
               // Rows in progress age one frame per call and reset when the counter reaches a
               // multiple of the period. That is every 6 frames for most rows and every call for
               // rows 5 and 6.
               this.comboRows[i][idxCounter]++;
               if (this.comboRows[i][idxCounter] % this.comboRows[i][idxPeriod] == 0) {
                  this.resetCombo(i);
               }
            }
         }

      }
   }

   /**
    * Returns one row, or every row when given -1, to step 0 with a cleared counter. Disabled rows
    * (-2) are left as they are.
    */
   public final void resetCombo(int row) {
      if (row == -1) {
         for(int i = 0; i < this.comboRows.length; ++i) {
            if (this.comboRows[i][idxState] != -2) {
               this.comboRows[i][idxState] = 0;
               this.comboRows[i][idxCounter] = 0;
            }
         }

      } else {
         if (this.comboRows[row][idxState] != -2) {
            this.comboRows[row][idxState] = 0;
            this.comboRows[row][idxCounter] = 0;
         }

      }
   }

   /**
    * Runs only on a new key event. Each row in progress advances when its next key is held and
    * restarts otherwise. Example for row 7: the first tap moves it from 0 to 1; a second tap
    * within the period makes it 2, which equals the length, so the row becomes -1 (completed).
    */
   public final void advanceCombos() {
      int step;
      for(int i = 0; i < this.comboRows.length; ++i) {
         if ((step = this.comboRows[i][idxState]) >= 0) {
            if (Input.isHeld(this.comboKeys[i][step])) {
               ++this.comboRows[i][idxState];
               this.comboRows[i][idxCounter] = 0;
               if (this.comboRows[i][idxState] >= this.comboKeys[i].length) {
                  this.comboRows[i][idxState] = -1;
               }
            } else {
               this.resetCombo(i);
            }
         }
      }

   }

   /**
    * True for the five combo swing states.
    */
   public static final boolean isComboAction(short action) {
      if (action != 5 && action != 6 && action != 7 && action != 42 && action != 43) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Central state change. It records the previous and requested states and may remap a swing to
    * the next one in the chain. It then applies entry rules (combo reset, skill cost and cooldown,
    * hit immunity), starts the animation and sets speed to the average of getSpeedX() and the
    * bonus speed.
    */
   public final void setState(short action) {
      this.requestedState = action;
      this.previousState = this.attributes[3];
      int slot = 4;
      // A swing requested within 20 frames, while the state before the current one was a swing,
      // continues the chain. Example: swing 5 ends in idle, and attack pressed 10 frames later
      // turns setState(5) into 6.
      if (isComboAction(this.savedState) && this.stateTicks < 20 && isComboAction(action)) {
         action = this.savedState == 5 ? (short)6 : (this.savedState == 6 ? (short)7 : (this.savedState == 7 ? (short)42 : (this.savedState == 42 ? (short)43 : (short)5)));
      }

      this.stateTicks = 0;
      this.savedState = this.attributes[3];
      this.attributes[3] = action;
      this.turnCount = 0;
      this.applyFaceDirection();
      this.applyHeading();
      // Leaving idle restarts the chain position.
      switch(this.savedState) {
         case 0:
            this.comboIndex = 0;
      }

      switch(this.attributes[3]) {
         case 1:
            this.lockedTarget = -1;
            break;
         case 5:
            this.chainCount = 0;
            this.lockedTarget = -1;
            this.comboIndex = 0;
            break;
         case 6:
            this.chainCount = 0;
            this.lockedTarget = -1;
            this.comboIndex = 1;
            break;
         case 7:
            this.chainCount = 0;
            this.lockedTarget = -1;
            this.comboIndex = 2;
            break;
         // each case falls through, counting down to the skill slot
         case 11:
            --slot;
         case 18:
            --slot;
         case 13:
            --slot;
         case 14:
            --slot;
            this.heading = this.isOneBit(this.attributes[16]);
            this.applyHeading();
            // The fall-through gives state 11 → slot 0, 18 → 1, 13 → 2 and 14 → 3. A refused skill
            // re-enters idle and returns before the animation start below.
            short cost = this.skills[slot].getEffect();
            if (!this.skills[slot].active) {
               this.setState((short)0);
               return;
            }

            if (this.skills[slot].points != 0) {
               Game.floatingTexts.addElement(new FloatingText(13, "技能冷却中!", this.attributes[8], this.attributes[9]));
               this.setState((short)0);
               return;
            }

            // Energy must cover the cost; a shortfall shows floating text 9 and cancels the skill.
            if (this.stats[4] - cost < 0) {
               Game.floatingTexts.addElement(new FloatingText(9, -1, this.attributes[8], this.attributes[9]));
               this.setState((short)0);
               return;
            }

            this.addEnergy(-cost);
            // The cooldown starts at the skill's limit; limit * 100 / 100 equals limit.
            this.skills[slot].setPoints(this.skills[slot].limit * 100 / 100);
            Game.music.play(12, 1);
            // Skill use and the hit and death states below give 40 frames in which canBeHit
            // refuses hits.
            attackCooldown = 40;
            break;
         case 20:
            attackCooldown = 40;
            break;
         case 23:
         case 27:
            attackCooldown = 40;
            break;
         case 33:
            attackCooldown = 40;
            break;
         case 34:
            attackCooldown = 40;
            break;
         case 42:
            this.chainCount = 0;
            this.lockedTarget = -1;
            this.comboIndex = 3;
            break;
         case 43:
            this.chainCount = 0;
            this.comboIndex = 4;
            this.lockedTarget = -1;
      }

      switch(this.attributes[3]) {
         case 5:
         case 6:
         case 7:
         case 42:
         case 43:
            skillCharging = false;
            // A swing needs at least stats[17] energy to start. applyAttack charges that cost on
            // each hitting frame.
            if (this.stats[4] < this.stats[17]) {
               this.setState((short)0);
               Game.floatingTexts.addElement(new FloatingText(9, -1, this.attributes[8], this.attributes[9]));
               return;
            }
            break;
         case 11:
         case 21:
            break;
         case 12:
         case 13:
         case 14:
            // Re-entering the same skill state does not restart charging or replay the sound.
            if (this.savedState != action) {
               skillCharging = true;
               Game.music.play(12, 1);
            }
            break;
         default:
            skillCharging = false;
      }

      this.onStateChanged();
      // stats[21] holds the gear bonus speed from recalcStats.
      this.stats[1] = (short)((this.getSpeedX() + this.stats[21]) / 2);
   }

   /**
    * Resolves one attack frame, and only on event frames within the frame range. It charges
    * energy, then tests each active object in the same lane whose draw box overlaps the hero's
    * collision box. Dodge, damage, critical and combo rules follow, then breakables are struck and
    * sounds play.
    */
   public final void applyAttack() {
      if (this.isEventFrame() && this.isFrameInRange()) {
         // Swings cost stats[17] per hitting frame and skill 12 costs its effect value. A
         // shortfall drops to state 8, but this frame's hits are still resolved below.
         if (this.attributes[3] != 5 && this.attributes[3] != 6 && this.attributes[3] != 7 && this.attributes[3] != 42 && this.attributes[3] != 43) {
            if (this.attributes[3] == 12) {
               if (this.stats[4] < this.skills[1].getEffect()) {
                  this.setState((short)8);
                  Game.floatingTexts.addElement(new FloatingText(9, -1, this.attributes[8], this.attributes[9]));
               } else {
                  this.addEnergy(-this.skills[1].getEffect());
               }
            }
         } else if (this.stats[4] < this.stats[17]) {
            this.setState((short)8);
            Game.floatingTexts.addElement(new FloatingText(9, -1, this.attributes[8], this.attributes[9]));
         } else {
            this.addEnergy(-this.stats[17]);
         }

         this.hitLanded = false;

         for(int i = 0; i < Game.objectCount; ++i) {
            GameObject obj;
            if ((obj = Game.objects[Game.objectSlots[i]]) != null && this.isInSameLane(obj) && obj.isMarked() && obj.canBeHit() && GameUtil.rectsIntersect(this.getCollisionBox(), obj.getDrawBox())) {
               // the target may dodge; states 4-8 dodge with a third of the chance
               if ((obj.attributes[3] != 4 && obj.attributes[3] != 5 && obj.attributes[3] != 6 && obj.attributes[3] != 7 && obj.attributes[3] != 8 || !GameUtil.rollChance(obj.stats[13] / 3, 100)) && (obj.attributes[3] == 4 || obj.attributes[3] == 5 || obj.attributes[3] == 6 || obj.attributes[3] == 7 || obj.attributes[3] == 8 || !GameUtil.rollChance(obj.stats[13], 100))) {
                  obj.heading = this.compareGreater(obj.attributes[8], this.attributes[8]);
                  if (!(obj instanceof BattleState) && !(obj instanceof CastSkill)) {
                     // BattleState and CastSkill targets keep their own state when struck.
                     obj.setState((short)(13 + this.attackType()));
                  }

                  int power = Game.animations[this.attributes[6]].getNibble3(this.attributes[7], this.frameOffset[0]);
                  // Base damage is attack plus 0–9 percent of it. Attack 200 with a roll of 7
                  // gives 214.
                  int damage = GameUtil.randomBelow(10) * this.stats[6] / 100 + this.stats[6];
                  int critChance = this.stats[8];
                  // At half health or below, with a pet, the pet's stat 27 adds to the critical
                  // chance.
                  if (this.stats[2] * 100 / this.stats[3] <= 50 && this.pet != null) {
                     critChance += this.pet.stats[27];
                  }

                  hitX = obj.attributes[8];
                  hitY = obj.attributes[9];
                  if (GameUtil.rollPercent(critChance)) {
                     // A critical doubles damage and sets the Enemy's isBoss flag. A normal hit
                     // clears that flag and spawns a spark: sprite 33–37, or 38 in states 9 and
                     // 13.
                     damage <<= 1;
                     critHit = true;
                     if (obj instanceof Enemy) {
                        ((Enemy)obj).isBoss = true;
                     }
                  } else {
                     critHit = false;
                     int effect = GameUtil.randomBelow(5) + 33;
                     if (this.attributes[3] == 9 || this.attributes[3] == 13) {
                        effect = 38;
                     }

                     Particle.spawnScreen(Game.effectSprites, (short)effect, hitX, hitY, (byte)1);
                     if (obj instanceof Enemy) {
                        ((Enemy)obj).isBoss = false;
                     }
                  }

                  int combo;
                  // Combo multipliers use integer steps. Damage 214 at combo 22 becomes 214 + 42 =
                  // 256.
                  if ((combo = this.comboTicks / 50) >= 100) {
                     damage *= 5;
                  } else if (combo >= 75) {
                     damage *= 3;
                  } else if (combo >= 50) {
                     damage *= 2;
                  } else if (combo >= 30) {
                     damage += damage / 2;
                  } else if (combo >= 20) {
                     damage += damage / 5;
                  } else if (combo >= 5) {
                     damage += damage / 20;
                  }

                  if (this.attributes[3] >= 11 && this.attributes[3] <= 14) {
                     // Skill states add the skill's flat stat 4 plus stat 9 percent of attack.
                     damage = damage + this.skills[this.attributes[3] - 11].getStatArray()[4] + this.stats[6] * this.skills[this.attributes[3] - 11].getStatArray()[9] / 100;
                  }

                  obj.takeHit(this, damage);
                  if (power > 4) {
                     Game.shake(5, 400);
                  }

                  this.hitLanded = true;
                  // Adds one hit and rounds down to a multiple of 50. For example, 120 becomes
                  // 150: combo 3 with a fresh 49-frame window.
                  this.comboTicks += 50;
                  this.comboTicks = this.comboTicks / 50 * 50;
                  this.bannerTick = 0;
               } else {
                  // A dodge puts the target into state 9, unless it is an Enemy that is stunned or
                  // whose attributes[9] differs from its groundY.
                  boolean dodge = true;
                  Enemy enemy;
                  if (obj instanceof Enemy && ((enemy = (Enemy)obj).stunned || enemy.attributes[9] != enemy.groundY)) {
                     dodge = false;
                  }

                  if (dodge) {
                     obj.setState((short)9);
                  }
               }
            }
         }

         this.hitSceneObjects();
         if (this.hitLanded) {
            // On a hit, swings other than 43 and state 9 play sound 8 or 6. A miss plays 10 except
            // in state 43, which plays 7 either way. Skills add 6 or 8; other states sometimes add
            // 4 or 5.
            if (isComboAction(this.attributes[3]) && this.attributes[3] != 43 || this.attributes[3] == 9) {
               if (GameUtil.rollPercent(75)) {
                  Game.music.play(8, 1);
               } else {
                  Game.music.play(6, 1);
               }
            }
         } else if (this.attributes[3] != 43) {
            Game.music.play(10, 1);
         }

         if (this.attributes[3] == 43) {
            Game.music.play(7, 1);
         }

         if (this.attributes[3] >= 11 && this.attributes[3] <= 14) {
            Game.music.play(6 + GameUtil.randomRange(0, 1) * 2, 1);
         } else if (GameUtil.rollPercent(10)) {
            Game.music.play(4, 1);
         } else if (GameUtil.rollPercent(10)) {
            Game.music.play(5, 1);
         }

      }
   }

   /**
    * Damage is the attacker's attack plus amount minus the hero's defense, or a random 0–5 when
    * that is not positive. Example: attack 30, amount 50, defense 40 gives 40. Flag 8192 makes the
    * hero immune, and the call then returns false.
    */
   public final boolean takeHit(GameObject attacker, int amount) {
      if (this.hasFlag(8192)) {
         return false;
      } else {
         int damage;
         if ((damage = attacker.stats[6] + amount - this.stats[7]) <= 0) {
            damage = GameUtil.randomBelow(6);
         }

         // When scene value 44 is 0, a blow larger than the remaining health leaves 1 health
         // instead of killing.
         if (Game.sceneValues[44] == 0 && this.stats[2] < damage) {
            this.stats[2] = 1;
         } else {
            this.stats[2] -= damage;
         }

         this.damageTaken += damage;
         Game.floatingTexts.addElement(new FloatingText(13, damage, this.attributes[8] - 20, this.attributes[9]));
         if (this.stats[2] <= 0) {
            this.setState((short)33);
            this.setFlag(16384);
         }

         // Being hit releases the locked target back to state 1.
         if (this.lockedTarget != -1) {
            Game.objects[this.lockedTarget].setState((short)1);
            this.lockedTarget = -1;
         }

         Game.needsRedraw = true;
         return true;
      }
   }

   /**
    * Health loss with no defense applied and no floating text. Flag 8192 still blocks it, and 0
    * health or less still leads to death.
    */
   public final void loseHealth(int amount) {
      if (!this.hasFlag(8192)) {
         this.stats[2] -= amount;
         if (this.stats[2] <= 0) {
            this.setState((short)33);
            this.setFlag(16384);
         }

      }
   }

   /**
    * Breakables other than Player2 that overlap the hero's collision box take (nibble 3 − 1) × 20
    * damage and count as a landed hit.
    */
   private void hitSceneObjects() {
      for(int i = 0; i < Game.breakableCount; ++i) {
         GameObject obj;
         if ((obj = Game.objects[Game.breakableIndices[i]]) != null && !(obj instanceof Player2) && this.isInSameLane(obj) && obj.canBeHit() && GameUtil.rectsIntersect(this.getCollisionBox(), obj.getDrawBox())) {
            obj.takeHit(this, (Game.animations[this.attributes[6]].getNibble3(this.attributes[7], this.frameOffset[0]) - 1) * 20);
            int effect = GameUtil.randomBelow(5) + 33;
            if (this.attributes[3] == 9 || this.attributes[3] == 13) {
               effect = 38;
            }

            Particle.spawnScreen(Game.effectSprites, (short)effect, obj.attributes[8], obj.attributes[9], (byte)1);
            this.hitLanded = true;
         }
      }

   }

   /**
    * True for states 5 through 17.
    */
   public final boolean isAttacking() {
      if (this.attributes[3] != 5 && this.attributes[3] != 5 && this.attributes[3] != 6 && this.attributes[3] != 7 && this.attributes[3] != 8 && this.attributes[3] != 9 && this.attributes[3] != 10 && this.attributes[3] != 11 && this.attributes[3] != 12 && this.attributes[3] != 13 && this.attributes[3] != 14 && this.attributes[3] != 15 && this.attributes[3] != 16 && this.attributes[3] != 17) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * exp resets to 0 instead of subtracting expNeeded. Every even level adds 1 to stats[11], and
    * recalcStats(0) refills health and energy.
    */
   public final void levelUp() {
      this.exp = 0;
      ++this.stats[0];
      if (this.stats[0] % 2 == 0) {
         ++this.stats[11];
      }

      this.recalcStats((byte)0);
      GameObject.levelUpShowing = true;
      this.levelUpPending = true;
   }

   /**
    * With restart, the slot's effect is ended first and the duration is multiplied by 1000.
    * Without it, a running bonus is left alone and the duration is used as given. tickBonus
    * removes 50 per frame, so a restart with duration 3 lasts 3000 / 50 = 60 frames.
    */
   public final void startBonus(int slot, int duration, int amount, boolean restart) {
      if (restart) {
         this.endBonus(slot);
         bonusTime[slot] = duration * 1000;
         bonusAmount[slot] = amount;
         bonusOn[slot] = true;
      } else {
         if (bonusOn[slot]) {
            return;
         }

         bonusTime[slot] = duration;
         bonusAmount[slot] = amount;
         bonusOn[slot] = true;
      }

   }

   /**
    * Undoes the stat change that applyBonus made for slots 2, 3, 5 and 6, using bonusAmounts[slot
    * - 2]. Slots 0, 1 and 4 have nothing to undo.
    */
   public final void endBonus(int slot) {
      if (bonusOn[slot]) {
         bonusOn[slot] = false;
         switch(slot) {
            case 2:
               slot -= 2;
               this.stats[6] = (short)(this.stats[6] - this.bonusAmounts[slot][0]);
               this.stats[1] = (short)(this.stats[1] - this.bonusAmounts[slot][1]);
               return;
            case 3:
               slot -= 2;
               // Reverses the percentage raise. Defense 80 raised by 25 percent became 100, and
               // 100 × 100 / 125 gives 80 back.
               this.stats[7] = (short)(this.stats[7] * 100 / (100 + this.bonusAmounts[slot][0]));
               return;
            case 4:
               return;
            case 5:
               slot -= 2;

               // Sets every skill's cooldown limit to 250 after slot 5 had zeroed them.
               for(int i = 0; i < 4; ++i) {
                  this.skills[i].limit = 250;
               }

               this.stats[7] = (short)(this.stats[7] - this.bonusAmounts[slot][0]);
               return;
            case 6:
               slot -= 2;
               this.stats[7] = (short)(this.stats[7] - this.bonusAmounts[slot][0]);
               this.stats[8] = (short)(this.stats[8] - this.bonusAmounts[slot][1]);
         }
      }

   }

   /**
    * Slots 0 and 1 are left running.
    */
   public final void endAllBonuses() {
      for(int slot = 2; slot <= 6; ++slot) {
         this.endBonus(slot);
      }

   }

   public final void tickBonuses() {
      for(byte slot = 0; slot < 7; ++slot) {
         if (bonusOn[slot]) {
            this.tickBonus(slot);
         }
      }

   }

   /**
    * Counts down the slot's time and ends it once below 0, otherwise applies the per-frame effect.
    * Slot 0 adds health, slot 4 adds energy, and slot 1 acts on the 20-frame regeneration tick.
    */
   public final void tickBonus(byte slot) {
      if (bonusOn[slot]) {
         if (Integer.MIN_VALUE != bonusTime[slot]) {
            bonusTime[slot] -= 50;
            if (bonusTime[slot] < 0) {
               this.endBonus(slot);
               bonusOn[slot] = false;
               return;
            }
         }

         switch(slot) {
            case 0:
               this.stats[2] = (short)(this.stats[2] + bonusAmount[0]);
               this.clampStats();
               return;
            case 1:
               // With autoRegen set, slot 1 performs only the normal 1-energy step. Otherwise it
               // grants its amount once and ends itself. When regenTicks is not 20, slot 1 falls
               // through to the empty return.
               if (this.regenTicks == 20) {
                  if (this.autoRegen) {
                     ++this.stats[4];
                     this.regenTicks -= 20;
                     return;
                  }

                  this.stats[4] = (short)(this.stats[4] + bonusAmount[slot]);
                  this.clampStats();
                  this.regenTicks -= 20;
                  this.endBonus(1);
                  return;
               }
            case 2:
            case 3:
               return;
            case 4:
               this.stats[4] = (short)(this.stats[4] + bonusAmount[slot]);
               this.clampStats();
         }

      }
   }

   /**
    * Starts a timed bonus from an item's stat array and records each change in bonusAmounts so
    * endBonus can reverse it. Slot 2 adds attack and speed, 3 raises defense by a percentage, and
    * 4 regenerates energy. Slot 5 removes skill cooldowns and adds defense; slot 6 adds defense
    * and critical chance.
    */
   public final void applyBonus(int slot, short[] values, int duration) {
      switch(slot) {
         case 2:
            slot -= 2;
            // Restarting clears any earlier run of the same slot before the new amounts are
            // applied.
            this.startBonus(2, duration, 0, true);
            this.bonusAmounts[slot][0] = values[4];
            this.bonusAmounts[slot][1] = values[7];
            this.stats[6] = (short)(this.stats[6] + this.bonusAmounts[slot][0]);
            this.stats[1] = (short)(this.stats[1] + this.bonusAmounts[slot][1]);
            return;
         case 3:
            slot -= 2;
            this.startBonus(3, duration, 0, true);
            this.bonusAmounts[slot][0] = values[10];
            this.stats[7] = (short)(this.stats[7] + (short)(this.stats[7] * this.bonusAmounts[slot][0] / 100));
            return;
         case 4:
            this.startBonus(4, duration, values[11], true);
            return;
         case 5:
            slot -= 2;
            this.startBonus(5, duration, 0, true);

            for(int i = 0; i < 4; ++i) {
               this.skills[i].setPoints(0);
               this.skills[i].limit = 0;
            }

            this.bonusAmounts[slot][0] = values[5];
            this.stats[7] = (short)(this.stats[7] + this.bonusAmounts[slot][0]);
            return;
         case 6:
            slot -= 2;
            this.startBonus(6, duration, 0, true);
            this.bonusAmounts[slot][0] = values[5];
            this.bonusAmounts[slot][1] = values[6];
            this.stats[7] = (short)(this.stats[7] + this.bonusAmounts[slot][0]);
            this.stats[8] = (short)(this.stats[8] + this.bonusAmounts[slot][1]);
      }

   }

   /**
    * Shows one 16-pixel icon per running bonus in slots 2–6, in a row starting at x 60. Each icon
    * is taken from sheet column slot − 2.
    */
   public final void drawBonusIcons(Graphics g) {
      int shown = 0;

      for(int slot = 2; slot <= 6; ++slot) {
         // blink while the bonus is about to run out
         if (bonusOn[slot] && (bonusTime[slot] > 5000 || bonusTime[slot] % 250 < 125)) {
            // With 5000 or less left, an icon is drawn only while time % 250 < 125. At 4100 it
            // shows; at 4200 it is hidden.
            g.drawRegion(Game.iconSheet, 16 * (slot - 2), 0, 16, 16, Sprite.TRANS_NONE, 60 + shown * 16, 40, Graphics.TOP | Graphics.LEFT);
            ++shown;
         }
      }

   }

   /**
    * Refuses null or a seventh pet. The first pet added becomes the active one.
    */
   public final boolean addPet(Player2 newPet) {
      if (newPet == null) {
         return false;
      } else if (this.pets.size() >= 6) {
         return false;
      } else {
         newPet.petId = this.petSerial + 7;
         this.pets.put(newPet.petId + "", newPet);
         ++this.petSerial;
         if (this.pet == null) {
            this.setPet(newPet);
         }

         return true;
      }
   }

   /**
    * Hides the active pet by clearing flags 16 and 8, setting 8192 and dropping the reference. The
    * pet stays in pets.
    */
   public final void dismissPet() {
      if (this.pet == null) {
         return;
      } else {
         this.pet.summoned = false;
         this.pet.clearFlag(16);
         this.pet.clearFlag(8);
         this.pet.setFlag(8192);
         this.pet = null;
      }
   }

   /**
    * Places the active pet just above the hero. If its stored slot no longer holds it, the pet is
    * first registered in a free object slot; with no free slot it stays hidden.
    */
   public final void summonPet() {
      if (this.pet == null) {
         return;
      } else {
         if (this.pet.attributes[1] >= Game.objects.length || Game.objects[this.pet.attributes[1]] != this.pet) {
            int slot;
            if ((slot = Game.findFreeSlot()) == -1) {
               return;
            }

            this.pet.attributes[1] = (short)slot;
            Game.registerActor(this.pet);
         }

         this.pet.clearFlag(8192);
         this.pet.summoned = true;
         this.pet.setFlag(16);
         this.pet.setFlag(8);
         this.pet.setState((short)1);
         this.pet.setPosition(this.attributes[8], (short)(this.attributes[9] - 10));
      }
   }

   /**
    * Refuses a pet that is already summoned. Otherwise the current pet is dismissed before the new
    * one is summoned.
    */
   public final boolean setPet(Player2 newPet) {
      if (newPet != null && !newPet.summoned) {
         if (this.pet != null) {
            this.dismissPet();
         }

         this.pet = newPet;
         this.summonPet();
         return true;
      } else {
         return false;
      }
   }

   public final void addHp(int amount) {
      this.stats[2] = (short)(this.stats[2] + amount);
      Game.floatingTexts.addElement(new FloatingText(0, amount, this.attributes[8], this.attributes[9]));
      this.clampStats();
   }

   /**
    * The raise is also recorded in statsBonus[1], so the next recalcStats keeps it.
    */
   public final void gainMaxHealth(int amount) {
      this.stats[3] = (short)(this.stats[3] + amount);
      this.statsBonus[1] = (short)(this.statsBonus[1] + amount);
      this.addHp(amount);
      Game.floatingTexts.addElement(new FloatingText(6, amount, this.attributes[8], this.attributes[9]));
   }

   public final void gainEnergy(int amount, boolean show) {
      this.stats[4] = (short)(this.stats[4] + amount);
      if (show) {
         Game.floatingTexts.addElement(new FloatingText(1, amount, this.attributes[8], this.attributes[9]));
      }

      this.clampStats();
   }

   /**
    * The raise is also recorded in statsBonus[3], so the next recalcStats keeps it.
    */
   public final void gainMaxEnergy(int amount, boolean show) {
      this.stats[5] = (short)(this.stats[5] + amount);
      this.statsBonus[3] = (short)(this.statsBonus[3] + amount);
      this.gainEnergy(amount, show);
      if (show) {
         Game.floatingTexts.addElement(new FloatingText(7, amount, this.attributes[8], this.attributes[9]));
      }

   }

   /**
    * The level-up itself happens later, in paint, once exp reaches expNeeded.
    */
   public final void addExp(int amount) {
      this.exp += amount;
      if (amount > 0) {
         Game.floatingTexts.addElement(new FloatingText(2, amount, this.attributes[8], this.attributes[9]));
      }

   }

   /**
    * money holds the full value and stats[10] a copy capped at 32767; a higher stats[10] is taken
    * over first. Example: 32700 + 100 gives money 32800 and stats[10] 32767.
    */
   public final void addMoney(int amount) {
      if (this.money < this.stats[10]) {
         this.money = this.stats[10];
      }

      if ((this.money += amount) < 32767) {
         this.stats[10] = (short)this.money;
      } else {
         this.stats[10] = 32767;
      }

      if (amount > 0) {
         Game.floatingTexts.addElement(new FloatingText(3, amount, this.attributes[8], this.attributes[9]));
      }

      if (this.money < 0) {
         this.money = 0;
         this.stats[10] = 0;
      }

      // Going above 99 money outside game state 8 switches to frame 18 and game state 17.
      if (this.money > 99 && Game.currentState != 8) {
         GameFrame.changeFrame(18);
         Game.setState((byte)17);
      }

   }

   /**
    * Raises the new item's attrs[3] by the largest packed key among owned items of the same index,
    * plus 100. It then sets the count to 1 and stores the item under its resulting packed key.
    */
   public final boolean addEquipment(Item item, boolean show) {
      short maxKey = 0;
      Enumeration entries = this.items.elements();

      while(entries.hasMoreElements()) {
         Item owned;
         if ((owned = (Item)entries.nextElement()).getIndex() == item.getIndex()) {
            maxKey = owned.getPackedKey() > maxKey ? owned.getPackedKey() : maxKey;
         }
      }

      item.attrs[3] = (short)(item.attrs[3] + maxKey + 100);
      item.attrs[2] = 1;
      this.items.put(String.valueOf(item.getPackedKey()), item);
      if (show) {
         Game.floatingTexts.addElement(new FloatingText(5, item.getName(), this.attributes[8], this.attributes[9]));
      }

      return true;
   }

   /**
    * Removes count units of an equipment entry. Worn items (attrs[6] == 1), negative keys and
    * unknown keys are refused; at zero or below the entry is removed.
    */
   public final boolean removeEquipment(int key, int count) {
      if (key < 0) {
         return false;
      } else {
         Item item = (Item)this.items.get(String.valueOf(key));
         if (item == null) {
            return false;
         } else if (item.attrs[6] == 1) {
            return false;
         } else {
            int left;
            if ((left = item.attrs[2] - count) > 0) {
               item.attrs[2] = (short)left;
            } else {
               this.items.remove(String.valueOf(key));
            }

            return true;
         }
      }
   }

   public final boolean removeEquipment(Item item, int count) {
      if (item == null) {
         return false;
      } else {
         return this.removeEquipment(item.getPackedKey(), count);
      }
   }

   /**
    * Returns the stats the hero would have with this item worn. It equips the item in place of the
    * current one of its category, copies the stats and swaps back, and sets HudRenderer.speedDelta
    * to the speed change. Categories outside 0–4 return the live stats.
    */
   public final short[] previewStats(Item item) {
      int slot = -1;
      switch(item.getCategory()) {
         case 0:
            slot = 22;
            break;
         case 1:
            slot = 23;
            break;
         case 2:
            slot = 24;
            break;
         case 3:
            slot = 25;
            break;
         case 4:
            slot = 26;
      }

      if (slot != -1) {
         Item current;
         if ((current = (Item)this.items.get(String.valueOf(this.stats[slot]))) == null) {
            HudRenderer.speedDelta = item.getStatArray()[7];
         }

         short oldSpeed = this.statsTotal[7];
         if (current != null) {
            Game.player.unequip(current);
         }

         Game.player.equip(item);
         HudRenderer.speedDelta = (short)(this.statsTotal[7] - oldSpeed);
         short[] preview = new short[34];

         for(int i = 0; i < preview.length; ++i) {
            preview[i] = Game.player.stats[i];
         }

         Game.player.unequip(item);
         if (current != null) {
            Game.player.equip(current);
         }

         return preview;
      } else {
         return Game.player.stats;
      }
   }

   /**
    * Result codes are 3 for already worn, 1 for level below the item's stat 2, and 0 for success.
    * Slots 22–26 hold the worn item key per category and 27–31 its attrs[4]; an item already in
    * the slot is unequipped first.
    */
   public final int equip(int key) {
      Item item;
      if ((item = (Item)this.items.get(String.valueOf(key))).attrs[6] == 1) {
         return 3;
      } else if (this.stats[0] < item.getStat(2)) {
         return 1;
      } else {
         int slot = -1;
         switch(item.getCategory()) {
            case 0:
               slot = 22;
               break;
            case 1:
               slot = 23;
               break;
            case 2:
               slot = 24;
               break;
            case 3:
               slot = 25;
               break;
            case 4:
               slot = 26;
         }

         if (this.stats[slot] != -1) {
            this.unequip(this.stats[slot]);
         }

         this.stats[slot] = (short)key;
         this.stats[slot + 5] = item.attrs[4];
         this.recalcStats((byte)1);
         item.attrs[6] = 1;
         if (item.getCategory() == 0) {
            // The weapon detail is a number whose thousands part and hundreds digit select colors.
            // For example, "2345" gives 2 and 3, applied to color layers chosen by the class in
            // stats[20].
            int code = Integer.parseInt(item.getDetail());
            int variant = code % 1000 / 100;
            switch(this.stats[20]) {
               case 0:
                  this.setColor(3, code / 1000, 0);
                  break;
               case 1:
                  this.setColor(0, variant, 0);
                  this.setColor(2, code / 1000, 0);
                  break;
               case 2:
                  this.setColor(0, code / 1000, 0);
            }
         }

         return 0;
      }
   }

   public final int equip(Item item) {
      return this.equip(item.getPackedKey());
   }

   /**
    * Empties the category slot, recalculates without refilling and marks the item not worn.
    */
   public final boolean unequip(int key) {
      Item item = (Item)this.items.get(String.valueOf(key));
      int slot = -1;
      switch(item.getCategory()) {
         case 0:
            slot = 22;
            break;
         case 1:
            slot = 23;
            break;
         case 2:
            slot = 24;
            break;
         case 3:
            slot = 25;
            break;
         case 4:
            slot = 26;
      }

      this.stats[slot] = -1;
      this.stats[slot + 5] = 0;
      this.recalcStats((byte)1);
      item.attrs[6] = 0;
      return true;
   }

   public final boolean unequip(Item item) {
      return this.unequip(item.getPackedKey());
   }

   /**
    * Category 3 items with attrs[0] equal to 1 become a new pet. Category 2 items get their own
    * bag key. Others stack on an item with the same name, or are added with their count raised by
    * one.
    */
   public final boolean addItem(Item item, boolean show) {
      if (item.attrs[0] == 1 && item.getCategory() == 3) {
         Player2 newPet = Player2.create(-1);
         return Game.players[0].addPet(newPet);
      } else if (item.getCategory() == 2) {
         // find the first free key above the item's base key
         short key = (short)(item.attrs[3] + 100);

         // Example: with base key 5 the search starts at 105, so the first probe is 106, then 107
         // and so on while those are taken.
         while(this.bag.get(String.valueOf(++key)) != null) {
         }

         item.attrs[3] = key;
         item.attrs[2] = 1;
         this.bag.put(String.valueOf(item.getPackedKey()), item);
         if (show) {
            Game.floatingTexts.addElement(new FloatingText(4, item.getName(), this.attributes[8], this.attributes[9]));
         }

         return true;
      } else {
         Enumeration keys = this.bag.keys();

         while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            Item owned;
            if (Item.sameName(owned = (Item)this.bag.get(name), item)) {
               ++owned.attrs[2];
               if (show) {
                  Game.floatingTexts.addElement(new FloatingText(4, item.getName(), this.attributes[8], this.attributes[9]));
               }

               return true;
            }
         }

         ++item.attrs[2];
         this.bag.put(String.valueOf(item.getPackedKey()), item);
         if (show) {
            Game.floatingTexts.addElement(new FloatingText(4, item.getName(), this.attributes[8], this.attributes[9]));
         }

         return true;
      }
   }

   /**
    * Items outside categories 2 and 3 add count in one step, while category 2 and 3 items are
    * created one at a time. With checkPets set, an item of index 46 while the pet table is full
    * gives 10 of item 47 instead, with a popup.
    */
   public final boolean addItems(Item item, int count, boolean checkPets) {
      if (item.getCategory() != 3 && item.getCategory() != 2) {
         Enumeration keys = this.bag.keys();

         while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            Item owned;
            if (Item.sameName(owned = (Item)this.bag.get(name), item)) {
               owned.attrs[2] += count;
               return true;
            }
         }

         item.attrs[2] += count;
         this.bag.put(String.valueOf(item.getPackedKey()), item);
         return true;
      } else {
         for(int i = 0; i < count; ++i) {
            Item copy = Item.create((short)1, item.attrs[1]);
            if (checkPets && copy.getIndex() == 46) {
               if (this.pets.size() >= 6) {
                  Game.popupFlag = true;
                  Game.popupText = "由于你的宠物栏已满,送你10个宠物口粮!";
                  this.addItems(Item.create((short)1, (short)47), 10, false);
               } else {
                  this.addItem(copy, false);
               }
            } else {
               this.addItem(copy, false);
            }
         }

         return true;
      }
   }

   /**
    * Result codes are 1 for missing or empty, 2 for energy already full, 3 for hero and pet at
    * full health, and 0 for used. Timed items start applyBonus with attrs[1] as the slot and
    * consume one unit.
    */
   public final byte useItem(int key) {
      Item item;
      if ((item = (Item)this.bag.get(String.valueOf(key))) == null) {
         return 1;
      } else if (item.attrs[2] > 0) {
         short[] effects = item.getStatArray();
         if (item.getDuration() > 0) {
            this.applyBonus(item.attrs[1], effects, item.getDuration());
            this.dropItem(key, 1);
            return 0;
         } else {
            for(int i = 0; i < effects.length; ++i) {
               if (effects[i] != 0) {
                  switch(i) {
                     case 0:
                        // Healing goes to both hero and pet, and is refused only when neither is
                        // hurt.
                        int hurtCount = this.stats[2] < this.stats[3] ? 1 : 0;
                        if (this.pet != null) {
                           hurtCount |= this.pet.stats[2] < this.pet.stats[3] ? 1 : 0;
                        }

                        if (hurtCount == 0) {
                           return 3;
                        }

                        this.addHp(effects[i]);
                        if (this.pet != null) {
                           this.pet.addHp(effects[i]);
                        }
                        break;
                     case 1:
                        this.gainMaxHealth(effects[i]);
                        break;
                     case 2:
                        // Energy items are refused at full energy unless they also heal.
                        if (this.stats[4] == this.stats[5] && effects[0] == 0) {
                           return 2;
                        }

                        this.gainEnergy(effects[i], true);
                        break;
                     case 3:
                        this.gainMaxEnergy(effects[i], true);
                        break;
                     default:
                        // Other stats go into the permanent statsBonus; mode 6 recalculates
                        // without refilling.
                        this.statsBonus[i] = (short)(this.statsBonus[i] + effects[i]);
                        this.recalcStats((byte)6);
                  }
               }
            }

            this.clampStats();
            if (this.pet != null) {
               this.pet.clampStats();
            }

            --item.attrs[2];
            if (item.attrs[2] <= 0) {
               this.bag.remove(String.valueOf(key));
            }

            AchievementTable.updateProgress((byte)3, 1);
            return 0;
         }
      } else {
         return 1;
      }
   }

   public final byte useItem(Item item) {
      return this.useItem(item.getPackedKey());
   }

   /**
    * Uses the first bag item found with id 0 or 1 for kind 0, or 2 or 3 for kind 1. Returns true
    * when one is found, whatever useItem reported.
    */
   public final boolean useQuickItem(byte kind) {
      Enumeration entries;
      Item template;
      Item owned;
      switch(kind) {
         case 0:
            for(short id = 0; id < 2; ++id) {
               template = Item.create((short)1, id);
               entries = this.bag.elements();

               while(entries.hasMoreElements()) {
                  if ((owned = (Item)entries.nextElement()).getIndex() == template.getIndex()) {
                     this.useItem(owned);
                     return true;
                  }
               }
            }
            break;
         case 1:
            for(short id = 2; id < 4; ++id) {
               template = Item.create((short)1, id);
               entries = this.bag.elements();

               while(entries.hasMoreElements()) {
                  if ((owned = (Item)entries.nextElement()).getIndex() == template.getIndex()) {
                     this.useItem(owned);
                     return true;
                  }
               }
            }
      }

      return false;
   }

   /**
    * Removes count units, and the entry leaves the bag when nothing remains. An unknown key is
    * only logged, showing its low 12 bits.
    */
   public final boolean dropItem(int key, int count) {
      Item item;
      if ((item = (Item)this.bag.get(String.valueOf(key))) == null) {
         System.out.println("丢弃的物品不存在，id =  " + (key & 0xfff));
         return false;
      } else {
         int left;
         if ((left = item.attrs[2] - count) > 0) {
            item.attrs[2] = (short)left;
         } else {
            item.attrs[2] = (short)left;
            this.bag.remove(String.valueOf(key));
         }

         return true;
      }
   }

   public final boolean dropItem(Item item, int count) {
      return this.dropItem(item.getPackedKey(), count);
   }

   /**
    * Copies the hero's animation set index into Game.heroClass; null is passed through unchanged.
    */
   public static final Hero applyHeroClass(Hero hero) {
      if (hero == null) {
         return null;
      } else {
         Game.heroClass = (byte)hero.attributes[6];
         return hero;
      }
   }

   public final void addPlayTime(int amount) {
      this.playTime += amount;
   }

   // called by SaveManager before the hero record is written: the level the hero is in
   public final void prepareSave() {
      this.progress = Game.levelIndex;
   }

   // called by MissionTask after an escape round restarts the level (object slots are new)
   public final void resetState() {
      this.lockedTarget = -1;
      this.setState((short)0);
   }

   /**
    * Entering town switches to animation set 68 or 75, sets flags 16 and 8, and places the camera
    * 120 and 160 pixels up and left of the hero. Leaving summons the pet when scene value 6 is not
    * -1, then restores either the class animation set or battle set 2.
    */
   public final void setInTown(boolean enter) {
      if (enter) {
         this.inTown = true;
         this.setFlag(16);
         this.setFlag(8);
         this.attributes[6] = this.townType == 2 ? (short)68 : (short)75;
         this.setState((short)0);
         this.onStateChanged();
         this.attributes[7] = 0;
         Game.enterMode(this, 15);
         Game.setCamera(this.attributes[8] - 120, this.attributes[9] - 160);
      } else {
         this.inTown = false;
         if (Game.sceneValues[6] != -1) {
            this.summonPet();
         }

         if (isBattleMode()) {
            this.attributes[15] = 1;
            this.attributes[16] = 1;
            this.attributes[6] = 2;
         } else {
            this.attributes[6] = Game.heroClass;
         }

         this.setState((short)0);
      }

   }

   /**
    * Town movement at a fixed speed of 4, with one pose per direction; no combat states run.
    */
   public final void updateTown() {
      this.stats[1] = 4;
      if (Input.hasNewInput()) {
         this.advanceCombos();
      }

      this.readInput();
      switch(this.actionMode) {
         case 0:
            return;
         case 1:
            this.attributes[7] = townFrames[0];
            this.heading = 2;
            break;
         case 2:
            this.attributes[7] = townFrames[1];
            this.heading = 3;
            break;
         case 3:
            this.attributes[7] = townFrames[2];
            this.heading = 0;
            this.facing = this.getDirectionSide(this.heading);
            this.applyFaceDirection();
            break;
         case 4:
            this.attributes[7] = townFrames[2];
            this.heading = 1;
            this.facing = this.getDirectionSide(this.heading);
            this.applyFaceDirection();
      }

      if (this.attributes[15] != this.heading) {
         this.applyHeading();
      }

      this.moveAndCollide(this.attributes[15], this.stats[1], this.stats[1]);
   }

   public final void paintBase(Graphics g, int x, int y) {
      super.paint(g, x, y);
   }

   /**
    * True when Game.battleMode is 1, 2 or 3.
    */
   public static final boolean isBattleMode() {
      for(int i = 0; i < battleModes.length; ++i) {
         if (Game.battleMode == battleModes[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks a copy of the hero's draw box against every scene object. Touched Jumpers are picked
    * up. An unfired CastSkill fires once: it puts the hero into state 23 and deals 50 through
    * takeHit.
    */
   public static final void checkSceneContacts(Hero hero) {
      for(int i = 0; i < Game.sceneObjects.size(); ++i) {
         GameObject obj = (GameObject)Game.sceneObjects.elementAt(i);
         short[] body = hero.getDrawBox();
         short[] box = new short[4];
         System.arraycopy(body, 0, box, 0, body.length);
         if (GameUtil.rectsIntersect(box, obj.getDrawBox())) {
            if (obj instanceof Jumper) {
               ((Jumper)obj).pickUp(hero);
            }

            if (obj instanceof CastSkill && !((CastSkill)obj).fired) {
               CastSkill trap = (CastSkill)obj;
               trap.setState((short)6);
               hero.setState((short)23);
               hero.takeHit(trap, 50);
               trap.fired = true;
            }
         }
      }

   }
}
