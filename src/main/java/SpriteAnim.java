import javax.microedition.lcdui.Graphics;

/**
 *  A sprite animation
 *
 */
public final class SpriteAnim {

	/**
	 * Cursor state passed to AnimationData.advanceCursor. Both zero means the action is back at
	 * its start.
	 */
	public short [] counters = new short[2];
	public short animId = 0; // The sprite identifier
	public short actionId = 0; // The action identifier
	public int posX = -100; // The X position
	public int posY = -100; // The Y position
	public boolean relative; // true if pos is the position in the level, not screen
	public int layer = 0; // 渲染层次
	public int offsetX = 0; // 相对偏移X
	public int offsetY = 0; // 相对偏移Y
	public int repeatCount; //重复次数，-1为永远放

	/**
	 *  Creates a new sprite animation
	 *
	 * @param  id  The sprite identifier
	 * @param  action  The action identifier
	 * @param  x  The X position
	 * @param  y  The Y position
	 * @param  rel  true if pos is the position in the level, not screen
	 */
	public SpriteAnim(
		short id,
		short action,
		int x, // x,y是绝对坐标
		int y,
		int offsetX,
		int offsetY,
		boolean rel,
		int repeatCount,
		int layer) {
		animId = id;
		actionId = action;

		clearCounters();

		//初始化
		posX = x;
		posY = y;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		relative = rel;
		this.repeatCount = repeatCount;
		this.layer = layer;
	}

	/**
	 *  Draws the sprite animation
	 *
	 * @param  g  The graphics canvas
	 * @param  stX  The X camera offset
	 * @param  stY  The Y camera offset
	 * @return true if animation is finished
	 */
	public final boolean draw(Graphics g, int stX, int stY, int layer) {
		// A repeatCount of 0 returns finished without drawing, -1 loops forever, and a positive
		// count drops each time the action wraps.
		boolean finished = false;
		//播放次数为0，直接返回
		if (repeatCount == 0) {
			return true;
		}
		
		//仅在指定的层次的时候才绘制
		if(this.layer == layer) {	
			// On other layers nothing is drawn, the counters do not move, and false is returned.
			final AnimationData sprite = Game.animations[animId];
	
			if (relative) {
				sprite.drawParts(g, actionId, counters[0], posX - Game.cameraX, posY
						- Game.cameraY, false);
			} else {
				
				// Non-relative sprites ignore posX and posY and use the camera offset passed in
				// plus offsetX and offsetY.
				sprite.drawParts(g, actionId, counters[0], stX+offsetX, stY+offsetY, false);
			}
			updateCounters();
			// Checked after advancing, so the first frame, where the counters start at zero, does
			// not count as a wrap.
			if (isFinished()) {
				if (repeatCount != -1) {
					repeatCount--;
				}
				if (repeatCount == 0) {
					finished = true;
				}
			}
		}
		return finished;
	}

	/**
	 *  Resets the sprite animation counters
	 */
	public final void reset() {
		clearCounters();
	}

	/**
	 *  Clears the sprite animation counters
	 */
	public final void clearCounters() {
		counters[0] =
			counters[1] =
				0;
	}

	public final boolean isFinished() {
		return (counters[0] == 0) && (counters[1] == 0);
	}

	/**
	 *  Updates the sprite animation counters
	 */
	public final void updateCounters() {
		Game.animations[animId].advanceCursor(actionId, counters);
	}

	/**
	 *  Reinitializes the sprite animation
	 *
	 * @param  id  The sprite identifier
	 * @param  action  The action identifier
	 * @param  x  The X position
	 * @param  y  The Y position
	 * @param  rel  true if pos is the position in the level, not screen
	 */
	public final void reinit(
		short id,
		short action,
		int x,
		int y,
		boolean rel,
		int repeatCount) {
		// Keeps offsetX, offsetY and layer from before.
		animId = id;
		actionId = action;
		reset();
		posX = x;
		posY = y;
		relative = rel;
		this.repeatCount = repeatCount;
	}

}
