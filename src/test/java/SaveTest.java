/*
 * JUnit tests over the save scenarios, mostly run with "file" so saves live in record stores. The
 * @After method deletes the stores after every test. Tests that chain two Host.play calls need the
 * first call's save to still be present when the second runs.
 */
import org.junit.After;
import org.junit.Test;

public class SaveTest {

	@After
	public void clear() throws Throwable {
		Host.play("SaveScenarios", "clearStores", "file");
	}

	@Test
	public void saveQuitContinue() throws Throwable {
		Host.play("SaveScenarios", "newGameInSlot2Saves", "file");
		Host.play("SaveScenarios", "continueSlot2Resumes", "file");
	}

	@Test
	public void mainMenuThenContinueKeepsGear() throws Throwable {
		Host.play("SaveScenarios", "mainMenuKeepsWhatWasDone");
	}

	@Test
	public void deleteSave() throws Throwable {
		Host.play("SaveScenarios", "newGameInSlot2Saves", "file");
		Host.play("SaveScenarios", "deleteSlot2", "file");
	}

	@Test
	public void continueEmptySlotRefused() throws Throwable {
		Host.play("SaveScenarios", "clearStores", "file");
		Host.play("SaveScenarios", "continueEmptySlotRefused", "file");
	}
}
