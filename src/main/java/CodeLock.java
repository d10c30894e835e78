import javax.microedition.lcdui.Graphics;

/**
 * Code lock mini-game object.
 * Implements a code-entry puzzle where the player inputs sequences of keys.
 * Shows either a text hint panel or step icons depending on the showHint flag.
 */
public final class CodeLock extends GameObject {

	// =========================================================================
	// Static fields
	// =========================================================================

	/** Singleton instance */
	public static CodeLock instance = new CodeLock();
	/** Initialization flag */
	public static boolean initialized;

	// =========================================================================
	// Instance fields
	// =========================================================================

	/** Whether all steps are solved */
	public boolean solved;
	/** Fail on wrong key or continue */
	public boolean failOnWrong;
	/** Display hint panel */
	public boolean showHint;
	/** Key data: 3 shorts per step [hint text, key sequence text, icon] */
	public short[] keyData;
	/** Number of steps */
	public short stepCount;
	/** Index for success text to display */
	public short hintIndex;
	/** Number of steps loaded; also the slot of the final sprite */
	public byte finalSlot;
	/** Sprite slots: one per step (null without an icon) + 1 final sprite */
	public SpriteAnim[] sprites;
	/** Current step index */
	public int stepIndex = 0;
	/** Blinking hint text color */
	public static int hintColor = 3143407;
	/** Blink timer counter */
	public static int blinkTimer = 0;
	/** Expected key codes for current step */
	public int[] expectedKeys;
	/** Current key entry index */
	public int keyIndex;
	/** Counter for key presses / solved display ticks */
	public int idleTicks;

	// =========================================================================
	// GameObject overrides
	// =========================================================================

	public final boolean canBeHit() {
		return false;
	}

	// No frame table.
	public final byte[][] getFrameTable() {
		return null;
	}

	/**
	 * Reads the lock configuration from the attributes and loads its sprites.
	 */
	public final void updateLogic() {
		showHint = attributes[16] == 1;
		failOnWrong = attributes[15] == 1;
		stepCount = attributes[17];
		// One slot per step plus the final sprite, which goes at index stepCount.
		sprites = new SpriteAnim[stepCount + 1];
		hintIndex = attributes[18];

		// Parse key data: 3 shorts per step
		keyData = new short[3 * stepCount];
		for (int i = 0; i < stepCount; i++) {
			// Step i reads attributes 19+3i to 21+3i, so with three steps the last step uses
			// attributes 25 to 27.
			keyData[0 + 3 * i] = attributes[19 + 3 * i]; // Hint text index
			keyData[1 + 3 * i] = attributes[20 + 3 * i]; // Key sequence text index
			keyData[2 + 3 * i] = attributes[21 + 3 * i]; // Step icon id
			if (keyData[2 + 3 * i] > 0) {
				// Load step icon into the step's own slot
				sprites[i] = new SpriteAnim(Game.effectSprites, keyData[2 + 3 * i], 0, 0, 0, 0, false, (byte) -1, 100);
			}
			// Counts every step, with or without an icon, so on a fresh object finalSlot ends
			// equal to stepCount.
			finalSlot++;
		}

		// Load final sprite at screen center, in the slot after the steps
		sprites[finalSlot] = new SpriteAnim(Game.effectSprites, (short) 75, 120, 160, 0, 0, false, (byte) 1, 100);
	}

