import java.io.ByteArrayOutputStream;
import java.util.function.IntConsumer;

/**
 * Scenario helpers, loaded in the MIDlet's class loader: key presses through the emulator's display, waits.
 */
public class Keys {

	/** Set by Host: the emulator's key events. */
	public static IntConsumer press, release;

	/** Set by Host: what the run printed to System.err (the stack traces of what the emulator caught). */
	public static ByteArrayOutputStream err;

	/**
	 * MicroEmulator codes for the direction keys, fire and the soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** Presses and releases a key (a MicroEmulator key code, or '0'..'9'), then lets two frames pass. */
	public static void tap(int keyCode) {
		hold(keyCode, 1);
	}

	public static void hold(int keyCode, int frames) {
		press.accept(keyCode);
		frames(frames);
		release.accept(keyCode);
		// Two frames after the release let the game poll the press and see the key up before the
		// next tap.
		frames(2);
	}

	/** Lets n frames of the game loop pass (or a while, once the game has quit). */
	public static void frames(int n) {
		int end = Game.frameCount + n;
		// At most n * 50 sleeps of 10 ms, so a stalled or quit game cannot hang the test.
		for (int i = 0; i < n * 50 && Game.frameCount < end && Game.running; i++)
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
	}

	/** Waits up to the given number of frames for the game state; fails if it does not come. */
	public static void waitState(int state, int maxFrames) {
		for (int i = 0; i < maxFrames && Game.currentState != state; i++)
			frames(1);
		// Checked again because the loop also ends when maxFrames runs out.
		if (Game.currentState != state)
			throw new AssertionError("state " + Game.currentState + ", expected " + state);
	}
}
