/*
 * Abstract base for scene actors whose per-object state sits mostly in one shared short array,
 * attributes, indexed by slot: 0 class id, 2 flag bits, 3 state, 4 priority, 5 script, 6 animation
 * id, 7 animation frame, 8 and 9 position, 15 direction and 16 facing. Subclasses supply logic, a
 * state-change hook and hit rules, while dispatchState routes slot 3 to per-state hooks and state
 * 100 walks toward a target set by setTarget. Every step passes through moveAndCollide, which
 * tests tiles, other actors' bounds and the walk area per axis before committing through
 * setPosition. updateAnimation plays scripted paths from Game.pathData against Game.pathTime.
 * Static effect flags, toggled by animation frame events in handleFrameEvent, are shared by every
 * object.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {
    public byte[][] frameData;
    public byte[][] frameDataAlt;
    public int pathIndex;
    public short worldX;
    public short worldY;
    public short targetX;
    public short targetY;
    public short endDirection;
    /**
     * -1 means no highlight; paintSelection draws only other ids and resets to -1 once
     * Game.drawHighlight returns true.
     */
    public int highlightId = -1;
    /**
     * Slots 0 and 2 are x edges and slots 1 and 3 are y edges, as moveBounds shifts them in those
     * pairs.
     */
    public short[] bounds = new short[4];
    /**
     * Counts steps in moveToTarget where neither axis could move; at 4 the walk is abandoned.
     */
    public int stuckCount;
    public short facing;
    public short heading;
    public int pathStep;
    public static final byte[] directionTable;
    public byte[] rawBuffer;
    public static boolean levelUpShowing;
    public static boolean resultShown;
    /**
     * Slot 1 is the step size used by moveAndCollide, 2 and 3 are hp and its max, 4 and 5 are
     * energy and its max, 6 is attack.
     */
    public short[] stats;
    public short[] hitBox = new short[4];
    public boolean done;
    public short[] attributes;
    /**
     * Slot 0 is the animation cell and slot 1 the tick within that cell.
     */
    public short[] frameOffset = new short[2];
    public boolean visible;
    public short[] colors;
    /**
     * Number of counted walks started by setTarget that have not finished; moveToTarget decrements
     * it when a walk carrying flag 2048 ends.
     */
    public static byte pendingMoves;
    /**
     * This and the effect flags below are toggled by handleFrameEvent and cleared by
     * resetFrameEffects.
     */
    public static boolean reverseStep;
    public static boolean slowMotion;
    public static boolean freezeEnemies;
    public static boolean showHud;
    public static boolean blackout;
    public static boolean flashRed;
    public static boolean flashWhite;
    /**
     * setState writes the old state into both this and savedState, and the new state into
     * requestedState.
     */
    public int previousState;
    public int requestedState;
    public short savedState;
    public short startX;
    public short startY;
    public short turnCount;

    static {
        short[] unusedBox = {-10, -10, 4, 4};
        directionTable = new byte[]{2, 3, 4, 7, 8, 9, 15};
    }

    public abstract byte[][] getFrameTable();

    /**
     * The array is assigned before registering and running the first logic update, so both already
     * see this object's slots.
     */
    public void bindAttributes(short[] attributes) {
        this.attributes = attributes;
        Game.registerActor(this);
        this.updateLogic();
    }

    /**
     * On the first call the default palette indices are copied from the animation, and the call
     * does nothing when slot 6 is -1. The value packs high into the upper byte and low masked to 8
     * bits, e.g. high 2 and low 300 give (2 << 8) | 44 = 556.
     */
    public final void setColor(int index, int high, int low) {
        if (this.colors == null && this.attributes[6] != -1) {
            this.colors = Game.animations[this.attributes[6]].copyDefaultIndices();
        }

        if (this.colors == null) {
            return;
        }
        this.colors[index] = (short)((high << 8) | (low & 255));
    }

    /**
     * Flags come per class from Game.classFlags via slot 0; bit 1 stops animation advancing, bit 2
     * makes the actor take part in actor blocking, bit 4 selects pose drawing with colors.
     */
    public final boolean hasTypeFlag(int flag) {
        return testBits(Game.classFlags[this.attributes[0]], flag);
    }

    public static final boolean testBits(int value, int mask) {
        return (value & mask) != 0;
    }

    /**
     * Returns null for a negative animation id, and also for an id whose animation is not loaded,
     * which also prints a diagnostic with slots 1 and 0.
     */
    public final AnimationData getAnimation() {
        if (this.attributes[6] < 0) {
            return null;
        } else {
            AnimationData animation = Game.animations[this.attributes[6]];
            if (animation == null) {
                System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.attributes[1] + "\n\tclassID=" + this.attributes[0]);
                return null;
            } else {
                return animation;
            }
        }
    }

    /**
     * Fills and returns the same array on every call, so a caller holding it sees the next call's
     * values.
     */
    public final short[] getHitBox() {
        this.hitBox[0] = this.attributes[10];
        this.hitBox[1] = this.attributes[11];
        this.hitBox[2] = this.attributes[12];
        this.hitBox[3] = this.attributes[13];
        return this.hitBox;
    }

    public final void moveBounds(int dx, int dy) {
        this.bounds[0] = (short)(this.bounds[0] + dx);
        this.bounds[1] = (short)(this.bounds[1] + dy);
        this.bounds[2] = (short)(this.bounds[2] + dx);
        this.bounds[3] = (short)(this.bounds[3] + dy);
    }

    /**
     * Runs the script only when slot 5 names one, the object is not done and no script is already
     * running; returns true only if that run marked it done.
     */
    public final boolean tryUpdate() {
        if (this.attributes[5] > -1 && !this.done && !ScriptEngine.running) {
            Game.runActorScript(this);
            if (this.done) {
                return true;
            }
        }

        return false;
    }

    public final void setPriority(short priority) {
        this.attributes[4] = priority;
    }

    public abstract void updateLogic();

    /**
     * Bit 16 makes the actor count as solid in blockedByActors; bit 8 is cleared with it.
     */
    public final void clearRunFlags() {
        this.clearFlag(16);
        this.clearFlag(8);
    }

    public final void setRunFlags() {
        this.setFlag(16);
        this.setFlag(8);
    }

    /**
     * States without a case, such as 0, do nothing, and the result is false in every case.
     */
    public boolean dispatchState() {
        switch (this.attributes[3]) {
            case 1:
                this.walkState();
                break;
            case 2:
                this.introState();
                break;
            case 5:
                this.onStateFive();
                break;
            case 6:
                this.hurtState();
                break;
            case 8:
                this.deathState();
                break;
            case 100:
                this.moveToTarget();
        }

        return false;
    }

    public void introState() {
    }

    public void walkState() {
    }

    /**
     * Horizontal distance is closed before vertical; direction codes are 0 left, 1 right, 2 up, 3
     * down, and 1 is used when already on the target.
     */
    public void moveToTarget() {
        byte direction;
        if (this.attributes[8] < this.targetX) {
            direction = 1;
        } else if (this.attributes[8] > this.targetX) {
            direction = 0;
        } else if (this.attributes[9] < this.targetY) {
            direction = 3;
        } else if (this.attributes[9] > this.targetY) {
            direction = 2;
        } else {
            direction = 1;
        }

        // Only a real change goes through setDirection, which fires onStateChanged.
        if (direction != this.attributes[15]) {
            this.setDirection(direction);
        }

        this.facing = this.getDirectionSide(direction);
        this.applyFaceDirection();
        // A step where neither axis moves adds to stuckCount; a step where either axis moves
        // leaves it as is.
        if (!this.moveAndCollide(this.attributes[15], 0, 0)) {
            ++this.stuckCount;
        }

        // worldX and worldY still hold the candidate step, so an overshoot snaps to the target,
        // e.g. x 95, step 8, target 100 moving right gives 103, which snaps to 100.
        switch (this.attributes[15]) {
            case 0:
                if (this.worldX < this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 1:
                if (this.worldX > this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 2:
                if (this.worldY < this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            case 3:
                if (this.worldY > this.targetY) {
                    this.attributes[9] = this.targetY;
                }
        }

        // Ending restores state 0 and the requested end direction, and releases the pendingMoves
        // count only for walks marked with flag 2048.
        if (this.stuckCount >= 4 || this.attributes[8] == this.targetX && this.attributes[9] == this.targetY) {
            this.setState((short)0);
            this.setDirection(this.endDirection);
            this.facing = this.getDirectionSide(this.endDirection);
            this.applyFaceDirection();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                --pendingMoves;
            }
        }

    }

    public void onStateFive() {
    }

    public void hurtState() {
    }

    public void deathState() {
    }

    /**
     * Base version ignores both arguments and reports true.
     */
    public boolean takeHit(GameObject other, int value) {
        return true;
    }

    // Path entries are 9 bytes: time (2), frame, focus, x (2), y (2), flags.
    public final void updateAnimation() {
        // Moves pathStep forward or back until the entry time matches Game.pathTime or pathTime
        // falls between two entries; a match applies that entry, and a gap interpolates position.
        byte[] path = Game.pathData[Game.sceneIndex][this.pathIndex];
        int entryCount = path.length / 9;
        int offset;
        while (true) {
            offset = this.pathStep * 9;
            byte flags = path[offset + 8];
            if (Game.pathTime == Game.readShort(path[offset + 0], path[offset + 0 + 1])) {
                // An exact match is applied only on ticks divisible by 3.
                if (Game.tickCount % 3 == 0) {
                    if (!(this instanceof MenuScene)) {
                        // Path bits 2 or 4 make the actor non-solid, and bit 4 also clears flag 8;
                        // otherwise it is made solid.
                        if ((flags & 2) != 2 && (flags & 4) != 4) {
                            this.setFlag(16);
                        } else {
                            this.clearFlag(16);
                            if ((flags & 4) == 4) {
                                this.clearFlag(8);
                            }
                        }

                        // Path bit 1 selects heading and facing 0, and its absence selects 1.
                        if ((flags & 1) != 1) {
                            this.heading = 1;
                            this.applyHeading();
                            this.facing = 1;
                            this.applyFaceDirection();
                            this.onStateChanged();
                        } else {
                            this.heading = 0;
                            this.applyHeading();
                            this.facing = 0;
                            this.applyFaceDirection();
                            this.onStateChanged();
                        }
                    }

                    // Path bit 8 ends playback by setting pathIndex to -1.
                    if ((flags & 8) == 8) {
                        this.pathIndex = -1;
                        return;
                    }

                    int frame = path[offset + 2] & 255;
                    this.attributes[8] = Game.readShort(path[offset + 4], path[offset + 4 + 1]);
                    this.attributes[9] = Game.readShort(path[offset + 6], path[offset + 6 + 1]);
                    byte focus = path[offset + 3];
                    boolean hasFocus = focus >= 0;
                    // Only classes whose role is 1 move Game.focusMarker, to the entry's focus
                    // byte or to -1 when that byte is negative.
                    if (Game.classRoles[this.attributes[0]] == 1) {
                        if (hasFocus) {
                            Game.focusMarker = focus;
                        } else {
                            Game.focusMarker = -1;
                        }
                    }

                    this.setFrame((short)frame);
                }
                break;
            }

            // Stops when pathTime is past the last entry, or lies strictly between this entry and
            // the next; the first test short-circuits before the next entry is read at the last
            // step.
            if (Game.pathTime > Game.readShort(path[path.length - 9 + 0], path[path.length - 9 + 0 + 1])
                    || Game.pathTime > Game.readShort(path[offset + 0], path[offset + 0 + 1]) && Game.pathTime < Game.readShort(path[offset + 9 + 0], path[offset + 9 + 0 + 1])) {
                break;
            }

            // Stepping back before the first entry makes the actor non-solid and holds pathStep at
            // 0.
            if (Game.pathTime < Game.readShort(path[offset + 0], path[offset + 0 + 1])) {
                --this.pathStep;
                if (this.pathStep < 0) {
                    this.clearFlag(16);
                    this.pathStep = 0;
                    return;
                }
                continue;
            }

            if (Game.pathTime >= Game.readShort(path[offset + 9 + 0], path[offset + 9 + 0 + 1])) {
                ++this.pathStep;
            }
        }

        // Interpolate between the current and the next path entry.
        if (this.pathStep < entryCount - 1) {
            short fromX = Game.readShort(path[offset + 4], path[offset + 4 + 1]);
            short fromY = Game.readShort(path[offset + 6], path[offset + 6 + 1]);
            short toX = Game.readShort(path[offset + 4 + 9], path[offset + 4 + 9 + 1]);
            short toY = Game.readShort(path[offset + 6 + 9], path[offset + 6 + 9 + 1]);
            // Path times are scaled by 3 to compare with tickCount, e.g. from (0,0) at time 10 to
            // (30,60) at time 20 with tickCount 36 gives span 30 and elapsed 6, so the position
            // becomes (6,12).
            int span = (Game.readShort(path[offset + 9 + 0], path[offset + 9 + 0 + 1]) - Game.readShort(path[offset + 0], path[offset + 0 + 1])) * 3;
            int elapsed = Game.tickCount - Game.readShort(path[offset + 0], path[offset + 0 + 1]) * 3;
            this.attributes[8] = (short)(fromX + (toX - fromX) * elapsed / span);
            this.attributes[9] = (short)(fromY + (toY - fromY) * elapsed / span);
        }

    }

    /**
     * Arrays without slot 16 draw unflipped as facing 0, and the selection highlight is drawn 50
     * px above the given point unless flag 8192 is set.
     */
    public void paint(Graphics graphics, int x, int y) {
        AnimationData animation = this.getAnimation();
        if (animation == null) {
            return;
        }

        int flip = this.attributes.length > 16 ? this.attributes[16] : 0;
        if (this.hasTypeFlag(4)) {
            animation.drawPose(graphics, this.attributes[7], this.frameOffset[0], x, y, flip == 0, this.colors);
        } else {
            animation.drawParts(graphics, this.attributes[7], this.frameOffset[0], x, y, flip == 0);
        }

        if (!this.hasFlag(8192)) {
            this.paintSelection(graphics, x, y - 50);
        }

    }

    /**
     * Nothing is drawn in game state 9 or for a non-positive value. The bar sits 20 px above the
     * draw box height, as three nested rectangles of 44, 42 and 40 px width, with the red fill
     * value * 40 / max wide, e.g. 30 of 120 gives 10 px; max must be nonzero.
     */
    public final void paintHealthBar(Graphics graphics, int value, int max) {
        if (Game.currentState != 9 && value > 0) {
            short[] box = this.getDrawBox();
            int barX = this.attributes[8] - Game.cameraX;
            int barY = this.attributes[9] - Game.cameraY - (box[3] - box[1]) - 20;
            graphics.setColor(4863554);
            graphics.fillRect(barX - 22, barY - 3, 44, 6);
            graphics.setColor(16768117);
            graphics.fillRect(barX - 21, barY - 2, 42, 4);
            graphics.setColor(4863554);
            graphics.fillRect(barX - 20, barY - 1, 40, 2);
            graphics.setColor(16711680);
            graphics.fillRect(barX - 20, barY - 1, value * 40 / max, 2);
            // The clip is reset to the full 240 by 320 screen afterwards.
            graphics.setClip(0, 0, 240, 320);
        }

    }

    /**
     * The compound assignment narrows back to short, so only bits 0 to 15 persist.
     */
    public final void setFlag(int flag) {
        this.attributes[2] |= flag;
    }

    public final void clearFlag(int flag) {
        this.attributes[2] &= ~flag;
    }

    public final boolean hasFlag(int flag) {
        return (this.attributes[2] & flag) != 0;
    }

    public final void setHighlight(int highlightId) {
        if (this.highlightId != highlightId) {
            this.highlightId = highlightId;
        }

    }

    public final void paintSelection(Graphics graphics, int x, int y) {
        if (this.highlightId != -1 && Game.drawHighlight(graphics, (byte)0, this.highlightId, x, y, false)) {
            this.setHighlight(-1);
        }

    }

    /**
     * worldX and worldY receive the candidate position, and the result is true when either axis
     * moved. Example: at (50,50) with direction 4 and step 8 the candidate is (42,42); if (42,50)
     * is blocked but (50,42) is free, the object ends at (50,42).
     */
    public final boolean moveAndCollide(int direction, int dx, int dy) {
        short oldX = this.worldX = this.attributes[8];
        short oldY = this.worldY = this.attributes[9];
        // The own tile in layer 1 is cleared for the duration so the blocking test does not hit
        // this object's marker, and it is restored before returning.
        int savedTile = Game.map.getTileAtPixel((byte)1, oldX, oldY);
        Game.map.setTileAtPixel((byte)1, oldX, oldY, (byte)-1);
        if (direction != -1) {
            short step = this.stats[1];
            // Diagonals 4 to 7 are up-left, up-right, down-left and down-right; each axis moves
            // only while more than one step from the map edge.
            switch (direction) {
                case 0:
                    if (this.worldX > step) {
                        this.worldX -= step;
                    }
                    break;
                case 1:
                    if (this.worldX < Game.map.pixelWidth - step) {
                        this.worldX += step;
                    }
                    break;
                case 2:
                    if (this.worldY > step) {
                        this.worldY -= step;
                    }
                    break;
                case 3:
                    if (this.worldY < Game.map.pixelHeight - step) {
                        this.worldY += step;
                    }
                    break;
                case 4:
                    if (this.worldY > step) {
                        this.worldY -= step;
                    }

                    if (this.worldX > step) {
                        this.worldX -= step;
                    }
                    break;
                case 5:
                    if (this.worldY > step) {
                        this.worldY -= step;
                    }

                    if (this.worldX < Game.map.pixelWidth - step) {
                        this.worldX += step;
                    }
                    break;
                case 6:
                    if (this.worldY < Game.map.pixelHeight - step) {
                        this.worldY += step;
                    }

                    if (this.worldX > step) {
                        this.worldX -= step;
                    }
                    break;
                case 7:
                    if (this.worldY < Game.map.pixelHeight - step) {
                        this.worldY += step;
                    }

                    if (this.worldX < Game.map.pixelWidth - step) {
                        this.worldX += step;
                    }
            }
        } else {
            // A free move by dx, dy is clamped to 8 px inside the map.
            this.worldX += dx;
            this.worldY += dy;
            if (this.worldX <= 0) {
                this.worldX = 8;
            } else if (this.worldX >= Game.map.pixelWidth) {
                this.worldX = (short)(Game.map.pixelWidth - 8);
            }

            if (this.worldY <= 0) {
                this.worldY = 8;
            } else if (this.worldY >= Game.map.pixelHeight) {
                this.worldY = (short)(Game.map.pixelHeight - 8);
            }
        }

        // An axis that did not change counts as blocked, so a zero move reports false.
        boolean blockedX = oldX == this.worldX;
        boolean blockedY = oldY == this.worldY;
        // Each axis is tested alone, X at (newX, oldY) and Y at (oldX, newY). Priority 100 skips
        // these tests, except that Enemy objects still check the X axis.
        if (this.attributes[4] != 100) {
            if (oldX != this.worldX && !(blockedX = Game.map.isBlocked(this.worldX, oldY) || this.checkCollisionList(this.worldX, oldY))) {
                blockedX = this.blockedByActors(true, this.worldX - oldX);
            }

            if (oldY != this.worldY && !(blockedY = Game.map.isBlocked(oldX, this.worldY) || this.checkCollisionList(oldX, this.worldY))) {
                blockedY = this.blockedByActors(false, this.worldY - oldY);
            }
        } else if (this instanceof Enemy && oldX != this.worldX && !(blockedX = Game.map.isBlocked(this.worldX, oldY) || this.checkCollisionList(this.worldX, oldY))) {
            blockedX = this.blockedByActors(true, this.worldX - oldX);
        }

        // A Hero outside Game.walkArea and an Enemy holding a frame with flag 4096 cannot move at
        // all.
        if (this instanceof Hero && !GameUtil.isPointInRect(this.worldX, this.worldY, Game.walkArea)) {
            blockedX = true;
            blockedY = true;
        }

        if (this instanceof Enemy && this.hasFlag(4096)) {
            blockedX = true;
            blockedY = true;
        }

        // X is committed first, so the Y commit reads the already updated slot 8.
        if (!blockedX) {
            this.setPosition(this.worldX, this.attributes[9]);
        }

        if (!blockedY) {
            this.setPosition(this.attributes[8], this.worldY);
        }

        Game.map.setTileAtPixel((byte)1, oldX, oldY, (byte)savedTile);
        return !blockedX || !blockedY;
    }

    public final boolean checkCollisionList(int x, int y) {
        if (Game.collisionGroups == null) {
            return false;
        }

        for (int index = 0; index < Game.collisionGroups.size(); ++index) {
            Game.collisionGroups.elementAt(index);
        }

        return false;
    }

    /**
     * Shifts this object's bounds along the axis and checks them against the solid player and
     * Game.objects, scanned from the end down to index 1. On overlap the shift is undone; when
     * free, it is kept, so bounds follow the move committed later.
     */
    private boolean blockedByActors(boolean horizontal, int delta) {
        if (this.hasTypeFlag(2)) {
            boolean blocked = false;
            this.moveBounds(horizontal ? delta : 0, horizontal ? 0 : delta);
            boolean overlap = false;
            GameObject other;
            if ((other = Game.player) != null && other != this && other.hasFlag(16) && other.hasTypeFlag(2) && GameUtil.rectsIntersect(this.bounds, other.bounds)) {
                overlap = true;
            }

            if (!overlap) {
                int index = Game.objects.length;
                while (--index > 0) {
                    GameObject actor;
                    if ((actor = Game.objects[index]) != null && actor != this && actor.hasFlag(16) && actor.hasTypeFlag(2)) {
                        if (GameUtil.rectsIntersect(this.bounds, actor.bounds)) {
                            overlap = true;
                        }

                        if (overlap) {
                            break;
                        }
                    }
                }
            }

            if (overlap) {
                blocked = true;
                this.moveBounds(horizontal ? -delta : 0, horizontal ? 0 : -delta);
            }

            return blocked;
        } else {
            return false;
        }
    }

    /**
     * The sum is narrowed to short before clamping, e.g. hp 95 with max 100 plus 20 ends at 100.
     */
    public void addHp(int amount) {
        this.stats[2] = (short)(this.stats[2] + amount);
        this.clampStats();
    }

    public final void addEnergy(int amount) {
        this.stats[4] = (short)(this.stats[4] + amount);
        this.clampStats();
    }

    /**
     * hp is kept within 0 and stats[3], energy within 0 and stats[5].
     */
    public final void clampStats() {
        if (this.stats[2] < 0) {
            this.stats[2] = 0;
        } else if (this.stats[2] > this.stats[3]) {
            this.stats[2] = this.stats[3];
        }

        if (this.stats[4] < 0) {
            this.stats[4] = 0;
        } else if (this.stats[4] > this.stats[5]) {
            this.stats[4] = this.stats[5];
        }

    }

    /**
     * State 100 makes dispatchState call moveToTarget on each update; counted walks carry flag
     * 2048 so pendingMoves tracks them until they end.
     */
    public final void setTarget(int x, int y, int endDirection, boolean counted) {
        this.targetX = (short)x;
        this.targetY = (short)y;
        this.endDirection = (short)endDirection;
        this.stuckCount = 0;
        this.setState((short)100);
        if (counted) {
            this.setFlag(2048);
            ++pendingMoves;
        }

    }

    public void addMoney(int amount) {
    }

    public final boolean isMarked() {
        return this.hasFlag(256) || this.hasFlag(512);
    }

    /**
     * Slot range 2 of the current cell is mirrored for facing 0 unless both x edges are 0, e.g.
     * left -5 and right 10 become -10 and 5, then offset by the position.
     */
    public final short[] getCollisionBox() {
        short[] box = Game.animations[this.attributes[6]].getSlotRange((byte)2, this.attributes[7], this.frameOffset[0]);
        if ((box[0] != 0 || box[0] != box[2]) && this.attributes[16] == 0) {
            short left = box[0];
            box[0] = (short)(-box[2]);
            box[2] = (short)(-left);
        }

        GameUtil.offsetRect(box, this.attributes[8], this.attributes[9]);
        return box;
    }

    /**
     * Returns 1 for 0 and 0 for any other value.
     */
    public final short negateZeroBit(short value) {
        return value == 0 ? (short)1 : 0;
    }

    public final short negateZeroBitAlt(short value) {
        return value == 0 ? (short)1 : 0;
    }

    public final short isOneBit(short value) {
        return value == 1 ? (short)1 : 0;
    }

    /**
     * Left-going directions 0, 4, 6 give side 0 and right-going 1, 5, 7 give 1; vertical 2 and 3
     * fall through to 0.
     */
    public final short getDirectionSide(short direction) {
        byte side = 0;
        switch (direction) {
            case 0:
            case 4:
            case 6:
                side = 0;
                break;
            case 1:
            case 5:
            case 7:
                side = 1;
        }

        return side;
    }

    /**
     * Slot range 1 of the current cell is mirrored when its x edges are both 0, when the array
     * lacks slot 16, or when facing is 0; null when there is no animation.
     */
    public final short[] getDrawBox() {
        if (this.attributes[6] == -1) {
            return null;
        } else {
            short[] box = Game.animations[this.attributes[6]].getSlotRange((byte)1, this.attributes[7], this.frameOffset[0]);
            if (box[0] == 0 && box[0] == box[2] || this.attributes.length <= 16 || this.attributes[16] == 0) {
                short left = box[0];
                box[0] = (short)(-box[2]);
                box[2] = (short)(-left);
            }

            GameUtil.offsetRect(box, this.attributes[8], this.attributes[9]);
            return box;
        }
    }

    /**
     * Reads the animation's state-flags value for the current frame id, or 0 without an animation.
     */
    public final int getSpeedX() {
        if (this.attributes[6] == -1) {
            return 0;
        } else {
            return Game.animations[this.attributes[6]].getStateFlags(this.attributes[7]);
        }
    }

    public final int getSpeedY() {
        return Game.animations[this.attributes[6]].getStateTime(this.attributes[7]);
    }

    public final int getAccelY() {
        return Game.animations[this.attributes[6]].getStateValue(this.attributes[7]);
    }

    /**
     * True only on tick 0 of a cell, so a flagged cell reports once per cell rather than on every
     * tick.
     */
    public final boolean isEventFrame() {
        if (this.attributes[6] == -1) {
            return false;
        } else {
            AnimationData animation = Game.animations[this.attributes[6]];
            boolean result = animation.hasFlag(this.attributes[7], this.frameOffset[0]);
            return this.frameOffset[1] == 0 && result;
        }
    }

    public int getAttackType() {
        return Game.animations[this.attributes[6]].getNibble0(this.attributes[7], this.frameOffset[0]);
    }

    public final int getFrameSlot() {
        return Game.animations[this.attributes[6]].getNibble1(this.attributes[7], this.frameOffset[0]);
    }

    public final int getStepSpeed() {
        return Game.animations[this.attributes[6]].getNibble2(this.attributes[7], this.frameOffset[0]);
    }

    public final int getFrameTime() {
        return Game.animations[this.attributes[6]].getTotalSize(this.attributes[7]);
    }

    public final int getFrameIndexAt() {
        return Game.animations[this.attributes[6]].getOffsetAt(this.attributes[7], this.frameOffset);
    }

    /**
     * Nibble 3 values of 8 or more go to handleFrameEvent on each call; values 1 to 7 report true
     * only on tick 0 of the cell.
     */
    public final boolean isFrameInRange() {
        AnimationData animation = Game.animations[this.attributes[6]];
        int value = animation.getNibble3(this.attributes[7], this.frameOffset[0]);
        if (value >= 8) {
            handleFrameEvent(value);
        }
        return this.frameOffset[1] == 0 && value > 0 && value < 8;
    }

    /**
     * The step size is swapped for the animation's per-cell speed, negated under reverseStep, for
     * one move in the current direction, then restored.
     */
    public final void applySpeedStep() {
        short speed;
        if ((speed = (short)this.getStepSpeed()) != 0) {
            short savedSpeed = this.stats[1];
            if (reverseStep) {
                this.stats[1] = (short)(-speed);
            } else {
                this.stats[1] = speed;
            }

            this.moveAndCollide(this.attributes[15], 0, 0);
            this.stats[1] = savedSpeed;
        }

    }

    /**
     * frameDelay goes back to 50 only if slow motion was active; every effect flag is then
     * cleared.
     */
    public static final void resetFrameEffects() {
        if (slowMotion) {
            Game.frameDelay = 50L;
        }

        slowMotion = false;
        freezeEnemies = false;
        showHud = false;
        blackout = false;
        flashRed = false;
        flashWhite = false;
        reverseStep = false;
    }

    public static final void handleFrameEvent(int event) {
        // Events 2 and 9 to 14 toggle a flag, 8 shakes the screen, 15 clears all effects, and
        // others do nothing; slow motion switches frameDelay between 150 and 50.
        switch (event) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 2:
                reverseStep = !reverseStep;
                break;
            case 8:
                Game.shake(1, 400);
                break;
            case 9:
                slowMotion = !slowMotion;
                if (slowMotion) {
                    Game.frameDelay = 150L;
                } else {
                    Game.frameDelay = 50L;
                }
                break;
            case 10:
                freezeEnemies = !freezeEnemies;
                break;
            case 11:
                showHud = !showHud;
                break;
            case 12:
                blackout = !blackout;
                break;
            case 13:
                flashRed = !flashRed;
                break;
            case 14:
                flashWhite = !flashWhite;
                break;
            case 15:
                resetFrameEffects();
        }

    }

    /**
     * turnCount is kept across state changes only for MissionTask objects.
     */
    public void setState(short state) {
        this.requestedState = state;
        this.previousState = this.attributes[3];
        this.savedState = this.attributes[3];
        this.attributes[3] = state;
        if (!(this instanceof MissionTask)) {
            this.turnCount = 0;
        }

        this.onStateChanged();
    }

    public void setDirection(short direction) {
        // 15-slot arrays have no direction slot and are skipped.
        if (this.attributes.length != 15) {
            this.attributes[15] = direction;
            this.onStateChanged();
        }

    }

    public abstract void onStateChanged();

    /**
     * Clearing the hold flag lets applyAnimationOffset advance again, and the cursor restarts at
     * cell 0 tick 0.
     */
    public final void setFrame(short frame) {
        if (this.hasFlag(4096)) {
            this.clearFlag(4096);
        }

        this.attributes[7] = frame;
        this.frameOffset[1] = 0;
        this.frameOffset[0] = 0;
    }

    public final boolean isOffsetZero() {
        return this.frameOffset[0] == 0 && this.frameOffset[1] == 0;
    }

    public void setPosition(short x, short y) {
        this.attributes[8] = x;
        this.attributes[9] = y;
    }

    /**
     * Jumps to the last tick of the last cell, e.g. 3 cells with a last cell of 4 ticks give
     * (2,3). With hold, flag 4096 stops advancing and keeps an Enemy from moving.
     */
    public final void resetFrameOffset(boolean hold) {
        AnimationData animation = this.getAnimation();
        int cellLength = animation.getCellLength(this.attributes[7]);
        this.setOffset((short)(cellLength - 1), (short)(animation.getCellSize(this.attributes[7], cellLength - 1) - 1));
        if (hold) {
            this.setFlag(4096);
        }

    }

    public final void setOffset(short cell, short tick) {
        this.frameOffset[0] = cell;
        this.frameOffset[1] = tick;
    }

    /**
     * No advance for class flag 1, a held frame, negative ids or an unloaded animation.
     */
    public final void applyAnimationOffset() {
        if (!this.hasTypeFlag(1)) {
            if (!this.hasFlag(4096)) {
                short animationId = this.attributes[6];
                short frame = this.attributes[7];
                if (animationId >= 0 && frame >= 0) {
                    AnimationData animation = Game.animations[animationId];
                    if (animation == null) {
                        return;
                    }

                    animation.advanceCursor(frame, this.frameOffset);
                }

            }
        }
    }

    public void applyFaceDirection() {
        if (this.attributes.length != 15) {
            this.attributes[16] = this.facing;
        }

    }

    /**
     * Unlike setDirection, this neither checks the array length nor fires onStateChanged.
     */
    public final void applyHeading() {
        this.attributes[15] = this.heading;
    }

    /**
     * Only the four straight directions have an opposite; anything else gives -1.
     */
    public static final byte getOppositeDirection(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return -1;
        }
    }

    public final short getAttack() {
        return this.stats[6];
    }

    public abstract boolean canBeHit();

    public final short compareGreater(int first, int second) {
        return first > second ? (short)1 : 0;
    }

    /**
     * Enemies are compared by their groundY and others by slot 9, within 14 px, e.g. y 100 against
     * groundY 112 differs by 12 and matches.
     */
    public boolean isInSameLane(GameObject other) {
        if (other instanceof Enemy) {
            Enemy enemy = (Enemy)other;
            if (Math.abs(enemy.groundY - this.attributes[9]) <= 14) {
                return true;
            }
        } else if (Math.abs(other.attributes[9] - this.attributes[9]) <= 14) {
            return true;
        }

        return false;
    }
}
