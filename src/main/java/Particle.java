import javax.microedition.lcdui.Graphics;

public final class Particle {
    public short[] frameState = new short[2];
    public short spriteId = 0;
    public short imageIndex = 0;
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

    public Particle(short spriteId, short imageIndex, int posX, int posY, GameObject owner, byte type, byte life) {
        this.spriteId = spriteId;
        this.imageIndex = imageIndex;
        this.posX = posX;
        this.posY = posY;
        this.owner = owner;
        this.kind = type;
        this.life = life;
    }

    public final boolean draw(Graphics graphics) {
        boolean res = false;
        if (this.life == 0) {
            return true;
        }
        updateMotion();
        AnimationData sh = Game.animations[this.spriteId];
        if (this.kind == 4) {
            sh.drawParts(graphics, this.imageIndex, this.frameState[0], this.posX - Game.cameraX, this.posY - Game.cameraY, false);
        } else {
            sh.drawParts(graphics, this.imageIndex, this.frameState[0], this.posX, this.posY, false);
        }
        updateFrame();
        if (isFinished()) {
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
        Game.animations[this.spriteId].advanceCursor(this.imageIndex, this.frameState);
    }

    private void updateMotion() {
        switch (this.kind) {
            case 1:
                if (this.owner != null) {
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
        for (int s = effectPool.length - 1; s >= 0; s--) {
            if (effectPool[s] != null && effectPool[s].draw(graphics)) {
                effectPool[s] = null;
            }
        }
        for (int s2 = overlayPool.length - 1; s2 >= 0; s2--) {
            if (overlayPool[s2] != null && overlayPool[s2].draw(graphics)) {
                overlayPool[s2] = null;
            }
        }
    }

    public static final void spawnScreen(short spriteId, short imageIndex, int x, int y, byte life) {
        Particle sE = new Particle(spriteId, imageIndex, x, y, null, (byte) 4, life);
        for (int s3 = effectPool.length - 1; s3 >= 0; s3--) {
            if (effectPool[s3] == null) {
                effectPool[s3] = sE;
                return;
            }
        }
    }

    public static final void spawn(short spriteId, short imageIndex, int x, int y, int velX, int velY, int accX, int accY, GameObject owner, byte life) {
        Particle e;
        if (owner != null) {
            e = new Particle(spriteId, imageIndex, x, y, owner, (byte) 1, life);
        } else if (velX + velY + accX + accY == 0) {
            e = new Particle(spriteId, imageIndex, x, y, owner, (byte) 0, life);
        } else {
            e = new Particle(spriteId, imageIndex, x, y, owner, (byte) 2, life);
            e.velX = velX;
            e.velY = velY;
            e.accX = accX;
            e.accY = accY;
        }
        for (int s = effectPool.length - 1; s >= 0; s--) {
            if (effectPool[s] == null) {
                effectPool[s] = e;
                return;
            }
        }
    }

    public static final void spawnAccel(short s, short s2, int i, int i2, int i3, int i4, int i5, int i6, int limitX, int targetY, GameObject gameObject, byte b) {
        Particle d;
        if (gameObject != null) {
            d = new Particle(s, s2, i, i2, gameObject, (byte) 1, b);
        } else if (i3 + i4 + i5 + i6 == 0) {
            d = new Particle(s, s2, i, i2, gameObject, (byte) 0, b);
        } else {
            if (limitX + targetY != 0) {
                d = new Particle(s, s2, i, i2, gameObject, (byte) 3, b);
                d.targetY = targetY;
            } else {
                d = new Particle(s, s2, i, i2, gameObject, (byte) 2, b);
            }
            d.velX = i3;
            d.velY = i4;
            d.accX = i5;
            d.accY = i6;
        }
        for (int s3 = effectPool.length - 1; s3 >= 0; s3--) {
            if (effectPool[s3] == null) {
                effectPool[s3] = d;
                return;
            }
        }
    }

    public static final void setOverlayScreen(byte b, short s, short s2, int i, int i2, byte b2) {
        Particle aVar = new Particle(s, s2, i, i2, null, (byte) 4, b2);
        overlayPool[b] = aVar;
    }

    public static final void setOverlay(byte b, short s, short s2, int i, int i2, GameObject gameObject, byte b2) {
        Particle aVar;
        if (gameObject != null) {
            aVar = new Particle(s, s2, i, i2, gameObject, (byte) 1, b2);
        } else {
            aVar = new Particle(s, s2, i, i2, gameObject, (byte) 2, b2);
        }
        overlayPool[b] = aVar;
    }
}
