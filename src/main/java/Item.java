/**
 * Wraps one game entry by category (attrs[0]) and table index (attrs[1]), and resolves its name,
 * texts, price, icon and stats from the GameData table for category 0, 1 or 2. create builds an
 * instance, packs category and index into attrs[3] and copies per-entry bonuses for categories 0
 * and 1. generateLoot builds one item for each entry of a town table. buildTooltip assembles
 * display text, using "&" as a line break when multiline and spaces otherwise. enhance rolls a
 * percentage from enhanceRanges, scales bonuses, and stores the percentage and effect parameters
 * in attrs[7..10] for the tooltip to show.
 */
public final class Item {
   /**
    * Slot use seen here: 0 category, 1 table index, 3 packed key, 4 and 5 set by create, 7
    * enhancement percent, 8 effect kind, 9 and 10 effect durations in seconds.
    */
   public short[] attrs = new short[12];
   /**
    * Per-instance copy of the entry's bonus row for categories 0 and 1, so enhance can scale it
    * without touching GameData; category 2 items keep all zeros.
    */
   public short[] bonuses = new short[12];
   /**
    * Each row is {minimum percent, spread}: enhance adds randomBelow(spread) to the minimum, and
    * the chest tooltip prints minimum to minimum+spread, e.g. row 0 shows 50% to 91%.
    */
   private static final int[][] enhanceRanges;

