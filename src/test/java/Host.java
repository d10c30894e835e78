import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.function.IntConsumer;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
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
		play(scenarioClass, method, "memory");
	}

	/** The same, with the record stores kept in memory or in files (which outlive the run). */
	public static void play(String scenarioClass, String method, String rms) throws Throwable {
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// stderr is copied into err and still printed, so scenarios can search it for stack traces
		// the emulator caught.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				stderr.write(b);
			}
		}, true));
		Headless.main(new String[] { "--rms", rms, "CMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		ClassLoader loader = midlet.getClass().getClassLoader();
		// Loaded through the MIDlet's loader: a Keys from the test class loader would be a
		// separate class whose statics the scenario never sees.
		Class keys = loader.loadClass("Keys");
		keys.getField("press").set(null, (IntConsumer) code -> {
			// The game may quit mid-scenario; keys are dropped once there is no display.
			if (display(midlet) != null)
				display(midlet).keyPressed(code);
		});
		keys.getField("release").set(null, (IntConsumer) code -> {
			if (display(midlet) != null)
				display(midlet).keyReleased(code);
		});
		keys.getField("err").set(null, err);
		try {
			loader.loadClass(scenarioClass).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			// Unwrapped so the scenario's own AssertionError is what the test reports.
			throw e.getCause();
		} finally {
			System.setErr(stderr);
			// Stops the game loop, then waits up to 100 x 20 ms = 2 s for the MIDlet to go away
			// before the next run.
			loader.loadClass("Game").getField("running").setBoolean(null, false);
			for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++)
				Thread.sleep(20);
		}
	}

	/** The display of the running game; null once it has quit. */
	private static DisplayAccess display(MIDlet midlet) {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		return access != null ? access.getDisplayAccess() : null;
	}
}
