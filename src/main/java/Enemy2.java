/*
 * Drives one ordinary enemy as a state machine whose state number lives in attributes[3].
 * updateLogic seeds combat stats and the first state, and dispatchState runs each tick, calling
 * the handler for the current state. Handlers move the enemy and start strikes when it overlaps
 * the player or a random roll passes. Most handlers go back to walking (state 2) once isOffsetZero
 * reports true. setState is the only place here that writes attributes[3]; it records savedState,
 * resets turnCount and refreshes the frame and the speed in stats[1]. A fatal takeHit leads
 * through states 6 and 7 to walking off screen and setting flag 8192, which paint, canBeHit and
 * takeHit all check.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 普通敌人
 */
public final class Enemy2 extends GameObject {

    /**
     * Indexed by state number; the single entry is the frame onStateChanged passes to setFrame, so
     * states 1 and 6 share frame 1. The table covers states 0 to 8 only, and state 100 is handled
     * separately.
     */
    public static final short[][] stateActions = {
        {0}, {1}, {2}, {3}, {4}, {5}, {1}, {6}, {7}
    };
    // 是否攻击到其他单位的标志
    public boolean attacked = false;

    /**
     * 初始化数值
     */
    public final void updateLogic() {
        // stats must exist before setState below, because setState writes stats[1]; a fresh array
        // also discards any earlier values.
        stats = new short[15];
        heading = attributes[15];
        facing = attributes[16];

        stats[6] = attributes[22]; // 攻击力
        stats[2] = attributes[21]; // 气血
        stats[3] = stats[2]; // 气血最大值
        // stats[13] is the percent chance takeHit uses to enter state 8; stats[14] only chooses
        // the starting state here.
        stats[13] = attributes[23];
        stats[14] = attributes[24];

        // A zero stats[14] starts the enemy walking at once; any other value starts it in state 0,
        // for which dispatchState has no case.
        if (stats[14] == 0) {
            setState((short) 2);
        } else {
            setState((short) 0);
        }
    }

    // 数据绑定 覆盖主类
    public final void bindAttributes(short[] data) {
        super.bindAttributes(data);
    }

    public final void onStateChanged() {
        // State 100 lies outside stateActions, so it gets frame 2 directly instead of indexing the
        // table.
        if (attributes[3] == 100) {
            super.setFrame((short) 2);
        } else {
            super.setFrame(stateActions[attributes[3]][0]);
        }
    }

    public final boolean dispatchState() {
        // When tryUpdate returns true the whole tick is skipped, including the turnCount increment
        // and the frame advance below.
        if (tryUpdate()) {
            return false;
        }

        // turnCount counts ticks since the last setState, which resets it to 0; walkState waits
        // until it exceeds 3 before moving.
        turnCount++;

        if (isEventFrame()) {
            applySpeedStep();
        }

        // State 0 and any unlisted value run no handler; states 4 and 5 share charge.
        switch (attributes[3]) {
            case 1:
                standby();
                break;

            case 2:
                walkState();
                break;

            case 3:
                strikeState();
                break;

            case 4:
                charge();
                break;

            case 5:
                charge();
                break;

            case 6:
                defeat();
                break;

            case 7:
                returnHome();
                break;

            case 8:
                pause();
                break;

            case 100:
                moveToTarget();
                break;

        }

        // attacked stays true from an attackNearby that landed until the next attackNearby call
        // resets it, so frameOffset[1] does not advance in between.
        if (isEventFrame() && !attacked) {
            frameOffset[1] += getFrameSlot();
        }

        // Returns false here as on the early exit.
        return false;
    }

    /**
     * Walking state: attacks on in-range event frames, moves after the first three ticks, may
     * begin a strike and turns back when it drifts past the walk area.
     */
    public final void walkState() {
        if (isEventFrame()) {
            if (isFrameInRange()) {
                attackNearby();
            }
        }

        // 超过3回合才开始追击
        if (turnCount > 3) {
            // Both speed arguments are stats[1], the value setState last took from getSpeedX.
            moveAndCollide(attributes[15], stats[1], stats[1]);
        }
        // 碰撞体
        short[] playerBox = {
            (short) (Game.player.attributes[8] - 5),
            (short) (Game.player.attributes[9] - 20),
            (short) (Game.player.attributes[8] + 5),
            Game.player.attributes[9]
        };
        // Boxes are {left, top, right, bottom}: the player's is 10 wide and 20 tall above its
        // position, this body 30 by 20 centered on its own; with the player at (100, 200) the
        // player box is (95, 180, 105, 200).
        short[] body = {
            (short) (attributes[8] - 15),
            (short) (attributes[9] - 10),
            (short) (attributes[8] + 15),
            (short) (attributes[9] + 10)
        };
        // 计算是否攻击
        if ((GameUtil.rectsIntersect(playerBox, body) && GameUtil.rollChance(10, 100)) || GameUtil.rollChance(1, 100)) {
            // Reached when the boxes overlap and rollChance(10, 100) succeeds, or when
            // rollChance(1, 100) succeeds at any distance.
            setState((short) 3);
        }

        // A zero or negative speed skips both edge checks, so a stopped enemy is never turned
        // around.
        if (stats[1] <= 0) { // 速度为0

        } else if (attributes[8] < Game.walkArea[0] - 20) {
            // More than 20 units left of walkArea[0]: switch to direction 1, the one stepToTarget
            // uses for increasing x, and take the player's y.
            facing = 1;
            heading = 1;
            applyFaceDirection();
            applyHeading();
            attributes[9] = Game.player.attributes[9];

        } else if (attributes[8] > Game.walkArea[2] + 20) {
            // Mirror case past walkArea[2]: direction 0 heads back toward smaller x.
            facing = 0;
            heading = 0;
            applyFaceDirection();
            applyHeading();
            attributes[9] = Game.player.attributes[9];
        }

    }

