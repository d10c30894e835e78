import javax.microedition.lcdui.Graphics;

/**
 * Animation drawn at a fixed world position, mirrored when direction is -1.
 */
public final class Marker extends AnimationPlayer {

	public int x;
	public int y;

	public Marker(AnimationData data, int startX, int startY, int actionId) {
		super(data);
		this.x = startX;
		this.y = startY;
		start(actionId);
	}

	public final void paint(javax.microedition.lcdui.Graphics g) {
		// Direction -1 draws the current action mirrored at the stored position.
		boolean flip = direction == -1;
		drawWithOverrides(g, actionId, sequenceIndex, x, y, flip, null);
	}
}
