/**
 * Key state: the bits the game tests, fed from the canvas' key events.
 * Bits: 1 up, 2 down, 4 left, 8 right, 16 << n digit n, 0x4000 '*', 0x8000 '#',
 * 0x10000 left soft, 0x20000 right soft, 0x40000 fire.
 */
public final class Input {

	/** Keys down now. */
	public static int held;
	/** Keys that went down this frame. */
	public static int pressed;
	/** Keys that went down since the last frame began. */
	private static int pending;

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isKeyPressed(int mask) {
		return isPressed(mask);
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean hasNewInput() {
		return pressed != 0;
	}

	public static boolean anyPressed() {
		return pressed != 0;
	}

	public static synchronized void clearKeys() {
		held = 0;
		pressed = 0;
		pending = 0;
	}

	public static synchronized void press(int bits) {
		held |= bits;
		// pending is not cleared on release, so a key that goes down and up between two polls
		// still counts as pressed for one frame.
		pending |= bits;
	}

	public static synchronized void release(int bits) {
		held &= ~bits;
	}

	/** Starts a frame: the keys pressed since the last one are the frame's pressed keys. */
	public static synchronized void poll() {
		// Called once per frame. A press arriving after this waits for the next poll rather than
		// being lost.
		pressed = pending;
		pending = 0;
	}
}
