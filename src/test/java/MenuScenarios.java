/**
 * The pause menu and its pages (issue 6), run inside the host.
 */
public class MenuScenarios extends PlayScenarios {

	/**
	 * Throws an AssertionError carrying the description when ok is false; Host unwraps it from the
	 * reflective call, so the scenario fails with that text.
	 */
	static void check(boolean ok, String what) {
		if (!ok)
			throw new AssertionError(what);
	}

	static void openMenu() {
		// LSK is the left soft key; the menu state 17 may take a few frames to come, so the wait
		// allows up to 20.
		tap(LSK);
		waitState(17, 20);
		check(GameFrame.curFrame == 0, "the soft key opens page 0");
	}

	/** Page 0 → (right, OK) system 7 → key 1 round the ring 24, 5, 4, 2. */
	static void toPage(int page) {
		// Page 1 opens straight from page 0 with FIRE; any other page goes through system page 7
		// and then taps '1' around the ring 24, 5, 4, 2, stopping once the page matches, so
		// toPage(5) needs two taps (7 to 24 to 5) and toPage(7) needs none.
		openMenu();
		if (page == 1) {
			tap(FIRE);
		} else {
			tap(RIGHT);
			tap(FIRE);
			for (int i = 0; i < 4 && GameFrame.curFrame != page; i++)
				tap('1');
		}
		check(GameFrame.curFrame == page, "page " + page + " opens, at " + GameFrame.curFrame);
	}

	static void expectMessage(String text) {
		// Two frames pass so the message is on screen before it is checked; the FIRE afterwards
		// closes it, leaving the list ready for againOption.
		frames(2);
		check(GameFrame.msgVisible && text.equals(GameFrame.msgText), "message " + text + ", shown " + GameFrame.msgText);
		tap(FIRE);
	}

	/** Inventory: category (0 consumables, 1 equipment), first item, pop-up option (0 details, 1 use/equip, 2 discard). */
	static void itemOption(int category, int option) {
		// An extra FIRE is needed only while inventoryState is 0; after it, RIGHT steps the
		// category up to the wanted one, and the next two FIREs pick the first item and open its
		// pop-up.
		if (GameFrame.inventoryState == 0)
			tap(FIRE);
		while (GameFrame.inventoryCategory < category)
			tap(RIGHT);
		tap(FIRE);
		tap(FIRE);
		for (int i = 0; i < option; i++)
			tap(DOWN);
		tap(FIRE);
	}

	/** Back in the list after a message: the same entry's pop-up option again, and its message. */
	static void againOption(int option, String message) {
		// FIRE reopens the pop-up on the entry that is still selected, and DOWN moves the cursor
		// from option 0.
		tap(FIRE);
		for (int i = 0; i < option; i++)
			tap(DOWN);
		tap(FIRE);
		expectMessage(message);
	}

	public static void pauseMenuOpensAndResumes() {
		newGame(0);
		openMenu();
		tap(RSK);
		waitState(4, 20);
		openMenu();
		// The help must have more than one page, or the RIGHT tap that follows could not move
		// helpPage to 1.
		tap('0');
		check(GameFrame.titleHelpFlag && Warehouse.helpPageCount > 1, "key 0 shows the paged help");
		tap(RIGHT);
		check(Warehouse.helpPage == 1, "RIGHT turns the help page");
		tap(RSK);
		check(!GameFrame.titleHelpFlag, "Back closes the help");
	}

	/** Help: every page turned and drawn, with nothing thrown while it draws (the emulator prints what it catches). */
	public static void helpPagesDrawWhole() {
		newGame(0);
		openMenu();
		tap('0');
		// From page 0, helpPageCount - 1 taps of '6' reach the last page; err holds everything
		// printed to System.err, so a stack trace through Warehouse.drawHelp fails the run.
		for (int i = 1; i < Warehouse.helpPageCount; i++)
			tap('6');
		frames(2);
		check(Warehouse.helpPage == Warehouse.helpPageCount - 1 && Warehouse.helpPageCount > 2, "6 turns to the last page");
		check(err.toString().indexOf("at Warehouse.drawHelp") < 0, "the help draws without an error");
	}

	public static void statusAndMapPages() {
		newGame(0);
		toPage(1);
		frames(2);
		tap(RSK);
		check(GameFrame.curFrame == 0, "Back on the status page returns to page 0");
		// The second Back leaves the menu, so toPage can open it again with the soft key.
		tap(RSK);
		toPage(24);
		frames(2);
		check(GameFrame.mapImage != null, "the map page shows the map");
		tap(RSK);
		waitState(4, 20);
	}

