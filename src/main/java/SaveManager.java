import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
  public static byte version = (byte) 1;
  public static Hero[] slots = new Hero[3];
  public static String[] slotLabels = null;

  /** Clear save slot */
  public static final void clearSlot(int slot) {
    RecordStore store = null;
    try {
      slotLabels[slot - 1] = "此存档尚未使用!";
      slots[slot - 1] = null;
      store = RecordStore.openRecordStore("RMS_RZSG_ROL", false);
      if (store != null) {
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
  
  private static byte[] serializeRecord(String name, int slot,
  		ByteArrayOutputStream bai, DataOutputStream out) throws Exception {
  	
  	byte[] data = null;
  	
  	if (name.equals("RMS_RZSG_ROL")) {
  		Game.player.prepareSave();
  		out.writeInt(Game.player.attributes[8]);
  		out.writeInt(Game.player.attributes[9]);
  		
  		out.writeInt(Game.player.progress);
  		out.writeInt(Game.player.moveBudget);
  		out.writeInt(Game.player.stats.length);
  		
  		for (int i = 0; i < Game.player.stats.length; i++) {
  			out.writeShort(Game.player.stats[i]);
  		}
  		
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
  			Skill2 perk = Game.player.skills[i];
  			out.writeShort(perk.level);
  			out.writeShort(perk.timesActivated);
  			out.writeBoolean(perk.active);
  			out.writeShort(perk.spentPoints);
  			out.writeShort(perk.keyIndex);
  			out.writeShort(perk.limit);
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
  		
  		Player2 player;
  		keys = Game.player.pets.keys();
  		out.writeInt(Game.player.petSerial);
  		out.writeInt(Game.player.pets.size());
  		while (keys.hasMoreElements()) {
  			String key = (String) keys.nextElement();
  			player = (Player2) Game.player.pets.get(key);
  			out.writeInt(Integer.parseInt(key));
  			GameUtil.writeShortArray(player.stats, out);
  			GameUtil.writeShortArray(player.attributes, out);
  			
  			out.writeInt(player.skillUnlocked.length);
  			for (int i = 0; i < player.skillUnlocked.length; i++) {
  				out.writeBoolean(player.skillUnlocked[i]);
  			}
  		}
  		
  		if (Game.player.pet != null) {
  			out.writeInt(Game.player.pet.petId);
  		} else {
  			out.writeInt(0);
  		}
  		
  		for (int i = 0; i < Game.player.bonusAmounts.length; i++) {
  			GameUtil.writeIntArray(Game.player.bonusAmounts[i], out);
  		}
  		
  		out.writeBoolean(Player2.canAttack);
  		out.writeBoolean(Game.storyFlag);
  		for (int i = 0; i < 5; i++) {
  			out.writeInt(Game.player.bonusSlots[i]);
  		}
  		for (int i = 0; i < 9; i++) {
  			out.writeBoolean(Game.player.unlockedFlags[i]);
  			out.writeBoolean(Game.player.activeFlags[i]);
  		}
  		
  		data = bai.toByteArray();
  		
  	} else if (name.equals("RMS_RZSG_SEN")) {
  		out.writeByte(Game.sceneMode);
  		out.writeInt(Game.missionIndex);
  		out.writeInt(100);
  		
  		for (int i = 0; i < 100; i++) {
  			out.writeShort(Game.sceneValues[i]);             
  		}
  		
  		out.writeInt(MissionInfo.registry.length);
  		for (int i = 0; i < MissionInfo.registry.length; i++) {
  			if (MissionInfo.registry[i] != null) {
  				out.writeShort(MissionInfo.registry[i].typeId);
  			}
  		}
  		
  		slots[slot - 1] = Game.player;
  		refreshLabel((byte) slot);
  		data = bai.toByteArray();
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
  		
  		data = bai.toByteArray();
  		
  	} else if (name.equals("RMS_RZSG_CFG")) {
  		// cfg 存档配置
  		data = bai.toByteArray();
  	}
  	
  	return data;
  }
  
  private static boolean deserializeRecord(String name, int slot,
  		DataInputStream ddis) throws Exception {
  	int i;
  	
  	if (name.equals("RMS_RZSG_ROL")) {
  		int ii = slot - 1;
  		slots[ii] = null;
  		slots[ii] = new Hero();
  		
  		ddis.readInt(); // x and y: attributes[8], [9], read with attributes below
  		ddis.readInt();
  		slots[ii].progress = ddis.readInt();
  		slots[ii].moveBudget = ddis.readInt();
  		
  		int count = ddis.readInt();
  		if (slots[ii].stats == null) {
  			slots[ii].stats = new short[count];
  		}
  		
  		for (i = 0; i < count; ++i) {
  			slots[ii].stats[i] = ddis.readShort();
  		}
  		
  		Item item;
  		count = ddis.readInt();
  		for (i = 0; i < count; ++i) {
  			item = new Item();
  			item.attrs = GameUtil.readShortArray(ddis);
  			item.bonuses = GameUtil.readShortArray(ddis);
  			slots[ii].items.put(item.getPackedKey() + "", item);
  		}
  		
  		count = ddis.readInt();
  		for (i = 0; i < count; ++i) {
  			item = new Item();
  			item.attrs = GameUtil.readShortArray(ddis);
  			slots[ii].bag.put(item.getPackedKey() + "", item);
  		}
  		
  		count = ddis.readInt();
  		for (i = 0; i < count; ++i) {
  			Skill2 skill = new Skill2(i);
  			skill.level = ddis.readShort();
  			skill.timesActivated = ddis.readShort();
  			skill.active = ddis.readBoolean();
  			skill.spentPoints = ddis.readShort();
  			skill.keyIndex = ddis.readShort();
  			skill.limit = ddis.readShort();
  			slots[ii].skills[i] = skill;
  		}
  		
  		count = ddis.readInt();
  		slots[ii].attributes = new short[count];
  		for (i = 0; i < count; ++i) {
  			slots[ii].attributes[i] = ddis.readShort();
  		}
  		
  		count = ddis.readInt();
  		slots[ii].statsTotal = new short[count];
  		for (i = 0; i < count; ++i) {
  			slots[ii].statsTotal[i] = ddis.readShort();
  		}
  		
  		count = ddis.readInt();
  		slots[ii].statsBonus = new short[count];
  		for (i = 0; i < count; ++i) {
  			slots[ii].statsBonus[i] = ddis.readShort();
  		}
  		
  		slots[ii].petSerial = ddis.readInt();
  		count = ddis.readInt();
  		for (i = 0; i < count; ++i) {
  			int id = ddis.readInt();
  			Player2 player = new Player2();
  			
  			player.petId = id;
  			player.stats = GameUtil.readShortArray(ddis);
  			
  			player.attributes = GameUtil.readShortArray(ddis);
  			int flagCount = ddis.readInt();
  			
  			for (int j = 0; j < flagCount; ++j) {
  				player.skillUnlocked[j] = ddis.readBoolean();
  			}
  			
  			slots[ii].pets.put(id + "", player);
  		}
  		
  		count = ddis.readInt();
  		slots[ii].pet = (Player2) slots[ii].pets.get(String.valueOf(count));
  		for (i = 0; i < slots[ii].bonusAmounts.length; ++i) {
  			slots[ii].bonusAmounts[i] = GameUtil.readIntArray(ddis);
  		}
  		
  		Player2.canAttack = ddis.readBoolean();
  		Game.storyFlag = ddis.readBoolean();
  		for (i = 0; i < 5; ++i) {
  			slots[ii].bonusSlots[i] = ddis.readInt();
  		}
  		
  		for (i = 0; i < 9; ++i) {
  			slots[ii].unlockedFlags[i] = ddis.readBoolean();
  			slots[ii].activeFlags[i] = ddis.readBoolean();
  		}
  	} else if (name.equals("RMS_RZSG_SEN")) {
  		Game.sceneMode = ddis.readByte();
  		Game.missionIndex = ddis.readInt();
  		if (Game.missionIndex > 0) {
  			MissionInfo.activeIndex = Game.missionIndex;
  			Game.nextState = 2;
  			Game.nextStateParam = 194;
  		}
  		
  		int valueCount = ddis.readInt();
  		for (i = 0; i < valueCount; ++i) {
  			Game.sceneValues[i] = ddis.readShort();
  		}
  		
  		int missionCount = ddis.readInt();
  		for (i = 0; i < missionCount; ++i) {
  			if (MissionInfo.registry[i] != null) {
  				MissionInfo.registry[i].typeId = ddis.readShort();
  			}
  		}
  	} else if (name.equals("RMS_RZSG_PUB")) {
  		Item item;
  		
  		int count = ddis.readInt();
  		if (count > 0) {
  			for (int j = 0; j < count; ++j) {
  				item = new Item();
  				item.attrs = GameUtil.readShortArray(ddis);
  				Warehouse.items.put(item.getPackedKey() + "", item);
  			}
  		}
  		
  		count = ddis.readInt();
  		if (count > 0) {
  			for (int j = 0; j < count; ++j) {
  				item = new Item();
  				item.attrs = GameUtil.readShortArray(ddis);
  				item.bonuses = GameUtil.readShortArray(ddis);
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
  	try {
  		ByteArrayOutputStream bai = new ByteArrayOutputStream();
  		DataOutputStream out = new DataOutputStream(bai);
  		byte[] data = serializeRecord(name, slot, bai, out);
  		boolean written = writeRecord(name, slot, data);
  		bai.close();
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
  private static byte[] readRecord(String n, int slot) {
  RecordStore store = null;
  byte[] record = null;
  try {
    if ((store = RecordStore.openRecordStore(n, true)) == null)
      return null;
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
    	buffer.append(GameUtil.timeField((byte) 2, (long) slots[i].moveBudget));
    	buffer.append("小时");
    	buffer.append(GameUtil.timeField((byte) 1, (long) slots[i].moveBudget));
    	buffer.append("分钟");
    	buffer.append(GameUtil.timeField((byte) 0, (long) slots[i].moveBudget));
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
  		buffer.append(GameUtil.timeField((byte) 2, (long) slots[idx - 1].moveBudget));
  		buffer.append("小时");
  		buffer.append(GameUtil.timeField((byte) 1, (long) slots[idx - 1].moveBudget));
  		buffer.append("分钟");
  		buffer.append(GameUtil.timeField((byte) 0, (long) slots[idx - 1].moveBudget));
  		buffer.append("秒");
  		slotLabels[idx - 1] = buffer.toString();
  			slotLabels[idx - 1] = 
  			"记录：等级:" + slots[idx - 1].stats[0] + "&"
  							+ "时间:" + GameUtil.timeField((byte) 2, (long) slots[idx - 1].moveBudget) + "小时"
  							+ GameUtil.timeField((byte) 1, (long) slots[idx - 1].moveBudget) + "分钟"
  							+ GameUtil.timeField((byte) 0, (long) slots[idx - 1].moveBudget) + "秒";
  		}
  }
}
