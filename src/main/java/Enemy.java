/*
 * Runs one enemy. It builds level-scaled stats from its attribute table, runs a state machine once
 * per tick, deals and takes damage, and handles poison, drain and stun. On death it grants
 * experience and drops, and it draws itself and a boss health bar. Each dispatchState tick first
 * advances status effects and knockback, then either follows a scripted patrol route or runs the
 * AI. In the AI, chooseState turns distance, overlap boxes and random rolls into an actionState;
 * checkTurnAround turns that into a heading, and the per-state methods act on it and call setState
 * to move on. updateLogic must run before any tick, because it builds the stats, health and patrol
 * path that everything else reads.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends GameObject {
	/**
	 * While a flag is set, dispatchState ticks that effect and paint draws its overlay. takeHit is
	 * the only place that sets them.
	 */
	private boolean poisoned, drained;
	public boolean stunned;
	/**
	 * The three overlays start on sprite 66 and are re-initialised with their own sprite in
	 * takeHit when the effect lands.
	 */
	private SpriteAnim poisonEffect = new SpriteAnim(Game.effectSprites, (short) 66,
			0, 0, 0, 0, false, 0, 100), drainEffect = new SpriteAnim(Game.effectSprites,
			(short) 66, 0, 0, 0, 0, false, 0, 100), stunEffect = new SpriteAnim(
			Game.effectSprites, (short) 66, 0, 0, 0, 0, false, 0, 100);
	/**
	 * effectTimer is counted in ticks and shared: poison and stun both count it down, and
	 * deathState zeroes it. poisonDamage is also read as the drain percentage for Hero hits.
	 */
	public int effectTimer, poisonDamage;
	private boolean drainFinished;
	/**
	 * Indexed by state number, the first entry of each row is the frame onStateChanged applies.
	 * State 100 is handled separately, and states past the table's end keep their frame.
	 */
	public static final short[][] stateAnimations = { {0}, {0}, {1}, {2}, {3},
			{4}, {5}, {6}, {7}, {8}, {9}, {}, {11}, {12}, {13}, {14},
			{15}, {16}, {16}, {17}, {18}, {}, {20}, {21}, {22}, {24}, {24}, {24} };
	/**
	 * Output of chooseState for the current tick, in 0..19. 0 means no movement, 1-8 walk in a
	 * direction, 9-16 approach, 17 maps to state 8, 18 is an attack, and 19 maps to state 24.
	 */
	private int actionState;
	/**
	 * Set by checkTurnAround when the new heading is the exact opposite of the current direction.
	 * walkState and approachState then drop back to state 1 instead of reversing mid-step.
	 */
	private boolean turningBack;
	/**
	 * Picks attack state 4, 5 or 6 (4 + variant). It is rolled in 0..2 by chooseState and reset to
	 * 0 whenever the enemy leaves state 1.
	 */
	private int attackVariant;
	public SpriteAnim deathEffect, extraSprite;
	/**
	 * Behaviour-mode timers: -1 means idle, and a mode is kept while its timer is above -1 and all
	 * others are idle. Each mode branch in chooseState resets the others to -1, so at most one
	 * runs at a time.
	 */
	public int sideCooldown = -1, chaseCooldown = -1, flankCooldown = -1,
			retreatCooldown = -1, dodgeCooldown = -1, leapCooldown = -1,
			waitCooldown = -1, framesSinceHit;
	/**
	 * Outputs of the level curves in computeStats. Index 1 is max health, and index 11 is the
	 * experience reward used by deathState.
	 */
	public final short[] scaledStats = new short[12];
	public int health, maxHealth;
	private int knockbackFrame;
	public boolean alerted;
	/**
	 * One row per route segment: offset-table index, repeat count, repeats done, current point and
	 * frame to show. It is filled by initPatrol.
	 */
	private short[][] patrolPath;
	public int patrolLoops;
    private boolean rewardGiven;
	/**
	 * Layer colours for paintBossBar, cycled by the 500-point stage number.
	 */
	public static int[] healthBarColors = { 0xFF0000, 0x00FF00, 0x0000FF,
                                                      0xFFFF00, 0x00FFFF, 0xFF00FF       };
	public boolean isBoss;
	/**
	 * Flank direction remembered across ticks, so it is only refreshed during the first ticks of a
	 * flank.
	 */
	public int pendingDirection = -1;
	/**
	 * Set by attackPlayer when the player or pet was hit this frame. While it is set,
	 * dispatchState does not advance frameOffset[1].
	 */
	public boolean attackedTarget;
	/**
	 * The y the enemy returns to after a knockback arc. While the enemy is not knocked back it
	 * tracks the current y every tick.
	 */
	public short groundY;
	public boolean knockedBack;
	public short knockSpeed, knockDecel;

	/**
	 * Damage lands whenever the countdown hits a multiple of Game.frameDelay, including 0. For
	 * example, with effectTimer 60 and frameDelay 20, the enemy takes poisonDamage at 40, 20 and
	 * 0, three hits in all.
	 */
	private void tickPoison() {

		effectTimer--;
		if (effectTimer <= 0)
			poisoned = false;
		if (effectTimer % Game.frameDelay == 0)
			addHp(-poisonDamage);
	}

	private void tickDrain() {

		// drainEffect is re-initialised with one repeat in takeHit, so the drain lasts exactly as
		// long as that overlay plays.
		drainFinished = drainEffect == null || drainEffect.repeatCount == 0;
		if (drainFinished)
			drained = false;
	}

	private void tickStun() {

		// The stun only counts down while the enemy stands on its ground line, so a stun that
		// lands during a knockback arc starts after it lands.
		if (attributes[9] != groundY)
			return;
		setFlag(4096);
		effectTimer--;
		if (effectTimer <= 0) {
			clearFlag(4096);
			stunned = false;
		}
	}

	public final void updateLogic() {

		// These four attributes feed the level and drop-chance stats below, so completed missions
		// raise both. The attributes themselves are changed, so a second call adds the count
		// again.
		attributes[46] += MissionTask.completedCount;
		attributes[48] += MissionTask.completedCount;
		attributes[50] += MissionTask.completedCount;
		attributes[52] += MissionTask.completedCount;
		// Rebuilt from scratch, so every stats entry not copied below starts at 0. That includes
		// stats[35] (patrol segment) and stats[37] (patrol mode), which initPatrol sets next.
		stats = new short[51];
		heading = attributes[15];
		facing = attributes[16];
		stats[16] = attributes[25];
		stats[17] = attributes[26];
		// The chase-mode trigger box in chooseState falls back to 600 by 200 when the data gives a
		// size of zero or less.
		if (stats[16] <= 0)
			stats[16] = 600;
		if (stats[17] <= 0)
			stats[17] = 200;
		stats[18] = attributes[27];
		stats[19] = attributes[28];
		stats[20] = attributes[29];
		stats[21] = attributes[30];
		stats[22] = attributes[31];
		stats[23] = attributes[32];
		stats[24] = attributes[33];
		stats[25] = attributes[34];
		stats[26] = attributes[35];
		stats[27] = attributes[36];
		stats[28] = attributes[37];
		stats[31] = attributes[40];
		stats[32] = attributes[41];
		stats[29] = attributes[38];
		stats[30] = attributes[39];
		stats[13] = attributes[23];
		stats[33] = attributes[42];
		stats[34] = attributes[43];
		stats[38] = attributes[44];
		stats[39] = attributes[47];
		stats[40] = attributes[48];
		stats[41] = attributes[49];
		stats[42] = attributes[50];
		stats[43] = attributes[51];
		stats[47] = attributes[52];
		stats[44] = attributes[45];
		stats[45] = attributes[46];
		stats[46] = attributes[55];
		stats[48] = attributes[56];
		stats[49] = attributes[53];
		// Stored one lower than the attribute; takeHit compares this value against the pet's slot
		// through GameUtil.slotIndex.
		stats[50] = (short) (attributes[54] - 1);
		sideCooldown = -1;
		chaseCooldown = -1;
		flankCooldown = -1;
		retreatCooldown = -1;
		dodgeCooldown = -1;
		waitCooldown = -1;
		leapCooldown = -1;
		// Must run after stats[44] and stats[45] are copied, because computeStats reads the curve
		// set and level from them.
		computeStats();
		deathEffect = new SpriteAnim(Game.effectSprites, (short) 66, 0, 0, 0, 0, false, 0, 100);
		if (stats[49] == 1) {
			extraSprite = new SpriteAnim(Game.effectSprites, (short) 68, 0, 0, 0, 0, false,
					-1, 100);
		}
		// Runs last because it calls setState or setFrame, and those need the rebuilt stats array.
		initPatrol();
	}

	public final void computeStats() {

		// The level comes from attributes[46] via updateLogic, so completed missions raise it.
		short level = stats[45];
		// each stat follows a cubic curve over the level
		for (int i = 0; i < 12; i++) {
			short a0 = GameData.statCurves[stats[44]][i][0];
			short a1 = GameData.statCurves[stats[44]][i][1];
			short a2 = GameData.statCurves[stats[44]][i][2];
			short a3 = GameData.statCurves[stats[44]][i][3];
			// Each term is divided by 100 on its own, so the remainders are dropped separately.
			// For example, level 10 with coefficients 1, 20, 300, 500 gives 10 + 20 + 30 + 5 = 65.
			int value = level * level * level * a0 / 100 + level * level * a1
					/ 100 + a2 * level / 100 + a3 / 100;
			if (i == 1)
				maxHealth = value;
			scaledStats[i] = (short) value;
		}
		// stats[2] and stats[3] mirror health at full. Only stats[2] is lowered later, by takeHit,
		// and paint uses it to decide whether to show the death effect.
		stats[2] = stats[3] = scaledStats[1];
		health = maxHealth;
		stats[4] = stats[5] = scaledStats[3];
		stats[6] = scaledStats[4];
		stats[7] = scaledStats[5];
		stats[8] = scaledStats[6];
		stats[1] = scaledStats[7];
	}

	public final void onStateChanged() {

		// State 100 is the scripted move-to-target state and always shows frame 1.
		if (attributes[3] == 100) {
			super.setFrame((short) 1);
		} else if (attributes[3] < stateAnimations.length)
			super.setFrame(stateAnimations[attributes[3]][0]);
	}

	/**
	 * Clamps health to 0..maxHealth, then spawns a floating number for the absolute amount, so
	 * heals also show a number.
	 */
	public final void addHp(int amount) {
		health += amount;
		if (health < 0)
			health = 0;
		else if (health > maxHealth)
			health = maxHealth;
		String digits = String.valueOf(Math.abs(amount));
		int offset = 0;
		// Digit glyphs are consecutive frames from 41, or from 51 for a boss.
		int baseFrame = 41 + (isBoss ? 10 : 0);
		// Each character minus 48 is its digit value, and digits are spaced 15 px apart, 52 px
		// above the feet. For example, amount -37 on a normal enemy spawns frames 44 and 48.
		for (int i = 0; i < digits.length(); i++) {
			Particle.spawn(Game.effectSprites, (short) (baseFrame
					+ digits.charAt(i) - 48), attributes[8] + i * 15
					- Game.cameraX, attributes[9] - 52 - Game.cameraY, 0, 0, 0, 0,
					null, (byte) 1);
		}
		// State 20 is left out so a dash can finish first; dashState itself switches to state 26
		// when health is 0 at its end.
		if (health <= 0 && attributes[3] != 20) {
			setState((short) 12);
			setFlag(0x4000);
		}
	}

	/**
	 * Always returns false, whether or not the state code ran.
	 */
	public final boolean dispatchState() {
		if (poisoned)
			tickPoison();
		if (drained)
			tickDrain();
		if (stunned)
			tickStun();
		// Knockback moves y on every second tick by knockSpeed, then adds knockDecel to it. For
		// example, with speed -6 and decel 2, y moves by -6, -4, -2, 0, +2 and so on until it
		// reaches groundY.
		if (knockedBack) {
			if (knockbackFrame % 2 == 0) {
				attributes[9] += knockSpeed;
				knockSpeed += knockDecel;
			}
			// With knockDecel 0 the arc would never come back, so it ends at once.
			if (attributes[9] >= groundY || knockDecel == 0) {
				attributes[9] = groundY;
				// Landing from state 14 goes to state 27, where handleAlert plays out before state
				// 22.
				if (attributes[3] == 14)
					setState((short) 27);
				attributes[4] = 0;
				knockedBack = false;
			}
			knockbackFrame++;
		} else
			groundY = attributes[9];
		// Freezing forces state 1 for any enemy not in a death, fall, retreat, flank, hold or
		// post-death state.
		if (freezeEnemies && attributes[3] != 12 && attributes[3] != 13
				&& attributes[3] != 14 && attributes[3] != 15
				&& attributes[3] != 16 && attributes[3] != 22
				&& attributes[3] != 26) {
			setState((short) 1);
		}
		// stats[37] 0 means patrol mode: the route replaces the AI completely until movePatrol or
		// takeHit sets it to 1.
		if (stats[37] == 0) {
			movePatrol();
			return false;
		}
		if (tryUpdate())
			return false;
		turnCount++;
		framesSinceHit++;
		// chooseState must run before checkTurnAround, which turns the actionState chosen here
		// into a heading.
		chooseState();
		checkTurnAround();
		if (isEventFrame()) {
			applySpeedStep();
		}

		switch (attributes[3]) {
		case 0:
			idleState();
			break;

		case 1:
			decideState();
			break;

		case 2:
			walkState();
			break;

		case 3:
			approachState();
			break;

		case 9:
			stalkState();
			break;

		case 10:
			hideState();
			break;

		case 12:
		case 26:
			deathState();
			break;

		case 15:
			retreatState();
			break;

		case 14:
			dropState();
			break;

		case 13:
			landState();
			break;

		case 16:
			flankState();
			break;

		case 17:
		case 18:
			pauseState();
			break;

		case 19:
			lungeState();
			break;

		case 20:
			dashState();
			break;

		case 22:
			holdState();
			break;

		case 23:
			idleWaitState();
			break;

		case 24:
			shootState();
			break;

		case 27:
			handleAlert();
			break;

		case 4:
		case 5:
		case 6:
            moveState();
			break;

		case 7:
			waitState();
			break;

		case 8:
			ambushState();
			break;

		case 100:
			moveToTarget();
			break;

		default:
			break;
		}
		// The animation slot advances only on event frames where no hit landed.
		if (isEventFrame() && !attackedTarget) {
			frameOffset[1] += getFrameSlot();
		}
		return false;
	}

    /**
     * State 27 holds for two completions: the first sets alerted, the second switches to state 22
     * and clears it. It can hit the player on any event frame meanwhile.
     */
    private void handleAlert() {
        if (isOffsetZero()) {
            if (alerted) {
                setState((short)22);
                alerted = false;
                return;
            }
            alerted = true;
        }
        if (isEventFrame())
            attackPlayer();
    }

	public final void idleState() {

		if (turnCount > 40)
			setState((short) 1);
	}

	/**
	 * State 1 translates the latest actionState into the next state. When actionState is 0, it
	 * waits 40 ticks, then walks (70%) or goes to idle-wait state 23.
	 */
	public final void decideState() {
		switch (actionState) {
		case 0:
			if (turnCount > 40)
			{
				if(GameUtil.rollChance(70, 100))
					setState((short) 2);
				else
					setState((short) 23);
			}
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			// When the heading changed, the first tick only turns; the switch to walking happens
			// on a later tick once heading matches attributes[15].
			if (attributes[15] != heading) {
				applyFaceDirection();
				applyHeading();
			} else
				setState((short) 2);
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			setState((short) 3);
			break;

		case 17:
			setState((short) 8);
			break;

		case 18:
			setState((short) (4 + attackVariant));
			break;

		case 19:
			setState((short) 24);
			break;
		}

	}

	public final void initPatrol() {
		// A route index of -1 means no patrol: the AI starts at once in the start state held in
		// stats[38].
		if (attributes[21] != -1) {
			short routes[][][] = PathTables.routes;
			patrolPath = new short[routes[attributes[21]].length][5];
			for (int i = 0; i < patrolPath.length; i++) {
				// The inner loop repeats the same five writes for each column. Every segment
				// starts at point 1 with zero repeats done.
				for (int j = 0; j < patrolPath[0].length; j++) {
					patrolPath[i][0] = routes[attributes[21]][i][0];
					patrolPath[i][1] = routes[attributes[21]][i][1];
					patrolPath[i][2] = 0;
					patrolPath[i][3] = 1;
					patrolPath[i][4] = routes[attributes[21]][i][2];
				}
			}
			setFrame(patrolPath[0][4]);
			stats[37] = 0;
			return;
		} else {
			stats[37] = 1;
			setState(stats[38]);
			return;
		}
	}

	/**
	 * Moves by one offset pair per tick along the current segment's table, whose x,y pairs are
	 * read at cursor*2 and cursor*2+1.
	 */
	public final void movePatrol() {
		if (stats[37] == 1)
			return;
		short[][] points = PathTables.offsets;
		short tableIdx = patrolPath[stats[35]][0];
		short curIdx = patrolPath[stats[35]][3];
		int px = attributes[8] + points[tableIdx][curIdx << 1];
		int py = attributes[9] + points[tableIdx][(curIdx << 1) + 1];
		// A position on or past the map edge is pulled in to half a view from that edge instead of
		// being clamped to the border.
		if (px <= 0)
			px = Game.map.viewWidth >> 1;
		else if (px >= Game.map.pixelWidth)
			px = Game.map.pixelWidth - (Game.map.viewWidth >> 1);
		if (py <= 0)
			py = Game.map.viewHeight >> 1;
		else if (py >= Game.map.pixelHeight)
			py = Game.map.pixelHeight - (Game.map.viewHeight >> 1);
		setPosition((short) px, (short) py);
		patrolPath[stats[35]][3]++;
		// When a segment's table runs out, it replays from point 1, so pair 0 is only used on the
		// first run, until repeats done equals its repeat count.
		if (patrolPath[stats[35]][3] >= points[patrolPath[stats[35]][0]].length / 2) {
			patrolPath[stats[35]][2]++;
			if (patrolPath[stats[35]][2] < patrolPath[stats[35]][1]) {
				patrolPath[stats[35]][3] = 1;
				return;
			}
			stats[35]++;
			int i;
			int j;
			if (stats[35] < patrolPath.length) {
				patrolPath[stats[35]][2] = 0;
				setFrame(patrolPath[stats[35]][4]);
				return;
			}
			// A loop count of -1 replays the whole route forever.
			if (stats[36] == -1) {
				stats[35] = 0;
				for (i = 0; i < patrolPath.length; i++) {
					for (j = 0; j < patrolPath[0].length; j++) {
						patrolPath[i][2] = 0;
						patrolPath[i][3] = 1;
					}
				}
				return;
			}
			// Otherwise the route runs stats[36] times in all. With 3, patrolLoops goes 0 to 1 to
			// 2, and the check 3 > 3 then hands control to the AI.
			if (stats[36] > patrolLoops + 1) {
				stats[35] = 0;
				for (i = 0; i < patrolPath.length; i++) {
					for (j = 0; j < patrolPath[0].length; j++) {
						patrolPath[i][2] = 0;
						patrolPath[i][3] = 1;
					}
				}
				patrolLoops++;
				return;
			}
			stats[37] = 1;
			setState(stats[38]);
			return;
		}
	}

	/**
	 * State 2 walks at stats[1] for actionStates 1-8 and hands the other actionStates to their own
	 * states.
	 */
	public final void walkState() {
		if (turningBack) {
			setState((short) 1);
			return;
		}
		switch (actionState) {
		case 0:
			setState((short) 1);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			if (attributes[15] != heading) {
				applyFaceDirection();
				applyHeading();
			}
			moveAndCollide(attributes[15], stats[1], stats[1]);
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			setState((short) 3);
			break;

		case 17:
			setState((short) 8);
			break;

		case 18:
			setState((short) (4 + attackVariant));
			break;

		case 19:
			setState((short) 24);
			break;
		}
	}

	/**
	 * State 3 keeps moving for both walk and approach actionStates. Unlike walkState, it strikes
	 * on event frames and sends an attack choice to state 7.
	 */
	public final void approachState() {
		if (turningBack) {
			setState((short) 1);
			return;
		}
		switch (actionState) {
		case 0:
			setState((short) 1);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			if (attributes[15] != heading) {
				applyFaceDirection();
				applyHeading();
			}
			moveAndCollide(attributes[15], stats[1], stats[1]);
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			if (attributes[15] != heading) {
				applyFaceDirection();
				applyHeading();
			}
			moveAndCollide(attributes[15], stats[1], stats[1]);
			break;

		case 17:
			setState((short) 8);
			break;

		case 18:
			setState((short) 7);
			break;
		case 19:
			setState((short) 24);
			break;
		}
		if (isEventFrame())
			attackPlayer();
	}

	/**
	 * Handles attack states 4-6, which move and strike every tick. When isOffsetZero holds, they
	 * leave for the state matching the current actionState.
	 */
	public final void moveState() {
		heading = isOneBit(attributes[16]);
		applyHeading();
		moveAndCollide(attributes[15], stats[1], stats[1]);
		if (isEventFrame()) {
			attackPlayer();
		}
		switch (actionState) {
		default:
			break;
		case 0:
            if (isOffsetZero())
                setState((short) 1);
		break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			if (isOffsetZero())
				setState((short) 2);
			if (attributes[15] != heading) {
				applyFaceDirection();
				applyHeading();
			}
			break;

		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			if (isOffsetZero())
				setState((short) 3);
			if (attributes[15] != heading) {
				applyFaceDirection();
				applyHeading();
			}
			break;

		case 17:
			setState((short) 8);
			break;
		case 18:
			if (isOffsetZero())
				setState((short) 1);
			break;
		case 19:
			setState((short) 24);
		}
	}

	/**
	 * Used by state 7, which approachState picks for an attack choice.
	 */
	public final void waitState() {
		if (isOffsetZero())
			setState((short) 1);
		moveAndCollide(attributes[15], stats[1], stats[1]);
		if (isEventFrame())
			attackPlayer();
	}

	/**
	 * Used by state 8, which actionState 17 leads to.
	 */
	public final void ambushState() {
		if (isOffsetZero())
			setState((short) 1);
		moveAndCollide(attributes[15], stats[1], stats[1]);
		if (isEventFrame())
			attackPlayer();
	}

	public final void stalkState() {

		isFrameInRange();
		// Faces the player each tick while stalking.
		heading = negateZeroBitAlt(getDirectionSide(directionTo(
				Game.player.attributes[8], Game.player.attributes[9], 8)));
		applyHeading();
		if (isOffsetZero())
			if (GameUtil.rollPercent(stats[34])) {
				if (GameUtil.rollChance(30, 100)
						&& stats[32] != 0)
					setState((short) 4);
				else if (GameUtil.rollChance(30, 100)
						&& stats[32] != 0)
					setState((short) 5);
				else if (GameUtil.rollChance(30, 100)
						&& stats[29] != 0)
					setState((short) 8);
			} else
				setState((short) 1);
		moveAndCollide(attributes[15], stats[1], stats[1]);
		if (isEventFrame())
			attackPlayer();
	}

	public final void hideState() {
		// State 10 also holds the player. It ends after 30 ticks or once the player has no locked
		// target, then releases the player to state 0.
		if (turnCount > 30 || Game.player.lockedTarget == -1) {
			setState((short) 1);
			setPlayerState((short) 0);
		}
	}

	public final void deathState() {
		if (hasTypeFlag(16)) {
			Game.bossBarVisible = false;
			Game.bossBarTarget = null;
		}
        // The first tick of death pays out once. The pet gets half the reward, and the player gets
        // double when the enemy is more than 6 levels above stats[0]. For example, reward 40,
        // player level 3 and enemy level 10 give the player 80 and the pet 20.
        if (!rewardGiven) {
            int dropAmount = scaledStats[11];
            if (Game.players[0].pet != null)
                Game.players[0].pet.stats[15] += dropAmount / 2;
            if (Game.players[0].stats[0] + 6 < stats[45])
                dropAmount += dropAmount;
            Game.player.exp += dropAmount;

            deathEffect.reinit(Game.effectSprites, (short) 66, 120,
			        160, false, 1);
            turnCount = 2;
		    rewardGiven = true;
        } else {
            // Drops wait until isOffsetZero holds and the death effect has finished. Each drop
            // chance is the player's stats[32] plus this enemy's bonus percent.
            if (isOffsetZero()
                    && deathEffect.isFinished()) {
                int index = -1;
                GameObject obj;
                final short playerLevel = Game.players[0].stats[32];

                // stats[39] -1 means no consumable drop. Game.findObject must return an Enemy3
                // template, which is cloned.
                if (stats[39] != -1
                        && GameUtil.rollPercent(playerLevel + stats[40])
                        && (
                        obj = Game.findObject(Enemy3.DROP_INDEX)) instanceof Enemy3) {
                    Enemy3 drop = (Enemy3) Game.cloneObject(obj,
                            false);
                    index++;
                    int spawnX = attributes[8] + 0;
                    short spawnY = groundY;
                    // When tile layer 2 under the drop point reads 1, the item is placed at the
                    // player instead.
                    if (Game.map.getTileAtPixel((byte) 2, spawnX,
                            groundY + 10) == 1) {
                        spawnX = Game.player.attributes[8];
                        spawnY = Game.player.attributes[9];
                    }
                    drop.setPosition((short) spawnX,
                            spawnY);
                    drop.attributes[7] = GameData.consumableStats[stats[39]][0];
                    drop.stats[14] = 2;
                    drop.stats[15] = stats[39];
                    Player2.drops.addElement(drop);
                }
                if (GameUtil.rollPercent(playerLevel + stats[42])
                        && stats[41] != -1
                        && (obj = Game.findObject(Enemy3.DROP_INDEX)) instanceof Enemy3) {
                    ++index;
                    Enemy3 drop = (Enemy3) Game.cloneObject(obj,
                            false);
                    if (drop != null) {
                        // The equipment drop is shifted 4 px right per earlier drop so it does not
                        // overlap the consumable.
                        drop.setPosition(
                                (short) (attributes[8] + index * 4),
                                (short) (groundY + 3));
                        drop.attributes[7] = GameData.equipmentStats[stats[41]][0];
                        drop.stats[14] = 1;
                        drop.stats[15] = stats[41];
                        Player2.drops.addElement(drop);
                    }
                }
                if (GameUtil.rollPercent(playerLevel + stats[48])
                        && stats[46] != 0) {
                    GameObject jumperTemplate;
                    // stats[46] is how many Jumpers spawn. A null clone is skipped, so fewer may
                    // appear.
                    for (int i = 0; i < stats[46]; i++) {
                        if ((jumperTemplate = Game.findObject(Enemy3.JUMPER_INDEX)) instanceof Jumper) {
                            Jumper jumper = (Jumper) Game
                                    .cloneObject(jumperTemplate, false);
                            if (jumper == null) {
                                continue;
                            }
                            jumper.setPosition(attributes[8], (short) (groundY + 3));
                            Player2.drops.addElement(jumper);
                        }
                    }
                }
                // Flag 0x2000 hides the health bar, makes canBeHit false and sends later hits
                // straight to state 12.
                setFlag(0x2000);
                clearFlag(16);
                clearFlag(8);
                effectTimer = 0;
            }
        }
		moveAndCollide(attributes[15], stats[1], stats[1]);
	}

	/**
	 * State 13 ends when isOffsetZero holds and any knockback arc is over, snapping back to the
	 * ground line.
	 */
	public final void landState() {
		if (isOffsetZero() && !knockedBack) {
			attributes[9] = groundY;
			setState((short) 1);
		}
		moveAndCollide(attributes[15], getSpeedX(), stats[1]);
		// Speed is refreshed from the animation's step value on event frames, except when that
		// value is 0.
		if (isEventFrame() && getStepSpeed() != 0)
			stats[1] = (short) getStepSpeed();
	}

	/**
	 * State 14 is like landState without the speed refresh. A knockback that ends in this state
	 * leads to state 27.
	 */
	public final void dropState() {
		if (isOffsetZero() && !knockedBack) {
			attributes[9] = groundY;
			setState((short) 1);
		}
		moveAndCollide(attributes[15], getSpeedX(), stats[1]);
	}

	/**
	 * States 15 and 16 can hit companions and breakables on the way and end in state 22.
	 */
	public final void retreatState() {
		if (isOffsetZero())
			setState((short) 22);
		attackNearby();
		moveAndCollide(attributes[15], stats[1], stats[1]);
	}

	public final void flankState() {
		if (isOffsetZero())
			setState((short) 22);
		attackNearby();
		moveAndCollide(attributes[15], stats[1], stats[1]);
	}

	/**
	 * States 17 and 18 wait for isOffsetZero, then go to the hide state 10.
	 */
	public final void pauseState() {
		if (isOffsetZero())
			setState((short) 10);
	}

	public final void lungeState() {
		if (isOffsetZero())
			setState((short) 22);
		moveAndCollide(attributes[15], stats[1], stats[1]);
	}

	public final void dashState() {
		// When isOffsetZero holds, a dash that left health at 0 goes to death state 26, since
		// addHp skipped the death switch during state 20.
		if (isOffsetZero()) {
            if(health <= 0) {
                setState((short) 26);
                setFlag(0x4000);
            } else
                setState((short) 22);
        }
		attackNearby();
		moveAndCollide(attributes[15], stats[1], stats[1]);
	}

	public final void holdState() {
		if (isOffsetZero())
			setState((short) 1);
	}

	public final void idleWaitState() {
		if (turnCount > 40)
			setState((short) 1);
	}

	/**
	 * State 24 fires a bullet when attributes[22] holds a bullet id of 0 or more, and otherwise
	 * makes a melee strike.
	 */
	public final void shootState() {
		if (isEventFrame())
			if (attributes[22] >= 0) {
				short hitX = getCollisionBox()[0];
				short hitY = getCollisionBox()[1];
				// The bullet starts at the collision box's x at foot height. Its height offset is
				// the box top's distance from the feet, and attributes[16] 0 selects its facing
				// flag.
				BulletManager.spawn("Enemy " + attributes[1]
						+ ": bulletID=" + attributes[22],
						attributes[22], attributes[16] == 0, hitX,
						attributes[9], Math.abs(hitY
								- attributes[9]), this);
			} else {
				attackPlayer();
			}
		if (isOffsetZero())
			setState((short) 1);
	}

	public final void moveToTarget() {
		stepToTarget();
	}

	/**
	 * Scripted move for state 100: x is closed first, then y. Direction 1 is chosen while x is
	 * below targetX, 0 while above, then 3 or 2 for y.
	 */
	public final void stepToTarget() {
		int dir = 1;
		if (attributes[8] < targetX)
			dir = 1;
		else if (attributes[8] > targetX)
			dir = 0;
		else if (attributes[9] < targetY)
			dir = 3;
		else if (attributes[9] > targetY)
			dir = 2;
		if (dir != attributes[15]) {
			setDirection((short) dir);
			facing = getDirectionSide((short) dir);
			applyFaceDirection();
		}
		// A blocked step counts toward stuckCount, and 4 blocked steps end the move early.
		if (!moveAndCollide(attributes[15], 0, 0))
			stuckCount++;
		// snap onto the target when the step went past it
		switch (attributes[15]) {
		case 0:
			if (worldX < targetX)
				attributes[8] = targetX;
			break;
		case 1:
			if (worldX > targetX)
				attributes[8] = targetX;
			break;
		case 2:
			if (worldY < targetY)
				attributes[9] = targetY;
			break;
		case 3:
			if (worldY > targetY)
				attributes[9] = targetY;
			break;
		default:
			break;
		}
		// On arrival or when stuck, the enemy takes the scripted end direction. If flag 2048
		// marked a queued move, it clears it and lowers the pending count.
		if (stuckCount >= 4 || attributes[8] == targetX && attributes[9] == targetY) {
			setState((short) 1);
			setDirection(endDirection);
			facing = getDirectionSide(endDirection);
			applyFaceDirection();
			if (hasFlag(2048)) {
				clearFlag(2048);
				pendingMoves--;
			}
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		AnimationData anim;
        if ((anim = getAnimation()) == null)
            return;
		anim.drawParts(graphics, attributes[7],
				frameOffset[0], x, y, attributes[16] == 0);
		// Once flag 0x2000 is set after death, no bar is drawn. An enemy with type flag 16
		// registers itself as the global boss bar target instead of drawing its own bar.
		if (!hasFlag(0x2000)) {
			if (hasTypeFlag(16)) {
				Game.bossBarVisible = true;
				Game.bossBarTarget = this;
			} else {
				paintHealthBar(graphics, health, maxHealth);
			}
			paintSelection(graphics, x, y - 50);
		}
		if (poisoned) {
			poisonEffect.draw(graphics, attributes[8] - Game.cameraX,
					attributes[9] - 40 - Game.cameraY, 100);
		}
		if (drained) {
			drainEffect.draw(graphics, attributes[8] - Game.cameraX,
					attributes[9] - Game.cameraY, 100);
		}
		if (stunned) {
			stunEffect.draw(graphics, attributes[8] - Game.cameraX,
					attributes[9] - Game.cameraY, 100);
		}
		// The death effect shows once takeHit has driven stats[2] to 0 or below.
		if (stats[2] <= 0) {
			deathEffect.draw(graphics, attributes[8] - Game.cameraX,
					attributes[9] - Game.cameraY, 100);
		}
		if (stats[49] == 1) {
			extraSprite.draw(graphics, attributes[8] - Game.cameraX,
					attributes[9] - Game.cameraY, 100);
		}
	}

	public final void paintBossBar(Graphics graphics, int value, int max) {
		// The bar is hidden while Game.currentState is 9 and once value reaches 0. All coordinates
		// are fixed for a 240x320 screen.
		if (Game.currentState == 9 || value <= 0)
			return;
		graphics.setColor(0x4A3642);
		graphics.drawRect(18, 267, 204, 16);
		graphics.setColor(0xFFDC75);
		graphics.drawRect(19, 268, 202, 14);
		graphics.setColor(0x4A3642);
		graphics.drawRect(20, 269, 200, 12);
		// every 500 points form one stacked bar layer
		int stage = (value - 1) / 500 + 1;
		// The remainder is 1..500. For example, value 1234 gives stage 3 and remainder 234, and
		// value 500 gives stage 1 and remainder 500.
		int remainder = (value - 1) % 500 + 1;
		// Stage 1 uses colour 0 and stage 2 colour 1. A stage that lands on a multiple of the
		// table length takes colour 3 instead of 0, and other stages use stage modulo 6.
		int colorIndex = stage % healthBarColors.length;
		if (colorIndex == 0 && stage != 1)
			colorIndex = 3;
		if (stage == 2)
			colorIndex = 1;
		if (stage == 1)
			colorIndex = 0;
		// Above stage 1, a full bar in the previous colour sits under the current layer. For value
		// 1234 that is colour 2 behind colour 3.
		if (stage > 1 && colorIndex != 0) {
			graphics.setColor(healthBarColors[colorIndex - 1]);
			graphics.fillRect(20, 269, 201, 13);
		}
		graphics.setColor(healthBarColors[colorIndex]);
		// The width scales the remainder to 200 px plus one: 234 gives 94.
		graphics.fillRect(20, 269, remainder * 200 / 500 + 1, 13);
		graphics.drawImage(Game.barIcon, 0, 279, Graphics.BOTTOM | Graphics.LEFT);
		// The number beside the icon counts the full layers still under the current one.
		HudRenderer.drawGlyphs(graphics, (stage - 1) + "",
				Game.barIcon.getWidth(), 272);
		// Restores the full-screen clip in case drawing the glyphs narrowed it.
		graphics.setClip(0, 0, 240, 320);
	}

	public final byte[][] getFrameTable() {
		return null;
	}

	public final boolean canBeHit() {
		// Negative health or a death state always makes the enemy unhittable.
		if (stats != null && health <= -1 || attributes[3] == 12
				|| attributes[3] == 26)
			return false;
		// Otherwise flags 16 and 8 must be set and 0x2000 clear. State 13 is hittable only in its
		// first frames (time minus index below 8), while states 15 and 16 require a negative
		// difference.
		if (hasFlag(16) && hasFlag(8) && !hasFlag(0x2000)
				&& attributes[3] != 12 && (attributes[3] != 13 || getFrameTime()
				- getFrameIndexAt() < 8)
				&& (attributes[3] != 15 || getFrameTime()
				- getFrameIndexAt() < 0)
				&& (attributes[3] != 16 || getFrameTime()
				- getFrameIndexAt() < 0) && attributes[3] != 22
				&& attributes[3] != 26 && attributes[3] != 20
				&& attributes[3] != 27)
			return true;
		// A stunned enemy is hittable even when the flag checks above fail.
		if (stunned)
			return true;
		return false;
	}

	public final void checkTurnAround() {
		turningBack = false;
		// Always turns to face the player's side, whatever the heading.
		facing = getDirectionSide(directionTo(
				Game.player.attributes[8], Game.player.attributes[9], 8));

		// Each actionState pair maps back to the 8-way direction chooseState used, so heading
		// equals that dir8. For other actionStates heading keeps its old value.
		switch (actionState) {
		case 1:
		case 9:
			heading = 2;
			break;

		case 2:
		case 10:
			heading = 3;
			break;

		case 3:
		case 11:
			heading = 0;
			break;

		case 4:
		case 12:
			heading = 1;
			break;

		case 5:
		case 13:
			heading = 4;
			break;

		case 6:
		case 14:
			heading = 5;
			break;

		case 7:
		case 15:
			heading = 6;
			break;

		case 8:
		case 16:
			heading = 7;
			break;
		default:
			break;

		}

		// The opposite pairs are 2/3, 0/1, 4/7 and 5/6.
		if (heading == 2 && attributes[15] == 3)
			turningBack = true;
		else if (heading == 3 && attributes[15] == 2)
			turningBack = true;
		else if (heading == 0 && attributes[15] == 1)
			turningBack = true;
		else if (heading == 1 && attributes[15] == 0)
			turningBack = true;
		else if (heading == 4 && attributes[15] == 7)
			turningBack = true;
		else if (heading == 7 && attributes[15] == 4)
			turningBack = true;
		else if (heading == 5 && attributes[15] == 6)
			turningBack = true;
		else if (heading == 6 && attributes[15] == 5)
			turningBack = true;
	}

	/**
	 * Sets actionState from, in order: leaving the walk area, then the chase, side, dodge,
	 * retreat, flank and leap modes, then a fallback. A running cooldown keeps its mode, and an
	 * idle enemy enters a mode when the player's 10x20 box overlaps that mode's box and its
	 * percent roll passes.
	 */
	public final void chooseState() {
		actionState = 0;


		int dist = GameUtil.isqrt(Math
				.abs((attributes[8] - Game.player.attributes[8])
						* (attributes[8] - Game.player.attributes[8])
						+ (attributes[9] - Game.player.attributes[9])
						* (attributes[9] - Game.player.attributes[9])));
		int absX = Math.abs(attributes[8] - Game.player.attributes[8]);
		int absY = Math.abs(attributes[9] - Game.player.attributes[9]);
		// The walk area is widened by 10 px on each side, and outside it the enemy always heads
		// back toward the player.
		if (!GameUtil.isPointInRect(
				attributes[8],
				attributes[9],
				new short[] { (short) (Game.walkArea[0] - 10),
						Game.walkArea[1], (short) (Game.walkArea[2] + 10), Game.walkArea[3] })) {
			sideCooldown = -1;
			flankCooldown = -1;
			retreatCooldown = -1;
			dodgeCooldown = -1;
			leapCooldown = -1;
			waitCooldown = -1;
			// Mode timers count down one per call. Chase starts at 15 and lasts 17 calls (15 down
			// to 0, then the call that drops it to -1), unless an earlier check takes over.
			if (chaseCooldown <= -1)
				chaseCooldown = 15;
			else if (chaseCooldown > -1)
				chaseCooldown--;
			short dir8 = directionTo(Game.player.attributes[8],
					Game.player.attributes[9], 8);
			// 80% approach toward the player, then 80% walk toward it, otherwise attack.
			if (GameUtil.rollChance(80, 100)) {
				if (Game.map.isBlocked(attributes[8] + 16,
						attributes[9])
						|| Game.map.isBlocked(attributes[8] - 16,
						attributes[9]))
					actionState = 2;
				switch (dir8) {
				case 0:
					actionState = 11;
					break;

				case 1:
					actionState = 12;
					break;

				case 2:
					actionState = 9;
					break;

				case 3:
					actionState = 10;
					break;

				case 4:
					actionState = 13;
					break;

				case 5:
					actionState = 14;
					break;

				case 6:
					actionState = 15;
					break;

				case 7:
					actionState = 16;
					break;
				default:
					break;
				}
				return;
			}
			if (GameUtil.rollChance(80, 100)) {
				switch (dir8) {
				case 0:
					actionState = 3;
					break;

				case 1:
					actionState = 4;
					break;

				case 2:
					actionState = 1;
					break;

				case 3:
					actionState = 2;
					break;

				case 4:
					actionState = 5;
					break;

				case 5:
					actionState = 6;
					break;

				case 6:
					actionState = 7;
					break;

				case 7:
					actionState = 8;
					break;
				default:
					break;
				}
				return;
			} else {
				actionState = 18;
				return;
			}
		}
		if ((chaseCooldown > -1 && sideCooldown <= -1
				&& flankCooldown <= -1 && retreatCooldown <= -1
				&& dodgeCooldown <= -1 && leapCooldown <= -1 && waitCooldown <= -1)
				|| (GameUtil
						.rectsIntersect(
								new short[] {
										(short) (Game.player.attributes[8] - 5),
										(short) (Game.player.attributes[9] - 20),
										(short) (Game.player.attributes[8] + 5),
										Game.player.attributes[9] },
								new short[] {
										(short) (attributes[8] - stats[16] / 2),
										(short) (attributes[9] - stats[17] / 2),
										(short) (attributes[8] + stats[16] / 2),
										(short) (attributes[9] + stats[17] / 2) }) && GameUtil
						.rollPercent(stats[28])
						&& sideCooldown <= -1
						&& flankCooldown <= -1
						&& retreatCooldown <= -1
						&& dodgeCooldown <= -1
						&& leapCooldown <= -1 && waitCooldown <= -1)) {
			// Within 16 px and 4 px vertically it attacks with a random variant instead of
			// chasing.
			if (dist <= 16 && absY <= 4) {
				chaseCooldown = -1;
				sideCooldown = -1;
				flankCooldown = -1;
				retreatCooldown = -1;
				waitCooldown = -1;
				leapCooldown = -1;
				if (dodgeCooldown <= -1)
					dodgeCooldown = 1;
				else if (dodgeCooldown > -1)
					dodgeCooldown--;
				actionState = 18;
				attackVariant = GameUtil
						.randomBelow(3);
				return;
			}
			sideCooldown = -1;
			flankCooldown = -1;
			retreatCooldown = -1;
			dodgeCooldown = -1;
			leapCooldown = -1;
			waitCooldown = -1;
			if (chaseCooldown <= -1)
				chaseCooldown = 15;
			else if (chaseCooldown > -1)
				chaseCooldown--;
			short dir8 = directionTo(Game.player.attributes[8],
					Game.player.attributes[9], 8);
			switch (dir8) {
			case 0:
				actionState = 3;
				break;

			case 1:
				actionState = 4;
				break;

			case 2:
				actionState = 1;
				break;

			case 3:
				actionState = 2;
				break;

			case 4:
				actionState = 5;
				break;

			case 5:
				actionState = 6;
				break;

			case 6:
				actionState = 7;
				break;

			case 7:
				actionState = 8;
				break;
			default:
				break;
			}
			return;
		}
		if ((sideCooldown > -1 && chaseCooldown <= -1
				&& flankCooldown <= -1 && retreatCooldown <= -1
				&& dodgeCooldown <= -1 && leapCooldown <= -1 && waitCooldown <= -1)
				|| (GameUtil
						.rectsIntersect(
								new short[] {
										(short) (Game.player.attributes[8] - 5),
										(short) (Game.player.attributes[9] - 20),
										(short) (Game.player.attributes[8] + 5),
										Game.player.attributes[9] },
								new short[] {
										(short) (attributes[8] - stats[18] / 2),
										(short) (attributes[9] - stats[19] / 2),
										(short) (attributes[8] + stats[18] / 2),
										(short) (attributes[9] + stats[19] / 2) }) && GameUtil
						.rollPercent(stats[31])
						&& chaseCooldown <= -1
						&& flankCooldown <= -1
						&& retreatCooldown <= -1
						&& dodgeCooldown <= -1
						&& leapCooldown <= -1 && waitCooldown <= -1)) {
			chaseCooldown = -1;
			flankCooldown = -1;
			retreatCooldown = -1;
			dodgeCooldown = -1;
			waitCooldown = -1;
			leapCooldown = -1;
			if (sideCooldown <= -1)
				sideCooldown = 15;
			else if (sideCooldown > -1)
				sideCooldown--;
			// Side mode walks in the direction opposite to the player.
			byte dir8 = oppositeDirection(directionTo(
					Game.player.attributes[8], Game.player.attributes[9], 8));
			switch (dir8) {
			case 0:
				actionState = 3;
				break;

			case 1:
				actionState = 4;
				break;

			case 2:
				actionState = 1;
				break;

			case 3:
				actionState = 2;
				break;

			case 4:
				actionState = 5;
				break;

			case 5:
				actionState = 6;
				break;

			case 6:
				actionState = 7;
				break;

			case 7:
				actionState = 8;
				break;
			default:
				break;
			}
			return;
		}
		if ((dodgeCooldown > -1 && sideCooldown <= -1
				&& flankCooldown <= -1 && retreatCooldown <= -1 && chaseCooldown <= -1
				&& leapCooldown <= -1 && waitCooldown <= -1)
				|| (GameUtil
						.rectsIntersect(
								new short[] {
										(short) (Game.player.attributes[8] - 5),
										(short) (Game.player.attributes[9] - 20),
										(short) (Game.player.attributes[8] + 5),
										Game.player.attributes[9] },
								new short[] {
										(short) (attributes[8] - stats[20] / 2),
										(short) (attributes[9] - stats[21] / 2),
										(short) (attributes[8] + stats[20] / 2),
										(short) (attributes[9] + stats[21] / 2) }) && GameUtil
						.rollPercent(stats[32])
						&& sideCooldown <= -1
						&& flankCooldown <= -1
						&& retreatCooldown <= -1
						&& chaseCooldown <= -1
						&& leapCooldown <= -1 && waitCooldown <= -1)) {
			// Dodge attacks when the player is farther away. When close, it leaves actionState 0
			// and starts side mode, which takes over on the next call.
			if (dist > 16 || absY > 4) {
				chaseCooldown = -1;
				sideCooldown = -1;
				flankCooldown = -1;
				retreatCooldown = -1;
				leapCooldown = -1;
				waitCooldown = -1;
				if (dodgeCooldown <= -1)
					dodgeCooldown = 5;
				else if (dodgeCooldown > -1)
					dodgeCooldown--;
				actionState = 18;
				attackVariant = GameUtil
						.randomBelow(3);
				return;
			}
			chaseCooldown = -1;
			flankCooldown = -1;
			retreatCooldown = -1;
			dodgeCooldown = -1;
			leapCooldown = -1;
			waitCooldown = -1;
			if (sideCooldown <= -1) {
				sideCooldown = 15;
				return;
			}
			if (sideCooldown > -1) {
				sideCooldown--;
				return;
			}
			return;
		}
		if ((retreatCooldown > -1 && sideCooldown <= -1
				&& flankCooldown <= -1 && dodgeCooldown <= -1
				&& chaseCooldown <= -1 && leapCooldown <= -1 && waitCooldown <= -1)
				|| (GameUtil
						.rectsIntersect(
								new short[] {
										(short) (Game.player.attributes[8] - 5),
										(short) (Game.player.attributes[9] - 20),
										(short) (Game.player.attributes[8] + 5),
										Game.player.attributes[9] },
								new short[] {
										(short) (attributes[8] - stats[22] / 2),
										(short) (attributes[9] - stats[23] / 2),
										(short) (attributes[8] + stats[22] / 2),
										(short) (attributes[9] + stats[23] / 2) }) && GameUtil
						.rollPercent(stats[29])
						&& sideCooldown <= -1
						&& flankCooldown <= -1
						&& dodgeCooldown <= -1
						&& chaseCooldown <= -1
						&& leapCooldown <= -1 && waitCooldown <= -1)) {
			chaseCooldown = -1;
			sideCooldown = -1;
			flankCooldown = -1;
			dodgeCooldown = -1;
			waitCooldown = -1;
			leapCooldown = -1;
			// Retreat locks its heading toward the player only when the mode starts.
			if (retreatCooldown <= -1) {
				heading = directionTo(
						Game.player.attributes[8],
						Game.player.attributes[9], 8);
				retreatCooldown = 5;
			} else if (retreatCooldown > -1)
				retreatCooldown--;
			actionState = 17;
			return;
		}
		if ((flankCooldown > -1 && sideCooldown <= -1
				&& retreatCooldown <= -1 && dodgeCooldown <= -1
				&& chaseCooldown <= -1 && leapCooldown <= -1 && waitCooldown <= -1)
				|| (GameUtil
						.rectsIntersect(
								new short[] {
										(short) (Game.player.attributes[8] - 5),
										(short) (Game.player.attributes[9] - 20),
										(short) (Game.player.attributes[8] + 5),
										Game.player.attributes[9] },
								new short[] {
										(short) (attributes[8] - stats[24] / 2),
										(short) (attributes[9] - stats[25] / 2),
										(short) (attributes[8] + stats[24] / 2),
										(short) (attributes[9] + stats[25] / 2) }) && GameUtil
						.rollPercent(stats[30])
						&& sideCooldown <= -1
						&& retreatCooldown <= -1
						&& dodgeCooldown <= -1
						&& chaseCooldown <= -1
						&& leapCooldown <= -1 && waitCooldown <= -1)) {
			if (dist <= 16 && absY <= 4) {
				chaseCooldown = -1;
					sideCooldown = -1;
					flankCooldown = -1;
					retreatCooldown = -1;
					waitCooldown = -1;
					leapCooldown = -1;
					if (dodgeCooldown <= -1)
						dodgeCooldown = 1;
					else if (dodgeCooldown > -1)
						dodgeCooldown--;
					actionState = 18;
					attackVariant = GameUtil
							.randomBelow(3);
				return;
			}
			chaseCooldown = -1;
			sideCooldown = -1;
			dodgeCooldown = -1;
			retreatCooldown = -1;
			waitCooldown = -1;
			leapCooldown = -1;
			if (flankCooldown <= -1)
				flankCooldown = 15;
			else if (flankCooldown > -1)
				flankCooldown--;
			// The direction is refreshed while the timer is 15 down to 11, then held for the rest
			// of the flank.
			if (flankCooldown > 10)
				pendingDirection = directionTo(Game.player.attributes[8],
						Game.player.attributes[9], 8);
			switch (pendingDirection) {
			case 0:
				actionState = 11;
				break;

			case 1:
				actionState = 12;
				break;

			case 2:
				actionState = 9;
				break;

			case 3:
				actionState = 10;
				break;

			case 4:
				actionState = 13;
				break;

			case 5:
				actionState = 14;
				break;

			case 6:
				actionState = 15;
				break;

			case 7:
				actionState = 16;
				break;
			default:
				break;
			}
			return;
		}
		if ((leapCooldown > -1 && sideCooldown <= -1
				&& flankCooldown <= -1 && retreatCooldown <= -1
				&& chaseCooldown <= -1 && dodgeCooldown <= -1 && waitCooldown <= -1)
				|| (GameUtil
						.rectsIntersect(
								new short[] {
										(short) (Game.player.attributes[8] - 5),
										(short) (Game.player.attributes[9] - 20),
										(short) (Game.player.attributes[8] + 5),
										Game.player.attributes[9] },
								new short[] {
										(short) (attributes[8] - stats[26] / 2),
										(short) (attributes[9] - stats[27] / 2),
										(short) (attributes[8] + stats[26] / 2),
										(short) (attributes[9] + stats[27] / 2) }) && GameUtil
						.rollPercent(stats[33])
						&& sideCooldown <= -1
						&& flankCooldown <= -1
						&& retreatCooldown <= -1
						&& chaseCooldown <= -1
						&& dodgeCooldown <= -1 && waitCooldown <= -1)) {
			chaseCooldown = -1;
			sideCooldown = -1;
			flankCooldown = -1;
			retreatCooldown = -1;
			waitCooldown = -1;
			dodgeCooldown = -1;
			if (leapCooldown <= -1)
				leapCooldown = 5;
			else if (leapCooldown > -1)
				leapCooldown--;
			// Leap leads to state 24, which shoots or strikes.
			heading = directionTo(Game.player.attributes[8],
					Game.player.attributes[9], 8);
			actionState = 19;
			return;
		}
		// The fallback waits when far, and starts side mode when close.
		if (dist > 16 || absY > 4) {
			chaseCooldown = -1;
			sideCooldown = -1;
			flankCooldown = -1;
			retreatCooldown = -1;
			leapCooldown = -1;
			dodgeCooldown = -1;
			if (waitCooldown <= -1)
				waitCooldown = 2;
			else if (waitCooldown > -1)
				waitCooldown--;
			actionState = 0;
			return;
		}
		{
			chaseCooldown = -1;
			flankCooldown = -1;
			dodgeCooldown = -1;
			retreatCooldown = -1;
			waitCooldown = -1;
			leapCooldown = -1;
			if (sideCooldown <= -1) {
				sideCooldown = 15;
				return;
			}
			if (sideCooldown > -1) {
				sideCooldown--;
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Records the old state, resets the tick count and reapplies direction before changing the
	 * frame. The speed is read after onStateChanged has set the new frame.
	 */
	public final void setState(short state) {
		savedState = attributes[3];
		attributes[3] = state;
		turnCount = 0;
		applyFaceDirection();
		applyHeading();
		switch (savedState) {
		case 1:
			attackVariant = 0;
			break;
		}
		switch (attributes[3]) {
		case 10:
			// Entering state 10 ends patrol mode.
			stats[37] = 1;
			break;

		default:
			break;
		}
		onStateChanged();
		stats[1] = (short) getSpeedX();
	}

	public final void setPlayerState(short state) {
		Game.player.setState(state);
	}

	/**
	 * Strikes only on event frames in range. It hits companions in the same lane that are marked,
	 * hittable and overlapping the collision box, and also hits breakables.
	 */
	public final void attackNearby() {
		if (!isEventFrame() || !isFrameInRange())
			return;
		for (int i = 0; i < Game.companionCount; i++) {
			GameObject obj;
			if ((obj = Game.objects[Game.companionIndices[i]]) != null
					&& obj != this && isInSameLane(obj)
					&& obj.isMarked() && obj.canBeHit()
					&& GameUtil.rectsIntersect(getCollisionBox(),
							obj.getDrawBox())) {
				obj.heading = compareGreater(obj.attributes[8],
						attributes[8]);
				obj.facing = attributes[16];
				obj.setState((short) (13 + getAttackType()));
				// Companions receive the negated value of stats[6] - 5 as the amount.
				obj.takeHit(this, -(stats[6] - 5));
			}
		}
		alertNeighbors();
	}

	/**
	 * Breakables in the same lane that overlap the attack box get a hit of 0.
	 */
	private void alertNeighbors() {
		int i = 0;
		GameObject obj;
		for (; i < Game.breakableCount; i++)
			if ((obj = Game.objects[Game.breakableIndices[i]]) != null
					&& isInSameLane(obj)
					&& obj.canBeHit()
							&& GameUtil.rectsIntersect(
									getCollisionBox(), obj.getDrawBox()))
				obj.takeHit(this, 0);
	}

	public final boolean isInSameLane(GameObject other) {
		// For another enemy, its groundY is compared, so one in a knockback arc still counts as
		// being on its own lane. Within 19 px vertically counts as the same lane.
		if (other instanceof Enemy) {
			if (Math
					.abs(((Enemy) other).groundY
							- attributes[9]) <= 19)
				return true;
			else
				return false;
		}
		if (Math.abs(other.attributes[9]
				- attributes[9]) <= 19)
			return true;
		else
			return false;
	}

	/**
	 * Checks the player and then the pet separately, so one strike can hit both. Both take
	 * stats[6] as the amount, and only the player hit plays sound 9.
	 */
	public final void attackPlayer() {
		if (!isEventFrame() || !isFrameInRange())
			return;
		attackedTarget = false;
		if (Game.player != null
				&& Game.player.canBeHit()
				&& isInSameLane(Game.player)
				&& GameUtil.rectsIntersect(getCollisionBox(),
						Game.player.getDrawBox())) {
			Game.player.heading = compareGreater(
					Game.player.attributes[8], attributes[8]);
			Game.player.facing = negateZeroBit(attributes[16]);
			Game.player.setState((short) (23 + getAttackType()));
			int count = Game.animations[attributes[6]]
					.getNibble3(attributes[7], frameOffset[0]);
			Game.player.takeHit(this, stats[6]);
			// The screen shakes when the current frame's nibble value from the animation data is
			// above 1.
			if (count > 1)
				Game.shake(1, 400);
			Game.music.play(9, 1);
			attackedTarget = true;
		}

		if (Game.player.pet != null
				&& Game.player.pet.canBeHit()
				&& isInSameLane(Game.player.pet)
				&& GameUtil.rectsIntersect(getCollisionBox(),
						Game.player.pet.getDrawBox())) {
			Game.player.pet.heading = compareGreater(
					Game.player.pet.attributes[8], attributes[8]);
			Game.player.pet.facing = negateZeroBit(attributes[16]);
			Game.player.pet.setState((short) (13 + getAttackType()));
			int count = Game.animations[attributes[6]]
					.getNibble3(attributes[7], frameOffset[0]);
			Game.player.pet.takeHit(this, stats[6]);
			if (count > 1)
				Game.shake(1, 400);
			attackedTarget = true;
		}

		alertNeighbors();
	}

	public final boolean takeHit(GameObject other, int amount) {

					// The knockback arc starts only if the animation gives a nonzero vertical
					// speed and no arc is already running. The current y becomes the ground line.
					knockSpeed = (short) getSpeedY();
					knockDecel = (short) getAccelY();
					if (!knockedBack && knockSpeed != 0) {
						knockedBack = true;
						knockbackFrame = 0;
						attributes[4] = 100;
						groundY = attributes[9];
					}
					// Once a death flag is set, any hit just restarts state 12 and returns false.
					if (hasFlag(0x2000) || hasFlag(16384)) {
						setState((short) 12);
						return false;
					} else {
						if (stats[37] == 0)
							stats[37] = 1;
						// Defense is stats[7]. When the pet's slot check returns 0, the pet's
						// stats[0] is subtracted too, and a hit reduced to 0 or less still costs 1
						// health.
						int dmg = amount
								- stats[7];
						if (Game.player.pet != null
								&& GameUtil
										.slotIndex(Game.player.pet.stats[17],
												stats[50]) == 0)
							dmg -= Game.player.pet.stats[0];
						AchievementTable.updateProgress((byte) 4,
								dmg);
						if (dmg <= 0)
							addHp(-1);
						else {
							stats[2] -= dmg;
							addHp(-dmg);
						}
					}
					// A Hero attacker takes its effect chance and kind from columns 5 and 6 of the
					// equipped item, while a Player2 attacker takes them from its stats[34] and
					// stats[33]. Kind -1 means no effect.
					short effectChance = 0, kindId = -1;
		            if (other instanceof Hero) {
		                if (Game.players[0].stats[22] != -1) {
							Item item = (Item) Game.players[0].items
									.get(String.valueOf(Game.players[0].stats[22]));
							effectChance = GameData.equipmentStats[item.getIndex()][5];
							kindId = GameData.equipmentStats[item.getIndex()][6];
						}
					} else if (other instanceof Player2) {
						effectChance = other.stats[34];
		                kindId = other.stats[33];
		            }
					if (kindId != -1) {
						// The effect duration is converted to ticks. For example, 3 * 1000 / 50
						// gives 150 ticks. Timer and damage are set even when the roll below
						// fails.
						effectTimer = (short) (GameData.effectValues[kindId][3]
								* 1000 / Game.frameDelay);
						poisonDamage = GameData.effectValues[kindId][1];
					}
					if (effectChance != 0 && GameUtil.rollPercent(effectChance)) {

						switch (kindId) {
						case 0:
							poisoned = true;
							poisonEffect.reinit(Game.effectSprites,
									(short) 69, 0, 0,
									false, -1);
						break;

						case 1:
							int drainAmount = 0;
							if (other instanceof Hero) {
								// The drain heals the player and pet by a percentage of the raw
								// amount, before defense. For a Hero attacker the percentage is
								// the effect's poisonDamage value, and for a Player2 attacker it
								// is the pet's stats[36].
								drainAmount = amount * poisonDamage
										/ 100;
							} else if (other instanceof Player2) {
								drainAmount = amount
										* Game.player.pet.stats[36]
										/ 100;
							}
							Game.player.addHp(drainAmount);
							if (Game.player.pet != null)
								Game.player.pet.addHp(drainAmount);
							drained = true;
							drainEffect.reinit(Game.effectSprites,
									(short) 70, 0, 0,
									false, 1);
						break;

						case 2:
							stunned = true;
							stunEffect.reinit(Game.effectSprites,
									(short) 71, 0, 0,
									false, -1);
						break;
						}
					}
					Hero.showCombo = true;
		            // When more than 5 ticks have passed since the last hit, stats[15] restarts
		            // from stats[14]. Each hit then subtracts the attacker's stats[6].
		            if (framesSinceHit > 5)
						stats[15] = stats[14];
					framesSinceHit = 0;
					stats[15] -= other.stats[6];
		return true;
	}

	public final short directionTo(int tx, int ty, int slots) {
		return directionFromOffset(tx - attributes[8],
				ty - attributes[9], slots);
	}

	public final byte oppositeDirection(int side) {
		return getOppositeDirection(side);
	}

	/**
	 * Only 8 slots are supported; any other count returns -1.
	 */
	public static final short directionFromOffset(int dx, int dy, int slots) {
		int angle = GameUtil.atan2Angle(dx, dy);
		switch (slots) {

		case 8:
			// eight sectors of 32 angle units each
			if (16 < angle && angle <= 48)
				return 7;
			if (48 < angle && angle <= 80)
				return 3;
			if (80 < angle && angle <= 112)
				return 6;
			if (112 < angle && angle <= 144)
				return 0;
			if (144 < angle && angle <= 176)
				return 4;
			if (176 < angle && angle <= 208)
				return 2;
			if (208 < angle && angle <= 240)
				return 5;
			return 1;
		}
		return -1;
	}

}