	public static void potionAtFullHpThenHurt() {
		newGame(0);
		Hero hero = Game.player;
		// Two potions are added; at full hp the first use gives useMessages[3], then hp is cut to
		// 10 so the next use gives useMessages[0] and has to raise it.
		hero.addItem(Item.create((short) 1, (short) 0), false);
		hero.addItem(Item.create((short) 1, (short) 0), false);
		toPage(2);
		itemOption(0, 1);
		expectMessage(Hero.useMessages[3]);
		hero.stats[2] = 10;
		againOption(1, Hero.useMessages[0]);
		check(hero.stats[2] > 10, "the potion heals");
	}

	public static void timedItemIsUsedUp() {
		newGame(0);
		Item pizza = Item.create((short) 1, (short) 4);
		Game.player.addItem(pizza, false);
		toPage(2);
		itemOption(0, 1);
		expectMessage(Hero.useMessages[0]);
		check(Game.player.bag.size() == 0, "a pizza, once eaten, leaves the bag");
	}

	public static void equipAndItsRefusals() {
		newGame(0);
		Hero hero = Game.player;
		hero.addEquipment(Item.create((short) 0, (short) 1), false);
		toPage(2);
		itemOption(1, 1);
		expectMessage(Hero.equipMessages[1]);
		// stats[0] is set to 9 between the two attempts, and the first attempt is refused with
		// equipMessages[1]; equipping the same piece a second time then gives equipMessages[3].
		hero.stats[0] = 9;
		againOption(1, Hero.equipMessages[0]);
		againOption(1, Hero.equipMessages[3]);
	}

	public static void discardAsksAndRefusesWornGear() {
		newGame(0);
		Hero hero = Game.player;
		hero.addItem(Item.create((short) 1, (short) 2), false);
		Item sword = Item.create((short) 0, (short) 0);
		hero.addEquipment(sword, false);
		hero.equip(sword);
		toPage(2);
		itemOption(0, 2);
		// Pop-up state 4 is the confirmation; only after the following FIRE is the item gone.
		check(GameFrame.inventoryPopup == 4, "discard asks first");
		tap(FIRE);
		check(hero.bag.size() == 0, "OK discards the item");
		tap(RSK);
		itemOption(1, 2);
		tap(FIRE);
		expectMessage("\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!");
		check(hero.items.size() == 1, "worn gear stays");
	}

	public static void skillUpgradeNeedsPoints() {
		newGame(0);
		Hero hero = Game.player;
		// stats[11] is set to 1 for learning, then to 0 so that upgrading is refused with
		// labels[1], then to 10 so that the upgrade succeeds and raises the level by one.
		hero.stats[11] = 1;
		toPage(4);
		tap(FIRE);
		tap(FIRE);
		check(GameFrame.treeState == 2, "an unlearned skill asks to be learned");
		tap(FIRE);
		expectMessage(" \u5b66\u4e60\u6210\u529f,\u8be5\u6280\u80fd\u5df2\u5f00\u542f");
		check(hero.skills[0].active, "the skill is learned");
		hero.stats[11] = 0;
		againOption(1, Skill2.labels[1]);
		hero.stats[11] = 10;
		int level = hero.skills[0].level;
		againOption(1, Skill2.labels[0]);
		check(hero.skills[0].level == level + 1, "upgrade raises the level");
	}

	public static void assistPageMessages() {
		newGame(0);
		toPage(5);
		tap(FIRE);
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		expectMessage("\u4f60\u5c1a\u65e0\u63f4\u62a4!");
		Item egg = Item.create((short) 1, (short) 46);
		Game.player.addItem(egg, false);
		Game.player.useItem(egg);
		// The egg gives the hero a companion; stats[33] holds the potential points, and zeroing it
		// makes enabling a skill fail.
		Game.player.stats[33] = 0;
		againOption(1, "\u6f5c\u529b\u503c\u4e0d\u8db3,\u4e0d\u80fd\u5f00\u542f\u8be5\u6280\u80fd!");
	}

	/** System page: cursor from entry `from` down to entry `to`, OK. */
	static void settings(int from, int to) {
		// The DOWN taps are relative to the cursor, so from must be the entry the cursor is on
		// now.
		for (int i = from; i < to; i++)
			tap(DOWN);
		tap(FIRE);
	}

	public static void systemPage() {
		newGame(0);
		// Music is forced on first, so the check after the toggle shows that the switch turned it
		// off.
		Game.musicEnabled = true;
		toPage(7);
		settings(0, 0);
		check(GameFrame.settingsSub == 6, "the play records open");
		tap(RSK);
		settings(0, 1);
		check(GameFrame.settingsSub == 5, "the achievements list opens");
		tap(RSK);
		settings(1, 3);
		tap(FIRE);
		check(!Game.comboOn, "combo switch off");
		settings(3, 5);
		tap(FIRE);
		check(!Game.musicEnabled, "music off");
		settings(5, 6);
		tap(FIRE);
		waitState(2, 20);
		check(Game.player == null, "back to the main menu ends the game");
		newGameFromMenu(1);
		check(Game.player.stats[0] == 1 && Game.levelIndex == 0, "a new game starts afresh");
	}
}
