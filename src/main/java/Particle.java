/*
 * Lightweight animated effects held in two fixed pools. effectPool has 90 entries, filled from the
 * highest free index and silently full otherwise; overlayPool has 8 entries addressed by slot.
 * updateAll draws each entry and nulls it when draw reports it expired. The kind is chosen at
 * spawn: 0 stays put, 1 follows its owner, 2 moves with constant acceleration, 3 stops changing
 * vertical velocity at targetY, and 4 is drawn shifted by the game camera. life counts completed
 * animation passes, and -1 repeats forever.
 */
import javax.microedition.lcdui.Graphics;

public final class Particle {
    /**
     * Animation cursor advanced by advanceCursor. Both entries at zero after an advance are read
     * as the end of one pass.
     */
    public short[] frameState = new short[2];
    public short spriteId = 0;
    public short actionId = 0;
    public int posX = 0;
    public int posY = 0;
    public int velX = 0;
    public int velY = 0;
    public int accX = 0;
    public int accY = 0;
    public int targetY = 0;
    public byte kind = 0;
    public GameObject owner = null;
    public byte life = 0;
    public static Particle[] effectPool = new Particle[90];
    public static Particle[] overlayPool = new Particle[8];

    public Particle(short spriteId, short actionId, int posX, int posY, GameObject owner, byte type, byte life) {
        this.spriteId = spriteId;
        this.actionId = actionId;
        this.posX = posX;
        this.posY = posY;
        this.owner = owner;
        this.kind = type;
        this.life = life;
    }

    public final boolean draw(Graphics graphics) {
        boolean res = false;
        // An entry already at life 0 is removed without being drawn.
        if (this.life == 0) {
            return true;
        }
        // Motion is applied before drawing, so the drawn position already includes this tick's
        // step.
        updateMotion();
        AnimationData sh = Game.animations[this.spriteId];
        if (this.kind == 4) {
            sh.drawParts(graphics, this.actionId, this.frameState[0], this.posX - Game.cameraX, this.posY - Game.cameraY, false);
        } else {
            sh.drawParts(graphics, this.actionId, this.frameState[0], this.posX, this.posY, false);
        }
        updateFrame();
        if (isFinished()) {
            // Life -1 is never decremented, so the effect lasts until its slot is replaced.
            // Example: life 2 draws two full passes, then returns true.
            if (this.life != -1) {
                this.life = (byte) (this.life - 1);
            }
            if (this.life == 0) {
                res = true;
            }
        }
        return res;
    }

    public final boolean isFinished() {
        if (this.frameState[0] == 0 && this.frameState[1] == 0) {
            return true;
        }
        return false;
    }

    public final void updateFrame() {
        Game.animations[this.spriteId].advanceCursor(this.actionId, this.frameState);
    }

    private void updateMotion() {
        switch (this.kind) {
            case 1:
                if (this.owner != null) {
                    // Follows the owner's position converted to screen space by the game camera.
                    this.posX = this.owner.attributes[8] - Game.cameraX;
                    this.posY = this.owner.attributes[9] - Game.cameraY;
                    return;
                }
                return;
            case 2:
                this.posX += this.velX;
                this.posY += this.velY;
                this.velX += this.accX;
                this.velY += this.accY;
                return;
            case 3:
                this.posX += this.velX;
                this.posY += this.velY;
                this.velX += this.accX;
                // The stop test is exact equality. Example: velY -6, accY 2, targetY 0 stops after
                // three ticks, while a target off that step grid is passed by.
                if (this.velY != this.targetY) {
                    this.velY += this.accY;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static final void updateAll(Graphics graphics) {
        // Iterating downward lets an entry be nulled in place while the rest are still visited.
        for (int i = effectPool.length - 1; i >= 0; i--) {
            if (effectPool[i] != null && effectPool[i].draw(graphics)) {
                effectPool[i] = null;
            }
        }
        for (int j = overlayPool.length - 1; j >= 0; j--) {
            if (overlayPool[j] != null && overlayPool[j].draw(graphics)) {
                overlayPool[j] = null;
            }
        }
    }

    /**
     * Stores world coordinates, which draw shifts by the camera each frame.
     */
    public static final void spawnScreen(short spriteId, short actionId, int x, int y, byte life) {
        Particle e = new Particle(spriteId, actionId, x, y, null, (byte) 4, life);
        for (int i = effectPool.length - 1; i >= 0; i--) {
            if (effectPool[i] == null) {
                effectPool[i] = e;
                return;
            }
        }
    }

    public static final void spawn(short spriteId, short actionId, int x, int y, int velX, int velY, int accX, int accY, GameObject owner, byte life) {
        Particle e;
        if (owner != null) {
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 1, life);
        } else if (velX + velY + accX + accY == 0) {
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 0, life);
        } else {
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 2, life);
            e.velX = velX;
            e.velY = velY;
            e.accX = accX;
            e.accY = accY;
        }
        for (int i = effectPool.length - 1; i >= 0; i--) {
            if (effectPool[i] == null) {
                effectPool[i] = e;
                return;
            }
        }
    }

    /**
     * limitX only takes part in choosing kind 3, through the sum with targetY; it is not stored.
     */
    public static final void spawnAccel(short spriteId, short actionId, int x, int y, int velX, int velY, int accX, int accY, int limitX, int targetY, GameObject owner, byte life) {
        Particle e;
        if (owner != null) {
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 1, life);
        } else if (velX + velY + accX + accY == 0) {
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 0, life);
        } else {
            if (limitX + targetY != 0) {
                e = new Particle(spriteId, actionId, x, y, owner, (byte) 3, life);
                e.targetY = targetY;
            } else {
                e = new Particle(spriteId, actionId, x, y, owner, (byte) 2, life);
            }
            e.velX = velX;
            e.velY = velY;
            e.accX = accX;
            e.accY = accY;
        }
        for (int i = effectPool.length - 1; i >= 0; i--) {
            if (effectPool[i] == null) {
                effectPool[i] = e;
                return;
            }
        }
    }

    /**
     * Overwrites whatever occupies the slot; the slot must be 0 to 7.
     */
    public static final void setOverlayScreen(byte slot, short spriteId, short actionId, int x, int y, byte life) {
        overlayPool[slot] = new Particle(spriteId, actionId, x, y, null, (byte) 4, life);
    }

    public static final void setOverlay(byte slot, short spriteId, short actionId, int x, int y, GameObject owner, byte life) {
        Particle e;
        if (owner != null) {
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 1, life);
        } else {
            // Without an owner it becomes kind 2 with zero velocity and acceleration, so it stays
            // where placed.
            e = new Particle(spriteId, actionId, x, y, owner, (byte) 2, life);
        }
        overlayPool[slot] = e;
    }
}
