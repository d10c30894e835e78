import org.junit.Test;

/**
 * Runs each MissionScenarios method by its name string; a renamed scenario must be renamed here as
 * well.
 */
public class MissionTest {

	@Test
	public void missionEndsWithResultAndReward() throws Throwable {
		Host.play("MissionScenarios", "missionEndsWithResultAndReward");
	}

	@Test
	public void arenaPlaysBossScene() throws Throwable {
		Host.play("MissionScenarios", "arenaPlaysBossScene");
	}

	@Test
	public void codeLockWrongThenRightKeys() throws Throwable {
		Host.play("MissionScenarios", "codeLockWrongThenRightKeys");
	}

	@Test
	public void hundredTubesGiveStatAndAchievement() throws Throwable {
		Host.play("MissionScenarios", "hundredTubesGiveStatAndAchievement");
	}

	@Test
	public void petEggGivesFightingPet() throws Throwable {
		Host.play("MissionScenarios", "petEggGivesFightingPet");
	}
}
