import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends GameObject {
   public static final short[] comboChain = new short[]{5, 6, 7, 42, 43};
   // animation played for each action state
   public static final short[][] actionAnimations = new short[][]{{0}, {1}, {2}, {3}, {4}, {5}, {40}, {41}, {8}, {9}, {10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}, {36}, {37}, {38}, {39}, {0}, {0}, {6}, {7}};
   public int[] bonusSlots = new int[5];
   public boolean[] unlockedFlags = new boolean[9];
   public boolean[] activeFlags = new boolean[9];
   private int actionMode;
   private boolean actionBlocked;
   private int comboIndex;
   public int elapsedTicks;
   public static int attackCooldown = -1;
   public Vector recordedKeys = new Vector();
   public Skill2[] skills = new Skill2[4];
   public short[] statsTotal = new short[12];
   public short[] statsBonus = new short[12];
   public int exp;
   public int expNeeded;
   public int regenTicks = 0;
   public int comboCount = 0;
   public int killCount;
   public int damageDealt;
   public int bestTime;
   public boolean hitLanded = false;
   public int chainCount = 0;
   public boolean autoRegen = true;
   private static int scrollX;
   public int bannerTick = 49;
   public static boolean showTimer;
   public static boolean critHit;
   public boolean hitEffectActive;
   public boolean effectActive;
   public static int idleFrames;
   public static boolean skillCharging;
   public static int hitX;
   public static int hitY;
   public int[][] comboKeys = new int[][]{new int[0], {32}, {128}, {2048}, {8192}, {262656}, {262656}, {260, 260}, {1032, 1032}};
   public static int idxState = 0;
   public static int idxPriority = 1;
   public static int idxCounter = 2;
   public static int idxHold = 3;
   public static int idxAction = 4;
   public static int idxPeriod = 5;
   public int[][] comboRows = new int[][]{{-2, -1, 0, 1, 0, 1}, {0, 1, 0, 0, 19, 6}, {0, 1, 0, 0, 29, 6}, {0, 1, 0, 0, 21, 6}, {0, 1, 0, 0, 22, 6}, {0, 2, 0, 0, 18, 1}, {0, 2, 0, 1, 18, 1}, {0, 1, 0, 1, 11, 6}, {0, 1, 0, 1, 12, 6}};
   public int lockedTarget = -1;
   public boolean levelUpPending;
   public int[][] bonusAmounts = new int[5][2];
   public static int[] bonusAmount = new int[7];
   public static int[] bonusTime = new int[7];
   public static boolean[] bonusOn = new boolean[7];
   public Hashtable items = new Hashtable();
   public Hashtable bag = new Hashtable();
   public Hashtable pets = new Hashtable(7);
   public Player2 pet = null;
   public int petSerial = 1;
   public int rank;
   public static final String[] equipMessages = new String[]{"装备成功", "等级不够", "这是其他职业的装备", "这件装备你已经穿上了"};
   public static final String[] useMessages = new String[]{"使用成功!", "没有此物品!", "体力值已满!", "生命值已满!"};
   public int moveBudget;
   public boolean inTown;
   public short townType;
   public static final short[] townFrames = new short[]{2, 1, 0, 0, 2, 1, 0, 0};
   public static final byte[] battleModes = new byte[]{1, 2, 3};

   public final void recordKey(int key) {
      if (!this.recordedKeys.contains(String.valueOf(key))) {
         this.recordedKeys.addElement(String.valueOf(key));
      }

   }

   public final int attackType() {
      return Game.classes[this.props[6]].frameAction(this.props[7], this.animState[0]);
   }

   public final void init() {
      this.stats = new short[34];
      this.stats[15] = this.props[23];
      this.stats[16] = this.props[24];
      this.stats[0xC] = this.props[25];
      this.stats[17] = this.props[26];
      this.stats[18] = this.props[27];
      this.stats[20] = 0;
      this.stats[22] = -1;
      this.stats[23] = -1;
      this.stats[24] = -1;
      this.stats[25] = -1;
      this.stats[26] = -1;
      if (Game.battleMode >= 1 && Game.battleMode <= 3) {
         this.props[6] = 2;
      } else {
         this.props[6] = (short)Game.heroClass;
      }

      short[] steps = GameData.questSteps[this.stats[20]];

      for(int i = 0; i < 4; ++i) {
         this.skills[i] = new Skill2(steps[i * 2], i);
      }

      this.stats[0] = 1;
      this.recalcStats((byte)0);
      this.props[3] = 0;
      this.moveDir = this.props[15];
      this.facing = this.props[16];
      attackCooldown = -1;
   }

   public final void refreshEquipment() {
      for(int slot = 0; slot < 5; ++slot) {
         if (this.stats[22 + slot] != -1) {
            Item item = (Item)this.items.get(String.valueOf(this.stats[22 + slot]));
            this.unequip(item);
            this.equip(item);
         }
      }

   }

   public final void recalcStats(byte mode) {
      this.statsTotal = new short[12];
      short level = this.stats[0];

      for(int i = 0; i < 12; ++i) {
         short cubic = GameData.eventZones[this.stats[20]][i][0];
         short square = GameData.eventZones[this.stats[20]][i][1];
         short linear = GameData.eventZones[this.stats[20]][i][2];
         short base = GameData.eventZones[this.stats[20]][i][3];
         int value = level * level * level * cubic / 100 + level * level * square / 100 + level * linear / 100 + base / 100;
         if (i == 11) {
            this.expNeeded = value;
         } else {
            this.statsTotal[i] = (short)value;
         }
      }

      this.stats[1] = this.statsTotal[7];

      for(int i = 0; i < 5; ++i) {
         if (this.stats[22 + i] != -1) {
            Item item = (Item)this.items.get(String.valueOf(this.stats[22 + i]));
            short[] itemStats = item.stats();

            for(int j = 0; j < 12; ++j) {
               this.statsTotal[j] = (short)(this.statsTotal[j] + itemStats[j]);
            }
         }
      }

      for(int i = 0; i < this.skills.length; ++i) {
         if (this.skills[i].level != 0 && this.skills[i].isPassive()) {
            short[] skillStats = this.skills[i].bonuses();

            for(int j = 0; j < 12; ++j) {
               this.statsTotal[j] = (short)(this.statsTotal[j] + skillStats[j]);
            }
         }
      }

      for(int i = 0; i < 12; ++i) {
         this.statsTotal[i] = (short)(this.statsTotal[i] + this.statsBonus[i]);
      }

      AchievementTable.grantAllRewards(this);
      this.stats[3] = this.statsTotal[1];
      this.stats[5] = this.statsTotal[3];
      if (mode == 0 || mode == 7) {
         this.stats[2] = this.stats[3];
         this.stats[4] = this.stats[5];
      }

      this.stats[6] = this.statsTotal[4];
      this.stats[7] = this.statsTotal[5];
      this.stats[6] = (short) (this.stats[6] + this.stats[6] * this.statsTotal[9] / 100);
      this.stats[7] = (short) (this.stats[7] + this.stats[7] * this.statsTotal[10] / 100);
      this.stats[8] = this.statsTotal[6];
      this.stats[21] = (short)(this.statsTotal[7] - this.stats[1]);
      this.stats[32] = this.statsTotal[8];
      if (this.stats[7] > 99) {
         AchievementTable.unlock(Game.hero, (byte)6);
      }

      if (this.stats[6] > 149) {
         AchievementTable.unlock(Game.hero, (byte)5);
      }

      if (this.stats[5] > 179) {
         AchievementTable.unlock(Game.hero, (byte)7);
      }

      this.clampStats();
   }

   public final void updateAnimation() {
      if (this.props[3] == 100) {
         super.playAnimation((short)1);
      } else if (this.props[3] == 33) {
         super.playAnimation((short)32);
      } else {
         super.playAnimation(actionAnimations[this.props[3]][0]);
      }
   }

   public final boolean update() {
      if (this.inTown) {
         this.updateTown();
         return false;
      } else {
         this.tickBonuses();
         AchievementTable.updateProgress((byte)1, this.elapsedTicks / 50);
         ++this.regenTicks;
         ++this.comboCount;
         switch(this.props[3]) {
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

         for(int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i].unlocked) {
               this.skills[i].setCooldown(this.skills[i].cooldown - 1);
            }
         }

         if (Input.hasNewInput()) {
            this.advanceCombos();
         }

         this.readInput();
         this.updateFacingInput();
         if (this.props[3] != 20 && !this.suspended && !this.frozen) {
            ++this.elapsedTicks;
         }

         if (this.elapsedTicks / 50 > this.bestTime) {
            this.bestTime = this.elapsedTicks / 50;
         }

         if (this.elapsedTicks % 50 == 49) {
            this.elapsedTicks = 0;
         }

         if (this.frameChanged()) {
            this.onFrameChanged();
         }

         if (attackCooldown >= 0) {
            --attackCooldown;
         }

         if (isBattleMode()) {
            if (this.actionMode != 1 && this.actionMode != 2 && this.actionMode != 0) {
               this.actionMode = 4;
            }

            if (this.props[15] == 6) {
               this.props[15] = 7;
            }
         }

         switch(this.props[3]) {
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
               this.updateAutoWalk();
         }

         if (this.frameChanged() && !this.hitLanded) {
            this.animState[1] += this.frameStep();
         }

         return false;
      }
   }

   public final void updateIdle() {
      if (Player2.projectiles.size() > 0) {
         for(int i = 0; i < Player2.projectiles.size(); ++i) {
            Projectile projectile;
            if ((projectile = (Projectile)Player2.projectiles.elementAt(i)) != null && projectile instanceof Jumper && projectile.touches(this)) {
               projectile.onTouch(Game.hero);
               Player2.projectiles.removeElementAt(i);
               break;
            }
         }
      }

      switch(this.actionMode) {
         case 0:
            ++this.actionTicks;
            if (isBattleMode()) {
               checkSceneContacts(this);
               if (this.frameChanged()) {
                  this.clampStats();
                  this.applyAttack();
                  this.moveDir = this.addEnergy(this.props[16]);
               }

               this.move(1, this.speedX(), this.speedY());
               return;
            }

            if (this.actionTicks > 40) {
               this.setAction((short)21);
               return;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.props[15] != this.moveDir) {
               this.applyFacing();
               this.applyDirection();
               this.setAction((short)1);
               return;
            }

            this.setAction((short)1);
            return;
         case 9:
         case 10:
         case 11:
         case 12:
            this.setAction((short)2);
            return;
         case 17:
            this.setAction((short)3);
            return;
         case 18:
            boolean collected = false;

            for(int i = 0; i < Player2.projectiles.size(); ++i) {
               Projectile projectile;
               if ((projectile = (Projectile)Player2.projectiles.elementAt(i)) != null && projectile.touches(this)) {
                  Game.music.play(2, 1);
                  projectile.onTouch(Game.hero);
                  Player2.projectiles.removeElementAt(i);
                  collected = true;
                  break;
               }
            }

            if (!collected) {
               this.setAction((short)5);
               return;
            }

            this.setAction((short)19);
            return;
         case 19:
            this.setAction((short)11);
            return;
         case 20:
            this.setAction((short)12);
            return;
         case 21:
            this.setAction((short)13);
            break;
         case 22:
            this.setAction((short)14);
            return;
         case 29:
            this.setAction((short)18);
      }

   }

   public final void updateWalk() {
      if (Player2.projectiles.size() > 0) {
         for(int i = 0; i < Player2.projectiles.size(); ++i) {
            Projectile projectile;
            if ((projectile = (Projectile)Player2.projectiles.elementAt(i)) != null && projectile instanceof Jumper && projectile.touches(this)) {
               projectile.onTouch(Game.hero);
               Player2.projectiles.removeElementAt(i);
               break;
            }
         }
      }

      if (Game.battleMode != 0 && this.actionBlocked) {
         this.setAction((short)0);
      } else {
         switch(this.actionMode) {
            case 0:
               this.setAction((short)0);
               return;
            case 1:
            case 2:
            case 3:
            case 4:
               if (isBattleMode()) {
                  checkSceneContacts(this);
                  if (this.frameChanged()) {
                     this.clampStats();
                     this.applyAttack();
                  }

                  if (this.props[15] != 2 && this.props[15] != 3) {
                     this.move(1, this.speedX() * 2, this.speedY());
                     if (this.moveDir != 0) {
                        this.applyDirection();
                     }

                     return;
                  } else {
                     this.move(1, this.speedX(), this.speedY());
                     this.move(this.props[15], this.speedX(), this.stats[1]);
                     return;
                  }
               } else {
                  if (this.props[15] != this.moveDir) {
                     this.applyFacing();
                     this.applyDirection();
                  }

                  this.move(this.props[15], this.stats[1], this.stats[1]);
                  return;
               }
            case 9:
            case 10:
            case 11:
            case 12:
               return;
            case 17:
               this.setAction((short)3);
               return;
            case 18:
               boolean collected = false;

               for(int i = 0; i < Player2.projectiles.size(); ++i) {
                  Projectile projectile;
                  if ((projectile = (Projectile)Player2.projectiles.elementAt(i)) != null && projectile.touches(this)) {
                     projectile.onTouch(Game.hero);
                     Player2.projectiles.removeElementAt(i);
                     collected = true;
                     break;
                  }
               }

               if (!collected) {
                  this.setAction((short)5);
                  return;
               }

               this.setAction((short)19);
               return;
            case 19:
               this.setAction((short)11);
               return;
            case 20:
               this.setAction((short)12);
               return;
            case 21:
               this.setAction((short)13);
               return;
            case 22:
               this.setAction((short)14);
         }

      }
   }

   public final void updateRun() {
      if (Player2.projectiles.size() > 0) {
         for(int i = 0; i < Player2.projectiles.size(); ++i) {
            Projectile projectile;
            if ((projectile = (Projectile)Player2.projectiles.elementAt(i)) != null && projectile instanceof Jumper && projectile.touches(this)) {
               projectile.onTouch(Game.hero);
               Player2.projectiles.removeElementAt(i);
               break;
            }
         }
      }

      if (this.actionBlocked) {
         this.setAction((short)0);
      } else {
         switch(this.actionMode) {
            case 0:
               if (this.actionTicks > 0) {
                  this.actionTicks = -1;
               } else {
                  --this.actionTicks;
               }

               if (this.actionTicks < -5) {
                  this.setAction((short)0);
               }

               this.move(this.props[15], this.stats[1], this.stats[1]);
               return;
            case 1:
            case 2:
            case 3:
            case 4:
               if (this.props[15] != this.moveDir) {
                  this.applyFacing();
                  this.applyDirection();
               }

               this.move(this.props[15], this.stats[1], this.stats[1]);
               return;
            case 9:
            case 10:
            case 11:
            case 12:
               if (this.props[15] != this.moveDir) {
                  this.applyFacing();
                  this.applyDirection();
               }

               this.move(this.props[15], this.stats[1], this.stats[1]);
               return;
            case 17:
               this.setAction((short)4);
               return;
            case 18:
               this.moveDir = this.addEnergy(this.props[16]);
               this.applyDirection();
               this.setAction((short)9);
               return;
            case 19:
               this.setAction((short)11);
               return;
            case 20:
               this.setAction((short)12);
               return;
            case 21:
               this.setAction((short)13);
               return;
            case 22:
               this.setAction((short)14);
         }

      }
   }

   public final void updateCombo() {
      if (this.frameChanged()) {
         this.clampStats();
         this.applyAttack();
         this.moveDir = this.addEnergy(this.props[16]);
         this.applyDirection();
      }

      switch(this.actionMode) {
         case 0:
            if (this.animationDone()) {
               if (this.chainCount > 0) {
                  --this.chainCount;
                  ++this.comboIndex;
                  if (this.comboIndex >= 5) {
                     this.comboIndex = 0;
                     this.setAction((short)0);
                     return;
                  }

                  this.setAction(comboChain[this.comboIndex]);
                  return;
               }

               this.setAction((short)0);
               return;
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.animationDone()) {
               this.setAction((short)1);
            }

            if (this.props[15] != this.moveDir) {
               this.applyFacing();
               this.applyDirection();
            }

            return;
         case 9:
         case 10:
         case 11:
         case 12:
            if (this.animationDone()) {
               this.setAction((short)2);
            }

            if (this.props[15] != this.moveDir) {
               this.applyFacing();
               this.applyDirection();
            }

            return;
         case 17:
            this.setAction((short)3);
            return;
         case 18:
            ++this.chainCount;
            if (this.animationDone()) {
               if (this.chainCount > 0) {
                  --this.chainCount;
                  ++this.comboIndex;
               } else {
                  this.comboIndex = 0;
               }

               if (this.comboIndex >= 5) {
                  this.comboIndex = 0;
                  this.setAction(comboChain[this.comboIndex]);
                  return;
               }

               this.setAction(comboChain[this.comboIndex]);
               return;
            }
            break;
         case 19:
            this.setAction((short)11);
            return;
         case 20:
            this.setAction((short)12);
            return;
         case 21:
            this.setAction((short)13);
            return;
         case 22:
            this.setAction((short)14);
      }

   }

   public final void updateState8() {
      this.isAttackFrame();
      this.applyAttack();
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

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
            if (this.animationDone()) {
               this.setAction((short)0);
            } else {
               if (this.frameChanged() && this.hitLanded) {
                  this.setAction((short)10);
               }

               this.move(this.props[15], this.stats[1], this.stats[1]);
            }

            return;
         case 18:
            if (this.animationDone()) {
               this.setAction((short)0);
               return;
            }
            break;
         case 19:
            if (this.skills[0] != null && this.skills[0].unlocked) {
               this.setAction((short)11);
               return;
            }
            break;
         case 20:
            if (this.skills[1] != null && this.skills[0].unlocked) {
               this.setAction((short)12);
               return;
            }
            break;
         case 21:
            if (this.skills[2] != null && this.skills[0].unlocked) {
               this.setAction((short)13);
               return;
            }
            break;
         case 22:
            if (this.skills[3] != null && this.skills[0].unlocked) {
               this.setAction((short)14);
               return;
            }
      }

   }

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
            if (this.animationDone()) {
               this.setAction((short)0);
            }

            this.move(this.props[15], this.stats[1], this.stats[1]);
            return;
         case 19:
            if (this.animationDone()) {
               this.setAction((short)0);
               return;
            }
            break;
         case 20:
            if (this.animationDone()) {
               this.setAction((short)0);
               return;
            }
            break;
         case 21:
            if (this.animationDone()) {
               this.setAction((short)0);
               return;
            }
      }

   }

   public final void updateSkill0() {
      ++this.actionTicks;
      this.applyAttack();
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateSkill1() {
      ++this.actionTicks;
      switch(this.actionMode) {
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.props[15] != this.moveDir) {
               this.applyFacing();
               this.applyDirection();
            }
      }

      this.applyAttack();
      if (this.animationDone() && !Input.isHeld(Skill2.thresholds[this.skills[1].keyIndex])) {
         this.setAction((short)8);
      }

   }

   public final void updateSkill2() {
      ++this.actionTicks;
      switch(this.actionMode) {
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.props[15] != this.moveDir) {
               this.applyFacing();
               this.applyDirection();
            }
      }

      this.applyAttack();
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateSkill3() {
      ++this.actionTicks;
      switch(this.actionMode) {
         case 1:
         case 2:
         case 3:
         case 4:
            if (this.props[15] != this.moveDir) {
               this.applyFacing();
               this.applyDirection();
            }
      }

      this.applyAttack();
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateState19() {
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateCharge() {
      this.isAttackFrame();
      if (this.animationDone()) {
         this.setAction((short)12);
      }

   }

   public final void updateState20() {
      this.applyAttack();
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateState22() {
      if (this.animationDone()) {
         this.setAction((short)0);
      }

      this.move(this.props[15], this.stats[1], this.stats[1]);
   }

   public final void updateRest() {
      if (this.actionMode > 0) {
         this.setAction((short)0);
      }

   }

   public final void updateState23() {
      if (this.animationDone()) {
         this.setAction((short)22);
      }

      this.move(this.props[15], this.stats[1], this.stats[1]);
   }

   public final void updateState26() {
      if (this.animationDone()) {
         this.setAction((short)22);
      }

      this.move(this.props[15], this.stats[1], this.stats[1]);
   }

   public final void updateState31() {
      if (this.animationDone()) {
         this.setAction((short)22);
      }

      this.move(this.props[15], this.stats[1], this.stats[1]);
   }

   public final void updateDeath() {
      if (this.animationDone()) {
         Game.changeScene((byte)5);
      }

   }

   public final void updateState36() {
      this.stats[6] = 5000;
      this.applyAttack();
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateState37() {
      switch(this.actionMode) {
         case 0:
            this.stats[1] = 12;
            this.moveDir = 1;
            this.applyDirection();
            break;
         case 1:
         case 6:
         case 9:
         case 14:
            this.stats[1] = 12;
            this.moveDir = 5;
            this.applyDirection();
            break;
         case 2:
         case 8:
         case 10:
         case 16:
            this.stats[1] = 12;
            this.moveDir = 7;
            this.applyDirection();
            break;
         case 3:
         case 11:
            this.stats[1] = 12;
            this.moveDir = 1;
            this.applyDirection();
            break;
         case 4:
         case 12:
            this.stats[1] = 12;
            this.moveDir = 1;
            this.applyDirection();
            break;
         case 5:
         case 13:
            this.stats[1] = 12;
            this.moveDir = 5;
            this.applyDirection();
            break;
         case 7:
         case 15:
            this.stats[1] = 12;
            this.moveDir = 7;
            this.applyDirection();
      }

      this.applyAttack();
      this.move(this.props[15], this.stats[1], this.stats[1]);
   }

   public final void updateScreenAttack() {
      this.stats[4] = this.stats[5];
      if (Game.sceneIds.tileAt((byte)2, Game.cameraX + 120, this.props[9]) != 1) {
         this.props[8] = (short)(Game.cameraX + 120);
      }

      if (this.animationDone()) {
         this.setAction((short)0);
      }

      if (this.frameChanged() && this.isAttackFrame()) {
         Game.queueEffect(1, 400);
         this.hitLanded = false;

         for(int i = 0; i < Game.objectCount; ++i) {
            GameObject obj;
            if ((obj = Game.objects[Game.objectSlots[i]]) != null && obj.isActive() && obj.isHittable()) {
               obj.moveDir = this.dirToward(obj.props[8], this.props[8]);
               obj.setAction((short)(13 + this.attackType()));
               obj.hurt(this, (Game.classes[this.props[6]].framePower(this.props[7], this.animState[0]) - 1) * 20);
            }
         }
      }

   }

   public final void updateState39() {
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateState40() {
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateState41() {
      if (this.animationDone()) {
         this.setAction((short)0);
      }

   }

   public final void updateAutoWalk() {
      this.walkToTarget();
   }

   public final void walkToTarget() {
      int dir = 1;
      if (this.props[8] < this.targetX) {
         dir = 1;
      } else if (this.props[8] > this.targetX) {
         dir = 0;
      } else if (this.props[9] < this.targetY) {
         dir = 3;
      } else if (this.props[9] > this.targetY) {
         dir = 2;
      }

      if (dir != this.props[15]) {
         this.setDir((short)dir);
      }

      this.facing = this.facingForDir((short)dir);
      this.applyFacing();
      if (!this.move(this.props[15], 0, 0)) {
         ++this.stuckCount;
      }

      // do not overshoot the target
      switch(this.props[15]) {
         case 0:
            if (this.lastX < this.targetX) {
               this.props[8] = this.targetX;
            }
            break;
         case 1:
            if (this.lastX > this.targetX) {
               this.props[8] = this.targetX;
            }
            break;
         case 2:
            if (this.lastY < this.targetY) {
               this.props[9] = this.targetY;
            }
            break;
         case 3:
            if (this.lastY > this.targetY) {
               this.props[9] = this.targetY;
            }
      }

      if (this.stuckCount >= 4 || this.props[8] == this.targetX && this.props[9] == this.targetY) {
         this.setAction((short)0);
         this.setDir(this.restDir);
         this.facing = this.facingForDir(this.restDir);
         this.applyFacing();
         if (this.hasFlag(2048)) {
            this.clearFlag(2048);
            --this.pendingMoves;
         }
      }

   }

   public final void paint(Graphics g, int cameraX, int cameraY) {
      if (this.stats[11] > 0) {
         if (Particle.overlayPool[1] == null) {
            Particle.setOverlay((byte)1, Game.effectSheet, (short)74, 80, 50, null, (byte)-1);
         }
      } else {
         Particle.overlayPool[1] = null;
      }

      this.addMoveBudget(Game.tickBudget);
      AchievementTable.updateProgress((byte)0, Game.tickBudget);
      if (this.inTown) {
         this.paintBase(g, cameraX, cameraY);
      } else {
         AnimationData anim;
         if ((anim = this.animation()) == null) {
            return;
         }

         anim.draw(g, this.props[7], this.animState[0], cameraX, cameraY, this.props[16] == 0, this.drawFlags);
         if (!this.hasFlag(8192)) {
            this.drawOverhead(g, cameraX, cameraY - 50);
         }

         if (this.exp >= this.expNeeded) {
            this.levelUp();
            Particle.setOverlay((byte)0, Game.effectSheet, (short)62, 120, 160, null, (byte)1);
            idleFrames = 0;
         }

         this.effectActive = Particle.overlayPool[0] != null && !Particle.overlayPool[0].isFinished();
         if (this.levelUpPending && !this.effectActive && idleFrames != 0) {
            GameObject.showDebug = false;
            this.levelUpPending = false;
         }

         ++idleFrames;
         if (showTimer) {
            showTimer = false;
            String digits = String.valueOf(this.elapsedTicks / 50);
            if (this.elapsedTicks / 50 != 0) {
               for(int i = 0; i < digits.length(); ++i) {
                  Particle.spawnWithDelta(Game.effectSheet, (short)(10 + digits.charAt(i) - 48), 170 - (digits.length() - i) * 25, 60, 0, 0, 0, 0, 0, 0, null, (byte)1);
                  if (i == digits.length() - 1) {
                     Particle.spawnWithDelta(Game.effectSheet, (short)32, 194, 60, 0, 0, 0, 0, 0, 0, null, (byte)1);
                  }
               }
            }
         }

         this.hitEffectActive = Particle.overlayPool[5] != null && !Particle.overlayPool[5].isFinished();
         if (critHit && !this.hitEffectActive) {
            int effect = GameUtil.randomBelow(2) + 39;
            Particle.setOverlayStatic((byte)5, Game.effectSheet, (short)effect, hitX, hitY, (byte)1);
            Particle.setOverlay((byte)6, Game.effectSheet, (short)61, 120, 160, null, (byte)1);
            Game.queueEffect(4, 400);
            critHit = false;
         }

         this.drawComboBonus(g);
         if (Game.debugConfig.values.length > 34 && Game.debugConfig.values[34] == 1) {
            g.setColor(0);
            g.fillRect(110, 35, 42, 20);
            StringBuffer sb;
            (sb = new StringBuffer()).append("第");
            sb.append(MissionTask.completedCount + 1);
            sb.append("轮");
            Text.drawText(g, sb.toString(), 131, 45, 3, 16580352);
         }
      }

   }

   public static final void drawScrollingBackground(Graphics g, int step) {
      scrollX -= step;
      if (scrollX + Game.bgImage.getWidth() * 2 < 240) {
         scrollX += Game.bgImage.getWidth();
      }

      g.drawImage(Game.bgImage, scrollX, 0, 0);
      g.drawRegion(Game.bgImage, 0, 0, Game.bgImage.getWidth(), Game.bgImage.getHeight(), 3, scrollX, Game.bgImage.getHeight(), 0);
      g.drawImage(Game.bgImage, scrollX + Game.bgImage.getWidth(), 0, 0);
      g.drawRegion(Game.bgImage, 0, 0, Game.bgImage.getWidth(), Game.bgImage.getHeight(), 3, scrollX + Game.bgImage.getWidth(), Game.bgImage.getHeight(), 0);
   }

   private void drawComboBonus(Graphics g) {
      if (this.bannerTick % 50 < 49) {
         ++this.bannerTick;
         g.drawImage(Game.statusBar, 228, 88, 10);
         g.setColor(16769536);
         g.fillRect(153 + this.bannerTick * 71 / 50, 87, 71 - this.bannerTick * 71 / 50, 1);
         g.setColor(16719360);
         g.fillRect(153 + this.bannerTick * 71 / 50, 88, 71 - this.bannerTick * 71 / 50, 1);
      }

      int combo = this.elapsedTicks / 50;
      StringBuffer sb;
      (sb = new StringBuffer()).append("攻击力+");
      int bonus = 0;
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

      if (this.props[3] >= 11 && this.props[3] <= 14) {
         bonus += this.skills[this.props[3] - 11].bonuses()[9];
      }

      if (bonus != 0) {
         sb.append(bonus);
      }

      sb.append("%");
      // nothing is drawn when no bonus number was appended
      if (sb.length() != 5) {
         int width = sb.length() * 12;
         int left = 235 - width;
         HudRenderer.drawTranslucentRect(g, 0, left, 93, width, 20, 60);
         Text.drawText(g, sb.toString(), left + width / 2, 103, 3, 16580352);
      }

   }

   public final byte[][] frameBoxes() {
      return null;
   }

   public final boolean isHittable() {
      if (this.stats != null && this.stats[2] == -1 || this.pet != null && this.pet.blocksHits()) {
         return false;
      } else if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.props[3] != 33 && this.props[3] != 20 && this.props[3] != 34 && this.props[3] != 23 && this.props[3] != 27 && this.props[3] != 11 && this.props[3] != 22 && this.props[3] != 37 && this.props[3] != 39 && this.props[3] != 40 && this.props[3] != 41 && this.props[3] != 38 && attackCooldown <= 0) {
         return true;
      } else {
         return false;
      }
   }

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
            this.moveDir = 2;
            break;
         case 2:
         case 10:
            this.moveDir = 3;
            break;
         case 3:
         case 11:
            this.moveDir = 0;
            break;
         case 4:
         case 12:
            this.moveDir = 1;
            break;
         case 5:
         case 13:
            this.moveDir = 4;
            break;
         case 6:
         case 14:
            this.moveDir = 5;
            break;
         case 7:
         case 15:
            this.moveDir = 6;
            break;
         case 8:
         case 16:
            this.moveDir = 7;
      }

      // input pointing opposite to the current direction
      if (this.moveDir == 2 && this.props[15] == 3) {
         this.actionBlocked = true;
      } else if (this.moveDir == 3 && this.props[15] == 2) {
         this.actionBlocked = true;
      } else if (this.moveDir == 0 && this.props[15] == 1) {
         this.actionBlocked = true;
      } else if (this.moveDir == 1 && this.props[15] == 0) {
         this.actionBlocked = true;
      } else if (this.moveDir == 4 && this.props[15] == 7) {
         this.actionBlocked = true;
      } else if (this.moveDir == 7 && this.props[15] == 4) {
         this.actionBlocked = true;
      } else if (this.moveDir == 5 && this.props[15] == 6) {
         this.actionBlocked = true;
      } else {
         if (this.moveDir == 6 && this.props[15] == 5) {
            this.actionBlocked = true;
         }

      }
   }

   public final void readInput() {
      if (Game.sceneId != 4) {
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

         for(int i = 0; i < this.comboRows.length; ++i) {
            if (this.comboRows[i][idxState] == -1 && !isBattleMode()) {
               if (this.actionMode == 0) {
                  this.actionMode = this.comboRows[i][idxAction];
                  best = i;
                  if (this.comboRows[i][idxHold] == 1 && Input.isHeld(this.comboKeys[i][this.comboKeys[i].length - 1]) && !isBattleMode()) {
                     if (!Game.pauseFlag && this.comboRows[i][idxAction] == 18 && !isBattleMode()) {
                        this.actionMode = 0;
                        this.resetCombo(i);
                     }
                  } else {
                     if (!Game.pauseFlag && this.comboRows[i][idxHold] == 1 && this.comboRows[i][idxAction] == 18 && !isBattleMode()) {
                        this.actionMode = 0;
                     }

                     this.resetCombo(i);
                  }
               } else if (this.comboRows[i][idxPriority] > this.comboRows[best][idxPriority]) {
                  this.resetCombo(best);
                  this.actionMode = this.comboRows[i][idxAction];
                  best = i;
                  if (this.comboRows[i][idxHold] == 1 && Input.isHeld(this.comboKeys[i][this.comboKeys[i].length - 1]) && !isBattleMode()) {
                     if (!Game.pauseFlag && this.comboRows[i][idxAction] == 18 && !isBattleMode()) {
                        this.actionMode = 0;
                        this.resetCombo(i);
                     }
                  } else {
                     if (!Game.pauseFlag && this.comboRows[i][idxHold] == 1 && this.comboRows[i][idxAction] == 18) {
                        this.actionMode = 0;
                     }

                     this.resetCombo(i);
                  }
               }
            } else if (this.comboRows[i][idxState] >= 0 && !isBattleMode()) {
               this.comboRows[i][idxCounter]++;
               if (this.comboRows[i][idxCounter] % this.comboRows[i][idxPeriod] == 0) {
                  this.resetCombo(i);
               }
            }
         }

      }
   }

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

   public static final boolean isComboAction(short action) {
      if (action != 5 && action != 6 && action != 7 && action != 42 && action != 43) {
         return false;
      } else {
         return true;
      }
   }

   public final void setAction(short action) {
      this.requestedAction = action;
      this.previousAction = this.props[3];
      int slot = 4;
      this.onActionChange();
      if (isComboAction(this.lastAction) && this.comboCount < 20 && isComboAction(action)) {
         action = this.lastAction == 5 ? (short)6 : (this.lastAction == 6 ? (short)7 : (this.lastAction == 7 ? (short)42 : (this.lastAction == 42 ? (short)43 : (short)5)));
      }

      this.comboCount = 0;
      this.lastAction = this.props[3];
      this.props[3] = action;
      this.actionTicks = 0;
      this.applyFacing();
      this.applyDirection();
      switch(this.lastAction) {
         case 0:
            this.comboIndex = 0;
      }

      switch(this.props[3]) {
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
            this.moveDir = this.addEnergy(this.props[16]);
            this.applyDirection();
            short cost = this.skills[slot].energyCost();
            if (!this.skills[slot].unlocked) {
               this.setAction((short)0);
               return;
            }

            if (this.skills[slot].cooldown != 0) {
               Game.floatingTexts.addElement(new FloatingText(13, "技能冷却中!", this.props[8], this.props[9]));
               this.setAction((short)0);
               return;
            }

            if (this.stats[4] - cost < 0) {
               Game.floatingTexts.addElement(new FloatingText(9, -1, this.props[8], this.props[9]));
               this.setAction((short)0);
               return;
            }

            this.addEnergy(-cost);
            this.skills[slot].setCooldown(this.skills[slot].cooldownMax * 100 / 100);
            Game.music.play(12, 1);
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

      switch(this.props[3]) {
         case 5:
         case 6:
         case 7:
         case 42:
         case 43:
            skillCharging = false;
            if (this.stats[4] < this.stats[17]) {
               this.setAction((short)0);
               Game.floatingTexts.addElement(new FloatingText(9, -1, this.props[8], this.props[9]));
               return;
            }
            break;
         case 11:
         case 21:
            break;
         case 12:
         case 13:
         case 14:
            if (this.lastAction != action) {
               skillCharging = true;
               Game.music.play(12, 1);
            }
            break;
         default:
            skillCharging = false;
      }

      this.updateAnimation();
      this.stats[1] = (short)((this.speedX() + this.stats[21]) / 2);
   }

   public final void applyAttack() {
      if (this.frameChanged() && this.isAttackFrame()) {
         if (this.props[3] != 5 && this.props[3] != 6 && this.props[3] != 7) {
            if (this.props[3] == 12) {
               if (this.stats[4] < this.skills[1].energyCost()) {
                  this.setAction((short)8);
                  Game.floatingTexts.addElement(new FloatingText(9, -1, this.props[8], this.props[9]));
               } else {
                  this.addEnergy(-this.skills[1].energyCost());
               }
            }
         } else if (this.stats[4] < this.stats[17]) {
            this.setAction((short)8);
            Game.floatingTexts.addElement(new FloatingText(9, -1, this.props[8], this.props[9]));
         } else {
            this.addEnergy(-this.stats[17]);
         }

         this.hitLanded = false;

         for(int i = 0; i < Game.objectCount; ++i) {
            GameObject obj;
            if ((obj = Game.objects[Game.objectSlots[i]]) != null && this.canHit(obj) && obj.isActive() && obj.isHittable() && GameUtil.rectsIntersect(this.attackBox(), obj.bodyBox())) {
               // the target may dodge; states 4-8 dodge with a third of the chance
               if ((obj.props[3] != 4 && obj.props[3] != 5 && obj.props[3] != 6 && obj.props[3] != 7 && obj.props[3] != 8 || !GameUtil.rollChance(obj.stats[13] / 3, 100)) && (obj.props[3] == 4 || obj.props[3] == 5 || obj.props[3] == 6 || obj.props[3] == 7 || obj.props[3] == 8 || !GameUtil.rollChance(obj.stats[13], 100))) {
                  obj.moveDir = this.dirToward(obj.props[8], this.props[8]);
                  if (!(obj instanceof BattleState) && !(obj instanceof CastSkill)) {
                     obj.setAction((short)(13 + this.attackType()));
                  }

                  int power = Game.classes[this.props[6]].framePower(this.props[7], this.animState[0]);
                  int damage = GameUtil.randomBelow(10) * this.stats[6] / 100 + this.stats[6];
                  int critChance = this.stats[8];
                  if (this.stats[2] * 100 / this.stats[3] <= 50 && this.pet != null) {
                     critChance += this.pet.stats[27];
                  }

                  hitX = obj.props[8];
                  hitY = obj.props[9];
                  if (GameUtil.rollPercent(critChance)) {
                     damage <<= 1;
                     critHit = true;
                     if (obj instanceof Enemy) {
                        ((Enemy)obj).isBoss = true;
                     }
                  } else {
                     critHit = false;
                     int effect = GameUtil.randomBelow(5) + 33;
                     if (this.props[3] == 9 || this.props[3] == 13) {
                        effect = 38;
                     }

                     Particle.spawnStatic(Game.effectSheet, (short)effect, hitX, hitY, (byte)1);
                     if (obj instanceof Enemy) {
                        ((Enemy)obj).isBoss = false;
                     }
                  }

                  int combo;
                  if ((combo = this.elapsedTicks / 50) >= 100) {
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

                  if (this.props[3] >= 11 && this.props[3] <= 14) {
                     damage = damage + this.skills[this.props[3] - 11].bonuses()[4] + this.stats[6] * this.skills[this.props[3] - 11].bonuses()[9] / 100;
                  }

                  obj.hurt(this, damage);
                  if (power > 4) {
                     Game.queueEffect(5, 400);
                  }

                  this.hitLanded = true;
                  this.elapsedTicks += 50;
                  this.elapsedTicks = this.elapsedTicks / 50 * 50;
                  this.bannerTick = 0;
               } else {
                  boolean dodge = true;
                  Enemy enemy;
                  if (obj instanceof Enemy && ((enemy = (Enemy)obj).stunned || enemy.props[9] != enemy.groundY)) {
                     dodge = false;
                  }

                  if (dodge) {
                     obj.setAction((short)9);
                  }
               }
            }
         }

         this.hitSceneObjects();
         if (this.hitLanded) {
            if (isComboAction(this.props[3]) && this.props[3] != 43 || this.props[3] == 9) {
               if (GameUtil.rollPercent(75)) {
                  Game.music.play(8, 1);
               } else {
                  Game.music.play(6, 1);
               }
            }
         } else if (this.props[3] != 43) {
            Game.music.play(10, 1);
         }

         if (this.props[3] == 43) {
            Game.music.play(7, 1);
         }

         if (this.props[3] >= 11 && this.props[3] <= 14) {
            Game.music.play(6 + GameUtil.randomRange(0, 1) * 2, 1);
         } else if (GameUtil.rollPercent(10)) {
            Game.music.play(4, 1);
         } else if (GameUtil.rollPercent(10)) {
            Game.music.play(5, 1);
         }

      }
   }

   public final boolean hurt(GameObject attacker, int amount) {
      if (this.hasFlag(8192)) {
         return false;
      } else {
         int damage;
         if ((damage = attacker.stats[6] + amount - this.stats[7]) <= 0) {
            damage = GameUtil.randomBelow(6);
         }

         if (Game.gameFlags[44] == 0 && this.stats[2] < damage) {
            this.stats[2] = 1;
         } else {
            this.stats[2] -= damage;
         }

         this.damageDealt += damage;
         Game.floatingTexts.addElement(new FloatingText(13, damage, this.props[8] - 20, this.props[9]));
         if (this.stats[2] <= 0) {
            this.setAction((short)33);
            this.setFlag(16384);
         }

         if (this.lockedTarget != -1) {
            Game.objects[this.lockedTarget].setAction((short)1);
            this.lockedTarget = -1;
         }

         Game.needsRedraw = true;
         return true;
      }
   }

   public final void loseHealth(int amount) {
      if (!this.hasFlag(8192)) {
         this.stats[2] -= amount;
         if (this.stats[2] <= 0) {
            this.setAction((short)33);
            this.setFlag(16384);
         }

      }
   }

   private void hitSceneObjects() {
      for(int i = 0; i < Game.slotCount; ++i) {
         GameObject obj;
         if ((obj = Game.objects[Game.slotList[i]]) != null && !(obj instanceof Player2) && this.canHit(obj) && obj.isHittable() && GameUtil.rectsIntersect(this.attackBox(), obj.bodyBox())) {
            obj.hurt(this, (Game.classes[this.props[6]].framePower(this.props[7], this.animState[0]) - 1) * 20);
            int effect = GameUtil.randomBelow(5) + 33;
            if (this.props[3] == 9 || this.props[3] == 13) {
               effect = 38;
            }

            Particle.spawnStatic(Game.effectSheet, (short)effect, obj.props[8], obj.props[9], (byte)1);
            this.hitLanded = true;
         }
      }

   }

   public final boolean isAttacking() {
      if (this.props[3] != 5 && this.props[3] != 5 && this.props[3] != 6 && this.props[3] != 7 && this.props[3] != 8 && this.props[3] != 9 && this.props[3] != 10 && this.props[3] != 11 && this.props[3] != 12 && this.props[3] != 13 && this.props[3] != 14 && this.props[3] != 15 && this.props[3] != 16 && this.props[3] != 17) {
         return false;
      } else {
         return true;
      }
   }

   public final void levelUp() {
      this.exp = 0;
      ++this.stats[0];
      if (this.stats[0] % 2 == 0) {
         ++this.stats[11];
      }

      this.recalcStats((byte)0);
      GameObject.showDebug = true;
      this.levelUpPending = true;
   }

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

   public final void endBonus(int slot) {
      if (bonusOn[slot]) {
         bonusOn[slot] = false;
         switch(slot) {
            case 2:
               slot -= 2;
               this.stats[6] = (short)(this.stats[6] - this.bonusAmounts[slot][0]);
               this.stats[1] = (short)(this.stats[1] - this.bonusAmounts[slot][0]);
               return;
            case 3:
               slot -= 2;
               this.stats[7] = (short)(this.stats[7] * 100 / (100 + this.bonusAmounts[slot][0]));
               return;
            case 4:
               return;
            case 5:
               slot -= 2;

               for(int i = 0; i < 4; ++i) {
                  this.skills[i].cooldownMax = 250;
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

   public final void applyBonus(int slot, short[] values, int duration) {
      switch(slot) {
         case 2:
            slot -= 2;
            this.startBonus(2, duration, 0, true);
            this.bonusAmounts[slot][0] = values[4];
            this.bonusAmounts[slot][1] = values[7];
            this.stats[6] = (short)(this.stats[6] + this.bonusAmounts[slot][0]);
            this.stats[1] = (short)(this.stats[1] + this.bonusAmounts[slot][0]);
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
               this.skills[i].setCooldown(0);
               this.skills[i].cooldownMax = 0;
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

   public final void drawBonusIcons(Graphics g) {
      int shown = 0;

      for(int slot = 2; slot <= 6; ++slot) {
         // blink while the bonus is about to run out
         if (bonusOn[slot] && (bonusTime[slot] > 5000 || bonusTime[slot] % 250 < 125)) {
            g.drawRegion(Game.iconSheet, 16 * (slot - 2), 0, 16, 16, 0, 60 + shown * 16, 40, 20);
            ++shown;
         }
      }

   }

   public final boolean addPet(Player2 newPet) {
      if (newPet == null) {
         return false;
      } else if (this.pets.size() >= 6) {
         return false;
      } else {
         newPet.petId = this.petSerial + 7;
         this.pets.put(newPet.petId + "", newPet);
         ++this.petSerial;
         return true;
      }
   }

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

   public final void summonPet() {
      if (this.pet == null) {
         return;
      } else {
         if (this.pet.props[1] >= Game.objects.length || Game.objects[this.pet.props[1]] != this.pet) {
            int slot;
            if ((slot = Game.findFreeSlot()) == -1) {
               return;
            }

            Game.objects[slot] = this.pet;
            this.pet.props[1] = (short)slot;
         }

         this.pet.clearFlag(8192);
         this.pet.summoned = true;
         this.pet.setFlag(16);
         this.pet.setFlag(8);
         this.pet.setAction((short)1);
         this.pet.setPosition(this.props[8], (short)(this.props[9] - 10));
      }
   }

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

   public final void heal(int amount) {
      this.stats[2] = (short)(this.stats[2] + amount);
      Game.floatingTexts.addElement(new FloatingText(0, amount, this.props[8], this.props[9]));
      this.clampStats();
   }

   public final void gainMaxHealth(int amount) {
      this.stats[3] = (short)(this.stats[3] + amount);
      this.heal(amount);
      Game.floatingTexts.addElement(new FloatingText(6, amount, this.props[8], this.props[9]));
   }

   public final void gainEnergy(int amount, boolean show) {
      this.stats[4] = (short)(this.stats[4] + amount);
      if (show) {
         Game.floatingTexts.addElement(new FloatingText(1, amount, this.props[8], this.props[9]));
      }

      this.clampStats();
   }

   public final void gainMaxEnergy(int amount, boolean show) {
      this.stats[5] = (short)(this.stats[5] + amount);
      this.gainEnergy(amount, show);
      if (show) {
         Game.floatingTexts.addElement(new FloatingText(7, amount, this.props[8], this.props[9]));
      }

   }

   public final void addExp(int amount) {
      this.exp += amount;
      if (amount > 0) {
         Game.floatingTexts.addElement(new FloatingText(2, amount, this.props[8], this.props[9]));
      }

   }

   public final void addRank(int amount) {
      if (this.rank < this.stats[10]) {
         this.rank = this.stats[10];
      }

      if ((this.rank += amount) < 32767) {
         this.stats[10] = (short)this.rank;
      } else {
         this.stats[10] = 32767;
      }

      if (amount > 0) {
         Game.floatingTexts.addElement(new FloatingText(3, amount, this.props[8], this.props[9]));
      }

      if (this.rank < 0) {
         this.rank = 0;
         this.stats[10] = 0;
      }

      if (this.rank > 99 && Game.sceneId != 8) {
         GameFrame.changeFrame(18);
         Game.changeScene((byte)17);
      }

   }

   public final boolean addEquipment(Item item, boolean show) {
      short maxKey = 0;
      Enumeration entries = this.items.elements();

      while(entries.hasMoreElements()) {
         Item owned;
         if ((owned = (Item)entries.nextElement()).baseId() == item.baseId()) {
            maxKey = owned.key() > maxKey ? owned.key() : maxKey;
         }
      }

      item.data[3] = (short)(item.data[3] + maxKey + 100);
      item.data[2] = 1;
      this.items.put(String.valueOf(item.key()), item);
      if (show) {
         Game.floatingTexts.addElement(new FloatingText(5, item.displayId(), this.props[8], this.props[9]));
      }

      return true;
   }

   public final boolean removeEquipment(int key, int count) {
      if (key < 0) {
         return false;
      } else {
         Item item = (Item)this.items.get(String.valueOf(key));
         if (item == null) {
            return false;
         } else if (item.data[6] == 1) {
            return false;
         } else {
            int left;
            if ((left = item.data[2] - count) > 0) {
               item.data[2] = (short)left;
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
         return this.removeEquipment(item.key(), count);
      }
   }

   public final short[] previewStats(Item item) {
      int slot = -1;
      switch(item.category()) {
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
            HudRenderer.dragOffset = item.stats()[7];
         }

         short oldSpeed = this.statsTotal[7];
         if (current != null) {
            Game.hero.unequip(current);
         }

         Game.hero.equip(item);
         HudRenderer.dragOffset = (short)(this.statsTotal[7] - oldSpeed);
         short[] preview = new short[34];

         for(int i = 0; i < preview.length; ++i) {
            preview[i] = Game.hero.stats[i];
         }

         Game.hero.unequip(item);
         if (current != null) {
            Game.hero.equip(current);
         }

         return preview;
      } else {
         return Game.hero.stats;
      }
   }

   public final int equip(int key) {
      Item item;
      if ((item = (Item)this.items.get(String.valueOf(key))).data[6] == 1) {
         return 3;
      } else if (this.stats[0] < item.attr(2)) {
         return 1;
      } else {
         int slot = -1;
         switch(item.category()) {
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
         this.stats[slot + 5] = item.data[4];
         this.recalcStats((byte)1);
         item.data[6] = 1;
         if (item.category() == 0) {
            int code = Integer.parseInt(item.code());
            int variant = code % 1000 / 100;
            switch(this.stats[20]) {
               case 0:
                  this.setLayer(3, code / 1000, 0);
                  break;
               case 1:
                  this.setLayer(0, variant, 0);
                  this.setLayer(2, code / 1000, 0);
                  break;
               case 2:
                  this.setLayer(0, code / 1000, 0);
            }
         }

         return 0;
      }
   }

   public final int equip(Item item) {
      return this.equip(item.key());
   }

   public final boolean unequip(int key) {
      Item item = (Item)this.items.get(String.valueOf(key));
      int slot = -1;
      switch(item.category()) {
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
      item.data[6] = 0;
      return true;
   }

   public final boolean unequip(Item item) {
      return this.unequip(item.key());
   }

   public final boolean addItem(Item item, boolean show) {
      if (item.data[0] == 1 && item.category() == 3) {
         Player2 newPet = Player2.create(-1);
         return Game.petBoxes[0].addPet(newPet);
      } else if (item.category() == 2) {
         // find the first free key above the item's base key
         short key = (short)(item.data[3] + 100);

         while(this.bag.get(String.valueOf(++key)) != null) {
         }

         item.data[3] = key;
         item.data[2] = 1;
         this.bag.put(String.valueOf(item.key()), item);
         if (show) {
            Game.floatingTexts.addElement(new FloatingText(4, item.displayId(), this.props[8], this.props[9]));
         }

         return true;
      } else {
         Enumeration keys = this.bag.keys();

         while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            Item owned;
            if (Item.sameName(owned = (Item)this.bag.get(name), item)) {
               ++owned.data[2];
               if (show) {
                  Game.floatingTexts.addElement(new FloatingText(4, item.displayId(), this.props[8], this.props[9]));
               }

               return true;
            }
         }

         ++item.data[2];
         this.bag.put(String.valueOf(item.key()), item);
         if (show) {
            Game.floatingTexts.addElement(new FloatingText(4, item.displayId(), this.props[8], this.props[9]));
         }

         return true;
      }
   }

   public final boolean addItems(Item item, int count, boolean checkPets) {
      if (item.category() != 3 && item.category() != 2) {
         Enumeration keys = this.bag.keys();

         while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            Item owned;
            if (Item.sameName(owned = (Item)this.bag.get(name), item)) {
               owned.data[2] += count;
               return true;
            }
         }

         item.data[2] += count;
         this.bag.put(String.valueOf(item.key()), item);
         return true;
      } else {
         for(int i = 0; i < count; ++i) {
            Item copy = Item.create((short)1, item.data[1]);
            if (checkPets && copy.baseId() == 46) {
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

   public final byte useItem(int key) {
      Item item;
      if ((item = (Item)this.bag.get(String.valueOf(key))) == null) {
         return 1;
      } else if (item.data[2] > 0) {
         short[] effects = item.stats();
         if (item.duration() > 0) {
            this.applyBonus(item.data[1], effects, item.duration());
            return 0;
         } else {
            for(int i = 0; i < effects.length; ++i) {
               if (effects[i] != 0) {
                  switch(i) {
                     case 0:
                        int hurtCount = this.stats[2] < this.stats[3] ? 1 : 0;
                        if (this.pet != null) {
                           hurtCount |= this.pet.stats[2] < this.pet.stats[3] ? 1 : 0;
                        }

                        if (hurtCount == 0) {
                           return 3;
                        }

                        this.heal((int)effects[i]);
                        if (this.pet != null) {
                           this.pet.heal((int)effects[i]);
                        }
                        break;
                     case 1:
                        this.gainMaxHealth(effects[i]);
                        break;
                     case 2:
                        if (this.stats[4] == this.stats[5]) {
                           return 2;
                        }

                        this.gainEnergy(effects[i], true);
                        break;
                     case 3:
                        this.gainMaxEnergy(effects[i], true);
                        break;
                     default:
                        this.statsBonus[i] = (short)(this.statsBonus[i] + effects[i]);
                        this.recalcStats((byte)6);
                  }
               }
            }

            this.clampStats();
            if (this.pet != null) {
               this.pet.clampStats();
            }

            --item.data[2];
            if (item.data[2] <= 0) {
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
      return this.useItem(item.key());
   }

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
                  if ((owned = (Item)entries.nextElement()).baseId() == template.baseId()) {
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
                  if ((owned = (Item)entries.nextElement()).baseId() == template.baseId()) {
                     this.useItem(owned);
                     return true;
                  }
               }
            }
      }

      return false;
   }

   public final boolean dropItem(int key, int count) {
      Item item;
      if ((item = (Item)this.bag.get(String.valueOf(key))) == null) {
         System.out.println("丢弃的物品不存在，id =  " + (key & 0xfff));
         return false;
      } else {
         int left;
         if ((left = item.data[2] - count) > 0) {
            item.data[2] = (short)left;
         } else {
            item.data[2] = (short)left;
            this.bag.remove(String.valueOf(key));
         }

         return true;
      }
   }

   public final boolean dropItem(Item item, int count) {
      return this.dropItem(item.key(), count);
   }

   public static final Hero applyHeroClass(Hero hero) {
      if (hero == null) {
         return null;
      } else {
         Game.heroClass = (byte)hero.props[6];
         return hero;
      }
   }

   public final void addMoveBudget(int amount) {
      this.moveBudget += amount;
   }

   public final void setInTown(boolean enter) {
      if (enter) {
         this.inTown = true;
         this.setFlag(16);
         this.setFlag(8);
         this.props[6] = this.townType == 2 ? (short)68 : (short)75;
         this.setAction((short)0);
         this.updateAnimation();
         this.props[7] = 0;
         Game.enterMode(this, 15);
         Game.setCamera(this.props[8] - 120, this.props[9] - 160);
      } else {
         this.inTown = false;
         if (Game.gameFlags[6] != -1) {
            this.summonPet();
         }

         if (isBattleMode()) {
            this.props[15] = 1;
            this.props[16] = 1;
            this.props[6] = 2;
         } else {
            this.props[6] = (short)Game.heroClass;
         }

         this.setAction((short)0);
      }

   }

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
            this.props[7] = townFrames[0];
            this.moveDir = 2;
            break;
         case 2:
            this.props[7] = townFrames[1];
            this.moveDir = 3;
            break;
         case 3:
            this.props[7] = townFrames[2];
            this.moveDir = 0;
            this.facing = this.facingForDir(this.moveDir);
            this.applyFacing();
            break;
         case 4:
            this.props[7] = townFrames[2];
            this.moveDir = 1;
            this.facing = this.facingForDir(this.moveDir);
            this.applyFacing();
      }

      if (this.props[15] != this.moveDir) {
         this.applyDirection();
      }

      this.move(this.props[15], this.stats[1], this.stats[1]);
   }

   public final void paintBase(Graphics g, int cameraX, int cameraY) {
      super.paint(g, cameraX, cameraY);
   }

   public static final boolean isBattleMode() {
      for(int i = 0; i < battleModes.length; ++i) {
         if (Game.battleMode == battleModes[i]) {
            return true;
         }
      }

      return false;
   }

   public static final void checkSceneContacts(Hero hero) {
      for(int i = 0; i < Game.sceneObjects.size(); ++i) {
         GameObject obj = (GameObject)Game.sceneObjects.elementAt(i);
         short[] body = hero.bodyBox();
         short[] box = new short[4];
         System.arraycopy(body, 0, box, 0, body.length);
         if (GameUtil.rectsIntersect(box, obj.bodyBox())) {
            if (obj instanceof Jumper) {
               ((Jumper)obj).onTouch(hero);
            }

            if (obj instanceof CastSkill && !((CastSkill)obj).triggered) {
               CastSkill trap = (CastSkill)obj;
               trap.setAction((short)6);
               hero.setAction((short)23);
               hero.hurt(trap, 50);
               trap.triggered = true;
            }
         }
      }

   }
}
