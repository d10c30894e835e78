/**
 * Checks level win and lose conditions on each dispatch, using targets that updateLogic copies
 * from attributes. Two timer values are scaled by 60000/Game.frameDelay; for example, 2 with a
 * delay of 100 becomes 1200. The win test needs the player without flag 8192 and every enabled
 * check passing, where -1 disables a check; the checks cover elapsed level frames and live counts
 * in three entity lists, and with all four disabled there is no win. Otherwise the test is a loss
 * if the player has flag 8192 or any enabled loss check passes. A win sets phase to 1 and a loss
 * to -1; both clear run flags and return true.
 */
public final class ObjectiveState extends GameObject {
	public static byte phase;
	public final void updateLogic() {
		stats = new short[37];
		stats[14] = attributes[15];
		stats[15] = attributes[16];
		stats[16] = attributes[17];
		stats[17] = attributes[18];
		stats[18] = 0;
		stats[19] = attributes[19];
		stats[20] = (short) (attributes[20] * 60000 / Game.frameDelay);
		stats[21] = attributes[21];
		stats[22] = attributes[22];
		stats[23] = attributes[23];
		stats[24] = attributes[24];
		stats[25] = attributes[25];
		stats[26] = attributes[26];
		stats[27] = 0;
		stats[28] = attributes[27];
		stats[29] = (short) (attributes[28] * 60000 / Game.frameDelay);
		stats[30] = attributes[29];
		stats[31] = attributes[30];
		stats[32] = attributes[31];
		stats[33] = attributes[32];
		stats[34] = attributes[33];
		stats[35] = attributes[34];
		clearFlag(16);
	}
	public final void onStateChanged() {
	}
	public final boolean dispatchState() {
		boolean met = false;
		phase = 0;
		if (phase != -1) {
			met = false;
			met |= !Game.player.hasFlag(8192);
			if (stats[19] == -1 && stats[21] == -1 && stats[23] == -1
					&& stats[25] == -1) {
				met = false;
			}

			if (met && stats[19] != -1) {
				met &= Game.checkRange(Game.levelFrames, stats[19],
						stats[20]);
			}

			GameObject obj;
			int i;
			int alive;
			if (met && stats[21] != -1) {
				alive = 0;

				for (i = 0; i < Game.entityCountA; ++i) {
					if ((obj = Game.objects[Game.entityIndexA[i]]) != null
							&& !obj.hasFlag(8192)) {
						++alive;
					}
				}

				met &= Game.checkRange(alive, stats[21], stats[22]);
			}

			if (met && stats[23] != -1) {
				alive = 0;

				for (i = 0; i < Game.entityCountB; ++i) {
					if ((obj = Game.objects[Game.entityIndexB[i]]) != null
							&& !obj.hasFlag(8192)) {
						++alive;
					}
				}

				met &= Game.checkRange(alive, stats[23], stats[24]);
			}

			if (met && stats[25] != -1) {
				alive = 0;

				for (i = 0; i < Game.entityCountC; ++i) {
					if ((obj = Game.objects[Game.entityIndexC[i]]) != null
							&& !obj.hasFlag(8192)) {
						++alive;
					}
				}

				met &= Game.checkRange(alive, stats[25], stats[26]);
			}

			if (met) {
				phase = 1;
				this.clearRunFlags();
				return true;
			}
		}

		if (phase != 1) {
			met = false;
			met |= Game.player.hasFlag(8192);
			if (!met && stats[28] != -1) {
				met |= Game.checkRange(Game.levelFrames, stats[28],
						stats[29]);
			}

			GameObject obj;
			int alive;
			int i;
			if (!met && stats[30] != -1) {
				alive = 0;

				for (i = 0; i < Game.entityCountA; ++i) {
					if ((obj = Game.objects[Game.entityIndexA[i]]) != null
							&& !obj.hasFlag(8192)) {
						++alive;
					}
				}

				met |= Game.checkRange(alive, stats[30], stats[31]);
			}

			if (!met && stats[32] != -1) {
				alive = 0;

				for (i = 0; i < Game.entityCountB; ++i) {
					if ((obj = Game.objects[Game.entityIndexB[i]]) != null
							&& !obj.hasFlag(8192)) {
						++alive;
					}
				}

				met |= Game.checkRange(alive, stats[32], stats[33]);
			}

			if (!met && stats[34] != -1) {
				alive = 0;

				for (i = 0; i < Game.entityCountC; ++i) {
					if ((obj = Game.objects[Game.entityIndexC[i]]) != null
							&& !obj.hasFlag(8192)) {
						++alive;
					}
				}

				met |= Game.checkRange(alive, stats[34], stats[35]);
			}

			if (met) {
				phase = -1;
				this.clearRunFlags();
				return true;
			}
		}

		return false;
	}
	public final byte[][] getFrameTable() {
		return null;
	}
	public final boolean canBeHit() {
		return false;
	}
}
