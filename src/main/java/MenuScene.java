/**
 * Scene trigger object. When it is marked done, or the hero's position lies
 * inside its hit box, it deactivates the current scene object and becomes the
 * current scene itself.
 */
public final class MenuScene extends GameObject {

	private boolean markedDone;

	public MenuScene() {
	}

	public final void updateLogic() {
	}

	public final void onStateChanged() {
	}

	public final boolean canBeHit() {
		return false;
	}

	public final byte[][] getFrameTable() {
		return new byte[][] { GameObject.directionTable, new byte[0] };
	}

	/** Forces activation on the next dispatchState() call. */
	public final void markDone() {
		markedDone = true;
	}

	/**
	 * Activates this scene when it is done or the hero stands inside its hit box.
	 * The previous current scene gets pathIndex -1, flag 0x2000 set and flags
	 * 0x8 and 0x10 cleared.
	 * @return true if this scene became the current scene
	 */
	public final boolean dispatchState() {
		// markedDone is never cleared; only this check stops the current scene from firing again.
		if (Game.currentScene != this) {
			Hero hero = Game.player;
			final short[] quad = getHitBox();
			// The hero's attributes 8 and 9 are the point tested, and the hit box's right and
			// bottom edges are exclusive.
			if (markedDone || GameUtil.isPointInRect(hero.attributes[8], hero.attributes[9], quad)) {
				GameObject prev = Game.currentScene;
				if (prev != null && prev != this) {
					prev.pathIndex = -1;
					prev.setFlag(0x2000);
					prev.clearFlag(0x8);
					prev.clearFlag(0x10);
				}
				// attributes[1] picks the scene passed to findScene.
				Game.triggeredScene = Game.findScene(attributes[1]);
				Game.currentScene = this;
				return true;
			}
		}
		return false;
	}
}