    // 向左移动，离开范围后移除
    public final void returnHome() {
        // Direction 0 is forced every tick, the one stepToTarget uses for decreasing x.
        facing = 0;
        heading = 0;
        applyFaceDirection();
        applyHeading();

        moveAndCollide(attributes[15], stats[1], stats[1]);

        // Once more than 40 units beyond either edge, flag 8192 excludes it from canBeHit, takeHit
        // and the selection mark, and flags 16 and 8 are cleared.
        if (attributes[8] < Game.walkArea[0] - 40
                || attributes[8] > Game.walkArea[2] + 40) {
            setFlag(8192);
            clearFlag(16);
            clearFlag(8);
        }

    }

    /**
     * States 1 and 8 both wait for isOffsetZero, then return to walking.
     */
    public final void standby() {
        if (isOffsetZero()) {
            setState((short) 2);
        }
    }

    public final void pause() {
        if (isOffsetZero()) {
            setState((short) 2);
        }

    }

    /**
     * After the defeat animation the enemy enters state 7 and walks off through returnHome.
     */
    public final void defeat() {
        if (isOffsetZero()) {
            setState((short) 7);
        }
    }

    /**
     * Shared by states 4 and 5; the move after a possible setState uses the speed that setState
     * just refreshed.
     */
    public final void charge() {
        if (isOffsetZero()) {
            setState((short) 2);
        }
        moveAndCollide(attributes[15], stats[1], stats[1]);

    }

    public final void strikeState() {
        if (isEventFrame()) {
            if (isFrameInRange()) {
                // Reads a per-frame count from animation attributes[6], action attributes[7]; a
                // value above 1 also shakes the screen.
                int count = Game.animations[attributes[6]].getNibble3(attributes[7], frameOffset[0]);

                if (count > 1) {
                    Game.shake(2, 1200);
                }
                attackNearby();
            }
        }

        // The strike ends back in walking; movement continues during the strike at stats[1].
        if (isOffsetZero()) {
            setState((short) 2);
        }
        moveAndCollide(attributes[15], stats[1], stats[1]);
    }

    public final void moveToTarget() {
        stepToTarget();
    }

    /**
     * Steps toward (targetX, targetY) one axis at a time, x first: at x 50 with targetX 60 dir is
     * 1, and only once x matches does y choose 3 or 2; already at the target leaves dir at 1.
     */
    public final void stepToTarget() {
        int dir = 1;
        if (attributes[8] < targetX) {
            dir = 1;
        } else if (attributes[8] > targetX) {
            dir = 0;
        } else if (attributes[9] < targetY) {
            dir = 3;
        } else if (attributes[9] > targetY) {
            dir = 2;
        }

        // Direction and facing are reapplied only when the chosen direction changes.
        if (dir != attributes[15]) {
            setDirection((short) dir);
            facing = getDirectionSide((short) dir);
            applyFaceDirection();
        }
        // stuckCount is not reset here, so four failed moves in total end the walk even short of
        // the target.
        if (!moveAndCollide(attributes[15], 0, 0)) {
            stuckCount++;
        }

        // Clamps overshoot along the current direction: worldX or worldY past the target snaps
        // attributes[8] or attributes[9] onto it, so the equality check below can succeed.
        switch (attributes[15]) {
            case 0:
                if (worldX < targetX) {
                    attributes[8] = targetX;
                }
                break;

            case 1:
                if (worldX > targetX) {
                    attributes[8] = targetX;
                }
                break;

            case 2:
                if (worldY < targetY) {
                    attributes[9] = targetY;
                }
                break;

            case 3:
                if (worldY > targetY) {
                    attributes[9] = targetY;
                }
                break;
        }

        // On arrival or when stuck, idle in state 0 facing endDirection; if flag 2048 is set it is
        // cleared and pendingMoves drops by one, so each flagged walk decrements it at most once.
        if (stuckCount >= 4 || (attributes[8] == targetX && attributes[9] == targetY)) {
            setState((short) 0);
            setDirection(endDirection);
            facing = getDirectionSide(endDirection);
            applyFaceDirection();

            if (hasFlag(2048)) {
                clearFlag(2048);
                pendingMoves--;
            }

        }
    }

