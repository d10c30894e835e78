/**
 * New game and a level that plays (issue 5), run inside the host.
 */
public class PlayScenarios extends StartScenarios {

	/** Main menu → new game → slot (first empty one) → hero class → level 0. */
	static void newGame(int heroClass) {
		toMenu();
		newGameFromMenu(heroClass);
	}

	/**
	 * Same as newGame but starts with the main menu already showing. Entry 0 leads to state 17,
	 * and page state 1 is the slot page.
	 */
	static void newGameFromMenu(int heroClass) {
		selectMenu(0);
		waitState(17, 50);
		for (int i = 0; i < 100 && GameFrame.pageState != 1; i++)
			frames(1);
		// currentSlot is 1-based, hence the minus 1. DOWN is tapped past filled slots, three taps
		// at most. If every slot is full, the cursor stops wherever the third tap leaves it.
		for (int i = 0; i < 3 && SaveManager.slots[SaveManager.currentSlot - 1] != null; i++)
			tap(DOWN);
		tap(FIRE);
		// Page state 3 is the class page. Class 0 is the default choice, and class 1 is one RIGHT
		// tap away.
		for (int i = 0; i < 100 && GameFrame.pageState != 3; i++)
			frames(1);
		if (heroClass == 1)
			tap(RIGHT);
		tap(FIRE);
		waitState(4, 100);
		Game.frameDelay = 10;
	}

	/** The first enemy of the level, placed right in front of the hero. */
	static Enemy enemyInFront() {
		// Walks the live objects through objectSlots and skips objects with type flag 16. The
		// first enemy found is moved 20 px right of the hero on the same row. groundY is set to
		// that row as well, so the enemy stays at that height. If no enemy qualifies,
		// AssertionError is thrown.
		for (int i = 0; i < Game.objectCount; i++) {
			GameObject obj = Game.objects[Game.objectSlots[i]];
			if (obj instanceof Enemy && !obj.hasTypeFlag(16)) {
				obj.setPosition((short) (Game.player.attributes[8] + 20), Game.player.attributes[9]);
				((Enemy) obj).groundY = Game.player.attributes[9];
				return (Enemy) obj;
			}
		}
		throw new AssertionError("no enemy in the level");
	}

	public static void newGameShowsLevel() {
		newGame(1);
		// attributes[6] must equal the chosen hero class 1.
		if (Game.levelIndex != 0 || Game.heroClass != 1 || Game.player.attributes[6] != 1)
			throw new AssertionError("new game must start 钢叉 in level 0");
		if (Game.entityCountA < 3 || Game.map == null || Game.player.stats[3] <= 0)
			throw new AssertionError("level 0 must hold enemies, a map and a hero with HP");
	}

	public static void walk() {
		newGame(0);
		int x = Game.player.attributes[8];
		// Holding RIGHT for 10 frames must raise x, which is attributes[8]. Key 8 must raise y,
		// which is attributes[9], so y grows downward.
		hold(RIGHT, 10);
		if (Game.player.attributes[8] <= x)
			throw new AssertionError("RIGHT must walk right");
		int y = Game.player.attributes[9];
		hold('8', 10);
		if (Game.player.attributes[9] <= y)
			throw new AssertionError("8 must walk down");
	}

	public static void attackHurtsEnemy() {
		newGame(0);
		Enemy enemy = enemyInFront();
		int hp = enemy.stats[2];
		// FIRE is tapped up to 12 times, stopping once HP stat 2 drops.
		for (int i = 0; i < 12 && enemy.stats[2] == hp; i++)
			tap(FIRE);
		if (enemy.stats[2] >= hp)
			throw new AssertionError("attacks must hurt the enemy in front");
	}

