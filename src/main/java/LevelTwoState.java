/**
 * Passive object that can never be hit and has no frame table; updateLogic copies attributes 15 to
 * 20 into stats 14 to 19 of a fresh array.
 */
public final class LevelTwoState extends GameObject {
	public final void updateLogic() {
		stats = new short[20];
		stats[14] = attributes[15];
		stats[15] = attributes[16];
		stats[16] = attributes[17];
		stats[17] = attributes[18];
		stats[18] = attributes[19];
		stats[19] = attributes[20];
	}
	public final boolean canBeHit() {
		return false;
	}
	public final void onStateChanged() {
	}
	public final byte[][] getFrameTable() {
		return null;
	}
}