    public final void paint(Graphics g, int x, int y) {
        AnimationData anim = getAnimation();//获取动画
        if (anim == null) {
            return;
        }

        // Draws the current action's frame at frameOffset[0]; the last argument is true when
        // attributes[16] is 0.
        anim.drawParts(g, attributes[7], frameOffset[0], x, y, attributes[16] == 0);

        if (!hasFlag(8192)) {
            paintSelection(g, x, y - 50); //显示被选中的标记
        }
    }

    public final byte[][] getFrameTable() {
        return null;
    }

    /**
     * Refuses hits for stats[2] of -1, a missing flag 16 or 8, flag 8192, or states 1, 6 and 7;
     * null stats skip only the first check.
     */
    public final boolean canBeHit() {
        if (stats != null && stats[2] == -1) {
            return false;
        }
        if (!hasFlag(16) || !hasFlag(8) || hasFlag(8192)) {
            return false;
        }
        if (attributes[3] == 1 || attributes[3] == 6 || attributes[3] == 7) {
            return false;
        }
        // States 4 and 5 stay hittable only early on: getFrameTime 10 and getFrameIndexAt 8 give 2
        // and pass, at 7 the difference is 3 and the hit is refused.
        if (attributes[3] == 4
                && getFrameTime() - getFrameIndexAt() >= 3)
        {
            return false;
        }
        if (attributes[3] == 5
                && getFrameTime() - getFrameIndexAt() >= 3)
        {
            return false;
        }
        return true;
    }

    /**
     * Facing and heading are reapplied before onStateChanged sets the frame, and the speed is read
     * after the frame is set.
     */
    public final void setState(short state) {
        savedState = attributes[3];
        attributes[3] = state;
        turnCount = 0;
        applyFaceDirection();
        applyHeading();
        onStateChanged();
        stats[1] = (short) getSpeedX();
    }

    // 被攻击时扣除气血并切换状态
    public final boolean takeHit(GameObject from, int extraDamage) {
        // Flagged objects take no damage and report false; every other path returns true, even
        // when stats[2] is already negative and nothing is deducted.
        if (hasFlag(8192)) {
            return false;
        }
        if (stats[2] >= 0) {
            // Damage is the attacker's stats[6] plus extraDamage: 50 health hit by attack 20 with
            // extra 200 drops to -170 and enters state 6.
            stats[2] -= from.stats[6] + extraDamage;
            if (stats[2] <= 0) {
                setState((short) 6);
            } else if (attributes[3] == 0) {
                setState((short) 1);
            } else {
                // Otherwise it turns by comparing x positions; rollChance(stats[13], 100) picks
                // pause state 8, else an attack type below 2 gives state 4 and higher gives 5.
                heading = compareGreater(attributes[8], from.attributes[8]);
                applyHeading();
                if (GameUtil.rollChance(stats[13], 100)) {
                    setState((short) 8);
                } else if (from.getAttackType() < 2) {
                    setState((short) 4);
                } else {
                    setState((short) 5);

                }
            }
        }
        return true;
    }

    private boolean attackNearby() {
        attacked = false;//完成所有之前重置标志
        // This object's collision box is tested against each target's draw box.
        short[] attackBox = getCollisionBox();
        // The player is checked first, turned and put into its state 25, with no extra damage.
        if (Game.player != null
                && !Game.player.hasFlag(8192)
                && Game.player.canBeHit()
                && isInSameLane(Game.player)) {
            short[] playerBox = Game.player.getDrawBox();
            if (GameUtil.rectsIntersect(attackBox, playerBox)) {
                Game.player.heading = compareGreater(
                        Game.player.attributes[8], attributes[8]);
                Game.player.setState((short) 25);
                Game.player.takeHit(this, 0);//计算伤害
                attacked = true;
            }
        }

        // Then every object slot is scanned; null, flagged, unhittable objects and those failing
        // isInSameLane are skipped.
        for (int i = 0; i < Game.objectCount; i++) {
            GameObject other = Game.findObject(Game.objectSlots[i]);
            if (other == null
                    || other.hasFlag(8192)
                    || !other.canBeHit()
                    || !isInSameLane(other)) {
                continue;
            }
            short[] otherBox = other.getDrawBox();
            if (GameUtil.rectsIntersect(attackBox, otherBox)) {
                // Only Enemy and CastSkill targets are affected, each with 200 extra damage; Enemy
                // targets also enter their state 15, CastSkill keeps its state, and overlapping
                // objects of other types are ignored.
                if (other instanceof Enemy) {
                    other.heading = compareGreater(other.attributes[8], attributes[8]);
                    other.setState((short) 15);
                    other.takeHit(this, 200);//计算伤害
                    attacked = true;
                }
                if (other instanceof CastSkill) {
                    other.heading = compareGreater(other.attributes[8], attributes[8]);
                    other.takeHit(this, 200);//计算伤害
                    attacked = true;
                }
            }
        }
        return attacked;
    }
}