   static {
      int[] indexPair = new int[]{1, 3};
      String[] statNames = new String[]{"\u751f\u547d\u503c", "\u6700\u5927\u751f\u547d\u503c", "\u4f53\u529b\u503c", "\u6700\u5927\u4f53\u529b\u503c", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u66b4\u51fb\u7387", "\u79fb\u52a8\u901f\u7387", "\u6389\u5b9d\u7387", "\u653b\u51fb\u52a0\u6210", "\u9632\u5fa1\u52a0\u6210", "\u7ecf\u9a8c"};
      short[] baseRange = new short[]{0, 30};
      // Indexed by stage in enhance and by a chest's parsed detail number in buildTooltip, so both
      // must stay within 0..5.
      enhanceRanges = new int[][]{{50, 41}, {40, 41}, {30, 31}, {30, 21}, {30, 26}, {30, 31}};
      String[] enhanceBonusTypes = new String[]{"\u653b\u51fb\u77f3", "\u9632\u5fa1\u77f3", "\u66b4\u51fb\u77f3", "\u5b9d\u7bb1\u4e4b\u77f3"};
      String[] enhanceBonusNames = new String[]{"\u653b\u51fb\u529b", "\u9632\u5fa1\u529b", "\u66b4\u51fb\u7387", "\u5b9d\u7bb1\u7b49\u7ea7"};
      String[] enhanceBonusDescs = new String[]{"\u653b\u51fb+10%", "\u9632\u5fa1+4", "\u66b4\u51fb+2%", "\u5b9d\u7bb1\u5347\u4e00\u7ea7"};
      String[] enhanceMessages = new String[]{"\u8be5\u6b66\u5668\u5df2\u5230\u9876\u7ea7,\u4e0d\u80fd\u5347\u7ea7\u4e86.", "\u5b9d\u77f3\u4e0d\u8db3,\u4e0d\u80fd\u5347\u7ea7.", "\u606d\u559c\u4f60,\u5347\u7ea7\u6210\u529f\u4e86!"};
   }

   public final short getType() {
      return this.attrs[0];
   }

   public final short getIndex() {
      return this.attrs[1];
   }

   /**
    * Reads column 0 of the category's text table; any category other than 0, 1 or 2 yields a fixed
    * fallback label instead of throwing.
    */
   public final String getName() {
      StringBuffer buffer = new StringBuffer();
      switch(this.attrs[0]) {
      case 0:
         buffer.append(GameData.equipment[this.attrs[1]][0]);
         break;
      case 1:
         buffer.append(GameData.consumables[this.attrs[1]][0]);
         break;
      case 2:
         buffer.append(GameData.items[this.attrs[1]][0]);
         break;
      default:
         buffer.append("\u672a\u547d\u540d");
      }

      return buffer.toString();
   }

   /**
    * Column 1 of the same text tables that getName reads.
    */
   public final String getDescription() {
      switch(this.attrs[0]) {
      case 0:
         return GameData.equipment[this.attrs[1]][1];
      case 1:
         return GameData.consumables[this.attrs[1]][1];
      case 2:
         return GameData.items[this.attrs[1]][1];
      default:
         return "\u65e0\u63cf\u8ff0";
      }
   }

   /**
    * Column 2; for treasure chests buildTooltip parses this text as an integer loot table number.
    */
   public final String getDetail() {
      switch(this.attrs[0]) {
      case 0:
         return GameData.equipment[this.attrs[1]][2];
      case 1:
         return GameData.consumables[this.attrs[1]][2];
      case 2:
         return GameData.items[this.attrs[1]][2];
      default:
         return "\u65e0\u63cf\u8ff0";
      }
   }

   /**
    * The price column differs per table: column 1 for categories 0 and 1, column 6 for category 2;
    * -1 flags an unknown category.
    */
   public final short getPrice() {
      switch(this.attrs[0]) {
      case 0:
         return GameData.equipmentStats[this.attrs[1]][1];
      case 1:
         return GameData.consumableStats[this.attrs[1]][1];
      case 2:
         return GameData.itemStats[this.attrs[1]][6];
      default:
         return -1;
      }
   }

   /**
    * Category 0 has no duration and returns -1, like unknown categories.
    */
   public final short getDuration() {
      switch(this.attrs[0]) {
      case 1:
         return GameData.consumableStats[this.attrs[1]][6];
      case 2:
         return GameData.itemStats[this.attrs[1]][7];
      default:
         return -1;
      }
   }

   /**
    * Column 3 for categories 0 and 1 but column 1 for category 2; buildTooltip switches on this
    * value for category 1.
    */
   public final short getCategory() {
      switch(this.attrs[0]) {
      case 0:
         return GameData.equipmentStats[this.attrs[1]][3];
      case 1:
         return GameData.consumableStats[this.attrs[1]][3];
      case 2:
         return GameData.itemStats[this.attrs[1]][1];
      default:
         return -1;
      }
   }

   /**
    * Category 3 gets icon 0 rather than the -1 returned for other unknown categories.
    */
   public final short getIconId() {
      switch(this.attrs[0]) {
      case 0:
         return GameData.equipmentStats[this.attrs[1]][0];
      case 1:
         return GameData.consumableStats[this.attrs[1]][0];
      case 2:
         return GameData.itemStats[this.attrs[1]][0];
      case 3:
         return 0;
      default:
         return -1;
      }
   }

   /**
    * Equality is by display name, so two distinct instances naming the same entry, even with
    * different enhancement, compare equal.
    */
   public final boolean equals(Object other) {
      if(!(other instanceof Item)) {
         return false;
      } else if(this != other && !this.getName().equals(((Item)other).getName())) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Reads a raw column of the category's stat row; the caller must pass a column valid for that
    * table.
    */
   public final short getStat(int index) {
      switch(this.attrs[0]) {
      case 0:
         return GameData.equipmentStats[this.attrs[1]][index];
      case 1:
         return GameData.consumableStats[this.attrs[1]][index];
      case 2:
         return GameData.itemStats[this.attrs[1]][index];
      default:
         return -1;
      }
   }

   /**
    * Category 0 returns this instance's enhanced copy, while 1 and 2 return the shared GameData
    * row itself, so writes to that array affect every item of the entry.
    */
   public final short[] getStatArray() {
      switch(this.attrs[0]) {
      case 0:
         return this.bonuses;
      case 1:
         return GameData.consumableBonuses[this.attrs[1]];
      case 2:
         return GameData.itemBonuses[this.attrs[1]];
      default:
         return null;
      }
   }

   public static final Item create(short type, short index) {
      Item item = new Item();
      item.attrs[0] = type;
      item.attrs[1] = index;
      // Category in the upper bits, table index in the lower 12 bits.
      item.attrs[3] = (short)(type << 12 | index);
      // Example packing: type 1, index 5 gives 4096 | 5 = 4101; an index of 4096 or more would
      // spill into the type bits.
      if(item.attrs[0] == 0) {
         System.arraycopy(GameData.equipmentBonuses[item.attrs[1]], 0, item.bonuses, 0, item.bonuses.length);
         item.attrs[4] = 1;
         item.attrs[5] = 10;
      } else if(item.attrs[0] == 1) {
         System.arraycopy(GameData.consumableBonuses[item.attrs[1]], 0, item.bonuses, 0, item.bonuses.length);
         item.attrs[4] = 1;
         item.attrs[5] = 6;
      }

      return item;
   }

   /**
    * Returns the attrs[3] value that create packed from type and index.
    */
   public final short getPackedKey() {
      return this.attrs[3];
   }

   /**
    * Same name test as equals, but both arguments must be non-null.
    */
   public static final boolean sameName(Item first, Item second) {
      return first.getName().equals(second.getName());
   }

   /**
    * Result holds equipment first, then consumables, then items, in table order; its length is the
    * sum of the three row lengths.
    */
   public static final Item[] generateLoot(byte table) {
      int equipmentCount = GameData.townEquipment[table].length;
      int consumableCount = GameData.townConsumables[table].length;
      int itemCount = GameData.townItems[table].length;
      int next = 0;
      Item[] loot = new Item[equipmentCount + consumableCount + itemCount];

      int i;
      for(i = 0; i < equipmentCount; ++i) {
         loot[next++] = create((short)0, GameData.townEquipment[table][i]);
      }

      for(i = 0; i < consumableCount; ++i) {
         loot[next++] = create((short)1, GameData.townConsumables[table][i]);
      }

      for(i = 0; i < itemCount; ++i) {
         loot[next++] = create((short)2, GameData.townItems[table][i]);
      }

      return loot;
   }

   /**
    * getType drives the outer switch; categories other than 0 and 1 produce an empty string.
    */
   public final String buildTooltip(boolean multiline) {
      StringBuffer buffer = new StringBuffer();
      switch(this.getType()) {
      case 0:
         // The multiline form omits the name and goes straight to the level requirement.
         if(multiline) {
            buffer.append("\u9700\u8981\u7b49\u7ea7" + this.getStat(2));
            // attrs[7] is nonzero only after enhance; effect lines appear only when equipment
            // column 3 is 0, the same test enhance uses before setting attrs[8..10].
            if(this.attrs[7] != 0) {
               buffer.append("&\u9664\u79fb\u52a8\u901f\u7387\u5916\u6240\u6709\u5c5e\u6027\u989d\u5916\u90fd\u52a0\u6210\u4e86" + this.attrs[7] + "%");
               if(GameData.equipmentStats[this.attrs[1]][3] == 0) {
                  switch(this.attrs[8]) {
                  case 0:
                     buffer.append("&\u9644\u52a0\u6bd2\u6548\u679c,\u4f7f\u654c\u4eba\u53d7\u5230\u6301\u7eed\u4f24\u5bb3,\u89e6\u53d1\u51e0\u7387:" + this.attrs[7] + "%");
                     buffer.append("&\u6301\u7eed\u65f6\u95f4:" + this.attrs[9] + "\u79d2");
                     // Per-second damage is bonus 4 times the percent over 100, floored at 1:
                     // bonus 3 at 30% gives 90/100 = 0, shown as 1; bonus 20 at 50% gives 10.
                     int damagePerSecond = 1;
                     if(this.bonuses[4] * this.attrs[7] / 100 != 0) {
                        damagePerSecond = this.bonuses[4] * this.attrs[7] / 100;
                     }

                     buffer.append("&\u6bcf\u79d2\u4f24\u5bb3:" + damagePerSecond);
                     break;
                  case 1:
                     // This effect shows twice bonus 4 as its damage figure.
                     buffer.append("&\u9644\u52a0\u7206\u70b8\u6548\u679c,\u77ac\u95f4\u5bf9\u654c\u4eba\u9020\u6210\u9ad8\u989d\u4f24\u5bb3,\u89e6\u53d1\u51e0\u7387:" + this.attrs[7] + "&\u9020\u6210" + this.bonuses[4] * 2 + "\u70b9\u4f24\u5bb3.");
                     break;
                  case 2:
                     // Unlike the first effect, this per-second figure has no floor of 1 and can
                     // print 0.
                     buffer.append("&\u9644\u52a0\u51b0\u51bb\u6548\u679c,\u4e00\u5b9a\u51e0\u7387\u4f7f\u654c\u4eba\u51b0\u51bb,\u89e6\u53d1\u51e0\u7387:" + this.attrs[7] + "&\u6301\u7eed\u65f6\u95f4:" + this.attrs[10] + "\u79d2" + "&\u6bcf\u79d2\u4f24\u5bb3:" + this.bonuses[4] * this.attrs[7] / 100);
                  }
               }
            }

            buffer.append("&" + this.getDescription());
            break;
         }

         // Single-line form: same content as above, starting with the name and separated by two
         // spaces.
         buffer.append(this.getName());
         buffer.append("  \u9700\u8981\u7b49\u7ea7" + this.getStat(2));
         if(this.attrs[7] != 0) {
            buffer.append("  \u9664\u79fb\u52a8\u901f\u7387\u5916\u6240\u6709\u5c5e\u6027\u989d\u5916\u90fd\u52a0\u6210\u4e86" + this.attrs[7] + "%");
            if(GameData.equipmentStats[this.attrs[1]][3] == 0) {
               switch(this.attrs[8]) {
               case 0:
                  buffer.append("  \u9644\u52a0\u6bd2\u6548\u679c,\u4f7f\u654c\u4eba\u53d7\u5230\u6301\u7eed\u4f24\u5bb3,\u89e6\u53d1\u51e0\u7387:" + this.attrs[7] + "%");
                  buffer.append("  \u6301\u7eed\u65f6\u95f4:" + this.attrs[9] + "\u79d2");
                  int damagePerSecond = 1;
                  if(this.bonuses[4] * this.attrs[7] / 100 != 0) {
                     damagePerSecond = this.bonuses[4] * this.attrs[7] / 100;
                  }

                  buffer.append("  \u6bcf\u79d2\u4f24\u5bb3:" + damagePerSecond);
                  break;
               case 1:
                  buffer.append("  \u9644\u52a0\u7206\u70b8\u6548\u679c,\u77ac\u95f4\u5bf9\u654c\u4eba\u9020\u6210\u9ad8\u989d\u4f24\u5bb3,\u89e6\u53d1\u51e0\u7387:" + this.attrs[7] + "  \u9020\u6210" + this.bonuses[4] * 2 + "\u70b9\u4f24\u5bb3.");
                  break;
               case 2:
                  buffer.append("  \u9644\u52a0\u51b0\u51bb\u6548\u679c,\u4e00\u5b9a\u51e0\u7387\u4f7f\u654c\u4eba\u51b0\u51bb,\u89e6\u53d1\u51e0\u7387:" + this.attrs[7] + "  \u6301\u7eed\u65f6\u95f4:" + this.attrs[10] + "\u79d2" + "  \u6bcf\u79d2\u4f24\u5bb3:" + this.bonuses[4] * this.attrs[7] / 100);
               }
            }
         }

         buffer.append(" " + this.getDescription());
         break;
      case 1:
         // Categories 1 and 4 show name and description; 2 is a chest; anything else falls to the
         // default layout.
         switch(this.getCategory()) {
         case 1:
         case 4:
            buffer.append(this.getName());
            buffer.append("  " + this.getDescription());
            break;
         case 2:
            // Treasure chest: list the possible contents and the bonus range.
            if(multiline) {
               buffer.append("&\u5f00\u542f\u6b64\u5b9d\u7bb1\u5c06\u968f\u673a\u83b7\u53d6\u4e0b\u5217\u7269\u54c1\u4e2d\u7684\u4e00\u4e2a:");
               // Integer.parseInt throws NumberFormatException if the detail text is not a number;
               // the result is cast to byte to select the town tables.
               Item[] loot = generateLoot((byte)Integer.parseInt(this.getDetail()));

               for(int i = 0; i < loot.length; ++i) {
                  buffer.append("& " + loot[i].getName());
               }

               // The same detail number picks the enhanceRanges row, so the chest's range matches
               // what enhance would roll for that stage.
               buffer.append("& \u5e76\u4e14,\u9664\u79fb\u52a8\u901f\u7387\u5916\u6240\u6709\u5c5e\u6027\u989d\u5916\u52a0\u6210" + enhanceRanges[Integer.parseInt(this.getDetail())][0] + "%\u5230" + (enhanceRanges[Integer.parseInt(this.getDetail())][0] + enhanceRanges[Integer.parseInt(this.getDetail())][1]) + "%");
               buffer.append("&" + this.getDescription());
            } else {
               buffer.append("\u5f00\u542f\u6b64\u5b9d\u7bb1\u5c06\u968f\u673a\u83b7\u53d6\u4e0b\u5217\u7269\u54c1\u4e2d\u7684\u4e00\u4e2a:");
               Item[] loot = generateLoot((byte)Integer.parseInt(this.getDetail()));

               for(int i = 0; i < loot.length; ++i) {
                  buffer.append("  " + loot[i].getName());
               }

               buffer.append("  \u5e76\u4e14,\u9664\u79fb\u52a8\u901f\u7387\u5916\u6240\u6709\u5c5e\u6027\u989d\u5916\u52a0\u6210" + enhanceRanges[Integer.parseInt(this.getDetail())][0] + "%\u5230" + (enhanceRanges[Integer.parseInt(this.getDetail())][0] + enhanceRanges[Integer.parseInt(this.getDetail())][1]) + "%");
               buffer.append(" " + this.getDescription());
            }
            break;
         default:
            // The default layout starts with two spaces before the name, unlike categories 1 and
            // 4.
            buffer.append("  " + this.getName());
            if(multiline) {
               buffer.append("&");
            } else {
               buffer.append(" ");
            }

            buffer.append(this.getDescription());
         }
      }

      return buffer.toString();
   }

   /**
    * stage must index enhanceRanges (0..5), and attrs[1] must be an equipment index because
    * equipmentStats is read below.
    */
   public final void enhance(int stage) {
      // Example: stage 2 uses row {30, 31}, so the percent is 30 plus randomBelow(31).
      int percent = enhanceRanges[stage][0] + GameUtil.randomBelow(enhanceRanges[stage][1]);

      // Scale every bonus except slot 7 by the rolled percentage.
      for(int i = 0; i < this.bonuses.length; ++i) {
         if(i != 7) {
            // Integer scaling by (percent + 100) / 100: bonus 20 at 30% becomes 20 * 130 / 100 =
            // 26; a small bonus such as 1 at 30% stays 1.
            this.bonuses[i] = (short)(this.bonuses[i] * (percent + 100) / 100);
         }
      }

      this.attrs[7] = (short)percent;
      if(GameData.equipmentStats[this.attrs[1]][3] == 0) {
         this.attrs[8] = (short)GameUtil.randomBelow(3);
         // Durations grow with stage: stage 1 gives 10 and 5 seconds, stage 3 gives 20 and 11; the
         // tooltip shows attrs[9] for the first effect kind and attrs[10] for the third.
         this.attrs[9] = (short)(10 + (stage - 1) * 5);
         this.attrs[10] = (short)(5 + (stage - 1) * 3);
      }

   }
}