	/**
	 * Add a sprite animation to a sprite slot.
	 */
	public final int addSprite(short animId, short frameId, int x, int y,
			int offsetX, int offsetY, boolean looping, byte layer, int duration) {
		// Returns the first free slot, or -1 when every slot is taken.
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == null) {
				sprites[i] = new SpriteAnim(animId, frameId, x, y, offsetX, offsetY, looping, layer, duration);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Remove a sprite from a sprite slot.
	 */
	public final void removeSprite(int index) {
		if (sprites[index] != null) {
			sprites[index] = null;
		}
	}

	/**
	 * Dispose all sprites.
	 */
	public final void dispose() {
		// Visits slots length-1 down to 1; slot 0 goes only when the array itself is dropped
		// below.
		for (int i = sprites.length; --i > 0;) {
			removeSprite(i);
		}
		sprites = null;
	}

	/**
	 * State-changed callback (no-op).
	 */
	public final void onStateChanged() {
	}

	/**
	 * Activate method: initialize lock if not already done.
	 */
	public final void activate(GameObject other) {
		// The static instance follows the last activated lock. Because initialized is static too,
		// keys load once until reset() clears it.
		instance = (CodeLock) other;
		if (!initialized) {
			initialized = true;
			loadExpectedKeys();
		}
	}

	/**
	 * Renders the code lock display.
	 */
	public final void paint(Graphics g) {
		if (showHint) {
			// Hint display: show key instruction text
			int hintY = Game.levelIndex == 17 ? 0x0F : 0xE6;

			// Blink hint color
			if (blinkTimer++ > 5) {
				// The post-increment test passes on every seventh paint call, so the colour flips
				// every seven frames. Both fields are static and shared by all locks.
				blinkTimer = 0;
				hintColor = hintColor == 3143407 ? -1 : 3143407;
			}

			// Draw hint background
			GameUtil.fillQuad(g, 0, hintY, 240, 22, -1409286144);

			// Draw text
			StringBuffer buffer = new StringBuffer();
			if (solved) {
				// Success state: show done text
				if (++idleTicks > 10) {
					// With the hint panel, the done text stays for ten paint calls and the lock
					// resets on the eleventh.
					reset();
					return;
				}
				// hintIndex selects the success text; while unsolved, keyData[3*stepIndex] selects
				// the step's hint instead.
				buffer.append(Game.texts[hintIndex]);
				Text.drawText(g, buffer.toString(), 120, hintY + 5, Graphics.HCENTER | Graphics.TOP, hintColor);
			} else {
				// Normal state: show expected key text
				buffer.append(Game.texts[keyData[0 + 3 * stepIndex]]);
				Text.drawText(g, buffer.toString(), 120, hintY + 5, Graphics.HCENTER | Graphics.TOP, hintColor);
			}
		} else {
			// Icon display
			if (solved) {
				// Play the final sprite, then reset
				if (sprites[finalSlot] == null) {
					// A missing final sprite ends the puzzle at once instead of drawing.
					reset();
					return;
				}
				sprites[finalSlot].draw(g, 120, 160, 100);
				if (sprites[finalSlot].isFinished()) {
					reset();
					return;
				}
			} else {
				// Not solved: show icon for current step
				if (sprites[stepIndex] != null) {
					// A step without an icon has a null slot and draws nothing.
					sprites[stepIndex].draw(g, 120, 0x5A, 100);
				}
			}
		}
	}

	/**
	 * Load expected key codes for current step.
	 */
	public final void loadExpectedKeys() {
		expectedKeys = buildKeyCodes();
	}

	/**
	 * Build key code sequence from key text string.
	 */
	public final int[] buildKeyCodes() {
		// Each character of the step's key text is one expected press, compared by character code,
		// so "28" expects '2' then '8'.
		int[] codes = new int[Game.texts[keyData[1 + 3 * stepIndex]].length()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = Game.texts[keyData[1 + 3 * stepIndex]].charAt(i);
			// Map 'a' -> 6, 'b' -> 7
			if (codes[i] == 97) {
				// 'a' and 'b' become 6 and 7, which onKey passes through unmapped, so key codes 6
				// and 7 can be required.
				codes[i] = 6;
			}
			if (codes[i] == 98) {
				codes[i] = 7;
			}
		}
		return codes;
	}

	/**
	 * Process key input.
	 */
	public final boolean onKey(int key) {
		if (solved) {
			return true;
		}

		// Map arrow codes to digit key values (1..5 -> '2','8','4','6','5')
		switch (key) {
		// Arrow and fire codes become the character codes of '2', '8', '4', '6' and '5' so they
		// match digits in the key text; any other key passes through unchanged.
		case 1:
			key = 0x32;
			break; // UP
		case 2:
			key = 0x38;
			break; // DOWN
		case 3:
			key = 0x34;
			break; // LEFT
		case 4:
			key = 0x36;
			break; // RIGHT
		case 5:
			key = 0x35;
			break; // FIRE
		}

		// Without the hint panel, the entered sequence resets every 6 key presses
		if (!showHint) {
			// In icon mode every press counts, matched or not, and the count is not cleared when a
			// step completes. The sixth press clears progress before it is checked, so it counts
			// as the first key.
			idleTicks++;
			if (idleTicks >= 6) {
				idleTicks = 0;
				keyIndex = 0;
			}
		}

		// Check if key matches expected
		if (key == expectedKeys[keyIndex]) {
			// A wrong key without failOnWrong leaves keyIndex unchanged, so the same key can be
			// retried.
			keyIndex++;
			// Check if step sequence complete
			if (keyIndex == expectedKeys.length) {
				keyIndex = 0;
				stepIndex++;
				// Check if all steps complete
				if (stepIndex >= stepCount) {
					// Once set, onKey accepts every key and paint plays the finish, then calls
					// reset().
					solved = true;
				} else {
					// Load next step
					loadExpectedKeys();
				}
			}
		} else {
			// Wrong key: rejected only when failOnWrong is set
			if (failOnWrong) {
				// Returns false only for a wrong key with failOnWrong set.
				return false;
			}
		}
		return true;
	}

	/**
	 * Reset to initial state.
	 */
	public final void reset() {
		// Clearing the static flag lets the next activate() reload the expected keys.
		initialized = false;
		setFlag(0x2000);
		clearFlag(0x8);
		dispose();
	}
}
