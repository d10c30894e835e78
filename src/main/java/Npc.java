import javax.microedition.lcdui.Graphics;

/**
 * NPC game object. Extends {@link GameObject} to render a non-player
 * character on screen.
 */
public final class Npc extends GameObject
{
	/** Active flag. */
	public boolean active;

	/** Default constructor -- creates an inactive NPC. */
	public Npc()
	{
		active = false;
	}

	/**
	 * Create an NPC with the given active state.
	 * @param active initial active flag
	 */
	public Npc(boolean active)
	{
		// this() runs first, so active is set to false before being overwritten.
		this();
		this.active = active;
	}

	/** NPCs themselves are never removed. */
	public final boolean canBeHit()
	{
		return false;
	}

	/** NPCs do not use the hit-test frame table. */
	public final byte[][] getFrameTable()
	{
		return null;
	}

	/** No initialization needed. */
	public final void updateLogic()
	{
	}

	/** No state-change handling needed. */
	public final void onStateChanged()
	{
	}

	/**
	 * Paint override -- skips mobs of type 12 while the game mode is 8 or 9,
	 * then draws the current animation parts.
	 */
	public final void paint(Graphics graphics, int x, int y)
	{
		if ((Game.mobTypes[this.attributes[0]] == 12)
			&& ((Game.currentState == 8) || (Game.currentState == 9)))
			return;

		AnimationData anim;
		if ((anim = getAnimation()) == null)
			return;

		anim.drawParts(graphics,
			          attributes[7],
			          this.frameOffset[0],
			          x,
			          y,
			          hasFlag(1));

		// The selection marker sits 50 pixels above the drawing point and is hidden once flag 8192
		// is set.
		if (!hasFlag(8192))
			paintSelection(graphics, x, y - 50);

		if (!hasFlag(8) && !hasFlag(4))
			applyAnimationOffset();
	}

	/**
	 * Updates the frame for mobs of type 16, then runs the common update.
	 * @return always false
	 */
	public final boolean dispatchState()
	{
		// The frame is chosen before tryUpdate runs on the same tick.
		if ((Game.mobTypes[this.attributes[0]] == 16))
			updateFrame();

		tryUpdate();

		return false;
	}

	/** Not used by NPCs. */
	public final void setDirection(short value)
	{
	}

	/** Not used by NPCs. */
	public final void applyFaceDirection()
	{
	}

	public final void updateFrame()
	{
		// attributes[7] becomes 1 when attributes[15] equals sceneValues[9], 2 when it is below,
		// and 0 when it is above. Each branch writes only when the value changes.
		if (((this.attributes[15] == Game.sceneValues[9]) && (this.attributes[7] != 1)))
		{
			this.attributes[7] = 1;
			return;
		}
		if (((this.attributes[15] < Game.sceneValues[9]) && (this.attributes[7] != 2)))
		{
			this.attributes[7] = 2;
			return;
		}
		if ((this.attributes[7] != 0) && (this.attributes[15] > Game.sceneValues[9]))
			this.attributes[7] = 0;
	}
}