	public static void fifthHitLands() {
		newGame(0);
		Hero hero = Game.player;
		Enemy enemy = enemyInFront();
		// The enemy gets 1000 HP in stat 2, health and maxHealth, and stat 13 is zeroed, so it
		// outlasts the whole combo.
		enemy.stats[2] = 1000;
		enemy.health = enemy.maxHealth = 1000;
		enemy.stats[13] = 0;
		boolean landed = false;
		int energy = 0;
		// Each frame records HP and energy (stat 4) and zeroes regenTicks so energy cannot come
		// back mid-test. FIRE is pressed every third frame and released after one frame. A hit
		// counts as landed only if the hero is in state 43 and the HP fell in that same frame. The
		// enemy is then moved back in front.
		for (int i = 0; i < 120 && !landed; i++) {
			int hp = enemy.stats[2];
			energy = hero.stats[4];
			hero.regenTicks = 0;
			if (i % 3 == 0)
				press.accept(FIRE);
			frames(1);
			release.accept(FIRE);
			landed = hero.attributes[3] == 43 && enemy.stats[2] < hp;
			enemyInFront();
		}
		if (!landed)
			throw new AssertionError("FIRE in a row chains to the fifth hit (state 43), which lands");
		// energy was read just before the frame that landed, so this check sees the cost of the
		// fifth hit itself.
		if (hero.stats[4] >= energy)
			throw new AssertionError("the fifth hit costs energy, as the first three do");
	}

	public static void skillDuringRunAttack() {
		newGame(0);
		Hero hero = Game.player;
		// Stat 11 = 10 gives learn() points to spend, as skillCostsEnergyAndCoolsDown checks.
		hero.stats[11] = 10;
		hero.skills[2].learn();
		// A RIGHT tap followed by a held RIGHT puts the hero into its run. FIRE after 3 frames
		// must give state 9, and key 7 then state 13.
		tap(RIGHT);
		press.accept(RIGHT);
		frames(3);
		tap(FIRE);
		release.accept(RIGHT);
		if (hero.attributes[3] != 9)
			throw new AssertionError("FIRE while running attacks on the run (state 9)");
		tap('7');
		if (hero.attributes[3] != 13)
			throw new AssertionError("key 7 in the run attack casts skill 2, the one learned");
	}

	public static void skillCostsEnergyAndCoolsDown() {
		newGame(0);
		Hero hero = Game.player;
		hero.stats[11] = 10;
		if (!hero.skills[0].learn())
			throw new AssertionError("learning needs points");
		int energy = hero.stats[4];
		// After key 1 and 2 frames, energy must have dropped and skill 0's points must be above 0,
		// which the message reads as the cooldown.
		tap('1');
		frames(2);
		if (hero.stats[4] >= energy || hero.skills[0].points <= 0)
			throw new AssertionError("key 1 must cast skill 0 for energy and start its cooldown");
	}

	public static void starKeyDrinksHealingPotion() {
		newGame(0);
		Hero hero = Game.player;
		// Two healing potions (type 1, id 0) go into the bag and HP is set to 10. After *, HP must
		// exceed 10 and the first bag entry's count attrs[2] must be 2 - 1 = 1.
		hero.addItems(Item.create((short) 1, (short) 0), 2, false);
		hero.stats[2] = 10;
		tap('*');
		if (hero.stats[2] <= 10 || ((Item) hero.bag.elements().nextElement()).attrs[2] != 1)
			throw new AssertionError("* must drink one healing potion from the bag");
	}

	public static void killedEnemyDropsPickup() {
		newGame(0);
		Enemy enemy = enemyInFront();
		// attributes[48] is set to 100 and HP to 1, so one hit kills. FIRE stops once flag 8192 is
		// set.
		enemy.attributes[48] = 100;
		enemy.stats[2] = 1;
		for (int i = 0; i < 12 && !enemy.hasFlag(8192); i++)
			tap(FIRE);
		for (int i = 0; i < 100 && Player2.drops.size() == 0; i++)
			frames(1);
		if (Player2.drops.size() == 0)
			throw new AssertionError("a killed enemy must drop something");
		Enemy3 drop = (Enemy3) Player2.drops.elementAt(0);
		// Each round moves the hero onto the drop, for up to 60 rounds. FIRE is tapped only when
		// both drop and hero are in state 0; otherwise two frames pass.
		for (int i = 0; i < 60 && Player2.drops.contains(drop); i++) {
			Game.player.setPosition(drop.attributes[8], drop.attributes[9]);
			if (drop.attributes[3] == 0 && Game.player.attributes[3] == 0)
				tap(FIRE);
			else
				frames(2);
		}
		// && binds tighter than ||. The check fails if the drop is still listed, or if it lacks
		// flag 8192 and is not a Jumper.
		if (Player2.drops.contains(drop) || !drop.hasFlag(8192) && !(drop instanceof Jumper))
			throw new AssertionError("the hero must pick the drop up");
	}

