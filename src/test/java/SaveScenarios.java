/*
 * Drives saving, continuing and deleting through the same key taps a player would use. clearStores
 * deletes the game's three record stores so each run starts with no saves. slotPage and
 * slotPageFromMenu take a main-menu entry to the slot page at a chosen slot. The public scenarios
 * are meant to run in pairs across separate host runs: a save made by one is read back or deleted
 * by the next.
 */
import javax.microedition.rms.RecordStore;

/**
 * Saving, continuing and deleting a save (issue 7), run inside the host with record stores in files.
 */
public class SaveScenarios extends MenuScenarios {

	/**
	 * Any exception from deleteRecordStore is swallowed, including the one for a store that does
	 * not exist yet, so clearing an empty setup passes.
	 */
	static final String[] STORES = { "RMS_RZSG_ROL", "RMS_RZSG_SEN", "RMS_RZSG_PUB" };

	public static void clearStores() {
		for (int i = 0; i < STORES.length; i++)
			try {
				RecordStore.deleteRecordStore(STORES[i]);
			} catch (Exception e) {
			}
	}

	/** Main menu entry (0 new game, 1 continue) → the save-slot page at the given slot. */
	static void slotPage(int entry, int slot) {
		toMenu();
		slotPageFromMenu(entry, slot);
	}

	static void slotPageFromMenu(int entry, int slot) {
		selectMenu(entry);
		waitState(17, 50);
		for (int i = 0; i < 100 && GameFrame.pageState != 1; i++)
			frames(1);
		// This loop has no limit, so slot must be a value the cursor reaches by moving down.
		while (SaveManager.currentSlot != slot)
			tap(DOWN);
	}

	public static void newGameInSlot2Saves() {
		clearStores();
		slotPage(0, 2);
		tap(FIRE);
		for (int i = 0; i < 100 && GameFrame.pageState != 3; i++)
			frames(1);
		tap(FIRE);
		waitState(4, 100);
		// Money 42, one item (type 1, id 9) and a few steps right give the later continue
		// something to compare against. RSK in the pause menu saves, and the slot label must then
		// start with the expected record for level 1.
		Game.player.stats[10] = 42;
		Game.player.addItem(Item.create((short) 1, (short) 9), false);
		hold(RIGHT, 8);
		openMenu();
		tap(RSK);
		waitState(4, 20);
		check(SaveManager.slotLabels[1].startsWith("\u8bb0\u5f55\uff1a\u7b49\u7ea7:1&"), "the slot label shows the record: " + SaveManager.slotLabels[1]);
	}

	public static void continueSlot2Resumes() {
		slotPage(1, 2);
		check(SaveManager.slots[1] != null, "slot 2 holds the save");
		// x is taken from the saved hero. It must exceed 60, so a save that kept a position at or
		// below 60 fails the position check.
		int x = SaveManager.slots[1].attributes[8];
		tap(FIRE);
		waitState(4, 100);
		check(Game.levelIndex == 0 && Game.player.stats[10] == 42 && Game.player.bag.size() == 1, "the saved hero comes back");
		check(Game.player.attributes[8] == x && x > 60, "where it was");
		frames(3);
		check(Game.player.stats[0] == 1, "at the level it was saved at, Lv" + Game.player.stats[0]);
	}

	/** Gear put on in the pause menu, then system → main menu → continue: the hero still wears it. */
	public static void mainMenuKeepsWhatWasDone() {
		newGame(0);
		// Gear type 0, id 0 is added and then equipped on page 2 by itemOption, which is confirmed
		// by waiting for equipMessages[0]. Key 3 is tapped until frame 7, and settings(0, 6) with
		// FIRE must reach main-menu state 2.
		Game.player.addEquipment(Item.create((short) 0, (short) 0), false);
		toPage(2);
		itemOption(1, 1);
		expectMessage(Hero.equipMessages[0]);
		for (int i = 0; i < 4 && GameFrame.curFrame != 7; i++)
			tap('3');
		settings(0, 6);
		tap(FIRE);
		waitState(2, 20);
		// Continue reuses the slot that new game chose. stats[22] being -1 would mean no weapon is
		// worn.
		slotPageFromMenu(1, SaveManager.currentSlot);
		tap(FIRE);
		waitState(4, 100);
		check(Game.player.stats[22] != -1, "the weapon equipped before leaving is still worn");
	}

	public static void deleteSlot2() {
		slotPage(0, 2);
		// Key 0 only raises confirmPending. FIRE then clears the slot to null and resets its label
		// to the empty-slot text.
		tap('0');
		check(GameFrame.confirmPending, "key 0 asks before deleting");
		tap(FIRE);
		check(SaveManager.slots[1] == null && "\u6b64\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!".equals(SaveManager.slotLabels[1]), "OK empties the slot");
	}

	public static void continueEmptySlotRefused() {
		// The test clears the stores first, so slot 3 is empty. FIRE must show the empty-save
		// message, and RSK must return to main menu state 2.
		slotPage(1, 3);
		tap(FIRE);
		expectMessage("\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01");
		tap(RSK);
		waitState(2, 20);
	}
}
