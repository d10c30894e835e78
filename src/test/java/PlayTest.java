/*
 * JUnit wrappers for the play scenarios. Each test passes PlayScenarios and the method of the same
 * name to Host.play, with no third argument. Each declares Throwable, so a failure inside the
 * scenario fails the test.
 */
import org.junit.Test;

public class PlayTest {

	@Test
	public void newGameShowsLevel() throws Throwable {
		Host.play("PlayScenarios", "newGameShowsLevel");
	}

	@Test
	public void walk() throws Throwable {
		Host.play("PlayScenarios", "walk");
	}

	@Test
	public void attackHurtsEnemy() throws Throwable {
		Host.play("PlayScenarios", "attackHurtsEnemy");
	}

	@Test
	public void fifthHitLands() throws Throwable {
		Host.play("PlayScenarios", "fifthHitLands");
	}

	@Test
	public void skillDuringRunAttack() throws Throwable {
		Host.play("PlayScenarios", "skillDuringRunAttack");
	}

	@Test
	public void skillCostsEnergyAndCoolsDown() throws Throwable {
		Host.play("PlayScenarios", "skillCostsEnergyAndCoolsDown");
	}

	@Test
	public void starKeyDrinksHealingPotion() throws Throwable {
		Host.play("PlayScenarios", "starKeyDrinksHealingPotion");
	}

	@Test
	public void killedEnemyDropsPickup() throws Throwable {
		Host.play("PlayScenarios", "killedEnemyDropsPickup");
	}

	@Test
	public void rideModeLevel() throws Throwable {
		Host.play("PlayScenarios", "rideModeLevel");
	}

	@Test
	public void innLeadsOutToFight() throws Throwable {
		Host.play("PlayScenarios", "innLeadsOutToFight");
	}

	@Test
	public void deathWakesAtInn() throws Throwable {
		Host.play("PlayScenarios", "deathWakesAtInn");
	}

	/**
	 * The scenario declares Exception for its reflection calls; throws Throwable here covers that.
	 */
	@Test
	public void volleyEndsWithLevel() throws Throwable {
		Host.play("PlayScenarios", "volleyEndsWithLevel");
	}

	@Test
	public void energyRegainedAfterDeath() throws Throwable {
		Host.play("PlayScenarios", "energyRegainedAfterDeath");
	}
}
