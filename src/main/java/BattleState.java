/*
 * Enemy combat object that derives its stats from level curves and then runs a mode machine each
 * tick. dispatchState calls the handler for the current mode. chooseAction picks waiting,
 * projectile, trail or strike from where the player is, and setMode records the previous mode and
 * selects a frame. The projectile, trail and strike attacks start by snapshotting the player's
 * position, but their drawing and hit tests happen in paint, which advances each effect's
 * animation cursor and calls tryAttack. The projectile and strike flags are static, so every
 * BattleState instance shares them, while each instance has its own trail flag.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleState extends GameObject {
	/**
	 * Frame index for modes 0 to 8; onStateChanged reads column 0 for every mode except 5, 6 and
	 * 7, which use frame 1.
	 */
	public static final short[][] indexTable = { { 0 }, { 1 }, { 2 },
			{3}, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }};
	/**
	 * Twelve values that recalcStats evaluates from the level curves; some are then copied into
	 * stats slots.
	 */
	public final short[] computedStats = new short[12];
	private short projectileTargetX = 0;
	private short projectileTargetY = 0;
	private short trailX = 0;
	private short trailY = 0;
	private short strikeX = 0;
	private short strikeY = 0;
	private int projectileDistance = 0;
	private int pendingAction;
	private boolean trailActive;
	private short[] trailVector = new short[2];
	private static boolean strikeActive = false;
	private short[] strikeVector = new short[2];
	private static boolean projectileActive = false;
	/**
	 * One animation cursor per projectile, up to 12; drawProjectiles only touches slot i once
	 * projectileProgress/4 exceeds i.
	 */
	private short[][] projectilePaths = new short[12][2];
	/**
	 * projectileIndex is the first slot still drawn; projectileProgress counts paint calls up to
	 * 48, which allows at most 48/4 = 12 projectiles.
	 */
	public int projectileIndex = 0;
	public int projectileProgress = 1;

	/**
	 * stats[22] selects the curve set and stats[23] is the level; each term is divided by 100
	 * separately, so each term truncates on its own.
	 */
	private void recalcStats() {
		short level = this.stats[23];

		for (int i = 0; i < 12; ++i) {
			// cubic polynomial in level, coefficients scaled by 100
			short c3 = GameData.statCurves[this.stats[22]][i][0];
			short c2 = GameData.statCurves[this.stats[22]][i][1];
			short c1 = GameData.statCurves[this.stats[22]][i][2];
			short c0 = GameData.statCurves[this.stats[22]][i][3];
			// Example: level 10 with coefficients 50, 200, 300 and 1000 gives 500 + 200 + 30 + 10
			// = 740; the cast to short wraps values above 32767.
			int value = level * level * level * c3 / 100 + level * level * c2
					/ 100 + c1 * level / 100 + c0 / 100;
			this.computedStats[i] = (short) value;
		}

		// takeHit lowers stats[2], which starts equal to stats[3]; stats[6] is the damage
		// tryAttack deals.
		this.stats[2] = this.stats[3] = this.computedStats[1];
		this.stats[4] = this.stats[5] = this.computedStats[3];
		this.stats[6] = this.computedStats[4];
		this.stats[7] = this.computedStats[5];
		this.stats[8] = this.computedStats[6];
		this.stats[1] = this.computedStats[7];
	}
	public final void updateLogic() {
		// A fresh 34-slot array is built each call, so earlier damage is discarded. Attributes 22
		// to 41 land in stats 14 to 33, so attributes 30 and 31 become the curve set and level,
		// and attributes 24 to 28 become the box sizes and percent chance used by chooseAction.
		this.stats = new short[34];

		for (int i = 0; i < 20; ++i) {
			this.stats[14 + i] = this.attributes[22 + i];
		}

		this.recalcStats();
		// Writes mode 1 directly instead of calling setMode, so no frame change or savedState
		// update happens here.
		this.attributes[3] = 1;
		// Clears the shared projectile flag, which affects every instance.
		projectileActive = false;
	}
	public final boolean canBeHit() {
		// Mode 8 is the mode takeHit enters once stats[2] drops to zero or below.
		return this.attributes[3] == 8 ? false : true;
	}
	public final void deathState() {
		// Waits until the animation offset returns to zero. Flag 8192 then hides the selection
		// marker in paint and excludes this object from ObjectiveState's live counts.
		if (this.isOffsetZero()) {
			this.setFlag(8192);
			this.clearFlag(16);
			this.clearFlag(8);
		}

	}
	public final boolean takeHit(GameObject source, int damage) {
		this.stats[2] -= damage;
		// Spawns one particle per decimal digit of the absolute damage, using sprite 41 plus the
		// digit, spaced 15 pixels apart and 52 above the object. Example: damage 27 spawns sprites
		// 43 and 48.
		String digits = String.valueOf(Math.abs(damage));

		for (int i = 0; i < digits.length(); ++i) {
			Particle.spawn(
					Game.effectSprites,
					(short) (41 + digits.charAt(i) - 48),
					(this.attributes[8] + i * 15 - Game.cameraX),
					(this.attributes[9] - 52 - Game.cameraY), 0, 0, 0, 0,
					null, (byte) 1);
		}

		// Returning false means the hit was lethal and mode 8 has been entered.
		if (this.stats[2] <= 0) {
			this.setMode((byte) 8);
			return false;
		} else {
			return true;
		}
	}
	public final byte[][] getFrameTable() {
		return null;
	}
	public final void setMode(byte mode) {
		// Keeps the previous mode in savedState before replacing it.
		this.savedState = this.attributes[3];
		this.attributes[3] = mode;
		this.applyFaceDirection();
		this.applyHeading();
		this.onStateChanged();
	}
	public final void onStateChanged() {
		if (this.attributes[3] != 5 && this.attributes[3] != 6
				&& this.attributes[3] != 7) {
			// Modes outside the table keep their current frame.
			if (this.attributes[3] < indexTable.length) {
				super.setFrame(indexTable[this.attributes[3]][0]);
			}

		} else {
			super.setFrame((short) 1);
		}
	}
	public final boolean dispatchState() {
		// When tryUpdate returns true, the mode handler and the speed step are skipped for this
		// tick; both paths return false.
		if (this.tryUpdate()) {
			return false;
		} else {
			this.isFrameInRange();
			switch (this.attributes[3]) {
				case 0 :
					this.updateWaiting();
					break;
				case 1 :
					this.introState();
					break;
				case 2 :
					this.startProjectile();
					break;
				case 3 :
					this.startTrail();
					break;
				case 4 :
					this.startStrike();
					break;
				case 5 :
					this.updateProjectile();
					break;
				case 6 :
					this.updateTrail();
					break;
				case 7 :
					this.updateStrike();
					break;
				case 8 :
					this.deathState();
					break;
				default :
					break;
			}

			if (this.isEventFrame()) {
				this.applySpeedStep();
			}

			return false;
		}
	}
	private void updateStrike() {
		if (this.isVectorZero(this.frameOffset)) {
			this.chooseAction();
		}

	}
	private void updateTrail() {
		if (this.isVectorZero(this.frameOffset)) {
			this.chooseAction();
		}

	}
	private void updateProjectile() {
		if (this.isOffsetZero()) {
			this.chooseAction();
		}

	}
	public final void introState() {
		if (this.isOffsetZero()) {
			this.chooseAction();
		}

	}
	/**
	 * Hits the player only when all of these hold: the frame at the cursor is flagged, its nibble
	 * value is 1 to 7, the player can be hit, the player's y is within 14 of the effect's y, and
	 * the collision box meets the player's draw box. Because of short-circuiting, isInRange and
	 * its frame events run only when canReach passes.
	 */
	private void tryAttack(short animation, short[] cursor, short x, short y) {
		if (this.canReach(animation, cursor) && this.isInRange(animation, cursor)
				&& Game.player != null) {
			if (Game.player.canBeHit() && this.isNear(Game.player, y)
					&& GameUtil.rectsIntersect(this.getCollisionBoxAt(animation, cursor, x,
							y), Game.player.getDrawBox())) {
				// Turns the player relative to this object, sets hit state 23 plus the frame's
				// attack type, then deals stats[6] damage.
				Game.player.heading = compareGreater(
						Game.player.attributes[8], this.attributes[8]);
				Game.player.facing = negateZeroBit(this.attributes[16]);
				Game.player.setState((short) (23 + this.getAttackTypeAt(animation, cursor)));
				Game.player.takeHit(this, this.stats[6]);
			}

		}
	}
	private void startProjectile() {
		// Starts only after the current animation finishes; the target is a snapshot, so the
		// projectiles fly to where the player stood.
		if (this.isOffsetZero()) {
			projectileActive = true;
			this.projectileTargetX = Game.player.attributes[8];
			this.projectileTargetY = Game.player.attributes[9];
			int dx = Math.abs(this.attributes[8] - Game.player.attributes[8]);
			int dy = Math.abs(this.attributes[9] - Game.player.attributes[9]);
			// Example: dx 30 and dy 40 give isqrt(2500) = 50, the divisor drawProjectiles uses.
			this.projectileDistance = GameUtil.isqrt(dx * dx + dy * dy);
			this.projectileIndex = 0;
			this.projectileProgress = 1;
			this.setMode((byte) 5);
		}

	}
	private void startTrail() {
		if (this.isOffsetZero()) {
			this.trailActive = true;
			this.trailX = Game.player.attributes[8];
			this.trailY = Game.player.attributes[9];
			this.setMode((byte) 6);
		}

	}
	private void startStrike() {
		if (this.isOffsetZero()) {
			strikeActive = true;
			this.strikeX = Game.player.attributes[8];
			this.strikeY = Game.player.attributes[9];
			this.setMode((byte) 7);
		}

	}
	private void updateWaiting() {
		if (this.isOffsetZero()) {
			this.chooseAction();
		}

	}
	private void chooseAction() {
		// stats 16 and 17 size the outer box and stats 18 and 19 the inner box, each centred on
		// this object. Example: x 100 with stats[16] 200 spans 0 to 200.
		this.pendingAction = 0;
		short[] outerBox = new short[]{
				(short) (this.attributes[8] - this.stats[16] / 2),
				(short) (this.attributes[9] - this.stats[17] / 2),
				(short) (this.attributes[8] + this.stats[16] / 2),
				(short) (this.attributes[9] + this.stats[17] / 2)};
		short[] innerBox = new short[]{
				(short) (this.attributes[8] - this.stats[18] / 2),
				(short) (this.attributes[9] - this.stats[19] / 2),
				(short) (this.attributes[8] + this.stats[18] / 2),
				(short) (this.attributes[9] + this.stats[19] / 2)};
		// The inner box is tested first and gives a strike. Only if the outer box is touched and
		// no projectile is in flight does a stats[20] percent roll choose projectile over trail;
		// otherwise the object waits.
		if (GameUtil.rectsIntersect(Game.player.getDrawBox(), innerBox)) {
			this.pendingAction = 4;
		} else if (GameUtil.rectsIntersect(Game.player.getDrawBox(), outerBox)
				&& !projectileActive) {
			if (GameUtil.rollPercent(this.stats[20])) {
				this.pendingAction = 2;
			} else {
				this.pendingAction = 3;
			}
		}
		switch (this.pendingAction) {
			case 2 :
				this.setMode((byte) 2);
				return;
			case 3 :
				this.setMode((byte) 3);
				return;
			case 4 :
				this.setMode((byte) 4);
				return;
			default :
				this.setMode((byte) 0);
				return;
		}
	}
	/**
	 * Effects run their hit tests while drawing, so they advance once per paint call.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		this.getAnimation().drawParts(graphics, this.attributes[7], this.frameOffset[0],
				x, y, this.attributes[16] == 0);
		if (projectileActive) {
			this.drawProjectiles(graphics);
		}

		if (this.trailActive) {
			this.drawTrail(graphics);
		}

		if (strikeActive) {
			this.drawStrike(graphics);
		}

		if (!this.hasFlag(8192)) {
			this.paintSelection(graphics, x, y - 50);
		}

	}
	private void drawTrail(Graphics graphics) {
		this.tryAttack((short) 6, this.trailVector, this.trailX, this.trailY);
		AnimationData animation;
		(animation = this.getAnimation()).drawParts(graphics, 6, this.trailVector[0],
				this.trailX - Game.cameraX, this.trailY - Game.cameraY,
				this.attributes[16] == 0);
		// The cursor advances after drawing; the trail ends when its cursor returns to zero in
		// both parts.
		animation.advanceCursor((short) 6, this.trailVector);
		if (this.isVectorZero(this.trailVector)) {
			this.trailActive = false;
		}

	}
	private void drawStrike(Graphics graphics) {
		this.tryAttack((short) 7, this.strikeVector, this.strikeX, this.strikeY);
		AnimationData animation;
		(animation = this.getAnimation()).drawParts(graphics, 7, this.strikeVector[0],
				this.strikeX - Game.cameraX, this.strikeY - Game.cameraY,
				this.attributes[16] == 0);
		animation.advanceCursor((short) 7, this.strikeVector);
		if (this.isVectorZero(this.strikeVector)) {
			strikeActive = false;
		}

	}
	private void drawProjectiles(Graphics graphics) {
		AnimationData animation = this.getAnimation();
		// Progress is capped at 48, and 48/4 = 12 matches the length of projectilePaths.
		if (this.projectileProgress < 48) {
			++this.projectileProgress;
		}

		// This is checked before the loop, so the flag is cleared at the start of the first call
		// after projectileIndex reaches 11.
		if (this.projectileIndex == 11) {
			projectileActive = false;
		}

		// one more projectile is released every 4 ticks, spaced 20 units along the line to the target
		for (int i = this.projectileIndex; i < this.projectileProgress / 4; ++i) {
			// Projectile i sits 20*i units along the line to the target, shifted 60 left and 20
			// down. Example: with the target 50 to the right at distance 50, i=2 gives 50*20*2/50
			// = 40, so px = x - 20.
			int px = this.attributes[8]
					+ (this.projectileTargetX - this.attributes[8]) * 20 * i
					/ this.projectileDistance - 60;
			int py = this.attributes[9]
					+ (this.projectileTargetY - this.attributes[9]) * 20 * i
					/ this.projectileDistance + 20;
			this.tryAttack((short) 5, this.projectilePaths[i], (short) px,
					(short) py);
			animation.drawParts(graphics, 5, this.projectilePaths[i][0], px
					- Game.cameraX, py - Game.cameraY,
					this.attributes[16] == 0);
			animation.advanceCursor((short) 5, this.projectilePaths[i]);
			// A finished path raises projectileIndex, so later calls start the loop further along.
			if (this.isVectorZero(this.projectilePaths[i])) {
				++this.projectileIndex;
			}
		}

	}
	public final boolean isVectorZero(short[] cursor) {
		return cursor[0] == 0 && cursor[1] == 0 ? true : false;
	}
	public final short[] getCollisionBoxAt(short animation, short[] cursor, short x,
			short y) {
		short[] box;
		// When attributes[16] is 0, the box is mirrored horizontally unless both its left and
		// right are 0. Example: left -10 and right 30 become -30 and 10. The box is then shifted
		// to x, y.
		if (((box = Game.animations[this.attributes[6]].getSlotRange(
				(byte) 2, animation, cursor[0]))[0] != 0 || box[0] != box[2])
				&& this.attributes[16] == 0) {
			short left = box[0];
			box[0] = (short) (-box[2]);
			box[2] = (short) (-left);
		}

		GameUtil.offsetRect(box, x, y);
		return box;
	}
	public final boolean canReach(short animation, short[] cursor) {
		boolean flagged = Game.animations[this.attributes[6]]
				.hasFlag(animation, cursor[0]);
		return cursor[1] == 0 && flagged ? true : false;
	}
	public final boolean isInRange(short animation, short[] cursor) {
		int value;
		// Values of 8 or more go to handleFrameEvent and count as out of range.
		if ((value = Game.animations[this.attributes[6]]
				.getNibble3(animation, cursor[0])) >= 8)
			this.handleFrameEvent(value);
		return cursor[1] == 0 && value > 0 && value < 8;
	}
	public final boolean isNear(GameObject other, short y) {
		// Example: other y 100 and y 110 differ by 10, which counts as near.
		return Math.abs(other.attributes[9] - y) <= 14;
	}
	public final int getAttackTypeAt(short animation, short[] cursor) {
		// tryAttack adds this to 23 to choose the player's hit state.
		return Game.animations[this.attributes[6]]
				.getNibble0(animation, cursor[0]);
	}
}
