/*
 * JUnit wrappers for the start scenarios. Each test passes StartScenarios and the method of the
 * same name to Host.play, and any throw fails the test.
 */
import org.junit.Test;

public class StartTest {

	@Test
	public void soundOnThenLogosThenMenu() throws Throwable {
		Host.play("StartScenarios", "soundOnThenLogosThenMenu");
	}

	@Test
	public void soundOff() throws Throwable {
		Host.play("StartScenarios", "soundOff");
	}

	@Test
	public void exitNoReturnsToMenu() throws Throwable {
		Host.play("StartScenarios", "exitNoReturnsToMenu");
	}

	@Test
	public void exitYesThenBackQuits() throws Throwable {
		Host.play("StartScenarios", "exitYesThenBackQuits");
	}

	@Test
	public void moreGamesOkQuits() throws Throwable {
		Host.play("StartScenarios", "moreGamesOkQuits");
	}

	@Test
	public void menuLabelsOutlined() throws Throwable {
		Host.play("StartScenarios", "menuLabelsOutlined");
	}
}
