/*
 * Saves and loads game progress in MIDP record stores, one per kind of data: RMS_RZSG_ROL holds
 * the hero, RMS_RZSG_SEN the scene and mission state, RMS_RZSG_PUB the warehouse, and RMS_RZSG_CFG
 * writes and reads nothing. In the ROL and SEN stores the record id is the save slot, 1 to 3,
 * while slots and slotLabels are indexed from 0. saveRecord runs serializeRecord then writeRecord,
 * and loadRecord runs readRecord then deserializeRecord, so both serializers must handle the same
 * fields in the same order. A one-byte record marks an empty slot and is skipped on load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
  public static byte currentSlot = 1;
  public static Hero[] slots = new Hero[3];
  public static String[] slotLabels = null;

  /** Clear save slot */
  public static final void clearSlot(int slot) {
    RecordStore store = null;
    try {
      // Memory is cleared first, so the in-memory slot is empty even if a record store below fails
      // to open.
      slotLabels[slot - 1] = "此存档尚未使用!";
      slots[slot - 1] = null;
      // Opened without creating, the store must already exist; any failure is caught and ends the
      // method.
      store = RecordStore.openRecordStore("RMS_RZSG_ROL", false);
      if (store != null) {
        // A one-byte record is what loadRecord treats as empty.
        byte[] data = new byte[] { 0 };
        store.setRecord(slot, data, 0, data.length);
      }
      store.closeRecordStore();
      store = RecordStore.openRecordStore("RMS_RZSG_SEN", false);
      if (store != null) {
        byte[] data = new byte[] { 0 };
        store.setRecord(slot, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (Exception closing) {
      }
      return;
    }
  }
  
  /**
   * Writes the fields for the named store through out, which wraps bytes, and returns what bytes
   * holds; the caller supplies both so it can close them afterwards.
   */
  private static byte[] serializeRecord(String name, int slot,
  		ByteArrayOutputStream bytes, DataOutputStream out) throws Exception {
  	
  	byte[] data = null;
  	
  	if (name.equals("RMS_RZSG_ROL")) {
  		Game.player.prepareSave();
  		// x and y go first; deserializeRecord reads and discards them.
  		out.writeInt(Game.player.attributes[8]);
  		out.writeInt(Game.player.attributes[9]);
  		
  		out.writeInt(Game.player.progress);
  		out.writeInt(Game.player.playTime);
  		// Each array is written as an int length followed by its elements, which lets the reader
  		// size it.
  		out.writeInt(Game.player.stats.length);
  		
  		for (int i = 0; i < Game.player.stats.length; i++) {
  			out.writeShort(Game.player.stats[i]);
  		}
  		
  		// Equipment entries carry attrs and bonuses, bag entries only attrs; the reader rebuilds
  		// both tables keyed by Item.getPackedKey.
  		Enumeration equipmentKeys = Game.player.items.keys();
  		out.writeInt(Game.player.items.size());
  		Item item;
  		while (equipmentKeys.hasMoreElements()) {
  			item = (Item) Game.player.items.get(equipmentKeys.nextElement());
  			GameUtil.writeShortArray(item.attrs, out);
  			GameUtil.writeShortArray(item.bonuses, out);
  		}
  		
  		Enumeration keys;
  		out.writeInt(Game.player.bag.size());
  		keys = Game.player.bag.keys();
  		while (keys.hasMoreElements()) {
  			item = (Item) Game.player.bag.get(keys.nextElement());
  			GameUtil.writeShortArray(item.attrs, out);
  		}
  		
  		out.writeInt(Game.player.skills.length);
  		for (int i = 0; i < Game.player.skills.length; i++) {
  			Skill2 skill = Game.player.skills[i];
  			out.writeShort(skill.level);
  			out.writeShort(skill.timesActivated);
  			out.writeBoolean(skill.active);
  			out.writeShort(skill.spentPoints);
  			out.writeShort(skill.keyIndex);
  			out.writeShort(skill.limit);
  		}
  		
  		out.writeInt(Game.player.attributes.length);
  		for (int i = 0; i < Game.player.attributes.length; i++) {
  			out.writeShort(Game.player.attributes[i]);
  		}
  		
  		out.writeInt(Game.player.statsTotal.length);
  		for (int i = 0; i < Game.player.statsTotal.length; i++) {
  			out.writeShort(Game.player.statsTotal[i]);
  		}
  		
  		out.writeInt(Game.player.statsBonus.length);
  		for (int i = 0; i < Game.player.statsBonus.length; i++) {
  			out.writeShort(Game.player.statsBonus[i]);
  		}
  		
  		Player2 pet;
  		keys = Game.player.pets.keys();
  		// Pet keys are parsed as ints, so every key in pets must be a decimal number; the reader
  		// turns the id back into the string key.
  		out.writeInt(Game.player.petSerial);
  		out.writeInt(Game.player.pets.size());
  		while (keys.hasMoreElements()) {
  			String key = (String) keys.nextElement();
  			pet = (Player2) Game.player.pets.get(key);
  			out.writeInt(Integer.parseInt(key));
  			GameUtil.writeShortArray(pet.stats, out);
  			GameUtil.writeShortArray(pet.attributes, out);
  			
  			out.writeInt(pet.skillUnlocked.length);
  			for (int i = 0; i < pet.skillUnlocked.length; i++) {
  				out.writeBoolean(pet.skillUnlocked[i]);
  			}
  		}
  		
  		// 0 is written when no pet is active; the reader looks this id up among the loaded pets,
  		// so an id with no entry leaves pet null.
  		if (Game.player.pet != null) {
  			out.writeInt(Game.player.pet.petId);
  		} else {
  			out.writeInt(0);
  		}
  		
  		// No count precedes bonusAmounts, so the reader relies on the new Hero's array having the
  		// same length.
  		for (int i = 0; i < Game.player.bonusAmounts.length; i++) {
  			GameUtil.writeIntArray(Game.player.bonusAmounts[i], out);
  		}
  		
  		// canAttack and storyFlag are static, so they are saved with each slot but restored
  		// globally on every load.
  		out.writeBoolean(Player2.canAttack);
  		out.writeBoolean(Game.storyFlag);
  		// Five records and nine flag pairs are fixed counts on both sides.
  		for (int i = 0; i < 5; i++) {
  			out.writeInt(Game.player.records[i]);
  		}
  		for (int i = 0; i < 9; i++) {
  			out.writeBoolean(Game.player.unlockedFlags[i]);
  			out.writeBoolean(Game.player.activeFlags[i]);
  		}
  		
  		data = bytes.toByteArray();
  		
  	} else if (name.equals("RMS_RZSG_SEN")) {
  		out.writeByte(Game.sceneMode);
  		out.writeInt(Game.missionIndex);
  		// The 100 is the count of scene values that follows.
  		out.writeInt(100);
  		
  		for (int i = 0; i < 100; i++) {
  			out.writeShort(Game.sceneValues[i]);             
  		}
  		
  		// The count is the full registry length, but null entries write nothing; the reader skips
  		// the same nulls, so the registry must have nulls in the same places when loading.
  		out.writeInt(MissionInfo.registry.length);
  		for (int i = 0; i < MissionInfo.registry.length; i++) {
  			if (MissionInfo.registry[i] != null) {
  				out.writeShort(MissionInfo.registry[i].typeId);
  			}
  		}
  		
  		// Saving the scene also points the slot at the live player and rebuilds its label.
  		slots[slot - 1] = Game.player;
  		refreshLabel((byte) slot);
  		data = bytes.toByteArray();
  	} else if (name.equals("RMS_RZSG_PUB")) {
  		Item item;
  		
  		Enumeration keys = Warehouse.items.keys();
  		out.writeInt(Warehouse.items.size());
  		while (keys.hasMoreElements()) {
  			item = (Item) Warehouse.items.get(keys.nextElement()); 
  			GameUtil.writeShortArray(item.attrs, out);
  		}
  		
  		keys = Warehouse.equipment.keys();
  		out.writeInt(Warehouse.equipment.size());
  		while (keys.hasMoreElements()) {
  			item = (Item) Warehouse.equipment.get(keys.nextElement());
  			GameUtil.writeShortArray(item.attrs, out);
  			GameUtil.writeShortArray(item.bonuses, out);
  		}
  		
  		data = bytes.toByteArray();
  		
  	} else if (name.equals("RMS_RZSG_CFG")) {
  		// cfg 存档配置
  		data = bytes.toByteArray();
  	}
  	
  	return data;
  }
  
  private static boolean deserializeRecord(String name, int slot,
  		DataInputStream in) throws Exception {
  	int i;
  	
  	if (name.equals("RMS_RZSG_ROL")) {
  		int slotIndex = slot - 1;
  		// A fresh Hero is built and filled in the order serializeRecord wrote, so any Hero already
  		// in that slot is replaced rather than merged.
  		slots[slotIndex] = null;
  		slots[slotIndex] = new Hero();
  		
  		in.readInt(); // x and y: attributes[8], [9], read with attributes below
  		in.readInt();
  		slots[slotIndex].progress = in.readInt();
  		slots[slotIndex].playTime = in.readInt();
  		
  		int count = in.readInt();
  		// stats is allocated from the stored count only when the new Hero has none.
  		if (slots[slotIndex].stats == null) {
  			slots[slotIndex].stats = new short[count];
  		}
  		
  		for (i = 0; i < count; ++i) {
  			slots[slotIndex].stats[i] = in.readShort();
  		}
  		
  		Item item;
  		count = in.readInt();
  		for (i = 0; i < count; ++i) {
  			item = new Item();
  			item.attrs = GameUtil.readShortArray(in);
  			item.bonuses = GameUtil.readShortArray(in);
  			slots[slotIndex].items.put(item.getPackedKey() + "", item);
  		}
  		
  		count = in.readInt();
  		for (i = 0; i < count; ++i) {
  			item = new Item();
  			item.attrs = GameUtil.readShortArray(in);
  			slots[slotIndex].bag.put(item.getPackedKey() + "", item);
  		}
  		
  		count = in.readInt();
  		for (i = 0; i < count; ++i) {
  			Skill2 skill = new Skill2(i);
  			skill.level = in.readShort();
  			skill.timesActivated = in.readShort();
  			skill.active = in.readBoolean();
  			skill.spentPoints = in.readShort();
  			skill.keyIndex = in.readShort();
  			skill.limit = in.readShort();
  			// The stored count indexes straight into skills, so a new Hero's skills array must
  			// hold at least that many entries.
  			slots[slotIndex].skills[i] = skill;
  		}
  		
  		count = in.readInt();
  		slots[slotIndex].attributes = new short[count];
  		for (i = 0; i < count; ++i) {
  			slots[slotIndex].attributes[i] = in.readShort();
  		}
  		
  		count = in.readInt();
  		slots[slotIndex].statsTotal = new short[count];
  		for (i = 0; i < count; ++i) {
  			slots[slotIndex].statsTotal[i] = in.readShort();
  		}
  		
  		count = in.readInt();
  		slots[slotIndex].statsBonus = new short[count];
  		for (i = 0; i < count; ++i) {
  			slots[slotIndex].statsBonus[i] = in.readShort();
  		}
  		
  		slots[slotIndex].petSerial = in.readInt();
  		count = in.readInt();
  		for (i = 0; i < count; ++i) {
  			int id = in.readInt();
  			Player2 pet = new Player2();
  			
  			pet.petId = id;
  			pet.stats = GameUtil.readShortArray(in);
  			
  			pet.attributes = GameUtil.readShortArray(in);
  			int flagCount = in.readInt();
  			
  			for (int j = 0; j < flagCount; ++j) {
  				pet.skillUnlocked[j] = in.readBoolean();
  			}
  			
  			slots[slotIndex].pets.put(id + "", pet);
  		}
  		
  		count = in.readInt();
  		slots[slotIndex].pet = (Player2) slots[slotIndex].pets.get(String.valueOf(count));
  		for (i = 0; i < slots[slotIndex].bonusAmounts.length; ++i) {
  			slots[slotIndex].bonusAmounts[i] = GameUtil.readIntArray(in);
  		}
  		
  		Player2.canAttack = in.readBoolean();
  		Game.storyFlag = in.readBoolean();
  		for (i = 0; i < 5; ++i) {
  			slots[slotIndex].records[i] = in.readInt();
  		}
  		
  		for (i = 0; i < 9; ++i) {
  			slots[slotIndex].unlockedFlags[i] = in.readBoolean();
  			slots[slotIndex].activeFlags[i] = in.readBoolean();
  		}
  	} else if (name.equals("RMS_RZSG_SEN")) {
  		Game.sceneMode = in.readByte();
  		Game.missionIndex = in.readInt();
  		// A positive mission index also activates that mission and sets Game.nextState and
  		// nextStateParam; 0 or less leaves them unchanged.
  		if (Game.missionIndex > 0) {
  			MissionInfo.activeIndex = Game.missionIndex;
  			Game.nextState = 2;
  			Game.nextStateParam = 194;
  		}
  		
  		int valueCount = in.readInt();
  		for (i = 0; i < valueCount; ++i) {
  			Game.sceneValues[i] = in.readShort();
  		}
  		
  		int missionCount = in.readInt();
  		for (i = 0; i < missionCount; ++i) {
  			if (MissionInfo.registry[i] != null) {
  				MissionInfo.registry[i].typeId = in.readShort();
  			}
  		}
  	} else if (name.equals("RMS_RZSG_PUB")) {
  		Item item;
  		
  		int count = in.readInt();
  		// Loaded items are put into the current warehouse tables, replacing entries with the same
  		// key and keeping the others.
  		if (count > 0) {
  			for (int j = 0; j < count; ++j) {
  				item = new Item();
  				item.attrs = GameUtil.readShortArray(in);
  				Warehouse.items.put(item.getPackedKey() + "", item);
  			}
  		}
  		
  		count = in.readInt();
  		if (count > 0) {
  			for (int j = 0; j < count; ++j) {
  				item = new Item();
  				item.attrs = GameUtil.readShortArray(in);
  				item.bonuses = GameUtil.readShortArray(in);
  				Warehouse.equipment.put(item.getPackedKey() + "", item);
  			}
  		}
  	} else if (name.equals("RMS_RZSG_CFG")) {
  		
  	}
  	
  	return true;
  }

  /**
  * Save a record
  */
  public static final boolean saveRecord(String name, int slot) {
  	// For a name matching none of the four stores, serializeRecord returns null, and writeRecord
  	// then catches the failure and returns false.
  	try {
  		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  		DataOutputStream out = new DataOutputStream(bytes);
  		byte[] data = serializeRecord(name, slot, bytes, out);
  		boolean written = writeRecord(name, slot, data);
  		bytes.close();
  		return written;
  	} catch (Exception e) {
  		e.printStackTrace();
  		return false;
  	}
  }
  
  /**
  * Load a record by name and slot
  */
  public static final boolean loadRecord(String name, int slot) {
  	DataInputStream input = null;
  	
  	try {
  		byte[] data = readRecord(name, slot);
  		// Records of one byte or less, such as those from clearSlot or padding, count as empty and
  		// return false without touching memory.
  		if (null != data && data.length > 1) {
  			input = new DataInputStream(new ByteArrayInputStream(data));
  			deserializeRecord(name, slot, input);
  			
  			input.close();
  			return true;
  		} else {
  			return false;
  		}
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  	
  	return false;
  }

  private static boolean writeRecord(String name, int slot, byte[] data) {
  	RecordStore store = null;
  	try {
  	  // The store is created if missing. With fewer records than slot, one-byte placeholders are
  	  // added until record id slot exists: in a new store, saving slot 3 adds records 1, 2 and 3
  	  // and then overwrites 3.
  	  if ((store = RecordStore.openRecordStore(name, true)) == null)
  	    return false;
  	  while (store.getNumRecords() < slot)
  	    store.addRecord(new byte[] { 0 }, 0, 1);
  	  store.setRecord(slot, data, 0, data.length);
  	  store.closeRecordStore();
  	  return true;
  	} catch (Exception e) {
  	  e.printStackTrace();
  	  try {
  	    if (store != null)
  	      store.closeRecordStore();
  	  } catch (Exception closing) {
  	  }
  	  return false;
  	}
  }
  private static byte[] readRecord(String name, int slot) {
  RecordStore store = null;
  byte[] record = null;
  try {
    if ((store = RecordStore.openRecordStore(name, true)) == null)
      return null;
    // A slot beyond the record count yields null, which loadRecord treats as empty.
    if (store.getNumRecords() >= slot)
      record = store.getRecord(slot);
    store.closeRecordStore();
    return record;
  } catch (Exception e) {
    e.printStackTrace();
    return null;
  }
}
  
  /** Refresh all save slot records */
  public static final void refreshLabels() {
  	if (slotLabels == null) {
  		slotLabels = new String[3];
  	}
  	
  	// Each pass reloads slot i+1 from the ROL store and the shared warehouse record, then labels
  	// the slot with its play time split into hours, minutes and seconds.
  	for (int i = 0; i < 3; ++i) {
    loadRecord("RMS_RZSG_ROL", 1 + i);
    loadRecord("RMS_RZSG_PUB", 1);
    if (slots[i] == null) {
    	slotLabels[i] = "存档尚未使用!";
    } else {
    	StringBuffer buffer;
    	(buffer = new StringBuffer()).append("游戏时间记录:");
    	buffer.append("&");
    	buffer.append("时间:");
    	buffer.append(GameUtil.timeField((byte) 2, slots[i].playTime));
    	buffer.append("小时");
    	buffer.append(GameUtil.timeField((byte) 1, slots[i].playTime));
    	buffer.append("分钟");
    	buffer.append(GameUtil.timeField((byte) 0, slots[i].playTime));
    	buffer.append("秒");
    	slotLabels[i] = buffer.toString();
    	}
    }
  }
  
  /** Refresh the label of one save slot */
  public static final void refreshLabel(byte idx) {
  	if (slots[idx - 1] == null) {
  			slotLabels[idx - 1] = "存档尚未使用!";
  	} else {
  		StringBuffer buffer;
  		(buffer = new StringBuffer()).append("游戏时间记录:");
  		buffer.append("&");
  		buffer.append("时间:");
  		buffer.append(GameUtil.timeField((byte) 2, slots[idx - 1].playTime));
  		buffer.append("小时");
  		buffer.append(GameUtil.timeField((byte) 1, slots[idx - 1].playTime));
  		buffer.append("分钟");
  		buffer.append(GameUtil.timeField((byte) 0, slots[idx - 1].playTime));
  		buffer.append("秒");
  		slotLabels[idx - 1] = buffer.toString();
  			// This second assignment replaces the first, so the shown label carries the level from
  			// stats[0] along with the play time.
  			slotLabels[idx - 1] = 
  			"记录：等级:" + slots[idx - 1].stats[0] + "&"
  							+ "时间:" + GameUtil.timeField((byte) 2, slots[idx - 1].playTime) + "小时"
  							+ GameUtil.timeField((byte) 1, slots[idx - 1].playTime) + "分钟"
  							+ GameUtil.timeField((byte) 0, slots[idx - 1].playTime) + "秒";
  		}
  }
}