	public static void rideModeLevel() {
		newGame(0);
		// The hero goes to level 5 at 60,220. x is read after 3 frames, then must grow over 20
		// more with battle mode on and sprite attributes[6] == 2.
		Game.teleport(5, 60, 220, 1, true);
		frames(3);
		int x = Game.player.attributes[8];
		frames(20);
		if (!Hero.isBattleMode() || Game.player.attributes[6] != 2 || Game.player.attributes[8] <= x)
			throw new AssertionError("level 5 rides: the ride sprite keeps moving right");
	}

	public static void innLeadsOutToFight() {
		newGame(0);
		// Level 4 at 184,264 is the inn. Walking right for up to 40 rounds of 5 frames must reach
		// level 0 in state 4, with inTown false.
		Game.teleport(4, 184, 264, 1, true);
		for (int i = 0; i < 40 && Game.levelIndex == 4; i++)
			hold(RIGHT, 5);
		if (Game.levelIndex != 0 || Game.currentState != 4 || Game.player.inTown)
			throw new AssertionError("walking right out of the inn leads to level 0");
	}

	public static void deathWakesAtInn() {
		newGame(0);
		Hero hero = Game.player;
		// With 50 tubes, waking at the inn must leave 45, which is 50 minus 10%.
		hero.stats[10] = 50;
		frames(5);
		// A 10000-point hit from the enemy in front kills the hero. The scenario waits up to 200
		// frames for state 5, plus one more frame before reading curFrame.
		hero.takeHit(enemyInFront(), 10000);
		waitState(5, 200);
		frames(1);
		if (GameFrame.curFrame != 29)
			throw new AssertionError("death shows the notice");
		tap(FIRE);
		waitState(4, 50);
		if (Game.levelIndex != 4 || Game.player.stats[10] != 45 || Game.player.stats[2] != Game.player.stats[3])
			throw new AssertionError("the hero wakes at the inn with 10% less money and full HP");
	}

	public static void volleyEndsWithLevel() throws Exception {
		newGame(0);
		// projectileActive is a private static field, since getBoolean(null) reads it without an
		// instance; setAccessible opens it to the test.
		java.lang.reflect.Field active = BattleState.class.getDeclaredField("projectileActive");
		active.setAccessible(true);
		BattleState bandit = null;
		// If several BattleState objects are present, the last one found is the one used.
		for (int i = 0; i < Game.objectCount; i++)
			if (Game.objects[Game.objectSlots[i]] instanceof BattleState)
				bandit = (BattleState) Game.objects[Game.objectSlots[i]];
		for (int i = 0; i < 300 && !active.getBoolean(null); i++) {
			Game.player.setPosition((short) (bandit.attributes[8] - 120), bandit.attributes[9]);
			frames(1);
		}
		if (!active.getBoolean(null))
			throw new AssertionError("the 巫 fires at a hero 120 px away");
		// Going to the inn and back to level 0 at the same offset reloads the level while a volley
		// may be in flight. For 40 frames after that, the captured err output must hold no trace
		// from BattleState.drawProjectiles.
		Game.teleport(4, 184, 264, 1, true);
		Game.teleport(0, bandit.attributes[8] - 120, bandit.attributes[9], 1, true);
		frames(40);
		if (err.toString().indexOf("at BattleState.drawProjectiles") >= 0)
			throw new AssertionError("a volley in flight must not outlive its level");
	}

	public static void energyRegainedAfterDeath() {
		newGame(0);
		Hero hero = Game.player;
		frames(5);
		// regenTicks is set to 19 before the death. After waking and returning to level 0, energy
		// is zeroed, and 100 frames must bring stat 4 above 0.
		hero.regenTicks = 19;
		hero.takeHit(enemyInFront(), 10000);
		waitState(5, 200);
		tap(FIRE);
		waitState(4, 50);
		Game.teleport(0, 60, 220, 1, true);
		hero.stats[4] = 0;
		frames(100);
		if (hero.stats[4] <= 0)
			throw new AssertionError("a hero back from the inn regains energy");
	}
}
