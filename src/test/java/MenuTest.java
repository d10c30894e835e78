/*
 * JUnit entry points for the menu scenarios. Each test hands Host.play the class name
 * MenuScenarios and the scenario method of the same name, with no third argument. Each test
 * declares Throwable, so anything that call throws fails the test. The scenario names are plain
 * string literals, so renaming a scenario method means changing the matching string here as well.
 */
import org.junit.Test;

public class MenuTest {

	@Test
	public void pauseMenuOpensAndResumes() throws Throwable {
		Host.play("MenuScenarios", "pauseMenuOpensAndResumes");
	}

	@Test
	public void helpPagesDrawWhole() throws Throwable {
		Host.play("MenuScenarios", "helpPagesDrawWhole");
	}

	@Test
	public void statusAndMapPages() throws Throwable {
		Host.play("MenuScenarios", "statusAndMapPages");
	}

	@Test
	public void potionAtFullHpThenHurt() throws Throwable {
		Host.play("MenuScenarios", "potionAtFullHpThenHurt");
	}

	@Test
	public void timedItemIsUsedUp() throws Throwable {
		Host.play("MenuScenarios", "timedItemIsUsedUp");
	}

	@Test
	public void equipAndItsRefusals() throws Throwable {
		Host.play("MenuScenarios", "equipAndItsRefusals");
	}

	@Test
	public void discardAsksAndRefusesWornGear() throws Throwable {
		Host.play("MenuScenarios", "discardAsksAndRefusesWornGear");
	}

	@Test
	public void skillUpgradeNeedsPoints() throws Throwable {
		Host.play("MenuScenarios", "skillUpgradeNeedsPoints");
	}

	@Test
	public void assistPageMessages() throws Throwable {
		Host.play("MenuScenarios", "assistPageMessages");
	}

	@Test
	public void systemPage() throws Throwable {
		Host.play("MenuScenarios", "systemPage");
	}
}
