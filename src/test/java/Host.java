import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game in a headless MicroEmulator and runs a scenario (a static method of a test class) inside the
 * MIDlet's own class loader, where the game's classes and statics live. Each run gets a fresh emulator.
 */
public final class Host {

	/** Runs scenarioClass.method() in a freshly started game, then stops the game. */
	public static void play(String scenarioClass, String method) throws Throwable {
		Headless.main(new String[] { "CMIDlet" });
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		try {
			loader.loadClass(scenarioClass).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			loader.loadClass("Game").getField("running").setBoolean(null, false);
		}
	}
}
