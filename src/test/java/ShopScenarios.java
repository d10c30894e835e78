/**
 * NPCs, their scripts and the inn's services (issue 8), run inside the host.
 */
public class ShopScenarios extends SaveScenarios {

	/**
	 * Slots of the inn's NPCs in Game.objects.
	 */
	static final int MERCHANT = 1, STORAGE = 2, EXCHANGE = 3, DRAW = 4;

	static void toInn() {
		toInn(0);
	}

	static void toInn(int heroClass) {
		newGame(heroClass);
		// The inn is level 4 at 184,264. Three frames pass before its NPCs are checked.
		Game.teleport(4, 184, 264, 1, true);
		frames(3);
		check(Game.levelIndex == 4 && Game.objects[MERCHANT] instanceof Npc, "the inn with its NPCs");
	}

	/** Stands by the NPC, talks (attack key), reads its line and goes on to its page. */
	static void talkTo(int npc) {
		GameObject who = Game.objects[npc];
		// The hero stands 10 px below the NPC. The first FIRE must reach state 19 with a script
		// line, and the second FIRE must reach state 17.
		Game.player.setPosition(who.attributes[8], (short) (who.attributes[9] + 10));
		frames(1);
		tap(FIRE);
		waitState(19, 20);
		check(ScriptEngine.line != null, "the NPC says its line");
		tap(FIRE);
		waitState(17, 20);
	}

	/** Merchant or storage menu → entry (0 buy/deposit, 1 sell/withdraw) → trade page column → first item → count 1. */
	static void trade(int npc, int entry, int column) {
		talkTo(npc);
		check(GameFrame.curFrame == 22, "the NPC opens the shop menu");
		// Frame 22 and frame 14 are checked before moving on, so a wrong page fails at the step
		// that caused it.
		if (entry == 1)
			tap(DOWN);
		tap(FIRE);
		check(GameFrame.curFrame == 14, "the trade page opens");
		for (int i = 0; i < column; i++)
			tap(RIGHT);
		tap(FIRE);
		tap(FIRE);
		tap(FIRE);
	}

	public static void buyWithAndWithoutMoney() {
		toInn();
		Hero hero = Game.player;
		// The first buy starts from 90. Money is then set to 90 minus what is left, which is the
		// price paid, so the second buy has exactly the price: with a price of 30, 60 is left and
		// money becomes 30.
		hero.stats[10] = 90;
		trade(MERCHANT, 0, 0);
		expectMessage("\u4e70\u5165\u6210\u529f!");
		check(hero.stats[10] < 90 && hero.bag.size() == 1, "buying takes the money and gives the item");
		hero.stats[10] = (short) (90 - hero.stats[10]);
		tap(FIRE);
		tap(FIRE);
		expectMessage("\u4e70\u5165\u6210\u529f!");
		check(count(hero.bag) == 2, "money that equals the price buys");
		// Key 3 moves to the gear column; that buy must add one entry to hero.items rather than
		// the bag.
		tap('3');
		tap(FIRE);
		tap(FIRE);
		tap(FIRE);
		expectMessage("\u4e70\u5165\u6210\u529f!");
		check(hero.items.size() == 1, "the merchant sells gear under 武器");
		// With no money, tradeState 3 marks the refusal. LSK opens frame 28 and RSK returns to
		// play. A fresh talk must then show tradeState 0, so the refusal was not carried over.
		hero.stats[10] = 0;
		tap(FIRE);
		tap(FIRE);
		check(GameFrame.tradeState == 3, "too little money is refused");
		tap(LSK);
		check(GameFrame.curFrame == 28, "OK opens the game-assist page");
		tap(RSK);
		waitState(4, 20);
		talkTo(MERCHANT);
		tap(DOWN);
		tap(FIRE);
		check(GameFrame.curFrame == 14 && GameFrame.tradeState == 0, "the next trade screen opens clean");
	}

	public static void sellRefusesWornGear() {
		toInn();
		Hero hero = Game.player;
		Item sword = Item.create((short) 0, (short) 0);
		hero.addEquipment(sword, false);
		// The sword is worn before the sell page is opened, and column 1 is where it is selected.
		hero.equip(sword);
		trade(MERCHANT, 1, 1);
		expectMessage("\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01");
		check(hero.items.size() == 1, "worn gear is kept");
	}

	public static void deposit() {
		// Storage starts empty, and class 1 is chosen so withdrawAfterRestart can check that the
		// class survived the save.
		clearStores();
		toInn(1);
		Game.player.addItems(Item.create((short) 1, (short) 0), 3, false);
		trade(STORAGE, 0, 0);
		expectMessage("\u5b58\u5165\u6210\u529f!");
		check(Warehouse.items.size() == 1, "the item is in storage");
		tap(RSK);
		tap(RSK);
		waitState(4, 20);
	}

	public static void withdrawAfterRestart() {
		// Continues slot 1 in a later host run. The inn and the single stored item must both be
		// back.
		slotPage(1, 1);
		tap(FIRE);
		waitState(4, 100);
		check(Game.levelIndex == 4 && Warehouse.items.size() == 1, "storage survives the restart");
		check(Game.heroClass == 1, "the hero saved at the inn keeps its class");
		int before = count(Game.player.bag);
		trade(STORAGE, 1, 0);
		expectMessage("\u53d6\u51fa\u6210\u529f!");
		check(count(Game.player.bag) == before + 1, "the item is back in the bag");
	}

	static int count(java.util.Hashtable items) {
		// Sums attrs[2], the per-entry count, so two potions in one entry count as 2 while
		// bag.size() gives 1.
		int n = 0;
		for (java.util.Enumeration e = items.elements(); e.hasMoreElements();)
			n += ((Item) e.nextElement()).attrs[2];
		return n;
	}

	public static void exchangeNeedsTenMaterials() {
		toInn();
		talkTo(EXCHANGE);
		check(GameFrame.curFrame == 16, "the exchange opens");
		frames(2);
		// The material id comes from the first exchange entry's attrs[1]. Nine are refused with a
		// message, and the tenth lets FIRE trade them for tubes.
		Item material = GameFrame.shopList[0];
		Game.player.addItems(Item.create((short) 1, material.attrs[1]), 9, false);
		tap(FIRE);
		expectMessage("\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f");
		Game.player.addItems(Item.create((short) 1, material.attrs[1]), 1, false);
		tap(FIRE);
		check(Game.player.stats[10] > 0, "ten materials are exchanged for energy tubes");
	}

	public static void prizeDrawGivesItem() {
		toInn();
		talkTo(DRAW);
		check(GameFrame.curFrame == 60, "the prize draw opens");
		// Waits frames equal to the progress bar's width plus 5 before FIRE.
		frames(Game.progressBar.getWidth() + 5);
		// Counts both bag and gear entries, so a drawn item of either kind raises the total.
		int owned = Game.player.bag.size() + Game.player.items.size();
		tap(FIRE);
		waitState(4, 20);
		check(Game.player.bag.size() + Game.player.items.size() > owned, "the drawn item is added");
	}
}
