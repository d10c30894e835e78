import java.lang.reflect.InvocationTargetException;
import java.util.function.IntConsumer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game in a headless MicroEmulator and runs a scenario (a static method of a test class) inside the
 * MIDlet's own class loader, where the game's classes and statics live. Each run gets a fresh emulator. Key
 * presses reach the game through the emulator's display, as a phone's keys do.
 */
public final class Host {

	/** Runs scenarioClass.method() in a freshly started game, then stops the game. */
	public static void play(String scenarioClass, String method) throws Throwable {
		Headless.main(new String[] { "CMIDlet" });
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		Class keys = loader.loadClass("Keys");
		keys.getField("press").set(null, (IntConsumer) code -> MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code));
		keys.getField("release").set(null, (IntConsumer) code -> MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code));
		try {
			loader.loadClass(scenarioClass).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			loader.loadClass("Game").getField("running").setBoolean(null, false);
		}
	}
}
