/**
 * Missions, area triggers, the code lock, rewards, achievements and the pet (issue 9), run inside the host.
 */
public class MissionScenarios extends ShopScenarios {

	/**
	 * Slot indices into Game.objects for the mission, the lock, and the first area and the arena.
	 * The mission test compares the area slots against Game.currentScene.
	 */
	static final int MISSION = 8, LOCK = 9, START_AREA = 11, ARENA = 12;

	/** Walks the hero right until x passes the given value. */
	static void walkTo(int x) {
		// Gives up after 40 rounds of holding RIGHT for 5 frames, which is 200 frames at most. A
		// hero blocked short of x therefore does not hang the scenario; the caller's next check
		// fails instead.
		for (int i = 0; i < 40 && Game.player.attributes[8] < x; i++)
			hold(RIGHT, 5);
	}

	public static void missionEndsWithResultAndReward() {
		newGame(0);
		check(Game.currentScene == Game.objects[START_AREA], "the hero starts in the first area");
		walkTo(230);
		check(Game.currentScene == Game.objects[ARENA], "walking on enters the next area");
		check(Game.currentMission == Game.objects[MISSION] && Game.missionIndex == 1, "entering the arena starts the mission");
		check(Game.walkArea[0] == 200, "the hero keeps to the arena");
		// Objects 1 to 4 are treated as the arena's targets. HP stat 2 is set to 1, and enemies
		// also get health 1 and state 13, so a 50-point hit from the hero should finish each one
		// and end the mission.
		for (int id = 1; id <= 4; id++) {
			GameObject target = Game.objects[id];
			target.stats[2] = 1;
			if (target instanceof Enemy) {
				((Enemy) target).health = 1;
				target.setState((short) 13);
			}
			target.takeHit(Game.player, 50);
		}
		waitState(17, 400);
		check(GameFrame.curFrame == 17 && GameFrame.battleLevel > 0, "a won mission shows the result page");
		// Stat 10 is the energy tube count. It is read while the result page shows so it can be
		// compared after FIRE dismisses the page.
		int tubes = Game.player.stats[10];
		// Taps stop as soon as state 17 ends, with 60 taps at most.
		for (int i = 0; i < 60 && Game.currentState == 17; i++)
			tap(FIRE);
		check(Game.player.stats[10] > tubes && Game.currentMission == null, "the reward is added");
	}

	public static void arenaPlaysBossScene() {
		newGame(0);
		Game.player.setPosition((short) 230, (short) 220);
		waitState(9, 5);
		waitState(4, 100);
		check(Game.objects[4].attributes[8] == 300 && Game.objects[4].attributes[16] == 0, "the boss walked in and faces the hero");
	}

	public static void codeLockWrongThenRightKeys() {
		newGame(0);
		// The hero is put where the lock activates. The loop then waits up to 100 frames for
		// CodeLock.initialized.
		Game.player.setPosition((short) 730, (short) 220);
		for (int i = 0; i < 100 && !CodeLock.initialized; i++)
			frames(1);
		check(CodeLock.initialized, "the lock activates when the hero reaches it");
		// 2 then 5 is a wrong entry: the check expects keyIndex back at 0 and the lock unsolved.
		// 2, 4, 6, 8 is the entry that solves it.
		tap('2');
		tap('5');
		check(CodeLock.instance.keyIndex == 0 && !CodeLock.instance.solved, "a wrong key fails the entry");
		tap('2');
		tap('4');
		tap('6');
		tap('8');
		check(CodeLock.instance.solved, "the right keys solve it");
		for (int i = 0; i < 100 && Game.levelIndex == 0; i++)
			frames(1);
		check(Game.levelIndex == 1 && Game.currentState == 4, "the opened lock leads to the next level");
	}

	public static void hundredTubesGiveStatAndAchievement() {
		newGame(0);
		Hero hero = Game.player;
		int attack = hero.stats[6];
		// Attack is set to 148 and tubes to 99, so addMoney(1) brings the tubes to 100. The
		// expected attack is 148 + 5 = 153, with tubes reset to 0. The last check instead compares
		// with the original attack + 5, so the bonus must survive the status page.
		hero.stats[6] = 148;
		hero.stats[10] = 99;
		hero.addMoney(1);
		waitState(17, 20);
		check(GameFrame.curFrame == 18, "100 energy tubes open the stat reward");
		frames(40);
		// After a 40-frame wait, two RIGHT taps and FIRE pick the choice that the following check
		// expects to raise attack by 5.
		tap(RIGHT);
		tap(RIGHT);
		tap(FIRE);
		waitState(4, 20);
		check(hero.stats[6] == 153 && hero.stats[10] == 0, "attack +5 for 100 tubes");
		for (int i = 0; i < 100 && GameFrame.rewardCurrent != 5; i++)
			frames(1);
		check(GameFrame.rewardCurrent == 5, "the achievement pops up");
		// FIRE is tapped until rewardCurrent returns to -1, the value the check takes as no
		// pop-up.
		for (int i = 0; i < 100 && GameFrame.rewardCurrent != -1; i++)
			tap(FIRE);
		check(GameFrame.rewardCurrent == -1, "OK closes it");
		toPage(1);
		frames(5);
		check(hero.stats[6] == attack + 5, "the +5 outlasts the status page's recalculation");
	}

	public static void petEggGivesFightingPet() {
		newGame(0);
		Hero hero = Game.player;
		// Item type 1, id 46 is the egg; useItem must leave a summoned pet that sits in
		// Game.objects at its own index attributes[1].
		Item egg = Item.create((short) 1, (short) 46);
		hero.addItem(egg, false);
		hero.useItem(egg);
		check(hero.pet != null && hero.pet.summoned && Game.objects[hero.pet.attributes[1]] == hero.pet, "the egg gives a pet in play");
		Enemy enemy = enemyInFront();
		int hp = enemy.stats[2];
		// enemyInFront is called every frame so the enemy stays beside the hero where the pet can
		// reach it. The loop allows up to 200 frames for its HP to drop.
		for (int i = 0; i < 200 && enemy.stats[2] == hp; i++) {
			enemyInFront();
			frames(1);
		}
		check(enemy.stats[2] < hp, "the pet fights");
	}
}
